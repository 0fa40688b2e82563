package bg.market.desktop.ui;

import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.fiscal.FiscalDeviceInfo;
import bg.market.desktop.fiscal.FiscalJournal;

import java.time.Instant;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Prints a late receipt for a sale, but only when the receipt device allows it and the fiscal
 *  journal grants the print claim. The journal and the device are read through suppliers, so each
 *  call sees their current state. */
final class LateReceipt {

    static final String IN_REPAIR =
            "Касовият апарат още е отбелязан като в ремонт - махни отметката "
                    + "„Касовият апарат е в ремонт“ (Функции → Настройки), когато се върне.";
    static final String PRINT_OFF =
            "Печатът на бон е изключен - включи „Печатай бон при всяка приключена продажба“ "
                    + "(Фискални устройства), за да се отпечатват боновете.";
    static final String NO_DEVICE =
            "Касовият апарат не е свързан - свържи го („Фискални устройства“), "
                    + "за да се отпечатват боновете.";
    static final String NOT_FISCAL =
            "Свързаният принтер не издава фискални бонове - свържи касов апарат („Фискални устройства“), "
                    + "за да се отпечатват боновете.";

    /**
     * Suppliers rather than values, so a journal or device swapped later is still seen.
     */
    private final Supplier<FiscalJournal> journal;
    private final Supplier<SalesView.ReceiptDevice> device;
    private final FiscalLater later;
    private final Predicate<SaleResponse> print;

    LateReceipt(Supplier<FiscalJournal> journal, Supplier<SalesView.ReceiptDevice> device,
                FiscalLater later, Predicate<SaleResponse> print) {
        this.journal = journal;
        this.device = device;
        this.later = later;
        this.print = print;
    }

    /** Why a late receipt cannot be printed right now, or null when it can. A simulated or missing
     *  active device counts as not connected. */
    String whyNot() {
        // Read once, so every check below judges the same device state.
        SalesView.ReceiptDevice now = device.get();
        if (now == null)              return NO_DEVICE;
        if (now.inRepair())           return IN_REPAIR;
        if (!now.printOnSale())       return PRINT_OFF;
        FiscalDeviceInfo active = now.activeDevice();
        // A simulating device falls through to NO_DEVICE even when an active device is set.
        if (!now.isSimulating() && active != null) {
            // Connected and real, yet only a fiscal protocol can issue the receipt.
            return FiscalRequirement.isFiscal(active.protocol()) ? null : NOT_FISCAL;
        }
        return NO_DEVICE;
    }

    /** Prints the receipt for one sale. Returns false when the device is not ready or the journal
     *  refuses the print claim; otherwise the result of the print itself.
     *
     *  <p>{@code approved} grants the claim outright; without it the claim is granted only while
     *  the sale has no trace yet. */
    boolean print(SaleResponse sale, boolean approved) {
        // Checked first so no print claim is taken in the journal while the device cannot print.
        if (whyNot() != null) return false;
        FiscalJournal claims = journal.get();
        // With no journal there is nothing to claim against, so the print goes ahead unclaimed.
        if (claims != null
                && !claims.claimPrint(sale.id(), sale.fiscalReceiptNumber(), Optional.empty(),
                                      approved || FiscalLaterDialog.noTraceYet(claims, later, sale.id(), Instant.now()))) {
            return false;
        }
        return print.test(sale);
    }

    /** The dialog kind for one sale, judged against the current journal and the current time. */
    FiscalLaterDialog.Kind kindOf(SaleResponse sale) {
        // The journal may be null here; the dialog decides the kind from whatever it is given.
        return FiscalLaterDialog.kindOf(journal.get(), later, sale, Instant.now());
    }

    FiscalLater later() { return later; }
}
