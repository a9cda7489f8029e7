package com.weldanex.task.convert.config;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 任务执行结果回报配置参数
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Component
@ConfigurationProperties(prefix = "fastconvert.task-report")
public class TaskReportProperties {

    /**
     * 是否启用汇报功能
     */
    private boolean enabled = false;

    /**
     * 汇报目标API地址
     */
    private String reportUrl;

    /**
     * 请求超时时间（毫秒）
     */
    private Integer timeoutMs = 30000;

    /**
     * 最大重试次数
     */
    private Integer maxRetryCount = 3;

    /**
     * 是否汇报所有阶段（默认 true）
     */
    private boolean reportAllPhases = true;

    /**
     * 是否汇报文件详情（默认 true）
     */
    private boolean reportFileDetails = true;

}
