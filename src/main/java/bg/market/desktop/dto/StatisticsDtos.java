package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/** Wire shapes of the joint-purchase statistics. */
public final class StatisticsDtos {

    /**
     * Only a holder for nested record types; it is never instantiated.
     */
    private StatisticsDtos() {
    }

    /** How current the counts are and whether a pass runs. */
    public record StatisticsStatus(
        long totalBaskets,
        long pairs,
        Instant countedThrough,
        Instant lastRunAt,
        String lastError,
        boolean running) {
    }

    /** What a counting pass added; skippedLargeBaskets = baskets left uncounted. */
    public record CountResult(
        int baskets,
        int pairs,
        int skippedLargeBaskets,
        Instant countedThrough,
        String error) {
    }

    /** A product's sales: quantity sums the sold amounts, baskets counts the receipts. */
    public record ArticleSales(
        UUID articleId,
        String articleName,
        String unitOfMeasure,
        BigDecimal quantity,
        long baskets) {
    }

    /** One bought-together partner with its quantity in the shared baskets. */
    public record Companion(
        UUID articleId,
        String articleName,
        String unitOfMeasure,
        BigDecimal quantity,
        long basketsTogether) {
    }

    /** The chosen product's sales with its ranked partners. */
    public record Companions(
        ArticleSales article,
        List<Companion> companions,
        long totalBaskets,
        String message,
        LocalDate from,
        LocalDate to,
        /** Minimum number of shared baskets. */
        int minBaskets) {
    }

    /** A pair of articles with each one's quantity in the shared baskets. */
    public record RankedPair(
        UUID firstArticleId,
        String firstArticleName,
        String firstUnitOfMeasure,
        BigDecimal firstQuantity,
        UUID secondArticleId,
        String secondArticleName,
        String secondUnitOfMeasure,
        BigDecimal secondQuantity,
        long basketsTogether) {
    }
}
