package bg.market.desktop.catalogue;

import bg.market.desktop.TillHome;
import bg.market.desktop.api.ApiClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The till's local article index: the catalogue read from the services in the background and
 * kept on disk, so lookup and search by name and barcode go on while the services are away.
 */
public final class ArticleIndex {

    static final Duration EVERY = Duration.ofMinutes(5);
    /** A nudge sooner than this after the last read does nothing. */
    static final Duration NUDGE_AFTER = Duration.ofMinutes(1);

    private final ApiClient api;
    private final Path file;
    /**
     * One thread runs the disk read, the refreshes and the nudges in turn, so ready and the file
     * are never written by two tasks at once.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "article-index");
        thread.setDaemon(true);
        return thread;
    });
    private volatile CatalogueSnapshot ready;
    private volatile Instant lastRead = Instant.EPOCH;

    ArticleIndex(ApiClient api, Path file) {
        this.api = api;
        this.file = file;
    }

    public static ArticleIndex over(ApiClient api) {
        return new ArticleIndex(api, TillHome.file("catalogue.json"));
    }

    /** Takes the copy on disk at once, then reads the services now and every few minutes. */
    public void start() {
        // Queued ahead of the first refresh on the same thread, so the disk copy serves until the
        // services answer.
        worker.execute(this::readDisk);
        // An initial delay of 0 means the first read of the services follows the disk read at
        // once.
        worker.scheduleWithFixedDelay(this::refresh, 0, EVERY.toSeconds(), TimeUnit.SECONDS);
    }

    /** Reads the services again soon, unless they were read a moment ago. */
    public void nudge() {
        // The isShutdown check keeps execute from throwing RejectedExecutionException after
        // close().
        if (Instant.now().isAfter(lastRead.plus(NUDGE_AFTER)) && !worker.isShutdown()) {
            worker.execute(this::refresh);
        }
    }

    public void close() {
        worker.shutdownNow();
    }

    /** The latest catalogue, or null before any was read. */
    public CatalogueSnapshot ready() {
        return ready;
    }

    void readDisk() {
        // Skipped once a catalogue is held, so an older disk copy never replaces a newer read.
        if (ready != null || !Files.exists(file)) return;
        try (InputStream in = Files.newInputStream(file)) {
            ready = new CatalogueSnapshot(Catalogue.read(in, api.objectMapper()));
        } catch (IOException | RuntimeException unreadable) {
            System.err.println("The article index on disk is not readable: " + unreadable);
        }
    }

    void refresh() {
        // Set before the call, so a failed read also holds nudges back for a minute.
        lastRead = Instant.now();
        try {
            byte[] read = api.getStreamed("/api/products/catalogue", InputStream::readAllBytes);
            // Parsed before anything is written, so an answer that does not parse leaves the file
            // on disk as it was.
            ready = new CatalogueSnapshot(Catalogue.read(new ByteArrayInputStream(read), api.objectMapper()));
            // The answer is kept as it came, for the next start without the services.
            Path part = file.resolveSibling(file.getFileName() + ".part");
            // Written beside the file and moved over it, so the file is never left half written. A
            // file system without atomic moves throws an IOException, which the catch below
            // swallows.
            Files.write(part, read);
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException away) {
            // The services are away: the copy already held keeps serving.
        }
    }
}
