/*
 * Decides which layout the till shows and lists the layouts it can pick from. resolve maps the
 * choice stored in local preferences to a layout. A built-in choice yields the shop default or the
 * standard layout, while a stored id is looked up in the repository, then parsed and validated by
 * load. Any failure falls back through instead, with a notice explaining why. shopDefault picks
 * the marked layout with the latest update time, options builds the sorted, numbered list of
 * non-deleted entries, and remember writes the choice back under the same preference key.
 */
package bg.market.desktop.ui.till;

import bg.market.desktop.LocalPreferences;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Избор на изгледа на касата: запомненият избор под {@link #PREFERENCE},
 * изгледът по подразбиране за магазина и списъкът със запазени изгледи.
 */
public final class TillLayouts {

    /**
     * Local preference key holding either a built-in choice or a layout id as text.
     */
    public static final String PREFERENCE = "till.look";

    /** Най-много знаци в името на бутона. */
    static final int BUTTON_LABEL_MAX = 24;

    /** Ключ в other за изгледа по подразбиране на магазина. */
    public static final String SHOP_DEFAULT = "shopDefault";

    public static final String FALLBACK_NAME = "Начален изглед";

    private TillLayouts() {
    }

    public record Resolved(TillLayout layout, String notice) {
    }

    public record Option(String label, TillLayout layout, String problem) {
    }

    record Loaded(TillLayout layout, String problem) {
    }

    /** Изгледът според запомнения на тази каса избор. */
    public static Resolved resolveStored() {
        // With nothing stored, the choice is "dark".
        return resolve(LocalPreferences.get(PREFERENCE, "dark"),
                TillLayoutRepository.shared());
    }

    public static boolean isShopDefault(TillLayout layout) {
        // Only a Boolean true under SHOP_DEFAULT counts; the string "true" does not.
        return layout != null && layout.other() != null
               && Boolean.TRUE.equals(layout.other().get(SHOP_DEFAULT));
    }

    /** Копие на изгледа с поставен или махнат белег за изглед по подразбиране на магазина. */
    public static TillLayout withShopDefault(TillLayout layout, boolean on) {
        // Works on a copy, so the input layout's other map is left as it was.
        Map<String, Object> other = new LinkedHashMap<>(layout.other() == null ? Map.of() : layout.other());
        if (on) {
            other.put(SHOP_DEFAULT, true);
        } else {
            other.remove(SHOP_DEFAULT);
        }
        return new TillLayout(layout.schema(), layout.id(), layout.name(), layout.description(),
                layout.builtIn(), layout.scale(), layout.metrics(), layout.frame(), layout.palette(),
                layout.columns(), layout.tiles(), layout.panel(), layout.buttonStyles(), layout.logo(),
                layout.windows(), other);
    }

    /** Изгледът по подразбиране на магазина; при няколко отбелязани - последно промененият. */
    public static TillLayout shopDefault(TillLayoutRepository repository) {
        TillLayout marked = null;
        Instant markedAt = null;
        for (TillLayoutRepository.Entry entry : repository.entries()) {
            if (entry.deleted()) {
                continue;
            }
            // Each non-deleted entry is loaded, parsed and validated, so a marked layout that
            // fails to load is never chosen.
            TillLayout layout = load(entry, repository.document(entry.id())).layout();
            // The first marked layout is taken even without an update time; a later one replaces
            // it only when its time is strictly after.
            if (layout != null && isShopDefault(layout)
                    && (marked == null || later(entry.updatedAt(), markedAt))) {
                marked = layout;
                markedAt = entry.updatedAt();
            }
        }
        return marked;
    }

    private static boolean later(Instant at, Instant than) {
        // A null time never counts as later, and any non-null time is later than null.
        return at != null && (than == null || at.isAfter(than));
    }

    /** Изгледът, който се отваря първи: този на магазина или тъмният. */
    public static UUID firstToOpen(TillLayoutRepository repository) {
        TillLayout shops = shopDefault(repository);
        // With no valid marked layout, the dark built-in id is used.
        return shops != null ? shops.id() : BuiltInLayouts.LOOK_DARK_ID;
    }

    /** Заместващ изглед: този на магазина, ако не е липсващият, иначе началният. */
    private static Resolved instead(TillLayoutRepository repository, UUID missing, String why) {
        TillLayout shops = shopDefault(repository);
        // The shop default is skipped when it is the very layout that failed, so a broken choice
        // does not resolve to itself.
        if (shops != null && !shops.id().equals(missing)) {
            // A null reason gives no notice.
            return new Resolved(shops, why == null ? null
                    : "Показан е „" + shops.name() + "“: " + why);
        }
        return new Resolved(BuiltInLayouts.standard(), why == null ? null
                : "Показан е началният изглед: " + why);
    }

    public static Resolved resolve(String choice, TillLayoutRepository repository) {
        // A recognised built-in choice shows the shop default when one is marked, otherwise the
        // standard layout, with no notice.
        if (BuiltInLayouts.byChoice(choice) != null) {
            return instead(repository, null, null);
        }
        UUID id = parseId(choice);
        // Text that is not a UUID reads as an unknown id and gets the not-yet-arrived message.
        TillLayoutRepository.Entry entry = id == null ? null : repository.entry(id);
        if (entry == null) {
            return instead(repository, id, "изгледът, избран за тази каса, още не е пристигнал на нея.");
        }
        if (entry.deleted()) {
            return instead(repository, id, "изгледът „" + entry.name() + "“ е изтрит.");
        }
        Loaded loaded = load(entry, repository.document(id));
        // A layout that fails to parse or validate falls back with the load problem in the notice.
        if (loaded.layout() == null) {
            return instead(repository, id, "изгледът „" + entry.name()
                               + "“ не може да се покаже - " + loaded.problem());
        }
        return new Resolved(loaded.layout(), null);
    }

    // ---- Списъкът на селекта -------------------------------------------

    /** Неизтритите изгледи по име; еднаквите имена получават пореден номер. */
    public static List<Option> options(TillLayoutRepository repository) {
        List<Option> options = new ArrayList<>();
        List<TillLayoutRepository.Entry> saved = new ArrayList<>(repository.entries());
        // Deleted entries are dropped before sorting and numbering.
        saved.removeIf(TillLayoutRepository.Entry::deleted);
        // Sorted by lower-case name, then by id text, so equal names keep a stable order.
        saved.sort(Comparator.comparing((TillLayoutRepository.Entry e) ->
                e.name() == null ? "" : e.name().toLowerCase(Locale.ROOT))
                .thenComparing(e -> e.id().toString()));

        Map<String, Integer> seen = new HashMap<>();
        for (TillLayoutRepository.Entry entry : saved) {
            String name = entry.name() == null ? "" : entry.name().trim();
            // Names are counted case-insensitively after trimming: "Kasa", "kasa", "KASA" show as
            // "Kasa", "kasa (2)" and "KASA (3)".
            int count = seen.merge(name.toLowerCase(Locale.ROOT), 1, Integer::sum);
            String shown = count > 1 ? name + " (" + count + ")" : name;
            Loaded loaded = load(entry, repository.document(entry.id()));
            if (loaded.layout() == null) {
                // An entry that cannot be shown stays in the list with no layout and its problem,
                // so it is visible but not usable.
                options.add(new Option(shown + " - не може да се покаже: " + loaded.problem(),
                        null, loaded.problem()));
                continue;
            }
            TillLayout layout = loaded.layout();
            String description = layout.description();
            options.add(new Option(description == null || description.isBlank()
                    ? shown : shown + " – " + description, layout, null));
        }
        return options;
    }

    public static List<Option> options() {
        return options(TillLayoutRepository.shared());
    }

    // ---- Помощни --------------------------------------------------------

    static Loaded load(TillLayoutRepository.Entry entry, String document) {
        // A null document means the entry is known but its content has not arrived.
        if (document == null) {
            return new Loaded(null, "още не е пристигнал на тази каса.");
        }
        TillLayout layout;
        try {
            layout = TillLayoutJson.read(document);
        } catch (TillLayoutJson.LayoutFormatException e) {
            // The format error's message becomes the problem, with a full stop added.
            return new Loaded(null, e.getMessage() + ".");
        }
        // без име в документа се взема името от хранилището
        String name = layout.name() != null && !layout.name().isBlank()
                      ? layout.name() : entry.name();
        // The id always comes from the repository entry, and builtIn is forced to false for stored
        // layouts.
        layout = layout.withIdentity(entry.id(), name, layout.description(), false);
        String error = TillLayoutValidator.firstError(layout);
        // Only the first validation error is reported.
        return error == null ? new Loaded(layout, null) : new Loaded(null, error);
    }

    /** Запомня избрания изглед за тази каса. */
    public static void remember(TillLayout layout) {
        // Stores the value choiceOf gives for the layout, which resolveStored reads back through
        // resolve.
        LocalPreferences.set(PREFERENCE, BuiltInLayouts.choiceOf(layout));
    }

    /** Името за бутона, съкратено с многоточие при нужда. */
    public static String buttonLabel(TillLayout layout) {
        String name = layout.name() == null ? "" : layout.name().trim();
        // Names longer than 24 characters keep the first 23, trimmed, plus an ellipsis, so a
        // 30-character name becomes at most 24 characters.
        return name.length() <= BUTTON_LABEL_MAX
               ? name : name.substring(0, BUTTON_LABEL_MAX - 1).trim() + "…";
    }

    /** Име и описание, ако има такова. */
    static String label(TillLayout layout) {
        String description = layout.description();
        return description == null || description.isBlank()
               ? layout.name() : layout.name() + " – " + description;
    }

    private static UUID parseId(String choice) {
        if (choice == null) {
            return null;
        }
        try {
            // Surrounding spaces are ignored, and any text that is not a UUID returns null.
            return UUID.fromString(choice.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
