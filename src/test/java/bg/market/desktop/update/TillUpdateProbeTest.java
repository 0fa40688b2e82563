package bg.market.desktop.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServicesStandIn;

class TillUpdateProbeTest {

    @TempDir
    Path dir;

    /** An installed till program: the jar, version.txt and launcher.jar in app/. */
    private Path install(Path folder, String version) throws Exception {
        // Returns the path of the written jar, whose content is only the two letters a zip file
        // starts with, enough to be found as a file.
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("version.txt"), version);
        return Files.write(folder.resolve(TillProgram.DESKTOP_JAR), new byte[] {'P', 'K'});
    }

    @Test
    void aNewerBuildInTheOverlayFolderIsOfferedAndTheTillIsPointedAtIt() throws Exception {
        System.setProperty("standin.programData", dir.resolve("ProgramData").toString());
        ServicesStandIn.start(18162, 19162, Path.of("stubs/seed.json"));
        Path app = dir.resolve("app");
        install(app, "1.0.0");
        Files.write(app.resolve("launcher.jar"), new byte[0]);
        Path overlay = TillProgram.overlayRoot(dir.resolve("ProgramData").toString());
        Files.createDirectories(overlay);
        var self = TillProgram.detect(app.resolve(TillProgram.DESKTOP_JAR), app, overlay, new String[1]).orElseThrow();
        var link = new TillLink("http://127.0.0.1:19162");
        link.heartbeat(new TillLink.Heartbeat(null, "login", false, false, false, false, 30, false, "1.0.0", 7));
        var probe = new TillUpdateProbe(self, "http://127.0.0.1:19162", () -> true);
        // Only 1.0.0 is installed, so the probe has no target.
        assertNull(probe.probe().target());

        Path pushed = install(overlay.resolve("1.0.1"), "1.0.1");
        var target = probe.probe().target();
        assertEquals("1.0.1", target.version());
        assertEquals(pushed, target.jar());
        // The chosen version is also written to current.txt in the overlay root.
        assertEquals("1.0.1", Files.readString(overlay.resolve("current.txt")));
    }
}
