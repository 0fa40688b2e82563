package bg.market.desktop.ui;

import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.fiscal.FiscalResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Consumer;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/**
 * Service cash after a Z report: the report leaves the device's cash at zero, so the user is
 * asked whether to put the amount in the drawer into the device as service cash, so both match.
 */
final class MorningFloat {

    private MorningFloat() {}

    /** The question put to the user. */
    static String question(BigDecimal defaultAmount, BigDecimal atLastClosure) {
        String amount = money(defaultAmount);
        // The amount before the report is mentioned only when it is known and differs; compareTo
        // ignores scale, so 50 and 50.00 count as equal.
        String last = atLastClosure != null && atLastClosure.compareTo(defaultAmount) != 0
            ? " (преди Z отчета в касата имаше " + money(atLastClosure) + " €)"
            : "";
        return "След Z отчета наличността в касовия апарат е нула. Да се въведе ли служебно "
            + amount + " €" + last
            + " в касовия апарат, за да съвпада с парите в касата?";
    }

    /**
     * Worth asking only for a positive amount and a device that is not in repair.
     */
    static boolean worthAsking(BigDecimal defaultAmount, boolean deviceInRepair) {
        // A null, zero or negative amount is not offered.
        return defaultAmount != null && defaultAmount.signum() > 0 && !deviceInRepair;
    }

    /**
     * Asks the question and, when the user agrees, prints the service cash in.
     */
    static void offer(Window owner, BigDecimal defaultAmount, BigDecimal atLastClosure) {
        FiscalPrinterService printer = FiscalPrinterService.get();
        // A device in service skips the question.
        if (!worthAsking(defaultAmount, printer.settings().deviceInService())) return;

        ButtonType yes = new ButtonType("Въведи " + money(defaultAmount) + " €", ButtonBar.ButtonData.OK_DONE);
        ButtonType no = new ButtonType("Не сега", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert ask = new Alert(Alert.AlertType.CONFIRMATION,
            question(defaultAmount, atLastClosure), yes, no);
        ask.setTitle("Служебно въведена сума");
        ask.setHeaderText("Захранване на касовия апарат");
        if (owner != null) ask.initOwner(owner);
        // Closing the dialog or choosing the other button gives no yes, so nothing is printed.
        if (ask.showAndWait().filter(yes::equals).isEmpty()) return;

        printer.printServiceCash(defaultAmount, answered(owner));
    }

    private static Consumer<FiscalResult> answered(Window owner) {
        return result -> {
            Alert told = new Alert(result.ok() ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR,
                result.ok() ? result.message()
                    : "Касовият апарат не прие служебната сума: " + result.message());
            told.setTitle("Служебно въведена сума");
            told.setHeaderText(null);
            // The owner is used only while it is still showing, because the printer answer can
            // arrive after the window has closed.
            if (owner != null && owner.isShowing()) told.initOwner(owner);
            told.show();
        };
    }

    static String money(BigDecimal value) {
        // Example: 12.345 becomes "12,35" and 5 becomes "5,00", with a decimal comma.
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }
}
