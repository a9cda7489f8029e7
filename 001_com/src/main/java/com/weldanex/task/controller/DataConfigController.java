/*
 * Serves REST endpoints under /config/business-line for a two-level business-line tree and for the
 * template and data-set bindings stored on second-level lines. Create and update resolve the
 * parent ID through BusinessLineTreeSupport, check it through the service, stamp audit fields from
 * the thread's UserContext (or a system operator when none is set), and persist. Every binding
 * endpoint first passes checkSecondLevelBind, so only existing second-level lines are read or
 * written. Bindings live on the business-line entity as JSON text in three columns (template IDs,
 * data-set IDs, per-template trees), parsed by BusinessLineBindUtil; the three save endpoints
 * share saveBinding, which rewrites all three columns together.
 */
package com.weldanex.task.controller;

import cn.hutool.json.JSONUtil;

import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.Result;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.model.TemplateTreeNode;
import com.weldanex.task.convert.service.DataCollectionService;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.convert.util.BusinessLineBindUtil;
import com.weldanex.task.convert.util.BusinessLineTreeSupport;
import com.weldanex.task.convert.vo.BusinessLineBasicVo;
import com.weldanex.task.convert.vo.BusinessLineBindVo;
import com.weldanex.task.convert.vo.BusinessLineTreeVo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/config/business-line")
@Tag(name = "业务线管理", description = "业务线基本信息与模板/数据集绑定的增删改查接口")
@RequiredArgsConstructor
public class DataConfigController {

    /**
     * Handles business-line persistence and tree rules: parent validation, child checks, tree
     * listing and paging, and resolving a stored template tree.
     */
    private final IBusinessLineService businessLineService;
    /**
     * Checks that templates exist, by single ID or by ID list.
     */
    private final ITemplateService templateService;
    /**
     * Checks that data-set IDs exist and loads the bound data-set entities.
     */
    private final DataCollectionService dataCollectionService;

    // ==================== 业务线基本信息 ====================

    @PostMapping
    @Operation(summary = "新增业务线基本信息",
            description = "仅创建业务线基本信息（名称/编码/父级/备注/状态），不维护模板/数据集绑定；"
                    + "parentId 不传默认 0（一级），传一级业务线 ID 则为二级。绑定请调用 新增绑定 接口（仅二级可配）。")
    public Result<BusinessLineEntity> createBusinessLine(@RequestBody BusinessLineBasicVo vo) {
        BusinessLineEntity entity = new BusinessLineEntity();
        // Copies every matching property, including the raw parentId, which is overwritten below
        // with the normalized value.
        BeanUtils.copyProperties(vo, entity);
        // The normalized value is the one both validated and stored, so the copied raw value never
        // reaches the database.
        long parentId = BusinessLineTreeSupport.normalizeParentId(vo.getParentId());
        try {
            // There is no own ID yet on create, so null is passed where update passes the line's
            // ID.
            businessLineService.validateParent(parentId, null);
        } catch (IllegalArgumentException e) {
            // A rejected parent becomes a failed Result rather than an exception escaping the
            // controller.
            return Result.fail(e.getMessage());
        }
        entity.setParentId(parentId);
        UserContext currentUser = UserContextHolder.getContext();
        // Without a user context the create and update audit fields all get the fixed system
        // operator.
        String operatorId = currentUser != null ? currentUser.getUserId() : "SYSTEM";
        String operatorName = currentUser != null ? currentUser.getRealName() : "系统";
        entity.setCreateById(operatorId);
        entity.setCreateByName(operatorName);
        entity.setUpdateById(operatorId);
        entity.setUpdateByName(operatorName);
        entity.setCreateByTime(LocalDateTime.now());
        entity.setUpdateByTime(LocalDateTime.now());
        // An omitted state defaults to normalStatus, the same value the list endpoint filters on
        // by default.
        if (entity.getState() == null) {
            entity.setState(BusinessLineEntity.normalStatus);
        }
        businessLineService.save(entity);
        return Result.success(entity);
    }

    @PutMapping("/{id}")
    @Operation(summary = "修改业务线基本信息",
            description = "仅更新基本信息（名称/编码/父级/备注/状态），模板/数据集绑定保持原样。"
                    + "存在二级时不可将一级改为二级。")
    public Result<BusinessLineEntity> updateBusinessLine(@PathVariable("id") Long id,
                                                         @RequestBody BusinessLineBasicVo vo) {
        // Update is partial: only supplied fields change, and the create audit fields are left as
        // stored.
        BusinessLineEntity existing = businessLineService.getById(id);
        if (existing == null) {
            return Result.fail("业务线不存在");
        }
        // A blank name is ignored, while code and remark below are applied whenever non-null, so
        // an empty string clears them.
        if (StringUtils.isNotBlank(vo.getName())) {
            existing.setName(vo.getName());
        }
        if (vo.getCode() != null) {
            existing.setCode(vo.getCode());
        }
        if (vo.getRemark() != null) {
            existing.setRemark(vo.getRemark());
        }
        if (vo.getState() != null) {
            existing.setState(vo.getState());
        }
        // The parent is only touched when parentId is sent; omitting it keeps the current level.
        if (vo.getParentId() != null) {
            long parentId = BusinessLineTreeSupport.normalizeParentId(vo.getParentId());
            // A first-level line that already has children may not move under a parent, which
            // keeps the tree at two levels.
            if (existing.isFirstLevel() && parentId != 0 && businessLineService.hasChildren(id)) {
                return Result.fail("存在二级业务线，禁止改为二级");
            }
            try {
                // Unlike create, the line's own ID is passed to the parent check.
                businessLineService.validateParent(parentId, id);
            } catch (IllegalArgumentException e) {
                return Result.fail(e.getMessage());
            }
            existing.setParentId(parentId);
        }
        UserContext currentUser = UserContextHolder.getContext();
        String operatorId = currentUser != null ? currentUser.getUserId() : "SYSTEM";
        String operatorName = currentUser != null ? currentUser.getRealName() : "系统";
        existing.setUpdateById(operatorId);
        existing.setUpdateByName(operatorName);
        existing.setUpdateByTime(LocalDateTime.now());
        businessLineService.updateById(existing);
        return Result.success(existing);
    }

    @DeleteMapping("/{id}")
    @Operation(summary = "删除业务线", description = "存在二级业务线时禁止删除一级。")
    public Result<Void> deleteBusinessLine(@PathVariable("id") Long id) {
        // The child check runs before removal, so a first-level line with children is never
        // deleted.
        if (businessLineService.hasChildren(id)) {
            return Result.fail("存在二级业务线，禁止删除");
        }
        // removeById returns false when no row matched the ID.
        boolean removed = businessLineService.removeById(id);
        if (!removed) {
            // The hint refers to integer IDs larger than JavaScript Number can hold exactly, which
            // change when rebuilt into a URL.
            return Result.fail("删除失败：未找到 id=" + id + " 的业务线（可能已被删除，或 id 与库中不一致；"
                    + "大整数请勿经 JavaScript Number 拼 URL）");
        }
        return Result.success();
    }

    @GetMapping("/list")
    @Operation(summary = "查询业务线树（不分页，默认只返回启用状态）",
            description = "返回一级业务线，children 为二级。state 不传默认只返回启用。")
    public Result<List<BusinessLineTreeVo>> listBusinessLine(@RequestParam(value = "state", required = false) Integer state) {
        // A null state lists only enabled lines; any other value is passed through unchanged.
        Integer queryState = state != null ? state : BusinessLineEntity.normalStatus;
        return Result.success(businessLineService.listTree(queryState));
    }

    @GetMapping("/page")
    @Operation(summary = "分页查询业务线树（按一级分页，name 非空时匹配一级或二级名称）")
    public Result<PageResult<BusinessLineTreeVo>> pageBusinessLine(
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "state", required = false) Integer state,
            @RequestParam(value = "page", defaultValue = "1") Integer currentPage,
            @RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize) {
        // Clamps page size: 500 becomes 200, while 0, negative or missing becomes 10.
        int size = pageSize != null && pageSize > 0 ? Math.min(pageSize, 200) : 10;
        // Page numbers below 1 fall back to 1; unlike the list endpoint, a null state is passed to
        // pageTree as is.
        int num = currentPage != null && currentPage > 0 ? currentPage : 1;
        return Result.success(businessLineService.pageTree(name, state, num, size));
    }

    @GetMapping("/{id}")
    @Operation(summary = "查询业务线详情")
    public Result<BusinessLineEntity> getBusinessLine(@PathVariable("id") Long id) {
        BusinessLineEntity entity = businessLineService.getById(id);
        return entity != null ? Result.success(entity) : Result.fail("业务线不存在");
    }

    // ==================== 模板/数据集绑定 ====================

    @GetMapping("/{id}/binding")
    @Operation(summary = "查询业务线模板/数据集绑定详情（已解析为列表）")
    public Result<BusinessLineBindVo> getBinding(@PathVariable("id") Long id) {
        BusinessLineEntity entity = businessLineService.getById(id);
        // checkSecondLevelBind also covers a missing line, so entity is non-null past this check.
        String bindError = checkSecondLevelBind(entity);
        if (bindError != null) {
            return Result.fail(bindError);
        }
        BusinessLineBindVo vo = new BusinessLineBindVo();
        // IDs go through Long parsing and come back as strings, so large IDs survive JSON clients
        // intact.
        vo.setTemplateIds(BusinessLineBindUtil.toStringIds(
                BusinessLineBindUtil.parseLongIds(entity.getTemplateIds())));
        vo.setDataSetIds(BusinessLineBindUtil.toStringIds(
                BusinessLineBindUtil.parseLongIds(entity.getDataSetIds())));
        // Only text that is a JSON array is returned as a list; null, blank or other text yields
        // an empty list.
        vo.setTemplateDataSetBind(JSONUtil.isTypeJSONArray(entity.getTemplateDataSetBind())
                ? JSONUtil.parseArray(entity.getTemplateDataSetBind()).toList(Object.class)
                : new ArrayList<>());
        return Result.success(vo);
    }

    @GetMapping("/{id}/data-set-ids")
    @Operation(summary = "获取业务线绑定的数据集ID列表",
            description = "只读轻量接口：返回绑定关系中的数据集ID字符串数组(雪花ID为字符串)，不回查模型详情；"
                    + "未绑定返回空数组")
    public Result<List<String>> getBoundDataSetIds(@PathVariable("id") Long id) {
        BusinessLineEntity entity = businessLineService.getById(id);
        String bindError = checkSecondLevelBind(entity);
        if (bindError != null) {
            // Fails with code 400 here, while getBinding uses the default failure code.
            return Result.fail(400, bindError);
        }
        return Result.success(BusinessLineBindUtil.toStringIds(
                BusinessLineBindUtil.parseLongIds(entity.getDataSetIds())));
    }

    @GetMapping("/{id}/bound-data-sets")
    @Operation(summary = "获取业务线绑定的数据集明细列表",
            description = "按绑定顺序返回已绑定数据集的完整实体(name/code/state等, 已删除的自动跳过)，"
                    + "供下拉与卡片展示；未绑定返回空数组")
    public Result<List<DataCollectionEntity>> getBoundDataSets(@PathVariable("id") Long id) {
        BusinessLineEntity entity = businessLineService.getById(id);
        String bindError = checkSecondLevelBind(entity);
        if (bindError != null) {
            return Result.fail(400, bindError);
        }
        List<Long> ids = BusinessLineBindUtil.parseLongIds(entity.getDataSetIds());
        // Skips the data-set query when nothing is bound.
        if (ids.isEmpty()) {
            return Result.success(new ArrayList<>());
        }
        // The loaded rows carry no guaranteed order and contain nothing for IDs with no row, so
        // the bound order is rebuilt below.
        List<DataCollectionEntity> models = dataCollectionService.listByIds(ids);
        Map<Long, DataCollectionEntity> byId = new HashMap<>();
        if (models != null) {
            models.forEach(m -> byId.put(m.getId(), m));
        }
        List<DataCollectionEntity> ordered = new ArrayList<>();
        // Walks the bound ID order: for bound IDs [5, 3, 9] with 9 deleted, the result is entities
        // 5 then 3; a repeated ID yields its entity twice.
        for (Long mid : ids) {
            DataCollectionEntity m = byId.get(mid);
            if (m != null) {
                ordered.add(m);
            }
        }
        return Result.success(ordered);
    }

    @PostMapping("/{id}/binding")
    @Operation(summary = "新增业务线模板/数据集绑定",
            description = "仅二级业务线可配。整体设置业务线的模板列表、数据集列表及模板与数据集绑定关系；"
                    + "模板与数据集须已存在。")
    public Result<BusinessLineEntity> addBinding(@PathVariable("id") Long id,
                                                 @RequestBody BusinessLineBindVo vo) {
        // Add, update and the hidden legacy endpoint all delegate to saveBinding, so each fully
        // overwrites the binding.
        return saveBinding(id, vo);
    }

    @PutMapping("/{id}/binding")
    @Operation(summary = "修改业务线模板/数据集绑定",
            description = "仅二级业务线可配。整体覆盖业务线的模板列表、数据集列表及模板与数据集绑定关系；"
                    + "模板与数据集须已存在。")
    public Result<BusinessLineEntity> updateBinding(@PathVariable("id") Long id,
                                                    @RequestBody BusinessLineBindVo vo) {
        return saveBinding(id, vo);
    }

    @PostMapping("/{id}/bind")
    @Operation(summary = "设置业务线模板/数据集绑定关系（兼容旧接口，等价于新增绑定）", hidden = true)
    public Result<BusinessLineEntity> bindTemplateDataSet(@PathVariable("id") Long id,
                                                          @RequestBody BusinessLineBindVo vo) {
        return saveBinding(id, vo);
    }

    @PutMapping("/{busLineId}/template/{templateId}/bind")
    @Operation(summary = "保存模板字段绑定关系（统一模板树，归属业务线）")
    public Result<Void> saveTemplateFieldBind(@PathVariable("busLineId") Long busLineId,
                                               @PathVariable("templateId") Long templateId,
                                               @RequestBody TemplateBindRequest request) {
        BusinessLineEntity businessLine = businessLineService.getById(busLineId);
        // Rejects a missing or first-level line before the template lookup.
        String bindError = checkSecondLevelBind(businessLine);
        if (bindError != null) {
            return Result.fail(bindError);
        }
        TemplateEntity template = templateService.getById(templateId);
        if (template == null) {
            return Result.fail("模板不存在");
        }
        // If the line lists any templates, templateId must be among them; an empty list lets any
        // existing template be bound.
        List<Long> boundTplIds = BusinessLineBindUtil.parseLongIds(businessLine.getTemplateIds());
        if (!boundTplIds.isEmpty() && !boundTplIds.contains(templateId)) {
            return Result.fail("模板未绑定到该业务线，请先在业务线绑定模板");
        }
        // The tree is checked only after both the line and the template have been found.
        if (request == null || request.getBindTree() == null) {
            return Result.fail("绑定树不能为空");
        }

        List<TemplateTreeNode> trees = BusinessLineBindUtil.parseTemplateBindTrees(
                businessLine.getTemplateDataSetBind());
        List<Long> tplIds = BusinessLineBindUtil.parseLongIds(businessLine.getTemplateIds());
        // The tree list is positional and aligned with the order of the template ID list, so a
        // tree's slot is the index of its template there. For template IDs [11, 22, 33] and
        // templateId 22, the tree at index 1 is replaced. When the stored tree list is shorter
        // than that index, it is padded first. When the ID is not in the list, the new tree is
        // appended to the end instead. Empty slots are stored as empty nodes, which read back as
        // no tree.
        int index = tplIds != null ? tplIds.indexOf(templateId) : -1;
        if (index >= 0) {
            while (trees.size() <= index) {
                trees.add(null);
            }
            trees.set(index, request.getBindTree());
        } else {
            trees.add(request.getBindTree());
        }
        // Padding slots and any nulls read back from storage become empty nodes before
        // serialization.
        trees.replaceAll(tree -> tree != null ? tree : new TemplateTreeNode());
        // The whole tree list is written back, so trees of other templates are kept at their
        // positions.
        businessLine.setTemplateDataSetBind(JSONUtil.toJsonStr(trees));
        // Only the update time changes here; the operator fields that fillAudit would set stay as
        // stored.
        businessLine.setUpdateByTime(LocalDateTime.now());
        // Serialized only so its length can be logged.
        String bindJson = JSONUtil.toJsonStr(request.getBindTree());
        log.info("[业务线] 保存模板字段绑定: busLineId={}, templateId={}, engineType={}, bind长度={}",
                busLineId, templateId, template.getEngineType(), bindJson.length());
        boolean updated = businessLineService.updateById(businessLine);
        // Failure is reported when updateById returns false.
        return updated ? Result.success() : Result.fail("字段绑定保存失败");
    }

    @GetMapping("/{busLineId}/template/{templateId}/bind")
    @Operation(summary = "获取模板已保存的字段绑定树（统一模板树，归属业务线）")
    public Result<TemplateTreeNode> getTemplateFieldBind(@PathVariable("busLineId") Long busLineId,
                                                         @PathVariable("templateId") Long templateId) {
        BusinessLineEntity businessLine = businessLineService.getById(busLineId);
        String bindError = checkSecondLevelBind(businessLine);
        if (bindError != null) {
            return Result.fail(bindError);
        }
        TemplateEntity template = templateService.getById(templateId);
        if (template == null) {
            return Result.fail("模板不存在");
        }
        // The service decides how the stored tree list maps to this template; a null result
        // becomes a 404 failure.
        TemplateTreeNode tree = businessLineService.resolveTemplateBindTree(busLineId, templateId);
        if (tree == null) {
            return Result.fail(404, "未配置字段绑定关系");
        }
        return Result.success(tree);
    }

    /**
     * Overwrites all three binding columns from the request after the line passes the second-level
     * check.
     */
    private Result<BusinessLineEntity> saveBinding(Long id, BusinessLineBindVo vo) {
        BusinessLineEntity entity = businessLineService.getById(id);
        String bindError = checkSecondLevelBind(entity);
        if (bindError != null) {
            return Result.fail(bindError);
        }
        // parseLongIds may return null, which the checks below treat as not supplied.
        List<Long> tplIds = BusinessLineBindUtil.parseLongIds(vo.getTemplateIds());
        List<Long> dsIds = BusinessLineBindUtil.parseLongIds(vo.getDataSetIds());
        List<Object> binds = vo.getTemplateDataSetBind();
        // When all three parts are absent the binding is cleared entirely and saved without any
        // existence checks.
        if (tplIds == null && dsIds == null && binds == null) {
            entity.setTemplateIds(null);
            entity.setDataSetIds(null);
            entity.setTemplateDataSetBind(null);
            fillAudit(entity);
            businessLineService.updateById(entity);
            return Result.success(entity);
        }
        // Existence is checked by comparing row count with ID count, so any mismatch fails the
        // whole save before anything is written.
        if (tplIds != null && !tplIds.isEmpty()) {
            long existCount = templateService.listByIds(tplIds).size();
            if (existCount != tplIds.size()) {
                return Result.fail("模板ID列表中存在无效模板");
            }
        }
        if (dsIds != null && !dsIds.isEmpty()) {
            long existCount = dataCollectionService.listByIds(dsIds).size();
            if (existCount != dsIds.size()) {
                return Result.fail("数据集ID列表中存在无效数据集");
            }
        }
        // Each column is written even when only some parts were sent: for example, a request with
        // IDs but no bind list stores a null bind column.
        entity.setTemplateIds(BusinessLineBindUtil.toJson(tplIds));
        entity.setDataSetIds(BusinessLineBindUtil.toJson(dsIds));
        entity.setTemplateDataSetBind(binds != null ? JSONUtil.toJsonStr(binds) : null);
        fillAudit(entity);
        businessLineService.updateById(entity);
        return Result.success(entity);
    }

    /**
     * Sets only update-audit fields, using the same system-operator fallback as create and update.
     */
    private void fillAudit(BusinessLineEntity entity) {
        UserContext currentUser = UserContextHolder.getContext();
        String operatorId = currentUser != null ? currentUser.getUserId() : "SYSTEM";
        String operatorName = currentUser != null ? currentUser.getRealName() : "系统";
        entity.setUpdateById(operatorId);
        entity.setUpdateByName(operatorName);
        entity.setUpdateByTime(LocalDateTime.now());
    }

    /**
     * Returns an error message, or null when the line exists and is second-level; callers may use
     * the entity once null comes back.
     */
    private String checkSecondLevelBind(BusinessLineEntity entity) {
        if (entity == null) {
            return "业务线不存在";
        }
        if (!entity.isSecondLevel()) {
            return "仅二级业务线可配置绑定";
        }
        return null;
    }

    /**
     * Request body for saveTemplateFieldBind, which reads bindTree and fails when it is null.
     */
    @Data
    public static class TemplateBindRequest {
        /** 数据集 ID */
        private Long dataSetId;
        /** 绑定关系树 */
        private TemplateTreeNode bindTree;
    }
}
