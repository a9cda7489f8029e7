/*
 * Converts between three tree shapes used for template field binding, with TemplateTreeNode as the
 * common form. parse chooses the input shape by a substring test and passes DOM trees to fromDom.
 * fromSchema and toSchema copy node by node in each direction, recursing through children. Every
 * method returns null for null input. Conversions do not carry every field: fromDom keeps no
 * attributes or mapping table name, and toSchema drops formatType.
 */
package com.weldanex.task.convert.model;

import cn.hutool.json.JSONUtil;

import com.weldanex.task.convert.ofddev.schema.SchemaTreeNode;
import com.weldanex.task.convert.types.TemplateTagTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 模板树转换静态工具类。
 * <p>
 * 统一 {@link TemplateTreeNode}、{@link DomTreeNode}、{@link SchemaTreeNode} 解析与转换入口。
 */
public final class TemplateTreeConverter {

    private TemplateTreeConverter() {
    }

    /**
     * 将入库 bindJson 解析为 TemplateTreeNode。
     * <p>
     * 兼容两种格式：
     * <ol>
     *   <li>agent 格式：顶层含 tagName → {@link DomTreeNode} → 转换章树；</li>
     *   <li>task 格式：顶层含 name/type → 直接解析 TemplateTreeNode。</li>
     * </ol>
     */
    public static TemplateTreeNode parse(String bindJson) {
        if (bindJson == null || bindJson.trim().isEmpty()) {
            return null;
        }
        // Any occurrence of the quoted key tagName selects the DOM path, even inside a nested
        // object. Otherwise the whole text is read directly as a TemplateTreeNode.
        if (bindJson.contains("\"tagName\"")) {
            DomTreeNode domTree = JSONUtil.toBean(bindJson, DomTreeNode.class);
            return fromDom(domTree);
        }
        return JSONUtil.toBean(bindJson, TemplateTreeNode.class);
    }

    /**
     * DomTreeNode → TemplateTreeNode（仅映射字段定义）。
     */
    public static TemplateTreeNode fromDom(DomTreeNode node) {
        if (node == null) {
            return null;
        }
        TemplateTreeNode unified = new TemplateTreeNode();
        unified.setName(node.getTagName());
        // The path is the tag name alone, not prefixed by the parent's path, so nested non-column
        // nodes keep flat paths.
        unified.setPath(node.getTagName());
        unified.setTableField(node.getTableField());
        unified.setFormatType(node.getType());
        unified.setChildren(new ArrayList<>());

        // A Column node becomes an ARRAY. It gets at most one ARRAY_ITEM child named [0], and that
        // child is built only when the node has items.
        if (Objects.equals(node.getType(), TemplateTagTypes.Column.name())) {
            unified.setType("ARRAY");
            List<DomTreeNode> itemsChildren = node.getChildren();
            if (itemsChildren != null && !itemsChildren.isEmpty()) {
                TemplateTreeNode itemNode = new TemplateTreeNode("[0]", "ARRAY_ITEM");
                itemNode.setPath(node.getTagName() + "[0]");

                // 只取第一个 item 的字段（所有 item 结构相同，只配置一行即可）
                List<DomTreeNode> columnItems = itemsChildren.get(0).getChildren();
                // Each field of the first item becomes a LEAF whose path joins the column tag, [0]
                // and the field tag. For a Column tagged rows whose first item holds name and age,
                // the paths are rows[0].name and rows[0].age. Children below these fields are not
                // converted.
                if (columnItems != null) {
                    for (DomTreeNode columnItem : columnItems) {
                        TemplateTreeNode col = new TemplateTreeNode();
                        col.setName(columnItem.getTagName());
                        col.setPath(node.getTagName() + "[0]." + columnItem.getTagName());
                        col.setTableField(columnItem.getTableField());
                        col.setFormatType(columnItem.getType());
                        col.setType("LEAF");
                        col.setChildren(new ArrayList<>());
                        itemNode.addChild(col);
                    }
                }
                unified.addChild(itemNode);
            }
        } else {
            List<DomTreeNode> children = node.getChildren();
            // A non-column node is an OBJECT when it has at least one child and a LEAF otherwise.
            // Its children are converted recursively, and a null result is skipped.
            boolean container = children != null && !children.isEmpty();
            unified.setType(container ? "OBJECT" : "LEAF");
            if (children != null) {
                for (DomTreeNode child : children) {
                    TemplateTreeNode unifiedChild = fromDom(child);
                    if (unifiedChild != null) {
                        unified.addChild(unifiedChild);
                    }
                }
            }
        }
        return unified;
    }

    /**
     * SchemaTreeNode → TemplateTreeNode。
     */
    public static TemplateTreeNode fromSchema(SchemaTreeNode node) {
        if (node == null) {
            return null;
        }
        TemplateTreeNode unified = new TemplateTreeNode();
        unified.setName(node.getName());
        // A null schema type stays null. formatType is cleared because schema nodes carry none.
        unified.setType(node.getType() != null ? node.getType().name() : null);
        unified.setPath(node.getPath());
        unified.setSampleValue(node.getSampleValue());
        unified.setTableField(node.getTableField());
        unified.setFormatType(null);
        unified.setChildren(new ArrayList<>());
        if (node.getChildren() != null) {
            for (SchemaTreeNode child : node.getChildren()) {
                TemplateTreeNode unifiedChild = fromSchema(child);
                if (unifiedChild != null) {
                    unified.addChild(unifiedChild);
                }
            }
        }
        return unified;
    }

    /**
     * TemplateTreeNode → SchemaTreeNode。
     */
    public static SchemaTreeNode toSchema(TemplateTreeNode node) {
        if (node == null) {
            return null;
        }
        SchemaTreeNode schemaNode = new SchemaTreeNode();
        schemaNode.setName(node.getName());
        if (node.getType() != null) {
            try {
                // A type string that names no constant of SchemaTreeNode.Type falls back to LEAF.
                // A null type leaves the schema type unset.
                schemaNode.setType(SchemaTreeNode.Type.valueOf(node.getType()));
            } catch (IllegalArgumentException e) {
                schemaNode.setType(SchemaTreeNode.Type.LEAF);
            }
        }
        schemaNode.setPath(node.getPath());
        schemaNode.setSampleValue(node.getSampleValue());
        schemaNode.setTableField(node.getTableField());
        if (node.getChildren() != null) {
            for (TemplateTreeNode child : node.getChildren()) {
                SchemaTreeNode schemaChild = toSchema(child);
                if (schemaChild != null) {
                    schemaNode.addChild(schemaChild);
                }
            }
        }
        return schemaNode;
    }
}
