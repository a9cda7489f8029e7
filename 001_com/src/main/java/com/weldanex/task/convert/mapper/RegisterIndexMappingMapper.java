package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.task.convert.entity.RegisterIndexMappingEntity;

/**
 * 云平台索引映射Mapper
 */
public interface RegisterIndexMappingMapper extends BaseMapper<RegisterIndexMappingEntity> {
}
