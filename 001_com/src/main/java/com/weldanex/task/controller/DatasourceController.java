/*
 * Serves the /config/datasource endpoints, which manage stored data source records and read live
 * database metadata such as schemas, tables, fields and rows. Create, update, delete, paging,
 * listing, state changes and counts go through the injected IDatasourceService. Metadata and
 * connection-test endpoints turn connection details into a DataSourceInfo with DataSourceConvert,
 * then call a DataSourceServiceImpl created on each request rather than injected. The by-id
 * variants first load the stored DatasourceEntity and then take the same metadata path. Every
 * endpoint wraps its outcome in Result.
 */
package com.weldanex.task.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.result.Result;
import com.weldanex.task.convert.datasource.bean.DataSourceInfo;
import com.weldanex.task.convert.datasource.exception.OperateException;
import com.weldanex.task.convert.datasource.schema.Field;
import com.weldanex.task.convert.datasource.schema.Schema;
import com.weldanex.task.convert.datasource.schema.Table;
import com.weldanex.task.convert.datasource.service.IDataSourceService;
import com.weldanex.task.convert.datasource.service.impl.DataSourceServiceImpl;
import com.weldanex.task.convert.dto.DatasourcePageDTO;
import com.weldanex.task.convert.entity.DatasourceEntity;
import com.weldanex.task.convert.service.IDatasourceService;
import com.weldanex.task.convert.util.DataSourceConvert;
import com.weldanex.task.convert.vo.AddDatasourceVO;
import com.weldanex.task.convert.vo.DataSourceVO;
import com.weldanex.task.convert.vo.DatasourcePageVO;
import com.weldanex.task.convert.vo.UpdateDatasourceVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据源控制层
 */
@RestController
@RequestMapping("/config/datasource")
@Tag(name = "数据源管理", description = "数据源的增删改查、连接测试、元数据查询等接口")
@RequiredArgsConstructor
public class DatasourceController {

    /**
     * Used only by tablesById, testById and refresh; the other endpoints log nothing here.
     */
    private static final Logger log = LoggerFactory.getLogger(DatasourceController.class);

    /**
     * Persistence service for stored data source records; its getBaseMapper is also used directly
     * for the name-uniqueness queries.
     */
    private final IDatasourceService datasourceService;
    /**
     * Used only to render the tablesById response as JSON for the log; it never shapes a response.
     */
    private final ObjectMapper objectMapper;

    /**
     * 添加数据源
     *
     * @param addDatasourceVO
     * @return Result<Void>
     */
    @PostMapping("/add")
    @Operation(summary = "添加数据源")
    public Result<Void> addDatasource(@RequestBody @Validated AddDatasourceVO addDatasourceVO) {
        // Rejects the insert when any stored record already has this name, before the service is
        // called.
        LambdaQueryWrapper<DatasourceEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DatasourceEntity::getName, addDatasourceVO.getName());
        List<DatasourceEntity> existingDatasource = datasourceService.getBaseMapper().selectList(wrapper);
        if (ObjectUtil.isNotEmpty(existingDatasource)) {
            return Result.fail("数据源名称重复");
        }
        // A positive count means the row was inserted; zero or less is reported as a generic
        // failure.
        int i = datasourceService.addDatasource(addDatasourceVO);
        return i > 0 ? Result.success() : Result.fail("操作失败");
    }

    /**
     * 删除数据源
     *
     * @param id
     * @return Result<Void>
     */
    @DeleteMapping("/delete/{id}")
    @Operation(summary = "删除数据源")
    public Result<Void> deleteById(@PathVariable("id") Long id) {
        // Zero affected rows, for example an unknown id, is reported as failure rather than
        // success.
        int i = datasourceService.deleteById(id);
        return i > 0 ? Result.success() : Result.fail("操作失败");
    }

    /**
     * 修改数据源
     *
     * @param updateDatasourceVO
     * @return Result<Void>
     */
    @PostMapping("/update")
    @Operation(summary = "修改数据源")
    public Result<Void> updateById(@RequestBody @Validated UpdateDatasourceVO updateDatasourceVO) {
        // Excludes the record's own id, so saving a record under its current name passes, while
        // renaming record 5 to a name held by record 7 is rejected.
        LambdaQueryWrapper<DatasourceEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DatasourceEntity::getName, updateDatasourceVO.getName())
                .ne(DatasourceEntity::getId, updateDatasourceVO.getId());
        List<DatasourceEntity> existingDatasource = datasourceService.getBaseMapper().selectList(wrapper);
        if (ObjectUtil.isNotEmpty(existingDatasource)) {
            return Result.fail("数据源名称重复");
        }
        // The service's return value chooses the message: a positive count means success, -1 means
        // no record has this id, and anything else, such as 0, gets the generic retry message.
        int i = datasourceService.UpdateById(updateDatasourceVO);
        if (i > 0) {
            return Result.success();
        }
        if (i == -1) {
            return Result.fail("数据源不存在，请核对 id；长整型 id 在 JSON 中请用字符串传递，避免与列表展示不一致");
        }
        return Result.fail("更新失败，请稍后重试");
    }

    /**
     * 数据源 分页查询
     *
     * @param datasourcePageVO
     * @return Result<IPage < DatasourcePageDTO>>
     */
    @PostMapping("/page")
    @Operation(summary = "分页查询数据源列表")
    public Result<IPage<DatasourcePageDTO>> getByPage(@RequestBody DatasourcePageVO datasourcePageVO) {
        // Paging and filtering are done entirely by the service; the page is returned unchanged.
        IPage<DatasourcePageDTO> page = datasourceService.getByPage(datasourcePageVO);
        return Result.success(page);
    }


    /**
     * 数据源 列表
     * @return  Result<List<DatasourcePageDTO>>
     */
    @GetMapping("/list")
    @Operation(summary = "数据源列表(不分页)")
    public Result<List<DatasourcePageDTO>> list(DatasourcePageVO datasourcePageVO){
        // Mapped to GET with no @RequestBody, so the filter fields are bound from query
        // parameters.
        List<DatasourcePageDTO> list = datasourceService.listDataSourceList(datasourcePageVO);
        return Result.success(list);
    }

    /**
     * 验证数据源连接
     *
     * @param vo
     * @return Result<Boolean>
     */
    @PostMapping("/test")
    @Operation(summary = "验证数据源连接(通过连接信息)")
    public Result<Boolean> test(@RequestBody DataSourceVO vo) {
        // Tests only the connection details in the request body; no stored record is read or
        // changed.
        DataSourceInfo dataSourceInfo = DataSourceConvert.convert(vo);
        IDataSourceService dss = new DataSourceServiceImpl();
        // Starts false, but an OperateException is rethrown as a RuntimeException, so a failed
        // test propagates out of the method instead of returning false or Result.fail as testById
        // does.
        boolean test = false;
        try {
            test = dss.testDataSource(dataSourceInfo);
        } catch (OperateException e) {
            throw new RuntimeException(e);
        }
        return Result.success(test);
    }


    /**
     * 启用/停用数据源
     *
     * @param vo
     * @return Result<Void>
     */
    @PostMapping("/updateState")
    @Operation(summary = "启用/停用数据源")
    public Result<Void> updateState(@RequestBody UpdateDatasourceVO vo) {
        // Reuses UpdateDatasourceVO without @Validated, so the rules applied to a full update are
        // not checked here; zero updated rows is reported as failure.
        int updatedRows = datasourceService.updateState(vo);
        return updatedRows > 0 ? Result.success() : Result.fail("操作失败");
    }


    /**
     * 获取数据库列表
     *
     * @param vo
     * @return Result<List < String>>
     */
    @PostMapping("/databases")
    @Operation(summary = "获取数据库列表")
    public Result<List<String>> getDatabasesList(@RequestBody DataSourceVO vo) throws OperateException {
        // OperateException is declared rather than caught, so connection or metadata errors
        // propagate to the caller unchanged.
        DataSourceInfo dataSourceInfo = DataSourceConvert.convert(vo);
        IDataSourceService dataSourceService = new DataSourceServiceImpl();
        List<String> schemaNames = dataSourceService.getDataSourceSchemas(dataSourceInfo);
        return Result.success(schemaNames);
    }

    /**
     * 获取库下表列表
     *
     * @param vo
     * @return Result<List < String>>
     */
    @PostMapping("/tables")
    @Operation(summary = "获取库下表列表(通过连接信息)")
    public Result<List<String>> getTableList(@RequestBody DataSourceVO vo) {
        // Starts empty so that a null schema still returns success with an empty list.
        List<String> list = new ArrayList<>();
        DataSourceInfo dataSourceInfo = DataSourceConvert.convert(vo);
        IDataSourceService dss = new DataSourceServiceImpl();
        try {
            Schema schema = dss.getDataSourceSchema(dataSourceInfo);
            if (schema != null) {
                List<Table> tables = schema.getTables();
                for (Table table : tables) {
                    list.add(table.getName());
                }
            }
        } catch (OperateException e) {
            throw new RuntimeException(e);
        }
        return Result.success(list);
    }

    /**
     * 获取表下字段列表
     *
     * @param vo
     * @return Result<List < Field>>
     */
    @PostMapping("/fields")
    @Operation(summary = "获取表下字段列表(通过连接信息)")
    public Result<List<Field>> getFieldList(@RequestBody DataSourceVO vo) {
        // Returns the fields of the first table whose name equals the requested tableName exactly,
        // including case.
        DataSourceInfo dataSourceInfo = DataSourceConvert.convert(vo);
        IDataSourceService dss = new DataSourceServiceImpl();
        try {
            Schema schema = dss.getDataSourceSchema(dataSourceInfo);
            if (schema != null) {
                List<Table> tables = schema.getTables();
                for (Table table : tables) {
                    if (table.getName().equals(vo.getTableName())) {
                        List<Field> fields = table.getFields();
                        return Result.success(fields);
                    }
                }
            }
        } catch (OperateException e) {
            throw new RuntimeException(e);
        }


        // Reached when the schema is null or no table name matches; this is success with no
        // payload, not a failure.
        return Result.success();
    }

    /**
     * 获取表数据
     *
     * @param dataSourceVO
     * @return Result<List < Map < String, Object>>>
     */
    @PostMapping("/data")
    @Operation(summary = "根据数据源ID+表名获取数据")
    public Result<List<Map<String, Object>>> getDataList(@RequestBody DataSourceVO dataSourceVO) throws SQLException, OperateException {
        // Rows are read through the stored record identified by id, with the request's table name
        // and filter condition; SQL and operation errors propagate.
        List<Map<String, Object>> list =
                datasourceService.getDataList(dataSourceVO.getId(),
                        dataSourceVO.getTableName(),
                        dataSourceVO.getFilterCondition());
        return Result.success(list);
    }

    /**
     * 根据数据源ID获取表列表
     *
     * @return Result<List < String>>
     */
    @PostMapping("/tablesById")
    @Operation(summary = "根据数据源ID获取表信息")
    public Result<List<String>> getTableByDataSourceId(@RequestBody DataSourceVO vo) {
        log.info("[tablesById] 请求参数 id={}，vo={}", vo.getId(), vo);
        List<String> tableList = datasourceService.getTableByDataSourceId(vo.getId());
        // Logs the text "null" instead of a size when the service returns no list, so the size
        // call never runs on null.
        log.info("[tablesById] 返回表/视图数量={}，list={}", tableList == null ? "null" : Integer.valueOf(tableList.size()), tableList);
        Result<List<String>> result = Result.success(tableList);
        // Serialization is only for logging; if it throws, a warning is logged and the same result
        // is still returned.
        try {
            log.info("[tablesById] 序列化后的响应JSON: {}", objectMapper.writeValueAsString(result));
        } catch (Exception e) {
            log.warn("[tablesById] 响应序列化日志失败", e);
        }
        return result;
    }

    /**
     * 获取字段列表
     *
     * @param dataSourceVO
     * @return Result<List < Field>>
     */
    @PostMapping("/fieldsById")
    @Operation(summary = "根据数据源ID+表名获取字段信息")
    public Result<List<Field>> getFieldByDataSourceId(@RequestBody DataSourceVO dataSourceVO) {
        // An unknown id is answered with failure before any connection is attempted.
        DatasourceEntity datasourceEntity = datasourceService.getById(dataSourceVO.getId());
        if (Objects.isNull(datasourceEntity)) {
            return Result.fail("无效的数据源ID");
        }
        // A fresh VO is filled from the stored record so DataSourceConvert gets the same input as
        // the connection-info endpoints; the request's tableName is deliberately not copied and is
        // used only in the match below.
        DataSourceVO vo= new DataSourceVO();
        /**
         * host: 数据库主机地址
         */
        vo.setHost(datasourceEntity.getHost());
        /**
         * dbType: 数据库类型
         */
        vo.setDbType(datasourceEntity.getDbType());
        /**
         * port: 数据库端口
         */
        vo.setPort(datasourceEntity.getPort());
        /**
         * username: 用户名
         */
        vo.setUsername(datasourceEntity.getUsername());
        /**
         * password: 密码
         */
        vo.setPassword(datasourceEntity.getPassword());
        /**
         * schemaName: 特定数据库下的schema名称
         */
        vo.setSchemaName(datasourceEntity.getSchemaName());
        /**
         * pattern:需要查询的表名样式过滤
         */
        vo.setPattern(datasourceEntity.getPattern());

        DataSourceInfo dataSourceInfo = DataSourceConvert.convert(vo);
        IDataSourceService dss = new DataSourceServiceImpl();
        try {
            Schema schema = dss.getDataSourceSchema(dataSourceInfo);
            if (schema != null) {
                List<Table> tables = schema.getTables();
                for (Table table : tables) {
                    // Compares against the table name from the request body, not the VO built from
                    // the stored record.
                    if (table.getName().equals(dataSourceVO.getTableName())) {
                        List<Field> fields = table.getFields();
                        return Result.success(fields);
                    }
                }
            }
        } catch (OperateException e) {
            throw new RuntimeException(e);
        }


        // As in getFieldList, a null schema or an unmatched table name gives success with no data.
        return Result.success();
    }


    /**
     * 按分类获取已启用的数据源列表
     * @param category 分类
     * @return 数据源列表
     */
    @GetMapping("/category/{category}")
    @Operation(summary = "按分类获取数据源")
    public Result<List<DatasourceEntity>> getByCategory(@PathVariable("category") Integer category) {
        // Only records whose state equals 1 are returned, and the category condition is added only
        // when category is non-null.
        LambdaQueryWrapper<DatasourceEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DatasourceEntity::getState, 1);
        if (category != null) {
            queryWrapper.eq(DatasourceEntity::getCategory, category);
        }
        List<DatasourceEntity> list = datasourceService.list(queryWrapper);
        return Result.success(list);
    }

    /**
     * 根据ID测试数据源连接
     * @param id 数据源ID
     * @return 是否连接成功
     */
    @GetMapping("/testById/{id}")
    @Operation(summary = "根据ID测试数据源连接")
    public Result<Boolean> testById(@PathVariable("id") Long id) {
        // Unlike test, connection failures here are caught, logged with the id, and returned as
        // Result.fail carrying the exception message.
        DatasourceEntity entity = datasourceService.getById(id);
        if (entity == null) {
            return Result.fail("数据源不存在");
        }
        // Converts directly from the stored entity instead of going through a DataSourceVO as
        // fieldsById does.
        DataSourceInfo dataSourceInfo = DataSourceConvert.convert(entity);
        IDataSourceService dss = new DataSourceServiceImpl();
        try {
            boolean test = dss.testDataSource(dataSourceInfo);
            return Result.success(test);
        } catch (OperateException e) {
            log.error("数据源连接测试失败, id: {}", id, e);
            return Result.fail("连接测试失败: " + e.getMessage());
        }
    }

    /**
     * 根据ID刷新数据源连接池
     * @param id 数据源ID
     * @return 刷新结果
     */
    @GetMapping("/refresh/{id}")
    @Operation(summary = "刷新数据源连接池")
    public Result<Boolean> refresh(@PathVariable("id") Long id) {
        try {
            // Any exception from the refresh becomes a failure whose message includes the
            // exception text; success carries no Boolean payload despite the declared type.
            datasourceService.refreshDataSource(id);
            return Result.success();
        } catch (Exception e) {
            log.error("数据源刷新失败, id: {}", id, e);
            return Result.fail("刷新失败: " + e.getMessage());
        }
    }

    /**
     * 获取数据源总数
     * @return 数据源总数
     */
    @GetMapping("/count")
    @Operation(summary = "获取数据源数量")
    public Result<Integer> getCount() {
        // Counting is left entirely to the service; the number is returned as is.
        int count = datasourceService.getCount();
        return Result.success(count);
    }
}
