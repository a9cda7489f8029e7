/*
 * Builds business-line trees in memory from flat records and prepares them for listing. Records
 * are first linked to their parents by id, giving a list of roots. That list can then be trimmed
 * by a name keyword and sliced into pages of roots. Parent ids are normalised so that null and 0
 * both mean top level.
 */
package com.weldanex.task.convert.util;

import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.vo.BusinessLineTreeVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

/**
 * 业务线树形结构：根据 parentId 在内存中装配。
 */
public final class BusinessLineTreeSupport {

    private BusinessLineTreeSupport() {
    }

    /**
     * Null becomes 0, the value treated as having no parent.
     */
    public static long normalizeParentId(Long parentId) {
        return parentId == null ? 0L : parentId;
    }

    public static List<BusinessLineTreeVo> toTree(List<BusinessLineEntity> records) {
        if (records == null || records.isEmpty()) {
            return new ArrayList<>();
        }
        // The LinkedHashMap and the ordered list keep input order, so roots and child lists follow
        // the record order. Records with a null id are skipped. A duplicate id replaces the
        // earlier map entry, but both nodes stay in the ordered list.
        Map<Long, BusinessLineTreeVo> byId = new LinkedHashMap<>();
        List<BusinessLineTreeVo> ordered = new ArrayList<>(records.size());
        for (BusinessLineEntity entity : records) {
            if (entity == null || entity.getId() == null) {
                continue;
            }
            BusinessLineTreeVo vo = toVo(entity);
            byId.put(entity.getId(), vo);
            ordered.add(vo);
        }

        List<BusinessLineTreeVo> roots = new ArrayList<>();
        // The second pass lets a child appear before its parent in the input. A node whose parent
        // is 0 or not among the records becomes a root, so a node with missing parent 5 is placed
        // at the top.
        for (BusinessLineTreeVo vo : ordered) {
            long parentId = normalizeParentId(vo.getParentId());
            if (parentId == 0L || !byId.containsKey(parentId)) {
                roots.add(vo);
            } else {
                byId.get(parentId).getChildren().add(vo);
            }
        }
        return roots;
    }

    /**
     * 按名称裁剪：根节点命中则整体保留，否则仅保留命中的直接子节点（挂在根节点副本下）。
     */
    public static List<BusinessLineTreeVo> filterByName(List<BusinessLineTreeVo> tree, String name) {
        if (tree == null || tree.isEmpty()) {
            return new ArrayList<>();
        }
        if (!StringUtils.hasText(name)) {
            return tree;
        }
        String keyword = name.trim();
        List<BusinessLineTreeVo> result = new ArrayList<>();
        // Only two levels are searched, and grandchildren never match. A matching root is kept
        // with all its children. Otherwise the matching direct children are hung under a copy, so
        // the original root's child list is left unchanged. Matching is a case-sensitive substring
        // test on the trimmed keyword.
        for (BusinessLineTreeVo root : tree) {
            if (containsName(root.getName(), keyword)) {
                result.add(root);
                continue;
            }
            List<BusinessLineTreeVo> matchedChildren = new ArrayList<>();
            if (root.getChildren() != null) {
                for (BusinessLineTreeVo child : root.getChildren()) {
                    if (containsName(child.getName(), keyword)) {
                        matchedChildren.add(child);
                    }
                }
            }
            if (!matchedChildren.isEmpty()) {
                BusinessLineTreeVo copy = copyNode(root);
                copy.setChildren(matchedChildren);
                result.add(copy);
            }
        }
        return result;
    }

    /**
     * 按根节点分页。
     */
    public static List<BusinessLineTreeVo> page(List<BusinessLineTreeVo> tree, int page, int pageSize) {
        if (tree == null || tree.isEmpty()) {
            return Collections.emptyList();
        }
        // Pages are 1-based over roots only, and page 0 or below is treated as page 1. With 7
        // roots and size 3, page 2 gives roots 4 to 6 and page 3 gives only the 7th.
        int from = Math.max(page - 1, 0) * pageSize;
        if (from >= tree.size()) {
            return Collections.emptyList();
        }
        int to = Math.min(from + pageSize, tree.size());
        // The sublist is copied so the result is not a view over the input list.
        return new ArrayList<>(tree.subList(from, to));
    }

    private static boolean containsName(String value, String keyword) {
        return value != null && value.contains(keyword);
    }

    private static BusinessLineTreeVo toVo(BusinessLineEntity entity) {
        BusinessLineTreeVo vo = new BusinessLineTreeVo();
        // Copies matching properties, then resets parentId and supplies a fresh empty child list
        // that toTree appends into.
        BeanUtils.copyProperties(entity, vo);
        vo.setParentId(normalizeParentId(entity.getParentId()));
        vo.setChildren(new ArrayList<>());
        return vo;
    }

    private static BusinessLineTreeVo copyNode(BusinessLineTreeVo source) {
        BusinessLineTreeVo copy = new BusinessLineTreeVo();
        // children is excluded so the copy does not share the source's list.
        BeanUtils.copyProperties(source, copy, "children");
        copy.setChildren(new ArrayList<>());
        return copy;
    }
}
