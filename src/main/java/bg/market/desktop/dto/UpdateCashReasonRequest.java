package bg.market.desktop.dto;

/** Редакция на основание (текст и активност). */
public record UpdateCashReasonRequest(String text, boolean active) {}
