package bg.market.desktop.timing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Background writer for the local timing logs.
 *
 * Offering a row only inserts it into a bounded queue.  A daemon thread drains
 * the queue and appends the rows to one CSV file per log prefix and local day.
 *
 * Files older than {@code keepDays} are deleted, and the folder is kept under
 * {@code maxBytes} by deleting the oldest earlier days; rows that still do not
 * fit are dropped.
 */
final class TimingFiles implements AutoCloseable {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * Millisecond local timestamp with no zone; rows are rendered in the clock's zone, so a zone
     * change shifts the written times.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final String SUFFIX = ".csv";
    /** Length of "-yyyy-MM-dd" plus the suffix. */
    private static final int DAY_TAIL = 11 + SUFFIX.length();

    /** One accepted row: fully formatted columns, written verbatim. */
    private record Row(String prefix, String header, long at, String columns) {}

    /**
     * Pairs a parsed file date with its path so files can be sorted by day, then by name.
     */
    private record DayFile(LocalDate day, Path file) {}

    private final BlockingQueue<Row> queue;
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong written = new AtomicLong();
    /**
     * Raised for each accepted row and lowered when it is written or dropped; drain waits on this
     * rather than on the queue size.
     */
    private final AtomicLong pending = new AtomicLong();
    /** Default bound for {@link #drain()}, so a write stuck on the disk cannot hang shutdown. */
    static final long DRAIN_WAIT_MS = 5_000L;
    /** Serialises writes with each other and with direct calls to {@link #clean(LocalDate)}. */
    private final ReentrantLock writing = new ReentrantLock();
    private final int keepDays;
    private final long maxBytes;
    private final Clock clock;
    private final Path fallback;
    /**
     * Volatile because folderReady may switch it to the fallback on the worker thread while dir()
     * is read elsewhere.
     */
    private volatile Path dir;
    private volatile boolean closed;
    private volatile Thread thread;
    /** Day the folder was last cleaned and measured. */
    private LocalDate cleanedFor;
    /** Bytes left standing after the last clean, maintained as rows are written so the cap holds BETWEEN cleans rather than only after them. */
    private long folderBytes;

    /**
     * Non-positive keepDays, folder size or queue capacity are raised to 1, so an empty or zero
     * configuration still yields a working writer.
     */
    TimingFiles(Path dir, Path fallback, int keepDays, long maxFolderBytes, int queueCapacity, Clock clock) {
        this.fallback = fallback;
        this.dir = dir;
        this.keepDays = Math.max(1, keepDays);
        this.maxBytes = Math.max(1, maxFolderBytes);
        this.clock = clock;
        this.queue = new ArrayBlockingQueue<>(Math.max(1, queueCapacity));
    }

    /**
     * Accept one row.  NEVER blocks, never throws: a full queue or a closed
     * writer simply drops the row.
     */
    boolean offer(String prefix, String header, long atMillis, String columns) {
        // A row counts as pending until it is written or dropped; an empty queue
        // alone does not mean written, since the worker holds its batch in a
        // local list.
        pending.incrementAndGet();
        try {
            // Checking closed first keeps rows from being queued after close, when no worker would
            // drain them.
            if (closed || !queue.offer(new Row(prefix, header, atMillis, columns))) {
                pending.decrementAndGet();
                dropped.incrementAndGet();
                return false;
            }
            startIfNeeded();
            return true;
        } catch (RuntimeException | Error ex) {
            dropped.incrementAndGet();
            return false;
        }
    }

    long dropped() { return dropped.get(); }

    long written() { return written.get(); }

    Path dir() { return dir; }

    private void startIfNeeded() {
        // Unsynchronised fast path; the second check inside the lock stops two threads starting
        // two writers, and none starts once closed.
        if (thread != null) return;
        synchronized (this) {
            if (thread != null || closed) return;
            Thread writer = new Thread(this::run, "till-timing-writer");
            // Daemon, so an unfinished writer never keeps the JVM alive; close and drain are what
            // flush rows.
            writer.setDaemon(true);
            writer.setPriority(Thread.MIN_PRIORITY);
            thread = writer;
            writer.start();
        }
    }

    private void run() {
        while (!closed) {
            try {
                // The one second timeout lets the loop notice closed without being interrupted.
                Row first = queue.poll(1, TimeUnit.SECONDS);
                if (first == null) continue;
                List<Row> batch = new ArrayList<>();
                batch.add(first);
                // Takes whatever else is queued so a burst is written with one lock and one append
                // per file.
                queue.drainTo(batch);
                write(batch);
            } catch (InterruptedException ex) {
                // Interrupted: stop the writer.
                return;
            } catch (RuntimeException | Error ex) {
                // Never let one bad batch end the writer thread: it is not
                // restarted, so every row offered afterwards would be lost.
            }
        }
    }

    void drain() { drain(DRAIN_WAIT_MS); }

    /**
     * Writes whatever the queue holds and waits - at most {@code maxWaitMs} -
     * for rows already accepted to have been written or counted as dropped.
     *
     * An empty queue is not enough: the worker may still hold a batch in a
     * local list.  So the wait is on a counter that is raised for every
     * accepted row and lowered for every row written or dropped.
     *
     * The wait is bounded so a stuck disk cannot hang the caller; a queued
     * batch that cannot get the write lock in time is counted as dropped.
     *
     * @return true when everything pending was written or counted as dropped
     */
    boolean drain(long maxWaitMs) {
        // Negative waits are treated as zero, so drain then makes one non-blocking attempt.
        long until = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, maxWaitMs));
        try {
            List<Row> batch = new ArrayList<>();
            queue.drainTo(batch);
            // This batch runs on the caller's thread beside the worker; the write lock keeps the
            // two from appending at once.
            if (!batch.isEmpty() && !write(batch, until)) {
                return false;
            }
            while (pending.get() > 0) {
                long left = until - System.nanoTime();
                if (left <= 0) return false;
                // Polls every 2 ms at most, because the counter has no signal to wait on.
                LockSupport.parkNanos(Math.min(left, TimeUnit.MILLISECONDS.toNanos(2)));
                if (Thread.currentThread().isInterrupted()) return false;
            }
            return true;
        } catch (RuntimeException | Error ex) {
            return false;
        }
    }

    private void write(List<Row> batch) {
        write(batch, Long.MIN_VALUE);
    }

    /**
     * Writes a batch under {@link #writing}.  With a deadline the lock is tried
     * only until then, and a batch that could not be written is counted as
     * dropped.  Without one the call blocks until the lock is free.
     *
     * @param untilNanos {@link System#nanoTime()} deadline, or {@code Long.MIN_VALUE} for no deadline
     * @return true when the batch was handed to {@link #writeDay}
     */
    private boolean write(List<Row> batch, long untilNanos) {
        boolean locked = false;
        try {
            if (untilNanos == Long.MIN_VALUE) {
                writing.lock();
                locked = true;
            } else {
                try {
                    // An interrupt leaves locked false, so the batch is dropped and the interrupt
                    // flag is restored for the caller.
                    locked = writing.tryLock(Math.max(0, untilNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                if (!locked) {
                    dropped.addAndGet(batch.size());
                    return false;
                }
            }
            // Rows are grouped into runs with the same prefix and day; each run
            // goes to its own file.
            int i = 0;
            while (i < batch.size()) {
                Row head = batch.get(i);
                LocalDate day = dayOf(head.at());
                int end = i;
                // Only adjacent rows are grouped; rows alternating between prefixes give one file
                // append per run, each keeping queue order.
                while (end < batch.size()
                        && batch.get(end).prefix().equals(head.prefix())
                        && dayOf(batch.get(end).at()).equals(day)) {
                    end++;
                }
                writeDay(head.prefix(), head.header(), day, batch.subList(i, end));
                i = end;
            }
            return true;
        } finally {
            if (locked) writing.unlock();
            // Every row in this batch has now either reached the disk or been
            // counted as dropped, so it is no longer pending.
            pending.addAndGet(-batch.size());
        }
    }

    /** Makes sure {@link #dir} exists, switching to the fallback folder when it cannot be created. */
    private boolean folderReady() {
        try {
            Files.createDirectories(dir);
            return true;
        } catch (IOException | RuntimeException ex) {
            // The configured folder is unusable: switch to the fallback and
            // clean it on the next write.
            if (fallback != null && !dir.equals(fallback)) {
                dir = fallback;
                // Resetting the day forces the fallback folder to be cleaned and measured before
                // its first write.
                cleanedFor = null;
                try {
                    Files.createDirectories(dir);
                    return true;
                } catch (IOException | RuntimeException inner) {
                    return false;
                }
            }
            return false;
        }
    }

    private void writeDay(String prefix, String header, LocalDate day, List<Row> rows) {
        try {
            if (!folderReady()) {
                dropped.addAndGet(rows.size());
                return;
            }
            // Clean and measure the folder once after start-up, after a switch
            // to the fallback and whenever the date changes.
            LocalDate today = LocalDate.now(clock);
            // cleanedFor starts null, so the first write after start-up always cleans.
            if (!today.equals(cleanedFor)) {
                cleanedFor = today;
                // Rows are filed under their own timestamp's day, but retention and the size cap
                // are measured against today.
                folderBytes = clean(today, maxBytes);
            }
            Path file = dir.resolve(prefix + "-" + DAY.format(day) + SUFFIX);
            // A missing or unreadable file measures zero and so gets the header again.
            boolean fresh = sizeOf(file) == 0;
            byte[] payload = render(header, rows, fresh);
            if (payload.length > maxBytes) {
                // A batch bigger than the whole budget cannot be kept no matter
                // how much is deleted.
                dropped.addAndGet(rows.size());
                return;
            }
            if (folderBytes + payload.length > maxBytes) {
                // Asks the clean to leave room for this payload, e.g. limit 1000 and payload 200
                // cleans down to 800.
                folderBytes = clean(today, maxBytes - payload.length);
                // The clean may have deleted this file, which then needs its
                // header again.
                payload = render(header, rows, fresh = sizeOf(file) == 0);
                if (folderBytes + payload.length > maxBytes) {
                    // Nothing older is left to delete and the rows still do not fit.
                    dropped.addAndGet(rows.size());
                    return;
                }
            }
            // folderBytes counts only bytes this writer appended; anything else that grows the
            // folder is seen only at the next clean.
            Files.write(file, payload, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            folderBytes += payload.length;
            written.addAndGet(rows.size());
        } catch (IOException | RuntimeException ex) {
            // I/O failures drop the rows instead of propagating.
            dropped.addAndGet(rows.size());
        }
    }

    private byte[] render(String header, List<Row> rows, boolean freshFile) {
        StringBuilder sb = new StringBuilder();
        if (freshFile) sb.append(header).append('\n');
        for (Row row : rows) {
            sb.append(TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(row.at()), clock.getZone())))
                    .append(',').append(row.columns()).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Deletes every day older than {@code keepDays}, then the oldest days before
     * today until the folder fits under the size limit, and measures what
     * remains.  Only files named {@code <prefix>-yyyy-MM-dd.csv} are measured or
     * deleted.
     *
     * @return the bytes standing in the folder after cleaning
     */
    long clean(LocalDate today) {
        // Takes the same lock as a write, so a direct call never runs beside one.
        writing.lock();
        try {
            return clean(today, maxBytes);
        } finally {
            writing.unlock();
        }
    }

    private long clean(LocalDate today, long limit) {
        List<DayFile> files = new ArrayList<>();
        // Only files ending ".csv" are listed; dayOfName then keeps just names ending in a valid
        // date.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*" + SUFFIX)) {
            for (Path file : stream) {
                LocalDate day = dayOfName(file.getFileName().toString());
                if (day != null && Files.isRegularFile(file)) {
                    files.add(new DayFile(day, file));
                }
            }
        } catch (IOException | RuntimeException ex) {
            // An unreadable folder counts as over budget, so nothing is written
            // on top of it.
            return Long.MAX_VALUE / 2;
        }
        // The name is the tie-break so files from the same day are deleted in a stable order.
        files.sort(Comparator.comparing((DayFile f) -> f.day())
                .thenComparing(f -> f.file().getFileName().toString()));
        // keepDays complete days including today = today minus (keepDays - 1).
        LocalDate oldestKept = today.minusDays(keepDays - 1L);
        long total = 0;
        List<DayFile> kept = new ArrayList<>();
        for (DayFile candidate : files) {
            if (candidate.day().isBefore(oldestKept)) {
                deleteQuietly(candidate.file());
            } else {
                kept.add(candidate);
                total += sizeOf(candidate.file());
            }
        }
        // Only days before today are deleted for size, oldest first, until the
        // total fits under the limit.
        for (DayFile candidate : kept) {
            if (total <= limit) break;
            // Today's files are never deleted for size, so the total may stay over the limit and
            // later rows are dropped.
            if (!candidate.day().isBefore(today)) break;
            long size = sizeOf(candidate.file());
            // Only a confirmed delete lowers the total; a failed one still counts against the
            // budget.
            if (deleteQuietly(candidate.file())) total -= size;
        }
        return total;
    }

    /** Date embedded in a log file name, or null for anything that is not one of ours. */
    static LocalDate dayOfName(String name) {
        // The length must exceed the tail so at least one prefix character comes before the dash.
        if (!name.endsWith(SUFFIX) || name.length() <= DAY_TAIL
                || name.charAt(name.length() - DAY_TAIL) != '-') {
            return null;
        }
        try {
            return LocalDate.parse(name.substring(name.length() - DAY_TAIL + 1, name.length() - SUFFIX.length()), DAY);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    private LocalDate dayOf(long atMillis) {
        return LocalDate.ofInstant(Instant.ofEpochMilli(atMillis), clock.getZone());
    }

    private static long sizeOf(Path file) {
        try {
            return Files.size(file);
        } catch (IOException ex) {
            // A missing or unreadable file counts as empty for both size totals and header
            // decisions.
            return 0;
        }
    }

    private static boolean deleteQuietly(Path file) {
        try {
            return Files.deleteIfExists(file);
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public void close() {
        // Setting closed first stops new rows and lets the worker leave its loop within about a
        // poll timeout.
        closed = true;
        Thread writer = thread;
        if (writer != null) {
            try {
                // Bounded so a writer stuck on the disk cannot hang close beyond two seconds plus
                // the drain bound.
                writer.join(2_000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        // Anything still queued or still in the worker's hand gets one last
        // bounded write; whatever does not land in time is counted as dropped.
        drain();
    }
}
