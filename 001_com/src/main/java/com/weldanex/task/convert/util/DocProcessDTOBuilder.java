/*
 * Assembles a DocumentDTO from a TaskEntity and a flat string-keyed map, filling five blocks
 * (identity, patient, provider, clinical, content) field by field, each from a primary key, then a
 * fallback key, then a fixed default. buildFromMonitor and buildFromSchedule copy their input map
 * into a new HashMap, add fields from the directory or job when one is given, and then delegate to
 * build. Invalid arguments and exceptions during building are logged and end in a null return
 * rather than a thrown exception. The private getX helpers read one key and fall back to a default
 * or null when the map, the key or the value is missing.
 */
package com.weldanex.task.convert.util;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.dto.ClinicalDTO;
import com.weldanex.api.dto.DocumentDTO;
import com.weldanex.api.dto.PatientDTO;
import com.weldanex.api.dto.ProviderDTO;
import com.weldanex.task.convert.entity.MonitorDirectoryEntity;
import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.entity.TaskEntity;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * DocumentDTO构建器
 * 从不同来源（监控目录、定时任务、已有业务数据）构建标准化的DocumentDTO
 */
@Component
public class DocProcessDTOBuilder {

    private static final Logger log = LoggerFactory.getLogger(DocProcessDTOBuilder.class);

    private static final ObjectMapper objectMapper = new ObjectMapper();

    // 日期格式化
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 从任务和业务数据构建DocumentDTO
     *
     * @param task 任务实体
     * @param businessData 业务数据（包含所有原始字段）
     * @return DocumentDTO
     */
    public DocumentDTO build(TaskEntity task, Map<String, Object> businessData) {
        // A null task yields null instead of an exception, so callers must check the result before
        // use.
        if (task == null) {
            log.warn("[DocumentDTO构建] 任务实体为空");
            return null;
        }

        // Any exception from a block builder is caught and logged with the taskId, and null is
        // returned, so a caller never receives a partly filled DTO.
        try {
            // Only the identity and content blocks read the task; the others read businessData
            // alone, and because every helper tolerates a null map, a null businessData still
            // builds a DTO made entirely of defaults and task values.
            DocumentDTO dto = new DocumentDTO();

            // 1. 构建档案标识块（DocIdentity）
            dto.setDocIdentity(buildDocIdentity(task, businessData));

            // 2. 构建患者信息块（PatientInfo）
            dto.setPatientInfo(buildPatientInfo(businessData));

            // 3. 构建医护溯源块（ProviderInfo）
            dto.setProviderInfo(buildProviderInfo(businessData));

            // 4. 构建临床业务块（ClinicalInfo）
            dto.setClinicalInfo(buildClinicalInfo(businessData));

            // 5. 构建内容载荷块（ContentPayload）
            dto.setContentPayload(buildContentPayload(task, businessData));

            log.debug("[DocumentDTO构建] 构建成功: taskId={}", task.getTaskId());
            return dto;

        } catch (Exception e) {
            log.error("[DocumentDTO构建] 构建DocumentDTO异常: taskId={}", task.getTaskId(), e);
            return null;
        }
    }

    /**
     * 从监控目录文件构建DocumentDTO
     *
     * @param task 任务实体
     * @param directory 监控目录实体
     * @param fileData 文件解析数据
     * @return DocumentDTO
     */
    public DocumentDTO buildFromMonitor(TaskEntity task,
                                        MonitorDirectoryEntity directory,
                                        Map<String, Object> fileData) {
        // fileData is required because it is copied, but directory is optional; without it the
        // copy is passed on unchanged.
        if (task == null || fileData == null) {
            log.warn("[DocumentDTO构建] 参数无效: task={}, fileData={}",
                task != null, fileData != null);
            return null;
        }

        try {
            // 构建业务数据，包含监控目录信息
            Map<String, Object> businessData = new HashMap<>(fileData);
            // The directory values are put after the copy, so they replace same-named keys from
            // fileData, e.g. a "processType" in the file data is overwritten by the directory's
            // value, even when that value is null.
            if (directory != null) {
                businessData.put("directoryId", directory.getId());
                businessData.put("directoryName", directory.getDirectoryName());
                businessData.put("processType", directory.getProcessType());
                businessData.put("businessLineId", directory.getBusinessLineId());
            }

            // build catches its own exceptions and returns null, so this catch only covers the map
            // copy and the directory getters.
            return build(task, businessData);

        } catch (Exception e) {
            log.error("[DocumentDTO构建] 从监控目录构建DocumentDTO异常: taskId={}",
                task.getTaskId(), e);
            return null;
        }
    }

    /**
     * 从定时任务数据构建DocumentDTO
     *
     * @param task 任务实体
     * @param job 定时任务实体
     * @param dataRecord 数据记录
     * @return DocumentDTO
     */
    public DocumentDTO buildFromSchedule(TaskEntity task,
                                         ScheduleJobEntity job,
                                         Map<String, Object> dataRecord) {
        // dataRecord is required because it is copied, but job is optional; without it the record
        // is passed on unchanged.
        if (task == null || dataRecord == null) {
            log.warn("[DocumentDTO构建] 参数无效: task={}, dataRecord={}",
                task != null, dataRecord != null);
            return null;
        }

        try {
            // 构建业务数据，包含定时任务信息
            Map<String, Object> businessData = new HashMap<>(dataRecord);
            // The job values are written after the copy, so keys such as "templateId" or
            // "processType" from the data record are replaced by the job's values.
            if (job != null) {
                businessData.put("jobId", job.getJobId());
                businessData.put("jobName", job.getName());
                businessData.put("processType", job.getProcessType());
                businessData.put("templateId", job.getTemplateId());
                businessData.put("registerIndexId", job.getRegisterIndexId());
            }

            return build(task, businessData);

        } catch (Exception e) {
            log.error("[DocumentDTO构建] 从定时任务构建DocumentDTO异常: taskId={}",
                task.getTaskId(), e);
            return null;
        }
    }

    /**
     * 构建档案标识块
     */
    private DocumentDTO.DocIdentity buildDocIdentity(TaskEntity task, Map<String, Object> data) {
        // The first key wins whenever it maps to a non-null value, even a blank one; a missing key
        // or a null value falls through to the nested lookup. For example, data {docTitle: null,
        // title: "X"} gives "X", and an empty map gives "未知文档". The key order differs per field:
        // orgId prefers "yljgdm" over "orgId", and visitId tries "visitId", then "jzlsh", then
        // task.getBizId().
        DocumentDTO.DocIdentity identity = new DocumentDTO.DocIdentity();

        // 文档ID（优先使用数据中的，否则使用任务ID）
        identity.setDocId(getString(data, "docId", task.getTaskId()));

        // 文档标题
        identity.setDocTitle(getString(data, "docTitle",
            getString(data, "title", "未知文档")));

        // 文档类型
        identity.setDocType(getString(data, "docType",
            getString(data, "documentType", "REPORT")));

        // 源格式
        identity.setSourceFormat(getString(data, "sourceFormat", "OFD"));

        // 机构代码
        identity.setOrgId(getString(data, "yljgdm",
            getString(data, "orgId", "DEFAULT_ORG")));

        // 就诊流水号
        identity.setVisitId(getString(data, "visitId",
            getString(data, "jzlsh", task.getBizId())));

        return identity;
    }

    /**
     * 构建患者信息块
     */
    private PatientDTO buildPatientInfo(Map<String, Object> data) {
        // Key preference is not uniform: the ID prefers "patientId" over "hzid", while the name,
        // ID card and gender prefer "hzxm", "zjhm" and "xbdm". The gender defaults to "1" and the
        // ID to "UNKNOWN".
        PatientDTO patientInfo = new PatientDTO();

        // 患者ID
        patientInfo.setPatientId(getString(data, "patientId",
            getString(data, "hzid", "UNKNOWN")));

        // 患者姓名
        patientInfo.setPatientName(getString(data, "hzxm",
            getString(data, "patientName", "未知")));

        // 身份证号
        patientInfo.setIdCardNo(getString(data, "zjhm",
            getString(data, "idCardNo", "")));

        // 性别代码
        patientInfo.setGenderCode(getString(data, "xbdm",
            getString(data, "genderCode", "1")));

        // 出生日期
        LocalDate birthDate = getLocalDate(data, "csrq");
        // A "csrq" value that is present but cannot be parsed counts as missing, because
        // getLocalDate returns null for it, so "birthDate" is tried next.
        if (birthDate == null) {
            birthDate = getLocalDate(data, "birthDate");
        }
        // The fallback is computed from the system clock at each call, so the same input yields
        // different birth dates on different days.
        if (birthDate == null) {
            // 如果没有出生日期，使用当前日期减去30年作为默认值
            birthDate = LocalDate.now().minusYears(30);
        }
        patientInfo.setBirthDate(birthDate);

        // 电话号码
        patientInfo.setPhoneNumber(getString(data, "phone",
            getString(data, "lxdh", "")));

        return patientInfo;
    }

    /**
     * 构建医护溯源块
     */
    private ProviderDTO buildProviderInfo(Map<String, Object> data) {
        // creatorId and creatorName fall back to "SYSTEM" and "系统管理员" when neither of their two
        // keys holds a value.
        ProviderDTO providerInfo = new ProviderDTO();

        // 创建者ID
        providerInfo.setCreatorId(getString(data, "creatorId",
            getString(data, "kdysId", "SYSTEM")));

        // 创建者姓名
        providerInfo.setCreatorName(getString(data, "creatorName",
            getString(data, "kdysxm", "系统管理员")));

        // 创建者科室
        String creatorDept = getString(data, "creatorDept",
            getString(data, "ksmc", "默认科室"));
        // A single string feeds both the department code and the department name, so the two
        // fields are always equal.
        providerInfo.setCreatorDeptCode(creatorDept);
        providerInfo.setCreatorDeptName(creatorDept);

        // 签发者信息
        providerInfo.setSignerTitle(getString(data, "signerTitle", ""));

        return providerInfo;
    }

    /**
     * 构建临床业务块
     */
    private ClinicalDTO buildClinicalInfo(Map<String, Object> data) {
        // Each field reads its English key first and then its short key; only visitType has a
        // non-empty default, "OUTPATIENT".
        ClinicalDTO clinicalInfo = new ClinicalDTO();

        // 就诊类型
        clinicalInfo.setVisitType(getString(data, "visitType",
            getString(data, "jzlx", "OUTPATIENT")));

        // 诊断代码
        clinicalInfo.setDiagnosisCode(getString(data, "diagnosisCode",
            getString(data, "zddm", "")));

        // 诊断名称
        clinicalInfo.setDiagnosisName(getString(data, "diagnosisName",
            getString(data, "zdmc", "")));

        // 主诉
        clinicalInfo.setChiefComplaint(getString(data, "chiefComplaint",
            getString(data, "zs", "")));

        // 小结/结论
        clinicalInfo.setSummaryConclusion(getString(data, "summaryConclusion",
            getString(data, "zyjl", "")));

        return clinicalInfo;
    }

    /**
     * 构建内容载荷块
     */
    private DocumentDTO.ContentPayload buildContentPayload(TaskEntity task,
                                                            Map<String, Object> data) {
        // When "fileUrl" is missing or null, the task's result file path is used; "fileBase64"
        // defaults to an empty string.
        DocumentDTO.ContentPayload payload = new DocumentDTO.ContentPayload();

        // 文件URL
        String fileUrl = getString(data, "fileUrl", task.getResultFilePath());
        payload.setFileUrl(fileUrl);

        // 文件Base64（如果有）
        String fileBase64 = getString(data, "fileBase64", "");
        payload.setFileBase64(fileBase64);

        return payload;
    }

    // ==================== 数据提取工具方法 ====================

    /**
     * 从Map中安全获取String值
     */
    private String getString(Map<String, Object> data, String key, String defaultValue) {
        // Any non-null value is turned into a string with toString, so an Integer 42 becomes "42".
        // Only a null map, a blank key, a missing key or a null value gives the default.
        if (data == null || StrUtil.isBlank(key)) {
            return defaultValue;
        }
        Object value = data.get(key);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * 从Map中安全获取Map值
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getMap(Map<String, Object> data, String key) {
        // A stored Map is returned as the same instance through an unchecked cast, so later
        // changes to it affect the source; any other case returns a new empty HashMap.
        if (data == null || StrUtil.isBlank(key)) {
            return new HashMap<>();
        }
        Object value = data.get(key);
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return new HashMap<>();
    }

    /**
     * 从Map中安全获取LocalDate值
     */
    private LocalDate getLocalDate(Map<String, Object> data, String key) {
        if (data == null || StrUtil.isBlank(key)) {
            return null;
        }
        Object value = data.get(key);
        if (value == null) {
            return null;
        }

        try {
            // The checks run in this order: LocalDate is returned as is, and LocalDateTime keeps
            // only its date part. Strings are parsed, and any other type, such as a java.util.Date
            // or a number, falls through to null without logging.
            if (value instanceof LocalDate) {
                return (LocalDate) value;
            } else if (value instanceof LocalDateTime) {
                return ((LocalDateTime) value).toLocalDate();
            } else if (value instanceof String) {
                // For strings, the text before the first "T" is parsed with the ISO default, and
                // the text before the first space, or the whole string, is parsed with yyyy-MM-dd.
                // A one-digit month or day therefore fails the parse, because "MM" and "dd" need
                // two digits.
                String dateStr = (String) value;
                // 尝试多种日期格式
                if (dateStr.contains("T")) {
                    // ISO格式: 2024-01-01T00:00:00
                    return LocalDate.parse(dateStr.substring(0, dateStr.indexOf("T")));
                } else if (dateStr.contains(" ")) {
                    // 日期时间格式: 2024-01-01 00:00:00
                    return LocalDate.parse(dateStr.substring(0, dateStr.indexOf(" ")), DATE_FORMATTER);
                } else {
                    // 日期格式: 2024-01-01
                    return LocalDate.parse(dateStr, DATE_FORMATTER);
                }
            }
        } catch (Exception e) {
            // Parse errors are logged with the stack trace and end in a null return, so callers
            // can apply their own fallback.
            log.warn("[DocumentDTO构建] 解析日期失败: key={}, value={}", key, value, e);
        }
        return null;
    }

    /**
     * 从Map中安全获取Integer值
     */
    private Integer getInteger(Map<String, Object> data, String key, Integer defaultValue) {
        // Numbers are truncated through intValue, e.g. 3.9 becomes 3. Strings go through
        // Integer.parseInt, so "12345678901" or "abc" logs a warning and returns defaultValue.
        if (data == null || StrUtil.isBlank(key)) {
            return defaultValue;
        }
        Object value = data.get(key);
        if (value == null) {
            return defaultValue;
        }

        try {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            return Integer.parseInt(value.toString());
        } catch (Exception e) {
            log.warn("[DocumentDTO构建] 解析Integer失败: key={}, value={}", key, value);
            return defaultValue;
        }
    }

    /**
     * 从Map中安全获取Long值
     */
    private Long getLong(Map<String, Object> data, String key) {
        // Unlike getInteger, this helper has no default parameter: a missing, null or unparsable
        // value returns null.
        if (data == null || StrUtil.isBlank(key)) {
            return null;
        }
        Object value = data.get(key);
        if (value == null) {
            return null;
        }

        try {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            return Long.parseLong(value.toString());
        } catch (Exception e) {
            log.warn("[DocumentDTO构建] 解析Long失败: key={}, value={}", key, value);
            return null;
        }
    }
}
