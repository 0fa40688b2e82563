package bg.market.desktop.dto;

import bg.market.desktop.TillContext;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Wire shapes of the inventory counting.
 */
public final class StockTakeDtos {

    /**
     * Status strings compared against Summary.status and Detail.status; they must match the API's
     * spelling exactly, because the comparison is case-sensitive.
     */
    public static final String IN_PROGRESS = "IN_PROGRESS";
    /** Submitted, waiting for review. */
    public static final String IN_REVIEW = "IN_REVIEW";
    /**
     * Stock-take status after completion; no helper below tests for it, so callers compare with
     * this constant directly.
     */
    public static final String COMPLETED = "COMPLETED";

    /**
     * Only a holder for constants and nested record types; it is never instantiated.
     */
    private StockTakeDtos() {
    }

    /** A stock take in the list. groupId null = whole branch. */
    public record Summary(
        UUID id,
        String status,
        String notes,
        UUID groupId,
        String startedBy,
        Instant startedAt,
        String completedBy,
        Instant completedAt,
        int totalLines,
        int countedLines,
        int recountPendingLines,
        /** Who submitted to review and when. */
        String submittedBy,
        Instant submittedAt,
        /** The take's code. */
        String code,
        /** The return request's reason. */
        String returnReason,
        String returnedBy,
        Instant returnedAt,
        /** The node the take is bound to. */
        String nodeId) {
        /** True while the take is still being counted. */
        public boolean inProgress() {
            // The constant is the receiver, so a null status gives false instead of throwing.
            return IN_PROGRESS.equals(status);
        }
        /** True while the take waits for review. */
        public boolean inReview() {
            // Null-tolerant as well: a missing status counts as neither in progress nor in review.
            return IN_REVIEW.equals(status);
        }
    }

    /** A stock take with its lines. */
    public record Detail(
        UUID id,
        String status,
        String startedBy,
        Instant startedAt,
        UUID groupId,
        String completedBy,
        Instant completedAt,
        int totalLines,
        int countedLines,
        List<Line> lines,
        String notes,
        int recountPendingLines,
        /** Review fields. */
        String submittedBy,
        Instant submittedAt,
        BigDecimal reviewThresholdPercent,
        BigDecimal reviewThresholdValue,
        String orderNumber,
        String commissionChairman,
        String commissionMembers,
        /** The take's code and the return request's data. */
        String code,
        String returnReason,
        String returnedBy,
        Instant returnedAt) {
        /**
         * Same test as Summary.inProgress; a null status yields false.
         */
        public boolean inProgress() {
            // Compares the constant against the field, so a null status never throws here.
            return IN_PROGRESS.equals(status);
        }
        /**
         * True only for the exact IN_REVIEW string; any other or null status is false.
         */
        public boolean inReview() {
            // Same null-tolerant equals as in Summary.
            return IN_REVIEW.equals(status);
        }
    }

    /** One line of a stock take. */
    public record Line(
        UUID articleId,
        String articleName,
        BigDecimal systemQuantity,
        BigDecimal countedQuantity,
        BigDecimal difference,
        boolean counted,
        String countedBy,
        Instant countedAt,
        Integer pluCode,
        String barcode,
        boolean weighted,
        String groupName,
        BigDecimal unitPrice,
        BigDecimal differenceValue,
        String reasonCode,
        String reasonLabel,
        String note,
        boolean recountRequired,
        boolean recountDone,
        BigDecimal firstCountedQuantity,
        String firstCountedBy,
        String recountedBy,
        /** Summary of the counts per zone. */
        String zoneSummary,
        /** The individual count entries. */
        List<CountEntry> counts) {
        /** A line that needs a recount that is not done yet. */
        public boolean recountPending() {
            // A line whose recount is done, or that never needed one, is not pending; recountDone
            // alone without recountRequired also gives false.
            return recountRequired && !recountDone;
        }
    }

    /** One count entry; resultingQuantity is the line total after the entry. */
    public record CountEntry(
        String mode,
        BigDecimal quantity,
        BigDecimal resultingQuantity,
        String zone,
        UUID batchId,
        String countedBy,
        Instant countedAt) {
    }

    /** The stock take report. */
    public record Report(
        UUID stockTakeId,
        String documentNumber,
        UUID groupId,
        String startedBy,
        Instant startedAt,
        String completedBy,
        Instant completedAt,
        List<ReportLine> lines,
        BigDecimal totalDifferenceValue,
        String notes,
        /** Totals of the shortages and the surpluses. */
        BigDecimal shortageValue,
        BigDecimal surplusValue,
        /** Review and approval fields. */
        String submittedBy,
        Instant submittedAt,
        String orderNumber,
        String commissionChairman,
        String commissionMembers) {
    }

    /** One line of the stock take report. */
    public record ReportLine(
        UUID articleId,
        String articleName,
        Integer pluCode,
        String barcode,
        String unitOfMeasure,
        BigDecimal unitPrice,
        BigDecimal systemQuantity,
        BigDecimal countedQuantity,
        BigDecimal difference,
        BigDecimal differenceValue,
        String countedBy,
        String groupName,
        String reasonCode,
        String reasonLabel,
        String note,
        /** First count and recount fields. */
        BigDecimal firstCountedQuantity,
        String firstCountedBy,
        String recountedBy,
        /** Summary of the counts per zone. */
        String zoneSummary) {
    }

    /** A submitted take as the review list shows it. */
    public record ReviewSummary(
        UUID id,
        String code,
        String notes,
        UUID locationId,
        String startedBy,
        Instant startedAt,
        String submittedBy,
        Instant submittedAt,
        List<String> counters,
        int totalLines,
        int linesWithDifference,
        BigDecimal shortageValue,
        BigDecimal surplusValue,
        BigDecimal netValue) {
    }

    /** One submitted take with its lines for review. */
    public record Review(
        UUID id,
        String code,
        String notes,
        UUID locationId,
        String startedBy,
        Instant startedAt,
        String submittedBy,
        Instant submittedAt,
        List<String> counters,
        int totalLines,
        int linesWithDifference,
        BigDecimal shortageValue,
        BigDecimal surplusValue,
        BigDecimal netValue,
        String orderNumber,
        String commissionChairman,
        String commissionMembers,
        String returnReason,
        String returnedBy,
        Instant returnedAt,
        List<ReviewLine> lines) {
    }

    /** One line of a take under review. */
    public record ReviewLine(
        UUID articleId,
        String articleName,
        String unit,
        BigDecimal systemQuantity,
        BigDecimal countedQuantity,
        BigDecimal difference,
        BigDecimal differenceValue,
        BigDecimal firstCountedQuantity,
        String firstCountedBy,
        String countedBy,
        String reasonLabel,
        String note,
        boolean recountedAfterReturn) {
    }

    /** Returns a take for recount: the reason and the lines to recount. */
    public record ReturnRequest(
        String reason,
        List<UUID> articleIds) {
    }

    /** Starts a take: all articles or an explicit list, an optional group,
     *  review thresholds and the approval fields. */
    public record StartRequest(
        List<UUID> articleIds,
        UUID groupId,
        Boolean allArticles,
        String notes,
        BigDecimal reviewThresholdPercent,
        BigDecimal reviewThresholdValue,
        /** Заповед № */
        String orderNumber,
        /** Комисия */
        String commissionChairman,
        String commissionMembers,
        /** The location the take works on. */
        UUID locationId) {
        /** Without locationId — the till's location is used. */
        public StartRequest(List<UUID> articleIds, UUID groupId, Boolean allArticles,
                String notes, BigDecimal reviewThresholdPercent,
                BigDecimal reviewThresholdValue, String orderNumber,
                String commissionChairman, String commissionMembers) {
            // The location is read from TillContext when the request is built, not when it is
            // sent, so a request built before the till's location changes keeps the old one.
            this(articleIds, groupId, allArticles, notes, reviewThresholdPercent,
                    reviewThresholdValue, orderNumber, commissionChairman, commissionMembers,
                    TillContext.locationId());
        }
    }

    /** One count of an article: the quantity, whether it adds to the line
     *  total, the counting zone, and optional per-batch counts plus an
     *  unassigned quantity. */
    public record CountRequest(
        UUID articleId,
        BigDecimal countedQuantity,
        Boolean add,
        String zone,
        List<BatchCount> batchCounts,
        BigDecimal unassignedQuantity) {
        /** The whole-line form: no per-batch break-down. */
        public CountRequest(UUID articleId, BigDecimal countedQuantity, Boolean add, String zone) {
            // Both the batch list and the unassigned quantity are null here, which marks the count
            // as whole-line rather than an empty break-down.
            this(articleId, countedQuantity, add, zone, null, null);
        }
    }

    /** One per-batch count. */
    public record BatchCount(UUID batchId, BigDecimal quantity) {
    }

    /** One batch that can be counted for an article. */
    public record CountableBatch(
        UUID batchId,
        String batchNumber,
        String supplierBatchReference,
        LocalDate expiryDate,
        Instant deliveryDate) {
    }

    /** Edits the difference reason and note of a line. */
    public record UpdateLineRequest(
        String reasonCode,
        String note) {
    }

    /** Completes a take with the approval fields. */
    public record CompleteRequest(
        String orderNumber,
        String commissionChairman,
        String commissionMembers) {
    }

    /** Imports counts from text content into the given zone. */
    public record ImportRequest(String content, String zone) {
    }

    /** The import result and the updated take. */
    public record ImportResponse(
        int importedArticles,
        int skippedRows,
        List<String> problems,
        Detail stockTake) {
    }

    /** Starts a cycle count. */
    public record CycleCountStartRequest(
        Integer limit,
        String notes,
        /** The location the take works on. */
        UUID locationId) {
        /** Without locationId — the till's location is used. */
        public CycleCountStartRequest(Integer limit, String notes) {
            // As with StartRequest, the till's location is captured when the request is
            // constructed.
            this(limit, notes, TillContext.locationId());
        }
    }

    /** One article due for a cycle count with its ABC class. */
    public record CycleCountDue(
        UUID articleId,
        String articleName,
        String abcClass,
        BigDecimal salesValue,
        int frequencyDays,
        Instant lastCountedAt,
        long overdueDays) {
    }

    /** An article that keeps coming up short across stock takes. */
    public record ShrinkageAlert(
        UUID articleId,
        String articleName,
        int totalStockTakes,
        int shortageCount,
        double shortageRatio) {
    }

    /** Преглед на разликите. */
    public record ShrinkageSummary(
        BigDecimal shortageValue,
        BigDecimal surplusValue,
        int stockTakes,
        int linesWithDifference,
        List<MonthBucket> months,
        List<GroupBucket> groups,
        List<ArticleBucket> articles) {
    }

    /** Разлики по месеци. */
    public record MonthBucket(
        String month,
        BigDecimal shortageValue,
        BigDecimal surplusValue,
        int stockTakes,
        int linesWithDifference) {
    }

    /** Разлики по групи стоки. */
    public record GroupBucket(
        String groupName,
        BigDecimal shortageValue,
        BigDecimal surplusValue,
        int linesWithDifference) {
    }

    /** Разлики по стоки. */
    public record ArticleBucket(
        UUID articleId,
        String articleName,
        String groupName,
        BigDecimal shortageValue,
        BigDecimal surplusValue,
        int stockTakes,
        int shortages,
        /** Причините — за колоната "Причина". */
        String reasons) {
    }

    /** Причина за разлика от преброяване. */
    public record Reason(String code, String label) {
        /**
         * An immutable, ordered list; the order here is the order the choices are shown in, and
         * toString supplies the visible label.
         */
        public static final List<Reason> ALL = List.of(
            new Reason("THEFT", "Кражба"),
            new Reason("DAMAGE", "Повреда / брак"),
            new Reason("EXPIRED", "Изтекъл срок"),
            new Reason("DELIVERY_ERROR", "Грешка при доставка"),
            new Reason("MARKING_ERROR", "Грешно маркиране на касата"),
            new Reason("COUNT_ERROR", "Грешка при броене"),
            new Reason("OTHER", "Друго"));

        /** Причината с този код; null, ако кодът не е от списъка. */
        public static Reason byCode(String code) {
            // Codes are matched exactly and case-sensitively; a null or unknown code returns null,
            // and the first match wins if codes ever repeat.
            return ALL.stream().filter(r -> r.code().equals(code)).findFirst().orElse(null);
        }

        /**
         * Returns the label so that list and combo-box renderers show the reason's text instead of
         * the record's default form.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
