package bg.market.desktop.ui.labels;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.labels.LabelData;
import bg.market.desktop.labels.LabelElement;
import bg.market.desktop.labels.LabelFields;
import bg.market.desktop.labels.LabelPicture;
import bg.market.desktop.labels.LabelPictures;
import bg.market.desktop.labels.LabelPrintJob;
import bg.market.desktop.labels.LabelRenderer;
import bg.market.desktop.labels.LabelTemplate;
import bg.market.desktop.labels.LabelTemplates;
import bg.market.desktop.ui.ModuleSection;
import bg.market.desktop.ui.StatusBanner;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * The label module: design label templates on a canvas and print them.
 */
public final class LabelDesignerView extends BorderPane implements ModuleSection {

    /** Roll paper: one label per page. */
    static final String ROLL = "Ролка - един етикет на страница";

    /** An A4 sheet with a grid of labels. */
    static final String SHEET = "Лист A4 с етикети";

    /** Fixed width of the element column. */
    private static final double SIDE_WIDTH = 280;

    /** The zoom choices for the canvas. The first one fits the whole label into view. */
    static final List<String> ZOOMS
            = List.of("Авто", "150 %", "200 %", "300 %", "400 %");

    private final ApiClient api;
    private final LabelTemplates store;

    private final StatusBanner banner = new StatusBanner();

    // The template list.
    private final ListView<LabelTemplate> list = new ListView<>();

    /** This template becomes the default printed from «Артикули» → <i>Разпечатай етикет</i>. */
    private final CheckBox defaultCheck
            = new CheckBox("Ползва се от „Разпечатай етикет“ в Артикули");

    // The template editor.
    private final TextField nameField = new TextField();

    private final TextField widthField = mmField(55);

    private final TextField heightField = mmField(55);

    /** The paper this template prints on. */
    private final ComboBox<String> paperBox
            = new ComboBox<>(FXCollections.observableArrayList(ROLL, SHEET));

    private final ComboBox<String> zoomBox = new ComboBox<>(FXCollections.observableArrayList(ZOOMS));

    // The sheet grid, in millimetres; shown only for the A4 paper.
    private final TextField colsField = mmField(45);

    private final TextField rowsField = mmField(45);

    private final TextField leftField = mmField(50);

    private final TextField topField = mmField(50);

    private final TextField gapXField = mmField(50);

    private final TextField gapYField = mmField(50);

    /** Warns when the grid overruns the A4 paper. */
    private final Label fitLabel = new Label();

    /** The grid row, held only so it can be shown for A4 and taken out of layout
     *  otherwise. */
    private final FlowPane sheetRow;

    private final LabelCanvas canvas = new LabelCanvas();

    /** Holds the canvas, so a large or zoomed label can be panned. */
    private final ScrollPane scroll = new ScrollPane(canvas);

    private final LabelElementForm form = new LabelElementForm();

    /** The element editor's scroll container. */
    private final ScrollPane side = new ScrollPane();

    /** The element the form currently shows. */
    private LabelElement shown;

    /** The index of the element the form shows; the form scrolls back to the top
     *  only when the selection really moves. */
    private int shownIndex = -1;

    /** A lookup against the real articles, so the label can be drawn with one. */
    private final TextField sampleField = new TextField();
    private final Label sampleLabel = new Label("Рисува се с примерен артикул.");

    private final Button saveButton = new Button("Запази шаблона");
    private final Button printButton = new Button("Печат…");

    /** The template on the canvas and in the editor. */
    private LabelTemplate current;

    /** Whether anything was edited since the last save/reload. */
    private boolean dirty;

    /** {@code true} while the editor is filled programmatically, so those writes
     *  are not mistaken for the operator's edits. */
    private boolean filling;

    /** The id of the template opened last, reopened when the module is built again. */
    private static String lastOpened;

    /** Follows a change reported by the store. */
    private final LabelTemplates.Listener synced = (message, problem) ->
            Platform.runLater(() -> {
                fromStore();
                banner.show(message, problem);
            });

    /** Width a new picture is placed at, in millimetres. */
    static final double PICTURE_MM = 15.0;

    public LabelDesignerView(ApiClient api) {
        this(api, LabelTemplates.shared());
    }

    public LabelDesignerView(ApiClient api, LabelTemplates store) {
        this.api = api;
        this.store = store;
        sheetRow = buildSheetRow();
        setLeft(buildList());
        setCenter(buildEditor());
        setRight(buildSide());

        saveButton.getStyleClass().add("accent");
        saveButton.setOnAction(e -> save());
        printButton.setOnAction(e -> print());

        canvas.onSelect(this::picked);
        canvas.onChange(() -> dirty = true);
        form.onEdit(edited -> {
            canvas.replaceSelected(edited);
            shown = edited;
        });
        form.onPickPicture(() -> pickPictureFile(true));
        // Pictures are drawn at the printer's own dot size.
        canvas.setPictureDot(LabelPrintJob.dotMmOf(store.printer()));

        // Reopen the template opened last, if the store still has it; otherwise
        // the default one.
        reload(lastOpened != null && store.byId(lastOpened).isPresent() ? lastOpened
                : store.defaultTemplate().id());
        // A save problem the store already knows about is shown as soon as the view opens.
        report();

        // The listener is added only after the first reload, and refresh() runs last so its report
        // reaches a filled editor.
        store.addListener(synced);
        store.refresh();
    }

    /** Follows a change in the store. Unsaved edits are never overwritten: then
     *  only the list is refilled. */
    private void fromStore() {
        if (current == null) {
            reload(null);
            return;
        }
        String id = current.id();
        // With unsaved edits, only the list and its selection are refreshed. The open template and
        // the canvas stay as the operator left them.
        if (dirty) {
            list.setItems(FXCollections.observableArrayList(store.all()));
            store.byId(id).ifPresent(t -> list.getSelectionModel().select(t));
            return;
        }
        // current is cleared first so the selection listener sees a different id and opens the
        // stored version again.
        current = null;
        reload(id);
    }

    // ModuleSection ────────────────────────────────────────────────────────────
    @Override public List<Node> sectionActions() { return List.of(saveButton, printButton); }

    @Override public StatusBanner sectionBanner() { return banner; }

    /** A pending edit gets one last save on leaving, and the store is no longer
     *  followed. */
    @Override public void onSectionHidden() {
        // The listener is removed so a hidden view no longer reacts to the store.
        flush();
        store.removeListener(synced);
    }

    /** A simulation ended: drop any pending edit and reload from the store without
     *  writing. */
    @Override public void simulationEnded() {
        dirty = false;
        String id = current == null ? null : current.id();
        // current is cleared without flushing, so the dropped edits are never written and the
        // reload reopens the stored template.
        current = null;
        reload(id);
    }

    /** Surfaces the store's last save problem, if there is one. */
    private void report() {
        String problem = store.lastProblem();
        if (problem != null) banner.show(problem, true);
    }

    /** Whether a change may be written; refused during a simulation. */
    private boolean writable() {
        if (SimulationGuard.refuses()) {
            banner.show("Симулация в „Изглед“ - нищо не се записва.", true);
            return false;
        }
        return true;
    }

    // Template list ─────────────────────────────────────────────────────────────
    private Node buildList() {
        list.setCellFactory(v -> new ListCell<>() {
            @Override protected void updateItem(LabelTemplate item, boolean empty) {
                super.updateItem(item, empty);
                // The default template is marked with a ✓.
                setText(empty || item == null ? null
                        : (store.isDefault(item.id()) ? "✓ " : "") + item.name());
                setTooltip(empty || item == null ? null
                        : new Tooltip(item.name() + " - " + item.sizeText()));
            }
        });
        list.setPrefWidth(235);
        list.setPrefHeight(220);
        list.setMinHeight(100);
        list.getSelectionModel().selectedItemProperty().addListener((o, was, now) -> {
            // The template is opened only when the selection moves to a different id. Selecting
            // the same template again, or clearing the selection, leaves the editor alone.
            if (now != null && (current == null || !now.id().equals(current.id()))) {
                open(now);
            }
        });
        VBox.setVgrow(list, Priority.ALWAYS);

        Button fresh = new Button("Нов");
        fresh.setOnAction(e -> {
            if (!writable()) return;
            flush();
            LabelTemplate blank = LabelTemplate.blank("Нов етикет", 58, 40);
            store.save(blank);
            reload(blank.id());
            banner.show("Нов празен етикет 58 × 40 мм - добави елементи от бутоните над платното.", false);
            report();
        });
        Button copy = new Button("Копирай");
        copy.setOnAction(e -> {
            // Saved first, so the copy is of the template as it now is.
            if (current == null || !writable()) return;
            flush();
            LabelTemplate twin = current.copy(current.name() + " (копие)");
            store.save(twin);
            reload(twin.id());
            report();
        });
        Button delete = new Button("Изтрий");
        delete.setOnAction(e -> deleteCurrent());
        Button restore = new Button("Върни началните");
        restore.setOnAction(e -> {
            if (!writable()) return;
            // Pending edits are saved first, so restoring the starters does not drop them.
            flush();
            int back = store.restoreStarters();
            // The template that was open stays open if the store still has it.
            reload(current == null ? null : current.id());
            banner.show((back == 0 ? "Началните шаблони са налице."
                            : "Върнати са " + back + " начални шаблона.")
                            + " Променен начален шаблон се връща в началния си вид"
                            + " с „Изтрий“ и после „Върни началните“.", false);
            report();
        });

        defaultCheck.setWrapText(true);
        defaultCheck.setMinHeight(Region.USE_PREF_SIZE);
        defaultCheck.setOnAction(e -> {
            if (current == null || !defaultCheck.isSelected()) return;
            // A refused write unticks the box again so it does not show a default that was never
            // stored.
            if (!writable()) { defaultCheck.setSelected(false); return; }
            store.setDefault(current.id());
            // The box is disabled once ticked, because the default can only move to another
            // template, not be switched off.
            defaultCheck.setDisable(true);
            list.refresh();                      // move the ✓ to this row
            banner.show("„Разпечатай етикет“ в Артикули вече печата с „"
                    + current.name() + "“.", false);
            report();
        });

        Label title = new Label("Шаблони");
        title.setStyle("-fx-font-weight: bold;");

        VBox left = new VBox(8, title, list,
                new HBox(6, fresh, copy, delete), restore, defaultCheck);
        left.setPrefWidth(235);
        left.setMaxWidth(235);
        return left;
    }

    // Editor ──────────────────────────────────────────────────────────────────
    private Node buildEditor() {
        nameField.setPrefWidth(180);
        nameField.textProperty().addListener((o, was, now) -> {
            if (filling || current == null) return;
            current = current.withName(now);
            dirty = true;
        });
        // The size is committed as you type it, so the canvas redraws at the new
        // dimensions at once.
        widthField.textProperty().addListener((o, was, now) -> sizeChanged());
        heightField.textProperty().addListener((o, was, now) -> sizeChanged());

        paperBox.setValue(ROLL);
        paperBox.valueProperty().addListener((o, was, now) -> sheetChanged());
        zoomBox.setValue(ZOOMS.get(0));
        zoomBox.valueProperty().addListener((o, was, now) -> applyZoom());

        FlowPane row = flow(
                together(lbl("Име"), nameField),
                together(lbl("Размер"), widthField, lbl("×"), heightField, lbl("мм")));

        FlowPane paperRow = flow(
                together(lbl("Хартия"), paperBox),
                together(lbl("Мащаб"), zoomBox));

        Button text = new Button("+ Текст");
        text.setOnAction(e -> add(LabelElement.Kind.TEXT, null));

        MenuButton field = new MenuButton("+ Поле");
        for (LabelFields.Field f : LabelFields.ALL) {
            MenuItem item = new MenuItem(f.title());
            item.setOnAction(e -> add(LabelElement.Kind.FIELD, f.key()));
            field.getItems().add(item);
        }

        Button barcode = new Button("+ Баркод");
        barcode.setOnAction(e -> add(LabelElement.Kind.BARCODE, null));

        Button qr = new Button("+ QR код");
        qr.setOnAction(e -> add(LabelElement.Kind.QR, null));

        Button line = new Button("+ Линия");
        line.setOnAction(e -> add(LabelElement.Kind.LINE, null));

        Button rect = new Button("+ Рамка");
        rect.setOnAction(e -> add(LabelElement.Kind.RECT, null));

        // A picture comes either from the bundled logo or from a file the operator
        // chooses.
        MenuButton picture = new MenuButton("+ Картинка");
        MenuItem logo = new MenuItem("Логото на CTRL36");
        logo.setOnAction(e -> addPicture(LabelPictures::ctrl36Logo, null));
        MenuItem file = new MenuItem("Картинка от файл…");
        file.setOnAction(e -> pickPictureFile(false));
        picture.getItems().addAll(logo, file);
        FlowPane tools = new FlowPane(6, 6,
                lbl("Добави:"), text, field, barcode, qr, line, rect, picture);
        tools.setAlignment(Pos.CENTER_LEFT);

        // The canvas refits to the viewport only while "Авто" is chosen.
        scroll.setStyle("-fx-background-color: #d9dde3;");
        scroll.viewportBoundsProperty().addListener((o, was, now) -> {
            if (ZOOMS.get(0).equals(zoomBox.getValue())) applyZoom();
        });
        VBox.setVgrow(scroll, Priority.ALWAYS);

        Label hint = new Label(
                "Щракни елемент, за да го избереш; влачи го, за да го преместиш; синьото квадратче в ъгъла го преоразмерява; стрелките го местят с половин милиметър (с Shift - с 2), Delete го трие.");
        hint.setWrapText(true);
        hint.setMinHeight(Region.USE_PREF_SIZE);
        hint.getStyleClass().add("text-muted");

        VBox center = new VBox(6, row, paperRow, sheetRow, tools, scroll, hint);
        BorderPane.setMargin(center, new Insets(0, 10, 0, 10));
        return center;
    }

    /** The sheet grid: how many labels across and down, where the first one sits,
     *  and how far apart they are. */
    private FlowPane buildSheetRow() {
        for (TextField field : List.of(colsField, rowsField, leftField, topField, gapXField, gapYField)) {
            field.textProperty().addListener((o, was, now) -> sheetChanged());
        }
        fitLabel.setStyle("-fx-text-fill: #9B1C1C; -fx-font-weight: bold;");

        FlowPane row = flow(
                together(lbl("Колони"), colsField, lbl("Редове"), rowsField),
                together(lbl("Отляво"), leftField, lbl("Отгоре"), topField),
                together(lbl("Между етикетите"), gapXField, lbl("×"), gapYField, lbl("мм")),
                fitLabel);
        row.setVisible(false);
        row.setManaged(false);
        return row;
    }

    /** The side column: the selected element's properties and the sample lookup. */
    private Node buildSide() {
        Label elementTitle = new Label("Елемент");
        elementTitle.setStyle("-fx-font-weight: bold;");

        Label sampleTitle = new Label("Пробен артикул");
        sampleTitle.setStyle("-fx-font-weight: bold;");
        sampleField.setPromptText("име или баркод, Enter");
        sampleField.setOnAction(e -> sample());
        // The lookup needs a live client.
        sampleField.setDisable(api == null);
        sampleLabel.setWrapText(true);
        sampleLabel.getStyleClass().add("text-muted");

        // Drawing order of the selected element.
        Button forward = new Button("Отгоре");
        forward.setTooltip(new Tooltip("Избраният елемент се рисува над съседа си"));
        forward.setOnAction(e -> canvas.reorderSelected(true));
        Button back = new Button("Отдолу");
        back.setTooltip(new Tooltip("Избраният елемент се рисува под съседа си"));
        back.setOnAction(e -> canvas.reorderSelected(false));
        Button remove = new Button("Изтрий");
        remove.setOnAction(e -> canvas.deleteSelected());
        HBox order = new HBox(6, forward, back, remove);
        VBox column = new VBox(8, elementTitle, form, order, new Separator(),
                sampleTitle, sampleField, sampleLabel);
        side.setContent(column);
        // Fit the width rather than put a horizontal bar under one field.
        side.setFitToWidth(true);
        side.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        side.getStyleClass().add("edge-to-edge");
        side.setPrefWidth(SIDE_WIDTH);
        side.setMaxWidth(SIDE_WIDTH);
        return side;
    }

    // Shows the selected element in the form; the form scrolls back to the top
    // only when the selection really changed.
    private void picked(int index) {
        LabelElement now = canvas.selected();
        // The form scrolls back to the top only when both the index and the element differ. An
        // edit that swaps in a new element at the same index keeps the form's scroll position.
        if (index != shownIndex && now != shown) side.setVvalue(0);
        shown = now;
        shownIndex = index;
        form.show(now);
    }

    /** Wrapping horizontal group — keeps the editor toolbars from being clipped
     *  or horizontally scrolled when the window is narrow. */
    private static FlowPane flow(Node... groups) {
        FlowPane row = new FlowPane(14, 6, groups);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** A label and its field kept together, so wrapping never strands one from
     *  the other. */
    private static HBox together(Node... parts) {
        HBox group = new HBox(6, parts);
        group.setAlignment(Pos.CENTER_LEFT);
        return group;
    }

    private static Label lbl(String text) {
        Label label = new Label(text);
        label.setMinWidth(Region.USE_PREF_SIZE);
        return label;
    }

    private static TextField mmField(double width) {
        TextField field = new TextField();
        field.setPrefWidth(width);
        return field;
    }

    // Actions ─────────────────────────────────────────────────────────────────
    private void open(LabelTemplate t) {
        // Pending edits to the template being left are saved before the switch.
        flush();
        current = t;
        lastOpened = t.id();

        // While filling is set, the field listeners ignore these writes, so opening a template
        // never marks it dirty.
        filling = true;
        try {
            nameField.setText(t.name());
            widthField.setText(LabelTemplate.mm(t.widthMm()));
            heightField.setText(LabelTemplate.mm(t.heightMm()));
            LabelTemplate.Sheet s = t.sheet();
            paperBox.setValue(s.a4() ? SHEET : ROLL);
            colsField.setText(String.valueOf(s.columns()));
            rowsField.setText(String.valueOf(s.rows()));
            leftField.setText(LabelTemplate.mm(s.leftMm()));
            topField.setText(LabelTemplate.mm(s.topMm()));
            gapXField.setText(LabelTemplate.mm(s.gapXMm()));
            gapYField.setText(LabelTemplate.mm(s.gapYMm()));
        } finally {
            filling = false;
        }
        showSheetRow(t.sheet().a4());

        canvas.select(-1);          // a new template starts unselected
        canvas.show(t);
        form.show(null);

        dirty = false;
        // The default cannot be unticked, only replaced by another template.
        boolean isDefault = store.isDefault(t.id());
        defaultCheck.setSelected(isDefault);
        defaultCheck.setDisable(isDefault);
        fitCheck();
        // The new size needs its own zoom applied.
        applyZoom();
    }

    /** The template the editor describes right now. */
    private LabelTemplate collect() {
        Double w = LabelElementForm.parse(widthField.getText());
        Double h = LabelElementForm.parse(heightField.getText());
        boolean typed = w != null && h != null && w >= 10 && h >= 10;
        String name = nameField.getText().strip();
        return current
                .withName(name.isEmpty() ? current.name() : name)
                .withSize(typed ? w : current.widthMm(), typed ? h : current.heightMm())
                .withSheet(sheet())
                .withElements(canvas.elements());
    }

    /** The paper the editor describes. An unreadable box counts as one label or
     *  zero millimetres. */
    private LabelTemplate.Sheet sheet() {
        // Any paper other than the A4 choice prints as one label per page.
        if (!SHEET.equals(paperBox.getValue())) return LabelTemplate.Sheet.SINGLE;
        return LabelTemplate.Sheet.a4(
                intOf(colsField, 1), intOf(rowsField, 1),
                mmOf(leftField, 0), mmOf(topField, 0),
                mmOf(gapXField, 0), mmOf(gapYField, 0));
    }

    private static int intOf(TextField field, int fallback) {
        Double value = LabelElementForm.parse(field.getText());
        // A typed fraction is rounded to the nearest count, so 2.5 becomes 3.
        return value == null ? fallback : (int) Math.round(value);
    }

    private static double mmOf(TextField field, double fallback) {
        Double value = LabelElementForm.parse(field.getText());
        return value == null ? fallback : value;
    }

    /** Applies a typed size at once, fitting the elements into it. Sizes under
     *  10 mm are ignored. */
    private void sizeChanged() {
        if (filling || current == null) return;
        Double w = LabelElementForm.parse(widthField.getText());
        Double h = LabelElementForm.parse(heightField.getText());
        // Both sizes must parse and be at least 10 mm. Otherwise this is taken as mid-typing and
        // the previous size stays.
        if (w == null || h == null || w < 10 || h < 10) return;   // mid-typing
        // The canvas elements are taken in before fitted(), so the fit applies to the latest
        // positions on the canvas.
        current = current.withSize(w, h).withElements(canvas.elements()).fitted();
        canvas.show(current);
        dirty = true;
        fitCheck();
        applyZoom();
    }

    /** Applies a paper or grid change at once. */
    private void sheetChanged() {
        if (filling || current == null) return;
        showSheetRow(SHEET.equals(paperBox.getValue()));
        current = current.withSheet(sheet()).withElements(canvas.elements());
        dirty = true;
        fitCheck();
    }

    private void showSheetRow(boolean shown) {
        // Taken out of layout, not merely hidden: a hidden row would still reserve
        // its height above the canvas.
        sheetRow.setVisible(shown);
        sheetRow.setManaged(shown);
    }

    private void fitCheck() {
        LabelTemplate.Sheet s = current.sheet();
        fitLabel.setText(s.a4() && !s.fitsA4(current.widthMm(), current.heightMm())
                ? "Не се побира на A4 (210 × 297 мм)!" : "");
    }

    /** Applies the chosen zoom and lets the scroll area pan a large or scaled label. */
    private void applyZoom() {
        if (current == null) return;
        final double screen = LabelRenderer.SCREEN_PX_PER_MM;          // pixels per millimetre on screen
        double ppm;
        if (ZOOMS.get(0).equals(zoomBox.getValue())) {
            // Fit the whole label into the viewport, at most four times actual size.
            Bounds view = scroll.getViewportBounds();
            double availW = view.getWidth()  - 24 - 2;
            double availH = view.getHeight() - 24 - 2;
            // Without a viewport yet, or with one smaller than its 26 px of padding, the canvas
            // falls back to three times actual size. Otherwise the smaller of the two axis scales
            // wins, capped at four times actual size. Example: a 500 × 300 px viewport and a 58 ×
            // 40 mm label give min(474/58, 274/40), about 6.85 px per mm.
            ppm = availW <= 0 || availH <= 0
                    ? screen * 3
                    : Math.min(screen * 4, Math.min(availW / current.widthMm(), availH / current.heightMm()));
            ppm = Math.max(screen / 4, ppm);   // never smaller than a quarter scale
        } else {
            // The choice text is read as a percentage of actual size. "200 %" becomes 200, so this
            // gives twice 96 / 25.4 pixels per millimetre. Only the first choice is not a number,
            // and it never reaches this branch.
            ppm = screen * Integer.parseInt(zoomBox.getValue().replace(" %", "")) / 100.0;
        }
        canvas.setZoom(ppm);
    }

    private void add(LabelElement.Kind kind, String fieldKey) {
        if (current == null) return;
        // A small offset so successive additions do not stack exactly on top.
        int n = canvas.elements().size();
        // The offset cycles through 2, 4, 6 and 8 mm, so the fifth new element lands on the first
        // one's spot again.
        LabelElement e = LabelElement.fresh(kind, 2 + (n % 4) * 2, 2 + (n % 4) * 2);
        if (fieldKey != null) e = e.withText(fieldKey);
        // Keep the new element inside the label.
        e = e.sized(
                Math.min(e.wMm(), Math.max(1, current.widthMm()  - e.xMm())),
                Math.min(e.hMm(), Math.max(1, current.heightMm() - e.yMm())));
        canvas.add(e);
    }

    /** Lets the operator choose a picture file; with {@code replace} it goes into
     *  the selected picture element instead of a new one. */
    private void pickPictureFile(boolean replace) {
        // A chosen file counts as a change, so it is refused during a simulation like any other
        // write.
        if (current == null || !writable()) return;     // a picture is a change, same as any other
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Картинка за етикета");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "Картинки (PNG, JPG, GIF, BMP)", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"));
        File file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) return;                       // cancelled
        LabelElement into = replace ? canvas.selected() : null;
        // The picture goes into the selected element only when that element is a picture.
        // Otherwise a new element is added.
        addPicture(() -> LabelPictures.fromFile(file.toPath()),
                into != null && into.kind() == LabelElement.Kind.IMAGE ? into : null);
    }

    /**
     * Loads a picture off the FX thread and places it back on it, unless another
     * template has been opened in the meantime.
     */
    private void addPicture(Supplier<String> source, LabelElement into) {
        if (current == null) return;
        String forTemplate = current.id();
        // Loading runs off the FX thread. A failure is reported on the banner instead of placing
        // anything.
        Thread worker = new Thread(() -> {
            try {
                String png = source.get();
                Platform.runLater(() -> {
                    // The picture is dropped when the template changed or closed while it was
                    // loading, so it never lands on the wrong template.
                    if (current == null || !current.id().equals(forTemplate)) return;
                    placePicture(png, into);
                });
            } catch (RuntimeException e) {
                Platform.runLater(() -> banner.show(e.getMessage(), true));
            }
        }, "label-picture");
        worker.setDaemon(true);                          // never in the way of a quit
        worker.start();
    }

    /** Swaps the picture into {@code into} while it is still selected; otherwise
     *  places a new picture element at the top left. */
    private void placePicture(String png, LabelElement into) {
        // The picture is swapped in only while that exact element is still selected. If the
        // selection moved during the load, a new picture element is added instead.
        if (into != null && canvas.selected() == into) {
            canvas.replaceSelected(into.withPicture(into.picture() == null
                    ? LabelPicture.of(png) : into.picture().withPng(png)));
            form.show(canvas.selected());
            return;
        }
        LabelPicture picture = LabelPicture.of(png);
        double ratio = LabelPictures.ratio(picture);
        // The width is at most PICTURE_MM and leaves 1 mm on each side. The height follows the
        // picture's ratio: with ratio 2, width 15 gives height 7.5, and both are rounded to 0.1
        // mm.
        double w = Math.min(PICTURE_MM, current.widthMm() - 2);
        double h = w / ratio;
        if (h > current.heightMm() - 2) {          // a tall picture is limited by height instead
            h = current.heightMm() - 2;
            w = h * ratio;
        }
        canvas.add(LabelElement.picture(picture, 1, 1,
                Math.round(w * 10) / 10.0, Math.round(h * 10) / 10.0));
        banner.show("Картинката е сложена горе вляво - премести я и я оразмери; "
                + "„За печат“ вдясно казва как да излезе.", false);
    }

    /* ─── persistence ─── */

    private void flush() {
        // Nothing is written while nothing changed, while nothing is open, or during a simulation.
        // Unlike save(), this shows no refusal banner.
        if (!dirty || current == null || SimulationGuard.refuses()) return;
        LabelTemplate t = collect();
        store.save(t);
        current = t;
        dirty = false;
        // Reflect the name in the list without reloading and losing focus.
        for (int i = 0; i < list.getItems().size(); i++) {
            if (list.getItems().get(i).id().equals(t.id())) list.getItems().set(i, t);
        }
        banner.show(saved(t), false);
        report();
    }

    /** The confirmation text, with a warning when the sheet grid does not fit an
     *  A4 page. */
    private static String saved(LabelTemplate t) {
        String text = "Шаблонът „" + t.name() + "“ е запазен.";
        if (t.sheet().a4() && !t.sheet().fitsA4(t.widthMm(), t.heightMm())) {
            text += " Етикетите не се побират на лист A4 - намали колоните, редовете или полетата.";
        }
        return text;
    }

    /** Saves the template shown in the editor; does nothing without one. */
    void save() {
        if (current == null || !writable()) return;
        LabelTemplate t = collect();
        store.save(t);
        current = t;
        dirty = false;
        // The list is refilled so a renamed template shows its new name.
        reload(t.id());
        // The banner shows as a problem when the grid overruns A4.
        banner.show(saved(t), t.sheet().a4() && !t.sheet().fitsA4(t.widthMm(), t.heightMm()));
        report();
    }

    private void deleteCurrent() {
        if (current == null || !writable()) return;
        Alert ask = new Alert(Alert.AlertType.CONFIRMATION,
                "Шаблонът „" + current.name() + "“ ще бъде изтрит.",
                ButtonType.OK, ButtonType.CANCEL);
        ask.setTitle("Изтриване");
        ask.setHeaderText("Да се изтрие ли шаблонът?");
        if (getScene() != null) ask.initOwner(getScene().getWindow());
        // Closing the dialog without a choice counts as Cancel.
        if (ask.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        String name = current.name();
        store.delete(current.id());
        current = null;
        dirty = false;
        reload(null);
        banner.show("„" + name + "“ е изтрит. „Върни началните“ връща началните шаблони.", false);
        report();
    }

    // Printing ────────────────────────────────────────────────────────────────
    /** Saves pending edits and opens the print dialog for the current template. */
    private void print() {
        if (current == null) return;
        // The dialog gets the template as it is stored, including any edits just flushed.
        flush();
        try {
            new LabelPrintDialog(api, store.all(), current, getScene() == null ? null : getScene().getWindow())
                    .showAndWait()
                    .ifPresent(outcome -> banner.show(outcome.text(), false));
        } catch (RuntimeException e) {
            banner.show("Грешка при печат: " + e.getMessage(), true);
        }
        // The printer may have changed in the dialog; follow its dot size.
        canvas.setPictureDot(LabelPrintJob.dotMmOf(store.printer()));
    }

    /** Refills the list and selects {@code selectId}, or the first template when
     *  it is not there. */
    private void reload(String selectId) {
        List<LabelTemplate> all = store.all();
        list.setItems(FXCollections.observableArrayList(all));
        LabelTemplate pick = all.stream().filter(t -> t.id().equals(selectId)).findFirst()
                .orElse(all.isEmpty() ? null : all.get(0));
        if (pick == null) {
            // Nothing to edit: every box is emptied, not left holding whatever the
            // last open put there.
            current = null;
            lastOpened = null;
            filling = true;
            try {
                for (TextField field : List.of(nameField, widthField, heightField, colsField, rowsField,
                        leftField, topField, gapXField, gapYField)) {
                    field.clear();
                }
                paperBox.setValue(ROLL);
            } finally {
                filling = false;
            }
            showSheetRow(false);
            fitLabel.setText("");
            defaultCheck.setSelected(false);
            defaultCheck.setDisable(true);
            canvas.select(-1);
            // A blank 58 × 40 mm label keeps the canvas drawable while no template is open.
            canvas.show(LabelTemplate.blank("", 58, 40));
            form.show(null);
            return;
        }
        list.getSelectionModel().select(pick);
        // The freshly stored copy is kept only when the same template stays open. A different pick
        // is opened by the selection listener.
        if (current != null && current.id().equals(pick.id())) current = pick;
    }

    /**
     * Looks up a real article and draws the label with it; an empty query goes back
     * to the sample article. {@code ApiClient.get} blocks, so the lookup runs off
     * the FX thread and the result is applied back on it.
     */
    @SuppressWarnings("unchecked")
    private void sample() {
        // A null text is treated as an empty query, which brings back the sample article.
        String q = sampleField.getText() == null ? "" : sampleField.getText().strip();
        if (q.isEmpty() || api == null) {
            canvas.setData(LabelData.sample());
            sampleLabel.setText("Рисува се с примерен артикул.");
            return;
        }
        Thread worker = new Thread(() -> {
            try {
                // The search result is typed as a list of articles, and only the first match is
                // drawn.
                List<ArticleResponse> rows = api.get(
                        "/api/products/search-by-name-or-barcode?q="
                                + URLEncoder.encode(q, StandardCharsets.UTF_8),
                        api.objectMapper().getTypeFactory().constructCollectionType(
                                List.class, ArticleResponse.class));
                Platform.runLater(() -> {
                    if (rows.isEmpty()) {
                        sampleLabel.setText("Няма артикул с „" + q + "“.");
                        return;
                    }
                    canvas.setData(LabelData.of(rows.get(0)));
                    sampleLabel.setText("Показва: " + rows.get(0).name());
                });
            } catch (RuntimeException e) {
                Platform.runLater(() -> sampleLabel.setText("Търсенето не стана: " + e.getMessage()));
            }
        }, "label-sample-search");
        worker.setDaemon(true);
        worker.start();
    }
}
