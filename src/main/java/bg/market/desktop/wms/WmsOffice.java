/*
 * Turns server calls for the WMS screens into typed Java calls on one ApiClient. Each method
 * builds a path, sends it with get, post or put, and reads the reply into a DTO or a list of DTOs.
 * List replies go through listOf, because a bare Class cannot carry an element type. The object
 * keeps only the client, so its methods can be called in any order. pdfPath and csvPath only build
 * paths, and bytes fetches what they point to.
 */
package bg.market.desktop.wms;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.WarehouseDtos;
import bg.market.desktop.dto.WmsOfficeDtos;

import com.fasterxml.jackson.databind.JavaType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Извикванията към сървъра, които ползват екраните на WMS.
 */
public final class WmsOffice {

    static final String WMS = "/api/inventory/wms";
    private final ApiClient api;

    public WmsOffice(ApiClient api) {
        this.api = api;
    }

    /**
     * Jackson needs a full JavaType such as List of Order to read a JSON array into that class;
     * with List.class alone each element would come back as a plain map.
     */
    private <T> JavaType listOf(Class<T> element) {
        return api.objectMapper().getTypeFactory()
                .constructCollectionType(List.class, element);
    }

    // --- Складове ---

    public List<WmsOfficeDtos.Store> stores() {
        return api.get(WMS + "/stores", listOf(WmsOfficeDtos.Store.class));
    }

    public WmsOfficeDtos.Store createStore(WmsOfficeDtos.StoreRequest store) {
        return api.post(WMS + "/stores", store, WmsOfficeDtos.Store.class);
    }

    public WmsOfficeDtos.Store updateStore(UUID id, WmsOfficeDtos.StoreRequest store) {
        // The id is joined into the path in the canonical UUID text form.
        return api.put(WMS + "/stores/" + id, store, WmsOfficeDtos.Store.class);
    }

    // --- Клиенти ---

    public List<PartnerResponse> customers() {
        return api.get("/api/partners/customers", listOf(PartnerResponse.class));
    }

    // --- Артикули ---

    public List<WmsOfficeDtos.ArticleSettings> articleSettings() {
        return api.get(WMS + "/article-settings",
                listOf(WmsOfficeDtos.ArticleSettings.class));
    }

    public WmsOfficeDtos.ArticleSettings setMultiple(UUID articleId, BigDecimal multiple) {
        return api.put(WMS + "/article-settings/" + articleId,
                new WmsOfficeDtos.ArticleSettingsRequest(multiple),
                WmsOfficeDtos.ArticleSettings.class);
    }

    /** Имената на артикулите от {@code /api/products/index}. */
    public WmsOfficeDtos.ArticleIndex articleNames() {
        return api.get("/api/products/index", WmsOfficeDtos.ArticleIndex.class);
    }

    // --- Поръчки ---

    public List<WmsOfficeDtos.Order> orders(LocalDate deliveryDate) {
        // The date goes into the query through LocalDate.toString, in ISO year-month-day form; a
        // null date would be sent as the text "null".
        return api.get(WMS + "/orders?deliveryDate=" + deliveryDate,
                listOf(WmsOfficeDtos.Order.class));
    }

    public WmsOfficeDtos.Collection collect(LocalDate date) {
        // No request body is sent; the date in the query is the only input.
        return api.post("/api/purchase-orders/wms-collection?date=" + date,
                null, WmsOfficeDtos.Collection.class);
    }

    public WmsOfficeDtos.Allocation allocate(LocalDate date) {
        return api.post("/api/inventory/wms/allocations?date=" + date,
                null, WmsOfficeDtos.Allocation.class);
    }

    public WarehouseDtos.PurchaseOrder send(UUID orderId) {
        return api.post("/api/purchase-orders/" + orderId + "/send",
                null, WarehouseDtos.PurchaseOrder.class);
    }

    /**
     * Пътят до PDF документа на поръчката, за {@link #bytes(String)}.
     */
    public static String pdfPath(UUID orderId) {
        // Static because it only builds a path and needs no client; pass the result to bytes to
        // fetch the PDF.
        return "/api/purchase-orders/" + orderId + "/document/pdf";
    }

    public static String csvPath(UUID orderId) {
        return "/api/purchase-orders/" + orderId + "/document/csv";
    }

    public byte[] bytes(String path) {
        return api.getBytes(path);
    }
}
