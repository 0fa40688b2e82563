package bg.market.desktop.ui;

import bg.market.desktop.TillHome;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Sales put aside to be fiscalized later, and those already fiscalized later, kept between
 * launches. Every pause given or lifted is told to the listeners.
 */
public final class FiscalLater {

    private static FiscalLater shared;

    private final Path file;
    /** "waiting.{sale}" and "later.{sale}", each with its time. */
    private final Properties kept = new Properties();
    /**
     * Copy-on-write so a listener can be added while another thread is notifying the listeners.
     */
    private final List<BiConsumer<UUID, Boolean>> listeners = new CopyOnWriteArrayList<>();

    FiscalLater(Path file) {
        this.file = file;
        // An unreadable file leaves the list empty. The next save overwrites the file and drops
        // what it held.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                kept.load(in);
            } catch (IOException unreadable) {
                // Starts empty; the next change rewrites the file.
            }
        }
    }

    public static synchronized FiscalLater shared() {
        if (shared == null) shared = new FiscalLater(TillHome.file("fiscal-later.properties"));
        return shared;
    }

    /** Told (sale, true) when a sale is put aside and (sale, false) when it leaves the waiting list. */
    void listen(BiConsumer<UUID, Boolean> listener) {
        listeners.add(listener);
    }

    /** Puts the sale aside; a sale already waiting keeps its first time. */
    void putAside(UUID sale) {
        synchronized (this) {
            // A repeated put-aside notifies no listener.
            if (kept.containsKey("waiting." + sale)) return;
            kept.setProperty("waiting." + sale, Instant.now().toString());
            save();
        }
        // Listeners run outside the lock so other callers are not held up while they run.
        listeners.forEach(l -> l.accept(sale, true));
    }

    /** The sale got its receipt later: it stops waiting and its time is kept. */
    void fiscalizedLater(UUID sale) {
        synchronized (this) {
            // Not saved here; done saves this time together with the removal.
            kept.setProperty("later." + sale, Instant.now().toString());
        }
        done(sale);
    }

    /** The sale stops waiting. */
    void done(UUID sale) {
        synchronized (this) {
            kept.remove("waiting." + sale);
            save();
        }
        // Listeners are notified even when the sale was not waiting.
        listeners.forEach(l -> l.accept(sale, false));
    }

    synchronized List<UUID> waiting() {
        List<UUID> sales = new ArrayList<>();
        for (String key : kept.stringPropertyNames()) {
            // 8 is the length of "waiting.". A key whose remainder is not a UUID makes this throw.
            if (key.startsWith("waiting.")) sales.add(UUID.fromString(key.substring(8)));
        }
        return sales;
    }

    /** Since when the sale waits, or null. */
    synchronized Instant waitingSince(UUID sale) {
        return at("waiting." + sale);
    }

    /** When the sale was fiscalized later, or null. */
    synchronized Instant fiscalizedLaterAt(UUID sale) {
        return at("later." + sale);
    }

    private Instant at(String key) {
        String value = kept.getProperty(key);
        // Parses the Instant.toString form these times are written in.
        return value == null ? null : Instant.parse(value);
    }

    private void save() {
        // Rewrites the whole file. If the write fails, the change stays only in memory.
        try (OutputStream out = Files.newOutputStream(file)) {
            kept.store(out, "sales fiscalized later");
        } catch (IOException notSaved) {
            // Kept in memory for this run.
        }
    }
}
