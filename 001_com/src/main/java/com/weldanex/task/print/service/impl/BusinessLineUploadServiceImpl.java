/*
 * Accepts requests to convert and archive a file given by URL. It checks the request and its
 * businessData, resolves a two-level business line (an existing category plus a line, which it may
 * create), downloads the file to temporary storage and registers a main task with one CONVERT
 * sub-task, which it then hands to execution. doUpload runs these stages in order.
 * validateAndNormalize yields a Normalized holder, extractAndValidateReportInfo yields a
 * ReportInfo, and validateFixedObjects checks five nested objects. resolveOrCreateBusinessLine
 * yields a LineResult, and their values fill one CollectContext. Validation errors come back as
 * fail responses carrying their message. A legacy multipart path stores an uploaded OFD stream and
 * creates the same task pair for an existing line.
 */
package com.weldanex.task.print.service.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.collect.storage.DownloadedTempFile;
import com.weldanex.task.collect.storage.UrlDownloadStorage;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.enums.TaskType;
import com.weldanex.task.convert.mapper.BusinessLineMapper;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.enums.CollectMode;
import com.weldanex.task.enums.ProcessType;
import com.weldanex.task.print.config.UploadProperties;
import com.weldanex.task.print.dto.BusinessLineConfigVO;
import com.weldanex.task.print.dto.FileConvertRequest;
import com.weldanex.task.print.dto.FileConvertResponse;
import com.weldanex.task.print.dto.OfdUploadRequest;
import com.weldanex.task.print.dto.OfdUploadResponse;
import com.weldanex.task.print.service.BusinessLinePrintService;
import com.weldanex.task.print.service.BusinessLineUploadService;
import com.weldanex.task.service.TaskManagementService;
import com.weldanex.task.util.FileTypeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

/**
 * 档案归档文件转换应用层实现。
 *
 * <p>核心链路：
 * <ol>
 *   <li>校验参数（fileUrl http/https、fileType 白名单、fileType 与后缀一致、双层结构齐全）。</li>
 *   <li>reportInfo 禁用字段校验 + 首跳关键字段提取。</li>
 *   <li>固定5个基础对象 JSON 字段级校验（非空）。</li>
 *   <li>两级定线（一级必须存在；二级按开关自动补偿）。</li>
 *   <li>URL 下载落临时目录（传入声明的大小/MD5）。</li>
 *   <li>构建 CollectContext(CONVERT) → createMainTask → createSubTask → executeSubTask。</li>
 * </ol>
 *
 * <p>旧 multipart 接口保留兼容，仅支持 OFD。
 *
 * @see BusinessLineUploadService
 */
@Service
public class BusinessLineUploadServiceImpl implements BusinessLineUploadService {

    private static final Logger log = LoggerFactory.getLogger(BusinessLineUploadServiceImpl.class);

    /** 允许的文件类型白名单。 */
    private static final Set<String> ALLOWED_FILE_TYPES = Set.of(
            "OFD", "PDF", "DOC", "DOCX", "JPG", "JPEG", "PNG", "BMP", "TIF", "TIFF");

    /** reportInfo 中绝不应出现的底层基础字段（需放入对应基础对象）。 */
    private static final Set<String> REPORT_INFO_FORBIDDEN_KEYS = Set.of(
            "hzxm", "hzbh", "brbh", "patientId", "ecardId", "patientName", "zjhm", "idCardNo",
            "jyz", "jyzCode", "shz", "shzCode",
            "kdysid", "kdysxm", "ksmc", "ksdm", "ks", "deptCode", "deptName",
            "zd", "zddm", "zdmc", "diagnosis_name", "diagnosisName", "visit_type", "visitType",
            "zs", "zyjl",
            "sourceorgcode", "sourceorgname", "yyxx", "orgId", "orgName",
            "genderCode", "hzxb", "xbie", "xb", "xbdm",
            "csrq", "birthDate",
            "lxdh", "phoneNumber", "phone", "nl", "hznl",
            "zybh", "zych", "bah", "zycs", "chuangh");

    /** patientInfo 必填字段分组（任一组内至少一个非空即可）。 */
    private static final List<List<String>> PATIENT_REQUIRED_GROUPS = List.of(
            List.of("hzbh", "brbh", "patientId", "ecardId"),
            List.of("hzxm", "patientName"),
            List.of("hzxb", "xbie", "xb", "xbdm", "genderCode"),
            List.of("csrq", "birthDate"),
            List.of("zjhm", "idCardNo"));

    /** doctorInfo 必填字段（三角色）。 */
    private static final List<String> DOCTOR_REQUIRED_KEYS = List.of(
            "applicantCode", "applicantName",
            "operatorCode", "operatorName",
            "reviewingCode", "reviewingName");

    /**
     * Used only by the legacy path, through resolveExistingLine, to look up a line by id or code.
     */
    private final IBusinessLineService businessLineService;
    /**
     * Serves both configuration lookups; those methods never touch the conversion pipeline.
     */
    private final BusinessLinePrintService businessLinePrintService;
    private final TaskManagementService taskManagementService;
    /**
     * Direct queries, inserts and updates on line rows during two-level resolution, plus the
     * parent lookup in the legacy path.
     */
    private final BusinessLineMapper businessLineMapper;
    /**
     * Downloads the source into temporary storage, and deletes that temporary file when creating
     * the main task or sub-task fails.
     */
    private final UrlDownloadStorage urlDownloadStorage;
    /**
     * Only the legacy multipart path writes through this storage; the JSON path uses
     * urlDownloadStorage instead.
     */
    private final StorageService storageService;
    /**
     * Supplies the auto-create switch for missing second-level lines and the maxRetryCount stored
     * in every main task's extra parameters.
     */
    private final UploadProperties uploadProperties;

    /**
     * All collaborators are injected through the constructor and held in final fields, so the
     * service has no other mutable state between calls.
     */
    public BusinessLineUploadServiceImpl(IBusinessLineService businessLineService,
                                         BusinessLinePrintService businessLinePrintService,
                                         TaskManagementService taskManagementService,
                                         BusinessLineMapper businessLineMapper,
                                         UrlDownloadStorage urlDownloadStorage,
                                         StorageService storageService,
                                         UploadProperties uploadProperties) {
        this.businessLineService = businessLineService;
        this.businessLinePrintService = businessLinePrintService;
        this.taskManagementService = taskManagementService;
        this.businessLineMapper = businessLineMapper;
        this.urlDownloadStorage = urlDownloadStorage;
        this.storageService = storageService;
        this.uploadProperties = uploadProperties;
    }

    @Override
    public BusinessLineConfigVO getUploadConfig(Long businessLineId) {
        // A null id fails fast with IllegalArgumentException, which reaches the caller unwrapped.
        // The by-code variant below passes its argument straight through and leaves blank handling
        // to the print service.
        if (businessLineId == null) {
            throw new IllegalArgumentException("businessLineId不能为空");
        }
        return businessLinePrintService.getPrintConfig(businessLineId);
    }

    @Override
    public BusinessLineConfigVO getUploadConfigByCode(String businessLineCode) {
        return businessLinePrintService.getPrintConfigByCode(businessLineCode);
    }

    // ==========================================
    // 异步转换（FileConvertRequest）
    // ==========================================

    @Override
    public FileConvertResponse upload(FileConvertRequest request) {
        // upload and uploadAsync run the same pipeline. Both submit the sub-task through
        // executeSubTask and return a processing response, never the converted result.
        return doUpload(request);
    }

    @Override
    public FileConvertResponse uploadAsync(FileConvertRequest request) {
        return doUpload(request);
    }

    /**
     * 主链路（统一 CONVERT）：
     * 校验参数 → reportInfo 校验 → JSON 字段校验 → 两级定线 → 下载临时 → 建主/子任务 → 投递执行 → 返回 taskId + mainTaskId。
     */
    private FileConvertResponse doUpload(FileConvertRequest request) {
        // Stays null until the download succeeds. Cleanup calls after a failed task creation and
        // the final log line both read it.
        String tempPath = null;
        try {
            // 1. 基础参数校验
            Normalized n = validateAndNormalize(request);

            // 2. reportInfo 禁用字段校验与首跳字段提取
            ReportInfo ri = extractAndValidateReportInfo(n.businessData, n.suffix);

            // 3. 固定5个基础对象 JSON 字段校验（字段名大小写敏感，值须非空）
            validateFixedObjects(n.businessData);

            // 4. 两级定线（一级必须精确存在；二级存在复用，不存在按开关自动创建，显式传名称且不一致时更新名称）
            LineResult lineResult = resolveOrCreateBusinessLine(n.categoryCode, n.categoryName,
                    n.businessLineCode, n.businessLineName, n.businessLineNameExplicit);
            // Non-null only when an existing line was renamed because the caller sent a different
            // explicit name.
            n.warning = lineResult.warning;
            BusinessLineEntity line = lineResult.line;
            // Taken from the resolved entity. When an existing line is reused without an explicit
            // name, the response and context carry the stored name, not the code fallback built
            // during normalization.
            n.businessLineName = line.getName();

            // 5. URL 下载到临时目录（传入 reportInfo 声明的大小/MD5）
            DownloadedTempFile downloaded;
            // The declared size and MD5 may both be null, when reportInfo is absent or omits them.
            try {
                downloaded = urlDownloadStorage.downloadToTemp(n.fileUrl, n.suffix,
                        ri.sourceFileSize, ri.sourceFileMd5);
            } catch (IllegalStateException e) {
                // A download failure reported as IllegalStateException becomes a fail response
                // straight away. tempPath is still null here, so there is nothing to delete.
                return FileConvertResponse.fail(e.getMessage());
            }
            // From here on, a failure to create either task deletes this stored object before
            // rethrowing.
            tempPath = downloaded.getStoragePath();

            // 6. 复制 businessData
            Map<String, Object> bizData = new LinkedHashMap<>(n.businessData);

            // 7. 构建 CollectContext（CONVERT=统一入口）
            CollectContext context = CollectContext.builder()
                    .collectMode(CollectMode.MANUAL_UPLOAD)
                    .processType(ProcessType.CONVERT)
                    .sourceFileName(downloaded.getFileName())
                    .sourceFileSize(downloaded.getFileSize())
                    .sourceFormat(n.fileType)                 // 真实格式（与后缀一致）
                    .sourceFileMd5(downloaded.getMd5())
                    .sourceTempPath(downloaded.getStoragePath())
                    .sourceFileUrlOriginal(n.fileUrl)
                    .businessLineId(line.getId())
                    .businessLineCode(n.businessLineCode)
                    .businessLineName(n.businessLineName)
                    .categoryCode(n.categoryCode)
                    .categoryName(n.categoryName)
                    .reportId(n.reportId)
                    .reportName(n.reportName)
                    .sourcePageCount(ri.sourcePageCount)
                    .reportMetadata(ri.metadata)
                    .callbackUrl(n.callbackUrl)
                    .businessLineType(BusinessLineEntity.CONVERT_OFD_TYPE)
                    .orgId(getContainerString(bizData, "orgInfo", "code"))
                    .enableOcr(Boolean.TRUE.equals(n.enableOcr))
                    .businessData(bizData)
                    .remark(n.remark)
                    .build();

            // 8. 建主任务（标签：bizType=file_convert_async + reportId/remark/callbackUrl/needOcr + maxRetryCount）
            TaskEntity mainTask;
            // Extra parameters come from buildExtraParams and carry bizType, optional
            // bizId/remark/callbackUrl/needOcr and maxRetryCount.
            try {
                mainTask = taskManagementService.createMainTask(TaskType.MANUAL_UPLOAD,
                        CollectMode.MANUAL_UPLOAD, buildExtraParams(n));
            } catch (Exception e) {
                // 主任务创建失败：清理已下载临时文件（避免孤儿内容）
                urlDownloadStorage.delete(tempPath);
                // The rethrown exception reaches the outer catches. It is returned unwrapped if it
                // is an IllegalArgumentException; otherwise it is logged and prefixed with the
                // generic failure text.
                throw e;
            }
            // The main task id must be on the context before createSubTask, which receives that
            // same context object.
            context.setMainTaskId(mainTask.getTaskId());

            // 9. 创建 CONVERT 子任务并投递执行
            TaskEntity subTask;
            try {
                // The sub-task is created under the main task with the fully built context,
                // including sourceTempPath pointing at the downloaded file.
                subTask = taskManagementService.createSubTask(mainTask.getTaskId(), TaskType.CONVERT, context);
            } catch (Exception e) {
                // 子任务创建失败：删除已下载临时源文件
                urlDownloadStorage.delete(tempPath);
                throw e;
            }
            // The sub-task id is set on the context before execution, so the executing task sees
            // both its own id and its parent's id.
            context.setTaskId(subTask.getTaskId());
            // After submission this method keeps the temporary file; the context's sourceTempPath
            // still refers to it.
            taskManagementService.executeSubTask(subTask.getTaskId(), context);

            // 10. 返回 { taskId(子), mainTaskId }
            FileConvertResponse resp = FileConvertResponse.processing(subTask.getTaskId(), mainTask.getTaskId());
            // The response echoes normalized values: the uppercased fileType, uppercased codes,
            // and the category name after defaulting to the code.
            resp.setFileType(n.fileType);
            resp.setCategoryCode(n.categoryCode);
            resp.setCategoryName(n.categoryName);
            resp.setBusinessLineCode(n.businessLineCode);
            resp.setBusinessLineName(n.businessLineName);
            resp.setWarning(n.warning);

            // tempKey in the log is the storage path of the downloaded file. It links a task back
            // to its temporary source.
            log.info("[文件转换归档] 同步受理成功: mainTaskId={}, subTaskId={}, fileType={}, line={}, category={}, tempKey={}",
                    mainTask.getTaskId(), subTask.getTaskId(), n.fileType, n.businessLineCode, n.categoryCode, tempPath);
            return resp;

        } catch (UploadBizException e) {
            // 业务校验异常：message 原样返回给客户端
            return FileConvertResponse.fail(e.getMessage());
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from any collaborator is treated like a validation error:
            // its message goes back as is and is not logged.
            return FileConvertResponse.fail(e.getMessage());
        } catch (Exception e) {
            // The request null check guards the log argument. The generic message prefixes the
            // exception text, so "null" appears when the exception has no message.
            log.error("[文件转换归档] 处理异常: fileUrl={}", request != null ? request.getFileUrl() : null, e);
            return FileConvertResponse.fail("文件转换归档异常: " + e.getMessage());
        }
    }

    // ==========================================
    // 参数校验 + 归一化
    // ==========================================

    /**
     * 基础参数校验与归一化。
     *
     * <p>校验项：fileUrl 非空 + http/https；fileType 白名单；双层结构 code 非空；businessData 非空。
     * fileType 须与文件名后缀属同一格式，否则校验失败。
     * 同时提取 reportId/reportName/categoryCode/categoryName/businessLineCode/businessLineName 等透传字段。
     *
     * <p>字段规则：
     * <ul>
     *   <li>categoryCode/businessLineCode 必填</li>
     *   <li>categoryName/businessLineName 选填，默认回退为 code 值</li>
     *   <li>reportName 选填，缺省从 URL 末段截取</li>
     * </ul>
     */
    private Normalized validateAndNormalize(FileConvertRequest request) {
        // Throws UploadBizException, which doUpload turns into a fail response with this exact
        // message.
        if (request == null) {
            throw new UploadBizException("请求参数不能为空");
        }
        // fileUrl：非空 + http/https
        if (StrUtil.isBlank(request.getFileUrl())) {
            throw new UploadBizException("fileUrl不能为空");
        }
        String url = request.getFileUrl().trim();
        if (!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
            throw new UploadBizException("fileUrl仅支持http/https");
        }
        // fileType：白名单
        if (StrUtil.isBlank(request.getFileType())) {
            throw new UploadBizException("fileType不能为空");
        }
        // Trimmed and uppercased before the whitelist check, so " pdf " becomes "PDF" and is
        // accepted.
        String fileType = request.getFileType().trim().toUpperCase();
        if (!ALLOWED_FILE_TYPES.contains(fileType)) {
            throw new UploadBizException("fileType非法，仅支持OFD/PDF/DOC/DOCX/JPG/JPEG/PNG/BMP/TIF/TIFF");
        }
        // 业务分类/业务线 code 必填
        if (StrUtil.isBlank(request.getCategoryCode())) {
            // Blank checks come before normalizeCode, because normalizeCode trims and would
            // otherwise hit its regex with an empty string.
            throw new UploadBizException("categoryCode不能为空");
        }
        if (StrUtil.isBlank(request.getBusinessLineCode())) {
            throw new UploadBizException("businessLineCode不能为空");
        }
        // businessData：非空 JSON 对象
        if (request.getBusinessData() == null || request.getBusinessData().isEmpty()) {
            // An empty map is rejected as well as null. The nested objects are checked later by
            // validateFixedObjects.
            throw new UploadBizException("businessData不能为空");
        }

        // Codes become trimmed uppercase matching [A-Z0-9_-]{1,64}; for example " cat_a " becomes
        // "CAT_A", while "cat a" is rejected.
        String categoryCode = normalizeCode(request.getCategoryCode(), "categoryCode");
        String businessLineCode = normalizeCode(request.getBusinessLineCode(), "businessLineCode");
        // Blank names fall back to the already normalized code, so a blank categoryName with code
        // "cat_a" yields "CAT_A".
        String categoryName = StrUtil.isBlank(request.getCategoryName()) ? categoryCode : request.getCategoryName().trim();
        String businessLineName = StrUtil.isBlank(request.getBusinessLineName()) ? businessLineCode : request.getBusinessLineName().trim();
        // Length checks run after defaulting. A defaulted name is a code of at most 64 characters
        // and always passes.
        checkLength(categoryName, 64, "categoryName");
        checkLength(businessLineName, 64, "businessLineName");

        // reportName：优先用传参，否则从 URL 末段截取
        String candidate = StrUtil.isNotBlank(request.getReportName()) ? request.getReportName().trim() : lastSegment(url);
        // Blank only when no reportName was sent and the URL's last segment has no dot, which
        // makes lastSegment return an empty string.
        if (StrUtil.isBlank(candidate)) {
            throw new UploadBizException("reportName不能为空(地址末段无文件名)");
        }
        String suffix;
        // When reportName is sent, its own extension is what gets checked, not the URL's. For
        // example, reportName "scan.v2.PDF" gives suffix "pdf", whatever the URL ends with.
        if (candidate.contains(".")) {
            suffix = candidate.substring(candidate.lastIndexOf('.') + 1).toLowerCase();
            // fileType 与后缀一致性校验
            if (!formatKey(fileType).equals(formatKey(FileTypeUtil.resolveFormat(candidate)))) {
                // Formats are compared by family through formatKey, so fileType "JPG" matches
                // "a.jpeg" and "DOC" matches "a.docx". If resolveFormat returns null, formatKey
                // gives "UNKNOWN" and the check fails.
                throw new UploadBizException("fileType与文件后缀不一致: fileType=" + fileType + ", fileName=" + candidate);
            }
        } else {
            // 无后缀时用 fileType 兜底规范后缀（转小写）
            suffix = canonicalSuffix(fileType);
            candidate = candidate + "." + suffix;
        }

        Normalized n = new Normalized();
        n.fileUrl = url;
        n.fileType = fileType;
        n.fileName = candidate;
        n.suffix = suffix;
        // An explicit reportName is kept as sent, without any appended suffix. Only the fallback
        // uses the candidate, which is the URL file name.
        n.reportName = StrUtil.isNotBlank(request.getReportName()) ? request.getReportName().trim() : candidate;
        n.reportId = request.getReportId();
        n.categoryCode = categoryCode;
        n.categoryName = categoryName;
        n.businessLineCode = businessLineCode;
        n.businessLineName = businessLineName;
        // Recorded separately because businessLineName has already been defaulted to the code.
        // Only a name the caller actually sent may rename an existing line.
        n.businessLineNameExplicit = StrUtil.isNotBlank(request.getBusinessLineName());
        // Kept by reference here. doUpload copies it into a new LinkedHashMap before placing it in
        // the context.
        n.businessData = request.getBusinessData();
        n.enableOcr = request.getEnableOcr();
        n.callbackUrl = request.getCallbackUrl();
        n.remark = request.getRemark();
        return n;
    }

    // ==========================================
    // reportInfo 禁用字段校验 + 首跳字段提取
    // ==========================================

    /**
     * reportInfo 禁用字段校验与首跳字段提取。
     *
     * <p>提取：sourceFileSize/sourceFileMd5/sourcePageCount/sourceFileSuffix/metadata。
     * 禁止放入任何基础对象字段（须放入对应基础对象）。
     *
     * @param businessData 完整 businessData
     * @param suffix 规范化后的文件后缀
     */
    private ReportInfo extractAndValidateReportInfo(Map<String, Object> businessData, String suffix) {
        ReportInfo ri = new ReportInfo();
        // A missing reportInfo, or one that is not a JSON object, returns a ReportInfo with every
        // field null, and no reportInfo checks apply.
        Object reportObj = businessData.get("reportInfo");
        if (!(reportObj instanceof Map)) {
            return ri; // reportInfo 可选
        }
        // The unchecked cast assumes String keys, as parsed JSON objects have.
        Map<String, Object> report = (Map<String, Object>) reportObj;
        // 禁用字段拦截：包含基础对象字段则校验失败
        for (String key : report.keySet()) {
            // Key matching is exact and case-sensitive: "patientName" is rejected, but
            // "PatientName" is not.
            if (REPORT_INFO_FORBIDDEN_KEYS.contains(key)) {
                throw new UploadBizException("reportInfo存在基础字段(" + key + ")，请放入对应基础对象");
            }
        }
        // sourceFileSuffix（选填）：一致性校验
        Object suffixDecl = report.get("sourceFileSuffix");
        // String.valueOf stringifies non-string JSON values. A null or blank declaration skips the
        // check.
        if (suffixDecl != null && !StrUtil.isBlank(String.valueOf(suffixDecl))) {
            // Dots are stripped and the text is lowercased, so ".PDF" becomes "pdf". The actual
            // side is resolved from a placeholder name "x." plus the normalized suffix, and both
            // sides are compared by family.
            String declared = String.valueOf(suffixDecl).trim().replace(".", "").toLowerCase();
            if (!formatKey(declared.toUpperCase()).equals(formatKey(FileTypeUtil.resolveFormat("x." + suffix)))) {
                throw new UploadBizException("sourceFileSuffix与实际不符");
            }
        }
        // sourceFileSize（选填）：整数，仅取正值
        Object sizeDecl = report.get("sourceFileSize");
        // Numeric JSON values are stringified and then parsed. A value whose text has a fraction,
        // such as 1024.5, fails parsing and is reported as a format error.
        if (sizeDecl != null && !StrUtil.isBlank(String.valueOf(sizeDecl))) {
            try {
                long v = Long.parseLong(String.valueOf(sizeDecl).trim());
                // Zero or a negative value is ignored silently. The size stays null and no
                // declared size reaches the download.
                if (v > 0) {
                    ri.sourceFileSize = v;
                }
            } catch (NumberFormatException e) {
                throw new UploadBizException("sourceFileSize格式非法");
            }
        }
        // sourceFileMd5（选填）：32位 hex
        Object md5Decl = report.get("sourceFileMd5");
        if (md5Decl != null && !StrUtil.isBlank(String.valueOf(md5Decl))) {
            String md5 = String.valueOf(md5Decl).trim();
            // Exactly 32 hex characters are required, in either case. The value is stored trimmed,
            // with its case unchanged.
            if (!md5.matches("(?i)[0-9a-f]{32}")) {
                throw new UploadBizException("sourceFileMd5格式非法(需32位hex)");
            }
            ri.sourceFileMd5 = md5;
        }
        // sourcePageCount（选填）：正整数
        Object pageDecl = report.get("sourcePageCount");
        if (pageDecl != null && !StrUtil.isBlank(String.valueOf(pageDecl))) {
            try {
                int pages = Integer.parseInt(String.valueOf(pageDecl).trim());
                // This UploadBizException is not a NumberFormatException, so the catch below does
                // not swallow it and its specific message reaches the client.
                if (pages <= 0) {
                    throw new UploadBizException("sourcePageCount格式非法(需正整数)");
                }
                ri.sourcePageCount = pages;
            } catch (NumberFormatException e) {
                // Also covers values beyond int range, such as 3000000000.
                throw new UploadBizException("sourcePageCount格式非法");
            }
        }
        // metadata（选填）：Map<String,String>，最多50项
        Object metaDecl = report.get("metadata");
        // A null metadata value is treated as absent. Any other non-object value, such as a string
        // or an array, is rejected.
        if (metaDecl != null) {
            if (!(metaDecl instanceof Map)) {
                throw new UploadBizException("reportInfo.metadata必须为对象");
            }
            Map<?, ?> metaMap = (Map<?, ?>) metaDecl;
            // Up to 50 entries are allowed; 51 is rejected before any entry is examined.
            if (metaMap.size() > 50) {
                throw new UploadBizException("reportInfo.metadata不能超过50项");
            }
            Map<String, Object> normalized = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : metaMap.entrySet()) {
                // Null keys are skipped silently rather than rejected.
                if (e.getKey() == null) continue;
                String k = String.valueOf(e.getKey());
                // Null values are kept as null and skip the value length check. Other values are
                // stringified, with keys limited to 64 and values to 512 characters.
                String v = e.getValue() == null ? null : String.valueOf(e.getValue());
                checkLength(k, 64, "metadata.key");
                if (v != null) checkLength(v, 512, "metadata.value");
                normalized.put(k, v);
            }
            // Order is kept through LinkedHashMap. The map travels to the sub-task as the
            // context's reportMetadata.
            ri.metadata = normalized;
        }
        return ri;
    }

    // ==========================================
    // 固定5个基础对象 JSON 字段级校验
    // ==========================================

    /**
     * 固定5个基础对象 JSON 字段级校验（值须非空）。
     *
     * <p>字段明细：
     * <ul>
     *   <li>orgInfo: {code}</li>
     *   <li>doctorInfo: {applicantCode/applicantName/operatorCode/operatorName/reviewingCode/reviewingName}</li>
     *   <li>deptInfo: {name}</li>
     *   <li>patientInfo: 分组校验（每组至少一个非空）</li>
     *   <li>diagnosisInfo: {zd/zddm/visit_type/zs/zyjl}</li>
     * </ul>
     * 字段名大小写敏感。
     */
    private void validateFixedObjects(Map<String, Object> businessData) {
        // orgInfo: code 非空
        Map<String, Object> org = asMap(businessData.get("orgInfo"));
        // Objects are checked in a fixed order: orgInfo, deptInfo, doctorInfo, patientInfo,
        // diagnosisInfo. The first failing object stops validation. A value counts as present when
        // its string form is not blank, so numeric 0 passes as "0".
        if (org == null || StrUtil.isBlank(str(org.get("code")))) {
            throw new UploadBizException("orgInfo缺少必填字段: code");
        }
        // deptInfo: name 非空
        Map<String, Object> dept = asMap(businessData.get("deptInfo"));
        if (dept == null || StrUtil.isBlank(str(dept.get("name")))) {
            throw new UploadBizException("deptInfo缺少必填字段: name");
        }
        // doctorInfo: 三角色六字段
        Map<String, Object> doctor = asMap(businessData.get("doctorInfo"));
        if (doctor == null) {
            throw new UploadBizException("doctorInfo缺少必填二级对象");
        }
        // Every missing doctor key is collected before throwing, so one response lists them all,
        // e.g. "applicantName, reviewingCode".
        List<String> missingDoctor = new ArrayList<>();
        for (String key : DOCTOR_REQUIRED_KEYS) {
            if (StrUtil.isBlank(str(doctor.get(key)))) {
                missingDoctor.add(key);
            }
        }
        if (!missingDoctor.isEmpty()) {
            throw new UploadBizException("doctorInfo缺少必填字段: " + String.join(", ", missingDoctor));
        }
        // patientInfo: 分组校验（每组至少一个非空）
        Map<String, Object> patient = asMap(businessData.get("patientInfo"));
        if (patient == null) {
            throw new UploadBizException("patientInfo缺少必填二级对象");
        }
        List<String> missingPatient = new ArrayList<>();
        // A group is satisfied by any one non-blank key. Each unsatisfied group is reported with
        // its keys joined by "/", e.g. "csrq/birthDate".
        for (List<String> group : PATIENT_REQUIRED_GROUPS) {
            boolean hit = false;
            for (String key : group) {
                if (!StrUtil.isBlank(str(patient.get(key)))) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                missingPatient.add(String.join("/", group));
            }
        }
        if (!missingPatient.isEmpty()) {
            throw new UploadBizException("patientInfo缺少必填字段: " + String.join(", ", missingPatient));
        }
        // diagnosisInfo: zd/zddm/visit_type/zs/zyjl 非空
        Map<String, Object> diagnosis = asMap(businessData.get("diagnosisInfo"));
        if (diagnosis == null) {
            throw new UploadBizException("diagnosisInfo缺少必填二级对象");
        }
        List<String> missingDiagnosis = new ArrayList<>();
        // All five diagnosis keys are required individually; unlike patientInfo, there are no
        // alternative names here.
        for (String key : List.of("zd", "zddm", "visit_type", "zs", "zyjl")) {
            if (StrUtil.isBlank(str(diagnosis.get(key)))) {
                missingDiagnosis.add(key);
            }
        }
        if (!missingDiagnosis.isEmpty()) {
            throw new UploadBizException("diagnosisInfo缺少必填字段: " + String.join(", ", missingDiagnosis));
        }
    }

    // ==========================================
    // 两级定线
    // ==========================================

    /**
     * 两级定线：
     * <ol>
     *   <li>一级（业务分类）code=categoryCode 精确存在且为一级，否则抛错。</li>
     *   <li>二级（业务线）code=businessLineCode：
     *     <ul>
     *       <li>存在 → 必须挂在该一级下（parent_id 或 parent_code 匹配），否则报错；</li>
     *       <li>挂在该一级下：复用；显式传入名称且不一致则更新（warning 记提示）。</li>
     *       <li>不存在 → 开关开启时自动创建（parentId/parentCode 指向一级）并记日志，否则报错。</li>
     *     </ul>
     *   </li>
     * </ol>
     */
    private LineResult resolveOrCreateBusinessLine(String categoryCode, String categoryName,
                                                   String businessLineCode, String businessLineName,
                                                   boolean businessLineNameExplicit) {
        // 一级（必须精确存在）
        BusinessLineEntity first = businessLineMapper.selectOne(new LambdaQueryWrapper<BusinessLineEntity>()
                .eq(BusinessLineEntity::getCode, categoryCode)
                .and(w -> w.isNull(BusinessLineEntity::getParentId).or().eq(BusinessLineEntity::getParentId, 0L))
                .last("limit 1"));
        // A first-level row must match the code exactly and have a parentId that is null or 0.
        // With several matches, "limit 1" takes whichever row the database returns first.
        if (first == null) {
            throw new UploadBizException("一级分类不存在(code=" + categoryCode + ")");
        }
        // 二级：按 code 查询，取首个二级
        List<BusinessLineEntity> candidates = businessLineMapper.selectList(
                new LambdaQueryWrapper<BusinessLineEntity>().eq(BusinessLineEntity::getCode, businessLineCode));
        // Rows sharing the code are fetched at every level. The first one whose isSecondLevel
        // returns true is used, and other levels with the same code are ignored.
        BusinessLineEntity line = null;
        for (BusinessLineEntity c : candidates) {
            if (c.isSecondLevel()) { line = c; break; }
        }

        LineResult result = new LineResult();
        if (line != null) {
            // 二级须挂在该一级下（parentId 或 parentCode 匹配）
            if (!first.getId().equals(line.getParentId())
                    && !(line.getParentCode() != null && line.getParentCode().equalsIgnoreCase(categoryCode))) {
                // The line belongs to the category if its parentId equals the category row's id,
                // or its parentCode equals categoryCode ignoring case. For example, parentCode
                // "cat_a" matches "CAT_A" even when parentId differs.
                throw new UploadBizException("二级业务线不属于该一级分类");
            }
            // 旧数据兼容：存在但 parentCode 为空 → 回填一级 code
            if (line.getParentCode() == null) {
                // A null parentCode can only get here through a parentId match, so backfilling
                // categoryCode is consistent with the parent already linked.
                line.setParentCode(categoryCode);
                line.setUpdateByTime(java.time.LocalDateTime.now());
                businessLineMapper.updateById(line);
            }
            // 名称一致性：显式传 businessLineName 时允许更新名称（并返回 warning 提示）
            if (businessLineNameExplicit && StrUtil.isNotBlank(businessLineName) && !businessLineName.equals(line.getName())) {
                // Renaming happens only for an explicit name that differs exactly (case-sensitive)
                // from the stored one. Defaulted names never overwrite.
                String oldName = line.getName();
                line.setName(businessLineName);
                line.setUpdateByTime(java.time.LocalDateTime.now());
                businessLineMapper.updateById(line);
                // This warning is the only way a rename reaches the client; doUpload copies it
                // into the response.
                result.warning = "业务线名称已更新: " + oldName + " -> " + businessLineName;
                log.info("[两级定线] 二级名称更新: code={}, old={}, new={}", businessLineCode, oldName, businessLineName);
            }
            // The returned entity carries any backfilled parentCode and new name. doUpload reads
            // the name from it.
            result.line = line;
            return result;
        }
        // 不存在 → 自动补偿创建（开关可关）
        if (!uploadProperties.isAutoCreateLine()) {
            // With auto-creation disabled, a missing second-level code is an error even though its
            // category exists.
            throw new UploadBizException("业务线不存在(code=" + businessLineCode + ")，请先建线");
        }
        // The new line points at the category by both parentId and parentCode. Its name may be the
        // code fallback when no name was sent.
        BusinessLineEntity created = new BusinessLineEntity()
                .setName(businessLineName)
                .setCode(businessLineCode)
                .setParentId(first.getId())
                .setParentCode(categoryCode)
                .setState(BusinessLineEntity.normalStatus)
                .setCreateById("SYSTEM")
                .setCreateByName("系统")
                .setCreateByTime(java.time.LocalDateTime.now())
                .setUpdateById("SYSTEM")
                .setUpdateByName("系统")
                .setUpdateByTime(java.time.LocalDateTime.now());
        try {
            // Two requests creating the same code at once can collide on a unique key; the catch
            // below handles that.
            businessLineMapper.insert(created);
            log.info("[两级定线] 自动创建二级业务线: id={}, code={}, name={}, parent={}",
                    created.getId(), businessLineCode, businessLineName, categoryCode);
        } catch (DuplicateKeyException e) {
            // 并发：uk 冲突 → 重查命中返回
            created = businessLineMapper.selectOne(new LambdaQueryWrapper<BusinessLineEntity>()
                    .eq(BusinessLineEntity::getCode, businessLineCode)
                    .eq(BusinessLineEntity::getParentCode, categoryCode)
                    .last("limit 1"));
            // After a duplicate-key error, the row is looked up again by code and parentCode. If
            // none matches, the client is asked to retry. The row found is used as is, without a
            // level check or rename.
            if (created == null) {
                throw new UploadBizException("业务线创建冲突，请重试");
            }
            log.warn("[两级定线] 并发创建冲突，重查命中: code={}", businessLineCode);
        }
        result.line = created;
        return result;
    }

    /** 主任务扩展参数。 */
    private Map<String, Object> buildExtraParams(Normalized n) {
        // bizType is always "file_convert_async" and maxRetryCount is always present. bizId is
        // taken from reportId, and needOcr appears only when OCR is explicitly true.
        Map<String, Object> extraParams = new LinkedHashMap<>();
        extraParams.put("bizType", "file_convert_async");
        if (StrUtil.isNotBlank(n.reportId)) extraParams.put("bizId", n.reportId);
        if (StrUtil.isNotBlank(n.remark)) extraParams.put("remark", n.remark);
        if (StrUtil.isNotBlank(n.callbackUrl)) extraParams.put("callbackUrl", n.callbackUrl);
        if (Boolean.TRUE.equals(n.enableOcr)) extraParams.put("needOcr", true);
        extraParams.put("maxRetryCount", uploadProperties.getMaxRetryCount());
        return extraParams;
    }

    // ==========================================
    // 旧 multipart 接口（兼容保留）
    // ==========================================

    @Deprecated
    @Override
    public OfdUploadResponse upload(OfdUploadRequest request) {
        // Both legacy entry points run the same method and always submit asynchronously.
        return legacyMultipart(request);
    }

    @Deprecated
    @Override
    public OfdUploadResponse uploadAsync(OfdUploadRequest request) {
        return legacyMultipart(request);
    }

    /**
     * 旧 multipart 接口兼容：保存临时文件 + 建 MANUAL_UPLOAD 主/子任务（走 CONVERT 流程）。
     * 仅支持 OFD；其他格式走 JSON 接口。
     */
    private OfdUploadResponse legacyMultipart(OfdUploadRequest request) {
        try {
            // Null request, missing file and empty file all return the same failure message.
            if (request == null || request.getFile() == null || request.getFile().isEmpty()) {
                return OfdUploadResponse.fail("上传文件参数不能为空");
            }
            String fileName = request.fileName();
            // The format is decided only from the file name's extension; the content is not
            // inspected.
            String format = FileTypeUtil.resolveFormat(fileName);
            if (!"OFD".equals(format)) {
                return OfdUploadResponse.fail("旧 multipart 接口仅支持OFD，其他格式请使用 JSON 接口");
            }
            if (StrUtil.isBlank(request.getBusinessData())) {
                return OfdUploadResponse.fail("业务数据JSON不能为空");
            }
            // Malformed JSON throws inside the try and ends in the generic failure response.
            Map<String, Object> businessData = JSON.parseObject(request.getBusinessData());
            // 按 id/code 解析已有业务线
            BusinessLineEntity line = resolveExistingLine(request.getBusinessLineId(), request.getBusinessLineCode());
            if (line == null) {
                return OfdUploadResponse.fail("业务线不存在");
            }
            // 分类：优先用 businessLine 上的 parentCode，否则取父级 code
            String categoryCode = line.getParentCode();
            if (categoryCode == null && line.getParentId() != null && line.getParentId() != 0L) {
                BusinessLineEntity parent = businessLineMapper.selectById(line.getParentId());
                categoryCode = parent != null ? parent.getCode() : null;
            }
            // 保存临时文件
            String key = "download/" + java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd"))
                    + "/" + java.util.UUID.randomUUID().toString().replace("-", "") + "_" + fileName;
            // The key has the form "download/yyyy/MM/dd/<32-char uuid>_<fileName>" under the
            // current date. The random part keeps repeated uploads of the same name apart.
            StorageUploadResult upload = storageService.upload(key, request.getFile().getInputStream(), false, true);

            // Unlike the JSON path, no MD5, page count or metadata is set, and categoryName is
            // simply the category code.
            CollectContext context = CollectContext.builder()
                    .collectMode(CollectMode.MANUAL_UPLOAD)
                    .processType(ProcessType.CONVERT)
                    .sourceFileName(fileName)
                    .sourceFileSize(upload.getFileSize())
                    .sourceFormat(format)
                    .sourceTempPath(upload.getStoragePath())
                    .businessLineId(line.getId())
                    .businessLineCode(line.getCode())
                    .businessLineName(line.getName())
                    .categoryCode(categoryCode)
                    .categoryName(categoryCode)
                    .reportId(request.getBizId())
                    .reportName(fileName)
                    .callbackUrl(request.getCallbackUrl())
                    .businessLineType(BusinessLineEntity.CONVERT_OFD_TYPE)
                    .orgId(getContainerString(businessData, "orgInfo", "code"))
                    .enableOcr(Boolean.TRUE.equals(request.getEnableOcr()))
                    .businessData(businessData)
                    .remark(request.getRemark())
                    .build();

            // Same extra parameters as buildExtraParams except needOcr, which the legacy path
            // never adds; OCR travels only in the context.
            Map<String, Object> extra = new LinkedHashMap<>();
            extra.put("bizType", "file_convert_async");
            if (StrUtil.isNotBlank(request.getBizId())) extra.put("bizId", request.getBizId());
            if (StrUtil.isNotBlank(request.getCallbackUrl())) extra.put("callbackUrl", request.getCallbackUrl());
            if (StrUtil.isNotBlank(request.getRemark())) extra.put("remark", request.getRemark());
            extra.put("maxRetryCount", uploadProperties.getMaxRetryCount());

            TaskEntity mainTask = taskManagementService.createMainTask(TaskType.MANUAL_UPLOAD,
                    CollectMode.MANUAL_UPLOAD, extra);
            // Same ordering as the JSON path: main task id before sub-task creation, sub-task id
            // before execution.
            context.setMainTaskId(mainTask.getTaskId());
            TaskEntity subTask = taskManagementService.createSubTask(mainTask.getTaskId(), TaskType.CONVERT, context);
            context.setTaskId(subTask.getTaskId());
            taskManagementService.executeSubTask(subTask.getTaskId(), context);

            return OfdUploadResponse.okAsync(subTask.getTaskId(), mainTask.getTaskId());
        } catch (Exception e) {
            // Every legacy failure, including task-creation errors, is logged and returned with
            // the generic prefix.
            log.error("[旧上传接口] 处理异常", e);
            return OfdUploadResponse.fail("上传归档异常: " + e.getMessage());
        }
    }

    // ==========================================
    // 工具方法
    // ==========================================

    private BusinessLineEntity resolveExistingLine(Long businessLineId, String businessLineCode) {
        // Only IllegalArgumentException is mapped to null; other exceptions propagate to
        // legacyMultipart's catch.
        try {
            return businessLineService.resolveBusinessLine(businessLineId, businessLineCode);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** code 规范化：去空格、大写、非法字符直接拒绝。 */
    private String normalizeCode(String raw, String field) {
        // Trimmed and uppercased before matching, so lowercase input is accepted; the error text
        // says so.
        String code = raw.trim().toUpperCase();
        if (!code.matches("[A-Z0-9_-]{1,64}")) {
            throw new UploadBizException(field + "非法，仅允许A-Z0-9_-(已转大写)");
        }
        return code;
    }

    private void checkLength(String value, int max, String field) {
        // A null value passes; only non-null strings longer than max are rejected.
        if (value != null && value.length() > max) {
            throw new UploadBizException(field + "长度不能超过" + max);
        }
    }

    private String canonicalSuffix(String fileType) {
        // Every whitelisted type has an explicit case. The default only lowercases input that the
        // whitelist would already have blocked.
        switch (fileType) {
            case "OFD": return "ofd";
            case "PDF": return "pdf";
            case "DOC": return "doc";
            case "DOCX": return "docx";
            case "JPG": return "jpg";
            case "JPEG": return "jpeg";
            case "PNG": return "png";
            case "BMP": return "bmp";
            case "TIF": return "tif";
            case "TIFF": return "tiff";
            default: return fileType.toLowerCase();
        }
    }

    /** 后缀归一化家族键：DOC/DOCX 同属 WORD；JPG/JPEG 同属 JPEG；TIF/TIFF 同属 TIFF；其余原样大写。 */
    private String formatKey(String format) {
        // A null format becomes "UNKNOWN", which never equals any whitelisted family, so a format
        // that cannot be resolved fails the consistency checks.
        if (format == null) return "UNKNOWN";
        String f = format.trim().toUpperCase();
        switch (f) {
            case "DOC":
            case "DOCX":
                return "WORD";
            case "JPG":
            case "JPEG":
                return "JPEG";
            case "TIF":
            case "TIFF":
                return "TIFF";
            default:
                return f;
        }
    }

    /** 地址末段文件名（去掉 query）；无 . 视为无文件名。 */
    private String lastSegment(String url) {
        String path = url;
        // The query string is cut only when '?' is past index 0. A validated http(s) URL never
        // starts with '?'.
        int q = path.indexOf('?');
        if (q > 0) path = path.substring(0, q);
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        return name.contains(".") ? name : "";
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> asMap(Object o) {
        // Returns null for absent values and for any non-map value, so callers treat a wrong type
        // the same as missing.
        return (o instanceof Map) ? (Map<String, Object>) o : null;
    }

    private String str(Object o) {
        // Stringifies any value, so numbers and booleans count as present when checked with
        // isBlank.
        return o == null ? null : String.valueOf(o);
    }

    private String getContainerString(Map<String, Object> map, String container, String key) {
        // Returns null when the container is missing or not an object. orgId therefore ends up
        // null only in the legacy path, since the JSON path has already required orgInfo.code.
        Map<String, Object> c = asMap(map.get(container));
        return c != null ? str(c.get(key)) : null;
    }

    // ==========================================
    // 内部结构
    // ==========================================

    private static class Normalized {
        /**
         * Holds the trimmed URL; the remaining fields carry normalized values from
         * validateAndNormalize into doUpload.
         */
        String fileUrl;
        String fileType;
        String fileName;
        String suffix;
        String reportName;
        String reportId;
        String categoryCode;
        String categoryName;
        String businessLineCode;
        String businessLineName;
        /**
         * True only when the request carried a non-blank businessLineName, which allows renaming
         * an existing line.
         */
        boolean businessLineNameExplicit;
        Map<String, Object> businessData;
        Boolean enableOcr;
        String callbackUrl;
        String remark;
        /**
         * Left null by normalization and filled from LineResult after line resolution.
         */
        String warning;
    }

    /**
     * Values declared in reportInfo. Each field stays null when not declared, and sourceFileSize
     * also stays null when the declared value is not positive.
     */
    private static class ReportInfo {
        Long sourceFileSize;
        String sourceFileMd5;
        Integer sourcePageCount;
        Map<String, Object> metadata;
    }

    /**
     * Pairs the resolved or created line with an optional rename warning; the warning is null
     * unless a rename happened.
     */
    private static class LineResult {
        BusinessLineEntity line;
        String warning;
    }

    /** 上传业务校验异常（message 透出客户端）。 */
    private static class UploadBizException extends RuntimeException {
        /**
         * Its message is returned to the client unchanged as the fail response text.
         */
        UploadBizException(String message) {
            super(message);
        }
    }
}
