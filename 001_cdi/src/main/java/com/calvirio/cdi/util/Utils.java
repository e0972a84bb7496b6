/*
 * Static helpers used across the service: process-unique ids, JSON conversion through one
 * JacksonJsonApi, file copy, SHA-256 checksums and an interrupt-aware sleep.
 */
package com.calvirio.cdi.util;

import com.calvirio.cdi.json.JacksonJsonApi;
import com.calvirio.cdi.json.JsonApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Common helpers: ids, JSON through JacksonJsonApi, file copy and checksum.
 */
public class Utils {

    private static final JsonApi JSON_API = new JacksonJsonApi();

    /**
     * Seeded from the clock so ids also differ from those of an earlier run.
     */
    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() << 16);

    /**
     * Each call adds one atomically, so ids stay distinct across threads; the seed is the start
     * time in milliseconds shifted left 16 bits, so a start one millisecond later begins 65,536
     * ids higher.
     */
    public static long createId() {
        return ID.incrementAndGet();
    }

    public static String toJsonString(Object object) throws Exception {
        return JSON_API.toJsonString(object);
    }

    public static Map<String, Object> parseToMap(String json) throws Exception {
        return JSON_API.parseToMap(json);
    }

    public static <T> T stringToItem(String json, Class<T> type) throws Exception {
        return JSON_API.toBean(json, type);
    }

    /**
     * Creates the target's parent folder and replaces an existing target.
     */
    public static void copyFile(File src, File target) throws IOException {
        // Taken from the absolute path so a bare file name still has a parent, the working
        // directory.
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * SHA-256 of the file's content as lower-case hex.
     */
    public static String checksumFile(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the sleep then ends early.
            Thread.currentThread().interrupt();
        }
    }
}
