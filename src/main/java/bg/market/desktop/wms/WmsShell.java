/*
 * Lays out the WMS window as a BorderPane with three parts: a top bar with the shop title, the
 * user name and a home-or-exit button; a left column of navigation buttons; and a centre that
 * holds one node at a time. Every navigation button hands its supplier to show. show hides the
 * current ModulePage first, then asks the supplier for the next node and refreshes the node that
 * ends up shown. Each shorter constructor fills one more argument with a default and passes on,
 * until the full constructor builds the layout.
 */
package bg.market.desktop.wms;

import bg.market.desktop.ui.HelpStrip;
import bg.market.desktop.ui.ModulePage;

import java.util.Map;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Обвивката на WMS: горна лента с магазина, потребителя и бутон за
 * връщане или изход, странична лента с екраните и показаният екран в средата.
 */
public final class WmsShell extends BorderPane {

    public WmsShell(String shopName, String userName, Runnable onHomeScreen,
                    Supplier<Node> aiView) {
        this(shopName, userName, onHomeScreen, aiView, null);
    }

    /**
     * {@code izgled} добавя бутон "Изглед"; при {@code null} бутонът липсва.
     */
    public WmsShell(String shopName, String userName, Runnable onHomeScreen,
                    Supplier<Node> aiView, Supplier<Node> izgled) {
        this(shopName, userName, onHomeScreen, aiView, izgled, false);
    }

    public WmsShell(String shopName, String userName, Runnable onHomeScreen,
                    Supplier<Node> aiView, Supplier<Node> izgled, boolean exitInstead) {
        // Map.of() adds no screen buttons, so the centre starts as an empty StackPane.
        this(shopName, userName, onHomeScreen, aiView, izgled, exitInstead, Map.of());
    }

    /**
     * @param exitInstead бутонът горе е "Изход" вместо "Начален екран"
     * @param screens екраните по заглавие; първият се показва веднага
     */
    public WmsShell(String shopName, String userName, Runnable onHomeScreen,
                    Supplier<Node> aiView, Supplier<Node> izgled, boolean exitInstead,
                    Map<String, Supplier<Node>> screens) {
        getStyleClass().add("wms-root");

        // A null or blank shop name gives plain "WMS"; a name such as "Center" gives "Center ·
        // WMS".
        Label title = new Label(shopName != null && !shopName.isBlank()
                ? shopName + " · WMS" : "WMS");
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        Label user = new Label(userName == null ? "" : userName);
        user.setStyle("-fx-font-size: 13px;");
        Region spacer = new Region();
        // The spacer takes all free width, which pushes the user name and the button to the right
        // end.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button homeButton = new Button(exitInstead ? "Изход" : "Начален екран");
        // The button only runs the callback; whether it goes home or exits depends on what the
        // caller passed.
        homeButton.setOnAction(e -> onHomeScreen.run());
        HBox topRow = new HBox(16, title, spacer, user, homeButton);
        topRow.setAlignment(Pos.CENTER_LEFT);
        topRow.setPadding(new Insets(10, 16, 10, 16));
        VBox top = new VBox(new HelpStrip(), topRow);

        Button aiButton = new Button("AI");
        // With an unbounded maximum width, the VBox stretches the button to the column width.
        aiButton.setMaxWidth(Double.MAX_VALUE);
        aiButton.setOnAction(e -> show(aiView));
        Label soon = new Label("скоро");
        soon.setStyle("-fx-font-size: 14px;");
        soon.getStyleClass().add("text-muted");

        // Бутоните на екраните идват преди AI, "Изглед" и "скоро".
        VBox nav = new VBox(8);
        // Buttons appear in the map's iteration order, so a LinkedHashMap keeps them in the order
        // they were inserted.
        for (Map.Entry<String, Supplier<Node>> screen : screens.entrySet()) {
            Button open = new Button(screen.getKey());
            open.setMaxWidth(Double.MAX_VALUE);
            open.getStyleClass().add("wms-nav");
            open.setOnAction(e -> show(screen.getValue()));
            nav.getChildren().add(open);
        }
        nav.getChildren().add(aiButton);
        if (izgled != null) {
            Button izgledButton = new Button("Изглед");
            izgledButton.setMaxWidth(Double.MAX_VALUE);
            izgledButton.setOnAction(e -> show(izgled));
            nav.getChildren().add(izgledButton);
        }
        nav.getChildren().add(soon);
        nav.setAlignment(Pos.TOP_CENTER);
        nav.setPadding(new Insets(16));
        nav.setPrefWidth(220);
        nav.setStyle("-fx-background-color: -color-bg-subtle;");

        setTop(top);
        setLeft(nav);
        // An empty placeholder, so show always has a current centre to compare with, and the
        // window stays blank when there are no screens.
        setCenter(new StackPane());
        // Only the first supplier is called here; the other screens are built when their button is
        // first clicked.
        screens.values().stream().findFirst().ifPresent(this::show);
    }

    private void show(Supplier<Node> wanted) {
        Node current = getCenter();
        // The old page is hidden before the supplier runs, so it is already hidden before the next
        // node is built or returned.
        if (current instanceof ModulePage shown) {
            shown.moduleHidden();
        }
        Node next = wanted.get();
        // This covers the same node coming back, for example when the button of the page already
        // shown is clicked again: setCenter would change nothing, but the page was just hidden and
        // must be refreshed.
        if (next == current) {
            // Същият екран остава, но се опреснява след скриването по-горе.
            if (next instanceof ModulePage page) {
                page.refreshShown();
            }
            return;
        }
        setCenter(next);
        if (next instanceof ModulePage page) {
            page.refreshShown();
        }
    }
}
