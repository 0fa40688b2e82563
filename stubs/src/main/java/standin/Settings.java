// Stands in for the cluster, registers, users, cash reasons and company profile, over the data in ServicesStandIn's store.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import standin.ServicesStandIn.Call;

final class Settings implements ServicesStandIn.Part {

    private final ServicesStandIn store;

    Settings(ServicesStandIn store) {
        this.store = store;
    }
    @Override
    public JsonNode answer(Call call) {
        return null;
    }
}
