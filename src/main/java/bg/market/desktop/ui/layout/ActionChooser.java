/*
 * A button that shows a till slot's assigned action and, when pressed, opens a popup where the
 * user filters and picks a replacement. show() records the slot's current action id in value;
 * open() resets the filter and fills the list from Row.of, preselecting that action. Typing
 * refills the list, arrow keys move between action rows and skip headings, and Enter or a
 * double-click passes the chosen id to onPick. The actions supplier is read afresh on every show
 * and fill, so the list always reflects its current contents.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.PosAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

/**
 * The action-assignment dropdown for till grid slots: a popup with a filter
 * box that narrows the list on every keystroke, group headers that only show
 * when a group has matches, arrow-key navigation and Enter to assign.
 */
final class ActionChooser extends Button {

    static final String FILTER_PROMPT = "Търси: име, група…";
    /**
     * Used both for the popup's width and in open() to line the popup's right edge up with the
     * button's right edge.
     */
    private static final double POPUP_WIDTH = 320;

    /** One popup row: a group heading, or a selectable action (never both). */
    record Row(String group, PosAction action) {
        boolean heading() {
            return action == null;
        }

        /**
         * The result is "group - label" for the first action whose id matches. A null id gives an
         * empty button caption.
         */
        static String text(List<PosAction> actions, String actionId) {
            if (actionId == null) {
                return "";
            }
            for (PosAction action : actions) {
                if (action.id().equals(actionId)) {
                    return action.group() + " - " + action.label();
                }
            }
            return actionId; // unknown id - show it as is
        }

        /**
         * Filters {@code actions} by {@code typed} (case-insensitive, matched
         * against label, group and action id) and lays the result out grouped,
         * in the order the groups and actions first appear.
         */
        static List<Row> of(List<PosAction> actions, String typed) {
            // A null filter counts as empty, and an empty filter matches every action; trimming
            // and Locale.ROOT lowercasing make "  Pay " match an action labelled "pay".
            String wanted = typed == null ? "" : typed.trim().toLowerCase(Locale.ROOT);
            Map<String, List<PosAction>> groups = new LinkedHashMap<>();
            for (PosAction action : actions) {
                boolean matches = wanted.isEmpty()
                        || action.label().toLowerCase(Locale.ROOT).contains(wanted)
                        || action.group().toLowerCase(Locale.ROOT).contains(wanted)
                        || action.id().toLowerCase(Locale.ROOT).contains(wanted);
                if (matches) {
                    // The LinkedHashMap keeps groups in first-seen order and gathers a group's
                    // actions even when they are not adjacent. For input A(g1), B(g2), C(g1) the
                    // rows are g1, A, C, g2, B. A group with no match never gets a key, so it
                    // never gets a heading.
                    groups.computeIfAbsent(action.group(), g -> new ArrayList<>()).add(action);
                }
            }
            List<Row> rows = new ArrayList<>();
            groups.forEach((group, members) -> {
                rows.add(new Row(group, null));
                members.forEach(member -> rows.add(new Row(group, member)));
            });
            return rows;
        }
    }

    private final Supplier<List<PosAction>> actions;
    private final Consumer<String> onPick;

    private final Popup popup = new Popup();
    private final TextField filter = new TextField();
    private final ListView<Row> list = new ListView<>();
    private final VBox box = new VBox(4);

    /** The action currently on the slot, or null. */
    private String value;

    ActionChooser(Supplier<List<PosAction>> actions, Consumer<String> onPick) {
        this.actions = actions;
        this.onPick = onPick;
        setMaxWidth(Double.MAX_VALUE);
        setFocusTraversable(false);
        setStyle("-fx-alignment: CENTER_LEFT;");
        setOnAction(e -> open());

        filter.setPromptText(FILTER_PROMPT);
        filter.textProperty().addListener((obs, was, now) -> fill(now));
        // This is an event filter, so it runs before the text field's own handlers. UP and DOWN
        // move the list selection while keyboard focus stays in the filter.
        filter.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.DOWN || e.getCode() == KeyCode.UP) {
                step(e.getCode() == KeyCode.DOWN ? 1 : -1);
                e.consume();
            } else if (e.getCode() == KeyCode.ENTER) {
                pickSelected();
                e.consume();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                popup.hide();
                e.consume();
            }
        });

        list.setCellFactory(view -> new RowCell());
        list.setPrefHeight(330);
        // Enter or double-click assigns; Escape closes.
        list.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER) {
                pickSelected();
                e.consume();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                popup.hide();
                e.consume();
            }
        });
        list.setOnMouseClicked(e -> {
            // Clicking a heading once only selects it; pickSelected ignores headings anyway.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() >= 2) {
                pickSelected();
            }
        });

        box.getChildren().setAll(filter, list);
        VBox.setVgrow(list, Priority.ALWAYS);
        box.setPadding(new Insets(6));
        box.setPrefWidth(POPUP_WIDTH);
        box.setMinWidth(POPUP_WIDTH);
        box.setStyle("-fx-background-color: white; -fx-border-color: #9AA4B2;"
                + " -fx-border-width: 1; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.25), 8, 0, 0, 2);");
        popup.getContent().add(box);
        // Clicking outside the popup closes it without picking anything.
        popup.setAutoHide(true);
        popup.setHideOnEscape(true);
    }

    /** Reflects the slot's current action on the button. */
    void show(String actionId) {
        this.value = actionId;
        setText(Row.text(actions.get(), actionId));
        setTooltip(actionId == null ? null : new Tooltip(actionId));
    }

    Popup popup() {
        return popup;
    }

    TextField filter() {
        return filter;
    }

    private void open() {
        // Clearing a field that is already empty fires no text change, so the list is refilled
        // explicitly here.
        filter.clear();
        fill("");
        Bounds bounds = localToScreen(getBoundsInLocal());
        // localToScreen gives null when the button is not in a showing window; the popup then
        // stays closed.
        if (bounds == null) {
            return;
        }
        popup.show(this, bounds.getMaxX() - POPUP_WIDTH, bounds.getMaxY() + 2);
        filter.requestFocus();
    }

    /** Refills the list; the empty filter selects the slot's CURRENT action. */
    private void fill(String typed) {
        List<Row> rows = Row.of(actions.get(), typed);
        list.getItems().setAll(rows);
        // The loop records the index of the row that holds the slot's current action, or -1 if the
        // list has none.
        int current = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).heading() && rows.get(i).action().id().equals(value)) {
                current = i;
            }
        }
        // The current action is preselected only while the filter is blank. Once the user has
        // typed, the first matching action is selected so that Enter picks the top hit.
        if (current >= 0 && (typed == null || typed.isBlank())) {
            list.getSelectionModel().select(current);
            list.scrollTo(Math.max(0, current - 3));
        } else {
            selectAction(0, 1);
        }
    }

    /** Selects the first action row at or after {@code from} going {@code direction}. */
    private void selectAction(int from, int direction) {
        List<Row> rows = list.getItems();
        // Heading rows are skipped, and the loop stops at either end of the list. For rows [g1, A,
        // g2, B] with A selected, DOWN starts at index 2 (a heading) and lands on B.
        for (int i = from; i >= 0 && i < rows.size(); i += direction) {
            if (!rows.get(i).heading()) {
                list.getSelectionModel().select(i);
                list.scrollTo(Math.max(0, i - 3));
                return;
            }
        }
        // With the same rows and A selected, UP starts at index 0, which is a heading, and runs
        // off the top. The downward search from index 0 then reselects A, so the selection stays
        // on the first action. If the list is empty, nothing is selected.
        if (direction < 0) { // no action above - search downward instead
            selectAction(from, 1);
        }
    }

    private void step(int direction) {
        int at = list.getSelectionModel().getSelectedIndex();
        // With nothing selected, the search starts at row 0 whichever key was pressed.
        selectAction(at < 0 ? 0 : at + direction, direction);
    }

    private void pickSelected() {
        Row row = list.getSelectionModel().getSelectedItem();
        // On a heading, or with no selection, the popup stays open.
        if (row == null || row.heading()) {
            return;
        }
        popup.hide();
        String id = row.action().id();
        // Choosing the action the slot already holds just closes the popup and does not call
        // onPick.
        if (!id.equals(value)) {
            onPick.accept(id);
        }
    }

    /** Group headers bold, actions indented. */
    private static final class RowCell extends ListCell<Row> {
        @Override
        protected void updateItem(Row row, boolean empty) {
            super.updateItem(row, empty);
            if (empty || row == null) {
                setText(null);
                setStyle("");
            } else if (row.heading()) {
                setText(row.group());
                setStyle("-fx-font-weight: bold; -fx-background-color: #EEF1F5;"
                        + " -fx-text-fill: #475467;");
            } else {
                // The leading spaces indent actions under their bold group heading.
                setText("   " + row.action().label());
                setStyle("");
            }
        }
    }
}
