/*
 * Reads, saves and switches per-module screen looks on a server, and copies each successful write
 * into the local look repository. The save and activate paths check a document first, then turn
 * server failures into result records instead of exceptions: Stored, Conflict or Refused for
 * saves, and Done, Changed or NotDone for activation. Remote hides the HTTP calls, and remote(api)
 * maps each one to a path under /api/till-layouts/modules. source() adapts Remote for repository
 * refreshes, and each listing it runs sets serverSchema, so that value stays 0 until the first
 * refresh has listed modules.
 */
package bg.market.desktop.ui.looks;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public final class ModuleLookStore {

    public static final String PROGRAM = "program";

    /**
     * remote(api).list reads this response header through schemaOf, so a missing or non-numeric
     * value counts as schema 1.
     */
    public static final String SCHEMA_HEADER = "X-Module-Look-Schema";

    /**
     * Server copy of a module's look; entry() keeps the metadata but drops sizeBytes and the
     * document text when handing it to the repository.
     */
    public record Saved(
            String module,
            int schemaVersion,
            String sha256,
            int sizeBytes,
            Instant updatedAt,
            String updatedBy,
            String updatedOn,
            String baseSha256,
            List<String> seenSha256,
            String document
    ) {
        ModuleLookRepository.Entry entry() {
            return new ModuleLookRepository.Entry(module, schemaVersion, sha256,
                    updatedAt, updatedBy, updatedOn, baseSha256, seenSha256);
        }
    }

    /**
     * The four-argument form leaves knownSchema null, while every save in this class passes 2
     * explicitly.
     */
    public record SaveRequest(int schemaVersion, String document, String baseSha256,
                              String till, Integer knownSchema) {
        public SaveRequest(int schemaVersion, String document, String baseSha256, String till) {
            this(schemaVersion, document, baseSha256, till, null);
        }
    }

    /**
     * Save result: Conflict when the server answers 409 (carrying the server's copy, or null if it
     * could not be read), Refused for any other failure.
     */
    public sealed interface Outcome permits Stored, Conflict, Refused {}

    /**
     * inUse defaults to false; only variant saves pass the server's flag through.
     */
    public record Stored(Saved saved, boolean inUse) implements Outcome {
        public Stored(Saved saved) {
            this(saved, false);
        }
    }

    public record Conflict(String message, Saved theirs) implements Outcome {}

    public record Refused(String message) implements Outcome {}

    /**
     * Named look kept on the server beside a module's active look; saved() turns it into a Saved
     * with an empty seenSha256 list.
     */
    public record Variant(
            UUID id,
            String module,
            String name,
            int schemaVersion,
            String sha256,
            int sizeBytes,
            Instant createdAt,
            String createdBy,
            Instant updatedAt,
            String updatedBy,
            String updatedOn,
            String baseSha256,
            boolean inUse,
            String document
    ) {
        Saved saved() {
            return new Saved(module, schemaVersion, sha256, sizeBytes,
                    updatedAt, updatedBy, updatedOn, baseSha256, List.of(), document);
        }
    }

    public record VariantRequest(String name, int schemaVersion, String document,
                                 String till, Integer knownSchema) {}

    public record RenameRequest(String name, String till) {}

    public record ActivateRequest(String baseSha256, String till) {}

    public record Activated(Saved look, Variant backup) {}

    /**
     * Activation result: Changed when the server answers 409, NotDone for every other failure.
     */
    public sealed interface Activation permits Done, Changed, NotDone {}

    public record Done(Activated activated) implements Activation {}

    public record Changed(String message) implements Activation {}

    public record NotDone(String message) implements Activation {}

    /**
     * Every variant method defaults to throwing an ApiException with status 404, which oldService
     * classifies as an old server.
     */
    public interface Remote {

        List<ModuleLookRepository.Entry> list() throws Exception;

        Saved get(String module) throws Exception;

        Saved put(String module, SaveRequest request) throws Exception;

        /**
         * The default claims schema 2, while the HTTP Remote from remote(api) reports 1 until a
         * listing has carried the schema header.
         */
        default int schema() {
            return 2;
        }

        // Servers without named variants answer every variant call as not found.
        default List<Variant> variants(String module) throws Exception {
            throw new ApiException("Сървърът не пази именувани изгледи - обновете сървъра.", 404);
        }

        default Variant variant(String module, UUID id) throws Exception {
            throw new ApiException("Сървърът не пази именувани изгледи - обновете сървъра.", 404);
        }

        default Variant create(String module, VariantRequest request) throws Exception {
            throw new ApiException("Сървърът не пази именувани изгледи - обновете сървъра.", 404);
        }

        default Variant save(String module, UUID id, SaveRequest request) throws Exception {
            throw new ApiException("Сървърът не пази именувани изгледи - обновете сървъра.", 404);
        }

        default Variant rename(String module, UUID id, RenameRequest request) throws Exception {
            throw new ApiException("Сървърът не пази именувани изгледи - обновете сървъра.", 404);
        }

        default void delete(String module, UUID id, String till) throws Exception {
            throw new ApiException("Сървърът не пази именувани изгледи - обновете сървъра.", 404);
        }

        default Activated activate(String module, String id, ActivateRequest request) throws Exception {
            throw new ApiException("Сървърът не пази именувани изгледи - обновете сървъра.", 404);
        }
    }

    private final Remote remote;
    private final ModuleLookRepository repository;
    private final String till;

    /**
     * Written by source().list on whatever thread runs the refresh and read by serverSchema(),
     * hence volatile; once a listing succeeds it is at least 1.
     */
    private volatile int serverSchema;

    public ModuleLookStore(Remote remote, ModuleLookRepository repository, String till) {
        this.remote = remote;
        this.repository = repository;
        this.till = till;
    }

    public static ModuleLookStore onThisTill(ApiClient api, String till) {
        return new ModuleLookStore(remote(api), ModuleLookRepository.shared(), till);
    }

    public ModuleLookRepository repository() {
        return repository;
    }

    public int serverSchema() {
        return serverSchema;
    }

    /**
     * Statuses 400, 404 and 405 mean the server lacks the endpoint; any failure that is not an
     * ApiException returns false.
     */
    public static boolean oldService(Throwable failure) {
        return failure instanceof ApiException api
                && (api.statusCode() == 400 || api.statusCode() == 404 || api.statusCode() == 405);
    }

    public ModuleLookRepository.Refreshed refresh() throws Exception {
        return repository.refresh(source());
    }

    /**
     * A 404 means the module has no stored look yet and yields null; every other failure
     * propagates.
     */
    public Saved current(String module) throws Exception {
        try {
            return remote.get(module);
        } catch (ApiException e) {
            if (e.statusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Checks happen in order: null, not editable, then validation, and only the first validation
     * finding is shown; the request declares known schema 2 and baseSha256 as the version the edit
     * started from.
     */
    public Outcome save(ModuleLookDoc doc, String baseSha256) {
        if (doc == null) {
            return new Refused("Няма изглед за запазване.");
        }
        if (!doc.editable()) {
            return new Refused("Обновете програмата, за да редактирате този изглед.");
        }
        List<ModuleLookValidator.Finding> errors = ModuleLookValidator.errors(doc);
        if (!errors.isEmpty()) {
            return new Refused("Изгледът на модула не може да се запази: " + errors.get(0).message());
        }
        String document = ModuleLookJson.write(doc);
        Saved saved;
        try {
            saved = remote.put(doc.module(),
                    new SaveRequest(doc.schema(), document, baseSha256, till, 2));
        } catch (ApiException e) {
            if (e.statusCode() == 409) {
                // The server's current copy is fetched so the caller can show what won; theirs
                // never throws, so a Conflict is always returned here.
                return new Conflict(e.getMessage(), theirs(doc.module()));
            }
            return new Refused(e.getMessage());
        } catch (Exception e) {
            return new Refused("Изгледът на модула не е запазен: " + e.getMessage());
        }
        // The server already holds the save, so a failure to update the local mirror is ignored
        // and Stored is still returned.
        try {
            repository.saved(saved.entry(), saved.document());
        } catch (Exception ignored) {
        }
        return new Stored(saved);
    }

    /**
     * Any read failure, including 404 through current, becomes null, so a conflict without a
     * readable server copy still reports the message.
     */
    private Saved theirs(String module) {
        try {
            return current(module);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null list becomes empty, and entries that are null or lack an id are dropped.
     */
    public List<Variant> variants(String module) throws Exception {
        List<Variant> listed = remote.variants(module);
        return listed == null ? List.of()
                : listed.stream().filter(v -> v != null && v.id() != null).toList();
    }

    public Variant variant(String module, UUID id) throws Exception {
        return remote.variant(module, id);
    }

    /**
     * Unlike the save methods, this throws on invalid input or server failure; validation and
     * upload both use the copy made by withoutVariant.
     */
    public Variant create(String name, ModuleLookDoc doc) throws Exception {
        ModuleLookDoc own = doc.withoutVariant();
        List<ModuleLookValidator.Finding> errors = ModuleLookValidator.errors(own);
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Изгледът не може да се запази: "
                    + errors.get(0).message());
        }
        return remote.create(own.module(), new VariantRequest(name, own.schema(),
                ModuleLookJson.write(own), till, 2));
    }

    public Outcome save(UUID id, ModuleLookDoc doc, String baseSha256) {
        if (doc == null) {
            return new Refused("Няма изглед за запазване.");
        }
        if (!doc.editable()) {
            return new Refused("Обновете програмата, за да редактирате този изглед.");
        }
        // Validation, JSON and the request all use the withoutVariant copy, as create does.
        ModuleLookDoc own = doc.withoutVariant();
        List<ModuleLookValidator.Finding> errors = ModuleLookValidator.errors(own);
        if (!errors.isEmpty()) {
            return new Refused("Изгледът на модула не може да се запази: " + errors.get(0).message());
        }
        try {
            Variant saved = remote.save(own.module(), id,
                    new SaveRequest(own.schema(), ModuleLookJson.write(own),
                            baseSha256, till, 2));
            // The variant reply is not the module's look entry, so when the variant is the one in
            // use, the module's current look is read again and mirrored locally; a failure there
            // still leaves the save reported as Stored.
            if (saved.inUse()) {
                try {
                    Saved inUse = current(own.module());
                    if (inUse != null) {
                        repository.saved(inUse.entry(), inUse.document());
                    }
                } catch (Exception ignored) {
                }
            }
            return new Stored(saved.saved(), saved.inUse());
        } catch (ApiException e) {
            if (e.statusCode() == 409) {
                Saved theirs;
                try {
                    // Their copy on conflict comes from the variant itself, not from the module's
                    // active look; any read failure gives null.
                    theirs = remote.variant(own.module(), id).saved();
                } catch (Exception unread) {
                    theirs = null;
                }
                return new Conflict(e.getMessage(), theirs);
            }
            return new Refused(e.getMessage());
        } catch (Exception e) {
            return new Refused("Изгледът не е запазен: " + e.getMessage());
        }
    }

    public Variant rename(String module, UUID id, String name) throws Exception {
        return remote.rename(module, id, new RenameRequest(name, till));
    }

    public void delete(String module, UUID id) throws Exception {
        remote.delete(module, id, till);
    }

    /**
     * id is a plain string here rather than a UUID, and it is passed unchanged into the activation
     * path.
     */
    public Activation activate(String module, String id, String baseSha256) {
        Activated done;
        try {
            done = remote.activate(module, id, new ActivateRequest(baseSha256, till));
        } catch (ApiException e) {
            return e.statusCode() == 409
                    ? new Changed(e.getMessage())
                    : new NotDone(e.getMessage());
        } catch (Exception e) {
            return new NotDone("Изгледът не е сменен: " + e.getMessage());
        }
        // Only the new active look is mirrored locally; a null reply or a reply without a look
        // skips the mirror and still counts as Done.
        if (done != null && done.look() != null) {
            try {
                repository.saved(done.look().entry(), done.look().document());
            } catch (Exception ignored) {
            }
        }
        // A null server reply becomes an Activated with both parts null, so callers always get a
        // non-null Activated inside Done.
        return new Done(done == null ? new Activated(null, null) : done);
    }

    private ModuleLookRepository.Source source() {
        return new ModuleLookRepository.Source() {
            @Override
            public List<ModuleLookRepository.Entry> list() throws Exception {
                List<ModuleLookRepository.Entry> listed = remote.list();
                // Math.max keeps serverSchema at 1 or above even if a Remote reports 0 or less; it
                // is read after list so the HTTP Remote has already parsed the header.
                serverSchema = Math.max(1, remote.schema());
                return listed;
            }

            @Override
            public String document(String module) throws Exception {
                Saved saved;
                try {
                    saved = remote.get(module);
                } catch (ApiException e) {
                    // The 404 check comes first, so a missing module gives null and only 400 or
                    // 405 reach the IOException wrapping below.
                    if (e.statusCode() == 404) {
                        return null;
                    }
                    if (oldService(e)) {
                        throw new IOException("Изгледът на " + module
                                + " не се чете: " + e.getMessage(), e);
                    }
                    throw e;
                }
                return saved == null ? null : saved.document();
            }
        };
    }

    /**
     * Trims, then clamps to at least 1: " 3 " gives 3, "0" gives 1, "abc" gives 1 and null gives
     * 1.
     */
    static int schemaOf(String header) {
        try {
            return header == null ? 1 : Math.max(1, Integer.parseInt(header.strip()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public static Remote remote(ApiClient api) {
        return new Remote() {

            // Starts at 1 and is replaced after each successful listing, so schema() reports the
            // value from the latest listing.
            private volatile int schema = 1;

            @Override
            public List<ModuleLookRepository.Entry> list() {
                // A one-element array lets the header callback store the parsed schema, because a
                // lambda cannot assign a local variable.
                int[] said = new int[]{1};
                List<ModuleLookRepository.Entry> listed = api.get("/api/till-layouts/modules",
                        api.objectMapper().getTypeFactory().constructCollectionType(
                                List.class, ModuleLookRepository.Entry.class),
                        headers -> said[0] = schemaOf(headers.firstValue(SCHEMA_HEADER).orElse(null)));
                schema = said[0];
                return listed;
            }

            @Override
            public int schema() {
                return schema;
            }

            @Override
            public Saved get(String module) {
                return api.get("/api/till-layouts/modules/" + module, Saved.class);
            }

            @Override
            public Saved put(String module, SaveRequest request) {
                return api.put("/api/till-layouts/modules/" + module, request, Saved.class);
            }

            @Override
            public List<Variant> variants(String module) {
                return api.get(variants(module, ""),
                        api.objectMapper().getTypeFactory()
                                .constructCollectionType(List.class, Variant.class));
            }

            @Override
            public Variant variant(String module, UUID id) {
                return api.get(variants(module, "/" + id), Variant.class);
            }

            @Override
            public Variant create(String module, VariantRequest request) {
                return api.post(variants(module, ""), request, Variant.class);
            }

            @Override
            public Variant save(String module, UUID id, SaveRequest request) {
                return api.put(variants(module, "/" + id), request, Variant.class);
            }

            @Override
            public Variant rename(String module, UUID id, RenameRequest request) {
                return api.put(variants(module, "/" + id + "/name"), request, Variant.class);
            }

            @Override
            public void delete(String module, UUID id, String till) {
                api.delete(variants(module, "/" + id));
            }

            @Override
            public Activated activate(String module, String id, ActivateRequest request) {
                return api.post(variants(module, "/" + id + "/activate"), request, Activated.class);
            }

            // Builds the variants path; rest is "" for the collection, or "/" plus the id and an
            // optional "/name" or "/activate".
            private String variants(String module, String rest) {
                return "/api/till-layouts/modules/" + module + "/variants" + rest;
            }
        };
    }
}
