package bg.market.desktop.dto;

import java.util.UUID;

/** An article delivered by a supplier. */
public record SupplierArticleResponse(
    UUID articleId,
    String articleName) {
}
