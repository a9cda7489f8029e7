/*
 * Reads rows for a schedule job from a physical table or a view over JDBC, optionally narrowed to
 * a half-open time window whose column is named in the job's params JSON, then reshapes them for
 * later steps. Table reads select "id" plus plain columns, and fillSubTableData then attaches
 * child-table rows under each ARRAY field name, with one join query per main row. View reads alias
 * mapped columns back to field names, turn JSON-looking text into hutool JSON values, and rename
 * keys inside ARRAY items through jsonbKeyMap. fetchHtmlData scans rows by processed_flag, and
 * markProcessed sets that flag to 1 for a single row id. Child models are found through the
 * mappers by parent collection id plus the ARRAY field's name.
 */
package com.weldanex.task.schedule;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.entity.DataFieldEntity;
import com.weldanex.task.convert.entity.DatasourceEntity;
import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.enums.DataTypeEnum;
import com.weldanex.task.convert.mapper.DataCollectionMapper;
import com.weldanex.task.convert.mapper.DataFieldMapper;
import com.weldanex.task.util.JdbcUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 调度任务数据组装器：从物理表查询并组装数据
 */
@Component
public class ScheduleDataAssembler {

    private static final Logger log = LoggerFactory.getLogger(ScheduleDataAssembler.class);

    /**
     * Runs every SELECT and UPDATE here against the datasource passed in, binding values to ?
     * placeholders by position, while identifiers are spliced into the SQL text inside double
     * quotes.
     */
    private final JdbcUtil jdbcUtil;
    /**
     * Finds the child collection that backs an ARRAY field, matched by parent id and name.
     */
    private final DataCollectionMapper dataCollectionMapper;
    /**
     * Loads the field list of a child model by its id.
     */
    private final DataFieldMapper dataFieldMapper;

    /** 标识行是否已处理的列名 */
    private static final String PROCESSED_FLAG_COLUMN = "processed_flag";

    /**
     * 根据数据模型字段和表名查询物理表数据
     *
     * @param datasource 数据源实体
     * @param tableName  表名
     * @param fields     数据模型字段列表
     * @param job        调度任务实体
     * @return 查询结果列表
     */
    public List<Map<String, Object>> fetchData(DatasourceEntity datasource, String tableName, List<DataFieldEntity> fields, ScheduleJobEntity job) {
        // Columns of ARRAY type are left out of the select list because they are filled from child
        // tables by fillSubTableData; OBJECT fields have no column either. With no fields, or only
        // ARRAY/OBJECT fields, this falls back to SELECT *.
        String sql = buildQuerySql(fields, tableName);
        // Grows in step with the ? placeholders appended below; left empty, the query runs with no
        // bindings.
        java.util.List<Object> queryParams = new ArrayList<>();
        // Null when params is blank, is not a JSON object, lacks incrementalColumn, or names
        // something outside [A-Za-z0-9_]{1,128}; any of these means a full read.
        String timeColumn = resolveIncrementalColumn(job);
        // Both bounds must be set; with only one of them the query falls back to a full read.
        if (timeColumn != null && job.getDataStartTime() != null && job.getDataEndTime() != null) {
            // 时间窗口增量查询（dataEndTime 为开区间上界）
            sql += " WHERE \"" + timeColumn + "\" >= ? AND \"" + timeColumn + "\" < ?";
            // Start is inclusive and end exclusive, so two windows that share a boundary never
            // return the same row twice.
            queryParams.add(java.sql.Timestamp.valueOf(job.getDataStartTime()));
            queryParams.add(java.sql.Timestamp.valueOf(job.getDataEndTime()));
            log.info("[数据组装器] 物理表时间窗增量查询: table={}, timeColumn={}, range=[{}, {})",
                tableName, timeColumn, job.getDataStartTime(), job.getDataEndTime());
        } else {
            // 全量查询
            log.info("[数据组装器] 物理表全量查询（未配置时间窗或增量列）: table={}, job.params={}", tableName, job.getParams());
        }
        // Rows come back as column-name to value maps, keyed by the selected column names.
        List<Map<String, Object>> result = jdbcUtil.queryForList(datasource, sql, queryParams.toArray());
        log.info("[数据组装器] 查询结果: table={}, resultCount={}", tableName, result.size());
        return result;
    }

    /**
     * 判断数据集是否为视图模式
     *
     * @deprecated 请改用 {@code SourceTypeEnum.from(type).isView()}。
     */
    @Deprecated
    public boolean isViewMode(com.weldanex.task.convert.entity.DataCollectionEntity collection) {
        // A null collection counts as not a view; otherwise SourceTypeEnum decides from
        // sourceType.
        return collection != null && com.weldanex.task.convert.enums.SourceTypeEnum.from(collection.getSourceType()).isView();
    }

    /**
     * 以视图模式查询数据：按名称查询视图，解析 JSON 列并重命名 ARRAY 子项的 jsonb key
     *
     * @param datasource      数据源
     * @param viewName        视图名称
     * @param collection      数据模型
     * @param fields          字段列表
     * @param colNameMap      字段 ID -> 物理表列名映射
     * @param jsonbKeyMap     字段 ID -> jsonb key 映射
     * @param job             调度任务实体
     * @return 查询结果数据列表
     */
    public List<Map<String, Object>> fetchViewData(DatasourceEntity datasource, String viewName,
                                                   DataCollectionEntity collection, List<DataFieldEntity> fields,
                                                   Map<Long, String> colNameMap, Map<Long, String> jsonbKeyMap,
                                                   ScheduleJobEntity job) {
        // Unlike table mode, ARRAY fields stay in the select list, since the view carries them as
        // JSON columns; only OBJECT fields are dropped.
        String sql = buildViewQuerySql(fields, viewName, colNameMap);
        java.util.List<Object> queryParams = new ArrayList<>();
        String timeColumn = resolveIncrementalColumn(job);
        // Same half-open window as fetchData, with the same bindings order: start first, then end.
        if (timeColumn != null && job.getDataStartTime() != null && job.getDataEndTime() != null) {
            sql += " WHERE \"" + timeColumn + "\" >= ? AND \"" + timeColumn + "\" < ?";
            queryParams.add(java.sql.Timestamp.valueOf(job.getDataStartTime()));
            queryParams.add(java.sql.Timestamp.valueOf(job.getDataEndTime()));
            log.info("[数据组装器] 视图时间窗增量查询: view={}, timeColumn={}, range=[{}, {})",
                viewName, timeColumn, job.getDataStartTime(), job.getDataEndTime());
        } else {
            log.info("[数据组装器] 视图全量查询（未配置时间窗或增量列）: view={}, job.params={}",
                viewName, job != null ? job.getParams() : null);
        }
        // The two steps after this rewrite the returned maps in place, so the list handed back is
        // already reshaped.
        List<Map<String, Object>> result = jdbcUtil.queryForList(datasource, sql, queryParams.toArray());
        // Must run before remapJsonbKeys, which only touches values that are already a List of Map
        // items, such as a parsed JSON array of objects.
        parseJsonColumns(fields, result);
        remapJsonbKeys(collection, fields, jsonbKeyMap, result);
        log.info("[数据组装器] 视图查询结果: view={}, resultCount={}", viewName, result.size());
        return result;
    }

    /**
     * 构建视图模式查询 SQL（SELECT "child_name" AS "按名称" FROM "view"）
     */
    private String buildViewQuerySql(List<DataFieldEntity> fields, String viewName, Map<Long, String> colNameMap) {
        // With no fields the rows are keyed by the view's own column names, and no aliasing
        // happens.
        if (fields == null || fields.isEmpty()) {
            return "SELECT * FROM \"" + viewName + "\"";
        }
        // Fields with a null type are kept and selected by name.
        List<DataFieldEntity> queryFields = fields.stream()
            .filter(f -> f.getType() == null || !f.getType().equals(DataTypeEnum.OBJECT.getCode()))
            .collect(java.util.stream.Collectors.toList());
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < queryFields.size(); i++) {
            DataFieldEntity field = queryFields.get(i);
            // Example: field "speed" mapped to view column "c_speed" emits "c_speed" AS "speed";
            // an unmapped or blank-mapped field emits "speed" alone.
            String dsCol = colNameMap != null && field.getId() != null ? colNameMap.get(field.getId()) : null;
            boolean mapped = StringUtils.hasText(dsCol);
            String sourceCol = mapped ? dsCol : field.getName();
            if (i > 0) {
                sql.append(", ");
            }
            sql.append("\"").append(sourceCol).append("\"");
            // The alias is only added when the names differ, so each selected value ends up keyed
            // by its field name either way.
            if (mapped && !sourceCol.equals(field.getName())) {
                sql.append(" AS \"").append(field.getName()).append("\"");
            }
        }
        sql.append(" FROM \"").append(viewName).append("\"");
        return sql.toString();
    }

    /**
     * 解析 JSON 列：ARRAY/OBJECT/TEXT 类型列中以 { 或 [ 开头的值解析为 JSON 对象/数组（否则保持原值）
     *
     * 本方法为原地修改：变更 dataList 的值，不返回新集合。
     *
     * @param fields   字段列表
     * @param dataList 原始数据列表，原地解析其中 JSON 列
     */
    private void parseJsonColumns(List<DataFieldEntity> fields, List<Map<String, Object>> dataList) {
        // A null field list or no rows leaves the data untouched.
        if (fields == null || dataList == null || dataList.isEmpty()) {
            return;
        }
        // TEXT is included so that text columns holding JSON also become structured values.
        List<DataFieldEntity> jsonFields = fields.stream()
            .filter(f -> f.getType() != null && (f.getType().equals(DataTypeEnum.ARRAY.getCode())
                || f.getType().equals(DataTypeEnum.OBJECT.getCode())
                || f.getType().equals(DataTypeEnum.TEXT.getCode())))
            .collect(java.util.stream.Collectors.toList());
        if (jsonFields.isEmpty()) {
            return;
        }
        // 原地修改 dataList
        for (Map<String, Object> row : dataList) {
            for (DataFieldEntity field : jsonFields) {
                String fieldName = field.getName();
                Object value = row.get(fieldName);
                if (value == null) {
                    continue;
                }
                // parseJsonValue hands back the same reference when it does not parse, so the
                // identity check skips writing unchanged entries.
                Object parsed = parseJsonValue(value);
                if (parsed != value) {
                    row.put(fieldName, parsed);
                }
            }
        }
    }

    /**
     * 对 ARRAY 子表行的 jsonb key 做重命名：父数据集 ARRAY 字段的每个子元素来自同名子模型，
     * 若存在字段 ID→jsonb key 映射，则把 jsonb key 重命名回字段名。
     *
     * 原地修改 dataList 中被替换的子项 Map。
     *
     * @param collection  数据集
     * @param fields      字段列表
     * @param jsonbKeyMap 字段 ID -> jsonb key
     * @param dataList    原始数据（视图行）
     */
    @SuppressWarnings("unchecked")
    private void remapJsonbKeys(DataCollectionEntity collection, List<DataFieldEntity> fields,
                                Map<Long, String> jsonbKeyMap, List<Map<String, Object>> dataList) {
        // A null collection, null fields or no rows leaves every item as it is.
        if (collection == null || fields == null || dataList == null || dataList.isEmpty()) {
            return;
        }
        List<DataFieldEntity> arrayFields = fields.stream()
            .filter(f -> f.getType() != null && f.getType().equals(DataTypeEnum.ARRAY.getCode()))
            .collect(java.util.stream.Collectors.toList());
        if (arrayFields.isEmpty()) {
            return;
        }
        for (DataFieldEntity arrayField : arrayFields) {
            String parentName = arrayField.getName();
            // The child model is the one whose parentId is this collection and whose name equals
            // the ARRAY field name.
            DataCollectionEntity subCollection = dataCollectionMapper.selectOne(
                Wrappers.lambdaQuery(DataCollectionEntity.class)
                    .eq(DataCollectionEntity::getParentId, collection.getId())
                    .eq(DataCollectionEntity::getName, parentName));
            // Without a child model the item keys stay as the view produced them.
            if (subCollection == null) {
                log.debug("[数据组装器] ARRAY 子表子模型未找到, 跳过jsonb key重命名: parent={}", parentName);
                continue;
            }
            List<DataFieldEntity> childFields = dataFieldMapper.selectByModelId(subCollection.getId());
            if (childFields == null || childFields.isEmpty()) {
                continue;
            }
            for (Map<String, Object> row : dataList) {
                Object value = row.get(parentName);
                // hutool's JSONArray is a List and its JSONObject is a Map, so parsed values pass
                // these checks; raw strings do not and are skipped.
                if (!(value instanceof List)) {
                    continue;
                }
                for (Object item : (List<?>) value) {
                    if (!(item instanceof Map)) {
                        continue;
                    }
                    Map<String, Object> itemMap = (Map<String, Object>) item;
                    for (DataFieldEntity childField : childFields) {
                        String jsonbKey = resolveJsonbKey(childField, jsonbKeyMap);
                        // Nothing to rename when the jsonb key already equals the field name.
                        if (jsonbKey.equals(childField.getName())) {
                            continue;
                        }
                        // Example: item {"c1": 5} with mapping to field "speed" becomes {"speed":
                        // 5}; a missing key adds nothing, and a key holding null is removed
                        // without a replacement.
                        Object original = itemMap.remove(jsonbKey);
                        if (original != null) {
                            itemMap.put(childField.getName(), original);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取字段对应的 jsonb key：优先使用映射，回退到字段名
     */
    private String resolveJsonbKey(DataFieldEntity childField, Map<Long, String> jsonbKeyMap) {
        // A blank mapping counts as absent, so the field name is used as the key.
        if (jsonbKeyMap != null && childField.getId() != null
                && StringUtils.hasText(jsonbKeyMap.get(childField.getId()))) {
            return jsonbKeyMap.get(childField.getId());
        }
        return childField.getName();
    }

    /**
     * Looks only at the first non-blank character of toString(): "{" gives a JSONObject, "[" a
     * JSONArray, anything else such as numbers or plain text returns the original object;
     * malformed JSON is logged and the original kept.
     */
    private Object parseJsonValue(Object value) {
        if (value == null) return null;
        String text = value.toString();
        String trimmed = text.trim();
        try {
            if (trimmed.startsWith("{")) {
                return JSONUtil.parseObj(trimmed);
            }
            if (trimmed.startsWith("[")) {
                return JSONUtil.parseArray(trimmed);
            }
            return value;
        } catch (Exception e) {
            log.warn("[数据组装器] JSON列解析失败，保留原始值: value={}, err={}", text, e.getMessage());
            return value;
        }
    }

    /**
     * 从任务 params 解析增量时间列。
     *
     * 约定：params 为 JSON 对象时支持 incrementalColumn 字段。
     *
     * @param job 调度任务
     * @return 增量列名；未配置返回 null（表示不做增量，全量读取）
     */
    private String resolveIncrementalColumn(ScheduleJobEntity job) {
        // No params means no incremental column, hence a full read.
        if (job == null || !StringUtils.hasText(job.getParams())) {
            return null;
        }
        try {
            // Params that are not a JSON object throw here and end up in the catch, which also
            // means a full read.
            JSONObject params = JSONUtil.parseObj(job.getParams());
            // getStr returns null when the key is absent.
            String column = params.getStr("incrementalColumn");
            if (column == null) {
                return null;
            }
            // 列名仅允许字母/数字/下划线；含其他字符视为非法，记录警告并忽略该配置，改走全量
            if (!column.matches("[A-Za-z0-9_]{1,128}")) {
                log.warn("[数据组装器] incrementalColumn 含非法字符, 忽略时间窗增量: {}", column);
                return null;
            }
            return column;
        } catch (Exception e) {
            log.warn("[数据组装器] 解析 incrementalColumn 失败: params={}", job.getParams(), e);
            return null;
        }
    }

    /**
     * 查询 HTML 解析待办数据：按 {@code processed_flag} 筛选标识行，
     * 仅扫描；不在此处更新标志。
     *
     * <p>传参说明：
     * <ul>
     *   <li>{@code job.params = {"processedFlag": N}} —— 按标识值过滤；未配置则不过滤</li>
     *   <li>{@code job.dataStartTime/dataEndTime} —— 时间窗；非空且配置了 {@code incrementalColumn} 时按该列过滤</li>
     * </ul>
     *
     * @return 查询结果行列表
     */
    public List<Map<String, Object>> fetchHtmlData(DatasourceEntity datasource, String tableName, List<DataFieldEntity> fields, ScheduleJobEntity job) {
        // Same select list as fetchData, so ARRAY and OBJECT fields are not selected.
        String sql = buildQuerySql(fields, tableName);
        java.util.List<String> conditions = new ArrayList<>();
        java.util.List<Object> queryParams = new ArrayList<>();

        // Null disables the flag filter.
        Integer processedFlag = parseProcessedFlagParam(job);
        if (processedFlag != null) {
            // The flag is written into the SQL as an integer literal rather than bound, so it adds
            // nothing to queryParams, e.g. processedFlag 0 gives "processed_flag" = 0.
            conditions.add("\"" + PROCESSED_FLAG_COLUMN + "\" = " + processedFlag);
        }

        String timeColumn = resolveIncrementalColumn(job);
        boolean hasTimeWindow = timeColumn != null && job.getDataStartTime() != null && job.getDataEndTime() != null;
        if (hasTimeWindow) {
            // Both time bindings go in after the flag condition, which has no placeholder, so the
            // binding order still matches the ? order.
            conditions.add("\"" + timeColumn + "\" >= ? AND \"" + timeColumn + "\" < ?");
            queryParams.add(java.sql.Timestamp.valueOf(job.getDataStartTime()));
            queryParams.add(java.sql.Timestamp.valueOf(job.getDataEndTime()));
        }
        if (!conditions.isEmpty()) {
            // Example with both filters and column ts: WHERE "processed_flag" = 0 AND "ts" >= ?
            // AND "ts" < ?; with neither, no WHERE and every row is read.
            sql += " WHERE " + String.join(" AND ", conditions);
        }
        log.info("[数据组装器] HTML查询条件: table={}, processedFlag={}, 时间窗={}",
            tableName, processedFlag, hasTimeWindow);

        List<Map<String, Object>> result = jdbcUtil.queryForList(datasource, sql, queryParams.toArray());
        log.info("[数据组装器] HTML查询结果: table={}, resultCount={}", tableName, result.size());
        return result;
    }

    /**
     * 将指定行的 {@code processed_flag} 更新为 1（幂等）。
     */
    public void markProcessed(DatasourceEntity datasource, String tableName, Object rowId) {
        // A null id does nothing and issues no SQL.
        if (rowId == null) {
            return;
        }
        // Rows are matched on a column literally named "id"; running it again for the same row
        // sets the same value, so repeat calls leave the same state.
        String sql = "UPDATE \"" + tableName + "\" SET \"" + PROCESSED_FLAG_COLUMN + "\" = 1 WHERE \"id\" = ?";
        int affected = jdbcUtil.executeUpdate(datasource, sql, rowId);
        log.info("[数据组装器] 标记已处理: table={}, rowId={}, affected={}", tableName, rowId, affected);
    }

    /**
     * 解析 job.params = {"processedFlag": N} 中的待处理/已处理标识值；未配置返回 null（不过滤）
     */
    private Integer parseProcessedFlagParam(ScheduleJobEntity job) {
        if (job == null || !StringUtils.hasText(job.getParams())) {
            return null;
        }
        try {
            JSONObject params = JSONUtil.parseObj(job.getParams());
            // A missing processedFlag key yields null and so no filter; params that fail to parse
            // are logged below and also mean no filter.
            return params.getInt("processedFlag");
        } catch (Exception e) {
            log.warn("[数据组装器] 解析 job.params 失败: params={}", job.getParams(), e);
            return null;
        }
    }

    /**
     * For each ARRAY field, finds the child model under this collection, then for each main row
     * runs a join on the child's foreign-key columns and stores the child rows under the field
     * name, replacing any earlier value there; main rows need an "id" entry, which the explicit
     * column list from buildQuerySql always includes.
     */
    public void fillSubTableData(DatasourceEntity datasource, String mainTableName,
                                 DataCollectionEntity collection, List<DataFieldEntity> fields,
                                 List<Map<String, Object>> dataList) {
        if (fields == null || dataList == null || dataList.isEmpty()) {
            return;
        }

        List<DataFieldEntity> arrayFields = fields.stream()
            .filter(f -> f.getType() != null && f.getType().equals(DataTypeEnum.ARRAY.getCode()))
            .collect(java.util.stream.Collectors.toList());
        if (arrayFields.isEmpty()) {
            // collection must be non-null here, since its name is read even on this early exit.
            log.debug("[数据组装器] 主表无子表引用，跳过子表查询: collection={}", collection.getName());
            return;
        }

        for (DataFieldEntity arrayField : arrayFields) {
            String subTableName = arrayField.getName();
            log.info("[数据组装器] 开始查询子表: subTable={}, mainTable={}", subTableName, mainTableName);

            DataCollectionEntity subCollection = dataCollectionMapper.selectOne(
                Wrappers.lambdaQuery(DataCollectionEntity.class)
                    .eq(DataCollectionEntity::getParentId, collection.getId())
                    .eq(DataCollectionEntity::getName, subTableName));
            if (subCollection == null) {
                log.warn("[数据组装器] 子表数据集未找到: subTableName={}, parentId={}", subTableName, collection.getId());
                continue;
            }

            List<DataFieldEntity> subFields = dataFieldMapper.selectByModelId(subCollection.getId());
            if (subFields == null || subFields.isEmpty()) {
                log.warn("[数据组装器] 子表字段为空: subTableName={}", subTableName);
                continue;
            }

            // Child columns with fkModelId set are the join keys that point at the main table's
            // "id".
            List<DataFieldEntity> fkFields = subFields.stream()
                .filter(f -> f.getFkModelId() != null)
                .collect(java.util.stream.Collectors.toList());
            // Only FIELD-type child columns are selected, so nested ARRAY or OBJECT children are
            // not filled.
            List<DataFieldEntity> selectFields = subFields.stream()
                .filter(f -> f.getType() != null && f.getType().equals(DataTypeEnum.FIELD.getCode()))
                .collect(java.util.stream.Collectors.toList());

            for (Map<String, Object> mainRow : dataList) {
                // A row without "id" is skipped and gets no entry for this ARRAY field.
                Object mainIdValue = mainRow.get("id");
                if (mainIdValue == null) {
                    log.debug("[数据组装器] 主表行缺少id字段，跳过子表查询");
                    continue;
                }

                // The text is the same on every pass; only the bound main id changes.
                String subSql = buildSubTableQuerySql(mainTableName, subTableName, selectFields, fkFields);

                // One query per main row and per ARRAY field, so 50 rows with 2 ARRAY fields issue
                // 100 queries.
                List<Map<String, Object>> subRows = jdbcUtil.queryForList(datasource, subSql, mainIdValue);

                // An empty result stores an empty list, so the key is present for every main row
                // that has an id.
                mainRow.put(subTableName, subRows);
                log.debug("[数据组装器] 子表数据填充: subTable={}, mainId={}, rowCount={}", subTableName, mainIdValue, subRows.size());
            }

            log.info("[数据组装器] 子表查询完成: subTable={}, totalMainRows={}", subTableName, dataList.size());
        }
    }

    /**
     * Returns a new HashMap copied from rowData, leaving the input map unchanged; fields that have
     * both fkModelId and pkFieldId and a non-null value are written under their own name, and
     * neither argument may be null.
     */
    public Map<String, Object> assemble(Map<String, Object> rowData, List<DataFieldEntity> fields) {
        Map<String, Object> businessData = new HashMap<>(rowData);
        for (DataFieldEntity field : fields) {
            if (field.getFkModelId() != null && field.getPkFieldId() != null) {
                String fieldName = field.getName();
                Object value = rowData.get(fieldName);
                if (value != null) {
                    businessData.put(fieldName, value);
                }
            }
        }
        return businessData;
    }

    /**
     * No fields, or only ARRAY/OBJECT ones, means SELECT * and whatever columns the table has.
     */
    private String buildQuerySql(List<DataFieldEntity> fields, String tableName) {
        if (fields == null || fields.isEmpty()) {
            return "SELECT * FROM \"" + tableName + "\"";
        }
        // ARRAY and OBJECT fields have no column in the physical table (PhysicalTableServiceImpl).
        List<DataFieldEntity> physicalFields = fields.stream()
            .filter(f -> f.getType() == null || (!f.getType().equals(DataTypeEnum.ARRAY.getCode())
                && !f.getType().equals(DataTypeEnum.OBJECT.getCode())))
            .collect(java.util.stream.Collectors.toList());
        if (physicalFields.isEmpty()) {
            return "SELECT * FROM \"" + tableName + "\"";
        }
        // "id" always leads the explicit list, since fillSubTableData and markProcessed key on it;
        // e.g. fields [name FIELD, items ARRAY] on table t give SELECT "id", "name" FROM "t".
        StringBuilder sql = new StringBuilder("SELECT \"id\"");
        for (int i = 0; i < physicalFields.size(); i++) {
            DataFieldEntity field = physicalFields.get(i);
            sql.append(", ");
            sql.append("\"").append(field.getName()).append("\"");
        }
        sql.append(" FROM \"").append(tableName).append("\"");
        return sql.toString();
    }

    /**
     * Example: sub "items", main "orders", select [qty], fk [order_id] gives SELECT "items"."qty"
     * FROM "items" LEFT JOIN "orders" ON "items"."order_id" = "orders"."id" WHERE "orders"."id" =
     * ? AND "items"."order_id" IS NOT NULL.
     */
    private String buildSubTableQuerySql(String mainTableName, String subTableName,
                                         List<DataFieldEntity> selectFields,
                                         List<DataFieldEntity> fkFields) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < selectFields.size(); i++) {
            if (i > 0) sql.append(", ");
            sql.append("\"").append(subTableName).append("\".\"").append(selectFields.get(i).getName()).append("\"");
        }
        sql.append(" FROM \"").append(subTableName).append("\"");
        sql.append(" LEFT JOIN \"").append(mainTableName).append("\" ON ");
        for (int i = 0; i < fkFields.size(); i++) {
            DataFieldEntity fk = fkFields.get(i);
            if (i > 0) sql.append(" AND ");
            sql.append("\"").append(subTableName).append("\".\"").append(fk.getName()).append("\" = \"")
                .append(mainTableName).append("\".\"id\"");
        }
        // Filtering on the main table's id keeps only child rows joined to that one parent, so the
        // LEFT JOIN returns only matched rows.
        sql.append(" WHERE \"").append(mainTableName).append("\".\"id\" = ?");
        for (DataFieldEntity fk : fkFields) {
            sql.append(" AND \"").append(subTableName).append("\".\"").append(fk.getName()).append("\" IS NOT NULL");
        }
        return sql.toString();
    }

    /**
     * Spring injects the three collaborators through this single constructor.
     */
    public ScheduleDataAssembler(final JdbcUtil jdbcUtil, final DataCollectionMapper dataCollectionMapper, final DataFieldMapper dataFieldMapper) {
        this.jdbcUtil = jdbcUtil;
        this.dataCollectionMapper = dataCollectionMapper;
        this.dataFieldMapper = dataFieldMapper;
    }
}
