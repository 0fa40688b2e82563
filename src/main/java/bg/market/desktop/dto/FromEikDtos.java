package bg.market.desktop.dto;

import java.util.List;
import java.util.Map;

/**
 * Request and response bodies for filling a partner from an EIK.
 */
public final class FromEikDtos {

    /**
     * Only holds records, so no instance is ever made.
     */
    private FromEikDtos() {}

    /**
     * A lookup by EIK: the typed fields, whatever the document carried and where it came
     * from, and the offers the seller accepted.
     */
    public record Request(String eik, Map<String, String> typed,
                          Map<String, String> document, String documentSource,
                          /* The fields the model offered that the seller confirmed. */
                          List<AcceptedOffer> acceptedOffers, boolean allowInvalidEik,
                          /* Whether the partner is a customer. */
                          boolean customer, String notes) {}

    /** A model offer accepted by the seller: the field and the value that went to the server. */
    public record AcceptedOffer(String field, String value) {}

    /** One sourced field as the dialog gets it: field code, label, value, and its source. */
    public record Field(String field, String label, String value, String source) {}

    /** The lookup result: the partner, what filled itself, what is offered to be ticked,
     *  notes, verdicts, and whether the partner already existed. */
    public record Response(PartnerResponse partner, List<Field> filled, List<Field> offered,
                           List<String> notes, List<String> verdicts, boolean existing,
                           /* Whether the registers answered the lookup. */
                           boolean registersAnswered) {}
}
