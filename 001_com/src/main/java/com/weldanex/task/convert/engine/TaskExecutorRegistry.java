/*
 * Builds a lookup from task type to executor once, in the constructor, from the executor list
 * Spring injects. After construction the map is only read through getExecutor.
 */
package com.weldanex.task.convert.engine;

import com.weldanex.task.convert.enums.TaskType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 任务执行器注册表
 * <p>
 * 启动时收集 Spring 容器中所有 {@link TaskExecutor} 实现，按 TaskType 建立映射；
 * 同一类型存在多个执行器时，后注册者生效。
 */
@Component
public class TaskExecutorRegistry {

    private static final Logger log = LoggerFactory.getLogger(TaskExecutorRegistry.class);

    /**
     * An EnumMap does not accept a null key, so an executor whose getTaskType returns null makes
     * put throw a NullPointerException during startup.
     */
    private final Map<TaskType, TaskExecutor> executorMap = new EnumMap<>(TaskType.class);

    public TaskExecutorRegistry(List<TaskExecutor> executors) {
        for (TaskExecutor executor : executors) {
            // put returns the replaced executor, which is how duplicates are detected, and the one
            // later in the injected list stays registered.
            TaskExecutor previous = executorMap.put(executor.getTaskType(), executor);
            if (previous != null) {
                log.warn("[执行器注册] 任务类型 {} 存在多个执行器, 后注册者生效: {} -> {}",
                        executor.getTaskType(),
                        previous.getClass().getSimpleName(),
                        executor.getClass().getSimpleName());
            }
        }
        log.info("[执行器注册] 已注册 {} 个任务执行器: {}", executorMap.size(), executorMap.keySet());
    }

    public TaskExecutor getExecutor(TaskType taskType) {
        // Returns null both for a null type and for a type that has no executor, so callers must
        // check the result before using it.
        return taskType == null ? null : executorMap.get(taskType);
    }
}
