/*
 * The two values an incoming invoice's status component can take.
 */
package bg.market.desktop.dto;

public enum PurchaseInvoiceStatus {
    PENDING,
    RESOLVED
}
