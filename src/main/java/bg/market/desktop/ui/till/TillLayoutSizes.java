/*
 * Stores per-screen-size overrides of a till layout inside its other map under "bySize". Each
 * entry is keyed "widthxheight" and holds replacement values for the categories in PARTS. To draw
 * a layout for a size, forSize serialises the base to a JSON tree, writes that size's overrides
 * over it, then reads the result back and validates it. When the merged set adds errors, it falls
 * back to applying categories one at a time. edited works the other way, diffing an edited view
 * against the base and storing only the differences, while the screen helpers derive size keys and
 * a one-entry cache in last serves repeated forSize calls.
 */
package bg.market.desktop.ui.till;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Window;

/**
 * Различия по размер на екрана, пазени в other.bySize като
 * "ширинаxвисочина": {"scale": {...}, ...}.
 */
public final class TillLayoutSizes {

    /**
     * Key in other under which the map of size keys to override maps is kept; every method here
     * reads and writes only this entry of other.
     */
    public static final String KEY = "bySize";

    /** Категориите, които различие за размер може да замести. "windows" се прилага по отделна настройка. */
    static final List<String> PARTS = List.of("scale", "metrics", "frame", "palette", "columns",
                                              "tiles", "panel", "buttonStyles", "logo", "windows");

    /**
     * Shared mapper used for every round trip between a layout's JSON text and a mutable map tree.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * This target type makes Jackson build LinkedHashMaps, so the key order of the serialised
     * layout survives the round trip.
     */
    private static final TypeReference<LinkedHashMap<String, Object>> TREE =
    new TypeReference<>() {};

    static final int SHOP_TASKBAR = 40;

    private TillLayoutSizes() {
    }

    // Последният резултат на forSize - връща се наготово за същия обект и същия размер.
    private static volatile Made last;

    /** Ключ за размер, например "1280x720". */
    public static String key(double width, double height) {
        // Each side is rounded to the nearest whole pixel, so 1279.6 by 720.4 gives "1280x720" and
        // fractional sizes from scaled screens still match stored keys.
        return Math.round(width) + "x" + Math.round(height);
    }

    /** Ключ на екрана, на който е прозорецът; {@code null}, когато прозорецът още няма размер. */
    public static String keyOf(Window window) {
        // A window that has not been laid out reports zero width; returning null lets callers
        // treat the size as unknown.
        if (window == null || window.getWidth() <= 0) return null;

        List<Screen> covered = Screen.getScreensForRectangle(
                window.getX(), window.getY(),
                window.getWidth(), window.getHeight());

        // The first screen overlapping the window is used, or the primary screen when none
        // overlaps; its full bounds, not its work area, form the key.
        Rectangle2D screen = (covered.isEmpty() ? Screen.getPrimary() : covered.get(0)).getBounds();

        return key(screen.getWidth(), screen.getHeight());
    }

    /** Ключ на екрана по размера на работната му област. */
    public static String screenKey(int width, int height) {
        // 1280x680 е работната област на екран 1280x720 без лентата на задачите
        if (width == 1280 && height == 680) {
            return key(1280, 720);
        }
        try {
            // screen() goes through Platform.runLater, which throws IllegalStateException when the
            // JavaFX toolkit has not started; that lands in the catch below and keeps the key from
            // the given numbers.
            Screen primary = screen();
            Rectangle2D visual = primary.getVisualBounds();
            // When the given size equals the primary screen's visual bounds (the area left by
            // taskbars), the key is taken from its full bounds, so a work area maps to its screen
            // size.
            if (Math.round(visual.getWidth()) == width
                    && Math.round(visual.getHeight()) == height) {
                return key(primary.getBounds().getWidth(), primary.getBounds().getHeight());
            }
        } catch (RuntimeException noDisplay) {
            // без дисплей - ключът остава по подадените размери
        }
        return key(width, height);
    }

    private static Screen screen() {
        Platform.runLater(() -> {
        });
        return Screen.getPrimary();
    }

    /** Ключ за показване; при мащабиран основен екран от същия размер добавя и реалните пиксели. */
    public static String label(String size) {
        String shown = size == null ? "" : size.replace('x', '×');
        try {
            Screen primary = screen();
            double scale = primary.getOutputScaleX();
            // Only a primary screen scaled above about 101 % whose logical size equals this key
            // gets its physical size appended; for bounds 1536x864 at scale 1.25 the text is
            // "1536×864 (екран 1920×1080 при 125 %)".
            if (scale > 1.01 && key(primary.getBounds().getWidth(),
                    primary.getBounds().getHeight()).equals(size)) {

                return shown + " (екран "
                       + Math.round(primary.getBounds().getWidth() * scale) + "×"
                       + Math.round(primary.getBounds().getHeight() * scale) + " при "
                       + Math.round(scale * 100) + " %)";
            }
        } catch (RuntimeException noDisplay) {
            // без дисплей - само ключът
        }
        return shown;
    }

    /** Размер на записания изглед в байтове. */
    public static int bytes(TillLayout layout) {
        // Counts UTF-8 bytes of the serialised layout, so each Cyrillic letter counts as two
        // bytes.
        return TillLayoutJson.write(layout).getBytes(StandardCharsets.UTF_8).length;
    }

    /** Размерите, за които изгледът има различия. */
    public static List<String> sizes(TillLayout layout) {
        return new ArrayList<>(all(layout).keySet());
    }

    /**
     * One cached forSize result: the input layout, the size key and the layout built for them.
     */
    private static record Made(TillLayout layout, String size, TillLayout sized) {
    }

    /** Изгледът с приложените различия за даден размер. */
    public static TillLayout forSize(TillLayout layout, String size) {
        // The volatile field is read once, so the checks and the return use the same record.
        Made made = last;
        // The layout is compared by identity, so an equal but distinct layout object is rebuilt; a
        // null size matches a cached null size.
        if (made != null && made.layout() == layout && Objects.equals(made.size(), size)) {
            return made.sized();
        }
        TillLayout sized = sized(layout, size);
        // The cache is replaced whole; only the latest call's result is kept.
        last = new Made(layout, size, sized);
        return sized;
    }

    /**
     * Result of applying overrides: the layout to draw, the window settings and categories that
     * were skipped, and whether the overrides could be read at all.
     */
    private record Applied(TillLayout sized, Set<String> leftOutWindows, Set<String> leftOutParts, boolean readable) {
    }

    /** Прилага различията наведнъж, а ако така изгледът стане невалиден - по категории. */
    private static Applied applied(TillLayout layout, String size) {
        // A null size, a missing key or an entry that is not a map means no overrides; the base is
        // returned unchanged and marked readable.
        Map<String, Object> changes = size == null ? null
                : (all(layout).get(size) instanceof Map<?, ?> local ? cast(local) : null);
        if (changes == null || changes.isEmpty()) {
            return new Applied(layout, Set.of(), Set.of(), true);
        }
        try {
            Map<String, Object> tree = tree(layout);
            // All overrides are merged in one pass; put ignores keys outside PARTS and merges
            // windows setting by setting.
            changes.forEach((part, value) -> put(tree, part, value));
            TillLayout whole = TillLayoutJson.read(JSON.writeValueAsString(tree));
            // The merged layout is used only if it has no save errors; otherwise each category is
            // tried separately against the base's own errors.
            return TillLayoutValidator.saveErrors(whole).isEmpty()
                    ? new Applied(whole, Set.of(), Set.of(), true)
                    : oneByOne(layout, changes);
        } catch (Exception e) {
            // A failure to serialise or read the merged tree returns the base with readable false,
            // which edited uses to refuse overwriting stored overrides it cannot interpret.
            return new Applied(layout, Set.of(), Set.of(), false);
        }
    }

    /** Прилага всяка категория (и всяка настройка на "windows") поотделно и пропуска тези, които носят нови грешки. */
    private static Applied oneByOne(TillLayout layout, Map<String, Object> changes) throws Exception {
        // Errors the base already has form the baseline; a change is kept only when it adds no
        // error outside this set.
        Set<String> known = errors(layout);
        Map<String, Object> tree = tree(layout);
        Set<String> leftOutWindows = new LinkedHashSet<>();
        Set<String> leftOutParts = new LinkedHashSet<>();
        for (Map.Entry<String, Object> part : changes.entrySet()) {
            // Window settings are tried one at a time, each merged into the current tree, so an
            // earlier accepted setting stays when a later one is rejected.
            if ("windows".equals(part.getKey()) && part.getValue() instanceof Map<?, ?> element) {
                for (Map.Entry<String, Object> word : cast(element).entrySet()) {
                    Object was = tree.get("windows");
                    // A null value becomes NONE because Map.of rejects null; put then treats it as
                    // removing the setting.
                    put(tree, "windows", Map.of(word.getKey(),
                            word.getValue() == null ? NONE : word.getValue()));
                    if (!only(tree, known)) {
                        // For a rejected setting, the whole windows value from before this step is
                        // restored.
                        tree.put("windows", was);
                        leftOutWindows.add(word.getKey());
                    }
                }
                continue;
            }
            if (!PARTS.contains(part.getKey())) {
                continue;
            }
            // Other categories are replaced whole and restored whole when they add errors.
            Object was = tree.get(part.getKey());
            tree.put(part.getKey(), part.getValue());
            if (!only(tree, known)) {
                tree.put(part.getKey(), was);
                leftOutParts.add(part.getKey());
            }
        }
        // none is true when every known category and every window setting was rejected; with two
        // categories and one window setting all refused, 2 == 2 and 1 == 1, so the untouched base
        // is returned instead of re-reading the tree.
        boolean none = leftOutParts.size() == changes.entrySet().stream()
                .filter(c -> PARTS.contains(c.getKey()) && !"windows".equals(c.getKey())).count()
                      && leftOutWindows.size() == windowSettings(changes);
        return new Applied(none ? layout : TillLayoutJson.read(JSON.writeValueAsString(tree)),
                leftOutWindows, leftOutParts, true);
    }

    private static int windowSettings(Map<String, Object> changes) {
        return changes.get("windows") instanceof Map<?, ?> settings ? settings.size() : 0;
    }

    /** Маркер за премахната настройка на прозорец (Map.of не приема null). */
    private static final Object NONE = new Object();

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> tree, String part, Object value) {
        // windows is merged into a copy of the existing settings: a null or NONE value removes
        // that setting, and any other value replaces it.
        if ("windows".equals(part) && value instanceof Map<?, ?> settings) {
            Map<String, Object> windows = tree.get("windows") instanceof Map<?, ?> existing
                    ? new LinkedHashMap<>(cast(existing)) : new LinkedHashMap<>();
            cast(settings).forEach((key, element) -> {
                if (element == null || element == NONE) {
                    windows.remove(key);
                } else {
                    windows.put(key, element);
                }
            });
            // An emptied windows map is stored as null, not as an empty map.
            tree.put("windows", windows.isEmpty() ? null : windows);
        } else if (PARTS.contains(part)) {
            // Other known categories are replaced whole; unknown keys are dropped.
            tree.put(part, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<String> errors(TillLayout layout) {
        Set<String> out = new HashSet<>();
        // Each finding is flattened to "code|part|message" so findings can be compared as set
        // members.
        TillLayoutValidator.saveErrors(layout).forEach(
                f -> out.add(f.code() + "|" + f.part() + "|" + f.message()));
        return out;
    }

    private static boolean only(Map<String, Object> tree, Set<String> known) {
        try {
            // True when every error of the tree is already known; a tree that cannot be written or
            // read counts as adding errors.
            return known.containsAll(errors(TillLayoutJson.read(JSON.writeValueAsString(tree))));
        } catch (Exception e) {
            return false;
        }
    }

    private static TillLayout sized(TillLayout layout, String size) {
        return applied(layout, size).sized();
    }


    /**
     * Записва редактирания под даден размер изглед като базов descriptor плюс
     * различията спрямо него за този размер.
     *
     * @param layout базовият descriptor (заедно с bySize).
     * @param size текущият размер; при {@code null} се връща {@code view}.
     */
    public static TillLayout edited(TillLayout layout, String size, TillLayout view) {
        if (size == null) {
            return view;
        }
        // Overrides already stored for this size, or an empty map.
        Map<String, Object> stored = all(layout).get(size) instanceof Map<?, ?> local ? cast(local) : Map.of();
        Applied drawn = applied(layout, size);
        // Stored overrides that cannot be applied at all are not overwritten, since the diff below
        // would discard them.
        if (!stored.isEmpty() && !drawn.readable()) {
            throw new IllegalStateException("промените за този размер на екрана са от по-нова версия "
                    + "на програмата - обнови я, за да ги промениш тук");
        }
        try {
            Map<String, Object> base = tree(layout);
            Map<String, Object> seen = tree(view);
            Map<String, Object> changes = new LinkedHashMap<>();
            // Stored keys outside PARTS are copied as they are, so entries this code does not
            // handle survive the rewrite.
            stored.forEach((name, value) -> {
                if (!PARTS.contains(name)) {
                    changes.put(name, value);
                }
            });
            for (String part : PARTS) {
                if ("windows".equals(part)) {
                    // Window settings are diffed key by key: changed or new settings carry the
                    // view's value, and settings missing from the view carry null, which put reads
                    // as removal.
                    Map<String, Object> was = base.get(part) instanceof Map<?, ?> m ? cast(m) : Map.of();
                    Map<String, Object> now = seen.get(part) instanceof Map<?, ?> m ? cast(m) : Map.of();
                    Map<String, Object> diff = new LinkedHashMap<>();
                    now.forEach((key, element) -> {
                        if (!Objects.equals(was.get(key), element)) {
                            diff.put(key, element);
                        }
                    });
                    was.keySet().stream().filter(key -> !now.containsKey(key))
                            .forEach(key -> diff.put(key, null));
                    // пропуснатите при показване настройки се пазят непроменени
                    Map<String, Object> storedWindows = stored.get(part) instanceof Map<?, ?> m ? cast(m) : Map.of();
                    // Settings skipped while drawing never reached the view, so their stored
                    // values are put back unless the diff already has an entry for them.
                    drawn.leftOutWindows().forEach(key -> diff.putIfAbsent(key, storedWindows.get(key)));
                    if (!diff.isEmpty()) {
                        changes.put(part, diff);
                    }
                    continue;
                }
                // A category that differs from the base is stored with the view's value; one equal
                // to the base is dropped, unless it was skipped while drawing, in which case its
                // stored value is kept.
                if (!Objects.equals(base.get(part), seen.get(part))) {
                    changes.put(part, seen.get(part));
                } else if (drawn.leftOutParts().contains(part)) {
                    changes.put(part, stored.get(part));
                }
            }
            // The id and builtIn flag come from the base layout, while name and description come
            // from the edited view.
            TillLayout own = layout.withIdentity(layout.id(), view.name(), view.description(), layout.builtIn());
            // Entries of other apart from bySize are taken from the view.
            Map<String, Object> other = new LinkedHashMap<>(view.other() == null ? Map.of() : view.other());
            Map<String, Object> sizes = new LinkedHashMap<>(all(layout));
            // When no differences are left this size's entry is removed, and an empty bySize is
            // removed from other altogether.
            if (changes.isEmpty()) {
                sizes.remove(size);
            } else {
                sizes.put(size, changes);
            }
            if (sizes.isEmpty()) {
                other.remove(KEY);
            } else {
                other.put(KEY, sizes);
            }
            return withOther(own, other);
        } catch (Exception e) {
            // If the trees cannot be built, the view is returned unchanged, with no size entries
            // written.
            return view;
        }
    }

    /** Изгледът за даден размер като основен, без различията за този размер. */
    public static TillLayout asBase(TillLayout layout, String size) {
        // The drawn layout still carries the whole bySize map; without then drops only this size's
        // entry, leaving other sizes' overrides in place.
        TillLayout shown = forSize(layout, size);
        return without(shown, size);
    }

    /** Маха различието за размер. */
    public static TillLayout without(TillLayout layout, String size) {
        // Copies are made so the input layout's maps stay unchanged; an absent size key leaves the
        // map as it was.
        Map<String, Object> sizes = new LinkedHashMap<>(all(layout));
        sizes.remove(size);
        Map<String, Object> other = new LinkedHashMap<>(layout.other() == null ? Map.of() : layout.other());
        if (sizes.isEmpty()) {
            other.remove(KEY);
        } else {
            other.put(KEY, sizes);
        }
        return withOther(layout, other);
    }

    /** Записва изгледа за размер {@code from} като изглед за размер {@code to}. */
    public static TillLayout copy(TillLayout layout, String from, String to) {
        // The view drawn for from is diffed against the base as if edited under to, replacing any
        // overrides stored for to.
        return edited(layout, to, forSize(layout, from));
    }


    private static Map<String, Object> all(TillLayout layout) {
        // A null layout, a null other or a bySize value that is not a map all read as no
        // overrides; the result may be immutable, so callers copy it before changing it.
        return layout == null || layout.other() == null
               || !(layout.other().get(KEY) instanceof Map<?, ?> sizes) ? Map.of() : cast(sizes);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> tree(TillLayout layout) throws Exception {
        // Serialising and parsing back gives a mutable tree.
        return JSON.readValue(TillLayoutJson.write(layout), TREE);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> map) {
        // Unchecked: the keys are assumed to be strings, as Jackson produces for JSON objects.
        return (Map<String, Object>) map;
    }

    private static TillLayout withOther(TillLayout layout, Map<String, Object> other) {
        // Rebuilds the layout with every field from the input except other.
        return new TillLayout(layout.schema(), layout.id(), layout.name(), layout.description(),
                layout.builtIn(), layout.scale(), layout.metrics(), layout.frame(), layout.palette(),
                layout.columns(), layout.tiles(), layout.panel(), layout.buttonStyles(), layout.logo(),
                layout.windows(), other);
    }
}
