package bg.market.desktop.ui.till;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Measures the room the words of labels and text fields need.
 */

final class TillWindowWords {

	/** Node property with the number of digits a field should fit. */
	static final String DIGITS = "till.window.digits";
	/** Marks labels wrapped here. */
	private static final String WRAPPED = "till.window.wrapped";

	private TillWindowWords() {
	}

	/** A width at least enough for the longest word of a label, or for a field's prompt and digits. */
	static double leastWidth(Node node, double width, double fontSize) {
		styled(node);
		if (node instanceof Labeled words && words.getText() != null && !words.getText().isBlank()) {
			double longest = 0;
			// The text is split at white space, and the widest word gives the least width, since
			// wrapping can't break inside a word.
			for (String word : words.getText().trim().split("\\s+")) {
				longest = Math.max(longest, measure(word, font(words.getFont(), fontSize), -1).getWidth());
			}
			return Math.max(width, Math.ceil(longest + horizontal(words) + 2));
		}
		if (node instanceof TextInputControl box) {
			Font font = font(box.getFont(), fontSize);
			double needs = box.getPromptText() == null || box.getPromptText().isBlank() ? 0 : measure(
				box.getPromptText(), font, -1).getWidth() + horizontal(box) + 2;
			if (box.getProperties().get(DIGITS) instanceof Integer digits) {
				// Estimated from the font size per digit.
				needs = Math.max(needs, font.getSize() * (0.60 * digits + 1.6));
			}
			return Math.max(width, Math.ceil(needs));
		}
		return width;
	}

	/** Wraps a label whose text does not fit the width, and unwraps a label wrapped here once it fits again. */
	static void wrapIfNarrow(Node node, double width, double fontSize) {
		// A bound wrap property can't be set, so it is left alone.
		if (!(node instanceof Labeled words) || words.wrapTextProperty().isBound()) {
			return;
		}
		boolean ours = Boolean.TRUE.equals(words.getProperties().get(WRAPPED));
		boolean narrow = width > 0 && words.getText() != null && measure(words.getText(), font(words.getFont(),
			fontSize), -1).getWidth() + horizontal(words) + 2 > width;
		// An already wrapping label is not marked, so only wraps set here are undone.
		if (narrow && !words.isWrapText()) {
			words.getProperties().put(WRAPPED, Boolean.TRUE);
			words.setWrapText(true);
		} else if (!narrow && ours) {
			words.getProperties().remove(WRAPPED);
			words.setWrapText(false);
		}
	}

	/** A height at least enough for the text, wrapped to the width when the label wraps. */

	static double leastHeight(Node node, double height, double width, double fontSize) {
		styled(node);
		if (node instanceof Labeled words && words.getText() != null && !words.getText().isBlank()) {
			// Without wrapping the text is measured on one line.
			double room = width > 0 && words.isWrapText() ? width - horizontal(words) - 2 : -1;
			return Math.max(height, Math.ceil(measure(words.getText(), font(words.getFont(), fontSize), room).getHeight() + vertical(
				words) + 2));
		}
		if (node instanceof TextInputControl box) {
			// One sample glyph gives the line height of the field's font.
			return Math.max(height, Math.ceil(measure("\u0416", font(box.getFont(), fontSize), -1).getHeight() + vertical(
				box) + 2));
		}
		return height;
	}

	/** Applies CSS so fonts and insets are current. */
	private static void styled(Node node) {
		// CSS is applied only in a scene; elsewhere the current font and insets are used as they
		// are.
		if (node.getScene() != null) {
			node.applyCss();
		}
	}

	/** Layout bounds of the words in the font, wrapped at wrap when it is positive. */

	private static Bounds measure(String words, Font font, double wrap) {
		Text text = new Text(words);
		text.setFont(font);
		if (wrap > 0) {
			text.setWrappingWidth(wrap);
		}
		return text.getLayoutBounds();
	}

	/** The font's family at the given size, or the font itself when the size is not positive. */
	private static Font font(Font font, double size) {
		// Only the family is kept; weight and posture of the font are not carried to the new size.
		return size > 0 ? Font.font(font.getFamily(), size) : font;
	}

	/** Left and right insets of the region and of its inner label. */
	private static double horizontal(Region region) {
		Region inner = inner(region);
		return region.snappedLeftInset() + region.snappedRightInset() + (inner == null ? 0 : inner.snappedLeftInset()
			+ inner.snappedRightInset());
	}

	private static double vertical(Region region) {
		Region inner = inner(region);
		return region.snappedTopInset() + region.snappedBottomInset() + (inner == null ? 0 : inner.snappedTopInset()
			+ inner.snappedBottomInset());
	}

	/** The inner label of a control, or null. */
	private static Region inner(Region region) {
		// The label must differ from the region, since lookup can return the region itself.
		return region instanceof Control && region.lookup(".label") instanceof Region label && label != region
			   ? label : null;
	}
}
