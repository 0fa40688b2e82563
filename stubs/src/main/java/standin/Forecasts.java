// Stands in for the forecast side of the order planning service (day notes, calendar, rules, minimums, accuracy,
// sharing, weather, working week), over the data in ServicesStandIn's store and OrderPlanning's sales.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Map;

final class Forecasts {

    private static final String BASE = OrderPlanning.BASE;
    private static final String NOTES = BASE + "/day-notes";

    private final ServicesStandIn store;
    private final OrderPlanning planning;

    Forecasts(ServicesStandIn store, OrderPlanning planning) {
        this.store = store;
        this.planning = planning;
    }

    JsonNode answer(Call call, String by) {
        String path = call.path(), method = call.method();
        Map<String, String> query = call.query();
        if (method.equals("GET") && path.equals(NOTES)) {
            ArrayNode notes = ServicesStandIn.JSON.createArrayNode();
            LocalDate from = LocalDate.parse(query.get("from")), to = LocalDate.parse(query.get("to"));
            for (String p : store.under(NOTES)) {
                JsonNode note = store.get(p);
                LocalDate day = LocalDate.parse(note.path("day").asText());
                if (!day.isBefore(from) && !day.isAfter(to) && same(note, query.get("locationId"))) notes.add(note);
            }
            return notes;
        }
        if (method.equals("PUT") && path.startsWith(NOTES + "/")) {
            String day = path.substring(NOTES.length() + 1);
            String key = NOTES + "/" + day + (query.containsKey("locationId") ? "@" + query.get("locationId") : "");
            String text = call.body().path("text").asText("").strip();
            if (text.isEmpty()) {
                store.remove(key);
                return null;
            }
            ObjectNode note = ServicesStandIn.JSON.createObjectNode().put("day", day).put("text", text)
                    .put("writtenBy", by).put("writtenAt", Instant.now().toString()).put("locationId", query.get("locationId"));
            store.put(key, note);
            return note;
        }
        return null;
    }

    private static boolean same(JsonNode doc, String locationId) {
        return locationId == null || doc.path("locationId").isNull() || doc.path("locationId").asText().equals(locationId);
    }
}
