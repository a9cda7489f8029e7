package com.weldanex.task.print.service;

import com.weldanex.task.print.dto.BusinessLineConfigVO;
import com.weldanex.task.print.dto.FileConvertRequest;
import com.weldanex.task.print.dto.FileConvertResponse;
import com.weldanex.task.print.dto.OfdUploadRequest;
import com.weldanex.task.print.dto.OfdUploadResponse;

/**
 * 业务线上传
 *
 * <p>两套上传方式：</p>
 * <ul>
 *   <li>OFD 上传：{@link #upload(OfdUploadRequest)}（已废弃）</li>
 *   <li>File 转化：{@link #upload(FileConvertRequest)}</li>
 * </ul>
 */
public interface BusinessLineUploadService {

    /**
     * Both config lookups return the same config type, keyed either by numeric id or by code.
     */
    BusinessLineConfigVO getUploadConfig(Long serviceLineId);

    BusinessLineConfigVO getUploadConfigByCode(String serviceLineCode);

    /**
     * OFD 上传：同步
     * @deprecated 请改用 {@link #upload(FileConvertRequest)}
     */
    @Deprecated
    OfdUploadResponse upload(OfdUploadRequest request);

    /**
     * OFD 上传：异步
     * @deprecated 请改用 {@link #uploadAsync(FileConvertRequest)}
     */
    @Deprecated
    OfdUploadResponse uploadAsync(OfdUploadRequest request);

    /**
     * File 转化：同步
     */
    FileConvertResponse upload(FileConvertRequest request);

    /**
     * File 转化：异步
     */
    FileConvertResponse uploadAsync(FileConvertRequest request);
}
