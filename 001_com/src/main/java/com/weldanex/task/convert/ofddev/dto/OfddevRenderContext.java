package com.weldanex.task.convert.ofddev.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 渲染上下文
 * <p>
 * 封装渲染任务所需的输入数据（OT 模板路径、JSON 数据、输出格式等）
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OfddevRenderContext {

    /**
     * OT 模板文件路径
     */
    private String otPath;

    /**
     * JSON 数据（填充模板的数据）
     */
    private String jsonData;

    /**
     * 模板配置
     */
    private String templateConfig;

    /**
     * 输出格式
     */
    private String outputFormat;

    /**
     * 文档 ID
     */
    private String documentId;
}
