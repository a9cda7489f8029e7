package com.weldanex.task.collect.processor;

import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.enums.ProcessType;

/**
 * OFD处理器接口
 * <p>
 * 定义OFD处理的标准接口，支持不同的处理方式
 *
 */
public interface OfdProcessor {

    /**
     * 获取处理器类型
     *
     * @return 处理类型
     */
    ProcessType getProcessType();

    /**
     * 处理文档
     * <p>
     * 核心处理逻辑，输出结果文件URL
     *
     * @param context 采集上下文
     * @return 处理结果（包含存储类型和文件URL）
     */
    OfdProcessResult process(CollectContext context);
}
