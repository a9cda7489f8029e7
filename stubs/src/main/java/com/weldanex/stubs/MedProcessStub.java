/*
 * Registers two routes whose actions run through handle, which answers HTTP 200 with a JSON
 * envelope: code 200 with the action's map, or code 500 with the exception message. convert writes
 * the source (base64, one URL or storage path, or several) to temp files, converts PDF or images
 * with ofdrw, copies OFD unchanged and counts pages. execute picks templateToOfd, htmlToOfd or
 * addAttachment by abilityCode. Each result goes through store, which writes
 * archive/yyyy/MM/dd/{uuid}_{name} under ROOT beside a .sm3 digest file, while resolve rejects
 * paths outside ROOT.
 */
package com.weldanex.stubs;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.http.HtmlUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.ofdrw.converter.ofdconverter.ImageConverter;
import org.ofdrw.converter.ofdconverter.PDFConverter;
import org.ofdrw.converter.ofdconverter.TextConverter;
import org.ofdrw.core.basicStructure.pageObj.Content;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.PageLayout;
import org.ofdrw.layout.edit.AdditionVPage;
import org.ofdrw.layout.edit.Attachment;
import org.ofdrw.layout.element.Paragraph;
import org.ofdrw.layout.element.Position;
import org.ofdrw.reader.OFDReader;

/**
 * STAND-IN for med-process (the document processing service), Feign client ProcessFeignClient.
 * <ul>
 *   <li>POST /internal/process/ofd/convert: PDF (ofdrw PDFConverter), JPG/JPEG/PNG/BMP (ofdrw ImageConverter),
 *   OFD (read and kept) to OFD; other formats fail plainly.</li>
 *   <li>POST /internal/process/execute: abilityCode TEMPLATE_TO_OFD (data XML values written onto the template
 *   OFD's first page), HTML_TO_OFD (uri / htmlStr / file, text of the page laid out with ofdrw TextConverter),
 *   ADD_ATTACHMENT (ofdrw attachments added to the source OFD).</li>
 * </ul>
 * Source paths and results live in the app's local storage (env STORAGE_ROOT, same as the app's
 * storage.local.root; default ${java.io.tmpdir}/med-storage), laid out as the app's LocalStorageService does:
 * archive/yyyy/MM/dd/{uuid}_{name} plus a .sm3 file holding the SM3 of the content.
 */
public class MedProcessStub {

    static final Path ROOT = Paths.get(StubServer.env("STORAGE_ROOT",
            Paths.get(System.getProperty("java.io.tmpdir"), "med-storage").toString())).toAbsolutePath().normalize();

    public static void register(HttpServer server) {
        server.createContext("/internal/process/ofd/convert", ex -> handle(ex, MedProcessStub::convert));
        server.createContext("/internal/process/execute", ex -> handle(ex, MedProcessStub::execute));
    }

    interface Action {
        Map<String, Object> run(JSONObject body) throws Exception;
    }

    private static void handle(HttpExchange ex, Action action) throws IOException {
        JSONObject resp = new JSONObject();
        try {
            Map<String, Object> data = action.run(JSON.parseObject(Http.body(ex)));
            resp.put("code", 200);
            resp.put("msg", "success");
            resp.put("data", data);
        } catch (Exception e) {
            resp.put("code", 500);
            resp.put("msg", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        Http.json(ex, 200, resp.toJSONString());
    }

    // ---------- convert ----------

    private static Map<String, Object> convert(JSONObject body) throws Exception {
        JSONObject p = body.getJSONObject("params");
        if (p == null) {
            throw new IllegalArgumentException("params为空，无源文件");
        }
        List<Path> sources = new ArrayList<>();
        String name = p.getString("sourceFileName");
        if (p.containsKey("sourceFileBase64")) {
            sources.add(tempFile(Base64.getDecoder().decode(stripDataUrl(p.getString("sourceFileBase64"))), name));
        } else if (p.containsKey("sourceFileUrl")) {
            name = StrUtil.blankToDefault(name, lastSegment(p.getString("sourceFileUrl")));
            sources.add(tempFile(fetch(p.getString("sourceFileUrl")), name));
        } else if (p.containsKey("sourceFileUrls")) {
            for (Object u : p.getJSONArray("sourceFileUrls")) {
                sources.add(tempFile(fetch(String.valueOf(u)), StrUtil.blankToDefault(name, lastSegment(String.valueOf(u)))));
            }
            name = StrUtil.blankToDefault(name, lastSegment(String.valueOf(p.getJSONArray("sourceFileUrls").get(0))));
        } else {
            throw new IllegalArgumentException("无源文件: 需 sourceFileBase64 / sourceFileUrl / sourceFileUrls");
        }
        String format = StrUtil.blankToDefault(body.getString("sourceFormat"), ext(name)).toUpperCase(Locale.ROOT);
        Path out = Files.createTempFile("proc_", ".ofd");
        try {
            switch (format) {
                case "PDF" -> {
                    try (PDFConverter c = new PDFConverter(out)) {
                        c.convert(sources.get(0));
                    }
                }
                case "JPG", "JPEG", "PNG", "BMP" -> {
                    try (ImageConverter c = new ImageConverter(out)) {
                        for (Path s : sources) {
                            c.convert(s);
                        }
                    }
                }
                case "OFD" -> Files.copy(sources.get(0), out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                default -> throw new IllegalArgumentException("不支持的源格式: " + format);
            }
            int pages = pageCount(out);
            String fileName = baseName(StrUtil.blankToDefault(name, "document")) + ".ofd";
            Stored stored = store(Files.readAllBytes(out), fileName);
            Map<String, Object> extra = new LinkedHashMap<>();
            extra.put("storageType", "LOCAL");
            extra.put("totalPages", pages);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("fileUrl", stored.path);
            data.put("fileName", fileName);
            data.put("fileSize", stored.size);
            data.put("extra", extra);
            return data;
        } finally {
            Files.deleteIfExists(out);
            for (Path s : sources) {
                Files.deleteIfExists(s);
            }
        }
    }

    // ---------- execute ----------

    private static Map<String, Object> execute(JSONObject body) throws Exception {
        String ability = body.getString("abilityCode");
        JSONObject p = body.getJSONObject("params");
        if (p == null) {
            throw new IllegalArgumentException("params为空");
        }
        return switch (String.valueOf(ability)) {
            case "TEMPLATE_TO_OFD" -> templateToOfd(p);
            case "HTML_TO_OFD" -> htmlToOfd(p);
            case "ADD_ATTACHMENT" -> addAttachment(p);
            default -> throw new IllegalArgumentException("不支持的能力: " + ability);
        };
    }

    /** Writes each leaf of the data XML ("name: value") onto the template's first page. */
    private static Map<String, Object> templateToOfd(JSONObject p) throws Exception {
        byte[] template = Base64.getDecoder().decode(required(p, "templateFileBase64"));
        String xml = new String(Base64.getDecoder().decode(required(p, "xmlFileBase64")), StandardCharsets.UTF_8);
        Document doc = DocumentHelper.parseText(xml);
        List<String> lines = new ArrayList<>();
        collectLeaves(doc.getRootElement(), lines);
        Path src = tempFile(template, "template.ofd");
        Path out = Files.createTempFile("tpl_", ".ofd");
        try {
            try (OFDReader reader = new OFDReader(src); OFDDoc ofd = new OFDDoc(reader, out)) {
                AdditionVPage page = ofd.getAVPage(1);
                // a page drawn only through its template has no Content of its own: give it one to write on
                if (page.getPageObj().getContent() == null) {
                    page.getPageObj().setContent(new Content());
                }
                double y = 10;
                for (String line : lines) {
                    Paragraph para = new Paragraph(line, 3.5);
                    para.setPosition(Position.Absolute);
                    para.setXY(10d, y);
                    para.setWidth(180d);
                    page.add(para);
                    y += 6;
                }
            }
            String fileName = "template_" + StrUtil.blankToDefault(p.getString("templateId"), "x") + ".ofd";
            return result(store(Files.readAllBytes(out), fileName), fileName);
        } finally {
            Files.deleteIfExists(src);
            Files.deleteIfExists(out);
        }
    }

    private static Map<String, Object> htmlToOfd(JSONObject p) throws Exception {
        String html;
        String name;
        if (StrUtil.isNotBlank(p.getString("uri"))) {
            html = HttpUtil.get(p.getString("uri"), 30000);
            name = StrUtil.blankToDefault(baseName(lastSegment(p.getString("uri"))), "page");
        } else if (StrUtil.isNotBlank(p.getString("htmlStr"))) {
            html = p.getString("htmlStr");
            name = "html";
        } else {
            html = new String(Base64.getDecoder().decode(stripDataUrl(required(p, "sourceFileBase64"))), StandardCharsets.UTF_8);
            name = baseName(StrUtil.blankToDefault(p.getString("sourceFileName"), "index.html"));
        }
        String text = HtmlUtil.unescape(HtmlUtil.cleanHtmlTag(
                html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                        .replaceAll("(?i)<br\\s*/?>|</p>|</div>|</h\\d>|</li>|</tr>", "\n")));
        text = text.replaceAll("[ \\t]+", " ").replaceAll("\\n\\s*\\n+", "\n").trim();
        Path out = Files.createTempFile("html_", ".ofd");
        try {
            try (TextConverter c = new TextConverter(out)) {
                if (p.get("width") != null && p.get("height") != null) {
                    c.setPageSize(new PageLayout(p.getDouble("width"), p.getDouble("height")));
                }
                c.append(text.isEmpty() ? " " : text);
            }
            String fileName = name + ".ofd";
            Map<String, Object> data = result(store(Files.readAllBytes(out), fileName), fileName);
            data.put("resultDocId", UUID.randomUUID().toString().replace("-", ""));
            return data;
        } finally {
            Files.deleteIfExists(out);
        }
    }

    private static Map<String, Object> addAttachment(JSONObject p) throws Exception {
        byte[] source = p.containsKey("sourceFileBase64")
                ? Base64.getDecoder().decode(stripDataUrl(p.getString("sourceFileBase64")))
                : Files.readAllBytes(resolve(required(p, "sourceFileId")));
        JSONArray files = p.getJSONArray("files");
        if (files == null || files.isEmpty()) {
            throw new IllegalArgumentException("files为空");
        }
        Path src = tempFile(source, "source.ofd");
        Path out = Files.createTempFile("att_", ".ofd");
        List<Path> parts = new ArrayList<>();
        try {
            try (OFDReader reader = new OFDReader(src); OFDDoc ofd = new OFDDoc(reader, out)) {
                for (Object o : files) {
                    JSONObject f = (JSONObject) o;
                    String fileName = required(f, "fileName");
                    Path dir = Files.createTempDirectory("att_");
                    Path part = Files.write(dir.resolve(Paths.get(fileName).getFileName()),
                            Base64.getDecoder().decode(required(f, "fileBase64")));
                    parts.add(part);
                    parts.add(dir);
                    ofd.addAttachment(new Attachment(fileName, part)
                            .setFormat(StrUtil.blankToDefault(f.getString("format"), ext(fileName))));
                }
            }
            String fileName = StrUtil.blankToDefault(p.getString("outputFileName"), "source.ofd");
            return result(store(Files.readAllBytes(out), fileName), fileName);
        } finally {
            Files.deleteIfExists(src);
            Files.deleteIfExists(out);
            for (Path part : parts) {
                Files.deleteIfExists(part);
            }
        }
    }

    // ---------- helpers ----------

    record Stored(String path, long size, String sm3) {
    }

    private static Map<String, Object> result(Stored s, String fileName) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("resultFileUrl", s.path);
        data.put("outputFileName", fileName);
        data.put("fileSize", s.size);
        data.put("storageType", "LOCAL");
        data.put("sm3Hash", s.sm3);
        return data;
    }

    /** Same layout as the app's LocalStorageService (unencrypted, .sm3 next to the file). */
    static Stored store(byte[] data, String fileName) throws IOException {
        String rel = "archive/" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + "/"
                + UUID.randomUUID().toString().replace("-", "") + "_" + fileName.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        Path file = resolve(rel);
        Files.createDirectories(file.getParent());
        Files.write(file, data);
        String sm3 = SmUtil.sm3().digestHex(data);
        Files.writeString(file.resolveSibling(file.getFileName() + ".sm3"), sm3, StandardCharsets.UTF_8);
        return new Stored(rel, data.length, sm3);
    }

    static Path resolve(String storagePath) {
        Path file = ROOT.resolve(storagePath.replace('\\', '/')).normalize();
        if (!file.startsWith(ROOT)) {
            throw new IllegalArgumentException("路径越出存储根目录: " + storagePath);
        }
        return file;
    }

    /** http(s) address, else a storage path under STORAGE_ROOT. */
    private static byte[] fetch(String url) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return HttpUtil.downloadBytes(url);
        }
        Path file = resolve(url);
        if (!Files.exists(file)) {
            throw new IllegalArgumentException("源文件不存在: " + url);
        }
        return Files.readAllBytes(file);
    }

    private static int pageCount(Path ofd) throws IOException {
        try (OFDReader reader = new OFDReader(ofd)) {
            return reader.getNumberOfPages();
        }
    }

    private static void collectLeaves(Element e, List<String> lines) {
        if (e.elements().isEmpty()) {
            String label = StrUtil.blankToDefault(e.attributeValue("Name"), e.getName());
            lines.add(label + ": " + e.getTextTrim());
            return;
        }
        for (Element child : e.elements()) {
            collectLeaves(child, lines);
        }
    }

    private static Path tempFile(byte[] data, String name) throws IOException {
        Path f = Files.createTempFile("src_", "." + StrUtil.blankToDefault(ext(name), "bin"));
        Files.write(f, data);
        return f;
    }

    private static String required(JSONObject o, String key) {
        String v = o.getString(key);
        if (StrUtil.isBlank(v)) {
            throw new IllegalArgumentException(key + "不能为空");
        }
        return v;
    }

    private static String stripDataUrl(String s) {
        int i = s.indexOf(";base64,");
        return s.startsWith("data:") && i > 0 ? s.substring(i + 8) : s;
    }

    private static String ext(String name) {
        if (name == null || name.lastIndexOf('.') < 0) {
            return "";
        }
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String baseName(String name) {
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String n = name.substring(slash + 1);
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    private static String lastSegment(String url) {
        String s = url.replaceAll("[?#].*$", "");
        return s.substring(s.lastIndexOf('/') + 1);
    }
}
