package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;

/**
 * Operator replacements and hiding of the program texts in windows.
 *
 * <p>The program text of a node is kept in its properties, so a text replaced here is not taken for a program text later.</p>
 */

public final class TillWindowTexts {

	/** Prefix of text replacement settings. */
	public static final String PREFIX = "text:";
	/** Prefix of text hiding settings. */
	public static final String HIDE = "hide:";

	/** Node property prefix holding the program text. */
	private static final String PROGRAM = "till.text.program.";
	/** Node property prefix holding the text last set here. */
	private static final String SHOWN = "till.text.shown.";
	/** Node property marking a node hidden for its text. */
	static final String HIDDEN = "till.text.hidden";

	public static final int MOST = 300;


	private TillWindowTexts() {
	}

	/** The operator text for a program text, or the program text itself. */
	public static String wordsFor(TillLayout layout, String program) {
		if (program == null || program.isBlank() || layout == null || layout.windows() == null) {
			return program;
		}
		return layout.windows().get(PREFIX + program) instanceof String own && !own.isBlank() ? own : program;
	}

	/** Whether the operator hid a program text. */
	public static boolean hidden(TillLayout layout, String program) {
		return program != null && layout != null && layout.windows() != null && Boolean.TRUE.equals(
			layout.windows().get(HIDE + program));
	}

	/** Applies the layout's texts to every node of the window. */
	public static void apply(Parent root, TillLayout layout) {
		if (root == null) {
			return;
		}
		for (Node node : nodes(root)) {
			visit(node, layout);
		}
	}

	private static void visit(Node node, TillLayout layout) {
		if (node instanceof Labeled labeled) {
			String program = program(node, "text", labeled.getText());
			String words = wordsFor(layout, program);
			node.getProperties().put(SHOWN + "text", words);
			// The shown text is recorded before it is set, so program() later sees the node
			// unchanged and keeps the kept program text.
			if (words != null && !words.equals(labeled.getText())) {
				labeled.setText(words);
			}
			if (!(node instanceof ButtonBase)) {
				// Buttons are never hidden.
				hide(node, hidden(layout, program));
			}
		} else if (node instanceof TextInputControl field) {
			String program = program(node, "prompt", field.getPromptText());
			// A hidden prompt is blanked rather than the field hidden, so the input stays usable.
			String words = hidden(layout, program) ? "" : wordsFor(layout, program);
			node.getProperties().put(SHOWN + "prompt", words);
			if (words != null && !words.equals(field.getPromptText())) {
				field.setPromptText(words);
			}
		}
	}

	/** Program text of a node. */
	public static String programOf(Node node) {
		if (node instanceof Labeled labeled) {
			return node.getProperties().get(PROGRAM + "text") instanceof String kept ? kept : labeled.getText();
		}
		if (node instanceof TextInputControl field) {
			return node.getProperties().get(PROGRAM + "prompt") instanceof String kept ? kept : field.getPromptText();
		}
		return null;
	}

	// Hides or shows a node for its text; a node hidden as a part stays hidden.
	private static void hide(Node node, boolean hide) {
		if (hide) {
			node.getProperties().put(HIDDEN, Boolean.TRUE);
			node.setVisible(false);
			node.setManaged(false);
		} else if (node.getProperties().remove(HIDDEN) != null && !node.getProperties().containsKey(
			"till.part.hidden")) {
			node.setVisible(true);
			node.setManaged(true);
		}
	}

	/** Program text of a node: the kept one while the node still shows the text set here, otherwise its current text, which is
	 * then kept. */
	private static String program(Node node, String what, String now) {
		Object kept = node.getProperties().get(PROGRAM + what);
		Object shown = node.getProperties().get(SHOWN + what);
		// When the current text differs from the one set here, the program changed it and the new
		// text becomes the program text.
		if (kept instanceof String program && Objects.equals(now, shown)) {
			return program;
		}
		node.getProperties().put(PROGRAM + what, now);
		return now;
	}

	private static List<Node> nodes(Parent root) {
		Set<Node> all = new LinkedHashSet<>();
		all.add(root);
		// lookupAll may not reach DialogPane buttons, which are added below.
		all.addAll(root.lookupAll("*"));
		// The buttons of DialogPanes are added as well.
		for (Node node : List.copyOf(all)) {
			if (node instanceof DialogPane pane) {
				for (ButtonType type : pane.getButtonTypes()) {
					Node button = pane.lookupButton(type);
					if (button != null) {
						all.add(button);
					}
				}
			}
		}
		return new ArrayList<>(all);
	}

	/** Program texts with settings for this window that are not among the shown ones. */
	public static List<String> gone(TillLayout layout, String id, String title, Collection<String> shown) {
		Set<String> gone = new LinkedHashSet<>();
		if (layout == null || layout.windows() == null) {
			return List.of();
		}
		for (String key : layout.windows().keySet()) {
			String of = TillWindows.windowOf(key);
			// Settings under either the id or the title count for this window.
			if (of == null || !(of.equals(id) || of.equals(title))) {
				continue;
			}
			String setting = TillWindows.settingOf(key);
			String program = setting.startsWith(PREFIX) ? setting.substring(PREFIX.length()) : setting.startsWith(
				HIDE) ? setting.substring(HIDE.length()) : null;
			if (program != null && !shown.contains(program)) {
				gone.add(program);
			}
		}
		return List.copyOf(gone);
	}

	/** Program texts of this window. */
	public static List<String> of(Parent root) {
		Set<String> words = new LinkedHashSet<>();
		for (Node node : nodes(root)) {
			String program = programOf(node);
			// Prompts always count, other texts only when they hold a letter.
			boolean hint = node instanceof TextInputControl;
			// A label such as ":" or "-" holds no letter and is left out.
			if (program == null || program.isBlank() || (!hint && program.codePoints().noneMatch(Character::isLetter))) {
				continue;
			}
			words.add(program);
		}
		return List.copyOf(words);
	}
}
