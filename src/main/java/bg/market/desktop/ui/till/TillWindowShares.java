package bg.market.desktop.ui.till;

import java.util.Map;

/**
 * Pixel settings written together with their share of the container size, so they can be rescaled on a container of another
 * size.
 */

public final class TillWindowShares {

	/** Prefix of share settings. */
	public static final String PREFIX = "share:";
	/** Suffix of the setting holding the container size a share was taken from. */
	public static final String REF = "@";
	/** Largest difference in pixels at which a share still matches its pixel value. */
	static final double TOLERANCE = 1;

	private TillWindowShares() {
	}

	/** Writes a pixel setting together with its share of the container. */
	public static TillLayout written(TillLayout layout, String window, String title, String setting, Number px,
		double container) {
		TillLayout set = TillWindows.set(layout, window, title, setting, px);
		// A share is only written for a positive container; otherwise share and size are removed
		// by writing null.
		boolean share = px != null && container > 0;
		set = TillWindows.set(set, window, title, PREFIX + setting,
			share ? round(px.doubleValue() / container, 6) : null);
		return TillWindows.set(set, window, title, PREFIX + setting + REF, share ? round(container, 2) : null);
	}

	/** Writes a look setting; placement settings also get their share. */
	public static TillLayout set(TillLayout layout, String window, String title, String setting, Object value,
		double[] till) {
		TillLayout set = TillWindowLook.set(layout, window, title, setting, value);
		if (!TillWindowLook.PLACE.contains(setting)) {
			return set;
		}
		// Vertical settings are shared against the height, the others against the width.
		double container = till == null ? 0 : setting.equals("windowTop") || setting.equals("windowHeight") ? till[1] : till[0];
		// A value that is not a number clears the pixel setting and its share.
		return written(set, window, title, setting, value instanceof Number px ? px : null, container);
	}

	/** The pixel value of a setting, rescaled to the container when its share still matches it; null if there is none. */
	public static Double resolved(Map<String, Object> settings, String setting, double container) {
		if (settings == null || !(settings.get(setting) instanceof Number px)) {
			return null;
		}
		if (!(container > 0) || !(settings.get(PREFIX + setting) instanceof Number share) || !(settings.get(
			PREFIX + setting + REF) instanceof Number built)
			|| !(Math.abs(share.doubleValue() * built.doubleValue() - px.doubleValue()) <= TOLERANCE)) {
			return px.doubleValue();
		}
		// On the same container the exact pixel value is kept.
		return Math.abs(container - built.doubleValue()) < 0.5 ? px.doubleValue() : share.doubleValue() * container;
	}

	private static double round(double value, int places) {
		double scale = Math.pow(10, places);
		return Math.round(value * scale) / scale;
	}
}
