/*
 * Completes the HTML input settings for HTML collection. A process type other than HTML is only
 * logged, and the method continues. When htmlType is unset, it is inferred from what the context
 * carries, and a summary of the inputs is logged.
 */
package com.weldanex.task.collect.strategy;

import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.enums.CollectMode;
import com.weldanex.task.enums.ProcessType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * HTML采集策略实现
 * 作为 AbstractCollectStrategy 模板方法的具体策略接入。
 */
@Component
public class HtmlCollectStrategy extends AbstractCollectStrategy {

    private static final Logger log = LoggerFactory.getLogger(HtmlCollectStrategy.class);

    @Override
    public CollectMode getCollectMode() {
        return CollectMode.HTML;
    }

    @Override
    protected void prepareData(CollectContext context) {
        // 处理类型非HTML时仅记录警告
        if (context.getProcessType() != ProcessType.HTML) {
            log.warn("[HTML采集] 处理类型非HTML，策略不匹配: taskId={}, processType={}",
                    context.getTaskId(), context.getProcessType());
        }

        // 未指定HTML输入方式时兜底推理
        if (context.getHtmlType() == null) {
            context.setHtmlType(inferHtmlType(context));
            log.info("[HTML采集] 兜底推理HTML输入方式: taskId={}, htmlType={}",
                    context.getTaskId(), context.getHtmlType());
        }

        log.info("[HTML采集] 准备数据完成: taskId={}, htmlType={}, hasUri={}, hasBase64={}",
                context.getTaskId(),
                context.getHtmlType(),
                StringUtils.hasText(context.getHtmlUri()),
                context.hasSourceFileBase64());
    }

    /**
     * 兜底推理HTML输入方式
     */
    private String inferHtmlType(CollectContext context) {
        // Precedence is base64 content, then htmlUri, then file path. With none of these the
        // result is still "file", so htmlType is never left null.
        if (context.hasSourceFileBase64()) {
            return "file";
        }
        if (StringUtils.hasText(context.getHtmlUri())) {
            String uri = context.getHtmlUri();
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                return "url";
            }
            return "string";
        }
        if (context.hasSourceFilePath()) {
            return "file";
        }
        return "file";
    }
}
