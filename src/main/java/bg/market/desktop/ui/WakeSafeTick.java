package bg.market.desktop.ui;

import java.util.function.LongSupplier;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

/**
 * Wraps a timeline's handler and drops beats that arrive less than half a
 * period after the previous run, as happens when a timeline fires its overdue
 * beats back to back after the machine wakes. Use one instance per timeline.
 */
public final class WakeSafeTick implements EventHandler<ActionEvent> {

  private final long minGapNanos;
  private final EventHandler<ActionEvent> tick;
  private final LongSupplier nanoTime;
  private long lastRun;
  private boolean ran;

  WakeSafeTick(Duration every, EventHandler<ActionEvent> tick, LongSupplier nanoTime) {
    // half a period of slack: a slightly early or late beat still passes
    this.minGapNanos = (long) (every.toMillis() * 1_000_000L / 2);
    this.tick = tick;
    this.nanoTime = nanoTime;
  }

  public static EventHandler<ActionEvent> of(Duration every, EventHandler<ActionEvent> tick) {
    return new WakeSafeTick(every, tick, System::nanoTime);
  }

  @Override
  public void handle(ActionEvent event) {
    long now = nanoTime.getAsLong();
    // The first beat always runs; the nanoTime difference stays correct even if the counter wraps.
    if (ran && now - lastRun < minGapNanos) {
      return; // an overdue beat fired ahead of the period: the machine was away
    }
    ran = true;
    // Only a beat that runs moves lastRun, so dropped beats never push the next allowed one
    // further out.
    lastRun = now;
    tick.handle(event);
  }
}
