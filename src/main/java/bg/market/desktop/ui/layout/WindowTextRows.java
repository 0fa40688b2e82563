/*
 * Builds the till-window text section of a PropertyPanel. chooser adds toggle tabs for picking the
 * window being edited; picking one updates panel.window, tells panel.host and defers
 * panel.rebuild. rows adds one field and hide button per text found in the window's sample, then,
 * for known windows, rows for stored entries whose texts the program no longer has. All edits go
 * through panel.editing.change with TillWindows.set under keys "text:" and "hide:" plus the
 * program text, where null clears the setting. Refreshers added to panel.refreshers reload each
 * field row from panel.layout.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.TillWindowCatalog;
import bg.market.desktop.ui.till.TillWindowTexts;
import bg.market.desktop.ui.till.TillWindows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/** Избор на прозорец и редове за надписите в него. */
final class WindowTextRows {

    /** Най-много знаци от надписа в името на реда. */
    static final int NAME_LENGTH = 34;
    /**
     * Label of the tab for the empty window key, which applies to all windows.
     */
    static final String ALL_NAME = "Всички прозорци";
    /**
     * Style class added to every window tab.
     */
    static final String TAB_CLASS = "window-tab";
    /** Заглавие на реда за свои надписи на думи, които програмата вече няма. */
    static final String GONE_ROW = "— Думи, които програмата вече няма";

    private WindowTextRows() {}

    static void chooser(PropertyPanel panel) {
        Map<String, String> known = TillWindowCatalog.windows();
        List<String> windows = new ArrayList<>();
        // The empty key comes first, so the all-windows tab leads the row.
        windows.add("");
        windows.addAll(known.keySet());
        // Windows with their own settings in the layout get tabs unless already listed as a key or
        // equal to any catalog value. A null layout adds none.
        for (String own : panel.layout == null ? Set.<String>of() : TillWindows.withOwn(panel.layout)) {
            if (!windows.contains(own) && !known.containsValue(own)) { windows.add(own); }
        }
        // The current window always gets a tab, even when neither the catalog nor the layout lists
        // it.
        if (!windows.contains(panel.window)) { windows.add(panel.window); }
        FlowPane tabs = new FlowPane(4, 4);
        ToggleGroup group = new ToggleGroup();
        for (String window : windows) {
            ToggleButton tab = new ToggleButton(
                    window == null || window.isEmpty() ? ALL_NAME : TillWindowCatalog.titleOf(window));
            tab.getStyleClass().add(TAB_CLASS);
            tab.setUserData(window);
            tab.setToggleGroup(group);
            tab.setSelected(window.equals(panel.window));
            tab.setTooltip(new Tooltip(window.isEmpty()
                    ? "Каквото важи за всички прозорци на касата"
                    : "Настройките тук са само на този прозорец"));
            tab.setOnAction(e -> {
                // In a ToggleGroup, clicking the selected tab deselects it. Reselecting keeps one
                // tab on, and only an actual change of window updates the panel.
                if (!tab.isSelected()) { tab.setSelected(true); }
                else if (!window.equals(panel.window)) {
                    panel.window = window;
                    panel.host.window(window);
                    // The rebuild runs later on the FX thread, after this handler returns.
                    Platform.runLater(panel::rebuild);
                }
            });
            tabs.getChildren().add(tab);
        }
        tabs.setPrefWrapLength(320);
        panel.addWide(tabs);
    }

    /** Празно поле означава, че важи надписът от програмата; ✕ скрива надписа, ↺ го връща. */
    static void rows(PropertyPanel panel, String window) {
        panel.addRow("— Надписи", new Label("думите в прозореца; празно - както са в програмата; ✕ маха, ↺ връща"));
        String title = TillWindowCatalog.titleOf(window);
        // One row is built for each text returned by TillWindowTexts.of for the window's sample.
        List<String> words = TillWindowTexts.of(TillWindowCatalog.sample(window));
        for (String program : words) {
            String key = "text:" + program;
            String hideKey = "hide:" + program;
            TextField field = new TextField();
            field.setPromptText(program);
            // Input is stripped, and empty or unchanged text becomes null, which drops the own
            // text; for example, "  Pay " with program text "Pay" stores null. It writes only when
            // the value differs from what is stored.
            Runnable commit = () -> {
                String typed = field.getText() == null ? "" : field.getText().strip();
                String next = typed.isEmpty() || typed.equals(program) ? null : typed;
                if (!Objects.equals(own(panel, window, title, key), next)) {
                    panel.editing.change(l -> TillWindows.set(l, window, title, key, next));
                }
            };
            field.setOnAction(e -> commit.run());
            // Losing focus commits too, so leaving the field is enough to save it.
            field.focusedProperty().addListener((o, was, now) -> { if (!now) { commit.run(); } });
            Button away = PropertyPanel.smallButton("✕");
            // Toggles hiding: a hidden text gets its hide key cleared, and a shown one gets TRUE.
            away.setOnAction(e -> panel.editing.change(
                    l -> TillWindows.set(l, window, title, hideKey, hidden(panel, window, program) ? null : Boolean.TRUE)));
            panel.refreshers.add(() -> {
                // The text is not reloaded while the field has focus, so a refresh cannot
                // overwrite typing in progress. A hidden text also disables its field.
                if (!field.isFocused()) {
                    String own = own(panel, window, title, key);
                    field.setText(own == null ? "" : own);
                }
                boolean gone = hidden(panel, window, program);
                away.setText(gone ? "↺" : "✕");
                away.setTooltip(new Tooltip(gone ? "Върни го в прозореца" : "Махни го от прозореца"));
                field.setDisable(gone);
            });
            HBox row = new HBox(4, field, away);
            HBox.setHgrow(field, Priority.ALWAYS);
            panel.addRow(name(program), row);
        }
        gone(panel, window, title, words);
    }

    /** Показва свои надписи и скривания за думи, които програмата вече няма, за да могат да се махнат. */
    private static void gone(PropertyPanel panel, String window, String title, List<String> words) {
        // Skipped for the all-windows tab, for windows the catalog does not know, and when there
        // is no layout.
        if ("".equals(window) || !TillWindowCatalog.known(window) || panel.layout == null) { return; }
        List<String> gone = TillWindowTexts.gone(panel.layout, window, title, words);
        if (gone.isEmpty()) { return; }
        panel.addRow(GONE_ROW, new Label("ги няма в прозореца; ✕ ги маха от подредбата"));
        for (String program : gone) {
            Object own = TillWindows.own(panel.layout, window, title, "text:" + program);
            // Shows the stored text in quotes; with no String stored (for example only a hide
            // entry) it shows "махнат".
            Label said = new Label(own instanceof String text ? "„" + text + "“" : "махнат");
            said.setMaxWidth(Double.MAX_VALUE);
            Button away = PropertyPanel.smallButton("✕");
            away.setTooltip(new Tooltip("Махни думите за „" + program + "“ - програмата вече ги няма"));
            // Clears both the text and the hide key in one change by nesting the two set calls.
            away.setOnAction(e -> panel.editing.change(l -> TillWindows.set(
                    TillWindows.set(l, window, title, "text:" + program, null), window, title, "hide:" + program, null)));
            HBox row = new HBox(4, said, away);
            HBox.setHgrow(said, Priority.ALWAYS);
            panel.addRow(name(program), row);
        }
    }

    /** Собственият надпис, ако го има - иначе null: тогава текстът си важи от кода. */
    private static String own(PropertyPanel panel, String window, String title, String key) {
        // Any stored value that is not a String counts as no own text.
        return TillWindows.own(panel.layout, window, title, key) instanceof String text ? text : null;
    }

    private static boolean hidden(PropertyPanel panel, String window, String program) {
        return TillWindowTexts.hidden(TillWindowCatalog.view(panel.layout, window), program);
    }

    static String name(String program) {
        String one = program.replace('\n', ' ');
        // Newlines become spaces. Text longer than 34 characters is cut to 33, stripped and given
        // "…", so a 40-character text shows as at most 34 characters.
        return one.length() <= NAME_LENGTH ? one : one.substring(0, NAME_LENGTH - 1).strip() + "…";
    }
}
