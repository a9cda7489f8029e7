/*
 * Attaches a structured-data payload, usually template XML, to a finished OFD document and stores
 * the result as a new version. resolveTemplateXml and buildAttachName produce the bytes and the
 * file name that attachStoredOfd (OFD already in storage) or attachOfdBytes (OFD held in memory)
 * then take. Both attach methods run the same precheck. When localFirst is set they merge locally
 * and upload through uploadMerged; an exception there either falls through to the remote
 * ADD_ATTACHMENT call or goes to handleFailure. Injected flags decide skipping, the size limit,
 * deletion of the old version and whether a failure throws or yields null.
 */
package com.weldanex.task.ofdattach;

import com.weldanex.api.client.ProcessFeignClient;
import com.weldanex.common.result.Result;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.convert.service.ITemplateService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 结构化数据(模板XML)挂载到成稿OFD的服务.
 *
 * <p>附件挂载只作用于成稿为OFD的流程(由 outputFormat 判定).
 *
 * 设计要点:
 *   1. 特性开关 ofd.attach.enabled=false 时整体跳过.
 *   2. 成稿非OFD时整体跳过.
 *   3. 挂载失败 fail-fast=false 时仅记录日志并返回 null.
 *   4. 产物超出 maxBytes 直接跳过.
 *
 * 本地挂载:
 *   local-first=true 时主路径走 {@link OfdLocalAttachmentService#mount} 本地挂载,
 *   通过 {@link StorageService#upload} 上传新版本, 再按 deleteSource 删除旧版本.
 *   本地挂载异常且 fallback-remote=true 时回退到 ADD_ATTACHMENT 远程调用.
 */
@Slf4j
@Component
@RequiredArgsConstructor
@FieldDefaults(level = lombok.AccessLevel.PRIVATE, makeFinal = true)
public class StructuredDataAttachmentService {

    /**
     * Sent as the abilityCode value in every request built by callAddAttachment.
     */
    public static final String ABILITY_ADD_ATTACHMENT = "ADD_ATTACHMENT";

    /** process 远程调用的 Feign 客户端. */
    ProcessFeignClient processFeignClient;

    /** 存储层服务. */
    StorageService storageService;

    /** 业务线服务(仅用于附件命名). */
    IBusinessLineService businessLineService;

    /** 模板服务(仅用于附件命名). */
    ITemplateService templateService;

    /** 本地挂载服务: local-first=true 时使用. */
    OfdLocalAttachmentService localAttachmentService;

    /** 特性开关(默认开启). */
    @Value("${ofd.attach.enabled:true}")
    @NonFinal
    boolean enabled;

    /** 单个结构化产物最大字节数(默认5MB). */
    @Value("${ofd.attach.max-bytes:5242880}")
    @NonFinal
    long maxBytes;

    /** 挂载失败是否中断(默认false=仅记录日志, 不阻断原结果). */
    @Value("${ofd.attach.fail-fast:false}")
    @NonFinal
    boolean failFast;

    /** 挂载成功后是否删除原OFD(默认true). */
    @Value("${ofd.attach.delete-source:true}")
    @NonFinal
    boolean deleteSource;

    /**
     * 主路径切换开关(默认true). true = 走 {@link OfdLocalAttachmentService#mount}
     * 本地挂载; false = 直接走 ADD_ATTACHMENT 远程调用.
     */
    @Value("${ofd.attach.local-first:true}")
    @NonFinal
    boolean localFirst;

    /**
     * 本地挂载失败是否回退远程链路(默认true).
     * true = 本地挂载抛异常时调用 {@link #callAddAttachment} 兜底;
     * false = 异常直接按 fail-fast 语义处理.
     */
    @Value("${ofd.attach.fallback-remote:true}")
    @NonFinal
    boolean fallbackRemote;

    /**
     * 取可挂载的XML字节(优先 generatedXmlData).
     *
     * <p>generatedXmlData 为空时, 回退使用上传的 {@code sourceFileBase64},
     * 仅当其解码后内容以 '<' 起始(即XML)时才返回.
     *
     * <p>{@link #precheck} 仍会按 maxBytes / outputFormat 前置判定, 此处仅负责"取字节".
     */
    public byte[] resolveTemplateXml(CollectContext context) {
        // A null result means nothing to attach; if it is passed on to an attach method, precheck
        // rejects it as an empty payload.
        if (context == null) {
            return null;
        }
        // A non-empty generatedXmlData always wins and is encoded as UTF-8. An empty string falls
        // through to the Base64 fallback below.
        if (context.getGeneratedXmlData() != null && !context.getGeneratedXmlData().isEmpty()) {
            return context.getGeneratedXmlData().getBytes(StandardCharsets.UTF_8);
        }
        // 回退: 仅当 sourceFileBase64 确为XML(以 '<' 起始)时才当模板附件挂载,
        // 避免把非XML源误当结构化附件.
        if (context.hasSourceFileBase64()) {
            try {
                // Any data-URL prefix ending in ";base64," is removed first, because the standard
                // Base64 decoder throws on those characters.
                String b64 = stripDataUrl(context.getSourceFileBase64());
                byte[] raw = Base64.getDecoder().decode(b64);
                // Decoding an empty Base64 string yields zero bytes, which is treated as no
                // attachment.
                if (raw.length <= 0) {
                    return null;
                }
                // Only the first 200 bytes are decoded for the check. trim() lets content such as
                // "  <root/>" pass, but a leading byte-order mark is not whitespace to trim(), so
                // such content is rejected.
                int headLen = Math.min(raw.length, 200);
                String head = new String(raw, 0, headLen, java.nio.charset.StandardCharsets.UTF_8).trim();
                if (!head.startsWith("<")) {
                    return null;
                }
                log.info("[OFD附件] generatedXmlData为空，回退使用上传XML: taskId={}, size={}bytes",
                        context.getTaskId(), raw.length);
                // The full decoded bytes are returned, not the trimmed head string.
                return raw;
            } catch (Exception e) {
                // 非合法Base64 → 无附件可挂, 不影响主流程
                log.warn("[OFD附件] sourceFileBase64回退解码失败，跳过附件: taskId={}",
                        context.getTaskId(), e);
                // The decoder's IllegalArgumentException for bad input lands here. Null is
                // returned, so the main flow continues without an attachment.
                return null;
            }
        }
        return null;
    }

    /**
     * 附件命名: {父名}_结构化数据.{ext}.
     *   父名优先级: 业务线名 > 模板名 > "report".
     */
    public String buildAttachName(Long businessLineId, Long templateId, String ext) {
        // Example: a business line named "Sales/East" gives "Sales_East_结构化数据.xml" for ext ".XML".
        // With no business line or template name, the result is "report_结构化数据.xml".
        String base = null;
        if (businessLineId != null) {
            try {
                BusinessLineEntity line = businessLineService.getById(businessLineId);
                if (line != null) {
                    base = line.getName();
                }
            } catch (Exception e) {
                log.warn("[OFD附件] 业务线名称解析失败，回退模板名: businessLineId={}",
                        businessLineId, e);
            }
        }
        // A blank business-line name, or a lookup failure, also moves on to the template name.
        if (base == null || base.isBlank()) {
            if (templateId != null) {
                try {
                    TemplateEntity template = templateService.getById(templateId);
                    if (template != null) {
                        base = template.getName();
                    }
                } catch (Exception e) {
                    log.warn("[OFD附件] 模板名称解析失败: templateId={}", templateId, e);
                }
            }
        }
        if (base == null || base.isBlank()) {
            base = "report";
        }
        // Dots are stripped and the extension is lower-cased, so ".XML" and "xml" both become
        // "xml"; a null ext becomes "dat".
        String extension = ext == null ? "dat" : ext.toLowerCase().replace(".", "");
        return sanitizeFileName(base) + "_结构化数据." + extension;
    }

    /**
     * 把结构化产物挂载到已存入存储层的OFD.
     *
     * <p>{@code local-first=true} 时走本地挂载 {@link OfdLocalAttachmentService#mount},
     *   成功后通过 {@link StorageService#upload} 上传新版本, 并删除旧版本.
     *
     *   {@code local-first=false} 或本地挂载抛异常且 {@code fallback-remote=true}:
     *   走远程 ADD_ATTACHMENT 调用.
     *
     * <p>副作用: 成功且 deleteSource=true 后删除原OFD; 新版本路径通过
     *   {@link AttachResult#getStoragePath()} 返回.
     *
     * @param storagePath    成稿在存储层的路径
     * @param sourceFileName 原文件名
     * @param attachName     结构化附件文件名
     * @param attachBytes    结构化产物字节
     * @param outputFormat   成稿格式(非ofd跳过)
     */
    public AttachResult attachStoredOfd(String storagePath, String sourceFileName, String attachName,
            byte[] attachBytes, String outputFormat) {
        // precheck runs before storagePath is checked, so a disabled or non-OFD call returns null
        // without touching storage.
        if (!precheck(attachName, attachBytes, outputFormat)) {
            return null;
        }
        if (storagePath == null || storagePath.isBlank()) {
            log.warn("[OFD附件] storagePath为空，跳过附件: attachName={}", attachName);
            return null;
        }
        if (localFirst) {
            try {
                // An exception from any of download, mount or upload triggers the fallback,
                // including a failure during the upload itself.
                byte[] sourceOfd = downloadSourceOfd(storagePath);
                byte[] merged = localAttachmentService.mount(sourceOfd, attachName, attachBytes);
                return uploadMerged(sourceFileName, attachName, merged, storagePath);
            } catch (Exception e) {
                // Without fallback, handleFailure either throws (fail-fast) or returns null.
                if (!fallbackRemote) {
                    return handleFailure(attachName,
                            "本地挂载失败(未回退远端): " + e.getMessage(), e);
                }
                log.warn("[OFD附件] 本地挂载失败，回退远端: attachName={}, 原因={}",
                        attachName, e.getMessage());
                // 落到下方远程分支
            }
        }
        // 远程路径: ADD_ATTACHMENT(local-first=false 或本地失败回退)
        Map<String, Object> params = baseParams(sourceFileName, attachName, attachBytes);
        // The remote side is given the storage path rather than the OFD bytes, so it reads the
        // source itself.
        params.put("sourceFileId", storagePath);
        AttachResult result = callAddAttachment(params, attachName);
        // Deletion happens only when the remote returned a different path, since the same path
        // means the new version overwrote the old one. callAddAttachment only builds an applied
        // result with a non-blank path, so the equals call has a value to work on.
        if (result != null && result.isApplied() && deleteSource
                && !result.getStoragePath().equals(storagePath)) {
            try {
                storageService.delete(storagePath);
                log.info("[OFD附件] 原版本已覆盖删除: old={}, new={}", storagePath, result.getStoragePath());
            } catch (Exception e) {
                log.warn("[OFD附件] 原版本删除失败（新版本可用，不影响主流程）: old={}", storagePath, e);
            }
        }
        return result;
    }

    /**
     * 把结构化产物挂载到内存中的OFD字节, 优先走本地挂载 {@link OfdLocalAttachmentService#mount};
     * 失败时按 fallback-remote 回退远程 ADD_ATTACHMENT(base64编码上送).
     *
     * <p>local-first=false 时直接走 ADD_ATTACHMENT 远程调用.
     */
    public AttachResult attachOfdBytes(byte[] ofdBytes, String sourceFileName, String attachName,
            byte[] attachBytes, String outputFormat) {
        if (!precheck(attachName, attachBytes, outputFormat)) {
            return null;
        }
        // Unlike the stored path, there is nothing to download here, so empty input is rejected up
        // front.
        if (ofdBytes == null || ofdBytes.length == 0) {
            log.warn("[OFD附件] OFD字节为空，跳过附件: attachName={}", attachName);
            return null;
        }
        if (localFirst) {
            try {
                byte[] merged = localAttachmentService.mount(ofdBytes, attachName, attachBytes);
                // A null old path makes uploadMerged skip deletion, because this OFD never had a
                // storage entry owned by this call.
                return uploadMerged(sourceFileName, attachName, merged, null);
            } catch (Exception e) {
                if (!fallbackRemote) {
                    return handleFailure(attachName,
                            "本地挂载失败(未回退远端): " + e.getMessage(), e);
                }
                log.warn("[OFD附件] 本地挂载失败，回退远端: attachName={}, 原因={}",
                        attachName, e.getMessage());
            }
        }
        // 远程路径: ADD_ATTACHMENT
        Map<String, Object> params = baseParams(sourceFileName, attachName, attachBytes);
        // The whole source OFD is Base64-encoded into the request. No deletion follows on this
        // path, because there is no stored source.
        params.put("sourceFileBase64", Base64.getEncoder().encodeToString(ofdBytes));
        return callAddAttachment(params, attachName);
    }

    /** 从存储层下载源OFD的字节(local-first 路径入口). */
    private byte[] downloadSourceOfd(String storagePath) throws Exception {
        // 先用三参数下载, 失败时回退两参数下载.
        try {
            // Any exception from the three-argument download, including one from readAllBytes,
            // retries with the two-argument form. A second failure propagates to the caller's
            // local-path catch.
            try (InputStream in = storageService.download(storagePath, null, true)) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            try (InputStream in = storageService.download(storagePath, null)) {
                return in.readAllBytes();
            }
        }
    }

    /**
     * 把已挂载附件的OFD字节上传到存储层(走 {@link StorageService#upload}),并
     * 按 deleteSource 删除 oldStoragePath. 返回 AttachResult(applied=true).
     *
     * @param oldStoragePath 旧版本存储路径;无旧版本时传 null,此处跳过删除.
     */
    private AttachResult uploadMerged(String sourceFileName, String attachName,
            byte[] merged, String oldStoragePath) {
        // docId 用原文件名, 缺省为 source.ofd.
        String docId = (sourceFileName != null && !sourceFileName.isBlank())
                ? sourceFileName : "source.ofd";
        // The path returned by upload becomes the new storagePath; docId uses the source file
        // name, or "source.ofd" when it is blank.
        StorageUploadResult upload = storageService.upload(
                docId, new ByteArrayInputStream(merged), false, false);
        // mergedBytes is filled only here, so results from the remote path carry null for it.
        AttachResult result = AttachResult.builder()
                .applied(true)
                .storageType(upload.getStorageType())
                .storagePath(upload.getStoragePath())
                .fileSize(upload.getFileSize())
                .sm4KeyHex(upload.getSm4KeyHex())
                .sm3Hash(upload.getSm3Hash())
                .attachName(attachName)
                .mergedBytes(merged)
                .build();
        log.info("[OFD附件-本地] 上传新版本成功: attachName={}, storagePath={}, fileSize={}",
                attachName, upload.getStoragePath(), upload.getFileSize());
        // 删除旧版本(oldStoragePath 为 null 时跳过).
        if (oldStoragePath != null && !oldStoragePath.isBlank() && deleteSource
                && !upload.getStoragePath().equals(oldStoragePath)) {
            // A failed delete is only logged; the already-built result for the new version is
            // still returned.
            try {
                storageService.delete(oldStoragePath);
                log.info("[OFD附件-本地] 原版本已覆盖删除: old={}, new={}",
                        oldStoragePath, upload.getStoragePath());
            } catch (Exception e) {
                log.warn("[OFD附件-本地] 原版本删除失败（新版本可用，不影响主流程）: old={}",
                        oldStoragePath, e);
            }
        }
        return result;
    }

    /** 公共前置判定(enabled/成稿类型/产物存在性/大小). */
    private boolean precheck(String attachName, byte[] attachBytes, String outputFormat) {
        // A disabled feature skips without any log line.
        if (!enabled) {
            return false;
        }
        // A null outputFormat is treated as OFD, and " OFD " passes because of trim and
        // ignore-case; only an explicit other value such as "pdf" skips.
        if (outputFormat != null && !"ofd".equalsIgnoreCase(outputFormat.trim())) {
            log.info("[OFD附件] 非OFD输出，跳过: attachName={}, outputFormat={}",
                    attachName, outputFormat);
            return false;
        }
        if (attachBytes == null || attachBytes.length == 0) {
            log.info("[OFD附件] 无结构化产物，跳过: attachName={}", attachName);
            return false;
        }
        // With the default 5242880, a payload of exactly 5242880 bytes is accepted and 5242881
        // bytes is skipped.
        if (attachBytes.length > maxBytes) {
            log.warn("[OFD附件] 产物超限跳过: attachName={}, size={}bytes, max={}bytes",
                    attachName, attachBytes.length, maxBytes);
            return false;
        }
        return true;
    }

    /** ADD_ATTACHMENT 能力的基础上送参数. */
    private Map<String, Object> baseParams(String sourceFileName, String attachName, byte[] attachBytes) {
        String ext = "dat";
        // attachName must be non-null here, since precheck does not check it. "x_结构化数据.xml" yields
        // "xml"; "name." or ".xml" (dot at index 0) keep "dat".
        int dot = attachName.lastIndexOf('.');
        if (dot > 0 && dot < attachName.length() - 1) {
            ext = attachName.substring(dot + 1).toLowerCase();
        }
        Map<String, Object> file = new HashMap<>();
        file.put("fileName", attachName);
        file.put("fileBase64", Base64.getEncoder().encodeToString(attachBytes));
        file.put("format", ext);

        List<Map<String, Object>> files = new ArrayList<>();
        files.add(file);

        Map<String, Object> params = new HashMap<>();
        // Only null is replaced by "source.ofd" here; a blank name is sent as is, whereas
        // uploadMerged also replaces blank names.
        params.put("sourceFileName", sourceFileName != null ? sourceFileName : "source.ofd");
        params.put("outputFileName", sourceFileName != null ? sourceFileName : "source.ofd");
        params.put("files", files);
        return params;
    }

    /**
     * Wraps params under abilityCode, sends them through the Feign client and maps the response
     * data to an AttachResult. Success needs a success flag, non-null data and a non-blank
     * resultFileUrl; fileSize accepts any Number. Cast and call exceptions reach the catch. In
     * fail-fast mode, the exception thrown by the inner handleFailure calls is itself caught there
     * and rethrown wrapped a second time.
     */
    private AttachResult callAddAttachment(Map<String, Object> params, String attachName) {
        Map<String, Object> request = new HashMap<>();
        request.put("abilityCode", ABILITY_ADD_ATTACHMENT);
        request.put("params", params);
        try {
            Result<Map<String, Object>> response = processFeignClient.executeProcess(request);
            if (response != null && response.isSuccess() && response.getData() != null) {
                Map<String, Object> data = response.getData();
                String newPath = (String) data.get("resultFileUrl");
                if (newPath == null || newPath.isBlank()) {
                    return handleFailure(attachName,
                            "process未返回resultFileUrl", null);
                }
                Long fileSize = data.get("fileSize") != null
                        ? ((Number) data.get("fileSize")).longValue() : null;
                AttachResult result = AttachResult.builder()
                        .applied(true)
                        .storageType((String) data.get("storageType"))
                        .storagePath(newPath)
                        .fileSize(fileSize)
                        .sm4KeyHex((String) data.get("sm4KeyHex"))
                        .sm3Hash((String) data.get("sm3Hash"))
                        .attachName(attachName)
                        .build();
                log.info("[OFD附件] 挂载成功: attachName={}, storagePath={}, fileSize={}",
                        attachName, newPath, fileSize);
                return result;
            }
            return handleFailure(attachName,
                    response != null ? response.getMsg() : "process返回为空", null);
        } catch (Exception e) {
            return handleFailure(attachName, e.getMessage(), e);
        }
    }

    /**
     * The only reader of failFast. Returning null lets callers keep the original, unattached
     * result.
     */
    private AttachResult handleFailure(String attachName, String reason, Throwable e) {
        if (failFast) {
            throw new RuntimeException("结构化附件挂载失败(fail-fast): " + attachName
                    + ", 原因: " + reason, e);
        }
        if (e != null) {
            log.warn("[OFD附件] 挂载失败，已跳过走原结果: attachName={}, 原因={}", attachName, reason, e);
        } else {
            log.warn("[OFD附件] 挂载失败，已跳过走原结果: attachName={}, 原因={}", attachName, reason);
        }
        return null;
    }

    /**
     * Replaces path separators, the characters <>:*?"| and CR, LF and tab with underscores, then
     * caps the result at 60 characters. For example, "A:B*C" becomes "A_B_C".
     */
    private static String sanitizeFileName(String raw) {
        String s = raw.trim().replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
        if (s.isBlank()) {
            return "report";
        }
        if (s.length() > 60) {
            s = s.substring(0, 60);
        }
        return s;
    }

    /**
     * Strips only when the text starts with "data:" (any case) and contains ";base64,"; otherwise
     * the trimmed input is returned. Null passes through unchanged.
     */
    private static String stripDataUrl(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        int idx = s.indexOf(";base64,");
        if (s.regionMatches(true, 0, "data:", 0, 5) && idx > 0) {
            return s.substring(idx + ";base64,".length());
        }
        return s;
    }

    /**
     * 附件挂载结果.
     */
    @Data
    @Builder
    public static class AttachResult {
        /**
         * Both builders in this class set applied to true. Failures are reported as a null result,
         * never as applied=false.
         */
        private boolean applied;
        private String storageType;
        private String storagePath;
        private Long fileSize;
        /**
         * sm4KeyHex and sm3Hash are copied unchanged from the upload result or the remote response
         * data.
         */
        private String sm4KeyHex;
        private String sm3Hash;
        private String attachName;
        /**
         * 挂载完成后的 OFD 字节(仅本地挂载路径有值).
         */
        private byte[] mergedBytes;
    }
}
