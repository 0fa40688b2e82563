/*
 * Draws a slim Region in a Control's parent pane that stands in for the control's vertical
 * scrollbar. A private Source turns either a ScrollPane's vvalue and viewport, or the vertical
 * ScrollBar found in another control's skin, into a 0..1 position and a visible portion. The
 * constructor picks the source and hides the stock bar. Every change it listens to funnels into
 * place(), which sizes and moves the thumb. over() keeps one instance per control and puts the
 * region into the host, which must be the field's parent for the thumb to show.
 */
package bg.market.desktop.ui.till;

import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * A thin draggable thumb drawn at the right edge of a scrolling control in place of its vertical
 * scrollbar. The stock bar is hidden per instance; the thumb widens while held and is shown only
 * when the content overflows.
 */
public final class TillScrollThumb {

    public static final String STYLE_CLASS = "till-scroll-thumb";
    public static final double THIN = 4;
    public static final double HELD = 10;
    /**
     * Shortest thumb length; a track no longer than this hides the thumb altogether.
     */
    static final double LEAST = 24;
    static final double PAD = 2;
    private static final String KEY = "till.scroll.thumb";

    /**
     * Collapses the bar to zero width and full transparency but leaves it in the skin, so the
     * source can still read its value, range and visible amount.
     */
    static final String NO_BAR =
            "-fx-pref-width: 0; -fx-min-width: 0; -fx-max-width: 0; -fx-opacity: 0; -fx-padding: 0;";

    private final Control field;
    private final Region thumb = new Region();
    private Source source;
    private boolean held;
    /**
     * pressY and pressPosition are captured on press so a drag is measured from where it began,
     * not step by step.
     */
    private double pressY;
    private double pressPosition;
    /**
     * One listener instance serves every observed property, so over() never stacks duplicates and
     * the content's bounds can hold it weakly.
     */
    private final InvalidationListener place = o -> place();

    private interface Source {
        double portion();

        double position();

        void moveTo(double position);

        boolean scrolls();
    }

    private TillScrollThumb(Control field) {
        this.field = field;
        thumb.getStyleClass().add(STYLE_CLASS);
        thumb.setManaged(false);
        thumb.setVisible(false);
        thumb.setStyle(colour());
        field.boundsInParentProperty().addListener(place);
        field.visibleProperty().addListener(place);

        thumb.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            held = true;
            pressY = e.getSceneY();
            pressPosition = source == null ? 0 : source.position();
            thumb.setStyle(colour());
            place();
            e.consume();
        });
        // Relative to the press: the pointer's travel over the free track maps to the position.
        thumb.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            // Free room is the track minus the thumb. With track 200 and thumb 50, room is 150;
            // dragging 75 down from position 0.2 gives 0.2 + 0.5 = 0.7, clamped to 0..1.
            double room = track() - length();
            if (source != null && room > 0)
                source.moveTo(Math.max(0, Math.min(1, pressPosition
                        + (e.getSceneY() - pressY) / room)));
            e.consume();
        });
        thumb.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            held = false;
            thumb.setStyle(colour());
            place();
            e.consume();
        });

        if (field instanceof ScrollPane pane) {
            // The content node is read once, when the thumb is made.
            pane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            Node content = pane.getContent();
            source = new Source() {
                @Override public double portion() {
                    double whole = content == null ? 0 : content.getLayoutBounds().getHeight();
                    // Viewport height over content height: a 300 viewport on 1200 of content gives
                    // 0.25. Absent or zero-height content counts as fully visible.
                    return whole <= 0 ? 1 : pane.getViewportBounds().getHeight() / whole;
                }
                @Override public double position() {
                    double range = pane.getVmax() - pane.getVmin();
                    return range <= 0 ? 0 : (pane.getVvalue() - pane.getVmin()) / range;
                }
                @Override public void moveTo(double position) {
                    pane.setVvalue(pane.getVmin() + position * (pane.getVmax() - pane.getVmin()));
                }
                @Override public boolean scrolls() {
                    // The small tolerance lets a portion that rounds just below 1 still count as
                    // not scrolling.
                    return portion() < 0.999999;
                }
            };
            listen(pane.vvalueProperty(), pane.viewportBoundsProperty());
            if (content != null)
                content.layoutBoundsProperty().addListener(new WeakInvalidationListener(place));
        } else {
            // Other controls keep their vertical bar in the skin.
            field.skinProperty().addListener(o -> findBar());
            findBar();
        }
    }

    /** The thumb for {@code field}, created once and re-hosted on {@code host}. */
    public static Region over(Control field, Pane host) {
        // Reusing the stored instance keeps the constructor's listeners from being added again on
        // each call.
        TillScrollThumb thumb = field.getProperties().get(KEY) instanceof TillScrollThumb made
                ? made : new TillScrollThumb(field);
        field.getProperties().put(KEY, thumb);
        if (thumb.thumb.getParent() instanceof Pane old && old != host)
            old.getChildren().remove(thumb.thumb);
        if (thumb.thumb.getParent() != host)
            host.getChildren().add(thumb.thumb);
        thumb.place();
        return thumb.thumb;
    }

    /** Calls {@code sized} when the viewport changes size; a scroll does not. */
    public static void onViewportSize(ScrollPane pane, Consumer<Bounds> sized) {
        // Only a change of width or height counts; scrolling moves the viewport's minX and minY
        // and is ignored.
        pane.viewportBoundsProperty().addListener((obs, was, now) -> {
            if (was == null || now == null
                    || was.getWidth() != now.getWidth() || was.getHeight() != now.getHeight())
                sized.accept(now);
        });
    }

    private void findBar() {
        if (field.getSkin() == null) return;      // no skin yet; retried when the skin changes
        for (Node node : field.lookupAll(".scroll-bar"))
            if (node instanceof ScrollBar bar && bar.getOrientation() == Orientation.VERTICAL) {
                bar.setStyle(NO_BAR);
                bar.setMouseTransparent(true); // the hidden bar must not catch the mouse
                source = new Source() {
                    @Override public double portion() {
                        double range = bar.getMax() - bar.getMin();
                        // Visible amount over the bar's range, capped at 1; an empty range counts
                        // as fully visible.
                        return range <= 0 ? 1 : Math.min(1, bar.getVisibleAmount() / range);
                    }
                    @Override public double position() {
                        double range = bar.getMax() - bar.getMin();
                        return range <= 0 ? 0 : (bar.getValue() - bar.getMin()) / range;
                    }
                    @Override public void moveTo(double position) {
                        bar.setValue(bar.getMin() + position * (bar.getMax() - bar.getMin()));
                    }
                    @Override public boolean scrolls() {
                        // A bar the skin has hidden means the content fits.
                        return bar.isVisible() && portion() < 0.999999;
                    }
                };
                listen(bar.valueProperty(), bar.minProperty(), bar.maxProperty(),
                        bar.visibleAmountProperty(), bar.visibleProperty());
                place();
                return;
            }
    }

    private void listen(Observable... sources) {
        for (Observable source : sources)
            source.addListener(place);
    }

    private double track() {
        // The field's height inside its insets, less PAD at each end, never below zero.
        return Math.max(0, field.getBoundsInParent().getHeight()
                - field.snappedTopInset() - field.snappedBottomInset() - 2 * PAD);
    }

    /** At least {@link #LEAST} long, never longer than the track. */
    private double length() {
        double track = track();
        // With track 200 and portion 0.05, 10 is raised to 24; a portion above 1 is capped at the
        // track.
        return Math.min(track, Math.max(LEAST, track * (source == null ? 1 : source.portion())));
    }

    private void place() {
        // The thumb shows only with a source, a visible field sharing the thumb's parent,
        // overflowing content and a track longer than LEAST.
        boolean shown = source != null && field.isVisible() && field.getParent() != null
                && field.getParent() == thumb.getParent() && source.scrolls() && track() > LEAST;
        thumb.setVisible(shown);
        if (!shown) return;
        Bounds f = field.getBoundsInParent();
        double width = held ? HELD : THIN;
        double length = length();
        double top = f.getMinY() + field.snappedTopInset() + PAD
                + (track() - length) * source.position();
        // Centred on a line PAD to the right of the field's right edge, half its width on each
        // side.
        thumb.resizeRelocate(f.getMaxX() + PAD - width / 2, top, width, length);
    }

    /* A dark rim around a light fill, brighter while held. */
    private String colour() {
        // Rebuilt on press and release, since the fill depends on held.
        return "-fx-background-color: rgba(0,0,0,0.6), " + (held ? "#ffffff" : "#d9d9d9") + ";"
                + " -fx-background-insets: 0, 1; -fx-background-radius: 5.0;";
    }
}
