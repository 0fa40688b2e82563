package bg.market.desktop.ui;

import bg.market.desktop.ui.till.ColumnAssembler;
import bg.market.desktop.ui.till.TillLayout;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Full-screen covers over the till's tiles: the busy, done and refused payment screen and the
 * waiting-card screen. While a cover is up the bill column is either hidden or kept beside the
 * screen-switch strip with the other bands widened over it.
 */
final class TillFullTiles {

    static final String FULL_SCREEN = "tilesFullScreen";
    static final String CARD_FULL_SCREEN = "cardFullScreen";
    static final String DONE_BG = "doneBg";
    static final String DONE_TEXT = "doneText";
    static final String DONE_FONT = "doneFontSize";
    static final String BUSY_WORDS = "busyWords";
    static final String DONE_WORDS = "doneWords";
    static final String REFUSED_WORDS = "refusedWords";
    static final String REFUSED_BG = "refusedBg";
    static final String REFUSED_TEXT = "refusedText";
    static final String CARD_WORDS = "Чакаща карта";
    static final String ANY_KEY = "Натисни клавиш или докосни екрана.";
    static final Duration DONE_FOR = Duration.seconds(3);
    static final String SWITCH = "screen.keypad";

    enum Shown { NONE, BUSY, DONE, REFUSED }

    /** Where the icon strip holding the screen switch sits in the right column. */
    enum Strip { TOP, BOTTOM, NONE }

    private final BooleanProperty covering = new SimpleBooleanProperty(false);

    /** Set while a cover hides the bill column outright; shared columns drop to zero width. */
    private final BooleanProperty narrowing = new SimpleBooleanProperty(false);

    private final StackPane done = new StackPane();
    private final Label doneTitle = new Label();
    private final Label doneReason = new Label();
    private final Label doneHint = new Label(ANY_KEY);
    private final PauseTransition doneTimer = new PauseTransition(DONE_FOR);
    private final EventHandler<KeyEvent> anyKey = e -> endDone();

    private final StackPane card = new StackPane();
    private final Label cardWords = new Label(CARD_WORDS);
    private final Label cardSum = new Label();

    private TillLayout.Band band;
    private TillLayout layout;

    private Region bill;
    /** The column holding the tiles, directly under the bill's parent. */
    private Region half;
    /** Where the strip with the screen switch sits; NONE means the bill is hidden while covered. */
    private Strip strip = Strip.NONE;
    /** Whether the bill column is on the left of the till. */
    private boolean billLeft = true;
    private Insets billMargin = Insets.EMPTY;
    private final ChangeListener<Number> billResized = (obs, old, now) -> widen();

    /** Bands widened over the bill: their original margin and the one laid on them. */
    private final Map<Region, Insets[]> widened = new IdentityHashMap<>();
    private Scene keysFrom;

    private boolean wanted;
    private boolean cardWanted;

    private boolean tilesShown;
    private boolean cardShown;
    private Shown shown = Shown.NONE;

    TillFullTiles(Runnable finish, Runnable back) {
        for (Label label : new Label[]{doneTitle, doneReason, doneHint}) {
            label.setWrapText(true);
            label.setMaxWidth(Double.MAX_VALUE);
            label.setAlignment(Pos.CENTER);
        }
        VBox words = new VBox(18, doneTitle, doneReason, doneHint);
        words.setAlignment(Pos.CENTER);
        words.setPadding(new Insets(24));
        done.getChildren().add(words);
        done.setVisible(false);
        done.setOnMouseClicked(e -> {
            if (shown == Shown.REFUSED) {
                e.consume();
                endDone();
            }
        });
        doneTimer.setOnFinished(e -> endDone());

        Button finishKey = new Button("ПРИКЛЮЧИ");
        finishKey.setOnAction(e -> finish.run());
        Button backKey = new Button("Назад");
        backKey.setOnAction(e -> back.run());
        for (Button key : new Button[]{finishKey, backKey}) {
            key.setFocusTraversable(false);
            key.setMinHeight(64);
            key.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 8 28 8 28;");
        }
        HBox keys = new HBox(24, backKey, finishKey);
        keys.setAlignment(Pos.CENTER);
        VBox cardBox = new VBox(24, cardWords, cardSum, keys);
        cardBox.setAlignment(Pos.CENTER);
        card.getChildren().add(cardBox);
        card.setVisible(false);
    }

    /**
     * Pin the column to a share of the till's width, or to nothing while a cover hides the bill.
     */
    void bindColumnShare(Region column, Region till, double share) {
        // The width is rounded to whole pixels, e.g. a 1366 px till with share 0.4 gives 546, not
        // 546.4. While narrowing it is 0, so the bill column takes no room.
        column.prefWidthProperty().bind(Bindings.createDoubleBinding(
                () -> narrowing.get() ? 0.0 : (double) Math.round(till.getWidth() * share),
                till.widthProperty(), narrowing));
        // Min and max follow pref so the parent cannot stretch or squeeze the column away from its
        // share.
        column.minWidthProperty().bind(column.prefWidthProperty());
        column.maxWidthProperty().bind(column.prefWidthProperty());
    }

    /**
     * Read the body band's settings, the bill column, its side and margin, and where the covers
     * go in the till.
     */
    void attach(TillLayout layout, Region billColumn, StackPane tilesPlace, boolean canSwitch) {
        this.layout = layout;
        band = layout.band("BODY");
        // Full-screen tiles are only used while the screen switch stays reachable.
        wanted = canSwitch && band.flag(FULL_SCREEN) && switchStays(layout);
        cardWanted = band.flag(CARD_FULL_SCREEN);
        // Undo any widening from an earlier attach before the bill and column are swapped, while
        // the old margins are still known.
        unwiden();
        if (bill != null) {
            // Only one bill column is listened to at a time; the old one stops driving widen().
            bill.widthProperty().removeListener(billResized);
        }
        bill = billColumn;
        half = billColumn == null ? null : halfOf(tilesPlace, billColumn.getParent());
        strip = half == null ? Strip.NONE : stripAt(layout);
        // With no column settings, or any side other than "right", the bill counts as being on the
        // left.
        billLeft = layout.columns() == null || !"right".equals(layout.columns().billSide());
        if (bill != null) {
            bill.widthProperty().addListener(billResized);
        }
        Insets gap =
                BorderPane.getMargin(billColumn);
        billMargin = gap == null ? Insets.EMPTY : gap;

        String text = layout.css(band, DONE_TEXT);
        // The font size is never below 8 px, even for a missing or negative setting.
        double size = Math.max(8, band.number(DONE_FONT));
        card.setStyle("-fx-background-color: " + layout.css(band, DONE_BG) + ";");
        cardWords.setStyle(words(text, size));
        // The sum is three quarters of the title size, e.g. 32 gives 24.
        cardSum.setStyle(words(text, Math.rint(size * 0.75)));

        if (tilesPlace != null) {
            // Removing first keeps a repeated attach from adding the covers twice. The done screen
            // is added last so it is drawn above the card screen.
            tilesPlace.getChildren().removeAll(done, card);
            tilesPlace.getChildren().addAll(card, done);
        }
        paint();
        apply();
    }

    void tilesShown(boolean on) {
        tilesShown = on;
        apply();
    }

    void pressed() {
        // The busy screen appears only when the tiles are covered and actually shown.
        if (!covers() || !tilesShown) {
            return;
        }
        show(Shown.BUSY, "");
    }

    void answered(boolean ok, String reason) {
        // An answer counts only while busy, or as a late refusal replacing a done screen; anything
        // else is ignored.
        if (shown != Shown.BUSY && !(shown == Shown.DONE && !ok)) {
            return;
        }
        if (ok) {
            show(Shown.DONE, "");
            // A done screen closes by itself after DONE_FOR, three seconds.
            doneTimer.playFromStart();
        } else {
            show(Shown.REFUSED, reason);
        }
    }

    /** Show the waiting-card screen while a card payment is chosen, with the sum when known. */
    void card(boolean waiting, String total) {
        // The card screen needs the band's CARD_FULL_SCREEN flag as well as a waiting card.
        cardShown = waiting && cardWanted;
        // A null or blank total leaves the sum empty instead of showing a bare euro sign.
        cardSum.setText(total == null || total.isBlank() ? "" : total + " €");
        card.setVisible(cardShown);
        apply();
    }

    /** Hide the payment screen and stop listening for the dismissing key. */
    void endDone() {
        doneTimer.stop();
        shown = Shown.NONE;
        done.setVisible(false);
        if (keysFrom != null) {
            // The filter sits on the scene it was added to, so it is removed from that same scene
            // even if the cover has moved since.
            keysFrom.removeEventFilter(KeyEvent.KEY_PRESSED, anyKey);
            keysFrom = null;
        }
    }

    boolean covers() {
        return covering.get();
    }

    Shown shown() {
        return shown;
    }

    boolean doneShown() {
        return done.isVisible();
    }

    boolean cardShown() {
        return card.isVisible();
    }

    Duration doneFor() {
        return doneTimer.getDuration();
    }

    private void show(Shown screen, String reason) {
        // A timer left over from a done screen must not close the screen shown now.
        doneTimer.stop();
        shown = screen;
        doneReason.setText(reason == null ? "" : reason.trim());
        paint();
        done.setVisible(true);
        // Busy and done screens let clicks through; a refusal catches them to be dismissed.
        done.setMouseTransparent(screen != Shown.REFUSED);
        // The filter is added once per refusal and only when the cover is in a scene; endDone()
        // removes it.
        if (screen == Shown.REFUSED && keysFrom == null && done.getScene() != null) {
            // Any key dismisses a refusal.
            keysFrom = done.getScene();
            keysFrom.addEventFilter(KeyEvent.KEY_PRESSED, anyKey);
        }
    }

    private void paint() {
        // Before attach there are no band settings to paint from.
        if (band == null) {
            return;
        }
        boolean refused = shown == Shown.REFUSED;
        String text = layout.css(band, refused ? REFUSED_TEXT : DONE_TEXT);
        double size = Math.max(8, band.number(DONE_FONT));
        done.setStyle("-fx-background-color: "
                + layout.css(band, refused ? REFUSED_BG : DONE_BG) + ";");
        doneTitle.setText(band.text(switch (shown) {
            case DONE -> DONE_WORDS;
            case REFUSED -> REFUSED_WORDS;
            default -> BUSY_WORDS;
        }));
        doneTitle.setStyle(words(text, size));
        // The reason is half and the hint about a third of the title size, e.g. 40 gives 20 and
        // 14.
        doneReason.setStyle(words(text, Math.rint(size * 0.5)));
        doneReason.setVisible(refused && !doneReason.getText().isEmpty());
        // An unmanaged label takes no room, so a refusal with no reason keeps the title centred.
        doneReason.setManaged(doneReason.isVisible());
        doneHint.setStyle(words(text, Math.rint(size * 0.35)));
        doneHint.setVisible(refused);
        doneHint.setManaged(refused);
    }

    private static String words(String colour, double size) {
        return "-fx-text-fill: " + colour + "; -fx-font-weight: bold;"
                + " -fx-text-alignment: center;"
                + " -fx-font-size: " + TillMetrics.cssNumber(size) + "px;";
    }

    private void apply() {
        // The card screen covers even when the tiles are not shown or full-screen tiles are not
        // wanted.
        boolean cover = (wanted && tilesShown) || cardShown;
        covering.set(cover);
        if (!cover || !tilesShown) {
            // Without a cover over the shown tiles no payment screen stays up.
            endDone();
        }
        if (bill == null) {
            return;
        }
        // Without a switch strip to keep beside the cover, the bill is hidden and its width given away.
        boolean narrow = cover && strip == Strip.NONE;
        // Setting narrowing reflows every column bound through bindColumnShare.
        narrowing.set(narrow);
        // The bill's margin is dropped while hidden so no gap is left where it was.
        BorderPane.setMargin(bill, narrow ? Insets.EMPTY : billMargin);
        bill.setMouseTransparent(narrow);
        // An empty clip hides the bill but keeps it in the scene graph.
        bill.setClip(narrow ? new Rectangle(0, 0, 0, 0) : null);
        widen();
    }

    /** Whether the bill stays beside the switch strip while the other bands are widened over it. */
    boolean keepsRow() {
        return covering.get() && !narrowing.get();
    }

    /**
     * Widen the tile column's bands, all but the switch strip, over the bill and clip the bill
     * down to the band beside the strip; undo it when no longer covering.
     */
    void widen() {
        // Without a bill or a tile column under the till there is nothing to widen.
        if (bill == null || half == null) {
            return;
        }
        boolean on = keepsRow();
        List<Node> bands = managed(half);
        // The band holding the switch strip keeps its margin.
        Node squares = bands.isEmpty() ? null
                : strip == Strip.TOP ? bands.get(0) : bands.get(bands.size() - 1);
        // The shift is the bill's width plus its margin on the side facing the tiles, e.g. 400 px
        // with a right margin of 8 moves the bands 408 px.
        double shift = bill.getWidth() + (billLeft ? billMargin.getRight() : billMargin.getLeft());
        // A copy of the old entries; whatever is not picked up again below gets restored.
        Map<Region, Insets[]> was = new IdentityHashMap<>(widened);
        widened.clear();
        if (on) {
            for (Node node : bands) {
                if (node == squares || !(node instanceof Region band)) {
                    continue;
                }
                Insets[] before = was.remove(band);
                Insets now = VBox.getMargin(band);
                // If the margin is still the one laid last time, widening starts from the saved
                // original so the shift is not applied twice. Otherwise the current margin is the
                // new base.
                Insets base = before != null && now == before[1] ? before[0]
                        : now == null ? Insets.EMPTY : now;
                // The shift goes into a negative margin on the bill's side, stretching the band
                // over the bill.
                Insets laid = billLeft
                        ? new Insets(base.getTop(), base.getRight(), base.getBottom(),
                                base.getLeft() - shift)
                        : new Insets(base.getTop(), base.getRight() - shift,
                                base.getBottom(), base.getLeft());
                VBox.setMargin(band, laid);
                widened.put(band, new Insets[]{base, laid});
            }
        }
        // Restore bands no longer widened, unless their margin was changed meanwhile.
        was.forEach((leftOver, margins) -> {
            // Margins are compared by identity: a margin set by someone else since is left alone.
            if (VBox.getMargin(leftOver) == margins[1]) {
                VBox.setMargin(leftOver, margins[0]);
            }
        });
        // The widened column is drawn over the bill, and only its bands take clicks.
        half.setViewOrder(on ? -1 : 0);
        // Without picking on bounds, clicks on empty parts of the column fall through to the bill
        // beside the strip.
        half.setPickOnBounds(!on);
        if (on) {
            // Only the part of the bill beside the switch strip stays visible.
            List<Node> billBands = managed(bill);
            // The bill's band level with the switch strip stays visible: the first one for a top
            // strip, the last for a bottom strip.
            Node beside = billBands.isEmpty() ? null
                    : strip == Strip.TOP ? billBands.get(0) : billBands.get(billBands.size() - 1);
            Rectangle shown = new Rectangle();
            shown.widthProperty().bind(bill.widthProperty());
            if (beside == null) {
                // With no managed bands in the bill, nothing of it is shown.
                shown.setHeight(0);
            } else if (strip == Strip.TOP) {
                shown.heightProperty().bind(Bindings.createDoubleBinding(
                        () -> beside.getBoundsInParent().getMaxY(), beside.boundsInParentProperty()));
            } else {
                shown.yProperty().bind(Bindings.createDoubleBinding(() -> {
                    Insets margin = VBox.getMargin(beside);
                    // The band's top margin is included so the visible part starts where that
                    // band's space begins.
                    return beside.getBoundsInParent().getMinY() - (margin == null ? 0 : margin.getTop());
                }, beside.boundsInParentProperty()));
                shown.heightProperty().bind(bill.heightProperty().subtract(shown.yProperty()));
            }
            bill.setClip(shown);
        }
    }

    private void unwiden() {
        widened.forEach((band, was) -> {
            // Only margins still as laid are put back, as in widen().
            if (VBox.getMargin(band) == was[1]) {
                VBox.setMargin(band, was[0]);
            }
        });
        widened.clear();
        if (half != null) {
            half.setViewOrder(0);
            half.setPickOnBounds(true);
        }
    }

    private static List<Node> managed(Region column) {
        return column.getChildrenUnmodifiable().stream().filter(Node::isManaged).toList();
    }

    /** The VBox directly under the till that holds the tiles, if there is one. */
    private static Region halfOf(Node tilesPlace, Parent till) {
        Node node = tilesPlace;
        // Walk up from the tiles to the ancestor whose parent is the bill's parent.
        while (node != null && node.getParent() != till) {
            node = node.getParent();
        }
        // Only a VBox column is used, since the widening works through VBox margins.
        return node instanceof VBox column && column.getParent() != null ? column : null;
    }

    /** Whether the shown right column starts or ends with the strip holding the screen switch. */
    static Strip stripAt(TillLayout layout) {
        if (layout.columns() == null || !switchStays(layout)) {
            return Strip.NONE;
        }
        List<ColumnAssembler.Placed> shown = ColumnAssembler.assemble(layout, "right").shown(false);
        if (shown.isEmpty()) {
            return Strip.NONE;
        }
        // The bottom is checked first, so a column with the switch at both ends counts as BOTTOM.
        if (hasSwitch(shown.get(shown.size() - 1).band())) {
            return Strip.BOTTOM;
        }
        return hasSwitch(shown.get(0).band()) ? Strip.TOP : Strip.NONE;
    }

    private static boolean hasSwitch(TillLayout.Band band) {
        return "ICON_STRIP".equals(band.type())
                && band.slots().stream().anyMatch(slot -> SWITCH.equals(slot.action()));
    }

    /** Whether the right column shows an icon strip with the screen switch outside a panel. */
    static boolean switchStays(TillLayout layout) {
        // A strip shown inside a panel does not count, since the switch is not always in view
        // there.
        return layout.columns() != null && layout.columns().right().stream()
                .anyMatch(band -> "ICON_STRIP".equals(band.type()) && band.shown()
                        && !"panel".equals(ColumnAssembler.showIn(band))
                        && band.slots().stream().anyMatch(slot -> SWITCH.equals(slot.action())));
    }
}
