package bg.market.desktop.wms;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;

import java.util.function.Supplier;

import javafx.scene.Node;

/**
 * Всичко, което WMS получава от онова, което го отваря: клиента към
 * сървъра, сесията, изгледите и изгледа на модула {@code WMS_AI}.
 */
public record WmsContext(ApiClient api, AuthSession session, WmsLooks looks, Supplier<Node> ai) {
}
