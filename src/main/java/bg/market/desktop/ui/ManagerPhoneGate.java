package bg.market.desktop.ui;

import com.fasterxml.jackson.databind.JsonNode;

/** Decides whether a manager phone is bound to the store; adding phones is only allowed then. */
final class ManagerPhoneGate {

    /** Disable reason for adding registers while no manager phone is connected. */
    static final String NEEDED =
            "Свържете Управител, за да добавите каси: нова каса се присъединява само с одобрение от приложението CTRL36 Управител. "
                    + "Покажете QR кода му от Настройки → Телефони.";

    /** Disable reason for adding warehouse phones while no manager phone is connected. */
    static final String NEEDED_SKLAD =
            "Свържете Управител, за да добавите телефони за склада: нов телефон работи само след одобрение от приложението CTRL36 Управител. "
                    + "Покажете QR кода му от Настройки → Телефони.";

    private ManagerPhoneGate() {}

    /** @param status the store's phone status with its "devices" list */
    static boolean connected(JsonNode status) {
        // A missing or non-array "devices" node yields no elements, so the result is false rather
        // than an exception.
        for (JsonNode d : status.path("devices")) {
            // All five conditions must hold on one record: an unconfirmed, stopped, unassigned or
            // never-bound manager phone does not count.
            if (ManagerPhones.isManager(d.path("app").asText(""))
                    && !d.path("waiting").asBoolean(false)
                    && !d.path("stopped").asBoolean(false)
                    && !d.path("userId").asText("").isBlank()
                    && !d.path("boundAt").asText("").isBlank()) {
                return true;
            }
        }
        return false;
    }
}
