/*
 * Payment kinds stored on a sale and on each of its payments.
 */
package bg.market.desktop.dto;

public enum PaymentMethod { CASH, CARD, VOUCHER, MIXED }
