/*
 * Picks the print engine for a template by its engine type and hands the request to it. The
 * constructor registers each injected OfdPrintEngine under its engineType once, and print only
 * reads that map afterwards. print rejects a null template, an unregistered engine type or empty
 * data. It then fills in defaults through printDataDefaults and passes the enriched map to the
 * chosen engine.
 */
package com.weldanex.task.print.engine;

import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.print.util.PrintDataDefaults;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * OFD模板套打引擎路由器
 *
 * <p>根据模板实体的引擎类型将请求路由到对应的 {@link OfdPrintEngine} 实现。
 *
 * <p>Spring容器中所有的 {@link OfdPrintEngine} 实现类会自动注册到引擎映射表中，
 * 扩展其他厂商时只需新增实现类（并注册为Spring Bean），无需修改此路由器代码。
 *
 */
@Slf4j
@Component
public class OfdPrintEngineRouter {

    /**
     * 引擎路由表：engineType → OfdPrintEngine 实现
     */
    private final Map<Integer, OfdPrintEngine> engineMap = new HashMap<>();

    private final PrintDataDefaults printDataDefaults;

    /**
     * 构造器注入所有 {@link OfdPrintEngine} 实现，按 {@link OfdPrintEngine#engineType()} 注册。
     */
    public OfdPrintEngineRouter(List<OfdPrintEngine> engines, PrintDataDefaults printDataDefaults) {
        this.printDataDefaults = printDataDefaults;
        if (engines != null) {
            for (OfdPrintEngine engine : engines) {
                // If two engines report the same type, the one later in the list replaces the
                // earlier. A null list leaves the map empty, so every print call fails as
                // unsupported.
                engineMap.put(engine.engineType(), engine);
            }
        }
        log.info("模板套打引擎注册完成: {}", engineMap.keySet());
    }

    /**
     * 根据模板的引擎类型路由到对应引擎执行套打
     *
     * @param template     模板实体（含引擎类型）
     * @param busLineId    业务线ID（传递给引擎，用于读取模板绑定结果）
     * @param data         请求数据
     * @param fileName     输出文件名
     * @param returnBase64 是否返回base64
     * @return 套打结果
     */
    public OfdPrintResult print(TemplateEntity template, Long busLineId,
                                Map<String, Object> data, String fileName, boolean returnBase64) {
        if (template == null) {
            return OfdPrintResult.fail(null, "未知", "模板不存在");
        }

        // 获取引擎类型，若为null则使用默认引擎（FastConver）
        Integer engineType = template.getEngineType() != null
                ? template.getEngineType()
                : TemplateEntity.ENGINE_TYPE_FASTCONVER;

        OfdPrintEngine engine = engineMap.get(engineType);
        if (engine == null) {
            log.error("[套打路由] 不支持的模板引擎类型: engineType={}, templateId={}",
                    engineType, template.getId());
            return OfdPrintResult.fail(engineType, "未知", "不支持的模板引擎类型: " + engineType);
        }

        // Empty data is rejected before enrichment, so defaults alone can never make a request
        // printable.
        if (data == null || data.isEmpty()) {
            return OfdPrintResult.fail(engineType, engine.engineName(), "请求数据不能为空");
        }

        // The engine receives the enriched map rather than the caller's data, and the logged field
        // count is taken from it.
        Map<String, Object> enrichedData = printDataDefaults.enrich(template, data);
        log.info("[套打路由] 分发: engineType={}, engineName={}, templateId={}, busLineId={}, dataFieldCount={}",
                engineType, engine.engineName(), template.getId(), busLineId, enrichedData.size());

        return engine.print(template, busLineId, enrichedData, fileName, returnBase64);
    }
}
