/*
 * Prepares a collect context for directory-monitoring mode. It loads the monitor directory record
 * by directoryId and uses it to fill process type, business line and template only where the
 * request left them null. Business data already on the context is kept, so a retry reuses it.
 * Otherwise the data is read from a JSON file next to the source file with the same base name, and
 * defaults are added for missing system fields. Last, template mode warns on a non-XML source and
 * requires a template id or path.
 */
package com.weldanex.task.collect.strategy;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.convert.entity.MonitorDirectoryEntity;
import com.weldanex.task.convert.mapper.MonitorDirectoryMapper;
import com.weldanex.task.enums.CollectMode;
import com.weldanex.task.enums.ProcessType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 目录监控采集策略实现
 * <p>
 * 处理来自目录监控的原始文件
 * 通过监控管理表获取转换模式和业务线配置，同名JSON文件作为业务数据参数
 * <p>
 * 注意：
 * - 模板模式下源文档非XML时仅记录警告，不阻止处理
 *
 * @Description 目录监控采集策略实现
 */
@Component
public class DirectoryCollectStrategy extends AbstractCollectStrategy {

    private static final Logger log = LoggerFactory.getLogger(DirectoryCollectStrategy.class);

    /**
     * Used only to read the monitor directory record by id in prepareData.
     */
    @Autowired
    private MonitorDirectoryMapper monitorDirectoryMapper;

    @Override
    public CollectMode getCollectMode() {
        return CollectMode.DIRECTORY;
    }

    @Override
    protected void prepareData(CollectContext context) {
        log.info("[目录监控] 准备数据: taskId={}, directoryId={}", context.getTaskId(), context.getDirectoryId());

        // The directory id is the only key to the management record, so without it none of the
        // fallbacks below can be resolved; failing here stops the task before any file access.
        if (context.getDirectoryId() == null) {
            throw new IllegalArgumentException("目录监控模式必须指定目录ID");
        }

        // 管理表记录提供处理类型 / 模板 / 默认业务线
        MonitorDirectoryEntity directory = monitorDirectoryMapper.selectById(context.getDirectoryId());
        // selectById returning null means the id has no record; this is reported as a bad argument
        // rather than left to fail later on a null directory.
        if (directory == null) {
            throw new IllegalArgumentException("监控目录管理记录不存在: " + context.getDirectoryId());
        }

        // 请求上下文未指定时使用监控目录配置
        if (context.getProcessType() == null) {
            // Request values take priority and the directory record only fills gaps, so a caller
            // or retry that already set a process type keeps it.
            context.setProcessType(resolveProcessType(directory));
        }
        if (context.getBusinessLineId() == null) {
            context.setBusinessLineId(directory.getBusinessLineId());
        }
        // Copied before the template-mode check at the end, so a template configured on the
        // directory satisfies that check.
        if (context.getTemplateId() == null) {
            context.setTemplateId(directory.getTemplateId());
        }

        // 重试场景：已有业务数据时直接使用，不再从JSON文件加载
        if (context.getBusinessData() != null && !context.getBusinessData().isEmpty()) {
            log.info("[目录监控] 使用已有业务数据（重试场景）: taskId={}, fieldCount={}",
                    context.getTaskId(), context.getBusinessData().size());
        } else {
            // 从同名JSON文件加载业务数据
            Map<String, Object> businessData = loadBusinessDataFromJson(context);
            // Null here covers several cases: no source path, no matching JSON file, a read or
            // parse exception, or JSON that parses to null. All of them end in this single error.
            if (businessData == null) {
                throw new IllegalArgumentException("目录监控模式必须提供业务数据参数（json文件数据）: "
                        + context.getSourceFileName() + "，请确保同目录下存在同名.json文件");
            }
            // 补充系统字段默认值（兼容 camelCase 和 snake_case）
            supplementSystemFieldDefaults(businessData);
            // The defaults are added to the map before it is stored, so the context never holds
            // the unsupplemented version.
            context.setBusinessData(businessData);
            log.info("[目录监控] 从JSON文件加载业务数据成功: taskId={}, sourceFile={}, fieldCount={}",
                    context.getTaskId(), context.getSourceFileName(), businessData.size());
        }

        if (context.isTemplateMode()) {
            // 源文档格式不是XML时记录警告，但不阻止处理
            if (context.getSourceFormat() == null || !"XML".equalsIgnoreCase(context.getSourceFormat())) {
                log.warn("[目录监控] 模板模式必须提供XML文档: actual={}", context.getSourceFormat());
            }
            // Only a missing id and a missing path together fail. The template path is never taken
            // from the directory record, so it must come from the request.
            if (context.getTemplateId() == null && context.getTemplatePath() == null) {
                throw new IllegalArgumentException("模板模式必须指定模板ID或模板路径");
            }
        }
    }

    /**
     * 根据 process_type 解析处理类型；为 "generate" 时视为模板模式，否则为 convert
     */
    private ProcessType resolveProcessType(MonitorDirectoryEntity directory) {
        // Exact, case-sensitive match: "generate" gives TEMPLATE, while "Generate", null or any
        // other value gives CONVERT.
        if ("generate".equals(directory.getProcessType())) {
            return ProcessType.TEMPLATE;
        }
        return ProcessType.CONVERT;
    }

    /**
     * 从文件同名.json文件加载业务数据
     */
    private Map<String, Object> loadBusinessDataFromJson(CollectContext context) {
        String sourceFilePath = context.getSourceFilePath();
        if (sourceFilePath == null || sourceFilePath.isEmpty()) {
            return null;
        }

        // 提取文件路径（去掉扩展名）
        String basePath = sourceFilePath;
        // The last dot in the whole path is cut off, e.g. "/in/a.xml" becomes "/in/a". With no
        // dot, or a dot only at index 0, the path is used unchanged.
        int dotIndex = basePath.lastIndexOf('.');
        if (dotIndex > 0) {
            basePath = basePath.substring(0, dotIndex);
        }

        // 查找同名.json文件
        File jsonFile = findJsonFile(basePath);
        if (jsonFile == null) {
            log.warn("[目录监控] 未找到关联JSON文件: source={}", context.getSourceFileName());
            return null;
        }

        // 读取并解析JSON
        try {
            // The whole file is read as UTF-8. Any read or parse exception is caught below and
            // turned into null, so the caller reports missing data instead of rethrowing.
            String jsonContent = FileUtil.readString(jsonFile, StandardCharsets.UTF_8);
            JSONObject jsonObject = JSON.parseObject(jsonContent);
            // Copied into a new HashMap, so the defaults added later go into this map and not into
            // the parsed object.
            return jsonObject != null ? new HashMap<>(jsonObject) : null;
        } catch (Exception e) {
            log.error("[目录监控] 读取JSON文件失败: path={}", jsonFile.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * 查找JSON文件（.json、.JSON或.Json）
     */
    private File findJsonFile(String basePath) {
        // Checked in this fixed order, and the first existing regular file wins. Other casings
        // such as ".jSON" are not probed.
        String[] extensions = {".json", ".JSON", ".Json"};
        for (String ext : extensions) {
            File file = new File(basePath + ext);
            // isFile keeps a directory named like "a.json" from being picked.
            if (file.exists() && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * 补充系统字段默认值
     * 目录监控模式下，业务数据由 JSON 文件传入
     * 但某些系统字段（如 docId、证件、科室、医生信息等）可能缺失，需要补充默认值
     */
    private void supplementSystemFieldDefaults(Map<String, Object> businessData) {
        if (businessData == null) {
            return;
        }

        // 获取所有键（忽略大小写）以便比较
        Set<String> existingKeys = businessData.keySet().stream()
                .map(k -> k.toLowerCase())
                .collect(Collectors.toSet());

        // Incremented for every checked field found absent, including the ones below that are
        // deliberately left unset, so it counts absences rather than values written.
        int supplementCount = 0;

        // docId: 缺失时使用默认值
        if (!existingKeys.contains("doc_id") && !businessData.containsKey("docId")) {
            // Builds the default document id from a "DIR_" prefix and the current time in
            // milliseconds.
            businessData.put("doc_id", "DIR_" + System.currentTimeMillis());
            supplementCount++;
        }
        // Checked and counted only; no value is put for this key.
        if (!existingKeys.contains("ecard_id") && !businessData.containsKey("ecardId")) {
            // ecardId 不补充默认值
            supplementCount++;
        }

        // sourceorgcode/sourceorgname: 机构号/名称（可选字段），JSON 文件中没有则不补充
        if (!existingKeys.contains("sourceorgcode") && !businessData.containsKey("orgId")
                && !businessData.containsKey("sourceorgcode")) {
            supplementCount++;
        }
        if (!existingKeys.contains("sourceorgname") && !businessData.containsKey("orgName")
                && !businessData.containsKey("sourceorgname")) {
            supplementCount++;
        }

        // ywsj: CDA信息产生时间戳，不补充
        if (!existingKeys.contains("ywsj") && !businessData.containsKey("visitId")
                && !businessData.containsKey("ywsj")) {
            supplementCount++;
        }

        // 证件信息：默认值
        if (!existingKeys.contains("zjlx") && !businessData.containsKey("idCardType")
                && !businessData.containsKey("zjlx")) {
            // Defaults are written under the short snake/pinyin key even when the input uses the
            // camelCase style.
            businessData.put("zjlx", "01"); // 01=居民身份证
            supplementCount++;
        }
        if (!existingKeys.contains("zjhm") && !businessData.containsKey("idCardNo")
                && !businessData.containsKey("zjhm")) {
            businessData.put("zjhm", "000000000000000000"); // 默认证件号码
            supplementCount++;
        }

        // 患者姓名
        if (!existingKeys.contains("hzxm") && !businessData.containsKey("patientName")
                && !businessData.containsKey("hzxm")) {
            businessData.put("hzxm", "未知");
            supplementCount++;
        }

        // visit_type: 就诊类型（可选字段，默认1）
        if (!existingKeys.contains("visit_type") && !businessData.containsKey("visitType")
                && !businessData.containsKey("visit_type")) {
            businessData.put("visit_type", "1");
            supplementCount++;
        }

        // diagnosis_name: 诊断名称（可选字段，不补充默认值）
        if (!existingKeys.contains("diagnosis_name") && !businessData.containsKey("diagnosisName")
                && !businessData.containsKey("diagnosis_name")) {
            // 诊断名称是临床信息，不填充默认值
            supplementCount++;
        }

        // 科室信息
        if (!existingKeys.contains("ksmc") && !businessData.containsKey("creatorDeptName")
                && !businessData.containsKey("ksmc") && !businessData.containsKey("deptName")) {
            // Department name accepts two camelCase aliases, creatorDeptName and deptName, before
            // the default is applied.
            businessData.put("ksmc", "默认科室");
            supplementCount++;
        }
        if (!existingKeys.contains("ksdm") && !businessData.containsKey("creatorDeptCode")
                && !businessData.containsKey("ksdm")) {
            businessData.put("ksdm", "DEFAULT_DEPT");
            supplementCount++;
        }

        // 医生信息
        if (!existingKeys.contains("kdysid") && !businessData.containsKey("creatorId")
                && !businessData.containsKey("kdysid")) {
            businessData.put("kdysid", "SYSTEM");
            supplementCount++;
        }
        if (!existingKeys.contains("kdysxm") && !businessData.containsKey("creatorName")
                && !businessData.containsKey("kdysxm") && !businessData.containsKey("doctorName")) {
            // Doctor name likewise accepts creatorName or doctorName as already present.
            businessData.put("kdysxm", "系统");
            supplementCount++;
        }

        // Nothing is logged when every checked field was present.
        if (supplementCount > 0) {
            log.info("[目录监控] 已补充缺失的系统字段默认值: supplementCount={}", supplementCount);
        }
    }
}
