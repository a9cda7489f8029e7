/*
 * Holds one row of the cj_template table as a mutable record of twenty fields: identity, state and
 * type codes, storage paths, data-source XML and tree text, binding and schema JSON text,
 * generation and engine codes, output format and timestamps. Instances come from the
 * twenty-argument constructor, from the nested builder, whose build() hands its collected values
 * to that constructor, or from the empty constructor followed by chained setters that each return
 * the same object. Named Integer codes for state, generation mode and engine type are set once in
 * a static initializer. equals, hashCode and toString all cover every one of the twenty fields.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.LocalDateTime;

@NoArgsConstructor
@TableName("cj_template")
public class TemplateEntity implements Serializable {

    /**
     * Kept fixed at 1, so Java deserialization accepts streams written before fields were added or
     * removed, leaving any field missing from the stream null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 初始状态
     */
    public static final Integer initStatus;

    /**
     * 正常状态
     */
    public static final Integer normalStatus;

    /**
     * 注销状态
     */
    public static final Integer stopStatus;

    /**
     * 生成方式 预览
     */
    public static final Integer GENERATE_TYPE_PREVIEW;

    /**
     * 生成方式 直接下载
     */
    public static final Integer GENERATE_TYPE_DIRECT;

    /**
     * 生成方式 文件上传
     */
    public static final Integer GENERATE_TYPE_FILE_UPLOAD;

    /**
     * 模板导入引擎 金格
     */
    public static final Integer ENGINE_TYPE_FASTCONVER;

    /**
     * 模板导入引擎 方正
     */
    public static final Integer ENGINE_TYPE_OFDDEV;

    static {
        // Status codes for the state field are 0, 1 and 9, and no constant names 2 to 8. These
        // constants are boxed Integers. Integer.valueOf caches -128 to 127, so == happens to match
        // them, but equals is the comparison that holds for any Integer.
        initStatus = 0;
        normalStatus = 1;
        stopStatus = 9;

        // These name the values of generateType: 1 is preview, 2 is direct download and 3 is file
        // upload.
        GENERATE_TYPE_PREVIEW = 1;
        GENERATE_TYPE_DIRECT = 2;
        GENERATE_TYPE_FILE_UPLOAD = 3;

        // These are the two engine codes that engineType holds, 1 and 2, and no other value has a
        // named constant here.
        ENGINE_TYPE_FASTCONVER = 1;
        ENGINE_TYPE_OFDDEV = 2;
    }

    /**
     * Assigns each argument to the field of the same name without any check, so nulls and unknown
     * codes are stored as given. Twelve of the parameters are Strings, so swapping two of them in
     * a call still compiles and puts text in the wrong column. The builder's build() depends on
     * this exact parameter order.
     */
    public TemplateEntity(Long id, String name, Integer state, Integer type, String path, String templateDataXml, String templateDataTree, String bindResultData, Long dataSetId, Integer generateType, String dataItems,
                                  String remark, LocalDateTime createDate, LocalDateTime updateDate,Integer engineType,String otPath,
                                  String schemaJson, String bindSchema, String outputFormat, String templateConfig) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.type = type;
        this.path = path;
        this.templateDataXml = templateDataXml;
        this.templateDataTree = templateDataTree;
        this.bindResultData = bindResultData;
        this.dataSetId = dataSetId;
        this.generateType = generateType;
        this.dataItems = dataItems;
        this.remark = remark;
        this.createDate = createDate;
        this.updateDate = updateDate;
        this.engineType = engineType;
        this.otPath = otPath;
        this.schemaJson = schemaJson;
        this.bindSchema = bindSchema;
        this.outputFormat = outputFormat;
        this.templateConfig = templateConfig;
    }

    /**
     * This is an alias of getName and reads the same name field, so the two always return the same
     * value.
     */
    public String getTemplateName() {
        return this.name;
    }

    /**
     * This is an alias of getPath and reads the same path field.
     */
    public String getTemplatePath() {
        return this.path;
    }



    /**
     * Returns a fresh builder with every value null. The builder's constructor is package-private,
     * so code outside this package has to start here.
     */
    public static TemplateEntityBuilder builder(){
        return new TemplateEntityBuilder();
    }


    /**
     * Getters hand out the stored references directly. String and LocalDateTime are immutable, so
     * a caller cannot change the entity through a returned value.
     */
    public Long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the raw code, which may be null or a value outside initStatus, normalStatus and
     * stopStatus, because nothing here restricts it.
     */
    public Integer getState() {
        return this.state;
    }

    public Integer getType() {
        return this.type;
    }

    public String getPath() {
        return this.path;
    }

    public String getTemplateDataXml() {
        return this.templateDataXml;
    }

    public String getTemplateDataTree() {
        return this.templateDataTree;
    }

    public String getBindResultData() {
        return this.bindResultData;
    }

    public Long getDataSetId() {
        return this.dataSetId;
    }

    public Integer getGenerateType() {
        return this.generateType;
    }

    public String getDataItems() {
        return this.dataItems;
    }

    public String getRemark() {
        return this.remark;
    }

    public LocalDateTime getCreateDate() {
        return this.createDate;
    }

    public LocalDateTime getUpdateDate() {
        return this.updateDate;
    }

    public Integer getEngineType() {
        return this.engineType;
    }

    public String getOtPath() {
        return this.otPath;
    }

    public String getSchemaJson() {
        return this.schemaJson;
    }

    public String getBindSchema() {
        return this.bindSchema;
    }

    /**
     * Returns text rather than a number, so any comparison against it must use string values such
     * as "0".
     */
    public String getOutputFormat() {
        return this.outputFormat;
    }

    public String getTemplateConfig() {
        return this.templateConfig;
    }

    /**
     * Each setter returns this instead of void, so calls can be chained, for example new
     * TemplateEntity().setName(n).setState(normalStatus). None of them validate input.
     */
    public TemplateEntity setId(final Long id) {
        this.id = id;
        return this;
    }

    public TemplateEntity setName(final String name) {
        this.name = name;
        return this;
    }

    /**
     * Nothing ties the value to the three status constants, so any Integer, including null, is
     * accepted.
     */
    public TemplateEntity setState(final Integer state) {
        this.state = state;
        return this;
    }

    public TemplateEntity setType(final Integer type) {
        this.type = type;
        return this;
    }

    public TemplateEntity setPath(final String path) {
        this.path = path;
        return this;
    }

    public TemplateEntity setTemplateDataXml(final String templateDataXml) {
        this.templateDataXml = templateDataXml;
        return this;
    }

    public TemplateEntity setTemplateDataTree(final String templateDataTree) {
        this.templateDataTree = templateDataTree;
        return this;
    }

    public TemplateEntity setBindResultData(final String bindResultData) {
        this.bindResultData = bindResultData;
        return this;
    }

    public TemplateEntity setDataSetId(final Long dataSetId) {
        this.dataSetId = dataSetId;
        return this;
    }

    /**
     * Any Integer is stored here, not only the three GENERATE_TYPE constants.
     */
    public TemplateEntity setGenerateType(final Integer generateType) {
        this.generateType = generateType;
        return this;
    }

    public TemplateEntity setDataItems(final String dataItems) {
        this.dataItems = dataItems;
        return this;
    }

    public TemplateEntity setRemark(final String remark) {
        this.remark = remark;
        return this;
    }

    public TemplateEntity setCreateDate(final LocalDateTime createDate) {
        this.createDate = createDate;
        return this;
    }

    public TemplateEntity setUpdateDate(final LocalDateTime updateDate) {
        this.updateDate = updateDate;
        return this;
    }

    public TemplateEntity setEngineType(final Integer engineType) {
        this.engineType = engineType;
        return this;
    }

    public TemplateEntity setOtPath(final String otPath) {
        this.otPath = otPath;
        return this;
    }

    public TemplateEntity setSchemaJson(final String schemaJson) {
        this.schemaJson = schemaJson;
        return this;
    }

    public TemplateEntity setBindSchema(final String bindSchema) {
        this.bindSchema = bindSchema;
        return this;
    }

    /**
     * The value is stored as text, so callers must pass string values such as "0" or "1" rather
     * than Integer codes.
     */
    public TemplateEntity setOutputFormat(final String outputFormat) {
        this.outputFormat = outputFormat;
        return this;
    }

    public TemplateEntity setTemplateConfig(final String templateConfig) {
        this.templateConfig = templateConfig;
        return this;
    }

    /**
     * Builds the text through the getters, so it embeds the full XML, tree, binding and schema
     * strings and can grow as long as those columns. A null field prints as the word null.
     */
    public String toString() {
        return "TemplateEntity(id=" + this.getId() + ", name=" + this.getName() + ", state=" + this.getState() + ", type=" + this.getType() + ", path=" + this.getPath() + ", templateDataXml=" + this.getTemplateDataXml() + ", templateDataTree=" + this.getTemplateDataTree() + ", bindResultData=" + this.getBindResultData() + ", dataSetId=" + this.getDataSetId() + ", generateType=" + this.getGenerateType() + ", dataItems=" + this.getDataItems() + ", remark=" + this.getRemark() + ", createDate=" + this.getCreateDate() + ", updateDate=" + this.getUpdateDate() + ", engineType=" + this.getEngineType() + ", otPath=" + this.getOtPath() + ", schemaJson=" + this.getSchemaJson() + ", bindSchema=" + this.getBindSchema() + ", outputFormat=" + this.getOutputFormat() + ", templateConfig=" + this.getTemplateConfig() + ")";
    }

    /**
     * Two entities are equal only when all twenty fields match, with two nulls counting as a
     * match. The checks stop at the first mismatch and compare the numeric fields before the
     * strings and dates.
     */
    public boolean equals(final Object o) {
        // The same reference is equal without comparing any field.
        if (o == this) return true;
        // This rejects null and any object that is not a TemplateEntity, because instanceof is
        // false for null.
        if (!(o instanceof TemplateEntity)) return false;
        final TemplateEntity other = (TemplateEntity) o;
        // Asking the other object's canEqual lets a subclass that overrides canEqual refuse a
        // plain TemplateEntity, so a.equals(b) and b.equals(a) agree.
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Every field uses this null-safe pattern: null matches only null, and otherwise equals
        // decides. For example, two separately boxed 5L ids still match.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$state = this.getState();
        final Object other$state = other.getState();
        if (this$state == null ? other$state != null : !this$state.equals(other$state)) return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$dataSetId = this.getDataSetId();
        final Object other$dataSetId = other.getDataSetId();
        if (this$dataSetId == null ? other$dataSetId != null : !this$dataSetId.equals(other$dataSetId)) return false;
        final Object this$generateType = this.getGenerateType();
        final Object other$generateType = other.getGenerateType();
        if (this$generateType == null ? other$generateType != null : !this$generateType.equals(other$generateType))
            return false;
        final Object this$engineType = this.getEngineType();
        final Object other$engineType = other.getEngineType();
        if (this$engineType == null ? other$engineType != null : !this$engineType.equals(other$engineType))
            return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$path = this.getPath();
        final Object other$path = other.getPath();
        if (this$path == null ? other$path != null : !this$path.equals(other$path)) return false;
        final Object this$templateDataXml = this.getTemplateDataXml();
        final Object other$templateDataXml = other.getTemplateDataXml();
        if (this$templateDataXml == null ? other$templateDataXml != null : !this$templateDataXml.equals(other$templateDataXml))
            return false;
        final Object this$templateDataTree = this.getTemplateDataTree();
        final Object other$templateDataTree = other.getTemplateDataTree();
        if (this$templateDataTree == null ? other$templateDataTree != null : !this$templateDataTree.equals(other$templateDataTree))
            return false;
        final Object this$bindResultData = this.getBindResultData();
        final Object other$bindResultData = other.getBindResultData();
        if (this$bindResultData == null ? other$bindResultData != null : !this$bindResultData.equals(other$bindResultData))
            return false;
        final Object this$dataItems = this.getDataItems();
        final Object other$dataItems = other.getDataItems();
        if (this$dataItems == null ? other$dataItems != null : !this$dataItems.equals(other$dataItems)) return false;
        final Object this$remark = this.getRemark();
        final Object other$remark = other.getRemark();
        if (this$remark == null ? other$remark != null : !this$remark.equals(other$remark)) return false;
        // LocalDateTime.equals compares down to the nanosecond, so two rows that differ only in
        // fractional seconds are unequal.
        final Object this$createDate = this.getCreateDate();
        final Object other$createDate = other.getCreateDate();
        if (this$createDate == null ? other$createDate != null : !this$createDate.equals(other$createDate))
            return false;
        final Object this$updateDate = this.getUpdateDate();
        final Object other$updateDate = other.getUpdateDate();
        if (this$updateDate == null ? other$updateDate != null : !this$updateDate.equals(other$updateDate))
            return false;
        final Object this$otPath = this.getOtPath();
        final Object other$otPath = other.getOtPath();
        if (this$otPath == null ? other$otPath != null : !this$otPath.equals(other$otPath)) return false;
        final Object this$schemaJson = this.getSchemaJson();
        final Object other$schemaJson = other.getSchemaJson();
        if (this$schemaJson == null ? other$schemaJson != null : !this$schemaJson.equals(other$schemaJson))
            return false;
        final Object this$bindSchema = this.getBindSchema();
        final Object other$bindSchema = other.getBindSchema();
        if (this$bindSchema == null ? other$bindSchema != null : !this$bindSchema.equals(other$bindSchema))
            return false;
        final Object this$outputFormat = this.getOutputFormat();
        final Object other$outputFormat = other.getOutputFormat();
        if (this$outputFormat == null ? other$outputFormat != null : !this$outputFormat.equals(other$outputFormat))
            return false;
        final Object this$templateConfig = this.getTemplateConfig();
        final Object other$templateConfig = other.getTemplateConfig();
        if (this$templateConfig == null ? other$templateConfig != null : !this$templateConfig.equals(other$templateConfig))
            return false;
        // Reached only when all twenty comparisons above found a match.
        return true;
    }

    /**
     * This protected hook is consulted by equals on the other object. A subclass that adds fields
     * would override it to accept only its own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof TemplateEntity;
    }

    /**
     * Combines the same twenty fields as equals, so equal entities always hash alike. Because
     * every field is mutable, changing one after the entity is stored in a HashSet or used as a
     * HashMap key leaves it in the wrong bucket.
     */
    public int hashCode() {
        // Starting from 1, each field multiplies the running result by 59 and adds its own hash,
        // and a null field adds the fixed 43.
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        // For example, a null id gives 1*59+43 = 102, and a following null state gives 102*59+43 =
        // 6061. The int arithmetic wraps on overflow, which only scrambles the hash and raises no
        // error.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $state = this.getState();
        result = result * PRIME + ($state == null ? 43 : $state.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $dataSetId = this.getDataSetId();
        result = result * PRIME + ($dataSetId == null ? 43 : $dataSetId.hashCode());
        final Object $generateType = this.getGenerateType();
        result = result * PRIME + ($generateType == null ? 43 : $generateType.hashCode());
        final Object $engineType = this.getEngineType();
        result = result * PRIME + ($engineType == null ? 43 : $engineType.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $path = this.getPath();
        result = result * PRIME + ($path == null ? 43 : $path.hashCode());
        final Object $templateDataXml = this.getTemplateDataXml();
        result = result * PRIME + ($templateDataXml == null ? 43 : $templateDataXml.hashCode());
        final Object $templateDataTree = this.getTemplateDataTree();
        result = result * PRIME + ($templateDataTree == null ? 43 : $templateDataTree.hashCode());
        final Object $bindResultData = this.getBindResultData();
        result = result * PRIME + ($bindResultData == null ? 43 : $bindResultData.hashCode());
        final Object $dataItems = this.getDataItems();
        result = result * PRIME + ($dataItems == null ? 43 : $dataItems.hashCode());
        final Object $remark = this.getRemark();
        result = result * PRIME + ($remark == null ? 43 : $remark.hashCode());
        final Object $createDate = this.getCreateDate();
        result = result * PRIME + ($createDate == null ? 43 : $createDate.hashCode());
        final Object $updateDate = this.getUpdateDate();
        result = result * PRIME + ($updateDate == null ? 43 : $updateDate.hashCode());
        final Object $otPath = this.getOtPath();
        result = result * PRIME + ($otPath == null ? 43 : $otPath.hashCode());
        final Object $schemaJson = this.getSchemaJson();
        result = result * PRIME + ($schemaJson == null ? 43 : $schemaJson.hashCode());
        final Object $bindSchema = this.getBindSchema();
        result = result * PRIME + ($bindSchema == null ? 43 : $bindSchema.hashCode());
        final Object $outputFormat = this.getOutputFormat();
        result = result * PRIME + ($outputFormat == null ? 43 : $outputFormat.hashCode());
        final Object $templateConfig = this.getTemplateConfig();
        // This is the last of the twenty steps. Their order matters, because the same values
        // combined in another order give a different hash.
        result = result * PRIME + ($templateConfig == null ? 43 : $templateConfig.hashCode());
        return result;
    }

    /**
     * Writes id as a JSON string instead of a number, so JSON clients that read numbers as IEEE
     * doubles keep ids above 2^53 exact. The other Long, dataSetId, has no such annotation.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;
    /**
     * 名称
     */
    private String name;

    /**
     * 状态 0 - 初始化 1 - 正常 9 - 已经删除
     */
    private Integer state;

    /**
     * 模板类型  1.扩版 2.Pdf 3.表格 4.模板P文件
     */
    private Integer type;

    /**
     * 模板路径  urls
     */
    private String path;

    /**
     * 模板数据源信息xml
     */
    private String templateDataXml;

    /**
     * 模板数据源信息树形结构
     */
    private String templateDataTree;

    /**
     * 模板数据绑定信息列表
     */
    private String bindResultData;
    /**
     * 数据源
     */
    private Long dataSetId;

    /**
     * 生成方式, 1 预览 2 直接下载
     */
    private Integer generateType;

    /**
     * 数据项 (json数组)
     */
    private String dataItems;

    /**
     * 备注
     */
    private String remark;

    /**
     * 创建时间
     */
    private LocalDateTime createDate;

    /**
     * 更新时间
     */
    private LocalDateTime updateDate;

    /**
     * 引擎类型 1:金格 2:方正
     */
    private Integer engineType;
    /**
     * 模板json存放oss路径
     */
    private String otPath;
    /**
     * schema的json格式
     */
    private String schemaJson;

    /**
     * 绑定schema列表
     */
    private String bindSchema;

    /**
     * 输出格式，0为ofd格式，1为pdf格式
     */
    private String outputFormat;

    /**
     * 转换模板的配置
     */
    private String templateConfig;

    /**
     * Collects values in its own twenty fields, each null until its method is called, and creates
     * the entity only in build(). Nothing here is synchronized, so one builder shared across
     * threads can mix their values.
     */
    public static class TemplateEntityBuilder {
        private Long id;
        private String name;
        private Integer state;
        private Integer type;
        private String path;
        private String templateDataXml;
        private String templateDataTree;
        private String bindResultData;
        private Long dataSetId;
        private Integer generateType;
        private String dataItems;
        private String remark;
        private LocalDateTime createDate;
        private LocalDateTime updateDate;
        private Integer engineType;
        private String otPath;
        private String schemaJson;
        private String bindSchema;
        private String outputFormat;
        private String templateConfig;

        TemplateEntityBuilder() {
        }

        /**
         * Each method overwrites the earlier value and returns this builder, so calling one twice
         * keeps the last value.
         */
        public TemplateEntityBuilder id(final Long id) {
            this.id = id;
            return this;
        }

        public TemplateEntityBuilder name(final String name) {
            this.name = name;
            return this;
        }

        /**
         * No default state is applied, so an entity built without calling state() has a null state
         * rather than initStatus.
         */
        public TemplateEntityBuilder state(final Integer state) {
            this.state = state;
            return this;
        }

        public TemplateEntityBuilder type(final Integer type) {
            this.type = type;
            return this;
        }

        public TemplateEntityBuilder path(final String path) {
            this.path = path;
            return this;
        }

        public TemplateEntityBuilder templateDataXml(final String templateDataXml) {
            this.templateDataXml = templateDataXml;
            return this;
        }

        public TemplateEntityBuilder templateDataTree(final String templateDataTree) {
            this.templateDataTree = templateDataTree;
            return this;
        }

        public TemplateEntityBuilder bindResultData(final String bindResultData) {
            this.bindResultData = bindResultData;
            return this;
        }

        public TemplateEntityBuilder dataSetId(final Long dataSetId) {
            this.dataSetId = dataSetId;
            return this;
        }

        /**
         * Like state(), this has no default, so an entity built without it has a null
         * generateType.
         */
        public TemplateEntityBuilder generateType(final Integer generateType) {
            this.generateType = generateType;
            return this;
        }

        public TemplateEntityBuilder dataItems(final String dataItems) {
            this.dataItems = dataItems;
            return this;
        }

        public TemplateEntityBuilder remark(final String remark) {
            this.remark = remark;
            return this;
        }

        public TemplateEntityBuilder createDate(final LocalDateTime createDate) {
            this.createDate = createDate;
            return this;
        }

        public TemplateEntityBuilder updateDate(final LocalDateTime updateDate) {
            this.updateDate = updateDate;
            return this;
        }

        public TemplateEntityBuilder engineType(final Integer engineType) {
            this.engineType = engineType;
            return this;
        }

        public TemplateEntityBuilder otPath(final String otPath) {
            this.otPath = otPath;
            return this;
        }

        public TemplateEntityBuilder schemaJson(final String schemaJson) {
            this.schemaJson = schemaJson;
            return this;
        }

        public TemplateEntityBuilder bindSchema(final String bindSchema) {
            this.bindSchema = bindSchema;
            return this;
        }

        public TemplateEntityBuilder outputFormat(final String outputFormat) {
            this.outputFormat = outputFormat;
            return this;
        }

        public TemplateEntityBuilder templateConfig(final String templateConfig) {
            this.templateConfig = templateConfig;
            return this;
        }

        /**
         * Passes the collected values by position to the twenty-argument constructor, so this list
         * must follow that constructor's parameter order. The builder stays usable afterwards:
         * changing a value and calling build() again yields a second, separate entity.
         */
        public TemplateEntity build() {
            return new TemplateEntity(id, name, state, type, path, templateDataXml, templateDataTree, bindResultData, dataSetId, generateType, dataItems, remark, createDate, updateDate, engineType, otPath, schemaJson, bindSchema, outputFormat, templateConfig);
        }

        /**
         * Reads the builder's fields directly and labels the output with the nested class name,
         * which tells it apart in logs from an entity's own toString.
         */
        public String toString() {
            return "TemplateEntity.TemplateEntityBuilder(id=" + this.id + ", name=" + this.name + ", state=" + this.state + ", type=" + this.type + ", path=" + this.path + ", templateDataXml=" + this.templateDataXml + ", templateDataTree=" + this.templateDataTree + ", bindResultData=" + this.bindResultData + ", dataSetId=" + this.dataSetId + ", generateType=" + this.generateType + ", dataItems=" + this.dataItems + ", remark=" + this.remark + ", createDate=" + this.createDate + ", updateDate=" + this.updateDate + ", engineType=" + this.engineType + ", otPath=" + this.otPath + ", schemaJson=" + this.schemaJson + ", bindSchema=" + this.bindSchema + ", outputFormat=" + this.outputFormat + ", templateConfig=" + this.templateConfig + ")";
        }
    }

}
