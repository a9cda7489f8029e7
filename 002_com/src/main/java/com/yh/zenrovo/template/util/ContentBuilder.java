/*
 * Builds the XML text of an OFD package as plain strings: the entry file, the document, page or
 * template-page content, and a resource list with one image. buildContent and appendImage share an
 * AtomicInteger, which keeps object IDs unique and makes the IDs they reference match. appendImage
 * edits the first ImageObject it finds, so it needs content that buildContent produced with
 * hasImage set. The colour, alpha and png format values stay for the caller to replace.
 */
package com.yh.zenrovo.template.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * ofd 包内各 XML 文件的内容。
 * 模板页中背景色的颜色与透明度先以占位符 9527、9528 写出，由调用方替换。
 */
public class ContentBuilder {

    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private static final String NS = "xmlns:ofd=\"http://www.ofdspec.org/2016\"";

    /**
     * Group 1 captures the attributes before Boundary, group 2 the Boundary value and group 3 the
     * CTM value; it matches only when CTM directly follows Boundary, as buildContent writes it.
     */
    private static final Pattern IMAGE_OBJECT = Pattern.compile("<ofd:ImageObject ([^>]*?)Boundary=\"([^\"]*)\" CTM=\"([^\"]*)\"");

    /**
     * Each call makes a fresh random DocID with the hyphens removed, adds today's date, and points
     * DocRoot at Doc_0/Document.xml.
     */
    public static String ofdXml() {
        return XML_HEAD + "<ofd:OFD " + NS + " Version=\"1.0\" DocType=\"OFD\"><ofd:DocBody><ofd:DocInfo><ofd:DocID>"
                + UUID.randomUUID().toString().replace("-", "") + "</ofd:DocID><ofd:CreationDate>" + LocalDate.now()
                + "</ofd:CreationDate></ofd:DocInfo><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>";
    }

    /**
     * Starts with an empty page list, MaxUnitID 0 and a default physical box of 210 by 297 mm.
     */
    public static String documentXml() {
        return XML_HEAD + "<ofd:Document " + NS + "><ofd:CommonData><ofd:MaxUnitID>0</ofd:MaxUnitID><ofd:PageArea>"
                + "<ofd:PhysicalBox>0 0 210 297</ofd:PhysicalBox></ofd:PageArea></ofd:CommonData><ofd:Pages/></ofd:Document>";
    }

    /**
     * 页面或模板页的 Content.xml。
     * 模板页：一个背景层，有背景色时含一个铺满页面的填充路径，有背景图时含一个铺满页面的图片对象，
     * 图片引用的资源 ID 是最后取的 ID。
     * 页面：引用模板页，引用的模板页 ID 是最后取的 ID。
     *
     * @param id       ID 生成器
     * @param boundary 页面区域 "x y 宽 高"，单位mm
     */
    public static String buildContent(AtomicInteger id, String boundary, boolean isTemplate, boolean hasImage, boolean hasColor) {
        // The split is on any run of whitespace, and boundary needs at least four fields or the
        // indexing throws. Only width and height go into the shapes; for "0 0 210 297" width is
        // "210" and height "297".
        String[] box = boundary.trim().split("\\s+");
        String width = box[2];
        String height = box[3];
        StringBuilder content = new StringBuilder(XML_HEAD).append("<ofd:Page ").append(NS).append(">");
        // A normal page draws one ID, which it uses as the referenced template ID; it has no
        // content of its own.
        if (!isTemplate) {
            return content.append("<ofd:Template TemplateID=\"").append(id.incrementAndGet()).append("\" ZOrder=\"Background\"/>")
                    .append("<ofd:Area><ofd:PhysicalBox>").append(boundary).append("</ofd:PhysicalBox></ofd:Area></ofd:Page>").toString();
        }
        // The layer takes the next ID, and later IDs follow in the order layer, path, image,
        // resource. Starting from 0 with both colour and image, this gives layer 1, path 2, image
        // 3 and resource 4.
        content.append("<ofd:Area><ofd:PhysicalBox>").append(boundary).append("</ofd:PhysicalBox></ofd:Area>")
                .append("<ofd:Content><ofd:Layer ID=\"").append(id.incrementAndGet()).append("\" Type=\"Background\">");
        // The fill path traces the whole page rectangle from the origin and closes it with C.
        if (hasColor) {
            content.append("<ofd:PathObject ID=\"").append(id.incrementAndGet()).append("\" Boundary=\"0 0 ").append(width).append(" ").append(height)
                    .append("\" Stroke=\"false\" Fill=\"true\"><ofd:FillColor Value=\"9527\" Alpha=\"9528\"/><ofd:AbbreviatedData>M 0 0 L ")
                    .append(width).append(" 0 L ").append(width).append(" ").append(height).append(" L 0 ").append(height)
                    .append(" C</ofd:AbbreviatedData></ofd:PathObject>");
        }
        // ResourceID is drawn after the object ID, so afterwards it equals id.get(). The CTM
        // scales the unit image to width by height.
        if (hasImage) {
            content.append("<ofd:ImageObject ID=\"").append(id.incrementAndGet()).append("\" ResourceID=\"").append(id.incrementAndGet())
                    .append("\" Boundary=\"0 0 ").append(width).append(" ").append(height).append("\" CTM=\"").append(width).append(" 0 0 ")
                    .append(height).append(" 0 0\" Alpha=\"9528\"/>");
        }
        return content.append("</ofd:Layer></ofd:Content></ofd:Page>").toString();
    }

    /**
     * 放置模板页中的背景图：size 为 "x y 宽 高" 或 "宽 高"（mm）时按其放置，
     * 为空时在页面内保持图片纵横比居中铺放。
     *
     * @param id 与 buildContent 共用的 ID 生成器，背景图的 ID 已在 buildContent 中取得
     */
    public static String appendImage(AtomicInteger id, String content, byte[] image, String size) throws IOException {
        // Only the first ImageObject is rewritten. Content without one comes back unchanged, and
        // no image is decoded.
        Matcher matcher = IMAGE_OBJECT.matcher(content);
        if (!matcher.find()) {
            return content;
        }
        // Group 2 holds the full-page boundary written by buildContent, which supplies the page
        // width and height in mm.
        String[] page = matcher.group(2).split("\\s+");
        double pageWidth = Double.parseDouble(page[2]);
        double pageHeight = Double.parseDouble(page[3]);
        double x = 0;
        double y = 0;
        double w;
        double h;
        // Commas and spaces both separate values. Null gives no fields and blank gives one empty
        // field, so both fall through to centring, as do one or three fields.
        String[] given = null == size ? new String[0] : size.trim().split("[\\s,]+");
        if (given.length >= 4) {
            x = Double.parseDouble(given[0]);
            y = Double.parseDouble(given[1]);
            w = Double.parseDouble(given[2]);
            h = Double.parseDouble(given[3]);
        } else if (given.length == 2) {
            w = Double.parseDouble(given[0]);
            h = Double.parseDouble(given[1]);
        } else {
            // The image is decoded only in this branch, and its pixel size is used only for the
            // aspect ratio.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
            if (null == img) {
                throw new IOException("无法识别的背景图片");
            }
            // The smaller scale keeps the image inside the page. A 1000x500 image on a 210x297
            // page gives min(0.21, 0.594)=0.21, so w=210, h=105, x=0 and y=96.
            double scale = Math.min(pageWidth / img.getWidth(), pageHeight / img.getHeight());
            w = img.getWidth() * scale;
            h = img.getHeight() * scale;
            x = (pageWidth - w) / 2;
            y = (pageHeight - h) / 2;
        }
        // Keeps ID, ResourceID and any other attributes before Boundary. The offset goes into
        // Boundary, so the CTM only scales to the placed width and height, with translation 0 0.
        String placed = "<ofd:ImageObject " + matcher.group(1) + "Boundary=\"" + round(x) + " " + round(y) + " " + round(w) + " "
                + round(h) + "\" CTM=\"" + round(w) + " 0 0 " + round(h) + " 0 0\"";
        // Splices the rewritten part back in; text after CTM, such as the Alpha attribute, is
        // kept.
        return content.substring(0, matcher.start()) + placed + content.substring(matcher.end());
    }

    /**
     * 只含一个图片资源的 DocumentRes.xml，格式与文件扩展名为 png，由调用方替换
     */
    public static String documentResXml(int imageId) {
        // The MediaFile name uses the same ID, so imageId 4 gives Img_4.png under BaseLoc Res.
        return XML_HEAD + "<ofd:Res " + NS + " BaseLoc=\"Res\"><ofd:MultiMedias><ofd:MultiMedia ID=\"" + imageId
                + "\" Type=\"Image\" Format=\"png\"><ofd:MediaFile>Img_" + imageId + ".png</ofd:MediaFile></ofd:MultiMedia></ofd:MultiMedias></ofd:Res>";
    }

    /**
     * Rounds to two decimals and prints as a double, so 96 prints as "96.0" and 12.345 as "12.35".
     */
    private static String round(double value) {
        return String.valueOf(Math.round(value * 100) / 100.0);
    }
}
