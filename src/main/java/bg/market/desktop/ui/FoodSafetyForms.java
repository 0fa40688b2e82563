/*
 * Static display and form helpers for the food safety screens. They cover headed sections, muted
 * labels and growing grid columns; table cells that wrap text or show positive counts in red; a
 * pass that estimates the entries table's height from its rows; and formatters and parsers for
 * weekdays, archive reasons, byte sizes, instants, times, decimals, semicolon lists and URL
 * values. Instants and times are formatted through the zone and formatters held on FoodSafetyView.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.JournalEntryResponse;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** Shared form scaffolding and display helpers for Food Safety screens: labelled sections, quiet table headers, post-layout row heights and wrapping cells. Self-contained - no Pane state. */
final class FoodSafetyForms {

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private FoodSafetyForms() {}

    // === form scaffolding: labelled sections and quiet table headers ===
    static VBox section(String title, javafx.scene.Node... content) {
        // Children are the heading, then the content in the given order, then a separator that
        // divides stacked sections, with 6 px spacing.
        Label heading = new Label(title);
        heading.getStyleClass().add("title-4");
        VBox box = new VBox(6, heading);
        box.getChildren().addAll(content);
        box.getChildren().add(new javafx.scene.control.Separator());
        return box;
    }

    static Label muted(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setStyle("-fx-text-fill: #6b7280;");
        return label;
    }

    /** Small muted header label for a control row; never clipped. */
    static Label head(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-size: 11px; -fx-text-fill: #6b7280;");
        // With its preferred width as its minimum width, the label cannot shrink below its text.
        label.setMinWidth(Region.USE_PREF_SIZE);
        return label;
    }

    /** Stacked wrapping lines forming one control group. */
    static VBox lines(Label... lines) {
        // The given labels are changed in place to wrap before they are stacked with 2 px spacing.
        for (Label line : lines) line.setWrapText(true);
        return new VBox(2.0, lines);
    }

    static ColumnConstraints grow() {
        ColumnConstraints column = new ColumnConstraints();
        // The column takes any extra horizontal space in its grid.
        column.setHgrow(Priority.ALWAYS);
        return column;
    }

    /** A table cell wrapping its text into the column width; the row height follows the wrapped text. */
    static <T> TableCell<T, String> wrapping() {
        // The cell's own text is never set; the label graphic holds the text so that its wrapped
        // height drives the row.
        return new TableCell<>() {
            private final Label text = new Label();
            {
                text.setWrapText(true);
                setGraphic(text);
                // Only the wrapping label is shown.
                setContentDisplay(javafx.scene.control.ContentDisplay.GRAPHIC_ONLY);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null items clear the label so that a reused cell drops its old text.
                text.setText(empty || item == null ? "" : item);
                // Bind the wrap width to the column once the cell belongs to one.
                if (!text.maxWidthProperty().isBound()) {
                    if (getTableColumn() == null) {
                        // This width is set without a binding, so a later update that finds a
                        // column still binds the width.
                        text.setMaxWidth(300); // not in a table: keep the wrapping bounded
                    } else {
                        // Ten pixels are left for padding, so a 210 px column wraps at 200 px and
                        // follows later column resizes.
                        text.maxWidthProperty().bind(getTableColumn().widthProperty().subtract(10));
                    }
                }
            }

            @Override
            protected double computePrefHeight(double width) {
                // The cell's default height is the lower bound.
                double own = super.computePrefHeight(width);
                if (getTableColumn() == null) {
                    return own;
                }
                // The wrap width is the narrower of the label's maximum width and the column width
                // minus the side insets. When that is zero or less, as in an unsized column, the
                // default height is kept.
                double inside = Math.min(text.getMaxWidth(), getTableColumn().getWidth()
                        - snappedLeftInset() - snappedRightInset());
                return inside <= 0 ? own
                        : Math.max(own, snappedTopInset() + text.prefHeight(inside)
                                + snappedBottomInset());
            }
        };
    }

    /**
     * Sizes the Entries table to its content after layout, between 120 and 400 pixels.
     */
    static void fitEntriesHeight(TableView<JournalEntryResponse> table,
                                         List<TableColumn<JournalEntryResponse, String>> wrapping) {
        // Font and padding come from a rendered cell, so the method does nothing until at least
        // one cell exists; call it after layout.
        if (!(table.lookup(".table-cell") instanceof TableCell<?, ?> sample)) {
            return; // no cell built yet
        }
        // An off-scene Text node with the cell font measures wrapped height without rendering any
        // rows.
        javafx.scene.text.Text probe = new javafx.scene.text.Text();
        probe.setFont(sample.getFont());
        Insets padding = sample.getInsets();
        javafx.scene.Node header = table.lookup(".column-header-background");
        // Height starts from the table's top and bottom insets plus the header height, or 38 px
        // when no header region is found.
        double height = table.getInsets().getTop() + table.getInsets().getBottom()
                + (header instanceof javafx.scene.layout.Region r ? r.getHeight() : 38);
        for (int row = 0; row < table.getItems().size(); row++) {
            JournalEntryResponse entry = table.getItems().get(row);
            // Each row starts at 19 px per item or attachment, whichever list is longer, with at
            // least one line: 3 items and 1 attachment give 57 px.
            double tallest = 19.0 * Math.max(1, Math.max(entry.items().size(), entry.attachments().size()));
            for (TableColumn<JournalEntryResponse, String> column : wrapping) {
                String value = column.getCellData(row);
                // The wrap width matches the wrapping cells: the smaller of width minus 10 and
                // width minus the side padding.
                double inside = Math.min(column.getWidth() - 10,
                        column.getWidth() - padding.getLeft() - padding.getRight());
                if (value == null || value.isEmpty() || inside <= 0) {
                    continue;
                }
                probe.setText(value);
                probe.setWrappingWidth(inside);
                tallest = Math.max(tallest, probe.getLayoutBounds().getHeight());
            }
            // Each row adds its vertical padding, counted as at least 12 px, plus its tallest
            // content.
            height += Math.max(12, padding.getTop() + padding.getBottom()) + tallest;
        }
        // The total is rounded up and given 2 px, then clamped: a computed 97.3 becomes 100 and
        // then 120, and 600 becomes 400.
        table.setPrefHeight(Math.max(120, Math.min(400, Math.ceil(height) + 2)));
    }

    static TableCell<FoodSafetyDtos.ArchiveResponse, Integer> redWhenPositive() {
        return new TableCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells get null text, and the style is reset to "" so that reused cells
                // lose the red; zero and negative values stay plain.
                setText(empty || item == null ? null : String.valueOf(item));
                setStyle(!empty && item != null && item > 0
                        ? "-fx-text-fill: #c0392b; -fx-font-weight: bold;" : "");
            }
        };
    }

    static String dayLabel(DayOfWeek day) {
        // The switch covers all seven days, so it needs no default.
        return switch (day) {
            case MONDAY -> "Пн";
            case TUESDAY -> "Вт";
            case WEDNESDAY -> "Ср";
            case THURSDAY -> "Чт";
            case FRIDAY -> "Пт";
            case SATURDAY -> "Сб";
            case SUNDAY -> "Нд";
        };
    }

    /**
     * Null gives an empty string, and unknown codes are shown unchanged.
     */
    static String reasonText(String reason) {
        if (reason == null) {
            return "";
        }
        return switch (reason) {
            case "SHIFT_CLOSE" -> "приключване на смяна";
            case "NIGHTLY" -> "нощно архивиране";
            case "STARTUP" -> "при стартиране";
            case "MANUAL" -> "ръчно";
            default -> reason;
        };
    }

    static String sizeText(long bytes) {
        // Below 1,048,576 bytes, sizes round to whole KB with a floor of 1: 0 and 300 bytes show
        // "1 KB", 1536 shows "2 KB". Larger sizes show one decimal place of MB in the BULGARIAN
        // locale.
        if (bytes < 1024 * 1024) {
            return Math.max(1, Math.round(bytes / 1024.0)) + " KB";
        }
        return String.format(FoodSafetyView.BULGARIAN, "%.1f MB", bytes / (1024.0 * 1024));
    }

    static String dayTime(java.time.Instant instant) {
        // A null instant shows as "-".
        return instant == null ? "-" : FoodSafetyView.DAY_TIME.format(instant.atZone(FoodSafetyView.SOFIA));
    }

    static String timeOf(java.time.Instant instant) {
        return instant == null ? "-" : FoodSafetyView.HH_MM.format(instant.atZone(FoodSafetyView.SOFIA));
    }

    /**
     * text must not be null. Dots become colons, a bare hour gains ":00" and a one-digit hour
     * gains a leading zero, so "9" becomes "09:00" and "8.30" becomes "08:30"; text that HH_MM
     * rejects returns null rather than throwing.
     */
    static LocalTime parseTime(String text) {
        String t = text.trim().replace('.', ':');
        if (t.matches("\\d{1,2}")) {
            t = t + ":00"; // "18" means 18:00
        }
        if (t.matches("\\d:\\d{2}")) {
            t = "0" + t;
        }
        try {
            return LocalTime.parse(t, FoodSafetyView.HH_MM);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static String plain(BigDecimal number) {
        // number must not be null. Trailing zeros are dropped and the scale is kept at zero or
        // above, so 2.500 gives "2,5" and 100.00 gives "100"; the separator is always a comma.
        BigDecimal stripped = number.stripTrailingZeros();
        if (stripped.scale() < 0) {
            stripped = stripped.setScale(0);
        }
        return stripped.toPlainString().replace('.', ',');
    }

    /** Splits a semicolon-separated field into distinct, trimmed, non-empty parts. */
    static List<String> split(String text) {
        // Null or blank input gives an empty list; duplicates keep their first position, so "a;
        // b;;a " gives [a, b].
        if (text == null || text.isBlank()) {
            return List.of();
        }
        return java.util.Arrays.stream(text.split(";"))
                .map(String::trim).filter(s -> !s.isEmpty()).distinct().toList();
    }

    static String encode(String value) {
        // This is UTF-8 form encoding, so spaces become "+".
        return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
    }

}
