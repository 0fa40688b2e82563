package bg.market.desktop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;

/** The order of the module shell's tabs: the default one, and each operator's own, remembered. */
public final class ShellModules {

    public static final List<String> DEFAULT_ORDER = List.of(
            "SALES", "ARTICLES", "OPERATIONS", "REPORTS", "NOTIFICATIONS", "FISCAL", "SETTINGS",
            "CONTROL", "EXPENSES", "AI", "LAYOUT", "ORDERS", "FOOD_SAFETY", "LIBRARIES");

    private static final Map<String, String> SHORT_TITLES = Map.ofEntries(
            Map.entry("SALES", "Каса"), Map.entry("ARTICLES", "Артикули"),
            Map.entry("OPERATIONS", "Операции"), Map.entry("REPORTS", "Справки"),
            Map.entry("NOTIFICATIONS", "Известия"), Map.entry("FISCAL", "Фискални"),
            Map.entry("SETTINGS", "Настройки"), Map.entry("CONTROL", "Контрол"),
            Map.entry("EXPENSES", "Разходи"), Map.entry("AI", "AI"), Map.entry("LAYOUT", "Изглед"),
            Map.entry("ORDERS", "Заявки"), Map.entry("FOOD_SAFETY", "БАБХ"),
            Map.entry("LIBRARIES", "Библиотеки"));

    /** The operator's order, as module ids joined by commas. */
    static final String KEY = "shell.modules.order";

    private ShellModules() {}

    public static String idOf(Tab tab) {
        return tab.getUserData() instanceof String id ? id : null;
    }

    /** A module's short name for lists and messages; an unknown module shows its id. */
    public static String shortTitle(String module) {
        return SHORT_TITLES.getOrDefault(module, module);
    }

    /** {@code modules} in the {@code saved} order; those the saved order lacks follow in theirs. */
    public static List<String> order(List<String> modules, String saved) {
        List<String> ordered = new ArrayList<>();
        for (String id : saved == null ? new String[0] : saved.split(","))
            if (modules.contains(id.strip()) && !ordered.contains(id.strip())) ordered.add(id.strip());
        for (String id : modules) if (!ordered.contains(id)) ordered.add(id);
        return ordered;
    }

    /** Puts the tabs in the order the operator left them. */
    public static void arrange(TabPane tabs) {
        List<String> ids = tabs.getTabs().stream().map(ShellModules::idOf).toList();
        sortBy(tabs, order(ids, OperatorMemory.recall(KEY, "")));
    }

    /** Shows the modules of {@code face} that {@code keep} lets through, in the face's order. */
    public static void showOnly(TabPane tabs, List<Tab> face, Predicate<Tab> keep) {
        tabs.getTabs().setAll(face.stream().filter(keep).toList());
    }

    /** Moves {@code tab} to {@code index} and remembers the order; an index outside the tabs does nothing. */
    public static void move(TabPane tabs, Tab tab, int index) {
        List<Tab> now = new ArrayList<>(tabs.getTabs());
        if (!now.remove(tab) || index < 0 || index > now.size()) return;
        now.add(index, tab);
        sort(tabs, Comparator.comparingInt(now::indexOf));
        OperatorMemory.remember(KEY, String.join(",", tabs.getTabs().stream().map(ShellModules::idOf).toList()));
    }

    /** Moves the selected module {@code by} places; whether it moved. */
    public static boolean moveSelected(TabPane tabs, int by) {
        if (tabs == null) return false;
        Tab selected = tabs.getSelectionModel().getSelectedItem();
        int index = tabs.getTabs().indexOf(selected) + by;
        if (selected == null || index < 0 || index >= tabs.getTabs().size()) return false;
        move(tabs, selected, index);
        return true;
    }

    public static void resetOrder(TabPane tabs) {
        sortBy(tabs, DEFAULT_ORDER);
        OperatorMemory.remember(KEY, null);
    }

    public static boolean isDefaultOrder(TabPane tabs) {
        List<String> ids = tabs.getTabs().stream().map(ShellModules::idOf).toList();
        return ids.equals(DEFAULT_ORDER.stream().filter(ids::contains).toList());
    }

    /** Gives the module bar the menu that puts the modules back in the default order. */
    public static void attachBar(TabPane tabs, HBox bar) {
        MenuItem reset = new MenuItem("Подреди по подразбиране");
        reset.setOnAction(e -> resetOrder(tabs));
        ContextMenu menu = new ContextMenu(reset);
        menu.setOnShowing(e -> reset.setDisable(isDefaultOrder(tabs)));
        bar.setOnContextMenuRequested(e -> menu.show(bar, e.getScreenX(), e.getScreenY()));
    }

    private static void sortBy(TabPane tabs, List<String> ids) {
        sort(tabs, Comparator.comparingInt(t -> {
            int at = ids.indexOf(idOf(t));
            return at < 0 ? ids.size() : at;
        }));
    }

    /** Reorders without removing a tab, so no module is hidden and shown again. */
    private static void sort(TabPane tabs, Comparator<Tab> order) {
        Tab selected = tabs.getSelectionModel().getSelectedItem();
        FXCollections.sort(tabs.getTabs(), order);
        // The selection model keeps the old index after a reordering; selecting the same tab sets it right.
        if (selected != null) tabs.getSelectionModel().select(selected);
    }
}
