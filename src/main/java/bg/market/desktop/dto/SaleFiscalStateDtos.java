package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * Състояние на фискалния печат на продажбите и продажбите, чакащи фискална разписка.
 */
public final class SaleFiscalStateDtos {

    /**
     * Holder class for nested records only.
     */
    private SaleFiscalStateDtos() {}

    /**
     * pending is true while the sale still waits for its fiscal receipt to be printed.
     */
    public record FiscalState(UUID saleId, boolean pending, UUID moneyShiftId) {}

    public record FiscalPendingSale(UUID saleId, Instant completedAt,
                                    BigDecimal totalAmount, String receiptNumber) {}
}
