/*
 * Registers two HTTP routes that share one handler, which parses a JSON body, base64-decodes data,
 * answers 415 for formats other than pdf and the five image extensions, and answers 400 on the OFD
 * route for any type other than 0. The image route renders PDF pages with pdfbox at dpi (default
 * 150) into page-N.png zip entries, only the first page when allPages is false, and passes a
 * readable image through as page-0.<format>. The OFD route converts through temp files with ofdrw
 * and, given formXml, rezips the OFD with a Form reference and Doc_0/form.xml. Any exception
 * becomes 422.
 */
package com.weldanex.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.ofdrw.converter.ofdconverter.DocConverter;
import org.ofdrw.converter.ofdconverter.ImageConverter;
import org.ofdrw.converter.ofdconverter.PDFConverter;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN for the template designer's conversion service (conversion.service.baseUrl, called by
 * com.yh.zenrovo.agent.ConvertClient / ConvertService). Requests are JSON {format, data(base64), ...}:
 * POST /conversion/images {dpi, allPages}: PDF -> zip of page images page-0.png, page-1.png ... (pdfbox);
 *   an image is its own single page.
 * POST /conversion/ofd {type 0, formXml(base64)}: PDF or image -> OFD (ofdrw), formXml put in as Doc_0/form.xml.
 * Formats it cannot read (doc, docx, wps, ...) are refused with 415.
 */
public class ConversionServiceStub {

    private static final List<String> IMAGES = List.of("jpg", "jpeg", "png", "bmp", "gif");

    public static void register(HttpServer server) {
        server.createContext("/conversion/images", ex -> handle(ex, false));
        server.createContext("/conversion/ofd", ex -> handle(ex, true));
    }

    private static void handle(HttpExchange ex, boolean ofd) throws IOException {
        try {
            JSONObject req = JSON.parseObject(Http.body(ex));
            String format = req.getString("format") == null ? "" : req.getString("format").toLowerCase();
            byte[] data = Base64.getDecoder().decode(req.getString("data"));
            if (!"pdf".equals(format) && !IMAGES.contains(format)) {
                Http.send(ex, 415, "text/plain;charset=UTF-8", ("不支持的格式: " + format).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (ofd && req.getIntValue("type") != 0) {
                Http.send(ex, 400, "text/plain;charset=UTF-8", ("不支持的目标类型: " + req.getIntValue("type")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] result = ofd ? toOfd(data, format, req.getString("formXml"))
                    : toImages(data, format, req.getIntValue("dpi", 150), req.getBooleanValue("allPages", true));
            Http.send(ex, 200, ofd ? "application/ofd" : "application/zip", result);
        } catch (Exception e) {
            Http.send(ex, 422, "text/plain;charset=UTF-8", ("无法转换: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] toImages(byte[] data, String format, int dpi, boolean allPages) throws IOException {
        Map<String, byte[]> pages = new LinkedHashMap<>();
        if (IMAGES.contains(format)) {
            if (ImageIO.read(new java.io.ByteArrayInputStream(data)) == null) {
                throw new IOException("不是可读的图片");
            }
            pages.put("page-0." + format, data);
        } else {
            try (PDDocument pdf = PDDocument.load(data)) {
                PDFRenderer renderer = new PDFRenderer(pdf);
                int count = allPages ? pdf.getNumberOfPages() : Math.min(1, pdf.getNumberOfPages());
                for (int i = 0; i < count; i++) {
                    BufferedImage image = renderer.renderImageWithDPI(i, dpi);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    pages.put("page-" + i + ".png", png.toByteArray());
                }
            }
        }
        return zip(pages);
    }

    private static byte[] toOfd(byte[] data, String format, String formXml) throws Exception {
        Path src = Files.createTempFile("conv-src", "." + format);
        Path dst = Files.createTempFile("conv-dst", ".ofd");
        try {
            Files.write(src, data);
            try (DocConverter converter = "pdf".equals(format) ? new PDFConverter(dst) : new ImageConverter(dst)) {
                converter.convert(src);
            }
            byte[] ofd = Files.readAllBytes(dst);
            if (formXml == null) {
                return ofd;
            }
            // the form description goes in as Doc_0/form.xml, referenced from Document.xml
            Map<String, byte[]> entries = unzip(ofd);
            String document = new String(entries.get("Doc_0/Document.xml"), StandardCharsets.UTF_8);
            document = document.replace("</ofd:Document>", "<ofd:Form>form.xml</ofd:Form></ofd:Document>");
            entries.put("Doc_0/Document.xml", document.getBytes(StandardCharsets.UTF_8));
            entries.put("Doc_0/form.xml", Base64.getDecoder().decode(formXml));
            return zip(entries);
        } finally {
            Files.deleteIfExists(src);
            Files.deleteIfExists(dst);
        }
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    entries.put(e.getName(), in.readAllBytes());
                }
            }
        }
        return entries;
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
