/*
 * A JavaFX panel for managing the warehouse phones that work through the agent, and for showing a
 * pairing QR code for a chosen employee. refresh(true) shows the panel and fetches the people and
 * phones answer on a worker thread, merging in the manager-connected flag from the status answer,
 * and apply then rebuilds the picker and the phone table on the FX thread. Picking an employee
 * calls showQr, which requests a pairing link and records the expected device id and expiry in
 * qrDevice and qrUntil. A later refresh that lists that device, or finds the expiry passed, hides
 * the code and clears the picker. Stopping a selected phone asks for confirmation, sends a DELETE
 * and then refreshes.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public final class SkladPhoneBox extends VBox {

    @FunctionalInterface
    public interface AgentCall {
        /**
         * Performs one agent request with the given HTTP method, path, optional body and timeout
         * in seconds; callers run it off the FX thread through call.
         */
        JsonNode call(String method, String path, Object body, int timeoutSeconds);
    }

    record Person(String userId, String fullName, String role) {
    }

    record PhoneRow(String id, String person, String phone, String added, String last, String state) {
    }

    /**
     * Dates and times in the table are shown in Sofia time whatever the machine's zone is.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(SOFIA);
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("HH:mm").withZone(SOFIA);
    /**
     * Maps server phone states to the labels shown in the table; unknown states are shown raw.
     */
    private static final Map<String, String> STATES = Map.of(
            "ACTIVE", "работи",
            "PERSON_INACTIVE", "спрян профил",
            "STOPPED", "спрян",
            "WAITING", "чака одобрение от Управител");
    /**
     * Key under which the manager-connected flag travels in the people answer, whether sent by the
     * server or merged in by withGate.
     */
    private static final String GATE = "managerConnected";
    /**
     * Fallback code lifetime, used only when the ready answer lacks a parseable expiresAt.
     */
    private static final Duration QR_VALID = Duration.ofMinutes(10);
    static final String EXPIRED = "Кодът изтече - избери служител отново.";

    private final AgentCall agent;
    private final Predicate<String> confirm;
    private final Consumer<String> error;
    private final Supplier<Instant> now;
    private final ComboBox<Person> person = new ComboBox<>();
    private final ImageView qr = new ImageView();
    private final Label qrText = new Label();
    private final VBox qrBox = new VBox(6, qrText, qr);
    private final Label expired = new Label(EXPIRED);
    private final TableView<PhoneRow> phones = new TableView<>();
    private final Button stop = new Button("Спри");
    private final Label managerNeeded = new Label(
            "Свържете Управител, за да добавяте телефони за склада: нов телефон работи "
                    + "само след одобрение от приложението CTRL36 Управител. Покажете "
                    + "QR кода му от Настройки → Телефони.");
    private final HBox pick;

    /**
     * Id of the device the shown code pairs; a refresh listing this id means the phone has scanned
     * it.
     */
    private String qrDevice;
    private Instant qrUntil;
    /**
     * Set while a people request is in flight so overlapping refreshes do not start a second one.
     */
    private boolean loading;
    /**
     * Set while code changes the picker value, so the value listener does not request a new QR for
     * a selection it did not come from the user.
     */
    private boolean applying;

    public SkladPhoneBox(AgentCall agent, Consumer<String> error) {
        this(agent, error, SkladPhoneBox::confirmStop, Instant::now);
    }

    /** Lets the stop confirmation and the clock be injected. */
    SkladPhoneBox(AgentCall agent, Consumer<String> error, Predicate<String> confirm,
                  Supplier<Instant> now) {
        // The panel starts hidden and unmanaged, taking no layout space, until refresh(true).
        super(6);
        this.agent = agent;
        this.error = error;
        this.confirm = confirm;
        this.now = now;

        Label heading = new Label("Телефон за склада");
        heading.setStyle("-fx-font-weight: bold;");

        person.setPromptText("— избери служител —");
        person.setConverter(new StringConverter<>() {
            @Override
            public String toString(Person p) {
                // ADMIN gets one role suffix and every other role the other; fromString returns
                // null because the combo is not editable.
                return p == null ? "" : p.fullName()
                        + ("ADMIN".equals(p.role())
                        ? " (управител)" : " (склад)");
            }

            @Override
            public Person fromString(String s) {
                return null; // selection-only control
            }
        });
        person.valueProperty().addListener((obs, was, picked) -> {
            if (!applying && picked != null) {
                showQr(picked);
            }
        });
        Label who = new Label("Служител:");
        pick = new HBox(8, who, person);
        pick.setAlignment(Pos.CENTER_LEFT);

        managerNeeded.setWrapText(true);
        managerNeeded.setMaxWidth(560);
        managerNeeded.setVisible(false);
        managerNeeded.setManaged(false);

        qrText.setWrapText(true);
        qrText.setMaxWidth(560);
        qrBox.setVisible(false);
        qrBox.setManaged(false);
        expired.setVisible(false);
        expired.setManaged(false);

        phones.getColumns().setAll(List.of(
                column("Служител", 170, PhoneRow::person),
                column("Телефон", 190, PhoneRow::phone),
                column("Добавен", 190, PhoneRow::added),
                column("Последно", 130, PhoneRow::last),
                column("Състояние", 110, PhoneRow::state)));
        phones.setPlaceholder(new Label("Няма телефони за склада."));
        phones.setPrefHeight(110);
        phones.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // A row whose state label is the mapped STOPPED text cannot be stopped again, so the
        // button stays disabled for it.
        phones.getSelectionModel().selectedItemProperty().addListener((obs, a, b) ->
                stop.setDisable(b == null || "спрян".equals(b.state())));
        stop.setDisable(true);
        stop.setOnAction(e -> stopSelected());

        Label list = new Label("Телефони за склада");
        getChildren().addAll(heading, managerNeeded, pick, expired, qrBox, list, phones, stop);
        setVisible(false);
        setManaged(false);
    }

    /** Loads only when shown and no request is in flight. */
    public void refresh(boolean on) {
        setVisible(on);
        setManaged(on);
        // Expiry is checked on every refresh, even when hiding, since nothing else watches the
        // clock.
        expireQr();
        if (!on || loading) {
            return;
        }
        // Success clears the flag in apply and failure clears it here; a refresh error is not
        // reported through the error consumer.
        loading = true;
        call(() -> withGate(agent.call("GET", "/agent/remote/people", null, 15)),
                this::apply, e -> loading = false);
    }

    /** Merges the manager-connected state from the status answer into the people answer. */
    private JsonNode withGate(JsonNode people) {
        if (people == null || !people.isObject()) {
            return people;
        }
        // Works on a copy so the parsed people answer is not changed; if the status call or the
        // gate check throws, the copy keeps whatever gate field the people answer already had, and
        // with none at all apply leaves the gate state as it was.
        ObjectNode merged = ((ObjectNode) people).deepCopy();
        try {
            merged.put(GATE,
                    ManagerPhoneGate.connected(agent.call("GET", "/agent/status", null, 10)));
        } catch (RuntimeException e) {
            // Status unreadable -> fall back to the gate field in the people answer.
        }
        return merged;
    }

    /** Reveal or hide the person pick + QR block with the gate state. */
    private void applyGate(boolean connected) {
        pick.setVisible(connected);
        pick.setManaged(connected);
        managerNeeded.setVisible(!connected);
        managerNeeded.setManaged(!connected);
        // When the manager disconnects, any open code is hidden and the selection cleared so no
        // pairing stays on screen.
        if (!connected && person.getValue() != null) {
            hideQr();
            person.setValue(null);
        }
    }

    private void apply(JsonNode answer) {
        loading = false;
        // Everything below sets control values programmatically, so the person listener must stay
        // quiet until the finally block.
        applying = true;
        try {
            if (answer.has(GATE)) {
                applyGate(answer.path(GATE).asBoolean());
            }
            // Missing fields become empty strings, so a person without a userId still appears in
            // the list.
            List<Person> people = new ArrayList<>();
            answer.path("people").forEach(p -> people.add(new Person(
                    p.path("userId").asText(), p.path("fullName").asText(),
                    p.path("role").asText())));
            Person chosen = person.getValue();
            // Items are replaced only when the list differs, compared element by element through
            // record equality, so an unchanged refresh keeps the open popup and selection; after a
            // change the old choice is found again by userId, or cleared if that person is gone.
            if (!people.equals(person.getItems())) {
                person.setItems(FXCollections.observableArrayList(people));
                person.setValue(chosen == null ? null : people.stream()
                        .filter(pp -> pp.userId().equals(chosen.userId()))
                        .findFirst().orElse(null));
            }

            List<PhoneRow> rows = new ArrayList<>();
            boolean scanned = false;
            for (JsonNode d : answer.path("phones")) {
                String id = d.path("id").asText();
                // With no code shown qrDevice is null and no id matches it.
                scanned |= id.equals(qrDevice);
                rows.add(new PhoneRow(id, d.path("fullName").asText(""),
                        d.path("name").asText(), added(d), last(d),
                        STATES.getOrDefault(d.path("state").asText(),
                                d.path("state").asText())));
            }
            // The table is rebuilt only on a change, then the previous row is reselected by id
            // because the new rows are new objects.
            if (!rows.equals(phones.getItems())) {
                PhoneRow selected = phones.getSelectionModel().getSelectedItem();
                String keep = selected == null ? null : selected.id();
                phones.setItems(FXCollections.observableArrayList(rows));
                rows.stream().filter(r -> r.id().equals(keep)).findFirst()
                        .ifPresent(r -> phones.getSelectionModel().select(r));
            }
            // A refresh that lists the device of the shown code means pairing is done, so the code
            // is hidden and the picker reset.
            if (scanned) {
                // Pairing is done: the refresh that finds the phone hides the
                // code and resets to the picker.
                hideQr();
                person.setValue(null);
            }
        } finally {
            applying = false;
        }
        // Runs after applying is cleared because expireQr sets and clears that flag itself.
        expireQr();
    }

    /** Once the code has expired, hide it, reset to the picker and show the notice. */
    private void expireQr() {
        // isAfter is strict: a code with no server expiry picked at 12:00 gets qrUntil 12:10,
        // survives a refresh at exactly 12:10 and is hidden by one at 12:10:01.
        if (qrUntil == null || !now.get().isAfter(qrUntil)) {
            return;
        }
        hideQr();
        applying = true;
        try {
            person.setValue(null);
        } finally {
            applying = false;
        }
        expired.setVisible(true);
        expired.setManaged(true);
    }

    private void showQr(Person p) {
        // The userId goes into the query string as it is, without encoding.
        call(() -> agent.call("GET", "/agent/remote/ready?app=sklad&userId=" + p.userId(),
                        null, 15),
                r -> {
                    String link = r.path("link").asText("");
                    // The reply arrives later on the FX thread; if the user picked someone else
                    // meanwhile, showing this link would pair the wrong person.
                    if (link.isBlank() || !Objects.equals(person.getValue(), p)) {
                        return; // no link, or the selection moved on
                    }
                    // A missing device id leaves qrDevice null, so no refresh will detect the scan
                    // and only expiry or a new pick hides the code.
                    qrDevice = r.path("device").path("id").asText(null);
                    Instant until = instant(r.path("expiresAt").asText(""));
                    qrUntil = until != null ? until : now.get().plus(QR_VALID);
                    expired.setVisible(false);
                    expired.setManaged(false);
                    qr.setImage(QrImage.of(link, 4));
                    qrText.setText("Сканирай с приложението „CTRL36 Склад“ (⋮ → Свържи и отвън). "
                            + "Телефонът работи като " + p.fullName()
                            + ": броенията и доставките се записват на него. "
                            + "Кодът важи 10 минути.");
                    qrBox.setVisible(true);
                    qrBox.setManaged(true);
                },
                e -> {
                    // A failed link request hides any earlier code before the message is shown.
                    hideQr();
                    error.accept(e);
                });
    }

    private void hideQr() {
        qrDevice = null;
        qrUntil = null;
        qr.setImage(null);
        qrBox.setVisible(false);
        qrBox.setManaged(false);
    }

    private void stopSelected() {
        PhoneRow row = phones.getSelectionModel().getSelectedItem();
        // A cancelled confirmation or an empty selection sends no request.
        if (row == null || !confirm.test("„" + row.phone()
                + "“ спира да работи отвън веднага. Продължи?")) {
            return;
        }
        // On success the panel refreshes as shown so the table reflects the stopped phone; errors
        // go straight to the error consumer.
        call(() -> agent.call("DELETE", "/agent/remote/devices/" + row.id(), null, 15),
                r -> refresh(true), error);
    }

    private static boolean confirmStop(String message) {
        Alert ask = new Alert(Alert.AlertType.CONFIRMATION, message,
                ButtonType.YES, ButtonType.NO);
        ask.setHeaderText("Спиране на телефон за склада");
        // Only an explicit YES confirms; closing the dialog yields an empty result and counts as
        // no.
        return ask.showAndWait().filter(b -> b == ButtonType.YES).isPresent();
    }

    private static String added(JsonNode d) {
        Instant created = instant(d.path("createdAt").asText(""));
        Instant bound = instant(d.path("boundAt").asText(""));
        // Without a creation time the cell starts with a dash; the bind time, when present, is
        // appended as hours and minutes only.
        return (created == null ? "-" : WHEN.format(created))
                + (bound == null ? "" : " · свързан в " + TIME.format(bound));
    }

    private static String last(JsonNode d) {
        Instant used = instant(d.path("lastUsed").asText(""));
        return used == null ? "още не" : WHEN.format(used);
    }

    /**
     * Accepts only ISO-8601 instants as Instant.parse reads them; a blank, null or unparseable
     * value becomes null, so the callers show a fallback instead of failing.
     */
    private static Instant instant(String s) {
        try {
            return s == null || s.isBlank() ? null : Instant.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static TableColumn<PhoneRow, String> column(String title, double width,
                                                        Function<PhoneRow, String> value) {
        TableColumn<PhoneRow, String> c = new TableColumn<>(title);
        c.setPrefWidth(width);
        // Values are computed once per cell from the immutable row, so the table is read-only.
        c.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
        return c;
    }

    /**
     * Runs work on a fresh daemon thread, which does not keep the JVM alive at exit, and hands the
     * outcome back through Platform.runLater, so both callbacks may touch controls.
     */
    private void call(Supplier<JsonNode> work, Consumer<JsonNode> onSuccess,
                      Consumer<String> onError) {
        Thread worker = new Thread(() -> {
            try {
                JsonNode result = work.get();
                Platform.runLater(() -> onSuccess.accept(result));
            } catch (ApiException e) {
                // An ApiException message is shown as it is; any other runtime failure gets a
                // generic prefix with the exception text.
                Platform.runLater(() -> onError.accept(e.getMessage()));
            } catch (RuntimeException e) {
                Platform.runLater(() -> onError.accept("Неочаквана грешка: " + e));
            }
        }, "agent-call");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Package-private accessors expose the inner controls to code in the same package.
     */
    ComboBox<Person> personCombo() {
        return person;
    }

    TableView<PhoneRow> phoneTable() {
        return phones;
    }

    Button stopButton() {
        return stop;
    }

    VBox qrBox() {
        return qrBox;
    }

    Label expiredNotice() {
        return expired;
    }

    Label managerNeededNotice() {
        return managerNeeded;
    }

    HBox personPick() {
        return pick;
    }
}
