package bg.market.desktop.update;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Папката на инсталацията под ProgramData – с новото име, или със старото, където е останала. */
public final class InstallNames {

    /** Новото име първо, после старото. */
    static final List<String> NAMES = List.of("CTRL36", "Market");

    private InstallNames() {
    }

    /** Първата съществуваща папка с някое от имената, иначе тази с новото. */
    public static Path pick(Path base) {
        // The order of NAMES decides, so if both folders exist the new name wins.
        for (String name : NAMES) {
            if (Files.isDirectory(base.resolve(name))) {
                return base.resolve(name);
            }
        }
        // Returned even though this folder may not exist yet.
        return base.resolve(NAMES.get(0));
    }
}
