package bg.market.desktop.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * Small layout helpers for the till report dialogs. Table columns keep their
 * words whole: headings and cells report the width of their widest unbreakable
 * word, and that need is stored on the column and raised into its minimum width.
 */
final class TillReportParts {

    /** Close button for the report dialogs. */
    static final ButtonType CLOSE = new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE);

    /**
     * Key into each column's properties map for the minimum width the column had before any need
     * was recorded; the raised minimum never drops below it.
     */
    private static final String GIVEN_MIN = "till.report.givenMin";
    private static final String HEADER = "till.report.header";
    private static final String CELLS = "till.report.cells";
    private static final String CELL_LOOK = "till.report.cellLook";
    /**
     * Set once a heading has been laid out with a real width, so wouldAsk can rely on the column's
     * own minimum instead of measuring it from a sibling heading.
     */
    private static final String LAID_OUT = "till.report.laidOut";
    /** Horizontal room kept beside a heading's words inside its column. */
    private static final double CELL_PADDING = 12;

    private TillReportParts() {
    }

    /** A row of captions and their fields that wraps onto further rows instead of squeezing. */
    static FlowPane keys(Node... parts) {
        FlowPane row = new FlowPane(8, 6, parts);
        row.setAlignment(Pos.CENTER_LEFT);
        for (Node part : parts) {
            if (part instanceof Labeled word) {
                // Without this a FlowPane row may shrink a caption below its text and clip it;
                // wrapping to the next row is preferred.
                word.setMinWidth(Region.USE_PREF_SIZE); // a caption never gives up a letter
            }
        }
        return row;
    }

    /** A caption locked with its own field so the pair wraps as one. */
    static HBox together(Label word, Control field) {
        word.setMinWidth(Region.USE_PREF_SIZE);
        HBox pair = new HBox(8, word, field);
        pair.setAlignment(Pos.CENTER_LEFT);
        // The pair may not shrink below its preferred width, so the FlowPane moves it to a new row
        // instead of squeezing the field.
        pair.setMinWidth(Region.USE_PREF_SIZE);
        return pair;
    }

    /** A date picker wide enough to show its whole date. */
    static DatePicker dateWide(DatePicker day) {
        day.getEditor().setPrefColumnCount(7);
        // The computed preferred width follows the editor's seven columns; a fixed preferred width
        // would override that.
        day.setPrefWidth(Region.USE_COMPUTED_SIZE);
        day.setMinWidth(Region.USE_PREF_SIZE);
        return day;
    }

    /** Explanatory text that wraps instead of pushing the window off the screen. */
    static Label note(Label label) {
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        // Minimum height follows the preferred one, so wrapped lines are never cut off.
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }

    /**
     * A table whose columns share the table's own width. Headings get wrapping
     * labels and columns on the stock cell factory get one-line word cells, both
     * of which raise a column's minimum width to what they need.
     */
    static void columnsShare(TableView<?> table, double prefWidth, double prefHeight) {
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        table.setPrefSize(prefWidth, prefHeight);
        // A zero minimum lets the dialog shrink the table; the constrained policy then works from
        // each column's own minimum.
        table.setMinWidth(0);
        for (TableColumn<?, ?> column : table.getColumns()) {
            wordsInHeader(column);
            oneLineUnlessWrapping(column);
        }
    }

    /**
     * A column still on the stock cell factory gets a one-line cell that asks for
     * its whole text. Columns with a factory of their own are left alone.
     */
    private static <S, T> void oneLineUnlessWrapping(TableColumn<S, T> column) {
        // The check is by identity, so only columns that never got a factory are switched to
        // one-line word cells.
        if ((Object) column.getCellFactory() == TableColumn.DEFAULT_CELL_FACTORY) {
            column.setCellFactory(c -> new WordsCell<S, T>(false));
        }
    }

    /** A column whose text should always wrap rather be kept to one line. */
    static <S> void wrapping(TableColumn<S, String> column) {
        column.setCellFactory(c -> new WordsCell<S, String>(true));
    }

    /**
     * A heading wraps between words instead of being clipped, and asks for the
     * width its widest word needs.
     */
    private static void wordsInHeader(TableColumn<?, ?> column) {
        // A heading that already has a Label graphic has been converted before, so running
        // columnsShare again does not wrap it twice.
        if (column.getGraphic() instanceof Label || column.getText() == null) {
            return;
        }
        Label words = new Label(column.getText());
        words.setWrapText(true);
        words.setTextAlignment(TextAlignment.LEFT);
        words.setAlignment(Pos.CENTER_LEFT);
        words.setMinHeight(Region.USE_PREF_SIZE);
        // Wrap inside the column, less the heading's padding.
        words.prefWidthProperty().bind(column.widthProperty().subtract(CELL_PADDING));
        words.maxWidthProperty().bind(column.widthProperty().subtract(CELL_PADDING));
        // The text moves into the graphic label; leaving it on the column would also draw the
        // heading as plain text.
        column.setText(null);
        column.setGraphic(words);
        Runnable ask = () -> {
            double need = widestWord(words.getText(), words.getFont());
            double room = words.getWidth() - words.snappedLeftInset() - words.snappedRightInset();
            // Once laid out, the padding is what the column has beyond the label's
            // text room; before that it is estimated from the fixed padding and insets.
            double padding = words.getWidth() > 0 && column.getWidth() > room
                ? column.getWidth() - room
                : CELL_PADDING + words.snappedLeftInset() + words.snappedRightInset();
            if (words.getWidth() > 0) {
                column.getProperties().put(LAID_OUT, Boolean.TRUE);
            }
            // The extra 1 absorbs rounding in the label's own layout, so the widest word is not
            // wrapped one pixel early.
            ask(column, HEADER, words.getFont(), need + padding + 1);
        };
        // A font or width change alters the widest word's width or the measured padding, so the
        // need is measured again.
        words.fontProperty().addListener(o -> ask.run());
        words.widthProperty().addListener(o -> ask.run());
        ask.run();
    }
    /**
     * The width of the widest piece of text between whitespace, keeping each
     * hyphen with the word before it.
     */
    static double widestWord(String text, Font font) {
        double widest = 0;
        if (text == null || font == null) {
            return widest;
        }
        // Splitting after each hyphen puts the hyphen with the part before it. Example:
        // "cash-count total" gives "cash-", "count" and "total".
        for (String word : text.split("\\s+|(?<=-)")) {
            widest = Math.max(widest, width(word, font));
        }
        return widest;
    }

    private static double width(String text, Font font) {
        Text probe = new Text(text);
        probe.setFont(font);
        // Rounding up matches the whole-pixel minimum widths set from this value.
        return Math.ceil(probe.getLayoutBounds().getWidth());
    }

    /**
     * Records what a part of the column (heading or cells) needs in a font and
     * raises the column's minimum width to the largest need, never below the
     * minimum it was first given.
     */
    private static void ask(TableColumn<?, ?> column, String part, Font font, double need) {
        Map<Object, Object> kept = column.getProperties();
        // One entry per font, each keeping the largest need seen in that font.
        @SuppressWarnings("unchecked")
        Map<Font, Double> byFont = (Map<Font, Double>) kept.computeIfAbsent(part, k -> new HashMap<Font, Double>());
        // Heading needs from earlier fonts are dropped; otherwise a bigger font shown once would
        // keep the column wide after the font shrinks.
        if (HEADER.equals(part)) {
            // the heading is only shown in its current font
            byFont.keySet().removeIf(which -> !which.equals(font));
        }
        // Cell needs keep every font they were seen in, and within one font only the largest need
        // counts.
        byFont.merge(font, need, Math::max);
        // The first call stores the column's minimum at that time; later calls read the stored
        // value, so earlier raises never count as the given minimum.
        double given = kept.computeIfAbsent(GIVEN_MIN, k -> (Double) column.getMinWidth()) instanceof Double d
            ? d : 0;
        double floor = Math.ceil(Math.max(given,
            Math.max(asked(kept, HEADER), asked(kept, CELLS))));
        // Changes of half a pixel or less are ignored, so small layout changes cannot keep
        // re-running the resize.
        if (Math.abs(floor - column.getMinWidth()) > 0.5) {
            column.setMinWidth(floor);
            shareAgain(column.getTableView());
        }
    }

    /**
     * Shares the table's width out again after a column's minimum changed, but
     * only for a shown table using the constrained all-columns policy.
     */
    @SuppressWarnings("unchecked")
    private static <S> void shareAgain(TableView<S> table) {
        if (table == null || table.getSkin() == null
            || table.getColumnResizePolicy() != TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS) {
            return;
        }
        // The policy recomputes all columns from the table itself.
        table.getColumnResizePolicy().call(new TableView.ResizeFeatures<>(table, null, 0.0));
    }

    /** The largest width {@code part} has asked for across fonts, or 0 if it has not asked yet. */
    private static double asked(Map<Object, Object> kept, String part) {
        return kept.get(part) instanceof Map<?, ?> byFont
            ? byFont.values().stream().mapToDouble(v -> (Double) v).max().orElse(0) : 0;
    }

    /**
     * The minimum width a column would ask for with the given texts. A column
     * already laid out answers with its current minimum; otherwise the first
     * visible, laid-out sibling heading supplies the font and padding to measure
     * this column's heading and texts with.
     */
    static double wouldAsk(TableView<?> table, TableColumn<?, ?> column, List<String> texts) {
        // After layout, the column's current minimum already holds its recorded needs.
        if (column.getProperties().containsKey(LAID_OUT)) {
            return Math.ceil(column.getMinWidth());
        }
        double asks = column.getMinWidth();
        for (TableColumn<?, ?> shown : table.getColumns()) {
            if (shown == column || !shown.isVisible()
                || !(shown.getGraphic() instanceof Label header) || header.getWidth() <= 0) {
                continue;
            }
            double room = header.getWidth() - header.snappedLeftInset() - header.snappedRightInset();
            // The column's own heading text, measured in the sibling's font and padding.
            String words = column.getGraphic() instanceof Label own ? own.getText() : column.getText();
            // The sibling's padding is its column width less its label's text room, as in the
            // heading measure above.
            asks = Math.max(asks, widestWord(words, header.getFont()) + shown.getWidth() - room);
            // Cell texts are measured with the sibling's last seen cell look, if it has one.
            if (shown.getProperties().get(CELL_LOOK) instanceof CellLook look) {
                for (String text : texts) {
                    asks = Math.max(asks, widestWord(text, look.font()) + look.padding());
                }
            }
            // Only the first suitable sibling is used; if none is laid out, the answer is the
            // column's own minimum.
            break;
        }
        return Math.ceil(asks);
    }

    /** The font and horizontal padding a cell was last measured with. */
    private record CellLook(Font font, double padding) {
    }

    /**
     * Table cell that keeps whole words inside the column width. When wrapping,
     * the text node's wrap width is the cell width less its horizontal insets;
     * otherwise the text stays on one line and the column is asked for all of it.
     */
    static final class WordsCell<S, T> extends TableCell<S, T> {
        private final Text text = new Text();
        private final boolean wrap;

        WordsCell(boolean wrap) {
            this.wrap = wrap;
            if (wrap) {
                text.wrappingWidthProperty().bind(Bindings.createDoubleBinding(
                    () -> Math.max(0, getWidth() - this.snappedLeftInset() - this.snappedRightInset()),
                    widthProperty(), insetsProperty()));
            }
            text.fontProperty().bind(fontProperty());
            text.fillProperty().bind(textFillProperty());
            setPrefHeight(Control.USE_COMPUTED_SIZE);
            // A new font or padding changes what the text needs.
            fontProperty().addListener(o -> keepWhole());
            insetsProperty().addListener(o -> keepWhole());
        }

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            text.setText(empty || item == null ? "" : item.toString());
            setGraphic(empty || item == null ? null : text);
            // The Text graphic draws the item; the cell's own text stays empty so nothing is drawn
            // twice.
            setText(null);
            keepWhole();
        }

        private void keepWhole() {
            String item = getItem() == null ? null : getItem().toString();
            // Empty cells and cells not yet in a column have nothing to ask for.
            if (item == null || isEmpty() || getTableColumn() == null) {
                return;
            }
            double need = wrap
                ? TillReportParts.widestWord(item, getFont())
                // a line that does not wrap needs its whole text
                : TillReportParts.width(item.replace('\n', ' '), getFont());
            double padding = snappedLeftInset() + snappedRightInset();
            // Stored so wouldAsk can measure other texts with the same font and padding.
            getTableColumn().getProperties().put(CELL_LOOK,
                new CellLook(getFont(), padding));
            TillReportParts.ask(getTableColumn(), CELLS, getFont(), need + padding);
        }
    }

}
