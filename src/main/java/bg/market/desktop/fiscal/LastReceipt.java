package bg.market.desktop.fiscal;

import java.math.BigDecimal;

/// Number and amount of the last receipt.
public record LastReceipt(String number, BigDecimal amount) {}
