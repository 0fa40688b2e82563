package bg.market.desktop.ui;

import bg.market.desktop.dto.AiDtos;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Banner shown when the approval of a document did not finish. It is hidden
 * unless the scan it is shown carries an {@link AiDtos.UnfinishedApproval}.
 *
 * <p>It offers "Одобри отново", an optional "Одобри без ..." that leaves the
 * failed line out, and "Откажи одобряването", which is enabled only when the
 * state says the approval can be cancelled; its tooltip explains why not
 * otherwise.
 */
public final class UnfinishedApprovalBanner extends VBox {

    private final Label title = new Label("⚠ Одобряването на този документ не завърши");
    private final Label sentence = new Label();

    private final Button again = new Button("✅ Одобри отново");
    /**
     * Approves the rest of the document without the failed line. Shown only
     * when the state allows leaving that line out.
     */
    private final Button withoutLine = new Button();
    private final Button cancel = new Button("Откажи одобряването");

    /** The scan currently described — handed back to the callbacks so they need no state of their own. */
    private AiDtos.ScanResponse scan;

    static final String ENTERED_FROM_DELIVERIES = "Доставката беше заприходена от Операции → Доставки";
    static final String CARD_COMPLETED = "Картата на";
    static final String CARD_NOT_COMPLETED = "⚠ Картата на";

    public UnfinishedApprovalBanner(Consumer<AiDtos.ScanResponse> onAgain,
                                    Consumer<AiDtos.ScanResponse> onCancel) {
        this(onAgain, onCancel, scan -> {});
    }

    public UnfinishedApprovalBanner(Consumer<AiDtos.ScanResponse> onAgain,
                                    Consumer<AiDtos.ScanResponse> onCancel,
                                    Consumer<AiDtos.ScanResponse> onWithoutLine) {
        // The 6 is the vertical gap between title, sentence and button row.
        super(6);
        setPadding(new Insets(8, 10, 8, 10));
        setStyle("-fx-background-color: #FDECEA; -fx-border-color: #c0392b;"
                + " -fx-border-radius: 8; -fx-background-radius: 8;");
        // Keeps the VBox from shrinking below its preferred height, so wrapped text is not clipped
        // in a tight parent.
        setMinHeight(Region.USE_PREF_SIZE);

        title.setStyle("-fx-font-weight: bold; -fx-text-fill: #8a1f11;");
        title.setWrapText(true);
        title.setMaxWidth(Double.MAX_VALUE);

        sentence.setWrapText(true);
        sentence.setMaxWidth(Double.MAX_VALUE);
        sentence.setStyle("-fx-text-fill: #5c1a10;");

        again.getStyleClass().add("accent");
        again.setTooltip(new Tooltip(
                "Довършва доставката точно както одобряването я записа - стоката, която "
                        + "вече е в склада, не се заприхождава втори път."));

        // The callbacks fire only while a scan is shown; after show(null) a click does nothing.
        again.setOnAction(e -> {
            if (scan != null) {
                onAgain.accept(scan);
            }
        });
        cancel.setOnAction(e -> {
            if (scan != null) {
                onCancel.accept(scan);
            }
        });
        this.withoutLine.setOnAction(e -> {
            if (scan != null) {
                onWithoutLine.accept(scan);
            }
        });

        // Buttons keep their full text width instead of truncating when the row is narrow.
        for (Button b : new Button[]{this.again, this.withoutLine, cancel}) {
            b.setMinWidth(Region.USE_PREF_SIZE);
        }

        // The growing spacer pushes the buttons to the right edge, in the order cancel,
        // without-line, again.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox buttons = new HBox(8, spacer, cancel, this.withoutLine, again);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        getChildren().setAll(title, sentence, buttons);
        // Starts hidden and unmanaged, so the banner takes no layout space until a scan with an
        // unfinished approval is shown.
        show(null);
    }

    /**
     * Shows the banner for this scan, or hides it when the scan has no
     * unfinished approval. The scan is kept so the buttons act on it.
     */
    public void show(AiDtos.ScanResponse shown) {
        // Kept even when hidden, so busy() and the callbacks always see the latest scan.
        this.scan = shown;
        AiDtos.UnfinishedApproval state = shown == null ? null : shown.unfinishedApproval();
        boolean visible = state != null;
        setVisible(visible);
        // Unmanaged as well as invisible, so the hidden banner leaves no gap in the layout.
        setManaged(visible);
        if (!visible) {
            return;
        }
        // A null sentence is shown as empty rather than as the text "null".
        sentence.setText(state.sentence() == null ? "" : state.sentence());

        cancel.setDisable(!state.cancellable());
        cancel.setTooltip(new Tooltip(cancelHint(state)));

        String leaveOut = withoutLineText(state);
        // Visibility, layout and disabled state all follow the same null check, so a hidden button
        // can never be triggered.
        withoutLine.setVisible(leaveOut != null);
        withoutLine.setManaged(leaveOut != null);
        withoutLine.setDisable(leaveOut == null);
        if (leaveOut != null) {
            withoutLine.setText(leaveOut);
            withoutLine.setTooltip(new Tooltip("Маха ред „" + state.failedLine()
                    + "“ от доставката (от него нищо не е заприходено) и довършва останалото - нищо не се заприхожда втори път. "
                    + "Същото може да се направи и в Операции → Доставки, където редът може и да се поправи."));
        }
    }

    /**
     * The label of the "approve without line" button, or {@code null} when the
     * state does not allow leaving out the failed line.
     */
    public static String withoutLineText(AiDtos.UnfinishedApproval state) {
        // Leaving out needs both the flag and the id of the failed line; either one missing hides
        // the button.
        if (state == null || !state.leaveOut() || state.failedLineId() == null) {
            return null;
        }
        // A blank or missing line name falls back to the generic word for the line.
        String name = state.failedLine() != null && !state.failedLine().isBlank()
                ? "„" + shorten(state.failedLine().trim()) + "“" : "реда";
        return "Одобри без " + name;
    }

    /** Caps a line name at 28 characters so it fits on a button. */
    private static String shorten(String name) {
        // Longer names keep 27 characters plus an ellipsis, so the result is 28 characters long; a
        // 30-character name becomes its first 27 characters and "…".
        return name.length() <= 28 ? name : name.substring(0, 27) + "…";
    }

    /**
     * Tooltip for the cancel button: what cancelling does, or why it is not
     * possible in this state.
     */
    static String cancelHint(AiDtos.UnfinishedApproval state) {
        // The checks run in priority order: cancellable, then resolved, then booked, then a
        // pending settle time. Only the first match is explained.
        if (state.cancellable()) {
            return "Отменя недовършената доставка (изведена сума за нея отново чака документа си) "
                    + "и документът се връща за поправка.";
        }
        if (state.resolved()) {
            return "Доставката вече е заприходена от Операции → Доставки - одобряването не може да се откаже.";
        }
        // booked is a Boolean that may be null, and null counts as not booked.
        if (Boolean.TRUE.equals(state.booked())) {
            return "Част от стоката вече е в склада - одобряването може само да се довърши („Одобри отново“).";
        }
        if (state.settlesAt() != null) {
            // The settle instant is shown in the machine's local zone as time only, with no date.
            String later = DateTimeFormatter.ofPattern("HH:mm:ss").format(
                    state.settlesAt().atZone(ZoneId.systemDefault()));
            return "Складът може още да довършва заприхождаване, което одобряването беше започнало - отказ е "
                    + "възможен след " + later + " (отвори документа отново тогава). „Одобри отново“ е "
                    + "възможно и сега.";
        }
        return "Одобряването може само да се довърши („Одобри отново“).";
    }

    /**
     * Disables the buttons while busy; cancel and the without-line button also
     * stay disabled when the current state does not offer them.
     */
    public void busy(boolean busy) {
        again.setDisable(busy);
        AiDtos.UnfinishedApproval state = scan == null ? null : scan.unfinishedApproval();
        // Leaving busy mode re-derives disabled state from the current scan rather than simply
        // enabling everything.
        cancel.setDisable(busy || state == null || !state.cancellable());
        withoutLine.setDisable(busy || withoutLineText(state) == null);
    }

    /**
     * Collects the draft warnings about the delivery entry and product cards,
     * each preceded by a space; empty when there are none.
     */
    public static String enteredNotice(AiDtos.ScanResponse done) {
        if (done == null || done.draft() == null || done.draft().warnings() == null) {
            return "";
        }
        StringBuilder said = new StringBuilder();
        for (String w : done.draft().warnings()) {
            if (w == null) continue;
            // CARD_NOT_COMPLETED also starts with CARD_COMPLETED's text after its prefix, but the
            // match is by prefix, so each warning is appended at most once.
            if (w.startsWith(ENTERED_FROM_DELIVERIES)
                    || w.startsWith(CARD_COMPLETED)
                    || w.startsWith(CARD_NOT_COMPLETED)) {
                // The leading space lets the result be appended directly after another sentence.
                said.append(' ').append(w);
            }
        }
        return said.toString();
    }

    /** Document-queue verdict for a scan with an unfinished approval, or {@code null} when there is none. */
    public static String queueLine(AiDtos.ScanResponse scan) {
        AiDtos.UnfinishedApproval state = scan == null ? null : scan.unfinishedApproval();
        if (state == null) {
            return null;
        }
        // Once booked or resolved, approving again is the only way forward.
        String tail = Boolean.TRUE.equals(state.booked()) || state.resolved()
                ? " · само „Одобри отново“" : "";
        return "⚠ одобряването не завърши" + tail;
    }
}
