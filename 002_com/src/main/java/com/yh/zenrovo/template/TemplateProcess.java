/*
 * Turns uploaded documents, images and stored OFD templates into editable page JSON, and turns
 * edited page JSON back into an OFD template archive plus a data XML that can be filled to produce
 * a finished document. Each template lives in its own directory under dataDir, named by a random
 * id. parseTemplate either reads the page JSON stored inside an OFD or renders the pages to images
 * through the conversion client. generateTemplate builds form.xml and data.xml from the pages
 * (buildPageElements, buildElement, convertElement, copyAttributes) and assembles the archive
 * through buildDocument or the converters. A shared cache links each id to its source name, source
 * format, page size and output paths, and init must run first because it sets the static dataDir
 * and converter clients.
 */
package com.yh.zenrovo.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.yh.zenrovo.agent.ConvertClient;
import com.yh.zenrovo.agent.ConvertService;
import com.yh.zenrovo.agent.ImageSource;
import com.yh.zenrovo.check.EnvironmentChecker;
import com.yh.zenrovo.config.TemplateConfig;
import com.yh.zenrovo.template.model.TempData;
import com.yh.zenrovo.template.model.TempPage;
import com.yh.zenrovo.template.util.ContentBuilder;
import com.yh.zenrovo.template.util.OfdArchiveUtils;
import com.yh.zenrovo.template.util.OfdEngine;
import com.yh.zenrovo.template.util.SvgConverter;
import com.yh.zenrovo.template.util.TemplateUtil;
import com.yh.zenrovo.template.util.XmlUtil;
import com.zenrovo.gentemplate.model.ImageTemplateInfo;

import jakarta.annotation.PostConstruct;
import java.io.ByteArrayInputStream;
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
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.dom4j.Attribute;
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

    /**
     * Checked with a case-sensitive contains against the extension in parseTemplate, so "pdf" is
     * accepted but "PDF" is rejected there.
     */
    private static final List<String> SUPPORTED_FORMATS = Arrays.asList("doc,docx,wps,jpg,jpeg,png,bmp,gif,pdf,ofd".split(","));

    /**
     * Extensions handled as one-page image templates in parseTemplate; generateTemplate also uses
     * this list to choose the renderPage path.
     */
    private static final List<String> IMAGE_FORMATS = Arrays.asList("jpg,jpeg,png,bmp,gif".split(","));

    /**
     * Keys that copyAttributes skips, so they never become XML attributes.
     */
    private static final List<String> INTERNAL_KEYS = Arrays.asList("EleType,copyHiddenEleNames".split(","));

    /**
     * Keys whose values copyAttributes passes through TemplateUtil.convertColor before writing
     * them.
     */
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

    /**
     * Static and shared by every instance; initDefaultValues fills it on first use with the
     * default data-node text, keyed by control element name.
     */
    private static Map<String, String> valueMap = new HashMap<>();

    /**
     * Static root holding one sub-directory per template id; init may point it at the handler's
     * work directory, and isInsideDataDir keeps resolved paths below it.
     */
    private static String dataDir = TemplateUtil.workDir + "/data";

    private static final String SOURCE_FORMAT = "SourceFormat";

    /**
     * Sent to the conversion service when pages are rendered, and passed again to
     * TemplateUtil.getPageSize to turn image pixels back into a page size, so both uses must share
     * this value.
     */
    private static final int DPI = 150;

    /**
     * Created in init only when the handler supplies a convert URL; otherwise it stays null and
     * parseTemplate refuses to convert.
     */
    private static ConvertClient convertClient;

    /**
     * Wraps the same client as convertClient, so it is also null when no convert URL is given.
     */
    private static ConvertService convertService;

    /**
     * Archive entries under Doc_0 that hold the form description, the page JSON, the source file
     * bytes and the zipped page images written by generateTemplate.
     */
    private static final String FORM_XML_PATH = "Doc_0/form.xml";

    private static final String FORM_JSON_PATH = "Doc_0/form.json";

    private static final String FORM_DATA_PATH = "Doc_0/form.data";

    private static final String FORM_IMAGE_PATH = "Doc_0/form.image";

    /**
     * Held while temp-data.xml is read, extended and rewritten, so two concurrent records cannot
     * overwrite each other's changes.
     */
    public static final Object LOCK = new Object();

    @Autowired
    private TemplateFileHandler templateFileHandler;

    @Autowired
    private TemplateConfig templateConfig;

    @PostConstruct
    public void init() {
        // Runs once after injection; the config path defaults to TemplateConfig.zenrovoHome and is
        // replaced by the handler's work directory when one is given.
        try {
            String customTemplateConfigPath = TemplateConfig.zenrovoHome ;
            if (null != templateFileHandler) {
                if (null != templateFileHandler.getWorkDir()) {
                    customTemplateConfigPath = templateFileHandler.getWorkDir();
                    Path dirPath = Paths.get(templateFileHandler.getWorkDir());
                    if (Files.notExists(dirPath)) {
                        Files.createDirectories(dirPath);
                    }
                    // dataDir is static, so this switch affects every instance and every later
                    // path check.
                    dataDir = templateFileHandler.getWorkDir() + "/data";
                }
                if (null != templateFileHandler.getConvertUrl()) {
                    // Both clients are built from the same URL; without a URL neither exists and
                    // only image uploads and stored OFD templates can be opened.
                    convertClient = new ConvertClient(templateFileHandler.getConvertUrl(), 5L);
                    convertService = new ConvertService(convertClient);
                }
            } else {
                logger.error("TemplateFileHandler interface must be implemented");
            }
            //加载注册配置文件
            TemplateUtil.loadConfig(customTemplateConfigPath + "/config/template-config.xml", customTemplateConfigPath);
        } catch (IOException e) {
            // An IOException from creating the directory or loading the config is logged and
            // swallowed, so the bean still starts with whatever state was set before the failure.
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
        // resolveTemplatePath creates dataDir/<id> as a side effect, which later lets
        // generateTemplate find the directory; the returned file path is not used here.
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
        // The bytes are stored under the name resolved for the new id, and parseTemplate then
        // works on that stored copy.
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
        // This id names the directory that receives the downloaded template and is the id returned
        // to the caller in both branches.
        String templateId = UUID.randomUUID().toString();
        String templateFilePath = resolveTemplatePath(templateId, "ofd");
        File templateFile = new File(templateFilePath);
        //判断模板中心接口返回的模板文件是否为空，如果为空则认为需创建新模板
        InputStream inputStream = templateFileHandler.openTemplate(templateName, parameters, headers);
        // A null stream means the handler has no stored template, so createTemplate supplies a
        // page size and a page-less OFD TempData is returned; the cached name is later passed to
        // saveTemplate as sourcePath.
        if (null == inputStream) {
            logger.warn("模板打开失败，文件" + templateName + "返回为空，将调用创建模板方法取得尺寸新建！");
            double[] pageSize = templateFileHandler.createTemplate(templateName, parameters, headers);
            TemplateUtil.getCache().put(templateId, templateName);
            return new TempData(templateId, "OFD", pageSize);
        }
        // The stream is copied to disk and the output closed before ZipFile opens the same file.
        FileOutputStream fileOutputStream = new FileOutputStream(templateFile);
        IOUtils.copy(inputStream, fileOutputStream);
        IOUtils.closeQuietly(fileOutputStream);
        ZipFile entries = null;
        try {
            // Opening it as a ZIP only proves it is an archive; on failure the whole template
            // directory is deleted before the error is raised, and the input stream is closed in
            // finally on both paths.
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

        // parseTemplate may choose its own id, so the id is reset to the one created here, keeping
        // it in line with the cache entry below.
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
        // This fresh id is kept only when the file is not already a stored _Template copy.
        String templateId = UUID.randomUUID().toString();
        TempData data = new TempData();
        data.setTemplateId(templateId);
        // Text after the last dot: "scan.pdf" gives "pdf", and a name without a dot gives the
        // whole name, which then fails the format check.
        String fileType = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        String templatePath = file.getAbsolutePath();
        byte[] readBytes = Files.readAllBytes(Paths.get(templatePath));
        // A name containing "_Template." already lives in its template directory, so that
        // directory's name becomes the id; any other file must pass the format check and is copied
        // into a new directory.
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
        // For OFD files the SourceFormat attribute written by generateTemplate replaces the
        // extension; if form.xml exists but lacks it, sourceFormat becomes null and nothing is
        // cached, which later sends generateTemplate down the applyBackgrounds path.
        if (fileType.toLowerCase().endsWith("ofd")) {
            byte[] formXmlBytes = OfdArchiveUtils.readEntry(file, FORM_XML_PATH);
            if (null != formXmlBytes) {
                Document document = XmlUtil.parse(new String(formXmlBytes, StandardCharsets.UTF_8));
                sourceFormat = document.getRootElement().attributeValue(SOURCE_FORMAT);
            }
            //取文档类别
            byte[] docXmlBytes = OfdArchiveUtils.readEntry(file, "OFD.xml");
            if (null != docXmlBytes) {
                // A DocType that cannot be read is ignored, so a damaged OFD.xml does not stop the
                // template from opening.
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
        // The image archive path is derived from the stored name, e.g. ".../x_Template.pdf"
        // becomes ".../x_Template.image" and then ".../x_Image.image".
        String imageFilePath = templatePath.replace("." + fileType, ".image");
        imageFilePath = imageFilePath.replace("_Template.", "_Image.");
        EnvironmentChecker.check();
        List<TempPage> pages = new ArrayList<>();
        // An image upload is one page with id "0"; its size is cached for renderPage, and the
        // image is zipped as "temp-0.<ext>" so loadOfdData's page-number parsing finds 0.
        if (IMAGE_FORMATS.contains(fileType)) {
            double[] pageSize = TemplateUtil.getImagePageSize(file);
            String fileName = "temp-0." + fileType;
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
            // Field extraction runs before conversion because it strips widget annotations from
            // the PDF and saves it, so the rendered pages no longer show the widgets while their
            // data comes back per page index.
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
            // ZIP entry order is not numeric, so page numbers are sorted before pages are built.
            Collections.sort(indexList);
            // The TempPage id is the position in the sorted list, not the parsed number, so
            // entries numbered 1 and 3 become pages "0" and "1".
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
                TempPage page = new TempPage("" + i, TemplateUtil.encodeImage(imageBytes, entryName.substring(entryName.lastIndexOf(".") + 1)), pageSize);
                pages.add(page);
            }
            zipFile.close();
            // Field lists are keyed by zero-based PDF page index and attached to the page at the
            // same position; the round trip through JSON gives JSONObjects that can take the extra
            // "elements" key.
            if (elements.size() > 0) {
                JSONArray pageArray = JSONArray.parseArray(JSONObject.toJSONString(pages));
                for (int i = 0; i < pageArray.size(); i++) {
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
        // The payload must hold a "template" object, passed to generateTemplate, and an optional
        // "data" array with one object per page.
        JSONObject object = JSON.parseObject(formData);
        JSONObject templateObj = object.getJSONObject("template");
        JSONArray fieldArray = object.getJSONArray("data");
        try {
            EnvironmentChecker.check();
            // debugMode is true, so nothing is written to disk and saveTemplate is not called;
            // only the two entries read below are used.
            Map<String, byte[]> templateFiles = generateTemplate(templateObj.toJSONString(), true, parameters, headers);
            templateObj.getString("TemplateId");
            byte[] templateBytes = templateFiles.get("template.ofd");
            byte[] data = templateFiles.get("data.xml");
            // Without field data the blank template archive is returned as is, skipping the
            // engine.
            if (null == fieldArray || fieldArray.size() < 1) {
                return templateBytes;
            }
            //填充表单数据
            data = fillFormData(data, fieldArray);
            //测试输出接收的数据
            Path tempPath = Paths.get(null == templateFileHandler.getWorkDir() ? TemplateUtil.workDir : templateFileHandler.getWorkDir(),"temp");
            if (templateConfig.getSaveTempFile()) {
                if (!Files.exists(tempPath)) {
                    Files.createDirectories(tempPath);
                }
                Files.write(Paths.get(tempPath.toAbsolutePath().toString(), "template.ofd"), templateBytes);
                Files.write(Paths.get(tempPath.toAbsolutePath().toString(), "data.xml"), data);
            }

            // The engine merges the template archive with the filled data XML and its output is
            // returned as the finished document.
            byte[] result = OfdEngine.getInstance().converter.convert("", templateBytes, data, null, null, 1L);
            if (this.templateConfig.getSaveTempFile()) {
                Files.write(Paths.get(tempPath.toAbsolutePath().toString(), "result.ofd"), result);
            }
            return result;
        } catch (Exception ex) {
            // Every checked failure, including environment checks and XML errors, reaches the
            // caller as a RuntimeException.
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
        // Page elements are matched by position to fieldArray, so each Page needs an object at the
        // same index.
        List<Element> pageElements = dataDocument.getRootElement().elements("Page");
        //逐页替换表单
        for (int i = 0; i < pageElements.size(); i++) {
            // Each direct child of a page is a data node built by convertElement; its last comment
            // (the ViewName note) is removed before filling.
            Element pageElement = pageElements.get(i);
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
                // With enableDataTag the node is <Data Name="x">, otherwise its tag is x, so
                // reading Name first with the tag as fallback fills both shapes.
                String name = element.attributeValue(NAME, element.getName());
                if ("Label".equals(name)) {
                    continue;
                }
                Object value = fieldObj.get(name);
                // A missing or empty value leaves the node's default text in place.
                if (null == value || "".equals(value.toString())) {
                    continue;
                }
                List subList = element.elements();
                // A node with children (a column's Items) filled with a JSON array is rebuilt as
                // one Items element per array object, each key becoming a child.
                if (null != subList && subList.size() > 0 && value instanceof JSONArray items) {
                    element.clearContent();
                    for (int k = 0; k < items.size(); k++) {
                        Element item = XmlUtil.createElement("Items", false);
                        JSONObject obj = items.getJSONObject(k);
                        // ColumnDividerBlankLines is a comma list of 1-based row numbers: "2,4"
                        // marks the second and fourth Items with Separator="true"; the key itself
                        // is never written as a child.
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
                    // In every other case the value is cast, so it must be a JSON string.
                    String text = (String) value;
                    // For a data URI only the payload is kept: "data:image/png;base64,AAAA"
                    // becomes "AAAA".
                    if (text.startsWith("data:image")) {
                        text = text.substring(text.indexOf("64,") + 3);
                    }
                    element.setText(TemplateUtil.normalizeText(text));
                }
            }
        }
        // The edited document is serialised back as UTF-8 bytes for the engine.
        return XmlUtil.toXmlString(dataDocument, StandardCharsets.UTF_8.name(), false, false).getBytes(StandardCharsets.UTF_8);
    }

    // Collects the text fields of a PDF per page and removes the widget annotations from the file.
    private Map<Integer, JSONArray> extractFormFields(File file, TempData templateData) throws Exception{
        Map<Integer, JSONArray> result = new HashMap<>();
        if(file.exists() && file.getName().toLowerCase().endsWith(".pdf")){
            // The PDF is loaded from the file and, if changed, saved back over the same file.
            PDDocument document = PDDocument.load(file);
            boolean isUpdated = false;
            for(int i = 0; i < document.getNumberOfPages(); i++){
                List<PDAnnotation> delList = new ArrayList<>();
                PDPage page = document.getPage(i);
                List<PDAnnotation> annotations = page.getAnnotations();
                if(null == annotations || annotations.size() <= 0){continue;}

                JSONArray curPageArr = new JSONArray();
                for(int j = 0; j < annotations.size(); j++){
                    PDAnnotation annotation = annotations.get(j);
                    // Every widget is queued for removal, but only text fields (FT /Tx) or widgets
                    // with a Parent become entries; a widget with a Parent is taken without
                    // checking FT on the widget.
                    if(annotation.getSubtype().equals("Widget")){
                        delList.add(annotation);
                        if(!COSName.TX.equals(annotation.getCOSObject().getItem(COSName.FT)) && null == annotation.getCOSObject().getItem(COSName.PARENT)){
                            continue;
                        }

                        String name = null;
                        // The field name comes from the parent's T when a Parent exists, otherwise
                        // from the widget's own T; a widget left without a name is skipped but
                        // still removed.
                        if(null != annotation.getCOSObject().getItem(COSName.PARENT)){
                            COSBase n = ((COSObject) annotation.getCOSObject().getItem(COSName.PARENT).getCOSObject()).getItem(COSName.T);
                            name = n instanceof COSString ? ((COSString)n).getString() : null;
                        } else if(null != annotation.getCOSObject().getItem(COSName.T)) {
                            name = ((COSString)annotation.getCOSObject().getItem(COSName.T)).getString();
                        }

                        if(null == name){
                            continue;
                        }

                        String viewName = null;
                        if(null != annotation.getCOSObject().getItem(COSName.TU)){
                            viewName = (((COSString)annotation.getCOSObject().getItem(COSName.TU))).getString();
                        }

                        String content = null;
                        if(null != annotation.getCOSObject().getItem(COSName.DV)){
                            content = cosToString(annotation.getCOSObject().getItem(COSName.DV));
                        }
                
                        // Defaults used when there is no DA string: size 4.5 and black.
                        double fontSize = 4.5;
                        String color = "0 0 0";
                        if(null != annotation.getCOSObject().getItem(COSName.DA)){
                            // A DA such as "/Helv 12 Tf 0 0 1 rg" splits into seven tokens: the
                            // size comes from token 1 and the color "0 0 1" from tokens 3 to 5;
                            // "/Helv 12 Tf" keeps black.
                            String DA = ((COSString)annotation.getCOSObject().getItem(COSName.DA)).getString();
                            String[] daArr = DA.split("\\s+");
                            fontSize = TemplateUtil.convertPoints(Float.parseFloat(daArr[1]));
                
                            if(daArr.length >= 7){
                                color = daArr[3] + " " + daArr[4] + " " + daArr[5];
                            }
                        }
                
                        // Q is used as an index, so only 0, 1 and 2 map to left, center and right.
                        String[] alignments = new String[]{"left", "center", "right"};
                        int textAlign = 0;
                        if(null != annotation.getCOSObject().getItem(COSName.Q)){
                            textAlign = ((COSInteger)annotation.getCOSObject().getItem(COSName.Q)).intValue();
                        }
                
                        // PDF coordinates grow upward, so y is measured down from the crop box
                        // top: a top of 842 and a field top of 800 give y = 42.
                        float x = annotation.getRectangle().getLowerLeftX() - annotation.getPage().getCropBox().getLowerLeftX();
                        float y = annotation.getPage().getCropBox().getUpperRightY() - annotation.getRectangle().getUpperRightY();
                        float width = annotation.getRectangle().getWidth();
                        float height = annotation.getRectangle().getHeight();
                        JSONObject entry = new JSONObject();
                        // Boundary is "x y width height", each value passed through
                        // TemplateUtil.convertPoints.
                        entry.put("Boundary", TemplateUtil.convertPoints(x) + " " + TemplateUtil.convertPoints(y) + " " + TemplateUtil.convertPoints(width) + " " + TemplateUtil.convertPoints(height));
                        entry.put("FontSize", fontSize);
                        entry.put("Color", color);
                        entry.put("Name", name);
                        if(null != viewName){
                            entry.put("ViewName",viewName);
                        }
                        if(null != content){
                            entry.put("LabelText", content);
                        }
                        entry.put("TextAlign",alignments[textAlign]);
                        entry.put("LineSpace",fontSize);
                        entry.put("Type","TextBox");
                        curPageArr.add(entry);
                    }
                }

                // Pages without text fields are left out of the map, so callers must expect gaps
                // in the page indexes.
                if(curPageArr.size() > 0){
                    result.put(i, curPageArr);
                }

                // Removing the widgets is what marks the document changed; it is only saved when
                // at least one page lost a widget.
                if(delList.size() > 0){
                    page.getAnnotations().removeAll(delList);
                    isUpdated = true;
                }
            }

            if(isUpdated){
                document.save(file);
            }

            document.close();
        }
        return result;
    }

    /**
     * Indirect objects are unwrapped recursively; COSInteger and COSFloat are tested before the
     * general COSNumber fallback, and any other type, such as a name or array, yields null.
     */
    private String cosToString(COSBase cosBase){
        String rs = null;
        if(null == cosBase){
            return rs;
        }

        if(cosBase instanceof COSObject){
            rs = cosToString(((COSObject)cosBase).getObject());
        } else if(cosBase instanceof COSString){
            rs = ((COSString)cosBase).getString();
        } else if(cosBase instanceof COSInteger){
            rs = ((COSInteger)cosBase).intValue() + "";
        } else if(cosBase instanceof COSBoolean){
            rs =  ((COSBoolean)cosBase).getValue() + "";
        } else if(cosBase instanceof COSFloat){
            rs = ((COSFloat)cosBase).floatValue() + "";
        } else if(cosBase instanceof COSNumber){
            rs = ((COSNumber)cosBase).longValue() + "";
        }
        return rs;
    }

    private boolean loadOfdData(File templateFile, TempData templateData, String templatePath, String ofdPath) throws Exception {
        // Only a ".ofd" name (case-sensitive) carrying both form.xml and form.json counts as
        // stored form data; false sends parseTemplate to conversion.
        if(templateFile.getName().endsWith(".ofd")){
            byte[] formXml = OfdArchiveUtils.readEntry(templateFile, "Doc_0/form.xml");
            byte[] formJson = OfdArchiveUtils.readEntry(templateFile, "Doc_0/form.json");
            byte[] formData = OfdArchiveUtils.readEntry(templateFile, "Doc_0/form.data");
            byte[] formImage = OfdArchiveUtils.readEntry(templateFile, "Doc_0/form.image");
            if(null == formJson || null == formXml){
                return false;
            }
            // Image entries are keyed by the text between the last '-' and the last '.', so
            // "temp-0.png" maps to page "0"; the raw archive is also written to the _Image path so
            // generateTemplate can embed it again.
            if(null != formImage){
                Map<String, byte[]> images = OfdArchiveUtils.unzip(formImage);
                Map<String, String> processedImages = new HashMap<>();
                for(Map.Entry<String, byte[]> entry : images.entrySet()){
                    String key = entry.getKey().substring(entry.getKey().lastIndexOf("-") + 1, entry.getKey().lastIndexOf("."));
                    byte[] data = entry.getValue();
                    String base64 = TemplateUtil.encodeImage(data, entry.getKey().substring(entry.getKey().lastIndexOf(".")+1));
                    processedImages.put(key, base64);
                }
                templateData.setImages(processedImages);
                Files.write(Paths.get(ofdPath), formImage);
            }
            
            if(null != formData){
                // The stored source bytes are restored into the template directory under the file
                // name TemplateUtil.buildFileName gives for "data".
                Files.write(Paths.get(new File(templatePath).getParent() + "/" + TemplateUtil.buildFileName(templateData.getTemplateId(), "data")), formData);
            }

            // form.json holds the pages array exactly as generateTemplate stored it, so it is
            // handed back as the page list.
            JSONArray pageList = JSON.parseArray(new String(formJson, StandardCharsets.UTF_8));

            templateData.setPages(pageList);
            return true;
        }
        return false;
    }

    private static boolean isInsideDataDir(File dir) {
        // Both paths are normalised first, so an id such as "../other" resolves outside the root
        // and fails; the root itself is also rejected, keeping each template in its own
        // sub-directory.
        Path base = Paths.get(dataDir).toAbsolutePath().normalize();
        Path target = dir.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    private String resolveTemplatePath(String templateId, String fileName) throws Exception {
        // The directory is checked, then created on demand; the file name inside it comes from
        // TemplateUtil.resolveFileName using the id and the given type.
        Path basePath = Paths.get(dataDir, templateId);
        if(!isInsideDataDir(basePath.toFile())){
            throw new RuntimeException("模板目录无效！");
        }
        if(Files.notExists(basePath)){
            Files.createDirectories(basePath);
        }

        String resolvedName = TemplateUtil.resolveFileName(templateId, fileName);
        return basePath.toAbsolutePath().toString() + "/" + resolvedName;
    }

    public Map<String, byte[]> generateTemplate(String requestJson, boolean debugMode, Map<String, String[]> variables, Map<String, String> params) throws Exception {
        // The request supplies TemplateId, an optional docType (default "OFD") and a non-empty
        // pages array; variables and params are only passed on to saveTemplate.
        EnvironmentChecker.check();
        JSONObject request = JSON.parseObject(requestJson);
        String templateId = request.getString("TemplateId");
        String docType = StringUtils.isBlank(request.getString("docType")) ? "OFD" : request.getString("docType");
        JSONArray pages = request.getJSONArray("pages");
        if(null == pages || pages.size() < 1){
            throw new RuntimeException("模板生成失败，pages数据为空");
        }

        File templateDir = new File(dataDir + "/" + templateId);
        // The directory must already exist, so the id must come from one of the create, import,
        // open or parse methods.
        if(!isInsideDataDir(templateDir) || !templateDir.exists() || !templateDir.isDirectory()){
            throw new RuntimeException("模板生成失败，资源目录不存在！");
        }

        // Either file may be absent; the _Import file, when present, takes the place of the
        // _Template file as the stored source.
        File multiData = TemplateUtil.findFile(templateDir, "_Import.");
        File template = TemplateUtil.findFile(templateDir, "_Template.");

        // The format cached by parseTemplate decides the build path; it is null for templates
        // created empty or from an OFD without SourceFormat.
        Object cachedFormat = TemplateUtil.getCache().getIfPresent(TemplateUtil.sourceFormatKey(templateId));
        String formatType = null == cachedFormat ? null : (String)cachedFormat;
        Document formXml = XmlUtil.createDocument("Forms");
        Document templateXml = XmlUtil.createTemplateDocument("Template");

        List<JSONObject> ofds = new ArrayList<>();
        byte[] ofdData = null;

        // Fills form.xml and data.xml from the pages and collects each page's base object for
        // fillPageTemplates.
        buildPageElements(formXml, templateXml, pages, ofds);
        Map<String, byte[]> ofdArchive = new HashMap<>();
        // The page JSON is saved inside the archive so loadOfdData can reopen the template without
        // conversion.
        ofdArchive.put("Doc_0/form.json", pages.toJSONString().getBytes(StandardCharsets.UTF_8));

        if(null == formatType){
            // With no source format the OFD is built only from each page's background color or
            // image.
            ofdData = applyBackgrounds(pages, formXml.asXML().getBytes(StandardCharsets.UTF_8));
        } else {
            // Recording the format in form.xml lets parseTemplate restore it when this archive is
            // opened again.
            formXml.getRootElement().addAttribute("SourceFormat", formatType);
            ByteArrayOutputStream outputStream = null;
            String templateExt = template.getName().substring(template.getName().lastIndexOf(".")+1);
            // Image source and image file: the stored image becomes the page background through
            // renderPage.
            if(IMAGE_FORMATS.contains(formatType) && IMAGE_FORMATS.contains(templateExt)){
                ofdData = renderPage(templateId, formXml.asXML().getBytes(StandardCharsets.UTF_8), Files.readAllBytes(Paths.get(template.getAbsolutePath())), formatType, findBackgroundImageSize(pages));
            } else if(template.getAbsoluteFile().getName().toLowerCase().endsWith(".ofd") && OfdArchiveUtils.hasEntry(template, "Doc_0/form.xml") && OfdArchiveUtils.hasEntry(template, "Doc_0/form.json")){
                if(IMAGE_FORMATS.contains(formatType)){
                    ofdData = renderPage(templateId, formXml.asXML().getBytes(StandardCharsets.UTF_8), Files.readAllBytes(Paths.get(multiData.getAbsolutePath())), formatType, findBackgroundImageSize(pages));
                } else {
                    outputStream = new ByteArrayOutputStream();
                    convertService.convert(new ImageSource(Files.readAllBytes(Paths.get(multiData.toURI())), formatType), outputStream, 0, new ByteArrayInputStream(formXml.asXML().getBytes(StandardCharsets.UTF_8)));
                    ofdData = outputStream.toByteArray();
                    IOUtils.closeQuietly(outputStream);
                }
            } else {
                // Any other source document is converted by the client together with the new form
                // description.
                outputStream = new ByteArrayOutputStream();
                convertClient.convert(template, outputStream, 0, new ByteArrayInputStream(formXml.asXML().getBytes(StandardCharsets.UTF_8)));
                ofdData = outputStream.toByteArray();
                IOUtils.closeQuietly(outputStream);
            }

            // Only checked on the converted branch; the applyBackgrounds branch relies on its own
            // result.
            if(null == ofdData){
                throw new RuntimeException("模板生成失败，模板数据为空！");
            }

            // The source bytes travel inside the archive as form.data, preferring the _Import
            // file, so the template can be reopened later.
            byte[] dataContent = null;
            File multiRefFile = TemplateUtil.findFile(templateDir, "_Import.");
            if(null != multiRefFile){
                dataContent = Files.readAllBytes(Paths.get(multiRefFile.getAbsolutePath()));
            } else {
                dataContent = Files.readAllBytes(Paths.get(template.getAbsolutePath()));
            }
            ofdArchive.put("Doc_0/form.data", dataContent);
            // The variable is reused for the _Image archive of rendered pages, which is embedded
            // as form.image when present.
            template = TemplateUtil.findFile(templateDir, "_Image.");
            if(null != template){
                ofdArchive.put("Doc_0/form.image", Files.readAllBytes(Paths.get(template.getAbsolutePath())));
            }
        }

        // Page templates are rewritten only on the converted path, where the archive already has a
        // Document.xml with pages.
        if(ofds.size() > 0 && null != formatType){
            fillPageTemplates(ofdData, ofds, ofdArchive);
        }

        // For any docType other than OFD, the DocType attribute is set on OFD.xml and that entry
        // is replaced.
        if(!"OFD".equalsIgnoreCase(docType)){
            byte[] content = OfdArchiveUtils.readEntry(ofdData, "OFD.xml");
            if(null != content){
                Document document = XmlUtil.parse(new String(content, StandardCharsets.UTF_8));
                document.getRootElement().addAttribute("DocType", docType);
                ofdArchive.put("OFD.xml", document.asXML().getBytes(StandardCharsets.UTF_8));
            }
        }

        // The collected entries are merged into the built archive, replacing entries of the same
        // name.
        byte[] ofdContent = OfdArchiveUtils.putEntries(ofdData, ofdArchive);
        Map<String, byte[]> result = new HashMap<>();
        byte[] dataXml = templateXml.asXML().getBytes(StandardCharsets.UTF_8);
        result.put("template.ofd", ofdContent);
        result.put("data.xml", dataXml);
        // Only outside debug mode are results stored: a ZIP of template.ofd and data.xml whose
        // path is cached for findTemplateFile.
        if(!debugMode){
            File downloadFile = new File(dataDir + "/" + templateId + "/" + templateId + "_Download.zip");
            FileOutputStream outputStream = new FileOutputStream(downloadFile);
            OfdArchiveUtils.writeZip(result, outputStream);
            TemplateUtil.getCache().put(TemplateUtil.pathKey(templateId), downloadFile.getAbsolutePath());
            IOUtils.closeQuietly(outputStream);

            // With packageData the data XML is embedded as data.xml, matching the FormData
            // reference buildDocument adds; dataXml and result were taken earlier, so
            // prepareElements' changes reach only this embedded copy and the <id>.ofd file.
            if(templateConfig.getPackageData()){
                List<Element> elements = templateXml.getRootElement().elements();                
                XmlUtil.prepareElements(elements);
                ofdContent = OfdArchiveUtils.putEntry(ofdContent, "data.xml", templateXml.asXML());
                Path ofdPath = Paths.get(dataDir + "/" + templateId + "/" + templateId + ".ofd");
                Files.write(ofdPath, ofdContent);
                TemplateUtil.getCache().put(TemplateUtil.pathKey(templateId + "_data"), ofdPath.toAbsolutePath().toString());
            }

            // sourcePath is the template name openTemplate cached under this id, or null when the
            // template was not opened that way.
            Object cachedTemplate = null;
            String sourcePath = null;
            if(null != templateId){
                cachedTemplate = TemplateUtil.getCache().getIfPresent(templateId);
                sourcePath = null == cachedTemplate ? null : cachedTemplate.toString();
            }
            templateFileHandler.saveTemplate(sourcePath, dataXml, ofdContent, variables, params);
        }
        
        return result;
    }

	private byte[] applyBackgrounds(JSONArray jsonArray, byte[] data) throws Exception {
		// Builds one ImageTemplateInfo per page from its base object and hands the list to
		// buildDocument.
		List<ImageTemplateInfo> imageInfos = new ArrayList<ImageTemplateInfo>();
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject page = jsonArray.getJSONObject(i);
			JSONObject base = page.getJSONObject("base");
			String boundary = base.getString("Boundary");
			String backgroundImage = base.getString("BackgroundImage");
			String backgroundImageSize = base.getString("BackgroundImageSize");
			String backgroundColor = null == base.getString("BackgroundColor") || "".equalsIgnoreCase(base.getString("BackgroundColor").trim()) ? null : TemplateUtil.convertColor(base.getString("BackgroundColor"));
			String alpha = null == base.getString("Alpha") ? "255" : base.getString("Alpha");
			ImageTemplateInfo imageInfo = new ImageTemplateInfo();
			// Tokens 2 and 3 of Boundary are used as the page size: "0 0 210 297" gives X = 210
			// and Y = 297, which buildDocument turns back into "0 0 210 297".
			imageInfo.setX(Float.parseFloat(boundary.split(" ")[2]));
			imageInfo.setY(Float.parseFloat(boundary.split(" ")[3]));
			imageInfo.setKeepAspect(true);
			imageInfo.setPageRange(backgroundImageSize);
			// A non-blank BackgroundColor wins over a background image; Alpha defaults to "255"
			// and must parse as an integer.
			if (null != backgroundColor) {
				imageInfo.setPath(backgroundColor);
			} else if (null != backgroundImage && !"".equals(backgroundImage)) {
				String imageData = backgroundImage.substring(backgroundImage.indexOf("64,") + 3);
				String base64Header = backgroundImage.substring(0, backgroundImage.indexOf("64,") + 3);
				// Index 11 is the length of "data:image/", so "data:image/jpeg;base64,..." yields
				// "jpeg"; SVG data is converted to PNG, and any other data:image header is then
				// recorded as "jpg".
				String extension = backgroundImage.substring(11, backgroundImage.indexOf(";"));
				imageInfo.setImageData(Base64.getDecoder().decode(imageData));
				if (base64Header.contains("svg")) {
					extension = "png";
					imageInfo.setImageData(SvgConverter.toPng(Base64.getDecoder().decode(imageData)));
				} else if (base64Header.startsWith("data:image")) {
					extension = "jpg";
				}
				imageInfo.setImageName(extension);
			}
			imageInfo.setOpacity(Integer.parseInt(alpha));
			imageInfos.add(imageInfo);
		}
		return buildDocument(imageInfos, data);
	}

	/**
	 * 根据页面列表，往文档里面填充页模版
	 *
	 *
	 * @param zipBytes 包含模版的压缩包
	 * @param pageDatas 页面的数据列表，每个页面里面包含一些页面信息如：背景、边界、单元部分等信息
	 * @param filesMap 需要替换的文件列表，最终会将文件名和文件内容组成的map作为替换的文件
	 */
	private void fillPageTemplates(byte[] zipBytes, List<JSONObject> pageDatas, Map<String, byte[]> filesMap) throws Exception {
		// Document.xml must exist in the archive; DocumentRes.xml may be absent.
		byte[] docBytes = OfdArchiveUtils.readEntry(zipBytes, "Doc_0/Document.xml");
		byte[] docResBytes = OfdArchiveUtils.readEntry(zipBytes, "Doc_0/DocumentRes.xml");
		Document document = XmlUtil.parse(new String(docBytes, StandardCharsets.UTF_8));
		// id，因为背景的存在，导致增加元素，所有的id必须通过这种方式来获取，以保证每次的id都是最新的
		AtomicInteger id = new AtomicInteger(Integer.parseInt(document.getRootElement().element("CommonData").element("MaxUnitID").getText()));
		// 模版页面列表
		List<Element> temPageIds = document.getRootElement().element("Pages").elements("Page");
		// When there are fewer page entries than template pages the document is left unchanged.
		if (null == temPageIds || pageDatas.size() < temPageIds.size()) {
			return;
		}
		// New Page elements are collected in request order and replace the whole Pages list at the
		// end.
		List<Element> pageIds = new ArrayList<>();
		// 模版页面数量,这里也代表着Template的引用ID
		int pageCount = temPageIds.size();
		for (int i = 0; i < pageDatas.size(); i++) {
			JSONObject pageData = pageDatas.get(i);
			String templatePageId = pageData.getString("TemplatePageId");
			// A TemplatePageId reuses the existing Page element at that zero-based index, e.g. "0"
			// picks the first.
			if (null != templatePageId && !"".equals(templatePageId.trim())) {
				Element templatePage = temPageIds.get(Integer.parseInt(templatePageId));
				pageIds.add(templatePage);
			} else {
				// 获取这一页数据
				String backgroundImage = pageData.getString("BackgroundImage");
				String backgroundColor = pageData.getString("BackgroundColor");
				String backgroundImageSize = pageData.getString("BackgroundImageSize");
				String boundary = pageData.getString("Boundary");
				String alpha = pageData.getString("Alpha");
				// New entries are numbered from the existing page count: with two pages the first
				// new page goes to Templates/Template_2 and Pages/Page_2.
				String tempContentPath = "Templates/Template_" + pageCount + "/Content.xml";
				// 模版
				String tempContent = ContentBuilder.buildContent(id, boundary, true, null != backgroundImage && !"".equals(backgroundImage.trim()), null != backgroundColor && !"".equals(backgroundColor));
				// Each buildContent call advances id, so the image id is read after the template
				// content and the page id after the page content; reordering these calls changes
				// which ids the resources and elements get.
				int imgId = id.get();
				String pageContentPath = "Pages/Page_" + pageCount + "/Content.xml";
				// Page json数据创建一个空的页面
				String pageContent = ContentBuilder.buildContent(id, boundary, false, false, false);
				int templateId = id.get();
				// 模版标签
				Element templatePage = XmlUtil.createElement("TemplatePage", true)
						.addAttribute("ID", "" + templateId);
				// The TemplatePage takes the id reached after the page content, and the Page
				// element takes the next one.
				templatePage.addAttribute("BaseLoc", tempContentPath);
				// 页面标签
				Element pageElement = XmlUtil.createElement("Page", true)
						.addAttribute("ID", "" + id.incrementAndGet());
				pageElement.addAttribute("BaseLoc", pageContentPath);
				// 最终使用的页面的ID，与现有的页面进行关联
				document.getRootElement().element("CommonData").add(templatePage);
				pageIds.add(pageElement);
				// 有一张背景图，就要在DocumentRes中添加多媒体
				pageCount++;
				// A background image needs a resource entry: "png" in the generated resource XML
				// is swapped for the real postfix, non data:image strings use "jpg" and SVG uses
				// "png".
				if (null != backgroundImage && !"".equals(backgroundImage.trim())) {
					String base64Start = backgroundImage.substring(0, backgroundImage.indexOf(",") + 1);
					String postfix = backgroundImage.substring(11, backgroundImage.indexOf(";"));
					if (!base64Start.startsWith("data:image")) {
						postfix = "jpg";
					}
					if (base64Start.contains("svg")) {
						postfix = "png";
					}
					String imgStr = ContentBuilder.documentResXml(imgId).replace("png", postfix);
					// Without DocumentRes.xml only a reference is added to CommonData; otherwise
					// the new MultiMedias block is appended to the latest copy in filesMap, so
					// several pages accumulate in one file.
					if (null == docResBytes) {
						document.getRootElement().element("CommonData").add(XmlUtil.createTextElement("DocumentRes", "DocumentRes.xml", true));
					} else {
						Document docRes = XmlUtil.parse(new String(filesMap.getOrDefault("Doc_0/DocumentRes.xml", docResBytes), StandardCharsets.UTF_8));
						Element multiMedias = (Element) XmlUtil.parse(imgStr).getRootElement().element("MultiMedias").clone();
						docRes.getRootElement().add(multiMedias);
						filesMap.put("Doc_0/DocumentRes.xml", docRes.asXML().getBytes(StandardCharsets.UTF_8));
					}
					// The payload after the first comma is decoded.
					byte[] imgBytes = Base64.getDecoder().decode(backgroundImage.replace(base64Start, ""));
					// SVG backgrounds are converted to PNG bytes and stored with a .png name (postfix
					// was set to png above).
					if (base64Start.contains("svg")) {
						imgBytes = SvgConverter.toPng(imgBytes);
					}
					tempContent = ContentBuilder.appendImage(id, tempContent, imgBytes, backgroundImageSize);
					tempContent.replace("png", postfix);
					// The stored file name uses imgId and postfix, the same values written into
					// the resource XML above.
					filesMap.put("Doc_0/Res/Img_" + imgId + "." + postfix, imgBytes);
				}
				// 修改模版里面的透明度
				String tempContent_color = tempContent.replace("9528", null == alpha ? "255" : alpha);
				tempContent_color = tempContent_color.replace("9527", TemplateUtil.convertColor(backgroundColor));
				filesMap.put("Doc_0/" + tempContentPath, tempContent_color.getBytes(StandardCharsets.UTF_8));
				filesMap.put("Doc_0/" + pageContentPath, pageContent.getBytes(StandardCharsets.UTF_8));
			}
		}
		// 存储一下修改后的id
		document.getRootElement().element("CommonData").element("MaxUnitID").setText("" + id.get());
		// MaxUnitID keeps the last id used, so later additions continue the numbering, and the
		// Pages list is rebuilt from pageIds.
		document.getRootElement().element("Pages").clearContent();
		pageIds.forEach(document.getRootElement().element("Pages")::add);
		filesMap.put("Doc_0/Document.xml", document.asXML().getBytes(StandardCharsets.UTF_8));
	}

	public File findTemplateFile(String templateName) {
		// 既可能是加密的ofd模板，也可能是非加密的解压后的zip包,两者命名不同，但其实同一个模版标识
		String cacheKey_ = TemplateUtil.pathKey(templateName);
		if (templateConfig.getPackageData()) {
			// 为了与不加密的zip包类型进行区分，需要自定义模版名称
			cacheKey_ = TemplateUtil.pathKey(templateName + "_data");
		}
		Object cacheObject = TemplateUtil.getCache().getIfPresent(cacheKey_);
        File file;
		// The path cached by generateTemplate wins; otherwise the path it would have used under
		// dataDir is tried, and null is returned unless a regular file exists.
		if (null != cacheObject) {
			file = new File((String) cacheObject);
		} else {
			file = new File(dataDir + "/" + templateName + "/" + templateName + (templateConfig.getPackageData() ? ".ofd" : "_Download.zip"));
		}
		if (file.exists() && file.isFile()) {
			return file;
		} else {
			return null;
		}
	}

	/**
	 * 把表单页面转化为模版文档与数据文档的页面节点
	 * <p>
	 * 每个页面的key有：
	 * <p>
	 * base，基础信息
	 * elements，子对象集合，Array类型
	 *
	 * @param jsonArray 页面数组
	 */
	private void buildPageElements(Document doc, Document res, JSONArray jsonArray, List<JSONObject> base) {
		// Each page adds a form.xml Page and a data.xml Page, both with a 1-based PageID, and its
		// base object goes to the list used by fillPageTemplates.
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject page = jsonArray.getJSONObject(i);
			base.add(page.getJSONObject("base"));
			JSONArray elementArray = page.getJSONArray("elements");
			JSONObject pageBase = page.getJSONObject("base");

			if (null != elementArray) {
				if (elementArray.size() < 1) {
				}
			}
			Element pageEle = XmlUtil.createElement("Page", true).addAttribute("PageID", "" + (i + 1));
			if (null != pageBase.getString("PageHeaderSpace")) {
				pageEle.addAttribute("PageHeaderSpace", pageBase.getString("PageHeaderSpace"));
			}
			if (null != pageBase.getString("PageFooterSpace")) {
				pageEle.addAttribute("PageFooterSpace", pageBase.getString("PageFooterSpace"));
			}
			doc.getRootElement().add(pageEle);
			Element pageEleRes = XmlUtil.createElement("Page", false).addAttribute("PageID", "" + (i + 1));
			res.getRootElement().add(pageEleRes);
			// Element ids restart at 0 for each page, so they are unique only within a page.
			AtomicInteger eleId = new AtomicInteger(0);
			if (null != elementArray && elementArray.size() > 0) {
				for (int j = 0; j < elementArray.size(); j++) {
					// convertElement removes ViewName from the form element, so ViewName ends up
					// only as a comment in the data XML; it returns null for columns that must not
					// get a data node.
					Element ele = buildElement(elementArray.getJSONObject(j), true, eleId);
					Element eleRes = convertElement(ele);
					pageEle.add(ele);
					if (null != eleRes) {
						pageEleRes.add(eleRes);
					}
				}
			}
		}
	}

	/**
	 * 根据json构造控件
	 *
	 * @param jsonObject 控件数据，包含base、exc、elements
	 */
	private Element buildElement(JSONObject jsonObject, boolean page, AtomicInteger eleId) {
		// base and exc must both be present, since exc is read before any check.
		JSONObject base = jsonObject.getJSONObject("base");
		JSONObject exc = jsonObject.getJSONObject("exc");
		JSONArray elementArray = jsonObject.getJSONArray("elements");
		String modelName = base.getString("EleType");
		String capital = exc.getString("Capital");

		// 处理金额特殊
		if ("TextBox".equals(modelName) && "true".equals(capital)) {
			modelName = "Money";
		} else if ("TableColumn".equalsIgnoreCase(modelName)) {
			modelName = "Column";
		} else if ("TextBox".equalsIgnoreCase(modelName) && "0".equalsIgnoreCase(base.getString("Alpha"))) {
			// 透明度为0，使用隐形框
			modelName = "HiddenBox";
		}
		Element element = XmlUtil.createElement(modelName, true);
		// 对可能是组合控件的元素进行处理
		if (null != elementArray && elementArray.size() > 0) {
			for (int k = 0; k < elementArray.size(); k++) {
				element.add(buildElement(elementArray.getJSONObject(k), false, eleId));
			}
			// A composite copies only exc, then sets the prefixed Name, ViewName, Boundary and the
			// prefixed reference attributes directly.
			copyAttributes(element, exc, false);
			element.addAttribute("Name", "/Template/Page/" + base.getString("Name"));
			if (StringUtils.isNotBlank(base.getString("ViewName"))) {
				element.addAttribute("ViewName", base.getString("ViewName"));
			}
			// 补充一些特殊的属性
			if (StringUtils.isNotBlank(exc.getString("SrcDataColumnEleName"))) {
				element.addAttribute("SrcDataColumnEleName", "/Template/Page/" + exc.getString("SrcDataColumnEleName"));
			}
			// 处理FormMultiMediaName
			if (StringUtils.isNotBlank(exc.getString(FORM_MULTI_MEDIA_NAME))) {
				element.addAttribute("FormMultiMediaName", "/Template/Page/" + exc.getString(FORM_MULTI_MEDIA_NAME));
			}

			element.addAttribute("Boundary", base.getString("Boundary"));
		} else {
			// 复制基础属性，再复制扩展属性
			copyAttributes(element, base, page);
			// 隐形框的属性创建
			if (!"HiddenBox".equalsIgnoreCase(modelName)) {
				copyAttributes(element, exc, page);
				if ("BarCode".equalsIgnoreCase(modelName) && null != exc.getString("BackgroundColor")) {
					element.addAttribute("BackgroundColor", exc.getString("BackgroundColor"));
				}
			} else {
				// A HiddenBox skips exc and gets its plain trimmed name, replacing any prefixed
				// Name set from base.
				element.addAttribute("Name", base.getString("Name").trim());
			}
			// 处理一下PageNumber的Name属性
			if ("PageNumber".equalsIgnoreCase(element.getName())) {
				// For PageNumber, TagName is dropped and the Name is taken from NumType.
				if (null != element.attribute("TagName")) {
					element.remove(element.attribute("TagName"));
				}
				element.addAttribute("Name", element.attributeValue("NumType"));
			}
		}
		if ("TextBox".equalsIgnoreCase(modelName)) {
		}
		element.addAttribute("ID", "" + eleId.incrementAndGet());
		return element;
	}

	/**
	 * 这是表单解析的元素转成blv的方式
	 *
	 * @param element 模版中的控件元素
	 */
	private Element convertElement(Element element) {
		String name = element.getName();
		// Every element passed in must carry a Name; its path prefix is removed to get the data
		// node's tag.
		String tagName = element.attributeValue("Name").replace("/Template/Page/", "");
		initDefaultValues();
		String res = valueMap.get(name);
		// A column becomes a node holding one Items child with its converted children; columns
		// whose data comes from another column via SrcDataColumnEleName get no node.
		if ("Column".equalsIgnoreCase(name)) {
			// 带有SrcDataColumnEleName属性的分组不生成数据节点
			if (StringUtils.isNotBlank(element.attributeValue("SrcDataColumnEleName"))) {
				return null;
			} else {
				Element dataElement = XmlUtil.createElement(tagName, false);
				Element items = XmlUtil.createElement("Items", false);
				// 添加一些viewName的属性
				Attribute viewNameAttr = element.attribute("ViewName");
				if (null != viewNameAttr) {
					dataElement.addComment(viewNameAttr.getValue());
					element.remove(viewNameAttr);
				}
				if (StringUtils.isNotBlank(element.attributeValue("ColumnDividerEleName"))) {
					items.addAttribute("Separator", "true");
				}
				dataElement.add(items);
				for (Element child : element.elements()) {
					Element ele = convertElement(child);
					if (null != ele) {
						items.add(ele);
					}
				}
				return dataElement;
			}
		}
		// 没有预设内容时使用空字符串
		if (null == res) {
			res = "";
		}
		Element dataElement;
		// 如果是加载为“表单结构”类型，则需要在表单元素名称e节点的name属性存储更名前的名称
		if (templateConfig.getEnableDataTag()) {
			dataElement = XmlUtil.createTextElement("Data", res, false);
			dataElement.addAttribute("Name", tagName);
		} else {
			dataElement = XmlUtil.createTextElement(tagName, res, false);
		}
		if ("MultiMedia".equalsIgnoreCase(name)) {
			dataElement.add(XmlUtil.createElement("Thumbnail", false).addText("可选：多媒体缩略图base64字符串数据"));
		}
		// 添加一些viewName的属性
		Attribute viewNameAttr = element.attribute("ViewName");
		if (null != viewNameAttr) {
			dataElement.addComment(viewNameAttr.getValue());
			element.remove(viewNameAttr);
		}
		return dataElement;
	}

	/**
	 * 各类控件在数据文件中的默认内容，首次使用时填充；未列出的控件默认内容为空
	 */
	private static void initDefaultValues() {
		// Filled only while empty, so the defaults are added once and shared by all instances.
		if (valueMap.isEmpty()) {
			valueMap.put("MultiMedia", "可选：多媒体base64字符串数据");
		}
	}

	/**
	 * 拷贝属性到XML属性里面
	 *
	 * @param element 元素
	 * @param jsonObject 原始数据
	 * @param page 是否是页面生成，包含PAGEID跟ID
	 */
	private void copyAttributes(Element element, JSONObject jsonObject, boolean page) {
		// Each key becomes an attribute unless a rule below turns it into text, child elements or
		// a prefixed value.
		Iterator<String> iterator = jsonObject.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = null == jsonObject.getString(key) ? null : jsonObject.getString(key).trim();
			// 特殊的属性直接跳过处理，blv不需要
			if (INTERNAL_KEYS.contains(key) || null == value || "".equals(value)) {
				continue;
			}
			// 颜色值转换
			if (COLOR_ATTRIBUTES.contains(key)) {
				value = TemplateUtil.convertColor(value).trim();

			}
            // 页面级控件或计算控件的Name，以及引用其他控件名称的属性，需要加上完整路径
			else if ((("Name".equalsIgnoreCase(key) && (page || "Cal".equals(element.getName())))
					// HiddenEleNames转化为/Template/Page/xxx的逗号拼接形式
					|| "HeaderEleName".equalsIgnoreCase(key) || "HiddenEleNames".equalsIgnoreCase(key) || FORM_MULTI_MEDIA_NAME.equalsIgnoreCase(key))) {
				// Single names get the prefix; HiddenEleNames, or any such key on a Cal element,
				// is split by commas: "a, b" becomes "/Template/Page/a,/Template/Page/b".
				if (!"Cal".equals(element.getName()) && !"HiddenEleNames".equalsIgnoreCase(key)) {
					value = "/Template/Page/" + value;
				} else {
					String temp = "";
					for (String s : value.split(",")) {
						temp += ",/Template/Page/" + s.trim();
					}
					value = temp.substring(1);
				}
				// 字号换算
			} else if ("FontSize".equals(key)) {
				// FontSize is passed through TemplateUtil.convertUnit with 72.
				value = "" + TemplateUtil.convertUnit(72d, Double.parseDouble(value));
			}
            else if (CONTENT.equals(key)) {
				// Content becomes the element's text instead of an attribute.
				element.addText(value);
				continue;
			}
			// 处理EqualHeightEleName这个属性的值，前台存储的时候是数组类型的值
			else if ("EqualHeightEleName".equalsIgnoreCase(key)) {
				// The front end stores a JSON array: ["a","b"] becomes
				// "/Template/Page/a,/Template/Page/b", and an empty array writes no attribute.
				JSONArray jsonArray = JSONArray.parseArray(value);
				StringBuilder temp = new StringBuilder();
				for (Object j : jsonArray) {
					temp.append(",/Template/Page/").append(j.toString());
				}
				if (temp.length() < 1) {
					continue;
				}
				value = temp.substring(1);
			}
			// 处理复选框跟单选按钮
			else if ("Options".equalsIgnoreCase(key)) {
				// 这里要拆成子元素的方案
				JSONArray array = JSONArray.parseArray(value);
				String color = TemplateUtil.convertColor(jsonObject.getString("Color")).trim();
				String font = jsonObject.getString("Font");
				String fontSize = "" + TemplateUtil.convertUnit(72d, Double.parseDouble(jsonObject.getString("FontSize")));
				for (int i = 0; i < array.size(); i++) {
					JSONObject ops = array.getJSONObject(i);
					Element option = XmlUtil.createElement("Option", true);
					option.addAttribute("Key", ops.getString("Key"))
							.addAttribute("Value", ops.getString("Value"))
							.addAttribute("Color", color)
							.addAttribute("Font", font)
							.addAttribute("FontSize", fontSize).addAttribute("Boundary", ops.getString("Boundary"));
					element.add(option);
				}
				continue;
			}
			element.addAttribute(key, value);
		}

	}


    /**
     * @Description 快速生成，页面范围可以单独制定
     **/
    private byte[] renderPage(String taskId, byte[] templateBytes, byte[] imageBytes, String fileName, String pageArea) throws Exception {
        // The whole document gets one ImageTemplateInfo, so every page uses the same background
        // image.
        List<ImageTemplateInfo> list = new ArrayList<>();
        //对图片的宽高进行判断，缓存中有尺寸时优先使用
        double[] doubles = TemplateUtil.getImagePageSize(imageBytes);
        // A size cached by parseTemplate for an image upload replaces the measured one.
        Object widthSizeObj = TemplateUtil.getCache().getIfPresent(TemplateUtil.pageSizeKey(taskId));
        if (null != widthSizeObj) {
            doubles = (double[]) widthSizeObj;
        }
        ImageTemplateInfo imageTemplateInfo = new ImageTemplateInfo(imageBytes, fileName, (int) doubles[2], (float) doubles[0], (float) doubles[1], true, 255);
        // The page area comes from findBackgroundImageSize and is forwarded as the image's page
        // range.
        imageTemplateInfo.setPageRange(pageArea);
        list.add(imageTemplateInfo);

        return buildDocument(list, templateBytes);
    }

    /**
     * @Description 添加文件转换记录
     **/
    public void addTempFileRecord(String taskId, long createTime) throws Exception {
        // Cache values are read before locking; each missing value simply leaves its attribute
        // out.
        Object fileNameObj = TemplateUtil.getCache().getIfPresent(taskId);
        Object fileFormatObj = TemplateUtil.getCache().getIfPresent(TemplateUtil.sourceFormatKey(taskId));
        Object widthSizeObj = TemplateUtil.getCache().getIfPresent(TemplateUtil.pageSizeKey(taskId));
        String workDir = templateFileHandler.getWorkDir();
        if (null == workDir) {
            workDir = TemplateUtil.workDir;
        }
        synchronized (LOCK) {
            // temp-data.xml must already exist under the work directory's config folder; a File
            // element is appended and the whole file rewritten.
            Path path = Paths.get(workDir + "/config/temp-data.xml");
            String xmlStr = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            Document document = XmlUtil.parse(xmlStr);
            Element element = XmlUtil.createElement("File", false).addAttribute("CreateTime", "" + createTime).addAttribute("TaskId", taskId);
            if (null != fileNameObj) {
                element.addAttribute("FileName", (String) fileNameObj);
            }
            if (null != fileFormatObj) {
                element.addAttribute("FileFormat", (String) fileFormatObj);
            }
            if (null != widthSizeObj) {
                double[] doubles = (double[]) widthSizeObj;
                // FileSize joins the three cached numbers with spaces.
                element.addAttribute("FileSize", doubles[0] + " " + doubles[1] + " " + doubles[2]);
            }
            document.getRootElement().add(element);
            Files.write(path, document.asXML().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * 构造ofd模板文件核心方法
     *
     * @param list        图片模板信息
     * @param templateXml 模板xml文件
     * @return 生成的ofd模板文件数据
     * @throws Exception
     */
    private byte[] buildDocument(List<ImageTemplateInfo> list, byte[] templateXml) throws Exception {
        //设置ofd和document的文件内容
        Document ofdDocument = XmlUtil.parse(ContentBuilder.ofdXml());
        // Builds the OFD from fixed OFD.xml and Document.xml skeletons plus one template page and
        // one empty page per list entry, numbered by a shared counter starting at 0.
        Document documentDocument = XmlUtil.parse(ContentBuilder.documentXml());
        //页面id生成器
        AtomicInteger maxUnitId = new AtomicInteger(0);
        //存放ofd包内各文件路径及内容
        Map<String, byte[]> templateMap = new HashMap<>();
        //资源描述文件DocumentRes.xml
        Document resDocument = null;

        int i = 0;
        //遍历每个模板信息
        for (ImageTemplateInfo info : list) {
            // Each page spans "0 0 X Y", so X and Y are the page width and height.
            String size = "0 0 " + info.getX() + " " + info.getY();
            //构造对应模板xml文件
            String templateContent = ContentBuilder.buildContent(maxUnitId, size, true, (info.getImageData() != null && info.getImageData().length > 0), (null != info.getPath())).replace("9528", "" + info.getOpacity());
            // The template content has its opacity marker replaced, and its color marker replaced
            // when a color path is set.
            if (null != info.getPath()) {
                templateContent = templateContent.replace("9527", info.getPath());
            }
            //构造背景图片的唯一id
            int imageId = maxUnitId.get();
            //如果存在背景图片，则构造模板对应的图片资源，并加上可能的剪切
            if (null != info.getImageData() && info.getImageData().length > 0) {
                // The image id is read before the image is appended, and the page id after the
                // page content, so these steps must keep their order.
                templateContent = ContentBuilder.appendImage(maxUnitId, templateContent, info.getImageData(), info.getPageRange());
            }
            //构造对应page
            String page = ContentBuilder.buildContent(maxUnitId, size, false, false, false);
            //生成唯一id
            int pageId = maxUnitId.get();
            //构造content数组
            String key = "Doc_0/Pages/Page_" + i + "/Content.xml";
            // Entries are numbered by list position i, so page and template folders pair up.
            templateMap.put(key, page.getBytes(StandardCharsets.UTF_8));

            key = "Doc_0/Templates/Temp_" + i + "/Content.xml";
            templateMap.put(key, templateContent.getBytes(StandardCharsets.UTF_8));

            // The TemplatePage takes the page-content id and the Page element takes the next one.
            Element templateEle = XmlUtil.createElement("TemplatePage", true).addAttribute("ID", "" + pageId).addAttribute("BaseLoc", "Templates/Temp_" + i + "/Content.xml");
            //加入Document.xml中
            documentDocument.getRootElement().element("CommonData").add(templateEle);
            //构造页节点
            Element pageEle = XmlUtil.createElement("Page", true).addAttribute("ID", "" + maxUnitId.incrementAndGet()).addAttribute("BaseLoc", "Pages/Page_" + i + "/Content.xml");
            //加入到document.xml
            (documentDocument.getRootElement().element("Pages")).add(pageEle);

            if (null != info.getImageData() && info.getImageData().length > 0) {
                //构造资源
                String imageSuffix = (null == info.getImageName() ? "jpg" : info.getImageName());
                String resEntryKey = "Doc_0/Res/Img_" + imageId + "." + imageSuffix;
                Document document = XmlUtil.parse(ContentBuilder.documentResXml(imageId).replace("png", imageSuffix));
                // The first resource document is kept whole; later ones contribute only their
                // MultiMedia element.
                if (null == resDocument) {
                    resDocument = document;
                } else {
                    resDocument.getRootElement().element("MultiMedias").add((Element) document.getRootElement().element("MultiMedias").element("MultiMedia").clone());
                }
                //存在背景图片
                templateMap.put(resEntryKey, info.getImageData());
            }
            i += 1;
        }
        //填充MaxUnitId值
        documentDocument.getRootElement().element("CommonData").element("MaxUnitID").setText("" + maxUnitId.get());
        // DocumentRes.xml is referenced and written only when at least one page has an image.
        if (null != resDocument) {
            //存在资源文件，指定Doc_0下DocumentRes.xml
            (documentDocument.getRootElement().element("CommonData")).add(XmlUtil.createTextElement("DocumentRes", "DocumentRes.xml", true));
            //获取资源文件内容
            templateMap.put("Doc_0/DocumentRes.xml", resDocument.asXML().getBytes(StandardCharsets.UTF_8));
        }

        //加入模板框-注起
        //设置FormDescription文件
        documentDocument.getRootElement().add(XmlUtil.createTextElement("Form", "form.xml", true));
        //加入模板框-注止
        if (templateConfig.getPackageData()) {
            //设置data文件
            documentDocument.getRootElement().add(XmlUtil.createTextElement("FormData", "/data.xml", true));
        }
        //ofd文件
        templateMap.put("OFD.xml", ofdDocument.asXML().getBytes(StandardCharsets.UTF_8));
        //document
        templateMap.put("Doc_0/Document.xml", documentDocument.asXML().getBytes(StandardCharsets.UTF_8));
        //添加模板框的描述信息
        templateMap.put("Doc_0/form.xml", templateXml);

        // All collected entries are zipped in memory and returned as the OFD bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OfdArchiveUtils.writeZip(templateMap, out);
        byte[] result = out.toByteArray();
        IOUtils.closeQuietly(out);
        return result;
    }

    private String findBackgroundImageSize(JSONArray pageArray) {
        // Returns the BackgroundImageSize of the first page whose TemplatePageId is "0", or null
        // when none is found.
        for (int i = 0; i < pageArray.size(); i++) {
            JSONObject pageBase = pageArray.getJSONObject(i).getJSONObject("base");
            if ("0".equalsIgnoreCase(pageBase.getString("TemplatePageId"))) {
                return pageBase.getString("BackgroundImageSize");
            }
        }
        return null;
    }
}
