package bg.market.desktop.ui;

import bg.market.desktop.TillHome;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tracks the last УНП sequence of each fiscal device, asks the CTRL36 server
 * where a device stands and reports printed numbers to it, keeping the ones not
 * yet reported in a queue file.
 */
final class UnpFloors {

  static final Duration REPORT_EVERY = Duration.ofSeconds(30);
  static final int ASK_SECONDS = 5;
  /**
   * How long an answer obtained without reaching the server is kept before the
   * server is asked again; an answer the server gave is kept for the whole run.
   */
  static final Duration ASK_AGAIN_AFTER = Duration.ofMinutes(10);

  /** A УНП: the device serial (8 characters), a 4-character code and a 7-digit sequence. */
  private static final Pattern UNP = Pattern.compile("([A-Za-z0-9]{8})-[A-Za-z0-9]{4}-(\\d{7})");

  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm")
      .withZone(ZoneId.systemDefault());

  private record Asked(Long last, Instant at, boolean serverReached, boolean oldProgram) {}

  private static final Function<String, OptionalLong> NONE = serial -> OptionalLong.empty();
  /** The instance shared by the whole run. */
  private static volatile UnpFloors shared;

  private final Function<Map<String, Object>, JsonNode> agent;
  private final Executor reporting;
  private final Clock clock;
  private final Map<String, Asked> asked = new ConcurrentHashMap<>();
  private final Map<String, Long> printed = new ConcurrentHashMap<>();
  private final Map<String, Long> reported = new ConcurrentHashMap<>();
  private final AtomicBoolean reportInFlight = new AtomicBoolean();
  private volatile Instant lastReport = Instant.EPOCH;
  private final Path queue;
  private final Function<String, OptionalLong> deviceFloor;
  private final Function<String, OptionalLong> typedFloor;
  /** Attempts to read a device's own last number before giving up on it. */
  static final int DEVICE_TRIES = 3;
  /** Serials whose number is held back until the device tells its last one. */
  private final Set<String> holding = ConcurrentHashMap.newKeySet();
  /** failed device reads per serial */
  private final Map<String, Integer> deviceTries = new ConcurrentHashMap<>();
  /** devices that did not tell their last number after all tries */
  private final Set<String> gaveUp = ConcurrentHashMap.newKeySet();
  /** the last number each device reported through its driver */
  private final Map<String, Long> deviceFloors = new ConcurrentHashMap<>();
  private volatile Consumer<String> log = System.err::println;

  UnpFloors(Function<Map<String, Object>, JsonNode> agent, Executor reporting, Clock clock) {
    this(agent, reporting, clock, null);
  }

  UnpFloors(Function<Map<String, Object>, JsonNode> agent, Executor reporting, Clock clock, Path queue) {
    this(agent, reporting, clock, queue, NONE, NONE);
  }

  UnpFloors(Function<Map<String, Object>, JsonNode> agent, Executor reporting, Clock clock,
            Path queue, Function<String, OptionalLong> deviceFloor, Function<String, OptionalLong> typedFloor) {
    this.agent = agent;
    this.reporting = reporting;
    this.clock = clock;
    this.queue = queue;
    this.deviceFloor = deviceFloor;
    this.typedFloor = typedFloor;
    readQueue();
  }

  /** Where notices are logged instead of stderr. */
  UnpFloors logTo(Consumer<String> where) {
    log = where;
    return this;
  }

  /** Where numbers not yet reported to the server are kept. */
  static Path queueFile() {
    return TillHome.file("unp-to-report.properties");
  }

  /** The shared instance, or {@code null} if none was set. */
  static UnpFloors shared() {
    return shared;
  }

  static void share(UnpFloors floors) {
    shared = floors;
  }

  /**
   * The last sequence known for {@code serial}, from the server, the device or
   * the typed floor, whichever is highest. {@code null} when nothing is known or
   * while the device is held.
   */
  Long lastElsewhere(String serial) {
    if (serial == null) {
      return null;
    }
    long typed = floorOf(typedFloor, serial);
    Asked known = asked.get(serial);
    Instant now = clock.instant();
    // A cached answer is reused when the server gave it, or when an offline answer is younger than
    // ASK_AGAIN_AFTER; an offline answer at 10:00 is asked again from 10:10 on.
    if (known != null && (known.serverReached() || now.isBefore(known.at().plus(ASK_AGAIN_AFTER)))) {
      return maxOf(known.last(), typed);
    }
    Long server = null;
    try {
      // The ask carries the highest number known locally, so asking also delivers it; the server's
      // reply is then treated as reported below.
      JsonNode answer = agent.apply(Map.of("floors", List.of(Map.of("serial", serial, "last",
          Math.max(printed.getOrDefault(serial, 0L), typed)))));
      server = lastOf(answer, serial);
    } catch (RuntimeException unreachable) {
      // offline is a normal state, asked again later
    }
    if (server != null) {
      reported.merge(serial, server, Math::max); // the ask is the delivery
    }
    Long last = server;
    boolean oldProgram = false;
    // Zero from the server with nothing typed is the one case where the device is consulted; a
    // null server answer (offline) skips it and caches the offline state.
    if (server != null && server.longValue() == 0L && typed == 0L) {
      // The server knows no number for this device and none was typed: ask the device itself.
      OptionalLong device = readDevice(serial);
      if (device.isEmpty()) {
        // Each failed read counts once per ask; with DEVICE_TRIES at 3 the first two failures hold
        // the number back and return null, the third gives up and logs.
        int tries = deviceTries.merge(serial, 1, Integer::sum);
        if (tries < DEVICE_TRIES) {
          // hold the number back; the device may answer a later try
          holding.add(serial);
          // Persisted before returning so the hold-related queue state is on disk even though
          // nothing is cached in asked.
          writeQueue();
          return null;
        }
        gaveUp.add(serial);
        log.accept("УНП " + serial + ": апаратът не каза последния си номер (" + DEVICE_TRIES
            + " опита), сървърът на CTRL36 не го знае за тази каса - номерата продължават от базата на касата. "
            + "Ако апаратът е печатал УНП преди (преинсталиране без лиценз, друга програма), те ще се повторят.");
      } else if (device.getAsLong() > 0L) {
        // A device number above zero means another program printed before; oldProgram stays true
        // unless the server answers with a positive number.
        deviceFloors.put(serial, device.getAsLong());
        oldProgram = true;
        Long rebound = null;
        try {
          // tell the server the device's own number and see what it answers
          rebound = lastOf(agent.apply(Map.of("floors", List.of(Map.of("serial", serial,
              "last", 0L, "device", device.getAsLong())))), serial);
        } catch (RuntimeException unreachable) {
          // server down: the device's number alone is used
        }
        boolean moved = rebound != null && rebound > 0L;
        if (moved) {
          reported.merge(serial, rebound, Math::max);
          // The higher of the two wins: server 120 and device 150 give 150.
          last = Math.max(rebound, device.getAsLong());
          oldProgram = false;
        }
        log.accept("УНП " + serial + ": подът " + sequence(device.getAsLong())
            + " е прочетен от драйвера на апарата (не е въведен на ръка); "
            + (moved ? "сървърът на CTRL36 върна " + sequence(rebound)
                + " - апаратът е свързан наново с тази каса"
                : "сървърът на CTRL36 не върна номер за тази каса")
            + "; следващият УНП е над "
            + sequence(moved ? last : device.getAsLong()) + ", ако базата на касата няма по-голям.");
      }
    } else if (server != null && server.longValue() == 0L) {
      // The server knows no number for this device, but one was typed: continue from it.
      last = typed;
      oldProgram = true;
      // The typed number enters printed so the next report carries it to the server.
      printed.merge(serial, typed, Math::max);
    }
    // Released on every path that reaches here, including after giving up, so a sale is never held
    // forever.
    holding.remove(serial); // settled: the floor this sale draws against is known
    asked.put(serial, new Asked(last, now, server != null, oldProgram));
    writeQueue();
    // Only a number learned from elsewhere is pushed at once; an ordinary answer already came from
    // the server.
    if (oldProgram) {
      reportIfDue();
    }
    // The typed floor is added again because last may be null or lower, for instance when the
    // device was asked.
    return maxOf(last, typed);
  }

  /**
   * Whether {@code serial}'s number is held back because its device has not yet
   * told its last one.
   */
  boolean holding(String serial) {
    return serial != null && holding.contains(serial);
  }

  /**
   * The last number {@code serial}'s device reported through its driver this run,
   * or {@code null} when none was read.
   */
  Long deviceFloor(String serial) {
    return serial == null ? null : deviceFloors.get(serial);
  }

  private OptionalLong readDevice(String serial) {
    try {
      OptionalLong floor = deviceFloor.apply(serial);
      // A null from the source is treated like an empty answer.
      return floor == null ? OptionalLong.empty() : floor;
    } catch (RuntimeException unreadable) {
      return OptionalLong.empty(); // a read that fails counts as no answer
    }
  }

  /**
   * Records the last number the cashier typed for {@code serial}'s device and
   * releases a hold on it.
   */
  void typed(String serial, long last) {
    // Zero and negatives are ignored, matching parseTyped, which never yields them.
    if (serial == null || last < 1L) {
      return;
    }
    printed.merge(serial, last, Math::max);
    holding.remove(serial);
    writeQueue();
    reportIfDue();
  }

  /**
   * Reads what the cashier wrote: a whole УНП of this device, or a bare sequence
   * of up to seven digits; anything else, or zero, does not parse.
   */
  static OptionalLong parseTyped(String text, String serial) {
    String value = text == null ? "" : text.trim();
    Matcher whole = UNP.matcher(value);
    if (whole.matches()) {
      // A whole УНП of another device is refused rather than read as a bare sequence.
      return serial != null && serial.equals(whole.group(1))
          ? positive(Long.parseLong(whole.group(2))) : OptionalLong.empty();
    }
    return value.matches("\\d{1,7}")
        ? positive(Long.parseLong(value)) : OptionalLong.empty();
  }

  private static OptionalLong positive(long value) {
    return value > 0 ? OptionalLong.of(value) : OptionalLong.empty();
  }

  /** The positive floor a source gives for {@code serial}, or 0. */
  private static long floorOf(Function<String, OptionalLong> source, String serial) {
    try {
      OptionalLong floor = source.apply(serial);
      // Null, empty, zero, negative and a throwing source all collapse to 0, meaning no floor.
      return floor == null || floor.isEmpty() || floor.getAsLong() <= 0L ? 0L : floor.getAsLong();
    } catch (RuntimeException unreadable) {
      return 0L;
    }
  }

  private static String sequence(long value) {
    return String.format("%07d", value);
  }

  private static Long maxOf(Long known, long typed) {
    if (known == null) {
      // Zero typed means nothing typed, so null stays null instead of becoming 0.
      return typed > 0L ? Long.valueOf(typed) : null;
    }
    return Math.max(known, typed);
  }

  /**
   * Learns from a printed УНП and reports it, at most once per
   * {@link #REPORT_EVERY}.
   */
  void printed(String unp) {
    Matcher m = unp == null ? null : UNP.matcher(unp);
    if (m == null || !m.matches()) {
      return;
    }
    printed.merge(m.group(1), Long.parseLong(m.group(2)), Math::max);
    writeQueue();
    reportIfDue();
  }

  void reportIfDue() {
    Instant now = clock.instant();
    // The time gate comes before the flag, so a call inside REPORT_EVERY never touches it; the
    // compare-and-set keeps a second report from starting while one runs.
    if (now.isBefore(lastReport.plus(REPORT_EVERY))
        || !reportInFlight.compareAndSet(false, true)) {
      return;
    }
    // Only devices whose printed number is above the last one the server confirmed are sent.
    List<Map<String, Object>> due = printed.entrySet().stream()
        .filter(e -> e.getValue() > reported.getOrDefault(e.getKey(), 0L))
        .map(e -> Map.<String, Object>of("serial", e.getKey(), "last", e.getValue()))
        .toList();
    if (due.isEmpty()) {
      // Nothing due: the flag is released but lastReport is not moved, so the next print may
      // report at once.
      reportInFlight.set(false);
      return;
    }
    // Set before the send, so a failed send is also not retried until REPORT_EVERY has passed.
    lastReport = now;
    reporting.execute(() -> {
      try {
        JsonNode answer = agent.apply(Map.of("floors", due));
        for (Map<String, Object> device : due) {
          String serial = (String) device.get("serial");
          // A device is marked reported only with the number the server echoes back, not the one
          // sent.
          Long kept = lastOf(answer, serial);
          if (kept != null) {
            reported.merge(serial, kept, Math::max);
          }
        }
        writeQueue();
      } catch (RuntimeException unreachable) {
        // no connectivity: the queue waits on disk
      } finally {
        reportInFlight.set(false);
      }
    });
  }

  /** Plain words about where this device's numbers stand, or {@code null} when nothing is known. */
  String statusFor(String serial) {
    if (holding(serial)) {
      return "УНП: апаратът още не е казал докъде е стигнала старата програма - бонът излиза без УНП от CTRL36, докато апаратът отговори или въведеш номера в полето отдолу.";
    }
    Asked known = serial == null ? null : asked.get(serial);
    if (known == null) {
      return null;
    }
    if (gaveUp.contains(serial) && !known.oldProgram()) {
      return "УНП: апаратът не каза докъде е стигнала старата програма - номерата продължават от базата на касата. "
             + "Ако апаратът е печатал УНП с друга програма, въведи последния ѝ номер в полето отдолу.";
    }
    // The larger of the cached answer and what was printed since; null counts as 0.
    long highest = Math.max(known.last() == null ? 0L : known.last(),
        printed.getOrDefault(serial, 0L));
    Long device = deviceFloors.get(serial);
    // Shown only when nothing else is known, so a device reading never hides a higher number.
    if (device != null && highest == 0L) {
      return "УНП: апаратът казва, че старата програма е стигнала до " + String.format("%07d", device)
             + " - CTRL36 продължава след него, ако базата на касата още няма УНП за апарата.";
    }
    String after = known.oldProgram() ? " (след старата програма)" : "";
    if (!known.serverReached()) {
      return "УНП: сървърът на CTRL36 не отговори ("
          + TIME.format(known.at()) + ") - номерата продължават от базата на касата"
          + (highest > 0 ? " и от " + String.format("%07d", highest) + after : "") + ".";
    }
    return "УНП: последният на този апарат е "
        + String.format("%07d", highest) + after + " - пази се и на сървъра на CTRL36.";
  }

  private void readQueue() {
    if (queue == null || !Files.exists(queue)) {
      return;
    }
    Properties left = new Properties();
    try (Reader in = Files.newBufferedReader(queue, StandardCharsets.UTF_8)) {
      left.load(in);
    } catch (IOException | RuntimeException unreadable) {
      // An unreadable file leaves the queue empty; the next write then replaces it with memory's
      // content.
      return;
    }
    for (String serial : left.stringPropertyNames()) {
      try {
        // Merged with max, so a number already learned in memory is never lowered by the file.
        printed.merge(serial, Long.parseLong(left.getProperty(serial).trim()), Math::max);
      } catch (NumberFormatException garbled) {
        // a garbled line is skipped
      }
    }
  }

  /**
   * Synchronized because the reporting executor and sale threads both write the same temp file.
   */
  private synchronized void writeQueue() {
    if (queue == null) {
      return;
    }
    Properties left = new Properties();
    printed.forEach((serial, last) -> {
      // The file holds only numbers the server has not yet confirmed; once all are confirmed it is
      // deleted.
      if (last > reported.getOrDefault(serial, 0L)) {
        left.setProperty(serial, String.valueOf(last));
      }
    });
    try {
      if (left.isEmpty()) {
        Files.deleteIfExists(queue);
        return;
      }
      Files.createDirectories(queue.getParent());
      // written to a temporary file, then moved into place
      Path temp = queue.resolveSibling(queue.getFileName() + ".tmp");
      try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
        left.store(out, "CTRL36 - the last УНП of each fiscal device, not yet on the vendor's server");
      }
      // The atomic move means a crash leaves either the old or the new file, never a half-written
      // one.
      Files.move(temp, queue,
          StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException | RuntimeException unwritable) {
      // no disk: the reports keep happening from memory, this run at least
    }
  }

  private static Long lastOf(JsonNode answer, String serial) {
    if (answer == null) {
      return null;
    }
    for (JsonNode device : answer.path("floors")) {
      // The first entry for the serial with a numeric last is taken; a missing or non-numeric one
      // gives null, treated as no answer.
      if (serial.equals(device.path("serial").asText()) && device.path("last").canConvertToLong()) {
        return device.path("last").asLong();
      }
    }
    return null;
  }
}
