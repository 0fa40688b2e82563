package bg.market.desktop.fiscal;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Кратък дневник на обмена с фискалното устройство. Всички заявки се пазят само докато е включен (помощ или
 * маркер на компютъра); отказите се пазят винаги и при зададена папка се записват и във файл.
 */
public final class FiscalErrorLog {

    /** Най-много редове в общия дневник. */
    static final int CAPACITY = 300;

    /** Имена на командите по код. */
    private static final Map<Integer, String> NAMES = Map.ofEntries(
            Map.entry(0x20, "статус"), Map.entry(0x21, "версия"),
            Map.entry(0x24, "изчистване на дисплея"), Map.entry(0x27, "дисплей"),
            Map.entry(0x2A, "чекмедже"), Map.entry(0x2E, "отваряне на нефискален бон"),
            Map.entry(0x2F, "затваряне на нефискален бон"),
            Map.entry(0x30, "отваряне на фискален бон"), Map.entry(0x31, "продажба"),
            Map.entry(0x33, "междинна сума"), Map.entry(0x35, "плащане"),
            Map.entry(0x37, "свободен текст"),
            Map.entry(0x38, "затваряне на бон"), Map.entry(0x39, "анулиране на бон"),
            Map.entry(0x3A, "дубликат"),
            Map.entry(0x3B, "служебно въвеждане/извеждане"),
            Map.entry(0x45, "програмиране на параметри"), Map.entry(0x49, "програмиране на ред"),
            Map.entry(0x60, "номера на фискалната памет"),
            Map.entry(0x64, "четене на плащанията"), Map.entry(0x65, "четене на параметрите"),
            Map.entry(0x68, "дата и час"),
            Map.entry(0x69, "четене на ред"), Map.entry(0x6E, "регистри"),
            Map.entry(0x71, "номер на последния бон"),
            Map.entry(0x7A, "подробен отчет на ФП"), Map.entry(0x7B, "кратък отчет на ФП"),
            Map.entry(0x7C, "дневен отчет"));

    /** Дневникът на тази каса. */
    private static final FiscalErrorLog TILL =
            new FiscalErrorLog(
                    Clock.systemUTC(),
                    CAPACITY,
                    () -> FiscalTraceSwitch.forThisComputer().markerSet());

    /** Най-много пазени откази. */
    static final int REFUSALS = 50;

    private final Clock clock;
    private final int capacity;
    private final BooleanSupplier marker;
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    /** Последните откази на устройството. */
    private final ArrayDeque<String> refusals = new ArrayDeque<>();

    /** До кога е отворена помощта; {@code null}, ако е затворена. */
    private volatile Instant helpUntil;

    /** Файлът за откази; {@code null}, докато не е зададена папка. */
    private volatile FiscalRefusalFile file;

    private final FiscalRefusalTrace refusalTrace;

    FiscalErrorLog(Clock clock, int capacity, BooleanSupplier marker) {
        this.clock = clock;
        this.capacity = capacity;
        this.marker = marker;
        this.refusalTrace = new FiscalRefusalTrace(clock);
    }

    public static FiscalErrorLog get() {
        return TILL;
    }

    /** Отваря помощта до посочения момент или, ако няма такъв, за едно денонощие. */
    public void helpOpened(Instant until) {
        // With no end time the help stays open for 86400 s, which is one day from the log's clock.
        this.helpUntil = until != null ? until : this.clock.instant().plusSeconds(86400);
    }

    public void helpClosed() {
        this.helpUntil = null;
    }

    public boolean helpIsOpen() {
        var until = this.helpUntil;
        return until != null && this.clock.instant().isBefore(until);
    }

    /** Дали общият дневник е включен: отворена помощ или поставен маркер. */
    public boolean isOn() {
        if (helpIsOpen()) return true;
        try {
            // A marker that cannot be read is treated as unset, so the log stays off instead of
            // failing.
            return marker.getAsBoolean();
        } catch (RuntimeException markerUnreadable) {
            return false;
        }
    }

    /** Зарежда последните откази от папката и продължава да ги записва там. */
    public void keepRefusalsIn(Path folder) {
        try {
            var kept = new FiscalRefusalFile(folder.resolve("fiscal-refusals.log"), clock);
            var earlier = kept.load();
            synchronized (refusals) {
                // Only the last REFUSALS lines from disk are loaded, so an older larger file
                // cannot grow the in-memory list past its limit.
                for (String line : earlier.subList(Math.max(0, earlier.size() - REFUSALS), earlier.size()))
                    add(refusals, line, REFUSALS);
            }
            // The file is set only after loading succeeds, so a failed load leaves refusals in
            // memory only.
            file = kept;
            refusalTrace.keepIn(folder);
        } catch (RuntimeException cannotSave) {
            // Записът на откази е помощен и не бива да спира работата.
        }
    }

    /** Записва един обмен: заявка и отговор. Никога не хвърля. */
    public void record(byte[] sent, byte[] received) {
        try {
            // The trace receives every exchange, even when the general log is off and nothing was
            // refused.
            var refused = refused(received);
            refusalTrace.record(sent, received, refused);
            var on = isOn();
            // Accepted exchanges are dropped unless the general log is on; refusals are always
            // kept.
            if (!refused && !on) return;
            var entry = Instant.now(clock) + " " + line(sent, received);
            // Each deque is guarded by its own lock, so readers never see one in the middle of
            // trimming.
            if (on) synchronized (lines) {
                add(lines, entry, capacity);
            }
            if (refused) synchronized (refusals) {
                add(refusals, entry, REFUSALS);
            }
            var kept = file;
            // The field is read once into a local, so a folder set at the same time cannot change
            // it between the null check and the append.
            if (refused && kept != null) kept.append(entry);
        } catch (RuntimeException absorbed) {
            // Дневникът не бива да пречи на работата с устройството.
        }
    }

    /**
     * Oldest-first ring: after adding, the oldest entries are removed until at most max remain.
     */
    private static void add(ArrayDeque<String> ring, String line, int max) {
        ring.addLast(line);
        while (ring.size() > max) ring.removeFirst();
    }

    public List<String> recent() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    public List<String> refusals() {
        synchronized (refusals) {
            return List.copyOf(refusals);
        }
    }

    /** Дали отговорът е отказ: липсващ, NAK, непознат или ACK с кодове за грешка различни от '0'. */
    static boolean refused(byte[] received) {
        // No answer at all counts as a refusal, so timeouts are kept as well.
        if (received == null || received.length == 0) return true;
        int first = received[0] & 0xFF;
        // 0x02 opens a data response and counts as accepted; its contents are not inspected.
        if (first == 0x02) return false;
        if (first == 0x06) {
            // An ACK shorter than 7 bytes, or with a status byte at index 2 or 3 other than '0',
            // counts as a refusal.
            return received.length < 7 || received[2] != '0' || received[3] != '0';
        }
        return true;
    }

    /** Ред за дневника без съдържанието на данните, само команда и размери. */
    static String line(byte[] sent, byte[] received) {
        var out = new StringBuilder("> ");
        if (sent == null || sent.length < 4) {
            out.append("непълна заявка (").append(sent == null ? 0 : sent.length)
                    .append(" б.)");
        } else {
            // The command code is taken from byte 3; only the code and sizes are logged, never the
            // payload.
            int command = sent[3] & 0xFF;
            out.append(String.format("%02Xh", command)).append(' ')
                    .append(NAMES.getOrDefault(command, "команда"));
            // Seven bytes of framing are left out of the data count; a shorter frame reports 0
            // rather than a negative number.
            out.append(", данни ").append(Math.max(0, sent.length - 7)).append(" б.");
        }
        out.append("  < ");
        if (received == null || received.length == 0) {
            out.append("без отговор");
        } else {
            int first = received[0] & 0xFF;
            if (first == 0x15) out.append("NAK");
            else if (first == 0x06) {
                if (received.length < 7) out.append("непълен ACK (").append(received.length)
                        .append(" б.)");
                else out.append("ACK, FDError=").append(statusByte(received[2]))
                        .append(", CommandError=").append(statusByte(received[3]));
            }
            else if (first == 0x02) out.append("отговор с данни ")
                    .append(Math.max(0, received.length - 7)).append(" б.");
            else out.append("непознат отговор (").append(received.length).append(" б.)");
        }
        return out.toString();
    }

    /** Байт за състояние като шестнадесетична цифра, а ако не е такава - като код. */
    private static String statusByte(byte b) {
        char c = (char) (b & 0xFF);
        // Only '0'-'9' and 'a'-'f' are printed as they are; any other byte is shown as a hex code,
        // e.g. 'G' becomes 47h.
        if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) return String.valueOf(c);
        return String.format("%02Xh", b & 0xFF);
    }
}
