/*
 * Lets the user edit the till's quick keys through a table of saved entries, a form for one entry
 * and New, Save and Delete buttons. The list `keys` and the field `editing` are shared state.
 * Picking a row calls `show`, which fills the form and calls `switchKind` to enable only the
 * inputs for that kind. `save` builds a key from the form and checks it with `QuickKeys.problem`
 * against the other entries. It then replaces or appends the entry, writes the whole list with
 * `QuickKeys.save` and calls `refresh` to rebuild the table.
 */
package bg.market.desktop.ui;

import bg.market.desktop.QuickKeys;
import bg.market.desktop.ShellModules;
import bg.market.desktop.ui.till.TillLayoutValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Редакцията на бързите бутони - клавиш на касата, свързан с действие, модул или поредица клавиши.
 *
 * <p>Клавишът се записва сам: фокусира се полето и се натиска клавишът. Поредицата клавиши се
 * натиска като автомат - например F1 = Ctrl+N, F2, Enter.
 */
public final class QuickKeysView extends VBox {

    /**
     * These three labels are both the combo items and the values that `show`, `switchKind` and
     * `save` compare against, so the displayed text also drives behaviour.
     */
    static final String KIND_ACTION = "Действие на касата";
    static final String KIND_MODULE = "Отвори модул";
    static final String KIND_KEYS = "Поредица клавиши (автомат)";

    /**
     * Working copy of the stored keys; every save and delete writes this whole list back through
     * `QuickKeys.save`.
     */
    private final List<QuickKeys.Key> keys = new ArrayList<>(QuickKeys.all());
    private final TableView<QuickKeys.Key> table = new TableView<>();

    /** Клавишът на бързия бутон. Записва се сам, щом се натисне - не се изписва. */
    private final TextField keyField = capture("натисни клавиша");

    private final ComboBox<String> kind =
            new ComboBox<>(FXCollections.observableArrayList(KIND_ACTION, KIND_MODULE, KIND_KEYS));
    private final ComboBox<String> action = new ComboBox<>();
    private final ComboBox<String> module = new ComboBox<>();
    /** Поредицата клавиши, разделени със запетая. */
    private final TextField row = new TextField();
    /** Всеки натиснат тук клавиш се добавя към поредицата. */
    private final TextField addToRow = capture("натисни следващия клавиш");

    private final Label message = new Label();
    /**
     * The entry the form is showing. `show` sets it even for a blank key that is not in `keys`;
     * `indexOf` then returns -1, so `save` appends instead of replacing.
     */
    private QuickKeys.Key editing;

    /** Видими имена -> идентификатори. */
    private final Map<String, String> actionIds = new LinkedHashMap<>();
    /**
     * Insertion order keeps the combo items in source order. `save` looks the chosen display name
     * up here to get the id back, and if two ids share a name, the later `put` wins.
     */
    private final Map<String, String> moduleIds = new LinkedHashMap<>();

    public QuickKeysView() {
        setSpacing(12);
        setPadding(new Insets(12));

        // Действията от менюто не се предлагат.
        TillLayoutValidator.ACTION_NAMES.forEach((id, name) -> { if (!id.startsWith("menu.")) actionIds.put(name, id); });
        // Modules are offered by their short title, in the default shell order.
        for (String id : ShellModules.DEFAULT_ORDER) {
            moduleIds.put(ShellModules.shortTitle(id), id);
        }
        action.setItems(FXCollections.observableArrayList(actionIds.keySet()));
        module.setItems(FXCollections.observableArrayList(moduleIds.keySet()));

        TableColumn<QuickKeys.Key, String> keyCol = new TableColumn<>("Бърз бутон");
        keyCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().keys()));
        keyCol.setPrefWidth(140);
        TableColumn<QuickKeys.Key, String> whatCol = new TableColumn<>("Какво прави");
        // Only this column uses `describe`; the key column shows the raw key text.
        whatCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(describe(c.getValue())));
        whatCol.setPrefWidth(460);
        table.getColumns().add(keyCol);
        table.getColumns().add(whatCol);
        table.setPlaceholder(new Label("Още няма бързи бутони - натисни „Нов“."));
        table.setPrefHeight(260);
        // `refresh` replaces the items, and the selection can then report null; skipping null
        // keeps the form as it was after a save or delete.
        table.getSelectionModel().selectedItemProperty().addListener((o, old, now) -> {
            if (now != null) show(now);
        });

        kind.setValue(KIND_ACTION);
        // Switching kind only enables or disables inputs. Values in the other inputs stay, but
        // `save` reads only the input that matches the chosen kind.
        kind.valueProperty().addListener((o, old, now) -> switchKind());
        row.setPromptText("например: Ctrl+N, F2, Enter, F3, Enter");
        row.setPrefWidth(320);
        addToRow.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Натиснатият клавиш се добавя в края на поредицата, а полето се изчиства за следващия.
            String name = QuickKeys.name(e);
            e.consume();
            if (name != null) {
                // Example: a blank row plus F2 gives "F2"; "Ctrl+N " plus F2 gives "Ctrl+N, F2",
                // with `trim` dropping the trailing spaces first.
                row.setText(row.getText().isBlank() ? name : row.getText().trim() + ", " + name);
            }
            // Cleared after every key so the field is always empty, ready for the next one.
            addToRow.clear();
        });
        Button clearRow = new Button("Изчисти поредицата");
        clearRow.setOnAction(e -> row.clear());

        GridPane form = new GridPane();
        form.setHgap(10);
        form.setVgap(8);
        form.addRow(0, new Label("Клавиш"), keyField);
        form.addRow(1, new Label("Прави"), kind);
        form.addRow(2, new Label("Действие"), action);
        form.addRow(3, new Label("Модул"), module);
        form.addRow(4, new Label("Клавиши"), new HBox(8, row, clearRow));
        form.addRow(5, new Label(""), addToRow);

        Button fresh = new Button("Нов");
        // `show` sets `editing` to the blank key, so it is reset to null afterwards to make the
        // next save append a new entry.
        fresh.setOnAction(e -> {
            table.getSelectionModel().clearSelection();
            show(new QuickKeys.Key("", "action", null));
            editing = null;
            keyField.requestFocus();
        });
        Button save = new Button("Запази бутона");
        save.getStyleClass().add("accent");
        save.setOnAction(e -> save());
        Button delete = new Button("Изтрий");
        // Deletes by the selected row, not by `editing`, and persists right away.
        delete.setOnAction(e -> {
            QuickKeys.Key picked = table.getSelectionModel().getSelectedItem();
            if (picked == null) return;
            keys.remove(picked);
            QuickKeys.save(keys);
            refresh("„" + picked.keys() + "“ вече не е бърз бутон.", false);
        });
        HBox buttons = new HBox(8, fresh, save, delete);
        buttons.setAlignment(Pos.CENTER_LEFT);

        Label hint = new Label("Клавишът се записва, като го натиснеш в полето. „Поредица клавиши“ "
                + "натиска клавишите един след друг като автомат - например F1 = Ctrl+N, F2, Enter. "
                + "Бързите бутони важат на тази каса, във всички прозорци, преди обичайните клавиши на програмата.");
        hint.setWrapText(true);
        hint.getStyleClass().add("text-muted");
        message.setWrapText(true);
        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().addAll(hint, table, form, buttons, message);

        refresh(null, false);
        // Starts with a blank action-kind form.
        show(new QuickKeys.Key("", "action", null));
    }

    /** Текстът, с който бързият бутон се показва в таблицата. */
    static String describe(QuickKeys.Key key) {
        return switch (key.kind()) {
            // Unknown action ids fall back to showing the raw id.
            case "action" -> KIND_ACTION + ": " + TillLayoutValidator.ACTION_NAMES.getOrDefault(key.target(), key.target());
            case "module" -> KIND_MODULE + ": " + ShellModules.shortTitle(key.target());
            // Commas become arrows, e.g. "Ctrl+N, F2" shows as "Ctrl+N → F2".
            case "keys" -> "Натиска: " + (key.target() == null ? "" : key.target().replace(",", " →"));
            default -> key.target();
        };
    }

    private void show(QuickKeys.Key key) {
        editing = key;
        keyField.setText(key.keys());
        // Any kind other than module or keys is shown as an action.
        kind.setValue(switch (key.kind()) {
            case "module" -> KIND_MODULE;
            case "keys" -> KIND_KEYS;
            default -> KIND_ACTION;
        });
        // `ACTION_NAMES.get` returns null for an id it does not know, which leaves the combo
        // empty.
        action.setValue("action".equals(key.kind()) ? TillLayoutValidator.ACTION_NAMES.get(key.target()) : null);
        module.setValue("module".equals(key.kind()) ? ShellModules.shortTitle(key.target()) : null);
        row.setText("keys".equals(key.kind()) && key.target() != null ? key.target() : "");
        switchKind();
    }

    private void switchKind() {
        action.setDisable(!KIND_ACTION.equals(kind.getValue()));
        module.setDisable(!KIND_MODULE.equals(kind.getValue()));
        boolean keysKind = KIND_KEYS.equals(kind.getValue());
        row.setDisable(!keysKind);
        addToRow.setDisable(!keysKind);
    }

    private void save() {
        String chosen = kind.getValue();
        // If nothing is selected in the combo, the map lookup with a null name yields a null
        // target; `QuickKeys.problem` is what judges it.
        QuickKeys.Key key = KIND_MODULE.equals(chosen)
                ? new QuickKeys.Key(keyField.getText(), "module", moduleIds.get(module.getValue()))
                : KIND_KEYS.equals(chosen)
                ? new QuickKeys.Key(keyField.getText(), "keys", row.getText().trim())
                : new QuickKeys.Key(keyField.getText(), "action", actionIds.get(action.getValue()));

        // The entry being edited is excluded so it cannot clash with itself, e.g. re-saving F1
        // unchanged.
        List<QuickKeys.Key> others = new ArrayList<>(keys);
        if (editing != null) others.remove(editing);
        String problem = QuickKeys.problem(key, others);
        // A problem is shown in red and nothing is stored or changed.
        if (problem != null) {
            refresh(problem, true);
            return;
        }

        // Replacing at the same index keeps the entry's place in the table.
        int at = editing == null ? -1 : keys.indexOf(editing);
        if (at >= 0) keys.set(at, key); else keys.add(key);
        QuickKeys.save(keys);
        // After saving, the new key becomes the one being edited, so a second save replaces it
        // instead of adding a duplicate.
        editing = key;
        refresh("„" + key.keys() + "“ - " + describe(key) + ". Запазено.", false);
        // Selection must follow `refresh`, which swapped the items; the listener then calls `show`
        // with the saved key.
        table.getSelectionModel().select(key);
    }

    private void refresh(String text, boolean wrong) {
        // A fresh copy each time; the table never changes `keys` directly.
        table.setItems(FXCollections.observableArrayList(keys));
        message.setText(text == null ? "" : text);
        // `wrong` picks bold red for a rejected save and green for a success.
        message.setStyle(wrong ? "-fx-text-fill: #9B1C1C; -fx-font-weight: bold;" : "-fx-text-fill: #166534;");
    }

    /** Поле, което не пише, а записва името на натиснатия клавиш. */
    private static TextField capture(String prompt) {
        TextField field = new TextField();
        field.setPromptText(prompt);
        field.setEditable(false);
        field.setPrefWidth(220);
        field.getProperties().put("quick-keys.capture", Boolean.TRUE);
        field.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            String name = QuickKeys.name(e);
            if (name != null) field.setText(name);
            e.consume();
        });
        field.addEventFilter(KeyEvent.KEY_TYPED, Event::consume);
        return field;
    }
}
