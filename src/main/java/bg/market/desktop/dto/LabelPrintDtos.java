package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Desktop mirrors of the label print queue.
 */
public final class LabelPrintDtos {
    /**
     * Holder of nested records only.
     */
    private LabelPrintDtos() {
    }

    /** One queued label print job. */
    public record Job(UUID id, UUID articleId, String articleName, int copies,
                      String status, String requestedBy, Instant requestedAt) {
    }

    public record LabelsPrinted(List<Item> items) {
        /** An article whose label was printed, with its price. */
        public record Item(UUID articleId, BigDecimal price) {
        }
    }

    /**
     * Printer is set only on success and message only on failure.
     */
    public record Result(boolean printed, String printer, String message) {
        public static Result printed(String printer) {
            // Message is null on success.
            return new Result(true, printer, null);
        }

        public static Result failed(String why) {
            // Printer is null on failure.
            return new Result(false, null, why);
        }
    }

}
