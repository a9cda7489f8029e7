/*
 * Declares the service for business report records, adding a record-insert method to
 * MyBatis-Plus's generic IService operations.
 */
package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.task.convert.entity.BusinessReportRecordEntity;

/**
 * <p>
 * 业务报告记录表 服务类
 * </p>
 *
 */
public interface IBusinessReportRecordService extends IService<BusinessReportRecordEntity> {

    boolean addReportRecord(BusinessReportRecordEntity record);
}
