/*
 * Keeps one self-audit draft per year as a JSON file in a single directory. shared() creates one
 * process-wide instance under the app home's "haccp" folder, using double-checked locking on a
 * volatile field. save writes to a temp file, then atomically moves it over the year's file.
 * Failures never throw: load falls back to an empty draft, save returns false, and delete stays
 * silent.
 */
package bg.market.desktop.haccp;

import bg.market.desktop.TillHome;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;

/** One local self-audit draft per year, kept as JSON under the app home. */
public final class HaccpReviewDrafts {
    private static volatile HaccpReviewDrafts shared;

    private final Path dir;
    /**
     * Unknown JSON properties are ignored, so a file carrying extra fields still loads instead of
     * falling back to an empty draft.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public HaccpReviewDrafts(Path dir) { this.dir = dir; }

    public static HaccpReviewDrafts shared() {
        if (shared == null) synchronized (HaccpReviewDrafts.class) {
            if (shared == null) shared = new HaccpReviewDrafts(TillHome.file("haccp"));
        }
        return shared;
    }

    /** Returns an empty draft for a missing, corrupt or other-year file; the next save
     *  replaces it. */
    public HaccpAnswers.AuditDraft load(int year) {
        Path file = file(year);
        if (Files.isRegularFile(file)) {
            try {
                HaccpAnswers.AuditDraft out = mapper.readValue(
                        Files.readString(file, StandardCharsets.UTF_8), HaccpAnswers.AuditDraft.class);
                // A file whose stored year differs from the requested one is treated like a
                // missing file.
                if (out != null && out.year == year) {
                    // A null items map becomes an empty one, so callers can add entries without a
                    // null check.
                    if (out.items == null) out.items = new LinkedHashMap<>();
                    return out;
                }
            } catch (IOException | RuntimeException ignored) { /* start again, save replaces */ }
        }
        var out = new HaccpAnswers.AuditDraft();
        out.year = year;
        return out;
    }

    /** True only after the rename has made the whole draft replaceable atomically. */
    public boolean save(HaccpAnswers.AuditDraft draft) {
        try {
            Files.createDirectories(dir);
            Path tmp = Files.createTempFile(dir, "review", ".tmp");
            try {
                Files.writeString(tmp, mapper.writeValueAsString(draft), StandardCharsets.UTF_8);
                // After a successful move the temp file is gone, so the finally block only cleans
                // up after a failed write or move.
                Files.move(tmp, file(draft.year), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } finally { Files.deleteIfExists(tmp); }
            return true;
        } catch (IOException | RuntimeException ignored) { return false; }
    }

    public void delete(int year) {
        try { Files.deleteIfExists(file(year)); } catch (IOException ignored) { }
    }

    Path file(int year) { return dir.resolve("review-" + year + ".json"); }
}
