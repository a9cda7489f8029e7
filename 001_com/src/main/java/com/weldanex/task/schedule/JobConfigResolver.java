/*
 * Resolves the effective template, data set, data source and storage target for a schedule job,
 * and gathers problems as warnings instead of throwing. The job-level resolve fills in a missing
 * business line from the data set's docLineId. It then delegates to the three-argument resolve,
 * which applies the business line's template/data-set bindings and loads the data set and its data
 * source binding. Last, enrichStorageInfo layers the job's own storage settings (VIEW or TABLE,
 * data source, view name, field binds) on top. Mappers are constructor-injected; the three
 * services are field-injected.
 */
package com.weldanex.task.schedule;

import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.entity.DatasourceEntity;
import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.enums.SourceTypeEnum;
import com.weldanex.task.convert.mapper.BusinessLineMapper;
import com.weldanex.task.convert.mapper.CjDataModelFieldBindSqlMapper;
import com.weldanex.task.convert.mapper.DataCollectionMapper;
import com.weldanex.task.convert.mapper.DatasourceMapper;
import com.weldanex.task.convert.service.IPhysicalTableService;
import com.weldanex.task.convert.service.IScheduleJobStorageService;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.convert.util.BusinessLineBindUtil;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 任务模板/数据集解析器
 */
@Component
public class JobConfigResolver {

    private static final Logger log = LoggerFactory.getLogger(JobConfigResolver.class);

    @Autowired
    private ITemplateService templateService;

    @Autowired
    private IScheduleJobStorageService scheduleJobStorageService;

    @Autowired
    private IPhysicalTableService physicalTableService;

    /**
     * 按任务实体解析配置上下文（包含存储模式/字段映射等）
     *
     * @param job 调度作业实体
     * @return JobResolveVO 解析结果
     */
    public JobResolveVO resolve(ScheduleJobEntity job) {
        // registerIndexId is used as the business line ID; a null job yields nulls here rather
        // than failing.
        Long businessLineId = job != null ? job.getRegisterIndexId() : null;
        Long jobDataSetId = job != null ? job.getDataSetId() : null;
        log.info("[任务配置解析-DIAG] resolve(ScheduleJobEntity): registerIndexId={}, jobDataSetId={}, jobTemplateId={}",
                businessLineId, jobDataSetId, job != null ? job.getTemplateId() : "null");
        // registerIndexId 可能为空，尝试从数据集获取 docLineId
        if (businessLineId == null && jobDataSetId != null) {
            log.info("[任务配置解析-DIAG] registerIndexId为空，尝试从数据集获取docLineId...");
            // Fallback only: an explicit registerIndexId is never replaced by the data set's
            // docLineId, and a missing collection leaves the ID null.
            DataCollectionEntity collection = dataCollectionMapper.selectById(jobDataSetId);
            log.info("[任务配置解析-DIAG] dataCollectionMapper.selectById({}) = {}", 
                    jobDataSetId, collection == null ? "NULL" : "OK docLineId=" + collection.getDocLineId());
            if (collection != null) {
                businessLineId = collection.getDocLineId();
            }
        }
        // The original jobDataSetId is passed on, not anything taken from the collection, so
        // binding rules still decide the final data set.
        JobResolveVO vo = resolve(businessLineId,
                job != null ? job.getTemplateId() : null,
                jobDataSetId);
        log.info("[任务配置解析-DIAG] resolve结果: dataSetId={}, templateId={}, warnings={}",
                vo.getDataSetId(), vo.getTemplateId(), vo.getWarnings());
        // Must run after resolve, because it reads the dataSetName and datasourceId that resolve
        // set, and may overwrite datasourceId and viewName.
        enrichStorageInfo(vo, job);
        return vo;
    }

    /**
     * Adds storage details to an already resolved result; with a null vo or job it returns and
     * leaves the result unchanged.
     */
    private void enrichStorageInfo(JobResolveVO vo, ScheduleJobEntity job) {
        if (vo == null || job == null) {
            return;
        }
        boolean viewMode = job.isViewStorage();
        vo.setStorageMode(viewMode ? "VIEW" : "TABLE");
        vo.setAutoCreateTable(job.getAutoCreateTable());
        // A data source set on the job overrides the one found through the data set binding; if
        // loading its name fails, the error is only logged and the ID is kept.
        if (job.getDatasourceId() != null) {
            vo.setDatasourceId(job.getDatasourceId());
            try {
                DatasourceEntity ds = datasourceMapper.selectById(job.getDatasourceId());
                vo.setDatasourceName(ds != null ? ds.getName() : null);
            } catch (Exception e) {
                log.warn("[任务配置解析] 加载数据源名称失败: datasourceId={}", job.getDatasourceId(), e);
            }
        }

        // Locale.ROOT gives the same lowercase form whatever the server's default locale is, e.g.
        // "Orders_2" becomes "orders_2".
        String modelNameLower = vo.getDataSetName() != null ? vo.getDataSetName().toLowerCase(Locale.ROOT) : null;

        // Checked after the job override, so this warns only when neither the job nor the data set
        // binding supplied a data source.
        if (vo.getDatasourceId() == null) {
            vo.addWarning(viewMode ? "VIEW 模式未指定数据源(datasourceId)" : "TABLE 模式未指定数据源(datasourceId)");
        }

        if (viewMode) {
            // A job-level viewName wins; otherwise the lowercased data set name is used, replacing
            // any viewName that resolve set from a view-type data set.
            String viewName = StringUtils.hasText(job.getViewName()) ? job.getViewName() : modelNameLower;
            vo.setViewName(viewName);
            if (!StringUtils.hasText(viewName)) {
                vo.addWarning("VIEW 模式未指定视图名(viewName)");
            } else if (job.getJobId() != null) {
                // 预加载任务的字段映射
                vo.setFieldBinds(scheduleJobStorageService.listFieldBinds(job.getJobId()));
                // An empty list is a warning, not an error: the message says columns are then
                // matched by identical names.
                if (vo.getFieldBinds().isEmpty()) {
                    vo.addWarning("VIEW 模式未配置字段映射, 将按\"视图列=模型字段名\"同名匹配");
                }
            }
        } else {
            // In TABLE mode the table name is always the lowercased data set name; there is no
            // job-level override.
            vo.setTableName(modelNameLower);
            if (!StringUtils.hasText(modelNameLower)) {
                vo.addWarning("TABLE 模式无法确定表名(模型名为空)，请检查模型数据");
            } else if (vo.getDatasourceId() != null && !Boolean.TRUE.equals(vo.getAutoCreateTable())) {
                // The existence check runs only when a data source is known and autoCreateTable is
                // not TRUE (null counts as off). A failed check is logged and ignored, so it never
                // blocks resolution.
                try {
                    if (!physicalTableService.tableExists(vo.getDatasourceId(), modelNameLower)) {
                        vo.addWarning("物理表 " + modelNameLower + " 不存在且未开启自动建表(autoCreateTable)");
                    }
                } catch (Exception e) {
                    log.warn("[任务配置解析] 物理表存在性检查失败(忽略): table={}", modelNameLower, e);
                }
            }
        }
    }

    /**
     * 按业务线ID解析配置
     *
     * @param businessLineId 业务线ID
     * @return JobResolveVO 解析结果（warnings 包含警告信息，不中断调度）
     */
    public JobResolveVO resolve(Long businessLineId) {
        // Same as passing no job-level template or data set, so both come only from the business
        // line binding.
        return resolve(businessLineId, null, null);
    }

    /**
     * 按业务线ID解析配置（支持 jobTemplateId/jobDataSetId 显式覆盖）
     * 索引缺失、绑定关系异常只记入 warnings 并返回当前解析到的 templateId/dataSetId，不抛异常
     *
     * @param businessLineId 业务线ID
     * @param jobTemplateId 任务级模板ID（可空）
     * @param jobDataSetId 任务级数据集ID（可空）
     * @return JobResolveVO 解析结果
     */
    public JobResolveVO resolve(Long businessLineId, Long jobTemplateId, Long jobDataSetId) {
        // businessLineId is recorded even when no matching business line is found, and then
        // businessLine and its name stay null.
        JobResolveVO vo = new JobResolveVO();
        vo.setBusinessLineId(businessLineId);

        BusinessLineEntity businessLine = businessLineId != null
                ? businessLineMapper.selectById(businessLineId) : null;
        vo.setBusinessLine(businessLine);
        vo.setBusinessLineName(businessLine != null ? businessLine.getName() : null);
        log.info("[任务配置解析-DIAG] resolve(3参): businessLineId={}, jobTemplateId={}, jobDataSetId={}",
                businessLineId, jobTemplateId, jobDataSetId);

        // With a binding, the business line's template list and template/data-set pairs decide the
        // result; otherwise the job's own IDs are used unchanged.
        boolean hasBinding = BusinessLineBindUtil.hasBinding(businessLine);
        vo.setHasBinding(hasBinding);
        log.info("[任务配置解析-DIAG] hasBinding={}", hasBinding);

        // Job-level values are the defaults and are kept as they are when there is no binding.
        Long resolvedTemplateId = jobTemplateId;
        Long resolvedDataSetId = jobDataSetId;

        if (hasBinding) {
            List<Long> tplIds = BusinessLineBindUtil.parseLongIds(businessLine.getTemplateIds());
            List<BusinessLineBindUtil.BindItem> bindItems =
                    BusinessLineBindUtil.parseBindItems(businessLine.getTemplateDataSetBind());
            // 根据业务线模板ID列表与任务指定值解析模板
            resolvedTemplateId = BusinessLineBindUtil.resolveTemplateId(tplIds, jobTemplateId);
            // 根据绑定关系、任务指定值与模板解析数据集
            resolvedDataSetId = BusinessLineBindUtil.resolveDataSetId(bindItems, jobDataSetId, resolvedTemplateId);
            // bindItems is only set on the result in the bound case.
            vo.setBindItems(bindItems);
            log.info("[任务配置解析-DIAG] bindItems解析结果: size={}, content={}",
                    bindItems != null ? bindItems.size() : "null", bindItems);
            log.info("[任务配置解析-DIAG] resolvedDataSetId(来自resolveDataSetId)={}", resolvedDataSetId);
            // 兜底：若绑定解析不到数据集但任务显式指定了 dataSetId，使用任务显式指定的值
            if (resolvedDataSetId == null && jobDataSetId != null) {
                // So a job that names a data set keeps it even when the bind items give no match.
                log.info("[任务配置解析-DIAG] resolvedDataSetId为null，回退到jobDataSetId={}", jobDataSetId);
                resolvedDataSetId = jobDataSetId;
            }
        } else if (businessLine != null && (jobTemplateId == null || jobDataSetId == null)) {
            // Warns only when the business line exists and either ID is missing. With no business
            // line at all, no warning is added here.
            vo.addWarning("业务线未配置模板/数据集绑定，需显式指定 templateId/dataSetId");
        }
        vo.setTemplateId(resolvedTemplateId);
        vo.setDataSetId(resolvedDataSetId);

        // 加载模板名称
        if (resolvedTemplateId != null && templateService != null) {
            // Template name lookup is best effort: a missing template leaves the name null, and an
            // exception is only logged.
            try {
                TemplateEntity template = templateService.getById(resolvedTemplateId);
                vo.setTemplateName(template != null ? template.getName() : null);
            } catch (Exception e) {
                log.warn("[任务配置解析] 解析模板名称失败: templateId={}", resolvedTemplateId, e);
            }
        }

        // 解析数据集详情及数据源
        if (resolvedDataSetId != null) {
            log.info("[任务配置解析-DIAG] 即将调用 dataCollectionMapper.selectById({})", resolvedDataSetId);
            // Unlike the template lookup, this call and the data source lookup below are not
            // wrapped, so their exceptions reach the caller.
            DataCollectionEntity collection = dataCollectionMapper.selectById(resolvedDataSetId);
            log.info("[任务配置解析-DIAG] selectById返回: {}", collection == null ? "NULL" : "OK id=" + collection.getId() + " name=" + collection.getName());
            if (collection != null) {
                vo.setDataSetName(collection.getName());
                String sourceType = collection.getSourceType();
                vo.setSourceType(sourceType);
                // For view-type sources the data set name becomes the view name. For a job,
                // enrichStorageInfo may replace it later.
                if (SourceTypeEnum.from(sourceType).isView()) {
                    vo.setViewName(collection.getName());
                }

                // The data source comes from the model-to-SQL bind table, keyed by the data set
                // ID, not from the data set row itself.
                Long dsId = resolveDatasourceId(collection);
                vo.setDatasourceId(dsId);
                if (dsId != null) {
                    DatasourceEntity datasource = datasourceMapper.selectById(dsId);
                    vo.setDatasourceName(datasource != null ? datasource.getName() : null);
                } else {
                    vo.addWarning("数据集未配置数据源绑定（cj_data_model_field_bind_sql），调度任务将无法查询数据");
                }
            } else {
                vo.addWarning("数据集不存在: " + resolvedDataSetId);
            }
        }

        log.info("[任务配置解析] businessLineId={}, templateId={}, dataSetId={}, datasourceId={}, sourceType={}, hasBinding={}",
                businessLineId, resolvedTemplateId, resolvedDataSetId,
                vo.getDatasourceId(), vo.getSourceType(), hasBinding);

        return vo;
    }

    /**
     * 从 cj_data_model_field_bind_sql 解析 model → datasource 绑定
     */
    private Long resolveDatasourceId(DataCollectionEntity collection) {
        // Returns null for a missing collection or ID, and also when the lookup throws, so callers
        // treat all three cases as no binding.
        if (collection == null || collection.getId() == null) {
            return null;
        }
        try {
            return bindSqlMapper.selectDsIdByModelId(collection.getId());
        } catch (Exception e) {
            log.warn("[任务配置解析] 解析数据源绑定异常: dataSetId={}", collection.getId(), e);
            return null;
        }
    }

    /**
     * The mappers are final and set through the constructor, so they are available before any
     * resolve call.
     */
    private final BusinessLineMapper businessLineMapper;

    private final DataCollectionMapper dataCollectionMapper;

    private final DatasourceMapper datasourceMapper;

    private final CjDataModelFieldBindSqlMapper bindSqlMapper;

    public JobConfigResolver(final BusinessLineMapper businessLineMapper,
            final DataCollectionMapper dataCollectionMapper, final DatasourceMapper datasourceMapper,
            final CjDataModelFieldBindSqlMapper bindSqlMapper) {
        this.businessLineMapper = businessLineMapper;
        this.dataCollectionMapper = dataCollectionMapper;
        this.datasourceMapper = datasourceMapper;
        this.bindSqlMapper = bindSqlMapper;
    }
}
