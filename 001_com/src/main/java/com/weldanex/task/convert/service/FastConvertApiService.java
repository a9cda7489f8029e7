package com.weldanex.task.convert.service;

import com.weldanex.task.convert.dto.api.FastConvertRequest;
import com.weldanex.task.convert.dto.api.FastConvertResponse;
import com.weldanex.task.convert.dto.api.OfdGenerateRequest;
import com.weldanex.task.convert.dto.api.OfdGenerateResponse;
import com.weldanex.task.convert.dto.api.TemplateExampleResponse;
import com.weldanex.task.convert.entity.TaskEntity;

import java.util.Map;

/**
 * ZL3 数据服务 API 服务接口
 * <p>
 * 提供 ZL3 数据查询、OFD 文档生成等功能
 * </p>
 */
public interface FastConvertApiService {

    /**
     * 根据模版Code生成 ZL3 数据
     *
     * @param request 生成请求
     * @return 生成结果
     */
    FastConvertResponse generateByTemplate(FastConvertRequest request);

    /**
     * 生成 OFD 文档
     * <p>
     * 返回任务ID，调用方可通过任务ID查询文件或下载
     * </p>
     *
     * @param request OFD 生成请求
     * @return OFD 生成结果
     */
    OfdGenerateResponse generateOfd(OfdGenerateRequest request);

    /**
     * 直接生成并返回 OFD 文档
     * <p>
     * 模式2：直接返回文档，不需要生成 ZL3 文档
     * 适用于：调用方预先获取ZL3数据后，直接生成OFD文档
     * </p>
     *
     * @param request OFD 生成请求（包含 zl3Data 和 templateId）
     * @return OFD 生成结果（包含文件下载信息）
     */
    OfdGenerateResponse generateOfdDirect(OfdGenerateRequest request);

    /**
     * 文件上传直接生成并返回 OFD 文档
     * <p>
     * 模式3：文件上传，直接生成并返回OFD文档
     * 适用于：需要将ZL3数据作为文件上传的场景
     * 在当前线程直接处理，返回包含下载URL的结果
     * </p>
     *
     * @param request OFD 生成请求（包含 zl3Data、zl3FileUrl 和 templateId）
     * @return OFD 生成结果（包含文件下载信息）
     */
    OfdGenerateResponse generateOfdByFileUpload(OfdGenerateRequest request);

    /**
     * 提交 OFD 生成任务
     * <p>
     * 任务提交后立即返回，由调度器异步处理
     * </p>
     *
     * @param request OFD 生成请求
     * @param taskName 任务名称
     * @param operator 操作人
     * @return 任务实体（包含任务ID）
     */
    TaskEntity submitGenerateTask(OfdGenerateRequest request, String taskName, String operator);

    /**
     * 创建 OFD 生成任务（带自定义任务名称）
     *
     * @param request OFD 生成请求
     * @param taskName 任务名称（由外部传入）
     * @param operator 操作人
     * @return 任务实体（包含任务ID）
     */
    TaskEntity createGenerateTask(OfdGenerateRequest request, String taskName, String operator);

    /**
     * 获取模版的 ZL3 数据格式结构
     *
     * @param templateId 模版ID
     * @return 数据结构定义
     */
    String getTemplateDataSchema(Long templateId);

    /**
     * 获取模版调用示例
     *
     * @param templateId 模版ID
     * @return 调用示例代码
     */
    String getApiCallExample(Long templateId);

    /**
     * 获取模板调用示例的请求结构JSON
     * <p>
     * 返回一个可直接使用的JSON请求结构，包含所有必需参数和默认值示例
     * </p>
     *
     * @param templateId 模版ID
     * @return 模板调用示例（包含请求结构JSON）
     */
    TemplateExampleResponse getTemplateExample(Long templateId);

    /**
     * 获取生成请求的示例JSON
     * <p>
     * 用于生成可视化的操作面板，展示所有必需参数和默认值
     * </p>
     *
     * @param templateId 模版ID
     * @return 生成请求示例（包含所有必需的 key）
     */
    Map<String, Object> getGenerateRequestExample(Long templateId);
}
