package bg.market.desktop.ui;

import bg.market.desktop.api.ApiException;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Client-side rules and wording for the login password: what makes a
 * password unusable, how a refused sign-in is described, and the
 * lockout countdown.
 *
 * <p>Pure and stateless apart from {@link Locks}.</p>
 */
final class LoginPassword {

    /** The shortest password accepted. */
    static final int MIN_LENGTH = 6;

    /**
     * The longest password accepted, in UTF-8 bytes - which need not
     * be the same as characters: Cyrillic takes two bytes each.
     */
    static final int MAX_BYTES = 72;

    /**
     * One wording for an unknown username and a wrong password, so
     * the two cannot be told apart.
     */
    static final String WRONG = "Грешно потребителско име или парола.";

    /** How long, in seconds, a {@code 503} is still worth retrying. */
    static final long GATE_WAIT_SECONDS = 120;

    private LoginPassword() {}

    /**
     * May the PIN being typed go with this keystroke?
     *
     * <p>Three conditions:</p>
     * <ul>
     *   <li>a length is known and positive;</li>
     *   <li>the field holds exactly that many characters;</li>
     *   <li>the field was shorter before this keystroke, so a value
     *       already at full length does not sign in again.</li>
     * </ul>
     */
    static boolean signsInNow(Integer length, String was, String now) {
        return length != null && length > 0
                && now != null && now.length() == length
                && (was == null || was.length() < length);
    }

    /**
     * What is wrong with the password, in BG - or {@code null}
     * when it may be used.
     */
    static String problem(String password) {
        // Length here counts UTF-16 chars, while the upper limit below counts UTF-8 bytes; 36
        // Cyrillic letters already reach the 72-byte limit.
        if (password == null || password.length() < MIN_LENGTH) {
            return "Поне 6 знака.";
        }
        // Leading or trailing whitespace is refused rather than
        // trimmed, so the stored password is exactly what is typed.
        // A blank password is refused too.
        if (password.isBlank() || !password.equals(password.strip())) {
            return "Без интервали в началото и в края.";
        }
        if (password.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            return "Твърде дълга - до 72 латински знака (кирилицата заема двойно).";
        }
        return null;
    }

    /**
     * What the user is told when sign-in was refused.
     *
     * <p>{@code remainingSeconds} on {@code 423} becomes a countdown;
     * {@code attemptsLeft} on {@code 401} is added to the wrong-login
     * sentence. Other statuses show the exception's message.</p>
     */
    static String refusal(ApiException e) {
        // A 423 without remainingSeconds falls through and, not being 401 or 403, shows the
        // exception message.
        Long seconds = e.statusCode() == 423
                ? e.number("remainingSeconds") : null;
        if (seconds != null) {
            return countdown(seconds);
        }
        if (e.statusCode() != 401 && e.statusCode() != 403) {
            // Anything else is not about the username or password -
            // saying "wrong name or password" about it would be false.
            return e.getMessage();
        }
        // A 403 never carries an attempt count, so it always gets the plain wording.
        Long left = e.statusCode() == 401
                ? e.number("attemptsLeft") : null;
        if (left == null) {
            return WRONG;
        }
        // Example: 3 left gives "Остават 3 опита", 1 gives the singular sentence.
        return WRONG + (left == 1
                ? " Остава 1 опит до заключване."
                : " Остават " + left + " опита до заключване.");
    }

    /** Whether a {@code 503} should be retried after waiting this long. */
    static boolean retriesGate(int status, long secondsWaited) {
        // Any other status is never retried; at 120 seconds waited the 503 is given up.
        return status == 503 && secondsWaited < GATE_WAIT_SECONDS;
    }

    /**
     * The lockout countdown: {@code m:ss} under an hour,
     * {@code h:mm:ss} under a day, {@code 11 дни и 4 ч} beyond.
     * The leading unit is unpadded; the rest are two digits.
     */
    static String countdown(long seconds) {
        // Negative input is shown as 0:00 rather than a minus sign.
        long s = Math.max(0, seconds);
        String wait;
        if (s >= 86_400) {
            // Example: 965,000 seconds is 11 days and 15,560 seconds, shown as "11 дни и 4 ч";
            // minutes and seconds are dropped.
            long days = s / 86_400;
            wait = days + (days == 1 ? " ден" : " дни")
                    + " и " + (s % 86_400) / 3_600 + " ч";
        } else if (s >= 3_600) {
            // Locale.ROOT keeps ASCII digits whatever the default locale; 3,725 gives "1:02:05".
            wait = String.format(java.util.Locale.ROOT,
                    "%d:%02d:%02d", s / 3_600, s % 3_600 / 60, s % 60);
        } else {
            wait = String.format(java.util.Locale.ROOT,
                    "%d:%02d", s / 60, s % 60);
        }
        return "Заключено. Опитай пак след " + wait + ".";
    }

    /**
     * The last lockout this client saw, per username, so a new
     * attempt during a known lockout shows the countdown instead of
     * being sent.
     *
     * <p>Keyed by the trimmed, lower-cased username. The clock is
     * injected.</p>
     */
    static final class Locks {

        private final LongSupplier nanos;
        private final Map<String, Long> until = new ConcurrentHashMap<>();

        Locks(LongSupplier nanos) {
            this.nanos = nanos;
        }

        /**
         * Note a refusal - only a lockout with time remaining is
         * kept.
         */
        void note(String username, ApiException refused) {
            Long remaining = refused.statusCode() == 423
                    ? refused.number("remainingSeconds") : null;
            if (remaining != null && remaining > 0) {
                // The end is stored on the injected monotonic clock, so wall-clock changes do not
                // shorten or lengthen the lockout. A later lockout for the same key replaces the
                // earlier one.
                until.put(key(username), nanos.getAsLong()
                        + java.util.concurrent.TimeUnit.SECONDS.toNanos(remaining));
            }
        }

        long secondsLeft(String username) {
            Long end = until.get(key(username));
            if (end == null) {
                return 0;
            }
            long left = end - nanos.getAsLong();
            if (left <= 0) {
                // An expired entry is removed on read, so the map only holds running lockouts that
                // are asked about.
                until.remove(key(username));
                return 0;
            }
            // Ceiling, so "0:00" is never shown while the lockout
            // still runs.
            return (left + java.util.concurrent.TimeUnit.SECONDS.toNanos(1) - 1)
                    / java.util.concurrent.TimeUnit.SECONDS.toNanos(1);
        }

        /**
         * The countdown to show instead of sending, or {@code null}
         * when the attempt may be sent.
         */
        String beforeSending(String username) {
            long left = secondsLeft(username);
            return left > 0 ? countdown(left) : null;
        }

        private static String key(String username) {
            // A null username shares the empty-string key with a blank one; trimming and
            // lower-casing make "Ivan " and "ivan" one entry.
            return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
        }
    }
}
