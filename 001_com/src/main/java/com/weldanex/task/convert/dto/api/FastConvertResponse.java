/*
 * Defines the response returned by a batch OFD generation request: an overall success flag, a
 * message, total, success and failure counts, and a per-document list of results. Each result item
 * carries identifiers, its own success flag and error text, and the generated file as Base64
 * and/or a save path with page count, size and a register index. The two static factories build
 * the response: success derives every count from the item list, while fail reports an error with
 * all counts at zero.
 */
package com.weldanex.task.convert.dto.api;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 批量生成API响应结果DTO（直接返回Base64）
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "批量生成API响应结果")
public class FastConvertResponse {

    /**
     * 任务是否成功
     */
    @Schema(description = "任务是否全部成功", example = "true")
    private Boolean success;

    /**
     * 总体消息
     */
    @Schema(description = "消息", example = "批量生成成功")
    private String message;

    /**
     * 总处理数量
     */
    @Schema(description = "总处理数量", example = "10")
    private Integer totalCount;

    /**
     * 成功数量
     */
    @Schema(description = "成功数量", example = "9")
    private Integer successCount;

    /**
     * 失败数量
     */
    @Schema(description = "失败数量", example = "1")
    private Integer failCount;

    /**
     * 生成结果列表
     */
    @Schema(description = "生成结果详细列表")
    private List<ResultItem> resultItems;

    /**
     * 内部类：单条生成结果
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(description = "单条生成结果")
    public static class ResultItem {

        /**
         * 文档ID
         */
        @Schema(description = "文档ID", example = "DOC123456")
        private String docId;

        /**
         * 电子卡号ID
         */
        @Schema(description = "电子卡号ID", example = "EC123456789")
        private String ecardId;

        /**
         * 患者姓名
         */
        @Schema(description = "患者姓名", example = "张三")
        private String hzxm;

        /**
         * 报告ID
         */
        @Schema(description = "报告ID", example = "RPT123456")
        private String reportId;

        /**
         * 是否成功
         */
        @Schema(description = "是否成功", example = "true")
        private Boolean success;

        /**
         * 错误消息（失败时）
         */
        @Schema(description = "失败时的错误信息", example = "")
        private String errorMessage;

        /**
         * OFD文件Base64编码（仅在returnBase64=true时返回）
         */
        @Schema(description = "OFD文件Base64编码，仅在returnBase64=true时返回")
        private String ofdBase64;

        /**
         * OFD文件保存路径
         */
        @Schema(description = "OFD文件保存路径")
        private String savePath;

        /**
         * OFD页数
         */
        @Schema(description = "OFD页数", example = "2")
        private Integer ofdPageNumber;

        /**
         * OFD宽度（毫米）
         */
        @Schema(description = "OFD宽度", example = "210.0")
        private Double ofdWidth;

        /**
         * OFD高度（毫米）
         */
        @Schema(description = "OFD高度", example = "297.0")
        private Double ofdHeight;

        /**
         * 注册索引JSON
         */
        @Schema(description = "注册索引JSON")
        private String registerIndex;
    }

    /**
     * 创建成功响应
     */
    public static FastConvertResponse success(List<ResultItem> resultItems) {
        // Counts items whose success flag is true. The filter unboxes each Boolean, so every
        // item's success must be non-null; a null list also fails here.
        int successCount = (int) resultItems.stream()
            .filter(ResultItem::getSuccess)
            .count();
        // Any item that is not successful counts as a failure. For example, 10 items with 9
        // successes give failCount 1, so the overall success is false and the message reports
        // partial failure.
        int failCount = resultItems.size() - successCount;

        // With an empty list both counts are 0, so the response still reports success with the
        // full-success message and totalCount 0.
        return FastConvertResponse.builder()
            .success(failCount == 0)
            .message(failCount == 0 ? "批量生成成功" : "部分文档生成失败")
            .totalCount(resultItems.size())
            .successCount(successCount)
            .failCount(failCount)
            .resultItems(resultItems)
            .build();
    }

    /**
     * 创建失败响应
     */
    public static FastConvertResponse fail(String message) {
        // resultItems is never set on this builder, so the list is null rather than empty; the
        // zero counts show that no documents were processed.
        return FastConvertResponse.builder()
            .success(false)
            .message(message)
            .totalCount(0)
            .successCount(0)
            .failCount(0)
            .build();
    }
}
