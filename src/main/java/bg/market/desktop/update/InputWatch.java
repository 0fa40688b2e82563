package bg.market.desktop.update;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import javafx.collections.ListChangeListener;
import javafx.event.EventType;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.stage.Window;

/**
 * Следи входа от потребителя във всички прозорци: колко време никой не е пипал касата и кой
 * го чака; докато касата е замразена за подмяна, входът се поглъща.
 */
public final class InputWatch {

    private final Clock clock;
    /**
     * Written on the event thread but read by idle() from any thread.
     */
    private volatile Instant last;
    private volatile boolean frozen;
    private Runnable onInput = () -> {};

    public InputWatch(Clock clock) {
        this.clock = clock;
        this.last = clock.instant();
    }

    /** Закача се за всеки прозорец – и за показаните по-късно. */
    public void install() {
        Window.getWindows().forEach(this::watch);
        // Catches windows opened after install as well.
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                change.getAddedSubList().forEach(this::watch);
            }
        });
    }

    public void onInput(Runnable onInput) {
        this.onInput = onInput;
    }

    public Duration idle() {
        return Duration.between(last, clock.instant());
    }

    public void freeze() {
        frozen = true;
    }

    public void unfreeze() {
        frozen = false;
    }

    /** Един филтър на прозорец, и когато прозорецът се покаже пак. */
    private void watch(Window window) {
        // The marker in the window's properties keeps it to one filter, even when a shown-again
        // window is added to the list once more.
        if (window.getProperties().putIfAbsent(InputWatch.class, this) == null) {
            window.addEventFilter(InputEvent.ANY, this::seen);
        }
    }

    private void seen(InputEvent event) {
        // While frozen, every input is swallowed and neither moves the idle time nor calls
        // onInput.
        if (frozen) {
            event.consume();
            return;
        }
        EventType<? extends InputEvent> type = event.getEventType();
        // Only presses and scrolls count as activity; moves and releases do not reset the idle
        // time.
        if (type == KeyEvent.KEY_PRESSED || type == MouseEvent.MOUSE_PRESSED
                || type == TouchEvent.TOUCH_PRESSED || type == ScrollEvent.SCROLL) {
            last = clock.instant();
            onInput.run();
        }
    }
}
