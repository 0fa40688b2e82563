package bg.market.desktop;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The till's own settings folder in the user's home, made on first use. */
public final class TillHome {

    private static final Path DIR = Path.of(System.getProperty("user.home"), ".market-pos");

    private TillHome() {}

    public static Path dir() {
        try {
            return Files.createDirectories(DIR);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A file or folder in the till's home; it is not created. */
    public static Path file(String first, String... more) {
        return dir().resolve(Path.of(first, more));
    }
}
