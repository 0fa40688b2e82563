package bg.market.desktop.dto;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * DTO-тата за обединяване на дублирани артикули.
 */
public final class ArticleMergeDtos {

    /**
     * Private constructor; the class only holds nested records and is not instantiated.
     */
    private ArticleMergeDtos() {
    }

    /** Заявка за обединяване: {@code keepId} остава, {@code mergedId} се слива в него. */
    public record MergeRequest(UUID keepId, UUID mergedId, String mergedBy) {
    }

    /**
     * Резултатът от обединяването, включително кои услуги вече са обработени.
     */
    public record MergeResponse(UUID id, UUID keptArticleId, String keptName, UUID mergedArticleId,
                                String mergedName, String mergedBy, Instant mergedAt,
                                List<String> doneServices, boolean complete, String summary) {
    }

    /**
     * Records a move done by one service after the merge, identified by mergeId.
     */
    public record LateMoveResponse(UUID mergeId, String keptName, String mergedName, String service,
                                   Instant movedAt, String summary) {
    }

    /** Отбелязва двойка артикули като „не са дубликати“. */
    public record DismissalRequest(UUID firstArticleId, UUID secondArticleId, String dismissedBy) {
    }

    /**
     * A stored dismissal of an article pair, with who dismissed it and when.
     */
    public record Dismissal(UUID firstArticleId, UUID secondArticleId, String dismissedBy, Instant dismissedAt) {
    }

    /**
     * Заявка за една стъпка от обединяването.
     */
    public record StepRequest(UUID keepId, UUID mergedId) {
    }

    /** Какво е преместено при стъпката — от кои служби колко реда. */
    public record StepResult(Map<String, Integer> moved) {
    }
}
