/*
 * Spring binds every property under the upload prefix onto this bean, and Lombok generates its
 * accessors, so the field initialisers serve as defaults for absent keys. The two timeouts are in
 * seconds and the size cap is in megabytes.
 */
package com.weldanex.task.print.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 归档配置（prefix=upload）：自动建线开关、HTTP超时/重试/大小/跳转、
 * SSRF黑名单与白名单、TEMP库表TTL天数。
 */
@Data
@Component
@ConfigurationProperties(prefix = "upload")
public class UploadProperties {

    /** 业务线不存在时是否自动创建（默认true） */
    private boolean autoCreateLine = true;

    private int connectTimeoutSeconds = 10;
    private int readTimeoutSeconds = 300;
    private int maxFileMb = 500;
    private int maxRetryCount = 3;

    /** 重定向跟随上限 */
    private int maxRedirects = 3;

    /** SSRF黑名单CIDR（默认环回与链路本地，IPv4+IPv6） */
    private List<String> ssrfDenyCidrs = new ArrayList<>(List.of(
            "127.0.0.0/8", "169.254.0.0/16", "::1/128"));

    /** SSRF白名单域名 */
    private List<String> ssrfAllowHosts = new ArrayList<>();

    /** TEMP库表TTL天数 */
    private int tempTtlDays = 7;

    /**
     * The cast to long comes before the multiplication, so large megabyte values cannot overflow
     * int. For example, the default of 500 gives 500 × 1024 × 1024 = 524,288,000 bytes.
     */
    public long maxFileBytes() {
        return (long) maxFileMb * 1024L * 1024L;
    }
}
