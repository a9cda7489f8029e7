/*
 * Checks and completes the context for manually uploaded files. It requires a non-empty source
 * file name and derives the source format from it when none is given. It requires non-empty
 * business data and, in template mode, at least one template source. Any failure throws
 * IllegalArgumentException. Unlike directory mode, no data is loaded and no defaults are filled.
 */
package com.weldanex.task.collect.strategy;

import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.enums.CollectMode;
import com.weldanex.task.util.FileTypeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 手动上传采集策略实现
 * <p>
 * 处理通过手动上传接口传入的原始文件
 *
 * @Description 手动上传采集策略实现
 */
@Component
public class ManualUploadStrategy extends AbstractCollectStrategy {

    private static final Logger log = LoggerFactory.getLogger(ManualUploadStrategy.class);

    @Override
    public CollectMode getCollectMode() {
        return CollectMode.MANUAL_UPLOAD;
    }

    @Override
    protected void prepareData(CollectContext context) {
        // The process type is dereferenced for logging, so the context must already carry one
        // before this method runs.
        log.info("[手动上传] 准备数据: taskId={}, processType={}",
                context.getTaskId(), context.getProcessType().getCode());

        if (context.getSourceFileName() == null || context.getSourceFileName().isEmpty()) {
            throw new IllegalArgumentException("源文件名不能为空");
        }

        // 根据扩展名推断规范化格式
        if (context.getSourceFormat() == null) {
            // Only fills a missing format; an explicit format from the request is kept even if it
            // disagrees with the file extension.
            context.setSourceFormat(FileTypeUtil.resolveFormat(context.getSourceFileName()));
        }

        // 手动上传必须传业务数据 JSON
        if (context.getBusinessData() == null || context.getBusinessData().isEmpty()) {
            // An empty map is rejected like null; no system-field defaults are supplied in this
            // mode.
            throw new IllegalArgumentException("业务数据JSON不能为空，请确保上传时提供了完整的业务数据参数");
        }

        // 模板模式校验：需提供模板ID、模板文件Base64或模板路径之一
        if (context.isTemplateMode()) {
            // Any one of the three sources is enough: an id, base64 template content, or a path.
            boolean hasTemplateInfo = context.getTemplateId() != null
                    || context.hasTemplateFileBase64()
                    || context.getTemplatePath() != null;
            
            if (!hasTemplateInfo) {
                throw new IllegalArgumentException("模板模式下必须提供模板ID、模板文件或模板路径才能生成OFD");
            }
        }
    }

}
