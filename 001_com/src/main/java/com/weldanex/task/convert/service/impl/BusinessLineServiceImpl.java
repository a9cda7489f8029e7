/*
 * Looks up and checks business lines stored through MyBatis-Plus and builds them into trees.
 * Template binding trees are read from a line's JSON columns and chosen by template id. A line can
 * be resolved by id or by code. A proposed parent is checked against the two-level rule. The list
 * and page views load the lines of one state, build a tree, filter it by name and then page it.
 */
package com.weldanex.task.convert.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.common.dto.PageResult;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.mapper.BusinessLineMapper;
import com.weldanex.task.convert.model.TemplateTreeNode;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.convert.util.BusinessLineBindUtil;
import com.weldanex.task.convert.util.BusinessLineTreeSupport;
import com.weldanex.task.convert.vo.BusinessLineTreeVo;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 业务线服务实现
 */
@Service
public class BusinessLineServiceImpl extends ServiceImpl<BusinessLineMapper, BusinessLineEntity> implements IBusinessLineService {

    /**
     * The tree saved for the template on this line (templateDataSetBind, aligned by index with templateIds);
     * null when the line is unknown or nothing is saved.
     */
    @Override
    public TemplateTreeNode resolveTemplateBindTree(Long busLineId, Long templateId) {
        // A null id returns null before any query, the same result a caller gets for an unknown
        // line.
        if (busLineId == null) {
            return null;
        }
        BusinessLineEntity line = getById(busLineId);
        if (line == null) {
            return null;
        }
        // Parsing both JSON columns and matching the template id are left to BusinessLineBindUtil;
        // this method only loads the row.
        List<TemplateTreeNode> trees = BusinessLineBindUtil.parseTemplateBindTrees(line.getTemplateDataSetBind());
        return BusinessLineBindUtil.resolveTemplateBindTree(trees,
                BusinessLineBindUtil.parseLongIds(line.getTemplateIds()), templateId);
    }

    @Override
    public String resolveTemplateBindTreeJson(Long busLineId, Long templateId) {
        TemplateTreeNode tree = resolveTemplateBindTree(busLineId, templateId);
        // A null tree stays null instead of turning into the JSON text "null".
        return tree != null ? JSONUtil.toJsonStr(tree) : null;
    }

    /**
     * By id when given, otherwise by code (a second-level line first). Throws IllegalArgumentException when
     * neither is given or no line matches.
     */
    @Override
    public BusinessLineEntity resolveBusinessLine(Long businessLineId, String businessLineCode) {
        // The id takes precedence: when both id and code are given, the code is ignored even if it
        // names a different line.
        if (businessLineId != null) {
            BusinessLineEntity line = getById(businessLineId);
            if (line == null) {
                throw new IllegalArgumentException("业务线不存在, businessLineId=" + businessLineId);
            }
            return line;
        }
        if (StrUtil.isBlank(businessLineCode)) {
            throw new IllegalArgumentException("businessLineId 与 businessLineCode 不能同时为空");
        }
        // The trimmed code must match exactly, and ascending ids make the choice stable. For
        // example, with rows id 5 (parentId 0) and id 9 (parentId 2) sharing one code, 9 is
        // returned because it is second level; with only id 5, 5 is returned.
        List<BusinessLineEntity> lines = list(new LambdaQueryWrapper<BusinessLineEntity>()
                .eq(BusinessLineEntity::getCode, businessLineCode.trim())
                .orderByAsc(BusinessLineEntity::getId));
        // orElseGet runs the fallback only when no second-level line matched, and throws only when
        // no line has the code at all.
        return lines.stream().filter(BusinessLineEntity::isSecondLevel).findFirst()
                .orElseGet(() -> lines.stream().findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("业务线不存在, businessLineCode=" + businessLineCode)));
    }

    /**
     * parentId 0 means first level. Otherwise the parent must exist, be first level (two levels only) and not be
     * the line itself.
     */
    @Override
    public void validateParent(Long parentId, Long id) {
        // When normalizeParentId gives 0 the line is top level, and it is accepted without any
        // query.
        long pid = BusinessLineTreeSupport.normalizeParentId(parentId);
        if (pid == 0L) {
            return;
        }
        // pid == id unboxes id and compares values; a new line with a null id skips the self
        // check.
        if (id != null && pid == id) {
            throw new IllegalArgumentException("父级业务线不能是自身");
        }
        BusinessLineEntity parent = getById(pid);
        if (parent == null) {
            throw new IllegalArgumentException("父级业务线不存在");
        }
        // Rejecting a second-level parent keeps the tree at two levels, because a line under a
        // second-level line would be third level.
        if (!parent.isFirstLevel()) {
            throw new IllegalArgumentException("父级必须是一级业务线");
        }
    }

    @Override
    public boolean hasChildren(Long id) {
        // A null id returns false without a query; otherwise the count covers direct children
        // only.
        return id != null && count(new LambdaQueryWrapper<BusinessLineEntity>()
                .eq(BusinessLineEntity::getParentId, id)) > 0;
    }

    @Override
    public List<BusinessLineTreeVo> listTree(Integer status) {
        return BusinessLineTreeSupport.toTree(listByState(status));
    }

    @Override
    public PageResult<BusinessLineTreeVo> pageTree(String keyword, Integer status, int pageNo, int pageSize) {
        // The name filter runs on the built tree, and PageResult receives the size of the filtered
        // top-level list as the total, taken before paging.
        List<BusinessLineTreeVo> tree = BusinessLineTreeSupport.filterByName(
                BusinessLineTreeSupport.toTree(listByState(status)), keyword);
        return PageResult.of(tree.size(), pageNo, pageSize, BusinessLineTreeSupport.page(tree, pageNo, pageSize));
    }

    private List<BusinessLineEntity> listByState(Integer status) {
        // eq(status != null, ...) adds the state condition only when status is not null, so null
        // lists lines of every state; ordering by creation time and then id gives ties a fixed
        // order.
        return list(new LambdaQueryWrapper<BusinessLineEntity>()
                .eq(status != null, BusinessLineEntity::getState, status)
                .orderByAsc(BusinessLineEntity::getCreateByTime)
                .orderByAsc(BusinessLineEntity::getId));
    }
}
