package bg.market.desktop.fiscal;

import java.util.Optional;

/**
 * Finds a stored protocol name that no known {@link FiscalProtocol} carries.
 */
public final class UnknownProtocolKept {

    private UnknownProtocolKept() {}

    /** The stored name when it is not blank and names no known protocol, otherwise empty. */
    public static Optional<String> name(String stored) {
        // Blank or missing means no protocol was stored, not an unknown one.
        if (stored == null || stored.isBlank()) return Optional.empty();
        for (FiscalProtocol known : FiscalProtocol.values()) {
            // Matching is exact and case-sensitive against enum constant names.
            if (known.name().equals(stored)) {
                return Optional.empty();
            }
        }
        return Optional.of(stored);
    }

    /** The unknown protocol name kept in this till's settings file. */
    public static Optional<String> onThisTill() {
        return new FiscalSettings(FiscalSettings.file()).unknownProtocol();
    }
}
