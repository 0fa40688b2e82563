package bg.market.desktop.fiscal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Whether the fiscal log is being written, on this computer.
 *
 * <p>It is on while a marker file exists in the folder, or while the help reports itself open.
 */
public final class FiscalTraceSwitch {

    /**
     * Rooted at the JVM temp folder, and also on while the help reports itself open.
     */
    private static final FiscalTraceSwitch THIS_COMPUTER = new FiscalTraceSwitch(
            Path.of(System.getProperty("java.io.tmpdir")),
            () -> FiscalErrorLog.get().helpIsOpen());

    private final Path folder;
    private final BooleanSupplier helpOpen;

    private FiscalTraceSwitch(Path folder, BooleanSupplier helpOpen) {
        this.folder = folder;
        this.helpOpen = helpOpen;
    }

    /** The switch for the machine this is running on, rooted at the temp folder. */
    public static FiscalTraceSwitch forThisComputer() {
        return THIS_COMPUTER;
    }

    /** A switch rooted at another folder, ignoring the help. */
    public static FiscalTraceSwitch inFolder(Path folder) {
        return new FiscalTraceSwitch(folder, () -> false);
    }

    /** A switch rooted at another folder, with the help check supplied by the caller. */
    static FiscalTraceSwitch inFolder(Path folder, BooleanSupplier helpOpen) {
        return new FiscalTraceSwitch(folder, helpOpen);
    }

    public boolean isOn() {
        // The marker is checked first, so a failing help check cannot switch off a trace that the
        // marker keeps on.
        if (markerSet()) return true;
        try {
            return helpOpen.getAsBoolean();
        } catch (RuntimeException unreadable) {
            // A help check that fails counts as closed.
            return false;
        }
    }

    /** Whether the marker file exists. */
    public boolean markerSet() {
        try {
            return Files.exists(marker());
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /** Returns whether the change landed. */
    public boolean setOn(boolean on) {
        try {
            if (on) {
                if (!Files.exists(marker())) Files.createFile(marker());
            } else {
                Files.deleteIfExists(marker());
            }
        } catch (IOException | RuntimeException ignored) {
            // Verified below by reading the marker back.
        }
        // Reads the marker back, so the result also covers a create that raced with another
        // process or a delete that failed quietly.
        return markerSet() == on;
    }

    public Path log() {
        return folder.resolve(FiscalTrace.LOG_NAME);
    }

    public Path folder() {
        return folder;
    }

    private Path marker() {
        return folder.resolve(FiscalTrace.MARKER_NAME);
    }
}
