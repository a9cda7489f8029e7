/*
 * Exposes the generic MyBatis-Plus CRUD service for RegisterIndexMappingEntity through
 * IRegisterIndexMappingService; the class declares no members, so every operation is inherited
 * from ServiceImpl over RegisterIndexMappingMapper.
 */
package com.weldanex.task.convert.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.task.convert.entity.RegisterIndexMappingEntity;
import com.weldanex.task.convert.mapper.RegisterIndexMappingMapper;
import com.weldanex.task.convert.service.IRegisterIndexMappingService;

import org.springframework.stereotype.Service;

@Service
public class RegisterIndexMappingServiceImpl extends ServiceImpl<RegisterIndexMappingMapper, RegisterIndexMappingEntity> implements IRegisterIndexMappingService {
}
