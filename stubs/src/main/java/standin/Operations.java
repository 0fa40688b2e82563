// Stands in for what the inventory, partner and purchase services work out for cash paid out, transfers, internal orders, stock takes after counting, suppliers from an EIK and locations, over the data in ServicesStandIn's store.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import standin.ServicesStandIn.Call;

final class Operations implements ServicesStandIn.Part {

    private final ServicesStandIn store;
    private final BackOffice office;

    Operations(ServicesStandIn store, BackOffice office) {
        this.store = store;
        this.office = office;
    }

    @Override
    public JsonNode answer(Call call) {
        return null;
    }
}
