package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.CompanyLookupResponse;
import bg.market.desktop.dto.PartnerResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The companies an invoice may be addressed to, and the way one is found in the register.
 */
final class InvoiceBuyers {

    private InvoiceBuyers() {
    }

    /**
     * The full list a sale may be invoiced to: customers first, then suppliers. A request that
     * fails counts as an empty list, so the picker may be empty but checkout is not blocked.
     */
    static List<PartnerResponse> all(ApiClient api) {
        // Customers go in first, so when a partner is in both lists the customer row is kept.
        return merge(list(api, "/api/partners/customers"), list(api, "/api/partners/suppliers"));
    }

    /** Merges the two lists without double rows (a partner may carry both roles). */
    static List<PartnerResponse> merge(List<PartnerResponse> customers, List<PartnerResponse> suppliers) {
        // Partners with no id are keyed by the object itself, so they are only collapsed when they
        // are equal under PartnerResponse.equals.
        Map<Object, PartnerResponse> byId = new LinkedHashMap<>();
        for (List<PartnerResponse> part : List.of(customers, suppliers)) {
            for (PartnerResponse p : part) {
                byId.putIfAbsent(p.id() != null ? p.id() : p, p);
            }
        }
        return new ArrayList<>(byId.values());
    }

    /** The registry lookup the buyer dialog's register button asks; {@code null}: a miss. */
    static Function<String, CompanyLookupResponse> lookup(ApiClient api) {
        return eik -> {
            try {
                // The EIK goes into the path as given; the chooser only calls this with 9 or 13
                // digits.
                return api.get("/api/partners/lookup/" + eik, CompanyLookupResponse.class);
            } catch (RuntimeException e) {
                return null; // a failed lookup counts as "not found"
            }
        };
    }

    private static List<PartnerResponse> list(ApiClient api, String path) {
        try {
            List<PartnerResponse> got = api.get(path, api.objectMapper().getTypeFactory()
                    .constructCollectionType(List.class, PartnerResponse.class));
            // A null body is treated like an empty list.
            return got == null ? List.of() : got;
        } catch (RuntimeException e) {
            return List.of();
        }
    }
}
