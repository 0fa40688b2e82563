/*
 * Builds the settings page as a stack of sections, one per entry of GROUPS, added in list order by
 * the constructor. The sales section is a form whose controls are fields of this class, filled
 * from the static AppSettings values when the page is built. Every other section gets a fresh
 * editor from build(id), created each time it is shown. save() checks the form, copies the
 * accepted values back into AppSettings and then calls OperatorSettings.save(), reporting each
 * outcome through the page banner.
 */
package bg.market.desktop.ui;

import bg.market.desktop.AppSettings;
import bg.market.desktop.OperatorSettings;
import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.CashReasonDirection;
import bg.market.desktop.ui.labels.LabelDesignerView;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The settings area: a stack of sections, one per {@link Group}. The sales
 * preferences are edited in place; every other section hosts its own editor.
 */
public final class SettingsView extends ModulePage {

    /**
     * Handed to every section editor that takes it; QuickKeysView is the only one built without
     * it.
     */
    private final ApiClient api;
    /**
     * Passed on only to RegistersView and LicenseServerView.
     */
    private final Runnable signOut;

    /**
     * Holds raw text; it is parsed and range-checked only in save(), never while typing.
     */
    private final TextField secondsField = new TextField(); // "staleLockThresholdSeconds"
    /**
     * Toggling it enables or disables the seconds field and its label through the listener set up
     * in buildSalesSettingsPane.
     */
    private final CheckBox lockCheck = new CheckBox("Заключване на терминала при неактивност"); // inverse of "staleLockDisabled"
    private final CheckBox blindCountCheck = new CheckBox("Слепо броене на касата"); // "blindCashCount"
    private final CheckBox keyboardCheck =
            new CheckBox("Бутон „⌨ Клавиатура“ под изскачащите прозорци на касата"); // "virtualKeyboard"
    /**
     * Validated in save() by the same rules as secondsField, but checked even when locking is off.
     */
    private final TextField focusSecondsField = new TextField(); // "focusReturnSeconds"

    public SettingsView(ApiClient api, Runnable signOut) {
        super("settings");
        this.api = api;
        this.signOut = signOut;
        // Sales is built once from the current settings; every other section
        // builds its editor when shown and rebuilds it on each showing.
        for (Group group : GROUPS) {
            // The lambda captures this loop's group, so build receives that group's id each time
            // the section is shown.
            ModulePage.Section section = group.id().equals(SALES)
                    ? addSection(SALES, group.title(), buildSalesSettingsPane())
                    : addSection(group.id(), group.title(), () -> build(group.id())).rebuildOnShow();
            // Each section shows the third component of its Group as its tooltip.
            section.tooltip(group.tooltip());
        }
    }

    /**
     * Each call creates a new editor, so anything left in a previous instance is dropped on
     * rebuild. Every id in GROUPS except SALES has a case here. SALES never arrives, because the
     * constructor routes it to the in-place form.
     */
    private Node build(String id) {
        Region region = switch (id) {
            case REGISTERS -> new RegistersView(api, signOut);
            case LOCATIONS -> new LocationsView(api);
            case OPERATORS -> new OperatorsView(api);
            // Both reason sections reuse one view class and differ only in the direction they
            // pass.
            case WITHDRAWAL_REASONS -> new CashReasonsView(api, CashReasonDirection.WITHDRAWAL);
            case DEPOSIT_REASONS -> new CashReasonsView(api, CashReasonDirection.DEPOSIT);
            case ABBREVIATIONS -> new AbbreviationsView(api);
            case LICENSE -> new LicenseServerView(api, signOut);
            case UPDATE -> new UpdateView(api);
            case DATA_IMPORT -> new DataImportView(api);
            case QUICK_KEYS -> new QuickKeysView();
            case LABELS -> new LabelDesignerView(api);
            // Reached only if a Group id is added to GROUPS without a matching case.
            default -> throw new IllegalArgumentException("no settings section '" + id + "'");
        };
        return region;
    }

    private VBox buildSalesSettingsPane() {
        secondsField.setText(String.valueOf(AppSettings.staleLockThresholdSeconds));
        secondsField.setPrefWidth(80);
        // The listener does not cover the initial state. Example: with staleLockDisabled true,
        // setSelected(false) leaves the box unchanged, so no event fires and this line alone
        // disables the field.
        secondsField.setDisable(AppSettings.staleLockDisabled);

        var secondsLabel = new Label("секунди без действие на касата");
        var secondsRow = new HBox(6, secondsField, secondsLabel);
        secondsRow.setAlignment(Pos.CENTER_LEFT);

        var lockLabel = new Label("Заключва се при добавяне на артикул след:");
        lockCheck.setSelected(!AppSettings.staleLockDisabled);
        lockCheck.selectedProperty().addListener((obs, oldV, enabled) -> {
            secondsField.setDisable(!enabled);
            lockLabel.setDisable(!enabled);
        });
        lockLabel.setDisable(AppSettings.staleLockDisabled);

        var focusLabel = new Label("Връщане на фокуса в полето за баркод след:");
        focusSecondsField.setText(String.valueOf(AppSettings.focusReturnSeconds));
        focusSecondsField.setPrefWidth(80);
        var focusSecondsLabel = new Label("секунди");
        var focusRow = new HBox(6, focusSecondsField, focusSecondsLabel);
        focusRow.setAlignment(Pos.CENTER_LEFT);

        var save = new Button("Запази");
        save.getStyleClass().add("accent");
        save.setOnAction(e -> save());

        blindCountCheck.setSelected(AppSettings.blindCashCount);
        var blindHint = new Label("Касиерът не вижда очакваната сума и оборота в брой преди да преброи касата - "
                + "разликата се показва след броенето. Управителят вижда всичко.");
        blindHint.setWrapText(true);
        blindHint.getStyleClass().add("text-muted");

        keyboardCheck.setSelected(AppSettings.virtualKeyboard);

        var lockRow = new HBox(6, lockLabel, secondsRow);
        lockRow.setAlignment(Pos.CENTER_LEFT);
        // Children appear top to bottom in this order, and the save button comes last.
        return new VBox(12,
                lockCheck, lockRow,
                focusLabel, focusRow,
                blindCountCheck, blindHint,
                keyboardCheck,
                save);
    }

    /**
     * The simulation check runs first, so in simulation no field of AppSettings is touched.
     */
    void save() {
        if (SimulationGuard.refuses()) {
            showStatus("Симулация в „Изглед“ - нищо не се записва.", true);
            return;
        }
        // When locking is unchecked the seconds text is never parsed. Empty or non-numeric text is
        // then accepted and the previous threshold stays in AppSettings.
        boolean disabled = !lockCheck.isSelected();
        if (!disabled) {
            long seconds;
            try {
                // Surrounding spaces are trimmed, so " 30 " gives 30. "30s" or an empty field
                // throws NumberFormatException and ends save with an error.
                seconds = Long.parseLong(secondsField.getText().trim());
            } catch (NumberFormatException ex) {
                showStatus("Въведи валиден брой секунди.", true);
                return;
            }
            // Zero and negative values are rejected. For example, "0" shows an error and returns
            // before the threshold is assigned.
            if (seconds <= 0) {
                showStatus("Секундите трябва да са положително число.", true);
                return;
            }
            AppSettings.staleLockThresholdSeconds = seconds;
        }
        AppSettings.staleLockDisabled = disabled;
        AppSettings.blindCashCount = blindCountCheck.isSelected();

        AppSettings.virtualKeyboard = keyboardCheck.isSelected();
        // A second local for the focus delay, parsed and range-checked like the lock threshold.
        long seconds;
        try {
            seconds = Long.parseLong(focusSecondsField.getText().trim());
        } catch (NumberFormatException ex) {
            showStatus("Въведи валиден брой секунди за връщане на фокуса.", true);
            return;
        }
        if (seconds <= 0) {
            showStatus("Секундите за връщане на фокуса трябва да са положително число.", true);
            return;
        }
        AppSettings.focusReturnSeconds = seconds;
        // Runs only after every check has passed and every field has been assigned.
        OperatorSettings.save();
        showStatus("Запазено.", false);
    }

    /**
     * isError chooses between error and normal display in the banner provided by ModulePage.
     */
    private void showStatus(String message, boolean isError) {
        banner().show(message, isError);
    }

    // --- Sections ---------------------------------------------------------

    /** One settings section: id, title and tooltip. */
    record Group(String id, String title, String tooltip) {
    }

    /**
     * These ids are shared by GROUPS and the switch in build, so a renamed constant must still
     * match its case there.
     */
    static final String SALES = "sales";
    static final String REGISTERS = "registers";
    static final String LOCATIONS = "locations";
    static final String OPERATORS = "operators";
    static final String WITHDRAWAL_REASONS = "withdrawalReasons";
    static final String DEPOSIT_REASONS = "depositReasons";
    static final String ABBREVIATIONS = "abbreviations";
    static final String LICENSE = "license";
    static final String UPDATE = "update";
    static final String DATA_IMPORT = "dataImport";
    static final String QUICK_KEYS = "quickKeys";
    static final String LABELS = "labels";
    /**
     * Section order on the page follows this list. A new entry other than SALES needs a case in
     * build, or showing it throws IllegalArgumentException.
     */
    static final List<Group> GROUPS = List.of(
            new Group(SALES, "Продажби",
                    "Заключване на терминала, връщане на фокуса и слепо броене на касата - "
                            + "пазят се за този оператор."),
            new Group(QUICK_KEYS, "Бързи бутони",
                    "Клавиши за касата: F5 = Приключи, Ctrl+N = модул, F1 = Ctrl+N, F2, Enter като автомат - за тази каса."),
            new Group(REGISTERS, "Каси",
                    "Тази каса и синхронизацията ѝ, кодът за нова каса и присъединяването към друга каса."),
            new Group(LOCATIONS, "Обекти",
                    "Магазините и централният склад на веригата и в кой обект стои всяка каса."),
            new Group(OPERATORS, "Оператори",
                    "Кой може да влиза: пароли, роли, снимки и до кои модули и действия има достъп."),
            new Group(WITHDRAWAL_REASONS, "Изведени суми",
                    "Основанията, от които касиерът избира, когато изважда пари от касата."),
            new Group(DEPOSIT_REASONS, "Въведени суми",
                    "Основанията, от които касиерът избира, когато въвежда пари в касата."),
            new Group(ABBREVIATIONS, "Съкращения",
                    "Какво се пише и как се съкращава в имената на артикулите. Правилата се прилагат, "
                            + "когато се създава артикул - от Доставки, от AI или от Артикули."),
            new Group(LABELS, "Етикети",
                    "Шаблони за ценови и рафтови етикети - размер, полета на артикула, баркод, QR код - "
                            + "и печат на етикети за много артикули наведнъж. Отметнатият шаблон ползва "
                            + "„Разпечатай етикет“ в Артикули."),
            new Group(LICENSE, "Лиценз и сървър",
                    "Какво касата получава от сървъра на доставчика: лиценз, нощен криптиран архив, "
                            + "преглед от телефон извън магазина и обновления."),
            new Group(UPDATE, "Ъпдейт",
                    "Версията на тази каса, новите версии от доставчика и инсталирането им."),
            new Group(DATA_IMPORT, "Данни от друга система",
                    "Артикулите на старата програма - с кодовете, цените, баркодовете, групите и наличностите си."));

}
