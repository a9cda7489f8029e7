/*
 * Defines one executor bean named ofdConvertThreadPool, and @EnableAsync lets @Async methods refer
 * to it by that name. Its core and maximum sizes, queue capacity, keep-alive and thread name
 * prefix all come from the ofdConvert group of the injected ThreadPoolProperties.
 */
package com.weldanex.task.convert.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 线程池配置类
 *
 * 提供OFD转换等耗时操作的异步执行线程池
 *
 */
@Configuration
@EnableAsync
public class ThreadPoolConfig {

    @Autowired
    private ThreadPoolProperties threadPoolProperties;

    /**
     * OFD转换线程池
     *
     * 核心功能：
     * - 异步执行OFD转换任务
     * - 控制并发转换数量，避免资源耗尽
     * - 拒绝策略采用CallerRunsPolicy，确保任务不丢失
     */
    @Bean("ofdConvertThreadPool")
    public Executor ofdConvertThreadPool() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Threads beyond the core count start only when the queue is full: with core 4, queue 100
        // and max 8, tasks 5 to 104 wait in the queue, tasks 105 to 108 get new threads, and task
        // 109 runs on the caller.
        executor.setCorePoolSize(threadPoolProperties.getOfdConvert().getCorePoolSize());
        executor.setMaxPoolSize(threadPoolProperties.getOfdConvert().getMaxPoolSize());
        executor.setQueueCapacity(threadPoolProperties.getOfdConvert().getQueueCapacity());
        executor.setKeepAliveSeconds(threadPoolProperties.getOfdConvert().getKeepAliveSeconds());
        executor.setThreadNamePrefix(threadPoolProperties.getOfdConvert().getThreadNamePrefix());
        // 拒绝策略：当线程池和队列都满时，由调用线程执行任务（防止任务丢失）
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // On shutdown, running and queued tasks are left to finish instead of being interrupted.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        // Builds the underlying pool from the settings above, so every setter call must come
        // before this one.
        executor.initialize();
        return executor;
    }

}
