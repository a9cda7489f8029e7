/*
 * Declares print operations for a service line: fetching its print configuration by numeric id or
 * by code, and generating a template print synchronously or asynchronously.
 */
package com.weldanex.task.print.service;

import com.weldanex.task.print.dto.BusinessLineConfigVO;
import com.weldanex.task.print.dto.TemplatePrintRequest;
import com.weldanex.task.print.dto.TemplatePrintResponse;

/**
 * 业务线打印
 */
public interface BusinessLinePrintService {

    BusinessLineConfigVO getPrintConfig(Long serviceLineId);

    BusinessLineConfigVO getPrintConfigByCode(String serviceLineCode);

    TemplatePrintResponse generate(TemplatePrintRequest request);

    TemplatePrintResponse generateAsync(TemplatePrintRequest request);
}
