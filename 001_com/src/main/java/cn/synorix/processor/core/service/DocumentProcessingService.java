package cn.synorix.processor.core.service;

import cn.synorix.processor.core.model.Document;
import cn.synorix.processor.core.model.ProcessOptions;
import cn.synorix.processor.core.model.ProcessResult;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 文档处理服务接口
 *
 * <p>本接口定义了文档处理的统一入口，支持单个文档处理和批量处理。
 *
 * @see cn.synorix.processor.core.model.Document
 * @see cn.synorix.processor.core.model.ProcessResult
 */
public interface DocumentProcessingService {

    /**
     * 处理单个文档
     *
     * @param document 待处理的文档对象
     * @param options 处理选项
     * @return 处理结果
     */
    ProcessResult process(Document document, ProcessOptions options);

    /**
     * 批量处理文档
     *
     * <p>默认顺序执行，所有文档使用同一份处理选项。
     *
     * @param documents 待处理的文档列表
     * @param options 处理选项
     * @return 处理结果列表，顺序与输入文档列表一致
     */
    default List<ProcessResult> batchProcess(List<Document> documents, ProcessOptions options) {
        // Runs one document at a time, in list order, all sharing the same options instance. An
        // empty list gives an empty result, and a null list throws. An exception from any process
        // call aborts the whole batch, and earlier results are lost.
        return documents.stream()
                .map(doc -> process(doc, options))
                .collect(Collectors.toList());
    }
}
