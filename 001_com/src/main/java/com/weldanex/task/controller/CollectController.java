/*
 * Offers two multipart endpoints under /collect that take an uploaded document, create a main task
 * and one sub-task, and pass the sub-task to TaskManagementService for execution. Both follow the
 * same order: validate inputs, parse businessData, create the main task with extraParams, build a
 * CollectContext carrying the file as Base64, create the sub-task under the main task, then
 * execute it. The response always carries both task ids and a fixed "processing" status. /convert
 * builds a CONVERT sub-task with an OCR flag; /template builds a GENERATE sub-task from XML plus a
 * template id or file.
 */
package com.weldanex.task.controller;

import com.alibaba.fastjson2.JSON;
import com.weldanex.common.result.Result;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.collect.strategy.CollectStrategyRegistry;
import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.enums.TaskType;
import com.weldanex.task.enums.CollectMode;
import com.weldanex.task.enums.ProcessType;
import com.weldanex.task.service.TaskManagementService;
import com.weldanex.task.util.FileTypeUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Tag(name = "文档采集", description = "提供文件上传采集和模板生成采集两种模式")
@RequestMapping("/collect")
@Slf4j
public class CollectController {

    private final CollectStrategyRegistry strategyRegistry;
    private final TaskManagementService taskManagementService;

    public CollectController(CollectStrategyRegistry strategyRegistry,
                             TaskManagementService taskManagementService) {
        this.strategyRegistry = strategyRegistry;
        this.taskManagementService = taskManagementService;
    }

    @Operation(summary = "OFD转换采集",
            description = "上传PDF/Word等文档转换为OFD并注册到index服务进行语义提取等后续处理")
    @PostMapping("/convert")
    public Result<Map<String, Object>> collectWithConvert(
            @RequestParam("file") MultipartFile file,
            @RequestParam("businessData") String businessDataJson,
            @RequestParam(value = "enableOcr", defaultValue = "false") Boolean enableOcr,
            @RequestParam(value = "busLineId", required = false) Long businessLineId,
            @RequestParam(value = "orgId", required = false) String orgId) {

        // An empty file is rejected before any task is created.
        if (file.isEmpty()) {
            return Result.fail("上传文件参数不能为空");
        }

        try {
            // Only IOException is caught below, so a businessData JSON parse failure propagates
            // out of this method.
            Map<String, Object> businessData = JSON.parseObject(businessDataJson);
            Map<String, Object> extraParams = new HashMap<>();
            // enableOcr defaults to false and is stored in the main task's extraParams as needOcr.
            extraParams.put("needOcr", enableOcr);
            extraParams.put("bizType", "convert");

            // 透传业务线ID到extraParams
            if (businessLineId != null) {
                extraParams.put("businessLineId", businessLineId);
            }

            // The main task is created first so that its id can go into the context and parent the
            // sub-task.
            TaskEntity mainTask = taskManagementService.createMainTask(
                    TaskType.MANUAL_UPLOAD, CollectMode.MANUAL_UPLOAD, extraParams);

            // The whole file is read into memory and Base64-encoded, about 4/3 of its size; for
            // example a 3 MB upload becomes a 4 MB string in the context.
            CollectContext context = CollectContext.builder()
                    .collectMode(CollectMode.MANUAL_UPLOAD)
                    .processType(ProcessType.CONVERT)
                    .mainTaskId(mainTask.getTaskId())
                    .sourceFileName(file.getOriginalFilename())
                    .sourceFileSize(file.getSize())
                    .sourceFormat(FileTypeUtil.resolveFormat(file.getOriginalFilename()))
                    .sourceFileBase64(Base64.getEncoder().encodeToString(file.getBytes()))
                    .enableOcr(enableOcr)
                    .businessLineId(businessLineId)
                    .orgId(orgId)
                    .businessData(businessData)
                    .build();

            TaskEntity subTask = taskManagementService.createSubTask(
                    mainTask.getTaskId(), TaskType.CONVERT, context);
            // The response reports "processing" regardless of what executeSubTask has done by the
            // time it returns.
            taskManagementService.executeSubTask(subTask.getTaskId(), context);

            Map<String, Object> result = new HashMap<>();
            result.put("mainTaskId", mainTask.getTaskId());
            result.put("subTaskId", subTask.getTaskId());
            result.put("status", "processing");

            return Result.success(result);

        } catch (IOException e) {
            log.error("[文档采集] 上传文件采集失败", e);
            return Result.fail("上传文件采集失败: " + e.getMessage());
        }
    }

    @Operation(summary = "OFD模板生成采集",
            description = "上传XML数据+OFD模板文件生成OFD并注册到index服务进行语义提取等后续处理")
    @PostMapping("/template")
    public Result<Map<String, Object>> collectWithTemplate(
            @RequestParam("xmlFile") MultipartFile xmlFile,
            @RequestParam("businessData") String businessDataJson,
            @RequestParam(value = "templateId", required = false) Long templateId,
            @RequestParam(value = "templateFile", required = false)
            MultipartFile templateFile,
            @RequestParam(value = "businessLineId", required = false) Long businessLineId,
            @RequestParam(value = "orgId", required = false) String orgId) {

        if (xmlFile.isEmpty()) {
            return Result.fail("XML数据文件参数不能为空");
        }

        // A template must come from templateId or a non-empty templateFile; if both are given,
        // both go into the context.
        if (templateId == null && (templateFile == null || templateFile.isEmpty())) {
            return Result.fail("模板必须指定模板ID或上传模板文件（格式为.ofd）");
        }

        try {
            Map<String, Object> businessData = JSON.parseObject(businessDataJson);
            Map<String, Object> extraParams = new HashMap<>();
            extraParams.put("bizType", "template");

            // 透传业务线ID到extraParams
            if (businessLineId != null) {
                extraParams.put("businessLineId", businessLineId);
            }

            TaskEntity mainTask = taskManagementService.createMainTask(
                    TaskType.MANUAL_UPLOAD, CollectMode.MANUAL_UPLOAD, extraParams);

            CollectContext.CollectContextBuilder builder = CollectContext.builder()
                    .collectMode(CollectMode.MANUAL_UPLOAD)
                    .processType(ProcessType.TEMPLATE)
                    .mainTaskId(mainTask.getTaskId())
                    .sourceFileName(xmlFile.getOriginalFilename())
                    .sourceFileSize(xmlFile.getSize())
                    .sourceFormat("XML")
                    .sourceFileBase64(Base64.getEncoder().encodeToString(xmlFile.getBytes()))
                    .templateId(templateId)
                    .businessLineId(businessLineId)
                    .orgId(orgId)
                    .businessData(businessData);

            // 处理OFD模板文件
            if (templateFile != null && !templateFile.isEmpty()) {
                builder.templateFileBase64(Base64.getEncoder().encodeToString(templateFile.getBytes()));
                builder.templateFileName(templateFile.getOriginalFilename());
            }

            CollectContext context = builder.build();

            // GENERATE, not CONVERT, is the sub-task type for template-based generation.
            TaskEntity subTask = taskManagementService.createSubTask(
                    mainTask.getTaskId(), TaskType.GENERATE, context);
            taskManagementService.executeSubTask(subTask.getTaskId(), context);

            Map<String, Object> result = new HashMap<>();
            result.put("mainTaskId", mainTask.getTaskId());
            result.put("subTaskId", subTask.getTaskId());
            result.put("status", "processing");

            return Result.success(result);

        } catch (IOException e) {
            log.error("[文档采集] 模板生成采集失败", e);
            return Result.fail("模板生成采集失败: " + e.getMessage());
        }
    }
}
