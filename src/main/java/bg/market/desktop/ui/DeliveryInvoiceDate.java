package bg.market.desktop.ui;

import bg.market.desktop.dto.PurchaseInvoiceResponse;

import java.time.LocalDate;

import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * The supplier's invoice date of a delivery, entered by the operator.
 */
final class DeliveryInvoiceDate
{
    /** Prompt shown in the picker while the delivery is pending. */
    static final String PROMPT = "денят на приключване";

    private final DatePicker picker = new DatePicker();
    /** The date last shown or saved. */
    private LocalDate shown;

    /**
     * The date to show: nothing for a pending delivery whose date was not entered, otherwise the
     * invoice date.
     */
    static LocalDate shown(LocalDate invoiceDate, boolean entered, boolean pending)
    {
        // Only a pending delivery hides an unentered date; once closed, the invoice date is shown
        // even if it was never entered.
        return !entered && pending ? null : invoiceDate;
    }

    /**
     * The date to send: the picker's value when it is set and differs from the shown one,
     * otherwise {@code null}.
     */
    static LocalDate toSend(LocalDate inTheBox, LocalDate shown)
    {
        // Null means "send no change": an empty picker or the same date as shown are both left
        // out.
        return inTheBox != null && !inTheBox.equals(shown) ? inTheBox : null;
    }

    /** Shows the invoice's date; editable only while the delivery is pending. */
    void show(PurchaseInvoiceResponse invoice, boolean pending, StringConverter<LocalDate> converter)
    {
        this.shown = shown(invoice.invoiceDate(), invoice.invoiceDateEntered(), pending);
        picker.setConverter(converter);
        picker.setValue(shown);
        picker.setDisable(!pending);
        picker.setPromptText(pending ? PROMPT : "");
        picker.setPrefWidth(140);
        picker.setTooltip(new Tooltip("Датата от хартията на доставчика - за дневника за покупки. "
                + "Празно: денят, в който доставката се приключи."));
    }

    /** Takes the saved date as the shown one, if it was entered. */
    void saved(PurchaseInvoiceResponse response)
    {
        // An unentered date is not taken as shown, so the picker keeps counting as changed.
        if (response.invoiceDateEntered()) shown = response.invoiceDate();
    }

    LocalDate toSend()
    {
        return toSend(picker.getValue(), shown);
    }

    DatePicker picker()
    {
        return picker;
    }

    /** The picker with its label. */
    Node labelled()
    {
        return new VBox(4, new Label("Дата на фактурата:"), picker);
    }
}
