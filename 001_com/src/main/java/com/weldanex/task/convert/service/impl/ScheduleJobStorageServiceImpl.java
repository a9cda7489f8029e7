/*
 * Stores a schedule job's field mappings as rows of the model-level bind table
 * (CjDataModelFieldBindSqlEntity) and checks a job's storage settings. A job reaches its model
 * through dataSetId and its data source through datasourceId, falling back to the ds_id already
 * bound to the model. saveFieldBinds uses these to replace the model's field rows, and
 * listFieldBinds reads them back as ScheduleJobFieldBindEntity objects. getColNameMap and
 * getJsonbKeyMap derive fieldId lookups from listFieldBinds, and validate gathers warnings without
 * throwing. Because rows are keyed by model rather than by job, jobs that share a dataSetId share
 * one set of mappings.
 */
package com.weldanex.task.convert.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.task.convert.entity.CjDataModelFieldBindSqlEntity;
import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.entity.ScheduleJobFieldBindEntity;
import com.weldanex.task.convert.mapper.CjDataModelFieldBindSqlMapper;
import com.weldanex.task.convert.mapper.ScheduleJobMapper;
import com.weldanex.task.convert.service.IPhysicalTableService;
import com.weldanex.task.convert.service.IScheduleJobStorageService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 调度任务字段映射 / 配置校验服务实现。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ScheduleJobStorageServiceImpl implements IScheduleJobStorageService {

    /**
     * Reads and writes the bind table, and also supplies a model's existing ds_id through
     * selectDsIdByModelId.
     */
    private final CjDataModelFieldBindSqlMapper bindSqlMapper;
    private final ScheduleJobMapper scheduleJobMapper;
    private final IPhysicalTableService physicalTableService;

    /**
     * Replaces all field-level rows of the model with the given binds inside one transaction, so a
     * failure part-way leaves the earlier rows in place.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveFieldBinds(Long jobId, Long modelId, List<ScheduleJobFieldBindEntity> binds) {
        // 防御：参数合法性
        if (jobId == null) {
            throw new IllegalArgumentException("保存字段映射失败: jobId 不能为空");
        }
        if (modelId == null) {
            throw new IllegalArgumentException("保存字段映射失败: modelId 不能为空");
        }

        // 1. 解析/校验 dsId（以任务为准，缺省回落到模型已有绑定）
        Long dsId = resolveDsId(jobId, modelId);
        // Null only when the job has no datasourceId and the model has no bound ds_id; throwing
        // here, before the delete, leaves existing mappings untouched.
        if (dsId == null) {
            throw new IllegalArgumentException(
                    "保存字段映射失败: 无法确定数据源(ds_id)——任务未指定 datasourceId 且模型无既有绑定");
        }

        // 2. 清理该模型下“已绑定字段”的旧记录（保留 field_id 为空的模型级记录）
        int deleted = bindSqlMapper.delete(
                Wrappers.lambdaQuery(CjDataModelFieldBindSqlEntity.class)
                        .eq(CjDataModelFieldBindSqlEntity::getModelId, modelId)
                        .isNotNull(CjDataModelFieldBindSqlEntity::getFieldId));

        // 3. 插入新记录（复用 cj_data_model_field_bind_sql）
        if (binds == null || binds.isEmpty()) {
            // A null or empty list is a valid request to clear: the field rows are already
            // deleted, and only the model-level rows with a null fieldId remain.
            log.info("[任务存储] 字段映射已清空(复用 cj_data_model_field_bind_sql): jobId={}, modelId={}, deleted={}",
                    jobId, modelId, deleted);
            return;
        }

        // One timestamp is shared by every row inserted in this call.
        LocalDateTime now = LocalDateTime.now();
        for (ScheduleJobFieldBindEntity bind : binds) {
            // A bind without fieldId throws mid-loop, and the transaction rolls back the delete
            // and any rows already inserted.
            if (bind.getFieldId() == null) {
                throw new IllegalArgumentException("保存字段映射失败: 存在缺失 fieldId 的记录");
            }
            CjDataModelFieldBindSqlEntity row = new CjDataModelFieldBindSqlEntity();
            // The model id and ds_id come from the method's resolution, not from the bind objects;
            // only column, type, jsonb key and where clause are taken from each bind.
            row.setModelId(modelId);
            row.setFieldId(bind.getFieldId());
            row.setDsId(dsId);
            row.setDsColName(bind.getDsColName());
            row.setDsColType(bind.getDsColType());
            row.setJsonbKey(bind.getJsonbKey());
            row.setSqlWhere(bind.getSqlWhere());
            row.setState(1);
            UserContext currentUser = UserContextHolder.getContext();
            // Without a user context, rows are attributed to "SYSTEM"/"系统".
            String operatorId = currentUser != null ? currentUser.getUserId() : "SYSTEM";
            String operatorName = currentUser != null ? currentUser.getRealName() : "系统";
            row.setCreateById(operatorId);
            row.setCreateByName(operatorName);
            row.setUpdateById(operatorId);
            row.setUpdateByName(operatorName);
            row.setCreateByTime(now);
            row.setUpdateByTime(now);
            bindSqlMapper.insert(row);
        }
        log.info("[任务存储] 字段映射保存成功(复用 cj_data_model_field_bind_sql): jobId={}, modelId={}, dsId={}, count={}",
                jobId, modelId, dsId, binds.size());
    }

    @Override
    public List<ScheduleJobFieldBindEntity> listFieldBinds(Long jobId) {
        // Returns an empty list when jobId is null, the job does not exist, or the job has no
        // dataSetId.
        Long modelId = resolveModelId(jobId);
        if (modelId == null) {
            return new ArrayList<>();
        }
        List<CjDataModelFieldBindSqlEntity> rows = bindSqlMapper.selectList(
                Wrappers.lambdaQuery(CjDataModelFieldBindSqlEntity.class)
                        .eq(CjDataModelFieldBindSqlEntity::getModelId, modelId)
                        .isNotNull(CjDataModelFieldBindSqlEntity::getFieldId));
        List<ScheduleJobFieldBindEntity> result = new ArrayList<>();
        if (rows == null) {
            return result;
        }
        for (CjDataModelFieldBindSqlEntity row : rows) {
            ScheduleJobFieldBindEntity vo = new ScheduleJobFieldBindEntity();
            vo.setId(row.getId());
            // The table row carries no job id, so the requested jobId is stamped onto each result.
            vo.setJobId(jobId);
            vo.setModelId(row.getModelId());
            vo.setFieldId(row.getFieldId());
            vo.setDsColName(row.getDsColName());
            vo.setDsColType(row.getDsColType());
            vo.setJsonbKey(row.getJsonbKey());
            vo.setSqlWhere(row.getSqlWhere());
            vo.setCreateTime(row.getCreateByTime());
            vo.setUpdateTime(row.getUpdateByTime());
            result.add(vo);
        }
        return result;
    }

    @Override
    public Map<Long, String> getColNameMap(Long jobId) {
        // LinkedHashMap keeps query order; rows with a blank column name are skipped, and a
        // repeated fieldId keeps the last value.
        Map<Long, String> colMap = new LinkedHashMap<>();
        for (ScheduleJobFieldBindEntity bind : listFieldBinds(jobId)) {
            if (StringUtils.hasText(bind.getDsColName())) {
                colMap.put(bind.getFieldId(), bind.getDsColName());
            }
        }
        return colMap;
    }

    @Override
    public Map<Long, String> getJsonbKeyMap(Long jobId) {
        Map<Long, String> keyMap = new LinkedHashMap<>();
        for (ScheduleJobFieldBindEntity bind : listFieldBinds(jobId)) {
            if (StringUtils.hasText(bind.getJsonbKey())) {
                keyMap.put(bind.getFieldId(), bind.getJsonbKey());
            }
        }
        return keyMap;
    }

    @Override
    public List<String> validate(ScheduleJobEntity job) {
        // Never returns null: a null job gives an empty list, and callers decide whether any
        // warning blocks saving.
        List<String> warnings = new ArrayList<>();
        if (job == null) {
            return warnings;
        }

        boolean viewMode = job.isViewStorage();

        // --- 非阻断配置校验（仅警告，由调用方决定是否拒绝） ---
        if (job.getDatasourceId() == null) {
            if (!viewMode) {
                warnings.add("TABLE 模式未指定数据源(datasourceId), 调度将无法建表/读取数据");
            } else {
                // VIEW 模式下若无直接 datasourceId, 校验模型是否已有数据源绑定
                if (job.getDataSetId() == null
                        || bindSqlMapper.selectDsIdByModelId(job.getDataSetId()) == null) {
                    warnings.add("VIEW 模式未指定数据源, 且模型无既有绑定(cj_data_model_field_bind_sql 模型级 ds_id)");
                }
            }
        }
        if (viewMode) {
            // VIEW 模式需校验字段映射是否就绪
            if (listFieldBinds(job.getJobId()).isEmpty()) {
                warnings.add("VIEW 模式未配置字段映射, 将按\"视图列=模型字段名\"同名匹配");
            }
        } else {
            if (!StringUtils.hasText(job.getTableName())) {
                warnings.add("TABLE 模式未指定表名(tableName), 缺省使用模型名小写");
            }
            // 未开启自动建表时，物理表须已存在
            if (job.getDatasourceId() != null
                    && StringUtils.hasText(job.getTableName())
                    && !Boolean.TRUE.equals(job.getAutoCreateTable())) {
                try {
                    if (!physicalTableService.tableExists(job.getDatasourceId(), job.getTableName())) {
                        warnings.add("物理表 " + job.getTableName() + " 不存在且未开启自动建表(autoCreateTable)");
                    }
                } catch (Exception e) {
                    // A failed check is logged and adds no warning, so validation still completes.
                    log.warn("[任务存储] 物理表存在性检查失败(忽略): table={}", job.getTableName(), e);
                }
            }
        }
        return warnings;
    }

    /** 由 jobId 解析 modelId（任务的 dataSetId） */
    private Long resolveModelId(Long jobId) {
        if (jobId == null) {
            return null;
        }
        ScheduleJobEntity job = scheduleJobMapper.selectById(jobId);
        return job != null ? job.getDataSetId() : null;
    }

    /** 优先取任务 datasourceId，其次回落到模型既有绑定 */
    private Long resolveDsId(Long jobId, Long modelId) {
        // A missing job, or one without datasourceId, falls through to the model's existing ds_id,
        // which may itself be null.
        ScheduleJobEntity job = scheduleJobMapper.selectById(jobId);
        if (job != null && job.getDatasourceId() != null) {
            return job.getDatasourceId();
        }
        return bindSqlMapper.selectDsIdByModelId(modelId);
    }
}
