/*
 * Fills a template's data XML with request values according to a binding tree, sends the template
 * OFD and the filled XML to the remote process service, and returns the file it produces,
 * preferring the stored copy that carries the XML as an attachment when that step is applied.
 * print validates the inputs, resolves the binding JSON and loads dataset field defaults.
 * handleTemplateMapping then walks each page's child elements and sends them to
 * processColumnElement or processFieldElement. Both of those share isBlankValue, the defaults
 * fallback and formatValue. Errors either return a fail result directly or are thrown and
 * converted to one in print's catch.
 */
package com.weldanex.task.print.engine;

import cn.hutool.core.util.StrUtil;

import com.weldanex.api.client.ProcessFeignClient;
import com.weldanex.common.result.Result;
import com.weldanex.task.convert.entity.DataFieldEntity;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.model.TemplateTreeConverter;
import com.weldanex.task.convert.model.TemplateTreeNode;
import com.weldanex.task.convert.service.DataFieldService;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.convert.types.TemplateTagTypes;
import com.weldanex.task.convert.util.BusinessLineBindUtil;
import com.weldanex.task.ofdattach.StructuredDataAttachmentService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

/**
 * FastConver套打引擎
 *
 * <p>套打逻辑：
 * <ol>
 *   <li>读取模板的数据XML结构</li>
 *   <li>将请求数据按照 bindResultData 中的字段绑定关系填入XML结构</li>
 *   <li>将原始模板OFD文件与填充后的XML数据通过 Feign 调用 med-process 的
 *       {@code TEMPLATE_TO_OFD} 处理能力生成新的 OFD</li>
 *   <li>返回生成后的 OFD 结果</li>
 * </ol>
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class FastConverPrintEngine implements OfdPrintEngine {

    /** med-process 中的处理能力编码 */
    private static final String ABILITY_CODE = "TEMPLATE_TO_OFD";

    /**
     * Base directory for template OFD files; print joins the template's relative path under it and
     * normalizes the result, and it falls back to ./data/templates when the property is unset.
     */
    @Value("${agent.youhong.template.path:./data/templates}")
    private String templateBasePath;

    private final ProcessFeignClient processFeignClient;

    private final DataFieldService dataFieldService;

    private final IBusinessLineService businessLineService;

    private final StructuredDataAttachmentService attachmentService;

    @Override
    public Integer engineType() {
        return TemplateEntity.ENGINE_TYPE_FASTCONVER;
    }

    @Override
    public String engineName() {
        return "FastConver";
    }

    @Override
    public OfdPrintResult print(TemplateEntity template, Long busLineId,
                                Map<String, Object> data, String fileName, boolean returnBase64) {
        // Exceptions from here on are caught below and turned into a fail result instead of
        // propagating, including XML parse errors rethrown by handleTemplateMapping, I/O errors
        // reading the template file and failures of the Feign call.
        try {
            // 1. 校验模板
            if (template == null) {
                return OfdPrintResult.fail(engineType(), engineName(), "模板不存在");
            }

            // The binding JSON combines the business-line binding for this template with the
            // template's own bindResultData through BusinessLineBindUtil; the blank check below
            // applies to whatever that combination returns.
            String bindResultData = resolveBindJson(busLineId, template);
            String templateDataXml = template.getTemplateDataXml();
            String templateFilePath = template.getPath();

            // 2. 校验模板配置完整性
            if (StrUtil.isBlank(bindResultData)) {
                return OfdPrintResult.fail(engineType(), engineName(),
                        "模板绑定结果数据为空，请先完成模板数据绑定配置: templateId=" + template.getId());
            }
            if (StrUtil.isBlank(templateDataXml)) {
                return OfdPrintResult.fail(engineType(), engineName(),
                        "模板数据XML为空，请检查模板是否正确上传: templateId=" + template.getId());
            }
            if (StrUtil.isBlank(templateFilePath)) {
                return OfdPrintResult.fail(engineType(), engineName(),
                        "模板文件路径为空: templateId=" + template.getId());
            }

            // 3. 校验请求数据
            if (data == null || data.isEmpty()) {
                return OfdPrintResult.fail(engineType(), engineName(),
                        "请求数据不能为空");
            }

            // 4. 解析模板绑定树
            TemplateTreeNode domTreeNode = TemplateTreeConverter.parse(bindResultData);
            // A null tree is reported as a configuration error here; otherwise processElement
            // would fail calling findNodeByName on it.
            if (domTreeNode == null) {
                return OfdPrintResult.fail(engineType(), engineName(),
                        "模板绑定结果数据解析失败: templateId=" + template.getId());
            }

            // 5. 将请求数据按 bindResultData 填入模板数据XML结构
            Map<String, String> fieldDefaults = buildFieldDefaults(template);
            // Defaults are used only when a request value is null or a blank string, so a supplied
            // 0 or false is kept as given.
            String xmlData = handleTemplateMapping(templateDataXml, data, domTreeNode, fieldDefaults);
            log.debug("[FastConver套打] 生成XML: templateId={}, xmlLength={}",
                    template.getId(), xmlData.length());

            // 6. 读取模板OFD文件的字节
            Path fullTemplatePath = Paths.get(templateBasePath, templateFilePath).normalize();
            // With base ./data/templates and template path a/b.ofd, normalize gives
            // data/templates/a/b.ofd. A missing file throws and ends as a fail result.
            byte[] templateBytes = Files.readAllBytes(fullTemplatePath);
            byte[] xmlBytes = xmlData.getBytes(StandardCharsets.UTF_8);

            log.info("[FastConver套打] 模板文件读取成功: path={}, size={}bytes", fullTemplatePath, templateBytes.length);

            // 7. 构建 med-process 调用参数
            Map<String, Object> params = new HashMap<>();
            // Both files are sent as Base64 strings inside params, with the XML encoded as UTF-8
            // bytes, and the whole template file is held in memory.
            params.put("templateFileBase64", Base64.getEncoder().encodeToString(templateBytes));
            params.put("xmlFileBase64", Base64.getEncoder().encodeToString(xmlBytes));
            params.put("templateId", String.valueOf(template.getId()));

            Map<String, Object> request = new HashMap<>();
            request.put("abilityCode", ABILITY_CODE);
            request.put("params", params);

            log.info("[FastConver套打] 调用med-process: abilityCode={}, templateId={}", ABILITY_CODE, template.getId());

            // 8. 调用 med-process 服务执行 TEMPLATE_TO_OFD
            Result<Map<String, Object>> response = processFeignClient.executeProcess(request);

            // A null response, a non-success flag or missing data all count as failure, and only a
            // non-null response supplies its own message.
            if (response == null || !response.isSuccess() || response.getData() == null) {
                String errMsg = response != null ? response.getMsg() : "process服务调用失败，返回结果为空";
                log.error("[FastConver套打] 调用process服务失败: {}", errMsg);
                return OfdPrintResult.fail(engineType(), engineName(), "OFD模板套打失败: " + errMsg);
            }

            // 9. 解析套打结果
            Map<String, Object> resultData = response.getData();
            String resultFileUrl = (String) resultData.get("resultFileUrl");
            String outputFileName = (String) resultData.get("outputFileName");
            // fileSize is read as any Number, so either an Integer or a Long decoded from the
            // response works, and an absent value stays null. The other entries are cast to String
            // and would throw if the service returned another type.
            Long resultFileSize = resultData.get("fileSize") != null ? ((Number) resultData.get("fileSize")).longValue() : null;
            String storageType = (String) resultData.get("storageType");

            // The name is taken in this order: the caller's fileName with its extension forced to
            // .ofd, then the service's outputFileName, then print_ plus the current epoch
            // milliseconds. For example, report.pdf becomes report.ofd.
            String resultFileName = StrUtil.isNotBlank(fileName)
                    ? normalizeFileName(fileName, "ofd")
                    : StrUtil.isNotBlank(outputFileName) ? outputFileName : "print_" + System.currentTimeMillis() + ".ofd";

            log.info("[FastConver套打] 套打完成: templateId={}, resultFileUrl={}, fileName={}, fileSize={}",
                    template.getId(), resultFileUrl, resultFileName, resultFileSize);

            // 10. 挂载结构化数据附件
            byte[] attachBytes = xmlData.getBytes(StandardCharsets.UTF_8);
            // The same filled XML is embedded as a structured-data attachment into the stored OFD.
            // The attachment name is built from the business line, the template id and the xml
            // extension.
            String attachName = attachmentService.buildAttachName(busLineId, template.getId(), "xml");
            StructuredDataAttachmentService.AttachResult attachResult = attachmentService.attachStoredOfd(
                    resultFileUrl, resultFileName, attachName, attachBytes, "ofd");

            // When the attachment was applied, the result points at the file attachStoredOfd
            // reports, with its size, SM4 key and SM3 hash. Otherwise the service output is
            // returned as is, without key or hash.
            if (attachResult != null && attachResult.isApplied()) {
                log.info("[FastConver套打] 结构化附件已挂载: templateId={}, attachName={}, storagePath={}",
                        template.getId(), attachName, attachResult.getStoragePath());
                return OfdPrintResult.ok(engineType(), engineName(), null, null,
                        attachResult.getStoragePath(), attachResult.getStorageType(),
                        resultFileName, attachResult.getFileSize(), "ofd",
                        attachResult.getSm4KeyHex(), attachResult.getSm3Hash());
            }

            return OfdPrintResult.ok(engineType(), engineName(), null, null,
                    resultFileUrl, storageType, resultFileName, resultFileSize, "ofd", null, null);

        } catch (Exception e) {
            log.error("[FastConver套打] 套打异常: templateId={}", template != null ? template.getId() : null, e);
            return OfdPrintResult.fail(engineType(), engineName(), "OFD模板套打异常: " + e.getMessage());
        }
    }

    /**
     * Supplies the binding JSON that print parses into the template tree. The business-line lookup
     * uses both busLineId and the template id, and the template's stored bindResultData is passed
     * as the alternative.
     */
    private String resolveBindJson(Long busLineId, TemplateEntity template) {
        String bindJson = businessLineService.resolveTemplateBindTreeJson(busLineId, template.getId());
        return BusinessLineBindUtil.effectiveBindJson(bindJson, template.getBindResultData());
    }

    private String normalizeFileName(String fileName, String ext) {
        // Only the text after the last dot is replaced: a.b.c becomes a.b.ofd, and a name without
        // a dot just gets .ofd appended.
        String base = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        return base + "." + ext;
    }

    // ==================== 以下为模板数据绑定逻辑 ====================

    private String handleTemplateMapping(String originTemplateXml, Map<String, Object> mapData,
                                         TemplateTreeNode templateTree, Map<String, String> fieldDefaults) {
        try {
            // Only the children of each page element (two levels below the root) are matched
            // against the binding tree; deeper elements are not looked up. A parse failure is
            // rethrown unchecked so that print's catch reports it.
            Document document = DocumentHelper.parseText(originTemplateXml);
            Element rootElement = document.getRootElement();
            List<Element> pageElements = rootElement.elements();

            for (Element pageElement : pageElements) {
                processPageElement(pageElement, mapData, templateTree, fieldDefaults);
            }
            // The serialized document is what print both sends to the process service and attaches
            // to the output.
            return document.asXML();
        } catch (DocumentException e) {
            log.error("[FastConver套打] 解析模板XML异常", e);
            throw new RuntimeException("解析模板XML异常: " + e.getMessage(), e);
        }
    }

    private void processPageElement(Element pageElement, Map<String, Object> mapData,
                                    TemplateTreeNode templateTree, Map<String, String> fieldDefaults) {
        List<Element> elements = pageElement.elements();
        for (Element element : elements) {
            processElement(element, mapData, templateTree, fieldDefaults);
        }
    }

    private void processElement(Element element, Map<String, Object> mapData,
                                TemplateTreeNode templateTree, Map<String, String> fieldDefaults) {
        String nodeName = element.getName();
        // The lookup is by element tag name, and an element with no matching tree node keeps its
        // template content unchanged.
        TemplateTreeNode treeNode = templateTree.findNodeByName(nodeName);

        if (Objects.isNull(treeNode)) {
            return;
        }

        String type = treeNode.getType();
        // ARRAY nodes are rebuilt as repeating rows; any other type is treated as a single field.
        if ("ARRAY".equals(type)) {
            processColumnElement(element, mapData, treeNode, fieldDefaults);
        } else {
            processFieldElement(element, mapData, treeNode, fieldDefaults);
        }
    }

    private void processColumnElement(Element element, Map<String, Object> mapData,
                                      TemplateTreeNode treeNode, Map<String, String> fieldDefaults) {
        final List<Element> childrenList = element.elements();
        // Existing children are removed before any of the checks below, so an early return leaves
        // the element without children.
        childrenList.forEach(element::remove);

        String subTableName = treeNode.getName();
        List<TemplateTreeNode> itemsChildren = treeNode.getChildren();

        if (itemsChildren == null || itemsChildren.isEmpty()) {
            log.warn("[FastConver套打] 子表 {} 没有定义列项", subTableName);
            return;
        }

        // Only the first child of the array node is used, as the items node whose children define
        // the columns in output order.
        TemplateTreeNode itemsNode = itemsChildren.get(0);
        List<TemplateTreeNode> columnItems = itemsNode.getChildren();

        if (columnItems == null || columnItems.isEmpty()) {
            log.warn("[FastConver套打] 子表 {} 的items节点下没有列定义", subTableName);
            return;
        }

        Object subTableData = mapData.get(subTableName);
        if (Objects.isNull(subTableData)) {
            log.debug("[FastConver套打] 数据中未找到子表数据: {}", subTableName);
            return;
        }

        // Data of another type is skipped with a warning. A list element that is null or not a Map
        // fails when the row is read, and print's catch turns that into a fail result.
        if (!(subTableData instanceof List<?>)) {
            log.warn("[FastConver套打] 子表 {} 的数据不是List类型", subTableName);
            return;
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> subTableList = (List<Map<String, Object>>) subTableData;

        for (Map<String, Object> rowData : subTableList) {
            // Each row becomes one Items element whose children follow columnItems order. For
            // example, two rows and three columns give two Items with three children each, and a
            // column missing from a row gets its default or else a single space.
            Element itemElement = element.addElement("Items");
            for (TemplateTreeNode columnItem : columnItems) {
                String tableField = columnItem.getTableField();
                String columnType = columnItem.getFormatType();
                String tagName = columnItem.getName();

                Element columnElement = itemElement.addElement(tagName);
                Object value = rowData.get(tableField);
                if (isBlankValue(value)) {
                    value = fieldDefaults.get(tableField);
                }
                columnElement.setText(formatValue(columnType, value));
            }
        }
    }

    private void processFieldElement(Element element, Map<String, Object> mapData,
                                     TemplateTreeNode treeNode, Map<String, String> fieldDefaults) {
        final String tableField = treeNode.getTableField();
        final String type = treeNode.getFormatType();

        // A node without a bound field leaves the element's template text as it is.
        if (StrUtil.isBlank(tableField)) {
            log.debug("[FastConver套打] 节点 {} 未绑定数据字段", element.getName());
            return;
        }

        Object value = mapData.get(tableField);
        if (isBlankValue(value)) {
            value = fieldDefaults.get(tableField);
        }

        String formattedValue = formatValue(type, value);
        // clearContent removes existing text and child elements, so the element ends up holding
        // only the formatted value.
        element.clearContent();
        element.setText(formattedValue);

        log.debug("[FastConver套打] 字段赋值: {} -> {}", tableField, formattedValue);
    }

    /**
     * Only null and strings that StrUtil treats as blank (empty or whitespace only) count as
     * missing; numbers, booleans and empty collections are kept.
     */
    private boolean isBlankValue(Object value) {
        if (value == null) {
            return true;
        }
        return value instanceof String && StrUtil.isBlank((String) value);
    }

    /**
     * Maps each dataset field name to its configured default, to be matched against a node's
     * tableField. Fields with a blank name or default are skipped, and a later duplicate name
     * overwrites an earlier one. On failure it logs and returns the map built so far, so printing
     * goes on with request values only.
     */
    private Map<String, String> buildFieldDefaults(TemplateEntity template) {
        Map<String, String> defaults = new HashMap<>();
        if (template == null || template.getDataSetId() == null) {
            return defaults;
        }
        try {
            List<DataFieldEntity> fields = dataFieldService.getTableFieldListByDataSetId(template.getDataSetId());
            if (fields == null) {
                return defaults;
            }
            for (DataFieldEntity field : fields) {
                if (field == null || StrUtil.isBlank(field.getName()) || StrUtil.isBlank(field.getDefValue())) {
                    continue;
                }
                defaults.put(field.getName(), field.getDefValue());
            }
        } catch (Exception e) {
            log.warn("[FastConver套打] 加载数据集字段默认值失败, 按原数据赋值: templateId={}, error={}",
                    template.getId(), e.getMessage());
        }
        return defaults;
    }

    /**
     * A missing value becomes a single space, not an empty string. A LocalDateTime is written as
     * yyyyMMddHHmmss for TextBox-typed nodes and as yyyy-MM-dd HH:mm:ss otherwise, and every other
     * type uses toString.
     */
    private String formatValue(String type, Object value) {
        if (Objects.isNull(value)) {
            return " ";
        }
        if (value instanceof LocalDateTime localDateTime) {
            if (ObjectUtils.nullSafeEquals(type, TemplateTagTypes.TextBox.name())) {
                return localDateTime.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            }
            return localDateTime.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
        return value.toString();
    }

}
