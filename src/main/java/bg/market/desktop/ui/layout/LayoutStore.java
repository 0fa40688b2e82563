package bg.market.desktop.ui.layout;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.ui.till.BuiltInLayouts;
import bg.market.desktop.ui.till.LayoutLock;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillLayoutAssets;
import bg.market.desktop.ui.till.TillLayoutJson;
import bg.market.desktop.ui.till.TillLayoutRepository;
import bg.market.desktop.ui.till.TillLayoutValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Layout storage: saves and deletes through a {@link Remote}, keeps the local repository and
 * picture cache in step with it.
 */
public final class LayoutStore {

    /** The document as the server has it. */
    public record Saved(UUID id, String name, int schemaVersion, String sha256, Instant updatedAt,
        String updatedBy, boolean deleted, String document) {
    }

    /** What goes up on save. */
    public record SaveRequest(String name, int schemaVersion, String document, String baseSha256) {
    }

    /** The outcome of a save: stored, a conflict with someone else's change, or refused. */
    public sealed interface Outcome permits Stored, Conflict, Refused {
    }

    public record Stored(Saved saved) implements Outcome {
    }

    /** Someone else changed it first - the server answered 409. */
    public record Conflict(String message) implements Outcome {
    }

    /** The save did not happen, with the reason. */
    public record Refused(String message) implements Outcome {
    }

    /** A stored image. Its id is derived from the content - see {@link TillLayoutAssets}. */
    public record Asset(UUID id, String sha256, String mediaType, int width, int height,
        int sizeBytes, Instant createdAt) {
    }

    /** Everything this store needs from the server - kept swappable. */
    public interface Remote {

        List<TillLayoutRepository.Entry> list() throws Exception;

        Saved get(UUID id) throws Exception;

        /** A 409 must come back as an {@code ApiException} carrying status 409. */
        Saved put(UUID id, SaveRequest request) throws Exception;

        void delete(UUID id) throws Exception;

        /** Uploads one image. */
        default Asset uploadAsset(byte[] bytes) throws Exception {
            throw new UnsupportedOperationException("pictures are not kept here");
        }

        /** The image's bytes. */
        default byte[] asset(UUID id) throws Exception {
            throw new UnsupportedOperationException("pictures are not kept here");
        }
    }

    private final Remote remote;
    private final TillLayoutRepository repository;
    private final TillLayoutAssets assets;

    /** Which images the server already has, so each one is uploaded only once. */
    private final Set<UUID> inTheShop = ConcurrentHashMap.newKeySet();

    public LayoutStore(Remote remote, TillLayoutRepository repository) {
        this(remote, repository, TillLayoutAssets.shared());
    }

    public LayoutStore(Remote remote, TillLayoutRepository repository, TillLayoutAssets assets) {
        this.remote = remote;
        this.repository = repository;
        this.assets = assets;
    }

    /** The till's own store, talking to the server through the given client. */
    public static LayoutStore onThisTill(ApiClient api) {
        return new LayoutStore(remote(api), TillLayoutRepository.shared(),
            TillLayoutAssets.shared());
    }

    public TillLayoutRepository repository() { return repository; }

    public TillLayoutAssets assets() { return assets; }

    /** A logo is an image like any other. */
    public UUID uploadLogo(byte[] bytes) throws Exception {
        return uploadPicture(bytes);
    }

    public UUID uploadPicture(byte[] bytes) throws Exception {
        var local = TillLayoutAssets.idOf(bytes);
        var stored = remote.uploadAsset(bytes);
        // The id is a hash of the content, so a server id that differs means it stored different
        // bytes; nothing is cached in that case.
        if (stored == null || !local.equals(stored.id())) {
            throw new IllegalStateException("сървърът запази друга картинка");
        }
        // Caching happens only after the server confirmed the same id, so the local cache and the
        // uploaded set agree.
        assets.write(local, bytes);
        inTheShop.add(local);
        return local;
    }

    /** The image for this id, or null when neither the local cache nor the server has it. */
    public byte[] picture(UUID id) {
        var local = assets.read(id);
        if (local != null) {
            return local;
        }
        try {
            var remote = this.remote.asset(id);
            if (remote != null && TillLayoutAssets.idOf(remote).equals(id)) {
                // Cache only what proved its own name: a corrupt download becomes a blank spot,
                // never something a later save uploads under an id that is not its hash.
                assets.write(id, remote);
                inTheShop.add(id);
                return remote;
            }
            return null;
        } catch (Exception network) {
            return null;
        }
    }

    /** Keeps a picture that came with an imported layout. */
    public void keepImported(UUID id, byte[] bytes) throws IOException {
        // Imported bytes are cached under the given id without checking that it matches their
        // hash, and are not marked as uploaded, so the next save sends them.
        assets.write(id, bytes);
    }

    /** Pull the server's list. Throws when the server cannot be reached. */
    public void refresh() throws Exception {
        repository.refresh(source());
    }

    /**
     * Save through the Remote. Built-in, locked, invalid and oversized layouts are refused before
     * anything is sent.
     */
    public Outcome save(TillLayout layout, String baseSha256) {
        if (layout == null || layout.id() == null) {
            return new Refused("Няма изглед за запазване.");
        }
        // Both checks are needed: the id may be a known built-in one, or the layout may carry the
        // built-in flag itself.
        if (BuiltInLayouts.isBuiltIn(layout.id()) || layout.builtIn()) {
            return new Refused(
                "Началният изглед е вграден в програмата и не се променя - натисни „Дублирай“.");
        }
        // A locked layout may only change its lock.
        var stored = stored(layout.id());
        // The lock is judged by the stored copy, not the incoming one, so a save that unlocks a
        // locked layout passes when the lock is all that changed.
        if (LayoutLock.locked(stored) && !LayoutLock.onlyTheLock(stored, layout)) {
            return new Refused(
                "Темата е заключена. Отключи я или направи копие.");
        }
        var errors = TillLayoutValidator.saveErrors(layout);
        if (!errors.isEmpty()) {
            return new Refused("Изгледът не може да се запази: " + errors.get(0).message());
        }
        var document = TillLayoutJson.write(layout);
        // The limit is on UTF-8 bytes, not characters; Cyrillic text takes two bytes per letter.
        if (document.getBytes(StandardCharsets.UTF_8).length > 65536) {
            return new Refused("Изгледът е по-голям от 64 KB.");
        }
        // Pictures go up before the document that points at them.
        var schedules = sendPictures(layout);
        if (schedules != null) {
            return schedules;
        }

        Saved saved;
        try {
            // The name is trimmed before sending; baseSha256 lets the server detect a change made
            // since this copy was read.
            saved = remote.put(layout.id(),
                new SaveRequest(layout.name().trim(), layout.schema(), document, baseSha256));
        } catch (ApiException refused) {
            // Only 409 becomes a Conflict, which the caller can resolve; every other API error is
            // a plain refusal.
            if (refused.statusCode() == 409) {
                return new Conflict(refused.getMessage());
            }
            return new Refused(refused.getMessage());
        } catch (Exception network) {
            return new Refused("Изгледът не е запазен: " + network.getMessage());
        }
        // The put already succeeded, so a failed refresh is ignored and the result is still
        // Stored.
        refreshQuietly();
        return new Stored(saved);
    }

    /** Every image one save is about to send. Returns a refusal as the whole save's. */
    private Refused sendPictures(TillLayout layout) {
        for (var id : TillLayoutAssets.named(layout)) {
            // The logo flag only picks the wording of the error message.
            var refused = sendPicture(id, layout.logo() != null && id.equals(layout.logo().asset()));
            if (refused != null) {
                return refused;
            }
        }
        return null;
    }

    private Refused sendPicture(UUID id, boolean logo) {
        // Images already known to the server are skipped, so each is sent at most once per store
        // instance.
        if (inTheShop.contains(id)) {
            return null;
        }
        var bytes = assets.read(id);
        if (bytes == null) {
            // Nothing held locally to send.
            return null;
        }
        try {
            var stored = remote.uploadAsset(bytes);
            if (stored == null || !id.equals(stored.id())) {
                return new Refused((logo ? "Логото не е запазено" : "Снимката не е запазена")
                    + ": сървърът запази друга картинка.");
            }
            inTheShop.add(id);
            return null;
        } catch (Exception network) {
            return new Refused((logo ? "Логото не е качено: " : "Снимката не е качена: ")
                + network.getMessage());
        }
    }

    /** The locally held copy, or null when it is missing or unreadable. */
    private TillLayout stored(UUID id) {
        var document = repository.document(id);
        if (document == null) {
            return null;
        }
        try {
            return TillLayoutJson.read(document);
        } catch (TillLayoutJson.LayoutFormatException | RuntimeException unreadable) {
            return null;
        }
    }

    /** The row as the server has it now. */
    public Saved current(UUID id) throws Exception {
        return remote.get(id);
    }

    /** Deletes on the server; built-in and locked layouts are refused. */
    public void delete(UUID id) throws Exception {
        if (BuiltInLayouts.isBuiltIn(id)) {
            throw new IllegalArgumentException(
                "Началният изглед е вграден в програмата и не се трие.");
        }
        // The lock is read from the local copy, so a lock set on the server since the last refresh
        // is not seen here.
        if (LayoutLock.locked(stored(id))) {
            throw new IllegalArgumentException(
                "Темата е заключена. Отключи я, за да я изтриеш.");
        }
        remote.delete(id);
        refreshQuietly();
    }

    private void refreshQuietly() {
        try {
            repository.refresh(source());
        } catch (Exception offline) {
            // A failed refresh must not turn a successful change into an error; the local copy
            // catches up on the next refresh that reaches the server.
        }
    }

    private TillLayoutRepository.Source source() {
        return new TillLayoutRepository.Source() {
            @Override
            public List<TillLayoutRepository.Entry> list() throws Exception {
                return remote.list();
            }

            @Override
            public String document(UUID id) throws Exception {
                // Each document is fetched with a separate request per id.
                return remote.get(id).document();
            }
        };
    }

    /**
     * The real server. Errors are not converted here: a 409 has to reach save() as an
     * {@code ApiException}.
     */
    static Remote remote(ApiClient api) {
        return new Remote() {
            @Override
            public List<TillLayoutRepository.Entry> list() {
                return api.get("/api/till-layouts",
                    api.objectMapper().getTypeFactory().constructCollectionType(
                        List.class, TillLayoutRepository.Entry.class));
            }

            @Override
            public Saved get(UUID id) {
                return api.get("/api/till-layouts/" + id, Saved.class);
            }

            @Override
            public Saved put(UUID id, SaveRequest request) {
                return api.put("/api/till-layouts/" + id, request, Saved.class);
            }

            @Override
            public void delete(UUID id) {
                api.delete("/api/till-layouts/" + id);
            }

            @Override
            public Asset uploadAsset(byte[] bytes) {
                // File name and media type follow the detected picture type, PNG by default.
                var media = LogoScaler.mediaTypeOf(bytes);
                return api.postFile("/api/till-layouts/assets", bytes,
                    "image/jpeg".equals(media) ? "logo.jpg" : "logo.png",
                    media == null ? "image/png" : media, Asset.class);
            }

            @Override
            public byte[] asset(UUID id) {
                return api.getBytes("/api/till-layouts/assets/" + id);
            }
        };
    }
}
