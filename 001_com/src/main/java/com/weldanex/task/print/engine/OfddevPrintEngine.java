/*
 * Spring component for the SC_OFDDev engine: it turns a template, a business line id and request
 * data into a rendered file plus a stored copy. print resolves the field binding, validates the
 * template and the data, builds the JSON data through the schema parser, and renders it with a
 * context carrying an ASCII document id. It then tries to attach that JSON to the rendered file;
 * if the attachment is applied, the result comes from the attachment result, otherwise the raw
 * render bytes are uploaded through StorageService. Every failure path, including exceptions, ends
 * in OfdPrintResult.fail instead of a thrown exception.
 */
package com.weldanex.task.print.engine;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.model.TemplateTreeConverter;
import com.weldanex.task.convert.model.TemplateTreeNode;
import com.weldanex.task.convert.ofddev.dto.OfddevRenderContext;
import com.weldanex.task.convert.ofddev.dto.OfddevRenderResult;
import com.weldanex.task.convert.ofddev.renderer.OfddevRenderer;
import com.weldanex.task.convert.ofddev.schema.OfddevSchemaParser;
import com.weldanex.task.convert.ofddev.service.OfddevTemplateService;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.convert.util.BusinessLineBindUtil;
import com.weldanex.task.ofdattach.StructuredDataAttachmentService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 结构化渲染引擎（SC_OFDDev）
 * <p>
 * 封装 OfddevRenderer，提供统一套打接口。
 * </p>
 * <p>
 * 核心流程：Schema (jsonSchema+bindSchema) → OfddevSchemaParser 构建 JSON → Renderer 渲染 → byte[]
 * </p>
 *
 * @see OfdPrintEngine
 * @see OfddevRenderer
 * @see OfddevSchemaParser
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OfddevPrintEngine implements OfdPrintEngine {

    /** 内部 SC_OFDDev 渲染器 */
    private final OfddevRenderer ofddevRenderer;

    /** Schema 解析器（构建 JSON 数据） */
    private final OfddevSchemaParser ofddevSchemaParser;

    /** 业务线 Service（解析业务线+模板的组合绑定） */
    private final IBusinessLineService businessLineService;

    /**
     * OFD 模板管理 Service：提供模板 Schema 结构树，作为无绑定时的默认绑定
     */
    private final OfddevTemplateService ofddevTemplateService;

    /** 统一存储 Service（附件未挂载时上传渲染结果） */
    private final StorageService storageService;

    /**
     * 结构化数据附件 Service：将构建的 JSON 数据作为附件挂载到渲染结果
     */
    private final StructuredDataAttachmentService attachmentService;

    @Override
    public Integer engineType() {
        // Code identifying this engine; every result this class returns carries it via
        // engineType().
        return TemplateEntity.ENGINE_TYPE_OFDDEV;
    }

    @Override
    public String engineName() {
        return "SC_OFDDev";
    }

    /**
     * {@inheritDoc}
     * <p>
     * 完整流程：
     * 1. 解析业务线绑定 → OfddevSchemaParser.buildJsonFromBinding() → 构建 JSON 数据<br>
     * 2. 构造 OfddevRenderContext → 调用 OfddevRenderer.render()<br>
     * 3. 挂载结构化数据附件；未挂载时上传到统一存储<br>
     * 4. 包装 OfdPrintResult（含存储路径/文件名/大小）
     * </p>
     */
    @Override
    public OfdPrintResult print(TemplateEntity template,
                                 Long busLineId,
                                 Map<String, Object> data,
                                 String fileName,
                                 boolean returnBase64) {
        // Any exception from the steps below is caught at the end and turned into a fail result
        // carrying the exception message.
        try {
            // 1. 基础校验
            if (template == null) {
                return OfdPrintResult.fail(engineType(), engineName(), "模板不存在");
            }

            // The binding is resolved right after the null check because both resolveBindJson and
            // the schema-tree fallback need template.getId().
            String bindSchema = resolveBindJson(busLineId, template);
            /*
             * 无有效绑定时，用模板 Schema 结构树（节点+子节点）作为默认绑定。
             */
            if (StrUtil.isBlank(bindSchema)) {
                // The schema tree is converted via TemplateTreeConverter.fromSchema; if that
                // yields null, bindSchema stays blank and the binding check below fails.
                TemplateTreeNode schemaTree = TemplateTreeConverter
                        .fromSchema(ofddevTemplateService.getSchemaTree(template.getId()));
                if (schemaTree != null) {
                    bindSchema = JSONUtil.toJsonStr(schemaTree);
                    log.info("[SC_OFDDev套打] 模板bindSchema为空，用Schema结构树作为绑定: templateId={}, length={}",
                            template.getId(), bindSchema.length());
                }
            }

            // 2. 业务参数校验
            if (StrUtil.isBlank(template.getOtPath())) {
                // Checks run in a fixed order (otPath, schemaJson, binding, data), so the first
                // missing item decides the error message.
                return OfdPrintResult.fail(engineType(), engineName(),
                        ".ot 模板文件路径为空: templateId=" + template.getId());
            }
            if (StrUtil.isBlank(template.getSchemaJson())) {
                return OfdPrintResult.fail(engineType(), engineName(),
                        "模板JSON Schema为空，请先上传Schema: templateId=" + template.getId());
            }
            if (StrUtil.isBlank(bindSchema)) {
                // 业务线无绑定，模板 bindSchema 与 Schema 结构树也都为空
                return OfdPrintResult.fail(engineType(), engineName(),
                        "模板字段绑定为空，请先完成字段绑定: templateId=" + template.getId());
            }
            // Data is checked after the template checks, so a template problem is reported first
            // even when data is also empty.
            if (data == null || data.isEmpty()) {
                return OfdPrintResult.fail(engineType(), engineName(), "请求数据不能为空");
            }

            // 确保 data.metaData 存在（缺失时以空 Map 兜底）
            if (!data.containsKey("metaData")) {
                // This writes into the caller's map; the key is added as an empty map only when
                // absent, so an existing metaData value, even null, is kept.
                data.put("metaData", Collections.emptyMap());
            }

            // 3. 构建 Schema JSON 数据（bindSchema → jsonSchema 替换值）
            String jsonData = ofddevSchemaParser.buildJsonFromBinding(
                    template.getSchemaJson(), bindSchema, data);
            // A null jsonData from the parser would throw here and end in the outer catch.
            log.debug("[SC_OFDDev套打] 构建JSON完成: templateId={}, jsonLength={}",
                    template.getId(), jsonData.length());

            // 4. 确定输出格式（默认 ofd）
            String outputFormat = StrUtil.isNotBlank(template.getOutputFormat())
                    ? template.getOutputFormat().toLowerCase() : "ofd";

            // 5. 构建渲染上下文
            // documentId 用 ASCII 安全值：fileName 去扩展名（截到最后一个 '.' 之前）后若为安全 ASCII 则直接使用，
            //   否则回退 templateName 经 sanitizeAscii + 时间戳
            String documentId = resolveDocumentId(fileName, template.getName());
            // outputFormat is the template's format in lower case, or "ofd" when blank; for
            // example "OFD" becomes "ofd".
            OfddevRenderContext context = OfddevRenderContext.builder()
                    .otPath(template.getOtPath())
                    .jsonData(jsonData)
                    .templateConfig(template.getTemplateConfig())
                    .outputFormat(outputFormat)
                    .documentId(documentId)
                    .build();

            // 6. 调用 SC_OFDDev 渲染
            log.info("[SC_OFDDev套打] 渲染开始: templateId={}, otPath={}, format={}",
                    template.getId(), template.getOtPath(), outputFormat);
            // The renderer receives the .ot path, the built JSON, the template config, the format
            // and the document id.
            OfddevRenderResult renderResult = ofddevRenderer.render(context);

            // Both a null result and an unsuccessful one fail; the message uses the renderer's
            // error text when a result exists.
            if (renderResult == null || !renderResult.isSuccess()) {
                String errMsg = renderResult != null
                        ? renderResult.getErrorMessage() : "渲染结果为空";
                log.error("[SC_OFDDev套打] 渲染失败: templateId={}, error={}",
                        template.getId(), errMsg);
                return OfdPrintResult.fail(engineType(), engineName(),
                        "SC_OFDDev 渲染失败: " + errMsg);
            }

            // 7. 挂载结构化数据附件；未挂载时回退到统一存储上传
            String finalFileName = documentId + "." + outputFormat.toLowerCase();
            // finalFileName, built just above, is documentId plus the format, e.g. "invoice_01"
            // and "ofd" give "invoice_01.ofd"; attachName is derived from the business line id,
            // the template id and "json".
            String attachName = attachmentService.buildAttachName(busLineId, template.getId(), "json");
            // The JSON data is passed as UTF-8 bytes alongside the rendered file bytes, the final
            // name, the attach name and the format.
            StructuredDataAttachmentService.AttachResult attachResult = attachmentService.attachOfdBytes(
                    renderResult.getFileBytes(),
                    finalFileName,
                    attachName,
                    jsonData.getBytes(StandardCharsets.UTF_8),
                    outputFormat);
            // Once the attachment is applied, storage path, type, size and the SM4/SM3 values all
            // come from the attachment result, and no separate upload happens.
            if (attachResult != null && attachResult.isApplied()) {
                log.info("[SC_OFDDev套打] 结构化附件已挂载: templateId={}, attachName={}, storagePath={}",
                        template.getId(), attachName, attachResult.getStoragePath());

                // Merged bytes are preferred; when they are null the plain render bytes are
                // returned.
                byte[] respBytes = attachResult.getMergedBytes() != null
                        ? attachResult.getMergedBytes() : renderResult.getFileBytes();
                String respBase64 = null;
                if (returnBase64) {
                    // Base64 is re-encoded from the merged bytes so it matches respBytes; without
                    // merged bytes the renderer's own Base64 is reused.
                    respBase64 = attachResult.getMergedBytes() != null
                            ? Base64.getEncoder().encodeToString(attachResult.getMergedBytes())
                            : renderResult.getFileBase64();
                }

                // fileSize here is the attachment result's size, not the renderer's.
                return OfdPrintResult.ok(
                        engineType(),
                        engineName(),
                        respBytes,
                        respBase64,
                        attachResult.getStoragePath(),
                        attachResult.getStorageType(),
                        finalFileName,
                        attachResult.getFileSize(),
                        outputFormat,
                        attachResult.getSm4KeyHex(),
                        attachResult.getSm3Hash());
            }

            // ===== 附件未挂载：走 StorageService 上传 =====
            StorageUploadResult uploadResult;
            // Upload errors are returned with their own message instead of reaching the outer
            // catch.
            try {
                // The render bytes are uploaded unchanged under finalFileName.
                uploadResult = storageService.upload(
                        finalFileName,
                        new ByteArrayInputStream(renderResult.getFileBytes()));
            } catch (Exception e) {
                log.error("[SC_OFDDev套打] 统一存储上传失败: templateId={}, documentId={}",
                        template.getId(), documentId, e);
                return OfdPrintResult.fail(engineType(), engineName(),
                        "SC_OFDDev 统一存储上传失败: " + e.getMessage());
            }

            log.info("[SC_OFDDev套打] 渲染完成: templateId={}, fileName={}, size={}bytes, storageType={}, storagePath={}",
                    template.getId(), finalFileName, renderResult.getFileSize(),
                    uploadResult.getStorageType(), uploadResult.getStoragePath());

            // In this branch size and Base64 come from the render result, while storage path, type
            // and hashes come from the upload.
            return OfdPrintResult.ok(
                    engineType(),
                    engineName(),
                    renderResult.getFileBytes(),
                    returnBase64 ? renderResult.getFileBase64() : null,
                    uploadResult.getStoragePath(),
                    uploadResult.getStorageType(),
                    finalFileName,
                    renderResult.getFileSize(),
                    outputFormat,
                    uploadResult.getSm4KeyHex(),
                    uploadResult.getSm3Hash());

        } catch (Exception e) {
            // The template id is logged only when template is non-null.
            log.error("[SC_OFDDev套打] 渲染异常: templateId={}",
                    template != null ? template.getId() : null, e);
            return OfdPrintResult.fail(engineType(), engineName(),
                    "SC_OFDDev 渲染异常: " + e.getMessage());
        }
    }

    /**
     * 解析实际使用的业务线绑定 JSON
     */
    private String resolveBindJson(Long busLineId, TemplateEntity template) {
        // Fetches the business line's binding tree JSON for this template; effectiveBindJson then
        // chooses between it and the template's own bindSchema.
        String bindJson = businessLineService
                .resolveTemplateBindTreeJson(busLineId, template.getId());
        return BusinessLineBindUtil.effectiveBindJson(bindJson, template.getBindSchema());
    }

    /**
     * 去掉开头的 '-'；结果为空则返回 "print"。
     */
    private String stripLeadingDash(String s) {
        // A null input is treated as empty.
        String r = (s == null) ? "" : s;
        // Removes every leading dash, not just one: "--a" gives "a" and "---" gives "print".
        while (r.startsWith("-")) {
            r = r.substring(1);
        }
        return r.isEmpty() ? "print" : r;
    }

    /**
     * 生成文件名安全的 ASCII documentId。
     * 规则：fileName 去扩展名后为安全 ASCII 则用之（去掉开头 '-'）；
     *       否则用 templateName 的 ASCII 部分 + 时间戳；都无则 "print" + 时间戳。
     */
    private String resolveDocumentId(String fileName, String templateName) {
        // With a dot, everything before the last dot is used ("report.v2.ofd" gives "report.v2");
        // without one, the whole name is used. ".ofd" leaves an empty base, which fails
        // isAsciiSafe and falls back.
        if (StrUtil.isNotBlank(fileName)) {
            // 去扩展名（截到最后一个 '.'），再判是否纯 ASCII 可直接作 documentId
            String base = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
            if (isAsciiSafe(base)) {
                return stripLeadingDash(base);
            }
        }
        // 回退：templateName ASCII + 时间戳；都无则 "print"
        String safe = StrUtil.isNotBlank(templateName) ? sanitizeAscii(templateName) : "print";
        // sanitizeAscii can return empty, e.g. for a name with only Chinese characters, so this
        // fallback is needed.
        if (StrUtil.isBlank(safe)) {
            safe = "print";
        }
        // The 14-digit yyyyMMddHHmmss suffix has one-second resolution, so two fallback ids for
        // the same template within one second are equal. Example: "Tax Form" gives "TaxForm_" plus
        // the timestamp.
        return stripLeadingDash(safe) + "_" + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    /** 判断字符串是否为文件名安全 ASCII（可见字符，无中文/特殊字符） */
    private boolean isAsciiSafe(String s) {
        // Empty or null strings are rejected, so a blank base always falls back.
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Rejects anything above 127, control characters and space (at most 32), and the path
            // and wildcard characters listed; dots and dashes pass.
            if (c > 127 || c <= 32 || c == '/' || c == '\\' || c == ':'
                    || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') {
                return false;
            }
        }
        return true;
    }

    /** 清洗为文件名安全 ASCII（保留 [a-zA-Z0-9_-]，去掉其它字符/中文） */
    private String sanitizeAscii(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Stricter than isAsciiSafe: it keeps only letters, digits, '_' and '-' and drops
            // spaces and dots, e.g. "Tax Form v1.2" becomes "TaxFormv12".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
