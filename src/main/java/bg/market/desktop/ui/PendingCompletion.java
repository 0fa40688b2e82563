/*
 * Tracks one sale completion from the moment of pressing until the server answers. It keeps a
 * snapshot of the bill, payments and cash amounts at press time. State moves from SENDING to
 * READING_BACK and then to DECIDING, COMPLETED, STILL_OPEN or GONE through the mutator methods,
 * and badge turns the current state into status text. The settled callback runs at most once via
 * settle, which is deferred while a receipt is printing until receiptAnswered. WORKER runs
 * completions one at a time on a single daemon thread.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.CompleteSaleRequest;
import bg.market.desktop.dto.PaymentMethod;
import bg.market.desktop.dto.SaleLineResponse;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.timing.CompletionTimer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PendingCompletion {

    /** Една нишка: приключванията се изпълняват поред. */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "sale-completion");
        thread.setDaemon(true);
        return thread;
    });

    final UUID saleId;
    final PaymentMethod method;
    final String loyaltyCardNumber;
    final List<CompleteSaleRequest.PaymentPart> parts;
    /** Бележката, както е била при натискането. */
    final SaleResponse billAsPressed;
    final List<SalesView.SubtotalMarker> markers;
    final BigDecimal tendered;
    final BigDecimal dueInCash;
    final BigDecimal totalShown;
    final String operator;
    final boolean journaled;
    final boolean freesScreen;
    final Instant pressedAt;
    final CompletionTimer timer;

    enum State {
        /** Заявката се изпраща. */
        SENDING,
        /** Проверява се дали сметката е приключена. */
        READING_BACK,
        /** Приключена, бонът чака решение. */
        DECIDING,
        /** Приключена. */
        COMPLETED,
        /** Сметката е още отворена. */
        STILL_OPEN,
        /** Сървърът не я води активна. */
        GONE
    }

    private State state = State.SENDING;
    private SaleResponse completed;
    private String decidingReason;
    /** Какво да стане при уреждане; изпълнява се най-много веднъж. */
    private Runnable settled = () -> {};
    private boolean timerEnded;
    private boolean receiptPending;
    private boolean settleWanted;

    PendingCompletion(UUID saleId, PaymentMethod method, String loyaltyCardNumber,
                      List<CompleteSaleRequest.PaymentPart> parts, SaleResponse billAsPressed,
                      List<SalesView.SubtotalMarker> markers, BigDecimal tendered,
                      BigDecimal dueInCash, BigDecimal totalShown, String operator,
                      boolean journaled, boolean freesScreen, Instant pressedAt, CompletionTimer timer) {
        this.saleId = saleId;
        this.method = method;
        this.loyaltyCardNumber = loyaltyCardNumber;
        // Null parts stays null, while null markers become an empty list; both lists are stored as
        // unmodifiable copies.
        this.parts = parts == null ? null : List.copyOf(parts);
        this.billAsPressed = billAsPressed;
        this.markers = markers == null ? List.of() : List.copyOf(markers);
        this.tendered = tendered;
        this.dueInCash = dueInCash;
        this.totalShown = totalShown;
        this.operator = operator;
        this.journaled = journaled;
        this.freesScreen = freesScreen;
        this.pressedAt = pressedAt;
        this.timer = timer;
    }

    /**
     * Може ли екранът да се освободи още докато сървърът приключва: само без карта за лоялност
     * и без неизтрити редове с промоция.
     */
    static boolean mayFreeScreen(boolean settlesInterruptions, String loyaltyCardNumber,
                                 List<SaleLineResponse> lines) {
        // A non-blank loyalty card blocks freeing the screen. Null lines allow it, and removed
        // lines are ignored, so one removed promotion line plus one plain line gives true.
        if (!settlesInterruptions || (loyaltyCardNumber != null && !loyaltyCardNumber.isBlank())) {
            return false;
        }
        return lines == null
                || lines.stream().filter(line -> !line.removed()).noneMatch(line -> line.promotionPercent() != null);
    }

    State state() {
        return state;
    }

    void readingBack() {
        // Only advances from SENDING, so a late call cannot pull back a state the server already
        // settled.
        if (state == State.SENDING) {
            state = State.READING_BACK;
        }
    }

    /**
     * Unlike readingBack, this overwrites whatever state is current.
     */
    void deciding(SaleResponse sale, String reason) {
        state = State.DECIDING;
        completed = sale;
        decidingReason = reason;
    }

    void completed(SaleResponse sale) {
        state = State.COMPLETED;
        completed = sale;
    }

    void stillOpen() {
        state = State.STILL_OPEN;
    }

    void gone() {
        state = State.GONE;
    }

    /** Сметката, получена при приключването. */
    SaleResponse completedSale() {
        return completed;
    }

    String decidingReason() {
        return decidingReason;
    }

    /**
     * Tracked separately from state, so giving up does not change what serverSettled reports.
     */
    private boolean givenUp;

    /** Отбелязва, че приключването е изоставено. */
    void giveUp() {
        this.givenUp = true;
    }

    boolean givenUp() {
        return givenUp;
    }

    /** Сървърът вече е дал отговор. */
    boolean serverSettled() {
        // True for DECIDING, COMPLETED, STILL_OPEN and GONE.
        return state != State.SENDING && state != State.READING_BACK;
    }

    void onSettled(Runnable settled) {
        // Null is replaced by a no-op so settle can always run the stored callback.
        this.settled = settled == null ? (() -> {}) : settled;
    }

    void receiptPrinting() {
        receiptPending = true;
    }

    void receiptAnswered() {
        receiptPending = false;
        // A settle requested during printing is replayed once here and the request is cleared.
        if (settleWanted) {
            settleWanted = false;
            settle();
        }
    }

    /** Докато бонът се печата, уреждането се отлага до отговора му. */
    void settle() {
        if (receiptPending) {
            settleWanted = true;
            return;
        }
        // The callback is swapped for a no-op before running, so repeated or re-entrant settle
        // calls cannot run it twice.
        Runnable letGo = settled;
        settled = () -> {};
        letGo.run();
    }

    /** Връща true само при първото извикване. */
    boolean endTimer() {
        // Lets exactly one of several racing paths stop the timer.
        if (timerEnded) {
            return false;
        }
        this.timerEnded = true;
        return true;
    }

    /** Рестото към момента на натискането. */
    BigDecimal changeAtPress() {
        // For example, 50.00 tendered against 32.40 due in cash gives 17.60; the result is null if
        // either amount is missing.
        return tendered != null && dueInCash != null ? tendered.subtract(dueInCash) : null;
    }

    /** Дали сумата от сървъра се различава от показаната. */
    boolean totalDiffers(SaleResponse sale) {
        // compareTo ignores scale, so 12.5 and 12.50 count as equal.
        return sale != null && sale.totalAmount() != null && totalShown != null
                && sale.totalAmount().compareTo(totalShown) != 0;
    }

    /** Рестото спрямо платеното в брой по сметката от сървъра. */
    BigDecimal changeOn(SaleResponse sale) {
        if (tendered == null || sale == null || sale.totalAmount() == null) {
            return null;
        }
        BigDecimal due = sale.totalAmount();
        // When the server lists payments, only the cash parts count. For example, a total of 40
        // paid as 25 card plus 15 cash, with 20 tendered, gives 5; with no cash parts the change
        // equals tendered.
        if (sale.payments() != null && !sale.payments().isEmpty()) {
            due = sale.payments().stream().filter(p -> p.method() == PaymentMethod.CASH)
                    .map(SaleResponse.PaymentResponse::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        return tendered.subtract(due);
    }

    String badge() {
        return switch (state) {
            case SENDING -> "Приключва " + money(totalShown) + " € …";
            case READING_BACK -> "Проверявам дали сметката е приключена…";
            case DECIDING -> "Приключена" + number(completed) + " - бон чака решение";
            case COMPLETED -> "Приключена" + number(completed)
                    + (totalDiffers(completed) ? " - " + money(completed.totalAmount()) + " €" : "");
            // These states produce an empty badge.
            case STILL_OPEN, GONE -> "";
        };
    }

    private static String number(SaleResponse sale) {
        return sale == null || sale.receiptNumber() == null || sale.receiptNumber().isBlank()
                ? "" : " № " + sale.receiptNumber();
    }

    static String money(BigDecimal value) {
        // Null shows as "0,00", and 3.456 becomes "3,46" through HALF_UP rounding and a comma as
        // the decimal separator.
        return value == null ? "0,00" : value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }
}
