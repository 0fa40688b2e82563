/*
 * Request record for editing an existing article's descriptive, grouping, tax, weighing, batch and
 * storage fields. Unlike the create request it carries no prices, barcodes or author, but it does
 * hold the record version the edit was based on. withVersion returns a copy stamped with a
 * different version.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public record ArticleUpdateRequest(
        String name,
        UUID taxGroupId,
        String taxGroupName,
        List<UUID> groupIds,
        List<String> groupNames,
        Integer pluCode,
        boolean weighted,
        BigDecimal pricePerKg,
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
        String batchNumber,
        java.time.LocalDate expiryDate,
        String storageTemperatureRegime,
        String scaleBarcodeFormat,
        String allergens,
        String composition,
        /** Състоянието „в очакване“; {@code null} = без промяна. */
        Boolean keepAwaiting,
        /** Версията на записа, върху която е направена редакцията. */
        Instant version
) {

    /** Копие със зададената версия. */
    public ArticleUpdateRequest withVersion(Instant version) {
        // Copies every other component unchanged, including a null keepAwaiting, which still means
        // no change. The receiver keeps its old version, and a null argument yields a request with
        // no version.
        return new ArticleUpdateRequest(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode, weighted,
                pricePerKg, manufacturerName, countryOfOrigin, unitOfMeasure, description, displayName, brand,
                specification, percent, weight, shelfLifeDays, decompositionCoefficient, weightUnit, batchNumber,
                expiryDate, storageTemperatureRegime, scaleBarcodeFormat, allergens, composition, keepAwaiting,
                version);
    }
}
