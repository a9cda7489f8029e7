/*
 * Contract for one collection mode: name the CollectMode it serves and run a collection for a
 * context.
 */
package com.weldanex.task.collect.strategy;

import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.collect.context.CollectResult;
import com.weldanex.task.enums.CollectMode;

public interface CollectStrategy {

    /** 获取采集模式 */
    CollectMode getCollectMode();

    /** 执行采集 */
    CollectResult collect(CollectContext context);
}
