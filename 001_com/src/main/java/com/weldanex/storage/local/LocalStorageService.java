/*
 * Stores files on local disk under a root directory, in archive/ or temp/ subtrees, each with a
 * .sm3 sidecar holding the SM3 hash of the plaintext. upload hashes the content, optionally
 * SM4-encrypts it with a fresh key, writes the file and then the sidecar, and returns a
 * root-relative path. download and delete take that path back. Every path passes through resolve,
 * which keeps it inside the root. IO errors surface as UncheckedIOException.
 */
package com.weldanex.storage.local;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SmUtil;

import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/**
 * 本地磁盘存储：文件存于 {root}/archive 或 {root}/temp 下，旁存 .sm3（原文 SM3）。
 */
@Slf4j
public class LocalStorageService implements StorageService {

    /**
     * Reported as storageType in every upload result.
     */
    public static final String STORAGE_TYPE = "LOCAL";

    /**
     * Appended to a file's full name to name its hash sidecar.
     */
    private static final String SM3_SUFFIX = ".sm3";

    private final Path root;

    public LocalStorageService(String root) {
        // Made absolute and normalized once, so that resolve can compare normalized candidate
        // paths against it with startsWith.
        this.root = Paths.get(root).toAbsolutePath().normalize();
    }

    @Override
    public StorageUploadResult upload(String key, InputStream in, boolean encrypt, boolean temp) {
        // Temp and archive uploads live in separate top-level folders. For example, temp=true with
        // key report.pdf gives temp/yyyy/MM/dd/<uuid>_report.pdf.
        String storagePath = (temp ? "temp/" : "archive/") + relativeKey(key);
        Path file = resolve(storagePath);
        try {
            // The whole stream is read into memory. Size and hash are taken from the plaintext
            // before any encryption.
            byte[] data = in.readAllBytes();
            long size = data.length;
            String sm3 = SmUtil.sm3().digestHex(data);
            String sm4KeyHex = null;
            if (encrypt) {
                // Each encrypted upload gets its own random 16-byte key, encoded as 32 hex
                // characters. The key is kept only in the returned result, so losing it leaves the
                // file unreadable.
                byte[] keyBytes = new byte[16];
                new SecureRandom().nextBytes(keyBytes);
                sm4KeyHex = HexUtil.encodeHexStr(keyBytes);
                data = SmUtil.sm4(keyBytes).encrypt(data);
            }
            // Parent folders are created on demand. The sidecar is written after the data file, so
            // a failure between the two writes leaves a file without a hash record.
            Files.createDirectories(file.getParent());
            Files.write(file, data);
            Files.writeString(sidecar(file), sm3, StandardCharsets.UTF_8);
            log.info("[本地存储] 上传: path={}, size={}, encrypt={}, temp={}", storagePath, size, encrypt, temp);
            return StorageUploadResult.builder()
                    .storageType(STORAGE_TYPE)
                    .storagePath(storagePath)
                    .fileSize(size)
                    .sm4KeyHex(sm4KeyHex)
                    .sm3Hash(sm3)
                    .build();
        } catch (IOException e) {
            throw new UncheckedIOException("存储上传失败: " + storagePath, e);
        }
    }

    @Override
    public InputStream download(String storagePath, String sm4KeyHex, boolean verify) {
        Path file = resolve(storagePath);
        try {
            // With no key and no verification, the file is streamed exactly as stored, and the
            // caller owns the stream and must close it.
            if (sm4KeyHex == null && !verify) {
                return Files.newInputStream(file);
            }
            // Otherwise the whole file is loaded into memory. A blank but non-null key skips
            // decryption.
            byte[] data = Files.readAllBytes(file);
            if (sm4KeyHex != null && !sm4KeyHex.isBlank()) {
                data = SmUtil.sm4(HexUtil.decodeHex(sm4KeyHex)).decrypt(data);
            }
            // The sidecar holds the plaintext hash, so verification runs after decryption, and
            // content read with a wrong key cannot pass this check.
            if (verify) {
                Path sm3File = sidecar(file);
                if (!Files.exists(sm3File)) {
                    throw new IllegalStateException("无SM3记录，无法校验: " + storagePath);
                }
                // The sidecar value is trimmed and compared case-insensitively, so trailing
                // whitespace or upper-case hex still matches.
                String expected = Files.readString(sm3File, StandardCharsets.UTF_8).trim();
                if (!expected.equalsIgnoreCase(SmUtil.sm3().digestHex(data))) {
                    throw new IllegalStateException("SM3校验不一致: " + storagePath);
                }
            }
            return new ByteArrayInputStream(data);
        } catch (IOException e) {
            throw new UncheckedIOException("存储下载失败: " + storagePath, e);
        }
    }

    @Override
    public boolean delete(String storagePath) {
        Path file = resolve(storagePath);
        try {
            // The sidecar is deleted first. The return value reports only whether the data file
            // itself existed.
            Files.deleteIfExists(sidecar(file));
            return Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException("存储删除失败: " + storagePath, e);
        }
    }

    /**
     * 含目录的 key 原样作为相对路径；否则为 yyyy/MM/dd/{uuid}_{key}。
     */
    private String relativeKey(String key) {
        // Null becomes empty and backslashes become slashes before leading slashes are stripped,
        // so /a/b.pdf and a\b.pdf both become a/b.pdf.
        String k = key == null ? "" : key.replace('\\', '/');
        while (k.startsWith("/")) {
            k = k.substring(1);
        }
        // A key containing a folder is kept as the caller's own path, so uploading the same key
        // again overwrites the earlier file.
        if (k.contains("/")) {
            return k;
        }
        // A bare name gets a date folder and a 32-character hex UUID prefix. An empty key yields
        // just the UUID.
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + "/"
                + UUID.randomUUID().toString().replace("-", "") + (k.isEmpty() ? "" : "_" + k);
    }

    private Path resolve(String storagePath) {
        if (storagePath == null || storagePath.isBlank()) {
            throw new IllegalArgumentException("storagePath不能为空");
        }
        // Normalizing before the prefix check collapses dot segments, so archive/../../x lands
        // outside the root and is refused.
        Path file = root.resolve(storagePath.replace('\\', '/')).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("storagePath越出存储根目录: " + storagePath);
        }
        return file;
    }

    private static Path sidecar(Path file) {
        // For a.pdf the sidecar is a.pdf.sm3 in the same folder.
        return file.resolveSibling(file.getFileName() + SM3_SUFFIX);
    }
}
