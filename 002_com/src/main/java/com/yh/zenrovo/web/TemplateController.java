/*
 * Serves the template designer over HTTP under /designer. It passes request bodies, query
 * parameters and all request headers to TemplateProcess and wraps the results in a Response
 * through ResponseBuilder. Generated documents and template files go back as raw binary
 * attachments instead. Any exception from a handler here becomes an error Response carrying the
 * root cause message.
 */
package com.yh.zenrovo.web;

import com.alibaba.fastjson.JSON;
import com.yh.zenrovo.template.TemplateProcess;

import jakarta.servlet.http.HttpServletRequest;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 模板设计器接口：新建、导入、打开、生成模板、生成文档、下载模板
 */
@RestController
@RequestMapping("/designer")
public class TemplateController {

    @Autowired
    private TemplateProcess templateProcess;

    @PostMapping("/create")
    public Response create() throws Exception {
        return ResponseBuilder.ok(templateProcess.createEmptyTemplate()).build();
    }

    /**
     * 导入模板文件，类型取自文件扩展名
     */
    @PostMapping("/import")
    public Response importTemplate(@RequestParam("file") MultipartFile file) throws Exception {
        String name = file.getOriginalFilename();
        // Takes the text after the last dot, so "form.PDF" gives "PDF" with its case kept; a name
        // without a dot gives the whole name.
        String fileType = name.substring(name.lastIndexOf(".") + 1);
        return ResponseBuilder.ok(templateProcess.importTemplate(file.getBytes(), fileType)).build();
    }

    @GetMapping("/open")
    public Response open(@RequestParam("templateName") String templateName, HttpServletRequest request) throws Exception {
        // The parameter map and the flattened headers are forwarded unchanged for TemplateProcess
        // to use.
        return ResponseBuilder.ok(templateProcess.openTemplate(templateName, request.getParameterMap(), headers(request))).build();
    }

    /**
     * 保存设计结果为模板，应答模板标识
     */
    @PostMapping("/generate")
    public Response generateTemplate(@RequestBody String requestJson, HttpServletRequest request) throws Exception {
        // The body is parsed again below only to echo back its TemplateId.
        templateProcess.generateTemplate(requestJson, false, request.getParameterMap(), headers(request));
        // A body without TemplateId gives a null data field.
        return ResponseBuilder.ok(JSON.parseObject(requestJson).getString("TemplateId")).build();
    }

    /**
     * 以模板和表单数据生成文档（ofd）
     */
    @PostMapping("/document")
    public ResponseEntity<byte[]> generateDocument(@RequestBody String formData, HttpServletRequest request) {
        // Any exception here goes to error, which answers with a Response instead of the file.
        byte[] document = templateProcess.generateDocument(formData, request.getParameterMap(), headers(request));
        return file(document, "document.ofd");
    }

    /**
     * 下载生成的模板（template.ofd 与 data.xml）
     */
    @GetMapping("/download")
    public Object download(@RequestParam("templateId") String templateId) throws Exception {
        // A null file means no template file for that ID and is answered with an error Response.
        File file = templateProcess.findTemplateFile(templateId);
        if (null == file) {
            return ResponseBuilder.error("模板文件不存在：" + templateId).build();
        }
        return file(Files.readAllBytes(file.toPath()), file.getName());
    }

    /**
     * Covers every handler in this controller, and the reply carries only the root cause's class
     * and message.
     */
    @ExceptionHandler(Exception.class)
    public Response error(Exception e) {
        return ResponseBuilder.error(ExceptionUtils.getRootCauseMessage(e)).build();
    }

    /**
     * The name is written unquoted into Content-Disposition, and the body is served as generic
     * binary.
     */
    private static ResponseEntity<byte[]> file(byte[] data, String name) {
        return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + name)
                .header(HttpHeaders.CONTENT_TYPE, "application/octet-stream").body(data);
    }

    /**
     * getHeader returns only the first value of a name, so later values of a repeated header are
     * dropped.
     */
    private static Map<String, String> headers(HttpServletRequest request) {
        Map<String, String> headers = new HashMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name, request.getHeader(name));
        }
        return headers;
    }
}
