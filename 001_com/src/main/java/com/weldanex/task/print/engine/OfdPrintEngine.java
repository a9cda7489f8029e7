package com.weldanex.task.print.engine;

import com.weldanex.task.convert.entity.TemplateEntity;

import java.util.Map;

/**
 * OFD套打引擎接口
 *
 * <p>不同厂商的OFD模板套打实现通过此接口区分，
 * 通过 {@link #engineType()} 与模板实体的引擎类型配合，
 * 在 {@link OfdPrintEngineRouter} 中进行路由。
 *
 * <p>扩展其他厂商时，实现此接口并注册为 Spring Bean 即可。
 */
public interface OfdPrintEngine {

    /**
     * 引擎类型标识，对应模板实体的引擎类型值。
     *
     * @return 引擎类型编码
     */
    Integer engineType();

    /**
     * 引擎名称，用于日志和接口响应标注
     *
     * @return 引擎名称，例如 "FastConver"
     */
    String engineName();

    /**
     * 执行套打
     *
     * @param template   模板实体
     * @param busLineId  业务线ID（用于读取模板绑定结果）
     * @param data       请求数据（字段编码 → 字段值）
     * @param fileName   输出文件名
     * @param returnBase64 是否返回Base64
     * @return 套打结果
     */
    OfdPrintResult print(TemplateEntity template, Long busLineId, Map<String, Object> data,
                         String fileName, boolean returnBase64);

}
