package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.task.convert.entity.BusinessReportRecordEntity;

/**
 * 云平台业务报告记录Mapper
 */
public interface BusinessReportRecordMapper extends BaseMapper<BusinessReportRecordEntity> {
}
