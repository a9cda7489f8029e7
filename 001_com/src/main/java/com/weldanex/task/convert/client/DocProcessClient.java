/*
 * Wraps the index service's Feign client so callers get Optional results instead of exceptions.
 * collect sends one document and returns its result VO, collectBatch sends a list and reports a
 * three-way outcome, and checkStatus only logs. Each exception thrown by a Feign call is logged
 * with its stack trace and turned into an empty Optional, so callers must treat empty as failed or
 * unknown.
 */
package com.weldanex.task.convert.client;

import com.weldanex.api.client.IndexFeignClient;
import com.weldanex.api.dto.DocumentDTO;
import com.weldanex.api.dto.DocumentResultVO;
import com.weldanex.common.result.Result;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 文档处理Client
 *
 * med-task通过此Client调用med-index的文档处理接口
 *
 */
@Component
public class DocProcessClient {

    private static final Logger log = LoggerFactory.getLogger(DocProcessClient.class);

    @Autowired
    private IndexFeignClient indexFeignClient;

    /**
     * 调用med-index单文档采集接口
     *
     * @param dto 文档DTO
     * @return 文档结果VO
     */
    public Optional<DocumentResultVO> collect(DocumentDTO dto) {
        if (dto == null) {
            log.warn("[DocProcessClient] 参数为空");
            return Optional.empty();
        }

        try {
            // Falls back to "unknown" when the DTO has no identity, so a partial DTO does not
            // throw while logging.
            log.info("[DocProcessClient] 开始调用: docId={}",
                dto.getDocIdentity() != null ? dto.getDocIdentity().getDocId() : "unknown");

            Result<DocumentResultVO> result = indexFeignClient.collect(dto);

            if (result != null && result.isSuccess() && result.getData() != null) {
                DocumentResultVO resultVO = result.getData();
                log.info("[DocProcessClient] 单文档采集成功: docId={}", resultVO.getDocId());
                return Optional.of(resultVO);
            } else {
                log.warn("[DocProcessClient] 单文档采集失败: result={}", result);
                // Failed results still pass their data through: a non-success Result carrying a VO
                // gives a present Optional, so presence alone does not mean success; a null Result
                // or null data gives empty.
                return Optional.ofNullable(result != null ? result.getData() : null);
            }

        } catch (Exception e) {
            // Catching Exception covers transport and decoding errors from the Feign call, which
            // end up as empty, the same as a null input.
            log.error("[DocProcessClient] 调用med-index服务异常: error={}", e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * 调用med-index批量采集接口
     *
     * @param dtoList 文档DTO列表
     * @return 批量采集结果
     */
    public Optional<Boolean> collectBatch(List<DocumentDTO> dtoList) {
        if (dtoList == null || dtoList.isEmpty()) {
            log.warn("[DocProcessClient] 批量采集列表为空");
            return Optional.empty();
        }

        try {
            log.info("[DocProcessClient] 开始批量采集接口调用: count={}", dtoList.size());

            Result<Void> result = indexFeignClient.collectBatch(dtoList);

            // Only isSuccess is checked, since the Void payload carries nothing.
            if (result != null && result.isSuccess()) {
                log.info("[DocProcessClient] 批量采集完成");
                return Optional.of(true);
            } else {
                log.warn("[DocProcessClient] 批量采集失败: result={}", result);
                // Three outcomes: true on success, false when the service answered with failure or
                // a null Result, and empty for an empty list or an exception, so callers can tell
                // a rejected batch from an unreached service.
                return Optional.of(false);
            }

        } catch (Exception e) {
            log.error("[DocProcessClient] 调用med-index批量采集接口异常: error={}", e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * 查询文档处理状态
     * <p>
     * 当前仅记录日志，不调用远程接口，始终返回空
     *
     * @param docId 文档ID
     * @return 空结果
     */
    public Optional<String> checkStatus(String docId) {
        // Null, empty and valid IDs all yield empty; only the log level differs.
        if (docId == null || docId.isEmpty()) {
            log.warn("[DocProcessClient] 文档ID为空，无法查询状态");
            return Optional.empty();
        }

        log.debug("[DocProcessClient] 查询文档处理状态: docId={}", docId);
        return Optional.empty();
    }
}
