/*
 * Downloads a remote http/https file into temporary storage under limits taken from the upload
 * properties. downloadToTemp checks every target host and follows redirects by hand. It then
 * streams the body to a local temp file while counting bytes and computing the MD5, and compares
 * both with the declared values. Finally it uploads the file unencrypted into the temp area and
 * returns its path. exists treats stored files older than the TTL as gone and deletes them. delete
 * removes a stored file without ever throwing.
 */
package com.weldanex.task.collect.storage;

import com.weldanex.storage.core.StorageService;
import com.weldanex.task.print.config.UploadProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * URL 下载落临时存储（upload.* 配置）：连接/读取超时、大小上限、重定向上限、
 * SSRF 黑名单 CIDR（白名单域名放行）、声明大小/MD5 校验、TEMP 暂存 TTL。
 * 失败一律抛 IllegalStateException（调用方转为受理失败信息）。
 */
@Slf4j
@Component
public class UrlDownloadStorage {

    /**
     * Date folder format shared by new download keys and by the TTL check in exists.
     */
    private static final DateTimeFormatter DATE_PATH = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /**
     * Finds the first yyyy/MM/dd folder inside a stored path. exists uses it to date the file.
     */
    private static final Pattern DATE_IN_PATH = Pattern.compile("(\\d{4}/\\d{2}/\\d{2})/");

    private final StorageService storageService;
    private final UploadProperties props;

    public UrlDownloadStorage(StorageService storageService, UploadProperties props) {
        this.storageService = storageService;
        this.props = props;
    }

    /**
     * 下载到临时存储。
     *
     * @param url          http/https 地址
     * @param suffix       规范化后缀（地址末段无文件名时用于命名）
     * @param declaredSize 声明大小（可空）
     * @param declaredMd5  声明 MD5（可空）
     */
    public DownloadedTempFile downloadToTemp(String url, String suffix, Long declaredSize, String declaredMd5) {
        // A declared size above the limit fails before any connection is opened.
        long maxBytes = props.maxFileBytes();
        if (declaredSize != null && declaredSize > maxBytes) {
            throw new IllegalStateException("文件超过大小上限: declared=" + declaredSize + ", max=" + maxBytes);
        }
        Path local = null;
        HttpURLConnection conn = null;
        try {
            URI uri = URI.create(url);
            int redirects = 0;
            // Redirects are followed by hand so that checkTarget runs on every hop, not just the
            // first URL. For example, with a limit of 2, the third redirect throws.
            while (true) {
                checkTarget(uri);
                conn = (HttpURLConnection) uri.toURL().openConnection();
                conn.setInstanceFollowRedirects(false);
                // Timeouts are configured in seconds and converted to milliseconds here.
                conn.setConnectTimeout(props.getConnectTimeoutSeconds() * 1000);
                conn.setReadTimeout(props.getReadTimeoutSeconds() * 1000);
                int status = conn.getResponseCode();
                // Only a 3xx response that carries a Location header counts as a redirect. A 3xx
                // without one then fails the 2xx check below.
                if (status >= 300 && status < 400 && conn.getHeaderField("Location") != null) {
                    if (++redirects > props.getMaxRedirects()) {
                        throw new IllegalStateException("重定向次数超过上限: " + props.getMaxRedirects());
                    }
                    // Location may be relative, so it is resolved against the current URI before
                    // the old connection is closed.
                    uri = uri.resolve(conn.getHeaderField("Location"));
                    conn.disconnect();
                    continue;
                }
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException("文件下载失败: HTTP " + status);
                }
                break;
            }
            // An unknown length reads as -1 and passes this check. The streaming loop below still
            // enforces the limit.
            if (conn.getContentLengthLong() > maxBytes) {
                throw new IllegalStateException("文件超过大小上限: contentLength=" + conn.getContentLengthLong() + ", max=" + maxBytes);
            }

            // 先落本地临时文件并边下边算 MD5，超限即中止
            local = Files.createTempFile("url_dl_", ".tmp");
            // DigestInputStream updates the MD5 while the body is copied, so the network stream is
            // read only once.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            long size = 0;
            try (InputStream in = new DigestInputStream(conn.getInputStream(), md5);
                 OutputStream out = Files.newOutputStream(local)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    size += n;
                    // The check runs before each write, so the download aborts before a chunk that
                    // crosses the limit reaches the local file.
                    if (size > maxBytes) {
                        throw new IllegalStateException("文件超过大小上限: max=" + maxBytes);
                    }
                    out.write(buf, 0, n);
                }
            }
            String md5Hex = HexFormat.of().formatHex(md5.digest());
            // Declared values are checked only after the full download. The MD5 comparison trims
            // and ignores case, so upper-case hex matches.
            if (declaredSize != null && declaredSize != size) {
                throw new IllegalStateException("文件大小与声明不一致: declared=" + declaredSize + ", actual=" + size);
            }
            if (declaredMd5 != null && !declaredMd5.isBlank() && !declaredMd5.trim().equalsIgnoreCase(md5Hex)) {
                throw new IllegalStateException("文件MD5与声明不一致: declared=" + declaredMd5 + ", actual=" + md5Hex);
            }

            String fileName = fileName(uri, suffix);
            // The key contains folders, so storage keeps it as given, for example
            // download/yyyy/MM/dd/<uuid>_report.pdf, and the final path ends up under temp/.
            String key = "download/" + LocalDate.now().format(DATE_PATH) + "/"
                    + UUID.randomUUID().toString().replace("-", "") + "_" + fileName;
            String storagePath;
            try (InputStream in = Files.newInputStream(local)) {
                // Uploaded unencrypted into the temp area. Only the returned storage path is kept.
                storagePath = storageService.upload(key, in, false, true).getStoragePath();
            }
            log.info("[URL下载] 已暂存: url={}, storagePath={}, size={}, md5={}", url, storagePath, size, md5Hex);
            return new DownloadedTempFile(storagePath, fileName, size, md5Hex);
        } catch (IllegalStateException e) {
            log.warn("[URL下载] 失败: url={}, reason={}", url, e.getMessage());
            throw e;
        } catch (IOException | IllegalArgumentException | NoSuchAlgorithmException e) {
            log.warn("[URL下载] 失败: url={}", url, e);
            throw new IllegalStateException("文件下载失败: " + e.getMessage(), e);
        } finally {
            // Runs on both success and failure: the connection is released and the local temp copy
            // is deleted, ignoring any errors from that deletion.
            if (conn != null) {
                conn.disconnect();
            }
            if (local != null) {
                try {
                    Files.deleteIfExists(local);
                } catch (IOException ignored) {
                    // 本地临时文件清理失败不影响结果
                }
            }
        }
    }

    /**
     * 暂存是否仍可用：存在且未超过 TTL（upload.temp-ttl-days）；过期的顺带删除。
     */
    public boolean exists(String storagePath) {
        if (storagePath == null || storagePath.isBlank()) {
            return false;
        }
        Matcher m = DATE_IN_PATH.matcher(storagePath);
        // With a TTL of 7, a file whose path date is day D expires from day D+8, because D+7 must
        // fall before today. Expired files are deleted and reported missing. Paths without a date
        // skip this check.
        if (m.find() && LocalDate.parse(m.group(1), DATE_PATH)
                .plusDays(props.getTempTtlDays()).isBefore(LocalDate.now())) {
            delete(storagePath);
            return false;
        }
        // Existence is probed by opening a raw stream. Any failure, such as a missing file, counts
        // as absent.
        try (InputStream ignored = storageService.download(storagePath, null)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 删除暂存（失败仅记录日志）。
     */
    public boolean delete(String storagePath) {
        if (storagePath == null || storagePath.isBlank()) {
            return false;
        }
        // Errors are logged and turned into false, so cleanup never throws.
        try {
            return storageService.delete(storagePath);
        } catch (Exception e) {
            log.warn("[URL下载] 暂存删除失败: storagePath={}", storagePath, e);
            return false;
        }
    }

    /** 仅 http/https；主机不在白名单时，其解析出的任一地址落入黑名单 CIDR 即拒绝。 */
    private void checkTarget(URI uri) throws IOException {
        // Only the http and https schemes are accepted, and a host is required, so a relative URI
        // is refused.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalStateException("仅支持http/https地址: " + uri);
        }
        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new IllegalStateException("地址缺少主机: " + uri);
        }
        // An allow-listed host, matched exactly and ignoring case, skips the address check
        // entirely.
        if (props.getSsrfAllowHosts().stream().anyMatch(h -> h.equalsIgnoreCase(host))) {
            return;
        }
        // Every resolved address is tested against every deny range, and a single hit blocks the
        // request. An unresolvable host throws an IOException.
        for (InetAddress addr : InetAddress.getAllByName(host)) {
            for (String cidr : props.getSsrfDenyCidrs()) {
                if (inCidr(addr, cidr)) {
                    throw new IllegalStateException("目标地址不允许访问: host=" + host + ", ip=" + addr.getHostAddress());
                }
            }
        }
    }

    private static boolean inCidr(InetAddress addr, String cidr) throws IOException {
        // A range without a prefix length is treated as a single address.
        String[] parts = cidr.trim().split("/");
        byte[] net = InetAddress.getByName(parts[0]).getAddress();
        byte[] ip = addr.getAddress();
        // IPv4 and IPv6 addresses never match each other, because their byte lengths differ.
        if (net.length != ip.length) {
            return false;
        }
        int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : net.length * 8;
        int total = net.length * 8;
        // A zero prefix matches every address of the same family.
        if (bits == 0) {
            return true;
        }
        // Builds a mask of the top bits. For example, a /8 range on IPv4 gives total 32 and bits
        // 8, so the mask is 0xFF000000 and only the first byte is compared.
        BigInteger mask = BigInteger.ONE.shiftLeft(total).subtract(BigInteger.ONE)
                .shiftRight(total - bits).shiftLeft(total - bits);
        return new BigInteger(1, net).and(mask).equals(new BigInteger(1, ip).and(mask));
    }

    private static String fileName(URI uri, String suffix) {
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        // The last path segment is percent-decoded, and each run of reserved characters or
        // whitespace becomes _, so my%20report becomes my_report.
        last = URLDecoder.decode(last, StandardCharsets.UTF_8).replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (last.isBlank()) {
            return "download." + suffix;
        }
        // A name without a dot gets the given suffix, so my_report with pdf becomes my_report.pdf.
        // An empty segment gives download.pdf.
        return last.contains(".") ? last : last + "." + suffix;
    }
}
