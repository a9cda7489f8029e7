/*
 * Converts between JSON and tree models in both directions. parseSchemaToTree turns a sample JSON
 * document into a SchemaTreeNode tree under a "root" node, with OBJECT, ARRAY, ARRAY_ITEM and LEAF
 * nodes carrying dotted paths and sample values. buildJsonFromBinding goes the other way: it
 * deserializes a TemplateTreeNode binding tree and walks it with buildValue, filling each leaf
 * from a business data map through resolvePath using the node's tableField or name, and falling
 * back to the sample value. Arrays expand to one item per row of a list in the data, and each row
 * becomes the lookup context for that item's children.
 */
package com.weldanex.task.convert.ofddev.schema;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.weldanex.task.convert.model.TemplateTreeNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * OFDDev Schema 解析器
 * <p>
 * 两种功能:
 * <ul>
 *   <li>解析示例 JSON (如 {"beginDate":"","table":{"field":[{"name":"","value":""}]}}) 构建模板树</li>
 *   <li>将 bindSchema(TemplateTreeNode 树,含 tableField)
 *       + businessData(Map) 匹配, 构建真实的 JSON 数据文件</li>
 * </ul>
 */
@Component
public class OfddevSchemaParser {

    private static final Logger log = LoggerFactory.getLogger(OfddevSchemaParser.class);

    /**
     * 解析 JSON Schema 字符串为树形结构。
     */
    public SchemaTreeNode parseSchemaToTree(String schemaJson) {
        log.debug("[Schema解析] 开始解析 JSON Schema: length={}",
                schemaJson != null ? schemaJson.length() : 0);

        // Blank input gives an empty root instead of an error; non-blank input goes straight to
        // parseObj, so malformed JSON raises whatever parseObj throws.
        if (schemaJson == null || schemaJson.trim().isEmpty()) {
            log.warn("[Schema解析] JSON Schema 为空");
            return new SchemaTreeNode("root", SchemaTreeNode.Type.OBJECT);
        }

        JSONObject jsonObject = JSONUtil.parseObj(schemaJson);
        SchemaTreeNode root = new SchemaTreeNode("root", SchemaTreeNode.Type.OBJECT);
        parseObject(jsonObject, root, "");

        log.info("[Schema解析] 解析完成: 总节点数={}", countNodes(root));
        return root;
    }

    /**
     * 递归解析 JSON 对象节点。
     */
    private void parseObject(JSONObject jsonObj, SchemaTreeNode parent, String path) {
        for (String key : jsonObj.keySet()) {
            // Example: "field" under "table" gets "table.field", its item gets "table.field[0]"
            // and a child "name" gets "table.field[0].name".
            String currentPath = path.isEmpty() ? key : path + "." + key;
            Object value = jsonObj.get(key);

            if (value instanceof JSONObject) {
                SchemaTreeNode objectNode = new SchemaTreeNode(key, SchemaTreeNode.Type.OBJECT);
                objectNode.setPath(currentPath);
                log.debug("[Schema解析] 发现对象节点: path={}", currentPath);
                parseObject((JSONObject) value, objectNode, currentPath);
                parent.addChild(objectNode);

            } else if (value instanceof JSONArray) {
                SchemaTreeNode arrayNode = new SchemaTreeNode(key, SchemaTreeNode.Type.ARRAY);
                arrayNode.setPath(currentPath);
                JSONArray array = (JSONArray) value;

                // Only the first element defines the item shape, and only when it is an object;
                // empty arrays and arrays of scalars yield an ARRAY node without children.
                if (!array.isEmpty() && array.get(0) instanceof JSONObject) {
                    SchemaTreeNode itemNode = new SchemaTreeNode("[0]", SchemaTreeNode.Type.ARRAY_ITEM);
                    itemNode.setPath(currentPath + "[0]");
                    parseObject((JSONObject) array.get(0), itemNode, currentPath + "[0]");
                    arrayNode.addChild(itemNode);
                }
                log.debug("[Schema解析] 发现数组节点: path={}, 子项数={}", currentPath, array.size());
                parent.addChild(arrayNode);

            } else {
                SchemaTreeNode leafNode = new SchemaTreeNode(key, SchemaTreeNode.Type.LEAF);
                leafNode.setPath(currentPath);
                // Sample values are stored as strings, and a Java null becomes an empty string.
                leafNode.setSampleValue(value != null ? value.toString() : "");
                log.debug("[Schema解析] 发现叶子节点: path={}, sampleValue={}", currentPath, value);
                parent.addChild(leafNode);
            }
        }
    }

    /**
     * 将 bindSchema(TemplateTreeNode 树) + businessData(Map) 匹配, 构建真实的 JSON 数据。
     */
    public String buildJsonFromBinding(String schemaJson, String bindSchema,
                                       Map<String, Object> businessData) {
        log.info("[Schema构建] 开始构建真实 JSON: schemaJson长度={}, bindSchema长度={}, businessData字段数={}",
                schemaJson != null ? schemaJson.length() : 0,
                bindSchema != null ? bindSchema.length() : 0,
                businessData != null ? businessData.size() : 0);

        // Any null input yields the literal "{}" rather than an exception.
        if (schemaJson == null || bindSchema == null || businessData == null) {
            log.warn("[Schema构建] 输入参数为空,无法构建 JSON");
            return "{}";
        }

        // bindSchema must be a serialized TemplateTreeNode tree; schemaObj only serves as the
        // schemaValue handed down during the walk.
        TemplateTreeNode bindTree = JSONUtil.toBean(bindSchema, TemplateTreeNode.class);
        JSONObject schemaObj = JSONUtil.parseObj(schemaJson);

        // 诊断日志 - 确认 bindTree 各层节点的 name/type/children 数量
        log.debug("[Schema构建-DIAG] bindTree.root.name={}, type={}, children={}",
                bindTree.getName(), bindTree.getType(),
                bindTree.getChildren() != null ? bindTree.getChildren().size() : 0);
        if (bindTree.getChildren() != null) {
            for (TemplateTreeNode child : bindTree.getChildren()) {
                log.debug("[Schema构建-DIAG] bindTree.child: name={}, type={}, tableField={}, children={}",
                        child.getName(), child.getType(), child.getTableField(),
                        child.getChildren() != null ? child.getChildren().size() : 0);
            }
        }

        // The walk starts with the top-level business data as its context.
        Object result = buildValue(bindTree, schemaObj, businessData, "");

        String jsonResult = JSONUtil.toJsonStr(result);
        log.info("[Schema构建] JSON 构建完成: 结果长度={}", jsonResult.length());
        log.debug("[Schema构建] JSON 结果: {}", jsonResult);

        return jsonResult;
    }

    private Object buildValue(TemplateTreeNode node, Object schemaValue,
                              Map<String, Object> businessData, String parentPath) {
        // Starts recursion with the context equal to the top-level data, which the identity checks
        // below use to skip a redundant second lookup.
        return buildValue(node, schemaValue, businessData, parentPath, businessData);
    }

    /**
     * 递归构建值。
     *
     * @param contextData 当前层级对应的业务数据源 (有 tableField 时为子Map, 否则为当前层数据)
     */
    @SuppressWarnings("unchecked")
    private Object buildValue(TemplateTreeNode node, Object schemaValue,
                              Map<String, Object> businessData, String parentPath,
                              Map<String, Object> contextData) {

        // Node types are compared as plain strings, so any other type value falls through to the
        // empty-string result at the end.
        if ("LEAF".equals(node.getType())) {
            String tableField = node.getTableField();
            Object value = null;

            // Lookup order: tableField in the context, tableField at the root, name in the
            // context, name at the root, then sample value, then "". Example: row {"amount":5} and
            // root {"amount":9} with leaf name "amount" and no tableField gives 5.
            if (StrUtil.isNotBlank(tableField)) {
                // 在 contextData 中按路径查找(支持 "a.b.c" 形式的 dotted path)
                value = resolvePath(contextData, tableField);
                // 如果当前层没找到, 尝试在顶级 businessData 中查找
                if (value == null && contextData != businessData) {
                    value = resolvePath(businessData, tableField);
                }
                log.debug("[Schema构建] 叶子节点绑定: path={}, tableField={}, value={}",
                        node.getPath(), tableField, value);
            }

            // tableField 为空或未取到值时, 尝试用节点名称作为业务数据 key
            if (value == null && node.getName() != null) {
                value = resolvePath(contextData, node.getName());
                if (value == null && contextData != businessData) {
                    value = resolvePath(businessData, node.getName());
                }
                if (value != null) {
                    log.debug("[Schema构建] 叶子节点按名称匹配取值: path={}, name={}, value={}",
                            node.getPath(), node.getName(), value);
                }
            }

            if (value != null) {
                return value;
            }
            log.debug("[Schema构建] 叶子节点未绑定: path={}, 保留示例值", node.getPath());
            return node.getSampleValue() != null ? node.getSampleValue() : "";

        } else if ("OBJECT".equals(node.getType()) || "ARRAY_ITEM".equals(node.getType())) {
            // The ordered JSONObject keeps the children in binding tree order in the output.
            JSONObject result = new JSONObject(true);
            Object objContext = null;
            // Narrows the context to the sub-map under tableField or name when that value is a
            // Map; otherwise children keep the current context. Example: data
            // {"table":{"beginDate":"x"}} and OBJECT "table" make children look inside the "table"
            // map.
            if (contextData != null && node.getTableField() != null && !node.getTableField().isEmpty()) {
                // 从业务数据中取出该对象对应的 key
                objContext = contextData.get(node.getTableField());
            } else if (contextData != null && node.getName() != null) {
                objContext = contextData.get(node.getName());
            }
            Map<String, Object> childContext = (objContext instanceof Map)
                    ? (Map<String, Object>) objContext : contextData;

            for (TemplateTreeNode child : node.getChildren()) {
                Object childSchemaValue = null;
                if (schemaValue instanceof JSONObject) {
                    childSchemaValue = ((JSONObject) schemaValue).get(child.getName());
                }
                Object childValue = buildValue(child, childSchemaValue, businessData, node.getPath(), childContext);
                result.set(child.getName(), childValue);
            }
            return result;

        } else if ("ARRAY".equals(node.getType())) {
            JSONArray result = new JSONArray();
            // The first child serves as the template repeated for every row.
            TemplateTreeNode itemTemplate = node.getChildren().isEmpty() ? null
                    : node.getChildren().get(0);

            String arrayField = node.getTableField();
            if (StrUtil.isBlank(arrayField) && node.getName() != null) {
                arrayField = node.getName(); // 未配置 tableField 时用名称作为字段
            }

            if (StrUtil.isNotBlank(arrayField) && itemTemplate != null) {
                // 先在当前上下文中查找数组字段, 找不到再查 businessData 根级别
                Object listData = contextData != null ? contextData.get(arrayField) : null;
                // Like leaves, arrays check the current context first and then the top-level data.
                if (listData == null && contextData != businessData) {
                    listData = businessData.get(arrayField);
                }

                log.debug("[Schema构建] 数组节点绑定: path={}, arrayField={}, listData类型={}",
                        node.getPath(), arrayField, listData != null ? listData.getClass().getSimpleName() : "null");

                if (listData instanceof List<?>) {
                    List<?> list = (List<?>) listData;
                    for (int i = 0; i < list.size(); i++) {
                        Object item = list.get(i);
                        // Each row becomes the context for its item; rows that are not maps get an
                        // empty map, so their leaves fall back to root data or sample values.
                        // Three rows give items at paths like "table.field[0]" through "[2]".
                        Map<String, Object> itemData = (item instanceof Map)
                                ? (Map<String, Object>) item : new LinkedHashMap<>();
                        // 以当前行数据作为数组项子节点的上下文
                        Object itemValue = buildValue(itemTemplate, null, businessData,
                                node.getPath() + "[" + i + "]", itemData);
                        result.add(itemValue);
                    }
                    log.debug("[Schema构建] 数组展开: path={}, 行数={}", node.getPath(), list.size());
                } else {
                    // Data that is missing or not a list still yields one item, built from the
                    // current context.
                    result.add(buildValue(itemTemplate, null, businessData, node.getPath() + "[0]", contextData));
                    log.debug("[Schema构建] 数组节点绑定字段非列表类型, 生成一项空模板: path={}",
                            node.getPath());
                }
            } else {
                if (itemTemplate != null) {
                    result.add(buildValue(itemTemplate, null, businessData, node.getPath() + "[0]", contextData));
                }
                log.debug("[Schema构建] 数组节点未绑定, 生成一项模板: path={}", node.getPath());
            }
            return result;
        }

        // Unrecognized node types contribute an empty string.
        return "";
    }

    /**
     * 统计树节点总数。
     */
    private int countNodes(SchemaTreeNode node) {
        // The count includes the node itself, so a bare root counts as 1.
        int count = 1;
        for (SchemaTreeNode child : node.getChildren()) {
            count += countNodes(child);
        }
        return count;
    }

    /**
     * 按路径取值, 支持 dotted path 如 "a.b.c" 或简单 key。
     */
    private Object resolvePath(Map<String, Object> businessData, String key) {
        // A key containing a dot is always treated as a path, so a map key that literally contains
        // a dot cannot be reached here.
        if (businessData == null || key == null) {
            return null;
        }
        // 简单 key: 直接取
        if (!key.contains(".")) {
            return businessData.get(key);
        }
        // dotted path: 按 "." 分割逐层查找
        String[] parts = key.split("\\.");
        Object current = businessData;
        for (String part : parts) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(part);
            if (current == null) {
                return null;
            }
        }
        return current;
    }
}
