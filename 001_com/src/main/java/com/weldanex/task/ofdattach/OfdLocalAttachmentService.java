/*
 * Attaches a file to an OFD document in memory and returns the rewritten document bytes. mount
 * checks its inputs and derives the attachment format from the name's extension through
 * resolveFormat. Because Attachment takes a Path, it writes the bytes to a file in a fresh temp
 * directory. It then reads the OFD through OFDReader, adds the attachment with an OFDDoc that
 * writes into a byte buffer, and deletes the temp file and directory in a finally block.
 */
package com.weldanex.task.ofdattach;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.edit.Attachment;
import org.ofdrw.reader.OFDReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 本地 OFD 附件挂载服务：基于本地 ofdrw-layout 库，在本进程内完成
 * “读 OFD → 加 Attachments → 回写”。
 *
 * <p>实现要点：</p>
 * <ul>
 *   <li>{@link Attachment} 构造器要求 {@link Path}：先把附件字节写到本地临时文件，
 *       再基于该路径构造。</li>
 *   <li>附件格式：由附件文件名后缀推断，取不到时退化为 "dat"。</li>
 * </ul>
 */
@Component
public class OfdLocalAttachmentService {
    private static final Logger log = LoggerFactory.getLogger(OfdLocalAttachmentService.class);

    /**
     * 把附件字节挂载到 OFD 文档并返回新 OFD 字节。
     *
     * @param ofdBytes    原 OFD 字节
     * @param attachName  附件文件名 eg: "收费单.pdf"（同时用于推断附件格式）
     * @param attachBytes 附件字节
     * @return 挂载后的 OFD 字节
     * @throws Exception OFD 读写或附件挂载失败时抛出
     */
    public byte[] mount(byte[] ofdBytes, String attachName, byte[] attachBytes) throws Exception {
        if (ofdBytes == null || ofdBytes.length == 0) {
            throw new IllegalArgumentException("原OFD字节为空");
        }
        if (attachBytes == null || attachBytes.length == 0) {
            throw new IllegalArgumentException("附件字节为空");
        }
        // A missing or blank name becomes "attachment.dat", so its format resolves to "dat".
        final String name = (attachName == null || attachName.isBlank()) ? "attachment.dat" : attachName.trim();
        final String format = resolveFormat(name);
        final long start = System.currentTimeMillis();
        // 先把附件字节写到本地临时文件，Attachment 构造器要求 Path
        final java.nio.file.Path tmpDir = java.nio.file.Files.createTempDirectory("ofd_attach_");
        // 临时文件名清洗非法字符
        String safeFn = name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
        if (safeFn.isBlank()) safeFn = "attachment." + format;
        // The cleaned name only names the temp file; the Attachment at construction still gets the
        // untrimmed-of-characters original name.
        final java.nio.file.Path tmpAttach = tmpDir.resolve(safeFn);
        try {
            java.nio.file.Files.write(tmpAttach, attachBytes);
            try (ByteArrayInputStream in = new ByteArrayInputStream(ofdBytes);
                 OFDReader reader = new OFDReader(in);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // doc is closed in its own try before out.toByteArray(), so it has finished
                // writing to out when the bytes are taken.
                try (OFDDoc doc = new OFDDoc(reader, out)) {
                    Attachment attachment = new Attachment(name, tmpAttach);
                    attachment.setFormat(format);
                    doc.addAttachment(attachment);
                }
                byte[] result = out.toByteArray();
                log.info("[OFD附件-本地] 挂载完成: attachName={}, format={}, 原大小={}bytes, 新大小={}bytes, 耗时={}ms",
                        name, format, ofdBytes.length, result.length, System.currentTimeMillis() - start);
                return result;
            }
        } finally {
            // 清理临时文件与目录
            try {
                java.nio.file.Files.deleteIfExists(tmpAttach);
                // Deleting the directory only works once the file inside is gone, so the order
                // matters; any failure is swallowed.
                java.nio.file.Files.deleteIfExists(tmpAttach.getParent());
            } catch (Exception ignore) {
                // 临时目录清理失败不影响主流程
            }
        }
    }

    /**
     * 由附件文件名后缀推断附件格式（attachment.Format）。
     * 取不到/无后缀/后缀含非字母数字字符时退化为 "dat"。
     */
    static String resolveFormat(String fileName) {
        if (fileName == null) return "dat";
        String n = fileName.trim();
        int dot = n.lastIndexOf('.');
        // A dot of -1 means there is no extension, and 0 means a leading-dot name such as ".pdf";
        // a trailing dot as in "a." also falls back to "dat".
        if (dot <= 0 || dot >= n.length() - 1) return "dat";
        String ext = n.substring(dot + 1).trim().toLowerCase();
        // For example, "收费单.PDF" gives "pdf", while "a.tar-gz" gives "dat" because of the hyphen;
        // isLetterOrDigit also accepts non-ASCII letters.
        if (ext.isEmpty() || !ext.chars().allMatch(Character::isLetterOrDigit)) return "dat";
        return ext;
    }
}
