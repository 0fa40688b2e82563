/*
 * A bundle of a parent article as returned, with its own id, barcode, name and unit, the quantity
 * per bundle and whether it is active.
 */
package bg.market.desktop.dto;

import java.util.UUID;

public record ArticleBundleResponse(UUID id,
                                    UUID parentArticleId,
                                    String barcode,
                                    String name,
                                    String unitOfMeasure,
                                    Integer quantityPerBundle,
                                    boolean active) {
}
