/*
 * Saves, edits and pages template records through the MyBatis-Plus base service. Create and edit
 * both copy the view object's properties except id and state, then set the initial state and the
 * current time as the create date. Listing applies optional filters and copies a page of entities
 * into a page of view objects.
 */
package com.weldanex.task.convert.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.common.web.BaseForm;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.mapper.TemplateMapper;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.convert.vo.TemplateVo;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class TemplateServiceImpl extends ServiceImpl<TemplateMapper, TemplateEntity> implements ITemplateService {
    @Override
    public Long newTemplate(TemplateVo templateVo) {
        TemplateEntity templateEntity = new TemplateEntity();
        // id and state are excluded from the copy, so the caller cannot set them; state comes only
        // from initStatus.
        BeanUtils.copyProperties(templateVo,templateEntity,new String[]{"id","state"});
        templateEntity.setState(TemplateEntity.initStatus)
                .setCreateDate(LocalDateTime.now());
        save(templateEntity);
        return templateEntity.getId();
    }

    @Override
    public boolean editTemplate(TemplateVo templateVo) {
        Long id = templateVo.getId();
        TemplateEntity templateEntity = getById(id);
        // A missing template stops the edit with an unchecked exception instead of returning
        // false.
        if (Objects.isNull(templateEntity)){
            throw new RuntimeException("模板不存在");
        }
        BeanUtils.copyProperties(templateVo,templateEntity,new String[]{"id","state"});
        // Every edit resets state to initStatus and replaces the create date with the current
        // time.
        templateEntity.setState(TemplateEntity.initStatus)
                .setCreateDate(LocalDateTime.now());
        return updateById(templateEntity);
    }

    @Override
    public IPage<TemplateVo> listTemplate(BaseForm baseForm) {
        //分页
        Integer pageNum = baseForm.getPageNum()!= null && baseForm.getPageNum() > 0 ? baseForm.getPageNum(): 1;
        Integer pageSize = baseForm.getPageSize() != null && baseForm.getPageSize() > 0 ? baseForm.getPageSize(): 10;
        //查询条件
        String name = baseForm.getName();
        Integer state = baseForm.getState();
        Integer engineType = baseForm.getEngineType();

        IPage<TemplateVo> templateVoIPage = new Page<TemplateVo>(pageNum, pageSize);
        Page<TemplateEntity> page = new Page<>(pageNum,pageSize);

        // name matches as a substring only when non-blank, and state and engineType match exactly
        // only when non-null. Results come newest create date first.
        LambdaQueryWrapper<TemplateEntity> queryWrapper =
                Wrappers.lambdaQuery(TemplateEntity.class)
                        .like(StrUtil.isNotBlank(name),TemplateEntity::getName,name)
                        .eq(state!=null,TemplateEntity::getState,state)
                        .eq(engineType!=null,TemplateEntity::getEngineType,engineType)
                        .orderByDesc(TemplateEntity::getCreateDate);
        Page<TemplateEntity> templateEntityPage = page(page, queryWrapper);
        if(templateEntityPage.getSize()!=0){
            List<TemplateEntity> records = page.getRecords();
            List<TemplateVo> collect = records.stream().map(record->{
                TemplateVo templateVo = new TemplateVo();
                // Copies the properties whose names match from each entity into a new view object.
                BeanUtils.copyProperties(record,templateVo);
                return templateVo;
            }).collect(Collectors.toList());
            templateVoIPage.setRecords(collect);
            // Only records, pages and total are copied; current and size were set when the page was made.
            templateVoIPage.setPages(page.getPages());
            templateVoIPage.setTotal(page.getTotal());
        }
        // When the branch above is skipped, the page is returned with no records set.
        return templateVoIPage;

    }
}
