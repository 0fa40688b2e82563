package bg.market.desktop.fiscal;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/** Доставчикът, когото касата пита за непознати устройства и когото уведомява за работещите. */
public interface DeviceAdvisor {

    /** Разпознава устройство по отчета за кандидатите и пробите. */
    JsonNode identify(Map<String, Object> report);

    /** Потвърждава протокол и скорост, на които серийно устройство отговори. */
    void confirmed(Map<String, Object> device);

    /** Библиотеката с познатите устройства. */
    JsonNode library();

    /** Съобщава за работещо, разпознато устройство. */
    void working(Map<String, Object> device);

    /** Разрешените драйвери. */
    JsonNode approvals();

    /** Изпраща заявка за помощ; true, ако е приета. */
    boolean help(Map<String, Object> request);
}
