package bg.market.desktop.ui;

import java.math.BigDecimal;
import java.util.UUID;

/** Артикул с новата му продажна цена и редът от доставката, към който принадлежи. */
record RepricedArticle(UUID articleId, String name, BigDecimal sale, DeliveryLinesGrid.Row row) {}
