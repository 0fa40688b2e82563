// Stands in for the losses, expiry and markdown, bought-together and notification services, over the data in ServicesStandIn's store.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import standin.ServicesStandIn.Call;

final class StockReports implements ServicesStandIn.Part {

    private final ServicesStandIn store;

    StockReports(ServicesStandIn store) {
        this.store = store;
    }
    @Override
    public JsonNode answer(Call call) {
        return null;
    }
}
