/*
 * Keeps the shop's label templates in memory, saves them to a local JSON file and keeps them in
 * step with the shop server's module store under the LABELS key. Each public edit bumps a version
 * counter, marks the state pending, rewrites the file and schedules a background sync on one
 * daemon thread. A sync reads the server copy and does a three-way merge against the base, which
 * is the server state last taken, in reconcile. When needed it puts the merged document together
 * with the base sha; a 409 answer is retried. Shared state is guarded by the instance monitor,
 * network calls run outside it, and listeners held by weak references learn each outcome.
 */
package bg.market.desktop.labels;

import bg.market.desktop.TillHome;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.ui.looks.ModuleLookStore;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Шаблоните за етикети на магазина.
 *
 * <p>При връзка се пазят на сървъра на магазина, а локалният файл държи последно видяното от сървъра
 * и промените, които още не са качени.
 */
public final class LabelTemplates {

    /**
     * Key passed to the server's get and put, and also written into the document's "module" field.
     */
    public static final String MODULE = "LABELS";

    /** Версията на схемата ({@code schema} в JSON-а) на целия документ. */
    public static final int SCHEMA = 1;

    /** Над този размер документът не се качва на сървъра. */
    public static final int MAX_BYTES = 65536;

    /** Непознатите полета не пречат при четене. */
    static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            // Непозната стойност на изброяване става null, вместо да проваля четенето.
            .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);

    // ===== текстовете, които показваме =====

    static final String UPLOADED = "Шаблоните за етикети са качени на сървъра на магазина.";
    static final String UPDATED = "Шаблоните за етикети са обновени от сървъра на магазина.";

    /**
     * Shown when olderServer matches, on either the read or the write.
     */
    static final String OLD_SERVER =
            "Сървърът на касата е по-стар и не пази шаблоните за етикети - обновете програмата. "
            + "Шаблоните са само на тази каса.";
    static final String OFFLINE =
            "Няма връзка със сървъра на магазина - шаблоните са запазени на тази каса и ще се качат, "
            + "щом има връзка.";
    /**
     * The 64 KB in the text matches MAX_BYTES: 65536 = 64 × 1024.
     */
    static final String TOO_BIG =
            "Твърде много шаблони за етикети (над 64 KB) - махни някой, за да се качат на сървъра на "
            + "магазина.";
    /**
     * Shown only after ATTEMPTS puts in a row were answered with 409; the local edits stay
     * pending.
     */
    static final String BUSY =
            "Друга каса записва шаблоните в момента - ще опитам пак при следващата промяна.";
    /**
     * Shown after a put fails with 401 or 403, once the local edits have been rolled back by
     * revert.
     */
    static final String NO_RIGHT =
            "Само администратор може да променя шаблоните за етикети на магазина - промените тук не са "
            + "запазени.";

    // ===== общият екземпляр =====

    private static LabelTemplates shared;

    /** Общият екземпляр за този процес, с файла по подразбиране. */
    public static synchronized LabelTemplates shared() {
        // The method is static synchronized, so concurrent first calls still create a single
        // instance.
        if (shared == null) {
            shared = new LabelTemplates(defaultFile());
        }
        return shared;
    }

    public static Path defaultFile() {
        return TillHome.file("label-templates.json");
    }

    // ===== състоянието, което пазим =====

    /** Полетата на документа, които пишем сами; останалите се пазят в {@code extra}. */
    private static final Set<String> OWN_FIELDS = Set.of("schema", "module", "default", "templates");

    /**
     * The local JSON file; write also uses a sibling ".tmp" file, and keepAside moves a broken
     * file to brokenFile.
     */
    private final Path file;
    /**
     * The list that is shown and edited; its order matters, because the first element is the
     * fallback default.
     */
    private final List<LabelTemplate> templates = new ArrayList<>();
    private String defaultId;
    /** Какво сме виждали на сървъра - базата, срещу която различаваме нашата промяна от чуждата. */
    private List<LabelTemplate> base = List.of();
    /**
     * The default id as last seen on the server; comparing defaultId with it tells whether the
     * default was changed here.
     */
    private String baseDefault;
    /**
     * The sha256 of the server document last taken; it goes with each put, and a 409 answer is
     * treated as a conflict and retried.
     */
    private String baseSha;
    /** Дали файлът вече е в този формат; стар файл се слива със сървъра при първата размяна. */
    private boolean migrated;
    /** Нашата промяна още не е стигнала сървъра. */
    private boolean pending;
    /** Дали на тази каса има свои шаблони, а не само началните. */
    private boolean local;
    /** Последно избраният принтер. */
    private String printer;
    /** Чуждите полета от документа на сървъра; пазят се, както са дошли. */
    private ObjectNode extra = JSON.createObjectNode();
    /**
     * A message handed out once by lastProblem; it is set by TOO_BIG, by keepAside and by failed
     * writes.
     */
    private String problem;
    /** Брояч на локалните промени; по него разбираме дали нещо се е променило, докато записът е пътувал. */
    private int version;

    /**
     * Loading runs at once, so a broken file is already moved aside and the starters are in place
     * before first use.
     */
    public LabelTemplates(Path file) {
        this.file = file;
        load();
    }

    // ===== размяната със сървъра =====

    /** Научава резултата от всяка размяна. */
    public interface Listener {

        /** {@code problem} е true, ако съобщението е за проблем. */
        void synced(String message, boolean problem);
    }

    /**
     * Volatile because connect runs on the caller's thread while syncNow reads the field on the
     * worker thread.
     */
    private volatile ModuleLookStore.Remote remote;
    private volatile String till;
    /** Слабите препратки не държат затворен панел жив. */
    private final List<WeakReference<Listener>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Created lazily under double-checked locking, which needs the field to be volatile.
     */
    private volatile ExecutorService worker;
    /**
     * True from the moment a task is submitted until it starts, so at most one sync is ever
     * waiting.
     */
    private final AtomicBoolean queued = new AtomicBoolean();
    /**
     * While true, schedule does nothing, and a sync happens only through a direct syncNow call.
     */
    private volatile boolean manual;

    /** Включва размяната и пуска първата. */
    public void connect(ModuleLookStore.Remote remote, String till) {
        // attach sets manual, and this clears it right after, so only connect turns on automatic
        // scheduling.
        attach(remote, till);
        manual = false;
        schedule();
    }

    /** Само запомня сървъра и касата, без да пуска размяна. */
    void attach(ModuleLookStore.Remote remote, String till) {
        this.remote = remote;
        this.till = till;
        manual = true;
    }

    public boolean connected() {
        // Only tells whether a server was given, not whether it can be reached.
        return remote != null;
    }

    /** Пуска размяна на заден план. */
    public void refresh() {
        schedule();
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            // Only a weak reference is kept, so a listener with no other strong reference may be
            // collected and silently dropped.
            listeners.add(new WeakReference<>(listener));
        }
    }

    public void removeListener(Listener listener) {
        // Also prunes cleared references; listeners are matched by identity, not by equals.
        listeners.removeIf(ref -> ref.get() == null || ref.get() == listener);
    }

    /** Най-много една чакаща размяна, на отделна нишка. */
    private void schedule() {
        // If a task is already waiting, the request folds into it; that task reads the state when
        // it runs, so it still sends the newer change.
        if (remote == null || manual || !queued.compareAndSet(false, true)) {
            return;
        }
        if (worker == null) {
            synchronized (this) {
                if (worker == null) {
                    worker = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "label-templates-sync");
                        t.setDaemon(true);
                        return t;
                    });
                }
            }
        }
        worker.submit(() -> {
            // queued is cleared before syncing, so an edit made during this sync queues a new run
            // instead of being lost.
            queued.set(false);
            syncNow();
        });
    }

    /** Колко пъти опитваме при конфликт (409). */
    private static final int ATTEMPTS = 3;

    /** Една размяна: чете от сървъра, слива и при нужда записва. */
    void syncNow() {
        // The remote is read once, so a concurrent connect cannot switch servers in the middle of
        // an exchange.
        ModuleLookStore.Remote server = remote;
        if (server == null) {
            return;
        }
        // Only a 409 on the put goes round the loop again; every other path returns.
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            ModuleLookStore.Saved theirs;
            try {
                theirs = server.get(MODULE);
            } catch (ApiException e) {
                // 404 means the server has no document yet; reconcile(null) then decides whether
                // there is anything to upload.
                if (e.statusCode() == 404) {
                    theirs = null;
                } else if (olderServer(e)) {
                    say(OLD_SERVER, true);
                    return;
                } else if (e.statusCode() == 400 || e.statusCode() == 401 || e.statusCode() == 403) {
                    say("Шаблоните за етикети не са прочетени от сървъра: " + e.getMessage(), true);
                    return;
                } else {
                    // Any other status counts as offline; pending stays set, so the next scheduled
                    // sync tries again.
                    say("Няма връзка със сървъра на магазина - шаблоните са запазени на тази каса "
                            + "и ще се качат, щом има връзка.", true);
                    return;
                }
            } catch (Exception e) {
                say("Няма връзка със сървъра на магазина - шаблоните са запазени на тази каса "
                        + "и ще се качат, щом има връзка.", true);
                return;
            }
            Plan plan;
            // Merging happens under the monitor because it reads and may rewrite shared state,
            // while the get and put run unlocked so UI calls are not blocked.
            synchronized (this) {
                plan = reconcile(theirs);
            }
            if (!plan.put()) {
                if (plan.changed()) {
                    say(UPDATED, false);
                }
                return;
            }
            // The document is built from the plan's snapshot, not from the live fields, so edits
            // made during the put are not sent half-done.
            String document = document(plan.templates, plan.defaultId, plan.extra, plan.raw);
            // Size is counted in UTF-8 bytes; a Cyrillic letter takes two bytes, so text reaches
            // the limit at about half as many characters. The message is also stored, so
            // lastProblem returns it.
            if (document.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
                synchronized (this) {
                    problem = TOO_BIG;
                }
                say(TOO_BIG, true);
                return;
            }
            try {
                ModuleLookStore.Saved saved = server.put(MODULE,
                        new ModuleLookStore.SaveRequest(SCHEMA, document, plan.baseSha, till, 1));
                boolean more;
                synchronized (this) {
                    // plan.version tells take whether edits arrived during the put; if they did,
                    // they are laid over the saved reply and pending stays true.
                    accept(saved, plan.version);
                    more = pending;
                }
                say(UPLOADED, false);
                // This runs on the worker thread with queued already cleared, so the new task is
                // queued behind the current one on the same single thread.
                if (more) {
                    // Има промени, направени докато записът е пътувал.
                    schedule();
                }
                return;
            } catch (ApiException e) {
                if (e.statusCode() == 409) {
                    // Someone else wrote after our read; the next round reads again and re-merges
                    // onto their version.
                    continue;
                }
                // revert rolls the list back to the base, so unauthorised edits are not retried
                // forever.
                if (e.statusCode() == 403 || e.statusCode() == 401) {
                    // Без права промените се връщат към последно видяното от сървъра.
                    synchronized (this) {
                        revert();
                    }
                    say(LabelTemplates.NO_RIGHT, true);
                    return;
                }
                say(olderServer(e) ? OLD_SERVER : "Шаблоните за етикети не са качени: " + e.getMessage(), true);
                return;
            } catch (Exception e) {
                say("Няма връзка със сървъра на магазина - шаблоните са запазени на тази каса "
                        + "и ще се качат, щом има връзка.", true);
                return;
            }
        }
        // Reached only when every attempt ended in a 409.
        say(BUSY, true);
    }

    /** Дали сървърът не познава модула. */
    static boolean olderServer(ApiException e) {
        // && binds tighter than ||, so this is a 405, or a 400 whose message contains the given
        // text.
        return e.statusCode() == 405
                || e.statusCode() == 400 && e.getMessage() != null && e.getMessage().contains("Няма модул");
    }

    private void say(String message, boolean problem) {
        // Drops references whose listener has already been collected.
        listeners.removeIf(ref -> ref.get() == null);
        for (WeakReference<Listener> ref : listeners) {
            Listener listener = ref.get();
            if (listener == null) {
                continue;
            }
            try {
                // Runs on whichever thread called syncNow, usually the worker thread, never under
                // this object's lock.
                listener.synced(message, problem);
            } catch (RuntimeException ignored) {
                // Грешка в един слушател не спира останалите.
            }
        }
    }

    /** Какво да направи размяната: дали да пише и какво. */
    private record Plan(boolean put, List<LabelTemplate> templates, String defaultId, ObjectNode extra,
                        String baseSha, int version, boolean changed, Map<String, JsonNode> raw) {
    }

    /** Решава какво да се запише, като слива нашите промени с тези от сървъра. */
    private Plan reconcile(ModuleLookStore.Saved theirs) {
        // The server has no document (404).
        if (theirs == null) {
            // Only the untouched starters are here, so nothing is uploaded, and the state counts
            // as migrated from now on.
            if (!local && !pending) {
                // Нито на сървъра, нито тук има нещо за качване.
                migrated = true;
                return new Plan(false, null, null, null, null, version, false, Map.of());
            }
            // Uploads the current state; the list and extra are copied so later edits cannot
            // change the plan while the put is on its way.
            return new Plan(true, List.copyOf(templates), defaultId, extra.deepCopy(), null, version, false,
                    Map.of());
        }
        // parseRoot turns unreadable text into an empty object, so a garbage server document acts
        // like an empty list.
        ObjectNode root = parseRoot(theirs.document());
        List<LabelTemplate> theirList = templatesOf(root);
        Map<String, JsonNode> raw = rawById(root);

        String theirDefault = root.path("default").isTextual() ? root.path("default").asText() : null;
        ObjectNode theirExtra = extraOf(root);
        // A file in the old format. For example, the server has A and B; the old file has B' and
        // C, and after load these are also the base. overTheirs keeps the server's A and B, then C
        // is added, giving A, B and C, while B' loses to the server's B.
        if (!migrated) {
            // Файл от стар формат: непроменените спрямо базата шаблони се добавят, ако ги няма на сървъра.
            Map<String, LabelTemplate> merged = overTheirs(theirList);
            Map<String, LabelTemplate> inherited = byId(base);
            for (LabelTemplate mine : templates) {
                if (mine.equals(inherited.get(mine.id()))) {
                    merged.putIfAbsent(mine.id(), mine);
                }
            }
            // The default is picked in this order: a default changed here that exists in the
            // merge; else the server's default if it exists there; else the local one if it
            // exists; else the server's default even if missing.
            String mergedDefault = !Objects.equals(defaultId, baseDefault) && defaultId != null
                    && merged.containsKey(defaultId) ? defaultId
                    : theirDefault != null && merged.containsKey(theirDefault) ? theirDefault
                    : defaultId != null && merged.containsKey(defaultId) ? defaultId
                    : theirDefault;
            // If the merge adds nothing to what the server has, nothing is put and the server
            // state is simply taken.
            if (new ArrayList<>(merged.values()).equals(theirList) && Objects.equals(mergedDefault, theirDefault)) {
                boolean changed = take(theirList, theirDefault, theirs.sha256(), theirExtra, version);
                return new Plan(false, null, null, null, null, version, changed, raw);
            }
            return new Plan(true, new ArrayList<>(merged.values()), mergedDefault, theirExtra, theirs.sha256(),
                    version, false, raw);
        }
        // Local edits are waiting: three-way merge against the base.
        if (pending) {
            // Нашите промени върху това от сървъра.
            Map<String, LabelTemplate> merged = overTheirs(theirList);
            // If the default was not changed here, the server's default is followed when present,
            // else the first merged id; if it was changed here, it is kept when present, else the
            // server's is used.
            String mergedDefault = Objects.equals(defaultId, baseDefault)
                    ? theirDefault != null && merged.containsKey(theirDefault) ? theirDefault : firstId(merged)
                    : defaultId != null && merged.containsKey(defaultId) ? defaultId : theirDefault;
            return new Plan(true, new ArrayList<>(merged.values()), mergedDefault, theirExtra, theirs.sha256(),
                    version, false, raw);
        }
        // No local edits: the server state is adopted outright.
        boolean changed = take(theirList, theirDefault, theirs.sha256(), theirExtra, version);
        return new Plan(false, null, null, null, null, version, changed, raw);
    }

    /** Шаблоните от сървъра, както са дошли, по id. */
    private static Map<String, JsonNode> rawById(ObjectNode root) {
        // Keeps server order; a later duplicate id overwrites the earlier node.
        Map<String, JsonNode> raw = new LinkedHashMap<>();
        for (JsonNode one : root.path("templates")) {
            if (one.path("id").isTextual()) {
                raw.put(one.path("id").asText(), one);
            }
        }
        return raw;
    }

    /**
     * Нашите промени върху списъка от сървъра. Изтрит тук шаблон се маха, ако на сървъра е същият
     * като в базата.
     */
    private Map<String, LabelTemplate> overTheirs(List<LabelTemplate> theirList) {
        // Starts from the server copies in server order; a changed local template replaces its
        // entry in place, and a new one is appended at the end.
        Map<String, LabelTemplate> merged = byId(theirList);
        Map<String, LabelTemplate> baseById = byId(base);
        for (LabelTemplate mine : templates) {
            LabelTemplate was = baseById.get(mine.id());
            // For example, base A v1, local A v2, server A v3 gives v2; if local still equals v1,
            // the server's v3 stays.
            if (was == null || !was.equals(mine)) {
                merged.put(mine.id(), mine);
            }
        }
        // A template deleted here is removed only if the server still holds the base version; if
        // the server changed it meanwhile, it survives the merge.
        for (LabelTemplate was : base) {
            if (templates.stream().noneMatch(t -> t.id().equals(was.id()))) {
                LabelTemplate theirsNow = merged.get(was.id());
                if (theirsNow != null && theirsNow.equals(was)) {
                    merged.remove(was.id());
                }
            }
        }
        return merged;
    }

    /**
     * Приема списъка от сървъра като нова база. Ако междувременно е имало локални промени, те остават
     * отгоре и чакат качване.
     *
     * @return дали показаните шаблони са се променили
     */
    private boolean take(List<LabelTemplate> list, String theirDefault, String sha, ObjectNode theirExtra,
                         int atVersion) {
        List<LabelTemplate> shown;
        String shownDefault;
        // No local edit since the snapshot, so the server list is shown exactly as it came.
        if (atVersion == version) {
            shown = list;
            // Falls back to the first id, or null for an empty list, when the server's default is
            // missing or unknown.
            shownDefault = theirDefault != null && list.stream().anyMatch(t -> t.id().equals(theirDefault))
                    ? theirDefault
                    : list.isEmpty() ? null : list.get(0).id();
        } else {
            // Edits made since the snapshot are laid over the new base with the same rules as in
            // reconcile.
            Map<String, LabelTemplate> merged = overTheirs(list);
            shown = new ArrayList<>(merged.values());
            shownDefault = Objects.equals(defaultId, baseDefault)
                    ? theirDefault != null && merged.containsKey(theirDefault) ? theirDefault : firstId(merged)
                    : defaultId != null && merged.containsKey(defaultId) ? defaultId : theirDefault;
        }
        // Compared with LabelTemplate.equals, so it reports a change even when only a field inside
        // a template differs.
        boolean changed = !shown.equals(templates) || !Objects.equals(shownDefault, defaultId);
        templates.clear();
        templates.addAll(shown);
        defaultId = shownDefault;
        base = List.copyOf(list);
        baseDefault = theirDefault != null && list.stream().anyMatch(t -> t.id().equals(theirDefault))
                ? theirDefault : list.isEmpty() ? null : list.get(0).id();
        baseSha = sha;
        extra = theirExtra;
        migrated = true;
        // After any exchange the state is no longer just the starters, so a later 404 leads to an
        // upload.
        local = true;
        // Pending again only if edits arrived between the snapshot and now.
        pending = atVersion != version;
        write();
        return changed;
    }

    /** Връща последно видяното от сървъра. */
    private void revert() {
        templates.clear();
        templates.addAll(base);
        defaultId = baseDefault;
        pending = false;
        // Bumped like a local edit, so a snapshot taken before the revert no longer matches the
        // current version.
        version++;
        write();
    }

    /** Приема отговора на нашия запис. */
    private void accept(ModuleLookStore.Saved saved, int atVersion) {
        // The server's reply, not the sent document, becomes the new base and its sha.
        ObjectNode root = parseRoot(saved.document());
        take(templatesOf(root), root.path("default").isTextual() ? root.path("default").asText() : null,
                saved.sha256(), extraOf(root), atVersion);
    }

    private static Map<String, LabelTemplate> byId(List<LabelTemplate> list) {
        // Keeps list order; a later duplicate id overwrites an earlier one.
        Map<String, LabelTemplate> map = new LinkedHashMap<>();
        for (LabelTemplate t : list) {
            map.put(t.id(), t);
        }
        return map;
    }

    private static String firstId(Map<String, LabelTemplate> map) {
        // First key in insertion order, or null when the map is empty.
        return map.isEmpty() ? null : map.keySet().iterator().next();
    }

    /** Документът за сървъра; чуждите полета от {@code extra} остават. */
    static String document(List<LabelTemplate> list, String defaultId, ObjectNode extra,
                           Map<String, JsonNode> raw) {
        // Copied so the stored extra node is not changed; the owned keys set below overwrite any
        // foreign values.
        ObjectNode root = extra == null ? JSON.createObjectNode() : extra.deepCopy();
        root.put("schema", SCHEMA);
        root.put("module", MODULE);
        if (defaultId != null) {
            root.put("default", defaultId);
        } else {
            // A null default must not leave a "default" key inherited from extra.
            root.remove("default");
        }
        // putArray replaces any "templates" field taken over from extra.
        ArrayNode array = root.putArray("templates");
        for (LabelTemplate t : list) {
            // Непроменен шаблон се праща, както е дошъл от сървъра.
            JsonNode theirs = raw == null ? null : raw.get(t.id());
            // The server's node is reused only if it converts back to an equal template, so
            // unknown fields inside an unchanged template survive; a changed template is written
            // fresh from the object.
            array.add(theirs != null && t.equals(templatesIn(JSON.createArrayNode().add(theirs)).stream().findFirst().orElse(null))
                    ? theirs : JSON.valueToTree(t));
        }
        try {
            return JSON.writeValueAsString(root);
        } catch (IOException e) {
            // Writing an in-memory tree; the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static ObjectNode parseRoot(String document) {
        try {
            // Anything that is not a JSON object, including null or unreadable text, becomes an
            // empty object.
            JsonNode root = JSON.readTree(document == null ? "" : document);
            return root != null && root.isObject() ? (ObjectNode) root : JSON.createObjectNode();
        } catch (IOException e) {
            return JSON.createObjectNode();
        }
    }

    private static ObjectNode extraOf(ObjectNode root) {
        ObjectNode extra = root.deepCopy();
        // Removes the four owned keys and leaves only the foreign ones.
        extra.remove(OWN_FIELDS);
        return extra;
    }

    private static List<LabelTemplate> templatesOf(ObjectNode root) {
        return templatesIn(root.path("templates"));
    }

    /**
     * Each element is converted on its own, so one that fails is skipped and the rest still load;
     * an unknown enum value becomes null under the mapper's settings.
     */
    private static List<LabelTemplate> templatesIn(JsonNode array) {
        List<LabelTemplate> list = new ArrayList<>();
        if (array != null && array.isArray()) {
            for (JsonNode one : array) {
                try {
                    list.add(JSON.convertValue(one, LabelTemplate.class));
                } catch (IllegalArgumentException ignored) {
                    // Негоден шаблон се пропуска.
                }
            }
        }
        return list;
    }

    // ===== локалният файл =====

    private void load() {
        templates.clear();
        boolean fileThere = Files.exists(file);
        if (fileThere) {
            try {
                String text = Files.readString(file);
                // A leading byte-order mark is dropped before parsing.
                if (text.startsWith("\ufeff")) {
                    text = text.substring(1);
                }
                JsonNode root = JSON.readTree(text);
                templates.addAll(templatesIn(root.path("templates")));
                defaultId = root.path("default").isTextual() ? root.path("default").asText() : null;
                base = List.copyOf(templatesIn(root.path("base")));
                baseDefault = root.path("baseDefault").isTextual() ? root.path("baseDefault").asText() : null;
                baseSha = root.path("baseSha").isTextual() ? root.path("baseSha").asText() : null;
                // Only the current format has the "migrated" key; write always puts it in.
                boolean thisVersion = root.has("migrated");
                migrated = root.path("migrated").asBoolean(false);
                pending = root.path("pending").asBoolean(false);
                printer = root.path("printer").isTextual() ? root.path("printer").asText() : null;
                extra = root.path("extra").isObject() ? (ObjectNode) root.path("extra") : JSON.createObjectNode();
                // A file in the current format always counts as this till's own, even when its
                // list is empty.
                local = !templates.isEmpty() || thisVersion;
                if (!thisVersion) {
                    // Стар файл: шаблоните в него стават базата.
                    base = List.copyOf(templates);
                    baseDefault = defaultId;
                }
                if (templates.isEmpty() && !thisVersion) {
                    // Стар файл без шаблони: непразният се оставя настрана и се взимат началните.
                    if (root.size() > 0) {
                        keepAside();
                    }
                    inheritStarters();
                }
            } catch (IOException | RuntimeException e) {
                // Повреден файл.
                templates.clear();
                local = false;
                // Unreadable or unparseable: the file is moved aside, and the fresh starters stand
                // in until something is written.
                keepAside();
                inheritStarters();
            }
        } else {
            inheritStarters();
        }
        // Makes sure the default points at a template that exists, or is null for an empty list.
        if (byId(defaultId).isEmpty()) {
            defaultId = templates.isEmpty() ? null : templates.get(0).id();
        }
    }

    /** Зарежда началните шаблони като база. */
    private void inheritStarters() {
        templates.clear();
        templates.addAll(starters());
        // starters() always returns four templates, so element 0 exists.
        defaultId = templates.get(0).id();
        base = List.copyOf(templates);
        baseDefault = defaultId;
        // The starters need no merge, and with local false an empty server stays empty.
        migrated = true;
    }

    /** Премества непразен повреден файл настрана. */
    private void keepAside() {
        try {
            // Only a non-empty file is moved; an empty one stays and is overwritten by the next
            // write.
            if (Files.size(file) > 0) {
                // REPLACE_EXISTING overwrites an earlier broken copy.
                Files.move(file, brokenFile(), StandardCopyOption.REPLACE_EXISTING);
                problem = "Файлът с шаблоните не можа да се прочете и е оставен настрана като "
                        + brokenFile().getFileName() + "; показват се началните шаблони.";
            }
        } catch (IOException ignored) {
            // Нищо повече не може да се направи.
        }
    }

    /** Къде отива повреденият файл. */
    Path brokenFile() {
        String name = file.getFileName().toString();
        // For example, label-templates.json becomes label-templates.broken.json, and x.txt becomes
        // x.txt.broken.
        return file.resolveSibling(name.endsWith(".json")
                ? name.substring(0, name.length() - ".json".length()) + ".broken.json"
                : name + ".broken");
    }

    /** Последният проблем; след прочитане се изчиства. */
    public synchronized String lastProblem() {
        // Read and clear happen under one lock, so each problem is handed out once.
        String text = problem;
        problem = null;
        return text;
    }

    private void write() {
        try {
            Files.createDirectories(file.getParent());
            ObjectNode root = JSON.createObjectNode();
            // A null value is written as JSON null, which load reads back as null because it is
            // not textual.
            root.put("default", defaultId);
            root.set("templates", JSON.valueToTree(templates));
            root.set("base", JSON.valueToTree(base));
            root.put("baseDefault", baseDefault);
            root.put("baseSha", baseSha);
            root.put("migrated", migrated);
            root.put("pending", pending);
            root.put("printer", printer);
            root.set("extra", extra);
            // Writing to a temporary file and then moving it means an interrupted write leaves the
            // old file whole.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, JSON.writerWithDefaultPrettyPrinter().writeValueAsString(root));
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback when the file system cannot move atomically; the file is still
                // replaced.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // A failed write is only recorded for lastProblem; the in-memory state stays as it is.
            problem = "Шаблоните за етикети не могат да се запишат в " + file + ": " + e.getMessage();
        }
    }

    // ===== достъп до шаблоните =====

    public synchronized List<LabelTemplate> all() {
        // An unmodifiable copy, so callers can iterate without holding the lock.
        return List.copyOf(templates);
    }

    public synchronized Optional<LabelTemplate> byId(String id) {
        return id == null ? Optional.empty() : templates.stream().filter(t -> t.id().equals(id)).findFirst();
    }

    /** Шаблонът по подразбиране; ако го няма - първият или първият начален. */
    public synchronized LabelTemplate defaultTemplate() {
        // With an empty list the first starter is returned, so callers always get a template.
        return byId(defaultId)
                .orElseGet(() -> templates.isEmpty() ? starters().get(0) : templates.get(0));
    }

    public synchronized boolean isDefault(String id) {
        return id != null && id.equals(defaultId);
    }

    /** Дали има промени, които още не са на сървъра. */
    public synchronized boolean pending() {
        return pending;
    }

    public synchronized String printer() {
        return printer;
    }

    /**
     * An unknown id is ignored, with no write and no sync; the sync is scheduled after the lock is
     * released.
     */
    public void setDefault(String id) {
        synchronized (this) {
            if (byId(id).isEmpty()) {
                return;
            }
            defaultId = id;
            changed();
        }
        schedule();
    }

    /** Добавя шаблон или заменя този със същото id. */
    public void save(LabelTemplate template) {
        synchronized (this) {
            // A replacement keeps the template's position in the list.
            int at = indexOf(template.id());
            if (at >= 0) {
                templates.set(at, template);
            } else {
                templates.add(template);
            }
            // The first template saved into an empty list becomes the default.
            if (byId(defaultId).isEmpty()) {
                defaultId = template.id();
            }
            changed();
        }
        schedule();
    }

    public void delete(String id) {
        synchronized (this) {
            int at = indexOf(id);
            if (at < 0) {
                return;
            }
            templates.remove(at);
            // Deleting the default moves it to the first remaining template, or to null.
            if (id.equals(defaultId)) {
                defaultId = templates.isEmpty() ? null : templates.get(0).id();
            }
            changed();
        }
        schedule();
    }

    /**
     * Добавя липсващите начални шаблони.
     *
     * @return колко са добавени
     */
    public int restoreStarters() {
        // Only starters whose id is absent are added; a template already using a starter id is not
        // overwritten.
        int added = 0;
        synchronized (this) {
            for (LabelTemplate starter : starters()) {
                if (indexOf(starter.id()) < 0) {
                    templates.add(starter);
                    added++;
                }
            }
            if (byId(defaultId).isEmpty()) {
                // By this point every starter id is in the list, so element 0 exists.
                defaultId = templates.get(0).id();
            }
            changed();
        }
        schedule();
        return added;
    }

    /** Запомня избрания принтер в локалния файл. */
    public synchronized void rememberPrinter(String name) {
        // The printer is local only: it is not in the server document and does not bump the
        // version or schedule a sync.
        if (!Objects.equals(printer, name)) {
            printer = name;
            write();
        }
    }

    /** Отбелязва локална промяна и записва файла. */
    private void changed() {
        // The counter lets take see edits made while a put was on its way.
        version++;
        pending = true;
        local = true;
        write();
    }

    private int indexOf(String id) {
        // Linear search; the first template with that id wins.
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    // ===== начални шаблони =====

    public static final String STARTER_58X40 = "starter-58x40";
    public static final String STARTER_A4_70X37 = "starter-a4-70x37";
    public static final String STARTER_40X25 = "starter-40x25";
    public static final String STARTER_50X30_QR = "starter-50x30-qr";

    /**
     * Builds a new list on each call; the order matters, because the first entry is the fallback
     * default everywhere.
     */
    public static List<LabelTemplate> starters() {
        List<LabelTemplate> list = new ArrayList<>();
        list.add(new LabelTemplate(STARTER_58X40, "Ценови етикет 58 × 40 (ролка)", 58, 40,
                LabelTemplate.Sheet.SINGLE, List.of(
                field("name", 1.5, 1.5, 55, 12, 11, true, LabelElement.Align.LEFT),
                field("price", 1.5, 14, 55, 12, 26, true, LabelElement.Align.CENTER),
                field("pricePerKg", 1.5, 27, 24, 5, 8, false, LabelElement.Align.LEFT),
                new LabelElement(LabelElement.Kind.BARCODE, 26, 26, 30.5, 13,
                        "barcode", 6, false, LabelElement.Align.CENTER, true))));
        // A sheet laid out three across and eight down, as its name says.
        list.add(new LabelTemplate(STARTER_A4_70X37, "Рафтов етикет 70 × 37 (лист A4, 3 × 8)", 70, 37,
                LabelTemplate.Sheet.a4(3, 8, 0.0, 0.5, 0.0, 0.0), List.of(
                field("name", 3, 2, 64, 11, 12, true, LabelElement.Align.LEFT),
                field("price", 3, 13, 38, 15, 24, true, LabelElement.Align.LEFT),
                new LabelElement(LabelElement.Kind.BARCODE, 41, 13, 26, 15, "barcode", 6, false,
                        LabelElement.Align.CENTER, true),
                field("pricePerKg", 3, 29, 38, 5, 8, false, LabelElement.Align.LEFT),
                field("date", 41, 29, 26, 5, 7, false, LabelElement.Align.RIGHT))));
        list.add(new LabelTemplate(STARTER_40X25, "Малък етикет 40 × 25 (ролка)", 40, 25,
                LabelTemplate.Sheet.SINGLE, List.of(
                field("name", 1, 1, 38, 7.5, 8, true, LabelElement.Align.LEFT),
                field("price", 1, 8.5, 38, 8.5, 16, true, LabelElement.Align.CENTER),
                new LabelElement(LabelElement.Kind.BARCODE, 1, 17.5, 38, 6.5, "barcode",
                        5, false, LabelElement.Align.CENTER, true))));
        list.add(new LabelTemplate(STARTER_50X30_QR, "Етикет с QR код 50 × 30 (ролка)", 50, 30,
                LabelTemplate.Sheet.SINGLE, List.of(
                field("name", 1.5, 1.5, 33, 10, 9, true, LabelElement.Align.LEFT),
                field("price", 1.5, 12, 33, 11, 18, true, LabelElement.Align.LEFT),
                field("pricePerKg", 1.5, 24, 33, 4.5, 7, false, LabelElement.Align.LEFT),
                new LabelElement(LabelElement.Kind.TEXT, 36, 1.5, 13, 4, "{дата}",
                        6, false, LabelElement.Align.CENTER, false),
                new LabelElement(LabelElement.Kind.QR, 36, 6, 13, 13, "barcode",
                        7, false, LabelElement.Align.CENTER, false),
                field("plu", 36, 20, 13, 4.5, 7, false, LabelElement.Align.CENTER))));
        return list;
    }

    /** Поле с данни от артикула. */
    private static LabelElement field(String key, double x, double y, double w, double h,
                                      double pt, boolean bold, LabelElement.Align align) {
        // Shorthand for a FIELD element whose key names the article data; the last flag is always
        // false here.
        return new LabelElement(LabelElement.Kind.FIELD, x, y, w, h, key, pt, bold, align, false);
    }
}
