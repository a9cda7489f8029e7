/*
 * Builds the print configuration of a business line and produces print output from a template,
 * either right away or through the task manager. The config path resolves the business line,
 * parses its stored dataset ids, template ids and template-to-dataset bind pairs, and loads the
 * datasets in their configured order. For each dataset it lists the fields and the templates, then
 * parses each template's bind tree: FastConver trees are walked breadth-first and SC_OFDDev trees
 * recursively, yielding bind fields, parameter descriptions and example data. The two generate
 * paths share one sequence: load the template, optionally resolve the line and write its id back
 * into the request, fill a missing dataset id on the template, then validate the index data. The
 * synchronous path then prints through the engine router and files an archive-only task; the
 * asynchronous path creates a main task and a sub-task and executes the sub-task.
 */
package com.weldanex.task.print.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.entity.DataFieldEntity;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.enums.DataTypeEnum;
import com.weldanex.task.convert.enums.TaskType;
import com.weldanex.task.convert.model.TemplateTreeConverter;
import com.weldanex.task.convert.model.TemplateTreeNode;
import com.weldanex.task.convert.service.DataCollectionService;
import com.weldanex.task.convert.service.DataFieldService;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.convert.types.TemplateTagTypes;
import com.weldanex.task.convert.util.BusinessLineBindUtil;
import com.weldanex.task.enums.CollectMode;
import com.weldanex.task.enums.ProcessType;
import com.weldanex.task.print.dto.BusinessLineConfigVO;
import com.weldanex.task.print.dto.TemplatePrintRequest;
import com.weldanex.task.print.dto.TemplatePrintResponse;
import com.weldanex.task.print.engine.OfdPrintEngineRouter;
import com.weldanex.task.print.engine.OfdPrintResult;
import com.weldanex.task.print.service.BusinessLinePrintService;
import com.weldanex.task.print.util.PrintDataDefaults;
import com.weldanex.task.service.TaskManagementService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * 业务线套打服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessLinePrintServiceImpl implements BusinessLinePrintService {

    /**
     * All collaborators are final and injected through the Lombok-generated constructor; the class
     * holds no other fields, so calls share only these services.
     */
    private final IBusinessLineService businessLineService;
    private final DataCollectionService dataCollectionService;
    private final DataFieldService dataFieldService;
    private final ITemplateService templateService;
    private final OfdPrintEngineRouter printEngineRouter;
    private final PrintDataDefaults printDataDefaults;
    private final TaskManagementService taskManagementService;

    /**
     * Rejects a null id before any lookup and passes null as the code, so only the id is offered
     * to resolveBusinessLine.
     */
    @Override
    public BusinessLineConfigVO getPrintConfig(Long businessLineId) {
        if (businessLineId == null) {
            throw new IllegalArgumentException("businessLineId不能为空");
        }
        return getPrintConfig(businessLineService.resolveBusinessLine(businessLineId, null));
    }

    /**
     * Has no null or blank check of its own; whatever resolveBusinessLine does with a missing code
     * decides the outcome.
     */
    @Override
    public BusinessLineConfigVO getPrintConfigByCode(String businessLineCode) {
        return getPrintConfig(businessLineService.resolveBusinessLine(null, businessLineCode));
    }

    /**
     * Dereferences businessLine at once, so it needs a non-null entity from resolveBusinessLine.
     */
    private BusinessLineConfigVO getPrintConfig(BusinessLineEntity businessLine) {
        Long businessLineId = businessLine.getId();
        BusinessLineConfigVO vo = new BusinessLineConfigVO();
        vo.setBusinessLineId(businessLine.getId());
        vo.setBusinessLineName(businessLine.getName());
        vo.setBusinessLineCode(businessLine.getCode());

        List<BusinessLineConfigVO.DataSetConfigVO> datasets = new ArrayList<>();
        // dataSetIds fixes which datasets appear and in what order; templateIds and the bind pairs
        // are used per dataset in resolveTemplatesByBusinessLine.
        List<Long> dataSetIds = BusinessLineBindUtil.parseLongIds(businessLine.getDataSetIds());
        List<Long> templateIds = BusinessLineBindUtil.parseLongIds(businessLine.getTemplateIds());
        List<BusinessLineBindUtil.BindItem> templateDataSetBind =
                BusinessLineBindUtil.parseBindItems(businessLine.getTemplateDataSetBind());

        List<DataCollectionEntity> collections = new ArrayList<>();
        // Skips the query entirely when the line lists no dataset, which leaves datasets empty in
        // the result.
        if (!dataSetIds.isEmpty()) {
            // The map keeps the first entity on duplicate ids. The loop below walks dataSetIds
            // rather than the query result, so the configured order wins and ids with no row are
            // dropped: ids [5,3,9] with 9 missing give [5,3]. A repeated id such as [5,5] adds the
            // same dataset twice.
            Map<Long, DataCollectionEntity> collectionMap = dataCollectionService.listByIds(dataSetIds)
                    .stream()
                    .collect(Collectors.toMap(DataCollectionEntity::getId, c -> c, (a, b) -> a));
            for (Long dataSetId : dataSetIds) {
                DataCollectionEntity collection = collectionMap.get(dataSetId);
                if (collection != null) {
                    collections.add(collection);
                }
            }
        }

        for (DataCollectionEntity collection : collections) {
            BusinessLineConfigVO.DataSetConfigVO dsVo = new BusinessLineConfigVO.DataSetConfigVO();
            dsVo.setDataSetId(collection.getId());
            dsVo.setDataSetName(collection.getName());
            dsVo.setDataSetCode(collection.getCode());

            // Fields are fetched per dataset, one query each, and are then filtered and expanded
            // in buildFieldVOs.
            List<DataFieldEntity> fields = dataFieldService.getTableFieldListByDataSetId(collection.getId());
            dsVo.setFields(buildFieldVOs(fields));

            // The same bind pairs and template ids are reused for every dataset, so one template
            // can be listed under several datasets.
            List<TemplateEntity> templates =
                    resolveTemplatesByBusinessLine(templateDataSetBind, templateIds, collection.getId());
            dsVo.setTemplates(buildTemplateVOs(businessLineId, templates, collection));
            datasets.add(dsVo);
        }
        vo.setDatasets(datasets);
        return vo;
    }

    /**
     * 解析业务线与数据集关联下需展示的模板列表。
     */
    private List<TemplateEntity> resolveTemplatesByBusinessLine(List<BusinessLineBindUtil.BindItem> bindItems,
                                                                List<Long> templateIds,
                                                                Long dataSetId) {
        // Three tiers in order: templates paired with this dataset in the bind items, then every
        // template id of the line, then all templates whose own dataSetId matches. Example: pairs
        // [(t1,d1),(t2,d2)] and templateIds [t3] give [t1] for d1 but [t3] for d3, because d3 has
        // no pair.
        List<Long> matchedTemplateIds = new ArrayList<>();
        if (bindItems != null && !bindItems.isEmpty()) {
            for (BusinessLineBindUtil.BindItem item : bindItems) {
                // Calling equals on the non-null argument means a bind item with a null dataset id
                // never matches.
                if (dataSetId.equals(item.getDataSetId())) {
                    matchedTemplateIds.add(item.getTemplateId());
                }
            }
        }

        // The line-wide list is only a fallback; once any pair matches this dataset, the line's
        // other template ids are ignored.
        if (matchedTemplateIds.isEmpty() && templateIds != null && !templateIds.isEmpty()) {
            matchedTemplateIds.addAll(templateIds);
        }
        if (matchedTemplateIds.isEmpty()) {
            // Last resort when the line binds no templates at all: every template pointing at this
            // dataset, ordered by id.
            return templateService.list(Wrappers.lambdaQuery(TemplateEntity.class)
                            .eq(TemplateEntity::getDataSetId, dataSetId)
                            .orderByAsc(TemplateEntity::getId));
        }
        return templateService.listByIds(matchedTemplateIds);
    }

    @Override
    public TemplatePrintResponse generate(TemplatePrintRequest request) {
        // A null request or template id fails before the try block, with no lookup.
        if (request == null || request.getTemplateId() == null) {
            return TemplatePrintResponse.fail(request, "缺少必要参数: templateId");
        }
        try {
            TemplateEntity template = templateService.getById(request.getTemplateId());
            if (template == null) {
                return TemplatePrintResponse.fail(request, "模板不存在, templateId=" + request.getTemplateId());
            }
            BusinessLineEntity resolvedLine = null;
            // The line is resolved only when an id or a non-blank code is given; otherwise
            // resolvedLine stays null and no line-specific values are used later.
            if (request.getBusinessLineId() != null || StrUtil.isNotBlank(request.getBusinessLineCode())) {
                try {
                    resolvedLine = businessLineService.resolveBusinessLine(
                            request.getBusinessLineId(), request.getBusinessLineCode());
                    // Writes the canonical id back, so a caller that sent only a code still has
                    // the id passed to the engine router and recorded on the archive task.
                    request.setBusinessLineId(resolvedLine.getId());
                } catch (IllegalArgumentException e) {
                    return TemplatePrintResponse.fail(request, e.getMessage());
                }
            }
            // Must run before validation and printing, because it may set dataSetId on the
            // template object they receive.
            resolveDataSetId(template, resolvedLine);
            // A non-null return is the error text; null means the index data passed.
            String indexError = printDataDefaults.validateIndexRequired(template, request.getData());
            if (indexError != null) {
                return TemplatePrintResponse.fail(request, indexError);
            }
            OfdPrintResult result = printEngineRouter.print(
                    template, request.getBusinessLineId(), request.getData(),
                    request.getFileName(), request.returnBase64());
            // An engine failure returns its message and files no archive task.
            if (!result.isSuccess()) {
                return TemplatePrintResponse.fail(request, result.getErrorMessage());
            }
            // 同步生成成功后写入归档任务；归档失败仅记录日志，不影响已生成结果的返回。
            TaskEntity archiveTask = submitSyncArchiveTask(request, template, resolvedLine, result);
            // When archiving fails archiveTask is null, so the response carries the file but no
            // task ids.
            TemplatePrintResponse resp = TemplatePrintResponse.ok(request, result);
            resp.setTemplateName(template.getName());
            if (archiveTask != null) {
                resp.setTaskId(archiveTask.getTaskId());
                resp.setMainTaskId(archiveTask.getParentTaskId());
            }
            return resp;
        } catch (Exception e) {
            log.error("[套打同步生成] 异常: request={}", JSONUtil.toJsonStr(request), e);
            return TemplatePrintResponse.fail(request, "套打生成异常: " + e.getMessage());
        }
    }

    /**
     * 将同步打印结果作为仅归档（archiveOnly）的任务提交到任务管理。
     *
     * <p>提交失败时只记录日志并返回 null。</p>
     */
    private TaskEntity submitSyncArchiveTask(TemplatePrintRequest request,
                                             TemplateEntity template,
                                             BusinessLineEntity businessLine,
                                             OfdPrintResult result) {
        // A null engine type defaults to FastConver. Only ENGINE_TYPE_OFDDEV maps to
        // ProcessType.OFDDEV, and every other value maps to TEMPLATE.
        try {
            Integer engineType = template.getEngineType() != null ? template.getEngineType()
                    : TemplateEntity.ENGINE_TYPE_FASTCONVER;
            ProcessType processType = TemplateEntity.ENGINE_TYPE_OFDDEV.equals(engineType)
                    ? ProcessType.OFDDEV : ProcessType.TEMPLATE;

            // LinkedHashMap keeps the keys in insertion order. Optional keys are added only when
            // present, and bizType "ofd_print_sync" separates these tasks from the asynchronous
            // "ofd_print" ones.
            Map<String, Object> mainExtraParams = new LinkedHashMap<>();
            mainExtraParams.put("bizType", "ofd_print_sync");
            if (request.getBusinessLineId() != null) {
                mainExtraParams.put("businessLineId", request.getBusinessLineId());
            }
            if (template.getDataSetId() != null) {
                mainExtraParams.put("dataSetId", template.getDataSetId());
            }
            if (StrUtil.isNotBlank(request.getBizId())) {
                mainExtraParams.put("bizId", request.getBizId());
            }
            if (StrUtil.isNotBlank(request.getRemark())) {
                mainExtraParams.put("remark", request.getRemark());
            }
            if (request.getMaxRetryCount() != null) {
                mainExtraParams.put("maxRetryCount", request.getMaxRetryCount());
            }
            if (StrUtil.isNotBlank(request.getCallbackUrl())) {
                mainExtraParams.put("callbackUrl", request.getCallbackUrl());
            }

            // The main task is created first because the sub-task context needs its id.
            TaskEntity mainTask = taskManagementService.createMainTask(TaskType.GENERATE, CollectMode.PRINT, mainExtraParams);
            // archiveOnly plus the archive file fields hand the already generated file to the
            // task. fileName comes from the print result here, while the asynchronous path uses
            // the request's name.
            CollectContext context = CollectContext.builder()
                    .collectMode(CollectMode.PRINT)
                    .processType(processType)
                    .mainTaskId(mainTask.getTaskId())
                    .businessLineId(request.getBusinessLineId())
                    .businessLineType(businessLine != null ? BusinessLineEntity.CREATE_OFD_TYPE : null)
                    .businessLineCode(businessLine != null ? businessLine.getCode() : null)
                    .businessLineName(businessLine != null ? businessLine.getName() : null)
                    .categoryCode(resolveCategoryCode(businessLine))
                    .categoryName(resolveCategoryName(businessLine))
                    .reportId(request.getBizId())
                    .sourceFormat(resolveOutputFormat(template))
                    .templateId(request.getTemplateId())
                    .dataSetId(template.getDataSetId())
                    .orgId(businessLine != null ? businessLine.getCode() : null)
                    .businessData(request.getData())
                    .fileName(result.getFileName())
                    .remark(request.getRemark())
                    .archiveOnly(true)
                    .archiveFileUrl(result.getResultFileUrl())
                    .archiveStorageType(result.getStorageType())
                    .archiveFileName(result.getFileName())
                    .archiveFileSize(result.getFileSize())
                    .build();

            // The sub-task is created under the main task and then executed with the same context
            // object.
            TaskEntity subTask = taskManagementService.createSubTask(mainTask.getTaskId(), TaskType.GENERATE, context);
            taskManagementService.executeSubTask(subTask.getTaskId(), context);
            log.info("[套打同步生成] 归档任务提交成功: mainTaskId={}, subTaskId={}, templateId={}",
                    mainTask.getTaskId(), subTask.getTaskId(), request.getTemplateId());
            // The caller reads taskId and parentTaskId from this sub-task to fill the response.
            return subTask;
        } catch (Exception e) {
            log.error("[套打同步生成] 归档任务提交失败（同步文件已返回）: templateId={}",
                    request != null ? request.getTemplateId() : null, e);
            return null;
        }
    }

    /**
     * 归档分类编码：优先取已保存的父级编码，缺失时通过业务线表回查父级编码。
     */
    private String resolveCategoryCode(BusinessLineEntity businessLine) {
        // Resolution order: no line gives null; a stored parentCode is used as is; a parentId that
        // is null or 0 means no parent and gives null; otherwise the parent's code is looked up.
        if (businessLine == null) {
            return null;
        }
        if (StrUtil.isNotBlank(businessLine.getParentCode())) {
            return businessLine.getParentCode();
        }
        // 0 is treated the same as null, as a line with no parent.
        if (businessLine.getParentId() == null || businessLine.getParentId() == 0L) {
            return null;
        }
        try {
            BusinessLineEntity parent = businessLineService.getById(businessLine.getParentId());
            return parent != null ? parent.getCode() : null;
        } catch (Exception e) {
            log.warn("[套打分类] 回查父级失败: lineId={}, error={}", businessLine.getId(), e.getMessage());
            return null;
        }
    }

    /**
     * 归档分类名称：优先使用父级业务线名称；为空时退回分类编码。
     */
    private String resolveCategoryName(BusinessLineEntity businessLine) {
        // A null code ends the method at once, so a name is never produced without a code.
        String code = resolveCategoryCode(businessLine);
        if (code == null) {
            return null;
        }
        try {
            // With a stored parentCode but no usable parentId, the code doubles as the name:
            // parentCode "A" and parentId 0 give "A".
            if (businessLine == null || businessLine.getParentId() == null || businessLine.getParentId() == 0L) {
                return code;
            }
            // When parentCode is blank, resolveCategoryCode has already fetched this parent once,
            // so this is a second lookup by the same id.
            BusinessLineEntity parent = businessLineService.getById(businessLine.getParentId());
            // A missing parent or a blank name falls back to the code rather than null.
            if (parent == null || !StrUtil.isNotBlank(parent.getName())) {
                return code;
            }
            return parent.getName();
        } catch (Exception e) {
            log.warn("[套打分类] 回查父级名称失败: lineId={}, error={}",
                    businessLine != null ? businessLine.getId() : null, e.getMessage());
            return code;
        }
    }

    /**
     * 输出格式缺省按 OFD 处理。
     */
    private String resolveOutputFormat(TemplateEntity template) {
        // The value is trimmed and upper-cased, so " ofd " gives "OFD"; a null template or a blank
        // format also gives "OFD".
        if (template != null && StrUtil.isNotBlank(template.getOutputFormat())) {
            return template.getOutputFormat().trim().toUpperCase();
        }
        return "OFD";
    }

    @Override
    public TemplatePrintResponse generateAsync(TemplatePrintRequest request) {
        // Same checks as generate, but there is no try block around this method: exceptions from
        // the lookups, task creation or execution reach the caller.
        if (request == null || request.getTemplateId() == null) {
            return TemplatePrintResponse.fail(request, "缺少必要参数: templateId");
        }

        TemplateEntity template = templateService.getById(request.getTemplateId());
        if (template == null) {
            return TemplatePrintResponse.fail(request, "模板不存在, templateId=" + request.getTemplateId());
        }

        BusinessLineEntity businessLine = null;
        if (request.getBusinessLineId() != null || StrUtil.isNotBlank(request.getBusinessLineCode())) {
            try {
                businessLine = businessLineService.resolveBusinessLine(
                        request.getBusinessLineId(), request.getBusinessLineCode());
            } catch (IllegalArgumentException e) {
                return TemplatePrintResponse.fail(request, e.getMessage());
            }
            // Runs only after a successful resolution, so the sub-task context gets the canonical
            // id even when only a code was sent.
            request.setBusinessLineId(businessLine.getId());
        }
        // Fills a missing dataset id before validation and before dataSetId is copied into the
        // task parameters and context below.
        resolveDataSetId(template, businessLine);
        String indexError = printDataDefaults.validateIndexRequired(template, request.getData());
        if (indexError != null) {
            return TemplatePrintResponse.fail(request, indexError);
        }

        // Same engine defaulting as the synchronous path; engineType is also echoed into the
        // response.
        Integer engineType = template.getEngineType() != null ? template.getEngineType()
                : TemplateEntity.ENGINE_TYPE_FASTCONVER;
        ProcessType processType = TemplateEntity.ENGINE_TYPE_OFDDEV.equals(engineType)
                ? ProcessType.OFDDEV : ProcessType.TEMPLATE;

        Map<String, Object> mainExtraParams = new LinkedHashMap<>();
        mainExtraParams.put("bizType", "ofd_print");
        if (request.getBusinessLineId() != null) {
            mainExtraParams.put("businessLineId", request.getBusinessLineId());
        }
        if (template.getDataSetId() != null) {
            mainExtraParams.put("dataSetId", template.getDataSetId());
        }
        if (StrUtil.isNotBlank(request.getBizId())) {
            mainExtraParams.put("bizId", request.getBizId());
        }
        if (StrUtil.isNotBlank(request.getRemark())) {
            mainExtraParams.put("remark", request.getRemark());
        }
        if (request.getMaxRetryCount() != null) {
            mainExtraParams.put("maxRetryCount", request.getMaxRetryCount());
        }
        if (StrUtil.isNotBlank(request.getCallbackUrl())) {
            mainExtraParams.put("callbackUrl", request.getCallbackUrl());
        }

        // bizType "ofd_print" marks the main task; the optional keys follow the same presence
        // rules as the synchronous path.
        TaskEntity mainTask = taskManagementService.createMainTask(TaskType.GENERATE, CollectMode.PRINT, mainExtraParams);
        CollectContext context = CollectContext.builder()
                .collectMode(CollectMode.PRINT)
                .processType(processType)
                .mainTaskId(mainTask.getTaskId())
                .businessLineId(request.getBusinessLineId())
                .businessLineType(businessLine != null ? BusinessLineEntity.CREATE_OFD_TYPE : null)
                .businessLineCode(businessLine != null ? businessLine.getCode() : null)
                .businessLineName(businessLine != null ? businessLine.getName() : null)
                .categoryCode(resolveCategoryCode(businessLine))
                .categoryName(resolveCategoryName(businessLine))
                .reportId(request.getBizId())
                .sourceFormat(resolveOutputFormat(template))
                .templateId(request.getTemplateId())
                .dataSetId(template.getDataSetId())
                .orgId(businessLine != null ? businessLine.getCode() : null)
                .businessData(request.getData())
                .fileName(request.getFileName())
                .remark(request.getRemark())
                .build();

        TaskEntity subTask = taskManagementService.createSubTask(mainTask.getTaskId(), TaskType.GENERATE, context);
        // The response is built right after this call, carrying the task ids and no file data.
        taskManagementService.executeSubTask(subTask.getTaskId(), context);
        log.info("[套打异步生成] 任务提交成功: mainTaskId={}, subTaskId={}, templateId={}",
                mainTask.getTaskId(), subTask.getTaskId(), request.getTemplateId());

        TemplatePrintResponse resp = TemplatePrintResponse.okWithTaskId(request, subTask.getTaskId());
        resp.setMainTaskId(mainTask.getTaskId());
        resp.setTemplateName(template.getName());
        resp.setEngineType(engineType);
        // Any value other than ENGINE_TYPE_OFDDEV, including the FastConver default, is reported
        // as "FastConver".
        resp.setEngineName(TemplateEntity.ENGINE_TYPE_OFDDEV.equals(engineType) ? "SC_OFDDev" : "FastConver");
        return resp;
    }

    private List<BusinessLineConfigVO.FieldConfigVO> buildFieldVOs(List<DataFieldEntity> fields) {
        // Null or empty input returns an immutable empty list.
        if (fields == null || fields.isEmpty()) {
            return Collections.emptyList();
        }
        List<BusinessLineConfigVO.FieldConfigVO> result = new ArrayList<>();
        for (DataFieldEntity field : fields) {
            // 过滤历史遗留的顶层系统字段
            if (isLegacyTopLevelSystemField(field.getName())) {
                continue;
            }
            BusinessLineConfigVO.FieldConfigVO f = new BusinessLineConfigVO.FieldConfigVO();
            f.setName(field.getName());
            f.setType(field.getType());
            f.setTypeName(field.getType() != null ? typeName(field.getType()) : null);
            f.setDefValue(field.getDefValue());
            f.setRemark(field.getRemark());
            // OBJECT 类型字段展开其下一级子表字段
            if (field.getType() != null
                    && DataTypeEnum.OBJECT.getCode() == field.getType()
                    && field.getModelId() != null) {
                List<DataCollectionEntity> children =
                        dataCollectionService.list(Wrappers.lambdaQuery(DataCollectionEntity.class)
                                .eq(DataCollectionEntity::getParentId, field.getModelId())
                                .eq(DataCollectionEntity::getName, field.getName()));
                if (!children.isEmpty()) {
                    List<DataFieldEntity> childFields =
                            dataFieldService.getTableFieldListByDataSetId(children.get(0).getId());
                    // Expansion is one level deep, because buildChildFieldVOs never expands
                    // further.
                    f.setChildren(buildChildFieldVOs(childFields));
                }
            }
            result.add(f);
        }
        return result;
    }

    /**
     * 子表字段：过滤 main_id
     */
    private List<BusinessLineConfigVO.FieldConfigVO> buildChildFieldVOs(List<DataFieldEntity> fields) {
        // Unlike buildFieldVOs, null input returns a new mutable list.
        List<BusinessLineConfigVO.FieldConfigVO> result = new ArrayList<>();
        if (fields == null) {
            return result;
        }
        for (DataFieldEntity field : fields) {
            // main_id is dropped from child tables; the top-level legacy filter is not applied
            // here.
            if ("main_id".equals(field.getName())) {
                continue;
            }
            BusinessLineConfigVO.FieldConfigVO f = new BusinessLineConfigVO.FieldConfigVO();
            f.setName(field.getName());
            f.setType(field.getType());
            f.setTypeName(field.getType() != null ? typeName(field.getType()) : null);
            f.setDefValue(field.getDefValue());
            f.setRemark(field.getRemark());
            // 不展开嵌套子表
            result.add(f);
        }
        return result;
    }

    // 需从主表字段中过滤的历史顶层系统字段
    private boolean isLegacyTopLevelSystemField(String name) {
        // Exact, case-sensitive matches on four names; a null name matches none of them.
        return "ksmc".equals(name) || "ksdm".equals(name) || "kdysid".equals(name) || "kdysxm".equals(name);
    }

    private String typeName(Integer type) {
        // Callers check for null before calling, so this branch only guards direct calls.
        if (type == null) {
            return "Field";
        }
        // Scans the enum for the matching code. TEXT, ARRAY and OBJECT get their own names; other
        // constants and unknown codes give "Field".
        for (DataTypeEnum e : DataTypeEnum.values()) {
            if (e.getCode() == type) {
                switch (e) {
                    case TEXT: return "Text";
                    case ARRAY: return "Array";
                    case OBJECT: return "Object";
                    default: return "Field";
                }
            }
        }
        return "Field";
    }

    private List<BusinessLineConfigVO.TemplateConfigVO> buildTemplateVOs(Long businessLineId,
                                                                         List<TemplateEntity> templates,
                                                                         DataCollectionEntity collection) {
        // Null or empty input returns an immutable empty list.
        if (templates == null || templates.isEmpty()) {
            return Collections.emptyList();
        }
        List<BusinessLineConfigVO.TemplateConfigVO> result = new ArrayList<>();
        for (TemplateEntity template : templates) {
            // Null engine type defaults to FastConver, so a template with no engine set gets the
            // XML and the FastConver bind parsing.
            Integer engineType = template.getEngineType() != null ? template.getEngineType()
                    : TemplateEntity.ENGINE_TYPE_FASTCONVER;
            BusinessLineConfigVO.TemplateConfigVO t = new BusinessLineConfigVO.TemplateConfigVO();
            t.setTemplateId(template.getId());
            t.setTemplateName(template.getName());
            t.setState(template.getState());
            t.setEngineType(engineType);
            t.setEngineName(TemplateEntity.ENGINE_TYPE_OFDDEV.equals(engineType) ? "SC_OFDDev" : "FastConver");
            t.setOutputFormat(template.getOutputFormat());
            // Dataset id and name come from the dataset being listed, not from the template,
            // because templates from the line-wide list may belong elsewhere.
            t.setDataSetId(collection.getId());
            t.setDataSetName(collection.getName());

            // Each template carries only its engine's payload: schemaJson for SC_OFDDev,
            // templateDataXml for the others.
            if (TemplateEntity.ENGINE_TYPE_OFDDEV.equals(engineType)) {
                t.setSchemaJson(template.getSchemaJson());
                buildOfddevBind(businessLineId, t, template);
            } else {
                t.setTemplateDataXml(template.getTemplateDataXml());
                buildFastConverBind(businessLineId, t, template);
            }
            result.add(t);
        }
        return result;
    }

    private void buildFastConverBind(Long businessLineId,
                                     BusinessLineConfigVO.TemplateConfigVO t,
                                     TemplateEntity template) {
        String bindResultData = resolveTemplateBindJson(businessLineId, template);
        // With no effective bind JSON, bindFields, exampleData and params stay unset on the
        // template.
        if (StrUtil.isBlank(bindResultData)) {
            return;
        }
        try {
            TemplateTreeNode domTreeNode = TemplateTreeConverter.parse(bindResultData);
            // The LinkedHashSet drops repeated field names while keeping first-seen order.
            Set<String> bindFields = new LinkedHashSet<>();
            Map<String, Object> example = new LinkedHashMap<>();
            List<BusinessLineConfigVO.ParamDescVO> params = new ArrayList<>();
            collectFastConver(domTreeNode, bindFields, example, params);
            t.setBindFields(new ArrayList<>(bindFields));
            t.setExampleData(example);
            t.setParams(params);
        } catch (Exception e) {
            log.warn("[套打配置] FastConver 绑定解析失败: templateId={}, error={}", template.getId(), e.getMessage());
        }
    }

    /**
     * 解析业务线与模板关联下优先生效的绑定树，缺失时回退模板本体。
     */
    private String resolveTemplateBindJson(Long businessLineId, TemplateEntity template) {
        // The line-specific bind tree is tried first; the template's own fallback depends on the
        // engine.
        String bindJson = businessLineService.resolveTemplateBindTreeJson(businessLineId, template.getId());
        // The raw engine type is compared here, so null picks bindResultData, which matches the
        // FastConver default used elsewhere.
        String fallback = TemplateEntity.ENGINE_TYPE_OFDDEV.equals(template.getEngineType())
                ? template.getBindSchema()
                : template.getBindResultData();
        return BusinessLineBindUtil.effectiveBindJson(bindJson, fallback);
    }

    /**
     * 当模板未配置 data_set_id 时，自动关联业务线下第一个数据集。
     */
    private void resolveDataSetId(TemplateEntity template, BusinessLineEntity businessLine) {
        // Changes the template object in memory, and only when it has no dataset and a line was
        // resolved; otherwise it does nothing.
        if (template.getDataSetId() != null || businessLine == null) {
            return;
        }
        List<Long> dataSetIds = BusinessLineBindUtil.parseLongIds(businessLine.getDataSetIds());
        if (!dataSetIds.isEmpty()) {
            // Takes the first configured id: stored ids parsed to [7,8] give dataSetId 7. An empty
            // list leaves the template unchanged.
            template.setDataSetId(dataSetIds.get(0));
            log.info("[套打生成] 模板未绑定数据集, 回退业务线第一个数据集: templateId={}, dataSetId={}",
                    template.getId(), template.getDataSetId());
        }
    }

    private void collectFastConver(TemplateTreeNode root,
                                   Set<String> bindFields,
                                   Map<String, Object> example,
                                   List<BusinessLineConfigVO.ParamDescVO> params) {
        // The root itself is never inspected; the walk starts from its children.
        if (root == null || root.getChildren() == null) {
            return;
        }
        // Breadth-first queue, so fields at shallower depths are recorded before deeper ones.
        Queue<TemplateTreeNode> queue = new LinkedList<>(root.getChildren());
        while (!queue.isEmpty()) {
            TemplateTreeNode node = queue.poll();
            String type = node.getType();
            String tableField = node.getTableField();

            // A node with no type acts as a container: its children are queued and it records
            // nothing.
            if (StrUtil.isBlank(type)) {
                if (node.getChildren() != null) {
                    queue.addAll(node.getChildren());
                }
                continue;
            }

            // ARRAY 子表
            if ("ARRAY".equals(type)) {
                // An ARRAY node is handled by collectSubTable, and its children are not queued, so
                // column fields never appear as top-level fields.
                collectSubTable(node, bindFields, example, params);
                continue;
            }

            // 字段级别（非子表）
            if (StrUtil.isNotBlank(tableField)) {
                // The set keeps one copy of a repeated field and the example map keeps one key,
                // but params gets an entry for every node bound to it.
                bindFields.add(tableField);
                example.put(tableField, exampleValue(node.getFormatType(), tableField));

                // Top-level FastConver params are marked required, with the node's format type as
                // the control type.
                params.add(param(tableField, "string", tableField, node.getFormatType(), true, null));
            }

            // Children are queued even after the node was recorded, so typed nodes can carry
            // nested bindings.
            if (node.getChildren() != null) {
                queue.addAll(node.getChildren());
            }
        }
    }

    /**
     * 处理 FastConver 的 ARRAY（子表）
     * <p>
     * 列定义取自 ARRAY 节点第一个子节点的 children。
     * </p>
     */
    private void collectSubTable(TemplateTreeNode columnNode,
                                 Set<String> bindFields,
                                 Map<String, Object> example,
                                 List<BusinessLineConfigVO.ParamDescVO> params) {
        // The ARRAY node's name becomes the sub-table key in bindFields, the example data and
        // params.
        String subTableName = columnNode.getName();

        // 第一个子节点的 children 为列
        List<TemplateTreeNode> itemsChildren = columnNode.getChildren();
        if (itemsChildren == null || itemsChildren.isEmpty()) {
            return;
        }
        // Only the first child's children are read as columns; any further children of the ARRAY
        // node are ignored.
        List<TemplateTreeNode> columnItems = itemsChildren.get(0).getChildren();
        if (columnItems == null || columnItems.isEmpty()) {
            return;
        }

        // The sub-table name is recorded only when at least one column node exists.
        bindFields.add(subTableName);

        // 示例：每列生成两行示例数据
        List<Map<String, Object>> rows = new ArrayList<>();
        List<BusinessLineConfigVO.ParamDescVO> columns = new ArrayList<>();

        for (TemplateTreeNode colItem : columnItems) {
            String colField = colItem.getTableField();
            String colType = colItem.getFormatType();
            String colTag = colItem.getName();

            // Columns without a bound field are skipped and produce neither a column param nor
            // example rows.
            if (StrUtil.isBlank(colField)) continue;
            columns.add(param(colTag, "string", colField, colType, true, null));

            // Each column adds two rows of its own holding only that column. Columns a and b give
            // four rows: {a:x_1}, {a:x_2}, {b:y_1}, {b:y_2}.
            for (int i = 1; i <= 2; i++) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put(colField, exampleValue(colType, colField) + "_" + i);
                rows.add(row);
            }
        }

        example.put(subTableName, rows);
        // The sub-table param carries the column params, control type Column, and no example
        // value, since its type is not "string".
        params.add(param(subTableName, "subTable", null, TemplateTagTypes.Column.name(), true, columns));
    }

    private void buildOfddevBind(Long businessLineId,
                                 BusinessLineConfigVO.TemplateConfigVO t,
                                 TemplateEntity template) {
        String bindSchema = resolveTemplateBindJson(businessLineId, template);
        // With no effective bind schema, the template keeps no bind details.
        if (StrUtil.isBlank(bindSchema)) {
            return;
        }
        try {
            TemplateTreeNode bindTree = TemplateTreeConverter.parse(bindSchema);
            Set<String> bindFields = new LinkedHashSet<>();
            List<BusinessLineConfigVO.ParamDescVO> params = new ArrayList<>();
            // Bindings are collected first; the example is then built by a separate walk over the
            // same tree.
            collectOfddev(bindTree, bindFields, params);
            t.setBindFields(new ArrayList<>(bindFields));
            t.setParams(params);

            Object example = buildOfddevExample(bindTree);
            // toMap keeps the example only when the root produced a map; a LEAF or ARRAY root
            // gives an empty map.
            t.setExampleData(toMap(example));
        } catch (Exception e) {
            log.warn("[套打配置] SC_OFDDev 绑定解析失败: templateId={}, error={}", template.getId(), e.getMessage());
        }
    }

    /**
     * Depth-first recursion in child order. Unlike the FastConver walk, the node passed in is
     * inspected itself.
     */
    private void collectOfddev(TemplateTreeNode node,
                               Set<String> bindFields,
                               List<BusinessLineConfigVO.ParamDescVO> params) {
        if (node == null) {
            return;
        }
        // A LEAF is terminal: its children are never visited. It is recorded only when it has a
        // bound field, with required set to false.
        if ("LEAF".equals(node.getType())) {
            if (StrUtil.isNotBlank(node.getTableField())) {
                bindFields.add(node.getTableField());
                params.add(param(node.getName(), "string", node.getTableField(), "LEAF", false, null));
            }
            return;
        }
        // A bound ARRAY becomes one sub-table param whose columns come from childParams, and
        // recursion stops there. An unbound ARRAY is walked like a container.
        if ("ARRAY".equals(node.getType())) {
            if (StrUtil.isNotBlank(node.getTableField())) {
                bindFields.add(node.getTableField());
                params.add(param(node.getName(), "subTable", node.getTableField(), "ARRAY", false, childParams(node.getChildren())));
                return;
            }
            if (node.getChildren() != null) {
                for (TemplateTreeNode child : node.getChildren()) {
                    collectOfddev(child, bindFields, params);
                }
            }
            return;
        }
        // Any other type, including OBJECT and ARRAY_ITEM, is walked as a container.
        if (node.getChildren() != null) {
            for (TemplateTreeNode child : node.getChildren()) {
                collectOfddev(child, bindFields, params);
            }
        }
    }

    private List<BusinessLineConfigVO.ParamDescVO> childParams(List<TemplateTreeNode> children) {
        // Null or empty children return an immutable empty list.
        if (children == null || children.isEmpty()) {
            return Collections.emptyList();
        }
        List<BusinessLineConfigVO.ParamDescVO> result = new ArrayList<>();
        for (TemplateTreeNode child : children) {
            // ARRAY_ITEM wrappers are flattened recursively, so columns nested under them surface
            // as direct columns.
            if ("ARRAY_ITEM".equals(child.getType())) {
                result.addAll(childParams(child.getChildren()));
            } else if ("LEAF".equals(child.getType()) && StrUtil.isNotBlank(child.getTableField())) {
                result.add(param(child.getName(), "string", child.getTableField(), "LEAF", false, null));
            }
        }
        return result;
    }

    private Object buildOfddevExample(TemplateTreeNode node) {
        // A null node yields an empty string, which toMap turns into an empty map at the root.
        if (node == null) {
            return "";
        }
        // A bound LEAF gets a generated value; an unbound one uses its sample value, or "" when
        // that is null.
        if ("LEAF".equals(node.getType())) {
            if (StrUtil.isNotBlank(node.getTableField())) {
                return "示例值_" + node.getTableField();
            }
            return node.getSampleValue() != null ? node.getSampleValue() : "";
        }
        // OBJECT and ARRAY_ITEM become maps keyed by child name, so children with the same name
        // overwrite one another.
        if ("OBJECT".equals(node.getType()) || "ARRAY_ITEM".equals(node.getType())) {
            Map<String, Object> obj = new LinkedHashMap<>();
            if (node.getChildren() != null) {
                for (TemplateTreeNode child : node.getChildren()) {
                    obj.put(child.getName(), buildOfddevExample(child));
                }
            }
            return obj;
        }
        if ("ARRAY".equals(node.getType())) {
            List<Object> arr = new ArrayList<>();
            if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                // Two separate calls build two independent copies of the first child; other
                // children are ignored.
                arr.add(buildOfddevExample(node.getChildren().get(0)));
                arr.add(buildOfddevExample(node.getChildren().get(0)));
            }
            return arr;
        }
        // Unknown types yield an empty string.
        return "";
    }

    private Map<String, Object> toMap(Object obj) {
        // The unchecked cast holds because buildOfddevExample only ever builds LinkedHashMap with
        // String keys.
        if (obj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) obj;
            return result;
        }
        return Collections.emptyMap();
    }

    private BusinessLineConfigVO.ParamDescVO param(String name, String type,
                                                   String bindField, String controlType,
                                                   boolean required,
                                                   List<BusinessLineConfigVO.ParamDescVO> columns) {
        BusinessLineConfigVO.ParamDescVO p = new BusinessLineConfigVO.ParamDescVO();
        p.setName(name);
        p.setType(type);
        p.setBindField(bindField);
        p.setControlType(controlType);
        p.setRequired(required);
        p.setColumns(columns);
        // Only "string" params get an example value, from the bound field or else the name;
        // sub-table params get none.
        if ("string".equals(type)) {
            p.setExampleValue(exampleValue(controlType, bindField != null ? bindField : name));
        }
        return p;
    }

    private String exampleValue(String type, String fieldName) {
        // A blank control type, such as FastConver nodes without a format, gives the generic
        // "示例值_" prefix plus the field name.
        if (StrUtil.isBlank(type)) {
            return "示例值_" + fieldName;
        }
        // nullSafeEquals compares the control type with the tag enum names. SC_OFDDev leaves pass
        // "LEAF", which matches none of them and falls to the generic value.
        if (ObjectUtils.nullSafeEquals(type, TemplateTagTypes.TextBox.name())) {
            return "示例文本_" + fieldName;
        }
        if (ObjectUtils.nullSafeEquals(type, TemplateTagTypes.CheckBoxGroup.name())) {
            // Fixed values: checkbox groups get "1,2", radio groups "1", bar codes a digit string
            // and QR codes a URL.
            return "1,2";
        }
        if (ObjectUtils.nullSafeEquals(type, TemplateTagTypes.RadioButtonGroup.name())) {
            return "1";
        }
        if (ObjectUtils.nullSafeEquals(type, TemplateTagTypes.BarCode.name())) {
            return "1234567890";
        }
        if (ObjectUtils.nullSafeEquals(type, TemplateTagTypes.QrCode.name())) {
            return "https://example.com/qrcode";
        }
        // Any other control type gets the same generic value as a blank one.
        return "示例值_" + fieldName;
    }
}
