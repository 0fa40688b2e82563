/*
 * Immutable request record holding everything needed to create an article: tax group and article
 * groups given both by id and by name, PLU code, purchase price and markup, weighted pricing per
 * kilogram, producer and origin, barcodes, packaging and weight data, batch and expiry, storage
 * and scale barcode settings, allergens, composition, an optional manual sale price and
 * awaiting-completion markers. Four shorter constructors let callers leave out trailing
 * components, or percent alone, and fill the gaps with null; each chain ends in the canonical
 * constructor. waitingFrom derives a copy of an existing request flagged as awaiting completion.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Components are matched by position in every this(...) and new call in this file, so inserting,
 * removing or reordering one means updating all five of them. Many neighbours share a type
 * (String, BigDecimal), so a shifted argument would still compile. weighted is a primitive and is
 * always true or false, while awaitingCompletion is a Boolean whose null means the flag was not
 * given, which is not the same as false.
 */
public record ArticleCreateRequest(
        String name,
        UUID taxGroupId,
        String taxGroupName,
        List<UUID> groupIds,
        List<String> groupNames,
        Integer pluCode,
        BigDecimal purchasePrice,
        BigDecimal markupPercent,
        boolean weighted,
        BigDecimal pricePerKg,
        String manufacturerName,
        String countryOfOrigin,
        List<String> barcodes,
        String createdBy,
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
        String batchNumber,
        java.time.LocalDate expiryDate,
        String storageTemperatureRegime,
        String scaleBarcodeFormat,
        String allergens,
        String composition,
        /** Артикулът очаква довършване. */
        Boolean awaitingCompletion,
        /** Ръчна продажна цена; null = без ръчна цена. */
        BigDecimal salePrice,
        /** Произход на записа, очакващ довършване. */
        String awaitingFrom
) {
    /**
     * Конструктор без {@code awaitingFrom} (null).
     */
    public ArticleCreateRequest(String name, UUID taxGroupId, String taxGroupName,
                                List<UUID> groupIds, List<String> groupNames, Integer pluCode,
                                BigDecimal purchasePrice, BigDecimal markupPercent, boolean weighted,
                                BigDecimal pricePerKg, String manufacturerName, String countryOfOrigin,
                                List<String> barcodes, String createdBy, String unitOfMeasure, String description,
                                String displayName, String brand, String specification, BigDecimal percent,
                                BigDecimal weight, Integer shelfLifeDays, BigDecimal decompositionCoefficient,
                                String weightUnit, String batchNumber, java.time.LocalDate expiryDate,
                                String storageTemperatureRegime, String scaleBarcodeFormat, String allergens,
                                String composition, Boolean awaitingCompletion, BigDecimal salePrice) {
        // Forwards all 32 arguments unchanged and adds null for awaitingFrom, so an article can be
        // flagged as awaiting completion with no recorded origin.
        this(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode, purchasePrice, markupPercent, weighted,
                pricePerKg, manufacturerName, countryOfOrigin, barcodes, createdBy, unitOfMeasure, description,
                displayName, brand, specification, percent, weight, shelfLifeDays, decompositionCoefficient, weightUnit,
                batchNumber, expiryDate, storageTemperatureRegime, scaleBarcodeFormat, allergens, composition,
                awaitingCompletion, salePrice, null);
    }

    /**
     * Без allergens/composition/awaitingCompletion/salePrice/awaitingFrom (null стойности).
     */
    public ArticleCreateRequest(String name, UUID taxGroupId, String taxGroupName,
                                List<UUID> groupIds, List<String> groupNames, Integer pluCode,
                                BigDecimal purchasePrice, BigDecimal markupPercent, boolean weighted,
                                BigDecimal pricePerKg, String manufacturerName, String countryOfOrigin,
                                List<String> barcodes, String createdBy, String unitOfMeasure, String description,
                                String displayName, String brand, String specification, BigDecimal percent,
                                BigDecimal weight, Integer shelfLifeDays, BigDecimal decompositionCoefficient,
                                String weightUnit, String batchNumber, java.time.LocalDate expiryDate,
                                String storageTemperatureRegime, String scaleBarcodeFormat) {
        // Takes the first 28 components and passes null for the last five, so awaitingCompletion
        // is null rather than false and no manual sale price is set. The percent-less overload
        // below delegates to this one.
        this(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode, purchasePrice, markupPercent, weighted,
                pricePerKg, manufacturerName, countryOfOrigin, barcodes, createdBy, unitOfMeasure, description,
                displayName, brand, specification, percent, weight, shelfLifeDays, decompositionCoefficient, weightUnit,
                batchNumber, expiryDate, storageTemperatureRegime, scaleBarcodeFormat,
                null, null, null, null, null);
    }

    /**
     * Без awaitingCompletion/salePrice/awaitingFrom (null стойности).
     */
    public ArticleCreateRequest(String name, UUID taxGroupId, String taxGroupName,
                                List<UUID> groupIds, List<String> groupNames, Integer pluCode,
                                BigDecimal purchasePrice, BigDecimal markupPercent, boolean weighted,
                                BigDecimal pricePerKg, String manufacturerName, String countryOfOrigin,
                                List<String> barcodes, String createdBy, String unitOfMeasure, String description,
                                String displayName, String brand, String specification, BigDecimal percent,
                                BigDecimal weight, Integer shelfLifeDays, BigDecimal decompositionCoefficient,
                                String weightUnit, String batchNumber, java.time.LocalDate expiryDate,
                                String storageTemperatureRegime, String scaleBarcodeFormat, String allergens,
                                String composition) {
        // Like the 28-argument form but keeps allergens and composition; the two awaiting
        // components and salePrice become null. It differs from its neighbours only by arity (30
        // parameters), which is how Java picks it.
        this(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode, purchasePrice, markupPercent, weighted,
                pricePerKg, manufacturerName, countryOfOrigin, barcodes, createdBy, unitOfMeasure, description,
                displayName, brand, specification, percent, weight, shelfLifeDays, decompositionCoefficient, weightUnit,
                batchNumber, expiryDate, storageTemperatureRegime, scaleBarcodeFormat,
                allergens, composition, null, null, null);
    }

    /**
     * Без percent (null).
     */
    public ArticleCreateRequest(String name, UUID taxGroupId, String taxGroupName,
                                List<UUID> groupIds, List<String> groupNames, Integer pluCode,
                                BigDecimal purchasePrice, BigDecimal markupPercent, boolean weighted,
                                BigDecimal pricePerKg, String manufacturerName, String countryOfOrigin,
                                List<String> barcodes, String createdBy, String unitOfMeasure, String description,
                                String displayName, String brand, String specification, BigDecimal weight,
                                Integer shelfLifeDays, BigDecimal decompositionCoefficient, String weightUnit,
                                String batchNumber, java.time.LocalDate expiryDate,
                                String storageTemperatureRegime, String scaleBarcodeFormat) {
        // Has 27 parameters, with weight directly after specification. It calls the 28-argument
        // overload rather than the canonical constructor, inserting null in the percent slot; that
        // overload then nulls allergens, composition, awaitingCompletion, salePrice and
        // awaitingFrom. A percent passed here by mistake would be taken as weight, since both are
        // BigDecimal.
        this(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode, purchasePrice, markupPercent, weighted,
                pricePerKg, manufacturerName, countryOfOrigin, barcodes, createdBy, unitOfMeasure, description,
                displayName, brand, specification, null, weight, shelfLifeDays, decompositionCoefficient, weightUnit,
                batchNumber, expiryDate, storageTemperatureRegime, scaleBarcodeFormat);
    }

    /**
     * Копие, маркирано като очакващо довършване, с посочения произход {@code from}.
     */
    public ArticleCreateRequest waitingFrom(String from) {
        // Builds a new record that replaces only awaitingCompletion, with true, and awaitingFrom,
        // with from; the receiver is left unchanged and its list components are shared by
        // reference. A null from still gives awaitingCompletion true with no origin. Example: a
        // request with salePrice 3.49, called with "X", keeps 3.49 and gains "X" as its origin.
        return new ArticleCreateRequest(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode, purchasePrice,
                markupPercent, weighted, pricePerKg, manufacturerName, countryOfOrigin, barcodes, createdBy,
                unitOfMeasure, description, displayName, brand, specification, percent, weight, shelfLifeDays,
                decompositionCoefficient, weightUnit, batchNumber, expiryDate, storageTemperatureRegime,
                scaleBarcodeFormat, allergens, composition, true, salePrice, from);
    }
}
