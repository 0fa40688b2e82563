package bg.market.desktop.ui.looks;

import bg.market.desktop.ui.till.TillLayoutJson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the files of module looks, the counterpart of {@code TillLayoutJson}.
 *
 * <p>Building documents lives in {@code ModuleLookDoc}, the decision between two versions lives in
 * {@code ModuleLookMerge}.
 */
public final class ModuleLookJson {

    /** The largest accepted document, in UTF-8 bytes (64 KB). */
    public static final int MAX_BYTES = 65_536;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ModuleLookJson() {}

    /** The document is not a module look: empty, too large, broken, without schema or without the name of its module. */
    public static final class LookFormatException extends Exception {
        public LookFormatException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Reads a module look. An array, a string, a scalar, a look without a valid {@code schema} or without a
     * textual {@code module} are all {@code LookFormatException} and not {@code ClassCastException}/{@code
     * NullPointerException}.
     */
    public static ModuleLookDoc read(String document) throws LookFormatException {
        if (document == null || document.isBlank()) throw new LookFormatException("изгледът на модула е празен", null);
        // The limit is on UTF-8 bytes, not chars: 30,000 Cyrillic letters are 60,000 bytes and
        // pass, 33,000 are 66,000 and do not.
        if (document.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new LookFormatException("изгледът на модула е по-голям от 64 KB", null);
        }
        final JsonNode tree;
        try {
            tree = MAPPER.readTree(document);
        } catch (JsonProcessingException e) {
            throw new LookFormatException("изгледът на модула е повреден (не е JSON)", e);
        }
        // Checking the node type here keeps arrays and scalars from reaching ModuleLookDoc.of as
        // an ObjectNode cast.
        if (!(tree instanceof ObjectNode object)) {
            throw new LookFormatException("изгледът на модула е повреден (не е JSON обект)", null);
        }
        // A schema of 0, a negative number, a string "1" or 1.5 all fail; only an integer node of
        // at least 1 passes.
        if (!object.path("schema").isInt() || object.path("schema").asInt() < 1) {
            throw new LookFormatException("изгледът на модула няма версия", null);
        }
        if (!object.path("module").isTextual()) {
            throw new LookFormatException("изгледът на модула не казва на кой модул е", null);
        }
        return ModuleLookDoc.of(object);
    }

    public static String write(ModuleLookDoc doc) {
        try {
            // Serialises the view, so the document itself is not touched by writing.
            return MAPPER.writeValueAsString(doc.view());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("A module look could not be written: " + e.getMessage(), e);
        }
    }

    /** The fingerprint of a document: exactly that of the till layouts. */
    public static String sha256(String document) {
        // Sharing the till layouts' function keeps fingerprints comparable with the hashes in the
        // cloud index.
        return TillLayoutJson.sha256(document);
    }

    /** The size of a document in UTF-8 bytes, as compared against {@link #MAX_BYTES}. */
    public static int bytes(String document) {
        return document.getBytes(StandardCharsets.UTF_8).length;
    }
}
