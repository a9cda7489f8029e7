/*
 * Sends a file to a conversion service as JSON, with its bytes Base64-encoded, and writes the
 * service's answer bytes to a caller-supplied stream. The image and OFD conversions both build the
 * body with format and data, add their own options, and pass it to post with /images or /ofd
 * appended to the base url. post holds the full answer in memory and turns any status other than
 * 200 into an IOException that carries the service's text. Closing the output stream is left to
 * the caller.
 */
package com.yh.zenrovo.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

/**
 * 转换服务客户端：文件转页面图片（zip）、文件转ofd。
 * 请求为 JSON（文件内容 base64），应答为转换结果的字节，出错时为状态码非200的说明文字。
 */
public class ConvertClient {

    private final String url;

    /**
     * One duration serves as both the connect timeout and each request's timeout.
     */
    private final Duration timeout;

    private final HttpClient httpClient;

    /**
     * @param url     转换服务地址
     * @param timeout 超时时间，单位分钟
     */
    public ConvertClient(String url, long timeout) {
        this.url = url;
        this.timeout = Duration.ofMinutes(timeout);
        this.httpClient = HttpClient.newBuilder().connectTimeout(this.timeout).build();
    }

    /**
     * 文件转为页面图片，写出的 zip 中每页一项，名称形如 page-0.png
     *
     * @param allPages false 时只转第一页
     */
    public void convertToImages(File src, OutputStream zipOut, int dpi, boolean allPages) throws IOException {
        // The whole file is read into memory before encoding, and the format sent is its lowercase
        // extension.
        JSONObject body = body(Files.readAllBytes(src.toPath()), extension(src));
        body.put("dpi", dpi);
        body.put("allPages", allPages);
        post("/images", body, zipOut);
    }

    /**
     * 文件转为ofd，formXml 作为 Doc_0/form.xml 放入结果
     *
     * @param type 目标类型，0 为 ofd
     */
    public void convert(File src, OutputStream ofdOut, int type, InputStream formXml) throws IOException {
        convert(Files.readAllBytes(src.toPath()), extension(src), ofdOut, type, formXml);
    }

    public void convert(byte[] data, String format, OutputStream ofdOut, int type, InputStream formXml) throws IOException {
        JSONObject body = body(data, format);
        body.put("type", type);
        // formXml is optional; when present it is read fully and sent Base64-encoded.
        if (null != formXml) {
            body.put("formXml", Base64.getEncoder().encodeToString(formXml.readAllBytes()));
        }
        post("/ofd", body, ofdOut);
    }

    private static JSONObject body(byte[] data, String format) {
        JSONObject body = new JSONObject();
        body.put("format", format);
        body.put("data", Base64.getEncoder().encodeToString(data));
        return body;
    }

    private static String extension(File file) {
        // Takes the text after the last dot, e.g. Report.PDF gives pdf; a name with no dot is
        // returned whole, lowercased.
        return file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
    }

    private void post(String path, JSONObject body, OutputStream out) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + path))
                .timeout(timeout)
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<byte[]> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (response.statusCode() != 200) {
            throw new IOException("转换服务失败(" + response.statusCode() + ")：" + new String(response.body(), StandardCharsets.UTF_8));
        }
        // Written only on status 200, so nothing reaches out when the call fails.
        out.write(response.body());
    }
}
