package bg.market.desktop.firststart;

import java.util.List;

/// One reading of the startup: the service lines and whether the services are ready.
public record StartupSnapshot(List<StartupPart> parts, boolean ready) {

    public StartupSnapshot {
        // The list is copied so that later changes to the caller's list never alter a snapshot;
        // null elements are rejected.
        parts = List.copyOf(parts);
    }
}
