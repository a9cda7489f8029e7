package cn.synorix.processor.core.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文档处理结果
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ProcessResult {

    /** 是否成功 */
    private boolean success;

    /** 处理后的文档 */
    private Document document;

    /** 性能/处理指标（如 pageCount） */
    private Map<String, Object> metrics;

    /** 结果消息 */
    private String message;
}
