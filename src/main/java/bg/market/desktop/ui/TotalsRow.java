package bg.market.desktop.ui;

import bg.market.desktop.ui.looks.LookMoved;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

/**
 * A strip of one label per visible column, drawn under a {@link TableView} and locked to
 * its columns. Each label is bound to its column's width and the strip is rebuilt when the
 * columns change, so a reordered or resized column takes its total along.
 */
public final class TotalsRow<T> extends Region {

    public static final String STYLE_CLASS = "totals-row";

    private final TableView<T> table;
    private final HBox cells = new HBox();
    private final Map<TableColumn<T, ?>, String> texts = new HashMap<>();
    private final Map<TableColumn<T, ?>, String> colors = new HashMap<>();
    /**
     * Insertion order follows the table's columns, so clear repaints cells in display order.
     */
    private final Map<TableColumn<T, ?>, Label> labels = new LinkedHashMap<>();
    /**
     * Columns whose visibility listener is already attached; never pruned, so a removed and
     * re-added column is not watched twice.
     */
    private final Set<TableColumn<T, ?>> watched = new HashSet<>();
    /**
     * Any column's visibility change rebuilds the whole strip, so a shown or hidden column gains
     * or loses its cell at once.
     */
    private final ChangeListener<Boolean> onVisible = (o, a, b) -> rebuild();

    private TotalsRow(TableView<T> table) {
        this.table = table;
        getStyleClass().add(STYLE_CLASS);
        LookMoved.pin(this);
        getChildren().add(cells);
        // Clip the cells, which slide sideways with the table's horizontal scroll.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);
        // Any add, remove or reorder of the table's columns rebuilds every cell from scratch.
        table.getColumns().addListener((ListChangeListener<Object>) c -> rebuild());
        rebuild();
    }

    /** Builds the strip for the given table. */
    public static <T> TotalsRow<T> under(TableView<T> table) {
        return new TotalsRow<>(table);
    }

    /** The table with the strip under it, to set where the table stood. */
    public VBox pane() {
        VBox box = new VBox(table, this);
        VBox.setVgrow(table, Priority.ALWAYS);
        return box;
    }

    /** Sets a column's total; null shows as empty. */
    public void set(TableColumn<T, ?> column, String text) {
        set(column, text, null);
    }

    /** Sets a column's total and its text colour; a null colour leaves the default style. */
    public void set(TableColumn<T, ?> column, String text, String color) {
        // A null text is stored as empty so paint always has a string to show.
        texts.put(column, text == null ? "" : text);
        if (color == null) {
            colors.remove(column);
        } else {
            colors.put(column, color);
        }
        paint(column);
    }

    public void clear() {
        texts.clear();
        colors.clear();
        // Only columns with a cell are repainted; the stored texts and colours are already gone,
        // so each cell goes blank with the default style.
        labels.keySet().forEach(this::paint);
    }

    private void rebuild() {
        // Old labels are dropped with their width bindings still in place; only the new ones are
        // shown.
        cells.getChildren().clear();
        labels.clear();
        for (TableColumn<T, ?> column : table.getColumns()) {
            // Each column's visibility is watched only once.
            if (watched.add(column)) {
                column.visibleProperty().addListener(onVisible);
            }
            if (!column.isVisible()) {
                continue; // a hidden column gets no cell
            }
            Label cell = new Label();
            // Pref, min and max are all bound so the HBox can neither stretch nor shrink a cell
            // away from its column's width.
            cell.prefWidthProperty().bind(column.widthProperty());
            cell.minWidthProperty().bind(column.widthProperty());
            cell.maxWidthProperty().bind(column.widthProperty());
            cell.setPadding(CELL_PADDING);
            // The column's own alignment, read from the style that put it there.
            cell.setAlignment(isNumeric(column) ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
            labels.put(column, cell);
            cells.getChildren().add(cell);
            paint(column);
        }
        requestLayout();
    }

    static boolean isNumeric(TableColumn<?, ?> column) {
        // A column with no style counts as left-aligned; upper-casing with the root locale keeps
        // the match independent of the user's locale.
        String style = column.getStyle() == null ? "" : column.getStyle().toUpperCase(Locale.ROOT);
        // Accepts both spellings of the right alignment.
        return style.contains("CENTER-RIGHT") || style.contains("CENTER_RIGHT");
    }

    private void paint(TableColumn<T, ?> column) {
        Label cell = labels.get(column);
        // A hidden column has no cell; its text is kept and shown once the column is visible
        // again.
        if (cell == null) {
            return;
        }
        cell.setText(texts.getOrDefault(column, ""));
        String color = colors.get(column);
        // Clearing the style on a null colour drops any earlier colour for that cell.
        cell.setStyle(color == null ? "" : "-fx-text-fill: " + color + ";");
    }

    /** Vertical and horizontal padding of each cell. */
    private static final Insets CELL_PADDING = new Insets(4, 7, 4, 7);

    @Override protected void layoutChildren() {
        // Done at layout time because the scroll bar exists only once the table's skin is built.
        followSidewaysScroll();
        // Never narrower than the cells want, so the columns are not squeezed.
        double width = Math.max(cells.prefWidth(-1), getWidth() - snappedLeftInset() - snappedRightInset());
        cells.resizeRelocate(snappedLeftInset(), snappedTopInset(), width,
            getHeight() - snappedTopInset() - snappedBottomInset());
    }

    /** The table's horizontal scroll bar, once found in its skin. */
    private ScrollBar sideways;

    private void followSidewaysScroll() {
        // The bar is bound once; later layouts do not search again.
        if (sideways != null) {
            return;
        }
        // lookupAll also finds vertical bars, so the orientation check picks the sideways one.
        for (var node : table.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar bar && bar.getOrientation() == Orientation.HORIZONTAL) {
                sideways = bar;
                // Slide with the scroll only while the bar is visible.
                cells.translateXProperty().bind(
                    Bindings.when(bar.visibleProperty()).then(bar.valueProperty().negate()).otherwise(0));
                return;
            }
        }
    }

    @Override protected double computePrefHeight(double width) {
        // The height comes from the cells alone, so the strip is as tall as its labels plus
        // padding.
        return snappedTopInset() + cells.prefHeight(-1) + snappedBottomInset();
    }

    @Override protected double computeMinHeight(double width) {
        return computePrefHeight(width);
    }

    @Override protected double computePrefWidth(double height) {
        // Width is left to the parent: the strip asks for nothing beyond its insets.
        return snappedLeftInset() + snappedRightInset();
    }
}
