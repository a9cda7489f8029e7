/*
 * Gathers every CollectStrategy bean Spring finds, indexes them by the mode each reports, and
 * returns the matching strategy when given either a CollectMode or its code.
 */
package com.weldanex.task.collect.strategy;

import com.weldanex.task.enums.CollectMode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CollectStrategyRegistry {

    private static final Logger log = LoggerFactory.getLogger(CollectStrategyRegistry.class);

    private final Map<CollectMode, CollectStrategy> strategyMap = new ConcurrentHashMap<>();

    @Autowired
    public CollectStrategyRegistry(List<CollectStrategy> strategies) {
        for (CollectStrategy strategy : strategies) {
            // If two strategies report the same mode, the one later in the injected list silently
            // replaces the earlier one.
            strategyMap.put(strategy.getCollectMode(), strategy);
            log.info("[采集策略注册] 策略类型: mode={}, impl={}",
                    strategy.getCollectMode().getCode(), strategy.getClass().getSimpleName());
        }
    }

    /** 根据采集模式获取对应策略 */
    public CollectStrategy getStrategy(CollectMode mode) {
        // ConcurrentHashMap rejects null keys, so a null mode fails here with NullPointerException
        // rather than the error below.
        CollectStrategy strategy = strategyMap.get(mode);
        if (strategy == null) {
            // An unregistered mode fails fast instead of returning null to the caller.
            throw new IllegalArgumentException("未找到对应的采集策略: " + mode.getCode());
        }
        return strategy;
    }

    /** 根据采集模式编码获取对应策略 */
    public CollectStrategy getStrategy(String modeCode) {
        return getStrategy(CollectMode.fromCode(modeCode));
    }
}
