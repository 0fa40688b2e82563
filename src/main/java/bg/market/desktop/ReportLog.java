/*
 * Forwards report and result pairs to one installed sink. ran drops them while muted and said
 * always forwards; with no sink, or when the sink throws a runtime exception, the pair is silently
 * lost.
 */
package bg.market.desktop;

public final class ReportLog {

    private static volatile java.util.function.BiConsumer<String, String> sink;

    private static volatile boolean muted;

    private ReportLog() {}

    public static void install(java.util.function.BiConsumer<String, String> where) { sink = where; }

    public static void mute(boolean on) { muted = on; }

    public static boolean muted() { return muted; }

    public static void ran(String report, String result) {
        if (!muted) said(report, result);
    }

    public static void said(String report, String result) {
        var to = sink;
        if (to == null) return;
        try {
            to.accept(report, result);
        } catch (RuntimeException ignored) {
        }
    }
}
