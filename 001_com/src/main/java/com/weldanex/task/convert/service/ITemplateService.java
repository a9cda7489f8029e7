/*
 * Declares template management on top of MyBatis-Plus IService for TemplateEntity: creating a
 * template from a TemplateVo and returning a Long, editing one, and paging TemplateVo results from
 * a BaseForm.
 */
package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.common.web.BaseForm;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.vo.TemplateVo;

/**
 * <p>
 * 模板与数据集主表 服务类
 * </p>
 *
 */
public interface ITemplateService extends IService<TemplateEntity> {

    Long newTemplate(TemplateVo templateVo);

    boolean editTemplate(TemplateVo templateVo);

    IPage<TemplateVo> listTemplate(BaseForm baseForm);
}
