/*
 * Request to add a line to a sale, optionally tied to a client line ID and a markdown code with
 * its confirmation. The constructors chain so that a caller supplying a client line ID gets the
 * markdown fields from MarkdownStickerRows.of.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record AddSaleLineRequest(
        UUID articleId,
        BigDecimal quantity,
        String articleNameOverride,
        UUID clientLineId,
        String markdownCode,
        Boolean markdownConfirmed
) {

    /**
     * Leaves the client line ID and both markdown fields null.
     */
    public AddSaleLineRequest(UUID articleId, BigDecimal quantity, String articleNameOverride) {
        this(articleId, quantity, articleNameOverride, null, null, null);
    }

    /** Takes the markdown fields from the sticker recorded for the client line, if any. */
    public AddSaleLineRequest(UUID articleId, BigDecimal quantity, String articleNameOverride, UUID clientLineId) {
        this(articleId, quantity, articleNameOverride, clientLineId,
                MarkdownStickerRows.of(clientLineId));
    }

    /**
     * Takes the looked-up sticker as a parameter, so it is fetched once yet read for two arguments
     * of the canonical constructor call.
     */
    private AddSaleLineRequest(UUID articleId, BigDecimal quantity, String articleNameOverride,
                               UUID clientLineId, MarkdownStickerRows.Sticker sticker) {
        // A null sticker leaves both markdown fields null.
        this(articleId, quantity, articleNameOverride, clientLineId,
                sticker == null ? null : sticker.code(),
                sticker == null ? null : sticker.confirmed());
    }
}
