package com.yh.zenrovo.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.yh.zenrovo.agent.ConvertClient;
import com.yh.zenrovo.agent.ConvertService;
import com.yh.zenrovo.agent.ImageSource;
import com.yh.zenrovo.m1.TemplateConfig;
import com.yh.zenrovo.m3.EnvironmentChecker;
import com.yh.zenrovo.template.m1.OfdArchiveUtils;
import com.yh.zenrovo.template.m1.TemplateUtil;
import com.yh.zenrovo.template.m1.XmlUtil;
import com.yh.zenrovo.template.model.TempData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value="templateProcess")
public class TemplateProcess {
    private static final Logger logger = LoggerFactory.getLogger(TemplateProcess.class);

    private static final List<String> SUPPORT_TYPE = Arrays.asList("doc,docx,wps,jpg,jpeg,png,bmp,gif,pdf,ofd".split(","));
    
    private static final List<String> IMG_TYPE = Arrays.asList("jpg,jpeg,png,bmp,gif".split(","));
    
    private static final List<String> COLOR_ATTR = Arrays.asList("BackgroundColor,Color,FillColor,ButtonCheckColor,ButtonColor".split(","));
    
    private static final String contentKey = "Content";
    
    private static String dataDir = TemplateUtil.workDir + "/data";

    private static ConvertClient convertClient;

    private static ConvertService convertService;

    public static final Object LOCK = new Object();

    @Autowired
    private TemplateFileHandler templateFileHandler;

    @Autowired
    private TemplateConfig templateConfig;

    // Collects the text fields of a PDF per page and removes the widget annotations from the file.
    private Map<Integer, JSONArray> extractFormFields(File file, TempData templateData) throws Exception{
        Map<Integer, JSONArray> result = new HashMap<>();
        if(file.exists() && file.getName().toLowerCase().endsWith(".pdf")){
            // Each page is scanned independently; only pages that yield at least one text field
            // get a key in the result map, so a missing key means no fields on that page, not an
            // error.
            PDDocument document = PDDocument.load(file);
            boolean isUpdated = false;
            for(int i = 0; i < document.getNumberOfPages(); i++){
                // Every Widget annotation is queued for removal, including non-text ones and ones
                // skipped below for lacking a name, so the saved PDF keeps no form widgets at all.
                List<PDAnnotation> delList = new ArrayList<>();
                PDPage page = document.getPage(i);
                List<PDAnnotation> annotations = page.getAnnotations();
                if(null == annotations || annotations.size() <= 0){continue;}

                JSONArray curPageArr = new JSONArray();
                for(int j = 0; j < annotations.size(); j++){
                    PDAnnotation annotation = annotations.get(j);
                    if(annotation.getSubtype().equals("Widget")){
                        delList.add(annotation);
                        // A widget with a parent is kept even without its own FT, because the name
                        // is taken from the parent's T entry below.
                        if(!COSName.TX.equals(annotation.getCOSObject().getItem(COSName.FT)) && null == annotation.getCOSObject().getItem(COSName.PARENT)){
                            continue;
                        }

                        String name = null;
                        if(null != annotation.getCOSObject().getItem(COSName.PARENT)){
                            // The parent reference is cast to COSObject, so a parent stored as a
                            // direct dictionary throws ClassCastException here.
                            COSBase n = ((COSObject) annotation.getCOSObject().getItem(COSName.PARENT).getCOSObject()).getItem(COSName.T);
                            name = n instanceof COSString ? ((COSString)n).getString() : null;
                        } else if(null != annotation.getCOSObject().getItem(COSName.T)) {
                            name = ((COSString)annotation.getCOSObject().getItem(COSName.T)).getString();
                        }

                        // Fields without a resolvable name cannot be bound to data and are dropped
                        // from the output, though still removed from the page.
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
                
                        // Defaults used when DA is absent: 4.5 and black as an RGB triple.
                        double fontSize = 4.5;
                        String color = "0 0 0";
                        if(null != annotation.getCOSObject().getItem(COSName.DA)){
                            String DA = ((COSString)annotation.getCOSObject().getItem(COSName.DA)).getString();
                            // DA is a content-stream fragment such as "/Helv 12 Tf 0 0 1 rg";
                            // index 1 is the font size, and with at least seven tokens indexes 3
                            // to 5 hold the three colour components.
                            String[] daArr = DA.split("\\s+");
                            // A DA with fewer than two tokens, or a non-numeric second token,
                            // throws here and aborts the whole extraction.
                            fontSize = TemplateUtil.convertPoints(Float.parseFloat(daArr[1]));
                
                            if(daArr.length >= 7){
                                color = daArr[3] + " " + daArr[4] + " " + daArr[5];
                            }
                        }
                
                        // Q is 0, 1 or 2 for left, centered or right; any other value would index
                        // outside this array.
                        String[] alignments = new String[]{"left", "center", "right"};
                        int textAlign = 0;
                        if(null != annotation.getCOSObject().getItem(COSName.Q)){
                            textAlign = ((COSInteger)annotation.getCOSObject().getItem(COSName.Q)).intValue();
                        }
                
                        // Coordinates are rebased from PDF bottom-left origin to a top-left origin
                        // relative to the crop box: x is measured from the crop box left edge, y
                        // from its top edge down to the field's top.
                        float x = annotation.getRectangle().getLowerLeftX() - annotation.getPage().getCropBox().getLowerLeftX();
                        float y = annotation.getPage().getCropBox().getUpperRightY() - annotation.getRectangle().getUpperRightY();
                        float width = annotation.getRectangle().getWidth();
                        float height = annotation.getRectangle().getHeight();
                        JSONObject entry = new JSONObject();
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
                        // Line spacing is set equal to the font size, giving single spacing.
                        entry.put("LineSpace",fontSize);
                        entry.put("Type","TextBox");
                        curPageArr.add(entry);
                    }
                }

                if(curPageArr.size() > 0){
                    result.put(i, curPageArr);
                }

                if(delList.size() > 0){
                    // Removal happens after iterating the page's annotations so the loop above
                    // never sees a list being modified.
                    page.getAnnotations().removeAll(delList);
                    isUpdated = true;
                }
            }

            if(isUpdated){
                // The source file is overwritten only when something was removed, so PDFs without
                // widgets are left byte-for-byte unchanged.
                document.save(file);
            }

            document.close();
        }
        return result;
    }

    /**
     * Resolves indirect references recursively and renders numbers and booleans as text; any other
     * COS type yields null.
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

    /**
     * Returns true only for an .ofd file that carries both form.xml and form.json; form.data and
     * form.image are optional and are written out only when present.
     */
    private boolean loadOfdData(File templateFile, TempData templateData, String templatePath, String ofdPath) throws Exception {
        if(templateFile.getName().endsWith(".ofd")){
            byte[] formXml = OfdArchiveUtils.readEntry(templateFile, "Doc_0/form.xml");
            byte[] formJson = OfdArchiveUtils.readEntry(templateFile, "Doc_0/form.json");
            byte[] formData = OfdArchiveUtils.readEntry(templateFile, "Doc_0/form.data");
            byte[] formImage = OfdArchiveUtils.readEntry(templateFile, "Doc_0/form.image");
            if(null == formJson || null == formXml){
                return false;
            }
            if(null != formImage){
                Map<String, byte[]> images = OfdArchiveUtils.unzip(formImage);
                Map<String, String> processedImages = new HashMap<>();
                for(Map.Entry<String, byte[]> entry : images.entrySet()){
                    // The image key is the part of the entry name between the last "-" and the
                    // last "."; for "page-12.png" the key is "12" and the extension passed for
                    // encoding is "png".
                    String key = entry.getKey().substring(entry.getKey().lastIndexOf("-") + 1, entry.getKey().lastIndexOf("."));
                    byte[] data = entry.getValue();
                    String base64 = TemplateUtil.encodeImage(data, entry.getKey().substring(entry.getKey().lastIndexOf(".")+1));
                    processedImages.put(key, base64);
                }
                templateData.setImages(processedImages);
                // The raw image archive is written to ofdPath unchanged, alongside the decoded
                // copies kept in templateData.
                Files.write(Paths.get(ofdPath), formImage);
            }
            
            if(null != formData){
                Files.write(Paths.get(new File(templatePath).getParent() + "/" + TemplateUtil.buildFileName(templateData.getTemplateId(), "data")), formData);
            }

            JSONArray pageList = JSON.parseArray(new String(formJson, StandardCharsets.UTF_8));

            templateData.setPages(pageList);
            return true;
        }
        return false;
    }

    /**
     * Accepts only paths strictly below dataDir after normalising, so ids containing ".." or
     * resolving to dataDir itself are rejected.
     */
    private static boolean isInsideDataDir(File dir) {
        Path base = Paths.get(dataDir).toAbsolutePath().normalize();
        Path target = dir.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    private String resolveTemplatePath(String templateId, String fileName) throws Exception {
        // The id is checked against dataDir before any directory is created, so an escaping id
        // never causes a mkdir outside it.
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
        EnvironmentChecker.check();
        JSONObject request = JSON.parseObject(requestJson);
        String templateId = request.getString("TemplateId");
        // docType defaults to "OFD"; any other value is stamped as a DocType attribute on OFD.xml
        // further down.
        String docType = StringUtils.isBlank(request.getString("docType")) ? "OFD" : request.getString("docType");
        JSONArray pages = request.getJSONArray("pages");
        if(null == pages || pages.size() < 1){
            throw new RuntimeException("模板生成失败，pages数据为空");
        }

        File templateDir = new File(dataDir + "/" + templateId);
        if(!isInsideDataDir(templateDir) || !templateDir.exists() || !templateDir.isDirectory()){
            throw new RuntimeException("模板生成失败，资源目录不存在！");
        }

        File multiData = TemplateUtil.findFile(templateDir, "_Import.");
        File template = TemplateUtil.findFile(templateDir, "_Template.");

        // A cached source format means the template was uploaded from a convertible file; without
        // it the form is filled from page data alone.
        Object cachedFormat = TemplateUtil.cache().getIfPresent(TemplateUtil.formatKey(templateId));
        String formatType = null == cachedFormat ? null : (String)cachedFormat;
        Document formXml = XmlUtil.createDocument("Forms");
        Document templateXml = XmlUtil.createTemplateDocument("Template");

        List<String> ofds = new ArrayList<>();
        byte[] ofdData = null;

        // Must run before form.json is serialised and before formXml is used, because it fills
        // formXml, templateXml and the ofds list from pages.
        buildPageElements(formXml, templateXml, pages, ofds);
        Map<String, byte[]> ofdArchive = new HashMap<>();
        ofdArchive.put("Doc_0/form.json", pages.toJSONString().getBytes(StandardCharsets.UTF_8));

        if(null == formatType){
            ofdData = fillFormData(pages, formXml.asXML().getBytes(StandardCharsets.UTF_8));
        } else {
            formXml.getRootElement().addAttribute("SourceFormat", formatType);
            ByteArrayOutputStream outputStream = null;
            String templateExt = template.getName().substring(template.getName().lastIndexOf(".")+1);
            // Image sources are rendered directly only when both the cached format and the stored
            // template file are images.
            if(IMG_TYPE.contains(formatType) && IMG_TYPE.contains(templateExt)){
                ofdData = renderPage(templateId, formXml.asXML().getBytes(StandardCharsets.UTF_8), Files.readAllBytes(Paths.get(template.getAbsolutePath())), formatType, findBackgroundImageSize(pages));
            } else if(template.getAbsoluteFile().getName().toLowerCase().endsWith(".ofd") && OfdArchiveUtils.hasEntry(template, "Doc_0/form.xml") && OfdArchiveUtils.hasEntry(template, "Doc_0/form.json")){
                if(IMG_TYPE.contains(formatType)){
                    ofdData = renderPage(templateId, formXml.asXML().getBytes(StandardCharsets.UTF_8), Files.readAllBytes(Paths.get(multiData.getAbsolutePath())), formatType, findBackgroundImageSize(pages));
                } else {
                    outputStream = new ByteArrayOutputStream();
                    convertService.convert(new ImageSource(Files.readAllBytes(Paths.get(multiData.toURI())), formatType), outputStream, 0, new ByteArrayInputStream(formXml.asXML().getBytes(StandardCharsets.UTF_8)));
                    ofdData = outputStream.toByteArray();
                    IOUtils.closeQuietly(outputStream);
                }
            } else {
                outputStream = new ByteArrayOutputStream();
                convertClient.convert(template, outputStream, 0, new ByteArrayInputStream(formXml.asXML().getBytes(StandardCharsets.UTF_8)));
                ofdData = outputStream.toByteArray();
                IOUtils.closeQuietly(outputStream);
            }

            // Only checked on the converted branch; the fillFormData branch relies on its own
            // result.
            if(null == ofdData){
                throw new RuntimeException("模板生成失败，模板数据为空！");
            }

            byte[] dataContent = null;
            // The original import file is preferred as form.data; the template file is the
            // fallback.
            File multiRefFile = TemplateUtil.findFile(templateDir, "_Import.");
            if(null != multiRefFile){
                dataContent = Files.readAllBytes(Paths.get(multiRefFile.getAbsolutePath()));
            } else {
                dataContent = Files.readAllBytes(Paths.get(template.getAbsolutePath()));
            }
            ofdArchive.put("Doc_0/form.data", dataContent);
            // template is reused here for the _Image file, so the earlier template reference is no
            // longer available after this line.
            template = TemplateUtil.findFile(templateDir, "_Image.");
            if(null != template){
                ofdArchive.put("Doc_0/form.image", Files.readAllBytes(Paths.get(template.getAbsolutePath())));
            }
        }

        if(ofds.size() > 0 && null != formatType){
            fillPageTemplates(ofdData, ofds, ofdArchive);
        }

        // OFD.xml is patched only when it exists in the generated archive; otherwise the DocType
        // is silently not applied.
        if(!"OFD".equalsIgnoreCase(docType)){
            byte[] content = OfdArchiveUtils.extractEntry(ofdData, "OFD.xml");
            if(null != content){
                Document document = XmlUtil.parse(new String(content, StandardCharsets.UTF_8));
                document.getRootElement().addAttribute("DocType", docType);
                ofdArchive.put("OFD.xml", document.asXML().getBytes(StandardCharsets.UTF_8));
            }
        }

        byte[] ofdContent = OfdArchiveUtils.putEntries(ofdData, ofdArchive);
        Map<String, byte[]> result = new HashMap<>();
        byte[] dataXml = templateXml.asXML().getBytes(StandardCharsets.UTF_8);
        result.put("template.ofd", ofdContent);
        result.put("data.xml", dataXml);
        // Debug mode returns the archive contents without writing the download zip, updating
        // caches or saving the template.
        if(!debugMode){
            File downloadFile = new File(dataDir + "/" + templateId + "/" + templateId + "_Download.zip");
            FileOutputStream outputStream = new FileOutputStream(downloadFile);
            OfdArchiveUtils.zip(result, outputStream);
            // The download path is cached before the stream is closed; the zip must be fully
            // written by zip() for readers of this path to see complete data.
            TemplateUtil.cache().put(TemplateUtil.pathKey(templateId), downloadFile.getAbsolutePath());
            IOUtils.closeQuietly(outputStream);

            if(templateConfig.getPackageData()){
                List<Element> elements = templateXml.getRootElement().elements();                
                XmlUtil.prepareElements(elements);
                // The packaged variant embeds data.xml after prepareElements has altered
                // templateXml, while result keeps the earlier dataXml bytes.
                ofdContent = OfdArchiveUtils.putEntry(ofdContent, "data.xml", templateXml.asXML());
                Path ofdPath = Paths.get(dataDir + "/" + templateId + "/" + templateId + ".ofd");
                Files.write(ofdPath, ofdContent);
                TemplateUtil.cache().put(TemplateUtil.pathKey(templateId + "_data"), ofdPath.toAbsolutePath().toString());
            }

            Object cachedTemplate = null;
            String sourcePath = null;
            if(null != templateId){
                cachedTemplate = TemplateUtil.cache().getIfPresent(templateId);
                sourcePath = null == cachedTemplate ? null : cachedTemplate.toString();
            }
            // sourcePath is null when nothing is cached under the template id.
            templateFileHandler.saveTemplate(sourcePath, dataXml, ofdContent, variables, params);
        }
        
        return result;
    }

}
