/*
 * Lets Quartz jobs reach the Spring application context through the scheduler context, under the
 * key applicationContext.
 */
package com.weldanex.task.config;

import org.springframework.boot.autoconfigure.quartz.SchedulerFactoryBeanCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Quartz（内存存储）：把 Spring 容器放进调度器上下文的 "applicationContext"，
 * QuartzScheduleService.ScheduleQuartzJob 从这里取 ScheduleTaskManager。
 */
@Configuration
public class QuartzConfig {

    @Bean
    public SchedulerFactoryBeanCustomizer applicationContextSchedulerContextKey() {
        // Spring Boot applies this customizer to its auto-configured scheduler factory before the
        // scheduler is built.
        return factory -> factory.setApplicationContextSchedulerContextKey("applicationContext");
    }
}
