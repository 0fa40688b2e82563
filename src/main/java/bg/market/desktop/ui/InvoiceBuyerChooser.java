package bg.market.desktop.ui;

import bg.market.desktop.dto.CompanyLookupResponse;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.SetSaleBuyerRequest;
import bg.market.desktop.ui.till.TillWindowFrame;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The buyer step of an invoice: a saved partner is picked from a searchable list, or the
 * fields are filled by hand, optionally from a company register lookup by EIK.
 *
 * <p>The register is offered only <b>when no saved partner matched</b> an EIK-shaped search.
 * Found companies are filled into the buyer fields and nothing else is written.</p>
 */
final class InvoiceBuyerChooser {

    /**
     * What the operator did, which {@link #buyer()} alone cannot say: whether the dialog was
     * confirmed, and the buyer the form described.
     */
    record Choice(boolean confirmed, SetSaleBuyerRequest buyer) {
        /**
         * Shared by every cancel; confirmed is false and buyer is null, so incomplete() is false
         * for it.
         */
        static final Choice CANCELLED = new Choice(false, null);

        /** OK pressed, but the form named no buyer. */
        boolean incomplete() {
            return confirmed && buyer == null;
        }
    }

    /**
     * Index-aligned with ID_TYPES: the label at position i is sent as the code at position i, so
     * both lists must keep the same order and length.
     */
    static final List<String> ID_TYPE_LABELS = List.of("ЕИК/БУЛСТАТ", "ЕГН", "ЛНЧ", "Служебен номер");
    private static final List<String> ID_TYPES = List.of("BULSTAT", "EGN", "FOREIGNER", "NRA_OFFICIAL");

    final TextField search = new TextField();
    final ListView<PartnerResponse> customerList = new ListView<>();
    final TextField nameField = new TextField();
    final TextField receiverField = new TextField();
    final ComboBox<String> idTypeBox = new ComboBox<>();
    final TextField idField = new TextField();
    final TextField vatField = new TextField();
    final TextField addressField = new TextField();
    private final VBox form;

    private final Function<String, CompanyLookupResponse> lookup;
    final Button register = new Button();
    final Label registerSays = new Label();

    InvoiceBuyerChooser(List<PartnerResponse> customers) {
        this(customers, null);
    }

    /**
     * @param lookup the registry call by EIK, or {@code null} to offer nothing. Non-null wires
     *               the register button.
     */
    InvoiceBuyerChooser(List<PartnerResponse> customers,
            Function<String, CompanyLookupResponse> lookup) {
        this.lookup = lookup;

        // The searchable list of known customers, filtered as the user types.
        search.setPromptText("търсене на фирма: име / ЕИК (клиенти и доставчици)");
        customerList.setPrefHeight(140);
        // The rows only pre-fill the form; this dialog saves nothing.
        customerList.setPlaceholder(new Label(customers.isEmpty()
                ? "Няма въведени клиенти - попълни данните ръчно."
                : "Няма съвпадение."));
        customerList.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(PartnerResponse item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null
                        : item.name() + (item.eik() != null && !item.eik().isBlank()
                        ? "   (" + item.eik() + ")" : ""));
            }
        });
        Runnable filter = () -> {
            // Lower-cased with Locale.ROOT on both sides (see contains), so matching does not
            // depend on the machine's default locale.
            String q = search.getText() == null ? "" : search.getText().trim().toLowerCase(Locale.ROOT);
            customerList.getItems().setAll(customers.stream()
                    .filter(c -> q.isEmpty() || contains(c.name(), q) || contains(c.eik(), q))
                    .collect(Collectors.toList()));
        };
        // Run once before any listener exists, so the list starts full rather than empty.
        filter.run();
        // Registered before the offer listener, so the list is already refiltered when offer
        // checks whether it is empty.
        search.textProperty().addListener((obs, a, b) -> filter.run());

        // The register button exists in every instance, but invites nobody on its own: it is
        // shown only while a live EIK-shaped search stands and its list is empty.
        register.setVisible(false);
        register.setManaged(false);
        registerSays.setWrapText(true);
        registerSays.getStyleClass().add("text-muted");
        Runnable offer = () -> {
            String eik = trimmed(search.getText());
            // Shown only with a lookup, a 9- or 13-digit search and an empty list; "12345678" (8
            // digits) or a search that still matches a saved partner leaves the button hidden.
            boolean show = lookup != null && eik.matches("\\d{9}|\\d{13}") && customerList.getItems().isEmpty();
            register.setText("Търси ЕИК " + eik + " в Търговския регистър");
            register.setVisible(show);
            register.setManaged(show);
        };
        search.textProperty().addListener((obs, a, b) -> offer.run());
        // Reads the search at click time, which is the same text the visibility check last saw.
        register.setOnAction(e -> lookUp(trimmed(search.getText())));

        nameField.setPromptText("фирма или лице, на което се издава фактурата");
        receiverField.setPromptText("получател / МОЛ");
        idTypeBox.getItems().setAll(ID_TYPE_LABELS);
        idTypeBox.getSelectionModel().selectFirst();
        idField.setPromptText("ЕИК или ЕГН");
        vatField.setPromptText("ДДС номер (ако купувачът е регистриран)");
        addressField.setPromptText("адрес");

        // Picking a known customer prefills - nothing more.
        customerList.getSelectionModel().selectedItemProperty().addListener((obs, a, picked) -> {
            // Clearing the selection, as fillFrom does, fires this with null; returning keeps the
            // form as it was.
            if (picked == null) return;
            nameField.setText(picked.name());
            receiverField.setText(picked.contactPerson() == null ? "" : picked.contactPerson());
            idField.setText(picked.eik() == null ? "" : picked.eik());
            vatField.setText(picked.vatNumber() == null ? "" : picked.vatNumber());
            String addr = picked.city() == null || picked.city().isBlank() ? "" : picked.city() + ", ";
            addressField.setText((addr + (picked.address() == null ? "" : picked.address())).trim());
            // Index 0 is ЕИК/БУЛСТАТ and 1 is ЕГН: a partner with no EIK is assumed to be a
            // person.
            idTypeBox.getSelectionModel().select(picked.eik() == null || picked.eik().isBlank() ? 1 : 0);
        });

        // The register button and its message sit right under the list, because they stand in for
        // it when it comes up empty.
        form = new VBox(8, new VBox(4, search, customerList, register, registerSays),
                new Separator(),
                labelledRow("Получава:", nameField),
                labelledRow("МОЛ:", receiverField),
                labelledRow("Вид номер:", idTypeBox),
                labelledRow("ЕИК/ЕГН:", idField),
                labelledRow("ДДС №:", vatField),
                labelledRow("Адрес:", addressField));
    }

    /**
     * Asks the registry off the FX thread and fills the form with what it found. A miss keeps
     * the EIK in the form and leaves the rest to be typed by hand.
     */
    private void lookUp(String eik) {
        // Runs on the FX thread; the button stays disabled until the answer is back, so only one
        // lookup runs at a time.
        registerSays.setText("Търся " + eik + " …");
        register.setDisable(true);
        Thread worker = new Thread(() -> {
            CompanyLookupResponse found;
            try {
                // The lookup is a blocking call, so it runs on this worker and never on the FX
                // thread.
                found = lookup.apply(eik);
            } catch (RuntimeException e) {
                found = null; // a failed lookup is treated exactly like "not there"
            }
            // An effectively final copy, because the lambda below cannot capture found, which is
            // assigned in two places.
            CompanyLookupResponse answer = found;
            // All control changes go back to the FX thread, both for a hit and for a miss.
            Platform.runLater(() -> {
                register.setDisable(false);
                if (answer != null && answer.found()) {
                    fillFrom(answer);
                    registerSays.setText("Попълнено от регистрите - провери и коригирай, ако трябва.");
                } else {
                    registerSays.setText("ЕИК " + eik + " не е намерен в регистрите - попълни данните ръчно.");
                    idField.setText(eik); // the number is already known; only the rest is missing
                }
            });
        }, "invoice-buyer-lookup");
        // As a daemon, a lookup still waiting does not keep the application from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    /** Pre-fills the form and steps away from any row the merchant had picked before. */
    void fillFrom(CompanyLookupResponse firm) {
        // Cleared first, so buyer() sends no partner id; the form then describes a register
        // company, not the saved row.
        customerList.getSelectionModel().clearSelection();
        nameField.setText(firm.name() == null ? "" : firm.name());
        // The first registered manager as the default receiver.
        receiverField.setText(firm.managers() == null || firm.managers().isEmpty()
                ? "" : firm.managers().get(0));
        idTypeBox.getSelectionModel().select(0); // ЕИК/БУЛСТАТ - what the register searched by
        idField.setText(firm.eik() == null ? "" : firm.eik());
        vatField.setText(firm.vatNumber() == null ? "" : firm.vatNumber());
        String street = firm.registeredAddress() == null || firm.registeredAddress().isBlank()
                ? (firm.address() == null ? "" : firm.address()) : firm.registeredAddress();
        // The register's address already tends to name the settlement itself; do not stack the
        // city twice when it does.
        String city = firm.city() == null || firm.city().isBlank() || street.contains(firm.city())
                ? "" : firm.city() + ", ";
        addressField.setText((city + street).trim());
    }

    Node form() {
        return form;
    }

    /** The buyer the form describes, or {@code null} when name or number is missing. */
    SetSaleBuyerRequest buyer() {
        String name = trimmed(nameField.getText());
        String number = trimmed(idField.getText());
        if (name.isEmpty() || number.isEmpty()) return null;
        PartnerResponse picked = customerList.getSelectionModel().getSelectedItem();
        // With no selection the index is -1, and the default is the first type.
        int idx = Math.max(0, idTypeBox.getSelectionModel().getSelectedIndex());
        return new SetSaleBuyerRequest(
                picked == null ? null : picked.id(),
                name,
                receiverField.getText(),
                ID_TYPES.get(Math.min(idx, ID_TYPES.size() - 1)),
                number,
                vatField.getText(),
                addressField.getText());
    }

    /**
     * Asks for a buyer in a dialog and reports what was decided. Anything but OK is a cancel;
     * OK yields a confirmed choice carrying whatever buyer the form described, possibly none.
     *
     * @param requireAddress whether the OK button is refused while name, number or address is blank
     */
    static Choice choose(Window owner, List<PartnerResponse> customers,
            String title, String header, boolean requireAddress,
            Function<String, CompanyLookupResponse> lookup) {
        InvoiceBuyerChooser chooser = new InvoiceBuyerChooser(customers, lookup);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        // The refusal has to be said somewhere: a dialog that sits there after OK, with
        // nothing visible having happened, reads as broken.
        Label missing = new Label();
        missing.setStyle("-fx-text-fill: #c0392b;");
        missing.setWrapText(true);
        missing.setManaged(false);
        dialog.getDialogPane().setContent(new VBox(8, chooser.form(), missing));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setMinWidth(480);
        // Without requireAddress, OK closes even when the form is empty, and the caller sees that
        // through Choice.incomplete().
        if (requireAddress) {
            Button ok = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
            // An event filter runs before the dialog handles OK; consuming the event keeps the
            // dialog open.
            ok.addEventFilter(ActionEvent.ACTION, e -> {
                String why = chooser.missing();
                if (why != null) {
                    missing.setText(why);
                    // The label stays unmanaged, so it takes no space until there is a reason to
                    // show.
                    missing.setManaged(true);
                    e.consume();
                }
            });
        }
        if (owner != null) TillWindowFrame.own(dialog, owner, "invoice-buyer");
        // Closing the window, Escape and Cancel all count as a cancel.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return Choice.CANCELLED;
        }
        // Read after the dialog closed; this can be null when requireAddress is false.
        return new Choice(true, chooser.buyer());
    }

    /**
     * What an invoice still lacks: name, ЕИК/ЕГН and address are all required.
     * {@code null} when the invoice may go ahead, otherwise the reason.
     */
    String missing() {
        if (trimmed(nameField.getText()).isEmpty() || trimmed(idField.getText()).isEmpty()) {
            return "За фактура са задължителни името на купувача и ЕИК/ЕГН.";
        }
        if (trimmed(addressField.getText()).isEmpty()) {
            return "Адресът на купувача е задължителен за фактура.";
        }
        return null;
    }

    private static HBox labelledRow(String label, Node field) {
        Label l = new Label(label);
        l.setPrefWidth(90);
        HBox row = new HBox(6, l, field);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static boolean contains(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q);
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }
}
