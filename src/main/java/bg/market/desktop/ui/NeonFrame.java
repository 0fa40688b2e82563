package bg.market.desktop.ui;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

/**
 * <b>Неоново кантче</b> — светеща рамка по краищата на панела в цвят {@code colour}.
 *
 * <p>Три <i>режима на движение</i>:
 * <ul>
 *   <li>{@code "run"} (подразбиране) — светещ сегмент обикаля по рамката;</li>
 *   <li>{@code "pulse"} — цялото кантче бавно пулсира по плътност;</li>
 *   <li>{@code "steady"} — неподвижно, плътно кантче.</li>
 * </ul>
 * Мишката я игнорира (пропуска я).
 */
final class NeonFrame extends Pane {

    /** Основният контур на кантчето. */
    private final Rectangle outline = new Rectangle();
    /** Светещият сегмент, който обикаля по контура в режим "run". */
    private final Rectangle lamp = new Rectangle();

    private final double width;
    private final double fade;
    private final String mode;
    private boolean lit;

    /** Фаза на обиколката в режим "run": от 0 до 1 за един пълен кръг. */
    private final javafx.beans.property.DoubleProperty phase =
            new javafx.beans.property.SimpleDoubleProperty();
    private final Timeline motion;
    private FadeTransition fading;

    /**
     * @param mode    {@code "run"}, {@code "pulse"} или {@code "steady"}
     * @param seconds период на анимацията в секунди
     * @param width   дебелина на канта в px
     * @param spread  радиус на ореола; 0 — без ореол
     * @param fade    продължителност (в сек.) на появяването/изчезването
     */
    NeonFrame(Color colour, String mode, double seconds, double width, double spread,
              double fade) {
        this.mode = mode;
        this.fade = Math.max(0.0, fade);
        this.width = width;
        setVisible(false);         // скрито, докато не бъде запалено
        setMouseTransparent(true); // кантчето не пречи на мишката
        setPickOnBounds(false);
        // контурът и сегментът — същият цвят и дебелина
        for (Rectangle outline : new Rectangle[] { outline, lamp }) {
            outline.setFill(Color.TRANSPARENT);
            outline.setStroke(colour);
            outline.setStrokeWidth(width);
            outline.setStrokeLineCap(StrokeLineCap.ROUND);
            outline.setMouseTransparent(true);
        }
        // Светещ ореол
        DropShadow spread2 = new DropShadow(BlurType.GAUSSIAN, colour, Math.max(0.0, spread), 0.45, 0.0, 0.0);
        boolean run = TillLayoutModes.isRun(mode);
        if (run) {
            // бледо базово кантче, а ореолът е само върху обикалящия сегмент
            outline.setOpacity(0.28);
            lamp.setEffect(spread > 0.0 ? spread2
                    : null);
            getChildren().setAll(outline, lamp);
        } else {
            outline.setEffect(spread > 0.0 ? spread2 : null);
            getChildren().setAll(outline);
        }
        // В режим "run" се анимира само изместването на тиретата по контура.
        if (run) {
            // The listener maps phase 0..1 to a dash offset of 0..-perimeter, so one cycle moves
            // the segment one full lap; perimeter is read on each change, so a resize takes effect
            // on the next frame.
            phase.addListener((obs, o, n) -> lamp.setStrokeDashOffset(-n.doubleValue() * perimeter()));
            motion = new Timeline(
                    new KeyFrame(Duration.ZERO, new KeyValue(phase, 0.0, Interpolator.LINEAR)),
                    new KeyFrame(Duration.seconds(Math.max(0.3, seconds)),
                            new KeyValue(phase, 1.0, Interpolator.LINEAR)));
            motion.setCycleCount(Animation.INDEFINITE);
        } else if (TillLayoutModes.isPulse(mode)) {
            // Пулс: плътността на цялото кантче се движи между 0.3 и 1.0 напред и назад.
            motion = new Timeline(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(outline.opacityProperty(), 0.3, Interpolator.EASE_BOTH)),
                    new KeyFrame(Duration.seconds(Math.max(0.3, seconds) / 2.0),
                            new KeyValue(outline.opacityProperty(), 1.0, Interpolator.EASE_BOTH)));
            motion.setCycleCount(Animation.INDEFINITE);
            motion.setAutoReverse(true);
        } else {
            motion = null; // "steady" — без анимация
        }
    }
    /** Периметър на контура — {@code 2*(width+height)}. */
    private double perimeter() {
        return 2.0 * (outline.getWidth() + outline.getHeight());
    }

    @Override
    protected void layoutChildren() {
        // контурът е навътре с половин дебелина, за да се вижда целият кант
        double d = width / 2.0;
        // Inset by half the stroke on each side, so the full width of the stroke stays inside the
        // pane; clamped at 0 when the pane is narrower than the stroke.
        double w = Math.max(0.0, getWidth() - width);
        double h = Math.max(0.0, getHeight() - width);
        for (Rectangle outline : new Rectangle[] { outline, lamp }) {
            outline.setX(d);
            outline.setY(d);
            outline.setWidth(w);
            outline.setHeight(h);
            outline.setArcWidth(4);
            outline.setArcHeight(4);
        }
        if (TillLayoutModes.isRun(mode)) {
            // сегментът заема 22% от периметъра, останалото е празно
            double segment = perimeter() * 0.22;
            // Dash pattern is one lit segment and one gap that together equal the perimeter; e.g.
            // a 100x50 outline gives 300, so a 66 segment and a 234 gap. The gap is kept at least
            // 1 so the pattern never has a zero-length gap on an empty pane.
            lamp.getStrokeDashArray().setAll(segment, Math.max(1.0, perimeter() - segment));
        }
    }

    /** Запалва / угасва кантчето с плавен преход; идемпотентно. */
    void light(boolean on) {
        // Repeated calls with the same state do nothing, so the fade and the motion are not
        // restarted.
        if (on == lit) {
            return;
        }
        lit = on;
        // A fade still running in the other direction is stopped so its end handler cannot hide
        // the frame after it has been lit again.
        if (fading != null) {
            fading.stop();
        }
        if (on) {
            setVisible(true);
            // Brought to the front so the glow is drawn over sibling nodes.
            toFront();
            if (motion != null) {
                motion.play();
            }
            if (fade <= 0.0) {
                setOpacity(1.0); // без преход
                return;
            }
            // Starts from fully transparent on each lighting; interrupting a fade-out jumps to 0
            // rather than fading back from the current opacity.
            setOpacity(0.0);    // плавно появяване — ease-in
            fading = new FadeTransition(Duration.seconds(fade), this);
            fading.setToValue(1.0);
            fading.setInterpolator(Interpolator.EASE_IN);
            fading.play();
        } else {
            if (fade <= 0.0) {
                setVisible(false);
                setOpacity(0.0);
                if (motion != null) {
                    motion.pause();
                }
                return;
            }
            // Fading out is capped at 0.4 s even when the fade-in is longer; motion is paused only
            // after the fade ends, so the frame keeps moving while it dims.
            fading = new FadeTransition(Duration.seconds(Math.min(fade, 0.4)), this);
            fading.setToValue(0.0);
            fading.setOnFinished(e -> {
                setVisible(false);
                if (motion != null) {
                    motion.pause();
                }
            });
            fading.play();
        }
    }

    /** Спира всичко и скрива кантчето. */
    void stop() {
        if (fading != null) {
            fading.stop();
        }
        if (motion != null) {
            motion.stop();
        }
        // Clearing lit lets a later light(true) run again; opacity is left as it was, and
        // light(true) sets it again.
        lit = false;
        setVisible(false);
    }

    /** Разпознаване на режима на движение. */
    private static final class TillLayoutModes {
        /** Незададена или непозната стойност = {@code "run"} (подразбиращ режим). */
        static boolean isRun(String mode) {
            // Null or any unknown mode falls back to "run"; only the exact strings "pulse" and
            // "steady" select the other modes.
            return mode == null || (!isPulse(mode) && !"steady".equals(mode));
        }

        static boolean isPulse(String mode) {
            return "pulse".equals(mode);
        }
    }
}
