/*
 * Keeps process-wide template state in static fields: work directory, configuration bytes, license
 * and a shared cache. It also holds small helpers for units, colours, image sizes and file names.
 * loadConfig fills the state that EnvironmentChecker and OfdEngine read. Cache keys are built from
 * a template ID plus a fixed suffix, so one ID can hold its format, page size and path entries
 * side by side.
 */
package com.yh.zenrovo.template.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.yh.zenrovo.config.TemplateConfig;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.dom4j.DocumentException;
import org.w3c.dom.NodeList;

/**
 * 模板工具：工作目录、配置、缓存、尺寸与颜色换算、文件命名
 */
public class TemplateUtil {

    /**
     * 工作目录（其下 config/、data/、libs/）
     */
    public static String workDir = TemplateConfig.zenrovoHome;

    /**
     * template-config.xml 的内容及其中的授权码
     */
    public static byte[] configData;

    /**
     * The trimmed text of the root's License child, or null when that element is absent.
     */
    public static String license;

    /**
     * Entries expire one day after their last read or write; values are untyped, so readers must
     * cast them.
     */
    private static final Cache<String, Object> CACHE = Caffeine.newBuilder().expireAfterAccess(1, TimeUnit.DAYS).build();

    private static final double MM_PER_INCH = 25.4;

    private static final int DEFAULT_DPI = 96;

    /**
     * 加载配置文件，并以 home 为工作目录
     */
    public static void loadConfig(String configPath, String home) throws IOException {
        // workDir is set before the file is read, so it changes even if reading or parsing then
        // fails.
        workDir = home;
        byte[] data = Files.readAllBytes(Paths.get(configPath));
        try {
            // The bytes are decoded as UTF-8. A malformed file raises IOException and leaves
            // license and configData as they were.
            license = XmlUtil.parse(new String(data, StandardCharsets.UTF_8)).getRootElement().elementTextTrim("License");
        } catch (DocumentException e) {
            throw new IOException("配置文件格式错误：" + configPath, e);
        }
        // Assigned last, so a non-null configData was read from the same file as license.
        configData = data;
    }

    public static Cache<String, Object> getCache() {
        return CACHE;
    }

    /**
     * For ID "t1" the three keys are "t1_format", "t1_size" and "t1_path".
     */
    public static String sourceFormatKey(String templateId) {
        return templateId + "_format";
    }

    public static String pageSizeKey(String templateId) {
        return templateId + "_size";
    }

    public static String pathKey(String templateId) {
        return templateId + "_path";
    }

    /**
     * Recurses into children first. For a plain file listFiles gives null, so the file is simply
     * deleted, and failed deletions are not reported.
     */
    public static void deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (null != files) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        dir.delete();
    }

    /**
     * 图片的页面尺寸 { 宽mm, 高mm, dpi }，dpi 取自图片，没有时按96
     */
    public static double[] getImagePageSize(File image) throws IOException {
        return getImagePageSize(Files.readAllBytes(image.toPath()));
    }

    public static double[] getImagePageSize(byte[] image) throws IOException {
        int dpi = DEFAULT_DPI;
        // Uses the first ImageIO reader that claims the format and reads size and metadata without
        // decoding the pixels.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(image))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("无法识别的图片");
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            // Reads HorizontalPixelSize, in millimetres per pixel, from the standard metadata
            // tree; the vertical size is not consulted.
            IIOMetadata metadata = reader.getImageMetadata(0);
            if (null != metadata && metadata.isStandardMetadataFormatSupported()) {
                NodeList nodes = ((org.w3c.dom.Element) metadata.getAsTree("javax_imageio_1.0")).getElementsByTagName("HorizontalPixelSize");
                if (nodes.getLength() > 0) {
                    // 每像素的毫米数
                    double mmPerPixel = Double.parseDouble(((org.w3c.dom.Element) nodes.item(0)).getAttribute("value"));
                    if (mmPerPixel > 0) {
                        // 0.0846667 mm per pixel gives round(25.4/0.0846667)=300 dpi, while a zero
                        // or negative value keeps 96.
                        dpi = (int) Math.round(MM_PER_INCH / mmPerPixel);
                    }
                }
            }
            // 2480 by 3508 pixels at 300 dpi give 209.97 by 297.01 mm.
            double[] size = {toMm(reader.getWidth(0), dpi), toMm(reader.getHeight(0), dpi), dpi};
            reader.dispose();
            return size;
        }
    }

    /**
     * 按给定 dpi 计算图片的页面尺寸 { 宽mm, 高mm, dpi }
     */
    public static double[] getPageSize(byte[] image, int dpi) throws IOException {
        // Ignores any density stored in the image and decodes it fully to get width and height;
        // unreadable data throws.
        java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
        if (null == img) {
            throw new IOException("无法识别的图片");
        }
        return new double[]{toMm(img.getWidth(), dpi), toMm(img.getHeight(), dpi), dpi};
    }

    private static double toMm(int pixels, int dpi) {
        // 794 pixels at 96 dpi give 794*25.4/96=210.08 mm after two-decimal rounding.
        return Math.round(pixels * MM_PER_INCH / dpi * 100) / 100.0;
    }

    public static String encodeImage(byte[] image, String type) {
        // type becomes the MIME subtype, so "png" gives data:image/png;base64 followed by the
        // encoded bytes.
        return "data:image/" + type + ";base64," + Base64.getEncoder().encodeToString(image);
    }

    /**
     * 去掉 XML 中不允许出现的控制字符
     */
    public static String normalizeText(String text) {
        if (null == text) {
            return "";
        }
        // Keeps tab, line feed and carriage return and removes the other C0 control characters.
        return text.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
    }

    /**
     * 磅换算为毫米
     */
    public static double convertPoints(float points) {
        // At 72 points per inch, 12 points give 4.23 mm.
        return convertUnit(72d, points);
    }

    /**
     * 以每英寸 base 个单位的值换算为毫米，保留两位小数
     */
    public static double convertUnit(double base, double value) {
        // Base 96 with value 96 gives 25.4.
        return Math.round(value * MM_PER_INCH / base * 100) / 100.0;
    }

    /**
     * 颜色换算为 ofd 的 "R G B"：支持 #RRGGBB、#RGB、rgb(r,g,b)/rgba(...)、"r g b"；为空时为黑色
     */
    public static String convertColor(String color) {
        if (null == color || color.trim().isEmpty()) {
            return "0 0 0";
        }
        String c = color.trim();
        if (c.startsWith("#")) {
            String hex = c.substring(1);
            if (hex.length() == 3) {
                // Doubles each digit, so #f0a becomes ff00aa.
                hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
            }
            // Only the first six hex digits are read, so any digits after them are ignored, and
            // shorter or non-hex input throws. #ff8000 gives "255 128 0".
            int rgb = Integer.parseInt(hex.substring(0, 6), 16);
            return ((rgb >> 16) & 0xFF) + " " + ((rgb >> 8) & 0xFF) + " " + (rgb & 0xFF);
        }
        if (c.toLowerCase().startsWith("rgb")) {
            // Takes the first three comma-separated values inside the parentheses and drops any
            // alpha, so "rgba(10, 20, 30, 0.5)" gives "10 20 30".
            String[] parts = c.substring(c.indexOf("(") + 1, c.indexOf(")")).split(",");
            return parts[0].trim() + " " + parts[1].trim() + " " + parts[2].trim();
        }
        // Any other form, such as "r g b", is returned trimmed but unchecked.
        return c;
    }

    /**
     * 目录中第一个名称含 marker 的文件，没有时为null
     */
    public static File findFile(File dir, String marker) {
        // listFiles returns entries in no fixed order, so with several matches the file returned
        // can vary. Directories are skipped, and an unreadable or missing dir gives null.
        File[] files = dir.listFiles();
        if (null != files) {
            for (File file : files) {
                if (file.isFile() && file.getName().contains(marker)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * 模板文件名：&lt;id&gt;_Template.&lt;type&gt;
     */
    public static String resolveFileName(String templateId, String type) {
        // ID "t1" with type "ofd" gives t1_Template.ofd, and buildFileName gives t1_Import.ofd.
        return templateId + "_Template." + type;
    }

    /**
     * 导入的原始文件名：&lt;id&gt;_Import.&lt;type&gt;
     */
    public static String buildFileName(String templateId, String type) {
        return templateId + "_Import." + type;
    }
}
