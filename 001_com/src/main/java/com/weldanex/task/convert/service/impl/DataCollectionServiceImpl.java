/*
 * Stores and maintains data sets (models) in a tree, along with their field rows, and keeps the
 * physical columns in line when fields are edited. Every add, whether a single item, a JSON import
 * or a conversion from a source table, ends in add(items, parentId, mergeDefaults). For a root
 * physical data set that method appends system fields and default common child data sets, and for
 * a child it appends main_id. It then saves the entity and its fields and recurses into the items.
 * An edit either creates a data set that does not exist yet or diffs its fields in
 * editFieldAndSyncTable, which writes the field changes and then adds, drops or renames columns
 * through JdbcUtil. Audit columns come from UserContextHolder, with "SYSTEM" used when no user is
 * bound. The datasource id is taken from the data set itself first, then from the binding rows
 * that saveBindSql writes.
 */
package com.weldanex.task.convert.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.task.convert.constant.Constant;
import com.weldanex.task.convert.dto.collection.CollectionDTO;
import com.weldanex.task.convert.dto.collection.FieldDTO;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.entity.CjDataModelFieldBindSqlEntity;
import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.entity.DataFieldEntity;
import com.weldanex.task.convert.entity.DatasourceEntity;
import com.weldanex.task.convert.enums.DataTypeEnum;
import com.weldanex.task.convert.enums.SourceTypeEnum;
import com.weldanex.task.convert.mapper.CjDataModelFieldBindSqlMapper;
import com.weldanex.task.convert.mapper.DataCollectionMapper;
import com.weldanex.task.convert.service.DataCollectionService;
import com.weldanex.task.convert.service.DataFieldService;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.convert.service.IDatasourceService;
import com.weldanex.task.convert.util.JdbcUtil;
import com.weldanex.task.convert.vo.collection.AddCollectionVo;
import com.weldanex.task.convert.vo.collection.AddFieldVo;
import com.weldanex.task.convert.vo.collection.AddSourceCollVo;
import com.weldanex.task.convert.vo.collection.CjDataModelBindSaveVo;
import com.weldanex.task.convert.vo.collection.DataCollectionPageVo;
import com.weldanex.task.convert.vo.collection.EditCollectionVo;
import com.weldanex.task.convert.vo.collection.EditFieldVo;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 模型管理 服务实现类
 * </p>
 *
 */
@Service
public class DataCollectionServiceImpl extends ServiceImpl<DataCollectionMapper, DataCollectionEntity> implements DataCollectionService {

    private static final Logger log = LoggerFactory.getLogger(DataCollectionServiceImpl.class);

    /**
     * Every field-row write in this class goes through this service: batch saves, batch updates,
     * deletes by id and deletes by data set.
     */
    @Resource
    private DataFieldService fieldService;

    @Resource
    private IBusinessLineService businessLineService;

    /**
     * Runs DDL against a data set's own datasource, addressed by datasource id and lower-cased
     * table name.
     */
    @Resource
    private JdbcUtil jdbcUtil;

    @Resource
    private DataCollectionMapper collectionMapper;

    /**
     * Table-level and field-level bindings of a data set to a datasource table and its columns;
     * also the fallback source of a data set's datasource id.
     */
    @Resource
    private CjDataModelFieldBindSqlMapper cjDataModelFieldBindSqlMapper;

    /**
     * Used only to look up a datasource's display name for detail.
     */
    @Resource
    private IDatasourceService datasourceService;

    // ================================================================================================
    // 默认公共字段集
    // ================================================================================================

    private static final List<AddCollectionVo> DEFAULT_COMMON_CHILD_DATASETS = buildDefaultCommonChildDatasets();

    /**
     * Passes the item's own parentId, so a null or 0 parent makes it a root item that gets system
     * fields and, when physical, the default child data sets.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(AddCollectionVo add) {
        this.add(Collections.singletonList(add), add.getParentId(), true);
    }

    /**
     * Runs once when the class loads and builds five templates in this order: orgInfo, deptInfo,
     * doctorInfo, patientInfo, diagnosisInfo. Each template holds plain FIELD fields with no
     * default value. mergeDefaultChildDatasets copies each template into an OBJECT field on the
     * parent plus a child data set.
     */
    private static List<AddCollectionVo> buildDefaultCommonChildDatasets() {
        List<AddCollectionVo> defaults = new ArrayList<>();

        defaults.add(buildDefaultChild(
                "orgInfo", "ORG_INFO", "医院信息(OBJECT二级对象,公共,非必填节点,不填写使用平台默认配置)",
                defField("code", "医疗机构代码(索引字段,非必填,不填写使用平台默认配置)", null),
                defField("name", "医疗机构名称(索引字段,非必填,不填写使用平台默认配置)", null)
        ));
        defaults.add(buildDefaultChild(
                "deptInfo", "DEPT_INFO", "科室信息(OBJECT二级对象,公共)",
                defField("code", "科室代码(索引字段,必填,模板可不展示)", null),
                defField("name", "科室名称(索引字段,必填,模板可不展示)", null)
        ));
        defaults.add(buildDefaultChild(
                "doctorInfo", "DOCTOR_INFO", "医生信息(OBJECT二级对象,公共)",
                defField("applicantCode", "申请医生代码(索引字段,必填,模板可不展示)", null),
                defField("applicantName", "申请医生姓名(索引字段,必填,模板可不展示)", null),
                defField("operatorCode", "操作/执行医生代码(索引字段,必填,模板可不展示)", null),
                defField("operatorName", "操作/执行医生姓名(索引字段,必填,模板可不展示)", null),
                defField("reviewingCode", "审核医生代码(索引字段,必填,模板可不展示)", null),
                defField("reviewingName", "审核医生姓名(索引字段,必填,模板可不展示)", null),
                defField("reviewing2Code", "二审医生代码(索引字段,选填,模板可不展示)", null),
                defField("reviewing2Name", "二审医生姓名(索引字段,选填,模板可不展示)", null)
        ));
        defaults.add(buildDefaultChild(
                "patientInfo", "PATIENT_INFO", "患者信息(OBJECT二级对象,公共)",
                defField("hzbh", "患者编号/就诊号(索引字段,必填,模板可不展示)", null),
                defField("hzxm", "患者姓名(索引字段,必填)", null),
                defField("hzxb", "患者性别(索引字段,文本男/女,上报时映射为字典码,模板可不展示)", null),
                defField("hznl", "患者年龄(索引字段,模板可不展示)", null),
                defField("zjhm", "证件号码(索引字段,必填,模板可不展示)", null),
                defField("csrq", "出生日期(索引字段,模板可不展示)", null),
                defField("lxdh", "联系电话(索引字段,模板可不展示)", null),
                defField("zybh", "住院编号(索引字段,模板可不展示)", null),
                defField("zych", "住院床号(索引字段,模板可不展示)", null)
        ));
        defaults.add(buildDefaultChild(
                "diagnosisInfo", "DIAGNOSIS_INFO", "诊断信息(OBJECT二级对象,公共)",
                defField("zd", "诊断", null),
                defField("zddm", "诊断代码(索引字段,模板可不展示)", null),
                defField("diagnosis_name", "主要诊断名称(索引字段,模板可不展示)", null),
                defField("visit_type", "就诊类型(1门诊2住院3急诊4体检,索引字段)", null),
                defField("zs", "主诉(索引字段,模板可不展示)", null)
        ));
        return defaults;
    }

    /**
     * Sets state to 1 and copies the varargs into a mutable ArrayList, so later code may append to
     * a template's field list without hitting an Arrays.asList fixed-size list.
     */
    private static AddCollectionVo buildDefaultChild(String name, String code, String remark, AddFieldVo... fields) {
        AddCollectionVo child = new AddCollectionVo();
        child.setName(name);
        child.setCode(code);
        child.setRemark(remark);
        child.setState(1);
        child.setFields(new ArrayList<>(Arrays.asList(fields)));
        return child;
    }

    /**
     * Builds one FIELD-typed field for a template; defValue is passed through as given, and every
     * template call passes null.
     */
    private static AddFieldVo defField(String name, String remark, String defValue) {
        AddFieldVo f = new AddFieldVo();
        f.setName(name);
        f.setType(DataTypeEnum.FIELD.getCode());
        f.setRemark(remark);
        f.setDefValue(defValue);
        return f;
    }

    /**
     * Gives a root data set the common child data sets it does not already declare. Each default
     * adds two things: an OBJECT field on the parent and a matching child item. A null vo is
     * ignored, and null fields or items lists are created and set back on the vo so the caller
     * sees the additions.
     */
    private void mergeDefaultChildDatasets(AddCollectionVo add) {
        if (add == null) {
            return;
        }
        List<AddCollectionVo> items = add.getItems();
        if (items == null) {
            items = new ArrayList<>();
            add.setItems(items);
        }
        // A default counts as already present when its name matches either a field name or a child
        // item name. The match is exact and case-sensitive, so "OrgInfo" does not block "orgInfo".
        Set<String> existingNames = new HashSet<>();
        if (add.getFields() != null) {
            for (AddFieldVo f : add.getFields()) {
                if (f != null && StringUtils.isNotBlank(f.getName())) {
                    existingNames.add(f.getName());
                }
            }
        }
        for (AddCollectionVo item : items) {
            if (StringUtils.isNotBlank(item.getName())) {
                existingNames.add(item.getName());
            }
        }
        // Templates are applied in list order, so missing defaults come after the caller's own
        // fields and items.
        for (AddCollectionVo def : DEFAULT_COMMON_CHILD_DATASETS) {
            if (existingNames.contains(def.getName())) {
                continue;
            }
            // 1. 在父数据集 fields 添加 OBJECT 类型字段
            List<AddFieldVo> fields = add.getFields();
            if (fields == null) {
                fields = new ArrayList<>();
                add.setFields(fields);
            }
            AddFieldVo objField = new AddFieldVo();
            objField.setName(def.getName());
            objField.setType(DataTypeEnum.OBJECT.getCode());
            objField.setRemark(def.getRemark());
            fields.add(objField);
            // 2. 添加子数据集
            AddCollectionVo child = new AddCollectionVo();
            child.setName(def.getName());
            // The child code is the parent code plus the upper-cased default name. Example: parent
            // code " ORDER " trims to "ORDER", and orgInfo gives "ORDER_ORGINFO". With a blank
            // parent code the template code, such as "ORG_INFO", is used instead.
            String parentCode = StringUtils.isNotBlank(add.getCode()) ? add.getCode().trim() : null;
            child.setCode(parentCode != null ? parentCode + "_" + def.getName().toUpperCase() : def.getCode());
            child.setState(1);
            child.setRemark(def.getRemark());
            // The child inherits createTable, business line and datasource from the parent so it
            // is saved under the same settings.
            child.setCreateTable(add.getCreateTable());
            child.setDocLineId(add.getDocLineId());
            child.setDatasourceId(add.getDatasourceId());
            // 复制字段列表，避免子数据集共用默认定义的列表
            child.setFields(new ArrayList<>(def.getFields()));
            items.add(child);
            // Keeps the name set current so a default is never added twice in the same pass.
            existingNames.add(def.getName());
        }
    }

    /**
     * The cascading delete (fields, then child data sets, then this row) runs inside one
     * transaction, so a failure part-way rolls back the whole subtree.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeById(Serializable id) {
        return remove(id);
    }

    @Override
    public Page<DataCollectionEntity> pageList(DataCollectionPageVo pageVo) {
        // A blank business-line name is turned into null, so the mapper gets either a trimmed
        // value or null and never an empty or whitespace string.
        final String busLineNameQuery = StringUtils.trimToNull(pageVo.getBusLineName());
        return collectionMapper.pageList(
                new Page<>(pageVo.getPageNum(), pageVo.getPageSize()),
                pageVo.getName(),
                pageVo.getBusLineId(),
                busLineNameQuery
        );
    }

    @Override
    public List<DataCollectionEntity> listRootByBusLineId(Long busLineId) {
        return collectionMapper.listRootByBusLineId(busLineId);
    }

    @Override
    public CollectionDTO detail(Long id, Long busLineId, Long busLineName) {
        return detail(id, busLineId, busLineName, Boolean.FALSE);
    }

    @Override
    public CollectionDTO detail(Long id, Long busLineId, Long busLineName, Boolean havaArrayNode) {
        // With no lookup key at all the method returns null at once; it also returns null when the
        // mapper finds no row.
        if (Objects.isNull(id) && Objects.isNull(busLineId) && Objects.isNull(busLineName))
            return null;
        CollectionDTO dto = new CollectionDTO();
        // The three keys are handed to the mapper together; which of them it matches on is decided
        // by the mapper query.
        DataCollectionEntity detail = baseMapper.detail(id, busLineId, busLineName);
        if (detail == null) return null;
        BeanUtil.copyProperties(detail, dto);
        // The business-line name is filled only when docLineId is set and the line still exists;
        // otherwise docLineName stays as copied.
        if (Objects.nonNull(detail.getDocLineId())) {
            BusinessLineEntity businessLine = businessLineService.getById(detail.getDocLineId());
            if (Objects.nonNull(businessLine))
                dto.setDocLineName(businessLine.getName());
        }
        // When the data set has no datasource of its own, the datasource id is read from the
        // binding table, unlike resolveDatasourceId without a catch, so a mapper error here
        // propagates.
        Long dsId = detail.getDatasourceId();
        if (Objects.isNull(dsId)) {
            dsId = cjDataModelFieldBindSqlMapper.selectDsIdByModelId(detail.getId());
        }
        if (Objects.nonNull(dsId)) {
            dto.setDatasourceId(dsId);
            DatasourceEntity datasource = datasourceService.getById(dsId);
            if (Objects.nonNull(datasource)) {
                dto.setDatasourceName(datasource.getName());
            }
        }
        LambdaQueryWrapper<DataFieldEntity> fieldQuery = new LambdaQueryWrapper<>();
        // Only active fields (state 1) are read. ARRAY fields are dropped unless havaArrayNode is
        // true, and the rest are sorted by creation time with id as a tie-breaker so the order
        // stays stable.
        fieldQuery.eq(DataFieldEntity::getModelId, detail.getId())
                .eq(DataFieldEntity::getState, 1)
                .ne(!havaArrayNode, DataFieldEntity::getType, DataTypeEnum.ARRAY.getCode())
                .orderByAsc(DataFieldEntity::getCreateByTime)
                .orderByAsc(DataFieldEntity::getId);
        // fields stays unset when the data set has no matching fields, so callers must handle null
        // rather than an empty list.
        List<DataFieldEntity> fieldList = fieldService.list(fieldQuery);
        if (Objects.nonNull(fieldList) && !fieldList.isEmpty()) {
            List<FieldDTO> fields = fieldList.stream().map(field -> BeanUtil.copyProperties(field, FieldDTO.class)).collect(Collectors.toList());
            dto.setFields(fields);
        }
        // Only child ids are selected; each child is then loaded through the full detail method so
        // its own fields and descendants are included.
        LambdaQueryWrapper<DataCollectionEntity> colQuery = new LambdaQueryWrapper<>();
        colQuery.select(DataCollectionEntity::getId).eq(DataCollectionEntity::getParentId, detail.getId());
        List<Long> childs = super.listObjs(colQuery, obj -> (Long) obj);
        if (Objects.nonNull(childs) && !childs.isEmpty()) {
            List<CollectionDTO> items = new ArrayList<>();
            for (Long childId : childs) {
                // The recursion passes only the child id and keeps the havaArrayNode setting, so
                // the ARRAY filter applies the same way at every depth.
                CollectionDTO child = this.detail(childId, null, null, havaArrayNode);
                if (Objects.nonNull(child))
                    items.add(child);
            }
            if (!items.isEmpty())
                dto.setItems(items);
        }
        return dto;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean edit(EditCollectionVo editVo) {
        // The id decides the branch: an unknown id, or none, means create; a known id means diff
        // the fields of the existing data set.
        DataCollectionEntity col = super.getById(editVo.getId());
        if (col == null) {
            // The edit vo is copied into an add vo before parentId defaults to 0, so the add vo
            // keeps its own parentId while the call below passes 0 for a missing one.
            AddCollectionVo addCol = BeanUtil.copyProperties(editVo, AddCollectionVo.class);
            if (Objects.isNull(editVo.getParentId()))
                editVo.setParentId(0L);
            // The two-argument add merges defaults, so a root physical data set created here also
            // gets system fields and the default child data sets.
            this.add(Collections.singletonList(addCol), editVo.getParentId());

            LambdaQueryWrapper<DataCollectionEntity> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(DataCollectionEntity::getName, editVo.getName())
                    .eq(DataCollectionEntity::getParentId, editVo.getParentId());

            // The new row is found again by name and parent, because add does not return the
            // generated id; getOne expects at most one such row.
            col = this.getOne(queryWrapper);
        } else {
            // add has just saved the fields of a new data set; only an existing one is diffed
            editFieldAndSyncTable(editVo.getFields(), col);
        }
        // Each child is linked to this data set's id and goes through edit, so children are
        // updated, or created, before this row is written.
        if (Objects.nonNull(editVo.getItems()) && !editVo.getItems().isEmpty()) {
            for (EditCollectionVo item : editVo.getItems()) {
                item.setParentId(col.getId());
                this.edit(item);
            }
        }
        // Request values are copied over the stored entity and the update time is refreshed; the
        // result of updateById is returned as the edit result.
        BeanUtil.copyProperties(editVo, col);
        col.setUpdateByTime(LocalDateTime.now());
        return super.updateById(col);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean importStr(String str) {
        // The JSON must map onto AddCollectionVo, nested items included. The whole tree is then
        // created through the single-item add, and a failure throws rather than returning false.
        AddCollectionVo add = JSONUtil.toBean(str, AddCollectionVo.class);
        this.add(add);
        return true;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean importStr(String str, Long busLineId) {
        // A non-null busLineId replaces the business line in the JSON. Children without their own
        // business line later inherit it from this root inside add.
        AddCollectionVo add = JSONUtil.toBean(str, AddCollectionVo.class);
        if (busLineId != null) {
            add.setDocLineId(busLineId);
        }
        this.add(add);
        return true;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean sourcesConvertColl(AddSourceCollVo vo) {
        // The source-type code picks the mode, and every later physical-table decision uses this
        // enum.
        SourceTypeEnum sourceType = SourceTypeEnum.from(vo.getSourceType());

        AddCollectionVo add = new AddCollectionVo();
        add.setParentId(0L);
        add.setName(vo.getName());
        add.setDocLineId(vo.getDocLineId());
        add.setDatasourceId(vo.getDataSourceId());
        add.setSourceType(sourceType.getCode());
        // A table is marked for creation only in physical mode, and only when syncSchema is null
        // or true. Example: physical with syncSchema false gives false, and a non-physical type
        // always gives false.
        add.setCreateTable(sourceType.isPhysicalTable() && (vo.getSyncSchema() == null || vo.getSyncSchema()));
        // The table name is checked after the vo is built but before anything is saved, so a blank
        // name writes nothing.
        if (StringUtils.isBlank(vo.getTableName())) {
            throw new NullPointerException("表名不能为空");
        }

        List<AddFieldVo> fieldList = new ArrayList<>();
        if (StringUtils.isNotBlank(vo.getFields())) {
            // Field names come as a comma-separated string. Blank entries are skipped and the rest
            // are trimmed. Example: "a, b,,c" gives FIELD fields a, b and c.
            String[] fields = vo.getFields().split(",");
            for (String fieldName : fields) {
                if (StringUtils.isBlank(fieldName)) continue;
                AddFieldVo field = new AddFieldVo();
                field.setName(fieldName.trim());
                field.setType(DataTypeEnum.FIELD.getCode());
                fieldList.add(field);
            }
        }
        add.setFields(fieldList);

        // Always saved as a root (parent 0), so physical sources also get system fields and
        // default child data sets.
        this.add(Collections.singletonList(add), 0L);
        return true;
    }

    /**
     * 该方法中，用于存储各表的 表信息；进行批量保存
     */
    @Transactional(rollbackFor = Exception.class)
    void add(List<AddCollectionVo> items, Long parentId) {
        // Same as the three-argument form with default child data sets switched on; nested items
        // are always added through this overload.
        add(items, parentId, true);
    }

    /**
     * For each item in turn: check the business line, fill in automatic fields for its position in
     * the tree, check the name, save the data set and its fields, then recurse into its items
     * under the new id. Any exception rolls back the whole batch.
     */
    @Transactional(rollbackFor = Exception.class)
    void add(List<AddCollectionVo> items, Long parentId, boolean mergeDefaults) {
        LocalDateTime now = LocalDateTime.now();
        // The source type is read per item, so siblings in one batch may differ in physical mode.
        for (AddCollectionVo add : items) {
            SourceTypeEnum sourceType = SourceTypeEnum.from(add.getSourceType());
            boolean physicalMode = sourceType.isPhysicalTable();

            // A business-line id that does not exist fails the item with IllegalArgumentException
            // before anything for it is saved; a null id is accepted.
            Long docLineId = add.getDocLineId();
            if (Objects.nonNull(docLineId)) {
                BusinessLineEntity businessLineEntity = businessLineService.getById(docLineId);
                if (Objects.isNull(businessLineEntity)) {
                    throw new IllegalArgumentException("无效的业务线: " + docLineId);
                }
            }
            // A null field list is replaced and set back on the vo, so the appenders below and
            // batchSaveField all work on the same list.
            List<AddFieldVo> fields = add.getFields();
            if (fields == null) {
                fields = new ArrayList<>();
                add.setFields(fields);
            }
            // A non-zero parentId argument wins; otherwise the item's own parentId is used, and 0
            // when that is null. Example: a recursive call with id 42 gives 42 whatever the item
            // says.
            Long effectiveParentId = (parentId != null && parentId != 0) ? parentId :
                    (add.getParentId() != null ? add.getParentId() : 0L);
            // Root physical items get system fields first and the default OBJECT fields after
            // them. Root non-physical items get neither. Child items get a main_id field pointing
            // to the parent.
            if (effectiveParentId == 0 && physicalMode) {
                appendSystemFields(fields);
                if (mergeDefaults) {
                    mergeDefaultChildDatasets(add);
                }
            } else if (effectiveParentId == 0) {
                log.info("add: {} 数据集，跳过系统字段与默认公共子数据集自动追加: name={}",
                        sourceType.getDesc(), add.getName());
            } else {
                appendMainIdField(fields, effectiveParentId);
            }

            // 名称重复校验
            checkName(add.getName(), null, effectiveParentId);
            // The name check runs before save, scoped to the effective parent (or to all data sets
            // for a root). BeanUtil then copies the vo's fields and items properties onto the
            // entity where names match.
            DataCollectionEntity collection = BeanUtil.copyProperties(add, DataCollectionEntity.class);
            // A null parentId argument is stored as 0 so the row is saved as a root.
            if (Objects.isNull(parentId))
                parentId = 0L;
            if (Objects.isNull(collection.getState()))
                collection.setState(1);
            // createTable falls back to the physical mode when the caller left it null; the next
            // block forces false for non-physical sources whatever was requested.
            if (collection.getCreateTable() == null) {
                collection.setCreateTable(sourceType.isPhysicalTable());
            }
            if (!sourceType.isPhysicalTable()) {
                collection.setCreateTable(false);
                collection.setSourceType(sourceType.getCode());
            }
            collection.setParentId(parentId);

            // Audit columns come from the bound user; with no user the operator is "SYSTEM" with a
            // fixed system display name.
            UserContext currentUser = UserContextHolder.getContext();
            String operatorId = currentUser != null ? currentUser.getUserId() : "SYSTEM";
            String operatorName = currentUser != null ? currentUser.getRealName() : "系统";
            collection.setCreateById(operatorId);
            collection.setCreateByName(operatorName);
            collection.setUpdateById(operatorId);
            collection.setUpdateByName(operatorName);
            collection.setCreateByTime(now);
            collection.setUpdateByTime(now);
            // The datasource id is resolved only for the log line below; it does not change what
            // is saved.
            Long datasourceId = resolveDatasourceId(collection);

            // 模型仅保存元数据，此处不建表
            log.info("add: 模型仅保存元数据(建表职责已迁移至任务侧): name={}, createTable(忽略)={}",
                    add.getName(), collection.getCreateTable());
            // The data set must be saved first so its generated id exists for the field rows. Any
            // failure is rethrown as RuntimeException, which rolls back the transaction.
            try {
                super.save(collection);
                batchSaveField(fields, collection.getId());
                collection.setUpdateByTime(now);
                super.updateById(collection);
            } catch (Exception e) {
                log.error("add: 保存模型元数据失败, name={}", add.getName(), e);
                throw new RuntimeException("保存模型元数据失败: " + e.getMessage(), e);
            }
            log.info("add: 模型创建成功, id={}, name={}, 历史datasourceId(仅日志)={}, sourceType(已废弃)={}",
                    collection.getId(), collection.getName(), datasourceId, sourceType.getCode());

            // Items include any default child data sets merged above. Each child without a
            // business line takes the parent's before the recursive add.
            if (Objects.nonNull(add.getItems())) {
                // 子数据集未显式指定 docLineId 时沿用父节点的业务线
                for (AddCollectionVo item : add.getItems()) {
                    if (item.getDocLineId() == null) {
                        item.setDocLineId(add.getDocLineId());
                    }
                }
                // The recursion uses the two-argument add, so defaults are merged there too, but
                // each child has a non-zero parent and only receives main_id.
                this.add(add.getItems(), collection.getId());
            }
        }
    }

    /**
     * Deletes depth-first: this data set's fields, then each child subtree through the same
     * method, then this row. An unknown id throws NullPointerException with the id in the message,
     * including for a child id that has vanished.
     */
    private boolean remove(Serializable id) {
        DataCollectionEntity collection = super.getById(id);
        if (Objects.isNull(collection))
            throw new NullPointerException("数据集不存在->" + id);
        fieldService.removeByDataSetId(id);
        // 获取指定父数据集的所有子数据集
        LambdaQueryWrapper<DataCollectionEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.select(DataCollectionEntity::getId).eq(DataCollectionEntity::getParentId, id);
        List<Long> children = super.listObjs(queryWrapper, obj -> (Long) obj);
        for (Long child : children) {
            this.remove(child);
        }
        // 仅删除模型元数据，物理表不随模型删除
        boolean metadataDeleted = super.removeById(id);
        // Only metadata is removed; the physical table is left in place and only recorded in the
        // log, with its datasource resolved from the entity read before deletion.
        if (metadataDeleted) {
            log.info("remove: 模型元数据已删除, 物理表不随模型删除(如需清理请人工处理或通过对应任务的表名处理): id={}, name={}, 历史datasourceId={}",
                    id, collection.getName(), resolveDatasourceId(collection));
        }
        return metadataDeleted;
    }

    /**
     * 编辑字段并同步物理表结构
     *
     * @param fields     字段
     * @param collection 数据集合
     */
    private void editFieldAndSyncTable(List<EditFieldVo> fields, DataCollectionEntity collection) {
        // Makes the stored field rows match the submitted list. Matched rows are updated, unknown
        // ones inserted and unlisted ones deleted, and the same diff is then applied to the
        // physical table's columns. A null or empty list changes nothing, so an edit cannot clear
        // all fields this way.
        if (Objects.isNull(fields) || fields.isEmpty())
            return;
        Long collectionId = collection.getId();
        Long datasourceId = resolveDatasourceId(collection);
        // The physical table is taken to be named after the data set name, lower-cased with the
        // ROOT locale so the result does not depend on the server's locale.
        String tableName = collection.getName().toLowerCase(Locale.ROOT);

        List<DataFieldEntity> batchList = new ArrayList<>();
        List<DataFieldEntity> addList = new ArrayList<>();
        List<String> addColumnNames = new ArrayList<>();
        List<String> delColumnNames = new ArrayList<>();
        Map<String, String> renameMap = new LinkedHashMap<>();
        LocalDateTime now = LocalDateTime.now();
        LambdaQueryWrapper<DataFieldEntity> query = new LambdaQueryWrapper<>();
        // Collects the names of new fields (those without an id) so a repeat among them in one
        // request is rejected.
        List<String> checkFieldName = new ArrayList<>();

        // 查出所有旧字段（用于 diff）
        LambdaQueryWrapper<DataFieldEntity> oldFieldQuery = new LambdaQueryWrapper<>();
        oldFieldQuery.eq(DataFieldEntity::getModelId, collectionId)
                .ne(DataFieldEntity::getType, DataTypeEnum.ARRAY.getCode())
                .orderByAsc(DataFieldEntity::getCreateByTime);
        // ARRAY fields are excluded from the diff, so they are never counted as removed and their
        // columns are never dropped here.
        List<DataFieldEntity> oldFields = fieldService.list(oldFieldQuery);

        // 建立旧字段ID->名称 映射
        Map<Long, String> oldFieldMap = new HashMap<>();
        // Maps old field ids to names for the diff; this map is filled here and only read again by
        // this method's own code.
        oldFields.forEach(f -> oldFieldMap.put(f.getId(), f.getName()));

        // 遍历编辑字段
        Set<Long> editFieldIds = new HashSet<>();
        for (EditFieldVo field : fields) {
            if (checkFieldName.contains(field.getName()))
                throw new RuntimeException("字段名称" + field.getName() + "重复！");
            if (Objects.nonNull(field.getId())) {
                // For an ARRAY field the submitted id is swapped for the stored parent array
                // field's id when one exists, so later steps match the stored row.
                if (Objects.nonNull(field.getType()) && Objects.equals(field.getType(), DataTypeEnum.ARRAY.getCode())) {
                    DataFieldEntity parentArryField = fieldService.getParentArryField(collectionId, field.getName());
                    if (Objects.nonNull(parentArryField))
                        field.setId(parentArryField.getId());
                }
                query.clear();
                // The duplicate check looks at the whole data set, ARRAY rows included, but skips
                // the field's own row, so keeping a name is allowed while taking another field's
                // name fails.
                query.eq(DataFieldEntity::getModelId, collectionId)
                        .ne(Objects.nonNull(field.getId()), DataFieldEntity::getId, field.getId())
                        .eq(DataFieldEntity::getName, field.getName());
                long count = fieldService.count(query);
                if (count > 0)
                    throw new RuntimeException("字段名称" + field.getName() + "重复！");
            }

            // Whether a row with this id exists decides between updating it and inserting it as
            // new.
            DataFieldEntity info = fieldService.getById(field.getId());
            if (Objects.nonNull(info)) {
                // 编辑已有字段
                String oldName = info.getName();
                BeanUtil.copyProperties(field, info);
                info.setUpdateByTime(now);
                batchList.add(info);
                editFieldIds.add(info.getId());
                // 字段重命名
                if (field.getName() != null && !field.getName().equals(oldName)) {
                    // Renames are recorded in lower case, keyed by the old name. Example: field 7
                    // renamed from "Age" to "age_years" gives age -> age_years in the rename map.
                    renameMap.put(oldName.toLowerCase(Locale.ROOT), field.getName().toLowerCase(Locale.ROOT));
                }
            } else {
                // 新增字段（旧表中不存在）
                info = new DataFieldEntity();
                BeanUtil.copyProperties(field, info);
                info.setModelId(collectionId);
                info.setCreateByTime(now);
                info.setUpdateByTime(now);
                if (Objects.isNull(info.getState()))
                    info.setState(1);
                if (Objects.isNull(info.getType()))
                    info.setType(DataTypeEnum.FIELD.getCode());
                addList.add(info);
                // OBJECT/ARRAY 及 JDBC 默认列(id/sync_data_time)不加物理列
                if (!Objects.equals(DataTypeEnum.ARRAY.getCode(), info.getType())
                        && !Objects.equals(DataTypeEnum.OBJECT.getCode(), info.getType())
                        && !isJdbcDefaultColumnName(info.getName())) {
                    // Only plain columns are added: OBJECT and ARRAY fields, and id and
                    // sync_data_time in any case, are saved as field rows with no column.
                    addColumnNames.add(info.getName().toLowerCase(Locale.ROOT));
                }
            }
            // Only new fields join the name list, so two existing fields swapping names are judged
            // by the database check above, not by this list.
            if (Objects.isNull(field.getId()))
                checkFieldName.add(field.getName());
        }

        // 旧表中有但编辑列表中没有的字段 => 需要删除
        for (DataFieldEntity oldField : oldFields) {
            // Any old non-ARRAY field whose id was not matched is marked for deletion, and its
            // lower-cased name is queued as a column to drop.
            if (!editFieldIds.contains(oldField.getId())) {
                delColumnNames.add(oldField.getName().toLowerCase(Locale.ROOT));
            }
        }

        // 编辑场景下，主表物理数据集如有缺失的系统字段，自动补充
        Long parentCollectionId = collection.getParentId();
        // Only root physical data sets are topped up with system fields; this must run before the
        // saves below because it appends to addList and addColumnNames.
        if ((parentCollectionId == null || parentCollectionId == 0)
                && SourceTypeEnum.from(collection.getSourceType()).isPhysicalTable()) {
            supplementMissingSystemFields(collectionId, oldFields, addList, addColumnNames, now);
        }

        // 删除不再存在的字段
        if (!delColumnNames.isEmpty()) {
            // The ids to delete are worked out again from the same filter used for delColumnNames,
            // so the rows and the columns removed stay in step.
            fieldService.removeByIds(oldFields.stream()
                    .filter(f -> !editFieldIds.contains(f.getId()))
                    .map(DataFieldEntity::getId)
                    .collect(Collectors.toList()));
        }

        if (!batchList.isEmpty()) {
            // Updates and inserts come after deletes, so a new field may reuse the name of a field
            // removed in the same request.
            fieldService.updateBatchById(batchList);
        }
        if (!addList.isEmpty()) {
            fieldService.saveBatch(addList);
        }

        // ---- 物理表结构同步 ----
        boolean createTable = collection.getCreateTable() == null
                || Boolean.TRUE.equals(collection.getCreateTable());
        // A null createTable counts as true. DDL runs only when there is something to add, drop or
        // rename and a datasource can be resolved; otherwise the pending change is just logged.
        boolean needSyncTable = createTable
                && (!addColumnNames.isEmpty() || !delColumnNames.isEmpty() || !renameMap.isEmpty());
        // A DDL failure is rethrown as RuntimeException, which rolls back the field-row changes
        // made above in the calling transaction.
        if (needSyncTable && datasourceId != null) {
            try {
                jdbcUtil.updateTableWithDatasource(datasourceId, tableName,
                        delColumnNames, addColumnNames, renameMap);
                log.info("editFieldAndSyncTable: 物理表结构已同步, table={}, 新增列={}, 删除列={}, 重命名={}",
                        tableName, addColumnNames, delColumnNames, renameMap);
            } catch (Exception e) {
                log.error("editFieldAndSyncTable: 物理表结构同步失败, table={}, 需人工修复", tableName, e);
                throw new RuntimeException("物理表结构同步失败: " + e.getMessage(), e);
            }
        } else if (!addColumnNames.isEmpty() || !delColumnNames.isEmpty() || !renameMap.isEmpty()) {
            log.info("editFieldAndSyncTable: 数据集未生成物理表，跳过表结构同步: table={}, createTable={}",
                    tableName, createTable);
        }
    }

    /**
     * 批量保存字段
     *
     * @param fields  字段
     * @param modelId 模型id
     */
    private void batchSaveField(List<AddFieldVo> fields, Long modelId) {
        // Turns add vos into field rows for one data set and saves them in a single batch at the
        // end, so a duplicate anywhere in the list means none of the fields are saved.
        if (Objects.isNull(fields) || fields.isEmpty())
            return;

        LocalDateTime now = LocalDateTime.now();

        List<DataFieldEntity> batchField = new ArrayList<>();
        List<String> checkFieldName = new ArrayList<>();
        LambdaQueryWrapper<DataFieldEntity> query = new LambdaQueryWrapper<>();
        for (AddFieldVo fieldVo : fields) {
            // JDBC 默认列，跳过
            if (isJdbcDefaultColumnName(fieldVo.getName()))
                continue;
            // Names repeated within this list are rejected; id and sync_data_time were already
            // skipped above and are never saved as field rows.
            if (checkFieldName.contains(fieldVo.getName()))
                throw new RuntimeException("字段名称" + fieldVo.getName() + "重复！");

            query.clear();
            // A name already used by a non-ARRAY field of this data set is rejected; ARRAY rows
            // with the same name do not block it.
            query.eq(DataFieldEntity::getModelId, modelId)
                    .eq(DataFieldEntity::getName, fieldVo.getName())
                    .ne(DataFieldEntity::getType, DataTypeEnum.ARRAY.getCode());
            long count = fieldService.count(query);
            if (count > 0)
                throw new RuntimeException("字段名称" + fieldVo.getName() + "重复！");
            // A missing state defaults to 1 and a missing type defaults to FIELD; the data set id
            // always comes from the argument.
            DataFieldEntity field = BeanUtil.copyProperties(fieldVo, DataFieldEntity.class);
            if (Objects.isNull(field.getState()))
                field.setState(1);
            if (Objects.isNull(field.getType()))
                field.setType(DataTypeEnum.FIELD.getCode());
            field.setModelId(modelId);

            // The user context is read for every field, with "SYSTEM" used when no user is bound.
            UserContext currentUser = UserContextHolder.getContext();
            String operatorId = currentUser != null ? currentUser.getUserId() : "SYSTEM";
            String operatorName = currentUser != null ? currentUser.getRealName() : "系统";
            field.setCreateById(operatorId);
            field.setCreateByName(operatorName);
            field.setUpdateById(operatorId);
            field.setUpdateByName(operatorName);
            field.setCreateByTime(now);
            field.setUpdateByTime(now);
            batchField.add(field);
            checkFieldName.add(fieldVo.getName());
        }
        fieldService.saveBatch(batchField);
    }

    /**
     * 检查名称是否重复
     *
     * @param name     名称
     * @param id       id
     * @param parentId 父数据集id
     */
    private void checkName(String name, Long id, Long parentId) {
        // Throws when another data set has the same name. With a null or 0 parent the check covers
        // all data sets; otherwise only siblings under that parent. Example: "order" under parent
        // 5 clashes only with another "order" under 5.
        LambdaQueryWrapper<DataCollectionEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DataCollectionEntity::getName, name);
        queryWrapper.ne(Objects.nonNull(id), DataCollectionEntity::getId, id);
        // The id exclusion lets an existing data set keep its own name; add always passes null, so
        // every row with the name counts.
        if (parentId != null && parentId != 0)
            queryWrapper.eq(DataCollectionEntity::getParentId, parentId);
        Long count = super.baseMapper.selectCount(queryWrapper);
        if (count > 0)
            throw new RuntimeException("数据集名称[" + name + "]重复！");
    }

    /**
     * 创建模型物理表（幂等：表已存在则跳过）
     * 自动补充系统标准字段
     */
    private void createPhysicalTable(Long datasourceId, String tableName, List<AddFieldVo> fields) {
        if (jdbcUtil.checkTableExitsWithDatasource(datasourceId, tableName)) {
            log.warn("createPhysicalTable: 物理表已存在, 跳过创建, table={}, datasourceId={}", tableName, datasourceId);
            return;
        }
        Map<String, String> addMap = new LinkedHashMap<>();
        // 固定注入系统标准字段
        for (Constant.FieldDef sysField : Constant.MAIN_TABLE_SYSTEM_FIELDS) {
            addMap.put(sysField.name, " " + sysField.columnType);
        }
        for (AddFieldVo field : fields) {
            String fieldNameLower = field.getName().toLowerCase(Locale.ROOT);
            // JDBC 默认列，跳过
            if (isJdbcDefaultColumnName(field.getName()))
                continue;
            // 系统字段已在上面固定注入，跳过用户同名字段
            if (isSystemField(field.getName()))
                continue;
            if (Constant.convertLineInclueFieldList.contains(fieldNameLower)) {
                // 关联行字段统一 varchar(512)
                addMap.put(field.getName(), " varchar(512)");
                continue;
            }
            // 有关联模型时添加 bigint 类型关联字段
            if (field.getFkModelId() != null) {
                addMap.put(field.getName(), " bigint");
                continue;
            }
            if (Objects.isNull(field.getType()))
                field.setType(DataTypeEnum.FIELD.getCode());
            if (Objects.equals(field.getType(), DataTypeEnum.ARRAY.getCode())
                    || Objects.equals(field.getType(), DataTypeEnum.OBJECT.getCode())) {
                continue;
            }
            String type = " varchar(500)";
            if (Objects.equals(field.getType(), DataTypeEnum.TEXT.getCode()))
                type = " text";
            addMap.put(field.getName(), type);
        }
        jdbcUtil.createTableWithDatasource(datasourceId, tableName, addMap);
        log.info("createPhysicalTable: 物理表已创建, table={}, datasourceId={}, 字段数={}",
                tableName, datasourceId, addMap.size());
    }

    /** JDBC 默认列名判断: id、sync_data_time，这些列/字段不需要 ALTER TABLE 操作 */
    private static boolean isJdbcDefaultColumnName(String name) {
        // Case-insensitive: "ID" and "Sync_Data_Time" both match, and null returns false.
        if (name == null) return false;
        return name.equalsIgnoreCase("id") || name.equalsIgnoreCase("sync_data_time");
    }

    /** 判断是否为系统标准字段(Constant.MAIN_TABLE_SYSTEM_FIELDS) */
    private static boolean isSystemField(String name) {
        if (name == null) return false;
        for (Constant.FieldDef sysField : Constant.MAIN_TABLE_SYSTEM_FIELDS) {
            if (name.equalsIgnoreCase(sysField.name)) return true;
        }
        return false;
    }

    /** 保存时自动补 main_id 字段: 子数据集有父时, main_id 记录父表主键 */
    private static void appendMainIdField(List<AddFieldVo> fields, Long parentCollectionId) {
        // Adds a FIELD named main_id whose fkModelId is the parent data set id, unless a field
        // with that name, in any case, is already listed or either argument is null.
        if (fields == null || parentCollectionId == null) return;
        for (AddFieldVo f : fields) {
            if (f.getName() != null && f.getName().equalsIgnoreCase("main_id")) return;
        }
        AddFieldVo fkField = new AddFieldVo();
        fkField.setName("main_id");
        fkField.setType(DataTypeEnum.FIELD.getCode());
        fkField.setFkModelId(parentCollectionId);
        fkField.setRemark("关联主表ID(系统自动生成)");
        fields.add(fkField);
    }

    // ================================================================================================
    // 系统标准字段(Constant.MAIN_TABLE_SYSTEM_FIELDS)注入与补充检测
    // ================================================================================================

    /**
     * 在字段列表末尾追加系统标准字段(跳过已存在的同名字段)
     *
     * @param fields 字段列表
     */
    private static void appendSystemFields(List<AddFieldVo> fields) {
        // Appends, in the order of Constant.MAIN_TABLE_SYSTEM_FIELDS, each system field whose name
        // is missing from the list, compared case-insensitively. Each new field is a FIELD
        // carrying the constant's comment as remark, and the caller's list is changed in place.
        Set<String> existingNames = new HashSet<>();
        for (AddFieldVo f : fields) {
            if (f.getName() != null) existingNames.add(f.getName().toLowerCase(Locale.ROOT));
        }
        for (Constant.FieldDef sysField : Constant.MAIN_TABLE_SYSTEM_FIELDS) {
            if (!existingNames.contains(sysField.name.toLowerCase(Locale.ROOT))) {
                AddFieldVo field = new AddFieldVo();
                field.setName(sysField.name);
                field.setType(DataTypeEnum.FIELD.getCode());
                field.setRemark(sysField.comment);
                fields.add(field);
            }
        }
    }

    /**
     * 编辑场景下补充缺失的系统标准字段
     * <p>检测源: 已有字段列表 + 即将新增的字段列表
     * <p>补充行为: 追加到 addList 与 addColumnNames
     *
     * @param collectionId   数据集ID
     * @param existingFields 已有字段列表
     * @param addList        即将新增的字段列表(追加)
     * @param addColumnNames 即将新增的物理列名(追加)
     * @param now            当前时间
     */
    private void supplementMissingSystemFields(Long collectionId,
                                               List<DataFieldEntity> existingFields,
                                               List<DataFieldEntity> addList,
                                               List<String> addColumnNames,
                                               LocalDateTime now) {
        // The stored fields and the pending adds are both checked, so a system field already
        // submitted in this edit is not added twice; matching is case-insensitive.
        Set<String> existingNames = new HashSet<>();
        for (DataFieldEntity f : existingFields) {
            if (f.getName() != null) existingNames.add(f.getName().toLowerCase(Locale.ROOT));
        }
        for (DataFieldEntity f : addList) {
            if (f.getName() != null) existingNames.add(f.getName().toLowerCase(Locale.ROOT));
        }
        int supplementCount = 0;
        for (Constant.FieldDef sysField : Constant.MAIN_TABLE_SYSTEM_FIELDS) {
            if (!existingNames.contains(sysField.name.toLowerCase(Locale.ROOT))) {
                log.info("[系统字段补充] 检测到缺失系统字段: collectionId={}, field={}, 将自动补充",
                        collectionId, sysField.name);
                DataFieldEntity fieldEntity = new DataFieldEntity();
                fieldEntity.setName(sysField.name);
                fieldEntity.setModelId(collectionId);
                fieldEntity.setType(DataTypeEnum.FIELD.getCode());
                fieldEntity.setRemark(sysField.comment);
                fieldEntity.setState(1);
                fieldEntity.setCreateByTime(now);
                fieldEntity.setUpdateByTime(now);
                addList.add(fieldEntity);
                // Each supplemented field also queues a lower-cased column, so the physical table
                // gets it in the same DDL step.
                addColumnNames.add(sysField.name.toLowerCase(Locale.ROOT));
                supplementCount++;
            }
        }
        if (supplementCount > 0) {
            log.info("[系统字段补充] 补充完成: collectionId={}, supplementCount={}",
                    collectionId, supplementCount);
        }
    }

    /**
     * 解析数据集所属数据源 ID。
     * 优先取数据集自身的 datasourceId，否则回退到字段级绑定表查询；查询失败时返回 null。
     */
    private Long resolveDatasourceId(DataCollectionEntity collection) {
        // The binding-table lookup runs only when the data set has an id and no datasource of its
        // own. Errors from it are logged and turned into null, so edit then skips DDL instead of
        // failing.
        if (Objects.nonNull(collection) && Objects.nonNull(collection.getDatasourceId())) {
            return collection.getDatasourceId();
        }
        if (Objects.isNull(collection) || Objects.isNull(collection.getId())) {
            return null;
        }
        try {
            return cjDataModelFieldBindSqlMapper.selectDsIdByModelId(collection.getId());
        } catch (Exception e) {
            log.warn("resolveDatasourceId: 按字段级绑定解析数据源失败, collectionId={}", collection.getId(), e);
            return null;
        }
    }

    // ================================================================================================
    // 字段级数据库绑定
    // ================================================================================================

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<CjDataModelFieldBindSqlEntity> saveBindSql(CjDataModelBindSaveVo vo) {
        // A missing data set id or datasource id throws NullPointerException before anything is
        // deleted.
        if (vo == null || vo.getModelId() == null)
            throw new NullPointerException("数据集ID不能为空");
        if (vo.getDsId() == null)
            throw new NullPointerException("数据源ID不能为空");

        // All existing bindings for the data set are deleted first, so the saved set is exactly
        // the table row plus the field rows in this request.
        Long modelId = vo.getModelId();
        LocalDateTime now = LocalDateTime.now();

        // 全量替换：先删除该模型下所有绑定记录
        int deleted = cjDataModelFieldBindSqlMapper.delete(
                new LambdaQueryWrapper<CjDataModelFieldBindSqlEntity>()
                        .eq(CjDataModelFieldBindSqlEntity::getModelId, modelId));
        log.info("saveBindSql: 删除既有绑定记录: modelId={}, deleted={}", modelId, deleted);

        // 1. 保存集合级绑定（表级，fieldId=null，sqlWhere 存总表级 SQL 条件）
        CjDataModelFieldBindSqlEntity modelBind = new CjDataModelFieldBindSqlEntity();
        modelBind.setModelId(modelId);
        modelBind.setDsId(vo.getDsId());
        String dsTableName = vo.getDsTableName();
        // With no table name given, the data set's own name is used, or null when the data set
        // does not exist.
        if (StringUtils.isBlank(dsTableName)) {
            DataCollectionEntity collection = collectionMapper.selectById(modelId);
            dsTableName = collection != null ? collection.getName() : null;
        }
        modelBind.setDsTableName(dsTableName);
        modelBind.setSqlWhere(vo.getSqlWhere());
        modelBind.setRemark(vo.getRemark());
        modelBind.setState(1);
        fillAudit(modelBind, now);
        cjDataModelFieldBindSqlMapper.insert(modelBind);

        // 2. 保存字段级绑定
        if (vo.getFields() != null && !vo.getFields().isEmpty()) {
            for (CjDataModelBindSaveVo.FieldBindItem item : vo.getFields()) {
                // Items without a field id are skipped; each kept row repeats the table-level
                // datasource and table name.
                if (item.getFieldId() == null)
                    continue;
                CjDataModelFieldBindSqlEntity fieldBind = new CjDataModelFieldBindSqlEntity();
                fieldBind.setModelId(modelId);
                fieldBind.setFieldId(item.getFieldId());
                fieldBind.setDsId(vo.getDsId());             // 字段级ds_id显式写入
                fieldBind.setDsTableName(dsTableName);
                fieldBind.setDsColName(item.getDsColName());
                fieldBind.setDsColType(item.getDsColType());  // 数据库字段类型
                fieldBind.setSqlWhere(item.getSqlWhere());
                fieldBind.setState(1);
                fillAudit(fieldBind, now);
                cjDataModelFieldBindSqlMapper.insert(fieldBind);
            }
        }

        log.info("saveBindSql: 绑定保存完成: modelId={}, dsId={}, dsTableName={}, fieldCount={}",
                modelId, vo.getDsId(), dsTableName, vo.getFields() != null ? vo.getFields().size() : 0);
        // Returns the bindings as read back from the database, table-level row first.
        return listBindSql(modelId);
    }

    @Override
    public List<CjDataModelFieldBindSqlEntity> listBindSql(Long modelId) {
        // A null data set id gives an empty mutable list and no query.
        if (modelId == null)
            return new ArrayList<>();
        // The trailing ORDER BY puts the row with null field_id (the table-level binding) first,
        // then the field rows by ascending id.
        return cjDataModelFieldBindSqlMapper.selectList(
                new LambdaQueryWrapper<CjDataModelFieldBindSqlEntity>()
                        .eq(CjDataModelFieldBindSqlEntity::getModelId, modelId)
                        .last("ORDER BY (field_id IS NULL) DESC, id ASC"));
    }

    private void fillAudit(CjDataModelFieldBindSqlEntity entity, LocalDateTime now) {
        // Writes the same operator and time to both create and update audit columns, using
        // "SYSTEM" when no user is bound.
        UserContext currentUser = UserContextHolder.getContext();
        String operatorId = currentUser != null ? currentUser.getUserId() : "SYSTEM";
        String operatorName = currentUser != null ? currentUser.getRealName() : "系统";
        entity.setCreateById(operatorId);
        entity.setCreateByName(operatorName);
        entity.setUpdateById(operatorId);
        entity.setUpdateByName(operatorName);
        entity.setCreateByTime(now);
        entity.setUpdateByTime(now);
    }

}
