package bg.market.desktop.dto;

import java.util.UUID;

/**
 * Отмяна на теглене на пари в брой от каса.
 */
public record CancelCashWithdrawalRequest(UUID registerId, boolean check) {
}
