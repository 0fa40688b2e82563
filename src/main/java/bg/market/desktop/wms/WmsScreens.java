package bg.market.desktop.wms;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.wms.screens.WmsArticlesPage;
import bg.market.desktop.wms.screens.WmsOrdersPage;
import bg.market.desktop.wms.screens.WmsStoresPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Екраните на WMS. Всеки се създава при първото поискване със собствен
 * клиент, който се освобождава при подновяване или затваряне.
 */
final class WmsScreens {

    /** Построителите на екраните по модул, в реда на страничната лента. */
    static final Map<String, Function<WmsOffice, ModulePage>> BUILT = builders();

    private static Map<String, Function<WmsOffice, ModulePage>> builders() {
        Map<String, Function<WmsOffice, ModulePage>> out = new LinkedHashMap<>();
        out.put("WMS_ORDERS", WmsOrdersPage::new);
        out.put("WMS_STORES", WmsStoresPage::new);
        out.put("WMS_ARTICLES", WmsArticlesPage::new);
        // Insertion order sets the side-bar order and which screen the shell shows first.
        return Collections.unmodifiableMap(out);
    }

    private final ApiClient base;
    private final Map<String, ModulePage> pages = new LinkedHashMap<>();
    private final List<ApiClient> clients = new ArrayList<>();
    private boolean closed;

    WmsScreens(ApiClient base) {
        this.base = base;
    }

    List<String> modules() {
        // A copy, so callers cannot change the builder map through it.
        return List.copyOf(BUILT.keySet());
    }

    /**
     * Екранът на {@code module}, създаден веднъж със собствен клиент.
     *
     * <p>След {@link #close()} или за непознат модул връща {@code null}.
     */
    ModulePage page(String module) {
        // After close no page is built, so no new client is created that would never be retired.
        if (closed || !BUILT.containsKey(module)) {
            return null;
        }
        return pages.computeIfAbsent(module, moduleCode -> {
            // Each page gets its own retirable client, so one page can be retired without
            // affecting the others.
            ApiClient own = base.retirable();
            clients.add(own);
            ModulePage page = BUILT.get(moduleCode).apply(new WmsOffice(own));
            // Клиентът се пази в страницата, за да може renew да го освободи.
            page.getProperties().put(ApiClient.class, own);
            return page;
        });
    }

    /** Изхвърля екрана на {@code module} и освобождава клиента му. */
    void renew(String module) {
        // The client stays in clients after renew; close retires it again along with the rest.
        ModulePage page = pages.remove(module);
        if (page != null && page.getProperties().get(ApiClient.class) instanceof ApiClient client) {
            client.retire();
        }
    }

    /**
     * Скрива всички екрани, освобождава клиентите им и не позволява нови.
     */
    void close() {
        // Set first, so page() calls during the hide hooks return null instead of building new
        // pages.
        closed = true;
        for (ModulePage page : pages.values()) {
            page.moduleHidden();
        }
        for (ApiClient client : clients) {
            client.retire();
        }
        pages.clear();
        clients.clear();
    }

    /** За теста. */
    List<ApiClient> clients() {
        return List.copyOf(clients);
    }
}
