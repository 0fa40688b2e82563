/*
 * Journal settings sent on create: name, kind, three flags, instructions, a nullable Integer sort
 * order, and units, schedule and fields.
 */
package bg.market.desktop.dto;

import java.util.List;

public record JournalCreateRequest(String name, String kind, boolean active, boolean inTasks, boolean onDemand, String instructions,
                                   Integer sortOrder, List<FoodSafetyDtos.JournalUnitDto> units, List<FoodSafetyDtos.JournalScheduleDto> schedule,
                                   List<FoodSafetyDtos.JournalField> fields) {
}
