/*
 * Turns a collection-stage CollectContext and its storage results into a DocumentDTO with six
 * parts: doc identity, patient, provider, clinical, content payload and storage result. build
 * resolves the business line once through BusinessLineMapper. It then derives org id, format, doc
 * category and org name and hands them to the identity builder, while the patient, provider and
 * clinical builders read bizData themselves. Most fields are found by trying alias keys in a fixed
 * order, at the top of bizData and inside nested container maps, and many fall back to fixed
 * placeholder values when nothing is found. Any exception during construction is logged and turned
 * into a null result, so callers must handle null.
 */
package com.weldanex.task.builder;

import com.weldanex.api.dto.ClinicalDTO;
import com.weldanex.api.dto.DocumentDTO;
import com.weldanex.api.dto.PatientDTO;
import com.weldanex.api.dto.ProviderDTO;
import com.weldanex.api.dto.StorageResult;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.mapper.BusinessLineMapper;
import com.weldanex.task.convert.util.BizDataLookup;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 【源数据层】CollectContext → DocumentDTO 构建器
 *
 * <p>职责：将采集阶段产出的 CollectContext 中的业务数据映射为 DocumentDTO 的六个子结构
 * （docIdentity/patientInfo/providerInfo/clinicalInfo/contentPayload/storageResult）。
 *
 * <p>字段提取策略：先读 bizData 顶层字段，再读嵌套容器（patientInfo/deptInfo/orgInfo/diagnosisInfo 等）。
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class SourceDataDTOBuilder {

    /**
     * Injected through the Lombok-generated constructor and read only in resolveBusinessLine.
     */
    private final BusinessLineMapper businessLineMapper;
    /**
     * Two-digit month and day pattern for birth dates: "1990-05-07" parses, while "1990-5-7" or
     * "19900507" fail and fall back to the default date. DateTimeFormatter is immutable, so one
     * static instance can be shared across threads.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    // ======== 主入口 ========

    /**
     * 从 CollectContext 构建完整的 DocumentDTO（六子结构）
     *
     * @param context      采集上下文（含 bizData/taskId/businessLineId 等）
     * @param storageType  存储介质类型
     * @param ofdFileUrl   存储路径
     * @param ofdFileName  OFD文件名
     * @param ofdFileSize  OFD文件大小（字节）
     * @param ofdPageCount OFD页数
     * @return DocumentDTO
     */
    public DocumentDTO build(CollectContext context, String storageType, String ofdFileUrl,
                             String ofdFileName, Long ofdFileSize, Integer ofdPageCount) {
        // Overload without the SM4 key and SM3 hash, so those two storage-result fields end up
        // null.
        return build(context, storageType, ofdFileUrl, ofdFileName, ofdFileSize, ofdPageCount, null, null);
    }

    /**
     * 从 CollectContext 构建完整的 DocumentDTO（六子结构）
     *
     * @param context      采集上下文（含 bizData/taskId/businessLineId 等）
     * @param storageType  存储介质类型
     * @param ofdFileUrl   存储路径
     * @param ofdFileName  OFD文件名
     * @param ofdFileSize  OFD文件大小（字节）
     * @param ofdPageCount OFD页数
     * @param sm4KeyHex    SM4密钥Hex
     * @param sm3Hash      SM3文件哈希
     * @return DocumentDTO，上下文为空或构建失败时返回 null
     */
    public DocumentDTO build(CollectContext context, String storageType, String ofdFileUrl,
                             String ofdFileName, Long ofdFileSize, Integer ofdPageCount,
                             String sm4KeyHex, String sm3Hash) {
        // A null context returns before the try block, because the catch handler below calls
        // context.getTaskId().
        if (context == null) {
            log.warn("[DTO构建] 上下文为空，返回null");
            return null;
        }
        try {
            // bizData may be null; the lookup helpers in this class return null for a null map,
            // and the patient, provider and clinical builders switch to their default-filled
            // branches.
            Map<String, Object> bizData = context.getBusinessData();

            // 提前查询 businessLine（多处需要用到 name/code）
            BusinessLineEntity businessLine = resolveBusinessLine(context);

            // 解析机构ID
            String orgId = resolveOrgId(context, bizData, businessLine);

            // docType is the upper-cased source format: a context sourceFormat of "ofd" gives
            // "OFD" here, while DocIdentity.sourceFormat keeps the raw "ofd".
            String docType = resolveFileFormat(context, businessLine);

            // 业务文档分类：context.businessLineName -> businessLine.name -> bizData[docType] -> businessLine.code
            String businessDocType = resolveBusinessDocType(context, bizData, businessLine);

            // orgName：orgName/sourceorgname -> orgInfo.name -> orgInfo.yyxx
            String orgName = resolveOrgName(context, bizData);

            log.info("[DTO构建] taskId={}, orgId={}, orgName={}, docType={}, docCategory={}",
                    context.getTaskId(), orgId, orgName, docType, businessDocType);

            // Only the identity part receives the pre-resolved org and category values; the
            // content payload and storage result both take ofdFileUrl.
            DocumentDTO dto = new DocumentDTO();
            dto.setDocIdentity(buildDocIdentity(context, bizData, orgId, orgName, docType, businessDocType));
            dto.setPatientInfo(buildPatientInfo(context, bizData));
            dto.setProviderInfo(buildProviderInfo(context, bizData));
            dto.setClinicalInfo(buildClinicalInfo(context, bizData));
            dto.setContentPayload(buildContentPayload(ofdFileUrl));
            dto.setStorageResult(buildStorageResult(storageType, ofdFileUrl, ofdFileSize, sm4KeyHex, sm3Hash));

            log.debug("[DTO构建] 构建成功: taskId={}", context.getTaskId());
            return dto;

        } catch (Exception e) {
            // Any runtime failure, including one from the mapper query, yields null instead of
            // propagating, with the stack trace logged under the task id.
            log.error("[DTO构建] 构建DocumentDTO失败: taskId={}", context.getTaskId(), e);
            return null;
        }
    }

    // ======== 私有辅助方法：businessLine 查询 ========

    /**
     * 按 context.businessLineId 查询业务线，无 ID 时返回 null
     * <p>所有需要 businessLine 的地方统一调此方法。
     */
    private BusinessLineEntity resolveBusinessLine(CollectContext context) {
        // A null business line id skips the database query; every caller treats a null result as
        // having no business line.
        if (context.getBusinessLineId() != null) {
            return businessLineMapper.selectById(context.getBusinessLineId());
        }
        return null;
    }

    // ======== 六子结构构建 ========

    /**
     * 构建文档身份信息
     *
     * <ul>
     *   <li>docId: 从 bizData 顶层 docId/doc_id 提取，无则生成 UUID</li>
     *   <li>docTitle: 由业务文档分类 + 患者姓名组合生成</li>
     *   <li>visitId: 顶层 visitId/ywsj，再查 diagnosisInfo/docIdentity/reportInfo 容器，无则生成 UUID</li>
     *   <li>docType/docCategory: 由外部传入</li>
     * </ul>
     */
    private DocumentDTO.DocIdentity buildDocIdentity(CollectContext context, Map<String, Object> bizData,
                                                     String orgId, String orgName,
                                                     String docType, String businessDocType) {
        // docId：从 bizData 顶层 docId/doc_id 提取，均无则生成 UUID
        String docId = getMappedString(bizData, "docId", "doc_id");
        // docId is read only from top-level docId, then doc_id, with no container search; because
        // a random UUID is used otherwise, rebuilding the same record produces a different id each
        // time.
        if (docId == null) {
            docId = UUID.randomUUID().toString();
        }

        // docTitle：业务文档分类与患者姓名组合生成
        String patientName = getMappedString(bizData, "patientName", "hzxm", "patientInfo");
        String docTitle;
        // Example: category "X" and patient "Y" give the title "X-Y"; with only the patient name
        // the title is just "Y".
        if (businessDocType != null && patientName != null) {
            docTitle = businessDocType + "-" + patientName;
        } else if (patientName != null) {
            docTitle = patientName;
        } else if (businessDocType != null) {
            docTitle = businessDocType;
        } else {
            docTitle = "未知文档";
        }

        // sourceFormat 从采集阶段传入，默认OFD
        String sourceFormat = (context.getSourceFormat() != null) ? context.getSourceFormat() : "OFD";

        // visitId：顶层 visitId/ywsj，再查嵌套容器，均无则生成 UUID
        String visitId = getMappedString(bizData, "visitId", "ywsj", "diagnosisInfo", "docIdentity", "reportInfo");
        // Search order is top-level visitId, then ywsj, then the diagnosisInfo, docIdentity and
        // reportInfo containers in that order; within a container the primary key is tried before
        // the fallback key.
        if (visitId == null) {
            visitId = UUID.randomUUID().toString();
        }

        DocumentDTO.DocIdentity identity = new DocumentDTO.DocIdentity();
        identity.setDocId(docId);
        identity.setDocTitle(docTitle);
        identity.setDocType(docType);
        identity.setDocCategory(businessDocType);
        identity.setSourceFormat(sourceFormat);
        identity.setOrgId(orgId);
        identity.setOrgName(orgName);
        identity.setVisitId(visitId);
        return identity;
    }

    /**
     * 构建患者信息
     *
     * <p>字段取不到时兜底默认值：
     * <ul>
     *   <li>patientId：兜底 "UNKNOWN"</li>
     *   <li>patientName：兜底 "未知"</li>
     *   <li>idCardNo：兜底 "000000000000000000"</li>
     *   <li>genderCode：兜底 "9"（未说明）</li>
     *   <li>birthDate：兜底 "2000-01-01"（缺失或解析失败时）</li>
     * </ul>
     */
    private PatientDTO buildPatientInfo(CollectContext context, Map<String, Object> bizData) {
        PatientDTO patient = new PatientDTO();

        // bizData 为空时返回带默认值的 PatientDTO
        if (bizData == null) {
            // With no bizData the patient gets only placeholder values; ecardId and phoneNumber
            // stay unset.
            patient.setPatientId("UNKNOWN");
            patient.setPatientName("未知");
            patient.setIdCardNo("000000000000000000");
            patient.setGenderCode("9");
            patient.setBirthDate(java.time.LocalDate.of(2000, 1, 1));
            return patient;
        }

        // patientId：patientId/personid -> ecardId/ecard_id -> patientInfo.hzbh -> patientInfo.brbh
        // 前两组先查顶层，再查 patientInfo 容器
        String patientId = getMappedString(bizData, "patientId", "personid", "patientInfo");
        // Lookup order: top patientId, top personid, patientInfo.patientId, patientInfo.personid,
        // then the same four steps for ecardId/ecard_id, then patientInfo.hzbh and
        // patientInfo.brbh.
        if (patientId == null) {
            patientId = getMappedString(bizData, "ecardId", "ecard_id", "patientInfo");
        }
        if (patientId == null) {
            patientId = getFromContainer(bizData, "patientInfo", "hzbh");
        }
        if (patientId == null) {
            patientId = getFromContainer(bizData, "patientInfo", "brbh");
        }
        // 所有取不到的情况，才兜底"UNKNOWN"
        if (patientId == null) {
            log.warn("[DTO构建] patientId 缺失(top patientId/ecardId/patientInfo.hzbh/brbh 均为空)，将兜底UNKNOWN: taskId={}", context.getTaskId());
            patientId = "UNKNOWN";
        }
        patient.setPatientId(patientId);
        // Uses the same keys as the docTitle lookup, so a missing name shows "未知" here but leaves
        // the title without a name part.
        String patientName = getMappedString(bizData, "patientName", "hzxm", "patientInfo");
        patient.setPatientName(patientName != null ? patientName : "未知");

        String idCardNo = getMappedString(bizData, "idCardNo", "zjhm", "patientInfo");
        patient.setIdCardNo(idCardNo != null ? idCardNo : "000000000000000000");

        // Repeats the ecardId lookup that served as a patientId fallback; ecardId is left null
        // when absent, with no placeholder.
        patient.setEcardId(getMappedString(bizData, "ecardId", "ecard_id", "patientInfo"));

        // genderCode -> hzxb -> xbdm -> xb -> xbie，再归一化
        String genderCode = BizDataLookup.nestedString(bizData, "genderCode", null, "patientInfo");
        // Each alias is looked up in full through BizDataLookup with the patientInfo container
        // before the next is tried, so whatever is found for genderCode wins over any hzxb value,
        // and so on down the chain.
        if (genderCode == null) genderCode = BizDataLookup.nestedString(bizData, "hzxb", null, "patientInfo");
        if (genderCode == null) genderCode = BizDataLookup.nestedString(bizData, "xbdm", null, "patientInfo");
        if (genderCode == null) genderCode = BizDataLookup.nestedString(bizData, "xb", null, "patientInfo");
        if (genderCode == null) genderCode = BizDataLookup.nestedString(bizData, "xbie", null, "patientInfo");
        patient.setGenderCode(normalizeGenderCode(genderCode));

        // birthDate -> csrq（yyyy-MM-dd）
        Object birthDateVal = getNestedRaw(bizData, "birthDate", "patientInfo");
        // Raw objects are fetched and stringified before parsing; for example, a LocalDate value
        // passes through its ISO toString and parses back.
        if (birthDateVal == null) birthDateVal = getNestedRaw(bizData, "csrq", "patientInfo");
        if (birthDateVal != null) {
            try {
                // Parse failures such as "1990/05/07" are swallowed and replaced by the same
                // default used when the field is absent, so birthDate is never null here.
                patient.setBirthDate(java.time.LocalDate.parse(String.valueOf(birthDateVal), DATE_FORMATTER));
            } catch (Exception e) {
                // 兜底：解析失败用默认值
                patient.setBirthDate(java.time.LocalDate.of(2000, 1, 1));
            }
        } else {
            patient.setBirthDate(java.time.LocalDate.of(2000, 1, 1));
        }

        // phoneNumber -> phone -> lxdh
        String phoneNumber = BizDataLookup.nestedString(bizData, "phoneNumber", null, "patientInfo");
        // Phone has no placeholder and stays null when none of the three aliases resolves.
        if (phoneNumber == null) phoneNumber = BizDataLookup.nestedString(bizData, "phone", null, "patientInfo");
        if (phoneNumber == null) phoneNumber = BizDataLookup.nestedString(bizData, "lxdh", null, "patientInfo");
        patient.setPhoneNumber(phoneNumber);
        return patient;
    }

    /**
     * 构建医生/提供者信息
     *
     * <p>字段取不到时兜底默认值：
     * <ul>
     *   <li>creatorId：兜底 "SYSTEM"</li>
     *   <li>creatorName：兜底 "系统"</li>
     *   <li>creatorDeptCode：兜底 "DEFAULT_DEPT"</li>
     *   <li>creatorDeptName：兜底 "默认科室"</li>
     * </ul>
     */
    private ProviderDTO buildProviderInfo(CollectContext context, Map<String, Object> bizData) {
        ProviderDTO provider = new ProviderDTO();

        // bizData 为空时返回带默认值的 ProviderDTO
        if (bizData == null) {
            // Defaults for a null bizData; signerTitle stays null on this branch.
            provider.setCreatorId("SYSTEM");
            provider.setCreatorName("系统");
            provider.setCreatorDeptCode("DEFAULT_DEPT");
            provider.setCreatorDeptName("默认科室");
            return provider;
        }

        // creatorId/kdysid：先查顶层，再查 deptInfo/providerInfo 容器，最后 doctorInfo.applicantCode
        String creatorId = getMappedString(bizData, "creatorId", "kdysid", "deptInfo", "providerInfo");
        // creatorId order: top creatorId, top kdysid, then deptInfo and providerInfo (primary then
        // fallback in each), then doctorInfo.applicantCode; creatorName follows the same pattern
        // with kdysxm and applicantName.
        if (creatorId == null) {
            creatorId = getFromContainer(bizData, "doctorInfo", "applicantCode");
        }
        provider.setCreatorId(creatorId != null ? creatorId : "SYSTEM");

        String creatorName = getMappedString(bizData, "creatorName", "kdysxm", "deptInfo", "providerInfo");
        if (creatorName == null) {
            creatorName = getFromContainer(bizData, "doctorInfo", "applicantName");
        }
        provider.setCreatorName(creatorName != null ? creatorName : "系统");

        // Department name and code search only deptInfo for the aliased keys, then try
        // deptInfo.name or deptInfo.code as the last step.
        String creatorDeptName = getMappedString(bizData, "creatorDeptName", "ksmc", "deptInfo");
        if (creatorDeptName == null) {
            creatorDeptName = getFromContainer(bizData, "deptInfo", "name");
        }
        provider.setCreatorDeptName(creatorDeptName != null ? creatorDeptName : "默认科室");

        String creatorDeptCode = getMappedString(bizData, "creatorDeptCode", "ksdm", "deptInfo");
        if (creatorDeptCode == null) {
            creatorDeptCode = getFromContainer(bizData, "deptInfo", "code");
        }
        provider.setCreatorDeptCode(creatorDeptCode != null ? creatorDeptCode : "DEFAULT_DEPT");

        // signerTitle is read only at the top level, with no alias and no default.
        provider.setSignerTitle(getString(bizData, "signerTitle"));

        // 医生信息走了兜底时记录告警
        if ("SYSTEM".equals(provider.getCreatorId()) || "系统".equals(provider.getCreatorName())) {
            // The check compares against the placeholder strings, so a source id that is literally
            // "SYSTEM" also logs the warning; department fallbacks are not part of this check.
            if (context != null) {
                log.warn("[DTO构建] 医生信息兜底(top creatorId/kdysid/doctorInfo.applicantCode 均为空): taskId={}", context.getTaskId());
            }
        }
        return provider;
    }

    /**
     * 构建临床信息
     *
     * <p>各字段按别名依次查找（顶层或 diagnosisInfo 容器）：
     * <ul>
     *   <li>visitType：visitType/visit_type/jzlx（另查 clinicalInfo 容器，由 normalizeVisitType 转码）</li>
     *   <li>diagnosisCode：diagnosisCode/zddm</li>
     *   <li>diagnosisName：diagnosisName/diagnosis_name/zdmc/zd</li>
     *   <li>chiefComplaint：chiefComplaint/zs</li>
     *   <li>summaryConclusion：summaryConclusion/zyjl</li>
     * </ul>
     */
    private ClinicalDTO buildClinicalInfo(CollectContext context, Map<String, Object> bizData) {
        ClinicalDTO clinical = new ClinicalDTO();

        // bizData 为空时返回带默认值的 ClinicalDTO
        if (bizData == null) {
            // With no bizData only visitType is set; diagnosis and complaint fields stay null and
            // no warning is logged.
            clinical.setVisitType("OUTPATIENT");
            return clinical;
        }

        // visitType：visitType -> visit_type -> jzlx
        String visitType = BizDataLookup.nestedString(bizData, "visitType", null, "diagnosisInfo", "clinicalInfo");
        // visitType searches both diagnosisInfo and clinicalInfo, while the other clinical fields
        // pass only diagnosisInfo.
        if (visitType == null) visitType = BizDataLookup.nestedString(bizData, "visit_type", null, "diagnosisInfo", "clinicalInfo");
        if (visitType == null) visitType = BizDataLookup.nestedString(bizData, "jzlx", null, "diagnosisInfo", "clinicalInfo");
        // Unresolved or unrecognised values normalize to OUTPATIENT, so visitType is never null on
        // this path.
        clinical.setVisitType(normalizeVisitType(visitType));

        // diagnosisCode：diagnosisCode -> zddm
        String diagnosisCode = BizDataLookup.nestedString(bizData, "diagnosisCode", null, "diagnosisInfo");
        if (diagnosisCode == null) diagnosisCode = BizDataLookup.nestedString(bizData, "zddm", null, "diagnosisInfo");
        clinical.setDiagnosisCode(diagnosisCode);

        // diagnosisName：diagnosisName -> diagnosis_name -> zdmc -> zd
        String diagnosisName = BizDataLookup.nestedString(bizData, "diagnosisName", null, "diagnosisInfo");
        if (diagnosisName == null) diagnosisName = BizDataLookup.nestedString(bizData, "diagnosis_name", null, "diagnosisInfo");
        if (diagnosisName == null) diagnosisName = BizDataLookup.nestedString(bizData, "zdmc", null, "diagnosisInfo");
        if (diagnosisName == null) diagnosisName = BizDataLookup.nestedString(bizData, "zd", null, "diagnosisInfo");
        clinical.setDiagnosisName(diagnosisName);

        // chiefComplaint：chiefComplaint -> zs
        String chiefComplaint = BizDataLookup.nestedString(bizData, "chiefComplaint", null, "diagnosisInfo");
        if (chiefComplaint == null) chiefComplaint = BizDataLookup.nestedString(bizData, "zs", null, "diagnosisInfo");
        clinical.setChiefComplaint(chiefComplaint);

        // summaryConclusion：summaryConclusion -> zyjl
        String summaryConclusion = BizDataLookup.nestedString(bizData, "summaryConclusion", null, "diagnosisInfo");
        if (summaryConclusion == null) summaryConclusion = BizDataLookup.nestedString(bizData, "zyjl", null, "diagnosisInfo");
        clinical.setSummaryConclusion(summaryConclusion);

        // 诊断名称或编码缺失时记录告警
        if (context != null && (clinical.getDiagnosisName() == null || clinical.getDiagnosisCode() == null)) {
            // Logged when either the name or the code is missing, not only when both are.
            log.warn("[DTO构建] 诊断信息缺失(diagnosisInfo.zd/zddm 均为空): taskId={}", context.getTaskId());
        }

        return clinical;
    }

    /**
     * 构建内容负载（仅设置文件路径）
     *
     * @param fileUrl 存储路径
     */
    private DocumentDTO.ContentPayload buildContentPayload(String fileUrl) {
        DocumentDTO.ContentPayload payload = new DocumentDTO.ContentPayload();
        // Only the file URL is set; other payload fields keep the DTO's own defaults.
        payload.setFileUrl(fileUrl);
        return payload;
    }

    /**
     * 构建存储结果
     *
     * @param sm4KeyHex   SM4密钥Hex
     * @param sm3FileHash SM3文件哈希
     */
    private StorageResult buildStorageResult(String storageType, String storagePath,
                                             Long fileSize, String sm4KeyHex, String sm3FileHash) {

        // Arguments map one to one and nulls pass through, as from the six-argument build
        // overload.
        return StorageResult.builder()
                .storageType(storageType)
                .storagePath(storagePath)
                .fileSize(fileSize)
                .sm3Hash(sm3FileHash)
                .sm4KeyHex(sm4KeyHex)
                .build();
    }

    // ======== 私有辅助方法 ========

    /**
     * 解析机构ID：orgInfo[code] → orgId → sourceorgcode（顶层或 orgInfo）→ context.orgId → businessLine.code → DEFAULT_ORG
     */
    private String resolveOrgId(CollectContext context, Map<String, Object> bizData, BusinessLineEntity businessLine) {
        // 先从 orgInfo 容器查找
        String orgInfoCode = getFromContainer(bizData, "orgInfo", "code");
        // Only this first source is tested for blank: an orgInfo.code of "  " is skipped, while
        // the later steps test only for null.
        if (orgInfoCode != null && !orgInfoCode.isBlank()) return orgInfoCode;
        String orgId = BizDataLookup.nestedString(bizData, "orgId", null, "orgInfo");
        if (orgId != null) return orgId;
        orgId = BizDataLookup.nestedString(bizData, "sourceorgcode", null, "orgInfo");
        if (orgId != null) return orgId;
        // The context org id ranks below every bizData source; businessLine.code is also the last
        // resort in resolveBusinessDocType.
        if (context.getOrgId() != null) return context.getOrgId();
        if (businessLine != null && businessLine.getCode() != null) return businessLine.getCode();
        // Example: no orgInfo code, no orgId or sourceorgcode, no context org and no business line
        // code gives "DEFAULT_ORG".
        return "DEFAULT_ORG";
    }

    private String resolveFileFormat(CollectContext context, BusinessLineEntity businessLine) {
        // 优先从context直接取（采集阶段已识别）
        if (context != null && context.getSourceFormat() != null && !context.getSourceFormat().isBlank()) {
            // Blank values fall back to "OFD"; non-blank values are upper-cased, so "pdf" becomes
            // "PDF".
            return context.getSourceFormat().toUpperCase();
        }
        return "OFD";
    }

    /**
     * 解析机构名称：orgName/sourceorgname（顶层或 orgInfo）→ orgInfo.name → orgInfo.yyxx
     */
    private String resolveOrgName(CollectContext context, Map<String, Object> bizData) {
        // Example: bizData {orgInfo: {yyxx: "A"}} has no orgName or sourceorgname at the top or in
        // orgInfo, and no orgInfo.name, so the result is "A"; if all steps fail, orgName stays
        // null in the identity.
        String orgName = getMappedString(bizData, "orgName", "sourceorgname", "orgInfo");
        if (orgName == null) orgName = getFromContainer(bizData, "orgInfo", "name");
        if (orgName == null) orgName = getFromContainer(bizData, "orgInfo", "yyxx");
        return orgName;
    }

    /**
     * 解析业务文档分类
     *
     * <p>优先级：
     * <ol>
     *   <li>context.getBusinessLineName()</li>
     *   <li>businessLine.name（数据库查询）</li>
     *   <li>bizData[docType]</li>
     *   <li>businessLine.code</li>
     *   <li>"OTHER"</li>
     * </ol>
     */
    private String resolveBusinessDocType(CollectContext context, Map<String, Object> bizData,
                                          BusinessLineEntity businessLine) {
        // 优先从context取
        if (context != null && context.getBusinessLineName() != null
                && !context.getBusinessLineName().isBlank()) {
            // Only the context name is tested for blank; a blank businessLine.name from the
            // database is still returned.
            return context.getBusinessLineName();
        }
        if (businessLine != null && businessLine.getName() != null) return businessLine.getName();
        if (bizData != null && bizData.get("docType") != null) {
            // Any non-null docType value is stringified, so the number 12 yields "12".
            return String.valueOf(bizData.get("docType"));
        }
        if (businessLine != null && businessLine.getCode() != null) return businessLine.getCode();
        return "OTHER";
    }

    /**
     * 统一的就诊类型译码（jzlx -> visitType）
     *
     * <p>支持的输入（去空格、不区分大小写）：
     * <ul>
     *   <li>数字编码：1/2/3/4/9</li>
     *   <li>英文码：OUTPATIENT/INPATIENT/EMERGENCY/PHYSICAL_EXAM/OTHER</li>
     * </ul>
     * 空值或无法识别时返回 OUTPATIENT。
     *
     * @param jzlxRaw 原始取值
     * @return 标准英文 visitType 码
     */
    private String normalizeVisitType(String jzlxRaw) {
        // Example: " inpatient " trims and upper-cases to "INPATIENT"; "5" or "day" hit the
        // default and become OUTPATIENT.
        if (jzlxRaw == null || jzlxRaw.isBlank()) return "OUTPATIENT";
        String v = jzlxRaw.trim().toUpperCase();
        return switch (v) {
            case "1", "OUTPATIENT"      -> "OUTPATIENT";        // 门诊
            case "2", "INPATIENT"       -> "INPATIENT";         // 住院
            case "3", "EMERGENCY"       -> "EMERGENCY";         // 急诊
            case "4", "PHYSICAL_EXAM"   -> "PHYSICAL_EXAM";     // 体检
            case "9", "OTHER"           -> "OTHER";             // 其他
            default                     -> "OUTPATIENT";
        };
    }

    /**
     * 从 bizData 某个嵌套 container Map 中取指定 key 的值
     *
     * @param bizData   业务数据
     * @param container 容器 key
     * @param key       容器内字段 key
     * @return 字段值字符串，不存在返回 null
     */
    private String getFromContainer(Map<String, Object> bizData, String container, String key) {
        // A non-map value under the container key, such as a string or a list, counts as absent.
        if (bizData == null) return null;
        Object obj = bizData.get(container);
        if (obj instanceof Map) {
            Object v = ((Map<?, ?>) obj).get(key);
            return v != null ? String.valueOf(v) : null;
        }
        return null;
    }

    /**
     * 归一化性别编码（兼容多套码表）
     * - "1"/"男"/"M"/"m" -> "1"（男）；"2"/"女"/"F"/"f" -> "2"（女）；其他 -> "9"（未说明）
     */
    private String normalizeGenderCode(String raw) {
        // Matching is exact after trimming, with the upper- and lower-case letters listed
        // explicitly: " m " gives "1", while "male" or "Male" gives "9".
        if (raw == null || raw.isBlank()) return "9";
        String v = raw.trim();
        return switch (v) {
            case "1", "男"   -> "1";    // 男
            case "2", "女"   -> "2";    // 女
            case "9"        -> "9";    // 明确未说明
            case "M",  "m"  -> "1";    // 英文Male
            case "F",  "f"  -> "2";    // 英文Female
            default         -> "9";    // 其他 -> 未说明
        };
    }

    /**
     * 先取顶层 primaryKey/fallbackKey，再依次查找各 container 内的 primaryKey/fallbackKey
     *
     * @param map         业务数据
     * @param primaryKey  主字段名
     * @param fallbackKey 备选字段名（可为 null）
     * @param containers  需查找的嵌套容器 key；为空时只查顶层
     * @return 首个非空字符串值，无则 null
     */
    private String getMappedString(Map<String,Object> map, String primaryKey, String fallbackKey, String... containers) {
        if (map == null) return null;
        // 无容器时只查顶层
        if (containers == null || containers.length == 0) {
            // An empty varargs array delegates to the three-argument overload, which reads only
            // the top level.
            return getMappedString(map,primaryKey,fallbackKey);
        }

        // 优先顶层bizData
        Object value = map.get(primaryKey);
        String v = (value != null) ? String.valueOf(value) : null;
        // The top-level fallback key is tried before any container, so a top-level hzxm beats
        // patientInfo.patientName, for example.
        if (v == null && fallbackKey != null) {
            v = (map.get(fallbackKey) != null) ? String.valueOf(map.get(fallbackKey)) : null;
        }
        if (v != null) return v;

        // 再依次查找容器
        for (String container : containers) {
            // Containers are visited in argument order; within each, the primary key is tried
            // before the fallback, and the first non-null value ends the search.
            Object obj = map.get(container);
            if (obj instanceof Map<?,?> cMap) {
                Object cv = cMap.get(primaryKey);
                if (cv != null) return String.valueOf(cv);
                if (fallbackKey != null && cMap.get(fallbackKey) != null) return String.valueOf(cMap.get(fallbackKey));
            }
        }

        return null;
    }

    /**
     * 只从顶层取 primaryKey，缺失时取 fallbackKey
     */
    private String getMappedString(Map<String, Object> map, String primaryKey, String fallbackKey) {
        if (map == null) return null;
        Object value = map.get(primaryKey);
        if (value == null && fallbackKey != null) {
            // The fallback key is consulted only when the primary value is null, not when it is an
            // empty string.
            value = map.get(fallbackKey);
        }
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * 从 Map 中按 key 提取顶层字符串值
     */
    private String getString(Map<String, Object> map, String key) {
        if (map == null || map.get(key) == null) return null;
        return String.valueOf(map.get(key));
    }

    /**
     * 从 bizData 顶层或显式 container 中取原始对象（不转 String）
     */
    private Object getNestedRaw(Map<String, Object> map, String key, String... containers) {
        if (map == null) return null;
        Object value = map.get(key);
        // Containers are searched only when the top-level value is null.
        if (value == null && containers != null) {
            for (String container : containers) {
                Object obj = map.get(container);
                if (obj instanceof Map<?, ?> cMap) {
                    // A container that is not a map leaves value unchanged; it is still null at
                    // that point, because any non-null value returns immediately.
                    value = cMap.get(key);
                }
                if (value != null) return value;
            }
        }
        // Returns null when no level holds the key; the value is not converted, so the caller
        // decides how to stringify it.
        return value;
    }
}
