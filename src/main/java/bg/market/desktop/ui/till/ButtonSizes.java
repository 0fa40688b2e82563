/*
 * Computes button geometry for the till panel: a button's rectangle inside its cell, plus the
 * percent widths of columns and heights of rows. rowPercents shrinks rows that hold only short
 * single-row buttons and hands the freed height to the other rows; Rows.drawn then rescales those
 * buttons to the smaller row. Column-share edits are validated and normalized by hundred to
 * one-decimal percents summing to 100; an empty share list stands for equal columns, which
 * columnPercents produces.
 */
package bg.market.desktop.ui.till;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ButtonSizes {

	private ButtonSizes() {}

	/**
	 * Returns {x, y, w, h}. Example: a 100-wide cell with widthShare 0.6 gives w 60; "top-right"
	 * gives x 40 and y 0, while a null or unknown align centres the button at x 20.
	 */
	public static double[] placeIn(double cellW, double cellH, double widthShare, double heightShare, String align) {
		double w = cellW * widthShare;
		double h = cellH * heightShare;
		String a = align == null || !TillLayout.Slot.ALIGNS.contains(align) ? "center" : align;
		double x = a.endsWith("left") ? 0
				: a.endsWith("right") ? cellW - w
				: (cellW - w) / 2.0;
		double y = a.startsWith("top") ? 0
				: a.startsWith("bottom") ? cellH - h
				: (cellH - h) / 2.0;
		return new double[]{x, y, w, h};
	}

	/**
	 * percents holds each row's height in percent; fitted maps a shrunk row's index to the height
	 * share it was shrunk to.
	 */
	public record Rows(List<Double> percents, Map<Integer, Double> fitted) {
		public TillLayout.Slot drawn(TillLayout.Slot slot) {
			Double f = slot.row() == null ? null : fitted.get(slot.row());
			if (f == null) return slot;
			// Example: heightShare 0.6 in a row fitted to 0.8 draws at 75 %; 100 or more clears
			// the height through withHeight(null).
			int squeezed = (int) Math.round(slot.heightShare() / f * 100);
			return slot.withHeight(squeezed >= 100 ? null : squeezed);
		}
	}

	// Rows holding only single-row buttons lower than the cell shrink to the tallest of them;
	// the freed height goes to the other rows in proportion to their size.
	public static Rows rowPercents(TillLayout.Grid grid) {
		java.util.List<Double> rows = new java.util.ArrayList<>(grid.rows());
		Map<Integer, Double> fitted = new java.util.LinkedHashMap<>();
		for (int row = 0; row < rows.size(); row++) {
			double height = 0;
			boolean clean = false;
			for (TillLayout.Slot slot : grid.slots()) {
				int from = slot.row() == null ? 0 : slot.row();
				int span = slot.rowSpan() == null ? 1 : slot.rowSpan();
				if (from > row || row >= from + span) continue;
				// A row stays clean only while every slot covering it spans one row and is shorter
				// than the cell; the first slot that fails ends the scan. A row no slot covers is
				// never fitted.
				clean = span == 1 && slot.heightShare() < 1 && (clean || height == 0);
				if (!clean) break;
				height = Math.max(height, slot.heightShare());
			}
			if (clean && height > 0) fitted.put(row, height);
		}
		double freed = 0;
		double others = 0;
		for (int row = 0; row < rows.size(); row++) {
			if (fitted.containsKey(row)) freed += rows.get(row) * (1 - fitted.get(row));
			else others += rows.get(row);
		}
		// With nothing freed or no unfitted row to receive the height, the row sizes stay as they
		// are and nothing is fitted.
		if (freed <= 0 || others <= 0) return new Rows(rows, Map.of());
		for (int row = 0; row < rows.size(); row++) {
			double size = rows.get(row);
			// Example: rows [50, 50] with row 0 fitted to 0.6 free 20; row 0 becomes 30 and row 1
			// becomes 50 + 20·50/50 = 70.
			rows.set(row, fitted.containsKey(row) ? size * fitted.get(row) : size + freed * size / others);
		}
		return new Rows(List.copyOf(rows), Map.copyOf(fitted));
	}

	public static List<Double> columnPercents(TillLayout.Grid grid) {
		int columns = Math.max(1, grid.columns());
		List<Double> cols = grid.cols();
		// Stored shares count only when there is one per column and each is positive; they are
		// then scaled so [1, 3] becomes [25, 75], otherwise every column gets an equal share.
		boolean own = cols.size() == columns && cols.stream().allMatch(c -> c != null && c > 0);
		if (!own) return Collections.nCopies(columns, 100.0 / columns);
		double total = cols.stream().mapToDouble(Double::doubleValue).sum();
		return cols.stream().map(c -> c * 100 / total).toList();
	}

	/**
	 * A null, empty or all-equal list clears the stored shares, meaning equal columns. A count
	 * that doesn't match the columns, or any null or non-positive share, is refused. After
	 * normalizing, each column must reach MIN_COLUMN_SHARE.
	 */
	public static TillLayout setColumnShares(TillLayout layout, String which, List<Double> shares) {
		TillLayout.Grid grid = PanelGridEdits.grid(layout, which);
		if (shares == null || shares.isEmpty()) {
			return LayoutEdits.grid(layout, which, g -> g.withCols(List.of()));
		}
		if (shares.size() != grid.columns()) {
			throw new IllegalArgumentException("Колоните са " + grid.columns() + ", а дяловете - "
					+ shares.size() + ".");
		}
		if (shares.stream().anyMatch(c -> c == null || c <= 0)) {
			throw new IllegalArgumentException("Всеки дял е число над нулата.");
		}
		if (shares.stream().distinct().count() == 1) {
			return LayoutEdits.grid(layout, which, g -> g.withCols(List.of()));
		}
		java.util.List<Double> kept = hundred(shares);
		if (kept.stream().anyMatch(c -> c < TillLayoutValidator.MIN_COLUMN_SHARE)) {
			throw new IllegalArgumentException("Всяка колона е поне " + Math.round(TillLayoutValidator.MIN_COLUMN_SHARE) + " %"
					+ " от ширината.");
		}
		return LayoutEdits.grid(layout, which, g -> g.withCols(kept));
	}

	/**
	 * Columns are dropped from or added at the right end, one at a time, each change renormalized;
	 * a grid without stored shares keeps none.
	 */
	public static TillLayout.Grid withColumnCount(TillLayout.Grid grid, int columns) {
		List<Double> shares = grid.cols();
		while (!shares.isEmpty() && shares.size() > columns) shares = withoutShare(shares, shares.size() - 1);
		while (!shares.isEmpty() && shares.size() < columns) shares = withShare(shares, shares.size());
		return grid.withColumns(columns).withCols(shares);
	}

	static java.util.List<Double> withShare(java.util.List<Double> cols, int at) {
		if (cols.isEmpty()) return cols;
		java.util.List<Double> shares = new java.util.ArrayList<>(cols);
		// The new column gets the average share: [60, 40] plus one becomes [60, 40, 50],
		// normalized to [40, 26.7, 33.3].
		shares.add(Math.max(0, Math.min(at, shares.size())), sum(cols) / cols.size());
		return hundred(shares);
	}

	static java.util.List<Double> withoutShare(java.util.List<Double> cols, int at) {
		if (cols.isEmpty()) return cols;
		java.util.List<Double> shares = new java.util.ArrayList<>(cols);
		// An out-of-range index removes nothing, but the list is still renormalized.
		if (at >= 0 && at < shares.size()) shares.remove(at);
		return shares.isEmpty() ? java.util.List.of() : hundred(shares);
	}

	// Scales the shares to percents with one decimal; the rounding remainder goes to the widest one.
	static java.util.List<Double> hundred(java.util.List<Double> shares) {
		double total = sum(shares);
		// A total of zero or less yields an empty list, meaning equal columns.
		if (total <= 0) return java.util.List.of();
		java.util.List<Double> kept = new java.util.ArrayList<>();
		double rounded = 0;
		int widest = 0;
		for (int i = 0; i < shares.size(); i++) {
			// Example: [1, 1, 1] rounds to 33.3 each, summing to 99.9; on a tie the first column
			// is the widest, so it becomes 33.4.
			double percent = Math.round((shares.get(i) == null ? 0 : shares.get(i)) * 1000 / total) / 10.0;
			kept.add(percent);
			rounded += percent;
			if (percent > kept.get(widest)) widest = i;
		}
		kept.set(widest, Math.round((kept.get(widest) + 100 - rounded) * 10) / 10.0);
		return kept;
	}

	private static double sum(java.util.List<Double> shares) {
		return shares.stream().mapToDouble(s -> s == null ? 0.0 : s).sum();
	}
}
