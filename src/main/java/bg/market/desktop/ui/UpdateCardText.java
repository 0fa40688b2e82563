/*
 * Turns the server's JSON update status into Bulgarian text for the update card, plus a few yes/no
 * tests on the same data. state builds the multi-line status by reading the update node field by
 * field and handing parts to phase, lastResult, day, window and when; versionLine adds the channel
 * to state's first line and a no-newer-version note. Timestamps go through instant, which returns
 * null on any parse failure, so callers fall back to raw text or a placeholder. Code words for
 * phases, results, strategies and channels are matched case-insensitively, and unknown words are
 * shown lowercased or as given. There is no mutable state and every member is static.
 */
package bg.market.desktop.ui;

import bg.market.desktop.update.UpdateNotice;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** State, progress and result wording for the update card. */
final class UpdateCardText {

    /**
     * Every Instant is shown as wall-clock time in this zone, whatever the machine's default zone
     * is.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(SOFIA);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(SOFIA);
    static final String OFF_SWITCH = "Изключи автоматичните обновления";
    static final String OFF_TITLE = "Изключване на автоматичните обновления";
    static final String OFFLINE_TITLE = "Сървърът на доставчика не отговаря";

    private UpdateCardText() {
    }

    /** The full update status text for the card. */
    static String state(JsonNode u, JsonNode lic) {
        // A missing or null current version prints as "-".
        StringBuilder sb = new StringBuilder("Версия на касата: ").append(u.path("current").asText("-"));
        if (u.hasNonNull("previous")) sb.append(" · предишна: ").append(u.path("previous").asText());
        // prepared takes precedence over ready, so a status carrying both names only the prepared
        // version.
        String waiting = u.hasNonNull("prepared") ? u.path("prepared").asText()
                : u.hasNonNull("ready") ? u.path("ready").asText() : null;        // verified, waiting to install
        String phase = phase(u.path("phase").asText(null));
        // A server that never sends mode/phase/prepared speaks the older protocol.
        boolean old = !u.has("mode") && !u.has("phase") && !u.has("prepared");
        // Only mode "off" sets this, so a status in the older protocol, which has no mode, never
        // shows the off warning.
        boolean off = off(u);
        if (off)
            sb.append("\n⚠ Автоматичните обновления са изключени от управителя – новите версии, включително поправките по сигурността, не се слагат сами. „Инсталирай сега“ работи.");
        if (u.hasNonNull("held"))
            sb.append("\nВерсия ").append(u.path("held").asText())
                    .append(" е задържана от доставчика – не се сваля и не се инсталира.");
        // The note after a waiting version is picked in priority order: off, postponedUntil,
        // nextWindow, old protocol, then the default. For example, with mode off and
        // postponedUntil both set, only the install-now note appears.
        if (waiting != null) {
            sb.append("\nВерсия ").append(waiting).append(" е свалена и проверена");
            if (off) sb.append(" – инсталира се само с „Инсталирай сега“");
            else if (u.hasNonNull("postponedUntil")) sb.append(" – отложена до ").append(day(u.path("postponedUntil")));
            else if (u.hasNonNull("nextWindow")) sb.append(" – ще се инсталира ").append(window(u.path("nextWindow")));
            else if (old) sb.append(" – инсталира се при следващото пускане");
            else sb.append(" – ще се инсталира сама, когато никой не продава");
            sb.append(".");
        } else if (u.hasNonNull("available")
                && !u.path("available").asText().equals(u.path("held").asText(null))) {
            sb.append("\nПоследна от доставчика: ").append(u.path("available").asText()).append(" – сваля се.");
        }
        // With mode off, a WAITING phase is left out, because the off warning already says nothing
        // installs by itself. The installing flag is read only when no phase line was written.
        if (phase != null && !(off && "WAITING".equalsIgnoreCase(u.path("phase").asText())))
            sb.append("\n○ ").append(phase).append("…");
        else if (u.path("installing").asBoolean()) sb.append("\n○ Инсталира се…");
        // When a version is waiting, its postponement is already part of that line, so this
        // separate line would say it twice.
        if (waiting == null && u.hasNonNull("postponedUntil"))
            sb.append("\nОбновленията са отложени до ").append(day(u.path("postponedUntil"))).append(".");
        String last = lastResult(u.path("lastResult"));
        if (last != null) sb.append("\n").append(last);
        // The licence note appears only for the older protocol and only when a licence node is
        // passed. When it appears it takes the place of the lastError line.
        if (lic != null && !lic.path("features").toString().contains("UPDATES") && old)
            sb.append("\nЛицензът не включва обновления.");
        else if (u.hasNonNull("lastError")) sb.append("\n⚠ ").append(u.path("lastError").asText());
        if (u.hasNonNull("lastCheck")) sb.append("\nПоследна проверка: ").append(when(u.path("lastCheck")));
        return sb.toString();
    }

    /** The reply to a manual update check. */
    static String checkAnswer(JsonNode r) {
        // Checks run in order: error, prepared, ready, then available. A download key counts even
        // when its value is null, and then the version number is left out.
        if (r.hasNonNull("lastError")) return r.path("lastError").asText();
        if (r.hasNonNull("prepared"))
            return "Версия " + r.path("prepared").asText() + " е свалена и проверена.";
        if (r.hasNonNull("ready")) return "Версия " + r.path("ready").asText() + " е свалена и проверена.";
        if (r.hasNonNull("available") || r.has("download"))
            return "Има нова версия" + (r.hasNonNull("available") ? " " + r.path("available").asText() : "")
                    + " – сваля се и ще се провери сама.";
        return "Касата е с последната версия.";
    }

    /**
     * Idle, finished and waiting-to-install words map to null, so state writes no progress line
     * for them. A null or blank phase also gives null.
     */
    static String phase(String phase) {
        if (phase == null || phase.isBlank()) return null;
        return switch (phase.toUpperCase(Locale.ROOT)) {
            case "IDLE", "NONE", "COMMITTED", "DONE", "PREPARED", "READY", "AVAILABLE", "DOWNLOADED" -> null;
            case "CHECKING" -> "Проверява за нова версия";
            case "DOWNLOADING" -> "Сваля се нова версия";
            case "PREPARING" -> "Подготвя се нова версия";
            case "WAITING", "SCHEDULED", "DEFERRED" -> "Чака тих момент за инсталиране";
            case "HOLD", "HOLD_REQUESTED", "HELD" -> "Чака касата да остане без сметка";
            case "BACKUP", "BACKING_UP" -> "Прави се архив преди обновлението";
            case "APPLYING", "STOPPING", "SWITCHING", "SWITCHED", "STARTING", "MIGRATING" -> "Инсталира се";
            case "VERIFYING", "SMOKE", "SMOKE_TEST" -> "Проверява се новата версия";
            case "WATCHING" -> "Новата версия работи – наблюдава се";
            case "ROLLING_BACK", "ROLLBACK" -> "Връща се предишната версия";
            case "ROLLED_BACK" -> "Върната е предишната версия";
            case "HOLDING" -> "Изчаква решение на доставчика – обновяването е спряно";
            default -> phase.toLowerCase(Locale.ROOT);
        };
    }

    /** True while an update is being applied. */
    static boolean applying(String phase) {
        // The true set is the phases from HOLD to ROLLBACK in phase. ROLLED_BACK, HOLDING and the
        // waiting words stay false, and a null phase is false through the short-circuit.
        return phase != null && switch (phase.toUpperCase(Locale.ROOT)) {
            case "HOLD", "HOLD_REQUESTED", "HELD", "BACKUP", "BACKING_UP", "APPLYING", "STOPPING",
                    "SWITCHING", "SWITCHED", "STARTING", "MIGRATING", "VERIFYING", "SMOKE", "SMOKE_TEST",
                    "WATCHING", "ROLLING_BACK", "ROLLBACK" -> true;
            default -> false;
        };
    }

    /** Describes the outcome of the last update, with downtime and error when known. */
    static String lastResult(JsonNode r) {
        // r may be missing, null, a bare result word or an object with details. The first two give
        // null.
        if (r == null || r.isNull() || r.isMissingNode()) return null;
        if (r.isTextual()) {   // only the result word, no details
            String outcome = result(r.asText());
            return outcome == null ? null : "Последно обновление: " + outcome + ".";
        }
        String outcome = result(r.path("result").asText(null));
        // Only a missing or blank result word gives null here. An unknown word still comes back
        // lowercased.
        if (outcome == null) return null;
        StringBuilder sb = new StringBuilder("Последно обновление");
        if (r.hasNonNull("to")) sb.append(" до ").append(r.path("to").asText());
        if (r.hasNonNull("at")) sb.append(" на ").append(when(r.path("at")));
        sb.append(": ").append(outcome);
        // A downtimeMs of 0 or less prints as no stop, through downtime.
        if (r.has("downtimeMs") && !r.path("downtimeMs").isNull())
            sb.append(" · касата спря за ").append(downtime(r.path("downtimeMs").asLong()));
        if (r.hasNonNull("error") && !r.path("error").asText().isBlank())
            sb.append(" – ").append(r.path("error").asText());
        return sb.append(".").toString();
    }

    static String result(String result) {
        // Unknown words are shown lowercased, so a new server result still appears instead of
        // being dropped.
        if (result == null || result.isBlank()) return null;
        return switch (result.toUpperCase(Locale.ROOT)) {
            case "OK", "COMMITTED", "SUCCESS", "DONE" -> "✓ успешно";
            case "ROLLED_BACK" -> "↩ неуспешно – върната е предишната версия";
            case "FAILED" -> "⚠ неуспешно";
            case "RETRY", "DEFERRED" -> "○ отложено за по-късно";
            case "REFUSED" -> "⚠ не е за тази инсталация – не е свалена";
            default -> result.toLowerCase(Locale.ROOT);
        };
    }

    /** What the install stops, in the shop's words. */
    static String strategy(String strategy) {
        // Null or blank gives an empty string. Unknown codes are returned unchanged.
        if (strategy == null || strategy.isBlank()) return "";
        return switch (strategy.toUpperCase(Locale.ROOT)) {
            case "S1" -> "услугите спряха";
            case "S3" -> "само програмата на касата";
            case "S4" -> "смяна на ядрото";
            default -> strategy;
        };
    }

    static String downtime(long ms) {
        if (ms <= 0) return "без спиране";
        return duration(ms);
    }

    /**
     * Rounds to whole seconds with a minimum of 1. Example: 400 ms rounds to 0 and is raised to "1
     * s"; 61500 ms rounds to 62 and becomes "1 min 02 s".
     */
    static String duration(long ms) {
        long s = Math.max(1, Math.round(ms / 1000.0));
        if (s < 60) return s + " s";
        return (s / 60) + " min " + String.format("%02d", s % 60) + " s";
    }

    static String window(JsonNode node) {
        Instant at = instant(node);
        // A value that does not parse is shown as raw text, not as a time.
        return at != null ? "около " + WHEN.format(at) : node.asText();
    }

    static String day(JsonNode node) {
        Instant at = instant(node);
        return at == null ? node.asText("по-късно") : DAY.format(at);
    }

    /**
     * An unparseable or missing value prints "-" instead of raw text, unlike window and day.
     */
    static String when(JsonNode node) {
        Instant at = instant(node);
        return at == null ? "-" : WHEN.format(at);
    }

    static Instant instant(JsonNode node) {
        // Instant.parse accepts only ISO-8601 instants with a zone, such as text ending in Z. Its
        // DateTimeParseException is a RuntimeException and is caught here, so bad input gives
        // null.
        try {
            return node == null || node.isNull() || node.asText().isBlank()
                    ? null : Instant.parse(node.asText());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The server states outright whether the commit stops the services; the strategy is the fallback. */
    static boolean stopsServices(JsonNode u) {
        // An explicit boolean wins. A non-boolean stopsServices is ignored. With no strategy, the
        // empty string is not S3, so services are assumed to stop.
        if (u.has("stopsServices") && u.path("stopsServices").isBoolean())
            return u.path("stopsServices").asBoolean();
        String strategy = u.path("strategy").asText("");
        return !"S3".equalsIgnoreCase(strategy);
    }

    static boolean closedOnly(JsonNode u) {
        // Unlike the code-word switches, the mode tests are exact and case-sensitive.
        return "closedOnly".equals(u.path("mode").asText());
    }

    /** Mode "off" — automatic updating is switched off. */
    static boolean off(JsonNode u) {
        return "off".equals(u.path("mode").asText());
    }

    /** True when the server speaks the protocol that includes the off switch. */
    static boolean canSwitchOff(JsonNode u) {
        // Only the key's presence counts; its value, even false or null, is not read.
        return u.has("autoUpdates");
    }

    /** The warning shown before the tech switches automatic updating off. */
    static String offWarning() {
        return "Касата ще спре да получава поправки сама – включително поправките по сигурността. Новите версии ще се свалят и проверяват, но няма да се инсталират, докато не натиснеш „Инсталирай сега“ или не включиш автоматичните обновления отново.\n\nСтара версия с известен проблем в сигурността може да изложи на риск продажбите и данните на магазина.\n\nДоставчикът ще бъде уведомен, че автоматичните обновления на тази каса са изключени.\n\nИзключи автоматичните обновления?";
    }

    /**
     * The question behind a fetch that found no server — the tech decides between waiting for the
     * supplier and installing without the check. Null when the answer is anything else.
     */
    static String offlineQuestion(JsonNode answer) {
        // Only answers whose needsConfirmation is exactly "offline" get a question. Other answers,
        // or a null answer, return null.
        if (answer == null || !"offline".equals(answer.path("needsConfirmation").asText(""))) return null;
        String version = answer.path("version").asText("");
        String question = answer.path("question").asText("");
        // The default wording uses version, which is empty when the answer carries none.
        if (question.isBlank())
            question = "Сървърът на доставчика не отговаря, затова не може да се провери дали версия " + version
                    + " не е задържана от доставчика. Инсталирай я само ако си сигурен.";
        return question + "\n\nИнсталирай все пак?";
    }

    /** The last day the update may be postponed to, counted from {@code today}. */
    static LocalDate lastPostponeDay(LocalDate today, JsonNode u) {
        // A missing security flag is passed as false and a missing postponeMaxDays as 0. The day
        // count comes from UpdateNotice.maxDays.
        long days = UpdateNotice.maxDays(u.path("security").asBoolean(false),
                u.path("postponeMaxDays").asInt(0));
        return today.plusDays(days);
    }

    /** The update state with the channel added to its first line. */
    static String versionLine(JsonNode status) {
        JsonNode u = status.path("update");
        // state is called without a licence node, so the licence note never appears in this text.
        String state = state(u, null);
        String channel = channel(status);
        if (channel != null) {
            // The channel goes at the end of the first line, before the first newline. A one-line
            // state gets it appended.
            int nl = state.indexOf('\n');
            state = nl < 0 ? state + " · " + channel
                    : state.substring(0, nl) + " · " + channel + state.substring(nl);
        }
        // Checks the raw keys, so an available version that is also held still blocks the no-newer
        // note.
        if (!u.hasNonNull("prepared") && !u.hasNonNull("ready") && !u.hasNonNull("available"))
            state += "\n✓ Няма по-нова версия.";
        return state;
    }

    /** The update channel, or null when none is known. */
    static String channel(JsonNode status) {
        // The channel inside the update node takes precedence over the top-level updateChannel.
        String channel = status.path("update").hasNonNull("channel")
                ? status.path("update").path("channel").asText()
                : status.hasNonNull("updateChannel") ? status.path("updateChannel").asText() : null;
        if (channel == null || channel.isBlank()) return null;
        // Only stable, early and beta are translated. Any other channel name is shown as the
        // server sent it.
        String shown = switch (channel.toLowerCase(Locale.ROOT)) {
            case "stable" -> "стабилен";
            case "early", "beta" -> "ранен";
            default -> channel;
        };
        return "канал: " + shown;
    }
}
