/*
 * Binds every setting under the thread-pool prefix into one Spring bean; ofdConvert holds the
 * sizing, queue capacity, keep-alive and thread-name prefix of a single pool, and each default
 * here can be replaced from configuration.
 */
package com.weldanex.task.convert.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import lombok.Data;

/**
 * 线程池配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "thread-pool")
public class ThreadPoolProperties {

    private Pool ofdConvert = new Pool();

    @Data
    public static class Pool {
        private int corePoolSize = 4;
        private int maxPoolSize = 8;
        private int queueCapacity = 200;
        private int keepAliveSeconds = 60;
        private String threadNamePrefix = "ofd-convert-";
    }
}
