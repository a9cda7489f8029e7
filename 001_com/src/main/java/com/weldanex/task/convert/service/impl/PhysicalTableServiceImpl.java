/*
 * Builds physical database tables for data models on a given datasource through JdbcUtil.
 * ensureTable creates the main table from the model's fields when it is absent. In either case it
 * then walks the model's ARRAY fields, creating a child table for each matching sub-model and
 * recursing into that sub-model's own ARRAY fields. Each column list begins with
 * Constant.MAIN_TABLE_SYSTEM_FIELDS, followed by business fields mapped to SQL types. Failures on
 * a child table are logged and swallowed, while failures on the main table propagate. Existence
 * checks lowercase the name, but the main table is created under the name as passed.
 */
package com.weldanex.task.convert.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.weldanex.task.convert.constant.Constant;
import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.entity.DataFieldEntity;
import com.weldanex.task.convert.enums.DataTypeEnum;
import com.weldanex.task.convert.mapper.DataCollectionMapper;
import com.weldanex.task.convert.mapper.DataFieldMapper;
import com.weldanex.task.convert.service.IPhysicalTableService;
import com.weldanex.task.convert.util.JdbcUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 物理表管理服务实现
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class PhysicalTableServiceImpl implements IPhysicalTableService {

    private final JdbcUtil jdbcUtil;
    private final DataFieldMapper dataFieldMapper;
    private final DataCollectionMapper dataCollectionMapper;

    @Override
    public boolean tableExists(final Long datasourceId, final String tableName) {
        checkParam(datasourceId, tableName);
        // Locale.ROOT keeps the lowercasing independent of the JVM default locale.
        return jdbcUtil.checkTableExitsWithDatasource(datasourceId, tableName.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns true only when this call created the main table, and false when it already existed.
     * Missing parameters or a model without fields throw IllegalArgumentException.
     */
    @Override
    public boolean ensureTable(final Long modelId, final Long datasourceId, final String tableName) {
        if (modelId == null) {
            throw new IllegalArgumentException("ensureTable: modelId 不能为空");
        }
        checkParam(datasourceId, tableName);

        if (tableExists(datasourceId, tableName)) {
            log.info("[物理表服务] 表已存在, 跳过创建: table={}, datasourceId={}, modelId={}",
                    tableName, datasourceId, modelId);
            // Child tables are still checked when the main table exists, so ARRAY fields added
            // later get their tables.
            ensureSubTables(modelId, datasourceId);
            return false;
        }

        List<DataFieldEntity> fields = loadFields(modelId);
        createTableInternal(datasourceId, tableName, fields);
        log.info("[物理表服务] 主表创建成功: table={}, datasourceId={}, modelId={}",
                tableName, datasourceId, modelId);

        ensureSubTables(modelId, datasourceId);
        return true;
    }

    /**
     * 递归处理 ARRAY 字段的子表
     */
    private void ensureSubTables(final Long modelId, final Long datasourceId) {
        // This lookup sits outside the try, so a model with no fields throws to the caller. The
        // sub-model is matched on parentId and the field name as stored, while its table uses the
        // lowercased name. For example, field "Items" looks up sub-model "Items" and creates table
        // "items".
        List<DataFieldEntity> fields = loadFields(modelId);
        for (DataFieldEntity field : fields) {
            if (!Objects.equals(field.getType(), DataTypeEnum.ARRAY.getCode())) {
                continue;
            }
            String subTableName = field.getName() == null
                    ? null
                    : field.getName().toLowerCase(Locale.ROOT);
            if (!StringUtils.hasText(subTableName)) {
                continue;
            }
            // Each child is isolated, so one failing child does not stop its siblings or the main
            // table.
            try {
                DataCollectionEntity subModel = dataCollectionMapper.selectOne(
                        Wrappers
                                .lambdaQuery(DataCollectionEntity.class)
                                .eq(DataCollectionEntity::getParentId, modelId)
                                .eq(DataCollectionEntity::getName, field.getName())
                                .last("LIMIT 1"));
                if (subModel == null) {
                    log.warn("[物理表服务] ARRAY 字段对应子模型不存在, 跳过建子表: field={}, parentId={}",
                            field.getName(), modelId);
                    continue;
                }
                // An existing child table is left unaltered, but recursion into its own ARRAY
                // fields still happens.
                if (!tableExists(datasourceId, subTableName)) {
                    createTableInternal(datasourceId, subTableName, loadFields(subModel.getId()));
                    log.info("[物理表服务] 子表创建成功: table={}, parentModelId={}",
                            subTableName, modelId);
                }
                ensureSubTables(subModel.getId(), datasourceId);
            } catch (Exception e) {
                log.error("[物理表服务] 子表创建失败(不影响主表): table={}, parentModelId={}",
                        subTableName, modelId, e);
            }
        }
    }

    private void createTableInternal(final Long datasourceId,
                                     final String tableName,
                                     final List<DataFieldEntity> fields) {

        // LinkedHashMap keeps system columns first and business columns in field order. A repeated
        // name overwrites the type but keeps its first position.
        Map<String, String> columns = new LinkedHashMap<>();
        // Step 1: system fields
        for (Constant.FieldDef sysField : Constant.MAIN_TABLE_SYSTEM_FIELDS) {
            columns.put(sysField.name, " " + sysField.columnType);
        }
        // Step 2: business fields
        for (DataFieldEntity field : fields) {
            String name = field.getName();
            // The skipped names are already covered by system columns or reserved, and the
            // comparison ignores case, so no second column with different casing is added.
            if (!StringUtils.hasText(name)
                    || name.equalsIgnoreCase("id")
                    || name.equalsIgnoreCase("sync_data_time")
                    || isSystemField(name)) {
                continue;
            }
            // The order of checks decides the type: processed_flag becomes integer, names in
            // convertLineInclueFieldList become varchar(512), foreign keys become bigint, ARRAY
            // and OBJECT are dropped, TEXT becomes text, and anything else becomes varchar(500).
            // For example, a TEXT field with fkModelId becomes bigint.
            if ("processed_flag".equalsIgnoreCase(name)) {
                columns.put(name, " integer");
                continue;
            }
            if (Constant.convertLineInclueFieldList.contains(name.toLowerCase(Locale.ROOT))) {
                columns.put(name, " varchar(512)");
                continue;
            }
            if (field.getFkModelId() != null) {
                columns.put(name, " bigint");
                continue;
            }
            Integer type = field.getType();
            if (type == null) {
                type = DataTypeEnum.FIELD.getCode();
            }
            // ARRAY and OBJECT fields get no column; ARRAY fields become child tables instead.
            if (Objects.equals(type, DataTypeEnum.ARRAY.getCode())
                    || Objects.equals(type, DataTypeEnum.OBJECT.getCode())) {
                continue;
            }
            String columnType = Objects.equals(type, DataTypeEnum.TEXT.getCode())
                    ? " text"
                    : " varchar(500)";
            columns.put(name, columnType);
        }

        jdbcUtil.createTableWithDatasource(datasourceId, tableName, columns);
        // The logged count includes the system columns.
        log.info("[物理表服务] DDL 执行完成: table={}, datasourceId={}, 列数={}",
                tableName, datasourceId, columns.size());
    }

    private List<DataFieldEntity> loadFields(final Long modelId) {
        List<DataFieldEntity> fields = dataFieldMapper.selectByModelId(modelId);
        // A null or empty field list throws, so no table is ever created without business fields.
        if (fields == null || fields.isEmpty()) {
            throw new IllegalArgumentException("模型字段为空, 无法建表: modelId=" + modelId);
        }
        return fields;
    }

    private boolean isSystemField(final String name) {
        for (Constant.FieldDef sysField : Constant.MAIN_TABLE_SYSTEM_FIELDS) {
            if (name.equalsIgnoreCase(sysField.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null datasourceId, or a null, empty or whitespace-only tableName, throws
     * IllegalArgumentException.
     */
    private void checkParam(final Long datasourceId, final String tableName) {
        if (datasourceId == null) {
            throw new IllegalArgumentException("datasourceId 不能为空");
        }
        if (!StringUtils.hasText(tableName)) {
            throw new IllegalArgumentException("tableName 不能为空");
        }
    }
}
