/*
 * Builds a fixed sample register, an open shift and a pending sale with five lines, all with
 * constant IDs and epoch timestamps, so each call returns equal data. The shift points at
 * REGISTER_ID and the sale at SHIFT_ID, which ties the three together. sale() and subtotalAt()
 * both rebuild the lines from lines() and add up their already-rounded line totals, so every sum
 * matches what the lines show.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.DiscountSource;
import bg.market.desktop.dto.RegisterResponse;
import bg.market.desktop.dto.SaleLineResponse;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.SaleStatus;
import bg.market.desktop.dto.ShiftResponse;
import bg.market.desktop.dto.ShiftStatus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Примерни данни за каса, смяна и продажба.
 */
public final class PreviewData {

    /**
     * Only static members; no instances.
     */
    private PreviewData() {}

    public static final String REGISTER_NAME = "Тест каса";
    /** Фиксирани ID-та на примерните каса, смяна и продажба. */
    static final UUID REGISTER_ID = UUID.fromString("00000000-0000-4000-8000-0000000c0001");
    static final UUID SHIFT_ID = UUID.fromString("00000000-0000-4000-8000-0000000c0002");
    static final UUID SALE_ID = UUID.fromString("00000000-0000-4000-8000-0000000c0003");

    /** Брой редове от {@link #lines()} за междинната сума. */
    static final int SUBTOTAL_AFTER = 3;

    /** Намалението на примерната продажба ({@link #sale()}) и причината за него. */
    static final BigDecimal DISCOUNT = new BigDecimal("0.50");
    static final String DISCOUNT_REASON = "постоянен клиент";

    public static RegisterResponse register() {
        return new RegisterResponse(REGISTER_ID, REGISTER_NAME, true,
                null, null, null, null, null, null);
    }

    public static ShiftResponse shift() {
        return new ShiftResponse(SHIFT_ID, REGISTER_ID, ShiftStatus.OPEN, "",
                Instant.EPOCH, new BigDecimal("50.00"), null, null, null, null);
    }

    /** Примерните редове на продажбата, включително един претеглен артикул и едно дълго име. */
    public static List<SaleLineResponse> lines() {
        // Each call builds new line objects in an immutable list.
        return List.of(
                line(1, "Хляб Добруджа 500 г", false, "1", "1.45"),
                line(2, "Прясно мляко 3% 1 л", false, "2", "2.39"),
                line(3, "Банани", true, "0.846", "2.99"),
                line(4, "Минерална вода 1,5 л", false, "6", "0.89"),
                line(5, "Кафе на зърна 1 кг, пакет с много дълго име за проба", false, "1", "24.90"));
    }

    /** Примерна чакаща продажба с намаление. */
    public static SaleResponse sale() {
        List<SaleLineResponse> lines = lines();
        // Sums the rounded line totals: 1.45 + 4.78 + 2.53 + 5.34 + 24.90 = 39.00.
        BigDecimal gross = lines.stream().map(SaleLineResponse::lineTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return new SaleResponse(SALE_ID, "", SaleStatus.PENDING, gross, Instant.EPOCH,
                Instant.EPOCH, null, null, null, null, null, null, null, null, null, null, null,
                SHIFT_ID, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, lines, null, DISCOUNT, DISCOUNT, DISCOUNT_REASON, "", null,
                List.of(), null, null, null, null);
    }

    /** Сумата на първите {@code documentedLines} реда от {@link #lines()}. */
    public static BigDecimal subtotalAt(int documentedLines) {
        // A count of 0 gives zero, and a count above five gives the full 39.00. A negative count
        // makes Stream.limit throw IllegalArgumentException. With SUBTOTAL_AFTER of 3 the sum is
        // 1.45 + 4.78 + 2.53 = 8.76.
        return lines().stream().limit(documentedLines).map(SaleLineResponse::lineTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static SaleLineResponse line(int n, String name, boolean weighed, String quantity, String price) {
        // Quantity and price are parsed from strings, so the decimals stay exact.
        BigDecimal qty = new BigDecimal(quantity);
        BigDecimal unit = new BigDecimal(price);
        // new UUID(0, n) gives each line a distinct, repeatable ID. The line total is quantity
        // times unit price rounded half-up to cents, e.g. 0.846 × 2.99 = 2.52954 → 2.53.
        return new SaleLineResponse(new UUID(0, n), null, name, weighed, qty, unit,
                qty.multiply(unit).setScale(2, RoundingMode.HALF_UP),
                false, BigDecimal.ZERO, DiscountSource.NONE, false, null, null);
    }
}
