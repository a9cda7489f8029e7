/*
 * Produces a template-filled OFD by sending a template file and XML data, both Base64-encoded, to
 * the process service under a fixed ability code. It also sends a label-to-value metadata map
 * gathered from three config domains. Template bytes come from the context, then a file path, then
 * the template record. XML comes from generated data or the uploaded source. The returned file may
 * then receive the template XML as an embedded attachment. If it does, the attachment's storage
 * details replace the service's. Every failure, thrown or returned, ends as OfdProcessResult.fail
 * and is never propagated.
 */
package com.weldanex.task.collect.processor;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.weldanex.api.client.AuthFeignClient;
import com.weldanex.api.client.ProcessFeignClient;
import com.weldanex.api.dto.ConfigVO;
import com.weldanex.api.dto.DocumentDTO;
import com.weldanex.common.result.Result;
import com.weldanex.task.builder.SourceDataDTOBuilder;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.enums.ProcessType;
import com.weldanex.task.ofdattach.StructuredDataAttachmentService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * OFD模板套打处理器
 * <p>
 * 通过med-process服务执行模板套打
 * 本处理器负责：
 * - 获取模板文件（从本地路径/上下文获取）
 * - 将文件转换为Base64
 * - 调用med-process服务进行模板套打
 * - 返回套打后的OFD文件URL
 * <p>
 * JSON格式示例：
 * <pre>
 * {
 *   "abilityCode": "TEMPLATE_TO_OFD",
 *   "params": {
 *     "templateFileBase64": "模板文件Base64",
 *     "xmlFileBase64": "XML数据Base64",
 *     "templateId": "123"
 *   }
 * }
 * </pre>
 *
 */
@Component
public class OfdTemplateProcessor implements OfdProcessor {

    private static final Logger log = LoggerFactory.getLogger(OfdTemplateProcessor.class);

    /**
     * The service selects its processing routine by this code. It travels as the top-level
     * abilityCode next to the params map.
     */
    private static final String ABILITY_CODE = "TEMPLATE_TO_OFD";

    /**
     * Constructor-injected, unlike the other collaborators, which are injected by field.
     */
    private final ProcessFeignClient processFeignClient;

    @Autowired
    protected AuthFeignClient authFeignClient;

    @Autowired
    public SourceDataDTOBuilder sourceDataDTOBuilder;

    @Autowired
    private StructuredDataAttachmentService attachmentService;

    @Autowired
    private ITemplateService templateService;

    /**
     * Root directory for template records that carry only a relative path. Example: with the
     * default and a record path "a/t.ofd", resolveTemplateBase64 reads "./data/templates/a/t.ofd".
     */
    @Value("${agent.youhong.template.path:./data/templates}")
    private String templateBasePath;

    @Override
    public ProcessType getProcessType() {
        return ProcessType.TEMPLATE;
    }

    @Override
    public OfdProcessResult process(CollectContext context) {
        log.info("[OFD模板套打] ====== 开始处理 ====== taskId={}, templateId={}, templatePath={}",
                context.getTaskId(), context.getTemplateId(), context.getTemplatePath());

        try {
            // 1. 读取模板文件并转Base64
            String templateBase64 = resolveTemplateBase64(context);
            // A null here covers an absent template, a missing file and a read error alike. The
            // service is never called in that case.
            if (templateBase64 == null) {
                return OfdProcessResult.fail("无法获取模板文件数据: templatePath=" + context.getTemplatePath());
            }

            // 2. 获取XML数据（直接从上下文中获取，转Base64）
            String xmlBase64 = resolveXmlBase64(context);
            if (xmlBase64 == null) {
                return OfdProcessResult.fail("无法获取XML数据: generatedXmlData为空");
            }

            // 3. 调用med-process服务
            Map<String, Object> request = new HashMap<>();
            request.put("abilityCode", ABILITY_CODE);
            Map<String, Object> params = new HashMap<>();
            params.put("templateFileBase64", templateBase64);
            params.put("xmlFileBase64", xmlBase64);
            // Stringified because templateId may be null. String.valueOf then yields the text
            // "null" rather than throwing.
            params.put("templateId", String.valueOf(context.getTemplateId()));
            request.put("params", params);

            //获取元数据
            DocumentDTO documentDTO=sourceDataDTOBuilder.build(context,null,null,null,null,null);
            //获取文档元数据配置信息，构造为标签，元数据值的key，value格式解析
            Map<String, String> metadataAll = new HashMap<>(); // 汇总全部元数据

            //标准元数据
            Result<List<ConfigVO>> metadataStandardResult = authFeignClient.getConfigListByDomain("metadata-standard");
            // A domain whose lookup reports failure is skipped silently, so the metas map may end
            // up partial or empty.
            if (metadataStandardResult.isSuccess()) {
                metadataStandardResult.getData().forEach(config -> {
                    String configValue = config.getConfigValue();
                    if (StringUtils.hasLength(configValue)){
                        JSONObject jsonObject = JSONUtil.parseObj(configValue);
                        // The key is the label field from the config's JSON value and the value is
                        // the DTO's metadata for the config key. A later domain overwrites an
                        // earlier one with the same label, so business-line entries win over
                        // business ones, and business entries win over standard ones.
                        metadataAll.put(jsonObject.getStr("label"),documentDTO.getMetaDataByKey(config.getConfigKey()));
                    }
                });
                log.info("[OFD转换] 加载标准元数据: count={}", metadataStandardResult.getData().size());
            }

            //业务元数据
            Result<List<ConfigVO>> metadataBusinessResult = authFeignClient.getConfigListByDomain("metadata-business");
            if (metadataBusinessResult.isSuccess()) {
                metadataBusinessResult.getData().forEach(config -> {
                    String configValue = config.getConfigValue();
                    if (StringUtils.hasLength(configValue)){
                        JSONObject jsonObject = JSONUtil.parseObj(configValue);
                        metadataAll.put(jsonObject.getStr("label"),documentDTO.getMetaDataByKey(config.getConfigKey()));
                    }
                });
                log.info("[OFD转换] 加载业务元数据: count={}", metadataBusinessResult.getData().size());
            }

            //业务线元数据
            Result<List<ConfigVO>> metadataLineResult = authFeignClient.getConfigListByDomain("metadata-"+context.getBusinessLineId());
            // The domain name is built from the business line id. For example, id 7 gives
            // "metadata-7", and a null id gives "metadata-null".
            if (metadataLineResult.isSuccess()) {
                metadataLineResult.getData().forEach(config -> {
                    String configValue = config.getConfigValue();
                    if (StringUtils.hasLength(configValue)){
                        JSONObject jsonObject = JSONUtil.parseObj(configValue);
                        metadataAll.put(jsonObject.getStr("label"),documentDTO.getMetaDataByKey(config.getConfigKey()));
                    }
                });
                log.info("[OFD转换] 加载业务线元数据: count={}", metadataLineResult.getData().size());
            }
            // params is already referenced by request, so adding metas now still reaches the
            // service call.
            params.put("metas",metadataAll);

            // 元数据统计
            log.info("[OFD转换] 元数据组装完成: totalMetadataCount={}", metadataAll.size());

            log.info("[OFD模板套打] 调用med-process: abilityCode={}, templateBase64Length={}, xmlBase64Length={}",
                    ABILITY_CODE, templateBase64.length(), xmlBase64.length());

            Result<Map<String, Object>> response = processFeignClient.executeProcess(request);

            // A null response, a failed status or a null payload all map to fail. The service
            // message is used when a response exists.
            if (response == null || !response.isSuccess() || response.getData() == null) {
                String errMsg = response != null ? response.getMsg() : "process服务调用失败，返回结果为空";
                log.error("[OFD模板套打] 调用process服务失败: {}", errMsg);
                return OfdProcessResult.fail("OFD模板套打失败: " + errMsg);
            }

            // 从响应中获取处理结果
            Map<String, Object> data = response.getData();
            String resultFileUrl = (String) data.get("resultFileUrl");
            String resultFileName = (String) data.get("outputFileName");
            // The size is read through Number, so any numeric type the payload decodes to is
            // accepted. For example, Integer 2048 becomes 2048L, and a missing size stays null.
            Long resultFileSize = data.get("fileSize") != null ? ((Number) data.get("fileSize")).longValue() : null;
            String storageType = (String) data.get("storageType");
            String sm4KeyHex = (String) data.get("sm4KeyHex");
            String sm3Hash = (String) data.get("sm3Hash");

            // OFD模板套打附加XML结构化文件
            byte[] xmlBytes = attachmentService.resolveTemplateXml(context);
            if (xmlBytes != null) {
                String attachName = attachmentService.buildAttachName(
                        context.getBusinessLineId(), context.getTemplateId(), "xml");
                StructuredDataAttachmentService.AttachResult attachResult =
                        attachmentService.attachStoredOfd(resultFileUrl, resultFileName, attachName, xmlBytes, "ofd");
                if (attachResult != null && attachResult.isApplied()) {
                    log.info("[OFD模板套打] 结构化附件已挂载: attachName={}, storagePath={}",
                            attachName, attachResult.getStoragePath());
                    // 挂载成功后使用挂载结果中的存储信息
                    resultFileUrl = attachResult.getStoragePath();
                    storageType = attachResult.getStorageType();
                    resultFileSize = attachResult.getFileSize();
                    sm4KeyHex = attachResult.getSm4KeyHex();
                    sm3Hash = attachResult.getSm3Hash();
                }
            }

            log.info("[OFD模板套打] ====== 处理完成 ====== resultFileUrl={}, fileName={}, fileSize={}, storageType={}",
                    resultFileUrl, resultFileName, resultFileSize, storageType);

            // totalPages is always null from this processor.
            OfdProcessResult ok = OfdProcessResult.ok(storageType, resultFileUrl, resultFileName, resultFileSize, null);
            // With either key or hash present, the seven-argument form carries them. With both
            // absent, the plain result is returned.
            if (sm4KeyHex != null || sm3Hash != null) {
                return OfdProcessResult.ok(storageType, resultFileUrl, resultFileName, resultFileSize, null, sm4KeyHex, sm3Hash);
            }
            return ok;
        } catch (Exception e) {
            log.error("[OFD模板套打] ====== 处理异常 ====== taskId={}, templateId={}",
                    context.getTaskId(), context.getTemplateId(), e);
            // Any exception, including a ClassCastException from the response casts above, is
            // reduced to its message inside a fail result.
            return OfdProcessResult.fail("OFD模板套打异常: " + e.getMessage());
        }
    }

    /**
     * 解析模板文件Base64
     * <p>
     * 优先从上下文中获取templateFileBase64，如果没有则根据templatePath读取文件，再没有则读取templateId对应的模板文件
     *
     * @param context 采集上下文
     * @return 模板文件Base64字符串
     */
    private String resolveTemplateBase64(CollectContext context) {
        // 1. 优先从上下文中获取
        if (context.getTemplateFileBase64() != null && !context.getTemplateFileBase64().isEmpty()) {
            // Context Base64 is returned unchanged and wins over any path or template id.
            log.info("[OFD模板套打] 使用上下文中的模板Base64数据: length={}", context.getTemplateFileBase64().length());
            return context.getTemplateFileBase64();
        }

        // 2. 根据templatePath读取文件
        if (context.getTemplatePath() != null && !context.getTemplatePath().isEmpty()) {
            String base64 = readFileAsBase64(context.getTemplatePath());
            if (base64 != null) {
                log.info("[OFD模板套打] 模板文件已读取并转Base64: path={}", context.getTemplatePath());
            }
            // Once a path is given, its result is returned even when null. The template-id
            // fallback is then not tried.
            return base64;
        }

        // 3. 仅给出模板ID时（手动上传/目录监控），读取模板记录的文件
        TemplateEntity template = context.getTemplateId() != null ? templateService.getById(context.getTemplateId()) : null;
        if (template != null && template.getPath() != null) {
            // The record path is joined to the base directory with "/". A record without a path
            // falls through to the error below.
            return readFileAsBase64(templateBasePath + "/" + template.getPath());
        }

        log.error("[OFD模板套打] 无可用模板文件数据: templatePath=null, templateFileBase64=null");
        return null;
    }

    /**
     * 解析XML数据Base64
     * <p>
     * 直接从上下文中获取generatedXmlData，转换为Base64；没有时使用上传的XML源文件（sourceFileBase64）
     *
     * @param context 采集上下文
     * @return XML数据Base64字符串
     */
    private String resolveXmlBase64(CollectContext context) {
        // 直接使用generatedXmlData
        if (context.getGeneratedXmlData() != null && !context.getGeneratedXmlData().isEmpty()) {
            // Encodes the generated XML as UTF-8 before Base64, so the service receives the exact
            // characters the context holds.
            String xmlDataBase64 = Base64.getEncoder().encodeToString(
                    context.getGeneratedXmlData().getBytes(StandardCharsets.UTF_8));
            log.info("[OFD模板套打] XML数据已转Base64: xmlDataLength={}, base64Length={}",
                    context.getGeneratedXmlData().length(), xmlDataBase64.length());
            return xmlDataBase64;
        }
        // 手动上传/目录监控：上传的XML文件即数据
        if (context.hasSourceFileBase64()) {
            // The uploaded source is returned unchanged as already-encoded Base64 and is used only
            // when no generated XML exists.
            return context.getSourceFileBase64();
        }

        log.error("[OFD模板套打] generatedXmlData为空，无法生成XML Base64数据");
        return null;
    }

    /**
     * 读取文件并转换为Base64
     *
     * @param filePath 文件路径
     * @return Base64字符串
     */
    private String readFileAsBase64(String filePath) {
        try {
            Path path = Paths.get(filePath);
            // A missing file is logged and reported as null rather than thrown, and the caller
            // turns that null into a fail result.
            if (!Files.exists(path)) {
                log.error("[OFD模板套打] 文件不存在: path={}", filePath);
                return null;
            }
            // Reads the whole file into memory, so the Base64 string is about four thirds of the
            // file size.
            byte[] fileBytes = Files.readAllBytes(path);
            String base64 = Base64.getEncoder().encodeToString(fileBytes);
            log.info("[OFD模板套打] 文件读取成功: path={}, fileSize={}bytes, base64Length={}",
                    filePath, fileBytes.length, base64.length());
            return base64;
        } catch (Exception e) {
            // Read failures are caught here as well, so the method returns either the encoded
            // content or null.
            log.error("[OFD模板套打] 读取文件失败: path={}", filePath, e);
            return null;
        }
    }

    public OfdTemplateProcessor(final ProcessFeignClient processFeignClient) {
        this.processFeignClient = processFeignClient;
    }

}
