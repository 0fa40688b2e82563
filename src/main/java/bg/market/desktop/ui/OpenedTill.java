package bg.market.desktop.ui;

import java.math.BigDecimal;
import java.time.Instant;

/** An open till: when it was opened and the amount expected in it. */
record OpenedTill(String till, Instant openedAt, BigDecimal expected) {}
