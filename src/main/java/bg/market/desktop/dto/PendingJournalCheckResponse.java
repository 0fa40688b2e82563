/*
 * Describes one pending journal check to be filled in: schedule, form fields, instructions,
 * prefilled values, delivery goods and later steps. Every constructor funnels into the compact
 * canonical constructor. That constructor replaces each null list with an empty immutable
 * List.of(), so readers can iterate without null checks. A non-null list is stored as passed, not
 * copied.
 */
package bg.market.desktop.dto;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.UUID;

/**
 * Проверка по журнал, която чака попълване. Списъците никога не са null —
 * липсващите се заменят с празни.
 */
public record PendingJournalCheckResponse(
        UUID journalId,
        String journalName,
        String kind,
        LocalTime scheduledTime,
        List<String> units,
        List<FoodSafetyDtos.JournalField> form,
        String instructions,
        boolean overdue,
        UUID entryId,
        LocalDate entryDate,
        String title,
        List<FoodSafetyDtos.EntryValue> prefilled,
        List<FoodSafetyDtos.DeliveryGoods> goods,
        boolean partial,
        String step,
        LocalTime dueTime,
        boolean upcoming,
        List<FoodSafetyDtos.LaterStepDue> steps
) {
    public PendingJournalCheckResponse {
        units = units == null ? List.of() : units;
        form = form == null ? List.of() : form;
        prefilled = prefilled == null ? List.of() : prefilled;
        goods = goods == null ? List.of() : goods;
        steps = steps == null ? List.of() : steps;
    }

    /** Задължение от журнал — без стъпки и partial. */
    public PendingJournalCheckResponse(UUID journalId, String journalName, String kind,
                                       LocalTime scheduledTime, List<String> units,
                                       List<FoodSafetyDtos.JournalField> form, String instructions,
                                       boolean overdue, UUID entryId, LocalDate entryDate, String title,
                                       List<FoodSafetyDtos.EntryValue> prefilled,
                                       List<FoodSafetyDtos.DeliveryGoods> goods) {
        // Defaults the step fields: partial and upcoming are false, step and dueTime are null, and
        // steps is empty. With upcoming false, dueNow() returns true for such a check.
        this(journalId, journalName, kind, scheduledTime, units, form, instructions, overdue,
                entryId, entryDate, title, prefilled, goods, false, null, null, false, List.of());
    }

    /** Задължение без свързан запис, попълнени стойности и стоки. */
    public PendingJournalCheckResponse(UUID journalId, String journalName, String kind, LocalTime scheduledTime,
                                       List<String> units, List<FoodSafetyDtos.JournalField> form,
                                       String instructions, boolean overdue) {
        // Passes null entry id, date and title with empty prefilled and goods lists, then chains
        // through the 13-argument overload to the canonical one. isDelivery() is therefore false
        // for such a check.
        this(journalId, journalName, kind, scheduledTime, units, form, instructions, overdue,
                null, null, null, List.of(), List.of());
    }

    public boolean isDelivery() {
        // A linked entry id is the only thing that marks the check as a delivery. The
        // eight-argument overload always yields false here.
        return entryId != null;
    }

    /** Задължението е за изпълнение сега, а не предстоящо. */
    public boolean dueNow() {
        return !upcoming;
    }
}
