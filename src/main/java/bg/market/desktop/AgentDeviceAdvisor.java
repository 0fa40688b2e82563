/*
 * Device advisor that forwards each device question to the agent server: every method POSTs its
 * map to an /agent/devices path, or /agent/issue for help, through ApiClient.agent, and returns
 * the JSON reply where the interface wants one.
 */
package bg.market.desktop;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.fiscal.DeviceAdvisor;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

final class AgentDeviceAdvisor implements DeviceAdvisor {

    /**
     * Identification gets a longer timeout than the other calls, which all share CONFIRM_SECONDS.
     */
    private static final int IDENTIFY_SECONDS = 90;

    private static final int CONFIRM_SECONDS = 25;

    private final ApiClient api;

    AgentDeviceAdvisor(ApiClient api) {
        this.api = api;
    }

    @Override
    public JsonNode identify(Map<String, Object> report) {
        return api.agent("POST", "/agent/devices/identify", report, IDENTIFY_SECONDS);
    }

    @Override
    public void confirmed(Map<String, Object> device) {
        api.agent("POST", "/agent/devices/confirmed", device, CONFIRM_SECONDS);
    }

    @Override
    public JsonNode library() {
        return api.agent("POST", "/agent/devices/library", Map.of(), CONFIRM_SECONDS);
    }

    @Override
    public void working(Map<String, Object> device) {
        api.agent("POST", "/agent/devices/working", device, CONFIRM_SECONDS);
    }

    @Override
    public JsonNode approvals() {
        return api.agent("POST", "/agent/devices/approvals", Map.of(), CONFIRM_SECONDS);
    }

    @Override
    public boolean help(Map<String, Object> request) {
        // Returns true once the post comes back; the reply body is not read.
        api.agent("POST", "/agent/issue", request, CONFIRM_SECONDS);
        return true;
    }
}
