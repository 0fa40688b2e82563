/*
 * Carries cash added to a register's drawer, with its reason.
 */
package bg.market.desktop.dto;

import bg.market.desktop.TillContext;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Cash added to the drawer.
 */
public record CreateCashDepositRequest(BigDecimal amount, String reason, UUID registerId) {

    /**
     * Reads the register from TillContext when the request is built.
     */
    public CreateCashDepositRequest(BigDecimal amount, String reason) {
        this(amount, reason, TillContext.registerId());
    }
}
