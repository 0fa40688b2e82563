/*
 * Journal settings sent on update: the same fields as creation, including a nullable Integer sort
 * order, and no form.
 */
package bg.market.desktop.dto;

import java.util.List;

public record JournalUpdateRequest(String name, String kind, boolean active, boolean inTasks, boolean onDemand, String instructions,
                                   Integer sortOrder, List<FoodSafetyDtos.JournalUnitDto> units, List<FoodSafetyDtos.JournalScheduleDto> schedule,
                                   List<FoodSafetyDtos.JournalField> fields) {
}
