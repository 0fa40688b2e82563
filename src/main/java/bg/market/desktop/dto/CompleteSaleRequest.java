package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.util.List;

/**
 * Completes a sale; {@code payments} may split the total across several methods.
 */
public record CompleteSaleRequest(PaymentMethod paymentMethod,
                                  String loyaltyCardNumber,
                                  List<PaymentPart> payments) {

    /** Single-method sale without payment parts. */
    public CompleteSaleRequest(PaymentMethod paymentMethod, String loyaltyCardNumber) {
        // A null payments list marks a single-method sale that is paid entirely with
        // paymentMethod.
        this(paymentMethod, loyaltyCardNumber, null);
    }

    /** One way of payment and the amount received through it. */
    public record PaymentPart(PaymentMethod method, BigDecimal amount) {
    }
}
