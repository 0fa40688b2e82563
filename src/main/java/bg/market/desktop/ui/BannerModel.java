package bg.market.desktop.ui;

import java.util.function.Consumer;

/**
 * State of the top-bar message banner: its text, kind and automatic expiry.
 * Rendering and timing are left to the adapter passed in.
 */
final class BannerModel {

    /** How long an OK message stays before it hides itself. */
    static final long OK_VISIBLE_MILLIS = 4_000;

    /** Schedules and cancels the automatic hide. */
    interface HideTimer {
        void start(long delayMillis, Runnable action);
        void stop();
    }

    enum Kind {
        OK("✓ ", "banner-ok"),           // a successful action
        WARN("⚠ ", "banner-warn"),   // a warning, not an error
        ERROR("⚠ ", "banner-error"), // a failed action
        PROGRESS("", "banner-progress"); // work in progress

        final String sign;
        final String styleClass;
        Kind(String sign, String styleClass) { this.sign = sign; this.styleClass = styleClass; }
    }

    private final HideTimer timer;
    private final Consumer<BannerModel> render;
    private String text = "";
    private Kind kind;
    private boolean shown;
    /** Every new message starts a new pulse. A late hide from an old message is harmless. */
    private long generation;

    BannerModel(HideTimer timer, Consumer<BannerModel> render) {
        this.timer = timer;
        this.render = render;
    }

    void ok(String message) { say(Kind.OK, message); }
    void warn(String message) { say(Kind.WARN, message); }
    void error(String message) { say(Kind.ERROR, message); }

    /** No automatic hide: a progress message stays until something replaces it. */
    void progress(String message) { say(Kind.PROGRESS, message); }

    /** String-based entry: a message starting with ⚠ is shown as a warning. */
    void show(String message, boolean isError) {
        if (isError) {
            error(message);
        } else if (message != null && message.strip().startsWith("\u26a0")) {
            warn(message);
        } else {
            ok(message);
        }
    }

    void clear() {
        // Bumping generation makes any pending OK auto-hide a no-op.
        generation++;
        timer.stop();

        // Render is skipped when nothing was visible, so repeated clears cause no redraws.
        boolean changed = shown || !text.isEmpty();
        shown = false;
        text = "";
        kind = null;

        if (changed) {
            render.accept(this);
        }
    }

    private void say(Kind what, String message) {
        // A pasted marker is never allowed to create a double ✓✓ / ⚠⚠.
        String body = withoutSign(message);
        // A message that is empty or only markers clears the banner instead of showing a bare
        // sign.
        if (body.isEmpty()) {
            clear();
            return;
        }

        // Each message captures its own generation, so the hide timer from an older OK message
        // cannot clear a newer one.
        final long mine = ++generation;
        timer.stop();

        kind = what;
        text = what.sign + body;
        shown = true;
        render.accept(this);

        if (what == Kind.OK) {
            // Only OK hides itself; the other kinds stay until replaced or cleared.
            timer.start(OK_VISIBLE_MILLIS, () -> {
                if (generation == mine) {
                    clear();
                }
            });
        }
    }

    static String withoutSign(String message) {
        if (message == null) {
            return "";
        }
        String s = message.strip();
        boolean stripped = true;
        // Repeats until no marker is left at the front, so "✓ ⚠ done" becomes "done".
        while (stripped && !s.isEmpty()) {
            stripped = false;
            for (String sign : new String[]{"✓", "✔", "⚠"}) {
                if (s.startsWith(sign)) {
                    s = s.substring(sign.length());
                    // Drops the emoji variation selector that can follow a pasted sign, so it does
                    // not stay in the text.
                    if (s.startsWith("\ufe0f")) {
                        s = s.substring(1);
                    }
                    s = s.strip();
                    stripped = true;
                }
            }
        }
        return s;
    }

    String text() { return text; }
    Kind kind() { return kind; }
    boolean isShown() { return shown; }
}
