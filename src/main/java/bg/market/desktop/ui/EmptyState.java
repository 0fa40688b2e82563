package bg.market.desktop.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * The placeholder a grid shows while nothing matches: a centred, muted sentence stating what is shown or why
 * nothing is.
 */
public final class EmptyState extends VBox {

    public static final String STYLE_CLASS = "empty-state";

    private final Label label = new Label();

    private EmptyState(String text) {
        // The style class also marks the node for isEmptyState, so it must stay.
        getStyleClass().add(STYLE_CLASS);
        setAlignment(Pos.CENTER);
        label.getStyleClass().add("text-muted");
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.CENTER);
        getChildren().add(label);
        setText(text);
    }

    /** An empty-state holding {@code text}. */
    public static EmptyState of(String text) {
        return new EmptyState(text);
    }

    /** Changes the sentence shown; {@code null} shows nothing. */
    public void setText(String text) {
        label.setText(text == null ? "" : text);
    }

    /** The sentence shown now. */
    public String getText() {
        return label.getText();
    }

    /** Whether the node is an empty-state placeholder. */
    public static boolean isEmptyState(javafx.scene.Node node) {
        // Recognition works by style class alone, so any node carrying "empty-state" counts as
        // one.
        return node != null && node.getStyleClass().contains(STYLE_CLASS);
    }
}
