package bg.market.desktop.dto;

import java.math.BigDecimal;

/**
 * Отмяна на плащане: начин на плащане и подадена сума.
 */
public record CancelPaymentRequest(PaymentMethod paymentMethod, java.math.BigDecimal tenderedAmount) {
}
