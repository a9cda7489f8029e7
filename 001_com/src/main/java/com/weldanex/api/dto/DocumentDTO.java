/*
 * Document reported to med-index, split into six parts: identity, patient, provider, clinical
 * data, content payload and storage result. getMetaDataByKey reads one value from these parts,
 * either by a plain property name or by a dotted path, and returns it as text.
 */
package com.weldanex.api.dto;

import cn.hutool.core.bean.BeanUtil;

import lombok.Data;

/**
 * 上报 med-index 的文档（六子结构）
 */
@Data
public class DocumentDTO {

    private DocIdentity docIdentity;

    private PatientDTO patientInfo;

    private ProviderDTO providerInfo;

    private ClinicalDTO clinicalInfo;

    private ContentPayload contentPayload;

    private StorageResult storageResult;

    /**
     * 按字段名取元数据值：key 为子结构字段名（如 patientName），或带子结构路径（如 patientInfo.patientName）。
     * 取不到时返回 null。
     */
    public String getMetaDataByKey(String key) {
        // A null or blank key yields null without touching any part.
        if (key == null || key.isBlank()) {
            return null;
        }
        Object value;
        // A dotted key such as patientInfo.patientName is walked from this object through the
        // nested part by Hutool's BeanUtil.
        if (key.contains(".")) {
            value = BeanUtil.getProperty(this, key);
        } else {
            value = null;
            // Plain keys are looked up in this fixed order, and null parts are skipped. The first
            // part that declares the property wins even if its value is null, so later parts are
            // not consulted.
            for (Object part : new Object[]{docIdentity, patientInfo, providerInfo, clinicalInfo, contentPayload, storageResult}) {
                if (part != null && BeanUtil.getBeanDesc(part.getClass()).getProp(key) != null) {
                    value = BeanUtil.getProperty(part, key);
                    break;
                }
            }
        }
        // Non-null values are rendered with String.valueOf, so a birthDate becomes its ISO
        // yyyy-MM-dd text.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 文档标识
     */
    @Data
    public static class DocIdentity {

        private String docId;

        private String docTitle;

        private String docType;

        private String docCategory;

        private String sourceFormat;

        private String orgId;

        private String orgName;

        private String visitId;
    }

    /**
     * 内容载体
     */
    @Data
    public static class ContentPayload {

        private String fileUrl;

        private String fileBase64;
    }
}
