/*
 * Builds three pages of the HACCP template: approved suppliers with their food groups and
 * contract, the pest-control (ДДД) contract, and cleaning and disinfection with editable tables of
 * cleaning agents and cleaning zones. All pages read and write the shared state of the HaccpPane
 * given to the constructor: its data, answers, field helpers, banner, API access and read-only
 * flag. A supplier change goes to the server as a PUT, and the returned record replaces the local
 * mark. Pest and cleaning answers are written through the pane's field helpers, and each table
 * copies its whole item list into the answers after a row edit. The cleaning page also registers a
 * hook that reports the first table form holding unsaved user edits.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.haccp.FoodGroups;
import bg.market.desktop.haccp.HaccpAnswers;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.HaccpCodes;
import bg.market.desktop.haccp.HaccpData;
import bg.market.desktop.haccp.HaccpPrefill;
import bg.market.desktop.haccp.HaccpSystemContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Стъпките на шаблона за доставчици, ДДД и почистване и дезинфекция.
 */
final class HaccpHygieneSteps {

    /** Най-много знаци за кодовете на групите храни на доставчик, разделени със запетая. */
    static final int SUPPLIER_GROUPS_MAX = 500;

    /**
     * The owning pane supplies every piece of data, answer, banner and request used here, so the
     * pages built by this object always act on that one pane.
     */
    private final HaccpPane pane;

    HaccpHygieneSteps(HaccpPane pane) {
        this.pane = pane;
    }

    // Доставчици

    /**
     * Одобрените доставчици, групите храни, които доставят, и договорът с тях.
     */
    Node suppliersPage() {
        // The catalogue drives three things: the menu items, the group-letter column, and the
        // split of stored codes into ticked and kept groups.
        FoodGroups catalogue = FoodGroups.bfsa();
        // The rows are a new observable list filled once from the active suppliers when the page
        // is built. Saving a mark refreshes cells but does not add or remove rows.
        TableView<PartnerResponse> table = new TableView<>(
                FXCollections.observableArrayList(pane.data.activeSuppliers()));
        // In read-only mode the approval check boxes can't be toggled, and saveSupplier also
        // returns early.
        table.setEditable(!pane.readOnly());
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label(
                "Няма доставчици - добавят се от Операции → Доставчици."));
        TableColumn<PartnerResponse, Boolean> approved =
                new TableColumn<>("Одобрен");
        approved.setPrefWidth(70);
        approved.setEditable(!pane.readOnly());
        // Една отметка на доставчик; промяната й се записва веднага.
        Map<UUID, SimpleBooleanProperty> ticks = new HashMap<>();
        // Each supplier id gets one property, created the first time a cell asks for it and reused
        // afterwards, so re-rendering never attaches a second save listener. The property starts
        // as false when there is no stored mark. On a toggle, the listener reads the current mark
        // again and sends supplierRequest with null groups, note and contract, so only the
        // approval changes and the rest is kept from the mark.
        approved.setCellValueFactory(
            c -> ticks.computeIfAbsent(c.getValue().id(), id -> {
                HaccpDtos.SupplierResponse mark = pane.data.supplierMark(id);
                SimpleBooleanProperty tick =
                    new SimpleBooleanProperty(mark != null && mark.approved());
                tick.addListener((o, w, v) -> {
                    HaccpDtos.SupplierResponse now =
                        pane.data.supplierMark(c.getValue().id());
                    saveSupplier(c.getValue(), now,
                        supplierRequest(now, v, null, null, null), table);
                });
                return tick;
            }));
        approved.setCellFactory(CheckBoxTableCell.forTableColumn(approved));
        // A blank or missing agency number shows a warning text instead of an empty cell.
        TableColumn<PartnerResponse, String> number =
            HaccpForms.column("Рег. № БАБХ",
                110, p -> p.foodAgencyNumber() != null
                    && !p.foodAgencyNumber().isBlank()
                    ? p.foodAgencyNumber() : "⚠ няма");
        table.getColumns().setAll(List.of(approved,
            HaccpForms.column("Доставчик", 190, PartnerResponse::name),
            HaccpForms.column("ЕИК", 90, p -> HaccpForms.nz(p.eik())),
            number,
            HaccpForms.column("Договор", 110, p -> {
                HaccpDtos.SupplierResponse mark =
                    pane.data.supplierMark(p.id());
                return mark == null ? "" : mark.contractRef();
            }),
            HaccpForms.column("Групи храни", 180, p -> {
                HaccpDtos.SupplierResponse mark =
                    pane.data.supplierMark(p.id());
                return mark == null ? ""
                    : supplierGroupsColumn(catalogue, mark.foodGroups());
            })));
        table.setPrefHeight(250);

        // Each menu item carries its group code as user data. The selection listener ticks items
        // by that code, and the save handler collects it back.
        MenuButton groups = new MenuButton("Групи храни");
        List<CheckMenuItem> groupItems = new ArrayList<>();
        for (FoodGroups.Group group : catalogue.groups()) {
            CheckMenuItem item = new CheckMenuItem(group.title());
            item.setUserData(group.code());
            groupItems.add(item);
            groups.getItems().add(item);
        }
        TextField note = new TextField();
        note.setPromptText("бележка (напр. какво доставя)");
        TextField contract = new TextField();
        contract.setPromptText("договор № / дата");
        contract.setPrefWidth(170);
        contract.setMinWidth(120);
        Button save = new Button("Запиши доставчика");
        save.setDisable(true);
        // Запазените групи, които не са сред отметките в менюто.
        Label keptGroups = HaccpForms.muted("");
        keptGroups.setManaged(false);
        keptGroups.setVisible(false);

        // Selecting a supplier loads its mark into the form: ticks, note, contract and kept
        // groups. With no selection or no mark, every field is cleared and the kept label is
        // hidden. Save is enabled only for a selection outside read-only mode.
        table.getSelectionModel().selectedItemProperty()
            .addListener((o, w, p) -> {
            HaccpDtos.SupplierResponse mark =
                p == null ? null : pane.data.supplierMark(p.id());
            Set<String> chosen = mark == null ? Set.<String>of()
                : new LinkedHashSet<>(catalogue.supplierTicks(mark.foodGroups()));
            groupItems.forEach(item -> item.setSelected(
                chosen.contains((String) item.getUserData())));
            note.setText(mark == null ? "" : HaccpForms.nz(mark.note()));
            contract.setText(mark == null ? "" : HaccpForms.nz(mark.contractRef()));
            String kept = mark == null ? null
                : HaccpBusinessSteps.keptFoodGroups(catalogue,
                    catalogue.supplierKept(mark.foodGroups()));
            keptGroups.setText(kept == null ? "" : kept);
            keptGroups.setManaged(kept != null);
            keptGroups.setVisible(kept != null);
            save.setDisable(p == null || pane.readOnly());
        });
        // Merges the stored codes with the ticked menu items. If the joined result is too long, an
        // error banner is shown and nothing is sent. Otherwise the approval is kept, and the note
        // and contract come from the form fields.
        save.setOnAction(e -> {
            PartnerResponse p =
                table.getSelectionModel().getSelectedItem();
            if (p == null) return;
            HaccpDtos.SupplierResponse mark =
                pane.data.supplierMark(p.id());
            List<String> ticked = groupItems.stream()
                .filter(CheckMenuItem::isSelected)
                .map(item -> (String) item.getUserData()).toList();
            SupplierGroups chosen = supplierGroups(catalogue,
                mark == null ? null : mark.foodGroups(), ticked);
            if (chosen.refusal() != null) {
                pane.banner.error(chosen.refusal());
                return;
            }
            // Одобрението остава каквото е в записа; без запис е false.
            saveSupplier(p, mark,
                formRequest(mark, mark != null && mark.approved(),
                    chosen.codes(), note.getText(), contract.getText()),
                table);
        });
        // Only the note field grows, taking the free width after the menu, contract and button.
        HBox form = new HBox(8, groups, contract, note, save);
        HBox.setHgrow(note, Priority.ALWAYS);
        form.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(8,
            table, form, keptGroups,
            HaccpForms.muted("Рег. № по БАБХ се попълва в картата на "
                + "доставчика (Операции → Доставчици). Пълният списък за "
                + "инспектора се печата от раздел „Доставчици“."));
        VBox.setVgrow(table, Priority.ALWAYS);
        return pane.page(HaccpChecks.Step.SUPPLIERS,
            "Кои доставчици са одобрени и какви храни доставят. "
                + "Отметката се записва веднага.",
            content, false);
    }

    /** Буквите на отметнатите групи храни, разделени със запетая. */
    static String supplierGroupsColumn(FoodGroups catalogue, List<String> stored) {
        // Keeps only the codes the catalogue reports as ticks for the stored list, maps each to
        // its group letter, and drops groups whose letter is null or blank. For example, two
        // ticked groups with letters A and C give "A, C".
        return String.join(", ", catalogue.supplierTicks(stored).stream()
            .map(code -> catalogue.group(code).letter())
            .filter(letter -> letter != null && !letter.isBlank())
            .toList());
    }

    /**
     * Exactly one side is set: the codes to store with a null refusal, or null codes with the
     * message to show. Callers must check the refusal first.
     */
    record SupplierGroups(List<String> codes, String refusal) {}

    /**
     * Кодовете за запис от запазените и отметнатите групи; отказ, ако не се
     * побират в записа.
     */
    static SupplierGroups supplierGroups(FoodGroups catalogue,
            List<String> stored, List<String> ticked) {
        // A null stored list counts as empty. The limit applies to the codes joined with single
        // commas. For example, 100 four-character codes join to 100*4+99 = 499 characters and
        // pass, while 101 give 504 and are refused.
        List<String> codes = catalogue.supplierCodes(
            stored == null ? List.of() : stored, ticked);
        if (String.join(",", codes).length() > SUPPLIER_GROUPS_MAX) {
            return new SupplierGroups(null,
                "Групите храни на доставчика не се побират в записа "
                    + "(до 500 знака) - махни някоя от отметките.");
        }
        return new SupplierGroups(codes, null);
    }

    /**
     * Записва отметката на доставчика и обновява таблицата и състоянието.
     */
    void saveSupplier(PartnerResponse partner,
                      HaccpDtos.SupplierResponse mark,
                      HaccpDtos.SupplierRequest request,
                      TableView<PartnerResponse> table) {
        // Nothing is sent in read-only mode. This also covers the approval toggle, whose listener
        // calls this method directly.
        if (pane.readOnly()) return;
        // Дали са променени одобрението, групите храни или договорът.
        boolean content = mark == null
            || mark.approved() != request.approved()
            || !new LinkedHashSet<>(request.foodGroups())
                .equals(new LinkedHashSet<>(mark.foodGroups()))
            || !Objects.equals(request.contractRef(), mark.contractRef());
        // Before this, content is computed: true when there was no mark, or the approval, the set
        // of groups (order and duplicates ignored) or the contract differ, and false for a change
        // in the note alone. The PUT and the pane's state lookup run in one task, with the state
        // read after the PUT returns. The success callback applies that state with the content
        // flag.
        pane.runAsync(() -> new HaccpPane.WithState<>(
            pane.api.put("/api/haccp/suppliers/" + partner.id(),
                request, HaccpDtos.SupplierResponse.class),
            pane.stateOrNull()),
            done -> {
                HaccpDtos.SupplierResponse saved = done.value();
                // Removes every earlier mark for this partner before adding the saved one, so
                // supplierMark then finds exactly one record for it.
                pane.data.supplierMarks.removeIf(
                    s -> s.partnerId().equals(partner.id()));
                pane.data.supplierMarks.add(saved);
                pane.applyState(done.state(), content);
                table.refresh();
                pane.refreshMarks();
                // The wording follows the approval in the returned record, not the one in the
                // request.
                pane.banner.ok(partner.name()
                    + (saved.approved()
                    ? " - одобрен." : " - записано."));
            }, null);
    }

    /**
     * Заявка за отметка на доставчик. Полетата с {@code null} оставят
     * стойността от досегашния запис.
     */
    static HaccpDtos.SupplierRequest supplierRequest(
            HaccpDtos.SupplierResponse mark, boolean approved,
            List<String> groups, String note, String contractRef) {
        // Groups, note and contract each fall back to the mark's value when passed as null, or to
        // an empty list or null when there is no mark. A non-null note or contract goes through
        // blankToNull. For example, the approval toggle passes null for all three and changes only
        // the approval.
        return new HaccpDtos.SupplierRequest(approved,
            groups != null ? groups
                : mark == null ? List.of() : mark.foodGroups(),
            note != null ? HaccpForms.blankToNull(note)
                : mark == null ? null : mark.note(),
            contractRef != null ? HaccpForms.blankToNull(contractRef)
                : mark == null ? null : mark.contractRef());
    }

    /**
     * Заявка от формата: празната бележка и празният договор изтриват
     * досегашните.
     */
    static HaccpDtos.SupplierRequest formRequest(
            HaccpDtos.SupplierResponse mark, boolean approved,
            List<String> groups, String noteText, String contractText) {
        // nz and trim turn both texts into non-null strings, so they never take the keep-old
        // fallback. A blank field reaches blankToNull as an empty string, unlike the toggle's
        // nulls.
        return supplierRequest(mark, approved, groups,
            HaccpForms.nz(noteText).trim(), HaccpForms.nz(contractText).trim());
    }

    // ДДД

    Node pestPage() {
        // Each field helper gets the current answer, a setter lambda that writes back into the
        // shared answers object, and a key string equal to the answer field's name.
        HaccpAnswers a = pane.data.answers;
        GridPane g = HaccpForms.grid(4);
        g.add(HaccpForms.label("Фирма"), 0, 0);
        g.add(pane.fields.text(a.pestCompany, v -> a.pestCompany = v,
            "pestCompany", "лицензираната фирма за ДДД"), 1, 0);
        g.add(HaccpForms.label("Договор"), 2, 0);
        g.add(pane.fields.text(a.pestContract, v -> a.pestContract = v,
            "pestContract", "№ и дата"), 3, 0);
        g.add(HaccpForms.label("Валиден до"), 0, 1);
        g.add(pane.fields.date(a.pestValidUntil, v -> a.pestValidUntil = v,
            "pestValidUntil"), 1, 1);
        g.add(HaccpForms.label("Честота"), 2, 1);
        g.add(pane.fields.text(a.pestFrequency, v -> a.pestFrequency = v,
            "pestFrequency", "напр. веднъж месечно"), 3, 1);
        g.add(HaccpForms.label("Точки с примамки"), 0, 2);
        g.add(pane.fields.whole(a.pestBaitPoints, v -> a.pestBaitPoints = v,
            "pestBaitPoints", "брой по картосхемата"), 1, 2);
        g.add(HaccpForms.label("Лампи срещу насекоми"), 2, 2);
        // Both counts are whole-number fields. The lamp prompt says 0 means there are no lamps.
        g.add(pane.fields.whole(a.pestInsectLamps, v -> a.pestInsectLamps = v,
            "pestInsectLamps", "брой, 0 - няма"), 3, 2);
        VBox content = new VBox(10, g);
        // Състоянието на дневника „ДДД“: договор и последен протокол.
        HaccpData.PestInfo pest = pane.data.pest;
        if (pest == null) {
            content.getChildren().add(HaccpForms.warn("Няма дневник „ДДД“ "
                + "- създай го от раздел „Дневници“ с вид „ДДД“."));
        } else {
            // Builds one sentence in two parts. First the contract title, plus its validity date
            // when one exists, or "no attached contract". Then the last protocol date with the
            // optional company, or a note that there are no protocols for the last year.
            StringBuilder info = new StringBuilder("В раздел „ДДД“: ");
            info.append(pest.contractTitle() == null
                ? "няма прикачен договор"
                : "договор „" + pest.contractTitle() + "“"
                    + (pest.validUntil() == null ? ""
                    : ", валиден до "
                    + HaccpPane.DAY.format(pest.validUntil())));
            info.append(pest.lastProtocol() == null
                ? "; няма протоколи за последната година."
                : "; последен протокол от "
                    + HaccpPane.DAY.format(pest.lastProtocol())
                    + (pest.lastCompany() == null ? ""
                    : " (" + pest.lastCompany() + ")") + ".");
            content.getChildren().add(HaccpForms.muted(info.toString()));
            // An existing but inactive journal gets a second warning, naming the journal.
            if (!pest.journalActive()) {
                content.getChildren().add(HaccpForms.warn(
                    "Дневникът „" + pest.journalName()
                        + "“ е изключен - включи го от раздел „Дневници“."));
            }
        }
        // The papers step title is computed from the current answers, so the hint names that step
        // as it is currently titled.
        content.getChildren().add(HaccpForms.muted(
            "Картосхемата на примамките и протоколите "
                + "от обработките се изготвят от фирмата изпълнител "
                + "(Наредба № 1/2018, чл. 15) - прикачват се в раздел "
                + "„ДДД“, не се попълват тук. Копието на договора се "
                + "прикачва в раздел „ДДД“ или в стъпка „"
                + HaccpChecks.Step.PAPERS.title(pane.data.answers)
                + "“ - и двете показват едно и също копие."));
        content.getChildren().add(pane.fields.sourcesNote(HaccpChecks.Step.PEST));
        return pane.page(HaccpChecks.Step.PEST,
            "Договорът за дезинсекция, дератизация и дезинфекция.",
            content, true);
    }

    // Почистване и дезинфекция

    Node cleaningPage() {
        // The cleaning page stacks the agents table, the zones table, then the hygiene grid and
        // notes.
        HaccpAnswers a = pane.data.answers;
        // Проверките за незаписани редове във формите на двете таблици.
        List<Supplier<String>> unsavedRows = new ArrayList<>();
        // Building agentsTable and then zonesTable appends their unsaved-row checks to the list,
        // in that order, before the hook below reads it.
        VBox content = new VBox(10,
            HaccpForms.heading4("Препарати"), agentsTable(unsavedRows),
            HaccpForms.heading4("Зони и честота на почистване"),
            zonesTable(unsavedRows));
        // The pane calls this hook to get a warning. It returns the agents message if that form is
        // unsaved, else the zones message, else null. Each page build replaces the hook with one
        // bound to the new tables.
        pane.unsavedForm = () -> unsavedRows.stream()
            .map(Supplier::get).filter(Objects::nonNull).findFirst().orElse(null);
        GridPane g = HaccpForms.grid(4);
        // r is the current grid row. r++ after the right-hand pair moves to the next row, and
        // headings span all four columns.
        int r = 0;
        g.add(HaccpForms.heading4("Хигиена"), 0, r++, 4, 1);
        g.add(HaccpForms.label("Посудата се изплаква с вода над, °C"), 0, r);
        g.add(pane.fields.whole(a.dishwashingWaterTemp,
            v -> a.dishwashingWaterTemp = v, "dishwashingWaterTemp", "60"), 1, r);
        g.add(HaccpForms.label("Течният сапун се долива"), 2, r);
        g.add(pane.fields.text(a.soapRefillTimes,
            v -> a.soapRefillTimes = v, "soapRefillTimes", "кога"), 3, r++);
        g.add(HaccpForms.label("Отговорник"), 0, r);
        g.add(pane.fields.text(a.cleaningResponsible,
            v -> a.cleaningResponsible = v, "cleaningResponsible",
            "кой почиства"), 1, r);
        g.add(HaccpForms.label("Работно облекло"), 2, r);
        g.add(pane.fields.text(a.workwear,
            v -> a.workwear = v, "workwear",
            "за заповедта за личната хигиена"), 3, r++);
        g.add(HaccpForms.label("Облеклото осигурява"), 0, r);
        g.add(pane.fields.text(a.workwearProvidedBy,
            v -> a.workwearProvidedBy = v, "workwearProvidedBy", null),
            1, r);
        g.add(HaccpForms.label("Изпира го"), 2, r);
        g.add(pane.fields.text(a.workwearLaundry,
            v -> a.workwearLaundry = v, "workwearLaundry", null), 3, r++);
        g.add(HaccpForms.heading4("Служби, доставки, записи"), 0, r++, 4, 1);
        g.add(HaccpForms.label("Служба по трудова медицина"), 0, r);
        g.add(pane.fields.text(a.occupationalMedicine,
            v -> a.occupationalMedicine = v, "occupationalMedicine",
            "по договор"), 1, r);
        g.add(HaccpForms.label("Лаборатория"), 2, r);
        g.add(pane.fields.text(a.laboratory,
            v -> a.laboratory = v, "laboratory",
            "акредитирана лаборатория"), 3, r++);
        g.add(HaccpForms.label("Натривки и проби"), 0, r);
        g.add(pane.fields.text(a.swabsFrequency,
            v -> a.swabsFrequency = v, "swabsFrequency",
            "колко често"), 1, r);
        g.add(HaccpForms.label("Доставчик на опаковки"), 2, r);
        g.add(pane.fields.text(a.packagingSupplier,
            v -> a.packagingSupplier = v, "packagingSupplier", null), 3, r++);
        g.add(HaccpForms.label("Спомагателни материали"), 0, r);
        // The auxiliary materials area takes the last three columns of its row.
        g.add(pane.fields.area(a.auxiliaryMaterials,
            v -> a.auxiliaryMaterials = v, "auxiliaryMaterials", 2),
            1, r++, 3, 1);
        g.add(HaccpForms.label("Записите се пазят, години"), 0, r);
        g.add(pane.fields.whole(a.recordsRetentionYears,
            v -> a.recordsRetentionYears = v, "recordsRetentionYears", "3"),
            1, r);
        content.getChildren().addAll(g, HaccpForms.muted(
            "Почистването се записва в дневника „Почистване и дезинфекция“. "
                + "Листовете за безопасност на препаратите се пазят в обекта."),
            pane.fields.sourcesNote(HaccpChecks.Step.CLEANING));
        return pane.page(HaccpChecks.Step.CLEANING,
            "Как, с какво и от кого се почиства, и с какво облекло се работи.",
            content, true);
    }

    /** Следи дали формата на реда е променена от потребителя, а не при попълване от програмата. */
    static final class RowForm {

        /**
         * True only while fill runs, so listener events caused by filling are ignored.
         */
        private boolean filling;
        /**
         * Set by any watched change made outside fill, and reset at the end of a completed fill.
         * Only a user edit after the last fill makes it true.
         */
        private boolean changed;

        /** Всяка промяна на стойностите извън попълването отбелязва формата като променена. */
        void watch(ObservableValue<?>... values) {
            // Each listener only sets the flag. Watching the same value twice adds a second
            // listener with the same effect.
            for (ObservableValue<?> value : values) {
                value.addListener((o, w, v) -> {
                    if (!filling) changed = true;
                });
            }
        }

        /** Попълва формата, без да я отбелязва като променена. */
        void fill(Runnable put) {
            // The finally block clears filling even when put throws. In that case changed is not
            // reset, because the reset runs only after put completes normally.
            filling = true;
            try {
                put.run();
            } finally {
                filling = false;
            }
            changed = false;
        }

        boolean changed() {
            return changed;
        }
    }

    /**
     * Таблицата на препаратите с формата за редактиране на ред.
     */
    Node agentsTable(List<Supplier<String>> unsavedRows) {
        HaccpAnswers a = pane.data.answers;
        // The rows start from the stored agents. Edits change only the table's list until changed
        // copies it into the answers.
        TableView<HaccpAnswers.CleaningAgent> table =
            new TableView<>(FXCollections.observableArrayList(a.agents()));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label(
            "Още няма препарати - добави ги отдолу или натисни „Добави обичайните“."));
        table.getColumns().setAll(List.of(
            HaccpForms.column("Препарат", 180, x -> x.name),
            HaccpForms.column("Действие", 120, x ->
                HaccpCodes.shown(HaccpAnswers.AGENT_ACTIONS, x.action)),
            HaccpForms.column("Концентрация", 115, x -> x.concentration),
            HaccpForms.column("Експозиция", 95, x -> x.exposure),
            HaccpForms.column("Предназначение", 180, x -> x.purpose),
            HaccpForms.column("Антидот", 200, x -> x.antidote)));
        table.setPrefHeight(200);
        // The minimum height is pinned to the preferred 200, so the table can't be squeezed in the
        // page VBox.
        table.setMinHeight(javafx.scene.layout.Region.USE_PREF_SIZE);

        TextField name = new TextField();
        name.setPromptText("търговското име");
        // The combo holds the actions' display texts, not codes. agentRow turns the chosen text
        // back into a code.
        ComboBox<String> action = new ComboBox<>(
            FXCollections.observableArrayList(HaccpAnswers.AGENT_ACTIONS.values()));
        action.setMaxWidth(Double.MAX_VALUE);
        TextField concentration = new TextField();
        concentration.setPromptText("напр. 1:10, 2 %");
        TextField exposure = new TextField();
        exposure.setPromptText("напр. 5 мин.");
        TextField purpose = new TextField();
        purpose.setPromptText("напр. дезинфекция на повърхности");
        TextField antidote = new TextField();
        antidote.setPromptText("напр. при попадане в очите обилно изплакване с вода");

        GridPane form = HaccpForms.grid(4);
        form.add(HaccpForms.label("Препарат"), 0, 0);
        form.add(name, 1, 0);
        form.add(HaccpForms.label("Действие"), 2, 0);
        form.add(action, 3, 0);
        form.add(HaccpForms.label("Концентрация"), 0, 1);
        form.add(concentration, 1, 1);
        form.add(HaccpForms.label("Експозиция"), 2, 1);
        form.add(exposure, 3, 1);
        form.add(HaccpForms.label("Предназначение"), 0, 2);
        form.add(purpose, 1, 2);
        form.add(HaccpForms.label("Антидот"), 2, 2);
        form.add(antidote, 3, 2);

        RowForm rowForm = new RowForm();
        // Every input is watched, so an edit in any of them marks the form changed.
        rowForm.watch(name.textProperty(), action.valueProperty(),
            concentration.textProperty(), exposure.textProperty(),
            purpose.textProperty(), antidote.textProperty());
        // Loads a row into the form, or clears the form for null. A missing or blank action code
        // leaves the combo empty instead of showing a lookup result.
        Consumer<HaccpAnswers.CleaningAgent> show = x -> rowForm.fill(() -> {
            name.setText(x == null ? "" : HaccpForms.nz(x.name));
            action.setValue(x == null || x.action == null || x.action.isBlank()
                ? null : HaccpCodes.shown(HaccpAnswers.AGENT_ACTIONS, x.action));
            concentration.setText(x == null ? "" : HaccpForms.nz(x.concentration));
            exposure.setText(x == null ? "" : HaccpForms.nz(x.exposure));
            purpose.setText(x == null ? "" : HaccpForms.nz(x.purpose));
            antidote.setText(x == null ? "" : HaccpForms.nz(x.antidote));
        });
        // Selecting a row loads it. Clearing the selection, as save, remove and Нов ред do, loads
        // null and clears the form.
        table.getSelectionModel().selectedItemProperty()
            .addListener((o, w, x) -> show.accept(x));
        // Предупреждение, ако във формата има променен, но незаписан препарат.
        unsavedRows.add(() -> {
            // A warning needs three things: a user edit since the last fill, something to lose (a
            // selected row, a chosen action or non-blank text), and an editable page. For example,
            // typing a name and then deleting it leaves changed true, but with no selection and
            // all fields blank there is no warning.
            boolean typed = table.getSelectionModel().getSelectedItem() != null
                || action.getValue() != null
                || Stream.of(name, concentration, exposure, purpose, antidote)
                    .anyMatch(f -> !HaccpForms.nz(f.getText()).isBlank());
            return rowForm.changed() && typed && !pane.readOnly()
                ? "Препаратът във формата не е записан - натисни "
                    + "„Запиши реда“ (или „Нов ред“, за да го откажеш)." : null;
        });
        // Copies the whole table list into the answers under the cleaningAgentRows key. It runs
        // after each row save, removal or addition of usual agents.
        Runnable changed = () -> pane.fields.answer(
            "cleaningAgentRows", () ->
                a.cleaningAgentRows = new ArrayList<>(table.getItems()));

        Button saveRow = new Button("Запиши реда");
        Button fresh = new Button("Нов ред");
        Button remove = new Button("Премахни");
        Button usual = new Button("Добави обичайните");
        usual.setTooltip(new javafx.scene.control.Tooltip(
            "Препарат за миене на съдове, течен сапун, хлорсъдържащ "
                + "дезинфектант - с антидотите им"));
        // Remove is not in this list because its disable state is bound below.
        for (Button b : List.of(saveRow, fresh, usual)) b.setDisable(pane.readOnly());
        // Remove is disabled without a selection or in read-only mode. The read-only part is a
        // fixed property, so it reflects the mode at build time.
        remove.disableProperty().bind(
            table.getSelectionModel().selectedItemProperty().isNull()
                .or(new SimpleBooleanProperty(pane.readOnly())));

        fresh.setOnAction(e -> {
            table.getSelectionModel().clearSelection();
            show.accept(null);
        });
        // Only the name is required, and the other fields may be blank. The new row replaces the
        // selected index, or is appended when nothing is selected. Then the selection and form are
        // cleared, which resets the changed flag through fill.
        saveRow.setOnAction(e -> {
            String n = HaccpForms.nz(name.getText()).trim();
            if (n.isEmpty()) {
                pane.banner.warn("Напиши името на препарата.");
                return;
            }
            HaccpAnswers.CleaningAgent row = agentRow(
                table.getSelectionModel().getSelectedItem(), n,
                action.getValue(), concentration.getText(), exposure.getText(),
                purpose.getText(), antidote.getText());
            int at = table.getSelectionModel().getSelectedIndex();
            if (at < 0) table.getItems().add(row);
            else table.getItems().set(at, row);
            table.getSelectionModel().clearSelection();
            show.accept(null);
            changed.run();
        });
        remove.setOnAction(e -> {
            int at = table.getSelectionModel().getSelectedIndex();
            if (at >= 0) {
                table.getItems().remove(at);
                table.getSelectionModel().clearSelection();
                show.accept(null);
                changed.run();
            }
        });
        // Adds each usual agent whose name, ignoring case, matches no existing row's trimmed name,
        // adding it as agent.copy(). For example, a table that already has one of three usual
        // names gets the other two, and the banner reports "Добавени: 2".
        usual.setOnAction(e -> {
            int added = 0;
            for (HaccpAnswers.CleaningAgent agent : HaccpPrefill.usualAgents()) {
                boolean have = table.getItems().stream().anyMatch(x ->
                    agent.name.equalsIgnoreCase(
                        HaccpForms.nz(x.name).trim()));
                if (!have) {
                    table.getItems().add(agent.copy());
                    added++;
                }
            }
            // The answers are written only when something was added. The banner is shown either
            // way.
            if (added > 0) changed.run();
            pane.banner.show(added == 0
                ? "Няма какво да се добави."
                : "Добавени: " + added
                    + ". Смени имената с тези на твоите препарати и запази.",
                false);
        });
        return new VBox(8, table, form,
            new HBox(6, saveRow, fresh, remove, HaccpForms.spacer(), usual));
    }

    /**
     * Таблицата на зоните за почистване. Без записани зони започва от зоните
     * по инструкциите.
     */
    Node zonesTable(List<Supplier<String>> unsavedRows) {
        HaccpAnswers a = pane.data.answers;
        // With no stored zones (null, not an empty list), the table starts from the instruction
        // defaults, built from the cold-storage context and the activity plan. A stored empty list
        // keeps the table empty. Every starting row enters the table through copy().
        List<HaccpAnswers.CleaningZone> start = a.zones() != null ? a.zones()
            : HaccpPrefill.cleaningZones(HaccpSystemContext.coldStorage(pane.data), HaccpCodes.plan(a.activities));
        TableView<HaccpAnswers.CleaningZone> table =
            new TableView<>(FXCollections.observableArrayList(
                start.stream().map(HaccpAnswers.CleaningZone::copy).toList()));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label(
            "Няма зони - добави ги отдолу или натисни „По инструкциите“."));
        table.getColumns().setAll(List.of(
            HaccpForms.column("Зона", 210, z -> z.zone),
            HaccpForms.column("Честота", 330, z -> z.frequency),
            HaccpForms.column("Допълнително", 200, z -> z.extras)));
        table.setPrefHeight(320);
        table.setMinHeight(javafx.scene.layout.Region.USE_PREF_SIZE);
        // The table is marked under the cleaningZones key. After any later table edit, changed
        // clears the table's inline style.
        pane.fields.mark(table, "cleaningZones");

        TextField zone = new TextField();
        zone.setPromptText("напр. Склад");
        TextField frequency = new TextField();
        frequency.setPromptText("напр. ежедневно, след завършване на работния процес");
        TextField extras = new TextField();
        extras.setPromptText("напр. таваните - веднъж седмично");

        GridPane form = HaccpForms.grid(4);
        form.add(HaccpForms.label("Зона"), 0, 0);
        form.add(zone, 1, 0);
        form.add(HaccpForms.label("Честота"), 2, 0);
        form.add(frequency, 3, 0);
        form.add(HaccpForms.label("Допълнително"), 0, 1);
        form.add(extras, 1, 1, 3, 1);

        RowForm rowForm = new RowForm();
        rowForm.watch(zone.textProperty(), frequency.textProperty(),
            extras.textProperty());
        // Same fill-based loading as in the agents form, with three text fields.
        Consumer<HaccpAnswers.CleaningZone> show = z -> rowForm.fill(() -> {
            zone.setText(z == null ? "" : HaccpForms.nz(z.zone));
            frequency.setText(z == null ? "" : HaccpForms.nz(z.frequency));
            extras.setText(z == null ? "" : HaccpForms.nz(z.extras));
        });
        table.getSelectionModel().selectedItemProperty()
            .addListener((o, w, z) -> show.accept(z));
        // Предупреждение, ако във формата има променена, но незаписана зона.
        unsavedRows.add(() -> {
            // With no combo in this form, only a selection or non-blank text counts as something
            // to lose.
            boolean typed = table.getSelectionModel().getSelectedItem() != null
                || Stream.of(zone, frequency, extras)
                    .anyMatch(f -> !HaccpForms.nz(f.getText()).isBlank());
            return rowForm.changed() && typed && !pane.readOnly()
                ? "Зоната във формата не е записана - натисни "
                    + "„Запиши реда“ (или „Нов ред“, за да я откажеш)." : null;
        });
        // Записва зоните в отговорите и маха отбелязването на таблицата.
        Runnable changed = () -> {
            // Writes the whole list into the answers under cleaningZones, then clears the table's
            // inline style.
            pane.fields.answer("cleaningZones", () ->
                a.cleaningZones = new ArrayList<>(table.getItems()));
            table.setStyle("");
        };

        Button saveRow = new Button("Запиши реда");
        Button fresh = new Button("Нов ред");
        Button remove = new Button("Премахни");
        Button usual = new Button("По инструкциите");
        usual.setTooltip(new javafx.scene.control.Tooltip(
            "Зоните на инструкциите за почистване - хладилните "
                + "съоръжения и подготвителните спрямо оборудването "
                + "и дейностите"));
        for (Button b : List.of(saveRow, fresh, usual)) b.setDisable(pane.readOnly());
        remove.disableProperty().bind(
            table.getSelectionModel().selectedItemProperty().isNull()
                .or(new SimpleBooleanProperty(pane.readOnly())));

        fresh.setOnAction(e -> {
            table.getSelectionModel().clearSelection();
            show.accept(null);
        });
        // Both the zone and the frequency are required, and extras may be blank. Saving and
        // clearing follow the agents form.
        saveRow.setOnAction(e -> {
            String z = HaccpForms.nz(zone.getText()).trim();
            if (z.isEmpty() || HaccpForms.nz(frequency.getText()).isBlank()) {
                pane.banner.warn("Напиши зоната и колко често се почиства.");
                return;
            }
            HaccpAnswers.CleaningZone row = zoneRow(
                table.getSelectionModel().getSelectedItem(), z,
                frequency.getText(), extras.getText());
            int at = table.getSelectionModel().getSelectedIndex();
            if (at < 0) table.getItems().add(row);
            else table.getItems().set(at, row);
            table.getSelectionModel().clearSelection();
            show.accept(null);
            changed.run();
        });
        remove.setOnAction(e -> {
            int at = table.getSelectionModel().getSelectedIndex();
            if (at >= 0) {
                table.getItems().remove(at);
                table.getSelectionModel().clearSelection();
                show.accept(null);
                changed.run();
            }
        });
        // Recomputes the defaults from the current context. Rows flagged by newerZone are skipped.
        // Any other row that sameZone matches with no default counts as the user's own, and then
        // the dialog must confirm. When the table holds only matching or newer rows, the
        // replacement happens without asking.
        usual.setOnAction(e -> {
            List<HaccpAnswers.CleaningZone> defaults =
                HaccpPrefill.cleaningZones(HaccpSystemContext.coldStorage(pane.data),
                    HaccpCodes.plan(a.activities));
            // Има ли зони, добавени или променени от потребителя.
            boolean own = table.getItems().stream()
                .filter(z -> !HaccpPrefill.newerZone(z))
                .anyMatch(z -> defaults.stream()
                    .noneMatch(d -> HaccpPrefill.sameZone(d, z)));
            if (own && !confirmZonesReplaced()) return;
            List<HaccpAnswers.CleaningZone> zones =
                HaccpPrefill.byInstructions(table.getItems(), defaults);
            // setAll replaces every row with the result of byInstructions. The selection and form
            // are then cleared and the list is written to the answers, even if it came out the
            // same.
            table.getItems().setAll(zones);
            table.getSelectionModel().clearSelection();
            show.accept(null);
            changed.run();
            pane.banner.show("Зоните са по инструкциите за почистване - "
                + "провери честотите и запази.", false);
        });
        return new VBox(8, table, form,
            new HBox(6, saveRow, fresh, remove, HaccpForms.spacer(), usual));
    }

    /**
     * Ред на препарат от формата: нов или редакция на избрания.
     */
    static HaccpAnswers.CleaningAgent agentRow(HaccpAnswers.CleaningAgent old, String name,
                                                       String shownAction, String concentration,
                                                       String exposure, String purpose, String antidote) {
        // codeKeeping turns the shown action text into a code. It also receives the previous row's
        // code, which is null for a new row.
        String action = HaccpCodes.codeKeeping(HaccpAnswers.AGENT_ACTIONS,
            shownAction, old == null ? null : old.action);
        // The name is trimmed here. The other texts go through blankToNull without a trim.
        String n = HaccpForms.nz(name).trim();
        // A new row is built from the six values. An edit goes through edited on the old row, so
        // any other data the old row holds is handled there.
        return old == null
            ? new HaccpAnswers.CleaningAgent(n, action,
                HaccpForms.blankToNull(concentration),
                HaccpForms.blankToNull(exposure),
                HaccpForms.blankToNull(purpose),
                HaccpForms.blankToNull(antidote))
            : old.edited(n, action, HaccpForms.blankToNull(concentration),
                HaccpForms.blankToNull(exposure),
                HaccpForms.blankToNull(purpose),
                HaccpForms.blankToNull(antidote));
    }

    /** Ред на зона от формата: нов или редакция на избрания. */
    static HaccpAnswers.CleaningZone zoneRow(HaccpAnswers.CleaningZone old,
                                                     String zone, String frequency, String extras) {
        // The zone and frequency are trimmed, and extras go through blankToNull. A new zone gets
        // null as its first constructor argument.
        String z = HaccpForms.nz(zone).trim();
        String f = HaccpForms.nz(frequency).trim();
        return old == null
            ? new HaccpAnswers.CleaningZone(null, z, f, HaccpForms.blankToNull(extras))
            : old.edited(z, f, HaccpForms.blankToNull(extras));
    }

    /** Пита дали зоните на потребителя да се заменят със зоните по инструкциите. */
    boolean confirmZonesReplaced() {
        // The dialog is owned by the pane's window when the pane is in a scene, and unowned
        // otherwise.
        javafx.scene.control.Dialog<javafx.scene.control.ButtonType>dialog =
            new javafx.scene.control.Dialog<>();
        if (pane.getScene() != null) {
            dialog.initOwner(pane.getScene().getWindow());
        }
        dialog.setTitle("Зони по инструкциите");
        dialog.setHeaderText(null);
        javafx.scene.control.Label what = new javafx.scene.control.Label(
            "В таблицата има зони, добавени или променени от теб. "
                + "Да бъдат ли заменени със зоните по инструкциите "
                + "за почистване?");
        what.setWrapText(true);
        VBox box = new VBox(10, what);
        box.setPadding(new javafx.geometry.Insets(12, 14, 4, 14));
        box.setPrefWidth(440);
        javafx.scene.control.ButtonType yes =
            new javafx.scene.control.ButtonType("Замени",
                javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        javafx.scene.control.ButtonType cancel =
            new javafx.scene.control.ButtonType("Отказ",
                javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(yes, cancel);
        dialog.getDialogPane().setContent(box);
        // Closing the dialog without choosing a button yields cancel, so only Замени returns true.
        return dialog.showAndWait().orElse(cancel) == yes;
    }
}
