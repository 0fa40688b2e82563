// Stands in for the AI scans and the order planning services, over the data in ServicesStandIn's store:
// the scans in AiScans, the orders to suppliers in OrderPlanning.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import standin.ServicesStandIn.Call;

final class Planning implements ServicesStandIn.Part {

    private final AiScans scans;
    private final OrderPlanning orders;

    Planning(ServicesStandIn store) {
        this.scans = new AiScans(store);
        this.orders = new OrderPlanning(store);
    }

    @Override
    public JsonNode answer(Call call) {
        if (call.path().startsWith("/api/ai/")) return scans.answer(call);
        return orders.answer(call);
    }
}
