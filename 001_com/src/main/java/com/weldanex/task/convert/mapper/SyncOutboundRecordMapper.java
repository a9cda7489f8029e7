package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.task.convert.entity.SyncOutboundRecordEntity;

/**
 * 云平台资源及知识库入库记录Mapper
 */
public interface SyncOutboundRecordMapper extends BaseMapper<SyncOutboundRecordEntity> {
}
