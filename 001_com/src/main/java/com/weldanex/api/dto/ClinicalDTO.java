/*
 * Clinical sub-structure of the reported document: visit type, diagnosis, chief complaint and
 * summary conclusion.
 */
package com.weldanex.api.dto;

import lombok.Data;

/**
 * 临床信息
 */
@Data
public class ClinicalDTO {

    private String visitType;

    private String diagnosisCode;

    private String diagnosisName;

    private String chiefComplaint;

    private String summaryConclusion;
}
