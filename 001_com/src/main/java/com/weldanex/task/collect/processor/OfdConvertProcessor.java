/*
 * Converts a collected source file to OFD by building a request map from the CollectContext,
 * sending it through ProcessFeignClient.convertOfd, and turning the returned data map into an
 * OfdProcessResult. process first calls buildConvertParams, which picks one file transfer mode,
 * optionally adds an OCR option, and assembles a metadata map from three config domains fetched
 * via AuthFeignClient plus context fields. logConvertParams then logs that request before the
 * remote call. A null response, a failed response, null data or any thrown exception becomes a
 * fail result instead of propagating. The output file name comes from the report name or source
 * file name, falling back to the name the server returns.
 */
package com.weldanex.task.collect.processor;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.weldanex.api.client.AuthFeignClient;
import com.weldanex.api.client.ProcessFeignClient;
import com.weldanex.api.dto.ConfigVO;
import com.weldanex.api.dto.DocumentDTO;
import com.weldanex.common.result.Result;
import com.weldanex.task.builder.SourceDataDTOBuilder;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.enums.ProcessType;
import com.weldanex.task.util.FileTypeUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * OFD 转换处理器
 * 调用 med-process 服务的 POST /internal/process/ofd/convert 接口
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class OfdConvertProcessor implements OfdProcessor {

    private final ProcessFeignClient processFeignClient;

    /**
     * Used only in buildConvertParams to fetch the metadata config lists for each domain.
     */
    @Autowired
    protected AuthFeignClient authFeignClient;

    /**
     * Builds the DocumentDTO whose getMetaDataByKey supplies the values for configured metadata
     * keys.
     */
    @Autowired
    public SourceDataDTOBuilder sourceDataDTOBuilder;

    @Override
    public ProcessType getProcessType() {
        // Reports CONVERT as the ProcessType this processor handles.
        return ProcessType.CONVERT;
    }

    @Override
    public OfdProcessResult process(CollectContext context) {
        log.info("[OFD转换] 开始处理: sourceFile={}, sourceFormat={}, sourceFileSize={}, hasBase64={}, hasFilePath={}, enableOcr={}, businessLineId={}, directoryId={}",
            context.getSourceFileName(), context.getSourceFormat(), context.getSourceFileSize(),
            context.hasSourceFileBase64(), context.hasSourceFilePath(), context.getEnableOcr(),
            context.getBusinessLineId(), context.getDirectoryId());

        // Parameter building is inside the try as well, so failures in the remote config lookups
        // or the builder also end as a fail result.
        try {
            // 构造请求参数
            Map<String, Object> convertParams = buildConvertParams(context);

            // 记录请求参数详情
            logConvertParams(convertParams, context);

            // 调用 med-process 服务
            log.info("[OFD转换] 调用med-process服务: endpoint=POST /internal/process/ofd/convert, sourceFile={}, sourceFormat={}, targetFormat=OFD",
                context.getSourceFileName(), context.getSourceFormat());
            Result<Map<String, Object>> response = processFeignClient.convertOfd(convertParams);

            log.info("[OFD转换] med-process服务响应: sourceFile={}, success={}, code={}, msg={}",
                context.getSourceFileName(),
                response != null && response.isSuccess(),
                response != null ? response.getCode() : null,
                response != null ? response.getMsg() : null);

            // Null data counts as failure even when the response reports success; a non-null
            // failed response uses its own msg, which may itself be null.
            if (response == null || !response.isSuccess() || response.getData() == null) {
                String errMsg = response != null ? response.getMsg() : "process服务返回结果为空";
                log.error("[OFD转换] 调用process服务失败: sourceFile={}, error={}", context.getSourceFileName(), errMsg);
                return OfdProcessResult.fail("OFD转换失败: " + errMsg);
            }

            Map<String, Object> data = response.getData();
            // The casts expect String values; any other type throws ClassCastException, which the
            // catch below turns into a fail result.
            String resultFileUrl = (String) data.get("fileUrl");
            String resultFileName = resolveResultFileName(context, (String) data.get("fileName"));
            // Any Number type is accepted and widened to long, so Integer or Long from JSON both
            // work; a missing fileSize stays null.
            Long resultFileSize = data.get("fileSize") != null ?
                ((Number) data.get("fileSize")).longValue() : null;

            // 从 extra 中获取存储类型和页数
            String storageType = null;
            Integer totalPages = null;
            // extra is optional; when it or its keys are missing, storageType and totalPages stay
            // null in the result.
            if (data.containsKey("extra")) {
                Map<String, Object> extraData = (Map<String, Object>) data.get("extra");
                if (extraData != null) {
                    storageType = (String) extraData.get("storageType");
                    if (extraData.get("totalPages") != null) {
                        totalPages = ((Number) extraData.get("totalPages")).intValue();
                    }
                }
            }

            OfdProcessResult result = OfdProcessResult.ok(storageType, resultFileUrl, resultFileName,
                resultFileSize, totalPages);

            log.info("[OFD转换] 转换完成: sourceFile={}, resultFileUrl={}, resultFileName={}, fileSize={}, pages={}, storageType={}",
                context.getSourceFileName(), resultFileUrl, resultFileName, resultFileSize, totalPages, storageType);

            return result;

        } catch (Exception e) {
            log.error("[OFD转换] 转换异常: sourceFile={}, sourceFormat={}",
                context.getSourceFileName(), context.getSourceFormat(), e);
            // e.getMessage() can be null, giving a message ending in "null".
            return OfdProcessResult.fail("OFD转换异常: " + e.getMessage());
        }
    }

    /**
     * 记录转换请求参数详情
     */
    private void logConvertParams(Map<String, Object> convertParams, CollectContext context) {
        // Only logs; it reads the request shape produced by buildConvertParams and changes
        // nothing.
        log.info("[OFD转换] ====== 转换请求参数详情 ======");

        // 根级别参数
        log.info("[OFD转换] [顶层参数] sourceFormat={}, targetFormat={}",
            convertParams.get("sourceFormat"), convertParams.get("targetFormat"));

        // 嵌套的 params 参数
        Object paramsObj = convertParams.get("params");
        // When params is absent or not a Map, the transfer, OCR and metadata sections are skipped
        // and only context details are logged.
        if (paramsObj instanceof Map<?,?> params) {
            // 文件传输方式
            if (params.containsKey("sourceFileBase64")) {
                // Logs the length and at most the first 50 characters rather than the whole Base64
                // payload.
                String base64 = (String) params.get("sourceFileBase64");
                log.info("[OFD转换] [文件传输] 传输方式=Base64, sourceFileName={}, base64Length={}, base64Preview={}",
                    params.get("sourceFileName"),
                    base64 != null ? base64.length() : 0,
                    base64 != null && base64.length() > 50 ? base64.substring(0, 50) + "..." : base64);
            } else if (params.containsKey("sourceFileUrl")) {
                log.info("[OFD转换] [文件传输] 传输方式=URL/key, sourceFileUrl={}", params.get("sourceFileUrl"));
            } else if (params.containsKey("sourceFileUrls")) {
                Object urls = params.get("sourceFileUrls");
                // The tempKey path for images puts a single-element list here, so the count is 1
                // in that case.
                int count = urls instanceof Collection ? ((Collection<?>) urls).size() : 0;
                log.info("[OFD转换] [文件传输] 传输方式=多文件数组, sourceFileUrlsCount={}, sourceFileUrls={}", count, urls);
            } else {
                log.warn("[OFD转换] [文件传输] 无源文件传输参数!");
            }

            // OCR选项
            if (params.containsKey("options")) {
                // buildConvertParams only adds options when OCR is enabled, so this branch always
                // shows enableOcr=true.
                Map<String, Object> options = (Map<String, Object>) params.get("options");
                log.info("[OFD转换] [OCR选项] enableOcr={}", options.get("enableOcr"));
            } else {
                log.info("[OFD转换] [OCR选项] 未启用OCR");
            }

            // 元数据
            if (params.containsKey("metas")) {
                Map<String, String> metadata = (Map<String, String>) params.get("metas");
                // Lists every metadata entry, one log line each.
                log.info("[OFD转换] [元数据] metadataCount={}", metadata.size());
                for (Map.Entry<String, String> entry : metadata.entrySet()) {
                    log.info("[OFD转换] [元数据]   {} = {}", entry.getKey(), entry.getValue());
                }
            } else {
                log.info("[OFD转换] [元数据] 无元数据");
            }
        }

        // 采集上下文信息
        log.info("[OFD转换] [上下文信息] collectMode={}, processType={}, taskId={}, mainTaskId={}, businessLineId={}, templateId={}, directoryId={}, orgId={}",
            context.getCollectMode(), context.getProcessType(), context.getTaskId(), context.getMainTaskId(),
            context.getBusinessLineId(), context.getTemplateId(), context.getDirectoryId(), context.getOrgId());

        // 业务数据
        if (context.getBusinessData() != null && !context.getBusinessData().isEmpty()) {
            log.info("[OFD转换] [业务数据] businessDataFieldCount={}", context.getBusinessData().size());
            for (Map.Entry<String, Object> entry : context.getBusinessData().entrySet()) {
                String value = entry.getValue() != null ? entry.getValue().toString() : "null";
                // 截断过长的值
                if (value.length() > 200) {
                    value = value.substring(0, 200) + "...(truncated)";
                }
                log.info("[OFD转换] [业务数据]   {} = {}", entry.getKey(), value);
            }
        } else {
            log.info("[OFD转换] [业务数据] 无业务数据");
        }

        log.info("[OFD转换] ====== 转换请求参数详情结束 ======");
    }

    /**
     * 构造转换请求参数
     *
     * 支持三种传输方式：
     * - sourceTempPath: 从临时目录获取的 tempKey
     * - sourceFileBase64: 原始上传文件，通过 Base64 传输
     * - sourceFilePath: 已存储的文件路径，通过 URL 传输
     */
    private Map<String, Object> buildConvertParams(CollectContext context) {
        // Top-level fields; the file source, options and metadata go in the nested params map.
        Map<String, Object> request = new HashMap<>();
        request.put("sourceFormat", context.getSourceFormat());
        request.put("targetFormat", "OFD");

        Map<String, Object> params = new HashMap<>();

        // 文件传输：优先使用 sourceTempPath（临时目录 tempKey），然后 sourceFileBase64，最后 sourceFilePath
        if (context.hasSourceTempPath()) {
            // 优先：从临时目录获取的文件，图片用 sourceFileUrls，其它用 sourceFileUrl 传入 tempKey
            boolean image = FileTypeUtil.isImageFormat(context.getSourceFormat());
            // Image formats send the tempKey as a one-item sourceFileUrls list; other formats send
            // it as sourceFileUrl.
            if (image) {
                params.put("sourceFileUrls", Collections.singletonList(context.getSourceTempPath()));
            } else {
                params.put("sourceFileUrl", context.getSourceTempPath());
            }
            // The file name is sent with the tempKey and Base64 modes but not with the stored path
            // mode.
            params.put("sourceFileName", context.getSourceFileName());
            log.info("[OFD转换] 使用tempKey传输源文件: sourceTempPath={}, sourceFileName={}, image={}",
                    context.getSourceTempPath(), context.getSourceFileName(), image);
        } else if (context.hasSourceFileBase64()) {
            // 使用原始上传的Base64数据传输
            params.put("sourceFileBase64", context.getSourceFileBase64());
            params.put("sourceFileName", context.getSourceFileName());
            // Logs only the Base64 length, not the content.
            log.info("[OFD转换] 使用Base64传输源文件: sourceFile={}, base64Length={}",
                    context.getSourceFileName(), context.getSourceFileBase64().length());
        } else if (context.hasSourceFilePath()) {
            // 已存储的文件路径
            params.put("sourceFileUrl", context.getSourceFilePath());
            log.info("[OFD转换] 使用URL传输源文件: sourceFileUrl={}", context.getSourceFilePath());
        } else {
            // 无可用源文件
            log.warn("[OFD转换] 无可用源文件传输方式: sourceFile={}", context.getSourceFileName());
        }

        // Boolean.TRUE.equals treats a null enableOcr as disabled.
        if (Boolean.TRUE.equals(context.getEnableOcr())) {
            Map<String, Object> options = new HashMap<>();
            options.put("enableOcr", true);
            params.put("options", options);
            log.info("[OFD转换] 已启用OCR选项");
        }

        // params is attached by reference, so metas added later still appear in the request; if
        // params is empty at this point (no transfer mode and no OCR) it is not attached and the
        // later metas are not sent.
        if (!params.isEmpty()) {
            request.put("params", params);
        }

        // Only the context is passed; the remaining builder arguments are null.
        DocumentDTO documentDTO = sourceDataDTOBuilder.build(context,null, null, null, null, null);
        Map<String,String> metadataAll = new HashMap<>();

        // 1、按配置域查询元数据
        // 1.1、查询标准元数据
        Result<List<ConfigVO>> metadataStandardResult = authFeignClient.getConfigListByDomain("metadata-standard");
        // A failed lookup skips that domain. Domains run in order standard, business, business
        // line, so a label defined in more than one takes the value from the last; context fields
        // and report metadata below can overwrite it again.
        if (metadataStandardResult.isSuccess()) {
            metadataStandardResult.getData().forEach(config -> {
                String configValue = config.getConfigValue();
                if (StringUtils.hasLength(configValue)) {
                    // configValue is JSON whose label field becomes the metadata key, while the
                    // config key selects the value from the DocumentDTO; entries with empty
                    // configValue are skipped.
                    JSONObject jsonObject = JSONUtil.parseObj(configValue);
                    metadataAll.put(jsonObject.getStr("label"), documentDTO.getMetaDataByKey(config.getConfigKey()));
                }
            });
            // The count is the number of configs returned, including skipped ones, so it can
            // exceed the entries actually added.
            log.info("[OFD转换] 加载标准元数据: count={}", metadataStandardResult.getData().size());
        }

        // 1.2、查询业务元数据
        Result<List<ConfigVO>> metadataBusinessResult = authFeignClient.getConfigListByDomain("metadata-business");
        if (metadataBusinessResult.isSuccess()) {
            metadataBusinessResult.getData().forEach(config -> {
                String configValue = config.getConfigValue();
                if (StringUtils.hasLength(configValue)) {
                    JSONObject jsonObject = JSONUtil.parseObj(configValue);
                    metadataAll.put(jsonObject.getStr("label"), documentDTO.getMetaDataByKey(config.getConfigKey()));
                }
            });
            log.info("[OFD转换] 加载业务元数据: count={}", metadataBusinessResult.getData().size());
        }

        // 1.3、查询业务线元数据
        Result<List<ConfigVO>> metadataLineResult = authFeignClient.getConfigListByDomain("metadata-" + context.getBusinessLineId());
        // The domain name is built from the business line id, e.g. id 12 queries "metadata-12".
        if (metadataLineResult.isSuccess()) {
            metadataLineResult.getData().forEach(config -> {
                String configValue = config.getConfigValue();
                if (StringUtils.hasLength(configValue)) {
                    JSONObject jsonObject = JSONUtil.parseObj(configValue);
                    metadataAll.put(jsonObject.getStr("label"), documentDTO.getMetaDataByKey(config.getConfigKey()));
                }
            });
            log.info("[OFD转换] 加载业务线元数据: count={}", metadataLineResult.getData().size());
        }

        // 2、采集上下文元数据（分类/报送/报表）
        putMetaIfPresent(metadataAll, "categoryCode", context.getCategoryCode());
        putMetaIfPresent(metadataAll, "categoryName", context.getCategoryName());
        putMetaIfPresent(metadataAll, "businessLineCode", context.getBusinessLineCode());
        putMetaIfPresent(metadataAll, "businessLineName", context.getBusinessLineName());
        putMetaIfPresent(metadataAll, "reportId", context.getReportId());
        // The report date is read from businessData.reportInfo; null or blank context values are
        // skipped so they never overwrite config-derived entries with the same key.
        putMetaIfPresent(metadataAll, "reportDate", resolveReportDate(context));

        // 3、报送信息扩展元数据
        if (context.getReportMetadata() != null) {
            // Entries with a null key or value are dropped, values are stringified, and because
            // this runs last these entries override any earlier key of the same name.
            context.getReportMetadata().forEach((k, v) -> {
                if (k != null && v != null) {
                    metadataAll.put(k, String.valueOf(v));
                }
            });
        }

        params.put("metas", metadataAll);
        log.info("[OFD转换] 元数据组装完成: totalMetadataCount={}", metadataAll.size());

        return request;
    }

    private void putMetaIfPresent(Map<String, String> metas, String key, String value) {
        // isBlank also rejects whitespace-only strings, not just empty ones.
        if (value != null && !value.isBlank()) {
            metas.put(key, value);
        }
    }

    private String resolveResultFileName(CollectContext context, String fallback) {
        // The report name wins over the source file name; if both are empty, the server-supplied
        // name is used.
        String base = StringUtils.hasLength(context.getReportName()) ? context.getReportName() : context.getSourceFileName();
        if (!StringUtils.hasLength(base)) {
            return fallback;
        }
        // Strips any directory part, accepting either slash style.
        int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
        if (slash >= 0) {
            base = base.substring(slash + 1);
        }
        int dot = base.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole; e.g. "a/b/report.v1.pdf" becomes "report.v1" and
        // finally "report.v1.ofd".
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        // Each run of characters unsafe in file names or of whitespace becomes one underscore,
        // e.g. "Q1 report: final" becomes "Q1_report_final".
        base = base.replaceAll("[\\\\/:*?\"<>|\\s]+", "_").trim();
        // A name that ends up empty falls back to the server-supplied name.
        if (!StringUtils.hasLength(base)) {
            return fallback;
        }
        return base + ".ofd";
    }

    private String resolveReportDate(CollectContext context) {
        try {
            // Returns null when businessData or reportInfo is missing, when reportInfo is not a
            // Map, or on any exception, so the metadata step just skips reportDate.
            if (context.getBusinessData() == null) return null;
            Object reportInfo = context.getBusinessData().get("reportInfo");
            if (!(reportInfo instanceof Map<?, ?>)) return null;
            Object v = ((Map<?, ?>) reportInfo).get("reportDate");
            return v != null ? String.valueOf(v) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
