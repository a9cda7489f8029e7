/*
 * Registers a Spring MVC static resource handler that serves the classpath static folder under the
 * /sc-td/ URL prefix.
 */
package com.weldanex.task.config;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * web MVC配置
 */
@Slf4j
@Configuration
public class MedWebMvcConfig implements WebMvcConfigurer {

    /**
     * 配置静态资源访问路径
     *
     * @param registry 资源处理器注册表
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        String templatePath = "/sc-td/**";
        log.info("模板设计器访问地址，{}", templatePath);
        // A request for /sc-td/index.html is served from static/index.html on the classpath.
        registry.addResourceHandler(templatePath)
                .addResourceLocations("classpath:static/");
    }
}
