/*
 * Turns a collection task's business data into a rendered document with the OFDDev engine and
 * stores the result. process checks that the .ot template exists and that business data is
 * present. It builds the JSON payload either from the schema binding or by serializing the data as
 * it is, then renders it. It first tries to attach the JSON to the rendered bytes as a structured
 * attachment, and uploads the plain rendered bytes to storage only when that step is not applied.
 * Failures inside process come back as an OfdProcessResult.fail instead of being thrown.
 */
package com.weldanex.task.collect.processor;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.convert.ofddev.config.OfddevConfig;
import com.weldanex.task.convert.ofddev.dto.OfddevRenderContext;
import com.weldanex.task.convert.ofddev.dto.OfddevRenderResult;
import com.weldanex.task.convert.ofddev.renderer.OfddevRenderer;
import com.weldanex.task.convert.ofddev.schema.OfddevSchemaParser;
import com.weldanex.task.enums.ProcessType;
import com.weldanex.task.ofdattach.StructuredDataAttachmentService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OFDDev 处理器
 * 使用 OFDDev 引擎完成处理链路:
 *   .ot 模板文件路径 → 绑定关系(schema) → JSON数据 → OFDDev渲染 → 结构化附件挂载 / 统一存储上传
 */
@Slf4j
@Component
public class OfddevProcessor implements OfdProcessor {

    /**
     * Supplies resolution of the template path to a file and the output format used when the
     * context gives none.
     */
    @Autowired
    private OfddevConfig ofddevConfig;

    /**
     * Used only when the structured attachment step does not apply.
     */
    @Autowired
    private StorageService storageService;

    @Autowired
    private OfddevRenderer ofddevRenderer;

    @Autowired
    private OfddevSchemaParser schemaParser;

    /**
     * Builds the attachment name and embeds the JSON into the rendered bytes, reporting where the
     * result was stored.
     */
    @Autowired
    private StructuredDataAttachmentService attachmentService;

    @Override
    public ProcessType getProcessType() {
        // Ties this processor to the OFDDEV process type.
        return ProcessType.OFDDEV;
    }

    @Override
    public OfdProcessResult process(CollectContext context) {
        String taskId = context.getTaskId();
        log.info("[OFDDev处理] ====== 开始处理 ====== taskId={}, templateId={}, otPath={}, outputFormat={}",
                taskId, context.getTemplateId(), context.getOtPath(), context.getOutputFormat());

        try {
            // 1. 校验 .ot 模板文件路径
            if (StrUtil.isBlank(context.getOtPath())) {
                return OfdProcessResult.fail(".ot 模板文件路径为空");
            }

            // A null result is reported with the same message as a blank path, so callers cannot
            // tell the two apart.
            Path otFilePath = ofddevConfig.resolveTemplateFile(context.getOtPath());
            if (otFilePath == null) {
                return OfdProcessResult.fail(".ot 模板文件路径为空");
            }
            // The resolved path is used only for this existence check; the renderer below is given
            // the original otPath string.
            if (!Files.exists(otFilePath)) {
                log.error("[OFDDev处理] .ot 模板文件不存在: {}", context.getOtPath());
                return OfdProcessResult.fail(".ot 模板文件不存在: " + context.getOtPath());
            }

            // 2. 校验业务数据
            Map<String, Object> businessData = context.getBusinessData();
            // Both a null map and an empty map stop processing before any rendering.
            if (businessData == null || businessData.isEmpty()) {
                return OfdProcessResult.fail("业务数据为空");
            }

            // 3. 准备 JSON 数据
            // 如果有绑定关系,使用 schemaParser 构建 JSON
            // 如果没有绑定关系,直接将 businessData 序列化为 JSON
            String jsonData;
            // Both the binding and the schema must be non-blank; if only one is set, the code
            // falls through to direct serialization and the other one is ignored.
            if (StrUtil.isNotBlank(context.getBindSchema()) && StrUtil.isNotBlank(context.getSchemaJson())) {
                log.info("[OFDDev处理] 使用绑定关系构建 JSON: schemaJson长度={}, bindSchema长度={}, businessData字段数={}",
                        context.getSchemaJson().length(), context.getBindSchema().length(), businessData.size());
                jsonData = schemaParser.buildJsonFromBinding(
                        context.getSchemaJson(), context.getBindSchema(), businessData);
                log.info("[OFDDev处理] JSON 构建完成: 长度={}", jsonData.length());
                // The debug output is cut at 500 characters; for example, a 1200-character payload
                // logs its first 500 characters followed by "...".
                log.debug("[OFDDev处理] JSON 内容: {}", jsonData.length() > 500 ? jsonData.substring(0, 500) + "..." : jsonData);
            } else {
                log.info("[OFDDev处理] 无绑定关系,直接序列化 businessData");
                jsonData = JSONUtil.toJsonStr(businessData);
            }

            // 4. 调用 OFDDev 渲染引擎
            String outputFormat = StrUtil.isNotBlank(context.getOutputFormat())
                    ? context.getOutputFormat()
                    : ofddevConfig.getDefaultOutputFormat();

            // The task id doubles as the document id, so one task id yields one rendered document.
            OfddevRenderContext renderContext = OfddevRenderContext.builder()
                    .otPath(context.getOtPath())
                    .jsonData(jsonData)
                    .templateConfig(context.getTemplateConfig())
                    .outputFormat(outputFormat)
                    .documentId(taskId)
                    .build();

            OfddevRenderResult renderResult = ofddevRenderer.render(renderContext);
            // A failed render returns early, so neither attachment nor upload is attempted.
            if (!renderResult.isSuccess()) {
                log.error("[OFDDev处理] 渲染失败: taskId={}, error={}", taskId, renderResult.getErrorMessage());
                return OfdProcessResult.fail("渲染失败: " + renderResult.getErrorMessage());
            }

            // 5. 优先挂载到 OFD 附件
            String attachName = attachmentService.buildAttachName(
                    context.getBusinessLineId(), context.getTemplateId(), "json");
            // For example, task id T1 with format OFD gives T1.ofd; this name is used in both the
            // attachment and the upload results.
            String finalFileName = taskId + "." + outputFormat.toLowerCase();
            StructuredDataAttachmentService.AttachResult attachResult = attachmentService.attachOfdBytes(
                    renderResult.getFileBytes(), finalFileName, attachName,
                    jsonData.getBytes(StandardCharsets.UTF_8), outputFormat);
            // A null result is treated like a step that was not applied, so control falls through
            // to the storage upload.
            if (attachResult != null && attachResult.isApplied()) {
                log.info("[OFDDev处理] 结构化附件已挂载: taskId={}, attachName={}, storagePath={}",
                        taskId, attachName, attachResult.getStoragePath());
                // The fifth argument is null in both success paths, and the size, key and hash
                // come from the attachment result.
                return OfdProcessResult.ok(
                        attachResult.getStorageType(),
                        attachResult.getStoragePath(),
                        finalFileName,
                        attachResult.getFileSize(),
                        null,
                        attachResult.getSm4KeyHex(),
                        attachResult.getSm3Hash()
                );
            }

            // 6. 统一存储上传
            StorageUploadResult uploadResult;
            // The inner catch gives upload errors their own message; without it, the outer catch
            // would report them as a generic processing error.
            try {
                uploadResult = storageService.upload(taskId,
                        new ByteArrayInputStream(renderResult.getFileBytes()));
            } catch (Exception e) {
                log.error("[OFDDev处理] 统一存储上传失败: taskId={}", taskId, e);
                return OfdProcessResult.fail("统一存储上传失败: taskId=" + taskId + ", error=" + e.getMessage());
            }

            // Here the size comes from the render result, unlike the attachment path, which
            // reports the attachment result's size.
            long fileSize = renderResult.getFileSize();
            log.info("[OFDDev处理] ====== 处理完成 ====== taskId={}, storageType={}, storagePath={}, fileSize={}, outputFormat={}",
                    taskId, uploadResult.getStorageType(), uploadResult.getStoragePath(), fileSize, outputFormat);

            return OfdProcessResult.ok(
                    uploadResult.getStorageType(),
                    uploadResult.getStoragePath(),
                    finalFileName,
                    fileSize,
                    null,
                    uploadResult.getSm4KeyHex(),
                    uploadResult.getSm3Hash()
            );

        } catch (Exception e) {
            // Any exception from resolution, JSON building, rendering or attaching becomes a fail
            // result carrying the exception message.
            log.error("[OFDDev处理] ====== 处理异常 ====== taskId={}", taskId, e);
            return OfdProcessResult.fail("OFDDev 处理异常: " + e.getMessage());
        }
    }
}
