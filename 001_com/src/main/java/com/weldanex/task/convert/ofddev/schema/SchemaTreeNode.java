/*
 * A node in the tree built from a parsed JSON schema. OBJECT and ARRAY nodes nest children,
 * ARRAY_ITEM stands for an array element, and LEAF nodes carry a sample value and can name a bound
 * dataset field.
 */
package com.weldanex.task.convert.ofddev.schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SC_OFDDev JSON Schema 结构树节点（只读结构树，由 {@link OfddevSchemaParser} 解析生成）
 */
@Data
@NoArgsConstructor
public class SchemaTreeNode {

    /**
     * 节点类型
     */
    public enum Type {
        OBJECT, ARRAY, ARRAY_ITEM, LEAF
    }

    /** 节点名称（JSON key，数组项为 "[0]"） */
    private String name;

    /** 节点类型 */
    private Type type;

    /** 节点路径，如 table.field[0].name */
    private String path;

    /** 示例值（叶子节点） */
    private Object sampleValue;

    /** 绑定的数据集字段 */
    private String tableField;

    /** 子节点 */
    private List<SchemaTreeNode> children = new ArrayList<>();

    public SchemaTreeNode(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Unlike TemplateTreeNode.addChild, this does not recreate a null list, so calling it after
     * setChildren(null) throws NullPointerException.
     */
    public void addChild(SchemaTreeNode child) {
        children.add(child);
    }
}
