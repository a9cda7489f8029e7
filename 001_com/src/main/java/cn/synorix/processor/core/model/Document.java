package cn.synorix.processor.core.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 待处理文档
 *
 * @see cn.synorix.processor.core.service.DocumentProcessingService#process(Document, ProcessOptions)
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Document {

    /** 文档ID */
    private String id;

    /** 文件名 */
    private String name;

    /** 文件内容 */
    private byte[] content;
}
