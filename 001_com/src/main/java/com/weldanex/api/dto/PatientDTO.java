/*
 * Patient part of the reported document: identifiers, name, ID card number, gender code, birth
 * date, health card ID and phone.
 */
package com.weldanex.api.dto;

import java.time.LocalDate;

import lombok.Data;

/**
 * 患者信息
 */
@Data
public class PatientDTO {

    private String patientId;

    private String patientName;

    private String idCardNo;

    private String genderCode;

    private LocalDate birthDate;

    /** 电子健康卡ID */
    private String ecardId;

    private String phoneNumber;
}
