/*
 * Turns the HTML input held in a collect context into an OFD conversion result by calling the
 * remote process-execution client. process builds the parameter map through buildHtmlParams, which
 * falls back to inferHtmlType only when no HTML type is set. It then wraps that map with the
 * ability code, sends it, and maps fields of the response data into an OfdProcessResult. An
 * unsuccessful response, a null response or data, or any exception becomes a fail result instead
 * of being thrown. The only state is the injected client, so calls do not affect one another.
 */
package com.weldanex.task.collect.processor;

import com.weldanex.api.client.ProcessFeignClient;
import com.weldanex.common.result.Result;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.enums.ProcessType;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * HTML转OFD命令执行器。
 * <p>
 * 通过ProcessFeignClient调用med-process的internal/process/execute接口，
 * 将HTML源文件（文件/URL/字符串）转换为OFD文件。
 * <p>
 * 支持三种输入方式：
 * <ul>
 *   <li>file — 通过sourceFileBase64传入Base64编码的HTML文件</li>
 *   <li>url  — 通过uri传入HTML网址</li>
 *   <li>string — 通过htmlStr传入HTML字符串</li>
 * </ul>
 *
 * @see OfdProcessor
 * @see ProcessFeignClient
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class HtmlOfdProcessor implements OfdProcessor {

    /**
     * 能力编码常量
     */
    private static final String ABILITY_CODE_HTML_TO_OFD = "HTML_TO_OFD";

    /**
     * HTML类型常量
     */
    private static final String HTML_TYPE_URL = "url";
    /**
     * These values are matched case-sensitively by the switch in buildHtmlParams, so a type such
     * as "URL" falls to the default file branch.
     */
    private static final String HTML_TYPE_STRING = "string";
    private static final String HTML_TYPE_FILE = "file";

    /**
     * med-process Feign客户端
     */
    private final ProcessFeignClient processFeignClient;

    /**
     * Ties this processor to ProcessType.HTML.
     */
    @Override
    public ProcessType getProcessType() {
        return ProcessType.HTML;
    }

    @Override
    public OfdProcessResult process(CollectContext context) {
        log.info("[Html转OFD] 开始处理: htmlType={}, hasUri={}, hasBase64={}, width={}, height={}, taskId={}, businessLineId={}",
                context.getHtmlType(), StringUtils.hasText(context.getHtmlUri()),
                context.hasSourceFileBase64(), context.getHtmlWidth(), context.getHtmlHeight(),
                context.getTaskId(), context.getBusinessLineId());

        // Reading and casting the response fields also happens inside this try, so a field of an
        // unexpected type ends as a fail result through the catch.
        try {
            // 1. 组装执行参数
            Map<String, Object> params = buildHtmlParams(context);

            // 2. 调用med-process统一执行接口
            Map<String, Object> request = new HashMap<>();
            // The request carries the ability code at top level, with the input-specific values
            // nested under "params".
            request.put("abilityCode", ABILITY_CODE_HTML_TO_OFD);
            request.put("params", params);

            log.info("[HTML转OFD] 调用 med-process 服务: endpoint=POST /internal/process/execute, abilityCode={}, htmlType={}, base64Length={}",
                    ABILITY_CODE_HTML_TO_OFD, context.getHtmlType(),
                    context.getSourceFileBase64() != null ? context.getSourceFileBase64().length() : 0);

            @SuppressWarnings("unchecked")
            Result<Map<String, Object>> response = processFeignClient.executeProcess(request);

            // 3. 解析响应
            if (response == null || !response.isSuccess() || response.getData() == null) {
                // A response that exists but failed or has no data reports its own msg; if that
                // msg is null the text becomes "HTML转OFD失败: null".
                String errMsg = response != null ? response.getMsg() : "med-process 服务返回结果为空";
                log.error("[HTML转OFD] 调用 med-process 服务失败: taskId={}, error={}", context.getTaskId(), errMsg);
                return OfdProcessResult.fail("HTML转OFD失败: " + errMsg);
            }

            Map<String, Object> data = response.getData();

            // 4. 解析转换结果
            String resultFileUrl = (String) data.get("resultFileUrl");
            // When outputFileName is missing or blank the resultDocId is used as the name, and
            // either may still be null.
            String fileName = (String) data.get("outputFileName");
            if (!StringUtils.hasText(fileName)) {
                fileName = (String) data.get("resultDocId");
            }
            // Any Number is accepted, so an Integer 2048 becomes 2048L; a missing fileSize stays
            // null.
            Long resultFileSize = data.get("fileSize") != null
                    ? ((Number) data.get("fileSize")).longValue() : null;
            // storageType goes first into ok, and the page count is passed as null because the
            // response is not read for one.
            String storageType = (String) data.get("storageType");

            // 5. 构建处理结果
            OfdProcessResult result = OfdProcessResult.ok(storageType, resultFileUrl, fileName, resultFileSize, null);

            log.info("[HTML转OFD] 转换完成: taskId={}, resultFileUrl={}, fileName={}, fileSize={}, storageType={}",
                    context.getTaskId(), resultFileUrl, fileName, resultFileSize, storageType);

            return result;

        } catch (Exception e) {
            log.error("[HTML转OFD] 转换异常: htmlType={}, taskId={}",
                    context.getHtmlType(), context.getTaskId(), e);
            // The message comes from the exception alone and can read "null" when the exception
            // has no message.
            return OfdProcessResult.fail("HTML转OFD异常: " + e.getMessage());
        }
    }

    /**
     * 组装HTML转OFD的执行参数
     * <p>
     * 根据htmlType区分三种输入方式：
     * <ul>
     *   <li>file — 将sourceFileBase64和sourceFileName放入params</li>
     *   <li>url  — 将htmlUri作为uri参数放入params</li>
     *   <li>string — 将htmlUri作为htmlStr参数放入params</li>
     * </ul>
     *
     * @param context 采集上下文
     * @return 执行参数
     */
    private Map<String, Object> buildHtmlParams(CollectContext context) {
        Map<String, Object> params = new HashMap<>();

        String htmlType = context.getHtmlType();
        // Only a null type triggers inference; an empty string is not inferred and reaches the
        // default file branch.
        if (htmlType == null) {
            // 默认根据已提供的字段判断输入方式
            htmlType = inferHtmlType(context);
        }

        // htmlType is never null here, since inferHtmlType always returns one of the three
        // constants.
        switch (htmlType) {
            case HTML_TYPE_URL:
                params.put("uri", context.getHtmlUri());
                log.info("[HTML转OFD] 参数组装: input=uri, uri={}", context.getHtmlUri());
                break;
            case HTML_TYPE_STRING:
                // In string mode the HTML text itself is read from the htmlUri field and sent as
                // htmlStr.
                params.put("htmlStr", context.getHtmlUri());
                log.info("[HTML转OFD] 参数组装: input=htmlStr, length={}",
                        context.getHtmlUri() != null ? context.getHtmlUri().length() : 0);
                break;
            case HTML_TYPE_FILE:
            default:
                // 以Base64传入HTML文件，未指定文件名时默认为index.html
                params.put("sourceFileBase64", context.getSourceFileBase64());
                // A blank or missing name is sent as "index.html"; for example, a name of "  "
                // becomes "index.html".
                params.put("sourceFileName", StringUtils.hasText(context.getSourceFileName())
                        ? context.getSourceFileName() : "index.html");
                log.info("[HTML转OFD] 参数组装: input=file, sourceFileName={}, base64Length={}",
                        params.get("sourceFileName"), context.getSourceFileBase64() != null ? context.getSourceFileBase64().length() : 0);
                break;
        }

        // 可选：指定OFD页面尺寸
        if (context.getHtmlWidth() != null && context.getHtmlHeight() != null) {
            // Width and height are sent only as a pair; if just one of them is set, neither is
            // sent.
            params.put("width", context.getHtmlWidth());
            params.put("height", context.getHtmlHeight());
            log.info("[HTML转OFD] 指定页面尺寸: width={}, height={}",
                    context.getHtmlWidth(), context.getHtmlHeight());
        }

        return params;
    }

    /**
     * 根据上下文中提供的字段推断HTML输入方式
     *
     * @param context 采集上下文
     * @return 推断的输入方式：file / url / string
     */
    private String inferHtmlType(CollectContext context) {
        // Base64 content takes precedence over htmlUri, so a context with both is treated as a
        // file upload.
        if (context.hasSourceFileBase64()) {
            return HTML_TYPE_FILE;
        }
        if (StringUtils.hasText(context.getHtmlUri())) {
            // 如果 htmlUri 看起来像网址，则为 url，否则为 string
            String uri = context.getHtmlUri();
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                return HTML_TYPE_URL;
            }
            return HTML_TYPE_STRING;
        }
        // This branch and the final return both give file, so without Base64 or htmlUri the file
        // branch runs and may send a null sourceFileBase64.
        if (context.hasSourceFilePath()) {
            return HTML_TYPE_FILE;
        }
        return HTML_TYPE_FILE;
    }
}
