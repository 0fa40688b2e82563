package bg.market.desktop.dto;

/**
 * Заявка за отмяна на продажба с причина; {@code requestedBy} може да е {@code null}.
 */
public record CancelSaleRequest(String reason, String requestedBy) {

    /**
     * Leaves requestedBy null.
     */
    public CancelSaleRequest(String reason) {
        this(reason, null);
    }
}
