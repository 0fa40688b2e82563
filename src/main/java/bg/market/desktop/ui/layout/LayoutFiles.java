/*
 * Packs a till layout and the pictures it names into one indented JSON document, and reads such a
 * document back into a layout plus pictures keyed by id. export turns the layout into text with
 * TillLayoutJson, parses that text back into a tree and nests it in the file. It then embeds each
 * named picture as base64, but only when the id computed from the picture's content matches. read
 * checks size, format tag, version and layout, and then every embedded picture. It then removes
 * any logo or band picture references the file cannot supply, and records a user-facing note for
 * each one. The only shared state is the static mapper.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.BandSpec;
import bg.market.desktop.ui.till.BuiltInLayouts;
import bg.market.desktop.ui.till.LayoutEdits;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillLayoutAssets;
import bg.market.desktop.ui.till.TillLayoutJson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Тема на касата като файл {@code .abvlayout}: JSON на темата от
 * {@link TillLayoutJson} заедно със снимките, които темата назовава.
 */
public final class LayoutFiles {

    /** Стойност на полето {@code format} във файла. */
    public static final String FORMAT = "abvlayout";
    /** Най-новата версия на файла, която се чете. */
    public static final int VERSION = 1;
    /** Най-голям приет файл. */
    public static final long MAX_FILE_BYTES = 4L * 1024 * 1024;
    /** Разширение на файла. */
    public static final String EXTENSION = "abvlayout";

    /**
     * One mapper builds trees, parses and writes bytes for both directions; INDENT_OUTPUT makes
     * exported files human-readable.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    private LayoutFiles() {
    }

    /** Файлът не може да се внесе - съобщението е за потребителя. */
    public static final class LayoutFileException extends Exception {
        public LayoutFileException(String message) {
            super(message);
        }
    }

    /**
     * Внесената тема, снимките ѝ по номер и бележки за това, което е
     * пропуснато при внасянето.
     */
    public record Imported(TillLayout layout, Map<UUID, byte[]> assets, List<String> notes) {
    }

    /** Записва темата и снимките, които тя назовава, като файл. */
    public static byte[] export(TillLayout layout,
                                Function<UUID, byte[]> picture, Instant now) {
        // The file object holds format, version, an ISO-8601 export time from Instant.toString,
        // the layout tree and the assets array.
        ObjectNode file = MAPPER.createObjectNode();
        file.put("format", FORMAT);
        file.put("version", VERSION);
        file.put("exportedAt", now.toString());
        try {
            // Re-parsing the layout text nests it as a JSON object rather than an escaped string,
            // which is what read expects under "layout".
            file.set("layout", MAPPER.readTree(TillLayoutJson.write(layout)));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("A till layout could not be written: " + e.getMessage(), e);
        }
        ArrayNode assets = file.putArray("assets");
        for (UUID id : TillLayoutAssets.named(layout)) {
            // A null lookup function still produces a valid file, just with an empty assets array.
            byte[] bytes = picture == null ? null : picture.apply(id);
            // This is the same content-id test read applies, so every picture written here passes
            // it on import.
            if (bytes == null || !TillLayoutAssets.idOf(bytes).equals(id)) {
                continue; // липсваща или неотговаряща на номера снимка не се записва
            }
            ObjectNode asset = assets.addObject();
            asset.put("id", id.toString());
            String mediaType = LogoScaler.mediaTypeOf(bytes);
            // An unrecognised picture still gets a generic binary media type instead of a null
            // field.
            asset.put("mediaType", mediaType == null ? "application/octet-stream" : mediaType);
            asset.put("data", Base64.getEncoder().encodeToString(bytes));
        }
        try {
            return MAPPER.writeValueAsBytes(file);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("A layout file could not be written: " + e.getMessage(), e);
        }
    }

    /**
     * Чете файл с тема. Снимки, които темата назовава, но ги няма във файла,
     * се махат от темата и за тях се добавя бележка.
     */
    public static Imported read(byte[] content) throws LayoutFileException {
        // Null and zero-length input are rejected before any size or parse work.
        if (content == null || content.length == 0) {
            throw new LayoutFileException("Файлът е празен.");
        }
        if (content.length > MAX_FILE_BYTES) {
            // Sizes use integer division into KB: a 5,000,000-byte file reports 4882 KB against
            // the 4096 KB limit, and a file of exactly MAX_FILE_BYTES is accepted.
            throw new LayoutFileException("Файлът е " + (content.length / 1024)
                    + " KB - изглед с лого е най-много " + (MAX_FILE_BYTES / 1024) + " KB.");
        }

        JsonNode file;
        try {
            file = MAPPER.readTree(new String(content, StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            file = null; // неразчетим JSON се отчита като чужд файл
        }
        // A missing format field yields null from asText(null), so both it and a JSON array or
        // scalar are reported as a foreign file.
        if (file == null || !file.isObject() || !FORMAT.equals(file.path("format").asText(null))) {
            throw new LayoutFileException("Файлът не е изглед на касата (.abvlayout).");
        }

        // A missing or non-numeric version becomes 0 and hits the "no version" branch; the
        // newer-version test runs first so future files ask for an update.
        int version = file.path("version").asInt(0);
        if (version > VERSION) {
            throw new LayoutFileException("Файлът е направен с по-нова версия на програмата - "
                    + "обновете я, за да го внесете.");
        }
        if (version < 1) {
            throw new LayoutFileException("Файлът е повреден (няма версия).");
        }

        JsonNode layoutNode = file.get("layout");
        if (layoutNode == null || !layoutNode.isObject()) {
            throw new LayoutFileException("Във файла няма изглед.");
        }
        TillLayout parsed;
        try {
            // The subtree is written back to text because TillLayoutJson reads strings; its own
            // format message is passed on to the user.
            parsed = TillLayoutJson.read(MAPPER.writeValueAsString(layoutNode));
        } catch (TillLayoutJson.LayoutFormatException e) {
            throw new LayoutFileException("Изгледът във файла не може да се внесе: " + e.getMessage() + ".");
        } catch (JsonProcessingException e) {
            throw new LayoutFileException("Изгледът във файла е повреден.");
        }
        // The id and a non-blank name are checked only after a successful parse.
        if (parsed.id() == null || parsed.name() == null || parsed.name().isBlank()) {
            throw new LayoutFileException("Изгледът във файла няма име или идентификатор.");
        }

        // Вградена тема се внася с нов номер, за да не я замести.
        UUID newId = BuiltInLayouts.isBuiltIn(parsed.id()) ? UUID.randomUUID() : parsed.id();
        // The name is trimmed, so "  Main " is stored as "Main".
        TillLayout layout = parsed.withIdentity(newId, parsed.name().trim(),
                parsed.description(), false);

        // A repeated id in the file overwrites the earlier entry, so the last occurrence wins.
        Map<UUID, byte[]> assets = new LinkedHashMap<>();
        JsonNode list = file.path("assets");
        // Without an assets array no pictures are kept, and the logo and band pictures are
        // stripped below with notes.
        if (list.isArray()) {
            for (JsonNode asset : list) {
                UUID id = parseId(asset.path("id").asText(null));
                String data = asset.path("data").asText(null);
                // A single bad id or missing data aborts the whole import rather than skipping
                // that picture.
                if (id == null || data == null) {
                    throw new LayoutFileException("Картинка във файла е повредена.");
                }
                byte[] bytes;
                try {
                    bytes = Base64.getDecoder().decode(data);
                } catch (IllegalArgumentException e) {
                    throw new LayoutFileException("Картинка във файла е повредена.");
                }
                // logoOf only selects the wording of the error messages below.
                boolean logoOf = layout.logo() != null && id.equals(layout.logo().asset());
                try {
                    LogoScaler.checkKept(bytes);
                } catch (LogoScaler.LogoException e) {
                    throw new LayoutFileException((logoOf ? "Логото" : "Снимката")
                            + " във файла не може да се внесе: " + e.getMessage());
                }
                // Номерът на снимката се смята от съдържанието ѝ и трябва да съвпада.
                if (!TillLayoutAssets.idOf(bytes).equals(id)) {
                    throw new LayoutFileException(logoOf
                            ? "Логото във файла е повредено (не е картинката, която изгледът назовава)."
                            : "Снимката във файла е повредена (не е картинката, която изгледът назовава).");
                }
                // Pictures that pass both checks are kept even if the layout never names them.
                assets.put(id, bytes);
            }
        }

        List<String> notes = new ArrayList<>();
        TillLayout.Logo logo = layout.logo();
        // The logo is dropped when it has no asset id or its picture was not among the accepted
        // assets.
        if (logo != null && (logo.asset() == null || !assets.containsKey(logo.asset()))) {
            layout = layout.withLogo(null);
            notes.add("Логото го нямаше във файла - изгледът е внесен без него.");
        }
        // Снимки в лентите, които ги няма във файла, се изчистват.
        for (TillLayout.Band band : layout.bands()) {
            // Null bands and band types without a spec have no properties to check and are
            // skipped.
            BandSpec.Type blueprint = band == null ? null : BandSpec.of(band.type());
            for (BandSpec.Prop prop : blueprint == null ? List.<BandSpec.Prop>of() : blueprint.props()) {
                UUID id = prop.kind() == BandSpec.Kind.PICTURE
                        ? TillLayoutAssets.picture(band, prop.key()) : null;
                if (id != null && !assets.containsKey(id)) {
                    // The for-each took the band list once at loop start, so replacing layout here
                    // does not change the iteration. The property is cleared to an empty string,
                    // and one note is added per missing picture.
                    layout = LayoutEdits.band(layout, blueprint.type(),
                            b -> b.withProp(prop.key(), ""));
                    notes.add("Снимката на „" + blueprint.label() + "“ я "
                            + "нямаше във файла - изгледът е внесен без нея.");
                }
            }
        }
        // Both returned collections are immutable copies.
        return new Imported(layout, Map.copyOf(assets), List.copyOf(notes));
    }

    /**
     * Null or malformed id text yields null, which read reports as a damaged picture.
     */
    private static UUID parseId(String text) {
        try {
            return text == null ? null : UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
