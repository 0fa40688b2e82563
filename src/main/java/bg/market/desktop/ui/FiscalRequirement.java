package bg.market.desktop.ui;

import bg.market.desktop.Edition;
import bg.market.desktop.dto.PaymentMethod;
import bg.market.desktop.fiscal.FiscalDeviceInfo;
import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.fiscal.FiscalProtocol;
import bg.market.desktop.fiscal.FiscalResult;
import bg.market.desktop.fiscal.UnknownProtocolKept;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.stage.Window;

/**
 * Decides whether a sale or a storno may go through the fiscal device and
 * words the refusals shown to the cashier.
 */
final class FiscalRequirement {

    /** Where the repair switch lives. */
    static final String WHERE_REPAIR = "\u201e\u041a\u0430\u0441\u043e\u0432\u0438\u044f\u0442 \u0430\u043f\u0430\u0440\u0430\u0442 \u0435 \u0432 \u0440\u0435\u043c\u043e\u043d\u0442\u201c (\u0424\u0443\u043d\u043a\u0446\u0438\u0438 \u2192 \u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438)";

    /** Told in the free edition, where the repair switch is not offered. */
    static final String REPAIR_PAID_ONLY = "\u201e\u041a\u0430\u0441\u043e\u0432\u0438\u044f\u0442 \u0430\u043f\u0430\u0440\u0430\u0442 \u0435 \u0432 \u0440\u0435\u043c\u043e\u043d\u0442\u201c \u0435 \u0432 \u043f\u043b\u0430\u0442\u0435\u043d\u0430\u0442\u0430 \u0432\u0435\u0440\u0441\u0438\u044f \u043d\u0430 CTRL36.";

    /** Replaceable lookups; the defaults read the production values lazily. */
    static BooleanSupplier freeEdition = Edition::free;
    static Supplier<Optional<String>> unknownProtocol = UnknownProtocolKept::onThisTill;
    /**
     * Null device or null protocol count as not pending; the service is asked only for protocols
     * that require approval.
     */
    static Predicate<FiscalDeviceInfo> pendingDriver = d -> d != null && d.protocol() != null
            && d.protocol().requiresApproval() && FiscalPrinterService.get().pending(d);

   private FiscalRequirement() {
    }

    /** Whether this edition offers the repair switch as a way out. */
    static boolean repairOffered() {
        return !freeEdition.getAsBoolean();
    }

    /** Disables the repair menu item and says why when the edition does not offer it. */
    static void offerRepair(MenuItem repair) {
        // In editions that offer repair the item is left as it is; nothing re-enables it here.
        if (!repairOffered()) {
            repair.setDisable(true);
            repair.setText("\u041a\u0430\u0441\u043e\u0432\u0438\u044f\u0442 "
                    + "\u0430\u043f\u0430\u0440\u0430\u0442 \u0435 \u0432 "
                    + "\u0440\u0435\u043c\u043e\u043d\u0442 (\u043f\u043b\u0430\u0442\u0435\u043d\u0430 \u0432\u0435\u0440\u0441\u0438\u044f)");
        }
    }

    /** Appends the advice; editions with the repair switch also name it. */
    private static String advice(String connect) {
        // The free edition never mentions the repair switch, matching offerRepair, which disables
        // that menu item.
        return repairOffered()
                ? " " + connect
                        + " или включете \u201e\u041a\u0430\u0441\u043e\u0432\u0438\u044f\u0442 "
                        + "\u0430\u043f\u0430\u0440\u0430\u0442 \u0435 \u0432 "
                        + "\u0440\u0435\u043c\u043e\u043d\u0442\u201c (\u0424\u0443\u043d\u043a\u0446\u0438\u0438 "
                        + "\u2192 \u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438)."
                : " " + connect + ".";
    }

    static String noDevice() {
        return "Няма свързан касов апарат - продажбата не може да се "
                + "приключи." + advice("Свържете апарата");
    }

    /** The device was set up with a protocol this version does not know. */
    static String newerVersion() {
        return "Апаратът е настроен с по-нова версия на програмата - "
                + "продажбата не може да се приключи." + advice("Обновете "
                        + "програмата");
    }

    /** The device's driver still waits for approval. */
    static String pendingSale() {
        return "Апаратът чака проверка от разработчика"
                + " - продажбата не може да се приключи."
                + advice("Свържете одобрен касов апарат");
    }

    static String pendingStorno() {
        return "Апаратът чака проверка от разработчика"
                + " - сторното не може да се направи.";
    }

    static String newerVersionStorno() {
        return "Апаратът е настроен с по-нова версия на програмата - "
                + "сторното не може да се направи. Обновете "
                + "програмата.";
    }

    static String notFiscal() {
        return "Свързаният принтер не издава фискални бонове - продажбата "
                + "не може да се приключи." + advice("Свържете касов апарат");
    }

    static String printOff() {
        return "Печатът на бон при продажба е изключен - продажбата не "
                + "може да се приключи без фискален бон."
                + advice("Включете „Печатай бон при всяка приключена "
                        + "продажба“ (Фискални устройства)");
    }

    static String noDeviceStorno() {
        return "Няма свързан касов апарат - сторното не може да се "
                + "направи. Свържете апарата.";
    }

    static String notFiscalStorno() {
        return "Свързаният принтер не е касов апарат - сторното не може "
                + "да се направи. Свържете касов апарат.";
    }

    static String printOffStorno() {
        return "Печатът на бон при продажба е изключен - сторното не "
                + "може да се направи. Включете „Печатай бон при всяка "
                + "приключена продажба“ (Фискални устройства).";
    }

    /** The device cannot issue a storno receipt; names it by manufacturer and model, else by protocol. */
    static String noStornoReceipt(FiscalDeviceInfo device) {
        // Manufacturer and model are joined and trimmed, so a missing one leaves no stray space;
        // when both are blank or null the protocol's display name is used, which assumes the
        // protocol is not null.
        String model = (nonBlank(device.manufacturer()) + " "
                + nonBlank(device.model())).trim();
        return "Касата не може да сторнира: фискалното устройство "
                + (model.isEmpty() ? device.protocol().displayName() : model)
                + " няма сторно бон в тази версия. Направете сторното "
                + "на самото устройство.";
    }

    private static String nonBlank(String text) {
        return text == null ? "" : text.trim();
    }

    /** While the device is in repair, storno is refused as well. */
    static String repairStorno() {
        return "Касата не може да сторнира, докато фискалният апарат е в "
                + "ремонт. Изчакайте ремонта или направете сторното на "
                + "самия апарат.";
    }

    private static boolean inRepair(SalesView.ReceiptDevice device) {
        return repairOffered() && device.inRepair();
    }

    /** Checks a sale or storno at click time; a refusal is said and, if allowed, shown in a window. */
    static final class Gate {
        private final Supplier<SalesView.ReceiptDevice> device;
        private final Consumer<String> say;
        private final Predicate<String> windowAllowed;
        private final Supplier<Window> owner;
        /** One refusal window per gate. */
        private final Notice notice = new Notice();

        Gate(Supplier<SalesView.ReceiptDevice> device, Consumer<String> say,
                Predicate<String> windowAllowed, Supplier<Window> owner) {
            this.device = device;
            this.say = say;
            this.windowAllowed = windowAllowed;
            this.owner = owner;
        }

        boolean refuses() {
            return told(FiscalRequirement.refusal(device.get()));
        }

        boolean refusesStorno() {
            return told(FiscalRequirement.stornoRefusal(device.get()));
        }

        /**
         * Returns true on any refusal; the text is always said, but the window only when
         * windowAllowed accepts this exact text.
         */
        private boolean told(String why) {
            if (why == null) {
                return false;
            }
            say.accept(why);
            if (windowAllowed.test(why)) {
                notice.show(why, owner.get());
            }
            return true;
        }
    }

    /** Shows one information window at a time; a new one is skipped while the last is open. */
    static final class Notice {
        private Alert shown;

        void show(String text, Window owner) {
            // A refusal arriving while the previous window is still open is dropped, not queued;
            // the spoken message still goes out.
            if (shown != null && shown.isShowing()) {
                return;
            }
            shown = new Alert(Alert.AlertType.INFORMATION, text, ButtonType.OK);
            shown.setTitle("Касов апарат");
            shown.setHeaderText(null);
            // Without an owner the alert is shown unowned rather than failing.
            if (owner != null) {
                shown.initOwner(owner);
            }
            shown.show();
        }
    }

    /** Appends the device's own answer, when there is one. */
    static String withDetails(String text, String deviceSaid) {
        // Null or blank answers leave the text unchanged; otherwise the answer is trimmed and set
        // apart by a blank line.
        return deviceSaid == null || deviceSaid.isBlank() ? text
                : text + "\n\nАпаратът отговори: " + deviceSaid.trim();
    }

    /** Why a sale must not be completed, or {@code null} when it may. */
    static String refusal(SalesView.ReceiptDevice device) {
        // Repair mode lets a sale through with no check at all, but only in editions that offer
        // the switch; in the free edition inRepair is always false, so a till flagged in repair is
        // still checked.
        if (device == null || inRepair(device)) {
            return null; // no device reading, or the device is in repair: nothing to refuse
        }
        // Printing on sale switched off is checked before the device itself.
        if (!device.printOnSale()) {
            return printOff();
        }
        FiscalDeviceInfo active = device.activeDevice();
        // A simulating device counts as no device here even when activeDevice is set, so the
        // protocol check below only ever sees real devices.
        if (device.isSimulating() || active == null) {
            // no usable device: either its protocol is unknown to this version, or none is connected
            return unknownProtocol.get().isPresent()
                    ? newerVersion() : noDevice();
        }
        if (!isFiscal(active.protocol())) {
            return notFiscal();
        }
        // The pending driver check comes after the fiscal check, so a non-fiscal printer is always
        // reported as such even if its driver waits for approval.
        return pendingDriver.test(active) ? pendingSale() : null;
    }

    /** Why a storno must not start, or {@code null} when it may. */
    static String stornoRefusal(SalesView.ReceiptDevice device) {
        if (device == null) {
            return null;
        }
        // Unlike a sale, a storno is refused while in repair rather than let through, since the
        // storno receipt must come from the device.
        if (inRepair(device)) {
            return repairStorno();
        }
        if (!device.printOnSale()) {
            return printOffStorno();
        }
        FiscalDeviceInfo active = device.activeDevice();
        if (device.isSimulating() || active == null) {
            return unknownProtocol.get().isPresent()
                    ? newerVersionStorno() : noDeviceStorno();
        }
        if (!isFiscal(active.protocol())) {
            return notFiscalStorno();
        }
        if (pendingDriver.test(active)) {
            return pendingStorno();
        }
        // The storno receipt capability is checked last, so the model-specific message only
        // appears once every general refusal has passed.
        return device.supportsStorno() ? null : noStornoReceipt(active);
    }

    static boolean isFiscal(FiscalProtocol protocol) {
        // SIMULATION and ESCPOS are the only protocols treated as non-fiscal; a null protocol is
        // also non-fiscal.
        return protocol != null && protocol != FiscalProtocol.SIMULATION
                // ESC/POS prints a plain slip, not a fiscal receipt
                && protocol != FiscalProtocol.ESCPOS;
    }

    /** A failed result after which the device issued nothing. */
    static boolean givesBack(FiscalResult result) {
        // A null result, a successful one, or a failure that may have issued something all give
        // false.
        return result != null && !result.ok() && result.nothingIssued();
    }

    /** Tells the cashier the device issued no receipt and what to do; card payments get a warning against charging twice. */
    static String givenBack(PaymentMethod method, boolean onScreen) {
        StringBuilder text = new StringBuilder(
                "касовият апарат не издаде бон.");
        // When the bill is not on screen it was moved to the reserve bills, and the text says so.
        if (!onScreen) {
            text.append(" Тя е в резервните сметки.");
        }
        text.append(" Проверете апарата (да е в режим за продажби, с хартия) "
                + "и натиснете „Приключи“ отново")
                .append(repairOffered()
                        ? ", или включете „Касовият апарат е в ремонт“ "
                        + "(Функции → Настройки)."
                        : ".");
        // MIXED gets the card warning too, since part of it may already be charged on the
        // terminal.
        if (method == PaymentMethod.CARD || method == PaymentMethod.MIXED) {
            text.append(" Ако картата вече е платена на терминала, не я таксувайте втори път.");
        }
        return text.toString();
    }

    /** No receipt was issued and the bill could not be reopened. */
    static String notGivenBack(String why) {
        return "Касовият апарат не издаде бон, а сметката не можа да се върне отворена"
                + (why != null && !why.isBlank() ? " (" + why.trim() + ")." : ".")
                + " Касата ще опита пак сама и ще я сложи в резервните сметки.";
    }

    /** No receipt was issued; the sale waits among the unfiscalised sales. */
    static String waitsForReceipt(String why) {
        return "Касовият апарат не издаде бон, а сметката не може да се върне отворена"
                + (why != null && !why.isBlank() ? " (" + why.trim() + ")" : "")
                + " - бонът ѝ чака в „Нефискализирани продажби“ "
                + "(Функции → Действия).";
    }

    /** The bill is closed but it is unknown whether the receipt came out. */
    static String unknownOutcome(BigDecimal total, String why) {
        // The total is formatted by PendingCompletion.money and always shown in euro.
        return "Сметката за " + PendingCompletion.money(total) + " € е приключена, "
                + "но не се знае дали бонът ѝ излезе"
                + (why != null && !why.isBlank() ? " (" + why.trim() + ")" : "")
                + ". Провери апарата. Тя чака в „Нефискализирани продажби“ "
                + "(Функции → Действия): ако бонът НЕ е излязъл - „Фискализирай "
                + "избраните“; ако е излязъл - „Бонът е излязъл“. Парите ѝ не се "
                + "броят в касата дотогава.";
    }

    /** The bill without a receipt was put among the reserve bills. */
    static String waitsAsReserve(BigDecimal total) {
        return "Сметката за " + PendingCompletion.money(total)
                + " € без фискален бон е в резервните сметки - приключете я, "
                + "когато касовият апарат издава бонове.";
    }
}
