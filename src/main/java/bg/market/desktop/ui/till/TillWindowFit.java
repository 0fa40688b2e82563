/*
 * Scales a till window's content down until it fits the screen room it is given, and keeps labels,
 * prompts and number fields from being cut off. fit drives the search: it calls the supplied apply
 * callback with a scale, then measures the result with need, TillWindowParts.room and cut, and
 * repeats. scaled turns a scale into a shrunken TillLayout by multiplying each key in SIZES.
 * wholeWords and keepDigits set minimum widths on controls, so layout cannot squeeze them below
 * their text. cut and collect skip the title bar, the close button and any subtree marked as a
 * keyboard.
 */
package bg.market.desktop.ui.till;

import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;

import javafx.scene.Parent;
import javafx.scene.control.Cell;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

public final class TillWindowFit {

    /**
     * Smallest scale fit will ever apply; shrinking stops here even if the content still
     * overflows.
     */
    public static final double LEAST = 0.55;

    /**
     * Property key that factor reads the current scale from; any value that is not a Double yields
     * 1.
     */
    public static final String FACTOR = "till.window.fit";

    static final List<String> SIZES = List.of("headerSize", "headerHeight", "labelSize", "fieldSize", "fieldHeight",
            "buttonSize", "buttonHeight", "padding");

    private static final String PROMPTED = "till.window.prompted";

    public static final String UNFOLD = "till.window.unfold";

    private TillWindowFit() {
    }

    public static double factor(Map<Object, Object> properties) {
        return properties.get(FACTOR) instanceof Double d ? d.doubleValue() : 1;
    }

    public static TillLayout scaled(TillLayout layout, double factor) {
        if (layout == null || factor >= 0.999) {
            return layout;
        }

        TillLayout out = layout;
        for (String key : SIZES) {
            // Each size is read from the unscaled layout and rounded to one decimal, e.g. 13 at
            // 0.77 gives 10.01, then 100.1 rounds to 100 and the result is 10.0.
            out = out.withWindow(key, Math.round(TillWindowLook.number(layout, key) * factor * 10.0) / 10.0);
        }
        return out;
    }

    /**
     * Shrinks the window's scale until its content fits the given room, then narrows back
     * towards the largest scale that still fits.
     */
    public static double fit(Region root, double available, double availableHeight,
                             DoubleConsumer apply) {
        // factor is the scale currently applied; uncut is the most recent scale measured as not
        // fitting, which becomes the upper bound for the bisection.
        double factor = 1;
        double uncut = 1;
        boolean fitted = false;
        apply.accept(factor);
        // At most six shrink steps, and none when the room is zero or negative; in that case the
        // content stays at scale 1.
        for (int step = 0; step < 6 && available > 0 && availableHeight > 0; step++) {
            double height = need(root, available);
            double width = TillWindowParts.room(root)[0];
            double cut = cut(root);
            // The 0.5 slack absorbs sub-pixel rounding, and a cut below 1.0 means some text or
            // table is clipped even if the overall size fits.
            if (height <= availableHeight + 0.5 && width <= available + 0.5 && cut >= 1.0) {
                fitted = true;
                break;
            }
            if (factor <= LEAST) {
                break;
            }

            uncut = factor;
            // Takes the tightest of height, width and clip ratios, e.g. 800 needed in 600 of
            // height gives 0.75, which scales 1.0 to 1*0.75*0.98 = 0.735; the 0.98 margin
            // overshoots slightly so the next measurement is likely to fit.
            double ratio = Math.min(availableHeight / height, width > available ? available / width : 1.0);
            ratio = Math.min(ratio, cut);

            factor = Math.max(LEAST, factor * ratio * 0.98);
            apply.accept(factor);
        }

        // Bisection only runs after a shrink that fitted; if scale 1 fitted at once, uncut equals
        // factor and nothing more is tried.
        if (fitted && factor < uncut) {
            // bisect between the last fitting scale and the last one that was too big
            double shown = factor;
            for (int step = 0; step < 4 && uncut - factor > 0.01; step++) {
                double trial = (factor + uncut) / 2.0;
                apply.accept(trial);
                shown = trial;
                if (fits(root, available, availableHeight)) {
                    factor = trial;
                } else {
                    uncut = trial;
                }
            }
            // The last trial may have been too big, so the best fitting scale is applied again to
            // leave the window in the state that is returned.
            if (shown != factor) {
                apply.accept(factor);
            }
        }
        return factor;
    }

    /**
     * Applies the same three checks as the shrink loop in fit, against whatever scale is currently
     * applied.
     */
    public static boolean fits(Region root, double available, double availableHeight) {
        return need(root, available) <= availableHeight + 0.5
                && TillWindowParts.room(root)[0] <= available + 0.5
                && cut(root) >= 1.0;
    }

    public static void wholeWords(Parent root) {
        if (root == null) {
            return;
        }
        // Raising the minimum width to the preferred width keeps single-line labels in grids and
        // rows from shrinking into an ellipsis.
        for (Labeled label : words(root)) {
            if (!label.isWrapText() && label.getMinWidth() == Region.USE_COMPUTED_SIZE
                    && (label.getParent() instanceof GridPane
                    || label.getParent() instanceof javafx.scene.layout.HBox)) {
                label.setMinWidth(Region.USE_PREF_SIZE);
            }
        }

        for (javafx.scene.Node node : root.lookupAll(".text-input")) {
            if (node instanceof TextInputControl input && !inKeys(input, root)
                    && (input.getParent() instanceof GridPane
                    || input.getParent() instanceof javafx.scene.layout.HBox)) {
                wholePrompt(input);
            }
        }
    }

    /** Keeps the field at least as wide as its prompt text, following font, padding and prompt changes. */
    static void wholePrompt(TextInputControl field) {
        // Runs once per field: the PROMPTED marker blocks repeat listeners, and a field whose min
        // width is already fixed (zero or more) is left alone.
        if (field.getPromptText() == null || field.getPromptText().isBlank()
                || field.getProperties().containsKey(PROMPTED) || field.getMinWidth() >= 0) {
            return;
        }

        field.getProperties().put(PROMPTED, field.getMinWidth());
        // saved is the negative sentinel the field had, either USE_PREF_SIZE or USE_COMPUTED_SIZE;
        // the latter becomes a floor of 0 in the lambda below.
        double saved = (double) field.getProperties().get(PROMPTED);
        Runnable floor = () -> {
            Text prompt = new Text(field.getPromptText() == null ? "" : field.getPromptText());
            prompt.setFont(field.getFont());
            // Prompt width plus the field's insets plus 2 pixels, rounded up, is the smallest
            // width that shows the whole prompt.
            double need = Math.ceil(prompt.getLayoutBounds().getWidth()
                    + field.snappedLeftInset() + field.snappedRightInset() + 2.0);
            double owner = saved == Region.USE_PREF_SIZE ? field.prefWidth(-1) : Math.max(0, saved);
            field.setMinWidth(Math.max(owner, need));
        };
        floor.run();
        field.fontProperty().addListener((o, a, b) -> floor.run());
        field.paddingProperty().addListener((o, a, b) -> floor.run());
        field.promptTextProperty().addListener((o, a, b) -> floor.run());
    }

    /**
     * Width is estimated from font size, e.g. 5 digits at size 12 gives ceil(12 * (3.0 + 1.6)) =
     * 56; the digit count is also stored on the field's properties.
     */
    public static void keepDigits(TextField field, int digits) {
        field.getProperties().put("till.window.digits", digits);
        Runnable floor = () -> field.setMinWidth(Math.ceil(
                field.getFont().getSize() * (0.6 * digits + 1.6)));
        floor.run();
        field.fontProperty().addListener((o, a, b) -> floor.run());
    }

    /**
     * Returns how far the content would have to shrink so that no prompt, label or table
     * is cut off; 1.0 when nothing is cut.
     */
    public static double cut(Parent root) {
        double factor = 1.0;
        // Right edge of the root, against which each label's right side is checked.
        double right = root.getLayoutBounds().getWidth();
        for (TextInputControl box : prompts(root)) {

            double room = box.getWidth() - box.snappedLeftInset() - box.snappedRightInset();
            javafx.scene.text.Text prompt = new javafx.scene.text.Text(box.getPromptText());
            prompt.setFont(box.getFont());
            double text = prompt.getLayoutBounds().getWidth();
            // Only prompts of empty, visible, sized fields count, since prompts() filters them;
            // the ratio is room over text width.
            if (room > 0 && text > room + 0.5) {
                factor = Math.min(factor, room / text);
            }
        }
        for (Labeled label : words(root)) {
            if (!seen(label, root) || label.getText() == null || label.getText().isBlank()
                    || label.getWidth() <= 0) {
                continue;
            }
            String tail = label.getEllipsisString() == null ? "" : label.getEllipsisString();
            // A label counts as truncated when its rendered text ends in the ellipsis but its own
            // text does not; the ratio is actual width over preferred width, e.g. 80 over 100
            // gives 0.8.
            if (!label.isWrapText() && !tail.isEmpty()
                    && label.lookup(".text") instanceof javafx.scene.text.Text shown
                    && shown.getText() != null && shown.getText().endsWith(tail)
                    && !label.getText().endsWith(tail)) {
                double need = Math.max(1.0, label.prefWidth(-1));
                factor = Math.min(factor, label.getWidth() / need);
            }
            // Label bounds are mapped into the root's coordinates so labels nested at any depth
            // compare against the same right edge.
            double sideways = root.sceneToLocal(label.localToScene(label.getLayoutBounds()))
                    .getMaxX();
            if (right > 0 && sideways > right + 0.5) {
                factor = Math.min(factor, right / sideways);
            }
        }

        for (javafx.scene.Node node : root.lookupAll(".table-view")) {
            if (!(node instanceof javafx.scene.control.TableView<?> table)
                    || !seen(table, root) || table.getWidth() <= 0) {
                continue;
            }
            double across = table.getVisibleLeafColumns().stream()
                    .mapToDouble(javafx.scene.control.TableColumnBase::getWidth).sum();
            // Usable table width excludes insets and a visible vertical scroll bar, so columns
            // that only fit under the bar still count as overflowing.
            double inner = table.getWidth() - table.snappedLeftInset()
                    - table.snappedRightInset() - verticalBar(table);
            if (inner > 0 && across > inner + 0.5) {
                factor = Math.min(factor, inner / across);
            }
        }
        return factor;
    }

    private static double verticalBar(javafx.scene.control.TableView<?> table) {
        for (javafx.scene.Node node : table.lookupAll(".scroll-bar")) {
            if (node instanceof javafx.scene.control.ScrollBar bar
                    && bar.getOrientation() == javafx.geometry.Orientation.VERTICAL && bar.isVisible()) {
                return bar.getWidth();
            }
        }
        return 0.0;
    }

    private static boolean seen(javafx.scene.Node node, Parent root) {
        // Walks up to the root, so a node counts as hidden if it or any ancestor below the root is
        // invisible.
        for (javafx.scene.Node up = node; up != null && up != root; up = up.getParent()) {
            if (!up.isVisible()) {
                return false;
            }
        }
        return true;
    }

    private static java.util.List<Labeled> words(Parent root) {
        java.util.List<Labeled> found = new java.util.ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(javafx.scene.Node node, java.util.List<Labeled> out) {
        if (node.getStyleClass().contains(TillWindowFrame.TITLE_CLASS)
                || node.getStyleClass().contains(TillWindowFrame.CLOSE_CLASS)
                || node.hasProperties() && node.getProperties().containsKey("till.part.keyboard")) {
            return;
        }
        // Cells are skipped, except the one shown directly inside a combo box, so list and table
        // rows are not measured.
        if (node instanceof Cell<?>) {
            if (node.getParent() instanceof ComboBoxBase && node instanceof Labeled shown) {
                out.add(shown);
            }
            return;
        }
        if (node instanceof Labeled label) {

            // A label with no text but a graphic is treated as a container, and labels inside its
            // graphic are collected instead.
            if ((label.getText() == null || label.getText().isEmpty())
                    && label.getGraphic() != null) {
                collect(label.getGraphic(), out);
            } else {
                out.add(label);
            }
            return;
        }
        if (node instanceof Parent parent) {
            for (javafx.scene.Node child : parent.getChildrenUnmodifiable()) {
                collect(child, out);
            }
        }
    }

    private static java.util.List<TextInputControl> prompts(Parent root) {
        java.util.List<TextInputControl> empty = new java.util.ArrayList<>();
        // Collects fields still showing their prompt: non-blank prompt, no text, laid out, visible
        // and not inside a keyboard.
        for (javafx.scene.Node node : root.lookupAll(".text-input")) {
            if (node instanceof TextInputControl box
                    && box.getPromptText() != null && !box.getPromptText().isBlank()
                    && (box.getText() == null || box.getText().isEmpty())
                    && box.getWidth() > 0
                    && seen(box, root)
                    && !inKeys(box, root)) {
                empty.add(box);
            }
        }
        return empty;
    }

    private static boolean inKeys(javafx.scene.Node node, Parent root) {
        for (javafx.scene.Node up = node; up != null && up != root; up = up.getParent()) {
            if (up.hasProperties() && up.getProperties().containsKey("till.part.keyboard")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scroll panes tagged with UNFOLD get a preferred viewport height of 0, so they ask for no
     * fixed viewport height and the window can shrink to fit.
     */
    public static void unfold(Parent root) {
        if (root == null) {
            return;
        }
        for (javafx.scene.Node node : root.lookupAll(".scroll-pane")) {
            if (node instanceof javafx.scene.control.ScrollPane pane
                    && pane.hasProperties()
                    && pane.getProperties().containsKey(UNFOLD)
                    && pane.getPrefViewportHeight() != 0.0) {
                pane.setPrefViewportHeight(0.0);
            }
        }
    }

    /** Height the root asks for at the given width, measured with its own size limits lifted. */
    static double need(Region root, double width) {
        // CSS is applied first so font and padding changes from a new scale are reflected in the
        // measurement.
        root.applyCss();

        double height = root.getPrefHeight();
        double floor = root.getMinHeight();
        // The root's own preferred and minimum heights are cleared for the measurement and
        // restored afterwards, so a fixed height does not hide what the content needs.
        root.setPrefHeight(Region.USE_COMPUTED_SIZE);
        root.setMinHeight(Region.USE_COMPUTED_SIZE);
        if (root instanceof Parent parent) {
            parent.layout();
        }
        double need = Math.max(root.prefHeight(width), TillWindowParts.room(root)[1]);
        root.setPrefHeight(height);
        root.setMinHeight(floor);
        return need;
    }
}
