/*
 * Request fields describing an article bundle: barcode, name, unit and quantity per bundle.
 */
package bg.market.desktop.dto;

public record ArticleBundleRequest(String barcode, String name, String unitOfMeasure, Integer quantityPerBundle) {
}
