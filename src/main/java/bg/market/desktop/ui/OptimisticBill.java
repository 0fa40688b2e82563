/*
 * Keeps the bill lines the till shows before the server has confirmed them, in scan order, and
 * works out prices, places and totals for those lines. A row is created either as a LOOKING_UP
 * placeholder that price() later fills in under the same id, or directly priced as SENDING.
 * waiting() moves every SENDING row to WAITING or back, and refuse() marks a row REFUSED: the row
 * stays in the list but takes no place and adds nothing to totals until clearRefused() drops it.
 * The static helpers merge server lines with pending rows into one ordered list, sum ranges of it,
 * and match a pending row against the sale the server returns.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.SaleLineResponse;
import bg.market.desktop.dto.SaleResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class OptimisticBill {

    /**
     * LOOKING_UP rows hold a code but no article yet, and both SENDING and WAITING rows are
     * priced.
     */
    enum State { LOOKING_UP, SENDING, WAITING, REFUSED }

    record PendingLine(UUID id, String code, UUID articleId, String name,
                       boolean weighted, BigDecimal quantity, BigDecimal unitPrice,
                       BigDecimal lineTotal, boolean hasImage, State state) {

        /**
         * A SENDING row still has a null total when the article has no sale price, so that row is
         * left out of total() as well.
         */
        boolean counted() {
            return (state == State.SENDING || state == State.WAITING) && lineTotal != null;
        }

        /**
         * Every state except REFUSED keeps the row's position in the displayed order, including
         * rows still being looked up.
         */
        boolean holdsPlace() {
            return state != State.REFUSED;
        }

        /**
         * The record cannot be changed, so a state change builds a copy that callers store back
         * into the list at the same index.
         */
        PendingLine in(State next) {
            return new PendingLine(id, code, articleId, name, weighted, quantity,
                    unitPrice, lineTotal, hasImage, next);
        }
    }

    record Priced(BigDecimal quantity, BigDecimal unitPrice, BigDecimal lineTotal, String name) {}

    enum Kind { MATCH, PRICE_DIFFERS, NOT_FOUND }

    record Confirmation(Kind kind, SaleLineResponse line) {}

    private final List<PendingLine> rows = new ArrayList<>();

    /**
     * The bundle multiplier scales the scanned quantity, and intValue() drops any fraction of it;
     * for example, quantity 2, multiplier 6 and price 1.25 give 12 and 15.00. Totals round half up
     * to two places, so 0.333 kg at 2.99 (0.99567) becomes 1.00.
     */
    static Priced priced(ArticleResponse article, BigDecimal quantity) {
        BigDecimal effective = article.bundleQuantityMultiplier() != null
                ? quantity.multiply(BigDecimal.valueOf(article.bundleQuantityMultiplier().intValue()))
                : quantity;
        BigDecimal unit = article.salePrice();
        BigDecimal total = unit == null ? null : unit.multiply(effective).setScale(2, RoundingMode.HALF_UP);
        return new Priced(effective, unit, total, effectiveName(article));
    }

    /**
     * A bundle name wins, then a non-blank display name, and otherwise the plain name.
     */
    static String effectiveName(ArticleResponse article) {
        if (article.bundleName() != null) return article.bundleName();
        return article.displayName() != null && !article.displayName().isBlank()
                ? article.displayName() : article.name();
    }

    /**
     * The placeholder goes at the end right away, so it keeps its place in scan order while the
     * article lookup runs.
     */
    PendingLine lookingUp(String code, BigDecimal quantity) {
        PendingLine row = new PendingLine(UUID.randomUUID(), code, null, null, false,
                quantity, null, null, false, State.LOOKING_UP);
        rows.add(row);
        return row;
    }

    PendingLine add(ArticleResponse article, BigDecimal quantity, String code) {
        PendingLine row = pricedRow(UUID.randomUUID(), code, article, quantity);
        rows.add(row);
        return row;
    }

    /**
     * The row keeps its id, its scanned code and its index. The method returns null if no row has
     * that id any more, for example after clear().
     */
    PendingLine price(UUID id, ArticleResponse article, BigDecimal quantity) {
        int at = indexOf(id);
        if (at < 0) return null;
        PendingLine priced = pricedRow(id, rows.get(at).code(), article, quantity);
        rows.set(at, priced);
        return priced;
    }

    private static PendingLine pricedRow(UUID id, String code, ArticleResponse article,
                                         BigDecimal quantity) {
        Priced priced = priced(article, quantity);
        return new PendingLine(id, code, article.id(), priced.name(), article.weighted(),
                priced.quantity(), priced.unitPrice(), priced.lineTotal(),
                article.hasImage(), State.SENDING);
    }

    PendingLine get(UUID id) {
        int at = indexOf(id);
        return at < 0 ? null : rows.get(at);
    }

    boolean contains(UUID id) {
        return indexOf(id) >= 0;
    }

    PendingLine remove(UUID id) {
        int at = indexOf(id);
        return at < 0 ? null : rows.remove(at);
    }

    /**
     * The row is returned as it was before the refusal, which lets callers still read its earlier
     * state and total.
     */
    PendingLine refuse(UUID id) {
        int at = indexOf(id);
        if (at < 0) return null;
        PendingLine was = rows.get(at);
        rows.set(at, was.in(State.REFUSED));
        return was;
    }

    boolean clearRefused() {
        return rows.removeIf(row -> row.state() == State.REFUSED);
    }

    void clear() {
        rows.clear();
    }

    /**
     * Only SENDING and WAITING rows switch, and LOOKING_UP and REFUSED rows are left alone. The
     * method reports whether any row changed.
     */
    boolean waiting(boolean waiting) {
        State from = waiting ? State.SENDING : State.WAITING;
        State to = waiting ? State.WAITING : State.SENDING;
        boolean changed = false;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).state() == from) {
                rows.set(i, rows.get(i).in(to));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The caller gets a copy, so it cannot change the internal list.
     */
    List<PendingLine> rows() {
        return List.copyOf(rows);
    }

    boolean isEmpty() {
        return rows.isEmpty();
    }

    boolean anyOutstanding() {
        return rows.stream().anyMatch(PendingLine::holdsPlace);
    }

    boolean anyCounted() {
        return rows.stream().anyMatch(PendingLine::counted);
    }

    BigDecimal total() {
        BigDecimal sum = BigDecimal.ZERO;
        for (PendingLine row : rows) {
            if (row.counted()) sum = sum.add(row.lineTotal());
        }
        return sum;
    }

    /**
     * Places count from after the server's lines. With serverLines 3 and rows A SENDING, B
     * REFUSED, C WAITING, A is at place 3, C is at 4, and B or an unknown id gives -1.
     */
    int placeOf(UUID id, int serverLines) {
        int place = serverLines;
        for (PendingLine row : rows) {
            if (row.id().equals(id)) return row.holdsPlace() ? place : -1;
            if (row.holdsPlace()) place++;
        }
        return -1;
    }

    /**
     * The order here matches the one placeOf() counts, so a place from placeOf() is an index into
     * this list.
     */
    static List<Object> placed(List<SaleLineResponse> active, List<PendingLine> pending) {
        List<Object> placed = new ArrayList<>(active);
        for (PendingLine row : pending) if (row.holdsPlace()) placed.add(row);
        return placed;
    }

    /**
     * A null server total, an unpriced pending row or any other object counts as zero.
     */
    static BigDecimal lineTotal(Object line) {
        if (line instanceof SaleLineResponse server) {
            return server.lineTotal() == null ? BigDecimal.ZERO : server.lineTotal();
        }
        if (line instanceof PendingLine row && row.counted()) return row.lineTotal();
        return BigDecimal.ZERO;
    }

    /**
     * The bounds are clipped to the list, so a range that runs past either end sums only the part
     * that exists.
     */
    static BigDecimal sum(List<?> lines, int fromInclusive, int toExclusive) {
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = Math.max(0, fromInclusive); i < Math.min(lines.size(), toExclusive); i++) {
            sum = sum.add(lineTotal(lines.get(i)));
        }
        return sum;
    }

    /**
     * This shifts an insertion index left when a line before it was removed. With index 5 and
     * removed place 2 the result is 4, while a removed place of 5 or -1 leaves 5.
     */
    static int afterRemoval(int afterLineIndex, int removedPlace) {
        return removedPlace >= 0 && afterLineIndex > removedPlace ? afterLineIndex - 1 : afterLineIndex;
    }

    /**
     * A line carrying this row's client id is the first choice. Failing that, the method takes a
     * non-removed line that is new since before and has the same article (any article if the row
     * has none); the loop does not stop early, so the last such line wins.
     */
    static Confirmation confirm(PendingLine row, SaleResponse before, SaleResponse after) {
        List<SaleLineResponse> lines = after == null || after.lines() == null ? List.of() : after.lines();
        SaleLineResponse found = null;
        for (SaleLineResponse line : lines) {
            if (row.id().equals(line.clientLineId())) {
                found = line;
                break;
            }
        }
        if (found == null) {
            Set<UUID> known = new HashSet<>();
            if (before != null && before.lines() != null) before.lines().forEach(line -> known.add(line.id()));
            for (SaleLineResponse line : lines) {
                if (!line.removed() && !known.contains(line.id())
                        && (row.articleId() == null || row.articleId().equals(line.articleId()))) {
                    found = line;
                }
            }
        }
        if (found == null) return new Confirmation(Kind.NOT_FOUND, null);
        // compareTo ignores scale, so 1.5 equals 1.50. A missing total on either side counts as a
        // difference, but a missing unit price skips the unit check.
        boolean same = row.lineTotal() != null && found.lineTotal() != null
                && row.lineTotal().compareTo(found.lineTotal()) == 0
                && (row.unitPrice() == null || found.unitPrice() == null
                || row.unitPrice().compareTo(found.unitPrice()) == 0);
        return new Confirmation(same ? Kind.MATCH : Kind.PRICE_DIFFERS, found);
    }

    private int indexOf(UUID id) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).id().equals(id)) return i;
        }
        return -1;
    }
}
