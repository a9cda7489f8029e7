package cn.synorix.processor.core.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * 处理选项封装类
 *
 * <p>本类封装了文档处理流程中的所有可配置选项，包括处理器链选择、
 * 配置参数传递、执行模式设置等。使用Builder模式实现灵活的配置构建。
 *
 * <p>使用示例：
 * <pre>{@code
 * ProcessOptions options = ProcessOptions.builder()
 *     .processorChain(Arrays.asList("pdf-to-docx", "image-enhance"))
 *     .enableMetrics(true)
 *     .timeoutSeconds(300)
 *     .build();
 * }</pre>
 *
 * @see cn.synorix.processor.core.service.DocumentProcessingService#process(Document, ProcessOptions)
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ProcessOptions {

    /**
     * 处理器链配置
     * 指定要应用的处理器ID列表
     */
    private List<String> processorChain;

    /**
     * 配置参数
     * 传递给处理器的配置参数
     */
    private Map<String, Object> config;

    /**
     * 执行模式
     */
    private ExecutionMode executionMode;

    /**
     * 是否启用性能监控
     */
    private boolean enableMetrics;

    /**
     * 超时时间（秒）
     */
    private int timeoutSeconds;

    /**
     * 失败策略：遇到错误时是否立即停止处理
     */
    private boolean failFast;

    /**
     * 执行模式枚举
     */
    public enum ExecutionMode {
        /** 串行执行 */
        SEQUENTIAL,
        /** 并行执行 */
        PARALLEL
    }
}
