/*
 * Carries the six editable document fields in one record, and callers pick a constructor by how
 * many trailing fields they supply.
 */
package bg.market.desktop.dto;

import java.time.LocalDate;

/** Реквизити на фактура/ДИ; по-кратките конструктори оставят липсващите полета null. */
public record UpdateDocumentDetailsRequest(String invoiceNumber, LocalDate deliveryDate,
                                           String transportType, String registrationNumber,
                                           String paymentMethod, LocalDate invoiceDate) {
    public UpdateDocumentDetailsRequest(String invoiceNumber, LocalDate deliveryDate,
                                        String transportType, String registrationNumber, String paymentMethod) {
        // Calls the canonical constructor directly and drops only invoiceDate, unlike the
        // four-argument form, which also drops paymentMethod.
        this(invoiceNumber, deliveryDate, transportType, registrationNumber, paymentMethod, null);
    }

    public UpdateDocumentDetailsRequest(String invoiceNumber, LocalDate deliveryDate,
                                        String transportType, String registrationNumber) {
        // Adding a component to the record means extending both of these this(...) calls, since
        // each lists every component.
        this(invoiceNumber, deliveryDate, transportType, registrationNumber, null, null);
    }
}
