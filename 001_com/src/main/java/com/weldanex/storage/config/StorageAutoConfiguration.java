/*
 * Registers local-disk storage as the default StorageService through Spring Boot
 * auto-configuration.
 */
package com.weldanex.storage.config;

import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.local.LocalStorageService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * 存储自动配置（com.weldanex.storage 不在应用扫描包内，经
 * META-INF/spring/org.springframework.boot.autoconfigure.AutoConfiguration.imports 注册）。
 */
@AutoConfiguration
public class StorageAutoConfiguration {

    /**
     * Skipped when another StorageService bean exists. Otherwise storage.local.root must resolve,
     * because the placeholder has no default and startup fails without it.
     */
    @Bean
    @ConditionalOnMissingBean(StorageService.class)
    public StorageService localStorageService(@Value("${storage.local.root}") String root) {
        return new LocalStorageService(root);
    }
}
