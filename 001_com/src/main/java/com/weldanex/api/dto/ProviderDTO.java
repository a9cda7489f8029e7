/*
 * Provider part of the document: the creating staff member, their department and the signer title.
 */
package com.weldanex.api.dto;

import lombok.Data;

/**
 * 医务人员信息
 */
@Data
public class ProviderDTO {

    private String creatorId;

    private String creatorName;

    private String creatorDeptCode;

    private String creatorDeptName;

    private String signerTitle;
}
