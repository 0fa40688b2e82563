/*
 * Shows a dialog in which the seller lets remote help view this computer's screen, and a hidden
 * button that opens that dialog. button() checks HelpAccess on a daemon thread and shows itself
 * only when help has been offered. A click calls ask(), which builds the dialog around content().
 * The hours the user picks, if any, go to HelpAccess.allow in view mode, and a failure is shown in
 * an error alert.
 */
package bg.market.desktop.ui;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Продавачът позволява помощ - кратко „какво, кой вижда, докога“ и списъкът с часовете. */
public final class HelpAllowDialog {

    public static final String BUTTON = "Позволи помощ";
    public static final String WHO = "Кой ще вижда: разработчикът на CTRL36 и неговият ИИ.";
    public static final String WHAT = "Какво: целия екран на този компютър.";
    public static final String MODE = "Начин: само гледане.";
    public static final String STOP = "Можеш да спреш по всяко време със „Спри“ в лентата горе.";

    /**
     * Cashiers get 1, 2 or 4 hours and managers 1, 4 or 24. DEFAULT_HOURS is 4, which is in both
     * lists, so one option always starts selected.
     */
    public static final List<Integer> CASHIER_HOURS = List.of(1, 2, 4);
    public static final List<Integer> MANAGER_HOURS = List.of(1, 4, 24);
    public static final int DEFAULT_HOURS = 4;

    private HelpAllowDialog() {}

    public static List<Integer> hoursFor(boolean manager) {
        return manager ? MANAGER_HOURS : CASHIER_HOURS;
    }

    /**
     * The caller owns the ToggleGroup, and ask() reads the chosen hours from it. Each option
     * stores its hour count as user data, so the label text never has to be parsed.
     */
    static VBox content(boolean manager, ToggleGroup chosen) {
        Label title = new Label("Разработчикът на CTRL36 ще може да ти помогне отдалеч.");
        title.setWrapText(true);
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        Label who = new Label(WHO);
        Label what = new Label(WHAT);
        Label how = new Label(MODE);
        Label stop = new Label(STOP);
        for (Label l : List.of(who, what, how, stop)) {
            l.setWrapText(true);
        }

        HBox hours = new HBox(8);
        for (int h : hoursFor(manager)) {
            // Picks the singular label for 1 and the plural form for every other count.
            ToggleButton option = new ToggleButton(h == 1 ? "1 час" : h + " часа");
            option.setUserData(h);
            option.setToggleGroup(chosen);
            option.setMinWidth(90);
            if (h == DEFAULT_HOURS) {
                option.setSelected(true);
            }
            hours.getChildren().add(option);
        }
        // Избраният час не може да се размаркира - винаги остава избор.
        chosen.selectedToggleProperty().addListener((obs, was, now) -> {
            // A ToggleButton can be deselected by clicking it again. Restoring the previous toggle
            // keeps one duration selected at all times.
            if (now == null && was != null) {
                chosen.selectToggle(was);
            }
        });

        Label howLong = new Label("Колко време:");
        VBox box = new VBox(10, title, who, what, new VBox(6, howLong, hours), how, stop);
        box.setPadding(new Insets(16));
        box.setPrefWidth(520);
        return box;
    }

    /** Попитай и върни часовете или празно при отказ. */
    public static Optional<Integer> ask(Window owner, boolean manager) {
        Dialog<Integer> dialog = new Dialog<>();
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle("Позволи помощ");
        ToggleGroup chosen = new ToggleGroup();
        dialog.getDialogPane().setContent(content(manager, chosen));

        ButtonType allow = new ButtonType("Позволи", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(allow, cancel);
        // Allow is disabled while nothing is selected. Together with the reselect listener, this
        // means the result converter only sees a null toggle when the dialog is cancelled.
        dialog.getDialogPane().lookupButton(allow).disableProperty().bind(chosen.selectedToggleProperty().isNull());
        // Only the Allow button yields the hours. Cancel or closing the window yields null, and
        // showAndWait turns that into an empty Optional.
        dialog.setResultConverter(type -> type == allow && chosen.getSelectedToggle() != null
                ? (Integer) chosen.getSelectedToggle().getUserData()
                : null);
        return dialog.showAndWait();
    }

    /** Бутонът „Позволи помощ“ - показва се само когато помощта е предложена. */
    public static Node button() {
        // Starts invisible and unmanaged, so it takes no layout space until the background check
        // finds that help is offered.
        Button button = new Button(BUTTON);
        button.getStyleClass().add("accent");
        button.setVisible(false);
        button.setManaged(false);
        if (HelpAccess.ready() && HelpAccess.mayAllow()) {
            // HelpAccess.state() is queried off the JavaFX thread. The visibility change is posted
            // back with runLater, because scene nodes must be changed on the FX thread.
            Thread ask = new Thread(() -> {
                boolean offered;
                try {
                    offered = HelpAccess.offered(HelpAccess.state());
                } catch (Exception e) {
                    // Any failure while checking leaves the button hidden.
                    offered = false;
                }
                boolean show = offered;
                Platform.runLater(() -> {
                    button.setVisible(show);
                    button.setManaged(show);
                });
            }, "help-offered");
            // A daemon thread does not keep the application alive if the check is still running at
            // exit.
            ask.setDaemon(true);
            ask.start();
        }
        button.setOnAction(e -> {
            // The owner is null when the button is not in a scene, and the dialog and alert then
            // open without an owner.
            Window owner = button.getScene() == null ? null : button.getScene().getWindow();
            ask(owner, HelpAccess.manager()).ifPresent(hours -> {
                try {
                    HelpAccess.allow(hours, "view");
                } catch (Exception ex) {
                    Alert alert = new Alert(Alert.AlertType.ERROR,
                            ex.getMessage() == null ? ex.toString() : ex.getMessage());
                    if (owner != null) {
                        alert.initOwner(owner);
                    }
                    alert.setHeaderText("Помощта не е позволена");
                    alert.showAndWait();
                }
            });
        });
        return button;
    }
}
