/*
 * Declares business-line operations on top of MyBatis-Plus IService. These cover resolving
 * template bind trees, looking up a line by ID or code, checking a parent, and listing or paging
 * lines as trees.
 */
package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.common.dto.PageResult;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.model.TemplateTreeNode;
import com.weldanex.task.convert.vo.BusinessLineTreeVo;

import java.util.List;

/**
 * 业务线服务接口
 */
public interface IBusinessLineService extends IService<BusinessLineEntity> {

    TemplateTreeNode resolveTemplateBindTree(Long busLineId, Long templateId);

    /**
     * JSON counterpart of resolveTemplateBindTree for the same business line and template.
     */
    String resolveTemplateBindTreeJson(Long busLineId, Long templateId);

    BusinessLineEntity resolveBusinessLine(Long businessLineId, String businessLineCode);

    void validateParent(Long parentId, Long id);

    boolean hasChildren(Long id);

    List<BusinessLineTreeVo> listTree(Integer status);

    PageResult<BusinessLineTreeVo> pageTree(String keyword, Integer status, int pageNo, int pageSize);
}
