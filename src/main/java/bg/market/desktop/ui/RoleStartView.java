/*
 * Start screen after sign-in, built as a BorderPane: a top bar with the user's name and role, and
 * a centred row of large square buttons, one per RoleTile in list order. Each tile runs its action
 * when pressed, and a tile that is not allowed is drawn but disabled. Other code can add nodes to
 * the right end of the bar through addToBar at any time after construction.
 */
package bg.market.desktop.ui;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Началният екран след вход: кой е влязъл и с каква роля, и по една плочка за всеки път, с който
 * ролята започва работа. Лежи над модулите, докато не се избере плочка.
 */
public final class RoleStartView extends BorderPane {

    /** Една плочка: надпис, подзаглавие, цвят, знак, какво отваря и дали е разрешена. */
    public record RoleTile(String title, String subtitle, String accent, String glyph,
                           Runnable action, boolean allowed) {
    }

    /**
     * Kept as a field so that addToBar can still add to the bar after the constructor has
     * finished.
     */
    private final HBox bar = new HBox(8);

    public RoleStartView(String userName, String roleName, List<RoleTile> tiles) {
        setStyle("-fx-background-color: #F4F6F9;");
        Label who = new Label(userName);
        who.getStyleClass().add("title-3");
        Label role = new Label(roleName);
        role.getStyleClass().add("text-muted");
        Region spacer = new Region();
        // The spacer takes all spare width, which pushes anything added later to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        bar.getChildren().addAll(new VBox(2, who, role), spacer);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(12, 16, 12, 16));
        setTop(bar);

        HBox row = new HBox(24);
        row.setAlignment(Pos.CENTER);
        // Tiles keep the order of the given list.
        for (RoleTile tile : tiles) {
            row.getChildren().add(tile(tile));
        }
        setCenter(row);
    }

    /** Добавя елемент в горната лента, вдясно. */
    public void addToBar(Node node) {
        bar.getChildren().add(node);
    }

    private static Button tile(RoleTile tile) {
        // Glyph codes other than "cart" and "box" fall back to the third symbol.
        Label glyph = new Label(switch (tile.glyph()) {
            case "cart" -> "🛒";
            case "box" -> "📦";
            default -> "⚙";
        });
        glyph.setStyle("-fx-font-size: 48px; -fx-text-fill: white;");
        Label title = new Label(tile.title());
        title.setStyle("-fx-font-size: 26px; -fx-font-weight: bold; -fx-text-fill: white;");
        Label subtitle = new Label(tile.subtitle());
        subtitle.setStyle("-fx-font-size: 15px; -fx-text-fill: white;");
        VBox face = new VBox(10, glyph, title, subtitle);
        face.setAlignment(Pos.CENTER);
        Button button = new Button(null, face);
        button.setPrefSize(220, 220);
        // The accent string goes into the CSS as given, so it must be a value JavaFX accepts as a
        // colour.
        button.setStyle("-fx-background-color: " + tile.accent() + "; -fx-background-radius: 14;");
        // A disabled button ignores presses, so a tile that is not allowed never runs its action.
        button.setDisable(!tile.allowed());
        button.setOnAction(e -> tile.action().run());
        return button;
    }
}
