package com.weldanex.task;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Listing packages replaces the default scan, so com.weldanex.task must stay listed. Feign clients are
 * found only under com.weldanex.api.client, and mappers only in the convert.mapper package.
 */
@SpringBootApplication(scanBasePackages = {"com.weldanex.task", "com.weldanex.api", "com.yh.zenrovo"})
@EnableDiscoveryClient
@EnableFeignClients(basePackages = {"com.weldanex.api.client"})
@MapperScan("com.weldanex.task.convert.mapper")
@EnableAsync // 启用异步功能
@EnableScheduling // 启用定时任务
public class MedTaskApplication {
    // The async and scheduling annotations take effect only for beans inside the scanned packages.
    public static void main(String[] args) {
        SpringApplication.run(MedTaskApplication.class, args);
    }
}
