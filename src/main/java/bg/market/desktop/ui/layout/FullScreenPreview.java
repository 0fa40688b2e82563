/*
 * Shows a till layout full screen in an undecorated, window-modal stage placed over the visible
 * area of the owner's screen. A SalesView in preview mode sits under a transparent pane that takes
 * all mouse input. That pane passes wheel scrolling to the deepest node under the pointer,
 * swallows touch, and closes the preview on a primary double-click. A scene-level key filter
 * swallows every key and closes on Escape. A hint label fades out three seconds after the stage is
 * shown, and hiding the stage disposes the till.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.ui.SalesView;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillSideEffects;

import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Преглед на изгледа на цял екран, без рамката на редактора. Касата е в режим на преглед, а прозрачен
 * слой над нея пропуска само колелцето; Esc или двойно щракване затварят прегледа.
 */
final class FullScreenPreview {

    /** Указанието в долната част, което изчезва след няколко секунди. */
    static final String HINT = "Преглед на цял екран - Esc или двойно щракване връща към редактора.";

    private FullScreenPreview() {}

    /** Отваря прозореца на прегледа върху екрана на собственика. */
    static Stage open(Window owner, ApiClient api, AuthSession session, TillLayout layout,
                      boolean panel, boolean parked, boolean machineButtons) {
        TillSideEffects.Recorder effects = TillSideEffects.preview();
        SalesView till = SalesView.preview(api, session, layout, effects);
        till.showPreview();
        till.previewPanel(panel);
        till.previewParked(parked);
        if (machineButtons) {
            till.previewMachineButtons(true);
        }

        Pane layer = new Pane();
        // Without this, an empty transparent pane would not catch clicks; with it, the pane covers
        // the whole till.
        layer.setPickOnBounds(true);

        Label hint = new Label(HINT);
        // Clicks on the hint fall through to the layer beneath it, so a double-click on the hint
        // also closes.
        hint.setMouseTransparent(true);
        hint.setStyle(
                "-fx-background-color: rgba(23,55,94,0.92); -fx-text-fill: white;"
                        + " -fx-font-size: 14px; -fx-padding: 8 16 8 16; -fx-background-radius: 6;");

        // Stacking order is till, then layer, then hint, so the layer shields the till while the
        // hint stays on top.
        StackPane root = new StackPane(till, layer, hint);
        StackPane.setAlignment(hint, Pos.BOTTOM_CENTER);
        hint.setTranslateY(-24);

        Stage stage = new Stage(StageStyle.UNDECORATED);
        stage.setTitle("Преглед на изгледа");
        if (owner != null) {
            stage.initOwner(owner);
            // The editor window takes no input while the preview is open.
            stage.initModality(Modality.WINDOW_MODAL);
        }
        Rectangle2D bounds = bounds(owner);
        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY());
        Scene scene = new Scene(root, bounds.getWidth(), bounds.getHeight());
        if (owner != null && owner.getScene() != null) {
            // The editor's stylesheets are copied so the till looks the same as it does inside the
            // editor.
            scene.getStylesheets().setAll(owner.getScene().getStylesheets());
        }
        stage.setScene(scene);

        // Колелцето стига до най-дълбокия възел под показалеца; докосванията се спират.
        layer.addEventHandler(ScrollEvent.ANY, e -> {
            Node target = LayoutCanvas.deepest(till, e.getSceneX(), e.getSceneY());
            // The layer covers the till, so scroll events would never reach it; a copy retargeted
            // at the deepest node lets scrollable parts still move.
            if (target != null) Event.fireEvent(target, e.copyFor(target, target));
            e.consume();
        });
        layer.addEventHandler(TouchEvent.ANY, Event::consume);
        layer.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() >= 2) stage.close();
            e.consume();
        });
        // Клавишите не стигат до касата; Esc затваря прегледа.
        scene.addEventFilter(KeyEvent.ANY, e -> {
            // A scene filter runs before any node handler, so no keystroke reaches the till, not
            // even Escape.
            if (e.getEventType() == KeyEvent.KEY_PRESSED && e.getCode() == KeyCode.ESCAPE) stage.close();
            e.consume();
        });

        // Escape and double-click both close the stage, so both paths dispose the till.
        stage.setOnHidden(e -> till.dispose());

        FadeTransition fade = new FadeTransition(Duration.millis(600), hint);
        fade.setToValue(0);
        // Waits 3 s, then fades over 600 ms to opacity 0; the label stays in the scene, fully
        // transparent.
        SequentialTransition hintLife = new SequentialTransition(new PauseTransition(Duration.seconds(3)), fade);
        // Timing starts when the stage is shown, not when the animation is built.
        stage.setOnShown(e -> hintLife.play());

        stage.show();
        layer.requestFocus();
        return stage;
    }

    /**
     * Видимата област на екрана, на който е собственикът; без собственик - основният екран. Ако никой
     * екран не го покрива, собственият му размер (поне 640 x 480).
     */
    static Rectangle2D bounds(Window owner) {
        if (owner == null) return Screen.getPrimary().getVisualBounds();
        List<Screen> screens = Screen.getScreensForRectangle(
                owner.getX(), owner.getY(),
                Math.max(1, owner.getWidth()), Math.max(1, owner.getHeight()));
        if (screens.isEmpty()) {
            double width = owner.getScene() == null ? owner.getWidth() : owner.getScene().getWidth();
            double height = owner.getScene() == null ? owner.getHeight() : owner.getScene().getHeight();
            // Example: an owner whose scene is 500×400 gives a 640×480 rectangle at the owner's
            // position.
            return new Rectangle2D(owner.getX(), owner.getY(), Math.max(640, width), Math.max(480, height));
        }
        // When the owner spans several screens, the first one in the returned list is used.
        return screens.get(0).getVisualBounds();
    }
}
