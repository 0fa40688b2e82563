/*
 * Text field that masks its input through a PasswordTextFormatter bound to it at construction;
 * every password and reveal accessor simply forwards to that formatter.
 */
package atlantafx.base.controls;

import atlantafx.base.util.PasswordTextFormatter;

import javafx.beans.NamedArg;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;

public class PasswordTextField
    extends CustomTextField {

    @SuppressWarnings({"this-escape", "OverridableMethodCallInConstructor"})
    public PasswordTextField() {
        this("", '✱');
    }

    @SuppressWarnings({"this-escape", "OverridableMethodCallInConstructor"})
    public PasswordTextField(@NamedArg("text") String text) {
        this(text, '✱');
    }

    /**
     * Both public constructors land here with the default bullet; the formatter is built only
     * after super(text), so it wraps a fully initialised field.
     */
    protected PasswordTextField(@NamedArg("text") String text, @NamedArg("bullet") char bullet) {
        super(text);
        formatter.set(PasswordTextFormatter.create(this, bullet));
    }

    /**
     * Field initialisers run right after super(text) and before the constructor body, so this
     * wrapper already exists when the formatter is set into it.
     */
    protected final ReadOnlyObjectWrapper<PasswordTextFormatter> formatter
        = new ReadOnlyObjectWrapper<>(this, "formatter");

    public ReadOnlyStringProperty passwordProperty() {
        return formatter.get().passwordProperty();
    }

    public String getPassword() {
        return formatter.get().getPassword();
    }

    public BooleanProperty revealPasswordProperty() {
        return formatter.get().revealPasswordProperty();
    }

    public boolean getRevealPassword() {
        return formatter.get().getRevealPassword();
    }

    public void setRevealPassword(boolean reveal) {
        formatter.get().setRevealPassword(reveal);
    }
}
