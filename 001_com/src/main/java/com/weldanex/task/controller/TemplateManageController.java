/*
 * Exposes REST endpoints under /template for creating, editing, listing, deleting, enabling and
 * rendering document templates stored through ITemplateService. Each create, edit or render
 * request is routed by engine type: templates whose engineType equals
 * TemplateEntity.ENGINE_TYPE_OFDDEV go to OfddevTemplateService, and the rest are handled by
 * templateService directly. getTemplateTreeNode resolves a tree in a fixed order: the
 * business-line binding, then the engine-specific bind or structure data. Every handler wraps its
 * outcome in Result, using 400 for bad input or a missing row and 500 for upload or render
 * failures.
 */
package com.weldanex.task.controller;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.weldanex.common.result.Result;
import com.weldanex.common.web.BaseForm;
import com.weldanex.task.convert.config.FastConverConfig;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.model.TemplateTreeConverter;
import com.weldanex.task.convert.model.TemplateTreeNode;
import com.weldanex.task.convert.ofddev.dto.OfddevRenderResult;
import com.weldanex.task.convert.ofddev.schema.SchemaTreeNode;
import com.weldanex.task.convert.ofddev.service.OfddevTemplateService;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.convert.vo.TemplateVo;
import com.zenrovo.gentemplate.FastConver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.Data;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/template")
@Tag(name = "模板管理")
public class TemplateManageController {

    private static final Logger log = LoggerFactory.getLogger(TemplateManageController.class);

    @Autowired
    private ITemplateService templateService;

    /**
     * Directory that uploadTemplate writes into; the entity stores only the generated file name,
     * so the full path is this directory, File.separator and that name.
     */
    @Value("${agent.youhong.template.path}")
    private String templatePath;

    /**
     * Used in this controller only by testTemplate, to obtain a FastConver instance.
     */
    @Autowired
    FastConverConfig fastConverConfig;

    @Autowired
    private OfddevTemplateService ofddevTemplateService;

    /**
     * Consulted first by getTemplateTreeNode when a busLineId is supplied, before any
     * template-level tree is read.
     */
    @Autowired
    private IBusinessLineService businessLineService;

    /**
     * 创建模板
     */
    @PostMapping("/new")
    @Operation(summary = "创建模板(支持 FastConver 和 SC_OFDDev 两种引擎,通过 engineType 区分: 1=FastConver, 2=SC_OFDDev)")
    public Result<String> newTemplate(@RequestBody @Valid TemplateVo templateVo) {
        // The constant is the receiver of equals, so a request with a null engineType does not
        // throw and is created by templateService instead.
        if (TemplateEntity.ENGINE_TYPE_OFDDEV.equals(templateVo.getEngineType())) {
            Long templateId = ofddevTemplateService.newOfddevTemplate(templateVo);
            return Result.success(String.valueOf(templateId));
        }
        // Every engineType other than ENGINE_TYPE_OFDDEV, including null, ends up here.
        Long templateId = templateService.newTemplate(templateVo);
        return Result.success(String.valueOf(templateId));
    }

    /**
     * 一步创建 SC_OFDDev 模板(含 OT + JSON Schema 上传)
     */
    @PostMapping("/newOfddev")
    @Operation(summary = "一步创建SC_OFDDev模板(含OT文件和JSON Schema上传)")
    public Result<Map<String, Object>> newOfddevTemplate(
            @RequestParam("name") String name,
            @RequestParam(value = "remark", required = false) String remark,
            @RequestParam(value = "outputFormat", required = false, defaultValue = "ofd") String outputFormat,
            @RequestParam(value = "templateConfig", required = false) String templateConfig,
            @RequestParam("otFile") MultipartFile otFile,
            @RequestParam("schemaFile") MultipartFile schemaFile) {
        // The steps run in order because the upload calls need the templateId from step one. Any
        // exception from any step becomes a 500 with its message, and this method does not undo
        // steps that already completed.
        try {
            // ① 创建模板基础信息
            TemplateVo templateVo = new TemplateVo();
            templateVo.setName(name);
            templateVo.setRemark(remark);
            // engineType is forced here rather than taken from the request, so this endpoint can
            // only create OFDDev templates.
            templateVo.setEngineType(TemplateEntity.ENGINE_TYPE_OFDDEV);
            templateVo.setOutputFormat(outputFormat);
            templateVo.setTemplateConfig(templateConfig);
            Long templateId = ofddevTemplateService.newOfddevTemplate(templateVo);
            log.info("[模板创建] SC_OFDDev 模板基础信息创建完成: templateId={}", templateId);

            // ② 上传 OT 文件
            String otPath = ofddevTemplateService.uploadOtFile(templateId, otFile);
            log.info("[模板创建] OT 文件上传完成: templateId={}, otPath={}", templateId, otPath);

            // ③ 上传 JSON Schema
            TemplateTreeNode schemaTree = ofddevTemplateService.uploadSchemaJson(templateId, schemaFile);
            log.info("[模板创建] JSON Schema 上传并解析完成: templateId={}", templateId);

            // ④ 返回结果
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("templateId", templateId);
            data.put("otPath", otPath);
            data.put("schemaTree", schemaTree);
            return Result.success(data);
        } catch (Exception e) {
            log.error("[模板创建] SC_OFDDev 模板创建失败: name={}", name, e);
            return Result.fail(500, "创建失败: " + e.getMessage());
        }
    }

    /**
     * 编辑 SC_OFDDev 模板(含 OT 文件和 JSON Schema 更新)
     */
    @PutMapping(value = "/editOfddev", consumes = "multipart/form-data")
    @Operation(summary = "编辑SC_OFDDev模板(含OT文件和JSON Schema更新)")
    public Result<Map<String, Object>> editOfddevTemplate(
            @RequestParam("id") Long id,
            @RequestParam("name") String name,
            @RequestParam(value = "remark", required = false) String remark,
            @RequestParam(value = "outputFormat", required = false) String outputFormat,
            @RequestParam(value = "templateConfig", required = false) String templateConfig,
            @RequestParam(value = "otFile", required = false) MultipartFile otFile,
            @RequestParam(value = "schemaFile", required = false) MultipartFile schemaFile) {
        // Checks run in order: the row exists, then its engine type matches, then the name is
        // non-blank. The first failure returns 400 before anything is written.
        try {
            // ① 根据 id 查询模板，校验是否存在且是 engineType=2
            TemplateEntity entity = templateService.getById(id);
            if (Objects.isNull(entity)) {
                return Result.fail(400, "模板不存在: " + id);
            }
            if (!TemplateEntity.ENGINE_TYPE_OFDDEV.equals(entity.getEngineType())) {
                return Result.fail(400, "模板引擎类型不匹配,期望 engineType=2,实际=" + entity.getEngineType());
            }

            // 必填校验
            if (StrUtil.isBlank(name)) {
                return Result.fail(400, "模板名称不能为空");
            }

            // ② 更新 template 表基础信息（名称、备注、输出格式、配置）
            TemplateVo templateVo = new TemplateVo();
            templateVo.setId(id);
            templateVo.setName(name);
            templateVo.setRemark(remark);
            templateVo.setEngineType(TemplateEntity.ENGINE_TYPE_OFDDEV);
            // outputFormat and templateConfig stay null when the request sends them blank; what
            // editOfddevTemplate does with a null field is up to that service.
            if (StrUtil.isNotBlank(outputFormat)) {
                templateVo.setOutputFormat(outputFormat);
            }
            if (StrUtil.isNotBlank(templateConfig)) {
                templateVo.setTemplateConfig(templateConfig);
            }
            ofddevTemplateService.editOfddevTemplate(templateVo);
            log.info("[模板编辑] SC_OFDDev 模板基础信息更新完成: templateId={}", id);

            // ③ 如果 otFile 不为空，覆盖上传到磁盘
            String otPath = entity.getOtPath();
            // A missing part and an empty part are both treated as "keep the existing file".
            if (otFile != null && !otFile.isEmpty()) {
                otPath = ofddevTemplateService.uploadOtFile(id, otFile);
                log.info("[模板编辑] OT 文件上传完成: templateId={}, otPath={}", id, otPath);
            }

            // ④ 如果 schemaFile 不为空，覆盖上传并解析
            TemplateTreeNode schemaTree = null;
            if (schemaFile != null && !schemaFile.isEmpty()) {
                schemaTree = ofddevTemplateService.uploadSchemaJson(id, schemaFile);
                log.info("[模板编辑] JSON Schema 上传并解析完成: templateId={}", id);
            }

            // ⑤ 返回结果
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("templateId", id);
            data.put("otPath", otPath);
            data.put("schemaTree", schemaTree);
            return Result.success(data);
        } catch (Exception e) {
            log.error("[模板编辑] SC_OFDDev 模板编辑失败: id={}", id, e);
            return Result.fail(500, "编辑失败: " + e.getMessage());
        }
    }

    /**
     * 上传模板创建流程
     */
    @PostMapping("/newForFile")
    @Operation(summary = "上传文件创建模板")
    public Result<String> uploadTemplate(@RequestParam("file") MultipartFile file, String type, String templateName, String remark, String exampleData) {
        // Any exception, including the Assert failure and a non-numeric type, is caught and
        // returned as a 500 carrying its message.
        try {
            Assert.isTrue(Objects.nonNull(file), "文件不能为空");
            InputStream inputStream = file.getInputStream();
            // 只保留文件名部分，防止路径穿越
            String originalFilename = FileUtil.getName(file.getOriginalFilename());
            // The UUID with its hyphens removed gives a 32-character prefix, so "a.docx" is stored
            // as "<32 hex chars>_a.docx" and two uploads with the same name do not overwrite each
            // other.
            String storedFilename = UUID.randomUUID().toString().replace("-", "") + "_" + originalFilename;
            String path = templatePath + File.separator + storedFilename;
            File templateFilePath = new File(path);
            // commons-io creates missing parent directories before writing the stream to the
            // target file.
            FileUtils.copyInputStreamToFile(inputStream, templateFilePath);
            // The row is saved only when a non-empty file exists on disk; an empty upload skips
            // the save and falls through to the generic failure below.
            if (templateFilePath.exists() && templateFilePath.length() > 0) {
                TemplateEntity templateEntity = TemplateEntity.builder()
                        .name(templateName)
                        .remark(remark)
                        .path(storedFilename)
                        .type(StrUtil.isNotBlank(type) ? Integer.parseInt(type) : null)
                        .dataItems(exampleData)
                        .createDate(LocalDateTime.now())
                        .updateDate(LocalDateTime.now())
                        .state(TemplateEntity.initStatus)
                        .build();
                // MyBatis-Plus fills the generated id into the entity on insert, which is what the
                // response returns.
                templateService.save(templateEntity);
                return Result.success(String.valueOf(templateEntity.getId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.fail(500, e.getMessage());
        }
        // Reached only when the copy produced no file or a zero-length file.
        return Result.fail(500, "上传文件创建模板失败");
    }

    /**
     * 重新绑定数据
     */
    @GetMapping("rebind/{id}")
    @Operation(summary = "重新绑定数据（路径：/template/rebind/{id}，仅 GET）")
    public Result<Boolean> rebindLegacy(@PathVariable("id") Long id) {
        // Kept alongside rebindById; both routes share doRebind so their behaviour cannot drift
        // apart.
        return doRebind(id);
    }

    /**
     * 按 id 重新绑定：GET/POST/PUT /template/{id}/rebind
     */
    @RequestMapping(value = "/{id}/rebind", method = {RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT})
    @Operation(summary = "重新绑定数据（路径：/template/{id}/rebind）")
    public Result<Boolean> rebindById(@PathVariable("id") Long id) {
        return doRebind(id);
    }

    /**
     * Clears the stored binding so that getTemplateTreeNode falls back to templateDataTree for
     * non-OFDDev templates. The OFDDev bind tree read through getBindSchema is not touched here.
     */
    private Result<Boolean> doRebind(Long id) {
        TemplateEntity template = templateService.getById(id);
        if (Objects.isNull(template)) {
            return Result.fail(400, "模板不存在或已被删除");
        }
        // 清空绑定结果数据
        LambdaUpdateWrapper<TemplateEntity> update = new LambdaUpdateWrapper<>();
        // The wrapper's explicit set writes SQL NULL; under MyBatis-Plus's default field strategy,
        // an updateById with a null field would skip the column instead.
        update.set(TemplateEntity::getBindResultData, null);
        update.set(TemplateEntity::getUpdateDate, LocalDateTime.now());
        update.eq(TemplateEntity::getId, id);
        // update returns false when no row matched the id, for example if it was deleted between
        // the lookup and the update.
        return Result.success(templateService.update(update));
    }

    /**
     * 编辑模板
     */
    @PutMapping("/edit")
    @Operation(summary = "编辑模板(支持 FastConver 和 SC_OFDDev 两种引擎,通过 engineType 区分)")
    public Result<Void> editTemplate(@RequestBody TemplateVo templateVo) {
        // Unlike newTemplate, the body is not annotated @Valid, so no bean validation runs before
        // the dispatch.
        if (TemplateEntity.ENGINE_TYPE_OFDDEV.equals(templateVo.getEngineType())) {
            boolean result = ofddevTemplateService.editOfddevTemplate(templateVo);
            return result ? Result.success() : Result.fail(400, "编辑模板操作失败");
        }
        boolean result = templateService.editTemplate(templateVo);
        return result ? Result.success() : Result.fail(400, "编辑模板操作失败");
    }

    /**
     * 根据id查询模板树节点数据
     */
    @GetMapping("/treenode/{id}")
    @Operation(summary = "获取模板树节点(统一接口: 返回统一 TemplateTreeNode 结构, 绑定树优先, 其次结构树)")
    public Result<TemplateTreeNode> getTemplateTreeNode(@PathVariable("id") Long id,
                                                        @RequestParam(value = "busLineId", required = false) Long busLineId) {
        // The existence check runs first, so a missing template returns 400 even when a
        // business-line binding exists for the id.
        TemplateEntity templateEntity = templateService.getById(id);
        if (Objects.isNull(templateEntity)) {
            return Result.fail(400, "模板不存在");
        }

        // 优先读取业务线维度绑定结果树
        if (busLineId != null) {
            // A null result here is not an error; it only means this business line has no binding,
            // and resolution continues with the template's own data.
            TemplateTreeNode businessLineBind = businessLineService.resolveTemplateBindTree(busLineId, id);
            if (businessLineBind != null) {
                return Result.success(businessLineBind);
            }
        }

        // SC_OFDDev 引擎
        if (TemplateEntity.ENGINE_TYPE_OFDDEV.equals(templateEntity.getEngineType())) {
            // 优先读取绑定树
            TemplateTreeNode bindTree = ofddevTemplateService.getBindSchema(id);
            if (bindTree != null) {
                return Result.success(bindTree);
            }
            // 回退到只读结构树
            SchemaTreeNode tree = ofddevTemplateService.getSchemaTree(id);
            if (tree == null) {
                return Result.fail(404, "Schema 未上传或为空");
            }
            return Result.success(TemplateTreeConverter.fromSchema(tree));
        }

        // For other engines the bound tree wins over the parsed structure tree whenever
        // bindResultData is non-blank.
        String bindResultData = templateEntity.getBindResultData();
        if (StrUtil.isNotBlank(bindResultData)) {
            try {
                TemplateTreeNode node = TemplateTreeConverter.parse(bindResultData);
                // A null parse result and a thrown parse exception both map to the same 400
                // message.
                if (node == null) {
                    return Result.fail(400, "绑定结果数据格式无效，无法解析为树节点");
                }
                return Result.success(node);
            } catch (Exception e) {
                return Result.fail(400, "绑定结果数据格式无效，无法解析为树节点");
            }
        }
        String templateDataTree = templateEntity.getTemplateDataTree();
        // Reached only when bindResultData is blank, so here both sources are empty.
        if (StrUtil.isBlank(templateDataTree)) {
            return Result.fail(400, "该模板暂无树形数据：bind_result_data、template_data_tree 均为空，请先完成模板解析或绑定数据后再查询");
        }
        try {
            TemplateTreeNode node = TemplateTreeConverter.parse(templateDataTree);
            if (node == null) {
                return Result.fail(400, "模板结构数据格式无效，无法解析为树节点");
            }
            return Result.success(node);
        } catch (Exception e) {
            return Result.fail(400, "模板结构数据格式无效，无法解析为树节点");
        }
    }

    /**
     * 分页查询模板
     */
    @PostMapping("/pagelist")
    @Operation(summary = "分页查询模板")
    public Result<Map<String, Object>> listTemplate(@RequestBody BaseForm baseForm) {
        // The page object is flattened into a map holding only total, pages, current, size and
        // records.
        IPage<TemplateVo> page = templateService.listTemplate(baseForm);
        Map<String, Object> data = new HashMap<>(8);
        data.put("total", page.getTotal());
        data.put("pages", page.getPages());
        data.put("current", page.getCurrent());
        data.put("size", page.getSize());
        data.put("records", page.getRecords());
        return Result.success(data);
    }

    /**
     * 分页查询模板（GET，page/pageSize 从 1 起）。
     *
     * @param templateName 模板名称（模糊查询，可选）
     * @param stateStr     模板状态（精确查询，可选）
     * @param engineType   引擎类型（精确查询，可选）
     * @param page         页码，默认 1
     * @param pageSize     每页条数，默认 10，上限 200
     */
    @GetMapping("/page")
    @Operation(summary = "模板分页（GET：templateName 模糊；state 精确；engineType 精确；page、pageSize）")
    public Result<Map<String, Object>> pageTemplate(
            @RequestParam(value = "templateName", required = false) String templateName,
            @RequestParam(value = "state", required = false) String stateStr,
            @RequestParam(value = "engineType", required = false) Integer engineType,
            @RequestParam(value = "page", defaultValue = "1") int page,
            @RequestParam(value = "pageSize", defaultValue = "10") int pageSize) {
        BaseForm form = new BaseForm();
        // Clamps the paging input: page 0 or -3 becomes 1; pageSize 0 becomes 10 and 500 becomes
        // 200, while 50 stays 50.
        form.setPageNum(page < 1 ? 1 : page);
        int size = pageSize < 1 ? 10 : Math.min(pageSize, 200);
        form.setPageSize(size);
        if (StrUtil.isNotBlank(templateName)) {
            // The name is trimmed before being passed, so "  abc " filters on "abc".
            form.setName(templateName.trim());
        }
        if (StrUtil.isNotBlank(stateStr)) {
            try {
                // state is bound as a String so a non-numeric value yields a controlled 400 here
                // instead of a request-binding error.
                form.setState(Integer.parseInt(stateStr.trim()));
            } catch (NumberFormatException e) {
                return Result.fail(400, "state 格式无效");
            }
        }
        // engineType is passed even when null; whether null disables that filter depends on
        // listTemplate.
        form.setEngineType(engineType);
        IPage<TemplateVo> p = templateService.listTemplate(form);
        Map<String, Object> data = new HashMap<>(8);
        data.put("total", p.getTotal());
        data.put("pages", p.getPages());
        data.put("current", p.getCurrent());
        data.put("size", p.getSize());
        data.put("records", p.getRecords());
        return Result.success(data);
    }

    /**
     * 查询模板列表（支持名称、状态、engineType 过滤）
     */
    @GetMapping("/list")
    @Operation(summary = "模板列表(支持 engineType 过滤: 1=FastConver, 2=SC_OFDDev)")
    public Result<List<TemplateEntity>> getList(@RequestParam(value = "templateName", required = false) String templateName,
                                                @RequestParam(value = "state", required = false) Integer state,
                                                @RequestParam(value = "engineType", required = false) Integer engineType) {
        // Each like or eq is added only when its condition is true, so omitted parameters add no
        // clause. MyBatis-Plus like matches the name anywhere in the column. The list is not
        // paged.
        LambdaQueryWrapper<TemplateEntity> query = Wrappers.lambdaQuery(TemplateEntity.class)
                .like(StrUtil.isNotBlank(templateName), TemplateEntity::getName, templateName)
                .eq(Objects.nonNull(state), TemplateEntity::getState, state)
                .eq(Objects.nonNull(engineType), TemplateEntity::getEngineType, engineType);
        List<TemplateEntity> list = templateService.list(query);
        return Result.success(list);
    }

    /**
     * 删除模板
     */
    @DeleteMapping("/{id}")
    @Operation(summary = "删除模板")
    public Result<Void> removeTemplate(@PathVariable("id") Long id) {
        // removeById returns false when no row had that id, which is reported as a missing
        // template.
        boolean remove = templateService.removeById(id);
        return remove ? Result.success() : Result.fail(400, "模板不存在");
    }

    /**
     * REST：路径为 /template/{模板ID}/state/{目标状态}。
     */
    @PutMapping("/{id}/state/{state}")
    @Operation(summary = "更新模板状态（REST 路径：/id/state/目标状态）")
    public Result<Void> updateTemplateState(@PathVariable("id") Long id,
                                            @PathVariable("state") Integer state) {
        // Same rules as updateTemplate; only the URL shape differs.
        return updateTemplate(id, state);
    }

    /**
     * 更新模板状态。**启用时**不再要求「已绑定业务数据」：树上的绑定关系改由「业务线—模板」配置维护。
     * SC_OFDDev 仍要求已上传 .ot 模板文件。
     */
    @PutMapping("/{id}/{state}")
    @Operation(summary = "更新模板状态(启用时仅校验模板文件，绑定关系已迁移至业务线，不再校验绑定数据)")
    public Result<Void> updateTemplate(@PathVariable("id") Long id,
                                        @PathVariable("state") Integer state) {
        TemplateEntity templateEntity = templateService.getById(id);
        if (Objects.isNull(templateEntity)) {
            return Result.fail(400, "模板不存在");
        }
        // Compares int values rather than Integer references, so equal values always match. Only a
        // move to normalStatus is checked; any other target state is written without checks.
        if (state.intValue() == TemplateEntity.normalStatus.intValue()) {
            // Only OFDDev templates need a stored .ot path to be enabled; other engines have no
            // file precondition here.
            if (TemplateEntity.ENGINE_TYPE_OFDDEV.equals(templateEntity.getEngineType())
                    && StrUtil.isBlank(templateEntity.getOtPath())) {
                return Result.fail(400, "请先上传 .ot 模板文件");
            }
        }
        templateEntity.setState(state);
        templateEntity.setUpdateDate(LocalDateTime.now());
        templateService.updateById(templateEntity);
        return Result.success();
    }

    // ═══════════════════════════════════════════════════════════════════
    // SC_OFDDev 专属接口
    // ═══════════════════════════════════════════════════════════════════

    /**
     * 上传 .ot 模板文件(SC_OFDDev)
     */
    @PostMapping("/{id}/upload-ot")
    @Operation(summary = "上传 .ot 模板文件到磁盘,保存路径到数据库(SC_OFDDev)")
    public Result<String> uploadOtFile(@PathVariable("id") Long id,
                                       @RequestParam("file") MultipartFile file) {
        // Logged before the try block, so file name and size are recorded even when the upload
        // later fails.
        log.info("[模板管理] 上传 OT 文件: templateId={}, fileName={}, fileSize={}",
                id, file.getOriginalFilename(), file.getSize());
        try {
            String otPath = ofddevTemplateService.uploadOtFile(id, file);
            return Result.success(otPath);
        } catch (Exception e) {
            log.error("[模板管理] OT 文件上传失败: templateId={}", id, e);
            return Result.fail(500, "OT 文件上传失败: " + e.getMessage());
        }
    }

    /**
     * 上传 JSON Schema 描述文件并解析为树(SC_OFDDev)
     */
    @PostMapping("/{id}/upload-schema")
    @Operation(summary = "上传 JSON Schema 描述文件,解析为统一树状结构返回(SC_OFDDev)")
    public Result<TemplateTreeNode> uploadSchemaJson(@PathVariable("id") Long id,
                                                      @RequestParam("file") MultipartFile file) {
        log.info("[模板管理] 上传 JSON Schema: templateId={}, fileName={}, fileSize={}",
                id, file.getOriginalFilename(), file.getSize());
        try {
            // The service parses the uploaded JSON Schema and returns the resulting tree, which is
            // passed back unchanged.
            TemplateTreeNode tree = ofddevTemplateService.uploadSchemaJson(id, file);
            return Result.success(tree);
        } catch (Exception e) {
            log.error("[模板管理] JSON Schema 上传失败: templateId={}", id, e);
            return Result.fail(500, "JSON Schema 上传失败: " + e.getMessage());
        }
    }

    /**
     * 获取数据集字段 Schema(SC_OFDDev 绑定界面数据源)
     */
    @GetMapping("/{id}/data-schema")
    @Operation(summary = "获取数据集字段 Schema(SC_OFDDev 绑定界面数据源)")
    public Result<Map<String, Object>> getDataSchema(@PathVariable("id") Long id) {
        log.info("[模板管理] 获取数据 Schema: templateId={}", id);
        // No try block here, so an exception from getDataSchema propagates to Spring instead of
        // being turned into Result.fail.
        return Result.success(ofddevTemplateService.getDataSchema(id));
    }

    /**
     * 预览生成(不入库,返回 base64)(SC_OFDDev 专属)
     */
    @PostMapping("/preview")
    @Operation(summary = "预览生成(不入库,返回 base64,SC_OFDDev 专属)")
    public Result<Map<String, Object>> previewGenerate(@RequestBody PreviewRequest request) {
        // Logs the number of top-level keys in the test data, or 0 when data is null.
        log.info("[模板管理] 预览生成: otPath={}, testData字段数={}",
                request.getOtPath(),
                request.getData() != null ? request.getData().size() : 0);
        // Works purely from the request's paths, schema strings and data; no template id is
        // involved.
        OfddevRenderResult result = ofddevTemplateService.previewGenerate(
                request.getOtPath(), request.getSchemaJson(), request.getBindSchema(),
                request.getData(), request.getOutputFormat(), request.getTemplateConfig());

        // On failure the service's own error message is returned as a 500.
        if (!result.isSuccess()) {
            return Result.fail(500, result.getErrorMessage());
        }

        Map<String, Object> data = new java.util.LinkedHashMap<>();
        // Null strings are replaced with "" so the client always receives string values; fileSize
        // is passed through as returned.
        data.put("fileBase64", result.getFileBase64() != null ? result.getFileBase64() : "");
        data.put("fileSize", result.getFileSize());
        data.put("outputFormat", result.getOutputFormat() != null ? result.getOutputFormat() : "");
        return Result.success(data);
    }

    /**
     * 直接触发生成(基于已保存模板,SC_OFDDev 专属)
     */
    @PostMapping("/{id}/generate")
    @Operation(summary = "直接触发生成(基于已保存模板,SC_OFDDev 专属)")
    public Result<Map<String, Object>> generateDirect(@PathVariable("id") Long id,
                                                      @RequestBody GenerateRequest request) {
        log.info("[模板管理] 直接生成: templateId={}", id);
        // Unlike preview, this renders from the saved template with the given id and also reports
        // the filePath of the output.
        OfddevRenderResult result = ofddevTemplateService.generateDirect(id, request.getData(), request.getFileName());

        if (!result.isSuccess()) {
            return Result.fail(500, result.getErrorMessage());
        }

        Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("filePath", result.getFilePath() != null ? result.getFilePath() : "");
        data.put("fileBase64", result.getFileBase64() != null ? result.getFileBase64() : "");
        data.put("fileSize", result.getFileSize());
        data.put("outputFormat", result.getOutputFormat() != null ? result.getOutputFormat() : "");
        return Result.success(data);
    }

    // ═══════════════════════════════════════════════════════════════════
    // 请求/响应 DTO
    // ═══════════════════════════════════════════════════════════════════

    /**
     * 预览生成请求
     */
    @Data
    public static class PreviewRequest {
        /**
         * Path of the .ot file, passed straight to previewGenerate.
         */
        private String otPath;
        /**
         * Schema and bind schema travel as raw strings; parsing them is left to the service.
         */
        private String schemaJson;
        private String bindSchema;
        /**
         * Test data keyed by field name; may be null, which the log line above tolerates.
         */
        private Map<String, Object> data;
        private String outputFormat;
        private String templateConfig;
    }

    /**
     * 直接生成请求
     */
    @Data
    public static class GenerateRequest {
        /**
         * Field values used by generateDirect for rendering.
         */
        private Map<String, Object> data;
        /**
         * Passed to generateDirect as the requested output file name; may be null.
         */
        private String fileName;
    }

    /**
     * 测试模板
     */
    @GetMapping("/test")
    @Operation(summary = "测试模板")
    public Result<Void> testTemplate(@RequestParam(value = "generateType", required = false, defaultValue = "1") Integer generateType) {
        // Any generateType other than GENERATE_TYPE_PREVIEW is rejected before any file is read.
        if (!TemplateEntity.GENERATE_TYPE_PREVIEW.equals(generateType)) {
            return Result.fail(400, "仅支持预览模式");
        }
        FastConver instance = fastConverConfig.instance();
        // Fixed directory holding template.ofd and data.xml; the output result.ofd is written into
        // the same directory.
        String filePath = "/home/appuser/sc/template/test/";
        try {
            byte[] templateBytes = Files.readAllBytes(Paths.get(filePath + "template.ofd"));
            byte[] dataXmlBytes = Files.readAllBytes(Paths.get(filePath + "data.xml"));
            // The two empty lists are passed as fresh collections; the other arguments are fixed
            // values.
            byte[] templateResult = instance.convert("1", templateBytes, dataXmlBytes, new ArrayList<>(), new ArrayList<>(), 1L);
            // A null or empty conversion result writes nothing but still returns success.
            if (templateResult != null && templateResult.length > 0) {
                try (FileOutputStream outputStream = new FileOutputStream(filePath + "result.ofd")) {
                    outputStream.write(templateResult);
                }
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked, so read or write failures escape to Spring
            // instead of producing Result.fail.
            throw new RuntimeException(e);
        }
        return Result.success();
    }
}
