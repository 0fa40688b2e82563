// Stands in for the till's local agent: status, licence, first start, backup, update, help and import, over the data in ServicesStandIn's store.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import standin.ServicesStandIn.Call;

final class Agent implements ServicesStandIn.Part {

    private final ServicesStandIn store;

    Agent(ServicesStandIn store) {
        this.store = store;
    }
    @Override
    public JsonNode answer(Call call) {
        return null;
    }
}
