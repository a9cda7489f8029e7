/*
 * REST controller under /config/data-collection that turns HTTP requests into calls on four
 * injected services and wraps each outcome in Result. The physical-table endpoints share
 * deriveTableName, so the table name comes from the model's trimmed, lower-cased name rather than
 * from request input. Export serializes the service's detail view to JSON and streams it back as a
 * downloadable attachment. Import reads an uploaded text file line by line and passes the text to
 * importStr, together with an optional business-line id that parseLongParam reads leniently. The
 * controller keeps no state of its own beyond the injected services.
 */
package com.weldanex.task.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.Result;
import com.weldanex.task.convert.constant.Constant;
import com.weldanex.task.convert.dto.DataFieldDTO;
import com.weldanex.task.convert.dto.collection.CollectionDTO;
import com.weldanex.task.convert.entity.CjDataModelFieldBindSqlEntity;
import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.entity.DataFieldEntity;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.service.DataCollectionService;
import com.weldanex.task.convert.service.DataFieldService;
import com.weldanex.task.convert.service.IPhysicalTableService;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.convert.vo.collection.AddCollectionVo;
import com.weldanex.task.convert.vo.collection.AddSourceCollVo;
import com.weldanex.task.convert.vo.collection.CjDataModelBindSaveVo;
import com.weldanex.task.convert.vo.collection.DataCollectionPageVo;
import com.weldanex.task.convert.vo.collection.EditCollectionVo;
import com.weldanex.task.convert.vo.collection.EditFieldVo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 数据集管理控制器
 * <p>
 * 提供数据集的增删改查、导入导出、字段管理等接口。
 * 系统字段到 DocumentDTO 的映射定义见 {@link com.weldanex.task.convert.constant.Constant#SYSTEM_FIELD_DTO_MAPPING}。
 * </p>
 *
 * @see com.weldanex.task.convert.constant.Constant.FieldMapping
 */
@Slf4j
@RestController
@RequestMapping("/config/data-collection")
@Tag(name = "数据集管理", description = "数据集的增删改查、导入导出、字段管理等接口")
@RequiredArgsConstructor
public class DataCollectionController {

    /**
     * The Lombok-generated constructor fills these final fields; the handlers share nothing else
     * between requests.
     */
    private final DataCollectionService collectionService;
    private final DataFieldService fieldService;
    private final ITemplateService templateService;
    private final IPhysicalTableService physicalTableService;

    // ========== 物理表幂等建表 / 存在性检查 ==========

    /**
     * 按模型字段创建（或确保已存在）物理表，可幂等调用。
     * <p>
     * body: {@code {datasourceId, tableName?}}
     * <ul>
     *   <li>datasourceId 必填</li>
     *   <li>tableName 可选：即使传入也忽略，目标表名以「模型名小写」为准</li>
     * </ul>
     * <ul>
     *   <li>物理表已存在 → {@code {created:false, exists:true}}（不报错）</li>
     *   <li>首次走到建表 → {@code {created:true, exists:false}}</li>
     * </ul>
     * 参数非法返回 400，其余失败返回 500。
     */
    @PostMapping("/{id}/create-table")
    @Operation(summary = "按模型字段创建物理表(幂等)",
            description = "TABLE 存储模式使用：body 只需 {datasourceId}；目标表名自动=模型名小写(body.tableName 兼容保留但被忽略)；"
                    + "主模型中 ARRAY 字段对应子模型(parentId=本模型且 name=字段名)会一并按其字段建子表")
    public Result<Map<String, Object>> createTable(@PathVariable("id") Long id, @RequestBody Map<String, Object> body) {
        // 1. 拿模型
        DataCollectionEntity model = collectionService.getById(id);
        // The model is looked up first, so an unknown id yields 400 before the body is inspected
        // at all.
        if (model == null) {
            return Result.fail(400, "模型不存在: " + id);
        }
        // datasourceId may arrive as a JSON number or a JSON string; String.valueOf followed by
        // Long.valueOf accepts both, so 7 and "7" both become 7L.
        Long datasourceId = body.get("datasourceId") == null
                ? null
                : Long.valueOf(String.valueOf(body.get("datasourceId")));
        if (datasourceId == null) {
            return Result.fail(400, "datasourceId 不能为空");
        }
        // 2. 目标表名 = 模型名小写；body.tableName 兼容保留但忽略（不信任入参）
        String tableName = deriveTableName(model);
        // A null or blank model name derives to "", which is rejected here, so ensureTable is
        // never called with an empty table name.
        if (!StringUtils.hasText(tableName)) {
            return Result.fail(400, "模型名为空，无法确定目标表名");
        }
        try {
            // ensureTable returns true only when it actually created the table. exists is reported
            // as its negation, so an already-present table gives created=false and exists=true
            // instead of an error, which makes repeated calls harmless.
            boolean created = physicalTableService.ensureTable(id, datasourceId, tableName);
            Map<String, Object> data = new HashMap<>();
            data.put("created", created);
            data.put("exists", !created);
            data.put("tableName", tableName);
            return Result.success(data);
        } catch (IllegalArgumentException e) {
            return Result.fail(400, e.getMessage());
        } catch (Exception e) {
            log.error("[数据集管理] 建表失败: modelId={}, table={}", id, tableName, e);
            return Result.fail(500, "建表失败: " + e.getMessage());
        }
    }

    /**
     * 检查指定表名在数据源下是否存在（query 参数版）。
     * <p>
     * {@code GET /config/data-collection/{id}/table-exists?datasourceId=&tableName=（可省略,缺省=模型名小写）}
     * → {@code {data:{exists:true/false, tableName}}}
     */
    @GetMapping("/{id}/table-exists")
    @Operation(summary = "检查物理表是否存在",
            description = "params: datasourceId(必填), tableName(可选, 缺省=模型名小写)；返回 {exists:boolean}")
    public Result<Map<String, Object>> tableExists(@PathVariable("id") Long id,
                                                   @RequestParam("datasourceId") Long datasourceId,
                                                   @RequestParam(value = "tableName", required = false) String tableName) {
        // An explicit tableName takes precedence. The model is loaded only when the name is blank,
        // so an unknown model id is reported only in that case.
        if (!StringUtils.hasText(tableName)) {
            DataCollectionEntity model = collectionService.getById(id);
            if (model == null) {
                return Result.fail(400, "模型不存在: " + id);
            }
            tableName = deriveTableName(model);
        }
        // The name can still be empty at this point only if the model's name was null or blank.
        if (!StringUtils.hasText(tableName)) {
            return Result.fail(400, "模型名为空，无法确定目标表名");
        }
        try {
            // The name is lower-cased with Locale.ROOT both for the lookup and for the response.
            // For example, "Orders" is checked and reported as "orders" whatever the server's
            // default locale is.
            boolean exists = physicalTableService.tableExists(datasourceId, tableName.toLowerCase(java.util.Locale.ROOT));
            return Result.success(Map.of("exists", exists, "tableName", tableName.toLowerCase(java.util.Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return Result.fail(400, e.getMessage());
        } catch (Exception e) {
            log.error("[数据集管理] 查表失败: datasourceId={}, table={}", datasourceId, tableName, e);
            return Result.fail(500, "检查表存在性失败: " + e.getMessage());
        }
    }

    /**
     * 确定目标表名：模型名小写（trim）。
     */
    private String deriveTableName(DataCollectionEntity model) {
        // A null name maps to "", so callers need only a hasText check; for example, "  Orders "
        // becomes "orders".
        return model.getName() == null ? "" : model.getName().trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Page reports current and size as long values, and they are narrowed to int for PageResult;
     * total keeps its long type.
     */
    @PostMapping("/page")
    @Operation(summary = "分页列表")
    public Result<PageResult<DataCollectionEntity>> page(@RequestBody DataCollectionPageVo pageVo) {
        Page<DataCollectionEntity> page = collectionService.pageList(pageVo);
        return Result.success(PageResult.of(page.getTotal(), (int)page.getCurrent(), (int)page.getSize(), page.getRecords()));
    }

    /**
     * 按业务线查询根级数据集（与分页列表业务线维度一致，不分页）。
     * <p>
     * 仅返回 {@code parent_id=0} 的一层根数据集；{@code busLineId} 传了 → 按业务线查询；
     * 不传 → 返回全部根级数据集（含公共数据集）。
     */
    @GetMapping("/list")
    @Operation(summary = "按业务线查询根级数据集列表",
            description = "与分页列表在业务线维度一致（仅 parent_id=0），不分页。busLineId 可选：不传返回全部根级数据集（含公共数据集）。网关示例：GET /api/task/config/data-collection/list?busLineId=1")
    public Result<List<DataCollectionEntity>> listByBusLine(@RequestParam(value = "busLineId", required = false) Long busLineId) {
        // A null busLineId is passed through unchanged; the service decides what an absent
        // business line returns.
        return Result.success(collectionService.listRootByBusLineId(busLineId));
    }

    @PostMapping("/add")
    @Operation(summary = "新增数据集")
    public Result<Void> add(@Valid @RequestBody AddCollectionVo add) {
        collectionService.add(add);
        return Result.success();
    }

    /**
     * Deletion is exposed as a GET request, and the response carries removeById's boolean result.
     */
    @GetMapping("/del/{id}")
    @Operation(summary = "删除数据集")
    public Result<Boolean> del(@PathVariable("id") Long id) {
        return Result.success(collectionService.removeById(id));
    }

    @GetMapping("/delField/{id}")
    @Operation(summary = "删除字段")
    public Result<Boolean> delField(@PathVariable("id") Long id) {
        final DataFieldEntity fieldEntity = fieldService.getById(id);
        final List<TemplateEntity> entities = templateService.list(
                Wrappers.<TemplateEntity>lambdaQuery().eq(TemplateEntity::getDataSetId, id));
        return Result.success(fieldService.removeById(id));
    }

    @PostMapping("/updateField")
    @Operation(summary = "修改字段信息")
    public Result<Boolean> updateField(@RequestBody EditFieldVo vo) {
        final DataFieldEntity field = fieldService.getById(vo.getId());
        // A missing field is signalled by throwing NullPointerException with a user-facing
        // message, not by returning a failed Result.
        if (Objects.isNull(field)) {
            throw new NullPointerException("字段信息不存在，请刷新重试。");
        }
        // Matching properties of vo overwrite the loaded entity, including id. The update time is
        // set after the copy, so any value the client sent for it is replaced by the server clock.
        BeanUtil.copyProperties(vo, field);
        field.setUpdateByTime(LocalDateTime.now());
        return Result.success(fieldService.updateById(field));
    }

    @GetMapping("/detailField/{id}")
    @Operation(summary = "字段详情")
    public Result<DataFieldDTO> detailField(@PathVariable("id") Long id) {
        final DataFieldEntity field = fieldService.getById(id);
        // The entity is converted so that the response carries the DataFieldDTO shape rather than
        // the persistence entity.
        final DataFieldDTO dataFieldDTO = BeanUtil.copyProperties(field, DataFieldDTO.class);
        return Result.success(dataFieldDTO);
    }

    @GetMapping("/detail")
    @Operation(summary = "查看数据集详情")
    public Result<CollectionDTO> detail(@RequestParam(value = "id", required = false) Long id,
                                        @RequestParam(value = "busLineId", required = false) Long busLineId,
                                        @RequestParam(value = "busLineName", required = false) Long busLineName) {
        // All three parameters are optional and are handed unchanged to the service's
        // three-argument detail.
        return Result.success(collectionService.detail(id, busLineId, busLineName));
    }

    @PostMapping("/edit")
    @Operation(summary = "数据集信息编辑")
    public Result<Boolean> edit(@RequestBody EditCollectionVo editVo) {
        return Result.success(collectionService.edit(editVo));
    }

    @GetMapping("/export/{id}")
    @SuppressWarnings("java:S1141")
    @Operation(summary = "导出数据集")
    public void export(@PathVariable("id") Long id, HttpServletResponse response) {
        // This uses the four-argument detail overload with a TRUE flag, unlike the /detail
        // endpoint, and the result is serialized to a JSON string with Hutool.
        CollectionDTO detail = collectionService.detail(id, null, null, Boolean.TRUE);
        final String str = JSONUtil.toJsonStr(detail);
        InputStream inputStream = null;
        ServletOutputStream out = null;
        try {
            //创建输入流
            inputStream = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
            //输出流
            out = response.getOutputStream();
            // The file name is the collection name plus a fixed suffix. It is URL-encoded as UTF-8
            // so that non-ASCII characters survive in the Content-Disposition header; URLEncoder
            // turns spaces into '+'.
            String fileName;
            //设置响应信息
            response.setContentType("application/octet-stream");
            //对文件名进行 URL 编码
            fileName = URLEncoder.encode(detail.getName() + "-数据集.txt", "UTF-8");
            //设置响应头
            response.addHeader("Content-Disposition", "attachment;filename=" + fileName);
            // The JSON bytes are copied in 1024-byte chunks. read returns -1 at the end of the
            // in-memory stream, which ends the loop.
            byte[] b = new byte[1024];
            int i;
            while ((i = inputStream.read(b)) > 0) {
                out.write(b, 0, i);
            }
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, because the void handler has no
            // Result to report a failure through.
            throw new RuntimeException(e);
        } finally {
            // Both streams are closed in finally, input first and then output. An IOException
            // raised while closing is also rethrown unchecked.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @PostMapping(value = "/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @SuppressWarnings("java:S112")
    @Operation(summary = "文件导入数据集（multipart：必填 file；可选业务线 id：busLineId 或兼容旧参数 bussinessId，表单或 URL 查询均可；不传业务线则按公共数据集导入，JSON 根节点含 docLineId 时优先使用）")
    public Result<Boolean> importCollectionByFile(
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "bussinessId", required = false) String bussinessId,
            @RequestParam(value = "busLineId", required = false) String busLineId) {
        // busLineId wins over the legacy bussinessId. For example, busLineId="12" with
        // bussinessId="5" gives 12, busLineId="abc" with bussinessId="5" gives 5, and both absent
        // gives null.
        final Long bizLine = parseLongParam(busLineId) != null
                ? parseLongParam(busLineId)
                : parseLongParam(bussinessId);
        StringBuilder content = new StringBuilder();
        // readLine strips line terminators and each line is re-appended with "\n". CRLF input
        // therefore reaches importStr with LF endings, and non-empty content always ends in a
        // newline.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream(),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The two-argument importStr receives the business line. A null value means no line was
        // supplied.
        return Result.success(collectionService.importStr(content.toString(), bizLine));
    }

    /**
     * Parsing is lenient. null, blank, the literal "null" in any case, and non-numeric text all
     * give null rather than an error; " 42 " gives 42.
     */
    private Long parseLongParam(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        try {
            return Long.parseLong(trimmed);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @PostMapping("/import/json")
    @Operation(summary = "JSON导入数据集")
    public Result<Boolean> importCollectionByStr(@RequestBody Map<String, Object> vo) {
        // The JSON body is re-serialized to a string and passed to the one-argument importStr, so
        // no business line is supplied on this path.
        return Result.success(collectionService.importStr(JSONUtil.toJsonStr(vo)));
    }

    @PostMapping("/sourcesConvertColl")
    @Operation(summary = "根据数据源表字段创建数据集")
    public Result<Boolean> sourcesConvertColl(@RequestBody AddSourceCollVo vo) {
        // The service builds the collection from the data-source table fields described by vo and
        // returns its boolean outcome.
        return Result.success(collectionService.sourcesConvertColl(vo));
    }

    /**
     * 保存数据集字段的「库/视图」绑定（模型级 + 字段级，整体覆盖保存，先删后建）。
     * <p>
     * 模型级绑定（field_id 空）决定调度任务查询的数据源与表/视图名；
     * 字段级绑定映射数据集字段在该结果集中的列名。
     */
    @PostMapping("/bind-sql/save")
    @Operation(summary = "保存数据集字段→库/视图绑定",
            description = "整体覆盖保存（先删后建）。模型级绑定（field_id为空）决定调度任务查询的数据源与表/视图名；"
                    + "字段级绑定映射数据集字段→库/视图列名。返回保存后的绑定记录列表。")
    public Result<List<CjDataModelFieldBindSqlEntity>> saveBindSql(
            @Valid @RequestBody CjDataModelBindSaveVo vo) {
        // @Valid checks CjDataModelBindSaveVo before the overwrite-style save runs. The response
        // lists the records as they stand after saving.
        return Result.success(collectionService.saveBindSql(vo));
    }

    /**
     * 查询数据集字段→库/视图的绑定记录。
     * <p>
     * 返回该数据集全部绑定记录（模型级在前，字段级在后）。
     */
    @GetMapping("/bind-sql/{modelId}")
    @Operation(summary = "查询数据集字段→库/视图绑定记录",
            description = "返回该数据集全部绑定记录（模型级在前，字段级在后）")
    public Result<List<CjDataModelFieldBindSqlEntity>> listBindSql(@PathVariable("modelId") Long modelId) {
        // The order of the returned records, model-level binding first and then field-level
        // bindings, is produced by the service.
        return Result.success(collectionService.listBindSql(modelId));
    }

    /**
     * 获取主表系统字段到DocumentDTO的映射定义
     * <p>
     * 返回系统字段（用于med-index上报）的映射关系，包括物理表列名、DocumentDTO字段名、DTO路径和字段描述。
     * </p>
     *
     * @return 系统字段映射列表
     */
    @GetMapping("/system-field-mapping")
    @Operation(summary = "获取主表系统字段到DocumentDTO的映射定义",
            description = "返回系统字段（用于med-index上报）的映射关系，包括物理表列名、DocumentDTO字段名、DTO路径和描述")
    public Result<List<Constant.FieldMapping>> getSystemFieldMapping() {
        // The shared constant list is returned directly, so every call yields the same mapping
        // without any database access.
        return Result.success(Constant.SYSTEM_FIELD_DTO_MAPPING);
    }
}
