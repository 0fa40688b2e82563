package bg.market.desktop.ui.looks;

import bg.market.desktop.ShellModules;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A <em>space</em> is a named set of modules that share a look as a group.
 *
 * @param name    the space's name.
 * @param modules the modules that belong to this space, first-listed first
 * @param titles  the tab label for a module, where it has its own. Modules absent here are labelled
 *                by {@link ShellModules#shortTitle(String)}.
 */
public record LookSpace(String name, List<String> modules, Map<String, String> titles) {

    /**
     * These ids must match the keys in the WMS titles map, or a module falls back to its short
     * title.
     */
    public static final String WMS_HOME = "WMS_HOME";
    public static final String WMS_AI = "WMS_AI";
    public static final String WMS_STORES = "WMS_STORES";
    public static final String WMS_ARTICLES = "WMS_ARTICLES";
    public static final String WMS_ORDERS = "WMS_ORDERS";
    public static final String WMS_RECEIVING = "WMS_RECEIVING";
    public static final String WMS_SORTING = "WMS_SORTING";
    public static final String WMS_RUNS = "WMS_RUNS";

    public LookSpace {
        // Copies are taken so a space cannot change after it is built; any later edit to the
        // caller's list or map is not seen here.
        modules = List.copyOf(modules);
        titles = Map.copyOf(titles);
    }

    /** Whether {@code module} belongs to this space. */
    public boolean owns(String module) {
        // A null module belongs to no space, which keeps of and known from passing null to
        // contains.
        return module != null && modules.contains(module);
    }

    /** The space {@code module} belongs to, or {@code null} if none does. */
    public static LookSpace of(String module) {
        // Spaces are searched in ALL order, so a module listed in both POS and WMS resolves to
        // POS.
        for (LookSpace space : ALL) {
            if (space.owns(module)) {
                return space;
            }
        }
        return null;
    }

    /** Whether {@code module} belongs to any space. */
    public static boolean known(String module) {
        return of(module) != null;
    }

    /**
     * The title a module's tab wears: its space's own title when it has one, else
     * {@link ShellModules#shortTitle(String)}.
     */
    public static String title(String module) {
        LookSpace space = of(module);
        // A module in no space, or in a space with no own title, falls through to the shell's
        // short title.
        String own = space == null ? null : space.titles.get(module);
        return own != null ? own : ShellModules.shortTitle(module);
    }

    /** Project a save set onto this space: keep the members, in iteration order. */
    public Set<String> own(Set<String> changed) {
        // A LinkedHashSet keeps the order of the save set rather than the space's listing order;
        // an empty save set yields an empty set.
        Set<String> mine = new LinkedHashSet<>();
        for (String module : changed) {
            if (owns(module)) {
                mine.add(module);
            }
        }
        return mine;
    }

    /**
     * A listener that forwards the save set projected onto this space, and stays silent when the
     * save touched none of it.
     */
    public Consumer<Set<String>> heard(Consumer<Set<String>> listener) {
        // The projection is taken anew on each call, so the listener never sees modules of another
        // space.
        return changed -> {
            Set<String> mine = own(changed);
            if (!mine.isEmpty()) {
                listener.accept(mine);
            }
        };
    }

    // --- the spaces -------------------------------------------------------------------------

    /** The shell's default modules, without {@code SALES} and {@code LAYOUT}. */
    public static final LookSpace POS = new LookSpace("POS",
            ShellModules.DEFAULT_ORDER.stream().filter(id -> !"SALES".equals(id) && !"LAYOUT".equals(id)).toList(),
            Map.of());

    /** The warehouse modules, with their tab titles. */
    public static final LookSpace WMS = new LookSpace("WMS", List.of(
                    WMS_HOME, WMS_AI, WMS_STORES, WMS_ARTICLES, WMS_ORDERS, WMS_RECEIVING,
                    WMS_SORTING, WMS_RUNS),
            Map.of(WMS_HOME, "Начало",
                    WMS_AI, "AI",
                    WMS_STORES, "Магазини",
                    WMS_ARTICLES, "Кратност",
                    WMS_ORDERS, "Заявки",
                    WMS_RECEIVING, "Приемане",
                    WMS_SORTING, "Сортиране",
                    WMS_RUNS, "Курсове"));

    /** The spaces that exist, in lookup order. */
    public static final List<LookSpace> ALL = List.of(POS, WMS);
}
