/*
 * Declares report conversion calls: getting or registering a report ID, registering EMPI data, and
 * signing an OFD for a report.
 */
package com.weldanex.task.convert.service;

public interface ConvertReportService {

    //根据报告类型、业务唯一ID、机构代码、操作人、摘要信息，获取有效的万能报告ID，如果不存在则注册生成一个
    String getReportId(String reportType, String businessId, String organization, String operator, String context);

    //注册EMPI数据
    boolean regEmpi(String empiData);

    String ofdSign(String reportId, String organizationId, String signUserId, String signPassword, String position);
}
