/*
 * Holds one node of a tag tree: its tag name, type, bound table field, mapping table name,
 * attribute map and a mutable child list. findNodeByName and findNodeByType walk the subtree
 * rooted at this node breadth-first with a queue, so nodes nearer the root are visited before
 * deeper ones. getChildren, setChildren and add work on the same list object, so changes to the
 * returned list change the tree.
 */
package com.weldanex.task.convert.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * DOM树节点
 */
public class DomTreeNode {
    private Map<String, Object> attributes;// 属性绑定值 format   style等等
    private String tagName;
    private String mappingTableName;// 映射表名
    private String type; //类型  Text Date Number Row Column  等等
    private String tableField; //包含绑定字段

    /**
     * Starts empty, so add and both searches work on a freshly built node.
     */
    protected List<DomTreeNode> children = new ArrayList<>();

    public DomTreeNode() {
    }

    public DomTreeNode(String tageName) {
        this.tagName = tageName;
    }

    /**
     * Returns the first node whose tag name equals name, in breadth-first order starting with this
     * node, or null if none match. For a root doc with children a and b, where b also has a child
     * a, the shallower a is returned.
     */
    public DomTreeNode findNodeByName(String name) {
        Queue<DomTreeNode> queue = new LinkedList<>();
        queue.offer(this);
        while (!queue.isEmpty()) {
            DomTreeNode domTreeNode = queue.poll();
            if (domTreeNode.getTagName().equals(name)) {
                return domTreeNode;
            } else {
                List<DomTreeNode> domTreeNodes = domTreeNode.getChildren();
                for (DomTreeNode treeNode : domTreeNodes) {
                    queue.offer(treeNode);
                }
            }
        }
        return null;
    }

    /**
     * Collects every node in the subtree whose type equals typeName, this node included, in
     * breadth-first order. Returns an empty list rather than null when nothing matches.
     */
    public List<DomTreeNode> findNodeByType(String typeName) {
        List<DomTreeNode> domTreeNodes = new ArrayList<>();
        Queue<DomTreeNode> queue = new LinkedList<>();
        queue.offer(this);
        while (!queue.isEmpty()) {
            DomTreeNode domTreeNode = queue.poll();
            // Untyped nodes are skipped, but their children are still queued, so typed descendants
            // of untyped containers are found.
            if (domTreeNode.getType() != null) {
                if (domTreeNode.getType().equals(typeName)) {
                    domTreeNodes.add(domTreeNode);
                }
            }
            List<DomTreeNode> childrenTree = domTreeNode.getChildren();
            for (DomTreeNode treeNode : childrenTree) {
                queue.offer(treeNode);
            }
        }
        return domTreeNodes;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public List<DomTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<DomTreeNode> children) {
        this.children = children;
    }

    public void add(DomTreeNode domTreeNode) {
        this.children.add(domTreeNode);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public String getMappingTableName() {
        return mappingTableName;
    }

    public void setMappingTableName(String mappingTableName) {
        this.mappingTableName = mappingTableName;
    }

    public String getTableField() {
        return tableField;
    }

    public void setTableField(String tableField) {
        this.tableField = tableField;
    }
}
