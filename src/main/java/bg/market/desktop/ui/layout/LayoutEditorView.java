/*
 * Edits till layouts for every till in the shop, and also hosts the module-look and phone
 * sections. The editor keeps one working copy of the layout with an undo history. Every edit goes
 * through change or changeWhole, is pushed into the history, written as a local draft, and then
 * redrawn by shown on a later UI pulse. Saving goes through the store with the hash of the entry
 * the copy was opened from. The shop's list of layouts is read again on a background thread. The
 * choosing flag mutes the chooser and parts listeners while the code itself sets their values.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.PosAction;
import bg.market.desktop.ui.till.BuiltInLayouts;
import bg.market.desktop.ui.till.LayoutEdits;
import bg.market.desktop.ui.till.LayoutLock;
import bg.market.desktop.ui.till.LayoutParts;
import bg.market.desktop.ui.till.LayoutHistory;
import bg.market.desktop.ui.till.ResolutionProfile;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillLayoutRepository;
import bg.market.desktop.ui.till.TillLayoutSizes;
import bg.market.desktop.ui.till.TillLayoutValidator;
import bg.market.desktop.ui.till.TillLayoutWatch;
import bg.market.desktop.ui.till.TillLayouts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.FileChooser;

/**
 * „Изглед": the till's layouts, edited on a live till and saved for every till of the shop,
 * the looks of the other modules, and the owner's phone. A layout can be put on this till at once.
 */
public final class LayoutEditorView extends ModulePage {

    /** This till, as the editor puts layouts on it. */
    public interface ThisTill {
        /** Shows the layout on this till now; false when the till cannot open with it. */
        boolean apply(TillLayout layout);

        /** The layouts changed; {@code savedHere} when this till saved them. */
        void refresh(boolean savedHere);
    }

    private static final String TILL = "till";

    private final ApiClient api;
    private final AuthSession session;
    private final ThisTill thisTill;
    private final LayoutStore store;
    /** Whether the shop's layouts changed while they were read again; one reading at a time. */
    private final TillLayoutWatch watch;
    /**
     * Built by the constructor from the shared module-look drafts for the current operator;
     * released in dispose.
     */
    private final ModuleTabs moduleTabs;
    private final LayoutCanvas canvas;
    private final PropertyPanel panel;
    /**
     * Lists the parts of the layout at the edited size; picking a row makes it the picked part.
     */
    private final ListView<LayoutParts.Part> parts = new ListView<>();
    private final ComboBox<TillLayout> chooser = new ComboBox<>();
    private final ComboBox<ResolutionProfile> size = new ComboBox<>();
    private final LayoutSizeMenu sizeMenu = new LayoutSizeMenu(this::changeWhole);
    private final LookToggles toggles = new LookToggles(this::changeWhole);
    private final ToggleButton lock = new ToggleButton();
    private final ToggleButton simulate = new ToggleButton("Симулация");
    private final Button undo = new Button("↶");
    private final Button redo = new Button("↷");
    private final Button save = new Button("Запази");

    /**
     * The working copy across every screen size: edits replace it, drafts keep it and save sends
     * it. It is null only until the constructor's call to open.
     */
    private TillLayout whole;
    /**
     * Started again from the opened copy on each open, so undo never goes back past the moment a
     * layout was opened; a false from push means nothing is applied.
     */
    private LayoutHistory history;
    /** The layout as last saved; null for one never saved. */
    private TillLayout saved;
    /**
     * The hash and time of the stored entry this copy started from, or of the draft's base when a
     * draft was loaded; both are null for a new layout and both are passed on to drafts, and the
     * hash to store.save.
     */
    private String baseSha;
    private Instant baseUpdatedAt;
    /**
     * Id of the picked part; LayoutParts.LAYOUT stands for the layout itself and is set again on
     * every open and for a null pick.
     */
    private String part = LayoutParts.LAYOUT;
    /**
     * True while the code fills or selects in the chooser and parts list, so their listeners do
     * not take it as a user's choice.
     */
    private boolean choosing;

    /**
     * The order matters here: the store comes before the watch, which reads its repository, and
     * canvas and panel come before the till section that places them.
     */
    public LayoutEditorView(ApiClient api, AuthSession session, ThisTill thisTill, ModuleHost modules) {
        super("LAYOUT");
        this.api = api;
        this.session = session;
        this.thisTill = thisTill;
        this.store = LayoutStore.onThisTill(api);
        this.watch = new TillLayoutWatch(store.repository());
        canvas = new LayoutCanvas(api, session, this::change);
        // The panel gets its action list, part picking, window placement and sampling, and picture
        // upload through this host, which forwards to the canvas and the store.
        panel = new PropertyPanel(new PropertyPanel.Host() {
            @Override public List<PosAction> actions() {
                List<PosAction> all = new ArrayList<>();
                // One PosAction per known action name, with the id up to its first dot as the
                // second argument: "a.b" gives "a", and an id with no dot gives the whole id. The
                // action's run is empty, since the editor never runs it.
                for (Map.Entry<String, String> action : TillLayoutValidator.ACTION_NAMES.entrySet()) {
                    String id = action.getKey();
                    all.add(new PosAction(id, id.contains(".") ? id.substring(0, id.indexOf('.')) : id,
                            action.getValue(), () -> { }));
                }
                return all;
            }

            @Override public void pick(String part) { LayoutEditorView.this.pick(part); }

            @Override public double[] windowPartPlace(String id) { return canvas.windowPartPlace(id); }

            @Override public void window(String window) { canvas.sampleWindow(window); }

            @Override public java.util.UUID picture(byte[] bytes) throws Exception { return store.uploadPicture(bytes); }
        }, this::change);
        // tillSection is called here at once, so the chooser, canvas and list are wired before
        // open below shows a layout; the phone section is given as a supplier instead.
        addSection(TILL, "Каса", tillSection())
                .tooltip("Как изглежда касата на всички каси в магазина");
        moduleTabs = new ModuleTabs(this, modules, ModuleLookDrafts.shared().forOperator(operator()));
        moduleTabs.addSections();
        addSection("phone", "Телефон", () -> new PhoneLookSection(api))
                .tooltip("Как изглежда приложението на управителя");
        // Switching to any other tab ends simulation.
        tabs().getSelectionModel().selectedItemProperty().addListener((obs, was, now) -> simulate.setSelected(false));
        // Opens the layout this till has stored as its choice as an existing one, so its stored
        // entry and any draft of it are looked up.
        TillLayout now = TillLayouts.resolveStored().layout();
        open(now, false);
        // The shop's list then arrives in the background; until then the chooser holds what shown
        // put there.
        refreshLayouts();
    }

    /** Lets go of the till preview and the module tabs. */
    public void dispose() {
        // The watch, canvas and module tabs are released, and the panel is dropped from
        // WindowRowRows.
        watch.dispose();
        canvas.dispose();
        moduleTabs.dispose();
        WindowRowRows.forget(panel);
    }

    @Override
    public void moduleHidden() {
        // Turning the toggle off also ends simulation on the canvas through its listener, so
        // simulation does not go on while the page is hidden.
        simulate.setSelected(false);
        super.moduleHidden();
    }

    /**
     * Null when there is no session or when asking for the user id throws a RuntimeException.
     */
    private Object operator() {
        try {
            return session == null ? null : session.userId();
        } catch (RuntimeException nobody) {
            return null;
        }
    }

    // ---- the till section -------------------------------------------------------

    private Node tillSection() {
        chooser.setPromptText("Тема");
        chooser.setPrefWidth(240);
        chooser.setCellFactory(list -> new Named());
        chooser.setButtonCell(new Named());
        // Only a user's pick of a layout with another id opens it; the values set while choosing
        // is true, and a re-pick of the same layout, are ignored.
        chooser.setOnAction(e -> {
            TillLayout picked = chooser.getValue();
            if (!choosing && picked != null && (whole == null || !picked.id().equals(whole.id()))) choose(picked);
        });
        size.getItems().setAll(LayoutSizeMenu.profiles(LayoutCanvas.PROFILES));
        size.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(ResolutionProfile profile) { return profile == null ? "" : profile.label(); }

            // The combo box is not typed into, so text always maps back to the current value.
            @Override public ResolutionProfile fromString(String text) { return size.getValue(); }
        });
        size.setValue(LayoutCanvas.SHOP);
        // A new screen size makes the canvas use that profile, and shown redraws the layout as it
        // is stored for that size.
        size.setOnAction(e -> {
            if (size.getValue() == null) return;
            canvas.profile(size.getValue());
            shown();
        });
        // Keeps the canvas on the same profile as the size box's starting value.
        canvas.profile(LayoutCanvas.SHOP);
        canvas.onPick(this::pick);

        Button duplicate = button("Дублирай", "Копие на темата, с ново име - то може да се променя");
        duplicate.setOnAction(e -> duplicate());
        Button delete = button("Изтрий", "Темата изчезва от всички каси");
        delete.setOnAction(e -> delete());
        save.setTooltip(new Tooltip("Записва темата - вижда се на всички каси, които я ползват"));
        save.getStyleClass().add("accent");
        save.setOnAction(e -> save());
        Button here = button("Ползвай на тази каса", "Касата минава на тази тема веднага");
        here.setOnAction(e -> useHere());
        undo.setOnAction(e -> step(true));
        redo.setOnAction(e -> step(false));
        undo.setTooltip(new Tooltip("Отмени (Ctrl+Z)"));
        redo.setTooltip(new Tooltip("Повтори (Ctrl+Y)"));
        simulate.setTooltip(new Tooltip("Работи с касата като истинска - нищо не се записва"));
        // The canvas runs the till for real while this is on; changeWhole and step ignore edits
        // meanwhile.
        simulate.selectedProperty().addListener((obs, was, on) -> canvas.simulate(on));
        Button full = button("Цял екран", "Касата на целия екран, без редактора - Esc връща");
        // The full-screen preview gets the layout at the edited size, and no window when the view
        // is not yet in a scene.
        full.setOnAction(e -> FullScreenPreview.open(getScene() == null ? null : getScene().getWindow(),
                api, session, shownLayout(), canvas.showsPanel(), false, false));
        // The toggle's own state is not trusted: changeLock either records the lock as an edit or
        // redraws to undo the click.
        lock.setOnAction(e -> changeLock(lock.isSelected()));
        Button export = button("Износ", "Темата като файл, с картинките ѝ");
        export.setOnAction(e -> export());
        Button imported = button("Внос", "Тема от файл - идва като нова тема");
        imported.setOnAction(e -> importFile());

        FlowPane tools = new FlowPane(8, 4, chooser, duplicate, delete, save, here, undo, redo,
                new Label("Екран:"), size, sizeMenu, simulate, full, lock, toggles.shopDefault, toggles.sounds,
                export, imported);
        tools.setAlignment(Pos.CENTER_LEFT);
        tools.setPadding(new Insets(0, 0, 6, 0));

        parts.setPrefWidth(190);
        parts.setCellFactory(list -> new ListCell<>() {
            @Override protected void updateItem(LayoutParts.Part item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.label());
            }
        });
        // A user's row pick goes to pick, unless that row already stands for the picked part; this
        // stops picked() from looping back through this listener when it selects the row.
        parts.getSelectionModel().selectedItemProperty().addListener((obs, was, now) -> {
            if (!choosing && now != null && !now.id().equals(LayoutParts.listed(part, shownLayout()))) pick(now.id());
        });
        ScrollPane side = new ScrollPane(panel);
        side.setFitToWidth(true);
        side.setPrefWidth(340);
        side.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        // The canvas is in the centre, the tools on top, the property panel on the right and the
        // parts list on the left.
        BorderPane till = new BorderPane(canvas, tools, side, null, parts);
        // A filter runs before the focused control sees the key, so shortcut+Z undoes and
        // shortcut+Y redoes even inside text fields; consuming it stops the control's own
        // handling.
        till.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.isShortcutDown() && (e.getCode() == KeyCode.Z || e.getCode() == KeyCode.Y)) {
                step(e.getCode() == KeyCode.Z);
                e.consume();
            }
        });
        return till;
    }

    private static Button button(String text, String tip) {
        Button button = new Button(text);
        button.setTooltip(new Tooltip(tip));
        return button;
    }

    /** The size of screen being edited. */
    private String sizeKey() {
        // With no size picked, the shop's profile is used.
        ResolutionProfile profile = size.getValue() == null ? LayoutCanvas.SHOP : size.getValue();
        return TillLayoutSizes.screenKey(profile.width(), profile.height());
    }

    /** The layout as it shows at the edited size. */
    private TillLayout shownLayout() {
        return TillLayoutSizes.forSize(whole, sizeKey());
    }

    /** Opens a layout for editing, with the unsaved draft of it when there is one. */
    private void open(TillLayout layout, boolean isNew) {
        // A new layout has no stored entry and keeps saved null, so it counts as changed from the
        // start.
        TillLayoutRepository.Entry entry = isNew ? null : store.repository().entry(layout.id());
        baseSha = entry == null ? null : entry.sha256();
        baseUpdatedAt = entry == null ? null : entry.updatedAt();
        saved = isNew ? null : layout;
        whole = layout;
        // A draft with the same id replaces the copy and its base, except for built-in layouts; a
        // draft that throws while being read is deleted and the layout opens as stored.
        for (LayoutDraftStore.Draft draft : LayoutDraftStore.shared().all()) {
            if (!draft.id().equals(layout.id()) || layout.builtIn()) continue;
            try {
                whole = draft.layout();
                baseSha = draft.baseSha256();
                baseUpdatedAt = draft.baseUpdatedAt();
                banner().warn("Темата е с незапазени промени от " + draft.savedAt() + " - „Запази“ ги пази.");
            } catch (Exception unreadable) {
                LayoutDraftStore.shared().delete(draft.id());
            }
        }
        // History is started only after the draft is applied, so the draft is the first state and
        // cannot be undone.
        history = new LayoutHistory(whole);
        part = LayoutParts.LAYOUT;
        shown();
    }

    /** Shows the edited layout everywhere it is drawn. */
    private void shown() {
        TillLayout view = shownLayout();
        canvas.show(view);
        // choosing covers both the parts list and the chooser so neither listener reacts to these
        // updates.
        choosing = true;
        parts.getItems().setAll(LayoutParts.all(view));
        // Compared by equals: after an edit, the older version with the same id is taken out and
        // the edited copy is put first.
        if (!chooser.getItems().contains(whole)) {
            chooser.getItems().removeIf(l -> l.id().equals(whole.id()));
            chooser.getItems().add(0, whole);
        }
        chooser.setValue(whole);
        choosing = false;
        picked();
        // A built-in layout shows its size menu and lock read-only; the lock also depends on
        // whether it was ever saved and on the session's role.
        boolean builtIn = isBuiltIn();
        sizeMenu.show(whole, sizeKey(), !builtIn);
        toggles.show(whole, builtIn);
        LayoutLocks.show(lock, whole, builtIn, saved == null, role());
        undo.setDisable(!history.canUndo());
        redo.setDisable(!history.canRedo());
        // Save is enabled only for a layout that is not built-in and differs from its last saved
        // form.
        save.setDisable(builtIn || !dirty());
    }

    /** Frames the picked part, lists it and shows its settings. */
    private void picked() {
        TillLayout view = shownLayout();
        choosing = true;
        // The picked part may be listed under another row id; when no row matches, the selection
        // is cleared.
        String listed = LayoutParts.listed(part, view);
        parts.getItems().stream().filter(p -> p.id().equals(listed)).findFirst()
                .ifPresentOrElse(p -> parts.getSelectionModel().select(p), () -> parts.getSelectionModel().clearSelection());
        choosing = false;
        canvas.select(part);
        panel.show(view, part);
    }

    /**
     * Null when there is no session or when reading the role throws a RuntimeException.
     */
    private String role() {
        try {
            return session == null ? null : session.role();
        } catch (RuntimeException nobody) {
            return null;
        }
    }

    /**
     * Built-in either by its own flag or because BuiltInLayouts knows its id.
     */
    private boolean isBuiltIn() {
        return whole.builtIn() || BuiltInLayouts.isBuiltIn(whole.id());
    }

    /**
     * A layout never saved is always dirty; otherwise the copies are compared with equals.
     */
    private boolean dirty() {
        return saved == null || !saved.equals(whole);
    }

    private void pick(String part) {
        this.part = part == null ? LayoutParts.LAYOUT : part;
        // Picking a windows part makes the canvas show the window the panel currently has.
        if (LayoutParts.isWindows(this.part)) canvas.sampleWindow(panel.window);
        picked();
    }

    // ---- changes -----------------------------------------------------------------

    /** An edit of the layout as it shows at the edited size. */
    private void change(UnaryOperator<TillLayout> edit) {
        // Takes the layout as stored for the edited size, applies the edit to it, and writes the
        // result back into the whole layout under that size key; it goes through changeWhole, so
        // the same guards apply.
        changeWhole(l -> TillLayoutSizes.edited(l, sizeKey(), edit.apply(TillLayoutSizes.forSize(l, sizeKey()))));
    }

    /** An edit of the whole layout, every size. */
    private void changeWhole(UnaryOperator<TillLayout> edit) {
        // Guards in order: simulation drops the edit quietly, a built-in layout warns, and a
        // locked one asks first.
        if (canvas.simulating()) return;
        if (isBuiltIn()) {
            banner().warn("Началният изглед е вграден в програмата и не се променя - натисни „Дублирай“.");
            return;
        }
        if (LayoutLock.locked(whole)) {
            // UNLOCK records an unlocked copy as one undoable step, COPY opens a duplicate, and
            // NONE leaves all as it was; the asked-for edit itself is not applied in any of these
            // cases.
            switch (LayoutLocks.ask(whole.name())) {
                case UNLOCK -> push(LayoutLock.with(whole, false));
                case COPY -> duplicate();
                case NONE -> { }
            }
            return;
        }
        try {
            // An edit that throws leaves the layout and its history unchanged and shows the
            // exception's message.
            push(edit.apply(whole));
        } catch (RuntimeException refused) {
            banner().error("Промяната не е приета: " + refused.getMessage());
        }
    }

    private void push(TillLayout next) {
        // Null or a step the history refuses changes nothing.
        if (next == null || !history.push(next)) return;
        whole = next;
        afterChange();
    }

    private void afterChange() {
        try {
            // The draft is written after every change, including undo and redo. A write failure
            // only warns, and the change stays in memory.
            LayoutDraftStore.shared().save(whole, baseSha, baseUpdatedAt, saved == null, Instant.now());
        } catch (IOException notKept) {
            banner().warn("Черновата не е записана: " + notKept.getMessage());
        }
        // Rows are built again after the control whose action made the change has finished.
        Platform.runLater(this::shown);
    }

    private void step(boolean back) {
        if (canvas.simulating()) return;
        // Null means there is nothing more to undo or redo.
        TillLayout to = back ? history.undo() : history.redo();
        if (to == null) return;
        whole = to;
        afterChange();
    }

    private void changeLock(boolean locked) {
        // Built-in, never-saved or not-allowed cases redraw, which resets the toggle from the
        // layout.
        if (isBuiltIn() || saved == null || !LayoutLock.allowed(role())) {
            shown();
            return;
        }
        // The new state is taken from history.current() after the push.
        if (history.push(LayoutLock.with(whole, locked))) {
            whole = history.current();
            afterChange();
        }
    }

    // ---- the layouts ----------------------------------------------------------------

    /** Reads the shop's layouts again and lists them with the built-in ones. */
    private void refreshLayouts() {
        // False from begin means a reading is already running, so this call does nothing.
        if (!watch.begin()) return;
        Task<Void> read = new Task<>() {
            @Override protected Void call() throws Exception {
                store.refresh();
                return null;
            }
        };
        // Task handlers run on the JavaFX thread, so the list can be touched here; end reports
        // whether the layouts changed during the reading.
        read.setOnSucceeded(e -> {
            boolean changed = watch.end();
            listLayouts();
            // Layouts saved on other tills reach this one here: the till takes its choice again.
            if (changed) thisTill.refresh(false);
        });
        // On failure the list is still rebuilt from what the repository holds.
        read.setOnFailed(e -> {
            watch.end();
            listLayouts();
        });
        // A daemon thread, so a reading in progress never keeps the program from exiting.
        Thread thread = new Thread(read, "layouts");
        thread.setDaemon(true);
        thread.start();
    }

    private void listLayouts() {
        // Built-in layouts first, then each repository option that has a layout; the working copy
        // then replaces any entry with its id and goes first.
        List<TillLayout> all = new ArrayList<>(BuiltInLayouts.all());
        for (TillLayouts.Option option : TillLayouts.options(store.repository())) {
            if (option.layout() != null) all.add(option.layout());
        }
        all.removeIf(l -> l.id().equals(whole.id()));
        all.add(0, whole);
        choosing = true;
        chooser.getItems().setAll(all);
        chooser.setValue(whole);
        choosing = false;
    }

    /**
     * The question is asked only for unsaved changes on a layout that is not built-in; on cancel,
     * shown puts the chooser back on the current layout, and the draft stays either way.
     */
    private void choose(TillLayout next) {
        if (dirty() && !isBuiltIn() && !ask("Незапазени промени", "Промените по „" + whole.name()
                + "“ не са запазени. Да се отвори друга тема? (Черновата им остава.)", "Отвори")) {
            shown();
            return;
        }
        open(next, false);
    }

    private void duplicate() {
        // The names already in the chooser go to LayoutEdits.copy with the layout.
        List<String> names = chooser.getItems().stream().map(TillLayout::name).toList();
        // The copy opens as new, with saved null, and afterChange then writes its first draft.
        open(LayoutEdits.copy(whole, names), true);
        afterChange();
        banner().ok("Копието е готово - „Запази“ го пази за всички каси.");
    }

    private void delete() {
        // Deleting is refused for a built-in layout and for one never saved.
        if (isBuiltIn() || saved == null) {
            banner().warn(isBuiltIn() ? "Вградената тема не се трие." : "Темата още не е запазена.");
            return;
        }
        if (!ask("Изтриване", "„" + whole.name() + "“ изчезва от всички каси.", "Изтрий")) return;
        try {
            // After the store deletes it, its draft goes too, this till takes its choice again,
            // and the editor reopens this till's stored choice.
            store.delete(whole.id());
            LayoutDraftStore.shared().delete(whole.id());
            thisTill.refresh(true);
            open(TillLayouts.resolveStored().layout(), false);
            listLayouts();
            banner().ok("Темата е изтрита.");
        } catch (Exception refused) {
            banner().error("Темата не е изтрита: " + refused.getMessage());
        }
    }

    /** Saves the layout for every till; true when it is saved. */
    private boolean save() {
        // store.save gets the base hash. Stored makes the copy the saved one, takes the new base
        // and drops the draft. Conflict and Refused keep the copy, its base and its draft as they
        // were.
        switch (store.save(whole, baseSha)) {
            case LayoutStore.Stored stored -> {
                saved = whole;
                baseSha = stored.saved().sha256();
                baseUpdatedAt = stored.saved().updatedAt();
                LayoutDraftStore.shared().delete(whole.id());
                thisTill.refresh(true);
                listLayouts();
                shown();
                banner().ok("„" + whole.name() + "“ е запазена - вижда се на всички каси, които я ползват.");
                return true;
            }
            case LayoutStore.Conflict conflict -> banner().error("Темата е променена от друга каса междувременно: "
                    + conflict.message() + " Отвори я наново или направи копие.");
            case LayoutStore.Refused refused -> banner().error(refused.message());
        }
        return false;
    }

    /** Puts the layout on this till, saving it first when it has changes. */
    private void useHere() {
        // A changed layout that is not built-in is saved first, and a failed save stops here; a
        // built-in one is applied as it stands.
        if (!isBuiltIn() && dirty() && !save()) return;
        // The saved form if there is one, otherwise the working copy, which here is a built-in
        // layout.
        TillLayout layout = saved != null ? saved : whole;
        if (!thisTill.apply(layout)) {
            banner().error("Касата не може да се отвори с тази тема.");
            return;
        }
        // This till's choice is remembered only after the till accepted the layout.
        TillLayouts.remember(layout);
        banner().ok("Касата вече е с „" + layout.name() + "“.");
    }

    private void export() {
        FileChooser files = new FileChooser();
        // The file name is the layout's name plus the layout file extension.
        files.setInitialFileName(whole.name() + ".abvlayout");
        File file = files.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) return;
        try {
            // store::picture supplies the pictures the export writes into the file with the
            // layout.
            Files.write(file.toPath(), LayoutFiles.export(whole, store::picture, Instant.now()));
            banner().ok("Темата е записана във файл.");
        } catch (IOException | RuntimeException failed) {
            banner().error("Файлът не е записан: " + failed.getMessage());
        }
    }

    private void importFile() {
        FileChooser files = new FileChooser();
        files.getExtensionFilters().add(new FileChooser.ExtensionFilter("Тема на касата", "*.abvlayout"));
        File file = files.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) return;
        try {
            // The pictures are kept before the layout is opened, so the layout's references to
            // them can be resolved.
            LayoutFiles.Imported imported = LayoutFiles.read(Files.readAllBytes(file.toPath()));
            for (Map.Entry<java.util.UUID, byte[]> asset : imported.assets().entrySet()) {
                store.keepImported(asset.getKey(), asset.getValue());
            }
            List<String> names = chooser.getItems().stream().map(TillLayout::name).toList();
            // Like a duplicate, the imported layout opens as a new copy with the chooser's names
            // passed along, and it is only a draft until saved.
            open(LayoutEdits.copy(imported.layout(), names), true);
            afterChange();
            banner().ok("Темата е внесена" + (imported.notes().isEmpty() ? "" : ": " + String.join(" ", imported.notes()))
                    + " - „Запази“ я пази.");
        } catch (IOException | LayoutFiles.LayoutFileException failed) {
            banner().error("Файлът не се чете: " + failed.getMessage());
        }
    }

    private boolean ask(String title, String question, String yes) {
        // The confirm button has the OK button's data; closing the dialog without a button counts
        // as cancel.
        ButtonType ok = new ButtonType(yes, ButtonType.OK.getButtonData());
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, question, ok, ButtonType.CANCEL);
        alert.setTitle(title);
        alert.setHeaderText(null);
        if (getScene() != null) alert.initOwner(getScene().getWindow());
        return alert.showAndWait().orElse(ButtonType.CANCEL) == ok;
    }

    /** A layout shown by its name; a built-in one says so. */
    private static final class Named extends ListCell<TillLayout> {
        /**
         * Built-in is detected the same way as isBuiltIn: by the layout's flag or by its id.
         */
        @Override protected void updateItem(TillLayout item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null
                    : item.name() + (item.builtIn() || BuiltInLayouts.isBuiltIn(item.id()) ? " (вградена)" : ""));
        }
    }
}
