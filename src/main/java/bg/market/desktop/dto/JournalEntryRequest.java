package bg.market.desktop.dto;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Map;
import java.util.UUID;

/** Entered journal values with schedule metadata. {@code clientId} is a client-generated key for the entry. {@code finished} may be null. */
public record JournalEntryRequest(LocalTime scheduledTime, LocalDate entryDate, UUID clientId, Map<String, String> values,
                                  String correctiveAction, String note, UUID registerId, Boolean finished) {
    /** Without the finished flag, which is left null. */
    public JournalEntryRequest(LocalTime scheduledTime, LocalDate entryDate, UUID clientId, Map<String, String> values,
                               String correctiveAction, String note, UUID registerId) {
        // Finished stays null, which is distinct from false for the receiver.
        this(scheduledTime, entryDate, clientId, values, correctiveAction, note, registerId, null);
    }
}
