package com.weldanex.task.convert.util;

import cn.hutool.core.util.StrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.reader.OFDReader;

/**
 * Reads page count and first-page size from OFD documents. Any failure while opening or reading is
 * rethrown as IllegalArgumentException, so callers see one exception type.
 */
public class OFDUtil {

    /**
     * compute ofd pages by local path
     *
     * @param ofdPath ofd full path
     * @return page number
     */
    public static Integer getOFDPageNumber(String ofdPath) {
        // A blank path is rejected before Paths.get, which would otherwise resolve an empty string
        // against the working directory.
        if (StrUtil.isBlank(ofdPath)) {
            throw new IllegalArgumentException("path不能为空");
        }
        OFDReader ofdReader = null;
        try {
            Path path = Paths.get(ofdPath);
            ofdReader = new OFDReader(path);
            // The reader is closed in finally, so its archive handle and temp files are released.
            return ofdReader.getPageList().size();
        } catch (Exception e) {
            throw new IllegalArgumentException("获取OFD页数异常" + e.getMessage());
        } finally {
            closeReader(ofdReader);
        }
    }

    /**
     * compute ofd pages by input stream
     *
     * @param inputStream ofd input stream
     * @return page number
     */
    public static Integer getOFDPageNumber(InputStream inputStream) throws IOException {
        OFDReader ofdReader = null;
        try {
            ofdReader = new OFDReader(inputStream);
            return ofdReader.getPageList().size();
        } catch (Exception e) {
            throw new IllegalArgumentException("获取OFD页数异常" + e.getMessage());
        } finally {
            // The caller's stream is always closed, even when parsing fails, so it cannot be
            // reused after this call.
            closeReader(ofdReader);
            inputStream.close();
        }
    }

    /**
     * get ofd page size
     *
     * @param inputStream ofd input stream
     * @return page width and page height
     */
    public static Map<String, Double> getOfdPageBoxSize(InputStream inputStream) {
        OFDReader ofdReader = null;
        Map<String, Double> pageSizeMap = new HashMap<>();
        try {
            ofdReader = new OFDReader(inputStream);
            // Page index is 1-based here; only the first page is measured, so mixed-size documents
            // report the first page's box.
            ST_Box pageSize = ofdReader.getPageSize(1);
            Double height = pageSize.getHeight();
            Double width = pageSize.getWidth();
            // Keys are the literal strings "height" and "width"; callers must read them by these
            // exact names.
            pageSizeMap.put("height", height);
            pageSizeMap.put("width", width);
            return pageSizeMap;
        } catch (Exception e) {
            throw new IllegalArgumentException("获取OFD页面尺寸异常" + e.getMessage());
        } finally {
            closeReader(ofdReader);
        }
    }

    /**
     * get ofd page size
     *
     * @param ofdPath ofd full path
     * @return page width and page height
     */
    public static Map<String, Double> getOfdPageBoxSize(String ofdPath) {
        OFDReader ofdReader = null;
        Map<String, Double> pageSizeMap = new HashMap<>();
        try {
            Path path = Paths.get(ofdPath);
            ofdReader = new OFDReader(path);
            ST_Box pageSize = ofdReader.getPageSize(1);
            Double height = pageSize.getHeight();
            Double width = pageSize.getWidth();
            pageSizeMap.put("height", height);
            pageSizeMap.put("width", width);
            return pageSizeMap;
        } catch (Exception e) {
            throw new IllegalArgumentException("获取OFD页面尺寸异常" + e.getMessage());
        } finally {
            closeReader(ofdReader);
        }
    }

    private static void closeReader(OFDReader ofdReader) {
        if (ofdReader != null) {
            try {
                ofdReader.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
    }
}
