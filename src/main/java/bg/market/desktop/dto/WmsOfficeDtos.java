/*
 * Defines what the office client sends and reads for store orders: store and article settings,
 * orders with their lines, allocation and collection views, and a versioned index of article
 * names. Request records use boxed types so fields can be left null, while response records use
 * primitives for counts and flags. Store and ArticleName each pick a display label with fallbacks.
 */
package bg.market.desktop.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.UUID;

/**
 * DTO-та на офис клиента за складовите поръчки на магазините.
 * Непознатите полета в отговорите се пропускат (JsonIgnoreProperties).
 */
public final class WmsOfficeDtos {

    /**
     * Private so the class is only a namespace for the nested records.
     */
    private WmsOfficeDtos() {}

    // ===== МАГАЗИНИ =====

    public record StoreRequest(UUID partnerId, String code, Integer priority,
                               String cutoffTime, Short cutoffDaysBefore, Short deliveryDays,
                               Boolean confirmByStore, BigDecimal minimumAmount, Boolean active,
                               String name) {}

    /**
     * Unlike StoreRequest, this response uses primitive int, short and boolean fields and a
     * LocalTime cutoff where the request sends a String.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Store(UUID id, UUID partnerId, String code, int priority,
                        LocalTime cutoffTime, short cutoffDaysBefore, short deliveryDays,
                        boolean confirmByStore, BigDecimal minimumAmount, boolean active,
                        Instant createdAt, Instant updatedAt, String name) {
        /** Име, иначе код, иначе идентификатор. */
        public String label() {
            // Blank counts as missing; for example, name "  " with code "S01" gives "S01", and
            // with both blank a null id gives "null" through String.valueOf.
            return name != null && !name.isBlank() ? name
                    : code != null && !code.isBlank() ? code : String.valueOf(id);
        }
    }

    // ===== АРТИКУЛИ =====

    public record ArticleSettingsRequest(BigDecimal orderMultiple) {}

    /**
     * Response for the orderMultiple sent in ArticleSettingsRequest, with its own id besides the
     * article id.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ArticleSettings(UUID id, UUID articleId, BigDecimal orderMultiple) {}

    // ===== ПОРЪЧКИ И ПРЕДЛОЖЕНИЯ =====

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record OrderLine(UUID id, UUID articleId, BigDecimal requestedQuantity,
                            BigDecimal allocatedQuantity, BigDecimal multipleOf, String note) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Order(UUID id, UUID storeId, LocalDate deliveryDate, String status,
                        boolean locked, Instant cutoffAt, String note,
                        Instant createdAt, String createdBy, Instant submittedAt, Instant updatedAt,
                        List<OrderLine> lines) {}

    /** Ред от предложението с поисканото и алокираното количество. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record AllocationLine(UUID lineId, UUID orderId, UUID storeId, UUID articleId,
                                 BigDecimal requested, BigDecimal allocated) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Allocation(LocalDate date, int orders, int waitingForCutoff,
                             List<AllocationLine> lines) {}

    /** Артикул без доставчик: поискано, налично и нужно количество. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Unsupplied(UUID articleId, BigDecimal requested, BigDecimal available,
                             BigDecimal needed) {}

    /**
     * Reuses WarehouseDtos.PurchaseOrder for the orders list, so a change to that record changes
     * this response too.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Collection(LocalDate date, List<WarehouseDtos.PurchaseOrder> orders,
                             List<Unsupplied> withoutSupplier) {}

    // ===== КАТАЛОГ =====

    /** Индекс на имената на артикулите с версия. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ArticleIndex(String version, int count, boolean unchanged,
                               List<ArticleName> items) {}

    /** Показваното име, иначе основното име. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ArticleName(UUID id, String name, String displayName, Integer pluCode,
                              String unitOfMeasure) {
        public String label() {
            // Only displayName is checked for blankness; the fallback name is returned as is, even
            // when it is null or blank.
            return displayName != null && !displayName.isBlank() ? displayName : name;
        }
    }
}
