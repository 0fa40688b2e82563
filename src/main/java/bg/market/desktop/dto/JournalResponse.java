/*
 * Full configuration of one journal as the desktop receives it. It holds identity, kind with title
 * and an optional kindCode, the active, in-tasks and on-demand flags, instructions, sort order and
 * active-since time. It also carries four lists built from shared FoodSafetyDtos types: units,
 * schedule, fields and form.
 */
package bg.market.desktop.dto;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** Full journal configuration. Null lists are normalised to empty; {@code kindCode} may be null. */
public record JournalResponse(UUID id, String name, String kind, String kindTitle, boolean active, boolean inTasks,
                              boolean onDemand, String instructions, int sortOrder, Instant activeSince,
                              List<FoodSafetyDtos.JournalUnitDto> units, List<FoodSafetyDtos.JournalScheduleDto> schedule,
                              List<FoodSafetyDtos.JournalField> fields,
                              List<FoodSafetyDtos.JournalField> form, String kindCode) {
    /**
     * Replaces each null list with an empty immutable one, so screens can iterate without null
     * checks. Non-null lists are kept as given.
     */
    public JournalResponse {
        units = units == null ? List.of() : units;
        schedule = schedule == null ? List.of() : schedule;
        fields = fields == null ? List.of() : fields;
        form = form == null ? List.of() : form;
    }

    /** Without kindCode. */
    public JournalResponse(UUID id, String name, String kind, String kindTitle, boolean active, boolean inTasks,
                           boolean onDemand, String instructions, int sortOrder, Instant activeSince,
                           List<FoodSafetyDtos.JournalUnitDto> units, List<FoodSafetyDtos.JournalScheduleDto> schedule,
                           List<FoodSafetyDtos.JournalField> fields, List<FoodSafetyDtos.JournalField> form) {
        // For callers without a kind code, which is then stored as null.
        this(id, name, kind, kindTitle, active, inTasks, onDemand, instructions, sortOrder, activeSince,
                units, schedule, fields, form, null);
    }
}
