/*
 * Records for article naming: supplier document names linked to articles, similar articles,
 * abbreviation rules and shortened names, brands, group suggestions and placement, classified
 * names, and barcode lookups, searches and candidate lists. ClassifiedName gathers
 * GroupSuggestion, SimilarArticle and GroupPlace results in one value, BarcodeSearch holds a list
 * of BarcodeLookup hits, and BarcodeCandidates holds a list of BarcodeCandidate entries. The types
 * hold data only; none has logic of its own.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public final class NameDtos {
    private NameDtos() {
    }

    public record SupplierName(
            UUID id, UUID articleId, String articleName, UUID supplierId,
            String supplierName, String documentName, int timesSeen,
            Instant firstSeenAt, Instant lastSeenAt, String learnedBy) {
    }

    /**
     * sharedWords is stored separately from the words list, so the record does not tie the count
     * to the list size.
     */
    public record SimilarArticle(
            UUID id, String name, Integer pluCode, BigDecimal purchasePrice,
            BigDecimal salePrice, int sharedWords,
            List<String> words, List<String> differences) {
    }

    public record Abbreviation(
            UUID id, String phrase, String abbreviation, boolean active,
            String note, String createdBy, Instant updatedAt) {
    }

    /**
     * active is a Boolean here, unlike the primitive in Abbreviation, so a request can leave it
     * null.
     */
    public record AbbreviationRequest(
            String phrase, String abbreviation, Boolean active, String note) {
    }

    public record ShortenedName(
            String original, String shortened, List<String> applied) {
    }

    public record Brand(String brand, long uses) {
    }

    public record GroupSuggestion(
            UUID id, String name, String keyword, boolean exists) {
    }

    public record StackArticle(
            UUID id, String name, Integer pluCode, String brand,
            String specification, BigDecimal purchasePrice,
            BigDecimal salePrice, BigDecimal markupPercent, String difference) {
    }

    public record GroupPlace(
            UUID groupId, String groupName, UUID subgroupId,
            String subgroupName, String keyword) {
    }

    public record ClassifiedName(
            String brand, String name, String size, String specification,
            List<GroupSuggestion> groups, List<SimilarArticle> similar,
            String storedName, List<String> applied, GroupPlace place) {
    }

    public record RememberNameRequest(
            String documentName, UUID supplierId, String supplierName) {
    }

    public record BarcodeLookup(
            String code, boolean found, String name, String brand, String quantity,
            BigDecimal packAmount, String packUnit, String imageUrl,
            String source, String attribution, boolean fromKept, String note) {
    }

    public record BarcodeSearch(
            String query, String searched, List<BarcodeLookup> hits,
            String source, String attribution, String note) {
    }

    public record BarcodeCandidate(
            String code, String name, String brand, String quantity,
            String shop, String url, String certainty) {
    }

    /**
     * scansThisMonth is a long and monthlyScanLimit an int; the record holds both as given and
     * does not compare them.
     */
    public record BarcodeCandidates(
            UUID searchId, String query, String brand,
            List<BarcodeCandidate> candidates, String note,
            String model, long scansThisMonth, int monthlyScanLimit) {
    }
}
