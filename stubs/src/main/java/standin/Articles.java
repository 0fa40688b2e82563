// Stands in for what the product services work out for articles, groups, merges, photos and the shared article library, over the data in ServicesStandIn's store.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import standin.ServicesStandIn.Call;

final class Articles implements ServicesStandIn.Part {

    private final ServicesStandIn store;

    Articles(ServicesStandIn store) {
        this.store = store;
    }
    @Override
    public JsonNode answer(Call call) {
        return null;
    }
}
