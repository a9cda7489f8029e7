package com.weldanex.api.client;

import com.weldanex.common.result.Result;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * med-process（文档处理服务）客户端
 */
@FeignClient(name = "med-process", contextId = "processFeignClient")
public interface ProcessFeignClient {

    /**
     * 文件转OFD
     */
    @PostMapping("/internal/process/ofd/convert")
    Result<Map<String, Object>> convertOfd(@RequestBody Map<String, Object> request);

    /**
     * 统一能力执行（abilityCode: TEMPLATE_TO_OFD / HTML_TO_OFD / ADD_ATTACHMENT）
     */
    @PostMapping("/internal/process/execute")
    Result<Map<String, Object>> executeProcess(@RequestBody Map<String, Object> request);
}
