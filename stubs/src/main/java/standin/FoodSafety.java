// Stands in for the food-safety journals, HACCP, traceability and WMS services, over the data in ServicesStandIn's store.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import standin.ServicesStandIn.Call;

final class FoodSafety implements ServicesStandIn.Part {

    private final ServicesStandIn store;

    FoodSafety(ServicesStandIn store) {
        this.store = store;
    }
    @Override
    public JsonNode answer(Call call) {
        return null;
    }
}
