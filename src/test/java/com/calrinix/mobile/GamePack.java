/*
 * Builds an in-memory game data pack for the tests. files() supplies four small entries.
 * manifest() lists each entry's SHA-256, byte length and path under a GameContent.FORMAT header
 * line. zip() writes that manifest first, then the same entries, into one archive. Callers pass
 * the same map to manifest() and zip(), so the hashes and sizes listed match the archived bytes.
 */
package com.calrinix.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test data: a small game in the Index layout, its manifest and its zip data pack. */
final class GamePack {
    static Map<String, byte[]> files() {
        // A LinkedHashMap keeps insertion order, so manifest lines and zip entries come out in the
        // same order on every run.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("pack/Index", "PACK\n*\ncommon\n".getBytes(UTF_8));
        files.put("pack/common.eix", "eix".getBytes(UTF_8));
        files.put("pack/common.epk", "epk data".getBytes(UTF_8));
        files.put("overlay/granny_overlay_index.tsv", "overlay".getBytes(UTF_8));
        return files;
    }

    static String sha256(byte[] data) throws Exception {
        return GameContent.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static String manifest(Map<String, byte[]> files) throws Exception {
        StringBuilder text = new StringBuilder(GameContent.FORMAT + "\n");
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Each line is hash, tab, byte count, tab, path; for pack/common.eix that is the hex
            // digest of "eix", then 3, then the path.
            text.append(sha256(file.getValue())).append('\t').append(file.getValue().length).append('\t')
                    .append(file.getKey()).append('\n');
        }
        return text.toString();
    }

    /** The manifest first, then the entries as given. */
    static byte[] zip(String manifest, Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(GameContent.MANIFEST));
            zip.write(manifest.getBytes(UTF_8));
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private GamePack() {}
}
