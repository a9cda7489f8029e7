package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.task.convert.entity.BusinessLineEntity;

/**
 * 业务线信息表Mapper
 */
public interface BusinessLineMapper extends BaseMapper<BusinessLineEntity> {
}
