/*
 * Holds batch sizes bound from batch.process.* properties: a general size of 100 and separate
 * sizes of 50 for OFD and for report batches, each replaceable through its setter during binding.
 */
package com.weldanex.task.convert.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 批量处理配置类
 */
@Component
@ConfigurationProperties(prefix = "batch.process")
public class BatchProcessingConfig {

    /**
     * 默认批量大小
     */
    private int batchSize = 100;

    /**
     * OFD批量大小
     */
    private int ofdBatchSize = 50;

    /**
     * 报告批量大小
     */
    private int reportBatchSize = 50;

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        // Stored without checks, so zero or negative sizes pass through binding unchanged.
        this.batchSize = batchSize;
    }

    public int getOfdBatchSize() {
        return ofdBatchSize;
    }

    public void setOfdBatchSize(int ofdBatchSize) {
        this.ofdBatchSize = ofdBatchSize;
    }

    public int getReportBatchSize() {
        return reportBatchSize;
    }

    public void setReportBatchSize(int reportBatchSize) {
        this.reportBatchSize = reportBatchSize;
    }
}
