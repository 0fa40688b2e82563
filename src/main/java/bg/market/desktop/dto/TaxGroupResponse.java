package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.util.UUID;

/** A store tax group with its VAT rate. */
public record TaxGroupResponse(
    UUID id,
    String name,
    BigDecimal vatPercent,
    /**
     * The group's fiscal tax group code and its label.
     */
    String fiscalTaxGroup,
    String fiscalTaxGroupLabel) {
}
