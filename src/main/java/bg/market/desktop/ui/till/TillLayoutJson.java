/*
 * Converts till layouts between JSON text and TillLayout objects using one shared Jackson mapper
 * that ignores unknown properties, indents its output and leaves out null fields. read checks the
 * text in stages: blank, size, JSON syntax, object root, schema number, then binding. Each failure
 * becomes a LayoutFormatException with a Bulgarian message for the user, and only the schema stage
 * marks the error as coming from a newer schema. tree and fromTree give package code a JSON tree
 * view, and sha256 fingerprints the exact text.
 */
package bg.market.desktop.ui.till;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class TillLayoutJson {

    /**
     * The limit is 65536 bytes of UTF-8, not 65536 characters.
     */
    public static final int MAX_BYTES = 64 * 1024;

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(SerializationFeature.INDENT_OUTPUT)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private TillLayoutJson() {
    }

    public static final class LayoutFormatException extends Exception {
        /**
         * Lets callers tell a layout that needs a newer program apart from one that is damaged.
         */
        private final boolean newerSchema;

        public LayoutFormatException(String message, boolean newerSchema, Throwable cause) {
            super(message, cause);
            this.newerSchema = newerSchema;
        }

        public boolean newerSchema() {
            return newerSchema;
        }
    }

    public static TillLayout read(String document) throws LayoutFormatException {
        if (document == null || document.isBlank()) {
            throw new LayoutFormatException("изгледът е празен", false, null);
        }
        // Cyrillic letters take two UTF-8 bytes each, so a 40,000-letter Cyrillic document counts
        // as about 80,000 bytes and is rejected.
        if (document.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new LayoutFormatException("изгледът е по-голям от 64 KB", false, null);
        }
        JsonNode tree;
        try {
            tree = MAPPER.readTree(document);
        } catch (JsonProcessingException e) {
            throw new LayoutFormatException("изгледът е повреден (не е JSON)", false, e);
        }
        if (tree == null || !tree.isObject()) {
            throw new LayoutFormatException("изгледът е повреден (не е JSON обект)", false, null);
        }
        // A missing schema reads as 0 and passes; only numbers above 1 are refused as newer.
        int schema = tree.path("schema").asInt(0);
        if (schema > 1) {
            throw new LayoutFormatException("изгледът е направен с по-нова версия на програмата"
                    + " (схема " + schema + ") - обновете касата", true, null);
        }
        try {
            return MAPPER.treeToValue(tree, TillLayout.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new LayoutFormatException("изгледът е повреден: " + rootMessage(e), false, e);
        }
    }

    static ObjectNode tree(TillLayout layout) {
        return MAPPER.valueToTree(layout);
    }

    static TillLayout fromTree(JsonNode tree) {
        try {
            return MAPPER.treeToValue(tree, TillLayout.class);
        } catch (JsonProcessingException e) {
            // Package callers get an unchecked exception instead of LayoutFormatException.
            throw new IllegalArgumentException(rootMessage(e), e);
        }
    }

    public static String write(TillLayout layout) {
        try {
            return MAPPER.writeValueAsString(layout);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("A till layout could not be written: " + e.getMessage(), e);
        }
    }

    /**
     * The hash covers the exact UTF-8 bytes, so a change in whitespace or key order gives a
     * different value. The repository compares this hash with the sha256 a source lists.
     */
    public static String sha256(String document) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(document.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing from this JVM", e);
        }
    }

    private static String rootMessage(Throwable e) {
        Throwable cause = e;
        // Walks to the innermost cause; the self-reference check stops on an exception that names
        // itself as its cause.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        if (message == null) {
            return cause.getClass().getSimpleName();
        }
        int newline = message.indexOf('\n');
        // Keeps only the first line. A message that begins with a newline is returned whole,
        // because the index is 0.
        return newline > 0 ? message.substring(0, newline) : message;
    }
}
