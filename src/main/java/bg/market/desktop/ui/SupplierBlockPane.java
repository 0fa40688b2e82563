/*
 * Shows the supplier fields of a scanned invoice draft in a collapsed titled pane. rows turns the
 * draft into label/value pairs in a fixed order, dropping blank values and joining multi-part
 * fields with commas. show rebuilds a grid from those pairs, two pairs side by side per grid row,
 * inside a scroll pane of capped height. It then puts the pair count in the title and hides the
 * whole pane when there are none. The constructor calls show(null), so the pane starts hidden
 * until a draft with data arrives.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.AiDtos;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * The scanned document's supplier details, collapsed by default. Only populated fields are shown,
 * and the content scrolls once it exceeds {@link #MAX_CONTENT_HEIGHT}.
 */
final class SupplierBlockPane extends TitledPane {

    /**
     * Base title; show appends the number of rows in parentheses when there is at least one.
     */
    static final String TITLE = "Данни за доставчика от документа";
    /** Maximum height of the scrolling content. */
    static final double MAX_CONTENT_HEIGHT = 112.0;

    /**
     * One displayed field; the value is already trimmed and never blank.
     */
    record Row(String label, String value) {
    }

    private final GridPane grid = new GridPane();

    SupplierBlockPane() {
        setText(TITLE);
        setExpanded(false);
        setAnimated(false);
        // Two label/value PAIRS per row.
        grid.setHgap(10);
        grid.setVgap(3);
        grid.setPadding(new Insets(2, 6, 4, 6));
        // Builds four columns in the order label, value, label, value: labels never shrink below
        // their preferred width, while values share the spare width and keep at least 60.
        for (int i = 0; i < 2; i++) {
            ColumnConstraints label = new ColumnConstraints();
            label.setMinWidth(Region.USE_PREF_SIZE);
            ColumnConstraints value = new ColumnConstraints();
            value.setHgrow(Priority.ALWAYS);
            value.setMinWidth(60);
            grid.getColumnConstraints().addAll(label, value);
        }
        ScrollPane scroll = new ScrollPane(grid);
        // Fitting the grid to the viewport width makes long values wrap instead of scrolling
        // sideways, which is why the horizontal bar is turned off.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setMaxHeight(MAX_CONTENT_HEIGHT);
        scroll.getStyleClass().add("edge-to-edge");
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        setContent(scroll);
        show(null);
    }

    void show(AiDtos.InvoiceDraft draft) {
        List<Row> rows = rows(draft);
        // The previous draft's labels are removed first, so repeated calls replace rows rather
        // than stack them.
        grid.getChildren().clear();
        int i = 0;
        for (Row row : rows) {
            Label name = new Label(row.label());
            name.getStyleClass().add("text-muted");
            name.setMinWidth(Region.USE_PREF_SIZE);
            Label value = new Label(row.value());
            value.setWrapText(true);
            value.setMaxWidth(Double.MAX_VALUE);
            // A zero minimum lets the value shrink and wrap, rather than widen the grid past the
            // pane.
            value.setMinWidth(0);
            GridPane.setHgrow(value, Priority.ALWAYS);
            // When one long value wraps, its short partner must stay level with the FIRST line.
            GridPane.setValignment(name, VPos.TOP);
            GridPane.setValignment(value, VPos.TOP);
            // Row index i maps to grid cells: i=0 goes to columns 0/1 of row 0, i=1 to columns 2/3
            // of row 0, i=2 to columns 0/1 of row 1.
            grid.add(name, i % 2 * 2, i / 2);
            grid.add(value, i % 2 * 2 + 1, i / 2);
            i++;
        }
        boolean any = !rows.isEmpty();
        // Three populated fields give the title followed by " (3)".
        setText(any ? TITLE + " (" + rows.size() + ")" : TITLE);
        // Hidden when there is nothing to show.
        setVisible(any);
        setManaged(any);
    }

    /**
     * A null draft yields an empty list. EIK and VAT number come from the draft itself, so without
     * supplierDetails at most those two rows are returned.
     */
    static List<Row> rows(AiDtos.InvoiceDraft draft) {
        List<Row> out = new ArrayList<>();
        if (draft == null) {
            return out;
        }
        add(out, "ЕИК", draft.supplierEik());
        add(out, "ДДС номер", draft.supplierVatNumber());
        AiDtos.SupplierDetails d = draft.supplierDetails();
        if (d == null) {
            return out;
        }
        add(out, "Адрес", join(d.address(), d.city()));
        add(out, "Седалище", d.registeredAddress());
        add(out, "МОЛ", d.mol());
        add(out, "Лице за контакт", d.contactPerson());
        add(out, "Телефон", join(d.phone(), d.phoneSecond()));
        add(out, "Имейл", d.email());
        add(out, "Сайт", d.website());
        add(out, "IBAN", join(d.iban(), d.bankName(), d.bic()));
        add(out, "Рег. № по БАБХ", d.foodAgencyNumber());
        return out;
    }

    private static void add(List<Row> out, String label, String value) {
        // Blank or null values are skipped, so only populated fields become rows.
        if (value != null && !value.isBlank()) {
            out.add(new Row(label, value.trim()));
        }
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p != null && !p.isBlank()) {
                // The comma goes only between non-blank parts: ("a", null, "b") gives "a, b", and
                // all-blank parts give an empty string, which add then drops.
                sb.append(sb.length() == 0 ? "" : ", ").append(p.trim());
            }
        }
        return sb.toString();
    }
}
