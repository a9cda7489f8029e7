/*
 * Checks and reshapes a print data map against the field list of its dataset, which is fetched
 * through DataFieldService by dataset id. The validators return null both when the data passes and
 * when a check does not apply; they return a Chinese message only when a required object or field
 * is missing, and they treat their own exceptions as a pass. enrich runs a fixed sequence: it
 * lifts index fields out of reportInfo into the top-level info objects, derives patientInfo.brlx
 * from diagnosisInfo.visit_type, then keeps only whitelisted keys and renames aliases to
 * whitelisted ones. It then fills defValue defaults and recurses into child datasets, which
 * DataCollectionService finds by parent id and key name. validateIndexRequired also promotes
 * before checking, so values that exist only in reportInfo can satisfy the required-field checks.
 */
package com.weldanex.task.print.util;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.entity.DataFieldEntity;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.service.DataCollectionService;
import com.weldanex.task.convert.service.DataFieldService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 打印 dataList 字段归一 / 校验 / 补齐 / alias 同义键归一
 *
 * <p>职责：</p>
 * <ol>
 *   <li>{@link #validateDoctorInfoRequired} — 6 个 doctorInfo 必填字段缺失则中文提示拒绝打印</li>
 *   <li>{@link #validatePatientInfoRequired} — 5 组 patientInfo 核心字段缺失则中文提示拒绝打印
 *       （每组取值非空即合格，如 hzbh/brbh 任一非空即可）</li>
 *   <li>{@link #enrich} — reportInfo 索引提升 + 同义键归一 + 非数据集字段过滤 + 默认值补齐（递归二级对象）</li>
 * </ol>
 *
 * 策略：不预置某医院字段词典；归一靠「白名单过滤 + 同义键映射」。
 */
@Component
public class PrintDataDefaults {

    private static final Logger log = LoggerFactory.getLogger(PrintDataDefaults.class);

    /**
     * Source of each dataset's field list, which drives the applicability checks, the whitelist
     * and the defaults.
     */
    private final DataFieldService dataFieldService;
    /**
     * Queried once for each non-null key at every level of enrichByFields, to find a child dataset
     * whose parent id and name match.
     */
    private final DataCollectionService dataCollectionService;

    // ========== doctorInfo 必填字段（6个）==========
    private static final List<String> DOCTOR_REQUIRED_KEYS = List.of(
            "applicantCode", "applicantName",
            "operatorCode", "operatorName",
            "reviewingCode", "reviewingName"
    );

    // ========== 同义键组（组内字段名互为别名）==========
    private static final List<List<String>> FIELD_ALIAS_GROUPS = List.of(
            List.of("hzbh", "brbh", "patientId", "ecardId"),
            List.of("hzxm", "patientName"),
            List.of("hzxb", "xbie", "xb", "xbdm", "genderCode"),
            List.of("hznl", "nl"),
            List.of("zjhm", "idCardNo"),
            List.of("csrq", "birthDate"),
            List.of("lxdh", "phoneNumber", "phone"),
            List.of("zybh"),
            List.of("zych", "chuangh")
    );

    // ========== patientInfo 核心标识字段 ==========
    private static final List<String> PATIENT_REQUIRED_KEYS = List.of(
            "hzbh", "hzxm", "hzxb", "csrq", "zjhm"
    );

    // patientInfo 必填校验组（每组任一 key 非空即合格，5 组）
    private static final List<List<String>> PATIENT_REQUIRED_GROUPS = List.of(
            List.of("hzbh", "brbh", "patientId", "ecardId"),
            List.of("hzxm", "patientName"),
            List.of("hzxb", "xbie", "xb", "xbdm", "genderCode"),
            List.of("csrq", "birthDate"),
            List.of("zjhm", "idCardNo")
    );

    public PrintDataDefaults(final DataFieldService dataFieldService, final DataCollectionService dataCollectionService) {
        this.dataFieldService = dataFieldService;
        this.dataCollectionService = dataCollectionService;
    }

    /**
     * 校验 dataList 中 doctorInfo 二级对象的6个必填字段是否齐全。
     *
     * <p>规则：
     * <ul>
     *   <li>模板数据集不含 doctorInfo → 跳过校验（不适用）</li>
     *   <li>含 doctorInfo 但 dataList 缺少该 key / 不是 Map → 拒绝打印</li>
     *   <li>6个必填字段任一缺失或 null/空 → 拒绝打印，中文提示列出缺失字段</li>
     * </ul>
     *
     * @param template  模板（提供 dataSetId）
     * @param data      原始 dataList（v2 模式，必须含 doctorInfo 二级对象）
     * @return null=通过（不适用或全字段齐全），非null=中文错误信息
     */
    public String validateDoctorInfoRequired(TemplateEntity template, Map<String, Object> data) {
        // Without a dataset id, applicability can't be judged, so the template passes.
        if (template == null || template.getDataSetId() == null) {
            return null;
        }
        return validateDoctorInfoRequired(template.getDataSetId(), data);
    }

    /**
     * 校验 dataList 中 doctorInfo 二级对象的6个必填字段是否齐全（Long dataSetId 重载）。
     *
     * @param dataSetId 数据集 ID
     * @param data      原始 dataList（v2 模式，必须含 doctorInfo 二级对象）
     * @return null=通过（不适用或全字段齐全），非null=中文错误信息
     */
    public String validateDoctorInfoRequired(Long dataSetId, Map<String, Object> data) {
        // A null data map passes as well, so the message for a missing doctorInfo can only come
        // back for a non-null map.
        if (dataSetId == null || data == null) {
            return null;
        }
        try {
            // The field list is fetched again on every call, and validateIndexRequired fetches it
            // once per sub-check.
            List<DataFieldEntity> fields = dataFieldService.getTableFieldListByDataSetId(dataSetId);
            // An empty list also ends as a pass, because anyMatch on no fields is false.
            if (fields == null) {
                return null;
            }

            // 检查数据集是否含 doctorInfo 字段（不含则不适用，跳过）
            boolean hasDoctorInfo = fields.stream()
                    .anyMatch(f -> f != null && "doctorInfo".equals(f.getName()));
            if (!hasDoctorInfo) {
                return null;
            }

            Object doctorInfo = data.get("doctorInfo");
            // instanceof is false for null too, so an absent doctorInfo key and a non-map value
            // give the same message.
            if (!(doctorInfo instanceof Map)) {
                return "缺少必填二级对象 doctorInfo（医生信息，6个必填索引字段）";
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> doctorMap = (Map<String, Object>) doctorInfo;
            List<String> missing = new ArrayList<>();
            for (String key : DOCTOR_REQUIRED_KEYS) {
                Object v = doctorMap.get(key);
                // Non-strings are checked through String.valueOf: the number 0 becomes "0" and
                // counts as present, while "  " counts as missing.
                if (v == null || StrUtil.isBlank(String.valueOf(v))) {
                    missing.add(key);
                }
            }
            if (missing.isEmpty()) {
                return null;
            }
            // Missing keys are listed in DOCTOR_REQUIRED_KEYS order; for example, missing
            // operatorCode and reviewingName gives "…: operatorCode, reviewingName".
            return "doctorInfo 缺少必填索引字段: " + String.join(", ", missing);
        } catch (Exception e) {
            // Any exception, whether from the field lookup or from reading the data, is logged and
            // turned into a pass, so a failing check never blocks printing.
            log.warn("[字段校验] doctorInfo必填校验异常, 跳过: dataSetId={}, error={}", dataSetId, e.getMessage());
            return null;
        }
    }

    /**
     * 整包必填索引校验：patientInfo 5组 + doctorInfo 6字段。
     *
     * <p>每个子校验各自按数据集是否含 patientInfo / doctorInfo 自行判断适用性，不适用则跳过。
     *
     * @param template 模板（提供 dataSetId）
     * @param data     原始 dataList（v2 模式）
     * @return null=通过，非null=中文错误信息（先报 patientInfo 再报 doctorInfo）
     */
    public String validateIndexRequired(TemplateEntity template, Map<String, Object> data) {
        if (template == null || template.getDataSetId() == null) {
            return null;
        }
        return validateIndexRequired(template.getDataSetId(), data);
    }

    /**
     * 整包必填索引校验（Long dataSetId 重载）。
     *
     * <p>先用 {@link #promoteReportInfoIndexes} 把 reportInfo 内的索引字段提升到对应顶层对象
     * （缺失才填，不覆盖显式值），再依次校验 patientInfo 与 doctorInfo。
     */
    public String validateIndexRequired(Long dataSetId, Map<String, Object> data) {
        // Validation runs on the promoted map. For example, with only reportInfo {hzbh, hzxm, xb,
        // csrq, zjhm, jyzCode, jyz, shzCode, shz}, patientInfo gets brbh/hzxm/xbie/csrq/zjhm and
        // doctorInfo gets operator, reviewing and, by fallback, applicant values, so both checks
        // pass. A null data map stays null here, and both validators then pass.
        Map<String, Object> promoted = promoteReportInfoIndexes(data);
        String patientError = validatePatientInfoRequired(dataSetId, promoted);
        if (patientError != null) {
            return patientError;
        }
        // patientInfo 校验在先、doctorInfo 校验在后：两者都不通过时只报 patientInfo
        return validateDoctorInfoRequired(dataSetId, promoted);
    }

    /**
     * 校验 dataList 中 patientInfo 二级对象的核心标识字段是否齐全（每组取值非空即合格）。
     *
     * <p>规则（每组 key 任一非空即算合格，组内多 key 别名兼容如 brbh 与 hzbh 同义）：
     * <ul>
     *   <li>数据集不含 patientInfo → 跳过校验（不适用）</li>
     *   <li>含 patientInfo 但 dataList 缺少该 key / 不是 Map → 拒绝打印</li>
     *   <li>5 组任一组所有 key 均为 null/空 → 拒绝打印，中文提示列出缺失字段</li>
     * </ul>
     *
     * @param dataSetId 数据集 ID
     * @param data      原始 dataList（v2 模式，必须含 patientInfo 二级对象）
     * @return null=通过（不适用或全字段齐全），非null=中文错误信息
     */
    public String validatePatientInfoRequired(Long dataSetId, Map<String, Object> data) {
        if (dataSetId == null || data == null) {
            return null;
        }
        try {
            List<DataFieldEntity> fields = dataFieldService.getTableFieldListByDataSetId(dataSetId);
            if (fields == null) {
                return null;
            }
            // 检查数据集是否含 patientInfo 字段（不含则不适用，跳过）
            boolean hasPatientInfo = fields.stream()
                    .anyMatch(f -> f != null && "patientInfo".equals(f.getName()));
            if (!hasPatientInfo) {
                return null;
            }
            Object patientInfo = data.get("patientInfo");
            if (!(patientInfo instanceof Map)) {
                return "缺少必填二级对象 patientInfo（患者信息，5个必填索引字段）";
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> patientMap = (Map<String, Object>) patientInfo;
            List<String> missing = new ArrayList<>();
            // A group is satisfied by any one of its aliases; for example, {brbh:"123"} satisfies
            // the first group without hzbh.
            for (List<String> group : PATIENT_REQUIRED_GROUPS) {
                boolean hit = false;
                for (String key : group) {
                    Object v = patientMap.get(key);
                    if (v != null && !StrUtil.isBlank(String.valueOf(v))) {
                        hit = true;
                        break;
                    }
                }
                if (!hit) {
                    // An unmet group is reported with all its aliases joined by "/", for example
                    // "csrq/birthDate".
                    missing.add(String.join("/", group));
                }
            }
            if (missing.isEmpty()) {
                return null;
            }
            // Unmet groups follow PATIENT_REQUIRED_GROUPS order and are separated by ", ".
            return "patientInfo 缺少必填索引字段: " + String.join(", ", missing);
        } catch (Exception e) {
            // As in the doctorInfo check, an exception is treated as a pass.
            log.warn("[字段校验] patientInfo必填校验异常, 跳过: dataSetId={}, error={}", dataSetId, e.getMessage());
            return null;
        }
    }

    /**
     * 入口：过滤非法字段 + 补齐数据集默认值。
     *
     * <p>调用路径：
     * <ol>
     *   <li>{@link #promoteReportInfoIndexes} 提升 reportInfo 索引字段</li>
     *   <li>由 diagnosisInfo.visit_type 推导 patientInfo.brlx</li>
     *   <li>{@code dataFieldService.getTableFieldListByDataSetId} 取一级字段列表</li>
     *   <li>{@link #enrichByFields} 过滤一级 + 对值为 List/Map 的二级字段查子表递归补齐</li>
     * </ol>
     *
     * @param template  模板（提供 dataSetId）
     * @param data      原始 data Map
     * @return 过滤+补齐后的 data Map；任何异常时返回原 data
     */
    public Map<String, Object> enrich(TemplateEntity template, Map<String, Object> data) {
        // The input is returned untouched when there is nothing to look the dataset up by.
        if (template == null || data == null || template.getDataSetId() == null) {
            return data;
        }
        try {
            // 结构归一：reportInfo 索引字段提升
            Map<String, Object> promoted = promoteReportInfoIndexes(data);
            // patientInfo.brlx 由 diagnosisInfo.visit_type 推导（1门诊/2住院/3急诊/4体检）
            fillPatientTypeFromVisitType(promoted);
            // A null or empty field list makes enrichByFields return a plain copy, with no
            // filtering, alias renaming or defaults.
            List<DataFieldEntity> fields = dataFieldService.getTableFieldListByDataSetId(template.getDataSetId());
            return enrichByFields(template.getDataSetId(), fields, promoted);
        } catch (Exception e) {
            // 防御性兜底：异常时按原数据继续，不阻塞打印流程
            log.warn("[字段校验] 过滤/补齐字段失败, 按原数据继续: templateId={}, error={}",
                    template.getId(), e.getMessage());
            // The original data is returned, not the promoted map, so on failure the reportInfo
            // promotion is dropped as well. The brlx step may already have written into a
            // patientInfo map it shares with data.
            return data;
        }
    }

    // ========== reportInfo → 顶层索引对象 提升 ==========

    /**
     * 把 {@code reportInfo} 扁平对象里的索引字段提升到顶层
     * {@code patientInfo}/{@code doctorInfo}/{@code deptInfo}/{@code diagnosisInfo}/{@code orgInfo} 对象。
     *
     * <p>原则：
     * <ul>
     *   <li>只「填缺」不覆盖——顶层对象已存在同名非空字段则不动</li>
     *   <li>纯新增不删原字段——reportInfo 本身原样保留</li>
     * </ul>
     *
     * <p>提升映射：
     * <pre>
     *   reportInfo.hzxm/hzxb/xbie/brbh/zjhm/csrq/lxdh/nl/brlx/chuangh 等 → patientInfo
     *   reportInfo.jyz/shz/jyzCode/shzCode/kdysxm/kdysid             → doctorInfo
     *                                （applicantCode/Name 由 operator 兜底填到，已提供则不动）
     *   reportInfo.ks/ksmc/ksdm                                      → deptInfo
     *   reportInfo.zd/zddm/diagnosis_name/visit_type/zs 等           → diagnosisInfo
     *   reportInfo.sourceorgcode/orgId/sourceorgname/orgName/yyxx    → orgInfo
     * </pre>
     *
     * @param data 原始 data（v2）。为 null 时返回 null，无 reportInfo 时原样返回
     * @return 提升后的 Map（原顶层字段保留，reportInfo 保留，新增/补齐索引对象）
     */
    public Map<String, Object> promoteReportInfoIndexes(Map<String, Object> data) {
        if (data == null) {
            return null;
        }
        // The promotion is skipped when reportInfo is absent or is not a map.
        Object ri = data.get("reportInfo");
        if (!(ri instanceof Map)) {
            // The same instance comes back, not a copy, so later steps that write into nested maps
            // act on the caller's objects.
            return data;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> report = (Map<String, Object>) ri;

        // This is a shallow copy of the top level: reportInfo and any info object that is not
        // rewritten below are still the caller's instances.
        Map<String, Object> merged = new LinkedHashMap<>(data);
        boolean patientTouched = false;
        boolean doctorTouched = false;
        boolean deptTouched = false;
        boolean diagTouched = false;
        boolean orgTouched = false;

        // patientInfo（仅当 reportInfo 提供了任一患者索引源时才写入，避免空对象污染）
        Map<String, Object> patient = asMap(merged.get("patientInfo"));
        if (patient == null) {
            // The filling works on a copy of any existing patientInfo. The copy is written back
            // only if something was added, so otherwise the original object stays in place.
            patient = new LinkedHashMap<>();
        }
        // Source keys are tried in the order given, and the first non-blank one wins. For example,
        // reportInfo {hzxb:"男", xb:"1"} gives xbie="男". The target names (xbie, brbh) are aliases
        // that the patientInfo validator groups also accept.
        patientTouched |= putIfAbsentStr(patient, "hzxm", report, "hzxm", "patientName");
        patientTouched |= putIfAbsentStr(patient, "xbie", report, "xbie", "hzxb", "xb", "genderCode");
        patientTouched |= putIfAbsentStr(patient, "brbh", report, "brbh", "hzbh", "patientId");
        patientTouched |= putIfAbsentStr(patient, "zjhm", report, "zjhm", "idCardNo");
        patientTouched |= putIfAbsentStr(patient, "csrq", report, "csrq", "birthDate");
        patientTouched |= putIfAbsentStr(patient, "lxdh", report, "lxdh", "phoneNumber", "phone");
        patientTouched |= putIfAbsentStr(patient, "nl", report, "nl", "hznl");
        patientTouched |= putIfAbsentStr(patient, "brlx", report, "brlx");
        patientTouched |= putIfAbsentStr(patient, "chuangh", report, "chuangh");
        // patientTouched already implies that at least one key was put, so the isEmpty test only
        // guards against an empty write.
        if (patientTouched && !patient.isEmpty()) {
            merged.put("patientInfo", patient);
        }

        // doctorInfo：operator/reviewing 由 jyz/shz/jyzCode/shzCode/kdysid/kdysxm 提升
        Map<String, Object> doctor = asMap(merged.get("doctorInfo"));
        if (doctor == null) {
            doctor = new LinkedHashMap<>();
        }
        // jyzCode takes priority over kdysid, and jyz over kdysxm.
        doctorTouched |= putIfAbsentStr(doctor, "operatorCode", report, "jyzCode", "kdysid");
        doctorTouched |= putIfAbsentStr(doctor, "operatorName", report, "jyz", "kdysxm");
        doctorTouched |= putIfAbsentStr(doctor, "reviewingCode", report, "shzCode");
        doctorTouched |= putIfAbsentStr(doctor, "reviewingName", report, "shz");
        // 兜底：申请人字段 ← operator（有值才填，不空挂 key）
        if (isBlankStr(doctor.get("applicantCode")) && !isBlankStr(doctor.get("operatorCode"))) {
            doctor.put("applicantCode", doctor.get("operatorCode"));
            doctorTouched = true;
        }
        if (isBlankStr(doctor.get("applicantName")) && !isBlankStr(doctor.get("operatorName"))) {
            doctor.put("applicantName", doctor.get("operatorName"));
            doctorTouched = true;
        }
        if (doctorTouched && !doctor.isEmpty()) {
            merged.put("doctorInfo", doctor);
        }

        // deptInfo：由扁平 ks/ksmc/ksdm 提升
        Map<String, Object> dept = asMap(merged.get("deptInfo"));
        if (dept == null) {
            dept = new LinkedHashMap<>();
        }
        // ksmc is preferred over ks.
        deptTouched |= putIfAbsentStr(dept, "name", report, "ksmc", "ks");
        deptTouched |= putIfAbsentStr(dept, "code", report, "ksdm");
        if (deptTouched && !dept.isEmpty()) {
            merged.put("deptInfo", dept);
        }

        // diagnosisInfo
        Map<String, Object> diag = asMap(merged.get("diagnosisInfo"));
        if (diag == null) {
            diag = new LinkedHashMap<>();
        }
        diagTouched |= putIfAbsentStr(diag, "zd", report, "zd");
        diagTouched |= putIfAbsentStr(diag, "zddm", report, "zddm", "diagnosisCode");
        // zd is a fallback source for diagnosis_name as well, so reportInfo {zd:"X"} alone sets
        // both diag.zd and diag.diagnosis_name to "X".
        diagTouched |= putIfAbsentStr(diag, "diagnosis_name", report, "diagnosis_name", "diagnosisName", "zd");
        diagTouched |= putIfAbsentStr(diag, "visit_type", report, "visit_type", "visitType");
        diagTouched |= putIfAbsentStr(diag, "zs", report, "zs", "chiefComplaint");
        if (diagTouched && !diag.isEmpty()) {
            merged.put("diagnosisInfo", diag);
        }

        // orgInfo
        Map<String, Object> org = asMap(merged.get("orgInfo"));
        if (org == null) {
            org = new LinkedHashMap<>();
        }
        orgTouched |= putIfAbsentStr(org, "code", report, "sourceorgcode", "orgId");
        // yyxx is used only when sourceorgname and orgName are both blank.
        orgTouched |= putIfAbsentStr(org, "name", report, "sourceorgname", "orgName", "yyxx");
        if (orgTouched && !org.isEmpty()) {
            merged.put("orgInfo", org);
        }

        // Only the flags are logged, not the values.
        if (patientTouched || doctorTouched || deptTouched || diagTouched || orgTouched) {
            log.info("[字段提升] reportInfo索引字段已提升: patient={}, doctor={}, dept={}, diag={}, org={}",
                    patientTouched, doctorTouched, deptTouched, diagTouched, orgTouched);
        }
        return merged;
    }

    /** 读取为 Map 副本（不修改原对象），非 Map 返回 null */
    @SuppressWarnings("unchecked")
    private Map<String, Object> asMap(Object o) {
        // The copy is shallow: values nested inside the map are shared with the original.
        return o instanceof Map ? new LinkedHashMap<>((Map<String, Object>) o) : null;
    }

    /** 值是否为空白（null 或 isBlank） */
    private boolean isBlankStr(Object v) {
        // Non-string values are tested through String.valueOf; for example, 0 or false is not
        // blank.
        return v == null || StrUtil.isBlank(String.valueOf(v));
    }

    /**
     * 目标对象该 targetKey 已有非空值则不动；否则按 sourceKeys 顺序从
     * source 取第一个非空值填入。
     *
     * @return true 表示本次写入了值
     */
    private boolean putIfAbsentStr(Map<String, Object> target, String targetKey,
                                   Map<String, Object> source, String... sourceKeys) {
        // An existing blank value, such as "" or "  ", is overwritten, while a non-blank one
        // always wins over reportInfo.
        if (!isBlankStr(target.get(targetKey))) {
            return false;
        }
        for (String k : sourceKeys) {
            Object v = source.get(k);
            if (!isBlankStr(v)) {
                // The source value is stored as is; it is not converted to a string.
                target.put(targetKey, v);
                return true;
            }
        }
        return false;
    }

    // ========== 同义键归一 ==========

    /**
     * 同义键归一：不在白名单内的 key 若属于某同义组，且组内有白名单内、当前值为空的规范名，
     * 则改名为该规范名；否则原样保留（由 enrichByFields 过滤 + WARN）。
     */
    private Map<String, Object> normalizeAliasKeys(Map<String, Object> data, Set<String> allowed) {
        // A null or empty map is returned as is.
        if (data == null || data.isEmpty()) {
            return data;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            // Whitelisted keys are never renamed, even when they belong to an alias group.
            if (allowed.contains(key) || out.containsKey(key)) {
                // key 本身在白名单 / 已写入过的键：原样保留
                out.put(key, entry.getValue());
                continue;
            }
            // For example, with allowed {hzbh} and data {brbh:"1"}, brbh is renamed, giving
            // {hzbh:"1"}. If hzbh already holds a non-blank value in data, brbh stays and is later
            // dropped by the filter.
            String target = findAliasTarget(key, allowed, data);
            if (target != null) {
                out.put(target, entry.getValue());
                log.info("[字段归一] 同义键映射: {} -> {}", key, target);
            } else {
                // 无可用同义目标：原样保留，由 enrichByFields 过滤
                out.put(key, entry.getValue());
            }
        }
        return out;
    }

    /**
     * 判定 key 的归一目标：同组内、不同于 key、在白名单内且 data 中该键值为空的第一个候选；
     * 无则返回 null。
     */
    private String findAliasTarget(String key, Set<String> allowed, Map<String, Object> data) {
        // Each key appears in exactly one group, so at most one group is searched. The
        // single-member group zybh can never yield a target.
        for (List<String> group : FIELD_ALIAS_GROUPS) {
            if (!group.contains(key)) {
                continue;
            }
            // Candidates are tried in group order; for example, "xb" with allowed {hzxb, xbie},
            // both blank, maps to hzxb because hzxb comes first.
            for (String candidate : group) {
                if (candidate.equals(key)) {
                    continue;
                }
                // 目标键已有非空值则不挂靠，避免覆盖
                if (allowed.contains(candidate) && isBlankStr(data.get(candidate))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * patientInfo.brlx 为空时，由 diagnosisInfo.visit_type 推导（1门诊/2住院/3急诊/4体检），
     * 其它取值不处理；异常只记录 WARN。
     */
    @SuppressWarnings("unchecked")
    private void fillPatientTypeFromVisitType(Map<String, Object> data) {
        try {
            // The caller's data is assumed non-null, because enrich has already rejected null.
            if (!(data.get("patientInfo") instanceof Map)) {
                return;
            }
            // This map is written to directly. It is the promotion's copy only when reportInfo
            // added patient fields; otherwise it is the caller's own object.
            Map<String, Object> patient = (Map<String, Object>) data.get("patientInfo");
            if (!isBlankStr(patient.get("brlx")) || !(data.get("diagnosisInfo") instanceof Map)) {
                return;
            }
            // An explicitly null visit_type is ignored, and so is a missing one.
            Object vt = ((Map<String, Object>) data.get("diagnosisInfo")).get("visit_type");
            if (vt == null) {
                return;
            }
            String type;
            // Trimming and String.valueOf let both the integer 2 and " 2 " map to 住院, while a
            // value such as "5" leaves brlx empty.
            switch (String.valueOf(vt).trim()) {
                case "1":
                    type = "门诊";
                    break;
                case "2":
                    type = "住院";
                    break;
                case "3":
                    type = "急诊";
                    break;
                case "4":
                    type = "体检";
                    break;
                default:
                    return;
            }
            patient.put("brlx", type);
            log.info("[字段归一] patientInfo.brlx 由 visit_type={} 推导为 {}", vt, type);
        } catch (Exception e) {
            log.warn("[字段归一] brlx推导失败: {}", e.getMessage());
        }
    }

    /**
     * 单层字段过滤 + 默认值补齐：按数据集字段白名单剔除非法一级键、未提供字段用 defValue 补齐（defValue 留空的字段不补）。
     * 递归处理：当一级字段值为 List 或 Map 且存在同名子数据集时，查子数据集字段表并递归同样的过滤 + 默认值补齐。
     *
     * @param dataSetId 数据集 ID（用于查子数据集及日志；递归时传子数据集 ID）
     * @param fields    该数据集的字段列表（一级）
     * @param data      原始 data Map
     * @return 过滤+补齐后的 LinkedHashMap；fields 为空时返回 data 的副本（无过滤）
     */
    private Map<String, Object> enrichByFields(Long dataSetId, List<DataFieldEntity> fields, Map<String, Object> data) {
        if (data == null) {
            return data;
        }

        // 空字段列表：原样复制（避免误清所有字段）
        if (fields == null || fields.isEmpty()) {
            // With no fields, every key is kept and no defaults or recursion apply, rather than
            // everything being removed.
            return new LinkedHashMap<>(data);
        }

        // 构建一级白名单 + 收集一级 defValue
        Set<String> allowed = new HashSet<>();
        Map<String, String> defaults = new HashMap<>();
        // Null entries and fields with blank names are ignored. When a name repeats, the later
        // non-blank defValue replaces the earlier one.
        for (DataFieldEntity f : fields) {
            if (f == null || StrUtil.isBlank(f.getName())) {
                continue;
            }
            allowed.add(f.getName());
            if (StrUtil.isNotBlank(f.getDefValue())) {
                defaults.put(f.getName(), f.getDefValue());
            }
        }

        // 同义键归一：把非规范同义键折叠回白名单规范名（见 normalizeAliasKeys）
        data = normalizeAliasKeys(data, allowed);

        // 一级过滤
        Map<String, Object> merged = new LinkedHashMap<>();
        // The filter keeps the order of the normalized map, and each dropped key is logged once at
        // WARN level.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            if (allowed.contains(key)) {
                merged.put(key, entry.getValue());
            } else {
                log.warn("[字段过滤] 剔除非数据集字段: dataSetId={}, field={}", dataSetId, key);
            }
        }
        // 一级 defValue 补齐（仅补未提供的 key）
        for (Map.Entry<String, String> d : defaults.entrySet()) {
            // containsKey means a key sent with an explicit null value keeps null and receives no
            // default.
            if (!merged.containsKey(d.getKey())) {
                merged.put(d.getKey(), d.getValue());
                log.debug("[字段默认值] 补齐: dataSetId={}, field={}, defValue={}", dataSetId, d.getKey(), d.getValue());
            }
        }

        // 递归：一级 value 对应同名子数据集时，查子数据集字段表后递归过滤+补齐
        for (String key : new ArrayList<>(merged.keySet())) {
            Object value = merged.get(key);
            // Null values are skipped before any child lookup. Defaults added above are non-null
            // strings, so they still trigger a lookup.
            if (value == null) {
                continue;
            }
            // With false passed, getOne returns one match without throwing when several child rows
            // have the same parent and name.
            DataCollectionEntity child = dataCollectionService.getOne(
                    Wrappers.lambdaQuery(DataCollectionEntity.class)
                            .eq(DataCollectionEntity::getParentId, dataSetId)
                            .eq(DataCollectionEntity::getName, key),
                    false);
            if (child == null) {
                continue;
            }
            // The child's field list is fetched once and reused for every row of that key.
            List<DataFieldEntity> childFields = dataFieldService.getTableFieldListByDataSetId(child.getId());
            // Each map row is enriched recursively and a new list replaces the old one. Non-map
            // rows are dropped, so [{…}, "x"] becomes a single-row list, and an empty list stays
            // empty.
            if (value instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> rows = (List<Object>) value;
                List<Map<String, Object>> enrichedRows = new ArrayList<>();
                for (Object row : rows) {
                    if (row instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> rowMap = (Map<String, Object>) row;
                        enrichedRows.add(enrichByFields(child.getId(), childFields, rowMap));
                    } else {
                        // 行不是对象（异常数据）：丢弃本行
                        log.warn("[字段过滤] 子表行不是对象, 丢弃: dataSetId={}, subTable={}", dataSetId, key);
                    }
                }
                merged.put(key, enrichedRows);
            } else if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> objMap = (Map<String, Object>) value;
                // A single nested object is enriched recursively against the child dataset, using
                // the child id for further lookups.
                merged.put(key, enrichByFields(child.getId(), childFields, objMap));
            } else {
                // 既非 List 也非 Map：保留原值，不递归
                log.warn("[字段过滤] 二级对象值期望为对象, 当前类型: dataSetId={}, field={}, type={}",
                        dataSetId, key, value.getClass().getSimpleName());
            }
        }

        // Keys without a matching child dataset keep their filtered values unchanged.
        return merged;
    }
}
