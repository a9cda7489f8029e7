/*
 * Fills a CollectContext from business data that is already on the context, steering the work by
 * the scheduled job and the template. prepareData first checks the template's required index
 * fields. It then fills in any templateId, processType and business line that the job can supply,
 * and branches. OFDDev mode stores the .ot path, the JSON schema and a bind tree. Template mode
 * parses the template XML, replaces the text of bound elements with formatted business values and
 * stores the result. Any other mode leaves the business data as it is. Each step reads fields that
 * earlier steps wrote, so the order matters.
 */
package com.weldanex.task.collect.strategy;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.convert.entity.BusinessLineEntity;
import com.weldanex.task.convert.entity.ScheduleJobEntity;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.mapper.BusinessLineMapper;
import com.weldanex.task.convert.mapper.ScheduleJobMapper;
import com.weldanex.task.convert.model.TemplateTreeConverter;
import com.weldanex.task.convert.model.TemplateTreeNode;
import com.weldanex.task.convert.ofddev.service.OfddevTemplateService;
import com.weldanex.task.convert.service.IBusinessLineService;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.convert.types.TemplateTagTypes;
import com.weldanex.task.convert.util.BusinessLineBindUtil;
import com.weldanex.task.enums.CollectMode;
import com.weldanex.task.enums.ProcessType;
import com.weldanex.task.print.util.PrintDataDefaults;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

/**
 * 数据库采集策略
 */
@Component
public class DatabaseCollectStrategy extends AbstractCollectStrategy {

    private static final Logger log = LoggerFactory.getLogger(DatabaseCollectStrategy.class);

    /**
     * Fourteen digits from year down to second with no separators; used only for LocalDateTime
     * values in TextBox fields.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** 简单值类型常量 */
    private static final Set<String> SIMPLE_VALUE_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    TemplateTagTypes.CheckBoxGroup.name(),
                    TemplateTagTypes.RadioButtonGroup.name(),
                    TemplateTagTypes.BarCode.name(),
                    TemplateTagTypes.QrCode.name()
            ))
    );

    @Autowired
    private ScheduleJobMapper scheduleJobMapper;

    @Autowired
    private BusinessLineMapper businessLineMapper;

    @Autowired
    private ITemplateService templateService;

    @Autowired
    private IBusinessLineService businessLineService;

    @Autowired
    private PrintDataDefaults printDataDefaults;

    @Autowired
    private OfddevTemplateService ofddevTemplateService;

    /**
     * Base folder put before each template's relative path with a "/" in prepareTemplateData; it
     * defaults to ./data/templates.
     */
    @Value("${agent.youhong.template.path:./data/templates}")
    private String templateBasePath;

    @Override
    public CollectMode getCollectMode() {
        // Reports DATABASE as the collect mode this strategy handles.
        return CollectMode.DATABASE;
    }

    @Override
    protected void prepareData(CollectContext context) {
        log.info("[数据库采集] ====== 准备数据开始 ====== taskId={}, scheduleJobId={}, processType={}, hasBusinessData={}",
                context.getTaskId(), context.getScheduleJobId(), context.getProcessType(),
                context.getBusinessData() != null && !context.getBusinessData().isEmpty());

        Map<String, Object> businessData = context.getBusinessData();
        // A null or empty map returns early, before any job lookup, so processType, templateId and
        // the business line stay unresolved and no XML is produced.
        if (businessData == null || businessData.isEmpty()) {
            log.warn("[数据库采集] 上下文中无业务数据: taskId={}", context.getTaskId());
            return;
        }
        log.info("[数据库采集] 从上下文获取业务数据: fieldCount={}", businessData.size());

        // Runs only when the caller already set templateId; a template id filled in later from the
        // scheduled job is not index-checked.
        if (context.getTemplateId() != null) {
            try {
                TemplateEntity tpl = templateService.getById(context.getTemplateId());
                if (tpl != null && tpl.getDataSetId() != null) {
                    String indexError = printDataDefaults.validateIndexRequired(tpl.getDataSetId(), businessData);
                    if (indexError != null) {
                        throw new IllegalArgumentException("索引必填校验失败: " + indexError);
                    }
                }
            } catch (IllegalArgumentException e) {
                // A failed index check is rethrown so the whole collection aborts. Any other
                // exception, such as a failed template lookup, is only logged and the original
                // data goes on.
                throw e;
            } catch (Exception e) {
                log.warn("[数据库采集] 索引必填校验异常, 按原数据继续: taskId={}, error={}",
                        context.getTaskId(), e.getMessage());
            }
        }

        // The job only fills context fields that are still null, so values set by the caller win
        // over the job's.
        if (context.getScheduleJobId() != null) {
            ScheduleJobEntity job = scheduleJobMapper.selectById(context.getScheduleJobId());
            if (job != null) {
                log.info("[数据库采集] 定时任务加载成功: jobId={}, name={}, processType={}, templateId={}",
                        job.getId(), job.getName(), job.getProcessType(), job.getTemplateId());
                if (context.getTemplateId() == null) {
                    context.setTemplateId(job.getTemplateId());
                }
                // A generate-type job becomes OFDDEV when its template's engineType equals
                // ENGINE_TYPE_OFDDEV and TEMPLATE otherwise, including when the template is
                // missing. A convert-type job becomes CONVERT, and any other job falls back to
                // TEMPLATE.
                if (context.getProcessType() == null) {
                    // 根据定时任务的类型判断处理类型
                    if (job.isGenerateType()) {
                        // 根据模板的engineType判断具体引擎
                        TemplateEntity tpl = templateService.getById(job.getTemplateId());
                        if (tpl != null && TemplateEntity.ENGINE_TYPE_OFDDEV.equals(tpl.getEngineType())) {
                            context.setProcessType(ProcessType.OFDDEV);
                        } else {
                            context.setProcessType(ProcessType.TEMPLATE);
                        }
                    } else if (job.isConvertType()) {
                        context.setProcessType(ProcessType.CONVERT);
                    } else {
                        context.setProcessType(ProcessType.TEMPLATE);
                    }
                }
                if (context.getBusinessLineId() == null) {
                    // The job's registerIndexId is looked up as a business line id. When a line is
                    // found it supplies the context's business line id and orgId (from its code),
                    // and the line type is always set to CREATE_OFD_TYPE.
                    BusinessLineEntity line = businessLineMapper.selectById(job.getRegisterIndexId());
                    if (line != null) {
                        context.setBusinessLineId(line.getId());
                        context.setOrgId(line.getCode());
                        context.setBusinessLineType(BusinessLineEntity.CREATE_OFD_TYPE);
                    }
                }
            }
        }

        // OFDDev mode is tested before template mode; in every other case no template data is
        // loaded and generatedXmlData is not set here.
        log.info("[数据库采集] 处理类型确定: processType={}", context.getProcessType());

        // 根据processType判断
        if (context.isOfddevMode()) {
            log.info("[数据库采集] 进入SC_OFDDev模板模式: templateId={}", context.getTemplateId());
            prepareOfddevTemplateData(context, businessData);
        } else if (context.isTemplateMode()) {
            log.info("[数据库采集] 进入模板套打模式: templateId={}", context.getTemplateId());
            prepareTemplateData(context, businessData);
        } else {
            log.info("[数据库采集] 进入文件转换模式: 直接使用上下文业务数据");
        }

        log.info("[数据库采集] ====== 准备数据完成 ====== taskId={}, processType={}, hasBusinessData={}, hasGeneratedXmlData={}",
                context.getTaskId(), context.getProcessType(),
                context.getBusinessData() != null && !context.getBusinessData().isEmpty(),
                context.getGeneratedXmlData() != null);
    }

    /**
     * 准备SC_OFDDev模板数据
     */
    private void prepareOfddevTemplateData(CollectContext context, Map<String, Object> businessData) {
        // 1. 加载模板实体
        TemplateEntity templateEntity = templateService.getById(context.getTemplateId());
        // A missing template aborts with IllegalArgumentException rather than producing empty
        // output.
        if (templateEntity == null) {
            throw new IllegalArgumentException("模板不存在: " + context.getTemplateId());
        }
        log.info("[数据库采集-OFDDev] 模板加载成功: templateId={}, name={}, engineType={}",
                templateEntity.getId(), templateEntity.getName(), templateEntity.getEngineType());

        // 2. 验证引擎类型及SC_OFDDev模板字段不为空
        if (!TemplateEntity.ENGINE_TYPE_OFDDEV.equals(templateEntity.getEngineType())) {
            // The template must use the OFDDev engine and have both a non-blank .ot path and a
            // non-blank schema JSON; each failure throws before the context is touched.
            throw new IllegalArgumentException(
                    "模板引擎类型不匹配,期望 engineType=2,实际=" + templateEntity.getEngineType());
        }
        if (StrUtil.isBlank(templateEntity.getOtPath())) {
            throw new IllegalArgumentException(
                    "SC_OFDDev 模板 .ot 文件路径为空: " + context.getTemplateId());
        }
        if (StrUtil.isBlank(templateEntity.getSchemaJson())) {
            throw new IllegalArgumentException(
                    "SC_OFDDev 模板 JSON Schema 描述文件为空: " + context.getTemplateId());
        }

        // 3. 设置到上下文
        context.setEngineType(templateEntity.getEngineType());
        // Engine type, .ot path and schema are copied to the context only after all three checks
        // pass.
        context.setOtPath(templateEntity.getOtPath());
        context.setSchemaJson(templateEntity.getSchemaJson());

        // 4. 获取绑定树：优先使用业务线绑定树（tableField字段映射），回退到模板实体bindSchema
        String bindSchema = resolveTemplateBindJson(
                context.getBusinessLineId(), templateEntity.getId(), templateEntity.getBindSchema());

        // Reached when neither the business-line tree nor the entity's bindSchema has content. The
        // schema tree from the OFDDev service is then serialized to JSON; if that tree is null,
        // bindSchema stays blank and is still stored.
        if (StrUtil.isBlank(bindSchema)) {
            // bindSchema仍为空时，从Schema结构树自动生成
            TemplateTreeNode schemaTree = com.weldanex.task.convert.model.TemplateTreeConverter.fromSchema(
                    ofddevTemplateService.getSchemaTree(templateEntity.getId()));
            if (schemaTree != null) {
                bindSchema = JSONUtil.toJsonStr(schemaTree);
                log.info("[数据库采集-OFDDev] 模板bindSchema为空，用Schema结构树作为绑定: templateId={}, length={}",
                        templateEntity.getId(), bindSchema.length());
            }
        }

        // 诊断日志: bindSchema最终内容
        log.info("[数据库采集-OFDDev-DIAG] 使用bindSchema: length={}, content={}",
                bindSchema != null ? bindSchema.length() : 0,
                bindSchema != null && bindSchema.length() > 2000 ? bindSchema.substring(0, 2000) + "..." : bindSchema);

        // Stored even when blank; the completion log below then reports it as unbound.
        context.setBindSchema(bindSchema);
        context.setOutputFormat(templateEntity.getOutputFormat());
        context.setTemplateConfig(templateEntity.getTemplateConfig());

        // getSchemaJson() is non-blank here because of the earlier check, so taking its length
        // cannot hit null.
        log.info("[数据库采集-OFDDev] SC_OFDDev 模板数据准备完成: otPath={}, schemaJson长度={}, bindSchema={}, outputFormat={}",
                templateEntity.getOtPath(),
                templateEntity.getSchemaJson().length(),
                StrUtil.isNotBlank(bindSchema) ? "已绑定" : "未绑定",
                templateEntity.getOutputFormat());
    }

    /**
     * 准备模板数据
     * 加载模板结构，根据绑定关系解析业务数据，生成XML数据
     */
    private void prepareTemplateData(CollectContext context, Map<String, Object> businessData) {
        // 1. 加载模板
        TemplateEntity templateEntity = templateService.getById(context.getTemplateId());
        // Same null-template rule as in OFDDev mode.
        if (templateEntity == null) {
            throw new IllegalArgumentException("模板不存在: " + context.getTemplateId());
        }
        log.info("[数据库采集] 模板加载成功: templateId={}, name={}, path={}",
                templateEntity.getId(), templateEntity.getName(), templateEntity.getPath());

        // 2. 获取模板XML和绑定数据：优先业务线 tableField 绑定树，否则模板上的 bindResultData
        String templateDataXml = templateEntity.getTemplateDataXml();
        // The bind JSON is resolved before the checks below, so a business-line tree can stand in
        // for an empty bindResultData on the entity.
        String bindResultData = resolveTemplateBindJson(
                context.getBusinessLineId(), templateEntity.getId(), templateEntity.getBindResultData());

        // Both the template XML and the resolved bind JSON must be non-empty; either one missing
        // throws IllegalArgumentException.
        if (templateDataXml == null || templateDataXml.isEmpty()) {
            throw new IllegalArgumentException("模板XML数据为空: " + context.getTemplateId());
        }

        if (bindResultData == null || bindResultData.isEmpty()) {
            throw new IllegalArgumentException("模板绑定数据为空: " + context.getTemplateId());
        }

        // 3. 设置模板路径（使用配置的模板文件夹作为前缀）
        String templateRelativePath = templateEntity.getPath();
        // Plain string joining, for example base "./data/templates" and path "a/b.xml" give
        // "./data/templates/a/b.xml"; a null path would give ".../null".
        String templateFullPath = templateBasePath + "/" + templateRelativePath;
        context.setTemplatePath(templateFullPath);
        context.setTemplateDataXml(templateDataXml);
        context.setBindResultData(bindResultData);
        log.info("[数据库采集] 模板路径设置: relativePath={}, basePath={}, fullPath={}",
                templateRelativePath, templateBasePath, templateFullPath);

        // 4. 解析绑定关系
        TemplateTreeNode domTreeNode = TemplateTreeConverter.parse(bindResultData);

        // 5. 匹配数据
        String xmlData = handleTemplateMapping(templateDataXml, businessData, domTreeNode);
        // The generated XML is the full template document with bound element text replaced, and it
        // becomes generatedXmlData.
        log.info("[数据库采集] 模板映射填充完成: xmlDataLength={}", xmlData.length());

        // 6. 设置生成的XML数据
        context.setGeneratedXmlData(xmlData);
    }


    /**
     * 处理模板映射
     *
     * @param originTemplateXml 模板XML
     * @param mapData 数据map
     * @param templateTree 模板结构树
     * @return 填充数据后的XML
     */
    private String handleTemplateMapping(String originTemplateXml,
                                          Map<String, Object> mapData,
                                          TemplateTreeNode templateTree) {
        try {
            Document document = DocumentHelper.parseText(originTemplateXml);
            Element rootElement = document.getRootElement();
            // The template is taken as root, then page elements, then field elements. Only
            // elements two levels below the root go to processElement; deeper nodes are reached
            // only through array handling.
            List<Element> pageElements = rootElement.elements();

            pageElements.forEach(pageElement -> {
                List<Element> elements = pageElement.elements();
                elements.forEach(element -> processElement(element, mapData, templateTree));
            });
            // Returns the whole modified document serialized, including the XML declaration that
            // dom4j writes.
            return document.asXML();
        } catch (DocumentException e) {
            log.error("[数据库采集] 解析模板XML失败", e);
            // Malformed template XML becomes an unchecked RuntimeException, which stops
            // prepareData.
            throw new RuntimeException("解析模板XML失败", e);
        }
    }

    /**
     * 业务线请求参数 businessLineId 与表模板存在 tableField 绑定时，
     * 优先使用业务线树，
     * 否则回退到独立模板上的 bindResultData / bindSchema。
     */
    private String resolveTemplateBindJson(Long busLineId, Long templateId, String fallbackBindJson) {
        // Without both a business line id and a template id, the business line service is not
        // called and the fallback JSON is returned unchanged, even if null.
        if (busLineId == null || templateId == null) {
            return fallbackBindJson;
        }
        String bindJson = businessLineService.resolveTemplateBindTreeJson(busLineId, templateId);
        // The business-line tree wins only when it is non-blank and BusinessLineBindUtil finds
        // field bindings in it; a tree with no tableField bindings falls back to the template's
        // JSON.
        if (StrUtil.isNotBlank(bindJson) && BusinessLineBindUtil.hasFieldBindings(bindJson)) {
            return bindJson;
        }
        log.info("[数据库采集] 业务线绑定树无有效字段绑定(tableField)，回退模板实体bindSchema: templateId={}", templateId);
        return fallbackBindJson;
    }

    private void processElement(Element element, Map<String, Object> mapData, TemplateTreeNode templateTree) {
        String nodeName = element.getName();
        // The element is matched to the bind tree by its tag name alone; elements with no matching
        // node keep their template content untouched.
        TemplateTreeNode treeNode = templateTree.findNodeByName(nodeName);
        if (Objects.isNull(treeNode)) {
            return;
        }
        String type = treeNode.getType();
        // Nodes typed "ARRAY" are filled as repeated row groups; every other type is treated as a
        // single value.
        if ("ARRAY".equals(type)) {
            processColumnType(element, treeNode, mapData);
        } else {
            processNonColumnType(element, treeNode, mapData);
        }
    }

    private void processColumnType(Element element, TemplateTreeNode treeNode,
                                   Map<String, Object> mapData) {
        List<Element> childrenList = element.elements();
        // Existing children, such as placeholder rows in the template, are removed first. This
        // happens before the config and data checks, so a missing config or missing rows leaves
        // the element empty.
        childrenList.forEach(element::remove);
        String subTableName = treeNode.getName();
        List<TemplateTreeNode> itemsChildren = treeNode.getChildren();

        if (itemsChildren == null || itemsChildren.isEmpty()) {
            log.warn("[数据库采集] 列表类型节点无子节点配置: {}", subTableName);
            return;
        }

        // Column definitions come only from the first child of the array node; any further
        // children are ignored.
        List<TemplateTreeNode> columnItems = itemsChildren.get(0).getChildren();
        // Rows are looked up by the node's name, not by a tableField, so the business map must
        // hold the list under the same key as the template tag.
        Object subTableData = mapData.get(subTableName);

        if (Objects.isNull(subTableData)) {
            log.debug("[数据库采集] 子表数据为空: {}", subTableName);
            return;
        }

        // The value must be a List of Map rows; the cast does no checking of element types.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> subTableRows = (List<Map<String, Object>>) subTableData;
        log.debug("[数据库采集] 处理子表: tableName={}, rowCount={}", subTableName, subTableRows.size());

        // Each row appends one Items element holding one child per column, for example two rows
        // and three columns give two Items with three children each.
        subTableRows.forEach(rowData -> {
            Element itemElement = element.addElement("Items");
            columnItems.forEach(columnItem ->
                populateColumnItem(itemElement, columnItem, rowData));
        });
    }

    private void populateColumnItem(Element itemElement, TemplateTreeNode columnItem,
                                    Map<String, Object> rowData) {
        String tableField = columnItem.getTableField();
        String columnType = columnItem.getFormatType();
        String tagName = columnItem.getName();

        Element columnElement = itemElement.addElement(tagName);
        // A column's tag comes from the node name and its value from the row entry keyed by
        // tableField.
        Object value = rowData.get(tableField);

        // A missing cell becomes an empty string here, unlike single fields, where handleValueType
        // turns null into a single space.
        String formattedValue = Objects.isNull(value) ? "" : handleValueType(columnType, value);
        columnElement.setText(formattedValue);
    }

    private void processNonColumnType(Element element, TemplateTreeNode treeNode,
                                      Map<String, Object> mapData) {
        String tableField = treeNode.getTableField();
        String type = treeNode.getFormatType();
        // A missing key or null tableField yields null, which handleValueType renders as one
        // space.
        Object fieldValue = mapData.get(tableField);
        String formattedValue = handleValueType(type, fieldValue);

        // clearContent drops both text and child elements before the formatted value is written.
        element.clearContent();
        log.debug("[数据库采集] 模板字段映射: tableField={}, value={}", tableField, formattedValue);
        element.setText(formattedValue);
    }

    private String handleValueType(String type, Object value) {
        // Null becomes a single space, not an empty string, for single-value fields.
        if (Objects.isNull(value)) {
            return " ";
        }

        // nullSafeEquals lets a null type fall through without throwing; a null type then misses
        // the simple-type set as well.
        if (ObjectUtils.nullSafeEquals(type, TemplateTagTypes.TextBox.name())) {
            return formatTextBoxValue(value);
        }

        if (SIMPLE_VALUE_TYPES.contains(type)) {
            return value.toString();
        }

        // Types that are neither TextBox nor in SIMPLE_VALUE_TYPES log a warning and write empty
        // text, so the business value is dropped.
        log.warn("[数据库采集] 未知的模板标签类型: {}", type);
        return "";
    }

    private String formatTextBoxValue(Object value) {
        // Only LocalDateTime gets the compact fourteen-digit format; every other value, other date
        // types included, uses its own toString.
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).format(DATE_TIME_FORMATTER);
        }
        return value.toString();
    }
}
