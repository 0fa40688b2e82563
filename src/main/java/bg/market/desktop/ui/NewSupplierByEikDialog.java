/*
 * Registers a supplier from a company identifier (ЕИК) in a dialog window. Each edit of the field
 * resets the dialog's state, and a value that EikCheck.valid accepts starts a 400 ms debounce that
 * calls lookUp. lookUp first asks the server for a partner with that identifier, and only on a 404
 * asks for the company lookup record. Each request runs on a daemon thread, its result comes back
 * on the FX thread, and a generation counter drops replies to requests that have since been
 * superseded. The reply decides which parts showOnly reveals, and refreshState enables saving from
 * the identifier kind, the answer, the confirmation box and the typed name. Saving and turning a
 * customer into a supplier both post to the from-eik endpoint, and finish closes the window and
 * hands the partner to the caller's callback.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.CompanyLookupResponse;
import bg.market.desktop.dto.FromEikDtos;
import bg.market.desktop.dto.PartnerResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Диалог «Нов доставчик по ЕИК». Операторът въвежда ЕИК; диалогът първо търси съществуваща карта с
 * този ЕИК, а ако няма такава - пита справката и показва поле по поле какво е намерено и откъде.
 * Предложенията от справката се приемат с отделни чекбоксове. Записът минава през
 * POST /api/partners/from-eik. При ЕИК с грешна контролна цифра е нужно изрично потвърждение.
 */
final class NewSupplierByEikDialog {

    /**
     * Result handed to the callback. created is true only on the save path when the server reports
     * a card it did not already have; picking an existing supplier or promoting a customer both
     * pass false.
     */
    record Outcome(PartnerResponse partner, boolean created, String message) {}

    static final String TITLE = "Нов доставчик по ЕИК";
    // Фиксирана ширина на диалога.
    static final double WIDTH = 640;
    /** Таван за видимата височина на таблицата; над него тя скролва. */
    static final double PREVIEW_MAX_HEIGHT = 220;
    /**
     * Set by showNobody when either request fails, with only the name row and the error message
     * left visible.
     */
    static final String OFFLINE_TEXT =
            "Няма връзка с регистрите и общата база - въведи поне името; картата ще се допълни сама при връзка.";
    /**
     * Shown while the requests run; showExisting, showAnswer or showNobody replace it, and an edit
     * of the field clears it.
     */
    static final String SEARCHING_TEXT =
            "Търси се в Търговския регистър, в ДДС регистъра и в общата база…";
    /** Колко секунди клиентът чака записа по ЕИК. */
    static final int FROM_EIK_TIMEOUT_SECONDS = 40;

    /** Полетата, които се показват в таблицата, в този ред. */
    static final List<String> PREVIEW_FIELDS = List.of("name", "legalForm", "vatNumber",
            "registeredAddress", "correspondenceAddress", "address", "city", "managerName",
            "phone", "phoneSecond", "email", "website");

    /**
     * Used for three calls: partner by identifier, company lookup, and the from-eik post.
     */
    private final ApiClient api;
    /**
     * May be null; finish then only closes the window.
     */
    private final Consumer<Outcome> done;
    private final Stage stage = new Stage();

    private final TextField eikField = new TextField();
    /**
     * Holds the EikCheck.problem text for the current input; showOnly hides it while it is empty
     * so it takes no room.
     */
    private final Label problem = new Label();
    private final Label status = new Label();
    // --- Открита карта (бутон "Избери него" / "Направи го доставчик") ---
    private final Label existingText = new Label();
    /**
     * Its label and action depend on whether existing is already a supplier: pick it directly, or
     * call makeSupplier.
     */
    private final Button pickExisting = new Button("Избери него");
    private final HBox existingRow = new HBox(8, existingText, pickExisting);
    // --- Отговор от справката (таблица със стойности и източници, после чекбоксове) ---
    private final GridPane preview = new GridPane();
    private final ScrollPane previewPane = new ScrollPane(preview);
    private final Label verdicts = new Label();
    private final VBox offersBox = new VBox(4);
    /**
     * Shown only when the identifier's kind is WRONG_DIGIT. For such an identifier, ticking it is
     * required before save can be enabled, and its state is sent to the server as a request flag.
     */
    private final CheckBox confirmDigits = new CheckBox("Цифрите са верни - запиши го така");
    private final TextField nameField = new TextField();
    /**
     * Assigned in the constructor because its label is built there.
     */
    private final HBox nameRow;
    private final Label notes = new Label();
    private final Button save = new Button("Запиши доставчика");

    /**
     * Each edit stops it and a valid value restarts it, so only a value left unchanged for 400 ms
     * triggers an automatic lookUp.
     */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(400));
    /**
     * Runs parallel to the children of offersBox. Each box carries its Offer as user data, which
     * create reads back to build the accepted offers.
     */
    private final List<CheckBox> offerBoxes = new ArrayList<>();

    /**
     * Lookup reply currently shown; null after an edit, a failure, or before any reply.
     * refreshState enables save when it is found and carries a name.
     */
    private CompanyLookupResponse answer;
    /**
     * Partner already holding this identifier. While it is non-null save stays disabled and only
     * the pick button acts.
     */
    private PartnerResponse existing;
    /**
     * Incremented on every edit and every started lookup. Each lookup captures its own value and
     * ignores replies once the counter has moved on.
     */
    private int generation;

    private NewSupplierByEikDialog(Window owner, ApiClient api, Consumer<Outcome> done) {
        this.api = api;
        this.done = done;

        Label title = new Label(TITLE);
        title.getStyleClass().add("detail-title");

        eikField.setPromptText("9 цифри (13 за клон)");
        eikField.setPrefWidth(200);
        Button check = new Button("Провери");
        check.setOnAction(e -> lookUp());
        Label eikLabel = new Label("ЕИК:");
        eikLabel.setMinWidth(Region.USE_PREF_SIZE);
        HBox eikRow = new HBox(8, eikLabel, eikField, check);
        eikRow.setAlignment(Pos.CENTER_LEFT);

        problem.setStyle("-fx-text-fill: #b45309;");
        problem.setWrapText(true);
        status.getStyleClass().add("text-muted");
        status.setWrapText(true);

        existingText.setWrapText(true);
        existingText.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(existingText, Priority.ALWAYS);
        pickExisting.setMinWidth(Region.USE_PREF_SIZE);
        pickExisting.getStyleClass().add("accent");
        existingRow.setAlignment(Pos.CENTER_LEFT);
        // existing is set by showExisting before this row is shown, and eikChanged clears it while
        // hiding the row again.
        pickExisting.setOnAction(e -> {
            if (existing.supplier()) {
                // Вече е доставчик: избира се направо.
                finish(new Outcome(existing, false,
                        "Избран е доставчикът „" + existing.name() + "“."));
            } else {
                makeSupplier();
            }
        });

        // Таблицата: "Поле | Стойност | Откъде".
        preview.setHgap(10);
        preview.setVgap(4);
        preview.setPadding(new Insets(4));
        // Three columns: a fixed 185 px label column, a growing value column of at least 180 px,
        // and a fixed 160 px source column.
        ColumnConstraints labels = new ColumnConstraints();
        labels.setMinWidth(185);
        labels.setPrefWidth(185);
        ColumnConstraints values = new ColumnConstraints();
        values.setHgrow(Priority.ALWAYS);
        values.setMinWidth(180);
        ColumnConstraints sources = new ColumnConstraints();
        sources.setMinWidth(160);
        sources.setPrefWidth(160);
        preview.getColumnConstraints().addAll(labels, values, sources);
        previewPane.setFitToWidth(true);
        previewPane.setMaxHeight(PREVIEW_MAX_HEIGHT);
        // Видимата височина следва таблицата до тавана, а прозорецът се преоразмерява с нея.
        preview.heightProperty().addListener((o, was, now) -> {
            // The viewport follows the table up to 216 (220 - 4). A 120 px table gets a 120 px
            // viewport; a 300 px table gets 216 and scrolls.
            previewPane.setPrefViewportHeight(Math.min(PREVIEW_MAX_HEIGHT - 4, now.doubleValue()));
            // The dialog is not resizable, so the window is refitted each time the table's height
            // changes.
            stage.sizeToScene();
        });

        verdicts.setWrapText(true);
        nameField.setPromptText("името на фирмата, както е на документа");
        HBox.setHgrow(nameField, Priority.ALWAYS);
        Label nameLabel = new Label("Име:");
        nameLabel.setMinWidth(Region.USE_PREF_SIZE);
        nameRow = new HBox(8, nameLabel, nameField);
        nameRow.setAlignment(Pos.CENTER_LEFT);

        notes.getStyleClass().add("text-muted");
        notes.setStyle("-fx-font-size: 11px;");
        notes.setWrapText(true);
        notes.setMaxHeight(48);

        save.getStyleClass().add("accent");
        save.setOnAction(e -> create());
        Button close = new Button("Затвори");
        close.setCancelButton(true);
        close.setOnAction(e -> stage.close());
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox buttons = new HBox(8, gap, save, close);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        // Every optional part is in the tree from the start. showOnly toggles visible and managed
        // together, so hidden parts leave no gap.
        VBox root = new VBox(8, title, eikRow, problem, status, existingRow, previewPane, verdicts,
                offersBox, confirmDigits, nameRow, notes, buttons);
        root.setPadding(new Insets(14));
        root.setPrefWidth(WIDTH);
        root.setMaxWidth(WIDTH);
        root.getStyleClass().add("new-supplier-by-eik");

        // Every change of the text, typed or set by show, goes through eikChanged.
        eikField.textProperty().addListener((o, was, now) -> eikChanged());
        // Enter starts a lookup at once instead of waiting for the debounce.
        eikField.setOnAction(e -> lookUp());
        // Ticking the box or typing a name only re-evaluates save; refreshState also reveals the
        // name row once the digits are confirmed.
        confirmDigits.selectedProperty().addListener((o, was, now) -> refreshState());
        nameField.textProperty().addListener((o, was, now) -> refreshState());

        Scene scene = new Scene(root);
        // Without an owner that has a scene, the dialog inherits no stylesheets and gets no owner
        // or modality.
        if (owner != null && owner.getScene() != null) {
            scene.getStylesheets().addAll(owner.getScene().getStylesheets());
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }
        stage.setTitle(TITLE);
        stage.setScene(scene);
        stage.setResizable(false);
        // Starts with every optional part hidden; refreshState then sets save from the empty
        // field.
        showOnly();
        refreshState();
    }

    /** Отваря диалога; {@code done} получава избрания или създадения доставчик. */
    static NewSupplierByEikDialog show(Window owner, ApiClient api, String initialEik,
                                       Consumer<Outcome> done) {
        NewSupplierByEikDialog dialog = new NewSupplierByEikDialog(owner, api, done);
        if (initialEik != null && !initialEik.isBlank()) {
            // Setting the text fires eikChanged, which queues a debounced lookup for a valid
            // value.
            dialog.eikField.setText(EikCheck.digits(initialEik));
        }
        dialog.stage.show();
        // Фокусът е на полето за ЕИК, курсорът - в края.
        Platform.runLater(() -> {
            dialog.eikField.requestFocus();
            dialog.eikField.end();
        });
        // A valid initial value is looked up immediately. lookUp stops the debounce that setText
        // queued, so only one request chain starts.
        if (EikCheck.valid(dialog.eikField.getText())) {
            dialog.lookUp();
        }
        return dialog;
    }

    /** Прозорецът на диалога. */
    Stage stage() {
        return stage;
    }

    // ---- проверка ----------------------------------------------------------

    private void eikChanged() {
        // Invalidates any lookup still in flight, so its reply cannot overwrite the state for the
        // new text.
        generation++;
        answer = null;
        existing = null;
        // The confirmation belongs to the previous digits and must be given again for the new
        // ones.
        confirmDigits.setSelected(false);
        debounce.stop();
        String eik = eikField.getText();
        problem.setText(EikCheck.problem(eik));
        status.setText("");
        notes.setText("");
        // With no parts given, showOnly hides every optional part, leaving the field, problem and
        // status.
        showOnly();
        refreshState();
        if (EikCheck.valid(eik)) {
            // The handler is reassigned on each valid edit; it reads the field again when it
            // fires.
            debounce.setOnFinished(e -> lookUp());
            debounce.playFromStart();
        }
    }

    private void lookUp() {
        String eik = EikCheck.digits(eikField.getText());
        if (!EikCheck.valid(eik)) {
            // A complete or ten-character input gets EikCheck.problem's specific text; anything
            // shorter gets the generic prompt. lookUp then returns without sending a request.
            problem.setText(EikCheck.complete(eik) || eik.length() == 10
                    ? EikCheck.problem(eik) : "Първо въведи ЕИК (9 цифри, 13 за клон).");
            refreshState();
            return;
        }
        debounce.stop();
        // If this captures 5 and the user edits before the reply arrives, generation becomes 6 and
        // the reply is ignored.
        final int asked = ++generation;
        problem.setText("");
        // Save stays disabled while searching; the show* methods re-enable it through
        // refreshState.
        status.setText(SEARCHING_TEXT); save.setDisable(true);
        // Първо се търси съществуваща карта с този ЕИК (404 значи няма); само тогава се пита справката.
        // Отговор на по-стара заявка (друг generation) се пренебрегва.
        background(() -> {
            try {
                return api.get("/api/partners/by-eik/" + eik, PartnerResponse.class);
            } catch (ApiException e) {
                // A 404 means no card exists and leads on to the lookup. Any other API error is
                // rethrown and reaches the failure handler, which calls showNobody.
                if (e.statusCode() == 404) {
                    return null;
                }
                throw e;
            }
        }, found -> {
            if (asked != generation) {
                return;
            }
            if (found != null) {
                showExisting(found);
                return;
            }
            // The second request keeps the same asked value, so its reply is also dropped after an
            // edit.
            background(() -> api.get("/api/partners/lookup/" + eik, CompanyLookupResponse.class),
                    got -> {
                        if (asked == generation) {
                            showAnswer(got);
                        }
                    },
                    e -> {
                        if (asked == generation) {
                            showNobody(e);
                        }
                    });
        }, e -> {
            if (asked == generation) {
                showNobody(e);
            }
        });
    }

    private void showExisting(PartnerResponse found) {
        existing = found;
        status.setText("");
        existingText.setText(existingText(found));
        pickExisting.setText(pickText(found));
        showOnly(existingRow);
        refreshState();
        Platform.runLater(pickExisting::requestFocus);
    }

    private void showAnswer(CompanyLookupResponse got) {
        answer = got;
        // Rows, offer boxes and the parallel list are cleared together so offerBoxes keeps
        // matching offersBox.
        preview.getChildren().clear();
        offersBox.getChildren().clear();
        offerBoxes.clear();
        // Нищо не е намерено и няма какво да се покаже: остават само името и бележките.
        if (!got.found() && previewRows(got).isEmpty()) {
            status.setText(missingText(got));
            notes.setText(String.join(" ", got.notes() == null ? List.of() : got.notes()));
            showOnly(nameRow, notes);
            refreshState();
            Platform.runLater(nameField::requestFocus);
            return;
        }
        status.setText(got.found()
                ? foundText(got) : missingText(got));
        Label h1 = header("Поле");
        Label h2 = header("Стойност");
        Label h3 = header("Откъде");
        // Header labels occupy row 0, so data rows start at 1.
        preview.addRow(0, h1, h2, h3);
        int row = 1;
        for (Row previewRow : previewRows(got)) {
            Label value = new Label(previewRow.value());
            value.setWrapText(true);
            Label source = new Label(previewRow.source());
            source.getStyleClass().add("text-muted");
            source.setWrapText(true);
            preview.addRow(row++, new Label(previewRow.label() + ":"), value, source);
        }
        String line = LookupFill.statusLine(
                got.status(), got.fetchedAt(), got.vatValid(), got.fetchedAt());
        verdicts.setText(line);
        // Warning colour applies when vatValid is explicitly FALSE (null does not count), or when
        // a status is present and does not start with "действаща".
        verdicts.setStyle(Boolean.FALSE.equals(got.vatValid())
                || (got.status() != null && !got.status().startsWith("действаща"))
                        ? "-fx-text-fill: #b45309;" : "");
        // Чекбоксовете "Приеми" стоят след таблицата, по един за всяко предложение.
        for (CompanyLookupResponse.Offer offer : got.offersOrEmpty()) {
            CheckBox box = new CheckBox(offerText(offer));
            box.setWrapText(true);
            box.setUserData(offer);
            offerBoxes.add(box);
            offersBox.getChildren().add(box);
        }
        // Notes are joined with spaces. The date suffix is added only when the reply came from
        // cache and has a fetch time.
        notes.setText(String.join(" ", got.notes() == null ? List.of() : got.notes())
                + (got.fromCache() && got.fetchedAt() != null
                ? " (отговор от " + LookupFill.day(got.fetchedAt()) + ")" : ""));
        // The table is always shown on this path; verdicts only for a non-blank line, offers only
        // when there are any, and the name row only when the reply has no name.
        List<Node> parts = new ArrayList<>(List.of(previewPane));
        if (!line.isBlank()) {
            parts.add(verdicts);
        }
        if (!offerBoxes.isEmpty()) {
            parts.add(offersBox);
        }
        if (got.name() == null) {
            parts.add(nameRow);
        }
        parts.add(notes);
        showOnly(parts.toArray(new Node[0]));
        refreshState();
        // Focus goes where the next action is: the name field when a name is still needed,
        // otherwise save.
        Platform.runLater(got.name() == null ? nameField::requestFocus : save::requestFocus);
    }

    /** Нито регистрите, нито общата база отговориха: остава само полето за име и съобщението за грешка. */
    private void showNobody(RuntimeException e) {
        // Clearing answer means save depends on the typed name alone.
        answer = null;
        status.setText(OFFLINE_TEXT);
        notes.setText(e.getMessage() == null ? "" : e.getMessage());
        showOnly(nameRow, notes);
        refreshState();
        Platform.runLater(nameField::requestFocus);
    }

    private static Label header(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold;");
        return label;
    }

    // ---- видимост и готовност ----------------------------------------------

    /** Показва само тези части и преоразмерява диалога по съдържанието. */
    private void showOnly(Node... parts) {
        // confirmDigits appears in the loop but is then set by its own rule below, whatever the
        // caller passed.
        List<Node> shown = List.of(parts);
        for (Node n : List.of(existingRow, previewPane, verdicts, offersBox, confirmDigits, nameRow, notes)) {
            boolean on = shown.contains(n);
            n.setVisible(on);
            n.setManaged(on);
        }
        boolean wrongDigit = EikCheck.kind(eikField.getText()) == EikCheck.Kind.WRONG_DIGIT;
        confirmDigits.setVisible(wrongDigit);
        confirmDigits.setManaged(wrongDigit);
        // При ЕИК с грешна цифра полето за име се показва, след като цифрите са потвърдени.
        if (wrongDigit && confirmDigits.isSelected()) {
            nameRow.setVisible(true);
            nameRow.setManaged(true);
        }
        // Празните етикети не заемат място.
        problem.setVisible(!problem.getText().isEmpty());
        problem.setManaged(!problem.getText().isEmpty());
        status.setVisible(!status.getText().isEmpty());
        status.setManaged(!status.getText().isEmpty());
        // Refits the window after the set of managed parts changes.
        stage.sizeToScene();
    }

    /**
     * Бутонът Запиши е изключен при открита карта. Иначе е активен при ЕИК с грешна цифра след
     * потвърждение и въведено име, или при валиден ЕИК с намерено име или въведено име.
     */
    private void refreshState() {
        EikCheck.Kind kind = EikCheck.kind(eikField.getText());
        boolean nameTyped = !nameField.getText().isBlank();
        boolean ok;
        // An existing card disables save whatever else holds; the pick button is the only way on.
        if (existing != null) {
            ok = false;
        } else if (kind == EikCheck.Kind.WRONG_DIGIT) {
            ok = confirmDigits.isSelected() && nameTyped;
            // The confirmation listener calls only this method, so the name row is revealed here
            // once the digits are confirmed.
            if (confirmDigits.isSelected() && !nameRow.isVisible()) {
                nameRow.setVisible(true);
                nameRow.setManaged(true);
                stage.sizeToScene();
            }
        } else if (kind != EikCheck.Kind.EIK9 && kind != EikCheck.Kind.BRANCH13) {
            ok = false;
        } else {
            // For example, a found answer with a name enables save with an empty name field; an
            // answer without a name needs the visible name row and a non-blank name.
            ok = (answer != null && answer.found() && answer.name() != null)
                    || (nameRow.isVisible() && nameTyped);
        }
        save.setDisable(!ok);
    }

    // ---- запис -------------------------------------------------------------

    private void create() {
        String eik = EikCheck.digits(eikField.getText());
        Map<String, String> typed = new LinkedHashMap<>();
        // The name is sent only from a visible row and trimmed, so text typed before the row was
        // hidden is not sent.
        if (nameRow.isVisible() && !nameField.getText().isBlank()) {
            typed.put("name", nameField.getText().trim());
        }
        // Към сървъра отиват само отметнатите предложения.
        List<CompanyLookupResponse.Offer> shown = new ArrayList<>();
        List<Boolean> ticks = new ArrayList<>();
        // Reads each box's Offer and tick in the same order, which is what acceptedOffers relies
        // on.
        for (CheckBox box : offerBoxes) {
            shown.add((CompanyLookupResponse.Offer) box.getUserData());
            ticks.add(box.isSelected());
        }
        List<FromEikDtos.AcceptedOffer> ticked = acceptedOffers(shown, ticks);
        // The confirmation flag is true only when the identifier is WRONG_DIGIT and the box is
        // ticked.
        FromEikDtos.Request request = new FromEikDtos.Request(eik, typed, null, null, ticked,
                EikCheck.kind(eik) == EikCheck.Kind.WRONG_DIGIT && confirmDigits.isSelected(),
                false, null);
        // Save is disabled during the request; the failure handler restores it through
        // refreshState, and success closes the dialog.
        save.setDisable(true);
        status.setText("Записва се…"); status.setVisible(true); status.setManaged(true);
        background(() -> api.post("/api/partners/from-eik", request,
                        FromEikDtos.Response.class, FROM_EIK_TIMEOUT_SECONDS),
                made -> finish(new Outcome(made.partner(), !made.existing(), createdText(made))),
                e -> {
                    // 409 means the card already exists: lookUp runs again, finds it and offers
                    // the pick button instead.
                    if (e instanceof ApiException refused && refused.statusCode() == 409) {
                        // Картата вече съществува: проверката се прави наново.
                        lookUp();
                        return;
                    }
                    // 403 gets a message naming the roles allowed; other errors show their
                    // message.
                    status.setText(e instanceof ApiException refused && refused.statusCode() == 403
                            ? "Доставчик по ЕИК добавят складът и администраторът - влез с такъв потребител."
                            : "Доставчикът не се записа: " + e.getMessage());
                    refreshState();
                });
    }

    /** Прави откритата карта на клиент и доставчик чрез същия запис по ЕИК. */
    private void makeSupplier() {
        // Captured before the request so the messages use this customer's name even if existing
        // changes meanwhile.
        PartnerResponse customer = existing;
        // No typed fields and no offers: the request carries only the identifier, and the
        // confirmation flag is false.
        FromEikDtos.Request request = new FromEikDtos.Request(EikCheck.digits(eikField.getText()),
                Map.of(), null, null, List.of(), false, false, null);
        pickExisting.setDisable(true);
        status.setText("Записва се…"); status.setVisible(true); status.setManaged(true);
        background(() -> api.post("/api/partners/from-eik", request,
                        FromEikDtos.Response.class, FROM_EIK_TIMEOUT_SECONDS),
                made -> {
                    pickExisting.setDisable(false);
                    // Success is judged by the returned partner being a supplier; otherwise the
                    // dialog stays open with an explanation.
                    if (made.partner() != null && made.partner().supplier()) {
                        finish(new Outcome(made.partner(), false, madeSupplierText(made.partner())));
                    } else {
                        status.setText("„" + customer.name() + "“ не стана доставчик - отвори го "
                                + "в Доставчици.");
                    }
                },
                e -> {
                    pickExisting.setDisable(false);
                    status.setText(e instanceof ApiException refused && refused.statusCode() == 403
                            ? "Клиент за доставчик правят складът и администраторът - влез с такъв потребител."
                            : "„" + customer.name() + "“ не стана доставчик: " + e.getMessage());
                });
    }

    private void finish(Outcome outcome) {
        // The window closes first. The callback runs only when it and the outcome's partner are
        // both non-null.
        stage.close();
        if (done != null && outcome != null && outcome.partner() != null) {
            done.accept(outcome);
        }
    }

    /** Изпълнява заявката в отделна нишка; резултатът или грешката идват през Platform.runLater. */
    private static <T> void background(Supplier<T> call, Consumer<T> then,
                                       Consumer<RuntimeException> failed) {
        // Only RuntimeException is caught; both the result and the exception are delivered on the
        // FX thread through runLater.
        Thread worker = new Thread(() -> {
            try {
                T result = call.get();
                Platform.runLater(() -> then.accept(result));
            } catch (RuntimeException e) {
                Platform.runLater(() -> failed.accept(e));
            }
        }, "new-supplier-by-eik");
        // Daemon threads do not keep the JVM alive, so a pending request does not block the
        // application from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    // ---- редове на таблицата и предложения ---------------------------------

    /** Ред от таблицата: поле, етикет, стойност и източник. */
    record Row(String field, String label, String value, String source) {}

    /** Редовете на таблицата: само непразните полета от {@link #PREVIEW_FIELDS}, в този ред. */
    static List<Row> previewRows(CompanyLookupResponse company) {
        List<Row> rows = new ArrayList<>();
        // A null company yields an empty list, so foundText counts 0 fields.
        if (company == null) {
            return rows;
        }
        for (String field : PREVIEW_FIELDS) {
            // Field keys map to reply accessors; a key not listed here yields null and is skipped.
            String value = switch (field) {
                case "name" -> company.name();
                case "legalForm" -> company.legalForm();
                case "vatNumber" -> company.vatNumber();
                case "registeredAddress" -> company.registeredAddress();
                case "correspondenceAddress" -> company.correspondenceAddress();
                case "address" -> company.address();
                case "city" -> company.city();
                // Managers are joined into one value, for example ["A", "B"] becomes "A, B"; a
                // null or empty list gives no row.
                case "managerName" -> company.managers() == null || company.managers().isEmpty()
                        ? null : String.join(", ", company.managers());
                case "phone" -> company.phone();
                case "phoneSecond" -> company.phoneSecond();
                case "email" -> company.email();
                case "website" -> company.website();
                default -> null;
            };
            // Null and blank values produce no row; kept values are trimmed.
            if (value == null || value.isBlank()) {
                continue;
            }
            String source = company.sourceOf(field);
            // The label falls back to the raw field key, and a missing source falls back to
            // "справка по ЕИК".
            rows.add(new Row(field, LookupFill.LABELS.getOrDefault(field, field), value.trim(),
                    source == null ? "справка по ЕИК" : source));
        }
        return rows;
    }

    /**
     * Само отметнатите предложения с непразна стойност. {@code offers} и {@code ticks} си
     * съответстват по индекс.
     */
    static List<FromEikDtos.AcceptedOffer> acceptedOffers(
            List<CompanyLookupResponse.Offer> offers, List<Boolean> ticks) {
        List<FromEikDtos.AcceptedOffer> out = new ArrayList<>();
        // Stops at the shorter list: with three offers and two ticks the third offer is never
        // sent.
        for (int i = 0; i < offers.size() && i < ticks.size(); i++) {
            CompanyLookupResponse.Offer o = offers.get(i);
            // Only a tick that is exactly TRUE counts; null offers and blank values are dropped,
            // and values are trimmed.
            if (Boolean.TRUE.equals(ticks.get(i)) && o != null
                    && o.value() != null && !o.value().isBlank()) {
                out.add(new FromEikDtos.AcceptedOffer(o.field(), o.value().trim()));
            }
        }
        return out;
    }

    // ---- текстове ----------------------------------------------------------

    static String existingText(PartnerResponse partner) {
        // The identifier part is omitted when the partner has none.
        String who = "„" + partner.name() + "“"
                + (partner.eik() == null ? "" : " (ЕИК " + partner.eik() + ")");
        return partner.supplier()
                ? "Вече имаш " + who + " - избери него."
                : who + " е при теб като клиент - направи го и доставчик.";
    }

    static String pickText(PartnerResponse partner) {
        return partner.supplier() ? "Избери него" : "Направи го доставчик";
    }

    static String madeSupplierText(PartnerResponse partner) {
        return "„" + partner.name() + "“ вече е и доставчик - избран е.";
    }

    /** Справката със сигурност не познава този ЕИК. */
    static String notFoundText(String eik) {
        return "Регистрите и общата база не познават ЕИК " + eik + " - провери цифрите. "
                + "Ако са верни (малка или нова фирма), въведи името и запиши.";
    }

    /** Регистрите не отговориха. */
    static String registersSilentText(String eik) {
        return "Търговският регистър не отговори сега - ЕИК " + eik + " още не е проверен. "
                + "Въведи името и запиши; картата ще се допълни сама при връзка.";
    }

    /** Текстът, когато справката не е намерила фирмата. */
    static String missingText(CompanyLookupResponse got) {
        return got.surelyUnknown() ? notFoundText(got.eik()) : registersSilentText(got.eik());
    }

    /** Текстът над таблицата при успех. */
    static String foundText(CompanyLookupResponse company) {
        // The count comes from previewRows, so it matches the number of table rows. 1 gives "1
        // поле"; 0 or 3 gives "полета".
        int fields = previewRows(company).size();
        return "Намерена: „" + (company.name() == null ? company.eik() : company.name()) + "“ - "
                + fields + (fields == 1 ? " поле" : " полета") + " с източника им. Провери и запиши.";
    }

    /** Текстът на чекбокса за едно предложение. */
    static String offerText(CompanyLookupResponse.Offer o) {
        // A missing source reads "обща база", and a missing or blank note reads "провери по
        // документа".
        return LookupFill.LABELS.getOrDefault(o.field(), o.field()) + ": " + o.value()
                + " - по " + (o.source() == null ? "обща база" : o.source())
                + "; " + (o.note() == null || o.note().isBlank() ? "провери по документа" : o.note());
    }

    /** Съобщението след запис. */
    static String createdText(FromEikDtos.Response response) {
        // A card the server already had gets a short message, and none of the counts below.
        if (response.existing()) {
            return "Доставчикът „" + response.partner().name()
                    + "“ вече е в Доставчици - избран е той.";
        }
        // Counts only filled entries that carry a source; a null list counts 0, which gives a
        // plain full stop below.
        long fromSources = response.filled() == null ? 0
                : response.filled().stream().filter(f -> f.source() != null).count();
        StringBuilder said = new StringBuilder("Доставчик „" + response.partner().name()
                + "“ (ЕИК " + response.partner().eik() + ") е записан");
        // For example, 2 sourced fields give " - 2 полета по регистрите и общата база."
        said.append(fromSources > 0
                ? " - " + fromSources + (fromSources == 1 ? " поле" : " полета")
                + " по регистрите и общата база."
                : ".");
        // Offered fields still awaiting acceptance are listed by label, run through
        // LookupFill.inSentence.
        if (response.offered() != null && !response.offered().isEmpty()) {
            said.append(" Чакат „Приеми“ в Доставчици: ")
                    .append(String.join(", ", response.offered().stream()
                            .map(f -> LookupFill.inSentence(f.label())).toList()))
                    .append(".");
        }
        // Added when the registers did not answer during the save.
        if (!response.registersAnswered()) {
            said.append(" Картата ще се допълни сама, когато регистрите отговорят.");
        }
        return said.toString();
    }
}
