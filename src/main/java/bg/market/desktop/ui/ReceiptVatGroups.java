package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.SaleLineResponse;
import bg.market.desktop.dto.TaxGroupResponse;
import bg.market.desktop.fiscal.VatGroup;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Picks the fiscal VAT group of a receipt line from the tax-group catalog,
 * which is read in the background and kept for a while.
 */
final class ReceiptVatGroups {

    /**
     * How long a read catalog is used before it is read again.
     */
    static final long REFRESH_AFTER_MILLIS = 600_000;

    private final Supplier<List<TaxGroupResponse>> source;
    private final AtomicBoolean loading = new AtomicBoolean();
    private volatile List<TaxGroupResponse> groups = List.of();
    private volatile long loadedAtMillis = Long.MIN_VALUE;

    ReceiptVatGroups(Supplier<List<TaxGroupResponse>> source) {
        this.source = source;
    }

    /**
     * Reads the catalog over the API, starting a first read at once when asked to.
     */
    static ReceiptVatGroups over(ApiClient api, boolean readNow) {
        ReceiptVatGroups groups =
            new ReceiptVatGroups(() ->
                api.get("/api/tax-groups",
                    api.objectMapper()
                       .getTypeFactory()
                       .constructCollectionType(List.class, TaxGroupResponse.class)));
        if (readNow) {
            groups.refreshIfOld();
        }
        return groups;
    }

    /**
     * The VAT group of a line, from its rate or the article's, with the fallback when neither is known.
     */
    char groupOf(SaleLineResponse line, ArticleResponse article, char fallback) {
        refreshIfOld();
        // The first calls may see the empty list until the background read finishes, and so fall
        // back to the group by rate.
        return groupOf(line == null ? null : line.vatPercent(), article, groups, fallback);
    }

    /**
     * The only group with a known label at the rate wins; among several, the one named as the
     * article's tax group. Otherwise the group follows from the rate alone, or the fallback.
     */
    static char groupOf(
        BigDecimal lineRate, ArticleResponse article, List<TaxGroupResponse> groups, char fallback
    ) {
        BigDecimal rate = lineRate != null ? lineRate : article == null ? null : article.vatPercent();
        if (rate == null) {
            return fallback;
        }
        List<TaxGroupResponse> ofRate = groups == null ? List.of() : groups.stream()
            .filter(g -> g.vatPercent() != null && g.vatPercent().compareTo(rate) == 0)
            .filter(g -> VatGroup.fromLabel(g.fiscalTaxGroupLabel()).isPresent())
            .toList();
        // When several groups share the rate, the article's tax-group name decides; with none
        // left, the rate alone decides.
        Optional<TaxGroupResponse> chosen = ofRate.size() == 1
            ? Optional.of(ofRate.get(0))
            : ofRate.stream()
                .filter(g -> article != null && g.name() != null && g.name().equals(article.taxGroupName()))
                .findFirst();
        if (chosen.isPresent()) {
            // The label passed the filter above, so the fallback here is never reached.
            return VatGroup.fromLabel(chosen.get().fiscalTaxGroupLabel()).orElse(fallback);
        }
        return VatGroup.ofRate(rate).orElse(fallback);
    }

    /**
     * Starts a background read when the catalog was never read or is older than
     * {@link #REFRESH_AFTER_MILLIS}, unless a read is already running; never blocks.
     */
    private void refreshIfOld() {
        long now = System.currentTimeMillis();
        // Long.MIN_VALUE marks a catalog never read; the check on it comes first, so now minus it
        // is never computed and cannot overflow.
        if (loadedAtMillis != Long.MIN_VALUE && now - loadedAtMillis < REFRESH_AFTER_MILLIS) {
            return;
        }
        // Only one read runs at a time; callers meanwhile keep using the groups already held.
        if (!loading.compareAndSet(false, true)) {
            return;
        }
        Thread reader = new Thread(() -> {
            try {
                List<TaxGroupResponse> read = source.get();
                // A null answer keeps the old groups and leaves the time as it was, so the next
                // call reads again.
                if (read != null) {
                    // A copy that cannot be changed is published, so readers on other threads
                    // never see it change.
                    groups = List.copyOf(read);
                    loadedAtMillis = System.currentTimeMillis();
                }
            } catch (RuntimeException e) {
                // The last groups stay; the next call reads again.
            } finally {
                loading.set(false);
            }
        }, "receipt-vat-groups");
        reader.setDaemon(true);
        reader.start();
    }
}
