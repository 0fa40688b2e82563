package bg.market.desktop.fiscal;

import bg.market.desktop.update.TillLink;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** During a help session, sends the agent the new lines of the fiscal exchange log. */
public final class FiscalHelpSend {

    /** The last line the agent took; null before the first send. */
    private static String sentUpTo;

    private FiscalHelpSend() {}

    /** Sends the lines logged since the last send; a failed send is tried again on the next call. */
    public static synchronized void duringSession(TillLink link, Consumer<String> log) {
        List<String> lines = FiscalErrorLog.get().recent();
        // A last line no longer in the log has rotated out, so everything kept is new.
        int from = sentUpTo == null ? 0 : lines.lastIndexOf(sentUpTo) + 1;
        if (from >= lines.size()) return;
        List<String> fresh = lines.subList(from, lines.size());
        TillLink.Reach reach = link.helpDeviceLines(Map.of("lines", fresh));
        if (reach == TillLink.Reach.OK) {
            sentUpTo = fresh.get(fresh.size() - 1);
        } else {
            log.accept("the fiscal lines were not sent to the help (" + reach + ")");
        }
    }
}
