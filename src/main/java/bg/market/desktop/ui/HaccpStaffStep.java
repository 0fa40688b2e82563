/*
 * Builds the "Staff" step page. It shows a table of active employees, an editable card for the
 * selected row, and a section for orders and the monthly training programme. Picking a row fills
 * the card. Saving sends a PUT to the HACCP people endpoint in the background, then replaces the
 * employee's entry in pane.data.people and applies the returned state. Every table cell is
 * computed from pane.data when it renders, so after a save the table only needs a refresh. The
 * late-briefing set, the change flags and pane.unsavedForm tie the table, the card and the pane's
 * leave-page warning together.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.haccp.HaccpAnswers;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.HaccpCodes;
import bg.market.desktop.haccp.HaccpInduction;
import bg.market.desktop.haccp.HaccpPrefill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Стъпка „Персонал“ (ПП 07): картата на служителя, заповедите и програмата за обучение. */
final class HaccpStaffStep {
    /**
     * Owning pane; all data, the API client, the banner, the field factory and the read-only flag
     * come from it.
     */
    private final HaccpPane pane;
    HaccpStaffStep(HaccpPane pane) { this.pane = pane; }
    // Employees whose initial briefing is late; recomputed when the page is built and after every save.
    private final AtomicReference<Set<UUID>> lateBriefings = new AtomicReference<>(Set.of());

    /** Employees whose initial briefing is overdue as of today. */
    private Set<UUID> lateBriefings() {
        // Builds a fresh set on every call. Each open induction entry for today that reports late
        // contributes its employee id, so an employee appears at most once.
        Set<UUID> late = new HashSet<>();
        HaccpInduction.open(pane.data, HaccpForms.today())
                .stream().filter(HaccpInduction.Open::late)
                .forEach(o -> late.add(o.employeeId()));
        return late;
    }

    /**
     * Each call builds new controls and replaces pane.unsavedForm, so only the most recently built
     * page answers the unsaved-changes question.
     */
    Node staffPage() {
        List<ExpenseDtos.EmployeeResponse> staff = pane.data.activeEmployees();
        TableView<ExpenseDtos.EmployeeResponse> table = new TableView<>(FXCollections.observableArrayList(staff));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label("Няма служители - добавят се от Разходи → Заплати (\u201e+ Нов служител\u201c)."));

        List<TableColumn<ExpenseDtos.EmployeeResponse, String>> cols = new ArrayList<>();
        // Cell values are looked up in pane.data at render time, not copied into the rows, so
        // table.refresh() after a save shows the updated card.
        cols.add(HaccpForms.column("Служител", 130, e -> pane.data.employeeName(e.id())));
        cols.add(HaccpForms.column("Длъжност", 130, e -> {
            var p = pane.data.person(e.id());
            String position = pane.data.positionOf(e.id());
            // With no position at all the cell is empty; a position that exists only as a
            // suggestion gets the suggested suffix.
            if (position == null) return "";
            // Marked as suggested until the card has its own position.
            return (p == null || p.position() == null) ? position + " (\u043F\u0440\u0435\u0434\u043B\u043E\u0436\u0435\u043D\u043E)" : position;
        }));
        // Shows the "yes" text only when the employee has a card and the flag is set; employees
        // without a card show blank.
        cols.add(HaccpForms.column("Неопак.", 55, e -> { var p = pane.data.person(e.id()); return p != null && p.handlesUnpacked() ? "\u0434\u0430" : ""; }));
        cols.add(HaccpForms.column("Роли", 150, e -> {
            var p = pane.data.person(e.id());
            // Unknown role codes pass through shortRole unchanged, so they appear as the raw code.
            return p == null ? "" : String.join(", ", p.roles().stream().map(HaccpStaffStep::shortRole).toList());
        }));
        // The medical column exists only when private data is visible, so the column list differs
        // between users.
        if (pane.data.medicalVisible) cols.add(HaccpForms.column("Мед. док. до", 95, e -> {
            var p = pane.data.person(e.id());
            return p == null || p.medicalValidUntil() == null ? "" : HaccpPane.DAY.format(p.medicalValidUntil());
        }));
        // Filled before the induction column is created so its first render already sees the
        // current late set; the lambda reads the reference each time, so later set() calls take
        // effect on refresh.
        lateBriefings.set(lateBriefings());
        cols.add(HaccpForms.column("Назначен на", 90, e -> { var p = pane.data.person(e.id());
            return p == null || p.hiredOn() == null ? "" : HaccpPane.DAY.format(p.hiredOn()); }));
        cols.add(HaccpForms.column("Начален инстр.", 90, e -> {
            var p = pane.data.person(e.id());
            String day = p == null || p.inductionDate() == null ? "" : HaccpPane.DAY.format(p.inductionDate());
            // A late employee with no date shows only the late word; with a date it shows the date
            // plus the suffix, and on time shows just the date.
            return lateBriefings.get().contains(e.id())
                    ? (day.isEmpty() ? "закъснял" : day + " - закъснял") : day; }));
        table.getColumns().setAll(cols);
        // Tooltips are matched by the column caption, so a caption changed above must be changed
        // in the switch too, or the default branch silently drops its tooltip.
        for (var c : cols) {
            c.getProperties().put("look.fixed", Boolean.TRUE);
            switch (c.getText()) {
                case "Неопак." -> FoodSafetySuppliersTab.headerTooltip(c,
                        "Работи с неопаковани храни");
                case "Мед. док. до" -> FoodSafetySuppliersTab.headerTooltip(c,
                        "Медицинският документ е валиден до");
                case "Назначен на" -> FoodSafetySuppliersTab.headerTooltip(c,
                        "Денят, в който служителят е назначен - началният инструктаж се провежда до "
                        + HaccpInduction.days(pane.data.answers) + " дни от него (ПП 07)");
                case "Начален инстр." -> FoodSafetySuppliersTab.headerTooltip(c,
                        "Дата на началния инструктаж");
                default -> { }
            }
        }
        table.setPrefHeight(200); table.setMinHeight(160);

        // Editable card of the selected employee.
        ComboBox<String> position = new ComboBox<>(FXCollections.observableArrayList(HaccpCodes.POSITIONS));
        position.setEditable(true); position.setMaxWidth(Double.MAX_VALUE);
        CheckBox unpacked = new CheckBox("Работи с неопаковани храни");
        // Role check boxes, grouped into team, crisis and program roles.
        Map<String, CheckBox> roles = new LinkedHashMap<>();
        Map<String, FlowPane> roleGroups = new LinkedHashMap<>();
        // The LinkedHashMap keeps the three group rows in this order inside roleBox.
        for (String g : List.of("Екип:", "Отговорник обект и кризисен екип:", "По програми:")) {
            FlowPane line = new FlowPane(12, 4);
            line.setAlignment(Pos.CENTER_LEFT);
            line.getChildren().add(HaccpForms.label(g));
            roleGroups.put(g, line);
        }
        // Boxes follow the key order of HaccpCodes.ROLES. A code in TEAM_ROLES goes to the team
        // row, one in CRISIS_ROLES to the crisis row, and every other code to the programme row.
        for (var e : HaccpCodes.ROLES.entrySet()) {
            CheckBox box = new CheckBox(shortRole(e.getKey()));
            box.setTooltip(new Tooltip(e.getValue()));
            roles.put(e.getKey(), box);
            String g = TEAM_ROLES.contains(e.getKey()) ? "Екип:"
                    : CRISIS_ROLES.contains(e.getKey()) ? "Отговорник обект и кризисен екип:" : "По програми:";
            roleGroups.get(g).getChildren().add(box);
        }
        VBox roleBox = new VBox(4);
        roleBox.getChildren().addAll(roleGroups.values());
        TextField homeAddress = new TextField(); homeAddress.setPromptText("за заповедта за кризисни ситуации");
        TextField phone = new TextField(); phone.setPromptText("телефон за връзка");
        TextField skills = new TextField(); skills.setPromptText("Обучение по HACCP");
        // Role-sensitive captions of the private fields.
        Label addressLabel = HaccpForms.label("Дом. адрес");
        Label phoneLabel = HaccpForms.label("Телефон");
        Label skillsLabel = HaccpForms.label("Умения");
        GridPane form = HaccpForms.grid(4);
        // The private rows leave no empty band when they are hidden.
        HaccpForms.noGapForHiddenRows(form);
        // Адресът и телефонът се показват само за отговорника обект и заместника, уменията - само за
        // ръководителя и членовете на екипа.
        Runnable privateRows = () -> {
            // Both flags are false whenever private data is hidden; in that case the private rows
            // are never added to the grid either.
            boolean crisis = pane.data.medicalVisible
                    && CRISIS_ROLES.stream().anyMatch(r -> roles.get(r).isSelected());
            boolean team = pane.data.medicalVisible
                    && TEAM_ROLES.stream().anyMatch(r -> roles.get(r).isSelected());
            // Hidden rows are also unmanaged so the grid does not reserve their space.
            for (Node n : List.of(addressLabel, homeAddress, phoneLabel, phone))
                { n.setVisible(crisis); n.setManaged(crisis); }
            for (Node n : List.of(skillsLabel, skills))
                { n.setVisible(team); n.setManaged(team); }
        };
        // Every code in TEAM_ROLES and CRISIS_ROLES must be a key of HaccpCodes.ROLES, otherwise
        // roles.get returns null here and adding the listener throws.
        for (String r : TEAM_ROLES) roles.get(r).selectedProperty().addListener((o, a, b) -> privateRows.run());
        for (String r : CRISIS_ROLES) roles.get(r).selectedProperty().addListener((o, a, b) -> privateRows.run());
        // Medical document and the briefing / training dates.
        TextField medicalKind = new TextField();
        medicalKind.setPromptText("лична здравна книжка");
        DatePicker medicalUntil = HaccpFields.datePicker();
        DatePicker induction = HaccpFields.datePicker();
        DatePicker training = HaccpFields.datePicker();

        form.add(HaccpForms.label("Длъжност"), 0, 0); form.add(position, 1, 0);
        form.add(unpacked, 2, 0, 2, 1);
        Label rolesLabel = HaccpForms.label("Роли");
        GridPane.setValignment(rolesLabel, VPos.TOP);
        form.add(rolesLabel, 0, 1); form.add(roleBox, 1, 1, 3, 1);
        // Rows after the roles shift with visibility: with private data the hire row lands at row
        // 5 (2 address/phone, 3 skills, 4 medical), without it at row 2.
        int row = 2;
        // Home address, phone and skills - only when the private data is visible.
        if (pane.data.medicalVisible) {
            form.add(addressLabel, 0, row); form.add(homeAddress, 1, row);
            form.add(phoneLabel, 2, row); form.add(phone, 3, row); row++;
            form.add(skillsLabel, 0, row); form.add(skills, 1, row, 3, 1); row++;
        }
        // The medical document and its validity are private data of the person too.
        if (pane.data.medicalVisible) {
            form.add(HaccpForms.label("Мед. документ"), 0, row); form.add(medicalKind, 1, row);
            form.add(HaccpForms.label("Валиден до"), 2, row); form.add(medicalUntil, 3, row); row++;
        }
        DatePicker hired = HaccpFields.datePicker();
        hired.setTooltip(new Tooltip("Денят на назначаване - началният инструктаж се провежда до "
                + HaccpInduction.days(pane.data.answers)
                + " дни от него (ПП 07); „Днес\u201c напомня, докато не е записан."));
        form.add(HaccpForms.label("Назначен на"), 0, row); form.add(hired, 1, row);
        form.add(HaccpForms.label("Начален инструктаж"), 2, row); form.add(induction, 3, row); row++;
        form.add(HaccpForms.label("Последно обучение"), 0, row); form.add(training, 1, row);
        // Applies the initial visibility before any employee is selected, when no role box is
        // ticked.
        privateRows.run();

        Button save = new Button("Запиши служителя");
        // Stays disabled until a row is selected and the pane is not read-only.
        save.setDisable(true);
        // Guard against losing a typed card to an accidental row switch.
        boolean[] formChanged = {false}, filling = {false};
        Runnable touched = () -> {
            // Edits count only while an employee is selected; changes to an empty card are
            // ignored.
            if (!filling[0] && table.getSelectionModel().getSelectedItem() != null) formChanged[0] = true;
        };
        position.valueProperty().addListener((o, w, v) -> touched.run());
        // The editor text is watched as well because typing in the editable combo changes the
        // editor before the value is committed.
        position.getEditor().textProperty().addListener((o, w, v) -> touched.run());
        unpacked.selectedProperty().addListener((o, w, v) -> touched.run());
        roles.values().forEach(b -> b.selectedProperty().addListener((o, w, v) -> touched.run()));
        for (TextField f : List.of(homeAddress, phone, skills, medicalKind))
            f.textProperty().addListener((o, w, v) -> touched.run());
        for (DatePicker d : List.of(medicalUntil, hired, induction, training))
            d.valueProperty().addListener((o, w, v) -> touched.run());
        // Returns a warning for the selected employee while edits are unsaved and the pane is
        // writable, and null otherwise.
        pane.unsavedForm = () -> {
            var e = table.getSelectionModel().getSelectedItem();
            return formChanged[0] && e != null && !pane.readOnly() ? HaccpPane.unsavedPerson(pane.data.employeeName(e.id())) : null;
        };
        // The old selection w is warned about before the card is overwritten with e, because the
        // overwrite discards w's edits.
        table.getSelectionModel().selectedItemProperty().addListener((o, w, e) -> {
            // w is the card being left; its unsaved edits are not kept, so the warning names it.
            if (formChanged[0] && w != null && !pane.readOnly()) pane.banner.warn("Промените по \u201e"
                    + pane.data.employeeName(w.id()) + "\u201c не са записани - избери служителя и натисни "
                    + "\u201eЗапиши служителя\u201c.");
            var p = e == null ? null : pane.data.person(e.id());
            // Every setter below fires the change listeners; filling keeps them from marking the
            // card as edited, and both flags are cleared once the load ends.
            filling[0] = true;
            // positionOf may return a suggested position for an employee with no stored one;
            // saving without touching the field then stores that suggestion.
            position.setValue(e == null ? null : pane.data.positionOf(e.id()));
            unpacked.setSelected(p != null && p.handlesUnpacked());
            roles.forEach((code, b) -> b.setSelected(p != null && p.roles().contains(code)));
            homeAddress.setText(p == null ? "" : HaccpForms.nz(p.homeAddress()));
            phone.setText(p == null ? "" : HaccpForms.nz(p.phone()));
            skills.setText(p == null ? "" : HaccpForms.nz(p.skills()));
            medicalKind.setText(p == null ? "" : HaccpForms.nz(p.medicalDocKind()));
            medicalUntil.setValue(p == null ? null : p.medicalValidUntil());
            hired.setValue(p == null ? null : p.hiredOn());
            induction.setValue(p == null ? null : p.inductionDate());
            training.setValue(p == null ? null : p.lastTrainingDate());
            filling[0] = false; formChanged[0] = false;
            save.setDisable(e == null || pane.readOnly());
        });
        save.setOnAction(ev -> {
            var e = table.getSelectionModel().getSelectedItem(); if (e == null) return;
            var old = pane.data.person(e.id());
            // Roles outside the known list are kept as they are.
            List<String> chosen = new ArrayList<>(roles.entrySet().stream()
                    .filter(r -> r.getValue().isSelected()).map(Map.Entry::getKey).toList());
            if (old != null) old.roles().stream()
                    .filter(r -> !HaccpCodes.ROLES.containsKey(r) && !chosen.contains(r))
                    .forEach(chosen::add);
            // Without the private data the old values are kept; with it, address and phone are
            // cleared once no crisis role is chosen, while skills stay unless a team role is chosen.
            boolean crisis = CRISIS_ROLES.stream().anyMatch(chosen::contains);
            boolean team = TEAM_ROLES.stream().anyMatch(chosen::contains);
            // Arguments are position, unpacked, roles, medical kind, medical until, induction,
            // training, address, phone, skills and hired date. The editor text is preferred over
            // the combo value because it holds typed, uncommitted text.
            var req = new HaccpDtos.PersonRequest(
                    HaccpForms.blankToNull(position.getEditor().getText() == null
                            ? position.getValue() : position.getEditor().getText()),
                    unpacked.isSelected(), chosen,
                    pane.data.medicalVisible ? HaccpForms.blankToNull(medicalKind.getText())
                            : old == null ? null : old.medicalDocKind(),
                    pane.data.medicalVisible ? medicalUntil.getValue()
                            : old == null ? null : old.medicalValidUntil(),
                    induction.getValue(), training.getValue(),
                    pane.data.medicalVisible
                            ? (crisis ? HaccpForms.blankToNull(homeAddress.getText()) : null)
                            : old == null ? null : old.homeAddress(),
                    pane.data.medicalVisible
                            ? (crisis ? HaccpForms.blankToNull(phone.getText()) : null)
                            : old == null ? null : old.phone(),
                    pane.data.medicalVisible
                            ? (team ? HaccpForms.blankToNull(skills.getText()) : old == null ? null : old.skills())
                            : old == null ? null : old.skills(),
                    hired.getValue());
            // Remembered before the async call so the next row can be selected afterwards: with 5
            // rows and at = 2 the selection moves to 3, and at the last index 4 it stays at 4.
            int at = table.getSelectionModel().getSelectedIndex();
            // Whether the card's content changed (position, unpacked food, roles and, when
            // visible, the private fields), passed on when the state is applied.
            boolean contentChanged = old == null
                    ? req.position() != null || req.handlesUnpacked() || !chosen.isEmpty()
                    : !Objects.equals(req.position(), old.position())
                        || req.handlesUnpacked() != old.handlesUnpacked()
                        || !new LinkedHashSet<>(chosen).equals(
                                new LinkedHashSet<>(old.roles()))
                        || (pane.data.medicalVisible
                                && (!Objects.equals(req.homeAddress(), old.homeAddress())
                                    || !Objects.equals(req.phone(), old.phone())
                                    || !Objects.equals(req.skills(), old.skills())));
            // The PUT and the state fetch run off the UI thread; the callback gets both as
            // done.value() and done.state().
            pane.runAsync(() -> new HaccpPane.WithState<>(
                    pane.api.put("/api/haccp/people/" + e.id(), req, HaccpDtos.PersonResponse.class),
                    pane.stateOrNull()),
                    done -> {
                        var saved = done.value();
                        // Removes every entry for this employee before adding the saved one, so at
                        // most one entry remains.
                        pane.data.people.removeIf(p -> p.employeeId().equals(e.id()));
                        pane.data.people.add(saved);
                        // Recompute the late briefings before the table refresh.
                        pane.applyState(done.state(), contentChanged);
                        lateBriefings.set(lateBriefings());
                        // formChanged is cleared before the next row is selected, so the selection
                        // listener does not warn about the card just saved.
                        table.refresh(); formChanged[0] = false;
                        table.getSelectionModel().select(Math.min(at + 1, table.getItems().size() - 1));
                        pane.refreshMarks();
                        pane.banner.ok(pane.data.employeeName(e.id()) + " - записано.");
                    }, null);
        });

        // The orders and training section is built fresh with each page and edits the shared
        // answers object directly.
        VBox content = new VBox(8, table, form, new HBox(6, save), ordersAndTraining(),
                pane.fields.sourcesNote(HaccpChecks.Step.STAFF));
        VBox.setVgrow(table, Priority.ALWAYS);
        // The hint differs with the private-data visibility and explains who can see which fields.
        String hint = "Служителите са тези от Разходи → Заплати, вкл. хората без вход в програмата. "
                + (pane.data.medicalVisible
                ? "Медицинският документ (само вид и срок), домашният адрес, телефонът и уменията се "
                    + "виждат само от управителя. Адрес и телефон се пазят само за отговорника обект и заместника."
                : "Медицинските документи и личните данни за контакт се виждат само от управителя.");
        return pane.page(HaccpChecks.Step.STAFF, hint, content, true);
    }

    /**
     * Indexed by month - 1, so January is index 0 and December index 11.
     */
    static final String[] MONTHS = {"Януари", "Февруари", "Март", "Април", "Май", "Юни", "Юли",
            "Август", "Септември", "Октомври", "Ноември", "Декември"};

    /** Заповеди и годишна програма за обучение с теми по месеци. */
    Node ordersAndTraining() {
        // Each field below writes straight into this answers object through its setter lambda; the
        // string key names the answer for pane.fields.
        var a = pane.data.answers;
        GridPane g = HaccpForms.grid(4);
        g.add(HaccpForms.label("Отговорник по длъжност"), 0, 0);
        g.add(pane.fields.text(a.responsibleByPosition, v -> a.responsibleByPosition = v, "responsibleByPosition",
                "за ролите без човек, напр. " + HaccpPrefill.byPosition(a.objectType)),
                1, 0, 3, 1);
        g.add(HaccpForms.label("Заповедите - първи №"), 0, 1);
        g.add(pane.fields.whole(a.ordersFirstNumber, v -> a.ordersFirstNumber = v, "ordersFirstNumber", "1"), 1, 1);
        g.add(HaccpForms.label("от дата"), 2, 1);
        var ordersDay = pane.fields.date(a.ordersDate, v -> a.ordersDate = v, "ordersDate");
        // An empty date is filled from the "in force from" day, as the prompt tells the user.
        ordersDay.setPromptText("празно - денят „В сила от“");
        g.add(ordersDay, 3, 1);
        g.add(HaccpForms.label("Обучение, минути"), 0, 2);
        g.add(pane.fields.whole(a.trainingMinutes, v -> a.trainingMinutes = v, "trainingMinutes", "40"), 1, 2);
        g.add(HaccpForms.label("веднъж на (месеца)"), 2, 2);
        g.add(pane.fields.whole(a.trainingPeriodMonths, v -> a.trainingPeriodMonths = v, "trainingPeriodMonths", "1"), 3, 2);
        g.add(HaccpForms.label("Начален инструктаж, до дни"), 0, 3);
        g.add(pane.fields.whole(a.inductionMaxDays, v -> a.inductionMaxDays = v, "inductionMaxDays", "7"), 1, 3);
        g.add(HaccpForms.label("Програмата за година"), 2, 3);
        g.add(pane.fields.whole(a.trainingPlanYear, v -> a.trainingPlanYear = v, "trainingPlanYear", "празно - текущата"), 3, 3);

        Label byRoleTitle = HaccpForms.label("Отговорник по длъжност по роли - само където е различен");
        byRoleTitle.setTooltip(new Tooltip("Длъжността на една роля се пише в заповедите само когато никой служител няма отметната тази роля. "
                + "Празно поле - пише се общият „Отговорник по длъжност“."));
        GridPane byRole = HaccpForms.grid(4);
        // Ceiling of half, so the left column takes the extra role. With 7 roles, half is 4:
        // indices 0-3 fill column 0 rows 0-3, and 4-6 fill column 2 rows 0-2.
        int half = (BY_POSITION_ROLES.size() + 1) / 2;
        for (int i = 0; i < BY_POSITION_ROLES.size(); i++) {
            String code = BY_POSITION_ROLES.get(i);
            Label caption = HaccpForms.label(shortRole(code));
            caption.setTooltip(new Tooltip(HaccpCodes.ROLES.get(code)));
            // A missing map is treated as having no value for the role; setByRole creates the map
            // on the first edit.
            TextField f = pane.fields.text(a.responsibleByPositionByRole == null ? null : a.responsibleByPositionByRole.get(code),
                    v -> setByRole(a, code, v), "responsibleByPositionByRole",
                    "RESP_LECTURER".equals(code) ? "празно - управителят (или общият)" : "празно - общият");
            int col = i < half ? 0 : 2;
            byRole.add(caption, col, i % half);
            byRole.add(f, col + 1, i % half);
        }

        GridPane plan = HaccpForms.grid(4);
        for (int month = 1; month <= 12; month++) {
            final int m = month;
            // Null entries in the plan are skipped; if a month appears twice, the first entry
            // wins.
            var existing = a.trainingPlan == null ? null : a.trainingPlan.stream()
                    .filter(t -> t != null && t.month == m).findFirst().orElse(null);
            TextField f = pane.fields.text(existing == null ? null : existing.topic, v -> setTopic(a, m, v),
                    "trainingPlan", "тема");
            // January to June fill the left pair of columns and July to December the right, each
            // at row (month - 1) % 6; July lands at column 2, row 0.
            int col = month <= 6 ? 0 : 2;
            plan.add(HaccpForms.label(MONTHS[month - 1]), col, (month - 1) % 6);
            plan.add(f, col + 1, (month - 1) % 6);
        }
        return new VBox(8, new Separator(), HaccpForms.heading4("Заповеди и обучение"), g,
                byRoleTitle, byRole, HaccpForms.label("Програма за обучение - тема на месеца"), plan);
    }

    /**
     * A blank value removes the role's entry so the general responsible text applies; other values
     * are stored trimmed.
     */
    static void setByRole(HaccpAnswers a, String role, String value) {
        if (a.responsibleByPositionByRole == null) a.responsibleByPositionByRole = new LinkedHashMap<>();
        if (value == null || value.isBlank()) a.responsibleByPositionByRole.remove(role);
        else a.responsibleByPositionByRole.put(role, value.trim());
    }

    /**
     * New months are inserted and the list is re-sorted. Given months 3 and 9, setting month 5
     * yields 3, 5, 9. An existing month only has its topic replaced, even when the new topic is
     * blank.
     */
    static void setTopic(HaccpAnswers a, int month, String topic) {
        if (a.trainingPlan == null) a.trainingPlan = new ArrayList<>();
        a.trainingPlan.removeIf(Objects::isNull); // drop null entries before the lookup
        var existing = a.trainingPlan.stream().filter(t -> t.month == month).findFirst().orElse(null);
        if (existing == null) {
            a.trainingPlan.add(new HaccpAnswers.TrainingTopic(month, topic));
            a.trainingPlan.sort(Comparator.comparingInt(t -> t.month));
        } else {
            existing.topic = topic;
        }
    }

    /** Ролите на екипа; при тях се показват уменията. */
    static final List<String> TEAM_ROLES = List.of("TEAM_LEAD", "TEAM");

    /** Отговорник обект и заместник; само за тях се пазят адрес и телефон. */
    static final List<String> CRISIS_ROLES = List.of("FS_LEAD", "FS_DEPUTY");

    /** Ролите за отговорник по длъжност - всички без ролите на екипа. */
    static final List<String> BY_POSITION_ROLES =
            HaccpCodes.ROLES.keySet().stream().filter(r -> !TEAM_ROLES.contains(r)).toList();

    /** Short role caption for the card and the table. */
    static String shortRole(String code) {
        // Maps known role codes to short captions; any other code is returned unchanged, which the
        // roles column relies on for roles outside the known list.
        return switch (code) {
            case "TEAM_LEAD" -> "Ръководител на екипа";
            case "TEAM" -> "Член на екипа";
            case "FS_LEAD" -> "Отговорник обект";
            case "FS_DEPUTY" -> "Заместник";
            case "RESP_WATER" -> "Вода";
            case "RESP_CLEANING" -> "Почистване и дезинфекция";
            case "RESP_CHEMICALS" -> "Препарати";
            case "RESP_WASTE" -> "Отпадъци";
            case "RESP_LECTURER" -> "Лектор";
            case "RESP_PEST" -> "Вредители";
            case "RESP_RECEIVING" -> "Приемане";
            case "RESP_STORAGE" -> "Съхранение";
            case "RESP_MONITORING" -> "Мониторинг";
            case "RESP_TECHNOLOGY" -> "Технологична обработка";
            default -> code;
        };
    }

}
