/*
 * Rasterizes SVG bytes to PNG with Batik. An ImageTranscoder subclass keeps the rendered image in
 * memory instead of writing output, and ImageIO then encodes it as PNG.
 */
package com.yh.zenrovo.template.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * SVG 转 PNG（背景图为 SVG 时使用）
 */
public class SvgConverter {

    public static byte[] toPng(byte[] svg) throws IOException {
        // A one-element array lets the anonymous transcoder hand the image back out.
        BufferedImage[] result = new BufferedImage[1];
        ImageTranscoder transcoder = new ImageTranscoder() {
            @Override
            public BufferedImage createImage(int width, int height) {
                // ARGB keeps transparent areas transparent in the PNG.
                return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            }

            @Override
            public void writeImage(BufferedImage image, TranscoderOutput output) {
                result[0] = image;
            }
        };
        try {
            // The output is null because writeImage ignores it and only stores the image.
            transcoder.transcode(new TranscoderInput(new ByteArrayInputStream(svg)), null);
        } catch (TranscoderException e) {
            throw new IOException("SVG 转换失败", e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(result[0], "png", out);
        return out.toByteArray();
    }
}
