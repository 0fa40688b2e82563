/*
 * Creates a cash reason with its text and the direction it applies to.
 */
package bg.market.desktop.dto;

public record CreateCashReasonRequest(String text, CashReasonDirection direction) {
}
