package bg.market.desktop.ui;

import bg.market.desktop.dto.LossDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Цифрите в прозореца за загуби — чиста логика, изчислена тук, а не в прозореца.
 */
final class LossesMath {

    private LossesMath() {}

    /** Прагът в проценти от нетния оборот. */
    static final BigDecimal THRESHOLD_PERCENT = new BigDecimal("0.25");

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** Числата на прага. */
    record Threshold(BigDecimal netRevenue, boolean freeAccess,
                     BigDecimal threshold, BigDecimal basket,
                     BigDecimal recognised, BigDecimal overThreshold, BigDecimal usedPercent,
                     BigDecimal nonDeductible, boolean toDate) {}

    /**
     * Прагът има стойност само при {@code freeAccess}; иначе е нула. Признато е до прага,
     * останалото заедно с {@code noGround} не се приспада.
     */
    static Threshold threshold(BigDecimal netRevenue, boolean freeAccess,
                               BigDecimal basket, BigDecimal noGround, boolean toDate) {
        // A null or negative revenue counts as zero, so the threshold can never be negative.
        BigDecimal revenue  = nz(netRevenue).max(BigDecimal.ZERO);
        BigDecimal threshold = freeAccess
                ? revenue.multiply(THRESHOLD_PERCENT).divide(HUNDRED, 2, RoundingMode.HALF_UP)
                : BigDecimal.ZERO.setScale(2);
        BigDecimal inBasket = nz(basket).setScale(2, RoundingMode.HALF_UP);
        // With a basket of 300.00 and a threshold of 250.00, recognised is 250.00 and over is
        // 50.00. Recognised never exceeds the basket.
        BigDecimal recognised = inBasket.min(threshold);
        BigDecimal over = inBasket.subtract(recognised);
        // При нулев праг използваният процент няма смисъл и остава null.
        BigDecimal used = threshold.signum() == 0 ? null
                : inBasket.multiply(HUNDRED).divide(threshold, 1, RoundingMode.HALF_UP);
        return new Threshold(revenue, freeAccess, threshold, inBasket, recognised, over, used,
                over.add(nz(noGround)).setScale(2, RoundingMode.HALF_UP), toDate);
    }

    /** ДДС регистрацията на доставчика. */
    enum SupplierVat { REGISTERED, NOT_REGISTERED, UNKNOWN }

    /** Ред загуба с ДДС-то, определено по доставчика. */
    record Line(LossDtos.LossRow row, BigDecimal inputVat, BigDecimal vatToCharge,
                SupplierVat supplierVat) {

        /** Бележка за ДДС-то на реда; празна, когато няма какво да се обясни. */
        String vatNote() {
            return switch (supplierVat) {
                case REGISTERED -> "";
                case NOT_REGISTERED -> "доставчикът няма ДДС номер - без ползван данъчен кредит";
                case UNKNOWN -> row.vatCharged()
                        ? "доставчикът не е известен - ДДС по ставката на артикула, проверете"
                        : "";
            };
        }
    }

    /**
     * Определя ДДС-то на редовете по регистрацията на доставчика: при нерегистриран доставчик
     * входящото и дължимото ДДС са нула.
     *
     * @param suppliers за всеки доставчик — дали е регистриран; липсващ доставчик е неизвестен
     */
    static List<Line> lines(List<LossDtos.LossRow> rows, Map<UUID, Boolean> suppliers) {
        List<Line> lines = new ArrayList<>();
        for (var row : rows == null ? List.<LossDtos.LossRow>of() : rows) {
            // A null map, a row without a supplier, or a supplier absent from the map all give
            // UNKNOWN. UNKNOWN keeps the row's own VAT.
            Boolean registered = suppliers == null || row.supplierId() == null
                    ? null : suppliers.get(row.supplierId());
            SupplierVat status = registered == null ? SupplierVat.UNKNOWN
                    : registered ? SupplierVat.REGISTERED : SupplierVat.NOT_REGISTERED;
            // Zero is set at scale 2 so it matches the amounts of the other rows.
            BigDecimal input    = status == SupplierVat.NOT_REGISTERED ? BigDecimal.ZERO.setScale(2) : nz(row.inputVat());
            BigDecimal charge   = status == SupplierVat.NOT_REGISTERED ? BigDecimal.ZERO.setScale(2) : nz(row.vatToCharge());
            lines.add(new Line(row, input, charge, status));
        }
        return lines;
    }

    /** Основа и ДДС по ставка. */
    record VatRate(BigDecimal rate, BigDecimal base, BigDecimal vat) {}

    static List<VatRate> vatByRate(List<Line> lines) {
        // The TreeMap lists rates in ascending order. Rescaling to 2 makes 20 and 20.00 one key.
        Map<BigDecimal, BigDecimal[]> rates = new TreeMap<>();
        for (var line : lines) {
            // Rows that are not charged, or whose charge was zeroed for an unregistered supplier,
            // add nothing to the base.
            if (line.row().vatCharged() && line.vatToCharge().signum() != 0) {
                BigDecimal rate = nz(line.row().vatPercent()).setScale(2, RoundingMode.HALF_UP);
                BigDecimal[] sums = rates.computeIfAbsent(rate, k -> new BigDecimal[]{
                        BigDecimal.ZERO, BigDecimal.ZERO});
                sums[0] = sums[0].add(nz(line.row().value()));
                sums[1] = sums[1].add(line.vatToCharge());
            }
        }
        List<VatRate> result = new ArrayList<>();
        rates.forEach((rate, sums) -> result.add(new VatRate(rate, sums[0], sums[1])));
        return result;
    }

    /** Общо дължимо ДДС. */
    static BigDecimal vatToCharge(List<Line> lines) {
        return lines.stream().map(Line::vatToCharge).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Сборовете на една категория загуби. */
    record CategoryLine(String category, String label, int rows, BigDecimal value,
                        BigDecimal basket, BigDecimal recognised, BigDecimal nonDeductible,
                        BigDecimal outside, BigDecimal vatToCharge, String zkpo, String zdds) {}

    static List<CategoryLine> categories(List<Line> lines) {
        // Категориите в реда на първото им появяване.
        Map<String, List<Line>> byCategory = new LinkedHashMap<>();
        for (var line : lines) {
            byCategory.computeIfAbsent(line.row().category(), k -> new ArrayList<>()).add(line);
        }
        List<CategoryLine> result = new ArrayList<>();
        byCategory.forEach((category, of) -> {
            var rows = of.stream().map(Line::row).toList();
            // ЗКПО и ЗДДС третирането се събират поотделно; различни по партиди се показват като такива.
            Set<String> zkpo = new LinkedHashSet<>();
            rows.forEach(r -> zkpo.add(r.zkpoLabel()));
            long charged = rows.stream().filter(LossDtos.LossRow::vatCharged).count();
            // All rows charged, none charged, or a mix gives the three labels. An empty category
            // cannot occur because each group has at least one row.
            String zdds = charged == rows.size() ? "Начислява се (чл. 79)"
                    : charged == 0 ? "Не се начислява (чл. 80, ал. 2)"
                    : "Според партидата";
            result.add(new CategoryLine(
                    category, rows.get(0).categoryLabel(), rows.size(),
                    rows.stream().map(r -> nz(r.value())).reduce(BigDecimal.ZERO, BigDecimal::add),
                    valueOf(rows, "BASKET"), valueOf(rows, "RECOGNISED"),
                    valueOf(rows, "NON_DEDUCTIBLE"), valueOf(rows, "OUTSIDE"),
                    vatToCharge(of), zkpo.size() == 1 ? zkpo.iterator().next()
                            : "Според партидата: " + String.join(" / ", zkpo),
                    zdds));
        });
        return result;
    }

    /** Сборът на стойността на редовете с дадения ЗКПО статус. */
    static BigDecimal valueOf(List<LossDtos.LossRow> rows, String zkpo) {
        // The comparison is written as zkpo.equals(...) so a row with a null status is simply not
        // counted.
        return rows.stream().filter(r -> zkpo.equals(r.zkpo()))
                .map(r -> nz(r.value())).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
