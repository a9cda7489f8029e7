/*
 * Stores layout template files on the server file system under templatePath and keeps their
 * metadata in database records, which are reached through ITemplateService by numeric ID.
 * openTemplate maps an ID to the record's relative path and opens that file. saveTemplate creates
 * a new record when no ID is given and otherwise replaces the file behind an existing record. Both
 * save paths first build a JSON field tree: the data XML becomes a DomTreeNode tree, and the
 * form.xml inside the template archive becomes a second tree. Each data node takes as its type the
 * tag of the form node whose Name attribute ends in the data node's tag, and the result is
 * serialized to JSON.
 */
package com.weldanex.task.template;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.model.DomTreeNode;
import com.weldanex.task.convert.service.ITemplateService;
import com.yh.zenrovo.template.TemplateFileHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;
import org.xml.sax.SAXException;

/**
 * 模板文件操作实现类
 * <p>模板文件均存储在服务器文件系统，数据库保存文件路径和业务信息</p>
 *
 * @see ITemplateService
 */
@Component("templateFileHandler")
public class TemplateFileHandlerImpl implements TemplateFileHandler {

    private static final Logger log = LoggerFactory.getLogger(TemplateFileHandlerImpl.class);

    /*
     * 公文版式服务地址
     */
    @Value("${conversion.service.baseUrl}")
    private String convertUrl;

    /**
     * 用来保存临时文件和操作缓存的临时目录
     */
    @Value("${agent.youhong.template.workDir}")
    private String workDir;

    /**
     * 存放模板文件路径
     */
    @Value("${agent.youhong.template.path}")
    private String templatePath;

    /**
     * Record store for templates: openTemplate and updateExistingTemplate look records up by the
     * parsed ID, and saveNewTemplate inserts new ones.
     */
    @Autowired
    private ITemplateService templateService;

    /**
     * 公文版式服务地址
     */
    @Override
    public String getConvertUrl() {
        return convertUrl;
    }

    /**
     * 获取用来保存临时文件和操作缓存的临时目录
     */
    @Override
    public String getWorkDir() {
        return workDir;
    }

    /**
     * 打开模板文件，返回模板文件内容
     *
     * @param fileName    模板ID
     * @param arrayParams 附加数组类型参数
     * @param stringParams 附加字符串类型参数
     * @return 文件内容
     */
    @Override
    public InputStream openTemplate(final String fileName,
                                     final Map<String, String[]> arrayParams,
                                     final Map<String, String> stringParams) {
        // fileName: 模板ID，通过ID查询模板记录获取文件路径
        try {
            // 从数据库获取模板记录
            TemplateEntity templateEntity = templateService.getById(Long.parseLong(fileName));
            if (Objects.isNull(templateEntity)) {
                log.warn("openTemplate: 模板不存在, id={}", fileName);
                return null;
            }
            // 从模板记录获取文件路径
            String path = templateEntity.getPath();
            // The record holds only a relative file name, which Paths.get joins under
            // templatePath, so with templatePath "/data/tpl" a path of "a.ofd" opens
            // "/data/tpl/a.ofd". A blank path falls through to the final null.
            if (StrUtil.isNotBlank(path)) {
                // 从服务器文件系统读取模板文件
                return Files.newInputStream(Paths.get(templatePath, path));
            } else {
                log.warn("openTemplate: 模板路径为空, id={}", fileName);
            }
        } catch (IOException e) {
            log.error("openTemplate: 读取模板文件异常, id={}", fileName, e);
        } catch (NumberFormatException e) {
            // fileName must parse as a long, so an ID such as "abc" or an empty string lands here.
            log.error("openTemplate: 模板ID格式无效, fileName={}", fileName, e);
        }
        // Every failure case (missing record, blank path, unreadable file, bad ID) ends in null
        // rather than an exception, so callers must check the returned stream.
        return null;
    }

    /**
     * 保存模板文件
     *
     * @param fileName       模板ID，为空时新建模板
     * @param dataXmlBytes   数据 XML 二进制数据（字节数组，UTF-8 编码）
     * @param templateBytes  模板二进制数据
     * @param arrayParams    附加数组类型参数
     * @param stringParams   附加字符串类型参数
     */
    @Override
    public void saveTemplate(final String fileName, final byte[] dataXmlBytes, final byte[] templateBytes,
                              final Map<String, String[]> arrayParams,
                              final Map<String, String> stringParams) {
        // 将字节数组转为字符串存储到数据库
        String dataXml = new String(dataXmlBytes, StandardCharsets.UTF_8);
        try {
            // StrUtil.isBlank treats null, empty and whitespace-only names alike, so all three
            // create a new template; any other value is parsed as an existing ID.
            if (StrUtil.isBlank(fileName)) {
                saveNewTemplate(dataXml, templateBytes);
            } else {
                updateExistingTemplate(fileName, dataXml, templateBytes);
            }
        } catch (IOException e) {
            log.error("saveTemplate: 保存模板失败, fileName={}", fileName, e);
            // Only IOException is wrapped here; RuntimeExceptions from the helpers, such as a
            // missing record, an unparsable ID or a failed tree parse, propagate unchanged.
            throw new RuntimeException("保存模板失败: " + e.getMessage(), e);
        }
    }

    /**
     * 保存新模板
     */
    private void saveNewTemplate(String dataXml, byte[] templateBytes) throws IOException {
        // A fresh UUID per save gives each file a new name, so Files.createFile, which refuses to
        // overwrite an existing file, does not meet an earlier template.
        String uuid = IdUtil.fastSimpleUUID();
        String originFileName = uuid + ".ofd";
        String path = templatePath + originFileName;
        // The tree is parsed before any write, so bad XML or a template without the form entry
        // aborts without leaving a file or record behind.
        String dataTreeJson = parseDataTreeJson(templateBytes, dataXml);

        Files.createDirectories(Paths.get(templatePath));
        Files.write(Files.createFile(Paths.get(path)), templateBytes);

        TemplateEntity templateEntity = new TemplateEntity();
        templateEntity.setName(originFileName);
        // Only the bare file name is stored as the path; openTemplate and updateExistingTemplate
        // resolve it against templatePath.
        templateEntity.setPath(originFileName);
        templateEntity.setTemplateDataXml(dataXml);
        templateEntity.setTemplateDataTree(dataTreeJson);
        templateEntity.setGenerateType(TemplateEntity.GENERATE_TYPE_PREVIEW);
        templateEntity.setState(TemplateEntity.initStatus);
        templateEntity.setCreateDate(LocalDateTime.now());
        templateService.save(templateEntity);

        log.info("saveNewTemplate: 新模板已保存, id={}, name={}", templateEntity.getId(), originFileName);
    }

    /**
     * 更新已有模板，写入新文件并更新当前记录后删除原文件
     */
    private void updateExistingTemplate(String fileName, String dataXml, byte[] templateBytes) throws IOException {
        // 获取当前模板记录
        TemplateEntity templateEntity = templateService.getById(Long.parseLong(fileName));
        // Unlike openTemplate, a missing record here throws, and saveTemplate passes that
        // exception on to its caller.
        if (Objects.isNull(templateEntity)) {
            log.error("updateExistingTemplate: 模板不存在, id={}", fileName);
            throw new RuntimeException("模板不存在: " + fileName);
        }

        // 1. 旧文件路径
        String oldPath = templatePath + templateEntity.getPath();
        // 2. 生成新文件路径
        String uuid = IdUtil.fastSimpleUUID();
        String originName = uuid + ".ofd";
        String newPath = templatePath + originName;
        // 3. 解析树形结构
        String dataTreeJson = parseDataTreeJson(templateBytes, dataXml);

        // 4. 写入新文件
        Files.write(Files.createFile(Paths.get(newPath)), templateBytes);

        // 5. 更新模板记录字段
        templateEntity.setTemplateDataXml(dataXml);
        templateEntity.setTemplateDataTree(dataTreeJson);
        // The record keeps its ID and now points at the new file name, while the name field stays
        // as first saved.
        templateEntity.setPath(originName);
        templateEntity.setUpdateDate(LocalDateTime.now());
        // 6. 更新数据库记录（不创建新记录）
        templateService.updateById(templateEntity);

        // The old file is deleted only after the new one is written and the record points at it,
        // so a failed write or update leaves the old template in place.
        File oldFile = new File(oldPath);
        // A failed delete is only logged through the returned flag, so the update still counts as
        // done and the old file stays on disk.
        if (oldFile.exists()) {
            boolean deleted = oldFile.delete();
            log.info("updateExistingTemplate: 删除旧模板文件, path={}, deleted={}", oldPath, deleted);
        }

        log.info("updateExistingTemplate: 模板已更新, id={}", fileName);
    }

    /**
     * 新增版式文档时，需要用户在界面指定版式文档的尺寸
     *
     * @param name        模板文件名称
     * @param arrayParams 附加数组类型参数
     * @param stringParams 附加字符串类型参数
     * @return double[]  { 版式文档宽度，版式文档高度 } 单位为mm
     */
    @Override
    public double[] createTemplate(final String name, final Map<String, String[]> arrayParams,
                                    final Map<String, String> stringParams) {
        // A4纸
        return new double[]{210, 297};
    }

    /**
     * 解析模板树结构
     *
     * @param templateBytes 模板二进制
     * @param dataXml 数据 XML
     */
    private String parseDataTreeJson(byte[] templateBytes, String dataXml) {
        // Turns the checked parse exceptions into a RuntimeException, so both save paths stop
        // before they write anything.
        try {
            return getDataTreeJson(templateBytes, dataXml);
        } catch (DocumentException | IOException e) {
            log.error("parseDataTreeJson: 解析模板树结构失败", e);
            throw new RuntimeException("解析模板树结构失败: " + e.getMessage(), e);
        }
    }

    /**
     * Worked example: for data XML <root><title/></root> and a form.xml holding <TextField
     * Name="form/root/title"/>, the data node "title" gets type "TextField", while "root", which
     * has no matching Name, gets null.
     */
    private String getDataTreeJson(byte[] templateBytes, String dataXml) throws DocumentException, IOException {
        // 解析xml数据
        Document document = parseXml(dataXml);
        Element root = document.getRootElement();
        DomTreeNode treeNode = convertToTree(root, Collections.emptyList());

        //解析模板中的表单结构
        String formXml = new String(ZipUtil.getZipFileMap(templateBytes).get("Doc_0/form.xml"), StandardCharsets.UTF_8);
        // The form document is the Doc_0/form.xml entry of the map that ZipUtil.getZipFileMap
        // builds from the template bytes, decoded as UTF-8.
        Document formXmlDocument = parseXml(formXml);
        Element formXmlDocumentRootElement = formXmlDocument.getRootElement();
        // Label elements and their whole subtrees are left out of the form tree, so a label's Name
        // never supplies a type.
        DomTreeNode formDomTree = convertToTree(formXmlDocumentRootElement, Collections.singletonList("Label"));

        // Types are bound while the data tree is still complete, before Label-typed nodes are
        // pruned.
        bindDataFieldType(formDomTree,treeNode);

        //移除数据树中类型为Label的节点
        removeLabelTypeNodes(treeNode);
        return JSONUtil.toJsonStr(treeNode);

    }

    /**
     * 解析xml文本，不加载外部实体和外部DTD
     */
    private static Document parseXml(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // An unsupported feature raises SAXException, and wrapping it as DocumentException
            // lets callers handle a single checked type.
            throw new DocumentException(e.getMessage(), e);
        }
        // Reading through a StringReader means the text is already decoded, so an encoding named
        // in the XML declaration does not change how characters are read.
        return reader.read(new StringReader(xml));
    }

    /**
     * Removes Label-typed children at each level before recursing into the survivors; the node
     * passed in is never removed itself. This relies on getChildren returning the node's own
     * mutable list.
     */
    private static void removeLabelTypeNodes(DomTreeNode node) {
        List<DomTreeNode> children = node.getChildren();
        children.removeIf(childNode -> "Label".equals(childNode.getType()));
        for (DomTreeNode child : children) {
            removeLabelTypeNodes(child);
        }
    }

    /**
     * Each data node searches the whole form tree from its root, so matches go by tag name alone,
     * not by position, and a node with no match gets a null type. The work grows with data nodes
     * times form nodes.
     */
    private static void bindDataFieldType(DomTreeNode formTreeNode, DomTreeNode dataTreeNode) {
        String tagName = dataTreeNode.getTagName();
        String tagType = findFieldType(tagName, formTreeNode);
        dataTreeNode.setType(tagType);
        List<DomTreeNode> children = dataTreeNode.getChildren();
        if (CollectionUtil.isNotEmpty(children)) {
            for (DomTreeNode child : children) {
                bindDataFieldType(formTreeNode, child);
            }
        }
    }

    /**
     * Depth-first search in which a node is checked before its children and the first match wins,
     * so when two form fields share the same last Name segment, the one earlier in document order
     * supplies the type.
     */
    public static String findFieldType(String tagName, DomTreeNode formTreeNode) {
        Map<String, Object> attributes = formTreeNode.getAttributes();
        String lastPart = findAttributeName(attributes);

        if (ObjectUtils.nullSafeEquals(lastPart, tagName)) {
            return formTreeNode.getTagName();
        }

        List<DomTreeNode> childNodes = formTreeNode.getChildren();
        if (CollectionUtil.isNotEmpty(childNodes)) {
            for (DomTreeNode child : childNodes) {
                String tagType = findFieldType(tagName, child);
                // A blank result from a subtree means no match there, so the search moves on to
                // the next sibling.
                if (StrUtil.isNotBlank(tagType)) {
                    return tagType;
                }
            }
        }
        return null;
    }

    /**
     * Returns the last "/"-separated segment of the Name attribute, so "form/root/title" gives
     * "title", and a Name without "/" is returned whole. The cast holds because convertToTree
     * stores attribute values as strings.
     */
    private static String findAttributeName(Map<String, Object> attributes) {
        if (Objects.nonNull(attributes) && Objects.nonNull(attributes.get("Name"))) {
            String name = (String) attributes.get("Name");
            String[] parts = name.split("/");
            return parts[parts.length - 1];
        }
        return null;
    }

    /**
     * Only the element name, child elements and attributes are copied; text content is not read
     * here.
     */
    private static DomTreeNode convertToTree(Element element, List<String> excludeTagNames) {
        String name = element.getName();

        DomTreeNode node = new DomTreeNode(name);

        // 递归遍历子元素
        List<Element> childElements = element.elements();
        for (Element childElement : childElements) {
            String childElementName = childElement.getName();
            // Excluded child elements are skipped together with their entire subtrees, not just
            // themselves.
            if (CollectionUtil.isNotEmpty(excludeTagNames) && excludeTagNames.contains(childElementName)) {
                continue;
            }
            DomTreeNode childTreeNode = convertToTree(childElement, excludeTagNames);
            node.add(childTreeNode);
        }

        List<Attribute> attributes = element.attributes();
        // Attributes are keyed by attribute name with string values; findAttributeName later reads
        // the "Name" key.
        Map<String, Object> params = new HashMap<>();
        attributes.forEach(attr -> params.put(attr.getName(), attr.getValue()));
        node.setAttributes(params);

        return node;
    }

}
