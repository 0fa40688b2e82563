package bg.market.desktop.dto;

import java.util.UUID;

/** The basket's B2B buyer: a linked partner or the entered buyer fields. */
public record SetSaleBuyerRequest(
    UUID partnerId,
    String name,
    String receiver,
    String idType,
    String idNumber,
    String vatNumber,
    String address) {
}
