/*
 * Keeps the company details in a JSON file and turns them into CompanyDetails and back. load goes
 * through read, so a missing or unreadable file gives empty strings, and needsAsking is true while
 * firm or EIK is empty. save reads the current tree first so other keys in the file stay. It then
 * overwrites the five fields, writes a sibling ".part" file and moves that file over the target.
 */
package bg.market.desktop.firststart;

import bg.market.desktop.TillHome;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Данните за фирмата, във файла {@code company.json}.
 */
public final class CompanyDetailsStore {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path file;

    public CompanyDetailsStore(Path file) {
        this.file = file;
    }

    public static CompanyDetailsStore standard() {
        return new CompanyDetailsStore(TillHome.file("company.json"));
    }

    /** Записаното. Празно, когато файлът липсва или не се чете. */
    public CompanyDetails load() {
        JsonNode node = read();
        return new CompanyDetails(text(node, "firm"), text(node, "eik"), text(node, "mol"),
                text(node, "phone"), text(node, "email"));
    }

    /**
     * Трябва ли да се питат данните, защото не са попълнени.
     */
    public boolean needsAsking() {
        return !load().filled();
    }

    public void save(CompanyDetails details) {
        JsonNode before = read();
        // A missing or corrupt file, or one holding a JSON array or scalar, gets a fresh object,
        // so that content is replaced, not merged.
        ObjectNode node = before instanceof ObjectNode kept ? kept : JSON.createObjectNode();
        // Другите ключове във файла се запазват.
        node.put("firm", details.firm());
        node.put("eik", details.eik());
        node.put("mol", details.mol());
        node.put("phone", details.phone());
        node.put("email", details.email());
        try {
            // toAbsolutePath is needed because a bare name such as "company.json" has a null
            // parent.
            Files.createDirectories(file.toAbsolutePath().getParent());
            // Записва се в съседен файл и се преименува наведнъж.
            Path part = file.resolveSibling(file.getFileName() + ".part");
            Files.writeString(part, JSON.writerWithDefaultPrettyPrinter().writeValueAsString(node));
            // Where the filesystem cannot rename atomically, ATOMIC_MOVE throws an IOException,
            // which ends up in the UncheckedIOException below.
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException unsaved) {
            // Unlike load, save passes a failure on to the caller as an unchecked exception.
            throw new UncheckedIOException("Данните за фирмата не се записаха: " + unsaved.getMessage(), unsaved);
        }
    }

    private JsonNode read() {
        try {
            // A file deleted between the exists check and the read also lands in the catch and
            // gives null.
            return Files.exists(file) ? JSON.readTree(Files.readString(file)) : null;
        } catch (IOException | RuntimeException unreadable) {
            // Повреденият файл се смята за липсващ.
            return null;
        }
    }

    private static String text(JsonNode node, String key) {
        // path gives a missing node for an absent key, and asText("") turns missing or JSON null
        // into "". A number is read as its text, so a stored eik of 123456789 loads as
        // "123456789".
        return node == null ? "" : node.path(key).asText("");
    }
}
