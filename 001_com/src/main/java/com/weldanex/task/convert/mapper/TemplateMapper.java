/*
 * Provides only inherited BaseMapper CRUD for template entities, nothing more.
 */
package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.task.convert.entity.TemplateEntity;

public interface TemplateMapper extends BaseMapper<TemplateEntity> {
}
