/*
 * Parses and resolves the JSON-stored links between a business line's templates and data sets. The
 * links arrive as JSON strings: a list of ids, a list of templateId/dataSetId pairs, or an array
 * of bind trees kept in the same order as the template ids. The parsers turn blank or malformed
 * input into empty results instead of throwing. The resolvers then pick a template id, its data
 * set and its tree, and fall back to the first entry when no exact match exists. A recursive walk
 * over the tree reports whether any node binds a table field.
 */
package com.weldanex.task.convert.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.model.TemplateTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 业务线模板-数据集绑定关系解析。
 */
public final class BusinessLineBindUtil {

    private BusinessLineBindUtil() {
    }

    /** 非空列表序列化为 JSON，空列表返回 null */
    public static String toJson(List<?> list) {
        return list != null && !list.isEmpty() ? JSONUtil.toJsonStr(list) : null;
    }

    /**
     * Blank and unparseable JSON both give an immutable empty list, so callers cannot tell the two
     * apart.
     */
    public static List<Long> parseLongIds(String json) {
        if (StrUtil.isBlank(json)) {
            return Collections.emptyList();
        }
        try {
            return JSONUtil.toList(json, Long.class);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public static List<BindItem> parseBindItems(String json) {
        if (StrUtil.isBlank(json)) {
            return Collections.emptyList();
        }
        try {
            // Only items with neither id are dropped. An item with just one id stays, so
            // [{"templateId":1},{}] yields one item.
            List<BindItem> items = JSONUtil.toList(json, BindItem.class);
            if (items != null) {
                // 去掉 templateId 与 dataSetId 均为空的项
                items.removeIf(item -> item.getTemplateId() == null && item.getDataSetId() == null);
            }
            return items != null ? items : Collections.emptyList();
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * 将 String 类型的 ID 列表转换为 Long 类型，跳过空白/非法值。
     *
     * @param stringIds String 类型的 ID 列表，可为 null 或空
     * @return Long 类型的 ID 列表；入参为 null 或空时返回 null
     */
    public static List<Long> parseLongIds(List<String> stringIds) {
        if (stringIds == null || stringIds.isEmpty()) {
            return null;
        }
        List<Long> ids = new ArrayList<>(stringIds.size());
        for (String id : stringIds) {
            if (StrUtil.isNotBlank(id)) {
                try {
                    // Each value is trimmed first, so " 42 " parses as 42. "abc" is skipped, so
                    // the result can be shorter than the input or even empty.
                    ids.add(Long.parseLong(id.trim()));
                } catch (NumberFormatException ignored) {
                    // 跳过无法解析为 Long 的 ID
                }
            }
        }
        return ids;
    }

    /**
     * Each id becomes its decimal text. Empty or null input gives an immutable empty list.
     */
    public static List<String> toStringIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>(ids.size());
        for (Long id : ids) {
            result.add(String.valueOf(id));
        }
        return result;
    }

    /**
     * Returns the first item whose templateId equals the given one, or null. Later items with the
     * same templateId are never reached.
     */
    public static BindItem findBinding(List<BindItem> bindItems, Long templateId) {
        if (bindItems == null || templateId == null) {
            return null;
        }
        return bindItems.stream()
                .filter(b -> templateId.equals(b.getTemplateId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * templateIds 与 templateDataSetBind 按索引一一对应。
     */
    public static List<TemplateTreeNode> parseTemplateBindTrees(String templateDataSetBindJson) {
        if (StrUtil.isBlank(templateDataSetBindJson)) {
            return new ArrayList<>();
        }
        try {
            JSONArray array = JSONUtil.parseArray(templateDataSetBindJson);
            List<TemplateTreeNode> trees = new ArrayList<>();
            // Every element keeps its slot. Non-objects, and objects lacking name or type, are
            // stored as null, so index i still lines up with template i. Any parse failure
            // discards the whole array and returns an empty list.
            for (Object obj : array) {
                if (!(obj instanceof JSONObject)) {
                    trees.add(null);
                    continue;
                }
                JSONObject jo = (JSONObject) obj;
                // An element may hold the tree directly or nest it under a bindTree key.
                JSONObject treeJson = jo.containsKey("bindTree") ? jo.getJSONObject("bindTree") : jo;
                if (treeJson != null && treeJson.containsKey("name") && treeJson.containsKey("type")) {
                    trees.add(treeJson.toBean(TemplateTreeNode.class));
                } else {
                    trees.add(null);
                }
            }
            return trees;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /** 按 templateId 在绑定数组中的顺序解析对应树 */
    public static TemplateTreeNode resolveTemplateBindTree(List<TemplateTreeNode> trees,
                                                           List<Long> templateIds,
                                                           Long templateId) {
        // Finds the template's position in templateIds and returns the tree at that index. If the
        // id is null, absent or past the end of the tree list, the first tree is used. With ids
        // [7,9], id 9 gives trees.get(1) and id 5 gives trees.get(0). The chosen slot may itself
        // be a null placeholder.
        if (trees == null || trees.isEmpty()) {
            return null;
        }
        if (templateIds != null && templateId != null) {
            int idx = templateIds.indexOf(templateId);
            if (idx >= 0 && idx < trees.size()) {
                return trees.get(idx);
            }
        }
        return trees.get(0);
    }

    /**
     * The explicit id wins only when the list contains it. With ids [7,9], explicit 9 gives 9 and
     * explicit 5 gives 7. An empty list returns the explicit id as is, even when it is null.
     */
    public static Long resolveTemplateId(List<Long> templateIds, Long explicitTemplateId) {
        if (templateIds == null || templateIds.isEmpty()) {
            return explicitTemplateId;
        }
        if (explicitTemplateId != null && templateIds.contains(explicitTemplateId)) {
            return explicitTemplateId;
        }
        return templateIds.get(0);
    }

    /**
     * The binding for the resolved template is preferred, and otherwise the first binding's data
     * set is used. The explicit data set id counts only when there are no bindings at all, so it
     * never overrides one. The result is null if the chosen binding has no dataSetId.
     */
    public static Long resolveDataSetId(List<BindItem> bindItems,
                                        Long explicitDataSetId,
                                        Long resolvedTemplateId) {
        if (bindItems == null || bindItems.isEmpty()) {
            return explicitDataSetId;
        }
        BindItem bind = findBinding(bindItems, resolvedTemplateId);
        if (bind != null) {
            return bind.getDataSetId();
        }
        return bindItems.get(0).getDataSetId();
    }

    public static boolean hasBinding(BusinessLineEntity businessLine) {
        return businessLine != null && StrUtil.isNotBlank(businessLine.getTemplateDataSetBind());
    }

    /**
     * 判断 bindTree 是否包含字段级绑定（tableField）。
     */
    public static boolean hasFieldBindings(String bindTreeJson) {
        if (StrUtil.isBlank(bindTreeJson)) {
            return false;
        }
        try {
            // JSON that fails to parse counts as having no field bindings.
            TemplateTreeNode root = JSONUtil.toBean(bindTreeJson, TemplateTreeNode.class);
            return root != null && containsTableField(root);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Depth-first search that stops at the first node with a non-blank tableField. Null children
     * are handled by the null check.
     */
    private static boolean containsTableField(TemplateTreeNode node) {
        if (node == null) {
            return false;
        }
        if (StrUtil.isNotBlank(node.getTableField())) {
            return true;
        }
        if (node.getChildren() != null) {
            for (TemplateTreeNode child : node.getChildren()) {
                if (containsTableField(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 有效绑定树：优先完整 bindJson（含 tableField），否则用 fallbackBindJson。
     */
    public static String effectiveBindJson(String bindJson, String fallbackBindJson) {
        // When bindJson has no tableField anywhere, the fallback is returned unchanged, even if it
        // is blank or null.
        if (StrUtil.isNotBlank(bindJson) && hasFieldBindings(bindJson)) {
            return bindJson;
        }
        return fallbackBindJson;
    }

    /**
     * One template-to-data-set pair read from the bind JSON. Either field may be null.
     */
    public static class BindItem {
        private Long templateId;
        private Long dataSetId;

        public Long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(Long templateId) {
            this.templateId = templateId;
        }

        public Long getDataSetId() {
            return dataSetId;
        }

        public void setDataSetId(Long dataSetId) {
            this.dataSetId = dataSetId;
        }

        @Override
        public String toString() {
            return "BindItem{templateId=" + templateId + ", dataSetId=" + dataSetId + "}";
        }
    }
}
