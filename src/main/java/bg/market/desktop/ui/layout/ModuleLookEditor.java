/*
 * Edits a module's look draft on a live module page borrowed from the host, drawn on a
 * ModuleCanvas with a floating NodeLookPanel and optional texts and changes lists beside it. lend
 * borrows the page and binding, and giveBack returns them and drops every piece of session state,
 * so the editor only works between those two calls. Each gesture, panel action or menu command
 * becomes a UnaryOperator on the draft that goes through change. change validates the edit, pushes
 * it on the work's history and starts a 120 ms delayed applyNow, so quick edits are applied once.
 * applyNow pushes the shown draft into the binding, sets the split dividers, rebuilds the key
 * index and sharing counts, ghosts hidden nodes and refreshes the lists. Simulation, read-only
 * work and an old server each block edits, and the screen check applies the empty look and then
 * the draft so it reports only the problems the draft adds.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.LocalPreferences;
import bg.market.desktop.SimulationGuard;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.ModuleSection;
import bg.market.desktop.ui.ModuleSimulation;
import bg.market.desktop.ui.SplitMemory;
import bg.market.desktop.ui.StatusBanner;
import bg.market.desktop.ui.looks.LookApplier;
import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.LookKeys;
import bg.market.desktop.ui.looks.LookMoved;
import bg.market.desktop.ui.looks.LookSpace;
import bg.market.desktop.ui.looks.ModuleLookBinding;
import bg.market.desktop.ui.looks.ModuleLookDoc;
import bg.market.desktop.ui.looks.ModuleLookStore;
import bg.market.desktop.ui.looks.ModuleLookValidator;
import bg.market.desktop.ui.till.ResolutionProfile;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * The module look section: the lent module page drawn on a canvas with overlays, where its look draft is
 * edited, previewed, simulated and checked against the supported screens.
 */
final class ModuleLookEditor extends StackPane implements ModuleSection {

    /**
     * Callbacks into the window that holds this section: the host that lends module pages, the
     * per-module work with its history and saved look, the status banner, confirmations, and the
     * look menu's entries and actions. The default methods let an owner without named looks leave
     * those parts out.
     */
    interface Owner {
        ModuleHost host();
        ModuleLookWork work(String module);
        void changed(ModuleLookWork work);
        StatusBanner banner();
        boolean confirm(String title, String header, String ok);
        default void simulating(String module, boolean active) {}
        default List<ModuleTabs.Choice> looks(String module) { return List.of(); }
        default String lookName(String module) { return "Магазина"; }
        /** Non-null when changing the look is refused. */
        default String looksRefused(String module) { return null; }
        /**
         * The default runs the callback at once, so looksChanged still refreshes the menu label
         * when the owner loads nothing.
         */
        default void loadLooks(String module, Runnable onChanged) { onChanged.run(); }
        default void chooseLook(String module, String look) {}
        default void lookAction(String module, String action) {}
        default Node saveButton() { return null; }
    }

    static final String SIMULATE_TEXT = "Симулация";
    /**
     * Set on the simulate button only while simulation is on; simulate clears it with an empty
     * style when simulation stops.
     */
    private static final String SIMULATE_ON_STYLE =
            "-fx-background-color: #E8590C; -fx-text-fill: white; -fx-font-weight: bold;";

    static final String DISCARD_TEXT = "Отмени незапазеното";
    static final String RESET_ALL_TEXT = "Всичко както беше в програмата";

    static final String SHOW_HIDDEN_TEXT = "Покажи скритите";
    static final String TEXTS_TEXT = "Надписи и подсказки";
    static final String CHANGES_TEXT = "Промени";

    /**
     * Chosen by readOnlyText when the work is read-only but is not the program look;
     * PROGRAM_READ_ONLY covers the program look.
     */
    static final String READ_ONLY =
            "Изгледът е запазен от по-нова версия на програмата - обновете програмата, за да го редактирате.";
    static final String OLD_SERVER =
            "Сървърът е от по-стара версия и не пази промени по таблици, списъци, графики и части без име, " +
            "подредба, нови редове и скрити раздели - обновете сървъра.";

    static final String HINTS_TEXT = "Покажи подсказките (?)";
    static final String RESETS_TEXT = "Върни";
    static final String LOOK_LABEL = "Изглед на модула:";
    static final String CHECK_TEXT = "Провери екраните";
    static final String PROGRAM_READ_ONLY =
            "„Програмата“ е модулът, както е в програмата - не се променя. „+ Нов от началния“ или „Дублирай“ прави от него изглед с име.";

    /** Above this height the caption line is shown. */
    private static final double TALL = 700.0;
    /**
     * Key under which the hints toggle is kept in local preferences; hintsWanted reads it and the
     * toggle's listener writes it only when the stored value differs.
     */
    static final String HINTS_PREFERENCE = "layout.modules.hints";

    /**
     * Fixed width of the floating panel; placePanel and both clearOf methods use it to test
     * whether the panel fits on a side or beside a handle, and both sides are tried only when the
     * area is wider than twice this width.
     */
    static final double PANEL_WIDTH = 330.0;
    /** Opacity of hidden nodes while "show hidden" is on. */
    private static final double GHOST_OPACITY = 0.35;

    private final String module;
    private final Owner owner;
    private final ModuleCanvas canvas = new ModuleCanvas();
    /**
     * Edits for nodes that stand freely instead of in a row; it receives this editor, and the
     * canvas events and panel host route their free moves and nudges to it.
     */
    private final ModuleFreeEdits free = new ModuleFreeEdits(this);
    /**
     * Property panel for the picked target or targets; it reads and writes the draft only through
     * the Host adapter built in the constructor.
     */
    private final NodeLookPanel panel;
    /**
     * Scroll holder of the panel, overlaid on the top corner of the area; its visibility doubles
     * as the panel being shown.
     */
    private final ScrollPane panelHolder;
    private final LookTextsPane texts;
    private final LookChangesPane changes;
    private final StackPane area = new StackPane();
    /** Texts and changes lists beside the canvas. */
    private final HBox beside = new HBox();
    /** Whether the panel was folded automatically to keep it off the picked thing. */
    private boolean autoFolded;
    private final Label card = new Label();
    private final Label caption = new Label();

    // The toolbar's controls.
    private final Button undo = new Button("↶");
    private final Button redo = new Button("↷");
    private final Button fitButton = new Button("Побери");
    private final Button actual = new Button("100%");
    private final Button bigger = new Button("+");
    private final Button smaller = new Button("−");
    private final ComboBox<ModuleCanvas.Screen> screen = new ComboBox<>();
    /**
     * Screen-dependent layer over the draft: reads go through shown or worked, and writes through
     * edit, so sizes kept per screen follow the chosen screen. Its own edits are routed back
     * through change, so they share the history and the same checks.
     */
    private final ModuleSizeEdits sizes = new ModuleSizeEdits(edit -> change(edit), () -> {});

    private final MenuButton looksMenu = new MenuButton("Магазина");
    private final Button checkButton = new Button("Провери екраните");
    /**
     * Nodes drawn in red by the last screen check. Every accepted change, screen switch or look
     * choice clears them, since they describe an earlier layout.
     */
    private List<Node> flagged = List.of();
    /**
     * Look label and menu, handed to the owner as a section action rather than placed in the
     * toolbar.
     */
    private final HBox lookBox = new HBox(6);

    private final ToggleButton showHidden = new ToggleButton(SHOW_HIDDEN_TEXT);
    private final ToggleButton gridButton;
    private final ToggleButton hintsButton = new ToggleButton(HINTS_TEXT);
    private final ToggleButton textsButton = new ToggleButton(TEXTS_TEXT);
    private final ToggleButton changesButton = new ToggleButton(CHANGES_TEXT);
    private final ToggleButton simulateButton = new ToggleButton(SIMULATE_TEXT);
    /** True while the section is being given back, so stopping simulation does not refresh the page. */
    private boolean leaving;
    private final Button discard = new Button(DISCARD_TEXT);
    private final Button resetAll = new Button(RESET_ALL_TEXT);
    private final MenuButton resets = new MenuButton(RESETS_TEXT);
    /**
     * Delay of the apply after an edit: afterChange restarts it on each edit, so a burst of edits
     * is applied once, 120 ms after the last; settle and applyNow cut it short.
     */
    private final PauseTransition apply = new PauseTransition(Duration.millis(120));

    /** Ghosted nodes with their original opacity. */
    private final Map<Node, Double> ghosts = new IdentityHashMap<>();
    /** Split keys whose divider currently shows the draft's position. */
    private final Set<String> draftSplits = new HashSet<>();

    // Session state, dropped on give-back.
    private ModulePage page;
    private ModuleLookBinding binding;
    private List<Object> hints = List.of();
    /**
     * Maps every key of every walkable target to the first target found with it; the changes list
     * finds targets through it by key.all(), and sectionCameUp re-picks through it.
     */
    private Map<LookKey, Object> index = Map.of();
    /** How many targets share each non-place key. */
    private Map<LookKey, Integer> shared = Map.of();
    /**
     * Shared keys for which the user chose that edits go to all targets; ownKey checks these after
     * aloneChosen.
     */
    private final Set<LookKey> allChosen = new HashSet<>();
    /**
     * Place keys of targets the user chose to edit alone; ownKey returns such a place key before
     * looking at allChosen or the draft.
     */
    private final Set<LookKey> aloneChosen = new HashSet<>();
    /**
     * Last value of binding.heard() passed to binding.capture; reset to -1 on each lend.
     */
    private int captured = -1;
    /**
     * Key whose look waits to be moved onto the next clicked target; while set, picked sends
     * clicks to reattach and an empty click cancels.
     */
    private LookKey reattaching;
    /**
     * Token, distinct from this editor, under which SimulationGuard is switched on while the
     * editor itself drives the page (passing on, revealing, after a simulation ends) and switched
     * off when simulation starts or on dispose.
     */
    private final Object pickGuard = new Object();
    /**
     * Text of this editor's last banner warning, kept so forgetWarning clears the banner only
     * while it still shows that text.
     */
    private String warned;

    /**
     * Wires the panel and the changes list to this editor through adapter objects, stacks the
     * texts list, changes list and canvas in one row, and leaves the toolbar to build. The grid
     * toggle edits the draft's form grid through change like any other edit.
     */
    ModuleLookEditor(String module, Owner owner) {
        this.module = module;
        this.owner = owner;
        this.gridButton = ModuleGridToggle.build(module, grid ->
                change(doc -> doc.withFormGrid(grid)));
        getStyleClass().add("module-look-editor");
        panel = new NodeLookPanel(new NodeLookPanel.Host() {
            // The panel reads the draft through sizes.shown, so it sees the values for the chosen
            // screen, not the stored draft.
            public ModuleLookDoc doc() { return sizes.shown(work().current()); }
            public void change(UnaryOperator<ModuleLookDoc> edit) { ModuleLookEditor.this.change(edit); }
            // The target is read before the edit, then pickAgain applies at once instead of
            // waiting for the delayed apply and picks that target again, so the panel shows the
            // result immediately; nothing happens when change refuses the edit.
            public void changeNow(UnaryOperator<ModuleLookDoc> edit) {
                Object target = panel.target();
                if (ModuleLookEditor.this.change(edit)) ModuleLookEditor.this.pickAgain(target);
            }
            public void pick(Object target) { ModuleLookEditor.this.pick(target); }
            public boolean confirm(String question) {
                return owner.confirm("Изтриване", question, "Изтрий"); }
            public boolean confirm(String title, String question, String ok) {
                return owner.confirm(title, question, ok); }
            public String breadcrumb(Object target) { return ModuleLookEditor.this.breadcrumb(target); }
            public List<String> problems(Object target) { return ModuleLookEditor.this.problems(target); }
            public boolean readOnly() { return work().readOnly(); }
            public void stepPlace(Node node, int delta) { ModuleLookEditor.this.stepPlace(node, delta); }
            public LookKey key(Object target) { return ModuleLookEditor.this.ownKey(target); }
            public ModuleLookDoc.NodeLook look(Object target) {
                return ModuleLookEditor.this.look(target); }
            public Map<Object, ModuleLookDoc.NodeLook> looks(List<Object> targets) {
                return ModuleLookEditor.this.lookOfAll(targets); }
            public String freeRefusal(Node node) { return ModuleLookEditor.this.free.refusal(node); }
            public void free(Node node, boolean on) { ModuleLookEditor.this.free.free(node, on); }
            public void freeAt(Node node, double dx, double dy) { ModuleLookEditor.this.free.at(node, dx, dy); }
            // True only while a page is lent and the panel is visible, so the panel can tell
            // whether it is on screen.
            public boolean showing() { return page != null && panelHolder.isVisible(); }
            // Keyless targets and place keys count as one, so the panel offers no choice between
            // shared and own edits for them.
            public int sharing(Object target) {
                LookKey key = LookKeys.keyFor(target);
                return key == null || key.byPlace() ? 1 : ModuleLookEditor.this.sharing(key); }
            public void shareAll(Object target, boolean all) {
                ModuleLookEditor.this.shareAll(target, all); }
            public String locked(Object target) { return ModuleLookEditor.this.locked(target); }
            public void size(Object target, Double w, Double h) {
                ModuleLookEditor.this.size(target, w, h); }
            public NodeLookPanel.Small at1024(Region target, boolean across) {
                return ModuleLookEditor.this.at1024(target, across); }
            // Panel-driven divider changes are always committed, unlike canvas drags, which call
            // divider with committed false until released.
            public void divider(SplitPane split, double fraction) {
                ModuleLookEditor.this.divider(split, fraction, true); }
            public double[] splitRange(SplitPane split) { return SplitMemory.range(split); }
            public void many(String action, List<Object> nodes) { ModuleLookEditor.this.many(action, nodes); }
        });
        // The holder's preferred height follows the panel's content.
        panelHolder = new ScrollPane(panel) {
            // Before the holder has a width, PANEL_WIDTH stands in; the panel's height for the
            // inner width is rounded up and the insets are added, so the holder asks for the full
            // height of its content.
            @Override protected double computePrefHeight(double width) {
                Insets in = getInsets();
                double inner = (width > 0 ? width : PANEL_WIDTH) - in.getLeft() - in.getRight();
                return Math.ceil(panel.prefHeight(inner)) + in.getTop() + in.getBottom();
            }
        };
        panelHolder.setFitToWidth(true);
        panelHolder.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        panelHolder.setPrefWidth(PANEL_WIDTH);
        panelHolder.setMaxWidth(PANEL_WIDTH);
        StackPane.setAlignment(panelHolder, Pos.TOP_RIGHT);
        // Closing the panel drops the pick on the canvas too, through pick(null).
        panel.onClose(() -> pick(null));
        // Only unfolding clears the flag: placePanel unfolds the panel just when it was folded
        // automatically, so a fold the user makes by hand stays.
        panel.foldedProperty().addListener((observed, old, folded) -> {
            if (!folded) autoFolded = false;
        });
        // The texts list edits through change, jumps to targets through reveal, labels them
        // through context, and its close action unselects its toggle, whose listener then hides
        // it.
        texts = new LookTextsPane(this::change, this::reveal, this::context,
                () -> textsButton.setSelected(false));
        texts.keys(this::ownKey, this::looks);
        changes = new LookChangesPane(new LookChangesPane.Host() {
            // Looks up by key.all(), the form under which rebuildIndex stores every key, so a
            // place key and its shared form find the same target.
            public Object find(LookKey key) { return index.get(key.all()); }
            public boolean walkable(String part) { return binding != null && binding.walkable().contains(part); }
            public boolean anchorShown(String part, String anchor) {
                // Scans every indexed key for one in the given section with the given anchor; the
                // cost grows with the number of keys.
                return index.keySet().stream().anyMatch(k -> k.s().equals(part) && k.a().equals(anchor)); }
            public String sectionTitle(String part) { return ModuleLookEditor.this.sectionTitle(part); }
            public void reveal(Object target) { ModuleLookEditor.this.reveal(target); }
            // Arms reattaching and asks the user to click the new target; the next non-empty click
            // goes to reattach, and closing the changes list or an empty click cancels.
            public void reattach(LookKey key) {
                reattaching = key;
                warn("Щракни в модула нещото, което сега е " + LookNames.caption(key)
                        + " - промяната минава на него. Esc - отказ."); }
            public void change(java.util.function.UnaryOperator<bg.market.desktop.ui.looks.ModuleLookDoc> edit) {
                ModuleLookEditor.this.change(edit); }
            public boolean readOnly() { return work().readOnly(); }
            public bg.market.desktop.ui.looks.LookKey key(Object target) {
                return ModuleLookEditor.this.ownKey(target); }
        }, () -> changesButton.setSelected(false));

        // Fixed at 360 pixels; managed is bound to visible, so a closed list takes no room and the
        // canvas grows into the row.
        for (VBox side : List.of(texts, changes)) {
            side.setPrefWidth(360); side.setMinWidth(360); side.setMaxWidth(360);
            side.managedProperty().bind(side.visibleProperty());
        }
        beside.getChildren().setAll(texts, changes, canvas);
        HBox.setHgrow(canvas, Priority.ALWAYS);
        beside.setFillHeight(true);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the stack pane keeps the holder at its
        // preferred height instead of stretching it over the whole area.
        panelHolder.setMaxHeight(Double.NEGATIVE_INFINITY);
        panelHolder.getStyleClass().add("shortcuts-skip");
        changes.getStyleClass().add("shortcuts-skip");
        build();
    }

    /**
     * Builds the toolbar and the canvas event bridge, then lays out tools, caption and framed
     * area; called once from the constructor, so every listener it adds lives as long as the
     * editor.
     */
    private void build() {
        undo.setTooltip(new Tooltip("Отмени (Ctrl+Z)"));
        redo.setTooltip(new Tooltip("Повтори (Ctrl+Y)"));
        undo.setOnAction(event -> step(true));
        redo.setOnAction(event -> step(false));
        for (Button button : List.of(undo, redo)) {
            button.setFocusTraversable(false);
            button.setMinWidth(34);
            button.setStyle("-fx-font-size: 15px; -fx-padding: 0 8 0 8;");
        }
        fitButton.setTooltip(new Tooltip("Целият модул в рамката"));
        fitButton.setOnAction(event -> canvas.fit());
        actual.setTooltip(new Tooltip("Модулът в истинския му размер - влачи празно място, за да го местиш"));
        actual.setOnAction(event -> canvas.zoom(1));
        // Zooms in steps of 10%: from 1.0 to 1.1, then 1.21; the smaller button divides by the
        // same factor, so the two undo each other.
        bigger.setOnAction(event -> canvas.zoom(canvas.factor() * 1.1));
        smaller.setOnAction(event -> canvas.zoom(canvas.factor() / 1.1));
        for (Button button : List.of(bigger, smaller)) {
            button.setFocusTraversable(false);
            button.setMinWidth(30);
        }

        // This computer's screen first, then the supported screens.
        Dimension2D here = owner.host().screen();
        ModuleCanvas.Screen thisComputer = new ModuleCanvas.Screen(
                "този (" + Math.round(here.getWidth()) + "×" + Math.round(here.getHeight()) + ")",
                here.getWidth(), here.getHeight());
        screen.getItems().add(thisComputer);
        for (ResolutionProfile profile : ScreenCheck.SCREENS) {
            screen.getItems().add(new ModuleCanvas.Screen(
                    profile.label(), profile.width(), profile.height()));
        }
        screen.setValue(thisComputer);
        screen.setTooltip(new Tooltip("Екранът, на който се показва модулът"));
        // The value is a Screen despite the parameter name. A new screen clears the red flags,
        // tells the canvas and the size layer, refits, and applies the draft at once, because the
        // shown sizes may differ per screen.
        screen.valueProperty().addListener((observed, old, width) -> {
            if (width == null) return;
            flagged = List.of();
            canvas.screen(width.width(), width.height());
            sizes.screen(width.width(), width.height());
            canvas.fit();
            applyNow();
        });
        // setValue above ran before the listener was added, so the first screen is passed to the
        // canvas and size layer here by hand.
        canvas.screen(thisComputer.width(), thisComputer.height());
        sizes.screen(thisComputer.width(), thisComputer.height());

        showHidden.setTooltip(new Tooltip(
                "Скритите неща се виждат бледи и с пунктир - щракни някое, за да го покажеш отново"));
        // Ghosting depends on this toggle, so it reapplies the draft at once.
        showHidden.selectedProperty().addListener((observed, old, on) -> applyNow());
        hintsButton.setTooltip(new Tooltip(
                "Синьо „?“ на всяко нещо с подсказка - щракни го, за да я видиш"));
        hintsButton.setSelected(hintsWanted());
        // Lend sets the toggle from the stored preference, which then equals it, so only a click
        // by the user writes the preference. The hint list is rebuilt on each toggle and the
        // canvas is laid out again to draw or drop the marks.
        hintsButton.selectedProperty().addListener((observed, old, on) -> {
            // Only a change against the stored preference is written.
            if (on != hintsWanted()) {
                preferenceWrite.accept(HINTS_PREFERENCE, String.valueOf(on));
            }
            hints = on ? hinted() : List.of();
            canvas.requestLayout();
        });
        textsButton.setTooltip(new Tooltip(
                "Всички надписи, подсказки и текстове на раздела - за промяна или изтриване"));
        changesButton.setTooltip(new Tooltip("Всичко променено в модула"));
        // Only one of the two side lists is open at a time.
        textsButton.selectedProperty().addListener((observed, old, on) -> {
            if (on) changesButton.setSelected(false);
            sides();
        });
        changesButton.selectedProperty().addListener((observed, old, on) -> {
            if (on) textsButton.setSelected(false);
            else cancelReattach();
            sides();
        });
        discard.setTooltip(new Tooltip(
                "Модулът както е запазен - промените след последното „Запази“ се махат (↶ ги връща)"));
        // The cast gives the lambda the ModuleSizeEdits.Whole type, which sizes.edit can tell
        // apart from ordinary edits. The edit returns the saved look, so discarding is one history
        // step that undo reverses.
        discard.setOnAction(event -> change((ModuleSizeEdits.Whole) doc -> work().saved));
        resetAll.setTooltip(new Tooltip(
                "Модулът както е в програмата - без нито една промяна (↶ ги връща)"));
        resetAll.setOnAction(event -> resetAll());

        screen.setFocusTraversable(false);
        showHidden.setFocusTraversable(false);
        gridButton.setFocusTraversable(false);
        hintsButton.setFocusTraversable(false);
        for (ToggleButton arm : List.of(textsButton, changesButton)) arm.setFocusTraversable(false);
        discard.setFocusTraversable(false);
        resetAll.setFocusTraversable(false);
        fitButton.setFocusTraversable(false);
        actual.setFocusTraversable(false);
        simulateButton.setTooltip(new Tooltip(
                "Работи с модула като на касата - избери артикул, натисни таб, отвори страница; "
                        + "нищо не се записва. Изключи (или Esc), за да промениш нещата там, където стигна."));
        simulateButton.getStyleClass().add("look-simulate");
        simulateButton.selectedProperty().addListener((observed, old, on) -> simulate(on));
        simulateButton.setFocusTraversable(false);

        HBox history = new HBox(4, undo, redo);
        HBox zoom = new HBox(4, fitButton, actual, smaller, bigger);
        checkButton.setTooltip(new Tooltip(
                "Модулът на 1024, 1280, 1366 и 1920 - отрязаното, свитото, застъпеното и излязлото извън страницата "
                        + "се оцветява в червено"));
        checkButton.setOnAction(event -> checkScreens());
        checkButton.setFocusTraversable(false);
        HBox screens = new HBox(6, new Label("Екран:"), screen, sizes.box());
        screens.setAlignment(Pos.CENTER_LEFT);
        looksMenu.setTooltip(new Tooltip("Изгледите на модула: „Програмата“, „Магазина“ (в употреба на всички "
                + "каси) и тези с име - нов, копие, преименуване, изтриване, „Използвай в магазина“"));
        looksMenu.setFocusTraversable(false);
        // The menu is rebuilt each time it opens.
        looksMenu.setOnShowing(event -> fillLooksMenu());
        fillLooksMenu();
        Label lookLabel = new Label(LOOK_LABEL);
        lookBox.getChildren().setAll(lookLabel, looksMenu);
        lookBox.setAlignment(Pos.CENTER_LEFT);
        HBox lists = new HBox(4, showHidden, gridButton, hintsButton, textsButton, changesButton);
        // The true flag hides the menu when the button inside is clicked.
        CustomMenuItem discardItem = new CustomMenuItem(discard, true);
        CustomMenuItem resetItem = new CustomMenuItem(resetAll, true);
        for (Button button : List.of(discard, resetAll)) button.setMaxWidth(Double.MAX_VALUE);
        resets.getItems().setAll(discardItem, resetItem);
        resets.setTooltip(new Tooltip("Отмени незапазеното или върни модула както е в програмата"));
        resets.setFocusTraversable(false);
        FlowPane tools = new FlowPane(14, 4, simulateButton, history, zoom, screens, lists,
                resets, sizes.ownRow());
        tools.setAlignment(Pos.CENTER_LEFT);

        caption.setText("Така изглежда модулът " + title() + " - щракни нещо, за да го промениш");
        caption.getStyleClass().add("text-muted");
        caption.managedProperty().bind(caption.visibleProperty());
        // The caption shows only while the editor is taller than 700 pixels; being managed only
        // while visible, it frees its line on short screens.
        caption.visibleProperty().bind(heightProperty().greaterThan(TALL));

        card.setWrapText(true);
        card.setMaxWidth(420);
        card.setStyle("-fx-background-color: white; -fx-padding: 24; -fx-background-radius: 6; "
                + "-fx-font-size: 14px; -fx-border-color: #C9D0D9; -fx-border-radius: 6;");

        canvas.events(new ModuleCanvas.Events() {
            public void picked(Object target) { ModuleLookEditor.this.picked(target); }
            // Delete acts only when the panel shows the canvas's own pick, not a target shown from
            // elsewhere or nothing.
            public void delete() {
                // Only when the panel shows the canvas's own pick.
                if (panel.target() != null && panel.target() == canvas.picked())
                    panel.delete();
            }
            public void undo() { step(true); }
            public void redo() { step(false); }
            public void divider(SplitPane split, double fraction, boolean committed) {
                ModuleLookEditor.this.divider(split, fraction, committed);
            }
            public void moved(Node node, ModuleMoves.Place place) {
                // A drop into a form grid is handled and recorded by ModuleGridDrop, so only drops
                // it does not take become ordinary moves.
                if (ModuleGridDrop.dropped(node, place, sizes.worked(work().current()), e -> change(e))) {
                    return;
                }
                ModuleLookEditor.this.dropped(node, place);
            }
            public void sized(Object target, Double w, Double h) { ModuleLookEditor.this.size(target, w, h); }
            public void settle() { ModuleLookEditor.this.settle(); }
            public void stepPlace(int delta) {
                if (canvas.picked() instanceof Node node) ModuleLookEditor.this.stepPlace(node, delta);
            }
            public void nudge(double dx, double dy) {
                if (canvas.picked() instanceof Node node) ModuleLookEditor.this.nudge(node, dx, dy);
            }
            public void hop(int delta) {
                if (canvas.picked() instanceof Node node) ModuleLookEditor.this.hop(node, delta);
            }
            // Tells the canvas whether the node stands freely, so drags of such nodes become free
            // moves.
            public boolean free(Node node) { return free.place(node) != null; }
            public void freeMoved(Node node, double dx, double dy) { free.at(node, dx, dy); }
            public void freeNudge(double dx, double dy) {
                if (canvas.picked() instanceof Node node) free.nudge(node, dx, dy);
            }
            public void pickedMany(List<Object> picked) { ModuleLookEditor.this.pickedMany(picked); }
            public boolean editable() { return !work().readOnly(); }
            public void stopSimulating() { simulateButton.setSelected(false); }
            public void passingOn() { guardPassedOn(); }
            public void capture(boolean onCanvas) { ModuleLookEditor.this.capture(onCanvas); }
        });
        // The canvas pulls hints, ghosts and flags through suppliers when it lays out; the ghost
        // list is copied, so the canvas never sees the map while it changes.
        canvas.hinted(() -> hints);
        canvas.ghosted(() -> List.copyOf(ghosts.keySet()));
        canvas.flagged(() -> flagged);
        area.getChildren().setAll(beside, panelHolder);
        sides();
        showPanel(false);
        StackPane framed = new StackPane(area);
        framed.setStyle("-fx-border-color: #9AA5B4; -fx-border-width: 1; -fx-border-radius: 4;");
        VBox content = new VBox(6, tools, caption, framed);
        VBox.setVgrow(framed, Priority.ALWAYS);
        content.setPadding(new Insets(2, 0, 0, 0));
        getChildren().setAll(content);

        // The delayed apply ends in applyNow, which also stops the timer, so an earlier settle or
        // applyNow cancels it.
        apply.setOnFinished(event -> applyNow());
        updateButtons();
    }

    private String title() {
        return LookSpace.title(module);
    }

    ModuleLookWork work() {
        return owner.work(module);
    }

    String module() { return module; }

    /**
     * Showing the section lends the page, and hiding it gives the page back.
     */
    @Override public void onSectionShown() { lend(); }
    @Override public List<Node> sectionActions() {
        Node save = owner.saveButton();
        // The owner's save button, when it has one, joins the look menu and the screen check among
        // the section's actions.
        return save == null ? List.of(lookBox, checkButton) : List.of(lookBox, checkButton, save); }
    @Override public void onSectionHidden() { giveBack(); }

    /** Borrows the module's page from the host and shows it on the canvas. */
    void lend() {
        if (page != null) return;
        // Simulation is stopped before borrowing, so the new session starts out of simulation.
        simulateButton.setSelected(false);
        ModuleHost host = owner.host();
        String refused = host.refusal(module);
        // The page is borrowed only when the host gives no refusal; the refusal text then becomes
        // the card.
        Optional<ModulePage> lent = refused == null ? host.borrow(module) : Optional.empty();
        if (lent.isEmpty()) {
            card(refused != null ? refused
                    : "Модулът не може да се отвори в Изглед.");
            return;
        }
        ModuleLookBinding look = host.binding(module)
                .map(ModuleLookBinding.class::cast).orElse(null);
        if (look == null) {
            // The page was already borrowed, so it is returned before the card replaces the
            // canvas.
            host.giveBack();
            card("Изгледите на модулите не са включени на тази каса.");
            return;
        }
        page = lent.get();
        binding = look;
        // Paired with editing(false) in giveBack.
        binding.editing(true);
        captured = -1;
        hintsButton.setSelected(hintsWanted());
        // A card from an earlier failed lend may have replaced the area's children, so they are
        // set back here.
        area.getChildren().setAll(beside, panelHolder);
        canvas.show(page);
        // The same listener instance is stored in a field so giveBack can remove it.
        page.tabs().getSelectionModel().selectedItemProperty()
                .addListener(sectionCameUp);
        applyNow();
        // looksChanged refreshes the menu label and, when the menu is open, its items once the
        // looks have loaded.
        owner.loadLooks(module, this::looksChanged);
        // Read-only wins over the host's notices; otherwise the latest notice is shown.
        List<String> notices = host.notices(module);
        if (work().readOnly()) {
            owner.banner().warn(readOnlyText());
        } else if (!notices.isEmpty()) {
            owner.banner().warn(notices.get(notices.size() - 1));
        }
    }

    /** Drops the session state and returns the page to the host. */
    void giveBack() {
        apply.stop();
        leaving = true;
        // The finally clears leaving even when stopping the simulation throws, so later simulate
        // calls still refresh the page.
        try {
            simulateButton.setSelected(false);
        } finally {
            leaving = false;
        }
        // Runs before the page check, so a simulation ends even when nothing is lent.
        ModuleSimulation.end(this, page);
        if (page == null) return;
        panel.show(null);
        unghost();
        // Every divider the draft drove goes back to the shop's position before the page is
        // returned.
        for (String key : draftSplits) SplitMemory.reshop(key);
        draftSplits.clear();
        canvas.release();
        page.tabs().getSelectionModel().selectedItemProperty()
                .removeListener(sectionCameUp);
        // The page reference is kept past page = null for the final end call under the pick guard.
        ModulePage leavingPage = page;
        page = null;
        if (binding != null) binding.editing(false);
        binding = null;
        allChosen.clear(); aloneChosen.clear(); shared = Map.of();
        reattaching = null;
        forgetWarning();
        index = Map.of();
        hints = List.of();
        flagged = List.of();
        showPanel(false);
        // The host may already lend another module, in which case that page is left alone.
        if (module.equals(owner.host().lent())) owner.host().giveBack();
        ModuleSimulation.end(pickGuard, leavingPage);
    }

    /** Turns the pick guard on while a page is lent and nothing is simulating. */
    private void guardPassedOn() {
        // Nothing happens without a page, while simulating, or when the guard is already on, so
        // repeated calls switch it on once.
        if (page == null || canvas.simulating() || SimulationGuard.simulating(pickGuard)) return;
        SimulationGuard.on(pickGuard);
    }

    boolean guarded() { return SimulationGuard.simulating(pickGuard); }

    boolean lent() { return page != null; }

    /**
     * Replaces the whole area, panel included, with the message; lend sets the canvas back on its
     * next success, and cardText reads the message only while the card is shown.
     */
    private void card(String text) {
        card.setText(text);
        area.getChildren().setAll(card);
        StackPane.setAlignment(card, Pos.CENTER);
    }

    /**
     * Gives the page back, then switches off the guard under both tokens, the editor and the pick
     * guard, before releasing the canvas.
     */
    void dispose() {
        giveBack();
        SimulationGuard.off(this);
        SimulationGuard.off(pickGuard);
        canvas.dispose();
    }

    /**
     * Turning simulation on without a lent page and binding unselects the button again; a call
     * matching the canvas's state does nothing, so the button's listener cannot repeat the work.
     * The style, the text with its dot, a fresh apply and the owner's notice follow either change.
     */
    private void simulate(boolean on) {
        if (on && (page == null || binding == null)) {
            simulateButton.setSelected(false);
            return;
        }
        if (on == canvas.simulating()) return;
        if (on) {
            // Pending typed text is committed before simulation starts.
            NodeLookPanel.flushTyped(getScene());
            SimulationGuard.off(pickGuard);
            // The pick, the pending reattach and both side lists are dropped, so no edit target
            // survives into simulation.
            ModuleSimulation.begin(this); owner.host().simulated(); pick(null); reattaching = null;
            textsButton.setSelected(false); changesButton.setSelected(false);
            canvas.simulate(true);
        } else {
            ModulePage was = page;
            ModuleSimulation.end(this, was);
            canvas.simulate(false);
            // The page is refreshed and guarded only outside giveBack and only while the host
            // still lends this module.
            if (!leaving && was != null && module.equals(owner.host().lent())) {
                SimulationGuard.on(pickGuard);
                was.refreshShown();
            }
        }
        simulateButton.setStyle(on ? SIMULATE_ON_STYLE : "");
        simulateButton.setText(on ? SIMULATE_TEXT + " ●" : SIMULATE_TEXT);
        applyNow();
        owner.simulating(module, on);
    }

    boolean simulating() { return canvas.simulating(); }
    ToggleButton simulateButton() { return simulateButton; }

    /**
     * Applies an edit to the draft through the history.
     *
     * @return whether the change was accepted (false while simulating, read-only, refused or unchanged)
     */
    boolean change(UnaryOperator<ModuleLookDoc> edit) {
        if (canvas.simulating()) return false;
        // Text still being typed in the panel is committed first, so the edit starts from the
        // latest draft.
        NodeLookPanel.flushTyped(getScene());
        ModuleLookWork work = work();
        if (work.readOnly()) {
            owner.banner().warn(readOnlyText());
            return false;
        }
        ModuleLookDoc next;
        try {
            // The edit runs through the size layer, which hands it the draft as the chosen screen
            // shows it.
            next = sizes.edit(work.current(), edit);
        } catch (RuntimeException error) {
            owner.banner().error("Промяната не е приета: " + error.getMessage());
            return false;
        }
        // A null result means the edit declined itself, as reattach and shareAll do when nothing
        // is there to move.
        if (next == null) return false;
        // Only errors the edit adds are refused.
        String wrong = newError(work.current(), next);
        if (wrong != null) {
            owner.banner().error("Промяната не е приета: " + wrong);
            return false;
        }
        // An old server cannot store the newer schema.
        if (next.schemaNeeded() > 1 && work.current().schemaNeeded() <= 1 && oldServer()) {
            owner.banner().error("Промяната не е приета: " + OLD_SERVER);
            return false;
        }
        if (!work.history.push(next)) return false;
        afterChange(work);
        return true;
    }

    /** The first validation error present in {@code next} but not in {@code now}, or {@code null}. */
    static String newError(ModuleLookDoc now, ModuleLookDoc next) {
        List<String> added = new ArrayList<>();
        for (ModuleLookValidator.Finding finding : ModuleLookValidator.errors(next)) {
            added.add(finding.message());
        }
        if (added.isEmpty()) return null;
        for (ModuleLookValidator.Finding finding : ModuleLookValidator.errors(now)) {
            added.remove(finding.message());
        }
        return added.isEmpty() ? null : added.get(0);
    }

    /**
     * Undo or redo on the work's history; a null step means nothing was there, and the rest of
     * afterChange is skipped.
     */
    private void step(boolean back) {
        if (canvas.simulating()) return;
        NodeLookPanel.flushTyped(getScene());
        ModuleLookWork work = work();
        ModuleLookDoc stepped = back ? work.history.undo() : work.history.redo();
        if (stepped != null) afterChange(work);
    }

    /**
     * Shared by change and step: clears the red flags, tells the owner, starts the delayed apply
     * and updates the buttons. A pending reattach keeps its instruction on the banner; otherwise
     * this editor's last warning is cleared.
     */
    private void afterChange(ModuleLookWork work) {
        flagged = List.of();
        owner.changed(work);
        if (reattaching == null) forgetWarning();
        apply.playFromStart();
        updateButtons();
    }

    void warn(String text) {
        owner.banner().warn(text);
        warned = text;
    }

    /** Clears the banner only while it still shows this editor's last warning. */
    private void forgetWarning() {
        if (warned == null) return;
        StatusBanner banner = owner.banner();
        if (banner != null && banner.hasMessage()
                && banner.getText() != null && banner.getText().contains(warned)) {
            banner.clear();
        }
        warned = null;
    }

    private void resetAll() {
        // An empty draft has nothing to reset; otherwise the user confirms, and the reset goes
        // through change, so it is one step that undo reverses.
        if (work().current().isEmpty()) return;
        if (owner.confirm("Всичко както беше в програмата", "Всички промени по "
                + title() + " ще изчезнат на всички каси след „Запази“.\n\nДо „Запази“ ↶ ги връща.", "Махни всички")) {
            change(ModuleLookDoc::reset);
        }
    }

    /** Applies the current draft to the lent page and refreshes everything drawn from it. */
    void applyNow() {
        apply.stop();
        if (page == null || binding == null) {
            updateButtons();
            return;
        }
        ModuleLookDoc doc = sizes.shown(work().current());
        ModuleGridToggle.sync(gridButton, doc);
        // With "show hidden" on, hidden nodes are applied visible and then ghosted.
        boolean ghosts = showHidden.isSelected() && !canvas.simulating();
        // Opacities are restored before the new apply, so ghost records the real ones and not the
        // dimmed ones.
        unghost();
        canvas.layoutPage();
        binding.applyDraft(ghosts ? withoutHides(doc) : doc);
        splits(doc); canvas.layoutPage(); LookApplier.settle(page);
        rebuildIndex();
        if (ghosts) ghost(doc);
        refreshLists();
        canvas.requestLayout();
    }

    /** Applies a pending delayed apply right away. */
    void settle() { if (apply.getStatus() == Animation.Status.RUNNING) applyNow(); }

    /**
     * Drops any pending apply and applies at once.
     */
    void reload() {
        apply.stop();
        applyNow();
    }

    /**
     * A copy of the draft with the hidden field removed from every hidden node's look, used only
     * for applying; the work's draft keeps its hides, which ghost reads.
     */
    private static ModuleLookDoc withoutHides(ModuleLookDoc doc) {
        ModuleLookDoc shown = doc;
        for (ModuleLookDoc.NodeLook look : doc.nodes()) {
            if (Boolean.TRUE.equals(look.hidden())) {
                shown = shown.withNode(look.key(), node -> {
                    node.remove("hidden");
                    return node;
                });
            }
        }
        return shown;
    }

    /** Dims the nodes the draft hides, remembering their opacity. */
    private void ghost(ModuleLookDoc doc) {
        boolean anyHidden = false;
        for (ModuleLookDoc.NodeLook look : doc.nodes()) {
            if (Boolean.TRUE.equals(look.hidden())) { anyHidden = true; break; }
        }
        if (!anyHidden) return;
        if (binding == null) return;
        for (String part : binding.walkable()) {
            List<Object> targets = binding.targets(part);
            Map<Object, ModuleLookDoc.NodeLook> looks = ModuleLookBinding.looks(doc, part, targets);
            for (Object target : targets) {
                ModuleLookDoc.NodeLook look = looks.get(target);
                if (look == null || !Boolean.TRUE.equals(look.hidden())) continue;
                Node node = target instanceof Node own ? own
                        : target instanceof TableColumnBase ? canvas.nodeOf(target) : null;
                // Bound opacity belongs to someone else.
                if (node == null || node.opacityProperty().isBound() || ghosts.containsKey(node)) continue;
                ghosts.put(node, node.getOpacity());
                node.setOpacity(GHOST_OPACITY);
            }
        }
    }

    /**
     * Restores each recorded opacity, unless it has since become bound, and empties the map.
     */
    private void unghost() {
        for (Map.Entry<Node, Double> ghost : ghosts.entrySet()) {
            if (!ghost.getKey().opacityProperty().isBound()) ghost.getKey().setOpacity(ghost.getValue());
        }
        ghosts.clear();
    }

    /** Sets each split pane's divider from the draft, the default when only the saved look had one, or the shop's. */
    private void splits(ModuleLookDoc doc) {
        for (Node node : page.lookupAll(".split-pane")) {
            if (!(node instanceof SplitPane split)) continue;
            String key = SplitMemory.key(split);
            DoubleProperty wish = SplitMemory.wish(split);
            if (key == null || wish == null) continue;
            Optional<ModuleLookDoc.SplitLook> mine = doc.split(key);
            if (mine.isPresent()) {
                wish.set(mine.get().pos());
                draftSplits.add(key);
                continue;
            }
            if (work().saved.split(key).isPresent()) {
                wish.set(SplitMemory.byDefault(split));
                draftSplits.add(key);
                continue;
            }
            if (draftSplits.remove(key)) SplitMemory.reshop(key);
        }
    }

    /** Follows a divider drag; the position is written to the draft only when {@code committed}. */
    private void divider(SplitPane split, double fraction, boolean committed) {
        if (work().readOnly()) return;
        String key = SplitMemory.key(split);
        DoubleProperty wish = SplitMemory.wish(split);
        if (key == null || wish == null) return;
        wish.set(fraction);
        draftSplits.add(key);
        if (!committed) return;
        double placed = placed(split, fraction);
        wish.set(placed);
        change(doc -> doc.withSplit(key, placed, System.currentTimeMillis()));
        pick(split);
    }

    /** The pane's laid-out divider position, kept within 0.02..0.98 and rounded to thousandths. */
    private double placed(SplitPane split, double fraction) {
        canvas.layoutPage();
        double real = split.getDividers().isEmpty() ? fraction : split.getDividerPositions()[0];
        double kept = Math.max(0.02, Math.min(0.98, real));
        return Math.round(kept * 1000) / 1000d;
    }

    /** Measures the target with the page at the smallest screen, then restores the page's size. */
    NodeLookPanel.Small at1024(Region target, boolean across) {
        if (page == null || Math.abs(canvas.pageWidth() - SMALLEST.width()) < 1) return null;
        double width = canvas.pageWidth(), height = canvas.pageHeight();
        try {
            page.resizeRelocate(0, 0, SMALLEST.width(), SMALLEST.height());
            page.layout();
            LookApplier.settle(page);
            LookApplier.Hold hold = LookApplier.hold(target, across);
            return new NodeLookPanel.Small(across ? target.getWidth() : target.getHeight(),
                    hold != null && hold.room() != null);
        } finally {
            page.resizeRelocate(0, 0, width, height);
            page.layout();
            LookApplier.settle(page);
        }
    }

    /**
     * The smallest supported screen, used by at1024 for measuring.
     */
    static final ResolutionProfile SMALLEST = new ResolutionProfile(1024, 768);

    static final String ROW_FULL =
            "Редът е пълен - нещата в него се свиват. Направи нещо по-тясно или го премести на друг ред.";

    static final String FIELD_OUT_TITLE = "Полето излиза от групата си";
    static final String FIELD_OUT_QUESTION =
            "Полето отива другаде без групата си. И надписа („%s“) ли?\n\n"
                    + "„Само полето“ - надписът остава, където е.";
    static final String FIELD_OUT_YES = "И надписа";
    static final String HOP_OUT =
            "Няма къде навън - това, което го държи, не приема нищо отвън.";
    static final String HOP_IN =
            "Няма контейнер след него, в който да влезе.";
    static final String SAME_SIZE_NONE =
            "Само едно от избраните може да се оразмерява.";
    static final String SPREAD_APART =
            "„Разпредели“ е за неща в един ред или колона.";
    static final String TOGETHER_REFUSED =
            "„В нов ред“ става за неща, които стоят в ред или колона на модула - "
                    + "тези са във форма или в нещо без име; премести ги едно по едно с ✥.";

    /**
     * A node whose rows the free edits keep cannot change rows and only gets a warning; other
     * drops go to moveTo.
     */
    void dropped(Node node, ModuleMoves.Place place) {
        if (free.keptRows(node, place)) {
            warn("Не променяме редовете - стои свободно");
            return;
        }
        moveTo(node, place);
    }

    /** Moves a node to a place, asking whether a group caption goes with it. */
    void moveTo(Node node, ModuleMoves.Place place) {
        if (work().readOnly()) return;
        String refused = ModuleMoves.refusal(node);
        Node caption;
        caption = refused == null && place != null && place.into() != node.getParent()
                ? ModuleMoves.groupCaption(node) : null;
        if (caption != null && !owner.confirm(FIELD_OUT_TITLE,
                FIELD_OUT_QUESTION.formatted(LookNames.caption(caption)), FIELD_OUT_YES)) caption = null;
        ModuleLookDoc next = refused != null ? null : ModuleMoves.moved(sizes.worked(work().current()),
                node, place, this::ownKey, caption);
        if (next == null) {
            warn(ModuleMoves.refused(node, place));
            return;
        }
        change(doc -> next);
        pickAgain(node);
        if (squeezed(node.getParent())) {
            warn("Редът е пълен - нещата в него се свиват. "
                    + "Направи нещо по-тясно или го премести на друг ред.");
        }
    }

    /** Whether a shown child of the row is laid out narrower than it needs. */
    static boolean squeezed(Parent parent) {
        if (!(parent instanceof HBox row) || row.getWidth() <= 0) return false;
        for (Node child : row.getChildren()) {
            if (!child.isManaged() || !child.isVisible() || LookApplier.hiddenHere(child)) continue;
            // Capping at the maximum width keeps a child whose maximum is below its preferred
            // width from counting as squeezed when it is at its maximum.
            double least = Math.min(child.prefWidth(-1), child.maxWidth(-1));
            if (child.getLayoutBounds().getWidth() < Math.max(child.minWidth(-1), least) - 1) return true;
        }
        return false;
    }

    /**
     * Freely placed or unmovable nodes and read-only work are left alone; a pending apply runs
     * first, so ModuleMoves.step sees the current layout.
     */
    void stepPlace(Node node, int delta) {
        if (work().readOnly() || ModuleMoves.refusal(node) != null || free.place(node) != null) return;
        settle();
        ModuleMoves.Place place = ModuleMoves.step(node, delta);
        if (place != null) moveTo(node, place);
    }

    /**
     * Largest margin, in either direction, that nudge and alignMany write on any side.
     */
    private static final double NUDGE_MARGIN_LIMIT = 200;

    /** Shifts a node by changing its margin. */
    void nudge(Node node, double dx, double dy) {
        LookKey key = ownKey(node);
        if (key == null || work().readOnly() || !(node.getParent() instanceof Pane)
                || node instanceof ModulePage || LookMoved.pinned(node)) return;
        ModuleLookDoc.NodeLook look = look(node);
        List<Double> now = look == null || look.layout() == null || look.layout().margin() == null
                ? List.of(0d, 0d, 0d, 0d) : look.layout().margin();
        double t = clamp(now.get(0) + dy, NUDGE_MARGIN_LIMIT), r = clamp(now.get(1) - dx, NUDGE_MARGIN_LIMIT),
                b = clamp(now.get(2) - dy, NUDGE_MARGIN_LIMIT), l = clamp(now.get(3) + dx, NUDGE_MARGIN_LIMIT);
        change(doc -> doc.withNode(key, n -> {
            // An all-zero margin is removed rather than written.
            if (t == 0 && r == 0 && b == 0 && l == 0) n.remove("margin");
            else n.putArray("margin").add(t).add(r).add(b).add(l);
            return n;
        }));
        pickAgain(node);
        canvas.layout();
        canvas.showGuides(node);
    }

    /** Limits to ±max and rounds to halves. */
    private static double clamp(double value, double max) {
        return Math.max(-max, Math.min(max, Math.round(value * 2) / 2.0));
    }

    /** Moves a node out of its container (negative delta) or into the next sibling container. */
    void hop(Node node, int delta) {
        if (work().readOnly() || ModuleMoves.refusal(node) != null || free.place(node) != null
                || !(node.getParent() instanceof Pane parent)) return;
        settle();
        List<ModuleMoves.Place> places = ModuleMoves.places(node);
        ModuleMoves.Place to = null;
        if (delta < 0) {
            for (ModuleMoves.Place place : places) {
                if (place.kind() == ModuleMoves.Kind.BAR && place.into() == parent.getParent()
                        && place.after() == parent) { to = place; break; }
            }
            if (to == null) { warn(HOP_OUT); return; }
        } else {
            boolean past = false;
            scan: for (Node sibling : parent.getChildren()) {
                if (sibling == node) { past = true; continue; }
                if (!past || !(sibling instanceof Pane inside)) continue;
                for (ModuleMoves.Place place : places) {
                    if (place.kind() == ModuleMoves.Kind.BAR && place.into() == inside
                            && place.after() == null) { to = place; break scan; }
                }
            }
            if (to == null) { warn(HOP_IN); return; }
        }
        moveTo(node, to);
    }

    /**
     * Zero or one picked thing goes through picked as a single pick; several show the panel's many
     * view, placed clear of the first.
     */
    private void pickedMany(List<Object> picked) {
        if (picked.size() <= 1) {
            picked(picked.isEmpty() ? null : picked.get(0));
            return;
        }
        panel.showMany(picked);
        showPanel(true);
        placePanel(picked.get(0));
    }

    List<Object> pickedAll() { return canvas.pickedAll(); }

    /** An action on several picked nodes at once. */
    void many(String action, List<Object> picked) {
        List<Node> nodes = new ArrayList<>();
        for (Object object : picked) {
            if (object instanceof Node node && ownKey(node) != null) nodes.add(node);
        }
        if (nodes.size() < 2 || work().readOnly()) return;
        settle();
        switch (action) {
            case "LEFT", "CENTER", "RIGHT", "BASELINE" -> alignMany(nodes, action);
            case "WIDTH", "HEIGHT" -> sameSize(nodes, "WIDTH".equals(action));
            case "SPREAD" -> spread(nodes);
            case "HIDE" -> change(doc -> {
                ModuleLookDoc next = doc;
                for (Node node : nodes) {
                    LookKey key = ownKey(node);
                    // Tabs are skipped: the problem text for tab says an inner tab is not hidden.
                    if (LookKeys.key(node) == null || "Tab".equals(key.k())) continue;
                    next = next.withNode(key, n -> n.put("hidden", true));
                }
                return next;
            });
            case "ROW" -> togetherInARow(nodes);
            default -> {}
        }
        applyNow();
        canvas.selectAll(List.copyOf(nodes));
        pickedMany(List.copyOf(nodes));
    }

    /**
     * Aligns through the grid's column or row, the holder's alignment, the column's shared captions, or
     * else by the left margins of the nodes.
     */
    private void alignMany(List<Node> nodes, String action) {
        Parent parent = nodes.get(0).getParent();
        boolean together = nodes.stream().allMatch(node -> node.getParent() == parent);
        if (together && parent instanceof GridPane grid && ownKey(grid) != null) {
            boolean baseline = "BASELINE".equals(action);
            Set<Integer> lines = new HashSet<>();
            boolean spanning = false;
            for (Node node : nodes) {
                // BASELINE looks at rows and the other actions at columns; an unset index counts
                // as 0.
                Integer at = baseline ? GridPane.getRowIndex(node) : GridPane.getColumnIndex(node);
                Integer span = baseline ? GridPane.getRowSpan(node) : GridPane.getColumnSpan(node);
                lines.add(at == null ? 0 : at);
                spanning |= span != null && span > 1;
            }
            // Only a single, unspanned column or row is aligned through the grid.
            if (lines.size() == 1 && !spanning) {
                int line = lines.iterator().next();
                LookKey key = ownKey(grid);
                String field = baseline ? "rows" : "cols";
                String name = baseline ? "valign" : "halign";
                String value = baseline ? "BASELINE" : action;
                change(doc -> doc.withNode(key, n -> {
                    JsonNode existingField = n.get(field);
                    ArrayNode list = existingField instanceof ArrayNode a ? a : n.putArray(field);
                    while (list.size() <= line) list.addObject();
                    ((ObjectNode) list.get(line)).put(name, value);
                    return n;
                }));
                return;
            }
        }
        if (together && !(parent instanceof GridPane)
                && parent instanceof Pane holder && ownKey(holder) != null) {
            // An HBox keeps its vertical position: with CENTER_LEFT, RIGHT gives CENTER_RIGHT, and
            // CENTER gives CENTER_CENTER, written as CENTER. Other panes use TOP_ plus the action,
            // and BASELINE always gives BASELINE_LEFT.
            String vertical = parent instanceof HBox row
                    ? row.getAlignment().getVpos().name() : "TOP";
            String align = "BASELINE".equals(action) ? "BASELINE_LEFT"
                    : parent instanceof HBox
                            ? ("CENTER".equals(vertical) ? "CENTER" : vertical) + "_" + action
                            : "TOP_" + action;
            String pos = align.equals("CENTER_CENTER") ? "CENTER" : align;
            LookKey key = ownKey(holder);
            change(doc -> doc.withNode(key, n -> n.put("align", pos)));
            return;
        }
        Parent column = parent == null ? null : parent.getParent();
        if ("LEFT".equals(action) && !(parent instanceof GridPane)
                && column instanceof VBox columnBox && ownKey(columnBox) != null
                && nodes.stream().allMatch(node -> node.getParent() != null && node.getParent().getParent() == column)) {
            LookKey key = ownKey(columnBox);
            change(doc -> doc.withNode(key, n -> n.put("captions", "same")));
            return;
        }
        // The edge aimed at is the largest among the nodes, so LEFT aligns to the rightmost left
        // edge. Each node's scene distance is divided by the zoom, at least 0.05, and pushes under
        // half a unit are skipped. Example: zoom 2 with edges at 100 and 140 moves the first node
        // 20 units.
        double edge = Double.NEGATIVE_INFINITY;
        for (Node node : nodes) {
            Bounds bounds = node.localToScene(node.getLayoutBounds());
            double at = "RIGHT".equals(action) ? bounds.getMaxX()
                    : "CENTER".equals(action) ? bounds.getCenterX() : bounds.getMinX();
            edge = Math.max(edge, at);
        }
        double target = edge;
        change(doc -> {
            ModuleLookDoc next = doc;
            for (Node node : nodes) {
                Bounds bounds = node.localToScene(node.getLayoutBounds());
                double edgeAt = "RIGHT".equals(action) ? bounds.getMaxX()
                        : "CENTER".equals(action) ? bounds.getCenterX() : bounds.getMinX();
                double push = (target - edgeAt) / Math.max(0.05, canvas.factor());
                if (Math.abs(push) < 0.5) continue;
                LookKey key = ownKey(node);
                // The look is read from the draft being built, so margins written earlier in this
                // edit are respected.
                ModuleLookDoc.NodeLook look = binding == null ? null : binding.lookOf(next, node);
                List<Double> now = look == null || look.layout() == null
                        || look.layout().margin() == null ? List.of(0d, 0d, 0d, 0d) : look.layout().margin();
                double left = clamp(now.get(3) + push, NUDGE_MARGIN_LIMIT);
                next = next.withNode(key, n -> {
                    n.putArray("margin").add(now.get(0)).add(now.get(1)).add(now.get(2)).add(left);
                    return n;
                });
            }
            return next;
        });
    }

    /**
     * Sizable regions among the nodes all get the largest width (across) or height, rounded;
     * example: 80.4 and 120.6 give 121. Fewer than two sizable nodes, or no size, only warn.
     */
    private void sameSize(List<Node> nodes, boolean across) {
        double most = 0;
        List<Node> sizable = new ArrayList<>();
        for (Node node : nodes) {
            Object sized = ModuleCanvas.sizeTarget(node);
            if (!(sized instanceof Region region) || !ModuleCanvas.sizable(node, across)) continue;
            sizable.add(node);
            most = Math.max(most, across ? region.getWidth() : region.getHeight());
        }
        if (sizable.size() < 2 || most <= 0) {
            warn(SAME_SIZE_NONE);
            return;
        }
        double size = Math.round(most);
        change(doc -> {
            ModuleLookDoc next = doc;
            for (Node node : sizable) {
                LookKey key = ownKey(ModuleCanvas.sizeTarget(node));
                if (key != null) next = next.withNode(key, n ->
                        n.put(across ? "w" : "h", size));
            }
            return next;
        });
    }

    /** Sets the holder's gap to the average gap between the picked nodes. */
    private void spread(List<Node> nodes) {
        Parent parent = nodes.get(0).getParent();
        if (!(parent instanceof Pane holder) || nodes.stream().anyMatch(n -> n.getParent() != parent)
                || ownKey(holder) == null || !(holder instanceof HBox || holder instanceof VBox)) {
            warn(SPREAD_APART);
            return;
        }
        boolean across = holder instanceof HBox;
        List<Node> ordered = new ArrayList<>(nodes);
        ordered.sort(Comparator.comparingInt(holder.getChildren()::indexOf));
        double gaps = 0;
        for (int i = 1; i < ordered.size(); i++) {
            Bounds a = ordered.get(i - 1).getBoundsInParent();
            Bounds b = ordered.get(i).getBoundsInParent();
            gaps += across ? b.getMinX() - a.getMaxX() : b.getMinY() - a.getMaxY();
        }
        double gap = Math.max(0, Math.min(200, Math.round(gaps / (ordered.size() - 1))));
        LookKey key = ownKey(holder);
        change(doc -> doc.withNode(key, n -> n.put("gap", gap)));
    }

    /** Puts the picked nodes into a new row box in their column. */
    private void togetherInARow(List<Node> nodes) {
        Node first = nodes.get(0);
        if (!(first.getParent() instanceof Pane holder) || !(holder instanceof VBox || holder instanceof HBox)) {
            warn(TOGETHER_REFUSED);
            return;
        }
        Pane column = holder instanceof VBox ? holder : holder.getParent() instanceof VBox up ? up : null;
        Node beside = holder instanceof VBox ? first : holder;
        LookKey columnKey = column == null ? null : ownKey(column);
        if (columnKey == null) {
            warn(TOGETHER_REFUSED);
            return;
        }
        // The new row goes after the last keyed child before the first node's place.
        Node before = null;
        for (Node child : column.getChildren()) {
            if (child == beside) break;
            if (child.isManaged() && LookKeys.keyFor(child) != null) before = child;
        }
        LookKey beforeKey = before == null ? null : ownKey(before);
        change(doc -> {
            ModuleLookDoc.Box box = new ModuleLookDoc.Box(doc.newBoxId(), "row", columnKey.all(),
                    beforeKey == null ? null : beforeKey.all(), "CENTER_LEFT", null);
            ModuleLookDoc next = doc.withBox(box);
            int step = ModuleMoves.nextStep(next);
            LookKey previous = null;
            for (Node node : nodes) {
                LookKey key = ownKey(node);
                if (key == null || ModuleMoves.refusal(node) != null) continue;
                int at = step++;
                LookKey after = previous;
                next = next.withNode(key, n -> {
                    n.set("into", box.key().toJson());
                    if (after == null) n.remove("after");
                    else n.set("after", after.toJson());
                    n.put("step", at);
                    return n;
                });
                previous = key;
            }
            return previous == null ? null : next;
        });
    }

    /** Sets the target's size; a {@code null} side is left unchanged. */
    void size(Object target, Double w, Double h) {
        Object sized = target == null ? null : ModuleCanvas.sizeTarget(target);
        LookKey key = sized == null ? null : ownKey(sized);
        if (key == null || work().readOnly()) return;
        if (sized instanceof ImageView) {
            change(doc -> {
                ModuleLookDoc next = doc;
                if (w != null) next = NodeLookPanel.withImage(next, key, "w",
                        DoubleNode.valueOf(Math.round(Math.max(8, Math.min(4000, w)))));
                if (h != null) next = NodeLookPanel.withImage(next, key, "h",
                        DoubleNode.valueOf(Math.round(Math.max(8, Math.min(4000, h)))));
                return next;
            });
            pickAgain(target);
            return;
        }
        // When the size target is a different object, the target's own keys that set the same
        // sides lose them, so only the new size applies.
        Set<LookKey> group = sized == target ? Set.of() : LookKeys.keys(target);
        change(doc -> {
            ModuleLookDoc next = doc.withNode(key, node -> {
                if (w != null) node.put("w", sizeOf(w, sized));
                if (h != null) node.put("h", sizeOf(h, sized));
                return node;
            });
            // The target's other keys drop the sides now set on the sized key.
            for (LookKey own : group) {
                Optional<ModuleLookDoc.NodeLook> said = next.node(own);
                if (said.isPresent() && (w != null && said.get().w() != null
                        || h != null && said.get().h() != null)) {
                    next = next.withNode(own, node -> {
                        if (w != null) node.remove("w");
                        if (h != null) node.remove("h");
                        return node;
                    });
                }
            }
            return next;
        });
        pickAgain(target);
    }

    /** The asked size, kept between the target's least size and 4000. */
    private static long sizeOf(double asked, Object target) {
        return Math.round(Math.max(LookApplier.least(target), Math.min(4000, asked)));
    }

    /**
     * Applies at once instead of waiting for the delayed apply, then picks, so the panel shows the
     * result of the edit just made.
     */
    void pickAgain(Object target) {
        applyNow();
        pick(target);
    }

    /**
     * While a reattach is pending a click on a target goes to reattach, and an empty click cancels
     * it and clears the pick. Otherwise the panel and size row show the target, and the panel is
     * shown and placed, or hidden for no target.
     */
    private void picked(Object target) {
        if (reattaching != null) {
            if (target != null) {
                reattach(target);
                return;
            }
            cancelReattach();
        }
        panel.show(target);
        sizes.picked(target, work().current());
        showPanel(target != null);
        placePanel(target);
    }

    /** Places the panel on a side and at a height that keep it off the target and its handles. */
    void placePanel(Object target) {
        if (autoFolded) panel.foldedProperty().set(false);
        Bounds b = target == null ? null : canvas.drawn(target);
        Bounds zone = b == null ? null : area.sceneToLocal(canvas.layer().localToScene(handleZone(b)));
        double width = area.getWidth();
        // Either side is possible only when both fit and no side list is open.
        boolean either = zone != null && width > 2 * PANEL_WIDTH
                && !textsButton.isSelected() && !changesButton.isSelected();
        boolean left = false;
        if (either) {
            double underRight = Math.max(0, zone.getMaxX() - (width - PANEL_WIDTH));
            double underLeft = Math.max(0, Math.min(zone.getMaxX(), PANEL_WIDTH) - zone.getMinX());
            left = underRight > 0 && underLeft < underRight;
        }
        double top = 0, in = 0;
        if (zone != null && panelHolder.isVisible() && area.getHeight() > 0) {
            List<Bounds> handles = new ArrayList<>();
            for (Bounds square : canvas.handlesOf(target)) {
                handles.add(area.sceneToLocal(canvas.layer().localToScene(square)));
            }
            Placed placed = clearOf(zone, handles, left, either);
            if (placed == null) {
                // Folded, the panel is shorter; try again.
                autoFolded = true;
                panel.foldedProperty().set(true);
                placed = clearOf(zone, handles, left, either);
            }
            if (placed != null) { left = placed.left(); top = placed.top(); in = placed.in(); }
        }
        StackPane.setAlignment(panelHolder, left ? Pos.TOP_LEFT : Pos.TOP_RIGHT);
        panel.side(left);
        StackPane.setMargin(panelHolder, top <= 0 && in <= 0 ? null
                : new Insets(top, left ? 0 : in, 0, left ? in : 0));
    }

    /**
     * in is the inset of the panel from the side it sits on, set only when it stands beside a
     * handle.
     */
    private record Placed(boolean left, double top, double in) { }

    /**
     * A panel position clear of the whole zone, else of the handles at the edge, else next to a handle;
     * {@code null} when none fits.
     */
    private Placed clearOf(Bounds zone, List<Bounds> handles, boolean left, boolean either) {
        double height = panelHeight();
        boolean[] sides = either ? new boolean[] { left, !left } : new boolean[] { left };
        for (List<Bounds> keepOff : List.of(List.of(zone), handles)) {
            for (boolean side : sides) {
                Double top = clearOf(keepOff, keepOff == handles ? 4 : 0,
                        side ? 0 : area.getWidth() - PANEL_WIDTH, height);
                if (top != null) return new Placed(side, top, 0);
            }
        }
        if (height < area.getHeight() - 0.5) {
            for (boolean side : sides) {
                for (Bounds square : handles) {
                    double x = side ? Math.ceil(square.getMaxX() + 5)
                            : Math.floor(square.getMinX() - 5 - PANEL_WIDTH);
                    Double top = x < 0 || x + PANEL_WIDTH > area.getWidth() ? null
                            : clearOf(handles, 4, x, height);
                    if (top != null) return new Placed(side,
                            top, side ? x : area.getWidth() - PANEL_WIDTH - x);
                }
            }
        }
        return null;
    }

    /** The bounds grown by the reach of the handles. */
    private static Bounds handleZone(Bounds rect) {
        double reach = 28;
        return new BoundingBox(rect.getMinX() - reach, rect.getMinY() - reach,
                rect.getWidth() + 2 * reach, rect.getHeight() + 2 * reach);
    }

    /**
     * CSS is applied first so the preferred height counts the current styles, such as a fold just
     * made; the result lies within 0 and the area's height.
     */
    private double panelHeight() {
        panelHolder.applyCss();
        double height = panelHolder.prefHeight(PANEL_WIDTH);
        return Math.min(area.getHeight(), Math.max(0, height));
    }

    /** The first top at {@code x} where the panel misses every rectangle, or {@code null}. */
    private Double clearOf(List<Bounds> keepOff, double margin, double x, double height) {
        if (keepOff.isEmpty()) return null;
        double room = area.getHeight();
        List<Double> tops = new ArrayList<>(List.of(0d));
        for (Bounds off : keepOff) tops.add(Math.ceil(off.getMaxY() + margin + 4));
        tops.sort(null);
        tops.add(Math.floor(room - height));
        for (double y : tops) {
            if (y < 0 || y + height > room + 0.5) continue;
            boolean clear = true;
            for (Bounds off : keepOff) {
                if (off.intersects(x - margin, y - margin,
                        PANEL_WIDTH + 2 * margin, height + 2 * margin)) {
                    clear = false;
                    break;
                }
            }
            if (clear) return y;
        }
        return null;
    }

    boolean panelOnLeft() { return StackPane.getAlignment(panelHolder) == Pos.TOP_LEFT; }

    /**
     * Path shown atop the panel: the module title, the section's title and the target.
     */
    String breadcrumb(Object target) {
        return LookNames.breadcrumb(title(), sectionTitle(sectionOf(target)), target, anchorOf(target));
    }

    String context(Object target) {
        return LookNames.context(sectionTitle(sectionOf(target)), target, anchorOf(target));
    }

    /** The node standing for a target: itself, its table, its tab pane, or what the canvas draws for it. */
    private Node anchorOf(Object target) {
        if (target instanceof Node node) return node;
        if (target instanceof TableColumn<?, ?> column) return column.getTableView();
        if (target instanceof Tab tab) return tab.getTabPane();
        return canvas.nodeOf(target);
    }

    /** A missing or unreadable preference means off. */
    private static boolean hintsWanted() {
        try {
            return Boolean.parseBoolean(preferenceRead.apply(HINTS_PREFERENCE));
        } catch (RuntimeException lost) {
            return false;
        }
    }

    /** Preference access, replaceable in tests. */
    static Function<String, String> preferenceRead = key -> LocalPreferences.get(key, null);
    static BiConsumer<String, String> preferenceWrite = LocalPreferences::set;

    /**
     * Selects on the canvas first, then updates the panel through picked, so a pending reattach
     * also takes this pick.
     */
    void pick(Object target) {
        canvas.select(target);
        picked(target);
    }

    /** Opens the section, tabs and titled panes around a target, then scrolls to and picks it. */
    void reveal(Object target) {
        if (page == null || target == null) return;
        String section = sectionOf(target);
        boolean otherSection = section != null && page.section(section).isPresent()
                && page.selected().map(s -> !s.id().equals(section)).orElse(true);
        List<Runnable> opening = openAround(target);
        if (otherSection || !opening.isEmpty()) guardPassedOn();
        if (otherSection) page.select(section);
        opening.forEach(Runnable::run);
        Platform.runLater(() -> {
            Node node = canvas.nodeOf(target);
            if (node != null) ModuleCanvas.scrollTo(node);
            canvas.layoutPage();
            canvas.layout();
            canvas.panTo(target);
            pick(target);
            canvas.flash();
        });
    }

    /** The steps that make a target visible: selecting its tab and the tabs and titled panes around it. */
    private List<Runnable> openAround(Object target) {
        List<Runnable> opening = new ArrayList<>();
        if (target instanceof Tab tab && tab.getTabPane() != null
                && tab.getTabPane() != page.tabs() && !tab.isSelected()) {
            opening.add(() -> tab.getTabPane().getSelectionModel().select(tab));
        }
        Node start = anchorOf(target);
        for (Node at = start; at != null && at != page; at = at.getParent()) {
            if (at instanceof TitledPane titled && at != start && !titled.isExpanded()) {
                opening.add(() -> titled.setExpanded(true));
            }
            if (at instanceof TabPane strip && strip != page.tabs()) {
                for (Tab tab : strip.getTabs()) {
                    if (tab.getContent() != null && contains(tab.getContent(), start)) {
                        if (!tab.isSelected()) opening.add(() -> strip.getSelectionModel().select(tab));
                        break;
                    }
                }
            }
        }
        return opening;
    }

    /**
     * Walks up from the node, so a node counts as inside itself.
     */
    private static boolean contains(Node root, Node node) {
        for (Node at = node; at != null; at = at.getParent()) if (at == root) return true;
        return false;
    }

    /** Moves the look of the key being reattached to the picked target of the same kind. */
    private void reattach(Object target) {
        LookKey old = reattaching;
        LookKey now = ownKey(target);
        if (now == null || now.equals(old)) return;
        if (!now.k().equals(old.k())) {
            warn("Това е " + LookNames.kind(now.k()).toLowerCase(Locale.ROOT)
                    + " - посочи " + LookNames.kind(old.k()).toLowerCase(Locale.ROOT)
                    + ", което сега е " + LookNames.caption(old) + ". Esc - отказ.");
            return;
        }
        reattaching = null;
        boolean taken = change(doc -> {
            ObjectNode raw = doc.rawNode(old);
            if (raw == null) return null;
            return doc.withoutNode(old).withNode(now, node -> {
                Iterator<Map.Entry<String, JsonNode>> fields = raw.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    if (!"key".equals(field.getKey())) node.set(field.getKey(), field.getValue());
                }
                return node;
            });
        });
        if (taken) owner.banner().ok("Промяната е дадена на „" + LookNames.caption(target) + "“.");
        pick(target);
    }

    /**
     * Clears the warning only when a reattach was pending, so other warnings stay.
     */
    private void cancelReattach() {
        if (reattaching != null) {
            reattaching = null;
            forgetWarning();
        }
    }

    boolean reattaching() { return reattaching != null; }

    /** The section a target belongs to; a section's button row counts as the section. */
    private String sectionOf(Object target) {
        LookKey key = LookKeys.key(target);
        if (key == null) return null;
        String s = key.s();
        return s.startsWith("row:") && !"row:_module".equals(s) ? s.substring("row:".length()) : s;
    }

    /**
     * Empty without a section or page; button rows and the number band have fixed names; otherwise
     * the section tab's text, or the module's title when the tab has no text.
     */
    private String sectionTitle(String section) {
        if (section == null || page == null) return "";
        if (section.startsWith("row:")) return "реда с бутоните";
        if ("_band".equals(section)) return "лентата с числата";
        return page.section(section).map(ModulePage.Section::tab).map(Tab::getText)
                .filter(title -> title != null && !title.isBlank()).orElse(title());
    }

    /** User texts for the applier's problem reasons. */
    static final Map<String, String> PROBLEMS = Map.ofEntries(
            Map.entry("bound", "Програмата сама управлява това - не може да се скрие или преименува."),
            Map.entry("fixed", "Програмата намира това по името му - не може да се преименува."),
            Map.entry("image", "Снимката не можа да се покаже така - показана е както в програмата."),
            Map.entry("rows", "Програмата намира редовете на тази форма по номера им - не се разменят."),
            Map.entry("tab", "Вътрешен раздел не се скрива - програмата го избира сама."),
            Map.entry("unmatched", "Мястото, на което е преместено, вече го няма в модула - стои там, където го слага програмата."),
            Map.entry("cycle", "Не може да се сложи в самото себе си - стои там, където го слага програмата."),
            Map.entry("grid", "Във форма редовете само се разменят - нищо не се премества в нея."),
            Map.entry("size", "Това не се оразмерява."),
            Map.entry("constrained", "Колоните на тази таблица се разпределят сами по ширината ѝ - ширината на колона не се задава."),
            Map.entry("pinned", "Това стои там, където програмата го слага - редът с общите суми не се мести."),
            Map.entry("spans", "Така редовете до картинката (или до другото, което стои до няколко реда) ще се разделят - те се местят само заедно."),
            Map.entry("split", "Страна на разделител се оразмерява с разделителя - влачи него."),
            Map.entry("column", "Ширината идва от колоната на формата - оразмери колоната."),
            Map.entry("boundSize", "Размерът идва от програмата - не може да се оразмери."),
            Map.entry("layout", "Това не подрежда нещата в себе си - подравняването и разстоянията са на това, което го държи."),
            Map.entry("growSized", "Има ширина от изгледа - „Разпъни“ не се прилага, докато я има."),
            Map.entry("cellTaken", "В тази клетка програмата показва нещо свое - стои на първия свободен ред под него."),
            Map.entry("free", "Това не стои свободно - то е част от нещо друго."),
            Map.entry("freeBound", "Програмата сама показва и скрива това - не може да стои свободно."));
    static final String PROBLEM_OTHER = "Програмата не позволява тази промяна тук.";

    static String problem(String reason) {
        return PROBLEMS.getOrDefault(reason, PROBLEM_OTHER);
    }

    /** The distinct problem texts the applier reported for any of the target's keys. */
    private List<String> problems(Object target) {
        List<String> said = new ArrayList<>();
        if (binding != null && target != null) {
            Set<LookKey> keys = LookKeys.keys(target);
            for (List<LookApplier.Problem> problems : binding.problems().values()) {
                for (LookApplier.Problem problem : problems) {
                    if (keys.contains(problem.key()) && !said.contains(problem(problem.reason()))) {
                        said.add(problem(problem.reason()));
                    }
                }
            }
        }
        return said;
    }

    /**
     * The key edits of a target go under: for a key shared by several targets, either the shared key or
     * the target's own place key, as chosen or as the draft already has it.
     */
    LookKey ownKey(Object target) {
        LookKey key = LookKeys.keyFor(target);
        if (key == null || key.byPlace() || sharing(key) <= 1) return key;
        LookKey place = LookKeys.structural(target);
        if (place == null || place.equals(key)) return key;
        if (aloneChosen.contains(place)) return place;
        ModuleLookDoc doc = sizes.worked(work().current());
        boolean all = allChosen.contains(key)
                || doc.node(key).isPresent() && doc.node(place).isEmpty();
        return all ? key : place;
    }

    /** How many targets share the key. */
    int sharing(LookKey key) { return shared.getOrDefault(key, 0); }

    /**
     * With a binding the look is resolved by it against the draft; without one, the draft's node
     * under ownKey is taken as it is.
     */
    ModuleLookDoc.NodeLook look(Object target) {
        ModuleLookDoc doc = sizes.shown(work().current());
        if (target == null) return null;
        return binding == null ? Optional.ofNullable(ownKey(target))
                .flatMap(doc::node).orElse(null) : binding.lookOf(doc, target);
    }

    /**
     * Targets are grouped by their key's section in first-seen order, and each group is resolved
     * in one ModuleLookBinding.looks pass; targets without a key get no look.
     */
    Map<Object, ModuleLookDoc.NodeLook> looks(List<Object> targets) {
        ModuleLookDoc doc = sizes.shown(work().current());
        Map<Object, ModuleLookDoc.NodeLook> found = new IdentityHashMap<>();
        if (binding == null) {
            for (Object target : targets) {
                LookKey key = ownKey(target);
                ModuleLookDoc.NodeLook look = key == null ? null
                        : doc.node(key).orElse(null);
                if (look != null) found.put(target, look);
            }
            return found;
        }
        // One pass per section.
        Map<String, List<Object>> parts = new LinkedHashMap<>();
        for (Object target : targets) {
            LookKey key = LookKeys.key(target);
            if (key != null) parts.computeIfAbsent(key.s(), section ->
                    new ArrayList<>()).add(target);
        }
        for (Map.Entry<String, List<Object>> part : parts.entrySet()) {
            found.putAll(ModuleLookBinding.looks(doc, part.getKey(), part.getValue()));
        }
        return found;
    }

    /** The looks of the given things, resolved against all targets of their sections. */
    Map<Object, ModuleLookDoc.NodeLook> lookOfAll(List<Object> things) {
        if (binding == null) return looks(things);
        ModuleLookDoc doc = sizes.shown(work().current());
        Map<Object, ModuleLookDoc.NodeLook> found = new IdentityHashMap<>();
        Map<String, List<Object>> parts = new LinkedHashMap<>();
        for (Object thing : things) {
            LookKey key = LookKeys.key(thing);
            if (key != null) parts.computeIfAbsent(key.s(), name -> new ArrayList<>()).add(thing);
        }
        for (Map.Entry<String, List<Object>> part : parts.entrySet()) {
            List<Object> all = binding.targets(part.getKey());
            // Things the section does not list are added to the pass.
            Set<Object> walked = Collections.newSetFromMap(new IdentityHashMap<>());
            walked.addAll(all);
            for (Object thing : part.getValue()) if (walked.add(thing)) all.add(thing);
            Map<Object, ModuleLookDoc.NodeLook> looks =
                    ModuleLookBinding.looks(doc, part.getKey(), all);
            for (Object thing : part.getValue()) {
                ModuleLookDoc.NodeLook look = looks.get(thing);
                if (look != null) found.put(thing, look);
            }
        }
        return found;
    }

    /**
     * Chooses whether a target's edits go to the shared key ({@code all}, merging its own look into it)
     * or to its own place key.
     */
    void shareAll(Object target, boolean all) {
        LookKey key = LookKeys.keyFor(target);
        LookKey place = LookKeys.structural(target);
        if (key == null || place == null || key.equals(place) || work().readOnly()) return;
        if (all) {
            allChosen.add(key);
            aloneChosen.remove(place);
            change(doc -> {
                ObjectNode shared = doc.rawNode(key), own = doc.rawNode(place);
                if (own == null) return null;
                ObjectNode merged = shared == null
                        ? JsonNodeFactory.instance.objectNode() : shared.deepCopy();
                // Fields of the place look override the shared ones on a clash, and the copied key
                // field is removed so the shared key keeps its own.
                merged.setAll(own);
                merged.remove("key");
                return doc.withoutNode(place).withNode(key, node -> {
                    node.setAll(merged);
                    return node;
                });
            });
        } else aloneChosen.add(place);
        applyNow();
        pick(target);
    }

    /** Why the target cannot be edited, or {@code null}: newer kinds are locked on an old server. */
    String locked(Object target) {
        LookKey key = target == null ? null : LookKeys.key(target);
        return key != null && LookKey.NEW_KINDS.contains(key.k()) && oldServer()
                ? OLD_SERVER : null;
    }

    /**
     * A store reporting schema 1 counts as old; without a store the server is not treated as old.
     */
    private boolean oldServer() {
        ModuleLookStore store = owner.host().store();
        return store != null && store.serverSchema() == 1;
    }

    /**
     * Captures when asked to or when the binding has heard something since the last capture.
     */
    private void capture(boolean pick) {
        if (binding != null && (pick || binding.heard() != captured)) {
            captured = binding.heard();
            binding.capture();
        }
    }

    /**
     * The handler waits for Platform.runLater, so it runs after the newly selected tab has been
     * shown.
     */
    private final ChangeListener<Tab> sectionCameUp =
            (observed, old, fresh) -> Platform.runLater(this::sectionCameUp);

    /** Reapplies after another section is shown and re-picks the picked thing if it left the layer. */
    private void sectionCameUp() {
        if (page == null) return;
        applyNow();
        Object picked = canvas.picked();
        if (picked != null && canvas.onLayer(picked) == null && !canvas.dragging()) {
            LookKey key = LookKeys.key(picked);
            Object again = key == null ? null : index.get(key.all());
            pick(again != null && canvas.onLayer(again) != null ? again : null);
        }
        canvas.requestLayout();
    }

    /** Rebuilds the key index, the sharing counts and the hints. */
    private void rebuildIndex() {
        Map<LookKey, Object> found = new LinkedHashMap<>();
        Map<LookKey, Integer> counts = new HashMap<>();
        if (binding != null) {
            for (String part : binding.walkable()) {
                for (Object target : binding.targets(part)) {
                    for (LookKey key : LookKeys.keys(target)) found.putIfAbsent(key, target);
                    LookKey own = LookKeys.keyFor(target);
                    if (own != null && !own.byPlace()) counts.merge(own, 1, Integer::sum);
                }
            }
        }
        index = found;
        shared = counts;
        hints = hintsButton.isSelected() ? hinted() : List.of();
    }

    /** Shown nodes of the open section that have a tip or prompt, at most 600. */
    private List<Object> hinted() {
        List<Object> found = new ArrayList<>();
        for (Object target : openTargets()) {
            if (found.size() >= 600) break;
            boolean tip = LookNames.hasTip(target) && LookNames.tip(target) != null
                    && !LookNames.tip(target).isBlank();
            boolean prompt = LookNames.hasPrompt(target) && LookNames.codePrompt(target) != null
                    && !LookNames.codePrompt(target).isBlank();
            if (!tip && !prompt || !(target instanceof Node node) || LookApplier.hiddenHere(node)) continue;
            found.add(target);
        }
        return found;
    }

    /** The targets of the open section (or the body page), its button row and the module's row. */
    private List<Object> openTargets() {
        List<Object> targets = new ArrayList<>();
        if (binding == null || page == null) return targets;
        Optional<ModulePage.Section> open = page.selected();
        if (open.isPresent()) {
            targets.addAll(binding.targets(open.get().id()));
            targets.addAll(binding.targets("row:" + open.get().id()));
        } else if (page.bodyPage() != null) {
            targets.addAll(binding.targets(ModuleLookBinding.bodyPart()));
        }
        targets.addAll(binding.targets("row:_module"));
        return targets;
    }

    /** Refreshes the panel and whichever side list is open. */
    private void refreshLists() {
        ModuleLookDoc doc = sizes.shown(work().current());
        sizes.picked(canvas.picked(), work().current());
        if (panelHolder.isVisible()) {
            List<Object> picked = canvas.pickedAll();
            if (picked.size() > 1) panel.showMany(picked);
            else panel.show(canvas.picked());
        }
        if (textsButton.isSelected()) texts.show(openTargets(), doc, work().readOnly());
        if (changesButton.isSelected()) changes.show(doc, sizes.own(work().current()));
        updateButtons();
    }

    /**
     * Shows the list whose toggle is on, refreshes, and places the panel again, since an open list
     * limits it to one side.
     */
    private void sides() {
        texts.setVisible(textsButton.isSelected());
        changes.setVisible(changesButton.isSelected());
        refreshLists();
        placePanel(canvas.picked());
    }

    private void showPanel(boolean on) { panelHolder.setVisible(on); }

    /**
     * Simulation disables history, resets and list toggles. The resets menu is disabled only when
     * both entries inside are.
     */
    private void updateButtons() {
        ModuleLookWork work = work();
        boolean simulated = canvas.simulating();
        undo.setDisable(simulated || !work.history.canUndo());
        redo.setDisable(simulated || !work.history.canRedo());
        discard.setDisable(simulated || !work.dirty() || work.readOnly());
        resetAll.setDisable(simulated || work.current().isEmpty() || work.readOnly());
        resets.setDisable(discard.isDisabled() && resetAll.isDisabled());
        for (ToggleButton tool : List.of(showHidden, hintsButton, textsButton,
                changesButton)) tool.setDisable(simulated);
    }

    /**
     * The program look has its own text, since it is never edited.
     */
    private String readOnlyText() {
        return work().program() ? PROGRAM_READ_ONLY : READ_ONLY;
    }

    /** Rebuilds the looks menu: the looks, the refusal if any, then the look actions. */
    void fillLooksMenu() {
        looksMenu.setText(owner.lookName(module));
        ModuleLookWork work = work();
        List<MenuItem> items = new ArrayList<>();
        ToggleGroup group = new ToggleGroup();
        for (ModuleTabs.Choice choice : owner.looks(module)) {
            RadioMenuItem item = new RadioMenuItem(choice.label() + (choice.dirty() ? " •" : ""));
            item.setToggleGroup(group);
            item.setSelected(Objects.equals(choice.look(), work.look));
            item.setOnAction(event -> owner.chooseLook(module, choice.look()));
            items.add(item);
        }
        String refused = owner.looksRefused(module);
        if (refused != null) {
            MenuItem why = new MenuItem(refused);
            why.setDisable(true);
            items.add(why);
        }
        items.add(new SeparatorMenuItem());
        boolean off = refused != null || canvas.simulating();
        for (String action : List.of("+ Нов от началния", "Дублирай", "Преименувай", "Изтрий",
                "Използвай в магазина")) {
            MenuItem item = new MenuItem(action);
            item.setDisable(off || switch (action) {
                case "Преименувай" -> work.program() || !work.named() && work.saved.variant().isEmpty();
                case "Изтрий" -> !work.named();
                case "Използвай в магазина" -> !work.named() && !work.program();
                default -> false;
            });
            item.setOnAction(event -> owner.lookAction(module, action));
            items.add(item);
        }
        items.add(new SeparatorMenuItem());
        for (String action : List.of("Нов изглед за всички модули", "Използвай навсякъде")) {
            MenuItem item = new MenuItem(action);
            item.setDisable(off
                    || "Използвай навсякъде".equals(action) && !work.named() && !work.program());
            item.setOnAction(event -> owner.lookAction(module, action));
            items.add(item);
        }
        looksMenu.getItems().setAll(items);
    }

    /**
     * The menu is rebuilt only while it is open; otherwise it refills itself on its next opening.
     */
    void looksChanged() {
        looksMenu.setText(owner.lookName(module));
        if (looksMenu.isShowing()) fillLooksMenu();
    }

    /** Another look was chosen: drops the pick and state tied to the old one. */
    void lookChosen() {
        pick(null);
        reattaching = null;
        forgetWarning();
        flagged = List.of();
        apply.stop();
        if (page != null && binding != null) applyNow();
        updateButtons();
        looksChanged();
        if (work().program()) warn(PROGRAM_READ_ONLY);
    }

    /** Checks the module on the supported screens and flags the problems of the first screen with any. */
    void checkScreens() {
        if (page == null || binding == null || canvas.simulating()) return;
        NodeLookPanel.flushTyped(getScene());
        List<ScreenCheck.Result> results = check(ScreenCheck.SCREENS);
        ScreenCheck.Result first = results.stream().filter(r -> !r.fine()).findFirst().orElse(null);
        if (first == null) {
            flagged = List.of();
            canvas.requestLayout();
            owner.banner().ok("✓ " + title() + " се побира на всеки екран - "
                    + ScreenCheck.summary(results) + "." + ScreenCheck.programs(results));
            return;
        }
        // Switch the shown screen to the failing one.
        ModuleCanvas.Screen shown = screen.getValue();
        if (shown == null || shown.width() != first.screen().width() || shown.height() != first.screen().height()) {
            // The first item, this computer, is skipped, so the failing supported screen is
            // selected even when this computer has the same size.
            screen.getItems().stream().skip(1)
                    .filter(s -> s.width() == first.screen().width() && s.height() == first.screen().height())
                    .findFirst().ifPresent(screen::setValue);
        }
        flagged = first.findings().stream().map(ScreenCheck.Finding::node).toList();
        canvas.requestLayout();
        warn("Не се побира навсякъде (в червено - на " + first.screen().label() + "): "
                + ScreenCheck.summary(results) + "." + ScreenCheck.programs(results));
    }

    /**
     * Counts the findings the draft adds on the first screen in ScreenCheck.SCREENS; 0 without a
     * page or binding, or while simulating.
     */
    int problemsAtSmallest() {
        if (page == null || binding == null || canvas.simulating()) return 0;
        return check(List.of(ScreenCheck.SCREENS.get(0))).get(0).findings().size();
    }

    /**
     * Runs the screen check on the look as built and on the draft, returning what the draft adds;
     * the draft is applied again afterwards.
     */
    private List<ScreenCheck.Result> check(List<ResolutionProfile> screens) {
        apply.stop();
        unghost();
        ModuleLookDoc doc = work().current();
        List<ScreenCheck.Result> results;
        try {
            ModuleLookDoc asBuilt = ModuleLookDoc.empty(module);
            binding.applyDraft(asBuilt);
            splits(asBuilt);
            List<ScreenCheck.Result> programs =
                    ScreenCheck.run(canvas, ModuleSizeEdits.settle(canvas, binding, page), screens);
            if (doc.isEmpty()) { results = ScreenCheck.added(programs, programs); }
            else {
                binding.applyDraft(doc);
                splits(doc);
                results = ScreenCheck.added(
                        ScreenCheck.run(canvas, ModuleSizeEdits.settle(canvas, binding, page), screens), programs);
            }
        } finally {
            applyNow();
        }
        return results;
    }

    /**
     * The nodes currently flagged red by the screen check.
     */
    List<Node> flagged() { return flagged; }

    MenuButton looksMenu() { return looksMenu; }
    ModuleFreeEdits freeEdits() { return free; }

    ModuleCanvas canvas() { return canvas; }
    NodeLookPanel panel() { return panel; }
    LookTextsPane texts() { return texts; }
    LookChangesPane changes() { return changes; }
    ComboBox<ModuleCanvas.Screen> screenChooser() { return screen; }

    ToggleButton showHiddenButton() { return showHidden; }
    ToggleButton hintsButton() { return hintsButton; }
    List<Object> hints() { return hints; }
    ScrollPane panelHolder() { return panelHolder; }
    ToggleButton textsButton() { return textsButton; }
    ToggleButton changesButton() { return changesButton; }
    /**
     * The card's message only while the card replaces the canvas, otherwise null.
     */
    String cardText() { return area.getChildren().contains(card) ? card.getText() : null; }
    /**
     * A copy, so callers cannot change which nodes unghost restores.
     */
    Map<Node, Double> ghosts() { return new HashMap<>(ghosts); }
}
