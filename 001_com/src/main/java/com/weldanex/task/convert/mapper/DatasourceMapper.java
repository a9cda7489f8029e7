/*
 * Provides only inherited BaseMapper CRUD for datasource entities, adding no queries.
 */
package com.weldanex.task.convert.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.task.convert.entity.DatasourceEntity;

public interface DatasourceMapper extends BaseMapper<DatasourceEntity> {

}
