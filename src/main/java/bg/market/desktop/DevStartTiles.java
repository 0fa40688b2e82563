/*
 * Builds the four start-screen tiles for a role: POS is enabled only when StartRoute knows the
 * role and carries its route, WMS is always enabled with no route, and two disabled placeholders
 * fill the rest.
 */
package bg.market.desktop;

import java.util.List;

public final class DevStartTiles {

    public enum Kind { POS, WMS, SOON }

    public record Tile(String title, String subtitle, boolean allowed, Kind kind,
                       StartRoute.Target target) {}

    private DevStartTiles() {}

    public static List<Tile> tiles(String role) {
        StartRoute.Target pos = StartRoute.roleRoute(role);
        return List.of(
                new Tile("POS", "Продажби", pos != StartRoute.Target.UNKNOWN_ROLE,
                        Kind.POS, pos),
                new Tile("WMS", "Склад", true, Kind.WMS, null),
                new Tile("Скоро", "скоро", false, Kind.SOON, null),
                new Tile("Скоро", "скоро", false, Kind.SOON, null)
        );
    }
}
