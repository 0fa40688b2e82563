package bg.market.desktop.dto;

import java.time.Instant;
import java.util.UUID;

/** Warehouse location DTOs. */
public final class LocationDtos {
    /**
     * Holder of nested records only.
     */
    private LocationDtos() {
    }

    public record LocationResponse(UUID id, String code, String name, String kind, String kindLabel, String address,
                                   boolean active, boolean isDefault, Instant createdAt) {
        // Gives the warehouse combo a readable row without the renderer knowing this type.
        @Override
        public String toString() {
            // With name "Main" and code "W1" this gives "Main  (W1)", plus "  - спрян" when the
            // location is inactive; a null name or code prints as "null".
            return name + "  (" + code + ")" + (active ? "" : "  - спрян");
        }
    }

    public record LocationRequest(String code, String name, String kind, String address) {
    }
}
