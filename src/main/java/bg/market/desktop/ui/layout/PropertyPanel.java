/*
 * Builds a JavaFX side panel that shows editable rows for whichever part of a till layout is
 * picked, and sends each edit to Editing as a function from one layout to the next. show stores
 * the layout and the part key and calls rebuild, which clears the grid, the button box and the
 * refresher list, lets build choose rows by the key, then runs every refresher so each control
 * takes its value from the current layout. Each row helper pairs a read function, used to fill the
 * control and, in most rows, to skip writes that change nothing, with a write function that turns
 * the entered value into an edit. Static helpers format and parse numbers and change a button's
 * opening parts by index.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.PosAction;
import bg.market.desktop.ui.till.BandSpec;
import bg.market.desktop.ui.till.ColourRef;
import bg.market.desktop.ui.till.CompositeParts;
import bg.market.desktop.ui.till.LayoutEdits;
import bg.market.desktop.ui.till.LayoutFields;
import bg.market.desktop.ui.till.LayoutParts;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillLayoutValidator;
import bg.market.desktop.ui.till.TillWindowCatalog;
import bg.market.desktop.ui.till.TillWindowLook;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * The editor's side panel: the settings of the picked part of the till layout, one row each,
 * every row writing through {@link Editing}. Rows are built anew for every pick and change;
 * {@link #refreshers} fill them from {@link #layout}.
 */
final class PropertyPanel extends VBox {

    /** What the panel asks of the editor. */
    interface Host {
        /** The actions a button can run. */
        List<PosAction> actions();

        /** Picks another part of the layout. */
        void pick(String part);

        /** Where a window part sits on the sample: x, y and the sample's width and height. */
        double[] windowPartPlace(String id);

        /** The window the panel edits now. */
        void window(String window);

        /** Keeps a picture in the shop and gives its id. */
        java.util.UUID picture(byte[] bytes) throws Exception;
    }

    /** What a ready button style is called. */
    static final Map<String, String> STYLE_LABELS = TillLayoutValidator.STYLE_NAMES;

    /**
     * The names shown for a button's text direction; slotRows offers exactly these four keys and
     * stores "normal" as null.
     */
    static final Map<String, String> TEXT_MODE_LABELS = Map.of("normal", "Хоризонтално",
            "turn", "Отгоре надолу", "turnBack", "Отдолу нагоре", "stack", "Буква под буква");

    /** The words for the values of the layout's choice fields. */
    private static final Map<String, String> CHOICE_NAMES = choiceNames();

    final Host host;
    final Editing editing;
    /**
     * The layout the rows read from; show replaces it, and refreshers and commit handlers read
     * this field when they run, not when they were built.
     */
    TillLayout layout;
    /** The window the window rows are for; empty for all windows. */
    String window = "";
    /**
     * Each entry pushes the current layout's value into one control; rebuild clears the list,
     * build refills it, and running them all is what gives new controls their values.
     */
    final List<Runnable> refreshers = new ArrayList<>();
    /** A hint under the rows. */
    final Label note = new Label();

    /**
     * show turns a null pick into the whole-layout key, so the string tests in build never see
     * null.
     */
    private String part = LayoutParts.LAYOUT;
    private final Label title = new Label();
    private final GridPane rows = new GridPane();
    private final VBox after = new VBox(4);
    private final PaletteEditor palette;
    /**
     * The next free grid row; addRow and addWide use it and move it on, and rebuild sets it back
     * to zero.
     */
    private int row;

    PropertyPanel(Host host, Editing editing) {
        super(8);
        this.host = host;
        this.editing = editing;
        palette = new PaletteEditor(editing);
        getStyleClass().add("property-panel");
        setPadding(new Insets(8));
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        title.setWrapText(true);
        note.setWrapText(true);
        note.getStyleClass().add("text-muted");
        rows.setHgap(6);
        rows.setVgap(4);
        // The name column takes 42 percent of the grid's width and the value column grows into the
        // rest.
        ColumnConstraints names = new ColumnConstraints();
        names.setPercentWidth(42);
        ColumnConstraints values = new ColumnConstraints();
        values.setHgrow(Priority.ALWAYS);
        rows.getColumnConstraints().setAll(names, values);
        // Top to bottom: title, the grid of rows, the buttons that lead to other parts, then the
        // hint.
        getChildren().setAll(title, rows, after, note);
    }

    /** Shows the settings of a part of the layout. */
    void show(TillLayout layout, String part) {
        this.layout = layout;
        this.part = part == null ? LayoutParts.LAYOUT : part;
        rebuild();
    }

    /** Builds the rows of the shown part again. */
    void rebuild() {
        // The previous part's controls, buttons and refreshers are dropped first; without this,
        // old rows would stay in the grid and their refreshers would still run.
        rows.getChildren().clear();
        after.getChildren().clear();
        refreshers.clear();
        row = 0;
        note.setText("");
        title.setText(LayoutParts.label(part));
        // With no layout only the title is set, the refresher list stays empty, and the next line
        // does nothing.
        if (layout != null) build();
        // Filling runs only after every row exists and is placed.
        refreshers.forEach(Runnable::run);
    }

    private void build() {
        // Rows go into the grid as they are made; buttons that lead to other parts are gathered
        // here and placed below the grid at the end.
        List<Node> buttons = new ArrayList<>();
        if (part.startsWith("windows:part:")) {
            // The text after the prefix is the window part's id: the key windows:part:total passes
            // total.
            WindowPartRows.rows(this, window, part.substring("windows:part:".length()), buttons);
        } else if (LayoutParts.isWindows(part)) {
            WindowTextRows.chooser(this);
            // kind stays null unless the key starts with the windows prefix; only a kind listed in
            // TillWindowLook.PARTS gets just its own rows, and any other window key gets the full
            // window overview.
            String kind = part.startsWith(LayoutParts.WINDOWS_PREFIX)
                    ? part.substring(LayoutParts.WINDOWS_PREFIX.length()) : null;
            if (kind != null && TillWindowLook.PARTS.containsKey(kind)) {
                for (String key : TillWindowLook.PARTS.get(kind)) windowRow(TillWindowLook.prop(key), window);
            } else {
                WindowRowRows.rows(this, window, buttons);
                WindowTextRows.rows(this, window);
                note.setText("Щракни част от прозореца на образеца, за да я промениш." + WindowOwnNote.of(layout));
            }
        } else if (LayoutParts.KEYBOARD.equals(part)) {
            // Keyboard settings are written with an empty window name, the same value the window
            // field holds for all windows.
            for (BandSpec.Prop prop : TillWindowLook.KEYBOARD_PROPS) windowRow(prop, "");
        } else if (LayoutParts.PALETTE.equals(part)) {
            // The palette editor is refilled through a refresher, so it gets the layout on every
            // rebuild like the other rows.
            refreshers.add(() -> palette.show(layout));
            addWide(palette);
        } else if (LayoutParts.STYLES.equals(part)) {
            // One button per ready style; clicking picks that style's part, which is then shown
            // through styleRows.
            for (String style : LayoutEdits.readyStyles(layout)) {
                Button open = panelButton(STYLE_LABELS.getOrDefault(style, style), "Цветовете и размерът на тези бутони");
                open.setOnAction(e -> host.pick(LayoutParts.STYLE_PREFIX + style));
                buttons.add(open);
            }
        } else if (LayoutParts.isStyle(part)) {
            styleRows(LayoutParts.styleName(part));
        } else if (LayoutParts.isSlot(part)) {
            slotRows(LayoutParts.slotId(part));
        } else if (LayoutParts.isBand(part)) {
            bandRows(part);
        } else if (LayoutParts.LOGO.equals(part) && layout.logo() != null) {
            choiceRow("Място", l -> List.of(TillLayout.Logo.HEADER, TillLayout.Logo.TOTAL),
                    Map.of(TillLayout.Logo.HEADER, "Горе в сметката", TillLayout.Logo.TOTAL, "До сумата"),
                    l -> l.logo() == null ? TillLayout.Logo.HEADER : l.logo().place(),
                    value -> l -> LayoutEdits.logoPlace(l, value));
        } else {
            // Rows come from the field catalogue for this part; the panel part adds the column
            // width rows for functions and keys after them.
            for (LayoutFields.Field field : LayoutFields.of(part)) fieldRow(field);
            if (LayoutParts.PANEL.equals(part)) {
                ButtonSizeRows.columnRows(this, "Колони на функциите (%)", LayoutEdits.FUNCTIONS);
                ButtonSizeRows.columnRows(this, "Колони на клавишите (%)", LayoutEdits.KEYS);
            }
        }
        after.getChildren().setAll(buttons);
    }

    /** One field of the layout's field catalogue, written by its path. */
    private void fieldRow(LayoutFields.Field field) {
        String path = field.path();
        // Reads the stored value at the path and falls back to the catalogue default, so an unset
        // field still shows a value.
        Function<TillLayout, Object> read = l -> {
            Object value = LayoutEdits.get(l, path);
            return value != null ? value : LayoutFields.defaultOf(path);
        };
        switch (field.kind()) {
            // Text that is not a valid colour reference reads as no colour; a picked colour is
            // stored as its text form.
            case COLOUR -> colourRow(field.label(), l -> read.apply(l) instanceof String s && ColourRef.isValid(s)
                    ? ColourRef.parse(s) : null, ref -> l -> LayoutEdits.set(l, path, ref.toString()), null);
            case NUMBER -> numberRow(field.label(), field.min(), field.max(), field.step(),
                    l -> read.apply(l) instanceof Number n ? n.doubleValue() : field.min(),
                    value -> l -> LayoutEdits.set(l, path, value), null);
            // Stored as a fraction and shown times 100: a stored 0.25 shows 25, typing 30 stores
            // 0.3, and min and max are checked against the shown number.
            case PERCENT -> numberRow(field.label(), field.min(), field.max(), field.step(),
                    l -> read.apply(l) instanceof Number n ? n.doubleValue() * 100 : field.min(),
                    value -> l -> LayoutEdits.set(l, path, value / 100), null);
            case FLAG -> flagRow(field.label(), l -> Boolean.TRUE.equals(read.apply(l)),
                    value -> l -> LayoutEdits.set(l, path, value));
            // Blank text is stored as null, leaving the field unset; the prompt is empty.
            case TEXT -> labelRow(field.label(), l -> read.apply(l) == null ? "" : read.apply(l).toString(),
                    value -> l -> LayoutEdits.set(l, path, value.isBlank() ? null : value), l -> "");
            // withCurrent keeps the stored style in the list even when it is not among the ready
            // styles.
            case STYLE -> choiceRow(field.label(), l -> withCurrent(new ArrayList<>(LayoutEdits.readyStyles(l)),
                    String.valueOf(read.apply(l))), STYLE_LABELS, l -> String.valueOf(read.apply(l)),
                    value -> l -> LayoutEdits.set(l, path, value));
            // Numbers are shown through number so a stored 2.0 reads as "2" and can match a choice
            // key; a NUMBER_CHOICE value is parsed back into a number before it is stored, while a
            // CHOICE value is stored as text.
            case NUMBER_CHOICE, CHOICE -> choiceRow(field.label(), l -> field.choices(), CHOICE_NAMES,
                    l -> read.apply(l) instanceof Number n ? number(n.doubleValue()) : String.valueOf(read.apply(l)),
                    value -> l -> LayoutEdits.set(l, path, field.kind() == LayoutFields.Kind.CHOICE ? value : parse(value)));
        }
    }

    /** A band's own settings: shown, height, colours and the properties of its type. */
    private void bandRows(String type) {
        // type is the whole part key, passed as it is to BandSpec.of and to every band lookup and
        // edit.
        BandSpec.Type spec = BandSpec.of(type);
        // Only hideable bands get the flag; a band missing from the layout reads as not shown.
        if (spec.hideable()) {
            flagRow("Показана", l -> l.band(type) != null && l.band(type).shown(),
                    value -> l -> LayoutEdits.showBand(l, type, value));
        }
        colourRow("Фон", l -> l.band(type) == null ? null : l.band(type).bg(),
                ref -> l -> LayoutEdits.band(l, type, b -> b.withBg(ref)), null);
        // The band's background is passed as the ground the text colour is shown against.
        colourRow("Текст", l -> l.band(type) == null ? null : l.band(type).text(),
                ref -> l -> LayoutEdits.band(l, type, b -> b.withText(ref)),
                l -> l.band(type) == null ? null : l.band(type).bg());
        for (BandSpec.Prop prop : spec.props()) {
            // A band missing from the layout shows the property's fallback.
            propRow(prop, l -> l.band(type) == null ? prop.fallback() : l.band(type).prop(prop.key()),
                    value -> l -> LayoutEdits.band(l, type, b -> b.withProp(prop.key(), value)));
        }
    }

    /** One setting of the windows, for the window shown or for all of them. */
    private void windowRow(BandSpec.Prop prop, String which) {
        // which is empty for all windows; both it and the window's title go to every write.
        String title = TillWindowCatalog.titleOf(which);
        propRow(prop, l -> TillWindowLook.value(TillWindowCatalog.view(l, which), prop.key()),
                value -> l -> TillWindowLook.set(l, which, title, prop.key(), value));
    }

    /** A row for a property described by its kind. */
    private void propRow(BandSpec.Prop prop, Function<TillLayout, Object> read,
                         Function<Object, UnaryOperator<TillLayout>> write) {
        switch (prop.kind()) {
            case COLOUR -> colourRow(prop.label(), l -> read.apply(l) instanceof String s && ColourRef.isValid(s)
                    ? ColourRef.parse(s) : null, ref -> write.apply(ref.toString()), null);
            // The step depends on the range: a 0 to 1 property steps by 0.05, a 0 to 100 property
            // by 1.
            case NUMBER -> numberRow(prop.label(), prop.min(), prop.max(), prop.max() - prop.min() <= 2 ? 0.05 : 1,
                    l -> read.apply(l) instanceof Number n ? n.doubleValue() : prop.min(), value -> write.apply(value), null);
            case FLAG -> flagRow(prop.label(), l -> Boolean.TRUE.equals(read.apply(l)), value -> write.apply(value));
            // The prompt shows the property's fallback as the words used when the field is left
            // empty.
            case TEXT -> labelRow(prop.label(), l -> read.apply(l) == null ? "" : read.apply(l).toString(),
                    value -> write.apply(value.isBlank() ? null : value), l -> String.valueOf(prop.fallback()));
            case CHOICE -> choiceRow(prop.label(), l -> prop.choices(), TillWindowLook.CHOICE_NAMES,
                    l -> String.valueOf(read.apply(l)), value -> write.apply(value));
            case PICTURE -> {
                Button choose = new Button("Избери снимка…");
                // A cancelled dialog does nothing; otherwise the file is read, scaled by
                // PictureScaler, kept through host.picture, and the returned id is written as
                // text.
                choose.setOnAction(e -> {
                    javafx.stage.FileChooser files = new javafx.stage.FileChooser();
                    files.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Снимки", "*.png", "*.jpg", "*.jpeg"));
                    // With the panel not in a scene the dialog gets no owner window.
                    java.io.File file = files.showOpenDialog(getScene() == null ? null : getScene().getWindow());
                    if (file == null) return;
                    try {
                        byte[] picture = PictureScaler.prepare(java.nio.file.Files.readAllBytes(file.toPath())).bytes();
                        editing.change(write.apply(host.picture(picture).toString()));
                    } catch (Exception failed) {
                        note.setText("Снимката не е сложена: " + failed.getMessage());
                    }
                });
                Button none = new Button("Без снимка");
                // Writes null, clearing the picture.
                none.setOnAction(e -> editing.change(write.apply(null)));
                addRow(prop.label(), new javafx.scene.layout.HBox(6, choose, none));
            }
        }
    }

    /** A ready style: its colours, size and letters. */
    private void styleRows(String name) {
        // A style missing from the layout reads as no colours, a text size of 14 and a minimum
        // height of 0.
        colourRow("Фон", l -> l.style(name) == null ? null : l.style(name).bg(),
                ref -> l -> LayoutEdits.style(l, name, s -> s.withBg(ref)), null);
        colourRow("Текст", l -> l.style(name) == null ? null : l.style(name).text(),
                ref -> l -> LayoutEdits.style(l, name, s -> s.withText(ref)),
                l -> l.style(name) == null ? null : l.style(name).bg());
        numberRow("Размер на текста (px)", 8, 60, 0.5, l -> l.style(name) == null ? 14 : l.style(name).size(),
                value -> l -> LayoutEdits.style(l, name, s -> s.withSize(value)), null);
        numberRow("Най-малка височина (px)", 0, 200, 1, l -> l.style(name) == null ? 0 : (double) l.style(name).minHeight(),
                value -> l -> LayoutEdits.style(l, name, s -> s.withMinHeight((int) Math.round(value))), null);
        flagRow("Главни букви", l -> l.style(name) != null && l.style(name).upper(),
                value -> l -> LayoutEdits.style(l, name, s -> s.withUpper(value)));
        flagRow("С икона", l -> l.style(name) != null && l.style(name).icon(),
                value -> l -> LayoutEdits.style(l, name, s -> s.withIcon(value)));
    }

    /** One button: what it does and says, its look, its place in a grid and its sub-menu. */
    private void slotRows(String id) {
        // The action chooser writes directly through editing without comparing to the stored
        // action; its refresher shows the slot's action, or null when the slot is gone.
        ActionChooser chooser = new ActionChooser(host::actions,
                value -> editing.change(l -> LayoutEdits.slot(l, id, s -> s.withAction(value))));
        addRow("Действие", chooser);
        refreshers.add(() -> {
            TillLayout.Slot slot = LayoutEdits.findSlot(layout, id);
            chooser.show(slot == null ? null : slot.action());
        });
        // The prompt is the display name of the button's action, so an empty label shows what the
        // button says by default.
        labelRow("Надпис", l -> LayoutEdits.findSlot(l, id) == null || LayoutEdits.findSlot(l, id).label() == null
                        ? "" : LayoutEdits.findSlot(l, id).label(),
                value -> l -> LayoutEdits.slot(l, id, s -> s.withLabel(value)),
                l -> LayoutEdits.findSlot(l, id) == null ? "" : actionLabel(LayoutEdits.findSlot(l, id).action()));
        IconChooser icon = new IconChooser(value -> editing.change(l -> LayoutEdits.slot(l, id, s -> s.withIcon(value))));
        addRow("Икона", icon);
        refreshers.add(() -> {
            TillLayout.Slot slot = LayoutEdits.findSlot(layout, id);
            icon.show(slot == null ? null : slot.icon());
        });
        // "normal" is stored as null and a null mode reads back as normal, keeping the default out
        // of the layout.
        choiceRow("Текст", l -> List.of("normal", "turn", "turnBack", "stack"), TEXT_MODE_LABELS,
                l -> LayoutEdits.findSlot(l, id) == null || LayoutEdits.findSlot(l, id).textMode() == null
                        ? "normal" : LayoutEdits.findSlot(l, id).textMode(),
                value -> l -> LayoutEdits.slot(l, id, s -> s.withTextMode("normal".equals(value) ? null : value)));
        // The style list keeps the slot's own style selectable even when it is not a ready style.
        choiceRow("Вид", l -> {
            TillLayout.Slot slot = LayoutEdits.findSlot(l, id);
            return withCurrent(new ArrayList<>(LayoutEdits.readyStyles(l)), slot == null ? null : slot.style());
        }, STYLE_LABELS, l -> LayoutEdits.findSlot(l, id) == null ? null : LayoutEdits.findSlot(l, id).style(),
                value -> l -> LayoutEdits.slot(l, id, s -> s.withStyle(value)));
        // Size rows appear only for a slot that sits in a grid.
        if (LayoutEdits.gridOf(layout, id) != null) ButtonSizeRows.slotRows(this, id);
        TillLayout.Slot slot = LayoutEdits.findSlot(layout, id);
        // One group of sub-menu rows per opening part, counted from the layout at build time, each
        // given its index as a one-item list.
        int parts = slot == null || slot.parts() == null ? 0 : slot.parts().size();
        for (int i = 0; i < parts; i++) new SubMenuRows(this, id).rows(List.of(i));
    }

    // ---- rows -----------------------------------------------------------------

    void addRow(String label, Node node) {
        Label name = new Label(label);
        name.setWrapText(true);
        rows.add(name, 0, row);
        rows.add(node, 1, row++);
    }

    void addWide(Node node) {
        // The node spans both columns of one row.
        rows.add(node, 0, row++, 2, 1);
    }

    /** A number between {@code min} and {@code max}, written when Enter is pressed or the field is left. */
    void numberRow(String label, double min, double max, double step,
                   Function<TillLayout, Double> read, Function<Double, UnaryOperator<TillLayout>> write, String tip) {
        TextField field = new TextField();
        field.setPrefColumnCount(6);
        // The prompt shows the range and step: min 0, max 100, step 1 gives "0 - 100, през 1".
        field.setPromptText(number(min) + " - " + number(max) + (step > 0 ? ", през " + number(step) : ""));
        if (tip != null) field.setTooltip(new Tooltip(tip));
        commit(field, typed -> {
            Double value = parse(typed);
            if (value == null) return;
            // Text that is not a number is ignored; a number is clamped to the range, so with min
            // 8 and max 60 typing 70 gives 60.
            double kept = Math.max(min, Math.min(max, value));
            // Writes only when the clamped value differs from the stored one, so leaving an
            // untouched field makes no edit.
            if (kept != read.apply(layout)) editing.change(write.apply(kept));
        });
        refreshers.add(() -> field.setText(number(read.apply(layout))));
        addRow(label, field);
    }

    /** A whole number that may be left empty. */
    void optionalNumberRow(String label, int min, int max,
                           Function<TillLayout, Integer> read, Function<Integer, UnaryOperator<TillLayout>> write) {
        TextField field = new TextField();
        field.setPrefColumnCount(6);
        field.setPromptText("както е (" + min + " - " + max + ")");
        commit(field, typed -> {
            // Blank means unset and writes null; text that is not a number is ignored.
            Double value = typed.isBlank() ? null : parse(typed);
            if (!typed.isBlank() && value == null) return;
            // A number is rounded, then clamped: with min 1 and max 10, typing 3.6 gives 4 and
            // typing 0 gives 1.
            Integer next = value == null ? null : (int) Math.max(min, Math.min(max, Math.round(value)));
            // Objects.equals lets null be compared with a stored value or with null.
            if (!java.util.Objects.equals(next, read.apply(layout))) editing.change(write.apply(next));
        });
        refreshers.add(() -> {
            Integer now = read.apply(layout);
            field.setText(now == null ? "" : now.toString());
        });
        addRow(label, field);
    }

    /** One of a list of values, shown by their names. */
    void choiceRow(String label, Function<TillLayout, List<String>> values, Map<String, String> names,
                   Function<TillLayout, String> read, Function<String, UnaryOperator<TillLayout>> write) {
        ComboBox<String> box = new ComboBox<>();
        box.setMaxWidth(Double.MAX_VALUE);
        box.setConverter(new StringConverter<>() {
            @Override public String toString(String value) {
                // Null shows as empty, and a value without a name shows as itself.
                return value == null ? "" : names.getOrDefault(value, value);
            }

            @Override public String fromString(String text) {
                return text;
            }
        });
        // Set while a refresher fills the box; setting items or the value can fire the box's
        // action, and the flag keeps that from being taken as a user's choice.
        boolean[] filling = {false};
        box.setOnAction(e -> {
            String value = box.getValue();
            // A null value or one equal to the stored value makes no edit.
            if (!filling[0] && value != null && !value.equals(read.apply(layout))) editing.change(write.apply(value));
        });
        refreshers.add(() -> {
            filling[0] = true;
            box.getItems().setAll(values.apply(layout));
            box.setValue(read.apply(layout));
            filling[0] = false;
        });
        addRow(label, box);
    }

    /** A colour from the palette or any other. */
    void colourRow(String label, Function<TillLayout, ColourRef> read,
                   Function<ColourRef, UnaryOperator<TillLayout>> write, Function<TillLayout, ColourRef> ground) {
        // Each colour the field reports is written through editing without comparing to the stored
        // colour.
        ColourField field = new ColourField(ref -> editing.change(write.apply(ref)));
        // When given, the field reads the colour it is shown against from the current layout each
        // time it asks.
        if (ground != null) field.readAgainst(() -> ground.apply(layout));
        refreshers.add(() -> field.show(layout, read.apply(layout)));
        addRow(label, field);
    }

    void flagRow(String label, Function<TillLayout, Boolean> read, Function<Boolean, UnaryOperator<TillLayout>> write) {
        CheckBox box = new CheckBox();
        // Each click writes the new state without comparing to the stored one.
        box.setOnAction(e -> editing.change(write.apply(box.isSelected())));
        refreshers.add(() -> box.setSelected(Boolean.TRUE.equals(read.apply(layout))));
        addRow(label, box);
    }

    /** Words; empty leaves the words the program gives, shown as the prompt. */
    void labelRow(String label, Function<TillLayout, String> read, Function<String, UnaryOperator<TillLayout>> write,
                  Function<TillLayout, String> prompt) {
        TextField field = new TextField();
        commit(field, typed -> {
            // The typed text is stripped before comparing and writing, so added spaces alone make
            // no edit.
            if (!typed.strip().equals(read.apply(layout))) editing.change(write.apply(typed.strip()));
        });
        refreshers.add(() -> {
            field.setText(read.apply(layout));
            field.setPromptText(prompt.apply(layout));
        });
        addRow(label, field);
    }

    /**
     * Runs the handler on Enter and again when the field loses focus, so one typing can reach the
     * handler twice; the handlers compare with the stored value before writing.
     */
    private static void commit(TextField field, java.util.function.Consumer<String> then) {
        field.setOnAction(e -> then.accept(field.getText() == null ? "" : field.getText()));
        field.focusedProperty().addListener((obs, was, now) -> {
            if (!now) then.accept(field.getText() == null ? "" : field.getText());
        });
    }

    /** What the program calls an action. */
    String actionLabel(String action) {
        // An action with no name is shown by its key, and no action shows as empty.
        return action == null ? "" : TillLayoutValidator.ACTION_NAMES.getOrDefault(action, action);
    }

    // ---- helpers ----------------------------------------------------------------

    private static Map<String, String> choiceNames() {
        // Animation names go in first and the fixed words below are put over them, so on a shared
        // key these words win.
        Map<String, String> names = new java.util.HashMap<>(CompositeParts.ANIMATIONS);
        names.putAll(Map.of("left", "вляво", "right", "вдясно", "run", "обикаля", "pulse", "пулсира",
                "steady", "свети", "auto", "сами", "square", "в квадрат", "column", "в колона", "row", "в ред"));
        return names;
    }

    /** A number as it is typed: no trailing zeros, at most two decimals. */
    static String number(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "";
        // Rounded half up to two decimals, then trailing zeros dropped: 12.345 gives 12.35, 2.50
        // gives 2.5 and 3.0 gives 3; NaN and infinity give empty text.
        String text = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return "-0".equals(text) ? "0" : text;
    }

    /** A typed number, with a comma or a point; null when it is not one. */
    static Double parse(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            // Spaces are removed and a comma becomes a point, so "1 234,5" reads as 1234.5; text
            // that parses to NaN or infinity gives null.
            double value = Double.parseDouble(text.strip().replace(" ", "").replace(',', '.'));
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    /**
     * A compact button that does not take focus from the keyboard, at least 28 pixels wide.
     */
    static Button smallButton(String text) {
        Button button = new Button(text);
        button.setFocusTraversable(false);
        button.setMinWidth(28);
        button.setStyle("-fx-padding: 2 6 2 6;");
        return button;
    }

    static Button panelButton(String text, String tip) {
        // A button that fills the panel's width and wraps long names.
        Button button = new Button(text);
        button.setMaxWidth(Double.MAX_VALUE);
        button.setWrapText(true);
        button.setTooltip(new Tooltip(tip));
        return button;
    }

    /** The values with the current one added, so it stays selectable. */
    static List<String> withCurrent(List<String> values, String current) {
        // A copy; a missing current value is added at the end, and a null current adds nothing.
        List<String> all = new ArrayList<>(values);
        if (current != null && !all.contains(current)) all.add(current);
        return all;
    }

    /**
     * A copy without the part at that index; an index out of range gives an unchanged copy.
     */
    static List<TillLayout.Part> without(List<TillLayout.Part> parts, int at) {
        List<TillLayout.Part> left = new ArrayList<>(parts);
        if (at >= 0 && at < left.size()) left.remove(at);
        return left;
    }

    /** A part of a button that opens; null when there is none at {@code at}. */
    static TillLayout.Part partOf(TillLayout layout, String id, Integer at) {
        // Null when there is no layout, no such slot, no parts list, or the index is null or out
        // of range.
        TillLayout.Slot slot = layout == null ? null : LayoutEdits.findSlot(layout, id);
        return slot == null || slot.parts() == null || at == null || at < 0 || at >= slot.parts().size()
                ? null : slot.parts().get(at);
    }

    static TillLayout changePart(TillLayout layout, String id, Integer at, UnaryOperator<TillLayout.Part> change) {
        // A slot without a parts list is left as it is; otherwise its parts are replaced by a
        // changed copy.
        return LayoutEdits.slot(layout, id, s -> s.parts() == null ? s : s.withParts(changeAt(s.parts(), at, change)));
    }

    static List<TillLayout.Part> changeAt(List<TillLayout.Part> parts, Integer at, UnaryOperator<TillLayout.Part> change) {
        List<TillLayout.Part> next = new ArrayList<>(parts);
        // Only a valid index is changed; a null or out-of-range index gives an unchanged copy.
        if (at != null && at >= 0 && at < next.size()) next.set(at, change.apply(next.get(at)));
        return next;
    }
}
