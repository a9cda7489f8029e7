package com.yh.zenrovo.template;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenrovo.gentemplate.model.ImageTemplateInfo;
import com.yh.zenrovo.config.TemplateConfig;
import com.yh.zenrovo.template.util.ContentBuilder;
import com.yh.zenrovo.template.util.OfdArchiveUtils;
import com.yh.zenrovo.template.util.TemplateUtil;
import com.yh.zenrovo.template.util.XmlUtil;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("templateProcess")
public class TemplateProcess {
    private final static Logger logger = LoggerFactory.getLogger(TemplateProcess.class);
    private final static String contentKey = "Content";
    private static String dataDir = TemplateUtil.BASE_DIR + "/data";
    private static final String FORM_JSON_PATH = "Doc_0/form.json";
    private static final String FORM_DATA_PATH = "Doc_0/form.data";

    public static final Object LOCK = new Object();

    @Autowired
    private TemplateFileHandler templateFileHandler;
    @Autowired
    private TemplateConfig templateConfig;

    /**
     * @Description 快速生成，页面范围可以单独制定
     **/
    private byte[] renderPage(String taskId, byte[] templateBytes, byte[] imageBytes, String fileName, String pageArea) throws Exception {
        List<ImageTemplateInfo> list = new ArrayList<>();
        //对图片的宽高进行判断，缓存中有尺寸时优先使用
        double[] doubles = TemplateUtil.imageSize(imageBytes);
        // A size cached for this task takes precedence over the size measured from the image
        // bytes. The cached array must have the same layout and at least three elements.
        Object widthSizeObj = TemplateUtil.getCache().getIfPresent(TemplateUtil.sizeKey(taskId));
        if (null != widthSizeObj) {
            doubles = (double[]) widthSizeObj;
        }
        // Index 2 is passed as an int and indexes 0 and 1 as floats, in the order the array is
        // stored.
        ImageTemplateInfo imageTemplateInfo = new ImageTemplateInfo(imageBytes, fileName, (int) doubles[2], (float) doubles[0], (float) doubles[1], true, 255);
        imageTemplateInfo.setPageRange(pageArea);
        list.add(imageTemplateInfo);

        return buildDocument(list, templateBytes);
    }

    /**
     * @Description 添加文件转换记录
     **/
    public void addTempFileRecord(String taskId, long createTime) throws Exception {
        Object fileNameObj = TemplateUtil.getCache().getIfPresent(taskId);
        Object fileFormatObj = TemplateUtil.getCache().getIfPresent(TemplateUtil.formatKey(taskId));
        Object widthSizeObj = TemplateUtil.getCache().getIfPresent(TemplateUtil.sizeKey(taskId));
        // If no work directory is set, the base directory is used, so config/temp-data.xml must
        // exist under whichever one applies.
        String d = templateFileHandler.getWorkDir();
        if (null == d) {
            d = TemplateUtil.BASE_DIR;
        }
        // LOCK is static and public, so every caller shares it. The read, append and rewrite of
        // temp-data.xml must happen as one unit, or concurrent calls would each write back a file
        // missing the other's record.
        synchronized (LOCK) {
            Path path = Paths.get(d + "/config/temp-data.xml");
            String xmlStr = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            Document document = XmlUtil.parseText(xmlStr);
            Element element = XmlUtil.createElement("File", false).addAttribute("CreateTime", "" + createTime).addAttribute("TaskId", taskId);
            if (null != fileNameObj) {
                element.addAttribute("FileName", (String) fileNameObj);
            }
            if (null != fileFormatObj) {
                element.addAttribute("FileFormat", (String) fileFormatObj);
            }
            if (null != widthSizeObj) {
                double[] doubles = (double[]) widthSizeObj;
                // The size is stored space-separated in array order, which matches the layout read
                // back in renderPage.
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
        Document ofdDocument = XmlUtil.parseText(ContentBuilder.ofdXml());
        Document documentDocument = XmlUtil.parseText(ContentBuilder.documentXml());
        //页面id生成器
        AtomicInteger maxUnitId = new AtomicInteger(0);
        //存放ofd包内各文件路径及内容
        Map<String, byte[]> templateMap = new HashMap<>();
        //资源描述文件DocumentRes.xml
        Document resDocument = null;

        // i numbers the Page_i and Temp_i entries in step, so page i always references template i.
        int i = 0;
        //遍历每个模板信息
        for (ImageTemplateInfo info : list) {
            // The box is the page origin followed by width and height. For example, width 210 and
            // height 297 give "0 0 210 297".
            String size = "0 0 " + info.getWidth() + " " + info.getHeight();
            //构造对应模板xml文件
            String templateContent = ContentBuilder.buildContent(maxUnitId, size, true, (info.getImageBytes() != null && info.getImageBytes().length > 0), (null != info.getText())).replace("9528", "" + info.getAlpha());
            if (null != info.getText()) {
                templateContent = templateContent.replace("9527", info.getText());
            }
            //构造背景图片的唯一id
            int imageId = maxUnitId.get();
            //如果存在背景图片，则构造模板对应的图片资源，并加上可能的剪切
            if (null != info.getImageBytes() && info.getImageBytes().length > 0) {
                templateContent = ContentBuilder.appendImage(maxUnitId, templateContent, info.getImageBytes(), info.getClip());
            }
            //构造对应page
            String page = ContentBuilder.buildContent(maxUnitId, size, false, false, false);
            //生成唯一id
            int pageId = maxUnitId.get();
            //构造content数组
            String key = "Doc_0/Pages/Page_" + i + "/Content.xml";
            templateMap.put(key, page.getBytes(StandardCharsets.UTF_8));

            key = "Doc_0/Templates/Temp_" + i + "/Content.xml";
            templateMap.put(key, templateContent.getBytes(StandardCharsets.UTF_8));

            Element templateEle = XmlUtil.createElement("TemplatePage", true).addAttribute("ID", "" + pageId).addAttribute("BaseLoc", "Templates/Temp_" + i + "/Content.xml");
            //加入Document.xml中
            documentDocument.getRootElement().element("CommonData").add(templateEle);
            //构造页节点
            Element pageEle = XmlUtil.createElement("Page", true).addAttribute("ID", "" + maxUnitId.incrementAndGet()).addAttribute("BaseLoc", "Pages/Page_" + i + "/Content.xml");
            //加入到document.xml
            (documentDocument.getRootElement().element("Pages")).add(pageEle);

            if (null != info.getImageBytes() && info.getImageBytes().length > 0) {
                //构造资源
                String imageSuffix = (null == info.getImageType() ? "jpg" : info.getImageType());
                String resEntryKey = "Doc_0/Res/Img_" + imageId + "." + imageSuffix;
                // Every occurrence of "png" in the resource XML is replaced with the actual
                // suffix.
                Document document = XmlUtil.parseText(ContentBuilder.documentResXml(imageId).replace("png", imageSuffix));
                // The first image's resource document becomes the base. Each later image only
                // contributes a cloned MultiMedia node, so only one DocumentRes.xml is produced.
                if (null == resDocument) {
                    resDocument = document;
                } else {
                    resDocument.getRootElement().element("MultiMedias").add((Element) document.getRootElement().element("MultiMedias").element("MultiMedia").clone());
                }
                //存在背景图片
                templateMap.put(resEntryKey, info.getImageBytes());
            }
            i += 1;
        }
        //填充MaxUnitId值
        documentDocument.getRootElement().element("CommonData").element("MaxUnitID").setText("" + maxUnitId.get());
        // DocumentRes.xml is referenced and packaged only when at least one page has a background
        // image.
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

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OfdArchiveUtils.writeZip(templateMap, out);
        byte[] result = out.toByteArray();
        // Closing a ByteArrayOutputStream releases nothing; the bytes have already been copied
        // out.
        IOUtils.closeQuietly(out);
        return result;
    }

    /**
     * This returns the BackgroundImageSize of the first page whose TemplatePageId is "0", or null
     * when no page matches.
     */
    private String findBackgroundImageSize(JSONArray pageArray) {
        for (int i = 0; i < pageArray.size(); i++) {
            JSONObject d = pageArray.getJSONObject(i).getJSONObject("base");
            if ("0".equalsIgnoreCase(d.getString("TemplatePageId"))) {
                return d.getString("BackgroundImageSize");
            }
        }
        return null;
    }
}
