/*
 * Carries one completed journal entry to the desktop, with who completed it and when, a deviation
 * flag, the entered values both as a key-to-value map and as an item list, plus attachments,
 * delivered goods and later steps. The canonical constructor turns every null collection into an
 * empty one. The two shorter constructors chain into it, fourteen arguments to eighteen and
 * eighteen to the full set, filling omitted parts with defaults. That lets nextStep and emptySteps
 * stream over steps without checking for null.
 */
package bg.market.desktop.dto;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One completed journal entry. {@code sourceKind/sourceId} name what created it, or are null. Null lists and maps are normalised to empty. */
public record JournalEntryResponse(UUID id, UUID journalId, String journalName, String kind, LocalTime scheduledTime,
                                   LocalDate entryDate, Instant completedAt, String completedBy, boolean deviation,
                                   String correctiveAction, String note, Map<String, String> values,
                                   List<FoodSafetyDtos.EntryValue> items, List<FoodSafetyDtos.AttachmentResponse> attachments,
                                   boolean pending, String sourceKind, UUID sourceId, List<FoodSafetyDtos.DeliveryGoods> goods,
                                   List<FoodSafetyDtos.LaterStepDue> steps) {
    /**
     * Null collections become empty immutable List.of() or Map.of() values, while non-null ones
     * are kept exactly as passed and are not copied.
     */
    public JournalEntryResponse {
        goods = goods == null ? List.of() : goods;
        steps = steps == null ? List.of() : steps;
        values = values == null ? Map.of() : values;
        items = items == null ? List.of() : items;
        attachments = attachments == null ? List.of() : attachments;
    }

    /** Constructor without the steps list. */
    public JournalEntryResponse(UUID id, UUID journalId, String journalName, String kind, LocalTime scheduledTime,
                                LocalDate entryDate, Instant completedAt, String completedBy, boolean deviation,
                                String correctiveAction, String note, Map<String, String> values,
                                List<FoodSafetyDtos.EntryValue> items, List<FoodSafetyDtos.AttachmentResponse> attachments,
                                boolean pending, String sourceKind, UUID sourceId, List<FoodSafetyDtos.DeliveryGoods> goods) {
        // Passing List.of() for steps means nextStep returns null and emptySteps returns an empty
        // list for entries built this way.
        this(id, journalId, journalName, kind, scheduledTime, entryDate, completedAt, completedBy, deviation,
                correctiveAction, note, values, items, attachments, pending, sourceKind, sourceId, goods, List.of());
    }

    /** Constructor without pending flag, source, goods and steps. */
    public JournalEntryResponse(UUID id, UUID journalId, String journalName, String kind, LocalTime scheduledTime,
                                LocalDate entryDate, Instant completedAt, String completedBy, boolean deviation,
                                String correctiveAction, String note, Map<String, String> values,
                                List<FoodSafetyDtos.EntryValue> items, List<FoodSafetyDtos.AttachmentResponse> attachments) {
        // Defaults pending to false, sourceKind and sourceId to null, and goods to empty, then
        // chains through the eighteen-argument constructor, which adds the empty steps.
        this(id, journalId, journalName, kind, scheduledTime, entryDate, completedAt, completedBy, deviation,
                correctiveAction, note, values, items, attachments, false, null, null, List.of());
    }

    /** The first step not yet done, or null when there is none. */
    public FoodSafetyDtos.LaterStepDue nextStep() {
        // Scans steps in list order and returns the first one whose done() is false. For example,
        // steps [done, open A, open B] give A.
        return steps.stream().filter(s -> !s.done()).findFirst().orElse(null);
    }

    /** Labels of the steps not yet done, in order. */
    public java.util.List<String> emptySteps() {
        // Uses the same filter as nextStep, so when a step is open, nextStep's label is the first
        // element of this list. toList returns an unmodifiable list.
        return steps.stream().filter(s -> !s.done()).map(FoodSafetyDtos.LaterStepDue::label).toList();
    }
}
