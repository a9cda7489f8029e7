/*
 * Exposes only the inherited BaseMapper CRUD for pull cursor entities, with no custom statements.
 */
package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.task.convert.entity.PullCursorEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PullCursorMapper extends BaseMapper<PullCursorEntity> {
}
