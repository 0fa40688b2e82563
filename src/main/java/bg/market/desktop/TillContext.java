package bg.market.desktop;

import bg.market.desktop.dto.LocationDtos.LocationResponse;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** The register and the location this till works for, with the known locations. */
public final class TillContext {

    private static volatile UUID registerId;
    private static volatile UUID locationId;
    private static volatile List<LocationResponse> locations = List.of();

    private TillContext() {}

    public static void setRegister(UUID register) {
        registerId = register;
    }

    public static void set(UUID location, List<LocationResponse> known) {
        locationId = location;
        locations = known == null ? List.of() : List.copyOf(known);
    }

    public static UUID registerId() {
        return registerId;
    }

    public static UUID locationId() {
        return locationId;
    }

    public static String locationName() {
        return nameOf(locationId);
    }

    public static List<LocationResponse> activeLocations() {
        return locations.stream().filter(LocationResponse::active).toList();
    }

    public static Optional<LocationResponse> find(UUID id) {
        return locations.stream().filter(l -> Objects.equals(l.id(), id)).findFirst();
    }

    public static String nameOf(UUID id) {
        return find(id).map(LocationResponse::name).orElse(null);
    }
}
