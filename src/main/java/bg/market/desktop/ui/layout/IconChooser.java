/*
 * A button that shows the current icon's glyph and name, and on press opens a popup with a filter
 * field, a no-icon button and a scrolling grid of icon cells. Every change to the filter text
 * reruns the IconSet search, resets the page to the first PAGE results and marks one cell. A
 * single click marks a cell, and a double click or Enter takes the marked name. A pick reaches the
 * owner only through onPick, and only when it differs from the name last passed to show, which is
 * the only place value changes.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.IconSet;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Popup;

/**
 * Бутон за избор на икона с попъп решетка и живо търсене сред {@link IconSet}. Решетката е от 40x40 бутона и се
 * филтрира при всяка промяна на текста. Попъпът е {@link Popup} с autoHide; Enter взема маркираната икона, Escape
 * затваря. Стойност {@code null} е валидна (без икона); ако иконата липсва в {@link IconSet}, тя се показва с
 * предупреждение в подсказката.
 */
final class IconChooser extends Button {

    static final String NONE_TEXT = "Без икона";
    static final String FILTER_PROMPT = "Търси: card, пари, кошница…";
    /**
     * Cells drawn per page. For example, 500 results draw 240, then 480, then 500 as "more" is
     * pressed.
     */
    static final int PAGE = 240;

    private static final double CELL = 40;
    private static final double POPUP_WIDTH = 340;

    private static final String CELL_STYLE = "-fx-background-color: #F2F4F7; -fx-background-radius: 3; -fx-padding: 0;";
    private static final String CELL_CHOSEN_STYLE = "-fx-background-color: #BFD7FF; -fx-background-radius: 3; -fx-padding: 0; -fx-border-color: #2F6FEB; -fx-border-radius: 3;";

    private final Consumer<String> onPick;
    private final Popup popup = new Popup();
    private final TextField filter = new TextField();
    private final FlowPane grid = new FlowPane(4, 4);
    private final ScrollPane scroll = new ScrollPane(grid);
    private final Button more = new Button("Покажи още");
    private final Label chosenName = new Label();
    private final VBox box = new VBox(4);
    /**
     * The latest search result. shown stays between 0 and its size.
     */
    private List<String> found = List.of();
    private int shown;
    /**
     * The name last passed to show. Picks equal to it do not call onPick.
     */
    private String value;
    /**
     * The marked name that Enter takes. It is null only when found is empty.
     */
    private String chosen;

    IconChooser(Consumer<String> onPick) {
        this.onPick = onPick;
        setMaxWidth(Double.MAX_VALUE);
        setFocusTraversable(false);
        setStyle("-fx-alignment: CENTER_LEFT;");
        // По подразбиране Button разбира _ в текста като мнемоника и го скрива; "card_payment" би станало
        // "cardpayment". Това са имена на символи, не препратки към клавиатурата.
        setMnemonicParsing(false);
        setOnAction(e -> open());

        filter.setPromptText(FILTER_PROMPT);
        // Clearing an already empty field fires no change, so open also calls fill("") directly.
        filter.textProperty().addListener((obs, was, now) -> fill(now));
        // An event filter sees Enter and Escape before the field itself does. Enter with nothing
        // marked is consumed but leaves the popup open.
        filter.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER) {
                take(chosen);
                e.consume();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                popup.hide();
                e.consume();
            }
        });

        Button none = new Button(NONE_TEXT);
        none.setFocusTraversable(false);
        none.setOnAction(e -> {
            popup.hide();
            // Picking no icon while no icon is already set only closes the popup.
            if (value != null) {
                onPick.accept(null);
            }
        });

        more.setFocusTraversable(false);
        more.setMaxWidth(Double.MAX_VALUE);
        more.setOnAction(e -> {
            // Capped at the result count. With 300 results and 240 shown, this gives min(300, 480)
            // = 300.
            shown = Math.min(found.size(), shown + PAGE);
            draw();
        });

        grid.setPadding(new Insets(4));
        grid.setPrefWrapLength(POPUP_WIDTH - 36);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(300);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        chosenName.setStyle("-fx-text-fill: #475467;");

        HBox top = new HBox(4, filter, none);
        HBox.setHgrow(filter, Priority.ALWAYS);
        top.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().setAll(top, scroll, chosenName);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        box.setPadding(new Insets(6));
        box.setPrefWidth(POPUP_WIDTH);
        box.setMinWidth(POPUP_WIDTH);
        box.setStyle("-fx-background-color: white; -fx-border-color: #9AA4B2; -fx-border-width: 1; "
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.25), 8, 0, 0, 2);");
        popup.getContent().add(box);
        popup.setAutoHide(true);
        popup.setHideOnEscape(true);
    }

    /**
     * Подзборката от намерените икони, която попада в показаната страница.
     */
    static final class Page {

        private Page() {
        }

        /**
         * Clamps count into 0..size, so a negative or oversized count never throws. The result is
         * a subList view of found.
         */
        static List<String> visible(List<String> found, int count) {
            return found.subList(0, Math.max(0, Math.min(found.size(), count)));
        }
    }

    /**
     * Показва текущата стойност на бутона; {@code null} значи без икона.
     */
    void show(String iconName) {
        value = iconName;
        if (iconName == null) {
            setGraphic(null);
            setText(NONE_TEXT);
            setTooltip(null);
        } else {
            setGraphic(glyph(iconName, 16, Color.web("#344054")));
            setText(iconName);
            // For a name unknown to IconSet, glyph still builds a node, drawing an empty path if
            // IconSet.path gives null.
            setTooltip(IconSet.has(iconName)
                    ? new Tooltip(iconName)
                    : new Tooltip(iconName + " - няма я в тази версия"));
        }
    }

    private void open() {
        filter.clear();
        fill("");
        // localToScreen gives null while the button is not in a showing window, and then no popup
        // opens.
        Bounds bounds = localToScreen(getBoundsInLocal());
        if (bounds == null) {
            return;
        }
        // Right-aligns the popup with the button, 2 pixels below it. A button ending at x=900 puts
        // the popup at x=560.
        popup.show(this, bounds.getMaxX() - POPUP_WIDTH, bounds.getMaxY() + 2);
        filter.requestFocus();
    }

    private void fill(String typed) {
        found = IconSet.search(typed);
        shown = Math.min(found.size(), PAGE);
        // The current value stays marked if the search still finds it. Otherwise the first result
        // is marked, or nothing when there are no results.
        chosen = value != null && found.contains(value)
                ? value
                : (found.isEmpty() ? null : found.get(0));
        scroll.setVvalue(0);
        draw();
    }

    /**
     * Rebuilds every cell from found and shown. "more" is appended last, and only while results
     * remain undrawn.
     */
    private void draw() {
        grid.getChildren().clear();
        for (String name : Page.visible(found, shown)) {
            grid.getChildren().add(cell(name));
        }
        if (shown < found.size()) {
            grid.getChildren().add(more);
            more.setPrefWidth(POPUP_WIDTH - 44);
        }
        chosenName.setText(found.isEmpty()
                ? "Няма такава икона"
                : (chosen == null ? "" : chosen + "  (" + found.size() + " икони)"));
    }

    private Node cell(String name) {
        Button cell = new Button();
        cell.setGraphic(glyph(name, 22, Color.web("#1D2939")));
        cell.setPrefSize(CELL, CELL);
        cell.setMinSize(CELL, CELL);
        cell.setMaxSize(CELL, CELL);
        cell.setFocusTraversable(false);
        cell.setStyle(name.equals(chosen) ? CELL_CHOSEN_STYLE : CELL_STYLE);
        cell.setTooltip(new Tooltip(name));
        // Единичен клик маркира иконата, двоен клик я избира.
        cell.setOnMouseClicked(e -> {
            if (e.getButton() != MouseButton.PRIMARY) {
                return;
            }
            if (e.getClickCount() >= 2) {
                take(name);
            } else {
                choose(name);
            }
        });
        cell.setOnAction(e -> {
            // Изборът минава само през мишката.
        });
        return cell;
    }

    private void choose(String name) {
        String was = chosen;
        chosen = name;
        // Решетката не се прерисува; сменя се стилът само на двете засегнати клетки.
        for (Node node : grid.getChildren()) {
            // Cells are matched by their tooltip text, which holds the icon name. The "more"
            // button has no tooltip and is skipped, and only the previously and newly marked cells
            // are restyled.
            if (node instanceof Button cell
                    && cell.getTooltip() != null
                    && (cell.getTooltip().getText().equals(was) || cell.getTooltip().getText().equals(name))) {
                cell.setStyle(cell.getTooltip().getText().equals(name) ? CELL_CHOSEN_STYLE : CELL_STYLE);
            }
        }
        chosenName.setText(name + "  (" + found.size() + " икони)");
    }

    private void take(String name) {
        // A null name comes from Enter with an empty result, and is ignored so the popup stays
        // open.
        if (name == null) {
            return;
        }
        popup.hide();
        // Re-taking the name that is already shown closes the popup without calling onPick.
        if (!name.equals(value)) {
            onPick.accept(name);
        }
    }

    /**
     * Символът като рисунка с дадения размер и цвят; пътят е в мрежа 24x24 и се мащабира.
     */
    static Node glyph(String name, double size, Color colour) {
        SVGPath path = new SVGPath();
        String content = IconSet.path(name);
        path.setContent(content == null ? "" : content);
        path.setFill(colour);
        // Icon paths are drawn on a 24-unit grid, so size 16 scales by 16/24 ≈ 0.667 and size 22
        // by about 0.917.
        path.setScaleX(size / 24.0);
        path.setScaleY(size / 24.0);
        // A Group's layout bounds include the children's scale, so the button sizes itself to the
        // scaled glyph rather than the 24-unit path.
        return new Group(path);
    }
}
