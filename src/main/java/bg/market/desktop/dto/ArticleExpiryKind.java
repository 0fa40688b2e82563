/*
 * Pairs an id and name with two expiry-date type strings.
 */
package bg.market.desktop.dto;

import java.util.UUID;

public record ArticleExpiryKind(
        UUID id,
        String name,
        String expiryDateType,
        String expiryDateTypeInEffect
) {
}
