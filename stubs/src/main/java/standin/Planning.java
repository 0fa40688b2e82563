// Stands in for the AI scans and the order planning services, over the data in ServicesStandIn's store.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import standin.ServicesStandIn.Call;

final class Planning implements ServicesStandIn.Part {

    private final ServicesStandIn store;

    Planning(ServicesStandIn store) {
        this.store = store;
    }
    @Override
    public JsonNode answer(Call call) {
        return null;
    }
}
