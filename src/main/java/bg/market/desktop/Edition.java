package bg.market.desktop;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.update.TillLink;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Which edition this till runs: free or paid, and the licence that came with it.
 *
 * <p>The till asks through {@link TillLink}; when that reply names no edition,
 * it asks its agent's {@code /agent/status} instead. When no answer can be had,
 * the till falls back on what it remembered from the last answer.
 */
public final class Edition {

    /** The modules of the free edition. */
    public static final List<String> FREE = List.of(
            "SALES", "ARTICLES", "OPERATIONS", "REPORTS", "NOTIFICATIONS",
            "FISCAL", "SETTINGS");

    /** Module key -> what buying it brings. */
    public static final Map<String, String> PAID;
    static {
        Map<String, String> paid = new LinkedHashMap<>();
        paid.put("CONTROL", "Какво се е случило на касата: изтрити редове, отказани бонове, пари "
                + "в и извън касата, смени.");
        paid.put("EXPENSES", "Разходи, заплати и бонуси, и колко е останало след тях.");
        paid.put("AI", "Фактура от снимка: моделът я чете, а човек проверява и одобрява - със "
                + "запомняне на имената на доставчиците.");
        paid.put("LAYOUT", "Нови изгледи на касата: цветове по номер или от палитра, размери, "
                + "текстове и видими части - с проверка, че касата остава удобна, и на всички "
                + "каси след запазване.");
        paid.put("ORDERS", "Заявка към всеки доставчик, готова в деня преди доставката - по "
                + "дните, в които доставя, и по продажбите на магазина.");
        paid.put("FOOD_SAFETY", "Дневниците по БАБХ - температури, входящ контрол, почистване, "
                + "хигиена, ДДД - в задачите на касата, и архив в PDF за всеки ден.");
        paid.put("LIBRARIES", "Общите библиотеки на всички магазини с програмата: артикули по "
                + "баркод (само коректно попълнените) и доставчици - кой какво доставя.");
        paid.put("WMS", "Складова логистика извън касата - предстои.");
        PAID = Collections.unmodifiableMap(paid);
    }

    /** Days a paid answer without its own end date is remembered for. */
    static final int GRACE = 14;

    /** Dates are counted in Sofia time, not in the machine's own zone. */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    static final String KEY_FREE = "edition.free";

    private static final Memory PREFERENCES = new Memory() {
        @Override public String get(String key) {
            return LocalPreferences.get(key, null);
        }
        @Override public void set(String key, String value) {
            LocalPreferences.set(key, value);
        }
    };

    static final String KEY_PAID_UNTIL = "edition.paidUntil";

    /** Where the last answer is remembered: this machine's preferences by default. */
    private static Memory memory = PREFERENCES;

    private Edition() {
    }

    /** Storage for the remembered edition; tests pass their own. */
    interface Memory {
        String get(String key);
        void set(String key, String value);
    }

    /** Which part of the program a module belongs to. */
    public enum Part { FREE, PAID, DEVELOPER }

    /** The part of the program the module {@code moduleKey} belongs to. */
    public static Part part(String moduleKey) {
        // These two are sorted out before the FREE list is consulted, so they count as DEVELOPER
        // even though PAID lists them too.
        if ("LAYOUT".equals(moduleKey) || "LIBRARIES".equals(moduleKey)) {
            return Part.DEVELOPER;
        }
        return FREE.contains(moduleKey) ? Part.FREE : Part.PAID;
    }

    // null = not decided yet.
    private static Boolean free;
    // The licence from the last answer, or null.
    private static TillLink.Licence licence;
    // The installed version as the last answer reported it, or null.
    private static String installedVersion;

    /**
     * An undecided state (null) reads as paid, so nothing is locked before the first answer.
     */
    public static boolean free() {
        return Boolean.TRUE.equals(free);
    }

    /** Whether the module is locked: a paid module on a free till. */
    public static boolean locks(String moduleKey) {
        return free() && PAID.containsKey(moduleKey);
    }

    /** The licence from the last answer, or null. */
    public static TillLink.Licence licence() {
        return licence;
    }

    /** The installed version from the last answer, or null. */
    public static String installedVersion() {
        return installedVersion;
    }

    /** Whether the licence allows a chain of shops; no licence means no. */
    public static boolean chainAllowed() {
        return licence != null && licence.chainAllowed();
    }

    /** Whether the licence allows the warehouse module; no licence means no. */
    public static boolean wmsAllowed() {
        return licence != null && licence.wmsAllowed();
    }

    /**
     * May another location be added? A paid till always may; a free one only
     * while it has no active location.
     */
    public static boolean allowsAnotherLocation(long activeLocationCount) {
        // With 0 active locations even a free till may add one; with 1 or more only a paid till
        // may.
        return activeLocationCount < 1 || !free();
    }

    /** Asks for the edition and applies the answer, or the remembered one. */
    public static void refresh(ApiClient api) {
        apply(new TillLink(ApiClient.agentUrl()).update(), () ->
                        !api.agent("GET", "/agent/status", null, 5)
                                .path("licenseKeySet").asBoolean(),
                LocalDate.now(SOFIA));
    }

    /**
     * Applies one answer. With a decision, the till takes it and remembers it;
     * without one, the remembered state is used and the licence is dropped.
     */
    static void apply(TillLink.Reply<TillLink.UpdateInfo> till,
                      BooleanSupplier statusSaysFree, LocalDate today) {
        // installedVersion follows every reply, even one that decides nothing; it is null whenever
        // the link reply is not ok.
        Boolean said = decide(till, statusSaysFree);
        installedVersion = till.ok() ? till.value().current() : null;
        if (said == null) {
            // With no decision the remembered state rules and the stored keys are left as they
            // are, so an outage never moves the paid-until date forward.
            free = remembered(today);
            licence = null;
        } else {
            free = said;
            licence = till.ok() ? till.value().licence() : null;
            // A free answer keeps no end date; a paid one keeps the licence's,
            // or GRACE days from today when the licence names none.
            var paidUntil = said ? null
                    : licence != null && licence.paidUntil() != null
                    ? licence.paidUntil() : today.plusDays(GRACE);
            // Both keys are rewritten on every decision, so a paid answer clears an old free flag
            // and a free answer removes the old end date.
            remember(KEY_FREE, said.toString());
            remember(KEY_PAID_UNTIL, paidUntil == null ? null : paidUntil.toString());
        }
    }

    /** Writes the memory only when the value actually changes. */
    private static void remember(String key, String value) {
        // Skipping an unchanged value avoids rewriting the preferences file on every refresh.
        if (!Objects.equals(memory.get(key), value)) {
            memory.set(key, value);
        }
    }

    /**
     * The decision, or null when there is none. A named edition decides
     * ("free" and "trial" are free); an unreachable link decides nothing;
     * otherwise the status check decides.
     */
    static Boolean decide(TillLink.Reply<TillLink.UpdateInfo> till, BooleanSupplier statusSaysFree) {
        // An edition named in the reply wins over the status check; any name other than free or
        // trial, case ignored, means paid.
        if (till.ok() && till.value().edition() != null) {
            String edition = till.value().edition();
            return "free".equalsIgnoreCase(edition) || "trial".equalsIgnoreCase(edition);
        }
        // When the link cannot be reached at all, the status check is skipped as well.
        if (till.reach() == TillLink.Reach.UNREACHABLE) {
            return null;
        }
        try {
            // The supplier calls the agent; any runtime failure from it, including a missing
            // field, becomes "no decision" rather than an error.
            return statusSaysFree.getAsBoolean();
        } catch (RuntimeException unreachable) {
            // a failed status check decides nothing
            return null;
        }
    }

    /**
     * The remembered state when no answer can be had: free if it was last
     * free, also free once the remembered paid-until date has passed, paid
     * otherwise; nothing remembered counts as paid.
     */
    static boolean remembered(LocalDate today) {
        String wasFree = memory.get(KEY_FREE);
        // A till that has never had an answer counts as paid rather than locking modules.
        if (wasFree == null) {
            return false;
        }
        if (Boolean.parseBoolean(wasFree)) {
            return true;
        }
        String until = memory.get(KEY_PAID_UNTIL);
        try {
            // The last paid day still counts as paid: with paidUntil 2024-05-10, the till turns
            // free only from 05-11.
            return until != null && today.isAfter(LocalDate.parse(until));
        } catch (RuntimeException written) {
            return false; // an unreadable date counts as paid
        }
    }

    /** The current state, or null when not decided yet. */
    static Boolean known() {
        return free;
    }

    static void set(Boolean isFree) {
        free = isFree;
    }

    /**
     * For tests: switches the memory (null = this machine's preferences) and
     * forgets the current state.
     */
    static void useMemory(Memory testMemory) {
        // Resetting free and licence stops state from one test leaking into the next;
        // installedVersion is not reset.
        memory = testMemory == null ? PREFERENCES : testMemory;
        free = null;
        licence = null;
    }
}
