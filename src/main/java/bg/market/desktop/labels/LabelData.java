package bg.market.desktop.labels;

import bg.market.desktop.KeptValues;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.haccp.HaccpCodes;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The values the catalogue fields stand for — one article's worth per label. */
public record LabelData(
        String name,
        String product,
        BigDecimal price,
        BigDecimal pricePerKg,
        String barcode,
        Integer plu,
        String sku,
        String brand,
        String manufacturer,
        String country,
        BigDecimal weight,
        String weightUnit,
        String unit,
        BigDecimal percent,
        String composition,
        String allergens,
        LocalDate expiry,
        String batch,
        String group,
        /** The price the article had before the markdown. */
        BigDecimal previousPrice,
        /** The <b>markdown</b> in %. */
        BigDecimal markdownPercent,
        /** Where the markdown ends. */
        LocalDate validUntil,
        /** The promo's sticker code. */
        String stickerCode) {

    /** The label for a bare shelf ticket — no markdown on it. */
    public LabelData(String name, String product, BigDecimal price, BigDecimal pricePerKg, String barcode,
                     Integer plu, String sku, String brand, String manufacturer, String country,
                     BigDecimal weight, String weightUnit, String unit, BigDecimal percent, String composition,
                     String allergens, LocalDate expiry, String batch, String group) {
        // No markdown means all four promo values are null.
        this(name, product, price, pricePerKg, barcode, plu, sku, brand, manufacturer, country,
                weight, weightUnit, unit, percent, composition, allergens, expiry, batch, group,
                null, null, null, null);
    }

    /**
     * One article's values. The price is the <b>sale price</b>; the first barcode and the first
     * group stand for the article.
     */
    public static LabelData of(ArticleResponse a) {
        // An absent or empty barcode list or group list becomes null, never an exception. Any
        // barcodes or groups after the first are not printed.
        return new LabelData(a.name(), a.product(), a.salePrice(), a.pricePerKg(),
                a.barcodes() == null || a.barcodes().isEmpty() ? null : a.barcodes().get(0), a.pluCode(),
                a.sku(), a.brand(), a.manufacturerName(), a.countryOfOrigin(), a.weight(), a.weightUnit(),
                a.unitOfMeasure(), a.percent(), a.composition(), allergenNames(a.allergens()), a.expiryDate(),
                a.batchNumber(), a.groupNames() == null || a.groupNames().isEmpty() ? null : a.groupNames().get(0));
    }

    /** The allergen CODES turned to their short NAMES in the kit's fixed order, comma-separated. */
    static String allergenNames(String codes) {
        // No allergen codes yield an empty string, not null.
        List<String> names = new ArrayList<>();
        for (String code : HaccpCodes.allergensInOrder(KeptValues.split(codes))) {
            // A code without a short name is printed as the code itself, so it never disappears
            // from the label.
            names.add(HaccpCodes.ALLERGENS_SHORT.getOrDefault(code, code));
        }
        return String.join(", ", names);
    }

    /** Sample dummy data — the preview's stand-in for the values the fields pick onto the label. */
    public static LabelData sample() {
        // Dates are relative to today, so the preview always shows an expiry and a markdown end
        // still in the future.
        return new LabelData("Кисело мляко Верея 3,6 % 400 г",
                "Кисело мляко Верея 3,6 % 400 г", new BigDecimal("1.29"), new BigDecimal("3.23"),
                "3800123456787", 125, "ART-0125", "Верея", "Обединена млечна компания", "България",
                new BigDecimal("400"), "г", "бр.", new BigDecimal("3.6"),
                "пастьоризирано краве мляко, закваска", "мляко", LocalDate.now().plusDays(14), "L2410",
                "Млечни", new BigDecimal("1.85"), new BigDecimal("30"), LocalDate.now().plusDays(2),
                "2800000000011");
    }
}
