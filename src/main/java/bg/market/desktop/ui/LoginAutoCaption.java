package bg.market.desktop.ui;

import javafx.scene.control.Label;

/**
 * The line under the password field that says when sign-in happens
 * by itself - "Влиза сам при 4 знака" - so pressing the last digit
 * is expected.
 */
final class LoginAutoCaption extends Label {

    LoginAutoCaption() {
        getStyleClass().add("text-muted");
        // Starts hidden until a PIN length is known, so no empty row shows before the first call.
        show(null);
    }

    /**
     * @param pinLength the PIN length, or {@code null} when there is
     *                  none - in which case the label hides
     */
    void show(Integer pinLength) {
        String text = LoginAutoSignIn.captionText(pinLength);
        // A label with no text still takes a row of height; turning
        // managed off hides it properly.
        setVisible(text != null);
        setManaged(text != null);
        setText(text == null ? "" : text);
    }
}
