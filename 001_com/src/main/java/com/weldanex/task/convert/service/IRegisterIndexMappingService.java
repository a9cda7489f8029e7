package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.task.convert.entity.RegisterIndexMappingEntity;

/**
 * <p>
 * 注册索引码关联表 服务类
 * </p>
 *
 */
public interface IRegisterIndexMappingService extends IService<RegisterIndexMappingEntity> {

}
