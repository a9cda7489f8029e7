package com.weldanex.api.client;

import com.weldanex.api.dto.DocumentDTO;
import com.weldanex.api.dto.DocumentResultVO;
import com.weldanex.common.result.Result;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * med-index（档案索引服务）客户端
 */
@FeignClient(name = "med-index", contextId = "indexFeignClient")
public interface IndexFeignClient {

    /**
     * 单文档采集
     */
    @PostMapping("/internal/index/collect")
    Result<DocumentResultVO> collect(@RequestBody DocumentDTO dto);

    /**
     * 批量采集
     */
    @PostMapping("/internal/index/collect/batch")
    Result<Void> collectBatch(@RequestBody List<DocumentDTO> dtoList);
}
