package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Demand-history DTOs: the upload body and the summary of an imported history.
 */
public final class DemandHistoryDtos {

    /**
     * Holder of nested records only; never instantiated.
     */
    private DemandHistoryDtos() {
    }

    /**
     * One calendar day and what was sold that day.
     */
    public record DayQuantity(LocalDate day, BigDecimal quantity) {
    }

    /** One article's history. */
    public record ArticleHistory(UUID articleId,
                                 String sourceArticle, String sourceName,
                                 List<DayQuantity> days,
                                 LocalDate from, int[] offsets, double[] quantities) {
    }

    /** One upload: one location, one source, the open days, by article. */
    public record Upload(String source,
                         UUID locationId,
                         List<LocalDate> openDays,
                         List<ArticleHistory> articles,
                         String note) {
    }

    /**
     * Summary of an imported demand history.
     */
    public record Summary(String source, String sourceName, UUID locationId,
                          LocalDate firstDay, LocalDate lastDay,
                          int openDays, int articles,
                          BigDecimal total, String importedBy,
                          Instant importedAt, String text) {
    }
}
