/*
 * Keeps one look editor per module and, behind it, a set of works: the shop's look under the bare
 * module id, the program's empty look under "module@program", and each named look under
 * "module@<uuid>". Editors call back through the Owner methods to get the work for the chosen
 * look, list the choices and run menu actions. Edits reach changed(), which writes a draft to disk
 * and refreshes the tab marker and the save button. Each server call runs on its own daemon thread
 * inside exempt() and reports back on the JavaFX thread, where the maps are updated. A save that
 * meets a conflict is merged three ways and then saved once more. dispose() stops the shop-change
 * listener and releases the host.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.ModuleSimulation;
import bg.market.desktop.ui.StatusBanner;
import bg.market.desktop.ui.looks.LookSpace;
import bg.market.desktop.ui.looks.ModuleLookDoc;
import bg.market.desktop.ui.looks.ModuleLookJson;
import bg.market.desktop.ui.looks.ModuleLookMerge;
import bg.market.desktop.ui.looks.ModuleLookRepository;
import bg.market.desktop.ui.looks.ModuleLookStore;
import bg.market.desktop.ui.looks.ModuleLookValidator;
import bg.market.desktop.ui.looks.ModuleLooks;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;

/**
 * The module-look tabs: one editor per module, the shop's look of each
 * module and the named looks stored for it.
 */
final class ModuleTabs implements ModuleLookEditor.Owner {

    static final String SAVED = "е запазен - вижда се на всички каси.";

    /**
     * PROGRAM_TEXT and SHOP_TEXT label the two fixed choices. rename strips the " („name“)" suffix
     * that shopLabel adds by matching a regex built from SHOP_TEXT, so the label format and that
     * pattern must change together.
     */
    static final String PROGRAM_TEXT = "Програмата";

    static final String SHOP_TEXT = "Магазина";

    /**
     * The action texts below are both the menu labels and the keys lookAction switches on. The
     * menu passes the label itself back, so changing a text changes what is shown and what is
     * matched.
     */
    static final String NEW_TEXT = "+ Нов от началния";

    static final String DUPLICATE_TEXT = "Дублирай";

    static final String RENAME_TEXT = "Преименувай";

    static final String DELETE_TEXT = "Изтрий";

    static final String ACTIVATE_TEXT = "Използвай в магазина";

    static final String NEW_FOR_ALL_TEXT = "Нов изглед за всички модули";

    static final String EVERYWHERE_TEXT = "Използвай навсякъде";

    /**
     * Chosen in loadLooks when ModuleLookStore.oldService says a failed variant listing came from
     * a server without named looks.
     */
    static final String OLD_SERVER_LOOKS =
        "Сървърът е от по-стара версия и не пази изгледи с име - обновете сървъра.";

    /** Asks a yes/no question and waits for the answer. */
    @FunctionalInterface
    interface Ask {
        /**
         * Returns true only for the yes answer. Used for every confirmation and, during a merge,
         * for each conflict, where yes means keep mine.
         */
        boolean ask(String header, String question, String yes, String no);
    }

    /** Asks for a look's name - null when there is no name to take. */
    @FunctionalInterface
    interface Name {
        /**
         * Whatever this returns goes through cleanName, so a blank or control-only answer also
         * counts as no name.
         */
        String ask(String header, String question, String suggested);
    }

    /**
     * look is the id handed back to chooseLook: "program" for the program's look, null for the
     * shop's look, otherwise a named look's UUID string. dirty is copied from that look's work
     * when one exists.
     */
    record Choice(String look, String label, boolean dirty) {}

    private final ModulePage view;
    private final ModuleHost host;
    private final ModuleLookDrafts drafts;

    /**
     * Keys come from key(): the bare module id holds the shop's work, "module@program" the
     * program's, and "module@<uuid>" a named look. Insertion order fixes the order of saveAll and
     * of the extra choices in looks().
     */
    private final Map<String, ModuleLookWork> works = new LinkedHashMap<>();
    /**
     * Filled lazily by editor() when a section first needs its content. Methods that only read use
     * editors.get and treat a missing editor as a tab never opened.
     */
    private final Map<String, ModuleLookEditor> editors = new LinkedHashMap<>();

    /** Which look each tab shows - null is the shop's look. */
    private final Map<String, String> chosen = new HashMap<>();

    /** The look each tab is waiting for the server to hand over. */
    private final Map<String, String> loading = new HashMap<>();

    /** A module's looks with names, as last read from the store. */
    private final Map<String, List<ModuleLookStore.Variant>> named = new HashMap<>();
    /** Why the named looks did not load. */
    private final Map<String, String> namedRefused = new HashMap<>();

    /**
     * Starts disabled. updateTab is the only place that enables it again, and only when a writable
     * work is dirty and no editor is simulating.
     */
    private final Button save = new Button("Запази");
    /**
     * ask and name default to modal JavaFX dialogs. The setters below put the defaults back when
     * given null.
     */
    private Ask ask = this::askInDialog;
    private Name name = this::askNameInDialog;
    /** Which looks are being saved right now. */
    private final Set<String> saving = new HashSet<>();
    /**
     * The handle returned by onShopChanged. Running it in dispose ends the listening.
     */
    private final Runnable shopUnheard;

    /**
     * A null host becomes ModuleHost.NONE, so later code never checks host for null. The
     * shop-change listener is registered here, before any tab is opened.
     */
    ModuleTabs(ModulePage view, ModuleHost host, ModuleLookDrafts drafts) {
        this.view = view;
        this.host = host == null ? ModuleHost.NONE : host;
        this.drafts = drafts;
        save.getStyleClass().add("accent");
        save.setTooltip(new Tooltip("Запазва всеки променен модул - вижда се на всички каси"));
        save.setOnAction(e -> saveAll());
        save.setDisable(true);
        // The shop's looks can change from another station at any moment.
        shopUnheard = this.host.onShopChanged(this::shopChanged);
    }

    /**
     * The shop's looks of these modules changed - a tab without unsaved
     * changes takes the new look.
     */
    void shopChanged(Set<String> modules) {
        // Only the shop's work, stored under the bare module id, is considered. A module is
        // skipped when it has no work yet (work() reads the store when first asked), when its work
        // is dirty (the edits are kept and a later save goes through conflict and merge), or when
        // it already holds the store's look. Otherwise the saved look, base sha and time are
        // replaced, and history is reset so undo cannot step back past the new look.
        for (String module : modules) {
            ModuleLookWork work = works.get(module);
            if (work == null || work.dirty()
                || work.saved.equals(shopLook(module))) {
                continue;
            }
            ModuleLookRepository.Entry entry = entry(module);
            work.saved = shopLook(module);
            work.baseSha = entry == null ? null : entry.sha256();
            work.baseUpdatedAt = entry == null ? null : entry.updatedAt();
            work.history.reset(work.saved);
            updateTab(module);
            ModuleLookEditor editor = editors.get(module);
            // The editor reloads only when it is lent and the tab shows the shop's look. A tab on
            // a named or program look keeps showing it while the shop work changes behind it.
            if (editor != null && editor.lent() && chosen.get(module) == null) {
                editor.reload();
            }
        }
    }

    /** Adds a section per module that has looks and no section yet. */
    void addSections() {
        // Modules in ModuleLooks.NEVER are left out, and modules that already have a section are
        // skipped, so repeated calls add only new modules. The supplier defers creating the editor
        // until the section needs it.
        for (String module : host.modules()) {
            if (ModuleLooks.NEVER.contains(module) || view.section(module).isPresent()) {
                continue;
            }
            view.addSection(module, LookSpace.title(module), () -> editor(module))
                .tooltip("Как изглежда модулът " + LookSpace.title(module) + " на всички каси");
        }
    }

    private ModuleLookEditor editor(String module) {
        // computeIfAbsent gives exactly one editor per module id for the life of this object.
        return editors.computeIfAbsent(module, id -> new ModuleLookEditor(id, this));
    }

    /** The module's own editor - null when its tab was never opened. */
    ModuleLookEditor editorOf(String module) {
        // Unlike editor(), never creates one.
        return editors.get(module);
    }

    // --- Owner ---------------------------------------------------------------------

    /** The page's save button. */
    @Override
    public Button saveButton() {
        return save;
    }

    /**
     * Lets another dialog be used in place of the modal alert. null restores askInDialog.
     */
    void ask(Ask ask) {
        this.ask = ask == null ? this::askInDialog : ask;
    }

    void name(Name name) {
        this.name = name == null ? this::askNameInDialog : name;
    }

    @Override
    public ModuleHost host() {
        return host;
    }

    @Override
    public ModuleLookWork work(String module) {
        // Resolves the work in this order. If a look is chosen, "program" gives the program's work
        // and any other id the named work. A chosen look with no work is dropped from chosen, and
        // the call falls through to the shop's work. That work is built from the store on first
        // request. Example: with no store, the doc is empty and the sha and time are null.
        String look = chosen.get(module);
        if (look != null) {
            ModuleLookWork own = look.equals("program")
                ? program(module) : works.get(key(module, look));
            if (own != null) {
                return own;
            }
            // No such work - the tab goes back to the shop's look.
            chosen.remove(module);
        }
        ModuleLookWork work = works.get(module);
        ModuleLookDoc shop = shopLook(module);
        if (work == null) {
            ModuleLookRepository.Entry entry = entry(module);
            work = new ModuleLookWork(module, shop,
                entry == null ? null : entry.sha256(),
                entry == null ? null : entry.updatedAt());
            works.put(module, work);
            return work;
        }
        // Refreshes from the store only when the work is untouched: not dirty, with no undo or
        // redo steps. A work that was edited and then undone keeps its history and is not
        // refreshed, even though it is not dirty.
        if (!work.dirty() && !work.history.canUndo()
            && !work.history.canRedo() && !work.saved.equals(shop)) {
            // Untouched tab - it follows the server.
            ModuleLookRepository.Entry entry = entry(module);
            work.saved = shop;
            work.baseSha = entry == null ? null : entry.sha256();
            work.baseUpdatedAt = entry == null ? null : entry.updatedAt();
            work.history.reset(shop);
        }
        return work;
    }

    /** The work on the module as the program has it - no server entry. */
    private ModuleLookWork program(String module) {
        // The program's work has the look id "program", no name, an empty document as its base and
        // no sha. keepDraft never writes it, and restore deletes its drafts.
        return works.computeIfAbsent(key(module, "program"),
            k -> new ModuleLookWork(module, "program",
                null, ModuleLookDoc.empty(module), null, null));
    }

    /** The shop's work, whatever look this tab shows. */
    private ModuleLookWork shopWork(String module) {
        // Hides the chosen look so work() resolves the shop's work, then puts it back in finally,
        // even if work() throws. As a side effect, work() may refresh an untouched shop work from
        // the store.
        String look = chosen.remove(module);
        try {
            return work(module);
        } finally {
            if (look != null) {
                chosen.put(module, look);
            }
        }
    }

    private static String key(String module, String look) {
        // Example: key("m", null) is "m"; key("m", "program") is "m@program".
        return look == null ? module : module + "@" + look;
    }

    private ModuleLookDoc shopLook(String module) {
        // Never returns null. With no store, or no document for the module, an empty document for
        // that module is returned.
        ModuleLookStore store = host.store();
        ModuleLookDoc doc = store == null ? null : store.repository().look(module);
        return doc == null ? ModuleLookDoc.empty(module) : doc;
    }

    private ModuleLookRepository.Entry entry(String module) {
        ModuleLookStore store = host.store();
        // null both when there is no store and when the store has no entry for the module.
        return store == null ? null : store.repository().entry(module);
    }

    @Override
    public void changed(ModuleLookWork work) {
        // The draft is written before the tab is refreshed, so the disk copy matches the edit the
        // marker reports.
        keepDraft(work);
        updateTab(work.module);
    }

    @Override
    public StatusBanner banner() {
        return view.banner();
    }

    @Override
    public boolean confirm(String title, String question, String yes) {
        // Editors get the injected ask with a fixed cancel label.
        return ask.ask(title, question, yes, "Откажи");
    }

    private void updateTab(String module) {
        // The tab's dot counts every work of the module (shop, program and named), so it can show
        // even when the unsaved work is not the one on screen. The save button, by contrast, looks
        // at all modules and ignores read-only works.
        boolean dirty = works.values().stream()
            .anyMatch(w -> w.module.equals(module) && w.dirty());
        view.section(module).ifPresent(section ->
            section.tab().setText(LookSpace.title(module) + (dirty ? " •" : "")));
        // Nothing can be saved while a module is being simulated.
        save.setDisable(simulating()
            || works.values().stream().noneMatch(w -> w.dirty() && !w.readOnly()));
        // The module's editor follows the looks too.
        ModuleLookEditor editor = editors.get(module);
        if (editor != null) {
            // Lets the editor redraw its list of looks and their dirty marks.
            editor.looksChanged();
        }
    }

    @Override
    public void simulating(String module, boolean on) {
        // Only refreshes. The simulating state is read back from the editors by simulating().
        updateTab(module);
    }

    private boolean simulating() {
        // True while any editor, in any module, is simulating. This blocks saving and switching
        // looks in the shop.
        return editors.values().stream().anyMatch(ModuleLookEditor::simulating);
    }

    /** Something changed since the last save. */
    boolean dirty() {
        // Counts read-only works too, unlike the save button's check.
        return works.values().stream().anyMatch(ModuleLookWork::dirty);
    }

    // --- Looks ---------------------------------------------------------------------

    @Override
    public List<Choice> looks(String module) {
        // Order of choices: the program first, the shop second, then named looks from the last
        // server list, then named works held here that the list lacks.
        List<Choice> choices = new ArrayList<>();
        choices.add(new Choice("program", PROGRAM_TEXT, false));
        ModuleLookWork shop = shopWork(module);
        choices.add(new Choice(null, shopLabel(module), shop.dirty()));
        String inUse = inUse(module);
        // A variant flagged inUse, or whose id matches the shop document's variant, is represented
        // by the shop choice and is not listed again.
        for (ModuleLookStore.Variant variant : named.getOrDefault(module, List.of())) {
            String id = variant.id().toString();
            if (variant.inUse() || id.equals(inUse)) {
                continue; // двоен запис - един бутон за един и същи изглед
            }
            ModuleLookWork work = works.get(key(module, id));
            choices.add(new Choice(id, variant.name(), work != null && work.dirty()));
        }
        // Looks whose work is here but which the server's list does not have.
        for (ModuleLookWork work : works.values()) {
            // Covers works created or restored here before the list was reloaded. They stay
            // selectable unless they are the look in use.
            if (work.module.equals(module) && work.named()
                && choices.stream().noneMatch(c -> work.look.equals(c.look()))
                && !work.look.equals(inUse)) {
                choices.add(new Choice(work.look, work.name, work.dirty()));
            }
        }
        return choices;
    }

    /** The shop button says which look is in use. */
    private String shopLabel(String module) {
        // Without a variant in the shop document, the label is plain SHOP_TEXT. Otherwise the name
        // comes from the listed variant with the same id, which may be newer after a rename, and
        // falls back to the document's own name. Example: document variant X named "A", list has X
        // as "B", so the label is SHOP_TEXT + " („B“)". A blank name gives the plain label.
        Optional<ModuleLookDoc.Variant> from = shopLook(module).variant();
        if (from.isEmpty()) {
            return SHOP_TEXT;
        }
        // The document remembers id and name; the list may hold a newer name.
        String name = named.getOrDefault(module, List.of()).stream()
            .filter(v -> v.id().toString().equals(from.get().id()))
            .map(ModuleLookStore.Variant::name).findFirst()
            .orElse(from.get().name());
        return name == null || name.isBlank()
            ? SHOP_TEXT : SHOP_TEXT + " (\u201e" + name + "\u201c)";
    }

    /** The id of the shop's look: null when it has none. */
    private String inUse(String module) {
        // The id read from the shop document itself, not from the server list.
        return shopLook(module).variant().map(ModuleLookDoc.Variant::id).orElse(null);
    }

    @Override
    public String lookName(String module) {
        // Goes through work(), so a chosen look whose work has vanished falls back to the shop
        // label here.
        ModuleLookWork work = work(module);
        return work.program() ? PROGRAM_TEXT
            : work.named() ? work.name : shopLabel(module);
    }

    @Override
    public String looksRefused(String module) {
        // With no store the refusal is fixed. Otherwise it is whatever the last failed loadLooks
        // recorded, cleared by the next success, or null.
        return host.store() == null
            ? "Изгледите на модулите не могат да се запазват на тази каса."
            : namedRefused.get(module);
    }

    @Override
    public void loadLooks(String module, Runnable then) {
        // With no store, then runs at once on the calling thread. With a store it runs later on
        // the JavaFX thread, after either the success or the failure handler, so the caller's
        // continuation follows both outcomes.
        ModuleLookStore store = host.store();
        if (store == null) {
            then.run();
            return;
        }
        background(() -> store.variants(module),
            list -> {
                named.put(module, list);
                namedRefused.remove(module);
                updateTab(module);
                then.run();
            },
            failed -> {
                // An old server and a broken one get different messages.
                namedRefused.put(module, ModuleLookStore.oldService(failed)
                    ? OLD_SERVER_LOOKS
                    : "Изгледите с име не се четат: " + message(failed));
                updateTab(module);
                then.run();
            });
    }

    @Override
    public void chooseLook(String module, String look) {
        // Compared against the look being loaded, not only the shown one.
        String now = loading.getOrDefault(module, chosen.get(module));
        // The look in use is the shop's look.
        if (look != null && look.equals(inUse(module))) {
            look = null;
        }
        if (Objects.equals(now, look)) {
            return;
        }
        // Typed text goes to the look it was typed for.
        NodeLookPanel.flushTyped(view.getScene());
        if (look != null && !look.equals("program")
            && !works.containsKey(key(module, look))) {
            // A named look not loaded yet is fetched from the server first.
            ModuleLookStore store = host.store();
            // An id that is not a UUID, or a missing store, makes the choice do nothing and shows
            // no message.
            UUID id = uuid(look);
            if (store == null || id == null) {
                return;
            }
            // Copied because look is reassigned above and lambdas need an effectively final value.
            // Inside the callbacks this local shadows the field chosen, so "chosen" there is the
            // look id, not the map.
            String chosen = look;
            loading.put(module, look);
            banner().progress("Изгледът се зарежда…");
            background(() -> store.variant(module, id),
                variant -> {
                    // The load is still wanted only if no later chooseLook replaced or removed the
                    // loading entry in the meantime.
                    boolean wanted = chosen.equals(loading.get(module));
                    // read rejects a missing document, a malformed one and one that belongs to
                    // another module.
                    ModuleLookDoc doc = read(variant.document(), module);
                    if (doc == null) {
                        if (wanted) {
                            loading.remove(module);
                            banner().error("Изгледът „" + variant.name()
                                + "“ не се чете.");
                        }
                        return;
                    }
                    // putIfAbsent keeps an existing work with its edits, for example one restored
                    // from a draft. The work is stored even when unwanted, so a later choice of
                    // the same look needs no fetch.
                    works.putIfAbsent(key(module, chosen), new ModuleLookWork(
                        module, chosen, variant.name(), doc.withoutVariant(),
                        variant.sha256(), variant.updatedAt()));
                    if (!wanted) {
                        // Another look was chosen meanwhile - the work is kept.
                        return;
                    }
                    loading.remove(module);
                    banner().clear();
                    switchTo(module, chosen);
                },
                failed -> {
                    if (chosen.equals(loading.get(module))) {
                        loading.remove(module);
                        banner().error("Изгледът не се зарежда: " + message(failed));
                    }
                });
            return;
        }
        // Choosing a look at hand cancels a pending load.
        if (loading.remove(module) != null) {
            banner().clear();
        }
        // Compared with the look shown, not with now, because now may have been the look that was
        // loading.
        if (!Objects.equals(chosen.get(module), look)) {
            switchTo(module, look);
        }
    }

    /** Shows the given look in the module's tab. */
    private void switchTo(String module, String look) {
        // Removing the entry, rather than storing null, is what makes work() fall back to the
        // shop's work.
        if (look == null) {
            chosen.remove(module);
        } else {
            chosen.put(module, look);
        }
        updateTab(module);
        ModuleLookEditor editor = editors.get(module);
        if (editor != null) {
            editor.lookChosen();
        }
    }

    @Override
    public void lookAction(String module, String action) {
        // Flushing first means Duplicate copies text that was typed but not yet committed.
        NodeLookPanel.flushTyped(view.getScene());
        switch (action) {
            case NEW_TEXT -> newLook(module, ModuleLookDoc.empty(module),
                "Нов изглед от началния",
                "Името на новия изглед на " + title(module)
                    + " - модулът, както е в програмата:",
                suggestedName(module, "Изглед"));
            case DUPLICATE_TEXT -> {
                ModuleLookWork work = work(module);
                // current() is copied, so the duplicate carries the unsaved edits of whichever
                // look is shown.
                String base = work.program() ? PROGRAM_TEXT
                    : work.named() ? work.name : SHOP_TEXT;
                newLook(module, work.current(), "Дублирай",
                    "Името на копието на „" + base + "“ (с незапазеното в него):",
                    suggestedName(module, base + " (копие)"));
            }
            case RENAME_TEXT -> rename(module);
            case DELETE_TEXT -> delete(module);
            case ACTIVATE_TEXT -> activate(module);
            case NEW_FOR_ALL_TEXT -> newForAll(module);
            case EVERYWHERE_TEXT -> useEverywhere(module);
            default -> { /* the menu knows no other */ }
        }
    }

    /** "Изглед" is taken already → "Изглед 2". */
    private String suggestedName(String module, String base) {
        // Taken names are the visible choice labels, so a decorated shop label such as SHOP_TEXT +
        // " („A“)" never blocks "A". Example: with "Изглед" and "Изглед 2" taken, the result is
        // "Изглед 3".
        List<String> taken = looks(module).stream().map(Choice::label).toList();
        if (!taken.contains(base)) {
            return base;
        }
        int n = 2;
        while (taken.contains(base + " " + n)) {
            n++;
        }
        return base + " " + n;
    }

    private void newLook(String module, ModuleLookDoc doc, String title,
        String question, String suggested) {
        // Creating needs a usable store and a cleaned name; either missing ends silently after
        // usable's warning. The new look is made from the document without its variant, so it does
        // not claim to be the look in use. On success it is added to the local list without a
        // reload, registered as a clean work and shown. It is not put in use.
        ModuleLookStore store = usable(module);
        if (store == null) {
            return;
        }
        String given = cleanName(name.ask(title, question, suggested));
        if (given == null) {
            return;
        }
        ModuleLookDoc own = doc.withoutVariant();
        banner().progress("Изгледът „" + given + "“ се прави…");
        // exempt lets the server call run past the simulation guard.
        background(() -> exempt(() -> store.create(given, own)),
            variant -> {
                String id = variant.id().toString();
                List<ModuleLookStore.Variant> list = new ArrayList<>(
                    named.getOrDefault(module, List.of()));
                list.add(variant);
                named.put(module, list);
                works.put(key(module, id), new ModuleLookWork(module, id,
                    variant.name(), own, variant.sha256(), variant.updatedAt()));
                switchTo(module, id);
                banner().ok("Нов изглед „" + variant.name() + "“ на "
                    + title(module) + " - касите го виждат след „Използвай в магазина“.");
            },
            failed -> banner().error("Изгледът „" + given + "“ не е направен: "
                + message(failed)));
    }

    private void rename(String module) {
        ModuleLookStore store = usable(module);
        if (store == null) {
            return;
        }
        ModuleLookWork work = work(module);
        // Renames the named work's look, or, from the shop tab, the variant the shop's document
        // says is in use. The program's look and a shop look without a variant are refused below.
        String id = work.named() ? work.look : inUse(module);
        if (work.program()) {
            banner().warn("„" + PROGRAM_TEXT + "“ е модулът, както е в програмата - не се преименува.");
            return;
        }
        if (id == null) {
            banner().warn("„" + SHOP_TEXT + "“ няма име - „Дублирай“ го пази като изглед с име.");
            return;
        }
        // From the shop tab the current name is cut out of the label. Example: SHOP_TEXT + "
        // („A“)" becomes "A". If the pattern does not match, the whole label is kept.
        String was = work.named() ? work.name
            : shopLabel(module).replaceFirst("^" + SHOP_TEXT + " \\(„(.*)“\\)$", "$1");
        String given = cleanName(name.ask("Преименувай",
            "Новото име на „" + was + "“:", was));
        // An unchanged name sends nothing to the server.
        if (given == null || given.equals(was)) {
            return;
        }
        UUID uuid = uuid(id);
        background(() -> exempt(() -> store.rename(module, uuid, given)),
            variant -> {
                // A loaded work of that look takes the server's name, and its draft is rewritten
                // with it. Replacing the list entry by id also updates shopLabel when the renamed
                // look is the one in use.
                ModuleLookWork own = works.get(key(module, id));
                if (own != null) {
                    own.name = variant.name();
                    keepDraft(own);
                }
                List<ModuleLookStore.Variant> list = new ArrayList<>(
                    named.getOrDefault(module, List.of()));
                list.replaceAll(v -> v.id().equals(variant.id()) ? variant : v);
                named.put(module, list);
                updateTab(module);
                banner().ok("„" + was + "“ се казва „" + variant.name() + "“.");
            },
            failed -> banner().error("Изгледът не е преименуван: " + message(failed)));
    }

    /**
     * Only named works can be deleted. The look in use is reached through the shop's work, which
     * is not named, so it takes the second warning.
     */
    private void delete(String module) {
        ModuleLookStore store = usable(module);
        if (store == null) {
            return;
        }
        ModuleLookWork work = work(module);
        if (work.program()) {
            banner().warn("„" + PROGRAM_TEXT + "“ е модулът, както е в програмата - не се изтрива.");
            return;
        }
        if (!work.named()) {
            banner().warn("Изгледът в употреба не се изтрива - първо използвай друг („Използвай в магазина“).");
            return;
        }
        String id = work.look;
        String title = work.name;
        if (!ask.ask("Изтрий", "Изгледът „" + title + "“ на "
            + title(module) + " ще бъде изтрит на всички каси"
            + (work.dirty() ? ", с незапазеното в него" : "") + ".",
            "Изтрий", "Откажи")) {
            return;
        }
        UUID uuid = uuid(id);
        // The Callable returns null because delete gives no value.
        background(() -> exempt(() -> {
            store.delete(module, uuid);
            return null;
        }), ok -> {
            forget(module, id);
            switchTo(module, null);
            banner().ok("Изгледът „" + title + "“ е изтрит.");
        }, failed -> {
            // 404 - the look is already gone.
            if (failed instanceof ApiException api && api.statusCode() == 404) {
                forget(module, id);
                switchTo(module, null);
                banner().ok("Изгледът „" + title + "“ вече е изтрит.");
                return;
            }
            banner().error("Изгледът „" + title + "“ не е изтрит: " + message(failed));
        });
    }

    /** The look is forgotten: its work, its draft and its list entry. */
    private void forget(String module, String id) {
        // Removes the work, its draft on disk and its list entry. It does not touch chosen, so
        // callers follow with switchTo or rely on work() dropping the stale choice.
        works.remove(key(module, id));
        drafts.delete(module, id);
        List<ModuleLookStore.Variant> list = new ArrayList<>(
            named.getOrDefault(module, List.of()));
        list.removeIf(v -> v.id().toString().equals(id));
        named.put(module, list);
    }

    /**
     * Checks run in this order: usable store, a named or program look (the shop's look is already
     * in use), no simulation, no unsaved shop edits, and a valid document when a dirty named look
     * must be saved first. Confirmation comes after all of them.
     */
    private void activate(String module) {
        ModuleLookStore store = usable(module);
        if (store == null) {
            return;
        }
        ModuleLookWork work = work(module);
        if (!work.named() && !work.program()) {
            banner().ok("„" + shopLabel(module) + "“ е изгледът в употреба.");
            return;
        }
        if (simulating()) {
            banner().warn("Изключи „Симулация“, за да смениш изгледа в магазина.");
            return;
        }
        ModuleLookWork shop = shopWork(module);
        if (shop.dirty()) {
            // Unsaved shop changes would be lost by the switch.
            banner().warn("Първо запази или отмени незапазеното в „" + SHOP_TEXT
                + "“ на " + title(module) + " - иначе ще се загуби.");
            return;
        }
        // A dirty named look is saved first, so it has to be valid.
        List<ModuleLookValidator.Finding> errors = ModuleLookValidator.errors(work.current());
        if (work.named() && work.dirty() && !errors.isEmpty()) {
            banner().error("Изгледът „" + work.name
                + "“ не може да се запази: " + errors.get(0).message());
            return;
        }
        String what = work.program() ? PROGRAM_TEXT : work.name;
        if (!ask.ask("Използвай в магазина", "„" + what
            + "“ ще се използва за " + title(module) + " на всички каси."
            + (work.named() && work.dirty() ? " Незапазеното в него се запазва първо." : "")
            + "\n\nСегашният изглед се пази като „Предишен изглед <дата>“ и "
            + "може да се върне оттук.",
            "Използвай в магазина", "Откажи")) {
            return;
        }
        // Read on the JavaFX thread before the background call, from the editor as it is now.
        int problems = screenProblems(module);
        ModuleLookRepository.Entry entry = entry(module);
        // The shop entry's sha goes with the activation as its expected base. A Changed outcome
        // below is reported as the shop look having been changed elsewhere.
        String base = entry == null ? null : entry.sha256();
        ModuleLookDoc doc = work.current();
        // A dirty named look is saved first, then activated.
        boolean saveFirst = work.named() && work.dirty();
        String id = work.named() ? work.look : "program";
        // The work's fields are read here on the JavaFX thread, because the callbacks mutate them
        // there.
        String workBase = work.baseSha;
        banner().progress("„" + what + "“ се слага в магазина…");
        background(() -> exempt(() -> {
            // Without saveFirst, this only activates. With it, the named look is saved against its
            // own base. A Stored result that is already in use skips activation and leaves the
            // outcome null. Any other save outcome, such as Conflict or Refused, is returned
            // without activating.
            if (!saveFirst) {
                return new Activating(null, store.activate(module, id, base));
            }
            ModuleLookStore.Outcome saved =
                store.save(uuid(id), doc, workBase);
            if (saved instanceof ModuleLookStore.Stored stored) {
                return new Activating(stored, stored.inUse() ? null
                    : store.activate(module, id, base));
            }
            return new Activating(null, saved);
        }), activating -> {
            // When a save happened first, the work takes the document that was sent as its saved
            // state. If that look was already in use, that is the whole result and the outcome is
            // not examined.
            Object outcome = activating.outcome();
            ModuleLookStore.Stored savedFirst = activating.savedFirst();
            if (savedFirst != null) {
                work.saved = doc;
                work.baseSha = savedFirst.saved().sha256();
                work.baseUpdatedAt = savedFirst.saved().updatedAt();
                keepDraft(work);
                updateTab(module);
                if (savedFirst.inUse()) {
                    // The look was already in use - saving it was enough.
                    inUseNow(module, id, true);
                    banner().ok("„" + what + "“ е запазен - той вече се използва за "
                        + title(module) + " (сложен на друга каса) и се вижда на всички каси.");
                    return;
                }
            }
            String notPut = savedFirst == null ? "„" + what + "“ не е сложен в магазина: "
                : "„" + what + "“ е запазен, но не е сложен в магазина: ";
            if (outcome instanceof ModuleLookStore.Conflict conflict) {
                banner().error("„" + what + "“ не е запазен, нито сложен в магазина: "
                    + conflict.message()
                    + " „Запази“ слива промените ти с тях.");
            } else if (outcome instanceof ModuleLookStore.Refused refused) {
                banner().error(notPut + refused.message());
            } else if (outcome instanceof ModuleLookStore.Changed changed) {
                banner().error(savedFirst == null
                    ? "Изгледът на " + title(module) + " в магазина е сменен"
                        + " на друга каса междувременно - нищо не е сменено. Опитай"
                        + " пак след малко."
                    : "„" + what + "“ е запазен, но не е сложен в магазина - изгледът"
                        + " на " + title(module) + " в магазина е сменен на друга"
                        + " каса междувременно. Опитай пак след малко.");
            } else if (outcome instanceof ModuleLookStore.NotDone notDone) {
                banner().error(notPut + notDone.message());
            } else if (outcome instanceof ModuleLookStore.Done done) {
                // The named look now in use is forgotten as a named work; the program look has no
                // entry to forget, so it passes null. The backup name, if the server made one,
                // goes into the message.
                inUseNow(module, work.named() ? id : null, true);
                ModuleLookStore.Variant backup = done.activated().backup();
                String said = "„" + what + "“ се използва за "
                    + title(module) + " - вижда се на всички каси."
                    + (backup == null ? ""
                    : " Предишният е запазен като „" + backup.name() + "“.");
                if (problems > 0) {
                    banner().warn(said + " " + ScreenCheck.atSmallest(problems));
                } else {
                    banner().ok(said);
                }
            }
        }, failed -> banner().error("„" + what + "“ не е сложен в магазина: "
            + message(failed)));
    }

    /** The result of saving and then activating; savedFirst null = no save first. */
    private record Activating(ModuleLookStore.Stored savedFirst, Object outcome) {
    }

    /**
     * The look is now in use: it is forgotten as a named look, the shop's
     * work follows the server and the list of looks is reloaded.
     *
     * @param shop {@code true} to show the shop's look afterwards;
     *     {@code false} switches only when the tab showed that look
     */
    private void inUseNow(String module, String id, boolean shop) {
        // Whether the tab showed this look has to be read before forget removes its work.
        boolean onIt = id != null && id.equals(chosen.get(module));
        if (id != null) {
            forget(module, id);
        }
        ModuleLookWork shopWork = shopWork(module);
        // A shop work with unsaved edits keeps them. Otherwise it takes the store's new look and
        // its draft is brought into line.
        if (!shopWork.dirty()) {
            ModuleLookRepository.Entry entry = entry(module);
            shopWork.saved = shopLook(module);
            shopWork.baseSha = entry == null ? null : entry.sha256();
            shopWork.baseUpdatedAt = entry == null ? null : entry.updatedAt();
            shopWork.history.reset(shopWork.saved);
            keepDraft(shopWork);
        }
        // host.saved runs whether or not the shop work was refreshed.
        host.saved(Set.of(module));
        if (shop || onIt) {
            switchTo(module, null);
        } else {
            updateTab(module);
        }
        // Reloading the list drops the look now in use from the named choices and picks up any
        // backup the server made.
        loadLooks(module, () -> { });
    }

    /**
     * One background task creates the look in each openable module in turn. A failure in one
     * module is caught and stored as its message, so the rest still run. Each value in the result
     * is either a Variant or a String.
     */
    private void newForAll(String module) {
        ModuleLookStore store = usable(module);
        if (store == null) {
            return;
        }
        String given = cleanName(name.ask("Нов изглед за всички модули",
            "Името на новия изглед - във всеки модул, както е в програмата:",
            suggestedName(module, "Изглед")));
        if (given == null) {
            return;
        }
        List<String> modules = openable();
        banner().progress("Изгледът „" + given + "“ се прави във всички модули…");
        background(() -> exempt(() -> {
            Map<String, Object> made = new LinkedHashMap<>();
            for (String one : modules) {
                try {
                    made.put(one, store.create(given, ModuleLookDoc.empty(one)));
                } catch (Exception e) {
                    made.put(one, message(e));
                }
            }
            return made;
        }), made -> {
            List<String> failed = new ArrayList<>();
            for (Map.Entry<String, Object> one : made.entrySet()) {
                // Any value that is not a Variant is a stored error message and goes to the
                // failure list.
                if (!(one.getValue() instanceof ModuleLookStore.Variant variant)) {
                    failed.add(title(one.getKey()) + " (" + one.getValue() + ")");
                    continue;
                }
                String id = variant.id().toString();
                List<ModuleLookStore.Variant> list = new ArrayList<>(
                    named.getOrDefault(one.getKey(), List.of()));
                list.add(variant);
                named.put(one.getKey(), list);
                works.put(key(one.getKey(), id), new ModuleLookWork(one.getKey(),
                    id, variant.name(),
                    ModuleLookDoc.empty(one.getKey()),
                    variant.sha256(), variant.updatedAt()));
            }
            // The open module switches to its new look.
            made.entrySet().stream()
                .filter(e -> e.getKey().equals(module)
                    && e.getValue() instanceof ModuleLookStore.Variant)
                .findFirst().ifPresent(e -> switchTo(module,
                    ((ModuleLookStore.Variant) e.getValue()).id().toString()));
            // Example: five modules with one failure report four.
            int count = made.size() - failed.size();
            if (failed.isEmpty()) {
                banner().ok("Нов изглед „" + given + "“ във всички модули ("
                    + count + ") - касите го виждат след „Използвай навсякъде“.");
            } else {
                banner().warn("Нов изглед „" + given + "“ в " + count
                    + " модула; не е направен в " + String.join(", ", failed) + ".");
            }
        }, failed -> banner().error("Изгледът „" + given + "“ не е направен: "
            + message(failed)));
    }

    /**
     * Works only from a named or program look. Named looks are matched across modules by name, not
     * id, since each module has its own id for a look of the same name.
     */
    private void useEverywhere(String module) {
        ModuleLookStore store = usable(module);
        if (store == null) {
            return;
        }
        ModuleLookWork work = work(module);
        if (!work.named() && !work.program()) {
            banner().warn("Избери изглед с име (или „"
                + PROGRAM_TEXT + "“), за да го използваш навсякъде.");
            return;
        }
        if (simulating()) {
            banner().warn("Изключи „Симулация“, за да смениш изгледите в магазина.");
            return;
        }
        String what = work.program() ? PROGRAM_TEXT : work.name;
        // Unsaved looks of that name have to be saved first.
        List<String> dirtyNamed = works.values().stream()
            .filter(w -> w.named() && w.dirty() && Objects.equals(w.name, what))
            .map(w -> title(w.module)).distinct().toList();
        if (!dirtyNamed.isEmpty()) {
            banner().warn("Първо запази незапазеното в „" + what
                + "“ на " + String.join(", ", dirtyNamed) + ".");
            return;
        }
        if (!ask.ask("Използвай навсякъде", "„" + what
            + "“ ще се използва във всеки модул, в който го има, на всички каси.\n\n"
            + "Сегашните изгледи се пазят като „Предишен изглед <дата>“.",
            "Използвай навсякъде", "Откажи")) {
            return;
        }
        // Bases are read on the JavaFX thread. A module without a shop entry gets an empty string,
        // which the loop turns back into null when activating.
        Map<String, String> bases = new LinkedHashMap<>();
        List<String> passed = new ArrayList<>();
        // Modules with unsaved shop edits are not touched. They are listed with a reason and later
        // joined to the failures.
        for (String one : openable()) {
            if (shopWork(one).dirty()) {
                // Modules with unsaved shop changes are skipped.
                passed.add(title(one) + " (незапазено в „Магазина“)");
                continue;
            }
            ModuleLookRepository.Entry entry = entry(one);
            bases.put(one, entry == null ? "" : entry.sha256());
        }
        boolean program = work.program();
        banner().progress("„" + what + "“ се слага във всички модули…");
        background(() -> exempt(() -> {
            Map<String, Object> done = new LinkedHashMap<>();
            for (Map.Entry<String, String> item : bases.entrySet()) {
                // For each module the id is "program", or the first variant whose name matches in
                // a fresh server list. A listing failure is recorded as its message; a module
                // without such a name is left out of the result entirely.
                String id = "program";
                if (!program) {
                    try {
                        id = store.variants(item.getKey()).stream()
                            .filter(v -> v.name().equals(what))
                            .map(v -> v.id().toString()).findFirst().orElse(null);
                    } catch (Exception e) {
                        done.put(item.getKey(), message(e));
                        continue;
                    }
                }
                if (id == null) {
                    continue; // няма го в него
                }
                // The value pairs the activated id with the store's outcome, so the success
                // handler knows which named work to forget.
                done.put(item.getKey(), new Object[]{ id, store.activate(item.getKey(), id,
                    item.getValue().isEmpty() ? null : item.getValue()) });
            }
            return done;
        }), done -> {
            List<String> used = new ArrayList<>();
            List<String> failed = new ArrayList<>(passed);
            for (Map.Entry<String, Object> item : done.entrySet()) {
                // Only a pair whose outcome is Done counts as used. Other entries are listed with
                // a reason: Changed gets its own text, NotDone its message, any other outcome "?",
                // and a String is shown as it is.
                if (!(item.getValue() instanceof Object[] pair)
                    || !(pair[1] instanceof ModuleLookStore.Done)) {
                    failed.add(title(item.getKey()) + " (" + (item.getValue() instanceof Object[] pairs
                        ? (pairs[1] instanceof ModuleLookStore.Changed ? "сменен на друга каса"
                        : pairs[1] instanceof ModuleLookStore.NotDone notDone
                            ? notDone.message() : "?") : item.getValue()) + ")");
                    continue;
                }
                // Each module that switched is refreshed as if activated singly, and its tab moves
                // to the shop's look.
                inUseNow(item.getKey(), program ? null : (String) pair[0], true);
                used.add(title(item.getKey()));
            }
            // The singular word is used only when exactly one module changed.
            String said = "„" + what + "“ се използва в " + used.size()
                + (used.size() == 1 ? " модул" : " модула")
                + (used.isEmpty() ? "" : ": " + String.join(", ", used)) + ".";
            if (failed.isEmpty()) {
                banner().ok(said);
            } else {
                banner().warn(said + " Не е сменен в "
                    + String.join(", ", failed) + ".");
            }
        }, failed -> banner().error("„" + what + "“ не е сложен навсякъде: "
            + message(failed)));
    }

    /** Modules whose looks can be opened here. */
    private List<String> openable() {
        // Leaves out modules in ModuleLooks.NEVER and any module for which the host gives a
        // refusal.
        return host.modules().stream()
            .filter(m -> !ModuleLooks.NEVER.contains(m) && host.refusal(m) == null)
            .toList();
    }

    /** The store, or null with a warning saying why looks cannot be changed. */
    private ModuleLookStore usable(String module) {
        // Returns null after a warning, preferring the recorded refusal text over the generic one.
        ModuleLookStore store = host.store();
        String refused = looksRefused(module);
        if (store == null || refused != null) {
            banner().warn(refused != null ? refused
                : "Изгледите на модулите не могат да се запазват на тази каса.");
            return null;
        }
        return store;
    }

    /**
     * Strips outer whitespace and then removes control characters. Example: "  A\tB " becomes
     * "AB". The 80-character limit is checked after cleaning, so a Name other than the dialog is
     * held to it too.
     */
    private String cleanName(String given) {
        if (given == null || given.isBlank()) {
            return null;
        }
        String clean = given.strip().replaceAll("\\p{Cntrl}", "");
        if (clean.length() > 80) {
            banner().warn("Името на изгледа е до 80 знака.");
            return null;
        }
        return clean.isEmpty() ? null : clean;
    }

    /**
     * null for a null id and for any string UUID.fromString rejects, such as "program".
     */
    private static UUID uuid(String id) {
        try {
            return id == null ? null : UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Accepts only a readable document that belongs to the given module. Anything else gives null.
     */
    private static ModuleLookDoc read(String document, String module) {
        try {
            ModuleLookDoc doc = document == null ? null : ModuleLookJson.read(document);
            return doc == null || !module.equals(doc.module()) ? null : doc;
        } catch (ModuleLookJson.LookFormatException e) {
            return null;
        }
    }

    private static String title(String module) {
        return LookSpace.title(module);
    }

    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    private static String message(Throwable failed) {
        return failed.getMessage() == null
            ? failed.getClass().getSimpleName() : failed.getMessage();
    }

    /**
     * Counted only when the editor is lent; otherwise 0, so no screen warning is added.
     */
    private int screenProblems(String module) {
        ModuleLookEditor editor = editors.get(module);
        return editor != null && editor.lent() ? editor.problemsAtSmallest() : 0;
    }

    /**
     * A clean work has its draft deleted; for the shop's work the look id passed is null. A dirty
     * work saves current, saved base, sha, base time, now, look id and name. If the disk write
     * fails, only a warning is shown and the edits stay in memory.
     */
    private void keepDraft(ModuleLookWork work) {
        // The program's look is never kept as a draft.
        if (work.program()) {
            return;
        }
        if (!work.dirty()) {
            drafts.delete(work.module, work.look);
            return;
        }
        try {
            drafts.save(work.current(), work.saved, work.baseSha, work.baseUpdatedAt,
                Instant.now(), work.look, work.name);
        } catch (IOException e) {
            banner().warn("Незапазените промени не могат да се пазят на диска: "
                + e.getMessage());
        }
    }

    // --- Drafts on opening ------------------------------------------------------------

    /** Drafts of modules this host can open. */
    List<ModuleLookDrafts.Draft> pendingDrafts() {
        // Drafts for modules this host does not list, or refuses, are left on disk untouched.
        List<ModuleLookDrafts.Draft> found = new ArrayList<>();
        for (ModuleLookDrafts.Draft draft : drafts.all()) {
            if (host.modules().contains(draft.module()) && host.refusal(draft.module()) == null) {
                found.add(draft);
            }
        }
        return found;
    }

    /** The changes are put back and show up as not saved. */
    void restore(List<ModuleLookDrafts.Draft> found) {
        // Bad drafts are deleted as they are met. A shop draft goes into the shop's work. A named
        // draft gets a work of its own if none exists, and its tab is switched to that look.
        for (ModuleLookDrafts.Draft draft : found) {
            ModuleLookDoc look = draft.look();
            // Unreadable drafts, drafts of another module and drafts of the program's look are dropped.
            if (look == null || !draft.module().equals(look.module())
                || "program".equals(draft.lookId())) {
                drafts.delete(draft.module(), draft.lookId());
                continue;
            }
            ModuleLookWork work;
            if (draft.lookId() == null) {
                work = shopWork(draft.module());
            } else {
                // A named look: its saved base comes from the draft.
                ModuleLookDoc base = draft.base();
                work = works.computeIfAbsent(key(draft.module(), draft.lookId()),
                    k -> new ModuleLookWork(draft.module(), draft.lookId(), draft.lookName(),
                        base == null ? ModuleLookDoc.empty(draft.module()) : base,
                        draft.baseSha256(), draft.baseUpdatedAt()));
                chosen.put(draft.module(), draft.lookId());
            }
            // A draft with a base overrides the saved state. Without one the work keeps its saved
            // look. Resetting history to saved and pushing the draft leaves exactly one undo step,
            // and the work shows as unsaved.
            ModuleLookDoc base = draft.base();
            if (base != null) {
                work.saved = base;
            }
            work.baseSha = draft.baseSha256();
            work.baseUpdatedAt = draft.baseUpdatedAt();
            work.history.reset(work.saved);
            work.history.push(look);
            updateTab(draft.module());
            ModuleLookEditor editor = editors.get(draft.module());
            if (editor != null) {
                editor.reload();
            }
        }
    }

    /** The drafts are thrown away. */
    void discard(List<ModuleLookDrafts.Draft> found) {
        // Deletes only what it is given. Works already in memory are not changed.
        for (ModuleLookDrafts.Draft draft : found) {
            drafts.delete(draft.module(), draft.lookId());
        }
    }

    // --- Save -------------------------------------------------------------------

    void saveAll() {
        // Order matters: simulation is checked before flushing typed text, and the store is
        // checked before anything is sent.
        if (simulating()) {
            banner().warn("Изключи „Симулация“, за да запазиш изгледа.");
            return;
        }
        NodeLookPanel.flushTyped(view.getScene());
        ModuleLookStore store = host.store();
        if (store == null) {
            banner().error("Изгледите на модулите не могат да се запазват на тази каса.");
            return;
        }
        // A copy - saving changes the works.
        for (ModuleLookWork work : List.copyOf(works.values())) {
            String saveKey = key(work.module, work.look);
            // Skips clean and read-only works, works whose save is still running (so repeated
            // clicks do not send twice), and refused modules. Each remaining valid work gets its
            // own background save.
            if (!work.dirty() || work.readOnly() || saving.contains(saveKey)
                || host.refusal(work.module) != null) {
                continue;
            }
            List<ModuleLookValidator.Finding> errors = ModuleLookValidator.errors(work.current());
            if (!errors.isEmpty()) {
                banner().error("Изгледът на " + LookSpace.title(work.module)
                    + " не може да се запази: " + errors.get(0).message());
                continue;
            }
            // merged is false, so a conflict can lead to one merge round.
            store(store, work, work.current(), false);
        }
    }

    /** Saves one look and says how it went. */
    private void store(ModuleLookStore store, ModuleLookWork work, ModuleLookDoc doc,
        boolean merged) {
        // Base, variant id and screen problems are captured before the thread starts. Problems are
        // counted only when this work is the one its tab shows.
        String title = LookSpace.title(work.module)
            + (work.named() ? " („" + work.name + "“)" : "");
        String base = work.baseSha;
        String saveKey = key(work.module, work.look);
        UUID variant = work.named() ? uuid(work.look) : null;
        int problems = Objects.equals(work.look, chosen.get(work.module))
            ? screenProblems(work.module) : 0;
        // Marked before the thread starts and unmarked in both callbacks.
        saving.add(saveKey);
        banner().progress("Изгледът на " + title + " се запазва…");
        background(() -> exempt(() -> variant != null ? store.save(variant, doc, base)
            : store.save(doc, base)),
            outcome -> {
                saving.remove(saveKey);
                // saved becomes the document that was sent, not the current one, so anything typed
                // during the save still shows as unsaved.
                if (outcome instanceof ModuleLookStore.Stored stored) {
                    work.saved = doc;
                    work.baseSha = stored.saved().sha256();
                    work.baseUpdatedAt = stored.saved().updatedAt();
                    keepDraft(work);
                    updateTab(work.module);
                    String said;
                    // A shop save notifies the host. A named look that the server reports as in
                    // use is folded into the shop's work, switching the tab only if it showed that
                    // look. Any other named look is just stored.
                    if (variant == null) {
                        host.saved(Set.of(work.module));
                        said = "Изгледът на " + title + " е запазен - вижда се на всички каси.";
                    } else if (stored.inUse()) {
                        // The saved named look is the one in use.
                        inUseNow(work.module, work.look, false);
                        said = "Изгледът на " + LookSpace.title(work.module)
                            + " („" + work.name
                            + "“ - в употреба) е запазен - вижда се на всички каси.";
                    } else {
                        said = "Изгледът на " + title
                            + " е запазен - касите го виждат след „Използвай в магазина“.";
                    }
                    if (problems > 0) {
                        banner().warn(said + " " + ScreenCheck.atSmallest(problems));
                    } else {
                        banner().ok(said);
                    }
                } else if (outcome instanceof ModuleLookStore.Conflict conflict) {
                    // An already-merged save, or a conflict without the other document, ends with
                    // an error instead of merging again.
                    if (merged || conflict.theirs() == null) {
                        // A merged save is not merged again.
                        banner().error("Изгледът на " + title
                            + " е променен и на друга каса - опитай „Запази“ пак.");
                        return;
                    }
                    merge(store, work, doc, conflict.theirs());
                } else if (outcome instanceof ModuleLookStore.Refused refused) {
                    banner().error(refused.message());
                }
            },
            failed -> {
                saving.remove(saveKey);
                banner().error("Изгледът на " + title + " не е запазен: " + message(failed));
            });
    }

    /** Three-way merge with what another station saved meanwhile. */
    private void merge(ModuleLookStore store, ModuleLookWork work, ModuleLookDoc mine,
        ModuleLookStore.Saved theirsSaved) {
        // Their document arrives as JSON. If it cannot be read, the work is left as it was.
        ModuleLookDoc theirs;
        try {
            theirs = ModuleLookJson.read(theirsSaved.document());
        } catch (ModuleLookJson.LookFormatException e) {
            banner().error("Изгледът на " + LookSpace.title(work.module)
                + " от другата каса не се чете: " + e.getMessage());
            return;
        }
        // Another look was put in use in the shop meanwhile - nothing to merge with.
        if (!work.named() && !Objects.equals(
            theirs.variant().map(ModuleLookDoc.Variant::id),
            work.saved.variant().map(ModuleLookDoc.Variant::id))) {
            putInUseMeanwhile(work, mine, theirs, theirsSaved);
            return;
        }
        // Base is the last saved look, mine is what was sent, theirs is the server's look. Each
        // conflicting field is asked about, and a yes answer keeps mine.
        ModuleLookMerge.Result result = ModuleLookMerge.merge(work.saved, mine, theirs);
        ModuleLookDoc chosenDoc = result.choose(conflict -> ask.ask(
            "Променено и на друга каса",
            "„" + conflict.caption() + "“ в " + LookSpace.title(work.module)
                + " е променено и на друга каса. Кое да остане?",
            "Моето", "Тяхното"));
        // After this the work is based on theirs, so the next save is checked against their sha.
        work.saved = theirs;
        work.baseSha = theirsSaved.sha256();
        work.baseUpdatedAt = theirsSaved.updatedAt();
        // The merged result is an undoable step on top of theirs.
        work.history.push(chosenDoc);
        updateTab(work.module);
        ModuleLookEditor editor = editors.get(work.module);
        // Reloaded only when the editor is showing this very work.
        if (editor != null && Objects.equals(work.look, chosen.get(work.module))) {
            editor.reload();
        }
        // When the merge comes out equal to theirs nothing is sent, and only the draft and host
        // are brought up to date.
        if (Objects.equals(chosenDoc, theirs)) {
            keepDraft(work);
            if (!work.named()) {
                host.saved(Set.of(work.module));
            }
            banner().ok("Изгледът на " + LookSpace.title(work.module)
                + " е както го запази другата каса.");
            return;
        }
        // The merged document is saved with merged set, so a further conflict stops with an error.
        store(store, work, chosenDoc, true);
    }

    /**
     * Another look was put in use meanwhile: theirs becomes the saved look
     * and mine an unsaved change on top of it.
     *
     * @param mine the changes made here; pushed after the reset so undo drops them
     */
    private void putInUseMeanwhile(ModuleLookWork work, ModuleLookDoc mine,
        ModuleLookDoc theirs, ModuleLookStore.Saved theirsSaved) {
        // Theirs becomes the saved base, and mine is pushed as the only undo step, so one undo
        // drops the local changes.
        work.saved = theirs;
        work.baseSha = theirsSaved.sha256();
        work.baseUpdatedAt = theirsSaved.updatedAt();
        work.history.reset(theirs);
        work.history.push(mine);
        keepDraft(work);
        updateTab(work.module);
        ModuleLookEditor editor = editors.get(work.module);
        // Reloaded only when the tab shows the shop's look, whose work this is.
        if (editor != null && chosen.get(work.module) == null) {
            editor.reload();
        }
        host.saved(Set.of(work.module));
        // Named by the new variant. An empty document counts as the program's look; anything else
        // is unnamed.
        String now = theirs.variant()
            .map(v -> "„" + v.name() + "“")
            .orElse(theirs.isEmpty() ? "„" + PROGRAM_TEXT + "“" : "друг изглед");
        banner().warn("Изгледът на " + LookSpace.title(work.module)
            + " в магазина е сменен на друга каса на " + now
            + " - промените ти не са слети с него и не са запазени. „Запази“ ги слага вместо него, "
            + "„Дублирай“ ги пази като изглед с име, ↶ ги маха.");
    }

    // --- Background work --------------------------------------------------------------

    /**
     * Runs the work exempt from the simulation guard and passes on its
     * result or its exception.
     */
    private static <T> T exempt(Callable<T> work) throws Exception {
        // Arrays carry the result and the failure out of the lambda.
        final Object[] result = new Object[1];
        // The guard's callable returns null. The real result and any exception travel out through
        // these one-element arrays, and the exception is rethrown unchanged.
        final Exception[] failed = new Exception[1];
        SimulationGuard.exempt(() -> {
            try {
                result[0] = work.call();
            } catch (Exception e) {
                failed[0] = e;
            }
            return null;
        });
        if (failed[0] != null) {
            throw failed[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /**
     * Each call starts a new daemon thread, so it does not keep the application running. Both the
     * result and any Throwable, errors included, are handed to the JavaFX thread with
     * Platform.runLater, where the callbacks may touch the maps and controls.
     */
    private static <T> void background(Callable<T> work,
        Consumer<T> done, Consumer<Throwable> failed) {
        Thread worker = new Thread(() -> {
            try {
                T result = work.call();
                Platform.runLater(() -> done.accept(result));
            } catch (Throwable thrown) {
                Platform.runLater(() -> failed.accept(thrown));
            }
        }, "module-looks-save");
        worker.setDaemon(true);
        worker.start();
    }

    // --- Dialogs --------------------------------------------------------------------

    /** Modal question: the cancel button is {@code CANCEL_CLOSE}. */
    private boolean askInDialog(String title, String question, String yes, String no) {
        // Closing the alert without pressing a button yields no result, which orElse turns into
        // cancel.
        ButtonType ok = new ButtonType(yes, ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(no, ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, question, ok, cancel);
        alert.setTitle(title);
        alert.setHeaderText(null);
        // An owner is set only when the page is in a scene, so the dialog can still open before it
        // is shown.
        if (view.getScene() != null) {
            alert.initOwner(view.getScene().getWindow());
        }
        return alert.showAndWait().orElse(cancel) == ok;
    }

    /** Asks for a name: {@code null} when there is no name to take. */
    private String askNameInDialog(String title, String question, String suggested) {
        // The suggested name is the starting text. Cancelling returns null through orElse.
        TextInputDialog dialog = new TextInputDialog(suggested);
        dialog.setTitle(title);
        dialog.setHeaderText(null);
        dialog.setContentText(question);
        // Names longer than 80 characters cannot be typed.
        dialog.getEditor().setTextFormatter(new TextFormatter<String>(change ->
            change.getControlNewText().length() <= 80 ? change : null));
        if (view.getScene() != null) {
            dialog.initOwner(view.getScene().getWindow());
        }
        return dialog.showAndWait().orElse(null);
    }

    /**
     * Stops listening to shop changes, disposes every editor, gives the host back, and ends any
     * simulation.
     */
    void dispose() {
        shopUnheard.run();
        for (ModuleLookEditor editor : editors.values()) {
            editor.dispose();
        }
        host.giveBack();
        ModuleSimulation.end(null, null);
    }
}
