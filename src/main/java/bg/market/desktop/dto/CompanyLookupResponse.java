package bg.market.desktop.dto;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Many components are nullable, including the boxed vatValid and the lists and maps, so callers
 * should use sourceOf and offersOrEmpty instead of touching the fields directly.
 */
public record CompanyLookupResponse(
        String eik,
        boolean found,
        String name,
        String legalForm,
        String registeredAddress,
        String city,
        String postCode,
        List<String> managers,
        String status,
        String vatNumber,
        Boolean vatValid,
        String phone,
        String email,
        String website,
        Map<String, String> sources,
        List<String> notes,
        Instant fetchedAt,
        boolean fromCache,
        /** True when the lookup returned only part of the data. */
        boolean partial,
        String correspondenceAddress,
        String address,
        /** A second phone; the first one is in {@code phone}. */
        String phoneSecond,
        String bankAccount,
        String bankName,
        String bic,
        String foodAgencyNumber,
        /** Collected values, each with its source. */
        List<Offer> offers,
        /** Alternative values per field, each with its source. */
        Map<String, List<Alternative>> alternatives,
        /** Sources that answered. */
        List<String> answered) {

    /** One collected piece of data: which field, the offered value, and
     * the source it came from. */
    public record Offer(String field, String value, String source, String note) {
    }

    /** One alternative value and the source offering it. */
    public record Alternative(String value, String source) {
    }

    /** Constructor without the partial-mode fields; they default to not partial
     * and null. */
    public CompanyLookupResponse(String eik, boolean found, String name, String legalForm,
                                 String registeredAddress, String city, String postCode,
                                 List<String> managers, String status, String vatNumber,
                                 Boolean vatValid, String phone, String email, String website,
                                 Map<String, String> sources, List<String> notes,
                                 Instant fetchedAt, boolean fromCache) {
        // Beyond fromCache this passes partial=false and eleven nulls, one for each component from
        // correspondenceAddress to answered. Adding a component requires updating this count.
        this(eik, found, name, legalForm, registeredAddress, city, postCode, managers,
                status, vatNumber, vatValid, phone, email, website, sources, notes,
                fetchedAt, fromCache, false, null, null, null, null, null, null, null,
                null, null, null);
    }

    /**
     * Null when no sources map was sent or the field has no recorded source.
     */
    public String sourceOf(String field) {
        // A missing map is treated like a missing key, not as an error.
        return sources == null ? null : sources.get(field);
    }

    /**
     * Never returns null, so callers can iterate without checking.
     */
    public List<Offer> offersOrEmpty() {
        return offers == null ? List.of() : offers;
    }

    /** True when the company was not found and either the commercial register
     * answered or, with no list of answering sources, the result is not partial. */
    public boolean surelyUnknown() {
        // A found company is never unknown, whatever the other flags say.
        if (found) {
            return false;
        }
        // Without the answered list the only signal left is partial: a complete miss counts as
        // unknown, a partial miss does not.
        if (answered == null) {
            return !partial;
        }
        // The source names are matched by prefix, so a renamed source label stops this check from
        // matching. Null entries are skipped.
        return answered.stream().anyMatch(a -> a != null
                && a.startsWith("Търговски регистър"));
    }

    /** True when the shared directory answered the lookup. */
    public boolean directoryAnswered() {
        // Prefix match, as in surelyUnknown. A null list means false.
        return answered != null && answered.stream()
                .anyMatch(a -> a != null && a.startsWith("обща база"));
    }
}
