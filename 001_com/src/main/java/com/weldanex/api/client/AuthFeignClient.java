package com.weldanex.api.client;

import com.weldanex.api.dto.ConfigVO;
import com.weldanex.common.result.Result;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * med-auth（配置中心）客户端
 */
@FeignClient(name = "med-auth", contextId = "authFeignClient")
public interface AuthFeignClient {

    /**
     * 按配置域查询配置列表
     */
    @GetMapping("/internal/config/list")
    Result<List<ConfigVO>> getConfigListByDomain(@RequestParam("domain") String domain);
}
