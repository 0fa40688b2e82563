package bg.market.desktop.dto;

import java.math.BigDecimal;

/** Промяна на количеството на ред от продажба. */
public record UpdateSaleLineQuantityRequest(BigDecimal quantity) {}
