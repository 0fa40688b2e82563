/*
 * Keeps per-document payment and kind choices in two maps keyed by document id. Each reader takes
 * a usual value, returned when nothing was stored or the id is null. Writes with a null id or
 * value are ignored, so stored choices are never null, and forget drops both.
 */
package bg.market.desktop.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-document payment and kind choices, falling back to a usual value. */
final class DocumentChoices {
    private final Map<UUID, String> payment = new HashMap<>();
    private final Map<UUID, String> kind = new HashMap<>();

    void choosePayment(UUID document, String value) {
        if (document != null && value != null) payment.put(document, value);
    }

    void chooseKind(UUID document, String value) {
        if (document != null && value != null) kind.put(document, value);
    }

    String payment(UUID document, String usual) {
        return document == null ? usual : payment.getOrDefault(document, usual);
    }

    String kind(UUID document, String usual) {
        return document == null ? usual : kind.getOrDefault(document, usual);
    }

    void forget(UUID document) {
        payment.remove(document);
        kind.remove(document);
    }
}
