package bg.market.desktop.ui;

import bg.market.desktop.ui.looks.UiKey;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** A split with a list on the left and a detail area on the right. While nothing is shown the
 *  detail area holds an {@link EmptyState}; {@link #show} puts content in and {@link #close} puts
 *  the empty state back. The divider position is kept through {@link SplitMemory}. */
public class ListDetailSplit extends SplitPane {

    public static final double DEFAULT_SHARE = 0.22;
    public static final String STYLE_CLASS = "list-detail";

    /** Style classes of the two halves, so a stylesheet can target them under {@code .list-detail}. */
    public static final String LIST_HOLDER_CLASS = "list-holder";
    public static final String DETAIL_HOLDER_CLASS = "detail-holder";

    public static final String SERVES_DETAIL_CLASS = "list-serves-detail";

    /** The list's minimum width in pixels. */
    public static final double LIST_MIN_WIDTH = 260;

    /** The close button's text. */
    public static final String CLOSE_TEXT = "✕ Затвори";

    /** Spacing inside the close row and between the close row and the detail area. */
    public static final double DETAIL_SPACING = 8;

    public static final Insets DETAIL_PADDING = new Insets(0, 12, 0, 12);

    private final StackPane listHolder = UiKey.fix(new StackPane());
    private final StackPane detailHolder = new StackPane();

    private final Button closeButton = new Button(CLOSE_TEXT);

    /** The row above the detail: optional lead, the close button, then any extras. */
    private final HBox closeRow = new HBox(DETAIL_SPACING);

    /** Growing gap that pushes the close button away from a lead node. */
    private final Region closeRowGap = new Region();

    /** Node placed at the left end of the close row, or null. */
    private Node closeRowLead;

    /** Nodes placed after the close button. */
    private final List<Node> closeRowExtras = new ArrayList<>();

    /** The close row with the detail area below it. */
    private final VBox detailBox;

    /** Scroll pane holding {@link #detailBox} while the detail scrolls. */
    private final ScrollPane detailScroll;

    /** Shown while nothing is open. */
    private final EmptyState emptyState = EmptyState.of("Избери от списъка отляво.");

    private final DetailArea detail;

    /** Uses {@link #DEFAULT_SHARE} as the default divider position.
     *
     *  @param memoryKey where to remember the divider; null or blank means it is not remembered */
    public ListDetailSplit(String memoryKey, Node list) {
        this(memoryKey, list, DEFAULT_SHARE);
    }

    public ListDetailSplit(String memoryKey, Node list, double defaultShare) {
        getStyleClass().add(STYLE_CLASS);
        setOrientation(Orientation.HORIZONTAL);

        listHolder.getStyleClass().add(LIST_HOLDER_CLASS);
        listHolder.setMinWidth(LIST_MIN_WIDTH);
        // Called after the minimum width is set, so the list is laid out with it from the start.
        setList(list);

        closeRow.getStyleClass().add("detail-close-row");
        closeRow.setAlignment(Pos.CENTER_RIGHT);
        closeRow.getChildren().setAll(closeButton);

        StackPane area = new StackPane();
        area.getStyleClass().add("detail-area");
        detail = new DetailArea(area, closeRow, emptyState);
        // Routed through the detail area, so close() and the button share the same close handling
        // and callback.
        closeButton.setOnAction(e -> detail.close());

        // The close row first, the detail area under it.
        detailBox = new VBox(DETAIL_SPACING, closeRow, area);
        detailBox.getStyleClass().add("detail-box");
        // The detail area takes all spare height.
        VBox.setVgrow(area, Priority.ALWAYS);

        detailScroll = new ScrollPane(detailBox);
        detailScroll.getStyleClass().add("detail-scroll");
        // Fitting to width stops a horizontal scrollbar, so content wraps to the pane's width.
        detailScroll.setFitToWidth(true);
        // Fitting to height lets the detail area's vertical grow take effect inside the scroll
        // pane.
        detailScroll.setFitToHeight(true);
        detailHolder.getStyleClass().add(DETAIL_HOLDER_CLASS);
        detailHolder.getChildren().setAll(detailScroll);
        getItems().setAll(listHolder, detailHolder);

        // A blank key is treated like null, so the divider only keeps its default share.
        if (memoryKey != null && !memoryKey.isBlank()) {
            SplitMemory.remember(this, memoryKey, defaultShare);
        } else {
            SplitMemory.keep(this, defaultShare);
        }
    }

    /** Replaces the list on the left; null clears it. */
    public void setList(Node list) {
        if (list == null) {
            listHolder.getChildren().clear();
        } else {
            listHolder.getChildren().setAll(list);
        }
    }

    public Node getList() {
        // The holder keeps at most one child, so the first one is the list.
        return listHolder.getChildren().isEmpty() ? null : listHolder.getChildren().get(0);
    }

    /** Keeps the list at least this wide in pixels. */
    public void setListMinWidth(double px) {
        listHolder.setMinWidth(px);
    }

    /** What the empty state says while nothing is open. */
    public void setEmptyText(String text) {
        emptyState.setText(text);
    }

    /** Replaces what is shown while nothing is open; null restores the plain empty state. */
    public void setEmptyContent(Node content) {
        // Null falls back to the built-in empty state, which keeps its text from setEmptyText.
        detail.setEmptyContent(content == null ? emptyState : content);
    }

    /** Shows content in the detail area. */
    public void show(Node content) {
        detail.show(content);
    }

    /** Returns the detail area to its empty state. */
    public void showEmpty() {
        detail.showEmpty();
    }

    /** Whether nothing is open. */
    public boolean isEmpty() {
        return detail.isEmpty();
    }

    /** The content currently shown in the detail area. */
    public Node getDetail() {
        return detail.shown();
    }

    /** Sets what runs when the detail is closed. */
    public void setOnClose(Runnable afterClose) {
        detail.setOnClose(afterClose);
    }

    /** Sets the node placed at the left end of the close row; null removes it. */
    public void setCloseRowLead(Node lead) {
        closeRowLead = lead;
        layoutCloseRow();
    }

    /** Sets the nodes placed after the close button; null entries are skipped. */
    public void setCloseRowExtras(Node... extras) {
        closeRowExtras.clear();
        if (extras != null) {
            for (Node extra : extras) {
                if (extra != null) {
                    closeRowExtras.add(extra);
                }
            }
        }
        layoutCloseRow();
    }

    /** Lays out the close row: lead and a growing gap, then close, then extras. */
    private void layoutCloseRow() {
        java.util.List<Node> cells = new java.util.ArrayList<>();
        if (closeRowLead != null) {
            cells.add(closeRowLead);
            // The gap takes the slack between the lead and the close button.
            javafx.scene.layout.HBox.setHgrow(closeRowGap, javafx.scene.layout.Priority.ALWAYS);
            cells.add(closeRowGap);
        }
        cells.add(closeButton);
        cells.addAll(closeRowExtras);
        // Rebuilt in full each time, so the lead, gap, close and extras order holds whatever was
        // set before.
        closeRow.getChildren().setAll(cells);
    }

    /** Closes the detail, as the close button does. */
    public void close() {
        detail.close();
    }

    /** Enables or disables closing the detail. */
    public void setCloseVisible(boolean show) {
        // Despite the name, this passes through to the detail area's close-enabled setting.
        detail.setCloseEnabled(show);
    }

    /** Switches between holding the detail in a scroll pane and holding it directly. */
    public void setDetailScrolls(boolean scrolls) {
        // Switching to the current mode would needlessly reparent the detail box.
        if (scrolls == detailScrolls) {
            return;
        }
        detailScrolls = scrolls;
        if (scrolls) {
            detailScroll.setContent(detailBox);
            detailHolder.getChildren().setAll(detailScroll);
        } else {
            // The box is taken out of the scroll pane before being added directly, since a node
            // may have only one parent.
            detailScroll.setContent(null);
            detailHolder.getChildren().setAll(detailBox);
        }
    }

    /**
     * Starts true because the constructor puts the detail box inside the scroll pane.
     */
    private boolean detailScrolls = true;

    public boolean isDetailScrolls() {
        return detailScrolls;
    }

    /** The close button of the close row. */
    public Button closeButton() {
        return closeButton;
    }

}
