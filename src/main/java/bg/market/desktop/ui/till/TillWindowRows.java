package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;

/**
 * Rows of a program form that the operator can reorder, hide and resize.
 *
 * <p>The settings are keyed {@code row:<id>|order}, {@code row:<id>|hidden} and {@code row:<id>|height}.</p>
 */
public final class TillWindowRows {

	/** Node property naming the row a node belongs to. */
	public static final String ROW = "till.row";
	/** Prefix of row setting keys. */
	public static final String PREFIX = "row:";
	/** Separates the row id from the setting in a key. */
	private static final char BAR = '|';
	/** Order of a row. */
	public static final String ORDER = "order";
	/** Hidden flag of a row. */
	public static final String HIDDEN = "hidden";
	/** Height of a row. */
	public static final String HEIGHT = "height";

	/** Node property holding the row index the node was built in. */
	private static final String BUILT = "till.row.built";
	/** Marks a form whose row constraints were set here. */
	private static final String SIZED = "till.row.sized";
	/** Node property marking a node hidden with its row. */
	static final String HID = "till.row.hidden";

	/** One row of a form, as built. */
	public record Row(
		/** Id of the row in the settings. */
		String id,
		/** Display name of the row. */
		String name,
		/** Row index the row was built in. */
		int built,
		/** Nodes of the row. */
		List<Node> nodes,
		/** Whether the row holds a field that must stay visible. */
		boolean required) {
	}

	private TillWindowRows() {
	}

	/** Key of one row setting. */
	public static String key(String id, String setting) {
		return PREFIX + id + BAR + setting;
	}

	/** The row id of a key, or null. */
	public static String idOf(String offered) {
		// lastIndexOf lets an id hold a bar itself; "row:a|b|order" gives id "a|b" and setting
		// "order".
		int bar = offered.lastIndexOf(BAR);
		// The bar must come after at least one id character, so "row:|order" has no id.
		return offered.startsWith(PREFIX) && bar > PREFIX.length() ? offered.substring(PREFIX.length(), bar) : null;
	}

	/** The setting part of a key. */
	public static String settingOf(String offered) {
		// Without a bar, lastIndexOf gives -1 and the whole key is returned.
		return offered.substring(offered.lastIndexOf(BAR) + 1);
	}

	/** The first GridPane of a window's pane, looked up below a DialogPane's content; null if there is none. */
	public static GridPane formOf(Parent root) {
		Parent pane = TillWindowParts.paneOf(root);
		Node content = pane instanceof DialogPane dialog ? dialog.getContent() : pane;
		return content == null ? null : firstGrid(content);
	}

	private static GridPane firstGrid(Node node) {
		if (node instanceof GridPane grid) {
			return grid;
		}
		// Only layout containers are searched, not the insides of controls.
		if (node instanceof Parent parent && !(node instanceof Control)) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				GridPane found = firstGrid(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The rows of a window as built. */
	public static List<Row> of(Parent root) {
		GridPane form = formOf(root);
		return form == null ? List.of() : asBuilt(form);
	}

	/** Groups the form's children by the row they were built in. */
	static List<Row> asBuilt(GridPane form) {
		Map<Integer, List<Node>> byRow = new TreeMap<>();
		for (Node node : form.getChildren()) {
			// The built index is stored on first sight, so rows moved by apply are still grouped
			// by the place they were built in.
			if (!(node.getProperties().get(BUILT) instanceof Integer)) {
				Integer index = GridPane.getRowIndex(node);
				node.getProperties().put(BUILT, index == null ? 0 : index);
			}
			// The TreeMap keeps rows in ascending built index, which also fixes the #count
			// numbering of duplicate ids.
			byRow.computeIfAbsent((Integer) node.getProperties().get(BUILT), i -> new ArrayList<>()).add(node);
		}
		List<Row> rows = new ArrayList<>();
		// Rows with the same id get a #count suffix so their settings stay apart.
		Map<String, Integer> seen = new LinkedHashMap<>();
		byRow.forEach((built, nodes) -> {
			String id = idOf(nodes, built);
			// The first row with an id keeps it bare; the second becomes "id#2", the third "id#3".
			int count = seen.merge(id, 1, Integer::sum);
			rows.add(new Row(count == 1 ? id : id + "#" + count, nameOf(nodes, id), built, List.copyOf(nodes), required(nodes)));
		});
		return rows;
	}

	/** The rows by their order setting, falling back to the built index. */
	public static List<Row> ordered(List<Row> rows, Map<String, Object> settings) {
		Map<String, Object> own = settings == null ? Map.of() : settings;
		return rows.stream()
			.sorted(Comparator.comparingDouble((Row row) -> {
					Object orderValue = own.get(key(row.id(), ORDER));
					// Without an order setting a row sorts at its built index, so an ordered row
					// at 1.5 falls between built rows 1 and 2.
					return orderValue instanceof Number n ? n.doubleValue() : row.built();
				})
				.thenComparingInt(Row::built))
			.toList();
	}

	/** Whether the settings hide the row; required rows are never hidden. */
	public static boolean hidden(Row row, Map<String, Object> settings) {
		// Only Boolean.TRUE hides; a string "true" or a missing or null map leaves the row shown.
		return !row.required() && settings != null && Boolean.TRUE.equals(settings.get(key(row.id(), HIDDEN)));
	}

	/** Places the rows in their chosen order, moves hidden rows to the end and applies the row heights scaled by factor. */
	public static void apply(Parent root, TillLayout layout, double factor) {
		GridPane form = root == null ? null : formOf(root);
		if (form == null) {
			return;
		}

		Map<String, Object> settings = layout != null && layout.windows() != null ? layout.windows() : Map.of();
                List<Row> rows = ordered(asBuilt(form), settings);

                // Shown rows take the built places in order, hidden rows the remaining ones.
                List<Integer> places = rows.stream()
                        .map(Row::built)
                        .sorted()
                        .toList();
                List<Row> placed = new ArrayList<>(rows.stream()
                        .filter(item -> !hidden(item, settings))
                        .toList());
                // Rows before this count are shown, the rest are hidden and take the last places.
                int shown = placed.size();
                rows.stream()
                        .filter(item -> hidden(item, settings))
                        .forEach(placed::add);
                Parent pane = TillWindowParts.paneOf(root);
                // A pane that is not a Region, or is not laid out yet, gives 0, and resolved then
                // keeps the plain pixel value.
                double paneHeight = pane instanceof Region region ? region.getHeight() : 0.0;
                List<RowConstraints> heights = new ArrayList<>();
                boolean sized = false;
                for (int at = 0; at < placed.size(); at++) {
                        Row row = placed.get(at);
                        int place = places.get(at);
                        for (Node node : row.nodes()) {
                                Integer index = GridPane.getRowIndex(node);
                                // The index is set only when it changes, so an unchanged layout
                                // does not trigger a relayout.
                                if ((index == null ? 0 : index) != place) {
                                        GridPane.setRowIndex(node, place);
                                }
				hide(node, at >= shown);
			}
			// Hidden rows get no height.
			Double height = at >= shown ? null : TillWindowShares.resolved(settings, key(row.id(), HEIGHT), paneHeight);
			// Places without a height of their own get empty constraints.
			while (at < shown && heights.size() <= place) {
				heights.add(new RowConstraints());
			}
			if (height != null && height > 0) {
				// Never below the least height of the row's nodes.
				double px = Math.max(height * factor, least(row.nodes()));
				heights.get(place).setPrefHeight(px);
				heights.get(place).setMaxHeight(px);
				sized = true;
			}
		}
		// Constraints are only touched once a height was set here, and only when they change.
		if ((sized || form.getProperties().containsKey(SIZED)) && !same(form.getRowConstraints(), heights)) {
			form.getProperties().put(SIZED, Boolean.TRUE);
			form.getRowConstraints().setAll(heights);
		}
	}

	/** The largest minimum height of the managed nodes. */
	private static double least(List<Node> nodes) {
		double least = 0;
		for (Node node : nodes) {
			if (node.isManaged()) {
				// -1 asks for the minimum height without a width bias.
				least = Math.max(least, node.minHeight(-1));
			}
		}
		return least;
	}

	/** Whether two constraint lists have the same heights. */
	private static boolean same(List<RowConstraints> now, List<RowConstraints> wanted) {
		if (now.size() != wanted.size()) {
			return false;
		}
		for (int i = 0; i < now.size(); i++) {
			RowConstraints a = now.get(i), b = wanted.get(i);
			// Only the three heights are compared; other constraint fields are ignored.
			if (a.getMinHeight() != b.getMinHeight() || a.getPrefHeight() != b.getPrefHeight() || a.getMaxHeight() != b.getMaxHeight()) {
				return false;
			}
		}
		return true;
	}

	// Hides or shows a node with its row; a node hidden for another reason stays hidden.
	private static void hide(Node node, boolean hide) {
		if (hide) {
			node.getProperties().put(HID, Boolean.TRUE);
			node.setVisible(false);
			node.setManaged(false);
		} else if (node.getProperties().remove(HID) != null && !node.getProperties().containsKey("till.part.hidden") && !node.getProperties().containsKey(TillWindowTexts.HIDDEN)) {
			node.setVisible(true);
			node.setManaged(true);
		}
	}

	/** The row holding a node, or null. */
	public static Row rowOf(Parent root, Node node) {
		GridPane form = formOf(root);
		if (form == null || node == null) {
			return null;
		}
		// Walk up to the form's direct child.
		Node child = node;
		// Stops at the form's direct child; a node outside the form walks up to null.
		while (child != null && child.getParent() != form) {
			child = child.getParent();
		}
		if (child == null) {
			return null;
		}
		for (Row row : asBuilt(form)) {
			if (row.nodes().contains(child)) {
				return row;
			}
		}
		return null;
	}

	/** Id of a row: its {@link #ROW} property, else its first caption's program text, else {@code #<built>}. */
	private static String idOf(List<Node> nodes, int built) {
		for (Node node : nodes) {
			// A blank ROW property counts as none.
			if (node.getProperties().get(ROW) instanceof String id && !id.isBlank()) {
				return id;
			}
		}
		for (Node node : nodes) {
			if (node instanceof Label caption) {
				String words = TillWindowTexts.programOf(caption);
				if (words != null && !words.isBlank()) {
					return words.strip();
				}
			}
		}
		return "#" + built;
	}

	/** Display name of a row: its first non-blank Label text, else a CheckBox text, else its id. */
	private static String nameOf(List<Node> nodes, String id) {
		for (Node node : nodes) {
			if (node instanceof Label caption && caption.getText() != null && !caption.getText().isBlank()) {
				return caption.getText().strip();
			}
		}
		for (Node node : nodes) {
			// Unlike labels, a blank CheckBox text is taken, giving an empty name.
			if (node instanceof CheckBox check && check.getText() != null) {
				return check.getText().strip();
			}
		}
		return id;
	}

	/** Whether one of the nodes is or holds a field that must stay visible. */
	private static boolean required(List<Node> nodes) {
		for (Node node : nodes) {
			if (needed(node)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a node is, or contains, a kept input field. */
	private static boolean needed(Node node) {
		// A kept field makes the whole row required, so hidden() never hides it.
		if ((node instanceof TextInputControl || node instanceof ComboBoxBase) && TillWindowParts.keep(node)) {
			return true;
		}
		// Labeled nodes and controls are not searched.
		if (node instanceof Parent parent && !(node instanceof Labeled || node instanceof Control)) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				if (needed(child)) {
					return true;
				}
			}
		}
		return false;
	}
}
