/*
 * Maps a file name to an upper-case format label by its extension, and tells whether such a label
 * denotes an image format.
 */
package com.weldanex.task.util;

/**
 * 文件类型工具类
 * 用于将文件名转换为格式类型
 */
public class FileTypeUtil {

    /**
     * 根据文件名解析格式类型
     *
     * @param fileName 文件名
     * @return 格式类型：PDF、OFD、DOCX、JPEG 等，无法识别返回 UNKNOWN
     */
    public static String resolveFormat(String fileName) {
        if (fileName == null) {
            return "UNKNOWN";
        }
        // Upper-casing makes the check case-insensitive, so "Scan.Jpeg" resolves to "JPEG".
        String upper = fileName.toUpperCase();

        // PDF
        if (upper.endsWith(".PDF")) {
            return "PDF";
        }

        // OFD
        if (upper.endsWith(".OFD")) {
            return "OFD";
        }

        // Word 文档
        if (upper.endsWith(".DOC") || upper.endsWith(".DOCX")) {
            // Both .doc and .docx report "DOCX", so the label does not tell them apart.
            return "DOCX";

        }

        // XML
        if (upper.endsWith(".XML")) {
            return "XML";

        }


        // JPEG 图片
        if (upper.endsWith(".JPG") || upper.endsWith(".JPEG")) {
            return "JPEG";

        }

        // PNG
        if (upper.endsWith(".PNG")) {
            return "PNG";

        }


        // BMP
        if (upper.endsWith(".BMP")) {
            return "BMP";

        }

        // TIFF
        if (upper.endsWith(".TIF") || upper.endsWith(".TIFF")) {
            return "TIFF";

        }

        //OT文件
        if(upper.endsWith(".OT")){
            return "OT";
        }

        // 未知类型
        return "UNKNOWN";

    }

    /**
     * 判断格式是否为图片格式
     *
     * @param format 格式类型（如 JPEG、PNG、BMP、TIFF 等）
     * @return true=图片格式, false=非图片格式
     */
    public static boolean isImageFormat(String format) {
        if (format == null) {
            return false;
        }
        // Accepts every image label that resolveFormat returns, plus the short aliases "JPG" and
        // "TIF", in any case.
        String upper = format.toUpperCase();
        return "JPEG".equals(upper)
                || "JPG".equals(upper)
                || "PNG".equals(upper)
                || "BMP".equals(upper)
                || "TIFF".equals(upper)
                || "TIF".equals(upper);
    }

}
