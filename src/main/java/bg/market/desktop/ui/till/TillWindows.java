package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/** Window-scoped layout settings, keyed {@code w:<window>|<setting>}; a window's settings may be kept under its id or its title. */
public final class TillWindows {

	public static final String ALL = "";

	/** Prefix of window-scoped keys. */
	public static final String PREFIX = "w:";
	/** Separates the window from the setting in a key. */
	private static final char BAR = '|';

	private TillWindows() {
	}

	/** The key of a setting for a window; the plain key without a window. */
	public static String key(String window, String key) {
		// A null or empty window gives the plain key, so ALL stands for the general settings.
		return window == null || window.isEmpty() ? key : PREFIX + window + BAR + key;
	}

	/** The window of a scoped key, or null. */
	public static String windowOf(String scored) {
		// The first bar ends the window, so a window name can't hold a bar while a setting can.
		int bar = scored.indexOf(BAR);
		return scored.startsWith(PREFIX) && bar > PREFIX.length() ? scored.substring(PREFIX.length(),
			bar) : null;
	}

	/** The setting of a key, with the window scope removed. */
	public static String settingOf(String scored) {
		return windowOf(scored) == null ? scored : scored.substring(scored.indexOf(BAR) + 1);
	}

	/** The layout as a window sees it: the general settings overlaid with the window's own. */
	public static TillLayout view(TillLayout layout, String window) {
		return view(layout, window, null);
	}

	public static TillLayout view(TillLayout layout, String id, String title) {
		if (layout == null || layout.windows() == null) {
			return layout;
		}
		Map<String, Object> seen = new LinkedHashMap<>();
		layout.windows().forEach(
			(key, value) -> {if (windowOf(key) == null) {seen.put(key, value);}}
		);
		// The id comes after the title and wins.
		for (String window : names(id, title)) {
			layout.windows().forEach((key, value) -> {
				if (window.equals(windowOf(key))) {
					seen.put(settingOf(key), value);
				}
			});
		}
		// The same layout is returned when nothing changed, so callers can compare by identity.
		return seen.equals(layout.windows()) ? layout : layout.withWindows(seen);
	}

	/** The window's own value of a setting, the id's over the title's; the general value without any name. */
	public static Object own(TillLayout layout, String id, String title, String setting) {
		if (layout == null || layout.windows() == null) {
			return null;
		}
		List<String> names = names(id, title);
		if (names.isEmpty()) {
			return layout.windows().get(setting);
		}
		Object own = null;
		for (String window : names) {
			Object value = layout.windows().get(key(window, setting));
			// A later name's non-null value replaces an earlier one, so the id wins over the
			// title.
			own = value == null ? own : value;
		}
		return own;
	}

	/** Sets a setting under the window id. */
	public static TillLayout set(TillLayout layout, String id, String title, String setting, Object value) {
		TillLayout set = layout.withWindow(key(id, setting), value);
		// The same setting kept under the title is removed, so it cannot override the new value.
		if (id != null && !id.isEmpty() && title != null && !title.isEmpty() && !title.equals(id) && set.windows()
			!= null && set.windows().containsKey(key(title, setting))) {
			set = set.withWindow(key(title, setting), null);
		}
		return set;
	}

	/** Clears all settings of a window. */
	public static TillLayout clear(TillLayout layout, String window) {
		return clear(layout, window, null);
	}

	public static TillLayout clear(TillLayout layout, String id, String title) {
		List<String> names = names(id, title);
		if (layout.windows() == null || names.isEmpty()) {
			return layout;
		}
		Map<String, Object> kept = new LinkedHashMap<>(layout.windows());
		// The general settings have no window and are kept.
		kept.keySet().removeIf(key -> names.contains(windowOf(key)));
		return layout.withWindows(kept);
	}

	/** Whether a window has settings of its own. */
	public static boolean hasOwn(TillLayout layout, String window) {
		return hasOwn(layout, window, null);
	}

	public static boolean hasOwn(TillLayout layout, String id, String title) {
		List<String> names = names(id, title);
		return layout.windows() != null && layout.windows().keySet().stream().anyMatch(
			key -> names.contains(windowOf(key)));
	}

	/** The windows with settings of their own, sorted. */
	public static Set<String> withOwn(TillLayout layout) {
		Set<String> windows = new TreeSet<>();
		if (layout.windows() != null) {
			layout.windows().keySet().stream().map(TillWindows::windowOf).filter(Objects::nonNull).forEach(windows::add);
		}
		return windows;
	}

	/** Names a window's settings may be kept under: the title first, then the id. */
	private static List<String> names(String id, String title) {
		List<String> names = new ArrayList<>(2);
		// A title equal to the id is listed once, under the id.
		if (title != null && !title.isEmpty() && !title.equals(id)) {
			names.add(title);
		}
		if (id != null && !id.isEmpty()) {
			names.add(id);
		}
		return names;
	}
}
