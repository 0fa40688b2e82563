/*
 * Read model of an article returned to the desktop client. It covers identity and codes, tax group
 * and VAT, groups, promotion, purchase and sale prices with markup, weighted pricing, barcodes,
 * product details, bundle membership, batch and storage data, markup-group settings, allergens,
 * composition, awaiting status and record version. Three shorter constructors chain through a
 * single 47-parameter one to the canonical constructor, supplying defaults for the components they
 * omit. The name accessor is overridden to prefer the display name, fullName and product expose
 * the stored and product names, and marginAmount derives sale minus purchase price.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * The canonical constructor takes 48 components by position, and each shorter constructor reaches
 * it through the 47-parameter one, so a new component must be threaded through every this(...)
 * call. The primitive flags (priceManual, weighted, hasImage, active, composite, markupGroupExact,
 * awaitingCompletion) are never null; any BigDecimal, String, List or UUID component may be.
 */
public record ArticleResponse(
        UUID id,
        String sku,
        Integer pluCode,
        String name,
        String taxGroupName,
        /** Процент ДДС от данъчната група. */
        BigDecimal vatPercent,
        List<String> groupNames,
        boolean loyaltyDiscountEligible,
        /** Процент на активната промоция или {@code null} без промоция. */
        BigDecimal activePromotionPercent,
        BigDecimal purchasePrice,
        BigDecimal markupPercent,
        BigDecimal salePrice,
        boolean priceManual,
        boolean weighted,
        BigDecimal pricePerKg,
        List<String> barcodes,
        boolean hasImage,
        boolean active,
        String createdBy,
        String manufacturerName,
        String countryOfOrigin,
        String unitOfMeasure,
        String description,
        String displayName,
        String brand,
        String specification,
        BigDecimal percent,
        BigDecimal weight,
        Integer shelfLifeDays,
        BigDecimal decompositionCoefficient,
        String weightUnit,
        /** Име на комплекта, в който артикулът е компонент. */
        String bundleName,
        /** Колко бройки от артикула има в комплекта. */
        Integer bundleQuantityMultiplier,
        String batchNumber,
        java.time.LocalDate expiryDate,
        String storageTemperatureRegime,
        String scaleBarcodeFormat,
        boolean composite,
        UUID markupGroupId,
        String markupGroupName,
        BigDecimal pendingMarkupPercent,
        String markupGroupRule,
        boolean markupGroupExact,
        /** Алергени (свободен текст); {@code null}/празно = няма данни. */
        String allergens,
        /** Състав (свободен текст); {@code null}/празно = няма данни. */
        String composition,
        /** Артикулът очаква довършване. */
        boolean awaitingCompletion,
        /** Продуктово име; {@code null} → ползва се {@code name}. */
        String productName,
        /** Версия на записа; {@code null} при липса. */
        Instant version
) {
    /** Без version. */
    public ArticleResponse(UUID id, String sku, Integer pluCode, String name, String taxGroupName,
                           BigDecimal vatPercent, List<String> groupNames, boolean loyaltyDiscountEligible,
                           BigDecimal activePromotionPercent, BigDecimal purchasePrice, BigDecimal markupPercent,
                           BigDecimal salePrice, boolean priceManual, boolean weighted, BigDecimal pricePerKg,
                           List<String> barcodes, boolean hasImage, boolean active, String createdBy,
                           String manufacturerName, String countryOfOrigin, String unitOfMeasure,
                           String description, String displayName, String brand, String specification,
                           BigDecimal percent, BigDecimal weight, Integer shelfLifeDays,
                           BigDecimal decompositionCoefficient, String weightUnit, String bundleName,
                           Integer bundleQuantityMultiplier, String batchNumber,
                           java.time.LocalDate expiryDate, String storageTemperatureRegime,
                           String scaleBarcodeFormat, boolean composite, java.util.UUID markupGroupId,
                           String markupGroupName, java.math.BigDecimal pendingMarkupPercent, String markupGroupRule,
                           boolean markupGroupExact, String allergens, String composition, boolean awaitingCompletion,
                           String productName) {
        // Adds null as version, so the record carries no version. The other two shorter
        // constructors also end up here before the canonical one is reached.
        this(id, sku, pluCode, name, taxGroupName, vatPercent, groupNames, loyaltyDiscountEligible,
                activePromotionPercent, purchasePrice, markupPercent, salePrice, priceManual, weighted, pricePerKg,
                barcodes, hasImage, active, createdBy, manufacturerName, countryOfOrigin, unitOfMeasure, description,
                displayName, brand, specification, percent, weight, shelfLifeDays, decompositionCoefficient,
                weightUnit, bundleName, bundleQuantityMultiplier, batchNumber, expiryDate, storageTemperatureRegime,
                scaleBarcodeFormat, composite, markupGroupId, markupGroupName, pendingMarkupPercent, markupGroupRule,
                markupGroupExact, allergens, composition, awaitingCompletion, productName, null);
    }

    /** Без productName и version. */
    public ArticleResponse(UUID id, String sku, Integer pluCode, String name, String taxGroupName,
                           BigDecimal vatPercent, List<String> groupNames, boolean loyaltyDiscountEligible,
                           BigDecimal activePromotionPercent, BigDecimal purchasePrice, BigDecimal markupPercent,
                           BigDecimal salePrice, boolean priceManual, boolean weighted, BigDecimal pricePerKg,
                           List<String> barcodes, boolean hasImage, boolean active, String createdBy,
                           String manufacturerName, String countryOfOrigin, String unitOfMeasure,
                           String description, String displayName, String brand, String specification,
                           BigDecimal percent, BigDecimal weight, Integer shelfLifeDays,
                           BigDecimal decompositionCoefficient, String weightUnit, String bundleName,
                           Integer bundleQuantityMultiplier, String batchNumber,
                           java.time.LocalDate expiryDate, String storageTemperatureRegime,
                           String scaleBarcodeFormat, boolean composite, java.util.UUID markupGroupId,
                           String markupGroupName, java.math.BigDecimal pendingMarkupPercent, String markupGroupRule,
                           boolean markupGroupExact, String allergens, String composition, boolean awaitingCompletion) {
        // Passes null for productName to the 47-parameter constructor, which then adds a null
        // version; product() therefore falls back to the stored name.
        this(id, sku, pluCode, name, taxGroupName, vatPercent, groupNames, loyaltyDiscountEligible,
                activePromotionPercent, purchasePrice, markupPercent, salePrice, priceManual, weighted, pricePerKg,
                barcodes, hasImage, active, createdBy, manufacturerName, countryOfOrigin, unitOfMeasure, description,
                displayName, brand, specification, percent, weight, shelfLifeDays, decompositionCoefficient,
                weightUnit, bundleName, bundleQuantityMultiplier, batchNumber, expiryDate, storageTemperatureRegime,
                scaleBarcodeFormat, composite, markupGroupId, markupGroupName, pendingMarkupPercent, markupGroupRule,
                markupGroupExact, allergens, composition, awaitingCompletion, null);
    }

    /** Без awaitingCompletion (false), productName и version. */
    public ArticleResponse(UUID id, String sku, Integer pluCode, String name, String taxGroupName,
                           BigDecimal vatPercent, List<String> groupNames, boolean loyaltyDiscountEligible,
                           BigDecimal activePromotionPercent, BigDecimal purchasePrice, BigDecimal markupPercent,
                           BigDecimal salePrice, boolean priceManual, boolean weighted, BigDecimal pricePerKg,
                           List<String> barcodes, boolean hasImage, boolean active, String createdBy,
                           String manufacturerName, String countryOfOrigin, String unitOfMeasure,
                           String description, String displayName, String brand, String specification,
                           BigDecimal percent, BigDecimal weight, Integer shelfLifeDays,
                           BigDecimal decompositionCoefficient, String weightUnit, String bundleName,
                           Integer bundleQuantityMultiplier, String batchNumber,
                           java.time.LocalDate expiryDate, String storageTemperatureRegime,
                           String scaleBarcodeFormat, boolean composite, java.util.UUID markupGroupId,
                           String markupGroupName, java.math.BigDecimal pendingMarkupPercent, String markupGroupRule,
                           boolean markupGroupExact, String allergens, String composition) {
        // Supplies awaitingCompletion false and productName null, and relies on the 47-parameter
        // constructor for the null version. An article built this way always reports itself as not
        // awaiting completion.
        this(id, sku, pluCode, name, taxGroupName, vatPercent, groupNames, loyaltyDiscountEligible,
                activePromotionPercent, purchasePrice, markupPercent, salePrice, priceManual, weighted, pricePerKg,
                barcodes, hasImage, active, createdBy, manufacturerName, countryOfOrigin, unitOfMeasure, description,
                displayName, brand, specification, percent, weight, shelfLifeDays, decompositionCoefficient,
                weightUnit, bundleName, bundleQuantityMultiplier, batchNumber, expiryDate, storageTemperatureRegime,
                scaleBarcodeFormat, composite, markupGroupId, markupGroupName, pendingMarkupPercent, markupGroupRule,
                markupGroupExact, allergens, composition, false, null);
    }

    /** Видимото име: зададеното показвано име, иначе {@code name}. */
    public String name() {
        // Overrides the generated accessor, so every call to name() gets the display name when one
        // is set. A displayName that is null, empty or whitespace only is ignored, and the stored
        // name is returned as is, possibly null; otherwise the display name is trimmed first.
        // Example: displayName "  Milk 1L " gives "Milk 1L", while "   " gives the stored name.
        // fullName and product read the field directly and are not affected.
        return displayName != null && !displayName.isBlank() ? displayName.trim() : name;
    }

    /** Пълното (формално) име. */
    public String fullName() {
        // Reads the field, not the overridden name(), so it returns the stored name even when
        // displayName is set.
        return name;
    }

    /** Продуктовото име, иначе {@code name}. */
    public String product() {
        // When productName is null it falls back to the stored name field, not to the display
        // name. Unlike name(), it returns an empty or blank productName unchanged.
        return productName != null ? productName : name;
    }

    /** Абсолютен марж = продажна − доставна. {@code null} при липсваща цена. */
    public java.math.BigDecimal marginAmount() {
        // Needs both prices; markupPercent and priceManual are not consulted.
        if (salePrice != null && purchasePrice != null) {
            // Plain BigDecimal subtraction, so the scale is the larger of the two and the result
            // can be negative. Example: 2.50 − 1.8 = 0.70, and 1.00 − 1.20 = −0.20.
            return salePrice.subtract(purchasePrice);
        }
        // An unknown margin is null, never zero, so a zero result always means the two prices are
        // equal.
        return null;
    }
}
