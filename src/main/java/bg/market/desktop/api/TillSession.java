package bg.market.desktop.api;

import java.util.UUID;

/** The register the signed-in user works at. */
public record TillSession(UUID registerId, String registerName) {
}
