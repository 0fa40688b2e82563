/*
 * Moves, copies and adds buttons (slots) across the two panel grids, "functions" and "keys", and
 * the two bands, "DARK_BAND" and "ICON_STRIP", of a TillLayout, and returns the resulting layout.
 * A move first finds the slot and its current zone through zoneOf. It then checks the band limits,
 * whether the band is hidden, and whether the last icon-strip button would be removed. Next it
 * takes the slot out with PanelGridEdits.takeOut, inserts it into the target and prunes own
 * styles. Refusals are IllegalArgumentExceptions; the *Refusal methods pass the same move as a
 * function to PanelGridEdits.refusal, which returns a String.
 */
package bg.market.desktop.ui.till;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ButtonMoves {

	/**
	 * Maps each zone key to its display label; insertion order lists the grids before the bands
	 * when iterated.
	 */
	public static final Map<String, String> ZONES = new LinkedHashMap<>();
	static {
		ZONES.put("functions", "Функции");
		ZONES.put("keys", "Клавиатура");
		ZONES.put("DARK_BAND", "Черна лента");
		ZONES.put("ICON_STRIP", "Сини квадрати");
	}

	private ButtonMoves() {}

	static final String LAST_SQUARE = "Сините квадрати не може да останат без нито един бутон.";

	/**
	 * Checked by refuseWhenFull: a band already holding this many slots takes no more, so the dark
	 * band tops out at 4 and the icon strip at 10.
	 */
	public static final int DARK_BAND_MOST = 4;

	public static final int ICON_STRIP_MOST = 10;

	/**
	 * Grids are checked first through LayoutEdits.gridOf, then each non-null band is scanned for
	 * the id; null means the id is in no zone.
	 */
	public static String zoneOf(TillLayout layout, String slotId) {
		String zone = LayoutEdits.gridOf(layout, slotId);
		if (zone != null) return zone;
		for (TillLayout.Band band : layout.bands()) {
			if (band == null) continue;
			if (band.slots().stream().anyMatch(s -> s != null && slotId.equals(s.id()))) return band.type();
		}
		return null;
	}

	/**
	 * Grid zones read their grid's slots; any other key is looked up as a band, and a null or
	 * unknown zone yields an empty list.
	 */
	public static java.util.List<TillLayout.Slot> slotsOf(TillLayout layout, String zone) {
		if ("functions".equals(zone) || "keys".equals(zone)) {
			return PanelGridEdits.grid(layout, zone).slots();
		}
		TillLayout.Band band = zone == null ? null : layout.band(zone);
		return band == null ? java.util.List.of() : band.slots();
	}

	/**
	 * A move within the same grid is handed to PanelGridEdits.moveSlot. Otherwise the target cell
	 * must lie inside the grid and must not hold "digits". A cell occupied by another button is
	 * allowed only when the moved button comes from a grid and the occupant is 1×1: the two then
	 * swap, the occupant taking the moved button's old column and line.
	 */
	public static TillLayout moveToGrid(TillLayout layout, String slotId, String which, int col, int row) {
		TillLayout.Slot slot = existing(layout, slotId);
		String from = zoneOf(layout, slotId);
		if (which.equals(from)) return PanelGridEdits.moveSlot(layout, slotId, col, row);
		TillLayout.Grid target = PanelGridEdits.grid(layout, which);
		if (col < 0 || row < 0 || col >= target.columns() || row >= target.rows().size())
				throw new IllegalArgumentException("Клетката е извън мрежата.");
		String there = PanelGridEdits.occupant(target, col, row);
		if ("digits".equals(there)) {
			throw new IllegalArgumentException("Там са цифрите.");
		}
		boolean fromGrid = "functions".equals(from) || "keys".equals(from);
		// Checked before takeOut, so the icon strip keeps at least one button.
		refuseEmptyingTheSquares(layout, from);
		TillLayout next = PanelGridEdits.takeOut(layout, slotId);
		if (there != null) {
			// Only a single-cell button can swap into the cell the moved button left behind.
			TillLayout.Slot other = LayoutEdits.findSlot(layout, there);
			if (!fromGrid || other.columns() != 1 || other.lines() != 1) {
				throw new IllegalArgumentException("Клетката е заета от „" + there + "“.");
			}
			int ownCol = slot.column(), ownRow = slot.line();
			next = PanelGridEdits.takeOut(next, there);
			final TillLayout.Slot moved = other.withCell(ownCol, ownRow, 1, 1);
			next = LayoutEdits.grid(next, from, g -> g.withSlots(with(g.slots(), moved)));
		}
		TillLayout.Grid now = PanelGridEdits.grid(next, which);
		// The span is measured on the target grid after both removals, so cells freed by the move
		// count as free.
		int[] span = span(now, col, row, slot.columns(), slot.lines());
		TillLayout.Slot placed = slot.withCell(col, row, span[0], span[1]);
		// A button coming from a band drops its style and takes the style most used in the target
		// grid.
		if (!fromGrid) placed = placed.withStyle(usualStyle(next, which, null));
		final TillLayout.Slot put = placed;
		return LayoutEdits.pruneOwnStyles(LayoutEdits.grid(next, which, g -> g.withSlots(with(g.slots(), put))));
	}

	public static String moveToGridRefusal(TillLayout layout, String slotId, String which, int col, int row) {
		return PanelGridEdits.refusal(layout, l -> moveToGrid(l, slotId, which, col, row));
	}

	// Keeps the button's span where it fits and is free, otherwise falls back to a single cell.
	private static int[] span(TillLayout.Grid grid, int col, int row, int cols, int lines) {
		int c = Math.max(1, Math.min(cols, grid.columns() - col));
		int l = Math.max(1, Math.min(lines, grid.rows().size() - row));
		for (int x = col; x < col + c; x++) {
			for (int y = row; y < row + l; y++) {
				if (PanelGridEdits.occupant(grid, x, y) != null) return new int[]{1, 1};
			}
		}
		return new int[]{c, l};
	}

	/**
	 * index is the gap to insert before, clamped to 0..size. Reordering inside the same band skips
	 * the hidden and full checks. Example: in [A,B,C], moving A (at 0) to index 2 removes it
	 * first, so it is inserted at 1, giving [B,A,C]. Index 0 or 1 leaves A where it is and returns
	 * the layout unchanged.
	 */
	public static TillLayout moveToBand(TillLayout layout, String slotId, String bandType, int index) {
		TillLayout.Slot slot = existing(layout, slotId);
		TillLayout.Band band = slotBand(layout, bandType);
		String from = zoneOf(layout, slotId);
		java.util.List<TillLayout.Slot> slots = new java.util.ArrayList<>(band.slots());
		if (bandType.equals(from)) {
			int at = indexOf(slots, slotId);
			int target = Math.max(0, Math.min(slots.size(), index));
			if (target == at || target == at + 1) return layout;
			TillLayout.Slot moving = slots.remove(at);
			slots.add(target > at ? target - 1 : target, moving);
			return LayoutEdits.band(layout, bandType, b -> b.withSlots(slots));
		}
		refuseWhenHidden(band);
		refuseWhenFull(bandType, slots.size());
		refuseEmptyingTheSquares(layout, from);
		TillLayout next = PanelGridEdits.takeOut(layout, slotId);
		// The slot is converted with inBand() and given the band's most used style, counted on the
		// layout after removal.
		TillLayout.Slot placed = slot.inBand().withStyle(usualStyle(next, bandType, null));
		java.util.List<TillLayout.Slot> into = new java.util.ArrayList<>(next.band(bandType).slots());
		into.add(Math.max(0, Math.min(into.size(), index)), placed);
		return LayoutEdits.pruneOwnStyles(LayoutEdits.band(next, bandType, b -> b.withSlots(into)));
	}

	public static String moveToBandRefusal(TillLayout layout, String slotId, String bandType, int index) {
		return PanelGridEdits.refusal(layout, l -> moveToBand(l, slotId, bandType, index));
	}

	/**
	 * Does nothing for a null zone or the slot's own zone. A grid target uses the first free cell
	 * reported by PanelGridEdits.freeCell; a band target appends at the end.
	 */
	public static TillLayout moveToZone(TillLayout layout, String slotId, String zone) {
		existing(layout, slotId);
		if (zone == null || zone.equals(zoneOf(layout, slotId))) return layout;
		if ("functions".equals(zone) || "keys".equals(zone)) {
			int[] spot = PanelGridEdits.freeCell(PanelGridEdits.grid(layout, zone));
			if (spot == null) {
				throw new IllegalArgumentException("Няма свободна клетка " + inGrid(zone)
						+ " - добави колона или ред, или махни бутон.");
			}
			return moveToGrid(layout, slotId, zone, spot[0], spot[1]);
		}
		return moveToBand(layout, slotId, zone, slotBand(layout, zone).slots().size());
	}

	/**
	 * The copy gets a fresh id from PanelGridEdits.freeSlotId. In a grid it goes to the first free
	 * cell as 1×1, whatever the original's span. In a band it goes right after the original,
	 * subject to the size limit but not the hidden check. An own look on the original is copied to
	 * the new id. Returns the new layout paired with the copy's id.
	 */
	public static java.util.Map.Entry<TillLayout, String> duplicateSlot(TillLayout layout, String slotId) {
		TillLayout.Slot slot = existing(layout, slotId);
		String zone = zoneOf(layout, slotId);
		String copyId = PanelGridEdits.freeSlotId(layout);
		TillLayout.ButtonStyle look = LayoutEdits.lookOf(layout, slotId);
		TillLayout next;
		if ("functions".equals(zone) || "keys".equals(zone)) {
			int[] spot = PanelGridEdits.freeCell(PanelGridEdits.grid(layout, zone));
			if (spot == null) {
				throw new IllegalArgumentException("Няма свободна клетка " + inGrid(zone)
						+ " за копието - добави колона или ред.");
			}
			final TillLayout.Slot copy = slot.withId(copyId).withCell(spot[0], spot[1], 1, 1);
			next = LayoutEdits.grid(layout, zone, g -> g.withSlots(with(g.slots(), copy)));
		} else {
			java.util.List<TillLayout.Slot> slots = new java.util.ArrayList<>(slotBand(layout, zone).slots());
			refuseWhenFull(zone, slots.size());
			slots.add(indexOf(slots, slotId) + 1, slot.withId(copyId));
			next = LayoutEdits.band(layout, zone, b -> b.withSlots(slots));
		}
		if (look != null) next = LayoutEdits.withOwnLook(next, copyId, look);
		return java.util.Map.entry(next, copyId);
	}

	/**
	 * The new slot's action depends on the band: "sale.subtotal" for the dark band, "find.article"
	 * otherwise, and its style is the band's usual style.
	 */
	public static java.util.Map.Entry<TillLayout, String> addSlotToBand(TillLayout layout, String bandType, int index) {
		TillLayout.Band band = slotBand(layout, bandType);
		refuseWhenHidden(band);
		java.util.List<TillLayout.Slot> slots = new java.util.ArrayList<>(band.slots());
		refuseWhenFull(bandType, slots.size());
		String id = PanelGridEdits.freeSlotId(layout);
		String action = "DARK_BAND".equals(bandType) ? "sale.subtotal" : "find.article";
		slots.add(Math.max(0, Math.min(slots.size(), index)),
				new TillLayout.Slot(id, null, null, null, null, action, usualStyle(layout, bandType, null)));
		return java.util.Map.entry(LayoutEdits.band(layout, bandType, b -> b.withSlots(slots)), id);
	}

	// The shared style used most often in the zone, or the zone's default style when there is none.
	static String usualStyle(TillLayout layout, String zone, String except) {
		java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
		for (TillLayout.Slot slot : slotsOf(layout, zone)) {
			if (slot == null || slot.id().equals(except)
					|| LayoutEdits.isOwnStyle(slot.style())
					|| layout.style(slot.style()) == null) continue;
			counts.merge(slot.style(), 1, Integer::sum);
		}
		String best = null;
		for (java.util.Map.Entry<String, Integer> e : counts.entrySet()) {
			if (best == null || e.getValue() > counts.get(best)) best = e.getKey();
		}
		if (best != null) return best;
		String fallback = switch (zone) {
			case "ICON_STRIP" -> "icon";
			case "keys" -> "grey";
			case "DARK_BAND" -> "small";
			default -> "dark";
		};
		return PanelGridEdits.styleOrFirst(layout, fallback);
	}

	/**
	 * A null or unknown id is refused with IllegalArgumentException.
	 */
	private static TillLayout.Slot existing(TillLayout layout, String slotId) {
		TillLayout.Slot slot = slotId == null ? null : LayoutEdits.findSlot(layout, slotId);
		if (slot == null) {
			throw new IllegalArgumentException("Бутонът „" + slotId + "“ го няма в изгледа.");
		}
		return slot;
	}

	/**
	 * Only the two band types are accepted, and the band must exist in the layout.
	 */
	private static TillLayout.Band slotBand(TillLayout layout, String bandType) {
		TillLayout.Band band = "DARK_BAND".equals(bandType) || "ICON_STRIP".equals(bandType)
				? layout.band(bandType) : null;
		if (band == null) {
			throw new IllegalArgumentException("Бутони стоят само в черната лента, в сините квадрати и "
					+ "на панела.");
		}
		return band;
	}

	private static void refuseWhenHidden(TillLayout.Band band) {
		if (!band.shown()) {
			throw new IllegalArgumentException("„" + BandSpec.of(band.type()).label() + "“ е скрита - "
					+ "покажи я, за да сложиш бутон в нея.");
		}
	}

	private static void refuseWhenFull(String bandType, int size) {
		if ("DARK_BAND".equals(bandType) && size >= DARK_BAND_MOST) {
			throw new IllegalArgumentException("В черната лента се побират до " + DARK_BAND_MOST
					+ " малки клавиша.");
		}
		if ("ICON_STRIP".equals(bandType) && size >= ICON_STRIP_MOST) {
			throw new IllegalArgumentException("Сините квадрати са най-много " + ICON_STRIP_MOST + ".");
		}
	}

	private static void refuseEmptyingTheSquares(TillLayout layout, String from) {
		// Counts every entry slotsOf returns, so a single remaining icon-strip slot cannot leave.
		if ("ICON_STRIP".equals(from) && slotsOf(layout, from).size() <= 1) {
			throw new IllegalArgumentException(LAST_SQUARE);
		}
	}

	/**
	 * Returns -1 when no non-null slot has the id.
	 */
	private static int indexOf(java.util.List<TillLayout.Slot> slots, String slotId) {
		for (int i = 0; i < slots.size(); i++) {
			if (slots.get(i) != null && slotId.equals(slots.get(i).id())) return i;
		}
		return -1;
	}

	/**
	 * Builds a new list with the slot appended, leaving the given list unchanged.
	 */
	private static java.util.List<TillLayout.Slot> with(java.util.List<TillLayout.Slot> slots,
			TillLayout.Slot placed) {
		java.util.List<TillLayout.Slot> all = new java.util.ArrayList<>(slots);
		all.add(placed);
		return all;
	}

	/**
	 * Any value other than "functions" yields the keyboard phrase.
	 */
	static String inGrid(String which) {
		return "functions".equals(which) ? "във функциите" : "в клавиатурата";
	}
}
