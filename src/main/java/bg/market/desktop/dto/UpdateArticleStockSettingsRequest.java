package bg.market.desktop.dto;

import java.math.BigDecimal;

/** Задаване на мин./макс. наличност за артикул. */
public record UpdateArticleStockSettingsRequest(BigDecimal minQuantity, BigDecimal maxQuantity) {}
