/*
 * Turns one bank payment into label text, a CSS style class and tooltip detail; of() combines all
 * three into a Label. A null payment gives empty text, no style class and no tooltip. The text
 * prefers the server's statusLabel and falls back to fixed labels keyed by the status code.
 * detail() uses the first state that matches among paid, no IBAN, declined and cancelled, and
 * otherwise describes the pending transfer.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.BankPaymentResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;

/**
 * The small "by bank" status label for a supplier payment, with its style class and tooltip,
 * shared so every place that shows it agrees on what it means.
 */
public final class BankPaymentPill {

    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private BankPaymentPill() {}

    /** The pill's text - or an empty string when there is no payment. */
    public static String text(BankPaymentResponse payment) {
        if (payment == null) return "";
        // A blank statusLabel counts as missing and falls back to the status-code label.
        return "по банка · "
                + (payment.statusLabel() != null && !payment.statusLabel().isBlank()
                ? payment.statusLabel() : fallbackLabel(payment.status()));
    }

    public static String styleClass(BankPaymentResponse payment) {
        if (payment == null) return null;
        // Open is checked before paid. A payment that is neither open, paid nor without an IBAN,
        // such as a declined one, gets only the base "pill" class.
        if (payment.open()) return "pill-wait";        // awaiting payment
        if (payment.paid()) return "pill-ok";
        return payment.noIban() ? "pill-urgent" : null;
    }

    /** A built pill, with its tooltip wired up. */
    public static Label of(BankPaymentResponse payment, ZoneId zone) {
        Label pill = new Label(text(payment));
        pill.getStyleClass().add("pill");
        String style = styleClass(payment);
        if (style != null) pill.getStyleClass().add(style);
        String detail = detail(payment, zone);
        // For any non-null payment every branch of detail() returns non-empty text, so only a null
        // payment ends up without a tooltip.
        if (!detail.isEmpty()) pill.setTooltip(new Tooltip(detail));
        pill.setMinWidth(Region.USE_PREF_SIZE);
        return pill;
    }

    /** The tooltip on its own, for places that build their own node. */
    public static String detail(BankPaymentResponse payment, ZoneId zone) {
        if (payment == null) return "";
        if (payment.paid()) {
            // A paying device takes precedence over paidBy. If neither is set, only "платено" and
            // the optional time remain.
            String who = payment.paidFromDevice() != null
                    ? "от телефон: " + payment.paidFromDevice()
                    : payment.paidBy() != null && !payment.paidBy().isBlank()
                    ? "от " + payment.paidBy() : "";
            return "платено" + (who.isEmpty() ? "" : " " + who)
                    + (payment.paidAt() == null ? ""
                    : " · " + WHEN.format(payment.paidAt().atZone(zone)));
        }
        if (payment.noIban()) {
            return payment.hint() != null && !payment.hint().isBlank()
                    ? payment.hint()
                    : "Доставчикът няма IBAN - попълни го в Операции → Доставчици.";
        }
        if (payment.declined()) {
            return "отказано"
                    + (payment.droppedBy() == null || payment.droppedBy().isBlank()
                    ? "" : " от " + payment.droppedBy())
                    + (payment.droppedAt() == null ? ""
                    : " · " + WHEN.format(payment.droppedAt().atZone(zone)))
                    + " - „Отвори пак“ връща картата";
        }
        if (payment.cancelled()) {
            return "заявката за плащане е отменена - документът вече не е по банка";
        }
        // This is the fallback when no earlier state matched. For example, amount 12.5 with no
        // creditor name gives "12,50 € на доставчика", followed by the IBAN if present.
        return money(payment.amount()) + " € на " + (payment.creditorName() == null
                ? "доставчика" : payment.creditorName())
                + (payment.ibanGrouped() == null ? "" : " · " + payment.ibanGrouped())
                + " · картата „За плащане“ е готова за телефона на управителя";
    }

    static String money(BigDecimal amount) {
        // A null amount prints as "0,00". Otherwise the value is rounded half-up and uses a
        // decimal comma, so 3.456 becomes "3,46".
        return amount == null ? "0,00"
                : amount.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    private static String fallbackLabel(String status) {
        // Null is mapped to "" before the switch, because switching on a null String throws.
        // Unknown codes are shown lower-cased in the default locale.
        return switch (status == null ? "" : status) {
            case "OPEN" -> "чака плащане";
            case "PAID" -> "платено";
            case "NO_IBAN" -> "няма IBAN";
            case "DECLINED" -> "отказано";
            case "CANCELLED" -> "отменено";
            default -> status == null ? "" : status.toLowerCase();
        };
    }
}
