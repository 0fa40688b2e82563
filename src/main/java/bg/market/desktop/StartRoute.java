package bg.market.desktop;

import java.util.Locale;
import java.util.Set;

/** Where a signed-in operator starts, by role, by this machine and by the licence. */
public final class StartRoute {

    public enum Target { HOME, CASHIER_TILL, ADMIN_REPORTS, WAREHOUSE_OPERATIONS, WMS, UNKNOWN_ROLE, WMS_ONLY_REFUSED }

    private StartRoute() {}

    /** The route of a role on the till; a role with none gives UNKNOWN_ROLE. */
    public static Target roleRoute(String role) {
        return switch (role == null ? "" : role.toUpperCase(Locale.ROOT)) {
            case "CASHIER" -> Target.CASHIER_TILL;
            case "ADMIN" -> Target.ADMIN_REPORTS;
            case "WAREHOUSE" -> Target.WAREHOUSE_OPERATIONS;
            default -> Target.UNKNOWN_ROLE;
        };
    }

    /** A development build (a -SNAPSHOT version) runs here: the start screen offers every route. */
    public static boolean isDeveloperMachine(String installedVersion) {
        return installedVersion != null && installedVersion.toUpperCase(Locale.ROOT).endsWith("-SNAPSHOT");
    }

    /** A shop machine whose licence is for the warehouse works as WMS only, with no till. */
    public static boolean wmsOnly(boolean wmsAllowed, String installedVersion) {
        return wmsAllowed && !isDeveloperMachine(installedVersion);
    }

    /**
     * The start route. {@code available} holds the modules on the operator's face; a route whose
     * module is missing there, or a resumed session that was on the start screen, gets the start screen.
     */
    public static Target choose(String role, String installedVersion, Set<String> available,
                                boolean restored, boolean wmsAllowed) {
        if (isDeveloperMachine(installedVersion)) return Target.HOME;
        Target route = roleRoute(role);
        if (route == Target.UNKNOWN_ROLE) return route;
        if (wmsOnly(wmsAllowed, installedVersion))
            return route == Target.CASHIER_TILL ? Target.WMS_ONLY_REFUSED : Target.WMS;
        boolean missing = route == Target.CASHIER_TILL && !available.contains("SALES")
                || route == Target.WAREHOUSE_OPERATIONS && !available.contains("OPERATIONS")
                || route == Target.ADMIN_REPORTS && !available.contains("REPORTS");
        return restored || missing ? Target.HOME : route;
    }

    /** Whether the route shows the module shell; WMS and refusals leave it. */
    public static boolean showsShell(Target target) {
        return target != Target.WMS && target != Target.UNKNOWN_ROLE && target != Target.WMS_ONLY_REFUSED;
    }
}
