/*
 * Holds the outcome of resolving one business line through its template and data set to the
 * datasource and storage details that a scheduled job writes into, plus any warnings collected
 * along the way. A resolver fills it through the setters and callers read it back through the
 * getters or as JSON. The three IDs that carry an existing field comment, and datasourceId, are
 * written as JSON strings rather than numbers. Equality, hashing and the text form cover every
 * field, including the nested lists and the business line entity.
 */
package com.weldanex.task.schedule;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.entity.ScheduleJobFieldBindEntity;
import com.weldanex.task.convert.util.BusinessLineBindUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A mutable bean with no constructor of its own, so every field except warnings starts as null or
 * false until a setter runs.
 */
@Schema(description = "定时任务配置链解析结果")
public class JobResolveVO {

    /**
     * 业务线绑定信息
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "业务线ID")
    private Long businessLineId;

    @Schema(description = "业务线名称")
    private String businessLineName;

    /**
     * A primitive, so a fresh instance reports false until setHasBinding is called, and it can
     * never be null, unlike autoCreateTable.
     */
    @Schema(description = "业务线是否配置了模板/数据集绑定")
    private boolean hasBinding;

    /**
     * 解析出的模板
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "解析出的模板ID")
    private Long templateId;

    @Schema(description = "模板名称")
    private String templateName;

    /**
     * 解析出的数据集
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "解析出的数据集ID")
    private Long dataSetId;

    @Schema(description = "数据集名称")
    private String dataSetName;

    @Schema(description = "(兼容展示)数据集来源模式 DB_TABLE/DB_VIEW/API；存储方式已迁移至 storageMode")
    private String sourceType;

    @Schema(description = "存储方式: TABLE=物理表(默认), VIEW=绑定视图")
    private String storageMode;

    /**
     * ToStringSerializer writes the value as text, for example 1234567890123456789 becomes
     * "1234567890123456789". Plain JavaScript numbers lose exactness above 2^53, so a long ID sent
     * as a number could change when a browser reads it.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "数据源ID(优先取任务配置, 兜底旧绑定表)")
    private Long datasourceId;

    @Schema(description = "数据源名称")
    private String datasourceName;

    @Schema(description = "物理表名(TABLE模式, 缺省=模型名小写)")
    private String tableName;

    @Schema(description = "视图名(VIEW模式, 取任务配置 viewName)")
    private String viewName;

    /**
     * A wrapper type, so null (not set) is kept apart from an explicit false, and equals treats
     * null as equal only to null.
     */
    @Schema(description = "TABLE模式: 表不存在时是否自动建表")
    private Boolean autoCreateTable;

    /**
     * Unlike warnings, this list and bindItems have no default, so getFieldBinds and getBindItems
     * may return null.
     */
    @Schema(description = "VIEW模式的字段映射列表(视图列<->模型字段)")
    private List<ScheduleJobFieldBindEntity> fieldBinds;

    @Schema(description = "业务线绑定的模板+数据集列表（含绑定树，供前端展示/下拉）")
    private List<BusinessLineBindUtil.BindItem> bindItems;

    /**
     * Created eagerly so that addWarning works on a new instance without a setter call first.
     */
    @Schema(description = "解析告警（如未配置绑定/数据源未绑定等）")
    private List<String> warnings = new ArrayList<>();

    @Schema(description = "业务线实体（内部使用）")
    private BusinessLineEntity businessLine;

    /**
     * Skips null input and any text already present, and keeps first-seen order, so adding "A",
     * "B", "A" leaves ["A", "B"]. The duplicate check scans the whole list, so each add costs time
     * in proportion to the number of warnings held.
     */
    public void addWarning(String warning) {
        // Needs warnings to be non-null and mutable, which holds unless setWarnings has replaced
        // the default list.
        if (warning != null && !warnings.contains(warning)) {
            warnings.add(warning);
        }
    }

    public Long getBusinessLineId() {
        return businessLineId;
    }

    public String getBusinessLineName() {
        return businessLineName;
    }

    /**
     * Jackson drops the "is" prefix from a boolean getter, so this is exposed as the property
     * "hasBinding".
     */
    public boolean isHasBinding() {
        return hasBinding;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public String getDataSetName() {
        return dataSetName;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getStorageMode() {
        return storageMode;
    }

    public Long getDatasourceId() {
        return datasourceId;
    }

    public String getDatasourceName() {
        return datasourceName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getViewName() {
        return viewName;
    }

    public Boolean getAutoCreateTable() {
        return autoCreateTable;
    }

    public List<ScheduleJobFieldBindEntity> getFieldBinds() {
        return fieldBinds;
    }

    public List<BusinessLineBindUtil.BindItem> getBindItems() {
        return bindItems;
    }

    /**
     * Returns the internal list itself, so anything added through it changes this object and
     * bypasses the duplicate check in addWarning.
     */
    public List<String> getWarnings() {
        return warnings;
    }

    public BusinessLineEntity getBusinessLine() {
        return businessLine;
    }

    public void setBusinessLineId(final Long businessLineId) {
        this.businessLineId = businessLineId;
    }

    public void setBusinessLineName(final String businessLineName) {
        this.businessLineName = businessLineName;
    }

    public void setHasBinding(final boolean hasBinding) {
        this.hasBinding = hasBinding;
    }

    public void setTemplateId(final Long templateId) {
        this.templateId = templateId;
    }

    public void setTemplateName(final String templateName) {
        this.templateName = templateName;
    }

    public void setDataSetId(final Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public void setDataSetName(final String dataSetName) {
        this.dataSetName = dataSetName;
    }

    public void setSourceType(final String sourceType) {
        this.sourceType = sourceType;
    }

    public void setStorageMode(final String storageMode) {
        this.storageMode = storageMode;
    }

    public void setDatasourceId(final Long datasourceId) {
        this.datasourceId = datasourceId;
    }

    public void setDatasourceName(final String datasourceName) {
        this.datasourceName = datasourceName;
    }

    public void setTableName(final String tableName) {
        this.tableName = tableName;
    }

    public void setViewName(final String viewName) {
        this.viewName = viewName;
    }

    public void setAutoCreateTable(final Boolean autoCreateTable) {
        this.autoCreateTable = autoCreateTable;
    }

    public void setFieldBinds(final List<ScheduleJobFieldBindEntity> fieldBinds) {
        this.fieldBinds = fieldBinds;
    }

    public void setBindItems(final List<BusinessLineBindUtil.BindItem> bindItems) {
        this.bindItems = bindItems;
    }

    /**
     * Replaces the default list outright, and later addWarning calls write into the list passed
     * here.
     */
    public void setWarnings(final List<String> warnings) {
        this.warnings = warnings;
    }

    public void setBusinessLine(final BusinessLineEntity businessLine) {
        this.businessLine = businessLine;
    }

    /**
     * Compares all eighteen fields, with lists compared element by element in order and
     * businessLine through its own equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        // instanceof is false for null, so a null argument returns false here without a separate
        // check.
        if (!(o instanceof JobResolveVO)) return false;
        final JobResolveVO other = (JobResolveVO) o;
        // Asks the other object whether it accepts this one, so that a subclass which narrows
        // canEqual stays symmetric with this class.
        if (!other.canEqual(this)) return false;
        // The primitive is compared first because it is cheap and needs no null handling.
        if (this.isHasBinding() != other.isHasBinding()) return false;
        final java.lang.Object this$businessLineId = this.getBusinessLineId();
        final java.lang.Object other$businessLineId = other.getBusinessLineId();
        // Null-safe comparison that every field below repeats: two nulls match, exactly one null
        // does not match, and otherwise the value's equals decides.
        if (this$businessLineId == null ? other$businessLineId != null : !this$businessLineId.equals(other$businessLineId))
            return false;
        final java.lang.Object this$templateId = this.getTemplateId();
        final java.lang.Object other$templateId = other.getTemplateId();
        if (this$templateId == null ? other$templateId != null : !this$templateId.equals(other$templateId))
            return false;
        final java.lang.Object this$dataSetId = this.getDataSetId();
        final java.lang.Object other$dataSetId = other.getDataSetId();
        if (this$dataSetId == null ? other$dataSetId != null : !this$dataSetId.equals(other$dataSetId))
            return false;
        final java.lang.Object this$datasourceId = this.getDatasourceId();
        final java.lang.Object other$datasourceId = other.getDatasourceId();
        if (this$datasourceId == null ? other$datasourceId != null : !this$datasourceId.equals(other$datasourceId))
            return false;
        final java.lang.Object this$autoCreateTable = this.getAutoCreateTable();
        final java.lang.Object other$autoCreateTable = other.getAutoCreateTable();
        if (this$autoCreateTable == null ? other$autoCreateTable != null : !this$autoCreateTable.equals(other$autoCreateTable))
            return false;
        final java.lang.Object this$businessLineName = this.getBusinessLineName();
        final java.lang.Object other$businessLineName = other.getBusinessLineName();
        if (this$businessLineName == null ? other$businessLineName != null : !this$businessLineName.equals(other$businessLineName))
            return false;
        final java.lang.Object this$templateName = this.getTemplateName();
        final java.lang.Object other$templateName = other.getTemplateName();
        if (this$templateName == null ? other$templateName != null : !this$templateName.equals(other$templateName))
            return false;
        final java.lang.Object this$dataSetName = this.getDataSetName();
        final java.lang.Object other$dataSetName = other.getDataSetName();
        if (this$dataSetName == null ? other$dataSetName != null : !this$dataSetName.equals(other$dataSetName))
            return false;
        final java.lang.Object this$sourceType = this.getSourceType();
        final java.lang.Object other$sourceType = other.getSourceType();
        if (this$sourceType == null ? other$sourceType != null : !this$sourceType.equals(other$sourceType))
            return false;
        final java.lang.Object this$storageMode = this.getStorageMode();
        final java.lang.Object other$storageMode = other.getStorageMode();
        if (this$storageMode == null ? other$storageMode != null : !this$storageMode.equals(other$storageMode))
            return false;
        final java.lang.Object this$datasourceName = this.getDatasourceName();
        final java.lang.Object other$datasourceName = other.getDatasourceName();
        if (this$datasourceName == null ? other$datasourceName != null : !this$datasourceName.equals(other$datasourceName))
            return false;
        final java.lang.Object this$tableName = this.getTableName();
        final java.lang.Object other$tableName = other.getTableName();
        if (this$tableName == null ? other$tableName != null : !this$tableName.equals(other$tableName))
            return false;
        final java.lang.Object this$viewName = this.getViewName();
        final java.lang.Object other$viewName = other.getViewName();
        if (this$viewName == null ? other$viewName != null : !this$viewName.equals(other$viewName))
            return false;
        final java.lang.Object this$fieldBinds = this.getFieldBinds();
        final java.lang.Object other$fieldBinds = other.getFieldBinds();
        if (this$fieldBinds == null ? other$fieldBinds != null : !this$fieldBinds.equals(other$fieldBinds))
            return false;
        final java.lang.Object this$bindItems = this.getBindItems();
        final java.lang.Object other$bindItems = other.getBindItems();
        if (this$bindItems == null ? other$bindItems != null : !this$bindItems.equals(other$bindItems))
            return false;
        final java.lang.Object this$warnings = this.getWarnings();
        final java.lang.Object other$warnings = other.getWarnings();
        // List equality depends on order, so warnings ["A", "B"] and ["B", "A"] make two results
        // unequal.
        if (this$warnings == null ? other$warnings != null : !this$warnings.equals(other$warnings))
            return false;
        final java.lang.Object this$businessLine = this.getBusinessLine();
        final java.lang.Object other$businessLine = other.getBusinessLine();
        if (this$businessLine == null ? other$businessLine != null : !this$businessLine.equals(other$businessLine))
            return false;
        return true;
    }

    /**
     * Protected so that a subclass can override it to accept only its own type.
     */
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof JobResolveVO;
    }

    /**
     * Hashes exactly the fields that equals compares, so equal objects always get equal hashes.
     * Changing any field after the object is placed in a hash set or map changes its hash and
     * leaves it unreachable by key.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running value by 59 and adds the next field's hash, so the
        // position of a field affects the result.
        final int PRIME = 59;
        int result = 1;
        // Two distinct odd constants stand for true and false. With hasBinding true the result
        // becomes 1*59+79 = 138.
        result = result * PRIME + (this.isHasBinding() ? 79 : 97);
        final java.lang.Object $businessLineId = this.getBusinessLineId();
        // A null field adds 43. Continuing the example, a null businessLineId gives 138*59+43 =
        // 8185.
        result = result * PRIME + ($businessLineId == null ? 43 : $businessLineId.hashCode());
        final java.lang.Object $templateId = this.getTemplateId();
        result = result * PRIME + ($templateId == null ? 43 : $templateId.hashCode());
        final java.lang.Object $dataSetId = this.getDataSetId();
        result = result * PRIME + ($dataSetId == null ? 43 : $dataSetId.hashCode());
        final java.lang.Object $datasourceId = this.getDatasourceId();
        result = result * PRIME + ($datasourceId == null ? 43 : $datasourceId.hashCode());
        final java.lang.Object $autoCreateTable = this.getAutoCreateTable();
        result = result * PRIME + ($autoCreateTable == null ? 43 : $autoCreateTable.hashCode());
        final java.lang.Object $businessLineName = this.getBusinessLineName();
        result = result * PRIME + ($businessLineName == null ? 43 : $businessLineName.hashCode());
        final java.lang.Object $templateName = this.getTemplateName();
        result = result * PRIME + ($templateName == null ? 43 : $templateName.hashCode());
        final java.lang.Object $dataSetName = this.getDataSetName();
        result = result * PRIME + ($dataSetName == null ? 43 : $dataSetName.hashCode());
        final java.lang.Object $sourceType = this.getSourceType();
        result = result * PRIME + ($sourceType == null ? 43 : $sourceType.hashCode());
        final java.lang.Object $storageMode = this.getStorageMode();
        result = result * PRIME + ($storageMode == null ? 43 : $storageMode.hashCode());
        final java.lang.Object $datasourceName = this.getDatasourceName();
        result = result * PRIME + ($datasourceName == null ? 43 : $datasourceName.hashCode());
        final java.lang.Object $tableName = this.getTableName();
        result = result * PRIME + ($tableName == null ? 43 : $tableName.hashCode());
        final java.lang.Object $viewName = this.getViewName();
        result = result * PRIME + ($viewName == null ? 43 : $viewName.hashCode());
        final java.lang.Object $fieldBinds = this.getFieldBinds();
        result = result * PRIME + ($fieldBinds == null ? 43 : $fieldBinds.hashCode());
        final java.lang.Object $bindItems = this.getBindItems();
        result = result * PRIME + ($bindItems == null ? 43 : $bindItems.hashCode());
        final java.lang.Object $warnings = this.getWarnings();
        result = result * PRIME + ($warnings == null ? 43 : $warnings.hashCode());
        final java.lang.Object $businessLine = this.getBusinessLine();
        result = result * PRIME + ($businessLine == null ? 43 : $businessLine.hashCode());
        // int arithmetic wraps silently on overflow after a few fields, which is harmless because
        // only the spread of values matters.
        return result;
    }

    @Override
    public String toString() {
        // Includes the full contents of the nested lists and the businessLine entity, so the text
        // grows with them, and the IDs print as plain numbers here.
        return "JobResolveVO(businessLineId=" + this.getBusinessLineId() + ", businessLineName=" + this.getBusinessLineName() + ", hasBinding=" + this.isHasBinding() + ", templateId=" + this.getTemplateId() + ", templateName=" + this.getTemplateName() + ", dataSetId=" + this.getDataSetId() + ", dataSetName=" + this.getDataSetName() + ", sourceType=" + this.getSourceType() + ", storageMode=" + this.getStorageMode() + ", datasourceId=" + this.getDatasourceId() + ", datasourceName=" + this.getDatasourceName() + ", tableName=" + this.getTableName() + ", viewName=" + this.getViewName() + ", autoCreateTable=" + this.getAutoCreateTable() + ", fieldBinds=" + this.getFieldBinds() + ", bindItems=" + this.getBindItems() + ", warnings=" + this.getWarnings() + ", businessLine=" + this.getBusinessLine() + ")";
    }
}
