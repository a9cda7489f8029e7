package com.weldanex.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.weldanex.storage.local.LocalStorageService;
import com.weldanex.task.collect.storage.DownloadedTempFile;
import com.weldanex.task.collect.storage.UrlDownloadStorage;
import com.weldanex.task.print.config.UploadProperties;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** URL download limits: size cap, declared size/md5, loopback denied unless the host is allowed. */
class UrlDownloadLimitsTest {

    /**
     * Fresh temporary folder for each test, removed by JUnit afterwards.
     */
    @TempDir
    Path root;

    HttpServer server;
    String base;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/small.pdf", ex -> send(ex, new byte[100]));
        server.createContext("/big.pdf", ex -> send(ex, new byte[2 * 1024 * 1024]));
        server.start();
        // Base URL built from the port the OS assigned.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void loopbackDeniedByDefault() {
        // With default properties the loopback URL is refused even for the small file.
        UrlDownloadStorage dl = new UrlDownloadStorage(new LocalStorageService(root.toString()), new UploadProperties());
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> dl.downloadToTemp(base + "/small.pdf", "pdf", null, null));
        // The refusal message must contain the not-allowed text.
        assertTrue(e.getMessage().contains("不允许"));
    }

    @Test
    void sizeAndMd5LimitsOnAllowedHost() {
        UploadProperties props = new UploadProperties();
        props.setSsrfAllowHosts(List.of("127.0.0.1"));
        // 1 MB cap: the 2 MiB big.pdf exceeds it, while the 100-byte small.pdf does not.
        props.setMaxFileMb(1);
        UrlDownloadStorage dl = new UrlDownloadStorage(new LocalStorageService(root.toString()), props);

        assertThrows(IllegalStateException.class, () -> dl.downloadToTemp(base + "/big.pdf", "pdf", null, null));
        // A declared size of 99 against an actual 100 bytes is refused.
        assertThrows(IllegalStateException.class, () -> dl.downloadToTemp(base + "/small.pdf", "pdf", 99L, null));
        // A declared md5 that differs from the body's digest is refused.
        assertThrows(IllegalStateException.class,
                () -> dl.downloadToTemp(base + "/small.pdf", "pdf", null, "00000000000000000000000000000000"));

        // md5 of 100 zero bytes
        DownloadedTempFile f = dl.downloadToTemp(base + "/small.pdf", "pdf", 100L, "6d0bb00954ceb7fbee436bb55a8397a9");
        // The file name is taken from the last segment of the URL path.
        assertEquals("small.pdf", f.getFileName());
        // The stored copy exists until delete removes it.
        assertTrue(dl.exists(f.getStoragePath()));
        dl.delete(f.getStoragePath());
        assertFalse(dl.exists(f.getStoragePath()));
    }

    private static void send(com.sun.net.httpserver.HttpExchange ex, byte[] data) throws java.io.IOException {
        ex.sendResponseHeaders(200, data.length);
        // try-with-resources closes the body stream, which completes the exchange.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
