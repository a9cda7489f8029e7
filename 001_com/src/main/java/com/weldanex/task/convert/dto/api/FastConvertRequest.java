package com.weldanex.task.convert.dto.api;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 快速转换DTO
 * 用于从完整数据（DataList + PersonInfo + BusinessInfo）生成文件
 */
@Data
@Schema(description = "快速转换生成请求DTO")
public class FastConvertRequest {

    /**
     * 模板ID
     */
    @Schema(description = "模板ID", requiredMode = Schema.RequiredMode.REQUIRED, example = "1")
    @NotNull(message = "模板ID不能为空")
    private Long templateId;

    /**
     * 挂号索引映射ID
     */
    @Schema(description = "挂号索引映射ID", requiredMode = Schema.RequiredMode.REQUIRED, example = "1")
    @NotNull(message = "挂号索引映射ID不能为空")
    private Long registerIndexId;

    /**
     * 数据列表
     * 每个Map为一条数据的键值对
     */
    @Schema(description = "数据列表，每个Map为一条数据的键值对", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotNull(message = "数据列表不能为空")
    private List<Map<String, Object>> dataList;

    /**
     * 是否同步上报
     * false: 仅生成文件，不上报（默认）
     * true: 生成文件后同步上报
     */
    @Schema(description = "是否同步上报，默认为false表示仅生成不上报", example = "false")
    private Boolean syncReport = false;

    /**
     * 是否返回OFD文件Base64编码
     */
    @Schema(description = "是否返回OFD文件Base64编码，默认false", example = "false")
    private Boolean returnBase64 = false;

    /**
     * 人员基础信息（可作为公共参数补充到每条数据中）
     */
    @Schema(description = "人员基础信息，可作为公共参数补充到每条数据中")
    private PersonInfo personInfo;

    /**
     * 业务基础信息（可作为公共参数补充到每条数据中）
     */
    @Schema(description = "业务基础信息，可作为公共参数补充到每条数据中")
    private BusinessInfo businessInfo;

    /**
     * 人员基础信息
     */
    @Data
    @Schema(description = "人员基础信息")
    public static class PersonInfo {
        /**
         * 患者姓名
         */
        @Schema(description = "患者姓名", example = "张三")
        private String hzxm;

        /**
         * 电子健康卡ID
         */
        @Schema(description = "电子健康卡ID", example = "EC123456789")
        private String ecardId;

        /**
         * 证件类型
         */
        @Schema(description = "证件类型", example = "01")
        private String zjlx;

        /**
         * 证件号码
         */
        @Schema(description = "证件号码", example = "110101199001011234")
        private String zjhm;

        /**
         * 性别
         */
        @Schema(description = "性别", example = "1")
        private String xb;

        /**
         * 出生日期
         */
        @Schema(description = "出生日期", example = "1990-01-01")
        private String csrq;

        /**
         * 联系电话
         */
        @Schema(description = "联系电话", example = "13800138000")
        private String telephone;
    }

    /**
     * 业务基础信息
     */
    @Data
    @Schema(description = "业务基础信息")
    public static class BusinessInfo {
        /**
         * 文档ID
         */
        @Schema(description = "文档ID", example = "DOC123456")
        private String docId;

        /**
         * 医疗机构代码
         */
        @Schema(description = "医疗机构代码", example = "ORG001")
        private String yljgdm;

        /**
         * 业务时间
         */
        @Schema(description = "业务时间", example = "2024-01-01 12:00:00")
        private String ywsj;

        /**
         * 科室名称
         */
        @Schema(description = "科室名称", example = "内科")
        private String ksmc;

        /**
         * 科室代码
         */
        @Schema(description = "科室代码", example = "NK001")
        private String ksdm;

        /**
         * 文档名称
         */
        @Schema(description = "文档名称", example = "门诊病历")
        private String docName;
    }
}
