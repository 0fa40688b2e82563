package bg.market.desktop.firststart;

import bg.market.desktop.api.ApiClient;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Asks whether the cluster's login info can be read yet.
 */
public final class LoginInfoQuestion {

    /**
     * Only static calls; no instances.
     */
    private LoginInfoQuestion() {
    }

    /**
     * True when the login-info call succeeds, false when it fails in any way.
     */
    public static boolean answered(ApiClient api) {
        try {
            // Any runtime failure counts as not yet, whether the cluster is down, the call is
            // refused or the reply can't be read.
            api.get("/api/cluster/login-info", JsonNode.class);
            return true;
        } catch (RuntimeException notYet) {
            return false;
        }
    }
}
