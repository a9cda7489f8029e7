/*
 * One node of the tree that binds template elements to dataset fields. Nodes are linked only
 * through their children lists. findNodeByName searches that structure level by level, starting at
 * the node it is called on.
 */
package com.weldanex.task.convert.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

/**
 * 统一模板树节点（业务线字段绑定树）。type: OBJECT / ARRAY / ARRAY_ITEM / LEAF；
 * tableField 为绑定的数据集字段，formatType 为模板元素类型。
 */
@Data
@NoArgsConstructor
public class TemplateTreeNode {

    private String name;
    private String type;
    private String path;
    private String tableField;
    private String formatType;
    private Object sampleValue;
    /**
     * type is a free string here, unlike the enum in SchemaTreeNode, so any value can be stored.
     */
    private List<TemplateTreeNode> children = new ArrayList<>();

    public TemplateTreeNode(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public void addChild(TemplateTreeNode child) {
        // children can be set to null through the setter or by JSON binding, so the list is
        // recreated before a child is added.
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * Breadth-first search from this node; the shallowest node with this name wins, null when none matches.
     */
    public TemplateTreeNode findNodeByName(String name) {
        // A FIFO queue gives level order: if both a child and a grandchild are named "x", the
        // child is returned.
        Queue<TemplateTreeNode> queue = new LinkedList<>();
        queue.offer(this);
        while (!queue.isEmpty()) {
            TemplateTreeNode node = queue.poll();
            // Objects.equals lets a null search name match nodes whose name is null.
            if (Objects.equals(node.getName(), name)) {
                return node;
            }
            // A null children list is skipped, so leaf nodes may hold either null or an empty
            // list.
            if (node.getChildren() != null) {
                node.getChildren().forEach(queue::offer);
            }
        }
        return null;
    }
}
