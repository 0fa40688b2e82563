package bg.market.desktop.ui;

import bg.market.desktop.AppSettings;
import bg.market.desktop.ReportLog;
import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ControlDtos;
import bg.market.desktop.dto.RegisterResponse;
import bg.market.desktop.dto.ShiftReportResponse;
import bg.market.desktop.dto.ShiftResponse;
import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.ui.till.TillSideEffects;
import bg.market.desktop.ui.till.TillWindowFrame;

import java.math.BigDecimal;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Shift reports for the till: X report, interim cash count, comparison of the
 * system total with the fiscal device, and closing the shift with a Z report.
 */
final class TillShiftReports {

    /** Hooks into the owning controller. */
    interface Host {
        Scene scene();

        <T> void runAsync(Supplier<T> work, Consumer<T> onSuccess, Consumer<String> onError);

        void showStatus(String message, boolean isError);

        ShiftResponse currentShift();

        RegisterResponse currentRegister();

        boolean isManager();

        /** Whether leaving is refused before the named action. */
        boolean refusedLeaving(String action);

        /** Closes the shift with the counted cash. */
        void closeShift(BigDecimal cashCount);
    }

    private final Host host;
    private final ApiClient api;
    private final TillSideEffects effects;
    /** Set while a cash-count sheet is being opened or shown. */
    private boolean cashSheetOpen;

    TillShiftReports(Host host, ApiClient api, TillSideEffects effects) {
        this.host = host;
        this.api = api;
        this.effects = effects;
    }

    boolean cashSheetOpen() {
        return cashSheetOpen;
    }

    /** Prints an X report on the fiscal device and shows the shift report, titled as Z after closing. */
    void showShiftReport(boolean afterClose) {
        if (!effects.allows(TillSideEffects.Effect.FISCAL_DEVICE, "X report")) {
            return;
        }
        // The X report is printed inside SimulationGuard.exempt; its result is shown in the status
        // only on failure.
        SimulationGuard.exempt(() -> {
            FiscalPrinterService.get().printXReport(result -> {
                if (!result.ok()) {
                    host.showStatus("Фискален принтер: " + result.message(), true);
                }
            });
            return null;
        });
        // The report is fetched whether or not printing succeeds, and the print callback is not
        // waited on.
        host.runAsync(
            () -> api.get("/api/shifts/" + host.currentShift().id() + "/report", ShiftReportResponse.class),
            report -> showReportDialog(
                afterClose ? "Z отчет (смената е затворена)" : "X отчет (текущата смяна)",
                report),
            error -> host.showStatus(error, true)
        );
    }

    /**
     * Interim cash count: the operator counts the drawer and the count is posted
     * to the open shift.
     */
    void recordCashCount() {
        if (host.currentShift() == null) {
            host.showStatus("Няма отворена смяна.", true);
            return;
        }
        withExpectedCash(expected -> {
            var counted = CashCountDialog.show(host.scene() == null ? null : host.scene().getWindow(),
                "Междинно преброяване на касата",
                "Преброй парите в чекмеджето по купюри и монети. Разликата се записва в Контрол.",
                expected, false);
            if (counted.isPresent()) {
                postCashCount(counted.get().amount(), counted.get().breakdown());
            }
        });
    }

    /**
     * Opens a cash-count sheet with the expected cash amount, or with none when
     * the count is blind for this user or the amount could not be fetched. Only
     * one sheet may be open at a time; a second attempt is refused with a status.
     */
    void withExpectedCash(java.util.function.Consumer<BigDecimal> openSheet) {
        if (cashSheetOpen) {
            host.showStatus("Преброяването вече е отворено.", true);
            return;
        }
        // Set before the fetch, so a second request while the expected amount is loading is also
        // refused.
        cashSheetOpen = true;
        // The flag is cleared once the sheet has been handled.
        java.util.function.Consumer<BigDecimal> open = expected -> {
            // The finally clears the flag even if the sheet throws, so a failed sheet does not
            // block later counts.
            try {
                openSheet.accept(expected);
            } finally {
                cashSheetOpen = false;
            }
        };
        // In a blind count a non-manager gets no expected amount, and nothing is fetched.
        if (AppSettings.blindCashCount && !host.isManager()) {
            open.accept(null);
            return;
        }
        host.runAsync(
            () -> api.get("/api/shifts/" + host.currentShift().id() + "/report", ShiftReportResponse.class),
            report -> open.accept(report.expectedCashAmount()),
            // without the expected amount the sheet still opens
            error -> open.accept(null)
        );
    }

    void postCashCount(BigDecimal amount, String breakdown) {
        host.runAsync(
            () -> api.post("/api/shifts/" + host.currentShift().id() + "/cash-counts",
                new ControlDtos.CashCountRequest(amount, breakdown), ShiftReportResponse.class),
            report -> {
                // The response's cash counts are taken to end with the new one; an empty list
                // would throw here.
                var last = report.cashCounts().get(report.cashCounts().size() - 1);
                Alert alert = new Alert(Alert.AlertType.INFORMATION, ShiftReportText.count(last), ButtonType.OK);
                alert.setTitle("Междинно преброяване");
                alert.setHeaderText(null);
                if (host.scene() != null) {
                    TillWindowFrame.own(alert, host.scene().getWindow(), "interim-count");
                }
                alert.showAndWait();
                host.showStatus(ShiftReportText.countStatus(last), ShiftReportText.short_(last));
            },
            error -> host.showStatus(error, true)
        );
    }

    /**
     * Compares this shift's system total with the daily total read from the
     * fiscal device, logs the result and shows it.
     */
    void compareWithFiscalDevice() {
        if (!effects.allows(TillSideEffects.Effect.FISCAL_DEVICE, "daily total")) {
            return;
        }
        if (host.currentShift() == null) {
            host.showStatus("Няма отворена смяна.", true);
            return;
        }
        host.runAsync(
            () -> api.get("/api/shifts/" + host.currentShift().id() + "/report", ShiftReportResponse.class),
            report -> {
        BigDecimal system = ShiftReportText.systemTotal(report);
        if (system == null) {
            // no system total is available to this user
            host.showStatus("Сравнението на системата с фискалното устройство е за управител и склад.", false);
            return;
        }
        FiscalPrinterService.get().readDailyTotal(result -> {
            String text;
            // The device's daily total comes back in the documentNumber field and is parsed as an
            // amount.
            if (result.ok() && result.documentNumber() != null) {
                BigDecimal device = SalesView.parseOrNull(result.documentNumber());
                String diff = device == null
                    ? result.message() : signalWithAmount(device.subtract(system));
                text = "Системата (тази смяна): " + euroNumber(system)
                    + " €\nФискалното устройство (от последния Z): "
                    + euroNumber(device) + " €\n\n" + diff;
            } else {
                text = "Системата (тази смяна): " + euroNumber(system)
                    + " €\n\nФискалното устройство: " + result.message();
            }
            // The line is logged before the alert is shown, so it is logged even if the alert is
            // dismissed unread.
            ReportLog.ran("Система срещу фискално устройство", flat(text));
            Alert alert = new Alert(Alert.AlertType.INFORMATION, text, ButtonType.OK);
            alert.setTitle("Система срещу фискално устройство");
            alert.setHeaderText(null);
            alert.getDialogPane().setMinWidth(460);
            if (host.scene() != null) {
                TillWindowFrame.own(alert, host.scene().getWindow(), "system-vs-fiscal");
            }
            alert.showAndWait();
        });
            },
            error -> host.showStatus(error, true)
        );
    }

    /** Flattens the text to one line for the report log. */
    private static String flat(String text) {
        // Blank lines become "; " and single line breaks become spaces. Example: "A\nB\n\nC"
        // becomes "A B; C".
        return text.replace("\n\n", "; ").replace('\n', ' ').trim();
    }

    /** An amount with a decimal comma. */
    private static String euroNumber(BigDecimal value) {
        return SalesView.amount(value).replace('.', ',');
    }

    /** The verdict line for a device-minus-system difference. */
    private static String signalWithAmount(BigDecimal difference) {
        // A positive difference means the device is higher than the system; a negative one means
        // the system is higher.
        if (difference.signum() == 0) {
            return "Съвпадат.";
        }
        return "РАЗЛИКА " + euroNumber(difference) + " € - "
            + (difference.signum() > 0
            ? "устройството има повече: бонове, които системата не е видяла."
            : "системата има повече: продажби без фискален бон (принтер в сервиз, отказ на бон).");
    }

    /** Closes the shift after a closing cash count. */
    void closeShiftWithZReport() {
        // This check runs before the device check and the shift check, so a refused leave stops
        // the close first.
        if (host.refusedLeaving("преди Z отчета")) {
            return;
        }
        if (!effects.allows(TillSideEffects.Effect.FISCAL_DEVICE, "Z report")) {
            return;
        }
        if (host.currentShift() == null) {
            host.showStatus("Няма отворена смяна.", true);
            return;
        }
        withExpectedCash(expected -> {
            var counted = CashCountDialog.show(host.scene() == null ? null : host.scene().getWindow(),
                "Затваряне на смяна (Z отчет)",
                "Преброй парите в касата по купюри и монети.",
                expected, true);
            if (counted.isPresent()) {
                // The shift is closed only if the count dialog returned an amount; cancelling
                // leaves the shift open.
                host.closeShift(counted.get().amount());
            }
        });
    }

    void showReportDialog(String title, ShiftReportResponse report) {
        boolean hideCash = AppSettings.blindCashCount
            && !host.isManager()
            && report.countedCashAmount() == null;
        // currentRegister() is not checked for null here.
        String text = ShiftReportText.report(host.currentRegister().name(), report, hideCash);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, text, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.getDialogPane().setMinWidth(420);
        if (host.scene() != null) {
            TillWindowFrame.own(alert, host.scene().getWindow());
        }
        alert.showAndWait();
    }

    /** Sales by operator for the open shift. */
    void showSalesByOperator() {
        if (!effects.allows(TillSideEffects.Effect.DIALOG, "sales by operator")) {
            return;
        }
        SalesByOperatorDialog.show(host.scene() == null ? null : host.scene().getWindow(),
            api, host.currentShift(), host.currentRegister() == null ? null : host.currentRegister().id(),
            // blind counting hides the cash side from non-managers
            AppSettings.blindCashCount && !host.isManager(),
            host.isManager());
    }

}
