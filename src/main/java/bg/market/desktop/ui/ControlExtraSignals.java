package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;

import com.fasterxml.jackson.databind.type.TypeFactory;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Допълнителните сигнали на Контрол: тези, които сървърът събира от касите и склада по праговете
 * (пари в касата, неправдоподобни преброявания, големи отписвания, сторно на стар бон, архив,
 * синхронизация, диск), и цена, сменена и върната обратно за периода.
 */
final class ControlExtraSignals {

    /** Праговете на сигналите, еднакви за всички каси. */
    record Limits(BigDecimal cashHigh, BigDecimal implausibleMin, BigDecimal stockThreshold,
                  int oldReturnHours, int backupMaxHours, int syncMaxMinutes, int diskLowMb) {}

    /** Промяна на цена от дневника. */
    record PriceChange(String article, BigDecimal oldPrice, BigDecimal newPrice, String operator, Instant at) {}

    /** Сигнал: ниво bad / warn / info, вид, текст, обект и време. */
    record Signal(String level, String kind, String text, UUID place, Instant at) {}

    /** Сигнал, както идва от сървъра, с касата, за която е. */
    record TillSignal(String level, String kind, String text, UUID locationId, UUID registerId, Instant at) {}

    /**
     * In force until the thresholds are first loaded successfully.
     */
    static final Limits DEFAULTS = new Limits(new BigDecimal("1000"), new BigDecimal("50"),
            new BigDecimal("100"), 24, 48, 30, 1024);

    private final ApiClient api;
    /**
     * Volatile because load writes these on a background thread while other threads read them.
     */
    private volatile Limits limits = DEFAULTS;
    private volatile UUID tillPlace;

    ControlExtraSignals(ApiClient api) {
        this.api = api;
    }

    /** Праговете от последното зареждане. */
    Limits limits() {
        return limits;
    }

    /** Обектът, по който сървърът е филтрирал сигналите от касите при последното зареждане. */
    UUID tillSignalsOf() {
        return tillPlace;
    }

    /** Зарежда сигналите; вика се във фонова нишка, неуспехите се добавят към {@code failures}. */
    List<Signal> load(LocalDate from, LocalDate to, List<PriceChange> prices, Map<UUID, String> registers,
                      List<String> failures, UUID asked) {
        try {
            // On failure, the thresholds from the previous load, or the defaults, stay in force.
            limits = api.get("/api/audit-events/settings", Limits.class);
        } catch (RuntimeException e) {
            failures.add("праговете (" + e.getMessage() + ")");
        }
        List<Signal> signals = new ArrayList<>();
        List<UUID> places = new ArrayList<>();
        try {
            // When no place is asked, the request carries no place filter.
            List<TillSignal> fromTills = api.get("/api/audit-events/signals?from=" + from + "&to=" + to
                    + (asked == null ? "" : "&locationId=" + asked),
                    TypeFactory.defaultInstance().constructCollectionType(List.class, TillSignal.class));
            for (TillSignal s : fromTills) {
                places.add(s.locationId());
                // The register's name is put before the text only when its id is in registers.
                // Otherwise the text stays as the server sent it.
                String register = s.registerId() == null ? null : registers.get(s.registerId());
                signals.add(new Signal(s.level(), s.kind(),
                        register == null ? s.text() : "Каса „" + register + "“: " + s.text(), s.locationId(), s.at()));
            }
            tillPlace = ControlPlace.applied(asked, places);
        } catch (RuntimeException e) {
            // A failed load clears the place, so it never describes signals that were not loaded.
            tillPlace = null;
            failures.add("сигналите от касите и склада (" + e.getMessage() + ")");
        }
        // Price signals are added even when both server calls failed.
        signals.addAll(pricesBack(prices));
        return signals;
    }

    /** Цена, сменена и после върната на старата стойност за периода - по артикул, по време. */
    static List<Signal> pricesBack(List<PriceChange> prices) {
        List<PriceChange> sorted = new ArrayList<>(prices);
        // Sorted by time, with changes that have no time last, so a reversal is looked for only
        // after its change.
        sorted.sort(Comparator.comparing(PriceChange::at, Comparator.nullsLast(Comparator.naturalOrder())));
        List<Signal> signals = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            PriceChange first = sorted.get(i);
            // A change without an article or without either price cannot open a pair.
            if (first.article() == null || first.oldPrice() == null || first.newPrice() == null) continue;
            for (int j = i + 1; j < sorted.size(); j++) {
                PriceChange back = sorted.get(j);
                // Only the next change of the same article is compared (see the break below).
                // 10→12 then 12→10 warns; 10→12, 12→11, 11→10 does not.
                if (!first.article().equals(back.article())) continue;
                // compareTo is used so that 10.0 and 10.00 count as the same price.
                if (back.newPrice() != null && back.newPrice().compareTo(first.oldPrice()) == 0
                        && back.oldPrice() != null && back.oldPrice().compareTo(first.newPrice()) == 0) {
                    // The signal has no place and takes the time of the reversal.
                    signals.add(new Signal("warn", "PRICE_BACK", "Цената на „" + first.article() + "“ е сменена от "
                            + WarehouseForms.money(first.oldPrice()) + " на " + WarehouseForms.money(first.newPrice())
                            + " € (" + WarehouseForms.nullToDash(first.operator()) + ") и върната ("
                            + WarehouseForms.nullToDash(back.operator()) + ") - провери продажбите между двете.",
                            null, back.at()));
                }
                break;
            }
        }
        return signals;
    }
}
