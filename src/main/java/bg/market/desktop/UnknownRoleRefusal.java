package bg.market.desktop;

import java.util.function.Consumer;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/** A sign-in whose start route is refused: the reason is told, then the login comes back. */
public final class UnknownRoleRefusal {

    static final String UNKNOWN_ROLE = "Ролята на този потребител няма работно място в програмата. "
            + "Управителят може да му даде роля Касиер, Склад или Управител.";
    static final String WMS_ONLY = "Тази машина работи само като склад (WMS) - касиерът няма достъп до нея.";

    private UnknownRoleRefusal() {}

    public static void refuse(StartRoute.Target target, Consumer<String> tell, Runnable backToLogin) {
        tell.accept(target == StartRoute.Target.WMS_ONLY_REFUSED ? WMS_ONLY : UNKNOWN_ROLE);
        backToLogin.run();
    }

    /** Tells the operator on screen. */
    public static void say(String why) {
        Alert alert = new Alert(Alert.AlertType.WARNING, why, ButtonType.OK);
        alert.setHeaderText(null);
        alert.show();
    }
}
