package bg.market.desktop.fiscal;

import bg.market.desktop.update.TillLink;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** During a help session, sends the agent the new lines of the fiscal exchange log. */
public final class FiscalHelpSend {

    /** The log as it stood when the agent last took it; null before the first send. */
    private static List<String> sent;

    private FiscalHelpSend() {}

    /** Sends the lines logged since the last send; a failed send is tried again on the next call. */
    public static synchronized void duringSession(TillLink link, Consumer<String> log) {
        List<String> lines = FiscalErrorLog.get().recent();
        // The log only drops its oldest lines and adds new ones at the end, so the lines already
        // sent are the start of the log that ended it at the last send; none left, all are new.
        int from = sent == null ? 0 : alreadySent(sent, lines);
        // Nothing new: no call to the help.
        if (from >= lines.size()) return;
        List<String> fresh = lines.subList(from, lines.size());
        TillLink.Reach reach = link.helpDeviceLines(Map.of("lines", fresh));
        if (reach == TillLink.Reach.OK) {
            // Only a send that arrived moves the mark, so the lines of a failed send go again on
            // the next call.
            sent = lines;
        } else {
            log.accept("the fiscal lines were not sent to the help (" + reach + ")");
        }
    }

    /** How many lines at the start of {@code now} are the last lines of {@code before}. */
    private static int alreadySent(List<String> before, List<String> now) {
        // The longest overlap is tried first. With before [a, b, c] and now [b, c, d], n = 2
        // matches, so only d is fresh.
        for (int n = Math.min(before.size(), now.size()); n > 0; n--) {
            if (now.subList(0, n).equals(before.subList(before.size() - n, before.size()))) return n;
        }
        // No overlap: the log has turned over entirely and every line is new.
        return 0;
    }
}
