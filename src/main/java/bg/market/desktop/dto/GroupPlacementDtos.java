package bg.market.desktop.dto;

import java.util.List;
import java.util.UUID;

/**
 * The contract of the group-placement screen:
 *
 *  - {@link Suggestion}: one ungrouped article with the server's best guess.
 *    {@code groupId} / {@code subgroupId} are null when the guess is a NEW
 *    generated group (named by {@code keyword}); {@code groupId} set and
 *    {@code subgroupId} null means "the direct subgroup 'No subgroup' of that
 *    group". These are the EXACT ids the apply call needs — no name questions.
 */
public final class GroupPlacementDtos {

    /**
     * Only holds records, so no instance is ever made.
     */
    private GroupPlacementDtos() {}

    /** {@code keyword} is the word behind the guess. */
    public record Suggestion(UUID articleId, String articleName,
                             UUID groupId, String groupName,
                             UUID subgroupId, String subgroupName,
                             String keyword, String currentGroup) {}

    /**
     * One confirmed decision as sent to the apply call. Both null = leave the
     * article in "Groupless goods". {@code groupId} set + {@code subgroupId} null
     * = put into that group's DIRECT "No subgroup". Both set = that subgroup.
     */
    public record Placement(UUID articleId, UUID groupId, UUID subgroupId) {}

    /** The apply result: rows placed, and what the server refused. */
    public record Placed(int placed, List<String> refused) {}

    /** Result of tidying retired groups: groups deleted, articles moved, articles left
     *  without a group, groups created, groups kept. */
    public record Retired(List<String> deleted, int moved, int withoutGroup,
                          List<String> created, List<String> kept) {}
}
