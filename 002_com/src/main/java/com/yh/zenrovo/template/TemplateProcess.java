package com.yh.zenrovo.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.yh.zenrovo.agent.ConvertClient;
import com.yh.zenrovo.agent.ConvertService;
import com.yh.zenrovo.check.EnvironmentChecker;
import com.yh.zenrovo.config.TemplateConfig;
import com.yh.zenrovo.template.model.TempData;
import com.yh.zenrovo.template.model.TempPage;
import com.yh.zenrovo.template.util.OfdArchiveUtils;
import com.yh.zenrovo.template.util.OfdEngine;
import com.yh.zenrovo.template.util.TemplateUtil;
import com.yh.zenrovo.template.util.XmlUtil;

import jakarta.annotation.PostConstruct;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 模板处理类：解析、打开、生成模板
 */
@Component("templateProcess")
public class TemplateProcess {

    private final static Logger logger = LoggerFactory.getLogger(TemplateProcess.class);

    private static final List<String> SUPPORTED_FORMATS = Arrays.asList("doc,docx,wps,jpg,jpeg,png,bmp,gif,pdf,ofd".split(","));

    private static final List<String> IMAGE_FORMATS = Arrays.asList("jpg,jpeg,png,bmp,gif".split(","));

    private static final List<String> INTERNAL_KEYS = Arrays.asList("EleType,copyHiddenEleNames".split(","));

    private static final List<String> COLOR_ATTRIBUTES = Arrays.asList("BackgroundColor,Color,FillColor,ButtonCheckColor,ButtonColor"
            .split(","));

    private static final String FONT_SIZE = "FontSize";

    private static final String NAME = "Name";

    private static final String CONTENT = "Content";

    private static final String PAGE_NUMBER = "PageNumber";

    private static final String CAL = "Cal";

    private static final String EQUAL_HEIGHT_ELE_NAME = "EqualHeightEleName";

    private static final String HIDDEN_ELE_NAMES = "HiddenEleNames";

    private static final String HEADER_ELE_NAME = "HeaderEleName";

    private static final String FORM_MULTI_MEDIA_NAME = "FormMultiMediaName";

    private static final String OPTIONS = "Options";

    private static final String TEMPLATE_PAGE_PATH = "/Template/Page/";

    private static Map<String, String> valueMap = new HashMap<>();

    private static String dataDir = TemplateUtil.workDir + "/data";

    private static final String SOURCE_FORMAT = "SourceFormat";

    private static final int DPI = 150;

    private static ConvertClient convertClient;

    private static ConvertService convertService;

    private static final String DOC_XML_PATH = "Doc_0/form.xml";

    private static final String FORM_JSON_PATH = "Doc_0/form.json";

    private static final String FORM_DATA_PATH = "Doc_0/form.data";

    private static final String FORM_IMAGE_PATH = "Doc_0/form.image";

    public static final Object LOCK = new Object();

    @Autowired
    private TemplateFileHandler templateFileHandler;

    @Autowired
    private TemplateConfig templateConfig;

    @PostConstruct
    public void init() {
        try {
            // The default configuration home is used when the handler supplies no work directory;
            // the data directory and the converter are set up only when the handler provides the
            // matching values.
            String customTemplateConfigPath = TemplateConfig.zenrovoHome ;
            if (null != templateFileHandler) {
                if (null != templateFileHandler.getWorkDir()) {
                    customTemplateConfigPath = templateFileHandler.getWorkDir();
                    Path dirPath = Paths.get(templateFileHandler.getWorkDir());
                    if (Files.notExists(dirPath)) {
                        Files.createDirectories(dirPath);
                    }
                    dataDir = templateFileHandler.getWorkDir() + "/data";
                }
                if (null != templateFileHandler.getConvertUrl()) {
                    // The converter is created once here and shared statically by every instance;
                    // it stays null when no convert URL is given.
                    convertClient = new ConvertClient(templateFileHandler.getConvertUrl(), 5L);
                    convertService = new ConvertService(convertClient);
                }
            } else {
                logger.error("TemplateFileHandler interface must be implemented");
            }
            //加载注册配置文件
            TemplateUtil.loadConfig(customTemplateConfigPath + "/config/template-config.xml", customTemplateConfigPath);
        } catch (IOException e) {
            logger.error("初始化模板处理类异常", e);
            e.printStackTrace();
        }
    }

    /**
     * 创建空白模板
     *
     * @return 模板数据
     * @throws Exception
     */
    public TempData createEmptyTemplate() throws Exception {
        TempData data = new TempData();
        String templateId = UUID.randomUUID().toString();
        resolveTemplatePath(templateId, "ofd");
        data.setTemplateId(templateId);
        return data;
    }

    /**
     * 导入模板：支持图片、wps、doc、ofd等格式
     *
     * @param file     模板内容字节数组
     * @param fileType 模板类型:pdf
     * @return 模板数据
     * @throws Exception
     */
    public TempData importTemplate(byte[] file, String fileType) throws Exception {
        String templatePath = resolveTemplatePath(UUID.randomUUID().toString(), fileType);
        Files.write(Paths.get(templatePath), file);
        return parseTemplate(new File(templatePath));
    }

    /**
     * 通过templateName以及参数打开ofd模板，缓存模板，返回模板数据。
     *
     * @param templateName：模板名称
     * @param parameters：参数
     * @param headers
     * @return 模板数据
     * @throws Exception
     */
    public TempData openTemplate(String templateName, Map<String, String[]> parameters, Map<String, String> headers) throws Exception {
        String templateId = UUID.randomUUID().toString();
        String templateFilePath = resolveTemplatePath(templateId, "ofd");
        File templateFile = new File(templateFilePath);
        //判断模板中心接口返回的模板文件是否为空，如果为空则认为需创建新模板
        InputStream inputStream = templateFileHandler.openTemplate(templateName, parameters, headers);
        // A null stream means the template does not exist yet, so only a page size is fetched and
        // the id is cached without writing any file.
        if (null == inputStream) {
            logger.warn("模板打开失败，文件" + templateName + "返回为空，将调用创建模板方法取得尺寸新建！");
            double[] pageSize = templateFileHandler.createTemplate(templateName, parameters, headers);
            // The cache maps the generated id back to the caller's template name, and later calls
            // look the template up through this entry.
            TemplateUtil.getCache().put(templateId, templateName);
            return new TempData(templateId, "OFD", pageSize);
        }
        // The stream is copied to disk before validation because ZipFile needs a file; if the copy
        // is not a readable zip, the whole template folder is deleted so no half-written template
        // remains.
        FileOutputStream fileOutputStream = new FileOutputStream(templateFile);
        IOUtils.copy(inputStream, fileOutputStream);
        IOUtils.closeQuietly(fileOutputStream);
        ZipFile entries = null;
        try {
            entries = new ZipFile(templateFile);
        } catch (Exception ex) {
            TemplateUtil.deleteDirectory(templateFile.getParentFile());
            throw new RuntimeException("模板打开失败，文件【" + templateName + "】可能不是正确的ofd文件");
        } finally {
            if (null != entries) {
                entries.close();
            }
            inputStream.close();
        }

        TempData data = parseTemplate(templateFile);
        data.setTemplateId(templateId);
        TemplateUtil.getCache().put(templateId, templateName);
        return data;
    }


    /**
     * 模板解析接口
     *
     * @param file 模板文件
     * @return 模板数据
     */
    public TempData parseTemplate(File file) throws Exception {
        String templateId = UUID.randomUUID().toString();
        TempData data = new TempData();
        data.setTemplateId(templateId);
        // Everything after the last dot is taken as the type, and the comparison with
        // SUPPORTED_FORMATS is case-sensitive, so "PNG" is rejected while "png" is accepted.
        String fileType = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        String templatePath = file.getAbsolutePath();
        byte[] readBytes = Files.readAllBytes(Paths.get(templatePath));
        // A file already named with "_Template." is taken to live in its own template folder, so
        // that folder name becomes the template id; any other file is copied under a fresh id and
        // only the listed formats are accepted.
        if (!file.getName().contains("_Template.")) {
            if (!SUPPORTED_FORMATS.contains(fileType)) {
                throw new RuntimeException("file format not supported");
            }
            //重命名为_Template
            templatePath = resolveTemplatePath(templateId, fileType);
            Files.write(Paths.get(templatePath), readBytes);
        } else {
            data.setTemplateId(file.getParentFile().getName());
        }
        String sourceFormat = fileType;
        if (fileType.toLowerCase().endsWith("ofd")) {
            byte[] fBytes = OfdArchiveUtils.readEntry(file, DOC_XML_PATH);
            if (null != fBytes) {
                Document document = XmlUtil.parse(new String(fBytes, StandardCharsets.UTF_8));
                // An OFD produced by this service records the format it was built from, so the
                // cached source format can differ from the file extension; if the entry is
                // missing, the extension itself is kept.
                sourceFormat = document.getRootElement().attributeValue(SOURCE_FORMAT);
            }
            //取文档类别
            byte[] docXmlBytes = OfdArchiveUtils.readEntry(file, "OFD.xml");
            if (null != docXmlBytes) {
                try {
                    Document document = XmlUtil.parse(new String(docXmlBytes, StandardCharsets.UTF_8));
                    String docType = document.getRootElement().attributeValue("DocType");
                    data.setDocType(docType);
                } catch (Exception ignore) {
                }
            }
        }
        if (null != sourceFormat) {
            TemplateUtil.getCache().put(TemplateUtil.sourceFormatKey(data.getTemplateId()), sourceFormat);
        }
        // The image archive sits beside the template file, with the extension and the "_Template."
        // marker both swapped, for example "x_Template.ofd" becomes "x_Image.image".
        String imageFilePath = templatePath.replace("." + fileType, ".image");
        imageFilePath = imageFilePath.replace("_Template.", "_Image.");
        EnvironmentChecker.check();
        List<TempPage> pages = new ArrayList<>();
        if (IMAGE_FORMATS.contains(fileType)) {
            double[] pageSize = TemplateUtil.getImagePageSize(file);
            String fileName = "temp-0." + fileType;
            // An image template is always a single page with id "0"; its size is cached per
            // template so that later steps can reuse it without reading the image again.
            TempPage page = new TempPage("0", TemplateUtil.encodeImage(readBytes, fileType), pageSize);
            pages.add(page);
            TemplateUtil.getCache().put(TemplateUtil.pageSizeKey(data.getTemplateId()), pageSize);
            FileOutputStream outputStream = new FileOutputStream(new File(imageFilePath));
            Map<String, byte[]> writeMaps = new HashMap<>();
            writeMaps.put(fileName, readBytes);
            OfdArchiveUtils.writeZip(writeMaps, outputStream);
            outputStream.close();
            data.setPages(JSON.parseArray(JSON.toJSONString(pages)));
        } else if (!loadOfdData(file, data, templatePath, imageFilePath)) {
            if (null == convertClient) {
                throw new RuntimeException("模板打开失败，请实现convertUrl方法并确保转换服务已启动！");
            }
            Map<Integer, JSONArray> elements = extractFormFields(file, data);
            File imageFile = new File(imageFilePath);
            FileOutputStream fileOutputStream = new FileOutputStream(imageFilePath);
            convertClient.convertToImages(file, fileOutputStream, DPI, true);
            fileOutputStream.close();
            //如果文件不存在，说明无法转换为图片，报异常
            if (!imageFile.exists() || imageFile.length() < 1) {
                throw new RuntimeException("模板打开失败，转换图片未成功！");
            }
            ZipFile zipFile = new ZipFile(imageFile);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            List<Integer> indexList = new ArrayList<>();
            Map<Integer, String> indexMap = new HashMap<>();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                // 页码取自条目名中最后一个“-”与扩展名之间的数字
                Integer pageNumber = Integer.parseInt(name.substring(name.lastIndexOf("-") + 1, name.lastIndexOf(".")));
                indexMap.put(pageNumber, name);
                indexList.add(pageNumber);
            }
            Collections.sort(indexList);
            for (int i = 0; i < indexList.size(); i++) {
                String entryName = indexMap.get(indexList.get(i));
                InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(entryName));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int len;
                while ((len = inputStream.read(b)) != -1) {
                    bos.write(b, 0, len);
                }
                byte[] imageBytes = bos.toByteArray();
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(bos);
                double[] pageSize = TemplateUtil.getPageSize(imageBytes, DPI);
                // The page id is the position in the sorted list, not the number parsed from the
                // entry name, so gaps in the converter's numbering still give ids 0, 1, 2 and so
                // on.
                TempPage page = new TempPage("" + i, TemplateUtil.encodeImage(imageBytes, entryName.substring(entryName.lastIndexOf(".") + 1)), pageSize);
                pages.add(page);
            }
            zipFile.close();
            if (elements.size() > 0) {
                JSONArray pageArray = JSONArray.parseArray(JSONObject.toJSONString(pages));
                for (int i = 0; i < pageArray.size(); i++) {
                    // The form fields map is keyed by the same zero-based position, so field
                    // groups line up with rendered pages only if the extractor also counts pages
                    // from 0; a page with no entry keeps no "elements" key.
                    JSONArray eleArray = elements.get(i);
                    if (null != eleArray) {
                        pageArray.getJSONObject(i).put("elements", eleArray);
                    }
                }
                data.setPages(pageArray);
            } else {
                data.setPages(JSON.parseArray(JSON.toJSONString(pages)));
            }
        }
        if (null != data.getPages()) {
            JSONArray array = data.getPages();
            data.setPages(array);
        }
        return data;
    }

    /**
     * 生成文档
     *
     * @param formData：模板添加数据等
     * @return 生成的文档
     */
    public byte[] generateDocument(String formData, Map<String, String[]> parameters, Map<String, String> headers) {
        JSONObject object = JSON.parseObject(formData);
        JSONObject templateObj = object.getJSONObject("template");
        JSONArray fieldArray = object.getJSONArray("data");
        try {
            EnvironmentChecker.check();
            Map<String, byte[]> templateFiles = generateTemplate(templateObj.toJSONString(), true, parameters, headers);
            templateObj.getString("TemplateId");
            byte[] templateBytes = templateFiles.get("template.ofd");
            byte[] data = templateFiles.get("data.xml");
            // With no form data, the generated template is returned as is and no fill or
            // conversion step runs.
            if (null == fieldArray || fieldArray.size() < 1) {
                return templateBytes;
            }
            //填充表单数据
            data = fillFormData(data, fieldArray);
            //测试输出接收的数据
            Path tempPath = Paths.get(templateFileHandler.getWorkDir(),"temp");
            // When debugging output is enabled, the inputs to the engine are written to the work
            // directory, and the result is saved as well, overwriting the previous run's files.
            if (templateConfig.getSaveTempFile()) {
                if (!Files.exists(tempPath)) {
                    Files.createDirectories(tempPath);
                }
                Files.write(Paths.get(tempPath.toAbsolutePath().toString(), "template.ofd"), templateBytes);
                Files.write(Paths.get(tempPath.toAbsolutePath().toString(), "data.xml"), data);
            }

            // The engine merges the filled data.xml into the template bytes and returns the
            // finished OFD.
            byte[] result = OfdEngine.getInstance().converter.convert("", templateBytes, data, null, null, 1L);
            if (this.templateConfig.getSaveTempFile()) {
                Files.write(Paths.get(tempPath.toAbsolutePath().toString(), "result.ofd"), result);
            }
            return result;
        } catch (Exception ex) {
            // Checked failures are wrapped so that callers of this method do not have to declare
            // them.
            throw new RuntimeException(ex);
        }
    }


    /**
     * 填充表单数据
     *
     * @param data：模板data.xml内容
     * @param fieldArray：表单数据
     * @return 填充后的data.xml内容
     * @throws Exception
     */
    private byte[] fillFormData(byte[] data, JSONArray fieldArray) throws Exception {
        EnvironmentChecker.check();
        Document dataDocument = XmlUtil.parse(new String(data, StandardCharsets.UTF_8));
        List<Element> pageElements = dataDocument.getRootElement().elements("Page");
        //逐页替换表单
        for (int i = 0; i < pageElements.size(); i++) {
            Element pageElement = pageElements.get(i);
            // The i-th data object fills the i-th Page element, so the data array must have at
            // least as many entries as the template has pages.
            JSONObject fieldObj = fieldArray.getJSONObject(i);
            List<Element> elementList = pageElement.elements();
            for (Element element : elementList) {
                //取注释，移除
                Iterator<Node> it = element.nodeIterator();
                Node commentNode = null;
                while (it.hasNext()) {
                    Node node = it.next();
                    if (node instanceof Comment) {
                        commentNode = node;
                    }
                }
                if (null != commentNode) {
                    element.remove(commentNode);
                }
                // Elements without a Name attribute are matched by their tag name, and elements
                // resolving to "Label" are never filled.
                String name = element.attributeValue(NAME, element.getName());
                if ("Label".equals(name)) {
                    continue;
                }
                Object value = fieldObj.get(name);
                // A missing or empty value leaves the template's existing content untouched
                // instead of blanking it.
                if (null == value || "".equals(value.toString())) {
                    continue;
                }
                List subList = element.elements();
                // Only an element that already has children and receives a JSON array is rebuilt
                // as repeated Items; anything else is treated as plain text, so a non-string
                // scalar value fails the cast below.
                if (null != subList && subList.size() > 0 && value instanceof JSONArray items) {
                    element.clearContent();
                    for (int k = 0; k < items.size(); k++) {
                        Element item = XmlUtil.createElement("Items", false);
                        JSONObject obj = items.getJSONObject(k);
                        // ColumnDividerBlankLines holds one-based row numbers, so the value "2,5"
                        // marks the second and fifth Items (k = 1 and k = 4) as separators.
                        if (obj.containsKey("ColumnDividerBlankLines") && StringUtils.isNotBlank(obj.getString("ColumnDividerBlankLines")) && Arrays.asList(obj.getString("ColumnDividerBlankLines").split(",")).contains("" + (k + 1))) {
                            item.addAttribute("Separator", "true");
                        }
                        for (String key : obj.keySet()) {
                            if (key.equalsIgnoreCase("ColumnDividerBlankLines")) {
                                continue;
                            }
                            Element sub = XmlUtil.createElement(key, false);
                            String content = obj.getString(key);
                            sub.setText(TemplateUtil.normalizeText(content));
                            item.add(sub);
                        }
                        element.add(item);
                    }
                } else {
                    String text = (String) value;
                    if (text.startsWith("data:image")) {
                        text = text.substring(text.indexOf("64,3"));
                    }
                    element.setText(TemplateUtil.normalizeText(text));
                }
            }
        }
        return XmlUtil.toXmlString(dataDocument, StandardCharsets.UTF_8.name(), false, false).getBytes(StandardCharsets.UTF_8);
    }
}
