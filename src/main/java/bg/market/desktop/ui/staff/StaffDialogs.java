/*
 * Builds the modal JavaFX forms of the staff section: a work regime, a single leave, and the
 * paid-leave entitlement for one year. Each form opens a Dialog with Save and Cancel, returns an
 * empty Optional on cancel, and otherwise reads its controls into a request record. The regime
 * form seeds its controls from the current response and uses ticked, keptDays and newerKind to
 * sort stored values into known and unknown ones, then regimeRequest assembles the result. The
 * leave form asks a caller-supplied Counter for a suggested day count whenever the employee or
 * dates change, and keeps a number the user typed. Shared helpers give every form the same
 * buttons, spinner sizes and blank-text handling.
 */
package bg.market.desktop.ui.staff;

import bg.market.desktop.KeptValues;
import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.StaffDtos;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * Модалните диалози на раздел „Персонал“: режим на работа, отпуск и платен годишен отпуск.
 * Всеки връща попълнената заявка; тук е само формата.
 *
 * <p>Познатите дни от седмицата се отметват, а непознатите стойности се изброяват отделно.
 * Непознат вид режим (от по-нова версия) се предлага като отделен избор.
 */
final class StaffDialogs {

    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private StaffDialogs() {
    }

    /**
     * Режим на работа — „как работи“: сменен цикъл, дни от седмицата, почивни дни, часове
     * и годишен отпуск. От режима се прави графикът за всеки месец.
     *
     * <p>Непознат вид режим се предлага като „Режим от по-нова версия — пази се“ и при избор
     * се връща непроменен.
     */
    static Optional<StaffDtos.RegimeRequest> regime(Window owner, String name, StaffDtos.RegimeResponse current) {
        Dialog<ButtonType> d = dialog(owner, "Режим на работа",
                name + " - как работи. От режима се прави графикът за всеки месец; отделни дни се сменят в самия график.");

        ToggleGroup kind = new ToggleGroup();
        RadioButton cycle = new RadioButton("На смени: работи");
        cycle.setToggleGroup(kind);
        RadioButton weekdays = new RadioButton("В дни от седмицата:");
        weekdays.setToggleGroup(kind);

        // Missing cycle values default to two working and two rest days, and spinner clamps any
        // stored value into its range.
        Spinner<Integer> on = spinner(1, 31, current != null && current.workDays() != null ? current.workDays() : 2);
        Spinner<Integer> off = spinner(0, 31, current != null && current.restDays() != null ? current.restDays() : 2);
        // Without a stored start, the cycle starts next Monday, or today if today is a Monday; on
        // a Wednesday it picks the following Monday.
        DatePicker start = new DatePicker(current != null && current.cycleStart() != null
                ? current.cycleStart() : LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)));
        start.setPrefWidth(130);
        HBox cycleRow = new HBox(6, cycle, on, new Label("дни, почива"), off, new Label("дни; първа смяна на"), start);
        cycleRow.setAlignment(Pos.CENTER_LEFT);

        List<CheckBox> days = new ArrayList<>();
        String[] names = {"пн", "вт", "ср", "чт", "пт", "сб", "нд"};
        // Непознатите стойности не се отметват; те се показват отделно (вж. keptDays).
        String chosen = current != null && current.weekdays() != null ? current.weekdays() : "1,2,3,4,5";
        // Only "1" to "7" survive here, so the checkboxes never see unknown entries; these are
        // listed separately through keptDays.
        List<Integer> chosenDays = ticked(chosen);
        HBox dayRow = new HBox(6, weekdays);
        dayRow.setAlignment(Pos.CENTER_LEFT);
        for (int i = 0; i < 7; i++) {
            CheckBox box = new CheckBox(names[i]);
            // Box index i maps to day value i + 1, so index 0 ("пн") is value 1, matching DAYS.
            box.setSelected(chosenDays.contains(i + 1));
            days.add(box);
            dayRow.getChildren().add(box);
        }
        CheckBox holidays = new CheckBox("официалните празници са почивни");
        // A new regime starts with public holidays as days off; an existing one keeps its flag.
        holidays.setSelected(current == null || current.holidaysOff());
        TextField shift0 = timeField(current == null ? "07:00" : StaffUi.time(current.shiftStart()));
        TextField shift1 = timeField(current == null ? "19:00" : StaffUi.time(current.shiftEnd()));
        HBox hours = new HBox(6, new Label("Смяната е от"), shift0, new Label("до"), shift1, new Label("часа"));
        hours.setAlignment(Pos.CENTER_LEFT);
        CheckBox summed = new CheckBox("Сумирано изчисляване на работното време - отпускът се брои в смени по графика");
        summed.setSelected(current == null || current.summed());
        // New regimes propose 20 leave days a year; the spinner clamps stored values to 0..366.
        Spinner<Integer> leave = spinner(0, 366, current == null ? 20 : current.leaveDaysPerYear());
        HBox leaveRow = new HBox(6, new Label("Платен годишен отпуск:"), leave, new Label("дни на година"));
        leaveRow.setAlignment(Pos.CENTER_LEFT);

        // Режим от по-нова версия: запазва се такъв, какъвто е бил.
        String newerKind = newerKind(current);
        // The option exists even when no unknown kind is present, but it is then hidden and
        // unmanaged so it takes no space and cannot be picked.
        RadioButton newer = new RadioButton(newerKind == null ? ""
                : "Режим от по-нова версия: " + newerKind + " - пази се, както е");
        newer.setToggleGroup(kind);
        newer.setVisible(newerKind != null);
        newer.setManaged(newerKind != null);

        // Стойностите в дните, които програмата не познава, се изброяват отделно.
        List<String> keptDays = keptDays(current);
        // The note is built and hidden the same way as the newer-kind option, so it takes layout
        // space only when keptDays found something.
        Label keptNote = new Label(keptDays.isEmpty() ? ""
                : "Пази се от по-нова версия: " + String.join(", ", keptDays));
        keptNote.setVisible(!keptDays.isEmpty());
        keptNote.setManaged(!keptDays.isEmpty());

        // Избира се текущият вид; без режим - смени.
        boolean isWeekdays = current != null && "WEEKDAYS".equals(current.kind());
        (newerKind != null ? newer : isWeekdays ? weekdays : cycle).setSelected(true);

        // With cycle selected, only the shift counts and start date are active; with weekdays,
        // only the day boxes and the holiday flag; with the newer kind, the day and cycle fields
        // are all disabled.
        Runnable enable = () -> {
            boolean c = cycle.isSelected();
            on.setDisable(!c);
            off.setDisable(!c);
            start.setDisable(!c);
            days.forEach(box -> box.setDisable(!weekdays.isSelected()));
            holidays.setDisable(c);
        };
        // The listener keeps the enabled state in step with the toggle, and the direct run after
        // it applies the state for the preselected option before the dialog shows.
        kind.selectedToggleProperty().addListener((o, a, b) -> enable.run());
        enable.run();

        VBox body = new VBox(10, newer, cycleRow, dayRow, keptNote, holidays, hours, summed, leaveRow);
        body.setPadding(new Insets(4));
        d.getDialogPane().setContent(body);

        // showAndWait blocks until the dialog closes; closing the window gives an empty result,
        // treated like Cancel.
        if (d.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return Optional.empty();
        List<Integer> ticked = new ArrayList<>();
        // Ticked days are collected whatever kind is picked; regimeRequest drops them unless the
        // kind is WEEKDAYS.
        for (int i = 0; i < 7; i++) if (days.get(i).isSelected()) ticked.add(i + 1);
        // Picking the newer option sends its stored kind back as it came, so regimeRequest sends
        // null for both the cycle fields and the weekday list.
        String picked = newer.isSelected() ? newerKind : cycle.isSelected() ? "CYCLE" : "WEEKDAYS";
        return Optional.of(regimeRequest(picked, on.getValue(), off.getValue(), start.getValue(), ticked,
                holidays.isSelected(), StaffUi.parseTime(shift0.getText()), StaffUi.parseTime(shift1.getText()),
                summed.isSelected(), leave.getValue()));
    }

    /** Познатите стойности за дни от седмицата: 1 е понеделник, 7 е неделя. */
    static final List<String> DAYS = List.of(
            "1", "2", "3", "4", "5", "6", "7");

    /** Дните, които формата показва отметнати, без дубли и в реда на записа. */
    static List<Integer> ticked(String weekdays) {
        // Each part is compared with "1" to "7" and added once, keeping record order rather than
        // sorting: parts "3", "1", "3", "9" give [3, 1].
        List<Integer> days = new ArrayList<>();
        for (String part : KeptValues.split(weekdays)) {
            for (int day = 1; day <= 7; day++) {
                if (part.equals(String.valueOf(day)) && !days.contains(day)) days.add(day);
            }
        }
        return days;
    }

    /** Стойностите в дните на режим WEEKDAYS, които формата не познава. */
    static List<String> keptDays(StaffDtos.RegimeResponse current) {
        // Only a WEEKDAYS regime, in any letter case, reports kept days; a cycle regime's weekday
        // text is ignored.
        if (current == null || !"WEEKDAYS".equalsIgnoreCase(current.kind())) return List.of();
        // KeptValues.unknown is given DAYS as the known set, so anything outside "1" to "7" is
        // reported.
        return KeptValues.unknown(current.weekdays(), DAYS);
    }

    /** Непознат вид режим (от по-нова версия) или null, ако видът е CYCLE, WEEKDAYS или липсва. */
    static String newerKind(StaffDtos.RegimeResponse current) {
        // A null or blank kind counts as known, so a form without a regime falls back to the cycle
        // option.
        if (current == null || current.kind() == null || current.kind().isBlank()) return null;
        // The kind is trimmed before the check, so " cycle " is known and yields null, while any
        // other text comes back trimmed.
        String kind = current.kind().trim();
        return "CYCLE".equalsIgnoreCase(kind) || "WEEKDAYS".equalsIgnoreCase(kind) ? null : kind;
    }

    /** Събира искания режим от попълнените полета; цикълът праща смените и началото, дните от седмицата - само дните. */
    static StaffDtos.RegimeRequest regimeRequest(String kind, int on, int off, LocalDate start,
                                                 List<Integer> weekdays, boolean holidaysOff,
                                                 LocalTime shiftStart, LocalTime shiftEnd, boolean summed, int leave) {
        // Both checks are case-sensitive; regime passes exactly "CYCLE", "WEEKDAYS" or the stored
        // newer kind.
        boolean c = "CYCLE".equals(kind);
        boolean w = "WEEKDAYS".equals(kind);
        StringBuilder days = new StringBuilder();
        // Days are joined with commas and no spaces: [1, 3, 5] becomes "1,3,5", and an empty list
        // gives "".
        for (Integer d : weekdays) days.append(days.isEmpty() ? "" : ",").append(d);
        // Holidays, shift times, the summed flag and yearly leave are always sent; cycle fields go
        // only with CYCLE, the day list only with WEEKDAYS, and any other kind sends neither.
        return new StaffDtos.RegimeRequest(kind,
                c ? on : null, c ? off : null, c ? start : null,
                w ? days.toString() : null, holidaysOff, shiftStart, shiftEnd, summed, leave);
    }

    /** Диалог за нов или съществуващ отпуск. */
    static Optional<StaffDtos.LeaveRequest> leave(Window owner, List<ExpenseDtos.EmployeeResponse> employees,
                                                  StaffDtos.LeaveResponse current, UUID presetEmployee,
                                                  LocalDate presetFrom, Counter counter) {
        Dialog<ButtonType> d = dialog(owner, current == null ? "Нов отпуск" : "Отпуск",
                "Платеният годишен отпуск взима от остатъка; другите видове само отбелязват дните в графика.");

        ComboBox<ExpenseDtos.EmployeeResponse> person = new ComboBox<>();
        person.getItems().setAll(employees);
        // The combo shows full names; fromString returns null because the combo is never made
        // editable, so no typed text is converted.
        person.setConverter(new StringConverter<>() {
            @Override public String toString(ExpenseDtos.EmployeeResponse e) { return e == null ? "" : e.fullName(); }
            @Override public ExpenseDtos.EmployeeResponse fromString(String s) { return null; }
        });
        // An existing leave's employee wins over the preset one.
        UUID wanted = current != null ? current.employeeId() : presetEmployee;
        // If the wanted id is not in the list, the combo stays empty and no counting happens until
        // someone is chosen.
        employees.stream().filter(e -> e.id().equals(wanted)).findFirst().ifPresent(person::setValue);
        person.setPrefWidth(260);

        ComboBox<String> kind = new ComboBox<>();
        kind.getItems().setAll(StaffUi.KINDS);
        kind.setConverter(new StringConverter<>() {
            @Override public String toString(String k) { return k == null ? "" : StaffUi.kindName(k); }
            @Override public String fromString(String s) { return null; }
        });
        // A new leave defaults to the PAID kind.
        kind.setValue(current == null ? "PAID" : current.kind());

        DatePicker fromDay = new DatePicker(current != null ? current.from()
                : presetFrom != null ? presetFrom : LocalDate.now());
        // A new leave starts as a single day, ending on its first day.
        DatePicker toDay = new DatePicker(current != null ? current.to() : fromDay.getValue());
        Spinner<Integer> days = spinner(0, 366, current == null ? 0 : current.countedDays());
        Label counted = new Label(" ");
        counted.setWrapText(true);
        counted.setMaxWidth(420);
        counted.getStyleClass().add("text-muted");
        TextField orderNo = new TextField(current != null && current.orderNo() != null ? current.orderNo() : "");
        orderNo.setPromptText("номер на заповедта");
        TextField note = new TextField(current != null && current.note() != null ? current.note() : "");
        note.setPrefWidth(320);

        // Последното предложение на програмата; ако човекът е написал свое число, то не се презаписва.
        int[] auto = {current == null ? -1 : current.countedAuto()};
        // The suggestion is kept in a one-element array so the lambdas can update it; -1 means no
        // suggestion has arrived yet, and a new leave always starts that way.
        Runnable recount = () -> {
            ExpenseDtos.EmployeeResponse p = person.getValue();
            LocalDate f = fromDay.getValue();
            LocalDate t = toDay.getValue();
            // Counting waits until employee and both dates are set; the label gives a warning only
            // when the end is before the start, otherwise it is cleared.
            if (p == null || f == null || t == null || t.isBefore(f)) {
                counted.setText(t != null && f != null && t.isBefore(f) ? "Последният ден е преди първия." : " ");
                return;
            }
            counter.count(p.id(), f, t, result -> {
                // Щом човекът е сложил свой брой, програмата не го изтрива под него.
                boolean followed = auto[0] < 0 || days.getValue() == auto[0];
                // If the spinner still shows the last suggestion, it follows the new one: with
                // suggestion 5 and spinner 5, a new count of 7 sets 7, while a user value of 3
                // stays and only the stored suggestion becomes 7.
                auto[0] = result.days();
                if (followed) days.getValueFactory().setValue(result.days());
                // The label uses "ден" for exactly one day and "дни" otherwise, and also shows the
                // counting rule and the paid-leave balance before this leave.
                counted.setText("Програмата брои " + result.days() + " "
                        + (result.days() == 1 ? "ден" : "дни") + " - " + result.rule()
                        + ". Остатък от платения отпуск преди него: " + result.availableBefore() + " дни.");
            });
        };
        person.valueProperty().addListener((o, a, b) -> recount.run());
        // Moving the start past the end, or setting it with no end, pushes the end to the start;
        // from the 10th with an end on the 8th makes the end the 10th, which fires the end
        // listener too.
        fromDay.valueProperty().addListener((o, a, b) -> {
            if (b != null && (toDay.getValue() == null || toDay.getValue().isBefore(b))) toDay.setValue(b);
            recount.run();
        });
        toDay.valueProperty().addListener((o, a, b) -> recount.run());

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, new Label("Служител:"), person);
        grid.addRow(1, new Label("Вид:"), kind);
        grid.addRow(2, new Label("От:"), fromDay);
        grid.addRow(3, new Label("До (вкл.):"), toDay);
        grid.addRow(4, new Label("Дни:"), days);
        // The count label sits in the field column of its own row, under the day spinner.
        grid.add(counted, 1, 5);
        grid.addRow(6, new Label("Заповед №:"), orderNo);
        grid.addRow(7, new Label("Бележка:"), note);
        d.getDialogPane().setContent(grid);

        // Първото преброяване, щом диалогът се покаже.
        Platform.runLater(recount);

        // Running the first count only after the dialog is shown lets the Counter's answer update
        // controls that are already on screen.
        if (d.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return Optional.empty();
        // The check runs after the dialog has closed, so the exception goes to the caller instead
        // of keeping the form open.
        if (person.getValue() == null || fromDay.getValue() == null || toDay.getValue() == null) {
            throw new IllegalArgumentException("Изберете служител и дните на отпуска.");
        }
        // Числото се праща само когато човекът е оспорил предложението.
        Integer chosen = auto[0] < 0 || days.getValue() != auto[0] ? days.getValue() : null;
        // The day count is sent only when it differs from the last suggestion, or when none
        // arrived; with suggestion 7, a spinner at 7 sends null and one at 6 sends 6.
        return Optional.of(new StaffDtos.LeaveRequest(person.getValue().id(), kind.getValue(),
                fromDay.getValue(), toDay.getValue(), chosen,
                blank(orderNo.getText()), blank(note.getText())));
    }

    /**
     * Платен годишен отпуск за една календарна година: по договор, или по-малко за първа
     * година, и колко дни са останали от преди програмата.
     */
    static Optional<StaffDtos.YearRequest> year(Window owner, StaffDtos.BalanceResponse balance, int year) {
        // The year's own pool is the first non-carried pool for that year; the carried pool is the
        // first carried one of any year.
        StaffDtos.PoolResponse pool = balance.pools().stream()
                .filter(p -> p.year() == year && !p.carried()).findFirst().orElse(null);
        StaffDtos.PoolResponse carried = balance.pools().stream()
                .filter(StaffDtos.PoolResponse::carried).findFirst().orElse(null);

        Dialog<ButtonType> d = dialog(owner, "Платен отпуск за " + year,
                balance.name() + " - колко дни платен отпуск дава " + year + " г. (по договор, или по-малко "
                        + "за първа година), и колко са останали от преди програмата.");
        // With no pool for the year yet, the balance's default days are proposed.
        Spinner<Integer> entitled = spinner(0, 366, pool == null ? balance.defaultDays() : pool.days());
        // The carried-over count allows up to 999 days, more than the 366 allowed for a single
        // year.
        Spinner<Integer> before = spinner(0, 999, carried == null ? 0 : carried.days());
        TextField note = new TextField(pool != null && pool.note() != null ? pool.note() : "");
        note.setPrefWidth(300);

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, new Label("Дни за " + year + ":"), entitled);
        grid.addRow(1, new Label("Останали от преди:"), before);
        grid.addRow(2, new Label("Бележка:"), note);
        Label hint = new Label("„Останали от преди“ се пише веднъж - на първата година в програмата; ползват се първи.");
        hint.setWrapText(true);
        hint.setMaxWidth(420);
        hint.getStyleClass().add("text-muted");
        d.getDialogPane().setContent(new VBox(8, grid, hint));

        if (d.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return Optional.empty();
        // A blank note is sent as null; other notes are trimmed.
        return Optional.of(new StaffDtos.YearRequest(entitled.getValue(), before.getValue(), blank(note.getText())));
    }

    /** Брои дните на отпуск за служител и период; отговорът идва в callback. */
    interface Counter {
        /**
         * The callback receives the day count, the rule used and the balance available before the
         * leave.
         */
        void count(UUID employee, LocalDate from, LocalDate to,
                   Consumer<StaffDtos.LeaveCount> callback);
    }

    /**
     * Every form gets OK and Cancel buttons relabelled in Bulgarian; the dialog gets an owner
     * window only when one is given.
     */
    private static Dialog<ButtonType> dialog(Window owner, String title, String header) {
        Dialog<ButtonType> d = new Dialog<>();
        d.setTitle(title);
        d.setHeaderText(header);
        if (owner != null) d.initOwner(owner);
        d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) d.getDialogPane().lookupButton(ButtonType.OK)).setText("Запази");
        ((Button) d.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Отказ");
        return d;
    }

    private static Spinner<Integer> spinner(int min, int max, int value) {
        // The starting value is clamped into range: spinner(0, 366, 400) starts at 366, and
        // spinner(1, 31, 0) starts at 1.
        Spinner<Integer> s = new Spinner<>(min, max, Math.max(min, Math.min(max, value)));
        s.setEditable(true);
        s.setPrefWidth(80);
        return s;
    }

    private static TextField timeField(String value) {
        TextField t = new TextField(value);
        t.setPrefWidth(70);
        // The prompt shows the expected hour format when the field is empty.
        t.setPromptText("07:00");
        return t;
    }

    private static String blank(String s) {
        // Null, empty or whitespace-only text becomes null, so optional fields go out absent
        // rather than blank; anything else is trimmed.
        return s == null || s.isBlank() ? null : s.trim();
    }
}
