package bg.market.desktop.ui;

import bg.market.desktop.ui.till.ActionIcons;
import bg.market.desktop.ui.till.IconSet;
import bg.market.desktop.ui.till.LayoutEdits;
import bg.market.desktop.ui.till.TillLayout;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

/**
 * Dresses till slots from the loaded layout's looks: colours and height, stacked or turned
 * words, and icons. Everything it needs comes through {@link Host}: the metrics, the loaded
 * layout and the edit-mode flag.
 */
final class TillKeyLooks {

    interface Host {
        TillMetrics metrics();

        TillLayout layout();

        /** While true, slots are painted with the edit-mode glow. */
        boolean buttonEditMode();
    }

    private final Host host;

    private TillMetrics metrics() {
        return host.metrics();
    }

    TillKeyLooks(Host host) {
        this.host = host;
    }

    /** The layout's style for {@code look}, falling back to its {@code "dark"} style when there is none. */
    TillLayout.ButtonStyle slotStyle(String look) {
        TillLayout.ButtonStyle style = host.layout().style(look);
        // An unknown look falls back to "dark"; if the layout has no "dark" style either, the
        // result is null.
        return style != null ? style : host.layout().style("dark");
    }

    /**
     * Sets a slot's printed words aside from the plain line: {@code stack} puts every character on
     * its own line (whitespace leaves an empty line), {@code turn} and {@code turnBack} paint the
     * words as a label rotated by 90° or -90° in the given style; any other mode leaves the text
     * as it is. A button that prints words always keeps them in a tooltip; a button without words
     * is left untouched.
     */
    void setWordsAside(Button button, String mode, TillLayout.ButtonStyle style) {
        String words = button.getText();
        if (words == null || words.isBlank()) return;
        // The full words go into the tooltip before they are stacked or turned, because the button
        // may no longer show them whole.
        Tooltip.install(button, new Tooltip(words));
        if ("stack".equals(mode)) {
            StringBuilder column = new StringBuilder();
            // Steps by code point so that a surrogate pair stays on one line.
            for (int i = 0; i < words.length(); i = words.offsetByCodePoints(i, 1)) {
                int c = words.codePointAt(i);
                // A newline goes before every character except the first. A whitespace character
                // still gets its own line, but the line is empty.
                if (column.length() > 0) column.append('\n');
                if (!Character.isWhitespace(c)) column.appendCodePoint(c);
            }
            button.setWrapText(false);
            button.setText(column.toString());
        } else if ("turn".equals(mode) || "turnBack".equals(mode)) {
            Label turned = new Label(words);
            turned.setWrapText(false);
            // Bold, in the style's own text colour and font size.
            turned.setStyle("-fx-font-weight: bold; -fx-font-size: "
                    + TillMetrics.cssNumber(style.size()) + "px; -fx-text-fill: "
                    + metrics().css(style.text()) + ";");
            turned.setRotate("turn".equals(mode) ? 90 : -90);
            button.setText("");
            // The Group wraps the rotated label, so layout sees its rotated bounds rather than its
            // unrotated width.
            button.setGraphic(new Group(turned));
            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }
    }

    /**
     * The same for one part of a split button. No mode leaves the words as they are;
     * {@code stack} sets one character per line; the turn modes paint a rotated label in the text
     * colour of {@code look} (white without one) and in {@code ownSize} when given, with the
     * words kept in a tooltip.
     */
    void turnPartWords(Button button, String mode, String look, Integer ownSize) {
        String words = button.getText();
        // A null mode returns before the tooltip, so the words print as plain text with no
        // tooltip.
        if (mode == null || words == null || words.isBlank()) return;
        if ("stack".equals(mode)) {
            StringBuilder column = new StringBuilder();
            for (int i = 0; i < words.length(); i = words.offsetByCodePoints(i, 1)) {
                int c = words.codePointAt(i);
                if (column.length() > 0) column.append('\n');
                if (!Character.isWhitespace(c)) column.appendCodePoint(c);
            }
            button.setWrapText(false);
            button.setText(column.toString());
        } else if ("turn".equals(mode) || "turnBack".equals(mode)) {
            Label turned = new Label(words);
            turned.setWrapText(false);
            // The text is white when there is no look; otherwise it takes the look's text colour,
            // and the "dark" style when the look is unknown.
            String fill = look == null ? "white" : metrics().css(slotStyle(look).text());
            turned.setStyle("-fx-font-weight: bold; -fx-text-fill: " + fill + ";"
                    + (ownSize != null ? " -fx-font-size: " + ownSize + "px;" : ""));
            turned.setRotate("turn".equals(mode) ? 90 : -90);
            Tooltip.install(button, new Tooltip(words));
            button.setText("");
            button.setGraphic(new Group(turned));
            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }
    }

    void paintSlot(Region node, String look) {
        paintSlot(node, look, look);
    }

    void paintSlot(Region node, String look, String sizeLook) {
        TillLayout.ButtonStyle style = slotStyle(look);
        String background = "-fx-background-color: " + metrics().css(style.bg()) + ";";
        String text = " -fx-text-fill: " + metrics().css(style.text()) + ";";
        // The height comes from sizeLook, so parts painted in different looks can share one height.
        int height = slotStyle(sizeLook).minHeight();
        String size = "-fx-font-weight: bold; -fx-font-size: " + TillMetrics.cssNumber(style.size()) + "px; "
                + "-fx-alignment: CENTER; -fx-text-alignment: center; "
                + "-fx-background-radius: 2; -fx-padding: 2px 4px 2px 4px; "
                + "-fx-pref-height: " + height + "px; -fx-min-height: " + height + "px; "
                + "-fx-max-height: 10000px;";
        // Edit mode marks the slots with a gold inner glow.
        String selection = host.buttonEditMode()
                ? " -fx-effect: innershadow(gaussian, #FFD400, 10, 0.9, 0, 0);" : "";
        node.setStyle(size + selection + background + text);
        // The press-flash class follows the text colour: dark text gets the plain one, light text the light one.
        node.getStyleClass().removeAll("pos-slot-light", "pos-slot-plain");
        node.getStyleClass().add(isDark(metrics().css(style.text())) ? "pos-slot-plain" : "pos-slot-light");
    }

    /** A slot's text colour reads as dark ink (deepen) rather than a light mark (brighten). */
    private static boolean isDark(String hex) {
        javafx.scene.paint.Color colour = javafx.scene.paint.Color.web(hex);
        // Rec. 709 luma weights on the colour channels; below 0.5 counts as dark text.
        double luminance = 0.2126 * colour.getRed() + 0.7152 * colour.getGreen() + 0.0722 * colour.getBlue();
        return luminance < 0.5;
    }

    Node iconFor(String actionId, TillLayout.Slot slotLayout, String look) {
        String designed = slotLayout.icon() == null ? null : IconSet.path(slotLayout.icon());
        SVGPath glyph = new SVGPath();
        glyph.setContent(designed != null ? designed : ActionIcons.pathOf(actionId));
        // A chosen icon, or any icon on a slot with its own style, takes the look's text colour;
        // the stock action glyphs stay white.
        boolean ownColour = designed != null || LayoutEdits.isOwnStyle(slotLayout.style());
        glyph.setFill(ownColour
                ? javafx.scene.paint.Color.web(metrics().css(slotStyle(look).text())) : Color.WHITE);
        if (slotLayout.iconSize() == null) {
            return glyph;
        }
        // Scales the 24px glyph to the slot's icon size, clamped to 8–96.
        double size = Math.max(8, Math.min(96, slotLayout.iconSize()));
        // The glyph is taken to be 24px, so an icon size of 48 scales it by 2.
        glyph.setScaleX(size / 24);
        glyph.setScaleY(size / 24);
        // A scaled glyph is wrapped in a Group so that layout uses its scaled bounds; an unscaled
        // glyph is returned bare.
        return new Group(glyph);
    }
}
