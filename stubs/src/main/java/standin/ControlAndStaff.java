// Stands in for the control log, expenses and staff services, over the data in ServicesStandIn's store.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import standin.ServicesStandIn.Call;

final class ControlAndStaff implements ServicesStandIn.Part {

    private final ServicesStandIn store;

    ControlAndStaff(ServicesStandIn store) {
        this.store = store;
    }
    @Override
    public JsonNode answer(Call call) {
        return null;
    }
}
