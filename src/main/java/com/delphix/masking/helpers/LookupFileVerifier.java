package com.delphix.masking.helpers;

import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.referenceType.FileReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.LogService;
import com.google.common.cache.Cache;
import com.google.common.hash.Hashing;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

/**
 * Reads and checks the lookup files that algorithm instances are configured with.
 */
public final class LookupFileVerifier {
    private static final String BYTE_ORDER_MARK = "\uFEFF";

    private LookupFileVerifier() {
        throw new RuntimeException("Suppress default constructor for non-instantiability");
    }

    /**
     * The file's lines in order, blank lines and repeated lines left out.
     */
    public static List<String> setupFile(ComponentService sp, FileReference file, LogService logger,
            Cache<String, List<String>> cache) {
        return setupFile(sp, file, logger, cache, Boolean.FALSE);
    }

    /**
     * The file's lines in order, blank lines left out; with keepDuplicates TRUE a line that repeats
     * an earlier one stays, so each value keeps its place in the file. The list is cached under the
     * file's hash and the flag.
     */
    public static List<String> setupFile(ComponentService sp, FileReference file, LogService logger,
            Cache<String, List<String>> cache, Boolean keepDuplicates) {
        byte[] bytes = getLookupFileBytes(sp, file);
        String hash = getBytesHash(bytes);
        logger.info("{0} uses lookup file {1}, fileHash = {2}", sp.getInstanceName(), file.getValue(), hash);
        try {
            return cache.get(hash + ":" + keepDuplicates, () -> lines(bytes, Boolean.TRUE.equals(keepDuplicates)));
        } catch (ExecutionException e) {
            throw new RuntimeException("Failed to read lookup file " + file.getValue() + ": " + e.getCause().getMessage());
        }
    }

    private static List<String> lines(byte[] bytes, boolean keepDuplicates) throws IOException {
        List<String> lines = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try (BufferedReader reader = reader(bytes)) {
            String line;
            boolean isFirstLine = true;
            while ((line = reader.readLine()) != null) {
                line = cleanString(line, isFirstLine);
                isFirstLine = false;
                if (!line.trim().isEmpty() && (seen.add(line) || keepDuplicates)) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    private static BufferedReader reader(byte[] bytes) {
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
    }

    /**
     * The file's bytes, checked to be UTF-8.
     */
    public static byte[] getLookupFileBytes(ComponentService sp, FileReference file) {
        try (InputStream in = sp.openInputFile(file)) {
            if (in == null) {
                throw new IOException("file not found");
            }
            byte[] bytes = in.readAllBytes();
            verifyEncoding(bytes);
            return bytes;
        } catch (IOException | ComponentConfigurationException e) {
            throw new RuntimeException("Failed to read lookup file " + file.getValue() + ": " + e.getMessage());
        }
    }

    /**
     * Each non-blank line split at the first delimiter into a value and its replacement; the first
     * pair for a value wins. Without caseSensitive, lookups in the map ignore case.
     */
    public static Map<String, String> createReplacementMap(byte[] bytes, String fileName, String delimiter,
            boolean caseSensitive) throws ComponentConfigurationException {
        Map<String, String> map = caseSensitive ? new HashMap<>() : new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try (BufferedReader reader = reader(bytes)) {
            String line;
            for (int lineNumber = 1; (line = reader.readLine()) != null; lineNumber++) {
                line = cleanString(line, lineNumber == 1);
                if (line.trim().isEmpty()) {
                    continue;
                }
                int at = line.indexOf(delimiter);
                if (at < 0) {
                    throw new ComponentConfigurationException("Lookup file " + fileName + " line " + lineNumber
                            + " has no delimiter \"" + delimiter + "\"");
                }
                map.putIfAbsent(line.substring(0, at), line.substring(at + delimiter.length()));
            }
        } catch (IOException e) {
            throw new ComponentConfigurationException("Failed to read lookup file " + fileName + ": " + e.getMessage());
        }
        return map;
    }

    public static void verifyEncoding(byte[] bytes) throws ComponentConfigurationException {
        try {
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException e) {
            throw new ComponentConfigurationException("The file is not UTF-8 encoded");
        }
    }

    /**
     * The bytes' SHA-256, in hex.
     */
    public static String getBytesHash(byte[] bytes) {
        return Hashing.sha256().hashBytes(bytes).toString();
    }

    /**
     * The line without a byte-order mark, when it is the first, and without trailing whitespace.
     */
    public static String cleanString(String line, boolean isFirstLine) {
        if (isFirstLine && line.startsWith(BYTE_ORDER_MARK)) {
            line = line.substring(BYTE_ORDER_MARK.length());
        }
        return line.stripTrailing();
    }
}
