package bg.market.desktop.update;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalInt;

/** Как се пуска новата касова програма за предаване: през launcher.jar на инсталацията. */
public final class Relaunch {

    static final int GATEWAY_PORT = 8080;

    static final int AGENT_PORT = 8998;

    private Relaunch() {
    }

    /** Командата: launcher.jar със същия отстъп на портовете и nonce-а на предаването. */
    public static List<String> command(Path javaHome, Path appRoot, int portOffset, String nonce) {
        // javaw.exe starts Java on Windows without a console window.
        boolean windows = System.getProperty("os.name", "").startsWith("Windows");
        return List.of(javaHome.resolve("bin").resolve(windows ? "javaw.exe" : "java").toString(),
                "-jar", appRoot.resolve("launcher.jar").toString(),
                "--port-offset=" + portOffset, "--handover=" + nonce);
    }

    /**
     * Общият отстъп на портовете на gateway-а и агента от подразбиращите се 8080 и 8998;
     * празно, когато двата отстъпа се разминават или адресът не се чете.
     */
    public static OptionalInt portOffset(String gateway, Integer agentPort) {
        int gatewayPort;
        try {
            // getPort gives -1 for an address with no port, which the gatewayPort > 0 check then
            // turns into empty.
            gatewayPort = gateway == null ? GATEWAY_PORT : URI.create(gateway).getPort();
        } catch (IllegalArgumentException e) {
            return OptionalInt.empty();
        }
        // Example: gateway port 8090 and agent port 9008 give offset 10. Gateway 8090 with no
        // agent port gives 10 against 0, which is empty.
        int offset = gatewayPort - GATEWAY_PORT;
        int agentOffset = (agentPort == null ? AGENT_PORT : agentPort) - AGENT_PORT;
        return gatewayPort > 0 && offset == agentOffset ? OptionalInt.of(offset) : OptionalInt.empty();
    }
}
