// Stands in for what the sales and shift services work out for a sale's invoice, UNP, fiscal state, discounts and parked bills, over the data in ServicesStandIn's store.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import standin.ServicesStandIn.Call;

final class TillBills implements ServicesStandIn.Part {

    private final ServicesStandIn store;

    TillBills(ServicesStandIn store) {
        this.store = store;
    }
    @Override
    public JsonNode answer(Call call) {
        return null;
    }
}
