/*
 * Names who performs an article status change and gives the reason for it.
 */
package bg.market.desktop.dto;

public record ArticleStatusChangeRequest(String performedBy, String reason) {
}
