package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.looks.ArticleFormFields;
import bg.market.desktop.ui.looks.ArticleFormGrid;
import bg.market.desktop.ui.looks.GridFractions;
import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.ModuleLookDoc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.GridPane;

/**
 * Drop handling for the three-column mesh - the canvas-side bridge between a
 * drag and the JSON doc - plus the mesh's drop places (empty cells, with row +
 * column for the drop indicator).
 */
final class ModuleGridDrop {

    private ModuleGridDrop() {
    }

    /**
     * A node dropped onto a mesh column moves there, onto the dropped row: width
     * is kept (or defaults to full), the row moves down until the width fits,
     * and the slot goes after the fields already in that row.
     */
    static boolean dropped(Node node, ModuleMoves.Place place, ModuleLookDoc doc,
            Consumer<UnaryOperator<ModuleLookDoc>> change) {
        if (place == null) {
            return false;
        }
        // Only panes tagged with an integer column index are mesh columns; any other drop target
        // is refused.
        Object col = place.into().getProperties().get("articleFormGrid.column");
        if (!(col instanceof Integer column)) {
            return false;
        }
        LookKey key = ArticleFormFields.meshKey(node);
        if (key == null) {
            return false;
        }
        // Negative rows from the drop place are pinned to row 0.
        int row = Math.max(0, place.row());
        Map<Integer, Integer> rowLoad = new LinkedHashMap<>();
        Map<Integer, Integer> rowSlots = new LinkedHashMap<>();
        ModuleLookDoc.Grid own = doc.node(key).map(ModuleLookDoc.NodeLook::grid).orElse(null);
        // A node with no grid entry starts at full width (12); a stored width is clamped to the
        // allowed fractions.
        int width = own == null ? 12 : GridFractions.clamp(own.w());
        for (ArticleFormGrid.Field field : ArticleFormFields.fields()) {
            // The dragged node is skipped so its old slot does not count against the target row.
            if (field.key().equals(key)) {
                continue;
            }
            ModuleLookDoc.Grid grid = doc.node(field.key())
                    .map(ModuleLookDoc.NodeLook::grid).orElse(null);
            if (grid == null) {
                continue;
            }
            if (grid.col() == column) {
                // Load sums clamped widths per row of this column only; slots count fields per
                // row.
                rowLoad.merge(grid.row(), GridFractions.clamp(grid.w()), Integer::sum);
                rowSlots.merge(grid.row(), 1, Integer::sum);
            }
        }
        // Walks down until the row's load plus this width fits; an empty row has load 0, so the
        // loop stops at the first row with room.
        while (!GridFractions.fits(rowLoad.getOrDefault(row, 0), width)) {
            row++;
        }
        // Slot goes after the existing fields, held to 1..4: with five fields already in the row
        // it stays 4.
        int slot = Math.max(1, Math.min(4, rowSlots.getOrDefault(row, 0) + 1));
        ModuleLookDoc.Grid next = new ModuleLookDoc.Grid(column, row, width, slot);
        // The change is handed over as a function of the doc, so it applies to whatever doc is
        // current when it runs.
        change.accept(d -> d.withNode(key, look -> {
            ModuleLookDoc.grid(look, next);
            return look;
        }));
        return true;
    }

    /**
     * The base places plus one place per empty (row, column) cell of every
     * marked mesh column in the scene.
     */
    static List<ModuleMoves.Place> places(Node dragging, List<ModuleMoves.Place> base) {
        List<GridPane> columns = markedColumns(dragging);
        if (columns.isEmpty()) {
            // With no marked columns the base list itself is returned, not a copy.
            return base;
        }
        List<ModuleMoves.Place> all = new ArrayList<>(base);
        for (GridPane column : columns) {
            all.addAll(cellsOf(column, dragging));
        }
        return all;
    }

    /** The marked grid columns anywhere in the node's scene. */
    private static List<GridPane> markedColumns(Node near) {
        Scene scene = near.getScene();
        // A node outside any scene, or a scene with no root, has no columns to offer.
        if (scene == null || scene.getRoot() == null) {
            return List.of();
        }
        List<GridPane> columns = new ArrayList<>();
        collect(scene.getRoot(), columns);
        return columns;
    }

    private static void collect(Node node, List<GridPane> out) {
        if (node instanceof GridPane grid
                && grid.getProperties().get("articleFormGrid.column") instanceof Integer) {
            out.add(grid);
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collect(child, out);
            }
        }
    }

    /**
     * One place per empty cell of the column, in the band of its row; cells in
     * rows below the content get a band just under the last row.
     */
    private static List<ModuleMoves.Place> cellsOf(GridPane column, Node dragging) {
        List<ModuleMoves.Place> out = new ArrayList<>();
        Bounds bounds = ModuleMoves.scene(column);
        // Zero or unknown width would make every cell zero wide, so no places are offered.
        if (bounds == null || bounds.getWidth() <= 0) {
            return out;
        }
        TreeMap<Integer, double[]> rowTops = rowYs(column);
        // Without any measured row there is no band to place cells in.
        if (rowTops.isEmpty()) {
            return out;
        }
        // Twelve width units per column: a 300 px column gives 25 px per unit.
        double cell = bounds.getWidth() / 12.0;
        // The bottom edge of the last row, used for bands below the content.
        double fallbackY = rowTops.lastEntry().getValue()[1];
        for (int[] at : ModuleMoves.emptyCells(column, dragging)) {
            int row = at[0];
            double x = bounds.getMinX() + at[1] * cell;
            double[] ys = rowTops.get(row);
            if (ys == null) {
                if (row <= rowTops.lastKey()) {
                    continue; // empty rows inside the content get no place
                }
                // Rows past the content get a 24 px band one vertical gap under the last row.
                ys = new double[] {fallbackY + column.getVgap(),
                        fallbackY + column.getVgap() + 24};
            }
            Bounds area = new BoundingBox(x, ys[0],
                    Math.max(12, cell), Math.max(12, ys[1] - ys[0]));
            out.add(new ModuleMoves.Place(column, null, -1,
                    area, area, List.<Bounds>of(area), ModuleMoves.Kind.CELL, row, at[1]));
        }
        return out;
    }

    /** Vertical extent of each existing row - visible, managed, single-span nodes only. */
    private static TreeMap<Integer, double[]> rowYs(GridPane column) {
        TreeMap<Integer, double[]> tops = new TreeMap<>();
        for (Node child : column.getChildren()) {
            if (!child.isManaged() || !child.isVisible()) {
                continue;
            }
            Integer span = GridPane.getRowSpan(child);
            // Nodes spanning rows would stretch one row's band over others, so they are left out.
            if (span != null && span > 1) {
                continue;
            }
            Bounds b = ModuleMoves.scene(child);
            if (b == null) {
                continue;
            }
            Integer rowIndex = GridPane.getRowIndex(child);
            // A child with no row index sits in row 0, as the grid pane lays it out.
            int row = rowIndex == null ? 0 : rowIndex;
            // Several nodes in one row merge to the widest vertical extent: top is the least min,
            // bottom the greatest max.
            tops.merge(row, new double[] {b.getMinY(), b.getMaxY()},
                    (old, neu) -> new double[] {Math.min(old[0], neu[0]), Math.max(old[1], neu[1])});
        }
        return tops;
    }
}
