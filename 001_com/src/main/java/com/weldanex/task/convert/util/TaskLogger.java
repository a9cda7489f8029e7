/*
 * Tags a task's log lines with a task id and a random trace id held in the SLF4J MDC, which is
 * bound to the current thread. startTask puts both ids into the MDC and returns a TaskContext; the
 * log helpers read the ids back from the MDC; endTask, called directly or through
 * TaskContext.logEnd, logs the outcome and then removes both keys. Start, helper calls and end
 * must run on one thread, or the helpers log null ids and the keys stay behind on the starting
 * thread. The timing helpers wrap a call and log its duration, adding a _failed suffix when it
 * throws.
 */
package com.weldanex.task.convert.util;

import com.weldanex.task.convert.entity.TaskEntity;

import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class TaskLogger {
    
    private static final Logger log = LoggerFactory.getLogger(TaskLogger.class);
    
    private static final String TASK_ID_KEY = "taskId";
    private static final String TRACE_ID_KEY = "traceId";

    private TaskLogger() {
    }

    public static TaskContext startTask(TaskEntity task) {
        // Takes the first 16 of the 32 hex digits of a random UUID, so trace ids are shorter but
        // more likely to collide than a full UUID.
        String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        
        // String.valueOf turns a null task id into the text "null" in the MDC, while the returned
        // context keeps the null itself.
        MDC.put(TASK_ID_KEY, String.valueOf(task.getTaskId()));
        MDC.put(TRACE_ID_KEY, traceId);
        
        log.info("[\u5a34\u72ba\ue1e7\u6fee\u71b7\ue1e3\u9227\ue101\u6168\u6fef?taskId={}, bizId={}, taskType={}", 
                task.getTaskId(), task.getBizId(), task.getTaskType());
        
        return new TaskContext(task.getTaskId(), traceId);
    }

    public static TaskContext startTask(String taskId, String taskType) {
        String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        
        MDC.put(TASK_ID_KEY, taskId);
        MDC.put(TRACE_ID_KEY, traceId);
        
        log.info("[\u5a34\u72ba\ue1e7\u6fee\u71b7\ue1e3\u9227\ue101\u6168\u6fef?taskId={}, taskType={}", taskId, taskType);
        
        return new TaskContext(taskId, traceId);
    }

    /**
     * Clearing sits in finally so the ids leave this thread's MDC even if logging throws; it
     * clears the current MDC whatever context is passed, since the context is only read for its
     * logged fields.
     */
    public static void endTask(TaskContext context, boolean success, String message) {
        try {
            if (success) {
                log.info("[\u5a34\u72ba\ue1e7\u6fee\u71bc\u5e4b\u93b0\ue100\ue760] taskId={}, traceId={}, message={}", 
                        context.getTaskId(), context.getTraceId(), message);
            } else {
                log.warn("[\u5a34\u72ba\ue1e7\u6fee\u71b8\u5f84\u6748\ue0a5\u0415] taskId={}, traceId={}, message={}", 
                        context.getTaskId(), context.getTraceId(), message);
            }
        } finally {
            clear();
        }
    }

    /**
     * Same as the three-argument form but also logs a duration supplied by the caller, for example
     * context.getDurationMs().
     */
    public static void endTask(TaskContext context, boolean success, String message, long durationMs) {
        try {
            if (success) {
                log.info("[\u5a34\u72ba\ue1e7\u6fee\u71bc\u5e4b\u93b0\ue100\ue760] taskId={}, traceId={}, message={}, durationMs={}", 
                        context.getTaskId(), context.getTraceId(), message, durationMs);
            } else {
                log.warn("[\u5a34\u72ba\ue1e7\u6fee\u71b8\u5f84\u6748\ue0a5\u0415] taskId={}, traceId={}, message={}, durationMs={}", 
                        context.getTaskId(), context.getTraceId(), message, durationMs);
            }
        } finally {
            clear();
        }
    }

    /**
     * The throwable is one argument beyond the placeholders, so SLF4J logs it with its stack trace
     * instead of formatting it into the message.
     */
    public static void logError(String message, Throwable e) {
        log.error("[\u5a34\u72ba\ue1e7\u6fee\u71b7\ue1e3\u934c\u6c31\u57d7] taskId={}, traceId={}, message={}", 
                MDC.get(TASK_ID_KEY), MDC.get(TRACE_ID_KEY), message, e);
    }

    public static void logWarn(String message) {
        log.warn("[\u5a34\u72ba\ue1e7\u6fee\u71ba\u62c3\u9515\u20ac\u93b2\ue4e3 taskId={}, traceId={}, message={}", 
                MDC.get(TASK_ID_KEY), MDC.get(TRACE_ID_KEY), message);
    }

    public static void logInfo(String message) {
        log.info("[\u5a34\u72ba\ue1e7\u6fee\u71b8\u7a71\u9229\u51a7\u7d16] taskId={}, traceId={}, message={}", 
                MDC.get(TASK_ID_KEY), MDC.get(TRACE_ID_KEY), message);
    }

    public static void logDebug(String message) {
        log.debug("[\u5a34\u72ba\ue1e7\u6fee\u71ba\u62eb\u9350\ue160\u69f8] taskId={}, traceId={}, message={}", 
                MDC.get(TASK_ID_KEY), MDC.get(TRACE_ID_KEY), message);
    }

    /**
     * Percent is current*100.0/total shown to one decimal: 3 of 8 prints 37.5%; a total of 0
     * prints Infinity%, or NaN% when current is also 0, without throwing.
     */
    public static void logProgress(String phase, int current, int total) {
        log.info("[\u5a34\u72ba\ue1e7\u6fee\u71b8\u6f7b\u5a11\u6a3a\ue18a] taskId={}, traceId={}, phase={}, progress={}/{} ({})", 
                MDC.get(TASK_ID_KEY), MDC.get(TRACE_ID_KEY), 
                phase, current, total, 
                String.format("%.1f%%", current * 100.0 / total));
    }

    public static void logPerformance(String operation, long durationMs) {
        log.info("[\u95b9\ue0ec\u55d7\u53b4\u95ba\u51a6\u5131\u7efb\u64fc taskId={}, traceId={}, operation={}, durationMs={}", 
                MDC.get(TASK_ID_KEY), MDC.get(TRACE_ID_KEY), operation, durationMs);
    }

    /**
     * Measures wall-clock milliseconds around the supplier and rethrows the same exception after
     * logging operation_failed; Errors are not caught, so they propagate with no timing line.
     */
    public static <T> T logExecutionTime(String operation, Supplier<T> supplier) {
        long startTime = System.currentTimeMillis();
        try {
            T result = supplier.get();
            long duration = System.currentTimeMillis() - startTime;
            logPerformance(operation, duration);
            return result;
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            logPerformance(operation + "_failed", duration);
            throw e;
        }
    }

    /**
     * Runnable counterpart with the same timing and failure logging, returning nothing.
     */
    public static void logExecutionTime(String operation, Runnable runnable) {
        long startTime = System.currentTimeMillis();
        try {
            runnable.run();
            long duration = System.currentTimeMillis() - startTime;
            logPerformance(operation, duration);
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            logPerformance(operation + "_failed", duration);
            throw e;
        }
    }

    /**
     * Removes only the two task keys, leaving any other MDC entries on this thread in place.
     */
    public static void clear() {
        MDC.remove(TASK_ID_KEY);
        MDC.remove(TRACE_ID_KEY);
    }

    public static String getTaskId() {
        return MDC.get(TASK_ID_KEY);
    }

    public static String getTraceId() {
        return MDC.get(TRACE_ID_KEY);
    }

    /**
     * Holds the ids given by startTask plus its creation time, so duration can be measured without
     * reading the MDC.
     */
    public static class TaskContext {
        private final String taskId;
        private final String traceId;
        private final long startTime;

        public TaskContext(String taskId, String traceId) {
            this.taskId = taskId;
            this.traceId = traceId;
            this.startTime = System.currentTimeMillis();
        }

        public String getTaskId() {
            return taskId;
        }

        public String getTraceId() {
            return traceId;
        }

        public long getStartTime() {
            return startTime;
        }

        /**
         * Elapsed time since construction, recomputed on every call.
         */
        public long getDurationMs() {
            return System.currentTimeMillis() - startTime;
        }

        /**
         * Delegates to endTask, which also clears the current thread's MDC.
         */
        public void logEnd(boolean success, String message) {
            TaskLogger.endTask(this, success, message);
        }

        public void logEnd(boolean success, String message, long durationMs) {
            TaskLogger.endTask(this, success, message, durationMs);
        }
    }
}
