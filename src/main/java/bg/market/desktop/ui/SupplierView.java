/*
 * Runs the supplier register: a searchable list on the left and a partner card on the right. Both
 * are fed by ApiClient calls on background threads, and their results are applied on the JavaFX
 * thread. A null currentPartnerId marks a new card, which turns on automatic EIK lookups, the
 * check for an existing card and the clean-up when the EIK changes. A lookup fills empty fields
 * and records in fieldSources, filledHere and the slot under each field where each value came
 * from. Saving posts a new card or puts an edited one with its opened version, merging a conflict
 * answer through CardMerge.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.CompanyLookupResponse;
import bg.market.desktop.dto.FieldCandidateResponse;
import bg.market.desktop.dto.PartnerCreateRequest;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.PartnerType;
import bg.market.desktop.ui.looks.LookApplier;
import bg.market.desktop.ui.looks.UiKey;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * Доставчици: списък с търсене вляво, картата вдясно. Картата се попълва по ЕИК
 * от регистрите и общия каталог, а под всяко поле пише откъде е стойността.
 */

public final class SupplierView extends BorderPane implements ModuleSection {

    private final ApiClient api;
    @SuppressWarnings("unused") private final AuthSession session;

    private final TextField searchField = new TextField();
    private final ListView<PartnerResponse> searchResults = new ListView<>();

    private final StatusBanner banner = new StatusBanner();

    private final Button newButton = new Button("+ Нов доставчик");

    /**
     * The listener added in buildFormPane enables or disables the EIK field, the VAT number field
     * and the fill button according to the chosen type.
     */
    private final ComboBox<PartnerType> typeCombo = new ComboBox<>(FXCollections.observableArrayList(PartnerType.values()));

    private final TextField nameField = new TextField();
    private final TextField eikField = new TextField();
    private final TextField vatNumberField = new TextField();
    private final TextField contactPersonField = new TextField();
    private final TextField molField = new TextField();
    private final TextField phoneSecondField = new TextField();
    private final TextField registeredAddressField = new TextField();
    private final TextField correspondenceAddressField = new TextField();
    private final TextField bankAccountField = new TextField();
    private final TextField agentNameField = new TextField();
    private final TextField agentPhoneField = new TextField();
    private final TextField agentEmailField = new TextField();
    /** Регистрационен № по БАБХ. */
    private final TextField foodAgencyNumberField = new TextField();
    private final TextField deliveryDaysField = new TextField();
    private final TextField paymentTermsField = new TextField();

    private final TextField phoneField = new TextField();
    private final TextField emailField = new TextField();
    private final TextField addressField = new TextField();
    private final TextField cityField = new TextField();
    private final TextField countryField = new TextField();
    private final TextField legalFormField = new TextField();
    private final TextField managerNameField = new TextField();
    private final TextField websiteField = new TextField();
    private final TextField bankNameField = new TextField();
    private final TextField bicField = new TextField();

    /**
     * Holds the text built by showRegistryLine. It is hidden and unmanaged while that text is
     * empty, so it takes no room in the EIK box.
     */
    private final Label registryLine = new Label();
    /**
     * Shows EikCheck.problem for the text typed into the EIK of a new card. It is hidden and
     * unmanaged when there is no problem to show.
     */
    private final Label eikProblem = new Label();
    /** Предупреждение, че фирма с този ЕИК вече има карта. */
    private final Label existingText = new Label();
    private final Button openExisting = new Button("Отвори картата");
    private final HBox existingLine = new HBox(6, existingText, openExisting);
    /**
     * Id of the card found by EIK for the warning line. It is set and cleared only by
     * showExisting, and openExisting does nothing while it is null.
     */
    private UUID existingId;
    /** Изчакване след писане на ЕИК, преди справката. */
    private final PauseTransition eikDebounce = new PauseTransition(Duration.millis(400));
    /** Какво е попълнено по ЕИК - за да се изчисти, ако ЕИК-ът се смени. */
    private final LookupFormState formState = new LookupFormState();
    /** ЕИК-ът, за който вече е правена автоматична справка. */
    private String lookedUpEik = "";
    /** Последният отговор за нова карта - след запис предложенията му се оставят до картата. */
    private CompanyLookupResponse lastAnswer;

    private final TextArea notesArea = new TextArea();
    private final CheckBox alsoCustomerCheck = new CheckBox("Партньорът е и клиент (не само доставчик)");
    private final CheckBox activeCheck = new CheckBox("Активен");

    private final Label formTitle = new Label();
    private final Button saveButton = new Button("Запази");
    private final Button fillByEik = new Button("Попълни по ЕИК");

    /** Полетата с ключ - за попълване по справка и за сравнение. */
    private final Map<String, TextField> fields = new LinkedHashMap<>();

    /** Откъде е взета стойността на всяко поле. */
    private final Map<String, String> fieldSources = new LinkedHashMap<>();

    /** Място под всяко поле за източника и за предложенията. */
    private final Map<String, VBox> slots = new LinkedHashMap<>();

    /** Стойностите, попълнени автоматично - за отказаните при запис. */
    private final Map<String, String> filledHere = new LinkedHashMap<>();

    /** Състоянието по регистъра и по ДДС - пращат се с картата. */
    private String registryStatus;
    private Instant registryCheckedAt;
    private Boolean vatValid;
    private Instant vatCheckedAt;

    /**
     * Created in the constructor with SPLIT_KEY. It swaps between its empty text and the single
     * formPane, which is reused for every card.
     */
    private final ListDetailSplit split;
    private final ScrollPane formPane;
    /**
     * Id of the card in the form; null while the card is new. Background answers compare against
     * it to drop results for a card that is no longer open.
     */
    private UUID currentPartnerId;
    // Картата при отваряне - основата за сливане при конфликт.
    private PartnerResponse loaded;
    /**
     * Updated on every keystroke, before the debounce fires, so that onSectionShown and the
     * refreshes after a save or a decision repeat the latest term.
     */
    private String lastSearchTerm = "";
    /**
     * True only while showResults replaces the list items. The selection listener checks it so
     * that a selection made by code does not reload the card.
     */
    private boolean refillingList;
    /**
     * Each keystroke restarts this 300 ms wait, so only the last term in a burst of typing reaches
     * runSearch.
     */
    private final PauseTransition searchDebounce = new PauseTransition(Duration.millis(300));

    static final String SPLIT_KEY = "suppliers.split.list";
    static final String EMPTY_TEXT = "Избери доставчик от списъка отляво\nили натисни „+ Нов доставчик“ горе вдясно.";
    static final String NO_SUPPLIERS_TEXT = "Още няма доставчици.\nНатисни „+ Нов доставчик“ горе вдясно.";
    static final String FILL_BY_EIK = "Попълни по ЕИК";

    public SupplierView(ApiClient api, AuthSession session) {
        this.api = api;
        this.session = session;

        this.split = new ListDetailSplit(SPLIT_KEY, null);
        this.formPane = buildFormPane();

        split.setList(buildSearchPane());
        split.setEmptyText(EMPTY_TEXT);
        split.setOnClose(this::closeContent);
        setCenter(split);

        buildActions();

        // Loads the full supplier list once at start; a blank term goes to the suppliers endpoint
        // rather than to search.
        runSearch("");
    }

    @Override
    public List<Node> sectionActions() {
        return List.of(newButton);
    }

    @Override
    public StatusBanner sectionBanner() {
        return banner;
    }

    @Override
    public void onSectionShown() {
        // Reruns the last typed term each time the section comes into view, so the list is fetched
        // from the server again.
        runSearch(lastSearchTerm);
    }

    /**
     * Runs as the split's close action. It empties the form and drops the list selection, so
     * clicking the same row again counts as a new selection and reopens the card.
     */
    private void closeContent() {
        banner.clear();
        clearForm();
        searchResults.getSelectionModel().clearSelection();
    }

    private void buildActions() {
        newButton.setMinWidth(Region.USE_PREF_SIZE);
        newButton.getStyleClass().add("accent");
        // Opens an empty new card. Focus is requested through runLater so that it is handled after
        // split.show has placed the form.
        newButton.setOnAction(e -> {
            banner.clear();
            clearForm();
            split.show(formPane);
            Platform.runLater(eikField::requestFocus);
        });
    }

    private ListPane buildSearchPane() {
        searchField.setPromptText("Пиши буква/дума от името…");
        Label emptyStateHint = new Label("Още няма доставчици.\nНатисни „+ Нов доставчик“ горе вдясно.");
        emptyStateHint.setWrapText(true);
        searchResults.setPlaceholder(emptyStateHint);
        // Row text is the name, then two spaces and the EIK when one is present, then a deleted
        // marker for an inactive partner. For example, an inactive partner with EIK 123456789
        // shows as the name followed by "  ЕИК 123456789  (изтрит)".
        searchResults.setCellFactory(list -> new OneLineCell<>(item -> {
            String eik = (item.eik() == null || item.eik().isBlank()) ? "" : "  ЕИК " + item.eik();
            return item.name() + eik + (item.active() ? "" : "  (изтрит)");
        }));
        // Picking a row loads the full card by id from the server and shows the form. Null
        // selections and selections made while refillingList is set are ignored.
        searchResults.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> {
            if (selected == null || refillingList) {
                return;
            }
            banner.clear();
            loadPartner(selected.id());
            split.show(formPane);
        });

        // The term is stored at once, but the search runs only when the debounce finishes. The
        // handler is replaced on each keystroke so that it captures the newest term.
        searchField.textProperty().addListener((obs, old, term) -> {
            lastSearchTerm = term;
            searchDebounce.stop();
            searchDebounce.setOnFinished(e -> runSearch(term));
            searchDebounce.playFromStart();
        });

        return ListPane.of(searchField, searchResults);
    }

    private void runSearch(String term) {
        // A blank term lists suppliers directly. Any other term is URL-encoded into the q
        // parameter of the general partner search.
        String path = term.isBlank()
                ? "/api/partners/suppliers"
                : "/api/partners/search?q=" + encode(term);
        // The search endpoint can return partners of every kind, so for a non-blank term only
        // those whose supplier() is true are kept. The blank-term result is shown as it is.
        runAsync(
                () -> (List<PartnerResponse>) api.get(path, api.objectMapper().getTypeFactory().constructCollectionType(List.class, PartnerResponse.class)),
                results -> showResults(term.isBlank()
                        ? results
                        : results.stream().filter(PartnerResponse::supplier).toList())
        );
    }

    /**
     * Пълни списъка наново и пази избрана отворената карта, без това да я
     * зарежда отново.
     */
    private void showResults(List<PartnerResponse> results) {
        // The card to keep selected comes from the current selection, or from currentPartnerId
        // when nothing is selected, for example after clearSelection or right after a new card is
        // saved.
        PartnerResponse selected = searchResults.getSelectionModel().getSelectedItem();
        UUID open = selected != null ? selected.id() : currentPartnerId;

        ObservableList<PartnerResponse> items = FXCollections.observableArrayList(results);
        // The finally block resets the flag even if setItems or select throws. Otherwise later
        // clicks in the list would never open a card.
        refillingList = true;
        try {
            searchResults.setItems(items);
            // If the open card is not among the new results, the selection is cleared, but the
            // form keeps showing that card.
            int index = indexOfPartner(items, open);
            if (index >= 0) {
                searchResults.getSelectionModel().select(index);
            } else {
                searchResults.getSelectionModel().clearSelection();
            }
        } finally {
            refillingList = false;
        }
    }

    /** Индексът на фирма в списъка по идентификатор; -1, ако я няма. */
    static int indexOfPartner(List<PartnerResponse> partners, UUID id) {
        // A null id, as with a new card, or a null list gives -1. Null entries are skipped, so a
        // list of [null, A] searched for A's id gives 1.
        if (id == null || partners == null) {
            return -1;
        }
        for (int i = 0; i < partners.size(); i++) {
            if (partners.get(i) != null && id.equals(partners.get(i).id())) {
                return i;
            }
        }
        return -1;
    }

    private ScrollPane buildFormPane() {
        formTitle.getStyleClass().add("detail-title");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(ListDetailSplit.DETAIL_PADDING);
        // Елементите на формата по ред, за клавишите „стрелка надолу/нагоре“.
        List<Node> formFocusOrder = new ArrayList<>();
        int row = 0;

        grid.add(formTitle, 0, row, 2, 1);
        row++;

        // Shows the two partner types with their display names; a null value shows as empty text.
        typeCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(PartnerType t) {
                if (t == null) return "";
                return t == PartnerType.COMPANY ? "Фирма" : "Физическо лице";
            }

            @Override
            public PartnerType fromString(String s) {
                // Any text other than the company name maps to INDIVIDUAL, including empty text.
                return "Фирма".equals(s) ? PartnerType.COMPANY : PartnerType.INDIVIDUAL;
            }
        });
        // Set before the listener is added, so the listener does not run for the initial value and
        // the EIK, VAT and fill controls start enabled.
        typeCombo.setValue(PartnerType.COMPANY);
        typeCombo.setPrefWidth(220);
        // Runs only on a change of type. Switching to an individual disables the company-only
        // controls and clears them, so those values are not saved for a person.
        typeCombo.valueProperty().addListener((obs, old, val) -> {
            boolean company = val == PartnerType.COMPANY;
            // ЕИК и ДДС номер са само за фирми; при физическо лице се изчистват.
            eikField.setDisable(!company);
            vatNumberField.setDisable(!company);
            fillByEik.setDisable(!company);
            if (!company) {
                eikField.clear();
                vatNumberField.clear();
            }
        });
        grid.addRow(row++, labeled("Тип:", typeCombo));
        formFocusOrder.add(typeCombo);

        eikField.setPromptText("Само ЕИК - останалото се попълва само");
        eikField.setPrefWidth(220);
        fillByEik.setTooltip(new Tooltip(
                "Търговски регистър (през сървъра на доставчика), ДДС регистърът на ЕС (VIES) "
                        + "и общата база на магазините: попълва празните полета, предлага различните, "
                        + "отбелязва откъде е всяко."));
        // The button asks explicitly. It reports a missing EIK, checks complete numbers even when
        // EikCheck.valid rejects them, and requests a refreshed answer.
        fillByEik.setOnAction(e -> fillByEik(true));
        // Справка, щом фокусът напусне ЕИК на нова карта.
        eikField.focusedProperty().addListener((o3, was, now) -> {
            if (was && !now && currentPartnerId == null) {
                fillByEik(false);
            }
        });
        // Every text change goes to eikTyped, which shows any problem and arms the 400 ms lookup
        // debounce.
        eikField.textProperty().addListener((o3, was, now) -> eikTyped(now));
        // Enter в ЕИК пуска справката веднага.
        eikField.setOnAction(e -> {
            if (currentPartnerId == null) {
                eikDebounce.stop();
                fillByEik(false);
            }
        });
        // Ред със състоянието по регистъра и по ДДС.
        registryLine.getStyleClass().add("text-muted");
        registryLine.setWrapText(true);
        registryLine.setVisible(false);
        registryLine.setManaged(false);
        // The same text color is used for existingText and for registryLine when the state is not
        // fine.
        eikProblem.setStyle("-fx-text-fill: #b45309;");
        eikProblem.setWrapText(true);
        eikProblem.setVisible(false);
        eikProblem.setManaged(false);
        existingText.setWrapText(true);
        existingText.setStyle("-fx-text-fill: #b45309;");
        openExisting.setMinWidth(Region.USE_PREF_SIZE);
        // Loads the existing card into this form. loadPartnerInto sets currentPartnerId, so the
        // form switches from new card to editing.
        openExisting.setOnAction(e -> {
            if (existingId != null) {
                banner.clear();
                loadPartner(existingId);
            }
        });
        existingLine.setAlignment(Pos.CENTER_LEFT);
        existingLine.setVisible(false);
        existingLine.setManaged(false);
        // Order under the EIK field: the input with its button, the problem text, the
        // existing-card warning, the registry line, and then the slot for source stamps and
        // candidates.
        VBox eikBox = new VBox(2,
                new HBox(6, eikField, fillByEik), eikProblem, existingLine, registryLine, slot("eik"));
        grid.addRow(row++, labeled("ЕИК:", eikBox));
        // Registered by hand because this row is not built with field(); its slot was created just
        // above with slot("eik").
        fields.put("eik", eikField);
        formFocusOrder.add(eikField);

        nameField.setPromptText("Име на фирмата / физическото лице");
        nameField.setPrefWidth(320);
        grid.addRow(row++, field(grid, "name", "Име:", nameField));
        formFocusOrder.add(nameField);

        vatNumberField.setPromptText("По избор");
        vatNumberField.setPrefWidth(220);
        grid.addRow(row++, field(grid, "vatNumber", "ДДС номер:", vatNumberField));
        formFocusOrder.add(vatNumberField);

        // Правна форма от регистъра.
        legalFormField.setPrefWidth(220);
        legalFormField.setPromptText("ЕООД, ООД, АД, ЕТ… - от регистъра");
        grid.addRow(row++, field(grid, "legalForm", "Правна форма:", legalFormField));
        formFocusOrder.add(legalFormField);

        contactPersonField.setPrefWidth(220);
        grid.addRow(row++, field(grid, "contactPerson", "Лице за контакт:", contactPersonField));
        formFocusOrder.add(contactPersonField);

        phoneField.setPrefWidth(220);
        grid.addRow(row++, field(grid, "phone", "Телефон:", phoneField));
        formFocusOrder.add(phoneField);

        emailField.setPrefWidth(220);
        grid.addRow(row++, field(grid, "email", "Имейл:", emailField));
        formFocusOrder.add(emailField);

        websiteField.setPrefWidth(220);
        grid.addRow(row++, field(grid, "website", "Сайт:", websiteField));
        formFocusOrder.add(websiteField);

        addressField.setPrefWidth(320);
        addressField.setPromptText("на обекта / склада, откъдето идва стоката");
        grid.addRow(row++, field(grid, "address", "Адрес:", addressField));
        formFocusOrder.add(addressField);

        cityField.setPrefWidth(220);
        grid.addRow(row++, field(grid, "city", "Град:", cityField));
        formFocusOrder.add(cityField);

        countryField.setPromptText("България");
        countryField.setPrefWidth(220);
        // Built with labeled() rather than field(), so country has no key in fields and no slot.
        // Lookups and candidates never reach it; inputs() adds it for merges.
        grid.addRow(row++, labeled("Държава:", countryField));
        formFocusOrder.add(countryField);

        molField.setPrefWidth(220);
        molField.setPromptText("както е на фактурата");
        grid.addRow(row++, field(grid, "mol", "МОЛ:", molField));
        formFocusOrder.add(molField);

        // Управител по регистъра - отделно от МОЛ.
        managerNameField.setPrefWidth(320);
        managerNameField.setPromptText("кой представлява фирмата по Търговския регистър");
        grid.addRow(row++, field(grid, "managerName", "Управител по регистър:", managerNameField));
        formFocusOrder.add(managerNameField);

        phoneSecondField.setPrefWidth(220);
        phoneSecondField.setPromptText("офис, шофьор, склад");
        grid.addRow(row++, field(grid, "phoneSecond", "Втори телефон:", phoneSecondField));
        formFocusOrder.add(phoneSecondField);

        registeredAddressField.setPrefWidth(320);
        registeredAddressField.setPromptText("седалище по регистъра, ако е различно от адреса на доставка");
        grid.addRow(row++, field(grid, "registeredAddress", "Адрес по регистрация:", registeredAddressField));
        formFocusOrder.add(registeredAddressField);

        correspondenceAddressField.setPrefWidth(320);
        correspondenceAddressField.setPromptText("за писма - по Търговския регистър");
        grid.addRow(row++, field(grid, "correspondenceAddress", "Адрес за кореспонденция:", correspondenceAddressField));
        formFocusOrder.add(correspondenceAddressField);

        foodAgencyNumberField.setPrefWidth(220);
        foodAgencyNumberField.setPromptText("напр. 032400043");
        grid.addRow(row++, field(grid, "foodAgencyNumber", "Рег. № по БАБХ:", foodAgencyNumberField));
        formFocusOrder.add(foodAgencyNumberField);

        bankAccountField.setPrefWidth(320);
        bankAccountField.setPromptText("IBAN, ако се плаща по банка");
        grid.addRow(row++, field(grid, "bankAccount", "Банкова сметка:", bankAccountField));
        formFocusOrder.add(bankAccountField);

        // Банка и BIC на един ред.
        bankNameField.setPrefWidth(220);
        bankNameField.setPromptText("банката до IBAN-а");
        bicField.setPrefWidth(120);
        bicField.setPromptText("BIC");
        // Bank name and BIC share one row, but each keeps its own key in fields and its own slot,
        // so lookups and candidates treat them separately.
        grid.addRow(row++, labeled("Банка / BIC:",
                new VBox(2, new HBox(6, bankNameField, bicField), slot("bankName"), slot("bic"))));
        fields.put("bankName", bankNameField);
        fields.put("bic", bicField);
        formFocusOrder.add(bankNameField);
        formFocusOrder.add(bicField);

        Label agentTitle = new Label("Търговски агент");
        agentTitle.getStyleClass().add("title-4");
        grid.add(agentTitle, 0, row++, 2, 1);
        agentNameField.setPrefWidth(220);
        // The agent, delivery, payment and notes inputs are not keyed in fields. Lookups skip
        // them, and they are added to the merge only through inputs().
        grid.addRow(row++, labeled("Име:", agentNameField));
        formFocusOrder.add(agentNameField);
        agentPhoneField.setPrefWidth(220);
        grid.addRow(row++, labeled("Телефон:", agentPhoneField));
        formFocusOrder.add(agentPhoneField);
        agentEmailField.setPrefWidth(220);
        grid.addRow(row++, labeled("Имейл:", agentEmailField));
        formFocusOrder.add(agentEmailField);

        deliveryDaysField.setPrefWidth(220);
        deliveryDaysField.setPromptText("напр. вторник и петък");
        grid.addRow(row++, labeled("Дни на доставка:", deliveryDaysField));
        formFocusOrder.add(deliveryDaysField);

        paymentTermsField.setPrefWidth(220);
        paymentTermsField.setPromptText("напр. в брой при доставка, 7 дни");
        grid.addRow(row++, labeled("Плащане:", paymentTermsField));
        formFocusOrder.add(paymentTermsField);

        notesArea.setPrefRowCount(3);
        notesArea.setPrefWidth(320);
        grid.addRow(row++, labeled("Бележки:", notesArea));
        formFocusOrder.add(notesArea);

        grid.add(alsoCustomerCheck, 0, row++, 2, 1);
        formFocusOrder.add(alsoCustomerCheck);
        // „Активен“ само показва състоянието; нов доставчик е активен.
        activeCheck.setSelected(true);
        activeCheck.setDisable(true);
        grid.add(activeCheck, 0, row++, 2, 1);

        saveButton.getStyleClass().add("accent");
        saveButton.setOnAction(e -> save());
        HBox actions = new HBox(10, saveButton);
        grid.add(actions, 0, row++, 2, 1);
        formFocusOrder.add(saveButton);

        // Преминаване между полетата със стрелките.
        ArrowKeyNavigation.install(grid, formFocusOrder, true);

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        return scroll;
    }

    private HBox labeled(String label, Node control) {
        Label l = new Label(label);
        // A fixed label width of 185 lines up every control in one column, whichever label text is
        // beside it.
        l.setPrefWidth(185);
        l.setMinWidth(185);
        HBox row = new HBox(8, l, control);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** Поле с ключ и място под него за източника и предложенията. */
    private HBox field(GridPane grid, String name, String label, TextField control) {
        // Registers the key so that lookups, candidates, formValues and merges can reach this
        // input by name.
        fields.put(name, control);
        HBox row = labeled(label, new VBox(2, control, slot(name)));
        // Aligned to the top, unlike labeled(), so the label stays beside the text field when the
        // slot below it shows lines.
        row.setAlignment(Pos.TOP_LEFT);
        return row;
    }

    private VBox slot(String name) {
        VBox slot = UiKey.fix(new VBox(2));
        // Each slot starts hidden and unmanaged. It takes space only once showCandidates, stampNow
        // or unstamp finds content in it.
        slot.setVisible(false);
        slot.setManaged(false);
        slots.put(name, slot);
        return slot;
    }

    /**
     * Resets the form to an empty new card and drops all lookup, source and registry state
     * belonging to the previous card.
     */
    private void clearForm() {
        formTitle.setText("Нов доставчик");
        currentPartnerId = null;
        loaded = null;
        // The type is reset to company first, so the listener re-enables the EIK and VAT fields
        // before they are cleared.
        typeCombo.setValue(PartnerType.COMPANY);
        // currentPartnerId is already null here, so clearing the EIK field fires eikTyped with
        // empty text.
        for (TextField f : fields.values()) {
            f.clear();
        }
        countryField.clear();
        agentNameField.clear();
        agentPhoneField.clear();
        agentEmailField.clear();
        deliveryDaysField.clear();
        paymentTermsField.clear();
        notesArea.clear();
        alsoCustomerCheck.setSelected(false);
        activeCheck.setSelected(true);
        clearSlots();
        fieldSources.clear();
        filledHere.clear();
        registryStatus = null;
        registryCheckedAt = null;
        vatValid = null;
        vatCheckedAt = null;
        showRegistryLine();
        // Runs after the fields are cleared, so anything eikTyped showed or armed while they were
        // emptied is undone.
        forgetLookups();
        searchResults.getSelectionModel().clearSelection();
    }

    /** Забравя предишните справки по ЕИК. */
    private void forgetLookups() {
        // Stops a debounced lookup that is still waiting for the previous EIK, so it cannot fill
        // the cleared form.
        eikDebounce.stop();
        formState.reset();
        lookedUpEik = "";
        lastAnswer = null;
        showEikProblem("");
        showExisting(null);
    }

    private void clearSlots() {
        for (VBox slot : slots.values()) {
            slot.getChildren().clear();
            slot.setVisible(false);
            slot.setManaged(false);
        }
    }

    private void loadPartner(UUID id) {
        // The card is fetched again by id, not taken from the list row. Errors reach the banner
        // through runAsync.
        runAsync(() -> api.get("/api/partners/" + id, PartnerResponse.class), this::loadPartnerInto);
    }

    /** Показва картата, върната от сървъра. */
    private void loadPartnerInto(PartnerResponse p) {
        // The id and loaded are set before any field text. Setting the EIK text below then finds a
        // non-null currentPartnerId, and eikTyped returns at once.
        formTitle.setText("Редакция на доставчик: " + p.name());
        currentPartnerId = p.id();
        loaded = p;
        // The type is set before the EIK and VAT number. For an individual, the listener clears
        // those fields first, and the card's values are written after it.
        typeCombo.setValue(p.type());
        nameField.setText(p.name());
        eikField.setText(nz(p.eik()));
        vatNumberField.setText(nz(p.vatNumber()));
        contactPersonField.setText(nz(p.contactPerson()));
        phoneField.setText(nz(p.phone()));
        emailField.setText(nz(p.email()));
        addressField.setText(nz(p.address()));
        cityField.setText(nz(p.city()));
        countryField.setText(nz(p.country()));
        molField.setText(nz(p.mol()));
        phoneSecondField.setText(nz(p.phoneSecond()));
        registeredAddressField.setText(nz(p.registeredAddress()));
        correspondenceAddressField.setText(nz(p.correspondenceAddress()));
        bankAccountField.setText(nz(p.bankAccount()));
        agentNameField.setText(nz(p.agentName()));
        agentPhoneField.setText(nz(p.agentPhone()));
        agentEmailField.setText(nz(p.agentEmail()));
        foodAgencyNumberField.setText(nz(p.foodAgencyNumber()));
        deliveryDaysField.setText(nz(p.deliveryDays()));
        paymentTermsField.setText(nz(p.paymentTerms()));
        legalFormField.setText(nz(p.legalForm()));
        managerNameField.setText(nz(p.managerName()));
        websiteField.setText(nz(p.website()));
        bankNameField.setText(nz(p.bankName()));
        bicField.setText(nz(p.bic()));
        notesArea.setText(nz(p.notes()));
        alsoCustomerCheck.setSelected(p.customer());
        activeCheck.setSelected(p.active());
        // Sources from an earlier lookup belong to the previous form. An opened card shows only
        // the stamps that come back from loadCandidates.
        fieldSources.clear();
        filledHere.clear();
        registryStatus = p.registryStatus();
        registryCheckedAt = p.registryCheckedAt();
        vatValid = p.vatValid();
        vatCheckedAt = p.vatCheckedAt();
        showRegistryLine();
        // Clears any EIK problem, warning or pending lookup left from a new card before the edited
        // card is shown.
        forgetLookups();
        clearSlots();
        loadCandidates(p.id());
    }

    private void showRegistryLine() {
        // The line is styled as a warning when vatValid is FALSE or when a known status does not
        // start with "действаща". A null status with null VAT validity keeps the default style.
        String line = LookupFill.statusLine(registryStatus, registryCheckedAt, vatValid, vatCheckedAt);
        registryLine.setText(line);
        registryLine.setStyle(!Boolean.FALSE.equals(vatValid)
                && (registryStatus == null || registryStatus.startsWith("действаща"))
                ? "" : "-fx-text-fill: #b45309;");
        registryLine.setVisible(!line.isEmpty());
        registryLine.setManaged(!line.isEmpty());
    }

    /** Зарежда предложенията за картата на заден план. */
    private void loadCandidates(UUID id) {
        // Runs on its own thread rather than through runAsync, so a failure is written to stderr
        // instead of showing in the banner.
        Thread worker = new Thread(() -> {
            try {
                List<FieldCandidateResponse> rows = api.get(
                        "/api/partners/" + id + "/candidates",
                        api.objectMapper().getTypeFactory().constructCollectionType(List.class, FieldCandidateResponse.class));
                Platform.runLater(() -> {
                    // Само ако същата карта още е отворена.
                    if (id.equals(currentPartnerId)) {
                        showCandidates(rows);
                    }
                });
            } catch (RuntimeException e) {
                // Предложенията не са задължителни - грешката само се записва.
                System.err.println("Предложенията към картата не се прочетоха: " + e.getMessage());
            }
        }, "supplier-candidates");
        worker.setDaemon(true);
        worker.start();
    }

    /** Показва чакащите предложения и откъде е всяко попълнено поле. */
    void showCandidates(List<FieldCandidateResponse> rows) {
        // Rebuilds every slot from the server's rows, so stamps made locally by stampNow are
        // replaced by the server's view.
        clearSlots();
        Set<String> stamped = new HashSet<>();
        for (FieldCandidateResponse c : rows) {
            VBox slot = slots.get(c.field());
            if (slot == null) continue;
            if ("PENDING".equals(c.status())) {
                slot.getChildren().add(candidateRow(c));
                continue;
            }
            // Only the first FILLED or ACCEPTED row for each field, in server order, can stamp it.
            // Rows of any other status add nothing.
            if (!("FILLED".equals(c.status()) || "ACCEPTED".equals(c.status())) || !stamped.add(c.field())) continue;
            TextField field = fields.get(c.field());
            // The stamp appears only while LookupFill.same finds the field's text equal to the
            // recorded value, so a field edited since then gets no source line.
            if (field != null && LookupFill.same(c.field(), nz(field.getText()), nz(c.value()))) {
                // Inserted at index 0 so the source line sits above any pending candidate rows in
                // the same slot.
                slot.getChildren().add(0, stamp(c.source(), c.seenAt()));
            }
        }
        for (VBox slot : slots.values()) {
            boolean any = !slot.getChildren().isEmpty();
            slot.setVisible(any);
            slot.setManaged(any);
        }
    }

    private static boolean isStamp(Label label) {
        // Recognises stamps by the "от " prefix that stamp() writes. Candidate rows are HBoxes, so
        // removeIf in stampNow and unstamp leaves them in place.
        return String.valueOf(LookApplier.codeText(label)).startsWith("от ");
    }

    private static Label stamp(String source, Instant at) {
        // Reads "от " plus the source, then " · " and the day from LookupFill.day when a time is
        // known; with a null time only the source is shown.
        Label l = new Label("от " + source + (at == null ? "" : " · " + LookupFill.day(at)));
        l.getStyleClass().add("text-muted");
        l.setStyle("-fx-font-size: 10px;");
        l.setWrapText(true);
        return l;
    }

    private HBox candidateRow(FieldCandidateResponse c) {
        Label text = new Label("По " + c.source() + ": „" + c.value() + "“");
        text.setWrapText(true);
        text.setStyle("-fx-text-fill: #b45309;");
        text.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(text, Priority.ALWAYS);
        Button accept = new Button("Приеми");
        Button refuse = new Button("Не");
        accept.setMinWidth(Region.USE_PREF_SIZE);
        refuse.setMinWidth(Region.USE_PREF_SIZE);
        // The card id is captured when the row is built, so a click sends the decision for that
        // card even if another card is open by then.
        UUID partner = currentPartnerId;
        accept.setOnAction(e -> decide(partner, c, true));
        refuse.setOnAction(e -> decide(partner, c, false));
        HBox row = new HBox(6, text, accept, refuse);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** Приема или отказва предложение за поле. */
    private void decide(UUID partner, FieldCandidateResponse c, boolean accept) {
        // Candidate rows are built only for an open card, so a null id just returns without
        // calling the server.
        if (partner == null) return;
        String path = "/api/partners/" + partner + "/candidates/" + c.id() + (accept ? "/accept" : "/reject");
        // Posts to the accept or reject path for this candidate and expects the updated card in
        // the answer.
        runAsync(() -> api.post(path, Map.of(), PartnerResponse.class),
                card -> {
                    // The answer is applied only if the same card is still open; otherwise the
                    // decision stays on the server and the form is left alone.
                    if (partner.equals(currentPartnerId)) {
                        if (accept) {
                            TextField field = fields.get(c.field());
                            if (field != null) {
                                field.setText(nz(c.value()));
                            }
                            // Сливане с картата, която сървърът е върнал.
                            if (card != null && card.updatedAt() != null) {
                                mergeInto(card);
                            }
                            showStatus(accepted(c.label(), c.value()), false);
                        } else {
                            showStatus("Предложението за " + LookupFill.inSentence(c.label()) + " е отказано - няма да се пита пак за него.", false);
                        }
                        // Candidates are reloaded to drop the decided row, and the list is
                        // refreshed in case the name or EIK shown in it changed.
                        loadCandidates(partner);
                        runSearch(lastSearchTerm);
                    }
                });
    }

    /** Изречението за прието предложение. */
    static String accepted(String label, String value) {
        // A null or blank label becomes "Стойността". Labels ending in "а" take the feminine
        // ending, so a null label with value "5" gives "Стойността е приета: „5“."
        String l = (label == null || label.isBlank()) ? "Стойността" : label.trim();
        String capital = l.substring(0, 1).toUpperCase(Locale.ROOT) + l.substring(1);
        return capital + " е приет" + (l.endsWith("а") ? "а" : "") + ": „" + nz(value) + "“.";
    }

    /** Конфликт при запис: картата е променена междувременно (409). */
    static boolean cardChanged(ApiException e) {
        // Both the 409 status and the message prefix must match. A 409 with any other message is
        // shown as an ordinary error.
        return e.statusCode() == 409
                && e.getMessage() != null
                && e.getMessage().startsWith("Картата е променена");
    }

    /** Всички полета за въвеждане по ключ. */
    private Map<String, TextInputControl> inputs() {
        // Adds to the keyed fields the seven inputs that have no key in fields. The keys match
        // valuesOf one to one, and a key added to one must be added to the other.
        Map<String, TextInputControl> out = new LinkedHashMap<>(fields);
        out.put("country", countryField);
        out.put("agentName", agentNameField);
        out.put("agentPhone", agentPhoneField);
        out.put("agentEmail", agentEmailField);
        out.put("deliveryDays", deliveryDaysField);
        out.put("paymentTerms", paymentTermsField);
        out.put("notes", notesArea);
        return out;
    }

    /** Стойностите на картата по ключовете на полетата (вж. {@link CardMerge}). */
    static Map<String, String> valuesOf(PartnerResponse p) {
        // A null card gives an empty map, which mergeInto passes as the base when loaded is null.
        Map<String, String> v = new LinkedHashMap<>();
        if (p == null) return v;
        v.put("name", p.name()); v.put("eik", p.eik()); v.put("vatNumber", p.vatNumber());
        v.put("legalForm", p.legalForm()); v.put("contactPerson", p.contactPerson());
        v.put("phone", p.phone()); v.put("email", p.email()); v.put("website", p.website());
        v.put("address", p.address()); v.put("city", p.city());
        v.put("mol", p.mol()); v.put("managerName", p.managerName()); v.put("phoneSecond", p.phoneSecond());
        v.put("registeredAddress", p.registeredAddress()); v.put("correspondenceAddress", p.correspondenceAddress());
        v.put("foodAgencyNumber", p.foodAgencyNumber());
        v.put("bankAccount", p.bankAccount()); v.put("bankName", p.bankName()); v.put("bic", p.bic());
        v.put("country", p.country());
        v.put("agentName", p.agentName()); v.put("agentPhone", p.agentPhone()); v.put("agentEmail", p.agentEmail());
        v.put("deliveryDays", p.deliveryDays()); v.put("paymentTerms", p.paymentTerms());
        v.put("notes", p.notes());
        return v;
    }

    /** Имената на полетата, които {@link LookupFill#LABELS} няма. */
    private static final Map<String, String> EXTRA_LABELS = Map.ofEntries(
            Map.entry("country", "държава"),
            Map.entry("agentName", "агент"),
            Map.entry("agentPhone", "телефон на агента"),
            Map.entry("agentEmail", "имейл на агента"),
            Map.entry("deliveryDays", "дни на доставка"),
            Map.entry("paymentTerms", "плащане"),
            Map.entry("notes", "бележки"),
            Map.entry("eik", "ЕИК"),
            Map.entry("contactPerson", "лице за контакт"),
            Map.entry("address", "адрес"),
            Map.entry("phoneSecond", "втори телефон"),
            Map.entry("foodAgencyNumber", "рег. № по БАБХ"),
            Map.entry("bankAccount", "банкова сметка"),
            Map.entry("bankName", "банка"),
            Map.entry("bic", "BIC"));

    /** Името на полето за съобщенията. */
    static String labelOf(String field) {
        // A label from LookupFill.LABELS is put into sentence form. Otherwise EXTRA_LABELS is
        // used, and as a last resort the raw key.
        String l = LookupFill.LABELS.get(field);
        return l != null ? LookupFill.inSentence(l) : EXTRA_LABELS.getOrDefault(field, field);
    }

    /**
     * Слива променената на сървъра карта с формата. Връща съобщение какво е
     * взето от картата и какво е оставено, както е написано тук.
     */
    String mergeInto(PartnerResponse now) {
        // Texts are read through nz, so an empty input and a missing value both compare as "".
        Map<String, TextInputControl> inputs = inputs();
        Map<String, String> form = new LinkedHashMap<>();
        inputs.forEach((name, box) -> form.put(name, nz(box.getText())));
        // A three-way merge of what is typed here, the card as it was opened, and the card now on
        // the server. Only fields listed in updated are written back.
        CardMerge.Result merged = CardMerge.merge(form, valuesOf(loaded), valuesOf(now));
        for (String field : merged.updated()) {
            inputs.get(field).setText(merged.values().get(field));
        }
        // Регистърните данни се вземат от новата карта, ако тук не са променяни.
        if (loaded == null
                || Objects.equals(registryStatus, loaded.registryStatus())
                && Objects.equals(registryCheckedAt, loaded.registryCheckedAt())) {
            registryStatus = now.registryStatus();
            registryCheckedAt = now.registryCheckedAt();
        }
        if (loaded == null
                || Objects.equals(vatValid, loaded.vatValid())
                && Objects.equals(vatCheckedAt, loaded.vatCheckedAt())) {
            vatValid = now.vatValid();
            vatCheckedAt = now.vatCheckedAt();
        }
        showRegistryLine();
        // The new card becomes the base, so the next save sends its updatedAt as the version.
        loaded = now;
        loadCandidates(now.id());

        StringBuilder said = new StringBuilder(
                "Картата е променена, докато беше отворена (одобрена доставка или справка по ЕИК).");
        if (!merged.updated().isEmpty()) {
            said.append(" Взето е новото от картата: ")
                    .append(String.join(", ", merged.updated().stream().map(SupplierView::labelOf).toList()))
                    .append(".");
        }
        if (!merged.kept().isEmpty()) {
            said.append(" Променени и тук, и в картата - остава написаното тук: ")
                    .append(String.join(", ", merged.kept().stream().map(SupplierView::labelOf).toList()))
                    .append(".");
        }
        said.append(" Провери и натисни „Запази“ пак.");
        return said.toString();
    }

    /**
     * Validates the form, asks about an invalid new EIK, collects the refused automatic values,
     * and posts or puts the card.
     */
    private void save() {
        // Сменен ЕИК след справка на нова карта: данните на предишната фирма се изчистват.
        if (currentPartnerId == null) {
            String typedEik = EikCheck.digits(eikField.getText());
            if (formState.filledForAnother(typedEik)) {
                forgetOtherFirm(typedEik);
                showStatus(EikCheck.valid(typedEik)
                        ? "ЕИК е сменен - данните на предишната фирма са изчистени. Изчакай справката за новия ЕИК и натисни „Запази“ пак."
                        : "ЕИК е сменен - данните на предишната фирма са изчистени. Провери ЕИК, попълни картата и натисни „Запази“ пак.",
                        true);
                // Starts the automatic lookup for the new EIK at once; the user saves again after
                // it has filled the form.
                fillByEik(false);
                return;
            }
        }
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            showStatus("Името е задължително.", true);
            return;
        }
        PartnerType type = typeCombo.getValue();
        // Only company cards need an EIK; for individuals the field is disabled and empty.
        if (type == PartnerType.COMPANY && eikField.getText().trim().isEmpty()) {
            showStatus("ЕИК е задължителен за доставчик от тип фирма.", true);
            return;
        }
        // Невалиден ЕИК, въведен сега, се записва само след потвърждение.
        boolean eikTypedNow = currentPartnerId == null
                || loaded == null
                || !EikCheck.digits(loaded.eik()).equals(EikCheck.digits(eikField.getText()));
        if (type == PartnerType.COMPANY && eikTypedNow
                && !EikCheck.valid(eikField.getText()) && !confirmWrongEik(eikField.getText())) {
            return;
        }
        // Автоматично попълнени стойности, които потребителят е променил.
        List<PartnerCreateRequest.Refused> refused = LookupFill.refused(filledHere, fieldSources, formValues());

        PartnerCreateRequest request = new PartnerCreateRequest(
                type,
                true,
                alsoCustomerCheck.isSelected(),
                name,
                blankToNull(eikField.getText()),
                blankToNull(vatNumberField.getText()),
                blankToNull(contactPersonField.getText()),
                blankToNull(phoneField.getText()),
                blankToNull(emailField.getText()),
                blankToNull(addressField.getText()),
                blankToNull(cityField.getText()),
                countryField.getText().isBlank() ? "България" : countryField.getText().trim(),
                blankToNull(notesArea.getText()),
                blankToNull(molField.getText()),
                blankToNull(phoneSecondField.getText()),
                blankToNull(registeredAddressField.getText()),
                blankToNull(bankAccountField.getText()),
                blankToNull(agentNameField.getText()),
                blankToNull(agentPhoneField.getText()),
                blankToNull(agentEmailField.getText()),
                blankToNull(foodAgencyNumberField.getText()),
                blankToNull(deliveryDaysField.getText()),
                blankToNull(paymentTermsField.getText()),
                blankToNull(legalFormField.getText()),
                blankToNull(managerNameField.getText()),
                registryStatus,
                registryCheckedAt,
                vatValid,
                vatCheckedAt,
                blankToNull(websiteField.getText()),
                blankToNull(bankNameField.getText()),
                blankToNull(bicField.getText()),
                fieldSources.isEmpty() ? null : new LinkedHashMap<>(fieldSources),
                // Версията на отворената карта - за откриване на конфликт.
                loaded == null ? null : loaded.updatedAt(),
                // При редакция празният адрес за кореспонденция се праща като празен, а не като null.
                currentPartnerId == null
                        ? blankToNull(correspondenceAddressField.getText())
                        : nz(correspondenceAddressField.getText()).trim(),
                refused.isEmpty() ? null : refused);

        // A new card goes through runAsync because a create has no version that could conflict.
        if (currentPartnerId == null) {
            // Captured now because loadPartnerInto in the callback calls forgetLookups, which sets
            // lastAnswer to null before leaveTheRestBeside runs.
            CompanyLookupResponse asked = lastAnswer;
            runAsync(
                    () -> api.post("/api/partners", request, PartnerResponse.class),
                    response -> {
                        showStatus("Доставчик „" + response.name() + "“ е добавен успешно.", false);
                        loadPartnerInto(response);
                        runSearch(lastSearchTerm);
                        leaveTheRestBeside(response, asked);
                    }
            );
        } else {
            // Editing uses its own thread so that a conflict can fetch the current card and merge
            // it before anything reaches the JavaFX thread.
            UUID id = currentPartnerId;
            Thread worker = new Thread(() -> {
                try {
                    PartnerResponse response = api.put("/api/partners/" + id, request, PartnerResponse.class);
                    Platform.runLater(() -> {
                        showStatus("Промените са запазени успешно.", false);
                        loadPartnerInto(response);
                        runSearch(lastSearchTerm);
                    });
                } catch (ApiException e) {
                    // On a conflict the current card is read and merged into the form, provided
                    // the same card is still open. The user then checks the form and saves again.
                    if (cardChanged(e)) {
                        try {
                            PartnerResponse now = api.get("/api/partners/" + id, PartnerResponse.class);
                            Platform.runLater(() -> {
                                if (id.equals(currentPartnerId)) {
                                    showStatus(mergeInto(now), true);
                                }
                            });
                        } catch (RuntimeException again) {
                            // If reading the current card fails, the original conflict message is
                            // shown instead of the second error.
                            Platform.runLater(() -> showStatus(e.getMessage(), true));
                        }
                    } else {
                        Platform.runLater(() -> showStatus(e.getMessage(), true));
                    }
                } catch (RuntimeException e) {
                    Platform.runLater(() -> showStatus("Неочаквана грешка: " + e, true));
                }
            }, "partner-save");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * След запис на нова карта оставя на сървъра предложенията от справката
     * до картата, ако има какво да се предложи.
     */
    private void leaveTheRestBeside(PartnerResponse saved, CompanyLookupResponse asked) {
        // Runs only when the lookup found the firm and its EIK equals the saved card's EIK digits,
        // so an answer for another EIK is never left beside the card.
        if (asked == null || !asked.found() || saved.eik() == null
                || !EikCheck.digits(saved.eik()).equals(asked.eik())) {
            return;
        }
        // Worth doing only if the answer carries offers or differs from the saved values by
        // LookupFill.plan; otherwise no request is sent.
        boolean worth = !asked.offersOrEmpty().isEmpty()
                || !LookupFill.plan(valuesOf(saved), asked).differences().isEmpty();
        if (!worth) {
            return;
        }
        Thread worker = new Thread(() -> {
            try {
                // offersOnly=true leaves the answer's values beside the card as candidates on the
                // server instead of writing them into it.
                api.post("/api/partners/" + saved.id() + "/apply-lookup?offersOnly=true", Map.of(), Object.class);
                Platform.runLater(() -> {
                    // Candidates are reloaded only if the saved card is still the one open.
                    if (saved.id().equals(currentPartnerId)) {
                        loadCandidates(saved.id());
                    }
                });
            } catch (RuntimeException e) {
                System.err.println("Предложенията на справката не се оставиха до картата: " + e.getMessage());
            }
        }, "supplier-offers");
        worker.setDaemon(true);
        worker.start();
    }

    /** Пита дали картата да се запише с невалиден ЕИК. */
    private boolean confirmWrongEik(String eik) {
        // Uses the message from EikCheck.problem, or a generic line about 9 or 13 digits when that
        // message is empty.
        String problem = EikCheck.problem(eik);
        Alert ask = new Alert(Alert.AlertType.CONFIRMATION,
                (problem.isEmpty() ? "ЕИК „" + eik.trim() + "“ не е 9 или 13 цифри." : problem)
                        + "\n\nДа се запише ли картата с ЕИК " + eik.trim() + " все пак?",
                ButtonType.YES, ButtonType.NO);
        ask.setTitle("ЕИК");
        ask.setHeaderText(null);
        ((Button) ask.getDialogPane().lookupButton(ButtonType.YES)).setText("Да, запиши");
        ((Button) ask.getDialogPane().lookupButton(ButtonType.NO)).setText("Не, ще го поправя");
        if (getScene() != null) {
            ask.initOwner(getScene().getWindow());
        }
        // Closing the dialog without a button counts as NO, so the save is cancelled.
        return ask.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    /** Отваря нова карта с данните на фирма от общия каталог. */
    public void takeFromCatalog(SupplierLibraryPane.Firm f) {
        // Starts from a cleared new card, so any earlier card or lookup state is dropped first.
        banner.clear();
        clearForm();
        split.show(formPane);
        nameField.setText(nz(f.name()));
        // Setting the EIK fires eikTyped, which may start the debounced lookup for it; that lookup
        // can later fill the fields left empty here.
        eikField.setText(nz(f.eik()));
        Map<String, String> taken = new LinkedHashMap<>();
        taken.put("vatNumber", f.vatNumber());
        taken.put("address", f.address());
        taken.put("city", f.city());
        taken.put("phone", f.phone());
        taken.put("email", f.email());
        // Only non-blank catalogue values are taken and trimmed. Each is stamped, given the
        // catalogue as its source, and remembered in filledHere.
        taken.forEach((field, value) -> {
            if (value != null && !value.isBlank()) {
                fields.get(field).setText(value.trim());
                fieldSources.put(field, FieldSourceLabels.CATALOGUE);
                filledHere.put(field, value.trim());
                stampNow(field, FieldSourceLabels.CATALOGUE);
            }
        });
        // The name gets a catalogue source and a stamp but is not put into filledHere, unlike the
        // five fields above.
        if (nameField.getText() != null && !nameField.getText().isBlank()) {
            fieldSources.put("name", FieldSourceLabels.CATALOGUE);
            stampNow("name", FieldSourceLabels.CATALOGUE);
        }
        // Запомня взетото от каталога, за да се изчисти, ако ЕИК-ът се смени.
        Map<String, String> given = new LinkedHashMap<>();
        // Collects what now carries the catalogue source, so a later EIK change can clear exactly
        // these values.
        for (String field : List.of("name", "vatNumber", "address", "city", "phone", "email")) {
            if (FieldSourceLabels.CATALOGUE.equals(fieldSources.get(field))) {
                given.put(field, fields.get(field).getText().trim());
            }
        }
        // Remembered only for a complete EIK with something taken; otherwise a later EIK change
        // has nothing to clear.
        if (EikCheck.complete(nz(f.eik())) && !given.isEmpty()) {
            formState.filled(f.eik(), given);
        }
        showStatus("Данните са от общия каталог - провери ги и натисни „Запази“. "
                + "(Провери дали вече нямаш този доставчик.)", false);
    }

    /** Имената на източниците под полетата. */
    static final class FieldSourceLabels {
        static final String CATALOGUE = "общ каталог";

        private FieldSourceLabels() {}
    }

    /** Справка по ЕИК; {@code asked} - по бутона, иначе автоматично. */
    private void fillByEik(boolean asked) {
        // Non-digits are stripped, so "123-456-789" becomes "123456789" and passes the 9-or-13
        // length check.
        String eik = eikField.getText() == null ? "" : eikField.getText().replaceAll("\\D", "");
        if (eik.length() != 9 && eik.length() != 13) {
            if (asked) {
                showStatus("Първо въведи ЕИК (9 или 13 цифри).", true);
            }
            return;
        }
        // Автоматично - само за валиден ЕИК, за който още не е питано.
        if (!asked && (!EikCheck.valid(eik) || eik.equals(lookedUpEik))) {
            return;
        }
        // The card is captured so that the answer can be dropped if another card is opened while
        // the lookup runs.
        boolean newCard = currentPartnerId == null;
        UUID card = currentPartnerId;
        if (!asked) {
            // Recorded before the thread starts, so a focus loss or Enter arriving while it runs
            // does not start a second lookup for the same EIK.
            lookedUpEik = eik;
        }
        // Disabled until an answer comes back. It is re-enabled only for the company type, because
        // for an individual it must stay disabled.
        fillByEik.setDisable(true);
        if (asked) {
            showStatus("Справка по ЕИК " + eik + " в Търговския регистър, в ДДС регистъра и в общата база…", false);
        }
        Thread worker = new Thread(() -> {
            // На нова карта първо се проверява дали фирмата вече има карта.
            if (newCard) {
                try {
                    PartnerResponse mine = api.get("/api/partners/by-eik/" + eik, PartnerResponse.class);
                    if (mine != null) {
                        Platform.runLater(() -> {
                            fillByEik.setDisable(typeCombo.getValue() != PartnerType.COMPANY);
                            // The warning is shown only if the form is still a new card with the
                            // same EIK digits.
                            if (currentPartnerId == null
                                    && eik.equals(EikCheck.digits(eikField.getText()))) {
                                forgetOtherFirm(eik);
                                showExisting(mine);
                            }
                        });
                        return;
                    }
                } catch (RuntimeException e) {
                    // Без отговор се продължава със справката.
                }
            }
            CompanyLookupResponse answer = null;
            String problem = null;
            try {
                // refresh=true is added only for a button press; an automatic lookup accepts
                // whatever the server returns by default.
                answer = api.get(
                        "/api/partners/lookup/" + eik + (asked ? "?refresh=true" : ""),
                        CompanyLookupResponse.class);
            } catch (ApiException e) {
                problem = e.getMessage();
            } catch (RuntimeException e) {
                problem = e.toString();
            }
            SupplierLibraryPane.Firm fromCatalog = null;
            // The catalogue is searched only when there is no answer or the answer says
            // directoryAnswered() is false. Only an exact EIK match is taken.
            if (answer == null || !answer.directoryAnswered()) {
                try {
                    fromCatalog = SupplierLibraryPane.search(api, eik).stream()
                            .filter(f -> eik.equals(f.eik()))
                            .findFirst().orElse(null);
                } catch (RuntimeException ignored) {
                    // Общият каталог не е задължителен.
                }
            }
            // Copied into effectively final locals so the runLater lambda can capture them.
            CompanyLookupResponse got = answer;
            String why = problem;
            SupplierLibraryPane.Firm catalog = fromCatalog;
            Platform.runLater(() -> {
                fillByEik.setDisable(typeCombo.getValue() != PartnerType.COMPANY);
                // Отговорът не важи, ако междувременно е отворена друга карта или ЕИК-ът е сменен.
                if (!Objects.equals(card, currentPartnerId) || !eik.equals(EikCheck.digits(eikField.getText()))) {
                    return;
                }
                applyLookup(eik, got, why, catalog, asked);
            });
        }, "supplier-lookup");
        worker.setDaemon(true);
        worker.start();
    }

    /** Проверка и отложена справка при писане на ЕИК в нова карта. */
    private void eikTyped(String text) {
        // Edited cards get no checks or automatic lookups while their EIK is typed.
        if (currentPartnerId != null) {
            return;
        }
        eikDebounce.stop();
        showEikProblem(EikCheck.problem(text));
        String digits = EikCheck.digits(text);
        // The existing-card warning is hidden once the digits differ from the EIK it was shown
        // for.
        if (existingId != null && !digits.equals(lookedUpEik)) {
            showExisting(null);
        }
        // At a complete length, data filled for a different EIK is cleared at once, before the new
        // lookup starts.
        if ((digits.length() == 9 || digits.length() == 13) && formState.filledForAnother(digits)) {
            forgetOtherFirm(digits);
        }
        // Arms a lookup 400 ms after the last keystroke, but only for a valid EIK that has not
        // been looked up yet.
        if (EikCheck.valid(text) && !digits.equals(lookedUpEik)) {
            eikDebounce.setOnFinished(e -> fillByEik(false));
            eikDebounce.playFromStart();
        }
    }

    private void showEikProblem(String text) {
        // A null or empty text hides the line and removes its space from the layout.
        boolean any = text != null && !text.isEmpty();
        eikProblem.setText(any ? text : "");
        eikProblem.setVisible(any);
        eikProblem.setManaged(any);
    }

    private void showExisting(PartnerResponse mine) {
        // A null partner hides the warning and clears existingId, so openExisting stops working
        // until the warning is shown again.
        existingId = mine == null ? null : mine.id();
        existingText.setText(mine == null ? "" : existingText(mine));
        existingLine.setVisible(mine != null);
        existingLine.setManaged(mine != null);
    }

    static String existingText(PartnerResponse mine) {
        return "Вече имаш „" + mine.name() + "“ с този ЕИК - отвори картата вместо да правиш втора.";
    }

    /** Текущите стойности на полетата с ключ. */
    private Map<String, String> formValues() {
        // Covers only the keyed fields; the agent, delivery, payment, country and notes inputs are
        // not included.
        Map<String, String> out = new LinkedHashMap<>();
        fields.forEach((name, field) -> out.put(name, nz(field.getText())));
        return out;
    }

    /**
     * Попълва празните полета от справката и от общия каталог и казва какво е
     * попълнено. При {@code asked} предлага и разликите с регистрите.
     */
    private void applyLookup(String eik, CompanyLookupResponse answer, String problem,
                             SupplierLibraryPane.Firm catalog, boolean asked) {
        // Entries are the phrases for the status message; a bracketed note about offers may be
        // added among them.
        List<String> filled = new ArrayList<>();
        if (currentPartnerId == null) {
            // On a new card, data filled for another EIK is cleared before this answer is applied.
            forgetOtherFirm(eik);
        }
        // Попълненото сега - запомня се за този ЕИК.
        Map<String, String> filledNow = new LinkedHashMap<>();
        LookupFill.Plan toOffer = null;
        if (answer != null) {
            // Planned against the current form, so fields the user has already filled are not in
            // fills.
            LookupFill.Plan plan = LookupFill.plan(formValues(), answer);
            plan.fills().forEach((field, value) -> {
                fields.get(field).setText(value);
                fieldSources.put(field, plan.sources().get(field));
                filledHere.put(field, value);
                filled.add(LookupFill.inSentence(LookupFill.LABELS.getOrDefault(field, field)));
                stampNow(field, plan.sources().get(field));
                filledNow.put(field, value);
            });
            // Registry and VAT state are replaced only when the answer carries them, both stamped
            // with the answer's fetchedAt.
            if (answer.status() != null) {
                registryStatus = answer.status();
                registryCheckedAt = answer.fetchedAt();
            }
            if (answer.vatValid() != null) {
                vatValid = answer.vatValid();
                vatCheckedAt = answer.fetchedAt();
            }
            showRegistryLine();
            // Kept only for a new card, so that a save can leave the rest of the answer beside the
            // new card.
            if (currentPartnerId == null) {
                lastAnswer = answer;
            }
            // A button press offers differences and offers in a dialog. An automatic lookup only
            // mentions the offers in its message.
            if (asked && (!plan.differences().isEmpty() || !plan.offers().isEmpty())) {
                toOffer = plan;
            } else if (!asked && !plan.offers().isEmpty()) {
                filled.add(LookupFill.offersNote(plan.offers()));
            }
        }
        // Catalogue fills run after the answer's fills against the updated form values, so they
        // only reach fields still empty. The answer's vatValid is passed along.
        if (catalog != null) {
            Map<String, String> catalogue = new LinkedHashMap<>();
            catalogue.put("vatNumber", catalog.vatNumber());
            catalogue.put("address", catalog.address());
            catalogue.put("city", catalog.city());
            catalogue.put("phone", catalog.phone());
            catalogue.put("email", catalog.email());
            LookupFill.catalogueFills(formValues(), catalogue, answer == null ? null : answer.vatValid())
                    .forEach((field, value) -> {
                        fields.get(field).setText(value);
                        fieldSources.put(field, FieldSourceLabels.CATALOGUE);
                        filledHere.put(field, value);
                        filled.add(LookupFill.inSentence(LookupFill.LABELS.getOrDefault(field, field))
                                + " (общ каталог)");
                        stampNow(field, FieldSourceLabels.CATALOGUE);
                        filledNow.put(field, value);
                    });
        }
        // Remembers everything filled now under this EIK, so a later EIK change can clear it.
        if (currentPartnerId == null) {
            formState.filled(eik, filledNow);
        }

        // Automatic messages take the first case that applies; with nothing filled and no problem
        // to report, no message is shown.
        if (!asked) {
            if (!filled.isEmpty()) {
                showStatus(filledSentence(filled), false);
            } else if (answer != null && answer.surelyUnknown()) {
                showStatus("Регистрите и общата база не познават ЕИК " + eik
                        + " - провери цифрите или въведи данните сам.", true);
            } else if (answer != null && !answer.found()) {
                showStatus("Търговският регистър не отговори сега - въведи поне името; "
                        + "картата ще се допълни сама при връзка.", false);
            } else if (answer == null && problem != null) {
                showStatus("Няма връзка с регистрите и общата база - въведи поне името; "
                        + "картата ще се допълни сама при връзка.", false);
            }
            return;
        }

        // A button press builds one message from the answer state, the filled fields, the server's
        // notes, any cached-answer date and any error.
        StringBuilder said = new StringBuilder();
        if (answer != null && answer.surelyUnknown()) {
            said.append("Регистрите не върнаха данни за ЕИК ").append(answer.eik())
                    .append(" - провери цифрите. ");
        } else if (answer != null && !answer.found()) {
            said.append("Търговският регистър не отговори сега - ЕИК ").append(answer.eik())
                    .append(" още не е проверен. ");
        }
        if (!filled.isEmpty()) {
            said.append("Попълнено: ")
                    .append(String.join(", ", filled))
                    .append(" - провери и натисни „Запази“. ");
        } else if (answer != null && answer.found()) {
            said.append("Няма какво да се допълни - полетата вече са попълнени. ");
        }
        if (answer != null && answer.notes() != null) {
            answer.notes().forEach(n -> said.append(n).append(' '));
        }
        if (answer != null && answer.fromCache()) {
            said.append("(отговор от ").append(answer.fetchedAt() == null
                    ? "по-рано" : LookupFill.day(answer.fetchedAt())).append(") ");
        }
        if (problem != null) {
            said.append("Справката не стана: ").append(problem);
        }
        // Styled as an error only when the lookup failed and nothing was filled.
        showStatus(said.toString().trim(), problem != null && filled.isEmpty());
        // The differences dialog opens after the status message has been set.
        if (toOffer != null) {
            offerDifferences(eik, toOffer.differences(), toOffer.offers());
        }
    }

    /** При смяна на ЕИК изчиства попълненото за предишната фирма и състоянието по регистъра. */
    private void forgetOtherFirm(String eik) {
        // Returns when nothing was filled for an EIK or the remembered EIK has the same digits as
        // the given one.
        String before = formState.eik();
        if (before.isEmpty() || before.equals(EikCheck.digits(eik))) {
            return;
        }
        // Clears only the fields that formState.toClear returns for the current values, together
        // with their sources, filled values and stamps.
        for (String field : formState.toClear(eik, formValues())) {
            fields.get(field).clear();
            fieldSources.remove(field);
            filledHere.remove(field);
            unstamp(field);
        }
        formState.reset();
        // lookedUpEik is cleared only if it was the old firm's EIK, so the new EIK can be looked
        // up automatically.
        if (lookedUpEik.equals(before)) {
            lookedUpEik = "";
        }
        lastAnswer = null;
        registryStatus = null;
        registryCheckedAt = null;
        vatValid = null;
        vatCheckedAt = null;
        showRegistryLine();
    }

    /** Съобщението за попълнените полета; над 6 полета - само броят им. */
    static String filledSentence(List<String> filled) {
        // Entries starting with "(" are notes, not fields. With seven or more fields only the
        // count is given, as in "7 полета - под всяко пише откъде е", and only the first note is
        // kept.
        long fields = filled.stream().filter(f -> !f.startsWith("(")).count();
        String offers = filled.stream().filter(f -> f.startsWith("("))
                .findFirst().map(f -> " " + f).orElse("");
        String what = fields > 6
                ? fields + " полета - под всяко пише откъде е"
                : String.join(", ", filled.stream().filter(f -> !f.startsWith("(")).toList());
        return "Картата е допълнена по ЕИК: " + what + offers
                + " - провери и натисни „Запази“.";
    }

    /** Маха бележката за източника под полето. */
    private void unstamp(String field) {
        // Removes only the source stamp; candidate rows stay, and the slot hides itself if nothing
        // is left.
        VBox slot = slots.get(field);
        if (slot == null) {
            return;
        }
        slot.getChildren().removeIf(n -> n instanceof Label l && isStamp(l));
        boolean any = !slot.getChildren().isEmpty();
        slot.setVisible(any);
        slot.setManaged(any);
    }

    /** Слага под полето бележка откъде е стойността. */
    private void stampNow(String field, String source) {
        // Replaces any earlier stamp with one dated now and puts it above the candidate rows. A
        // null source leaves the slot untouched.
        VBox slot = slots.get(field);
        if (slot == null || source == null) {
            return;
        }
        slot.getChildren().removeIf(n -> n instanceof Label l && isStamp(l));
        slot.getChildren().add(0, stamp(source, Instant.now()));
        slot.setVisible(true);
        slot.setManaged(true);
    }

    /** Диалог с разликите и предложенията от справката; взема само отметнатото. */
    private void offerDifferences(String eik, List<LookupFill.Difference> differences,
                                  List<CompanyLookupResponse.Offer> offers) {
        // Builds one checkbox per difference and one per offer, in the same order as the lists, so
        // LookupFill.accepted can pair them by position.
        VBox box = new VBox(8);
        Label head = new Label(differences.isEmpty()
                ? "Общата база предлага и това. Отметни кое да се приеме - неотметнатото остава както е:"
                : "Регистрите казват друго за тези полета. Отметни кое да се приеме - неотметнатото остава както е:");
        head.setWrapText(true);
        box.getChildren().add(head);
        List<CheckBox> boxes = new ArrayList<>();
        for (LookupFill.Difference d : differences) {
            CheckBox cb = new CheckBox(d.label() + ": на картата „" + d.current()
                    + "“ → по " + d.source() + " „" + d.proposed() + "“");
            cb.setWrapText(true);
            boxes.add(cb);
            box.getChildren().add(cb);
        }
        List<CheckBox> offerBoxes = new ArrayList<>();
        for (CompanyLookupResponse.Offer o : offers) {
            CheckBox cb = new CheckBox(NewSupplierByEikDialog.offerText(o));
            cb.setWrapText(true);
            offerBoxes.add(cb);
            box.getChildren().add(cb);
        }
        box.setPrefWidth(620);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Разлики с регистрите");
        dialog.setHeaderText(null);
        dialog.getDialogPane().setContent(box);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText("Приеми отметнатите");
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Остави както е");
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        // Anything but OK, including closing the dialog, leaves the form unchanged.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }

        Map<String, LookupFill.Taken> accepted = LookupFill.accepted(
                differences, boxes.stream().map(CheckBox::isSelected).toList(),
                offers, offerBoxes.stream().map(CheckBox::isSelected).toList());
        int taken = 0;
        Map<String, String> put = new LinkedHashMap<>();
        for (Map.Entry<String, LookupFill.Taken> e : accepted.entrySet()) {
            TextField field = fields.get(e.getKey());
            // Keys with no text field in fields are skipped and not counted.
            if (field == null) {
                continue;
            }
            field.setText(e.getValue().value());
            fieldSources.put(e.getKey(), e.getValue().source());
            filledHere.put(e.getKey(), e.getValue().value());
            stampNow(e.getKey(), e.getValue().source());
            put.put(e.getKey(), e.getValue().value());
            taken++;
        }
        // On a new card the accepted values are remembered under this EIK, like the values filled
        // by the lookup.
        if (currentPartnerId == null && !put.isEmpty()) {
            formState.filled(eik, put);
        }
        if (taken > 0) {
            showStatus(taken + (taken == 1 ? " поле е прието" : " полета са приети")
                    + " - под всяко пише откъде е; натисни „Запази“.", false);
        }
    }

    private static String nz(String text) {
        return text == null ? "" : text;
    }

    /**
     * Trims non-blank text; empty or whitespace-only text becomes null, so the server receives no
     * value.
     */
    private String blankToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    private String encode(String value) {
        // Encodes as a form value in UTF-8, so a space becomes "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Извиква сървъра на заден план и подава резултата в нишката на интерфейса. */
    private <T> void runAsync(Supplier<T> backendCall, Consumer<T> onSuccess) {
        // The call runs on a new daemon thread. An ApiException shows its message, and any other
        // failure or error in onSuccess is printed and shown as an error.
        Thread worker = new Thread(() -> {
            try {
                T result = backendCall.get();
                Platform.runLater(() -> {
                    try {
                        onSuccess.accept(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showStatus("Грешка при обработка на отговора: " + e, true);
                    }
                });
            } catch (ApiException e) {
                Platform.runLater(() -> showStatus(e.getMessage(), true));
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> showStatus("Неочаквана грешка: " + e, true));
            }
        }, "partner-api-call");
        // Daemon threads do not keep the application running after the window closes.
        worker.setDaemon(true);
        worker.start();
    }

    private void showStatus(String message, boolean isError) {
        banner.show(message, isError);
    }

    /** Полето по ключ - за тестове. */
    TextField formField(String name) {
        return fields.get(name);
    }

    /** Бутонът „Запази“ - за тестове. */
    Button saveCardButton() {
        return saveButton;
    }

    /** Текстът на реда за регистъра, ако се вижда. */
    String registryLineText() {
        // Returns empty text while the line is hidden, even if it still holds older text.
        return registryLine.isVisible() ? registryLine.getText() : "";
    }
}
