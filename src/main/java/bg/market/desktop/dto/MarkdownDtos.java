/*
 * Immutable records carry markdown data: the expiring-lots report and its rows, markdown creation
 * requests, quotes, created markdowns, stickers, PLU clashes, live codes, sales capabilities,
 * markdown sales totals split by day, and the markdown rule set. ExpiringLot, Created and Sticker
 * each hold a Markdown, MarkdownSales holds a list of MarkdownSalesDay, and MarkdownRules nests
 * Category, which nests Step. Each of those three rule records keeps unknown JSON properties in an
 * 'other' map so they survive a read and write, and each passes that map through kept.
 * dateTypeLabel turns a date-type code into a display label.
 */
package bg.market.desktop.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MarkdownDtos {
    private MarkdownDtos() {
    }

    public record ExpiringLotsReport(
            LocalDate today, int days, UUID locationId, int salesLookbackDays,
            BigDecimal totalAtRisk, List<ExpiringLot> rows) {
    }

    public record ExpiringLot(
            UUID batchId, String batchNumber, UUID articleId, String articleName,
            String barcode, Integer plu, String unit, boolean weighted,
            String dateType, boolean dateTypeChosen, String category, UUID locationId,
            LocalDate deliveryDate, LocalDate expiryDate, long daysLeft, String level,
            BigDecimal remainingQuantity, BigDecimal purchasePrice, BigDecimal valueAtRisk,
            BigDecimal regularPrice, BigDecimal pricePerKg, BigDecimal salesPerDay,
            BigDecimal expectedSales, BigDecimal surplus, String verdict,
            Integer suggestedPercent, BigDecimal suggestedPrice, BigDecimal suggestedMargin,
            String status, String note, Markdown markdown, String dateTypeStored) {
    }

    public record Markdown(
            UUID id, UUID batchId, String batchNumber, UUID articleId, String articleName,
            UUID locationId, BigDecimal regularPrice, BigDecimal previousPrice,
            String previousPriceRule, BigDecimal newPrice, BigDecimal percent,
            BigDecimal unitPrice, String unit, LocalDate validFrom, LocalDate validUntil,
            LocalDate expiryDate, String expiryDateType, String stickerCode,
            UUID firstMarkdownId, String status, String createdBy, Instant createdAt,
            BigDecimal remainingQuantity) {
    }

    /**
     * Both percent and newPrice are nullable boxed values, so a request can carry either, both or
     * neither; the record itself does not check which one is set.
     */
    public record CreateMarkdownRequest(
            UUID batchId, Integer percent, BigDecimal newPrice, LocalDate validUntil) {
    }

    public record Quote(
            UUID batchId, String articleName, String batchNumber, String dateType,
            LocalDate expiryDate, BigDecimal regularPrice, BigDecimal previousPrice,
            String previousPriceRule, int windowDays, boolean perishable,
            Integer suggestedPercent, BigDecimal newPrice, Integer percent,
            BigDecimal realPercent, LocalDate validUntil, BigDecimal currentReduced, String refusal, List<String> warnings) {
    }

    public record Created(Markdown markdown, List<String> warnings) {
    }

    public record Sticker(String code, Markdown markdown, boolean usable, String refusal, boolean pastBestBefore, String confirmText) {
    }

    public record Clash(
            int plu, String format, int stickers, String warning) {
    }

    public record LiveCodes(List<String> codes) {
    }

    public record SalesCapabilities(boolean markdowns) {
    }

    public record MarkdownSales(
            UUID locationId, LocalDate from, LocalDate to,
            int lines, BigDecimal quantity, BigDecimal revenue,
            BigDecimal atPrevious, BigDecimal markdownLoss,
            BigDecimal cost, int linesWithoutCost, List<MarkdownSalesDay> days) {
    }

    public record MarkdownSalesDay(
            LocalDate day, int lines, BigDecimal quantity, BigDecimal revenue,
            BigDecimal atPrevious, BigDecimal markdownLoss,
            BigDecimal cost, int linesWithoutCost) {
    }

    /**
     * The numeric settings are boxed, so an absent property stays null instead of becoming zero;
     * the any-setter and any-getter gather properties with no matching component into other and
     * write them back out on serialisation.
     */
    public record MarkdownRules(
            List<Category> categories, Category useByDefault, Category bestBeforeDefault,
            Integer salesLookbackDays, Integer previousPriceWindowDays,
            Integer perishableWindowDays, LocalDate perishableRuleChange,
            Integer perishableWindowDaysAfterChange, Integer perishableMaxShelfLifeDays,
            Integer minDaysOnMarket, Double borderlineShare,
            Integer bestBeforeReviewMaxDays, Integer bestBeforeAfterDateValidityDays,
            @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {
        /**
         * The compact constructor runs kept before the field is assigned, so other is never null
         * and cannot be changed through the record.
         */
        public MarkdownRules {
            other = kept(other);
        }
    }

    /**
     * warnDays and redDays are primitive ints and so always hold a number, unlike the boxed
     * perishable, which can stay null.
     */
    public record Category(
            String key, String title, List<String> groups, int warnDays, int redDays,
            List<Step> steps, boolean manual, Boolean perishable,
            @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {
        public Category {
            other = kept(other);
        }
    }

    public record Step(
            int daysLeft, int percent, @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {
        /**
         * Passes null for other, which the canonical constructor turns into an empty map, so new
         * Step(3, 30) carries no extra properties.
         */
        public Step(int daysLeft, int percent) {
            this(daysLeft, percent, null);
        }

        public Step {
            other = kept(other);
        }
    }

    /**
     * Null or empty input becomes the immutable Map.of(); otherwise the entries are copied into a
     * LinkedHashMap, keeping their order, and wrapped read-only, so later changes to the caller's
     * map do not reach the record.
     */
    static Map<String, Object> kept(Map<String, Object> other) {
        return other == null || other.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(other));
    }

    /**
     * Null is mapped to "" before the switch because switching on a null string throws
     * NullPointerException; "" and every code other than BEST_BEFORE and NONE fall to the default
     * label.
     */
    public static String dateTypeLabel(String kind) {
        return switch (kind == null ? "" : kind) {
            case "BEST_BEFORE" -> "Най-добър до";
            case "NONE" -> "Без дата";
            default -> "Използвай до";
        };
    }
}
