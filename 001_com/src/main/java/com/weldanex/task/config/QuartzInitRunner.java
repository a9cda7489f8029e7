/*
 * Spring Boot runs this once after the application context has started, asking
 * QuartzScheduleService to register all schedule jobs.
 */
package com.weldanex.task.config;

import com.weldanex.task.schedule.QuartzScheduleService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Quartz 定时任务初始化执行器
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class QuartzInitRunner implements ApplicationRunner {

    private final QuartzScheduleService quartzScheduleService;

    @Override
    public void run(ApplicationArguments args) {
        log.info("[初始化启动] 开始初始化Quartz定时任务...");
        // An exception here propagates out of run, which Spring Boot treats as a startup failure,
        // and the completion log is skipped.
        quartzScheduleService.initAllScheduleJobs();
        log.info("[初始化启动] Quartz定时任务初始化完成");
    }
}
