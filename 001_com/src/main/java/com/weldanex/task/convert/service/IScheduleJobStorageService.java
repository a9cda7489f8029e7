package com.weldanex.task.convert.service;

import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.entity.ScheduleJobFieldBindEntity;

import java.util.List;
import java.util.Map;

/**
 * 定时任务落表帮助服务
 */
public interface IScheduleJobStorageService {

    /** 保存/更新数据集字段绑定（先删后插） */
    void saveFieldBinds(Long jobId, Long datasetId, List<ScheduleJobFieldBindEntity> binds);

    /** 列出某任务的字段绑定 */
    List<ScheduleJobFieldBindEntity> listFieldBinds(Long jobId);

    /** 获取目标列名映射：bindId -> tgtColumn */
    Map<Long, String> getColNameMap(Long jobId);

    /** 获取JSONB键映射：bindId -> jsonbKey */
    Map<Long, String> getJsonbKeyMap(Long jobId);

    /** 校验：模板是否存在、目标物理表是否存在、字段是否有目标列 */
    List<String> validate(ScheduleJobEntity job);
}
