/*
 * Hands an in-memory file to a ConvertClient, passing its bytes and format together with the
 * output stream, the type and the form XML.
 */
package com.yh.zenrovo.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 转换服务：把内存中的文件内容交给转换服务转为ofd
 */
public class ConvertService {

    private final ConvertClient client;

    public ConvertService(ConvertClient client) {
        this.client = client;
    }

    public void convert(ImageSource source, OutputStream ofdOut, int type, InputStream formXml) throws IOException {
        client.convert(source.getData(), source.getFormat(), ofdOut, type, formXml);
    }
}
