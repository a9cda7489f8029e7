package com.weldanex.api.dto;

import lombok.Data;

/**
 * med-index 采集结果
 */
@Data
public class DocumentResultVO {

    /** 文档号 */
    private String docId;

    /** 索引号 */
    private Long indexId;

    /** 文件号 */
    private Long fileId;
}
