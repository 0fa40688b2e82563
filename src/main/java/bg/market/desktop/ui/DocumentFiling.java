package bg.market.desktop.ui;

import bg.market.desktop.TillHome;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

/** Where the documents' files are kept on this machine: named by date, supplier and kind, opened with the desktop. */
public final class DocumentFiling {

    private DocumentFiling() {}

    /** The documents folder in the till's home, made on first use. */
    public static Path folder() {
        try {
            // Also returns the folder when it already exists.
            return Files.createDirectories(TillHome.file("documents"));
        } catch (IOException e) {
            // Null means the folder could not be made, and callers must check for it.
            return null;
        }
    }

    /** Files {@code bytes} as "date supplier kind.extension"; a taken name gets a number. */
    public static Path file(byte[] bytes, LocalDate date, String supplier, String kind, String extension) {
        Path folder = folder();
        if (folder == null) throw new UncheckedIOException(new IOException("Няма папка за документите."));
        // Missing parts join as empty and doubled spaces collapse. Characters file systems refuse
        // become "_". Supplier "A/B", kind "invoice" and no date give "A_B invoice".
        String base = String.join(" ", date == null ? "" : date.toString(), supplier == null ? "" : supplier,
                kind == null ? "" : kind).strip().replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " ");
        // Used when all parts are empty or blank.
        if (base.isEmpty()) base = "document";
        Path target = folder.resolve(base + "." + extension);
        // If the name is taken, tries "name (2).ext", then "(3)", until one is free.
        for (int n = 2; Files.exists(target); n++) target = folder.resolve(base + " (" + n + ")." + extension);
        try {
            return Files.write(target, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens a filed document, named by its path or by its name in the folder; false when it is not there. */
    public static boolean open(String document) {
        if (document == null || document.isBlank()) return false;
        Path path = Path.of(document);
        // A bare name is looked up in the documents folder. An absolute path is used as given.
        if (!path.isAbsolute() && folder() != null) path = folder().resolve(path);
        // Also false where the platform has no desktop to open files with.
        if (!Files.isRegularFile(path) || !Desktop.isDesktopSupported()) return false;
        try {
            Desktop.getDesktop().open(path.toFile());
            return true;
        } catch (IOException | UnsupportedOperationException e) {
            return false;
        }
    }
}
