package bg.market.desktop.fiscal;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Supplier;

/**
 * The {@link PendingDriver.Approvals} backed by the vendor's approval list.
 *
 * <p>A no-data answer approves nothing. An unreachable advisor keeps the last
 * good copy; with no copy, nothing is approved.
 */
public final class DriverApprovalCache implements PendingDriver.Approvals {

    /** The least time between two questions to the vendor. */
    static final Duration AGAIN = Duration.ofMinutes(10);

    private final Supplier<DeviceAdvisor> advisor;
    private final Clock clock;
    private volatile JsonNode last;
    private volatile Instant askedAt;

    /** The advisor is read lazily, on each refresh. */
    public DriverApprovalCache(Supplier<DeviceAdvisor> advisor, Clock clock) {
        this.advisor = advisor;
        this.clock = clock;
    }

    @Override
    public boolean approved(FiscalDeviceInfo device) {
        refreshIfDue();
        JsonNode list = last;
        // With no copy yet, nothing is approved.
        if (list == null || !list.isArray()) {
            return false;
        }
        for (JsonNode a : list) {
            if (ApprovalMatch.same(a.path("protocol").asText(""), a.path("manufacturer").asText(""),
                    a.path("model").asText(""), device)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void refreshIfDue() {
        Instant now = clock.instant();
        // Asks the vendor at most once per AGAIN interval, for example once in ten minutes however
        // many devices are checked.
        if (askedAt != null && askedAt.isAfter(now.minus(AGAIN))) {
            return;
        }
        // The ask time is recorded before the call, so a failing or absent advisor is also retried
        // only after AGAIN.
        askedAt = now;
        DeviceAdvisor vendor = advisor.get();
        if (vendor == null) {
            return;
        }
        try {
            JsonNode answer = vendor.approvals();
            // Only an answer with an "approvals" array replaces the copy; anything else keeps the
            // last good one.
            if (answer != null && answer.path("approvals").isArray()) {
                last = answer.path("approvals");
            }
        } catch (Exception ignored) {
            // The last good copy still stands; with none, nothing is approved.
        }
    }
}
