/*
 * Keeps a lasting per-sale record of fiscal receipt printing, so that a till can decide after a
 * crash or restart whether a sale's receipt must be printed, is already printed, is printing now,
 * or needs a person to check. Each step is appended as one JSON line to a day file in the main
 * folder, or in the fallback folder when that write fails. refresh reads only newly added whole
 * lines from both folders, sorts them by time and folds them into one Entry and one Claim per
 * sale. Writers in this JVM queue on a per-folder ReentrantLock, and writers in other programs on
 * a file lock, and claimPrint takes its verdict and writes its CLAIMED step inside one such lock.
 */
package bg.market.desktop.fiscal;

import bg.market.desktop.TillHome;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class FiscalJournal {

	/**
	 * Day files older than this are deleted on the first refresh: a file dated 61 days back goes,
	 * while one dated 60 days back stays.
	 */
	static final Duration KEEP = Duration.ofDays(60);

	/**
	 * Only day files from this many days back up to today are read, so steps older than that never
	 * reach entries even though their files are kept until KEEP.
	 */
	public static final int DAYS_READ = 14;

	/**
	 * How long lockFolder polls for the cross-program file lock before the step goes ahead without
	 * it.
	 */
	static final Duration LOCK_WAIT = Duration.ofSeconds(5);

	static final String LOCK_FILE = "journal.lock";

	private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;

	/**
	 * One in-program lock per absolute folder path, shared by every FiscalJournal in this JVM that
	 * uses that folder, because a FileLock cannot be taken twice by one JVM.
	 */
	private static final Map<Path, ReentrantLock> FOLDER_LOCKS = new ConcurrentHashMap<>();

	private static FiscalJournal shared;

	/**
	 * Lazily builds the one instance for the till home folder, with a folder under the system temp
	 * directory as fallback; synchronized so that concurrent first calls get the same object.
	 */
	public static synchronized FiscalJournal get() {
		if (shared == null)
			shared = new FiscalJournal(TillHome.file("fiscal-journal"),
					Path.of(System.getProperty("java.io.tmpdir"), "market-pos-fiscal-journal"), Clock.systemDefaultZone());
		return shared;
	}

	/**
	 * The writer of a claim: pid and start time tell a live owner from a reused pid, and the
	 * random journal id makes owners differ between instances, which foldClaim relies on when
	 * matching a release to its claim.
	 */
	record Owner(long pid, Instant started, String journal) {

		static Owner thisProcess() {
			ProcessHandle self = ProcessHandle.current();
			// The start instant is null when the platform does not report it.
			return new Owner(self.pid(), self.info().startInstant().orElse(null), UUID.randomUUID().toString());
		}

	}

	@FunctionalInterface
	interface Processes {

		boolean alive(long pid, Instant started);

		/**
		 * A live process counts as the owner when its start time is within 2 seconds of the
		 * recorded one, when no start time was recorded, or when its own start time cannot be
		 * read; an unknown or dead pid gives false.
		 */
		static Processes system() {
			// a reused pid counts only if the process start time matches
			return (pid, started) -> ProcessHandle.of(pid).filter(ProcessHandle::isAlive)
					.map(process -> started == null || process.info().startInstant()
							.map(began -> Math.abs(Duration.between(began, started).toMillis()) < 2_000).orElse(true))
					.orElse(false);
		}

	}

	/**
	 * Latest CLAIMED step for a sale as folded from the files; open turns false once the same
	 * owner's RELEASED arrives.
	 */
	record Claim(Owner owner, Instant at, boolean open) {
	}

	/**
	 * Folded state of one sale; every field except saleId and simulated may be null until its step
	 * arrives, and printed and nothingIssued are Boolean so that unknown differs from false.
	 */
	public record Entry(UUID saleId, BigDecimal total, Instant sentAt, Instant intentAt, String lastBefore,
			String deviceSerial, boolean simulated, Instant resultAt, Boolean printed, String document, String message,
			Instant linkedAt, String linkProblem, String decision, Instant decidedAt, Instant refusedAt,
			Boolean nothingIssued, Instant reopenedAt) {

		public boolean issuedNothing() {
			// A FALSE left by fold for an unanswered earlier attempt keeps this false even if the
			// latest result reported nothing issued.
			return printingBegan() && !surelyPrinted() && Boolean.TRUE.equals(nothingIssued);
		}

		public boolean lastSendRefused() {
			// A refusal counts only if it is not older than the last SENT, so a resend after a
			// refusal clears it; with no SENT at all, any refusal counts.
			return refusedAt != null && (sentAt == null || !refusedAt.isBefore(sentAt));
		}

		public boolean printingBegan() {
			return intentAt != null;
		}

		public boolean surelyPrinted() {
			// Either the device reported success or a person confirmed the print.
			return Boolean.TRUE.equals(printed) || Decision.PRINTED_CONFIRMED.equals(decision);
		}

		public boolean printedOnlyInSimulation() {
			// A success on a simulated device that nobody confirmed; fold drops such a print when
			// a newer intent arrives.
			return simulated && Boolean.TRUE.equals(printed) && !Decision.PRINTED_CONFIRMED.equals(decision);
		}

		public boolean reprintableOnWord() {
			// Entries a manager may reprint although decide says ALREADY_PRINTED: simulated-only
			// prints, and declines that were never printed.
			return printedOnlyInSimulation()
					|| Decision.DECLINED.equals(decision) && !surelyPrinted();
		}

		Instant lastAt() {
			// Newest of the step times, or EPOCH if none is set; the reopening time is not among
			// them.
			return Stream.of(sentAt, intentAt, resultAt, linkedAt, decidedAt, refusedAt).filter(Objects::nonNull)
					.max(Comparator.naturalOrder()).orElse(Instant.EPOCH);
		}

	}

	/**
	 * In claimPrint, PRINT proceeds alone, ASK needs manager approval, and PRINTING_NOW never
	 * proceeds.
	 */
	public enum Verdict {
		PRINT, ALREADY_PRINTED, PRINTING_NOW, ASK
	}

	/**
	 * The constants are the values stored in Entry.decision through decided() and compared by
	 * equals.
	 */
	public record Decision(Verdict verdict, String reason) {

		public static final String PRINTED_CONFIRMED = "PRINTED";

		public static final String PRINT_APPROVED = "PRINT";

		public static final String LEFT_UNANSWERED = "UNANSWERED";

		public static final String DECLINED = "DECLINED";

		public static final String FISCALIZE_LATER = "LATER";
	}

	/**
	 * One journal line: NON_NULL leaves absent fields out of the JSON, each kind fills only its
	 * own fields, and claim steps carry pid, started and owner.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	record Event(Instant at, UUID sale, String event, BigDecimal total, String lastBefore, String serial,
			Boolean simulated, Boolean ok, String document, String message, String decision, Long pid, Instant started,
			String owner, Boolean nothingIssued) {

		static Event of(Instant at, UUID sale, String event) {
			return new Event(at, sale, event, null, null, null, null, null, null, null, null, null, null, null, null);
		}

		Owner claimOwner() {
			// Null when a claim line lacks pid or owner; started may still be null inside the
			// Owner.
			return pid != null && owner != null ? new Owner(pid, started, owner) : null;
		}

	}

	/**
	 * Instants are written as ISO text rather than numbers, and unknown fields do not make a line
	 * unreadable.
	 */
	private final ObjectMapper json = new ObjectMapper().registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	/**
	 * Insertion order is the order in which sales were first folded, and the list methods return
	 * entries in that order.
	 */
	private final Map<UUID, Entry> entries = new LinkedHashMap<>();

	/**
	 * Latest claim per sale from every program writing these folders, this one included.
	 */
	private final Map<UUID, Claim> claims = new HashMap<>();

	/**
	 * A concurrent set because printingStarted is not synchronized.
	 */
	private final Set<UUID> printingNow = ConcurrentHashMap.newKeySet();

	/**
	 * Claims this instance made and has not released; claimedSince holds when each was made, so
	 * decide can tell an intent written after the claim from an older one.
	 */
	private final Set<UUID> claimed = new HashSet<>();

	private final Map<UUID, Instant> claimedSince = new HashMap<>();

	/**
	 * Sales whose INTENT reached neither folder; held only in memory and cleared by reopened.
	 */
	private final Set<UUID> unwrittenIntents = ConcurrentHashMap.newKeySet();

	/**
	 * Byte offset, per absolute day-file path, up to which lines have been folded, so neither
	 * refresh nor an own write folds a line twice.
	 */
	private final Map<Path, Long> readUpTo = new HashMap<>();

	private final Path directory;

	private final Path fallback;

	private final Clock clock;

	private final Owner self;

	private final Processes processes;

	/**
	 * Set by the first refresh, so old files are dropped once per instance.
	 */
	private boolean tidied;

	/**
	 * Without a fallback folder, a failed write is only logged.
	 */
	FiscalJournal(Path directory, Clock clock) {
		this(directory, null, clock);
	}

	FiscalJournal(Path directory, Path fallback, Clock clock) {
		this(directory, fallback, clock, Owner.thisProcess(), Processes.system());
	}

	FiscalJournal(Path directory, Path fallback, Clock clock, Owner self, Processes processes) {
		this.directory = directory;
		this.fallback = fallback;
		this.clock = clock;
		this.self = self;
		this.processes = processes;
	}

	public static FiscalJournal at(Path directory) {
		return new FiscalJournal(directory, Clock.systemDefaultZone());
	}

	/**
	 * fold keeps this total only until an INTENT brings its own.
	 */
	public void completeSent(UUID saleId, BigDecimal total) {
	    append(new Event(clock.instant(), saleId, "SENT", total, null, null, null, null, null, null, null, null, null, null, null));
	}

	public void completeRefused(UUID saleId, String why) {
	    append(new Event(clock.instant(), saleId, "REFUSED", null, null, null, null, null, null, clip(why), null, null, null, null, null));
	}

	public void intent(UUID saleId, BigDecimal total, String lastBefore, String deviceSerial, boolean simulated) {
		append(new Event(clock.instant(), saleId, "INTENT", total, lastBefore, deviceSerial, simulated, null, null, null,
				null, null, null, null, null));
	}

	public void result(UUID saleId, FiscalResult result) {
		// A null result is stored as ok false with no document; nothingIssued is written only when
		// true, so its absence means it was not reported.
		append(new Event(clock.instant(), saleId, "RESULT", null, null, null, null, result != null && result.ok(),
				result == null ? null : result.documentNumber(), result == null ? null : clip(result.message()), null,
				null, null, null, result != null && result.nothingIssued() ? Boolean.TRUE : null));
	}

	public void linked(UUID saleId) {
		append(Event.of(clock.instant(), saleId, "LINKED"));
	}

	public void linkRefused(UUID saleId, String why) {
		append(new Event(clock.instant(), saleId, "LINK_REFUSED", null, null, null, null, null, null, clip(why), null,
				null, null, null, null));
	}

	public void reopened(UUID saleId) {
		// A reopened sale starts over, so a lost intent no longer forces ASK.
		unwrittenIntents.remove(saleId);
		append(Event.of(clock.instant(), saleId, "REOPENED"));
	}

	public void decided(UUID saleId, String decision) {
		append(new Event(clock.instant(), saleId, "DECIDED", null, null, null, null, null, null, null, decision, null,
				null, null, null));
	}

    /**
     * Claims held by other programs do not count here.
     */
    public synchronized boolean busy() {
        return !printingNow.isEmpty() || !claimed.isEmpty();
    }

	public void printingStarted(UUID saleId) {
		printingNow.add(saleId);
	}

	/**
	 * Writes RELEASED only if this instance held a claim for the sale.
	 */
	public synchronized void printingFinished(UUID saleId) {
		printingNow.remove(saleId);
		claimedSince.remove(saleId);
		if (claimed.remove(saleId))
			append(claimStep(saleId, "RELEASED"));
	}

	/**
	 * Drops a claim without printing; does nothing while the sale prints or when it was not
	 * claimed here.
	 */
	public synchronized void letGo(UUID saleId) {
		if (printingNow.contains(saleId) || !claimed.remove(saleId))
			return;
		claimedSince.remove(saleId);
		append(claimStep(saleId, "RELEASED"));
	}

	public synchronized boolean claimPrint(UUID saleId, String saleReceiptNumber, Optional<LastReceipt> device,
			boolean managerApproved) {
		return underFolderLock(() -> {
			Verdict verdict = decide(saleId, saleReceiptNumber, device).verdict();
			// onWord holds when the verdict says printed only because of a simulated or declined
			// entry, the sale carries no receipt number, and no live program elsewhere holds a
			// claim.
			boolean onWord = verdict == Verdict.ALREADY_PRINTED && (saleReceiptNumber == null || saleReceiptNumber.isBlank())
					&& find(saleId).map(Entry::reprintableOnWord).orElse(false) && !claimedElsewhere(saleId);
			// PRINTING_NOW and any other ALREADY_PRINTED never pass; for example, an approved sale
			// that was declined but never printed gets ALREADY_PRINTED with onWord true, and is
			// claimed.
			if (!(verdict == Verdict.PRINT || managerApproved && (verdict == Verdict.ASK || onWord)))
				return false;
			claimed.add(saleId);
			claimedSince.put(saleId, clock.instant());
			// Writes directly because this already runs under the folder lock.
			appendLocked(claimStep(saleId, "CLAIMED"));
			return true;
		});
	}

	private Event claimStep(UUID saleId, String kind) {
		// Claim steps carry this instance's owner, so foldClaim can pair RELEASED with CLAIMED and
		// other programs can check liveness.
		return new Event(clock.instant(), saleId, kind, null, null, null, null, null, null, null, null, self.pid(),
				self.started(), self.journal(), null);
	}

	private boolean claimedElsewhere(UUID saleId) {
		Claim claim = claims.get(saleId);
		// Closed claims, claims without an owner, and claims from this same pid never count.
		if (claim == null || !claim.open() || claim.owner() == null || claim.owner().pid() == self.pid())
			return false;
		try {
			return processes.alive(claim.owner().pid(), claim.owner().started());
		} catch (RuntimeException unknown) {
			// When liveness cannot be checked, the claim is taken as live, so decide answers
			// PRINTING_NOW rather than PRINT.
			return true;
		}
	}

	/**
	 * Every read refreshes first, so steps other programs wrote since the last call are included.
	 */
	public synchronized Optional<Entry> find(UUID saleId) {
		refresh();
		return Optional.ofNullable(entries.get(saleId));
	}

	public synchronized List<Entry> awaitingLink() {
		refresh();
		List<Entry> waiting = new ArrayList<>();
		// Real successful prints that are neither linked nor refused for linking and whose stored
		// device answer yields a receipt number.
		for (Entry e : entries.values())
			if (Boolean.TRUE.equals(e.printed()) && !e.simulated() && e.linkedAt() == null && e.linkProblem() == null
					&& receiptNumber(e.document()) != null)
				waiting.add(e);
		return waiting;
	}

	public synchronized List<Entry> sentButNeverPrinted(Duration within) {
		refresh();
		Instant since = clock.instant().minus(within);
		List<Entry> left = new ArrayList<>();
		for (Entry e : entries.values()) {
			// A PRINT decision still counts as undecided: it approved a print that has not begun.
			boolean undecided = e.decision() == null || "PRINT".equals(e.decision());
			// Sent within the window, no intent yet, not refused after the last send, and handled
			// neither here nor by a live program elsewhere.
			if (e.sentAt() != null && e.sentAt().isAfter(since) && !e.printingBegan() && undecided
					&& !e.lastSendRefused() && !printingNow.contains(e.saleId()) && !claimed.contains(e.saleId())
					&& !claimedElsewhere(e.saleId()))
				left.add(e);
		}
		return left;
	}

	public synchronized List<Entry> issuedNothingNotGivenBack(Duration within) {
		refresh();
		Instant since = clock.instant().minus(within);
		List<Entry> left = new ArrayList<>();
		// Attempts reported as issuing nothing, with no decision yet, a result inside the window,
		// and nobody handling them now.
		for (Entry e : entries.values())
			if (e.issuedNothing() && e.decision() == null && e.resultAt() != null && e.resultAt().isAfter(since)
					&& !printingNow.contains(e.saleId()) && !claimed.contains(e.saleId()) && !claimedElsewhere(e.saleId()))
				left.add(e);
		return left;
	}

	public synchronized Decision decide(UUID saleId, String saleReceiptNumber, Optional<LastReceipt> device) {
		// Checks run from most certain to least, and the first match wins: local printing, a
		// receipt number on the sale, claims, lost intents, the entry, and last the device's last
		// receipt.
		if (printingNow.contains(saleId))
			return new Decision(Verdict.PRINTING_NOW, "Бонът на тази сметка се печата в момента.");
		if (saleReceiptNumber != null && !saleReceiptNumber.isBlank())
			return new Decision(Verdict.ALREADY_PRINTED,
					"Към сметката вече е записан фискален бон № " + saleReceiptNumber.trim() + ".");
		Entry entry = find(saleId).orElse(null);
		Instant claimedAt = claimedSince.get(saleId);
		// A local claim means printing is still pending until an INTENT newer than the claim
		// appears; an intent at or before the claim time belongs to an earlier attempt.
		if (claimed.contains(saleId) && (entry == null || !entry.printingBegan()
				|| claimedAt != null && !entry.intentAt().isAfter(claimedAt)))
			return new Decision(Verdict.PRINTING_NOW, "Бонът на тази сметка вече е пуснат за печат.");
		// A live claim elsewhere wins unless the entry already proves the print.
		if (claimedElsewhere(saleId) && (entry == null || !entry.surelyPrinted()))
			return new Decision(Verdict.PRINTING_NOW,
					"Бонът на тази сметка се печата в момента от другата отворена програма на касата.");
		// A lost intent means the device may have printed without a record, so nothing is
		// reprinted automatically.
		if (unwrittenIntents.contains(saleId) && (entry == null || !entry.surelyPrinted()))
			return new Decision(Verdict.ASK,
					"Записът за печата на този бон не можа да се запише на диска - касата не знае дали бонът е излязъл. Провери при клиента.");
		if (entry == null)
			return new Decision(Verdict.ASK,
					"Касата няма запис, че е приключвала тази сметка - може да е приключена от друга каса или преди рестарт. Провери дали клиентът е получил бон.");
		if (entry.surelyPrinted())
			return new Decision(Verdict.ALREADY_PRINTED, "Бонът на тази сметка вече е отпечатан.");
		if (Decision.DECLINED.equals(entry.decision()))
			return new Decision(Verdict.ALREADY_PRINTED,
					"Решено е бонът на тази сметка да не се печата (издаден е на ръка).");
		// No intent yet: with a SENT the sale was closed but never printed, giving PRINT; without
		// one this till never closed it, giving ASK.
		if (!entry.printingBegan())
			if (entry.sentAt() == null)
				return new Decision(Verdict.ASK,
						"Касата няма запис, че е приключвала тази сметка - може да е приключена от друга каса или преди рестарт. Провери дали клиентът е получил бон.");
			else
				return new Decision(Verdict.PRINT,
						"Сметката е приключена, а бон за нея не е печатан - печата се сега.");
		// The device said it issued nothing, so a new print follows unless the device now shows a
		// new receipt: with lastBefore 41 and device 41 it is PRINT, with 42 for the same total
		// ALREADY_PRINTED, and with 42 for another total ASK.
		if (entry.issuedNothing()) {
			LastReceipt afterIssuedNothing = device == null ? null : device.orElse(null);
			if (afterIssuedNothing == null)
				return new Decision(Verdict.PRINT,
						"Касовият апарат не издаде бон за тази сметка - печата се сега.");
			if (entry.lastBefore() != null && afterIssuedNothing.number() != null
					&& afterIssuedNothing.number().equals(entry.lastBefore()))
				return new Decision(Verdict.PRINT,
						"Устройството не е издало бон след започнатия - печата се сега.");
			if (entry.lastBefore() == null)
				return new Decision(Verdict.ASK,
						"Касата няма запис за номера в апарата отпреди бона - не може да сравни с апарата сега. Провери дали бонът е излязъл.");
			if (sameAmount(afterIssuedNothing.amount(), entry.total()))
				return new Decision(Verdict.ALREADY_PRINTED, "Устройството е издало бон № " + afterIssuedNothing.number()
						+ " за същата сума - бонът е отпечатан.");
			return new Decision(Verdict.ASK, "Апаратът издаде бон № " + afterIssuedNothing.number()
					+ " за друга или неизвестна сума - провери бона; нов бон не е печатан.");
		}
		// Printing began without a trusted result: equal numbers mean nothing came out, giving
		// PRINT; otherwise a matching total means ALREADY_PRINTED; without both numbers only the
		// total is compared; with no device reading, ASK.
		LastReceipt last = device == null ? null : device.orElse(null);
		if (last != null) {
			if (entry.lastBefore() != null && last.number() != null) {
				if (last.number().equals(entry.lastBefore()))
					return new Decision(Verdict.PRINT,
							"Устройството не е издало бон след започнатия - печата се сега.");
				if (sameAmount(last.amount(), entry.total()))
					return new Decision(Verdict.ALREADY_PRINTED, "Устройството е издало бон № " + last.number()
							+ " за същата сума - бонът е отпечатан.");
			} else if (sameAmount(last.amount(), entry.total()))
				return new Decision(Verdict.ALREADY_PRINTED,
						"Последният бон в устройството е за същата сума - бонът е отпечатан.");
		}
		return new Decision(Verdict.ASK,
				"Печатът на бона беше започнат, но касата не видя дали е завършил. Провери в устройството или при клиента дали бонът е излязъл.");
	}

	/**
	 * Amounts compare after rounding to 2 places half up, so 12.345 and 12.35 match; a null on
	 * either side never matches.
	 */
	private static boolean sameAmount(BigDecimal a, BigDecimal b) {
		return a != null && b != null && a.setScale(2, RoundingMode.HALF_UP).compareTo(b.setScale(2, RoundingMode.HALF_UP)) == 0;
	}

	/**
	 * Accepts a bare digit string, or a tab-separated answer whose first field is 0: "0\t123"
	 * gives 123, while "3\t123" and "12a" give null; the result is cut to 40 characters.
	 */
	public static String receiptNumber(String answer) {
		if (answer == null || answer.isBlank())
			return null;
		String trimmed = answer.trim();
		if (!trimmed.contains("\t"))
			return trimmed.matches("\\d+") ? clipNumber(trimmed) : null;
		// tab-separated device answer: status code first, receipt number second
		String[] fields = trimmed.split("\t");
		return fields.length >= 2 && "0".equals(fields[0].trim()) && fields[1].trim().matches("\\d+")
				? clipNumber(fields[1].trim())
				: null;
	}

	private static String clipNumber(String value) {
		return value.length() > 40 ? value.substring(0, 40) : value;
	}

	private static String clip(String text) {
		// Null passes through; longer texts are cut to 300 characters.
		return text == null || text.length() <= 300 ? text : text.substring(0, 300);
	}

	private synchronized void append(Event event) {
		// Both the monitor and the folder lock are held, so steps from this instance and from
		// other programs land in order.
		underFolderLock(() -> {
			appendLocked(event);
			return null;
		});
	}

	private void appendLocked(Event event) {
		// Refresh first so the step folds after everything already on disk, then fold before
		// writing so memory reflects the step even if no folder stores it.
		refresh();
		fold(event);
		try {
			write(directory, event);
			return;
		} catch (IOException | RuntimeException e) {
			// Any failure, including a RuntimeException from serialization, falls through to the
			// fallback folder.
			IOException refused = e instanceof IOException io ? io : new IOException(e);
			System.err.println("Fiscal journal: could not write " + event.event() + " for " + event.sale() + ": " + refused);
		}
		if (fallback != null)
			try {
				write(fallback, event);
				return;
			} catch (IOException | RuntimeException e) {
				System.err.println("Fiscal journal: nor in " + fallback + ": " + e);
			}
		// an intent that reached no disk makes later decisions ask instead of reprint
		if ("INTENT".equals(event.event()))
			unwrittenIntents.add(event.sale());
	}

	private void write(Path folder, Event event) throws IOException {
		Files.createDirectories(folder);
		byte[] line = (json.writeValueAsString(event) + "\n").getBytes(StandardCharsets.UTF_8);
		// The day comes from the event's own time in the clock's zone.
		Path file = folder.resolve(DAY.format(LocalDate.ofInstant(event.at(), clock.getZone())) + ".jsonl");
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE,
				StandardOpenOption.READ, StandardOpenOption.WRITE)) {
			// The channel is positioned at the end by hand rather than opened with APPEND, because
			// it also reads the last byte.
			channel.position(channel.size());
			// close a torn last line so the new event starts on its own line
			if (channel.size() > 0) {
				ByteBuffer lastByte = ByteBuffer.allocate(1);
				channel.read(lastByte, channel.size() - 1);
				if (lastByte.get(0) != '\n')
					channel.write(ByteBuffer.wrap(new byte[] { '\n' }));
			}
			ByteBuffer buffer = ByteBuffer.wrap(line);
			while (buffer.hasRemaining())
				channel.write(buffer);
			// Content and metadata reach storage before the step counts as written.
			channel.force(true);
			// Marks the whole file as read, so refresh does not fold the line just written.
			readUpTo.put(key(file), channel.size());
		}
	}

	private void refresh() {
		if (!tidied) {
			tidied = true;
			dropOld(directory);
			if (fallback != null)
				dropOld(fallback);
		}
		List<Event> taken = new ArrayList<>();
		// Both folders feed one list, sorted by time with timeless events first, so steps from
		// either folder fold in time order within a batch.
		readNew(directory, taken);
		if (fallback != null)
			readNew(fallback, taken);
		taken.sort(Comparator.comparing(Event::at, Comparator.nullsFirst(Comparator.naturalOrder())));
		taken.forEach(this::fold);
	}

	/**
	 * Names that are not dates are left alone; a failed delete is only logged and not retried,
	 * since tidied is already set.
	 */
	private void dropOld(Path folder) {
		LocalDate oldest = LocalDate.now(clock).minusDays(KEEP.toDays());
		for (Path file : dayFiles(folder)) {
			LocalDate day = dayOf(file);
			if (day != null && day.isBefore(oldest))
				try {
					Files.deleteIfExists(file);
				} catch (IOException | RuntimeException e) {
					System.err.println("Fiscal journal: could not drop " + file + ": " + e);
				}
		}
	}

	private void readNew(Path folder, List<Event> into) {
		// Inclusive: the file dated exactly DAYS_READ days back is still read.
		LocalDate first = LocalDate.now(clock).minusDays(DAYS_READ);
		for (Path file : dayFiles(folder)) {
			LocalDate day = dayOf(file);
			if (day != null && !day.isBefore(first))
				try {
					// A failure in one file is logged, the other files are still read, and the
					// offset stays put so the file is tried again on the next call.
					readNewLines(file, into);
				} catch (IOException | RuntimeException e) {
					System.err.println("Fiscal journal: could not read " + file + ": " + e);
				}
		}
	}

	private void readNewLines(Path file, List<Event> into) throws IOException {
		Path key = key(file);
		long from = readUpTo.getOrDefault(key, 0L);
		// Skips opening a file that has nothing new.
		if (Files.size(file) == from)
			return;
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
			long size = channel.size();
			// A file smaller than the recorded offset was truncated or replaced, so it is read
			// again from the start.
			if (size < from)
				from = 0;
			if (size == from)
				return;
			// More than Integer.MAX_VALUE new bytes makes toIntExact throw, which readNew logs.
			ByteBuffer added = ByteBuffer.allocate(Math.toIntExact(size - from));
			// Reads until the buffer is full or the file ends; copyOf keeps only what was read.
			while (added.hasRemaining() && channel.read(added, from + added.position()) >= 0)
				;
			byte[] bytes = Arrays.copyOf(added.array(), added.position());
			// only whole lines are taken; an unfinished tail is read on a later call
			int end = bytes.length;
			while (end > 0 && bytes[end - 1] != '\n')
				end--;
			// Example: for 100 new bytes whose last newline is byte 80, 80 bytes are parsed and
			// the offset moves by 80; with no newline at all, nothing moves.
			if (end == 0)
				return;
			for (String line : new String(bytes, 0, end, StandardCharsets.UTF_8).split("\n"))
				if (!line.isBlank())
					try {
						// Unparsable lines are skipped for good, since the offset still moves past
						// them.
						into.add(json.readValue(line.strip(), Event.class));
					} catch (IOException e) {
					}
			readUpTo.put(key, from + end);
		}
	}

	private static List<Path> dayFiles(Path folder) {
		if (folder == null || !Files.isDirectory(folder))
			return List.of();
		try (Stream<Path> files = Files.list(folder)) {
			// Name order is day order for ISO date names.
			return files.filter(f -> f.getFileName().toString().endsWith(".jsonl")).sorted().toList();
		} catch (IOException | RuntimeException e) {
			System.err.println("Fiscal journal: could not list " + folder + ": " + e);
			return List.of();
		}
	}

	private static LocalDate dayOf(Path file) {
		try {
			return LocalDate.parse(file.getFileName().toString().replace(".jsonl", ""), DAY);
		} catch (RuntimeException notADayFile) {
			return null;
		}
	}

	private static Path key(Path file) {
		// Different spellings of one path share offsets and locks.
		return file.toAbsolutePath().normalize();
	}

	private <T> T underFolderLock(Supplier<T> work) {
		// The in-program lock comes first, so threads and instances in this JVM queue here instead
		// of racing for the file lock.
		ReentrantLock inProgram = FOLDER_LOCKS.computeIfAbsent(key(directory), k -> new ReentrantLock());
		inProgram.lock();
		HeldLock held = null;
		boolean[] interrupted = { false };
		try {
			// only the outermost holder in this program takes the file lock
			if (inProgram.getHoldCount() == 1)
				held = lockFolder(interrupted);
			// If lockFolder gave up, the work still runs, only without the cross-program lock.
			return work.get();
		} finally {
			if (held != null)
				held.release();
			inProgram.unlock();
			// An interrupt caught while waiting for the file lock is restored after both locks are
			// freed.
			if (interrupted[0])
				Thread.currentThread().interrupt();
		}
	}

	private record HeldLock(FileChannel channel, FileLock lock) {

		void release() {
			try {
				lock.release();
			} catch (IOException | RuntimeException e) {
			}
			try {
				channel.close();
			} catch (IOException closing) {
			}
		}

	}

	private HeldLock lockFolder(boolean[] interrupted) {
		// The fallback is tried only when the main folder's lock file cannot be created or opened;
		// once a channel is open, its outcome is final.
		for (Path folder : fallback == null ? List.of(directory) : List.of(directory, fallback)) {
			FileChannel channel;
			try {
				Files.createDirectories(folder);
				channel = FileChannel.open(folder.resolve(LOCK_FILE), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			} catch (IOException | RuntimeException cannot) {
				continue;
			}
			long giveUpAt = System.nanoTime() + LOCK_WAIT.toNanos();
			try {
				while (true) {
					// tryLock returns null while another program holds the lock, so polling goes
					// on every 10 ms until LOCK_WAIT runs out.
					FileLock lock = channel.tryLock();
					if (lock != null)
						return new HeldLock(channel, lock);
					// Subtracting before comparing keeps the timeout right even if nanoTime wraps.
					if (System.nanoTime() - giveUpAt >= 0) {
						System.err.println("Fiscal journal: " + folder
								+ " stayed locked by another till program for " + LOCK_WAIT.toSeconds()
								+ " s - the step is written without the lock");
						break;
					}
					Thread.sleep(10);
				}
			} catch (InterruptedException stop) {
				interrupted[0] = true;
			} catch (IOException | RuntimeException e) {
				System.err.println("Fiscal journal: could not lock " + folder + ": " + e);
			}
			try {
				channel.close();
			} catch (IOException closing) {
			}
			// After a timeout, an interrupt or a lock error, the channel is closed and the caller
			// runs unlocked.
			return null;
		}
		return null;
	}

	private static Instant later(Instant a, Instant b) {
		// Nulls are ignored; when both are null the result is null.
		return a == null ? b : b == null ? a : b.isAfter(a) ? b : a;
	}

	private void fold(Event e) {
		if (e == null || e.sale() == null || e.event() == null)
			return;
		if ("CLAIMED".equals(e.event()) || "RELEASED".equals(e.event())) {
			foldClaim(e);
			return;
		}
		Entry old = entries.get(e.sale());
		// A sale seen for the first time starts empty with simulated false, and even an unknown
		// event kind creates it through the default branch.
		Entry base = old != null ? old
				: new Entry(e.sale(), null, null, null, null, null, false, null, null, null, null, null, null, null, null, null, null, null);
		// steps from before a reopening no longer count
		if (!"REOPENED".equals(e.event()) && base.reopenedAt() != null && e.at() != null && !e.at().isAfter(base.reopenedAt()))
			return;
		Entry next = switch (e.event()) {
		// A SENT total counts only before any INTENT, since the intent's total is the printed one;
		// sentAt keeps the latest send.
		case "SENT" -> new Entry(base.saleId(), base.intentAt() == null && e.total() != null ? e.total() : base.total(),
				later(base.sentAt(), e.at()), base.intentAt(), base.lastBefore(), base.deviceSerial(), base.simulated(),
				base.resultAt(), base.printed(), base.document(), base.message(), base.linkedAt(), base.linkProblem(),
				base.decision(), base.decidedAt(), base.refusedAt(), base.nothingIssued(), base.reopenedAt());
		case "INTENT" -> {
			// newer means a fresh attempt after the last result, not a late line for an attempt
			// already answered.
			boolean newer = e.at() != null && (base.resultAt() == null || e.at().isAfter(base.resultAt()));
			// A fresh attempt after a simulated-only print clears printed and document, so the
			// real print is not taken as done.
			boolean simulatedOnly = newer && base.printedOnlyInSimulation();
			// A fresh attempt after an unanswered one sets FALSE, which RESULT keeps: INTENT,
			// crash, INTENT, then an empty RESULT leaves issuedNothing false, and decide falls
			// back to comparing with the device.
			Boolean nothingIssued = !newer ? base.nothingIssued()
					: base.printingBegan() && !base.surelyPrinted() && !Boolean.TRUE.equals(base.nothingIssued()) ? Boolean.FALSE : null;
			yield new Entry(base.saleId(), e.total() != null ? e.total() : base.total(), base.sentAt(), e.at(),
					e.lastBefore(), e.serial(), Boolean.TRUE.equals(e.simulated()), base.resultAt(),
					simulatedOnly ? null : base.printed(), simulatedOnly ? null : base.document(), base.message(),
					base.linkedAt(), base.linkProblem(), base.decision(), base.decidedAt(), base.refusedAt(),
					nothingIssued, base.reopenedAt());
		}
		// printed stays true once any result succeeded, with the first successful document kept;
		// nothingIssued keeps its value for an older result, stays FALSE after a newer pending
		// intent, and otherwise follows this result.
		case "RESULT" -> new Entry(base.saleId(), base.total(), base.sentAt(), base.intentAt(), base.lastBefore(),
				base.deviceSerial(), base.simulated(), e.at(), Boolean.TRUE.equals(base.printed()) || Boolean.TRUE.equals(e.ok()),
				Boolean.TRUE.equals(base.printed()) ? base.document() : e.document(),
				e.message(), base.linkedAt(), base.linkProblem(), base.decision(), base.decidedAt(), base.refusedAt(),
				base.resultAt() != null && e.at() != null && e.at().isBefore(base.resultAt()) ? base.nothingIssued()
						: Boolean.FALSE.equals(base.nothingIssued()) && base.intentAt() != null
								&& (base.resultAt() == null || base.intentAt().isAfter(base.resultAt())) ? Boolean.FALSE
										: Boolean.valueOf(Boolean.TRUE.equals(e.nothingIssued())),
				base.reopenedAt());
		case "LINKED" -> new Entry(base.saleId(), base.total(), base.sentAt(), base.intentAt(), base.lastBefore(),
				base.deviceSerial(), base.simulated(), base.resultAt(), base.printed(), base.document(), base.message(),
				e.at(), base.linkProblem(), base.decision(), base.decidedAt(), base.refusedAt(), base.nothingIssued(),
				base.reopenedAt());
		// Without a message a fixed text is stored, so linkProblem is never null after a refusal.
		case "LINK_REFUSED" -> new Entry(base.saleId(), base.total(), base.sentAt(), base.intentAt(),
				base.lastBefore(), base.deviceSerial(), base.simulated(), base.resultAt(), base.printed(),
				base.document(), base.message(), base.linkedAt(), e.message() == null ? "отказано" : e.message(),
				base.decision(), base.decidedAt(), base.refusedAt(), base.nothingIssued(), base.reopenedAt());
		// An older DECIDED is ignored, so the newest decision wins whatever the read order.
		case "DECIDED" -> base.decidedAt() != null && e.at() != null && e.at().isBefore(base.decidedAt()) ? base
				: new Entry(base.saleId(), base.total(), base.sentAt(), base.intentAt(), base.lastBefore(),
						base.deviceSerial(), base.simulated(), base.resultAt(), base.printed(), base.document(),
						base.message(), base.linkedAt(), base.linkProblem(), e.decision(), e.at(), base.refusedAt(),
						base.nothingIssued(), base.reopenedAt());
		case "REFUSED" -> new Entry(base.saleId(), base.total(), base.sentAt(), base.intentAt(), base.lastBefore(),
				base.deviceSerial(), base.simulated(), base.resultAt(), base.printed(), base.document(), base.message(),
				base.linkedAt(), base.linkProblem(), base.decision(), base.decidedAt(), later(base.refusedAt(), e.at()),
				base.nothingIssued(), base.reopenedAt());
		case "REOPENED" -> reopenedAt(base, e.at());
		default -> base;
		};
		entries.put(e.sale(), next);
	}

	/**
	 * Clears each step at or before the reopening and keeps later ones and the link fields; a
	 * reopening at 10:05 clears a 10:00 intent with its total and device data but keeps a 10:07
	 * result.
	 */
	private static Entry reopenedAt(Entry base, Instant at) {
		if (at == null || base.reopenedAt() != null && !at.isAfter(base.reopenedAt()))
			return base;
		boolean intentOver = base.intentAt() != null && !base.intentAt().isAfter(at);
		boolean resultOver = base.resultAt() != null && !base.resultAt().isAfter(at);
		boolean decisionOver = base.decidedAt() != null && !base.decidedAt().isAfter(at);
		return new Entry(base.saleId(), intentOver ? null : base.total(),
				base.sentAt() != null && !base.sentAt().isAfter(at) ? null : base.sentAt(),
				intentOver ? null : base.intentAt(), intentOver ? null : base.lastBefore(),
				intentOver ? null : base.deviceSerial(), !intentOver && base.simulated(),
				resultOver ? null : base.resultAt(), resultOver ? null : base.printed(),
				resultOver ? null : base.document(), resultOver ? null : base.message(), base.linkedAt(),
				base.linkProblem(), decisionOver ? null : base.decision(), decisionOver ? null : base.decidedAt(),
				base.refusedAt() != null && !base.refusedAt().isAfter(at) ? null : base.refusedAt(),
				resultOver ? null : base.nothingIssued(), at);
	}

	/**
	 * CLAIMED replaces the current claim unless it is older; RELEASED closes only a claim with an
	 * equal owner that is not newer than the release, so a late release of an old claim cannot
	 * close a newer one.
	 */
	private void foldClaim(Event e) {
		Owner owner = e.claimOwner();
		Claim current = claims.get(e.sale());
		if ("CLAIMED".equals(e.event())) {
			if (current == null || current.at() == null || e.at() == null || !e.at().isBefore(current.at()))
				claims.put(e.sale(), new Claim(owner, e.at(), true));
			return;
		}
		if (current == null || !Objects.equals(current.owner(), owner))
			return;
		if (current.at() != null && e.at() != null && e.at().isBefore(current.at()))
			return;
		claims.put(e.sale(), new Claim(current.owner(), current.at(), false));
	}

}
