/*
 * Indexes each OfdProcessor bean that Spring injects by the ProcessType it reports, so callers can
 * pick an implementation by enum or by code string. The map is filled once in the constructor and
 * only read afterwards. When two processors report the same type, the one registered later
 * replaces the earlier one, and its log line is the last one written for that type.
 */
package com.weldanex.task.collect.processor;

import com.weldanex.task.enums.ProcessType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OFD处理器工厂
 * <p>
 * 根据处理类型获取对应的处理器实现
 *
 */
@Component
public class OfdProcessorFactory {

    private static final Logger log = LoggerFactory.getLogger(OfdProcessorFactory.class);

    private final Map<ProcessType, OfdProcessor> processorMap = new ConcurrentHashMap<>();

    @Autowired
    public OfdProcessorFactory(List<OfdProcessor> processors) {
        // 注册所有处理器
        for (OfdProcessor processor : processors) {
            processorMap.put(processor.getProcessType(), processor);
            log.info("[OFD处理器注册] 处理器类型: type={}, impl={}",
                    processor.getProcessType().getCode(), processor.getClass().getSimpleName());
        }
    }

    /**
     * 根据处理类型获取处理器
     *
     * @param processType 处理类型
     * @return 处理器实现
     * @throws IllegalArgumentException 如果找不到对应的处理器
     */
    public OfdProcessor getProcessor(ProcessType processType) {
        // A null processType makes ConcurrentHashMap.get throw NullPointerException before the
        // IllegalArgumentException check below is reached.
        OfdProcessor processor = processorMap.get(processType);
        if (processor == null) {
            throw new IllegalArgumentException("未找到对应的OFD处理器: " + processType.getCode());
        }
        return processor;
    }

    /**
     * 根据处理类型代码获取处理器
     *
     * @param processTypeCode 处理类型代码
     * @return 处理器实现
     */
    public OfdProcessor getProcessor(String processTypeCode) {
        return getProcessor(ProcessType.fromCode(processTypeCode));
    }
}
