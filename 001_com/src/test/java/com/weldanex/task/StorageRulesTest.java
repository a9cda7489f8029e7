/*
 * Unit tests of LocalStorageService on a JUnit temporary directory, without Spring. One test
 * uploads an archive file and checks that the stored bytes no longer contain the plaintext, and
 * that a download with the returned key and verification gives the plaintext back. It then
 * corrupts the file and expects the download to throw, and expects a path leading out of the root
 * to be rejected. The other test uploads to the temp area and checks the stored path, the missing
 * key and the results of deleting twice.
 */
package com.weldanex.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;
import com.weldanex.storage.local.LocalStorageService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Storage rules: archive upload is SM4-encrypted with the key returned, SM3 verified on download, paths stay in the root. */
class StorageRulesTest {

    /**
     * JUnit creates a new directory for each test, so the two tests never see each other's files.
     */
    @TempDir
    Path root;

    @Test
    void archiveIsEncryptedAndVerified() throws Exception {
        StorageService storage = new LocalStorageService(root.toString());
        byte[] plain = "OFD-CONTENT".getBytes(StandardCharsets.UTF_8);

        StorageUploadResult r = storage.upload("report.ofd", new ByteArrayInputStream(plain));
        assertNotNull(r.getSm4KeyHex());
        // The stored path has the archive/ prefix and ends in _report.ofd, with something placed
        // between them and the original name.
        assertTrue(r.getStoragePath().startsWith("archive/") && r.getStoragePath().endsWith("_report.ofd"));
        Path file = root.resolve(r.getStoragePath());
        assertFalse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains("OFD-CONTENT"));
        try (InputStream in = storage.download(r.getStoragePath(), r.getSm4KeyHex(), true)) {
            assertArrayEquals(plain, in.readAllBytes());
        }

        // Overwriting the stored file with three bytes must make the verified download throw a
        // RuntimeException.
        Files.write(file, new byte[]{1, 2, 3});
        assertThrows(RuntimeException.class, () -> storage.download(r.getStoragePath(), r.getSm4KeyHex(), true));
        // The two-argument download must reject a relative path that climbs above the root with an
        // IllegalArgumentException, even with a null key.
        assertThrows(IllegalArgumentException.class, () -> storage.download("../outside.ofd", null));
    }

    @Test
    void tempUploadKeepsKeyPathAndDeletes() throws Exception {
        StorageService storage = new LocalStorageService(root.toString());
        // With the flags false and true, the file lands under temp/ with the given relative path
        // unchanged, and no key is returned.
        StorageUploadResult r = storage.upload("download/2024/01/02/abc_a.pdf",
                new ByteArrayInputStream(new byte[]{9, 9}), false, true);
        assertTrue(r.getStoragePath().equals("temp/download/2024/01/02/abc_a.pdf"));
        assertNull(r.getSm4KeyHex());
        // The first delete returns true because the file exists, and the second returns false
        // because it is already gone.
        assertTrue(storage.delete(r.getStoragePath()));
        assertFalse(Files.exists(root.resolve(r.getStoragePath())));
        assertFalse(storage.delete(r.getStoragePath()));
    }
}
