/*
 * Builds a stylesheet that makes a sample node look like the till window. The `-color-` variables
 * named in the `.root` rule of compact-controls.css take their values from the `.root` rule of the
 * current user-agent theme. Everything else is measured: a throwaway VBox of stock controls gets
 * CSS and layout inside a Scene, and its fonts, paddings, heights, corner radii, text fills and
 * arrow shapes are read back. Every rule is prefixed with `.till-window`. `sheet()` turns the CSS
 * into a base64 data URL cached per theme, and `asTheTill` puts that first in a sample's
 * stylesheets, stamping the sample so repeat calls with the same sheet do nothing.
 */
package bg.market.desktop.ui.layout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/** Makes a sample look like the till window: theme colour variables are READ from the
 *  stylesheets, layout values are MEASURED on real controls. */
final class WindowSampleStyle {
    /**
     * Prefix of every generated selector: the variable rule targets the `.till-window` node
     * itself, and the control rules target its descendants.
     */
    private static final String SCOPE = ".till-window";
    private static final String COMPACT = "/compact-controls.css";
    /** Property key that stamps the sheet added to a sample. */
    private static final String SHEET = "window.sample.asTheTill";
    /**
     * Static cache shared by all calls: the theme string the sheet was built for, and the
     * resulting data URL.
     */
    private static String sheetFor, sheetMade;

    private WindowSampleStyle() {}

    /** No-op if it is already stamped and the theme HASN'T CHANGED since. */
    static void asTheTill(Parent sample) {
        String sheet = sheet();
        // A null sheet, meaning compact-controls.css could not be read, leaves the sample
        // untouched, and so does a stamp equal to the current sheet.
        if (sheet == null || sheet.equals(sample.getProperties().get(SHEET))) { return; }
        // Removes the sheet stamped earlier, so theme changes replace the old data URL instead of
        // stacking another one.
        if (sample.getProperties().get(SHEET) instanceof String old) { sample.getStylesheets().remove(old); }
        sample.getProperties().put(SHEET, sheet);
        // Index 0 puts the generated sheet ahead of any stylesheets the sample already had.
        sample.getStylesheets().add(0, sheet);
    }

    /** Data-URL stylesheet for the current user-agent theme, cached until the theme changes. */
    static String sheet() {
        String theme = Application.getUserAgentStylesheet();
        // A hit needs a non-null cached sheet, so a failed build is retried on every call.
        // Objects.equals also matches a null theme, which stands for the JavaFX default.
        if (sheetMade != null && Objects.equals(theme, sheetFor)) { return sheetMade; }
        String css = css(theme);
        // A data URL lets the generated CSS go straight into getStylesheets without any file on
        // disk.
        sheetMade = css == null ? null : "data:text/css;base64," + Base64.getEncoder().encodeToString(
                css.getBytes(StandardCharsets.UTF_8));
        sheetFor = theme;
        return sheetMade;
    }

    /** Builds CSS scoped to the till window from controls measured in the given theme. */
    static String css(String theme) {
        // Without the classpath resource compact-controls.css there is nothing to scope, so the
        // whole method yields null.
        String compact = read(WindowSampleStyle.class.getResourceAsStream(COMPACT));
        if (compact == null) { return null; }
        StringBuilder out = new StringBuilder();
        Map<String, String> root = new LinkedHashMap<>();
        // A null or unreadable theme leaves themeRoot empty, so no colour variables are copied.
        String themeCss = theme == null ? null : read(resource(theme));
        Map<String, String> themeRoot = themeCss == null ? Map.of() : declarations(block(themeCss, ".root"));
        // Copies only `-color-` names that both sheets declare, in compact's order. If compact
        // declares `-color-accent` and `-color-fg-muted` but the theme has only `-color-accent`,
        // only that one is copied.
        for (String name : declarations(block(compact, ".root")).keySet()) {
            if (name.startsWith("-color-") && themeRoot.containsKey(name)) {
                root.put(name, themeRoot.get(name));
            }
        }
        List<Node> clean = new ArrayList<>();
        Label words = new Label("Аа");
        clean.add(words);
        // The keys double as the style classes in the generated selectors, and LinkedHashMap keeps
        // the output in this order.
        Map<String, Supplier<Control>> boxes = new LinkedHashMap<>();
        boxes.put("text-field", TextField::new);
        boxes.put("password-field", PasswordField::new);
        boxes.put("combo-box", () -> new ComboBox<>(FXCollections.observableArrayList("Аа")));
        boxes.put("date-picker", DatePicker::new);
        boxes.put("choice-box", () -> new ChoiceBox<>(FXCollections.observableArrayList("Аа")));
        boxes.put("button", () -> new Button("Аа"));
        boxes.put("menu-button", () -> new MenuButton("Аа"));
        boxes.put("toggle-button", () -> new ToggleButton("Аа"));
        Map<String, Control> made = new LinkedHashMap<>();
        boxes.forEach((key, supplier) -> made.put(key, supplier.get()));
        CheckBox check = new CheckBox("Аа");
        RadioButton radio = new RadioButton("Аа");
        clean.addAll(made.values());
        clean.add(check);
        clean.add(radio);
        VBox all = new VBox();
        all.getChildren().addAll(clean);
        // The Scene makes applyCss resolve the active user-agent stylesheet, so measurements come
        // from that sheet, not from the theme argument. layout() then gives cells their real
        // heights.
        Scene scene = new Scene(all);
        all.applyCss();
        all.layout();
        // The label's resolved font family goes into the scope rule, quoted, after the colour
        // variables.
        root.put("-fx-font-family", "\"" + words.getFont().getFamily() + "\"");
        out.append(SCOPE).append(" {");
        root.forEach((name, value) -> out.append(' ').append(name).append(": ").append(value).append(';'));
        out.append(" }\n");
        // Emits one rule per control, for example `.till-window .text-field { -fx-font-size:
        // 13.000px; -fx-padding: ... }`.
        made.forEach((key, box) -> out.append(SCOPE).append(" .").append(key).append(" {")
                .append(box(box)).append(" }\n"));
        out.append(SCOPE).append(" .check-box {").append(font(check)).append(" }\n");
        out.append(SCOPE).append(" .radio-button {").append(font(radio)).append(" }\n");
        // Some lookups can return null or a non-Labeled node; textFill then writes nothing for
        // that selector.
        textFill(out, ".menu-button", made.get("menu-button"));
        textFill(out, ".menu-button > .label", made.get("menu-button").lookup(".label"));
        textFill(out, ".combo-box", made.get("combo-box"));
        textFill(out, ".combo-box > .list-cell", made.get("combo-box").lookup(".list-cell"));
        textFill(out, ".choice-box", made.get("choice-box"));
        textFill(out, ".choice-box > .label", made.get("choice-box").lookup(".label"));
        // The measured list-cell height becomes `-fx-cell-size`.
        if (made.get("combo-box").lookup(".list-cell") instanceof Region cell) {
            out.append(SCOPE).append(" .combo-box > .list-cell {").append(padding(cell))
                    .append(" -fx-cell-size: ").append(px(cell.getHeight())).append("; }\n");
        }
        // Each pair is a key into `made` and the selector to emit. The lookup inside that control
        // uses only the last class of the selector.
        for (String[] arrow : new String[][] {
                {"menu-button", ".menu-button > .arrow-button"},
                {"combo-box", ".combo-box-base > .arrow-button"},
                {"choice-box", ".choice-box > .open-button"}}) {
            // For example, `.combo-box-base > .arrow-button` is looked up as `.arrow-button`.
            Node button = made.get(arrow[0]).lookup(arrow[1].substring(arrow[1].lastIndexOf('.')));
            if (button instanceof Region region) {
                out.append(SCOPE).append(' ').append(arrow[1]).append(" {").append(padding(region)).append(" }\n");
                // The arrow rule expresses min width in em relative to the owning control's font
                // size.
                if (region.lookup(".arrow") instanceof Region shape) {
                    out.append(SCOPE).append(' ').append(arrow[1]).append(" > .arrow {")
                            .append(shape(shape, fontSize(made.get(arrow[0])))).append(" }\n");
                }
            }
        }
        // Replaces the scene root, so the measured VBox no longer belongs to the scene once its
        // values are captured.
        scene.setRoot(new VBox());
        return out.toString();
    }

    /** Font, padding, the three heights and the corner radii of a measured control. */
    private static String box(Control box) {
        // Min, pref and max height pass through size(), so unbounded or computed heights come out
        // as -1.
        return font(box) + padding(box)
                + " -fx-min-height: " + size(box.getMinHeight()) + ";"
                + " -fx-pref-height: " + size(box.getPrefHeight()) + ";"
                + " -fx-max-height: " + size(box.getMaxHeight()) + ";" + radii(box);
    }

    /**
     * Returns -1 when no font is found, which makes shape() fall back to pixel widths.
     */
    private static double fontSize(Control control) {
        Font font = control instanceof Labeled labeled ? labeled.getFont()
                : control.lookup(".text") instanceof Text text ? text.getFont() : null;
        return font == null ? -1 : font.getSize();
    }

    /**
     * Text inputs are not Labeled, so they have their own branch. Other controls fall back to an
     * inner `.text` node, and no font found means no declaration at all.
     */
    private static String font(Control control) {
        Font font = control instanceof Labeled labeled ? labeled.getFont()
                : control instanceof TextInputControl field ? field.getFont()
                : control.lookup(".text") instanceof Text text ? text.getFont() : null;
        return font == null ? "" : " -fx-font-size: " + px(font.getSize()) + ";";
    }

    /**
     * Order is top, right, bottom, left, as the CSS shorthand expects.
     */
    private static String padding(Region region) {
        Insets p = region.getPadding();
        return " -fx-padding: " + px(p.getTop()) + " " + px(p.getRight()) + " "
                + px(p.getBottom()) + " " + px(p.getLeft()) + ";";
    }

    /**
     * Writes one radius set per fill or stroke, comma-joined in layer order. Each property is
     * skipped when the region has no fills or no strokes.
     */
    private static String radii(Region region) {
        StringBuilder out = new StringBuilder();
        if (region.getBackground() != null && !region.getBackground().getFills().isEmpty()) {
            List<String> each = new ArrayList<>();
            region.getBackground().getFills().forEach(fill -> each.add(radius(fill.getRadii())));
            out.append(" -fx-background-radius: ").append(String.join(", ", each)).append(';');
        }
        if (region.getBorder() != null && !region.getBorder().getStrokes().isEmpty()) {
            List<String> each = new ArrayList<>();
            region.getBorder().getStrokes().forEach(stroke -> each.add(radius(stroke.getRadii())));
            out.append(" -fx-border-radius: ").append(String.join(", ", each)).append(';');
        }
        return out.toString();
    }

    /**
     * Only the horizontal radius of each corner is used, in clockwise order from top-left. A null
     * radii object gives "0".
     */
    private static String radius(CornerRadii radii) {
        return radii == null ? "0" : px(radii.getTopLeftHorizontalRadius()) + " "
                + px(radii.getTopRightHorizontalRadius()) + " "
                + px(radii.getBottomRightHorizontalRadius()) + " "
                + px(radii.getBottomLeftHorizontalRadius());
    }

    /** Copies a labeled node's text colour into a scoped rule. */
    private static void textFill(StringBuilder out, String selector, Node node) {
        // Only solid Color fills are copied; other paints and non-Labeled or null nodes produce no
        // rule.
        if (node instanceof Labeled labeled && labeled.getTextFill() instanceof Color colour) {
            out.append(SCOPE).append(' ').append(selector)
                    .append(" { -fx-text-fill: ").append(colour(colour)).append("; }\n");
        }
    }

    private static String shape(Region arrow, double em) {
        StringBuilder out = new StringBuilder(padding(arrow));
        if (arrow.getShape() instanceof SVGPath path && path.getContent() != null) {
            out.append(" -fx-shape: \"").append(path.getContent()).append("\";");
        }
        out.append(" -fx-scale-shape: ").append(arrow.isScaleShape()).append(';');
        // For example, a 7px min width with a 14px font gives "0.5000em". A non-positive width or
        // font size falls back to size().
        out.append(" -fx-min-width: ").append(arrow.getMinWidth() > 0 && em > 0
                ? String.format(Locale.ROOT, "%.4fem", arrow.getMinWidth() / em)
                : size(arrow.getMinWidth())).append(';');
        if (arrow.getBackground() != null && !arrow.getBackground().getFills().isEmpty()) {
            // Only the first background fill is read, and only if it is a solid Color.
            Paint paint = arrow.getBackground().getFills().get(0).getFill();
            if (paint instanceof Color colour) {
                out.append(" -fx-background-color: ").append(colour(colour)).append(';');
            }
        }
        return out.toString();
    }

    private static String size(double value) {
        // Infinite, NaN, negative and near-MAX_VALUE sizes (such as the unbounded max height
        // Double.MAX_VALUE) all become "-1". Any other value becomes pixels.
        return !Double.isFinite(value) || value >= Double.MAX_VALUE / 2 ? "-1"
                : value < 0 ? "-1" : px(value);
    }

    private static String px(double value) {
        // Locale.ROOT keeps the decimal point a dot, so 4.5 becomes "4.500px".
        return String.format(Locale.ROOT, "%.3fpx", value);
    }

    private static String colour(Color colour) {
        // Channels are scaled to 0–255 and rounded, and opacity keeps three decimals. For example,
        // Color.rgb(0, 120, 215, 0.5) becomes "rgba(0, 120, 215, 0.500)".
        return String.format(Locale.ROOT, "rgba(%d, %d, %d, %.3f)",
                Math.round(colour.getRed() * 255), Math.round(colour.getGreen() * 255),
                Math.round(colour.getBlue() * 255), colour.getOpacity());
    }

    /** Body of the first rule whose line starts with the selector, or an empty string. */
    private static String block(String css, String selector) {
        // `(?m)` lets `^` match at any line start. The captured body ends at the first closing
        // brace.
        Matcher rule = Pattern.compile("(?m)^" + Pattern.quote(selector) + "\\s*\\{([^}]*)\\}").matcher(css);
        return rule.find() ? rule.group(1) : "";
    }

    private static Map<String, String> declarations(String block) {
        Map<String, String> out = new LinkedHashMap<>();
        // Comments are stripped first. Only names starting with '-' are captured, and a repeated
        // name keeps its last value.
        Matcher each = Pattern.compile("(-[\\w-]+)\\s*:\\s*([^;]+);")
                .matcher(block.replaceAll("(?s)/\\*.*?\\*/", ""));
        while (each.find()) { out.put(each.group(1).trim(), each.group(2).trim()); }
        return out;
    }

    private static InputStream resource(String theme) {
        try {
            // A theme starting with "/" is treated as a classpath path. Otherwise the URI's path
            // is tried on the classpath, then the URI itself is opened. Any exception yields null.
            String path = theme.startsWith("/") ? theme : new URI(theme).getPath();
            InputStream in = WindowSampleStyle.class.getResourceAsStream(path);
            return in != null ? in : new URI(theme).toURL().openStream();
        } catch (Exception e) {
            return null;
        }
    }

    private static String read(InputStream in) {
        if (in == null) { return null; }
        // try-with-resources closes the stream, and a read failure yields null.
        try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        catch (IOException e) { return null; }
    }
}
