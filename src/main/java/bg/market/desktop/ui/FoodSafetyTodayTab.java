package bg.market.desktop.ui;

import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.dto.JournalEntryResponse;
import bg.market.desktop.dto.JournalResponse;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.HaccpInduction;
import bg.market.desktop.haccp.HaccpRecordDocuments;
import bg.market.desktop.haccp.HaccpReminders;
import bg.market.desktop.haccp.JournalCheckTexts;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The Today surface: the dated-journal view for a picked day (each journal's
 * generated checks and logged entries), the HACCP reminder strip and its
 * routing, and the day PDF preview. State stays on {@link FoodSafetyView}
 * (dayDetail, dayPicker, shownDay, ...); this class owns the behaviour.
 */
final class FoodSafetyTodayTab {

    private final FoodSafetyView view;

    // Journal kind of the pest-control (ДДД) journal.
    static final String PEST_KIND = "PEST_CONTROL";

    FoodSafetyTodayTab(FoodSafetyView view) {
        this.view = view;
    }

    /** The "Днес" surface - reminders, then the day's dated journals and entries. */
    Node buildTodayPane() {
        view.dayPicker.setConverter(DateBoxes.lenient());
        view.dayPicker.setValue(LocalDate.now(FoodSafetyView.SOFIA));
        view.dayPicker.setPrefWidth(130);
        // Only a real change of date reloads; clearing the picker to null does not, so the last
        // shown day stays on screen.
        view.dayPicker.valueProperty().addListener((obs, was, now) -> {
            if (now != null && !now.equals(was)) {
                loadDay();
            }
        });
        Button previous = new Button("◀");
        // The arrow buttons step from the picker's current value and only set it, leaving the
        // value listener to start the reload.
        previous.setOnAction(e -> view.dayPicker.setValue(view.dayPicker.getValue().minusDays(1)));
        Button next = new Button("▶");
        next.setOnAction(e -> view.dayPicker.setValue(view.dayPicker.getValue().plusDays(1)));
        Button today = new Button("Днес");
        today.setOnAction(e -> view.dayPicker.setValue(LocalDate.now(FoodSafetyView.SOFIA)));
        Button reload = new Button("Обнови");
        reload.setOnAction(e -> loadDay());
        Button archiveDay = new Button("Архивирай деня");
        // A non-admin sees the button disabled; the tooltip explains why.
        archiveDay.setDisable(!view.admin);
        archiveDay.setTooltip(new Tooltip(view.admin
                ? "Нова версия в архива, ако денят се е променил след последната"
                : "Само управител архивира ден на ръка"));
        archiveDay.setOnAction(e -> archiveShownDay());
        view.dayArchiveLabel.setStyle("-fx-text-fill: #6b7280;");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox top = new HBox(6, new Label("Ден:"), view.dayPicker, previous, next, today, reload, spacer,
                view.dayArchiveLabel, archiveDay);
        top.setAlignment(Pos.CENTER_LEFT);

        view.dayList.setCellFactory(list -> new WrappingCell<FoodSafetyDtos.JournalDay>() {
            @Override
            protected void updateItem(FoodSafetyDtos.JournalDay item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                Label name = new Label(item.name());
                name.setStyle("-fx-font-weight: bold;");
                Label state = new Label(dayStateOf(item));
                state.setStyle("-fx-font-size: 11px; -fx-text-fill: " + dayColourOf(item) + ";");
                setGraphic(FoodSafetyForms.lines(name, state));
                setText(null);
            }
        });
        Label noJournals = new Label("Няма включени дневници за този ден.");
        noJournals.setWrapText(true);
        view.dayList.setPlaceholder(noJournals);
        view.dayList.getSelectionModel().selectedItemProperty()
                .addListener((obs, was, now) -> showDayJournal(now));

        view.dayDetail.setPadding(new Insets(0, 12, 12, 12));
        view.dayDetailScroll.setFitToWidth(true);
        view.daySplit.setEmptyText("Избери дневник от списъка отляво.");
        view.daySplit.setOnClose(() -> view.dayList.getSelectionModel().clearSelection());

        // The HACCP check line: the phrase, when it was checked, and a button that
        // opens the journal check.
        view.journalCheckLine.setMinWidth(0);
        view.journalCheckLine.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(view.journalCheckLine, Priority.ALWAYS);
        view.journalCheckWhen.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 11px;");
        // The when/view controls keep their full labels - the phrase line truncates.
        view.journalCheckWhen.setMinWidth(Region.USE_PREF_SIZE);
        Button openCheck = new Button("Проверка на дневниците →");
        openCheck.setStyle("-fx-font-size: 11px;");
        openCheck.setMinWidth(Region.USE_PREF_SIZE);
        openCheck.setOnAction(e -> view.openJournalCheck());
        view.journalCheckRow.getChildren().setAll(view.journalCheckLine, view.journalCheckWhen, openCheck);
        view.journalCheckRow.setAlignment(Pos.CENTER_LEFT);

        // The day's own reminders, above the day journals; hidden when empty.
        view.reminderBox.setId("haccp-reminders");

        // Starts with the check line and the reminder strip hidden until loadJournalCheckStatus
        // answers, so no empty row shows while the status is being read.
        showJournalCheckStatus(null);

        VBox pane = new VBox(6, top, view.journalCheckRow, view.reminderBox, view.daySplit);
        VBox.setVgrow(view.daySplit, Priority.ALWAYS);
        return pane;
    }

    void showJournalCheckStatus(HaccpDtos.JournalCheckStatus status) {
        showJournalCheckStatus(status, null);
    }

    /**
     * Refresh the check line and the reminders. The people may be null when the
     * employee roster could not be read.
     */
    void showJournalCheckStatus(HaccpDtos.JournalCheckStatus status, HaccpInduction.People people) {
        boolean shown = JournalCheckTexts.todayLineShown(status);
        // Managed too, so the empty strip collapses instead of leaving a gap above
        // the day journals.
        view.journalCheckRow.setVisible(shown);
        view.journalCheckRow.setManaged(shown);
        // Reminders are only built when the check line is shown; with no status the strip is
        // cleared and hidden along with the line.
        List<HaccpReminders.Reminder> reminders = shown
                ? HaccpReminders.of(status, HaccpForms.clock.get(), view.api.objectMapper(), people)
                : java.util.List.of();
        showReminders(reminders);
        if (!shown) {
            return;
        }
        // The top item is trimmed before the match because the reminder texts are compared to it
        // with equals.
        String top = status.top() == null ? null : status.top().trim();
        boolean topBelow = top != null
                && HaccpReminders.shown(reminders).stream().anyMatch(r -> r.text().equals(top));
        // When the top item already shows as a reminder below, the line leaves it out.
        String text = JournalCheckTexts.todayLine(topBelow
                ? new HaccpDtos.JournalCheckStatus(status.checkedAt(), status.activitiesKnown(),
                status.serious(), status.legal(), status.warnings(), null, status.profileSaved(),
                status.records(), status.reminders(), status.review())
                : status);
        view.journalCheckLine.setText(text);
        view.journalCheckLine.setTooltip(new Tooltip(text));
        // Red when any serious finding exists; green only when nothing is open and the activities
        // are known; amber otherwise, including an empty count with unknown activities.
        int total = status.serious() + status.legal() + status.warnings();
        view.journalCheckLine.setStyle("-fx-font-weight: bold; -fx-text-fill: "
                + (status.serious() > 0 ? "#c0392b"
                : total <= 0 && status.activitiesKnown() ? "#1B7A45" : "#b7791f") + ";");
        view.journalCheckWhen
                .setText(JournalCheckTexts.checkedAt(status.checkedAt(), LocalDate.now(FoodSafetyView.SOFIA)));
    }

    /**
     * The open reminders between the check line and the day journals: the shown
     * ones as lines with a button each, then one link for the rest.
     */
    void showReminders(List<HaccpReminders.Reminder> all) {
        view.reminderBox.getChildren().clear();
        boolean any = !all.isEmpty();
        // Collapsed and unmanaged when empty, so no gap is left above the day journals.
        view.reminderBox.setVisible(any);
        view.reminderBox.setManaged(any);
        // Only the reminders that HaccpReminders.shown returns get a line of their own; the
        // remaining count comes from HaccpReminders.hidden.
        for (HaccpReminders.Reminder r : HaccpReminders.shown(all)) {
            Label text = new Label("● " + r.text());
            // The full reminder is the hover tooltip, the inline text may truncate.
            text.setMinWidth(0);
            text.setMaxWidth(Double.MAX_VALUE);
            text.setTooltip(new Tooltip(r.text()));
            text.setStyle("-fx-font-size: 12px; -fx-text-fill: "
                    + (r.level() == HaccpReminders.Level.RED ? "#c0392b" : "#b7791f") + ";");
            HBox.setHgrow(text, Priority.ALWAYS);
            Button go = new Button(r.button());
            // The button keeps its full label.
            go.setStyle("-fx-font-size: 11px;");
            go.setMinWidth(Region.USE_PREF_SIZE);
            String reason = r.disabledReason(view.admin);
            go.setDisable(reason != null);
            // The handler is set even on a disabled button; a disabled button fires no action, so
            // setting it is harmless.
            go.setOnAction(e -> followReminder(r));
            // A disabled button shows no tooltip, so the reason goes on a holder
            // around it.
            HBox holder = new HBox(go);
            holder.setMinWidth(Region.USE_PREF_SIZE);
            if (reason != null) {
                Tooltip.install(holder, new Tooltip(reason));
            }
            HBox line = new HBox(8, text, holder);
            line.setAlignment(Pos.CENTER_LEFT);
            view.reminderBox.getChildren().add(line);
        }
        int hidden = HaccpReminders.hidden(all);
        if (hidden > 0) {
            // One link to the HACCP section for the rest; the dropped reminders'
            // texts stay readable in its tooltip.
            Hyperlink more = new Hyperlink(HaccpReminders.more(hidden));
            more.setStyle("-fx-font-size: 11px; -fx-padding: 0;");
            // The tooltip and the link both take the reminders from index 3 on, so they assume the
            // shown reminders are exactly the first three of the list.
            more.setTooltip(new Tooltip(all.subList(3, all.size()).stream()
                    .map(HaccpReminders.Reminder::text).collect(Collectors.joining(System.lineSeparator()))));
            more.setOnAction(e -> openHaccpStep(all.get(3).step()));
            view.reminderBox.getChildren().add(more);
        }
    }

    /**
     * Take a reminder to the data it reports: its day journal, the pest-control
     * page or the HACCP step.
     */
    void followReminder(HaccpReminders.Reminder r) {
        switch (r.place()) {
            case DAY_JOURNAL -> {
                // Matches on journal id among the rows currently listed, which belong to whatever
                // day is shown.
                FoodSafetyDtos.JournalDay day = view.dayList.getItems().stream()
                        .filter(d -> d.journalId().equals(r.journalId())).findFirst().orElse(null);
                // Selecting in the list only helps on today's view; on another day the reminder
                // goes to the journal's own page.
                if (day != null && view.shownDay != null && view.shownDay.today()) {
                    view.dayList.getSelectionModel().select(day);
                } else {
                    // Not on today's view, or the journal is not listed: open the
                    // journal's own page.
                    view.openJournal(r.journalId());
                }
            }
            case PEST -> view.showPestControlPage();
            case HACCP_STEP -> openHaccpStep(r.step());
            default -> {
            }
        }
    }

    /** Open the HACCP section on the given step, or on the journals step when none is given. */
    void openHaccpStep(HaccpChecks.Step step) {
        // Switches to the HACCP section first; the step opens only once its pane exists, and a
        // null haccpPane leaves the section on its default step.
        view.select("haccp");
        if (view.haccpPane != null) {
            view.haccpPane.openStep(step == null ? HaccpChecks.Step.JOURNALS : step);
        }
    }

    /** The check status and the people behind the briefing reminders. */
    private record StatusRead(HaccpDtos.JournalCheckStatus status, HaccpInduction.People people) {
    }

    /** Reads the check status and, when briefings are due, the active employees and
     *  their trainings. A failed roster read leaves the people unknown rather than
     *  blocking the line. */
    void loadJournalCheckStatus() {
        // Both reads run off the UI thread; the result reaches showJournalCheckStatus through the
        // second callback.
        view.runAsync(() -> {
            HaccpDtos.JournalCheckStatus status;
            try {
                status = view.api.get("/api/haccp/journal-check/status",
                        HaccpDtos.JournalCheckStatus.class);
            } catch (ApiException e) {
                // A failed status read hides the check line instead of failing.
                return new StatusRead(null, null);
            }
            LocalDate today = HaccpForms.clock.get();
            // Employees and trainings are fetched only when briefingsFrom gives a start date;
            // otherwise the people stay null and no roster call is made.
            LocalDate from = status != null && status.review() != null
                    ? HaccpInduction.briefingsFrom(status.review().hires(), today) : null;
            HaccpInduction.People people = null;
            if (from != null) {
                try {
                    ExpenseDtos.EmployeeResponse[] working = view.api.get(
                            "/api/employees?activeOnly=true", ExpenseDtos.EmployeeResponse[].class);
                    JournalEntryResponse[] trainings = view.api.get(
                            "/api/journals/entries?kind=TRAINING&from=" + from + "&to=" + today,
                            JournalEntryResponse[].class);
                    // A null employee array leaves people unknown; null elements are dropped; a
                    // null trainings array counts as no trainings.
                    people = working == null ? null : new HaccpInduction.People(
                            Arrays.stream(working).filter(Objects::nonNull).toList(),
                            HaccpInduction.initialBriefings(
                                    trainings == null ? List.of() : Arrays.asList(trainings)));
                } catch (ApiException e) {
                    people = null;
                }
            }
            return new StatusRead(status, people);
        }, read -> showJournalCheckStatus(read.status(), read.people()));
    }

    /** One line of the day's checks and events, e.g. "✓ 1 от 1 · 1 отклонение · изключен". */
    static String dayStateOf(FoodSafetyDtos.JournalDay day) {
        List<String> parts = new ArrayList<>();
        // Example: three checks with two DONE gives "✓ 2 от 3"; a day with no scheduled checks
        // leaves out the clause.
        long done = day.occurrences().stream().filter(o -> "DONE".equals(o.status())).count();
        if (!day.occurrences().isEmpty()) {
            parts.add("✓ " + done + " от " + day.occurrences().size());
        }
        // On-demand events: unscheduled entries that are not waiting.
        long events = day.entries().stream()
                .filter(e -> e.scheduledTime() == null && !e.pending()).count();
        if (day.onDemand()) {
            parts.add(events == 0 ? "няма записи при нужда"
                    : "записи при нужда: " + events);
        }
        // The waiting deliveries still owed a check - or, on the pest journal,
        // waiting protocols to close, or on a batch journal, batches to measure.
        List<JournalEntryResponse> waiting = pendingOf(day);
        long pending = waiting.size();
        if (pending > 0) {
            // A batch journal, or any waiting entry with measurement steps, reads as batches;
            // otherwise the pest journal shows protocols and every other journal shows deliveries.
            parts.add(!batchJournal(day) && !waiting.stream().anyMatch(e -> !e.steps().isEmpty())
                    ? "PEST_CONTROL".equals(day.kind())
                      ? (pending == 1 ? "1 протокол за довършване" : pending + " протокола за довършване")
                      : (pending == 1 ? "1 доставка за проверка" : pending + " доставки за проверка")
                    : (pending == 1 ? "1 партида чака измерване" : pending + " партиди чакат измерване"));
        }
        // Waiting entries that are already due are counted above, not as unfilled.
        long unfilled = Math.max(0, day.unfilled()
                - waiting.stream().filter(e -> !notYetDue(e)).count());
        if (unfilled > 0) {
            parts.add(unfilled == 1 ? "1 непопълнена" : unfilled + " непопълнени");
        }
        if (day.deviations() > 0) {
            parts.add(day.deviations() == 1 ? "1 отклонение" : day.deviations() + " отклонения");
        }
        if (!day.active()) {
            parts.add("изключен");
        }
        return String.join(" · ", parts);
    }

    /** Colour for the day-list state line: the thing the manager must act on shows red or amber. */
    static String dayColourOf(FoodSafetyDtos.JournalDay day) {
        // Overdue or missed checks win over deviations and waiting entries, so the most pressing
        // state decides the colour.
        boolean late = day.occurrences().stream()
                .anyMatch(o -> "OVERDUE".equals(o.status()) || "MISSED".equals(o.status()));
        if (late) {
            return "#c0392b";
        }
        if (day.deviations() > 0 || day.occurrences().stream().anyMatch(o -> "DUE".equals(o.status()))
                || !pendingOf(day).isEmpty()) {
            return "#b7791f";
        }
        // A journal with no scheduled checks never turns green; it stays grey unless something is
        // due or waiting.
        boolean allDone = !day.occurrences().isEmpty()
                && day.occurrences().stream().allMatch(o -> "DONE".equals(o.status()));
        return allDone ? "#1B7A45" : "#6b7280";
    }

    void loadDay() {
        // A cleared picker falls back to today in the Sofia zone, the same zone that sets the
        // picker's starting value.
        LocalDate date = view.dayPicker.getValue() == null ? LocalDate.now(FoodSafetyView.SOFIA)
                : view.dayPicker.getValue();
        // The journal definitions are kept for the fill dialogs' instructions.
        view.runAsync(() -> new DayData(
                view.api.get("/api/journals", view.listType(JournalResponse.class)),
                view.api.get("/api/journals/day?date=" + date, FoodSafetyDtos.DayStatus.class)), data -> {
            view.journals = data.journals();
            showDay(data.day());
        });
        // The check status reload starts at once beside the day reload and does not wait for it.
        loadJournalCheckStatus();
    }

    record DayData(List<JournalResponse> journals, FoodSafetyDtos.DayStatus day) {
    }

    void showDay(FoodSafetyDtos.DayStatus day) {
        view.shownDay = day;
        // Keep the picked journal selected across reloads.
        FoodSafetyDtos.JournalDay picked = view.dayList.getSelectionModel().getSelectedItem();
        UUID keep = picked == null ? null : picked.journalId();
        view.dayList.setItems(FXCollections.observableArrayList(day.journals()));
        FoodSafetyDtos.JournalDay again = keep == null ? null
                : day.journals().stream().filter(j -> j.journalId().equals(keep)).findFirst().orElse(null);
        // When the kept journal is gone from the new day, the first journal is selected instead.
        if (again == null && !day.journals().isEmpty()) {
            // Otherwise the first journal opens.
            again = day.journals().get(0);
        }
        view.daySplit.setEmptyText(day.journals().isEmpty() ? "Дневниците се включват от раздел „Дневници“."
                : "Избери дневник от списъка отляво.");
        if (again != null) {
            view.dayList.getSelectionModel().select(again);
        } else {
            view.daySplit.showEmpty();
        }
        if (day.archives().isEmpty()) {
            view.dayArchiveLabel.setText(day.today() ? "Денят още не е архивиран" : "Денят не е архивиран");
        } else {
            // Index 0 is taken as the newest archive version.
            FoodSafetyDtos.ArchiveResponse latest = day.archives().get(0);
            view.dayArchiveLabel.setText("Архив: версия " + latest.version()
                    + " от " + FoodSafetyForms.dayTime(latest.generatedAt()));
        }
    }

    /** The selected journal's detail: its generated checks above, its entries below. */
    void showDayJournal(FoodSafetyDtos.JournalDay day) {
        if (day == null) {
            view.daySplit.showEmpty();
            return;
        }
        // Scheduled checks can be filled only on today's view.
        boolean today = view.shownDay != null && view.shownDay.today();
        Label title = new Label(day.name());
        title.getStyleClass().add("detail-title");
        title.setWrapText(true);
        view.dayDetail.getChildren().setAll(title);
        view.daySplit.show(view.dayDetailScroll);
        if (!day.active()) {
            view.dayDetail.getChildren().add(FoodSafetyForms.muted(
                    "Дневникът е изключен - показват се само записите, направени, докато беше включен."));
        }
        if (!day.occurrences().isEmpty()) {
            VBox checks = new VBox(6);
            for (FoodSafetyDtos.Occurrence occurrence : day.occurrences()) {
                checks.getChildren().add(occurrenceRow(day, occurrence, today));
            }
            view.dayDetail.getChildren().add(FoodSafetyForms.section("Проверки по график", checks));
        }
        // Waiting entries get their own rows above the entries table.
        List<JournalEntryResponse> pending = pendingOf(day);
        if (!pending.isEmpty()) {
            VBox deliveries = new VBox(6);
            for (JournalEntryResponse entry : pending) {
                deliveries.getChildren().add(pendingRow(day, entry,
                        view.shownDay == null ? null : view.shownDay.date(),
                        () -> fillDelivery(day, entry)));
            }
            // The pest journal's waiting rows are protocols to close, not
            // deliveries to check - the section names what the button fills.
            view.dayDetail.getChildren().add(FoodSafetyForms.section(batchJournal(day)
                    ? "Партиди за довършване" : "PEST_CONTROL".equals(day.kind())
                    ? "Протоколи за довършване" : "Доставки за проверка на място", deliveries));
        }

        if (day.onDemand() && day.active() && "PEST_CONTROL".equals(day.kind())) {
            view.dayDetail.getChildren().add(FoodSafetyForms
                    .muted("Нови протоколи се добавят от раздел „ДДД“."));
        } else if (day.onDemand() && day.active()) {
            Button add = new Button("+ Нов запис");
            // shownDay is read here without a null check, so this branch expects a day to already
            // be shown.
            LocalDate date = view.shownDay.date();
            // Allowed from 7 days back through today, inclusive at both ends; a future date
            // disables the button.
            boolean allowed = !date.isAfter(LocalDate.now(FoodSafetyView.SOFIA))
                    && !date.isBefore(LocalDate.now(FoodSafetyView.SOFIA).minusDays(7));
            add.setDisable(!allowed);
            add.setTooltip(new Tooltip(allowed ? "Запис при нужда за " + FoodSafetyView.DAY.format(date)
                    : "Запис при нужда се добавя до 7 дни назад"));
            add.setOnAction(e -> fill(day, null, date));
            view.dayDetail.getChildren().add(add);
        }

        TableView<JournalEntryResponse> entries = entriesTable(day.entries());
        Button attach = new Button("Прикачи файл към записа…");
        attach.setDisable(true);
        Button openFile = new Button("Отвори приложението");
        openFile.setDisable(true);
        // Enabled only for an entry that has a record document to print.
        Button printProtocol = new Button("Печат на протокол");
        printProtocol.setDisable(true);
        printProtocol.setTooltip(new Tooltip(
                "Протокол за отказване прием (доставка „Върната“ или „Приета частично“), "
                        + "протокол за бракуване (негодни храни) или протокол за проведено обучение "
                        + "- попълнен от избрания запис."));
        entries.getSelectionModel().selectedItemProperty().addListener((obs, was, now) -> {
            attach.setDisable(now == null);
            openFile.setDisable(now == null || now.attachments().isEmpty());
            // recordDocument is called with null when the selection clears, so it has to accept
            // null for the button to disable.
            printProtocol.setDisable(HaccpRecordDocuments.recordDocument(now) == null);
        });
        printProtocol.setOnAction(e -> {
            JournalEntryResponse entry = entries.getSelectionModel().getSelectedItem();
            // Checked again at click time, because the selection may have changed since the button
            // was enabled.
            if (HaccpRecordDocuments.recordDocument(entry) != null) {
                view.attachmentFiles.printProtocol(entry);
            }
        });
        attach.setOnAction(e -> {
            JournalEntryResponse entry = entries.getSelectionModel().getSelectedItem();
            if (entry != null) {
                // After an upload the whole day reloads, so the new attachment shows in the table.
                view.attachmentFiles.chooseAndUpload(day.journalId(), entry.id(), null, null, this::loadDay);
            }
        });
        // Opens the newest attachment of the selected entry.
        openFile.setOnAction(e -> {
            JournalEntryResponse entry = entries.getSelectionModel().getSelectedItem();
            if (entry != null && !entry.attachments().isEmpty()) {
                // The last attachment in the list is taken as the newest.
                view.attachmentFiles.openAttachment(entry.attachments().get(entry.attachments().size() - 1));
            }
        });
        HBox actions = new HBox(8, attach, openFile, printProtocol);
        view.dayDetail.getChildren().add(FoodSafetyForms.section(
                "Записи за деня (" + day.entries().size() + ")", entries, actions));
    }

    Node occurrenceRow(FoodSafetyDtos.JournalDay day, FoodSafetyDtos.Occurrence occurrence, boolean today) {
        Label time = new Label(FoodSafetyView.HH_MM.format(occurrence.time()));
        time.setMinWidth(48);
        time.setStyle("-fx-font-weight: bold;");
        String text;
        String colour;
        // Any status other than the four named, UPCOMING among them, reads as "Предстои" in grey.
        switch (occurrence.status()) {
            case "DONE" -> {
                text = "Попълнено в " + FoodSafetyForms.timeOf(occurrence.completedAt())
                        + " от " + occurrence.completedBy() + (occurrence.deviation() ? " · отклонение" : "");
                colour = occurrence.deviation() ? "#b7791f" : "#1B7A45";
            }
            case "DUE" -> {
                text = "Очаква се попълване";
                colour = "#b7791f";
            }
            case "OVERDUE" -> {
                text = "Закъсняло - не е попълнено";
                colour = "#c0392b";
            }
            case "MISSED" -> {
                text = "НЕ Е ПОПЪЛНЕНО";
                colour = "#c0392b";
            }
            default -> {
                text = "Предстои";
                colour = "#6b7280";
            }
        }
        // The time keeps a fixed width; the state text wraps beside it.
        Label state = new Label(text);
        state.setWrapText(true);
        state.setStyle("-fx-text-fill: " + colour + ";"
                + ("MISSED".equals(occurrence.status()) ? " -fx-font-weight: bold;" : ""));
        HBox row = new HBox(10, time, state);
        row.setAlignment(Pos.CENTER_LEFT);
        // Fillable on today's view when due, overdue, or upcoming within 60 minutes.
        boolean open = today && day.active()
                && ("DUE".equals(occurrence.status()) || "OVERDUE".equals(occurrence.status())
                || "UPCOMING".equals(occurrence.status())
                && !LocalTime.now(FoodSafetyView.SOFIA).isBefore(occurrence.time().minusMinutes(60)));
        if (open) {
            Button fill = new Button("Попълни");
            fill.getStyleClass().add("accent");
            fill.setOnAction(e -> fill(day, occurrence.time(), null));
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            row.getChildren().addAll(spacer, fill);
        }
        return row;
    }

    /** The entries of a day still waiting for their check: deliveries not yet
     *  checked (protocols not yet closed, on the pest journal). */
    static List<JournalEntryResponse> pendingOf(FoodSafetyDtos.JournalDay day) {
        return day.entries().stream().filter(JournalEntryResponse::pending).toList();
    }

    /** True when a pending entry's next measurement is not due yet. */
    static boolean notYetDue(JournalEntryResponse entry) {
        FoodSafetyDtos.LaterStepDue next = entry.nextStep();
        // A null nextStep counts as due, so such entries are subtracted from the unfilled count in
        // dayStateOf.
        return entry.pending() && next != null && !next.due();
    }

    /** What the waiting batch still owes: the next measurement title and its due minute. */
    static String nextStepText(JournalEntryResponse entry) {
        FoodSafetyDtos.LaterStepDue next = entry.nextStep();
        if (next == null) {
            return "";
        }
        return next.title() + (next.dueAt() == null ? "" : " в " + FoodSafetyView.HH_MM.format(next.dueAt()));
    }

    /** The batch-state clause of a table cell (empty for a classic card). */
    static String batchStateText(JournalEntryResponse entry) {
        if (entry.steps().isEmpty()) {
            // A card without measurement steps has no batch state.
            return "";
        }
        if (entry.pending()) {
            // Any pending entry that has steps reads as waiting for a measurement, whatever its
            // other fields hold.
            return "ЧАКА ИЗМЕРВАНЕ: " + nextStepText(entry) + ". ";
        }
        List<String> without = entry.emptySteps();
        return without.isEmpty() ? "" : "Без измерване: " + String.join(", ", without) + ". ";
    }

    /** The form keys that mark a batch journal. */
    static final List<String> BATCH_KEYS = List.of("batch", "temp1h", "temp2h");

    /** The custom journal whose form carries the batch keys; its waiting entries
     *  are one batch each. */
    static boolean batchJournal(FoodSafetyDtos.JournalDay day) {
        Set<String> keys = new HashSet<>();
        day.form().forEach(f -> keys.add(f.key()));
        // Needs both the CUSTOM kind and all three batch keys in the form; extra fields do not
        // matter.
        return "CUSTOM".equals(day.kind()) && keys.containsAll(BATCH_KEYS);
    }

    /** The row title of a waiting batch: "Партида PL-4512 · Пилешки гърди". */
    static String batchTitle(JournalEntryResponse entry) {
        List<String> parts = new ArrayList<>();
        String batch = entry.values().get("batch");
        // Blank batch numbers still give the bare title "Партида", so the row never goes without a
        // title.
        parts.add(batch == null || batch.isBlank() ? "Партида" : "Партида " + batch.trim());
        String item = entry.values().get("item");
        if (item != null && !item.isBlank()) {
            parts.add(item.trim());
        }
        return String.join(" · ", parts);
    }

    /** The row title of a waiting entry: a batch or a delivery title, or for a
     *  pest protocol "ДДД протокол · фирма · № номер", where a company or number
     *  that could not be read from the photo is left out. */
    static String pendingTitle(FoodSafetyDtos.JournalDay day, JournalEntryResponse entry) {
        if (batchJournal(day)) {
            return batchTitle(entry);
        }
        if (!PEST_KIND.equals(day.kind())) {
            return deliveryTitle(entry);
        }
        List<String> parts = new ArrayList<>();
        parts.add("ДДД протокол");
        String company = entry.values().get("company");
        // A field holding the placeholder that the photo could not be read is left out, the same
        // as a blank one.
        if (company != null && !company.isBlank()
                && !company.equals("не се чете от снимката")) {
            parts.add(company);
        }
        String number = entry.values().get("protocol");
        if (number != null && !number.isBlank()
                && !number.equals("не се чете от снимката")) {
            parts.add("№ " + number);
        }
        return String.join(" · ", parts);
    }

    /** "Доставка · supplier · document": the supplier without its " · ЕИК ..."
     *  tail and the document without its " от ..." part. */
    static String deliveryTitle(JournalEntryResponse entry) {
        List<String> parts = new ArrayList<>();
        parts.add("Доставка");
        String supplier = entry.values().get("supplier");
        if (supplier != null && !supplier.isBlank()) {
            // Cuts at the first " · ЕИК "; example: "Фирма · ЕИК 123" gives "Фирма".
            parts.add(supplier.contains(" · ЕИК ")
                    ? supplier.substring(0, supplier.indexOf(" · ЕИК ")) : supplier);
        }
        String document = entry.values().get("document");
        if (document != null && !document.isBlank()) {
            // Cuts at the first " от ", so a document whose own name holds " от " loses the rest
            // too.
            parts.add(document.contains(" от ")
                    ? document.substring(0, document.indexOf(" от ")) : document);
        }
        return String.join(" · ", parts);
    }

    /** The labels of the later measurement fields still blank on the entry. */
    static List<String> laterSteps(List<FoodSafetyDtos.JournalField> form, JournalEntryResponse entry) {
        List<String> labels = new ArrayList<>();
        for (FoodSafetyDtos.JournalField field : form) {
            String value = entry.values().get(field.key());
            // Only these three later fields count, and only while blank; the order follows the
            // form.
            if (List.of("temp1h", "temp2h", "left3h").contains(field.key())
                    && (value == null || value.isBlank())) {
                labels.add(field.label());
            }
        }
        return labels;
    }

    /** The field labels still blank on a waiting delivery - the required fields
     *  and the checks owed for the storage classes the entry carries. */
    static List<String> stillToFill(List<FoodSafetyDtos.JournalField> form, JournalEntryResponse entry) {
        // With the storage class unknown for any goods line the chilled
        // temperature is owed; the frozen one only when frozen goods are listed.
        List<FoodSafetyDtos.DeliveryGoods> goods = entry.goods();
        // An empty goods list counts as storage unknown, so the chilled temperature is still owed.
        boolean known = !goods.isEmpty() && goods.stream().allMatch(g -> g.storage() != null);
        boolean chilled = !known || goods.stream().anyMatch(g -> "CHILLED".equals(g.storage()));
        boolean frozen = goods.stream().anyMatch(g -> "FROZEN".equals(g.storage()));
        List<String> labels = new ArrayList<>();
        for (FoodSafetyDtos.JournalField field : form) {
            String value = entry.values().get(field.key());
            boolean ramp = switch (field.key()) {
                case "temperature" -> chilled;
                case "temperatureFrozen" -> frozen;
                // Owed for every delivery, whatever its storage class.
                case "packaging", "label", "transport" -> true;
                default -> false;
            };
            // A field is listed when blank and either required by the form or owed for this
            // delivery's storage class.
            if ((value == null || value.isBlank()) && (field.required() || ramp)) {
                labels.add(field.label());
            }
        }
        return labels;
    }

    /**
     * A waiting delivery, batch or protocol: its check completes the existing
     * entry rather than starting a new one.
     */
    static Node pendingRow(FoodSafetyDtos.JournalDay day, JournalEntryResponse entry, LocalDate shown, Runnable onFill) {
        Label time = new Label(sinceText(entry.completedAt(), shown));
        time.setMinWidth(Region.USE_PREF_SIZE);
        time.setStyle("-fx-font-weight: bold;");
        boolean protocol = PEST_KIND.equals(day.kind());
        Label title = new Label(pendingTitle(day, entry));
        title.setWrapText(true);
        title.setStyle("-fx-font-weight: bold;");
        // The state line names what is owed: the next measurement of a batch, or
        // the blank fields of a delivery, plus a deviation still needing its
        // corrective action.
        boolean batch = batchJournal(day) || !entry.steps().isEmpty();
        List<String> owed = batch ? List.of() : stillToFill(day.form(), entry);
        Label state = new Label((batch
                        ? "Чака измерване: " + nextStepText(entry)
                        : protocol
                        ? "Чака резултата от протокола" : "Чака проверка на място")
                + (owed.isEmpty() ? "" : ": " + String.join(", ", owed))
                + (entry.deviation() && (!batch || entry.correctiveAction() == null)
                        ? " · отклонение - трябва коригиращо действие" : ""));
        state.setWrapText(true);
        state.setStyle("-fx-text-fill: #b7791f;");
        VBox text = new VBox(2, title, state);
        HBox.setHgrow(text, Priority.ALWAYS);

        HBox row = new HBox(10, time, text);
        row.setAlignment(Pos.CENTER_LEFT);
        // An inactive journal still lists its waiting entries, but without a fill button.
        if (day.active()) {
            Button fill = new Button("Попълни");
            fill.getStyleClass().add("accent");
            fill.setMinWidth(Region.USE_PREF_SIZE);
            fill.setOnAction(e -> onFill.run());
            row.getChildren().add(fill);
        }
        return row;
    }

    /** Completes a waiting entry through the entry dialog, passing the entry's id,
     *  items, goods and measurement steps. */
    void fillDelivery(FoodSafetyDtos.JournalDay day, JournalEntryResponse entry) {
        // The definition is looked up only for its instructions; a missing one passes null.
        JournalResponse definition = view.journals.stream()
                .filter(j -> j.id().equals(day.journalId()))
                .findFirst().orElse(null);
        String title = pendingTitle(day, entry);
        JournalEntryForm.open(view.getScene() == null ? null : view.getScene().getWindow(),
                view.api, new JournalEntryForm.Request(day.journalId(), day.name(), title,
                        definition == null ? null : definition.instructions(),
                        day.form(), null, entry.entryDate(), null,
                        view.session == null ? null : view.session.fullName(), false, entry.id(),
                        entry.items(), entry.goods(), day.kind(),
                        batchJournal(day) || !entry.steps().isEmpty(), entry.steps()),
                saved -> {
                    view.showStatus("Записано: " + title
                            + (saved.deviation() ? " - с отклонение и коригиращо действие." : "."), false);
                    loadDay();
                }, null);
    }

    void fill(FoodSafetyDtos.JournalDay day, LocalTime scheduledTime, LocalDate entryDate) {
        JournalResponse definition = view.journals.stream()
                .filter(j -> j.id().equals(day.journalId()))
                .findFirst().orElse(null);
        String subtitle = scheduledTime != null
                ? "Проверка в " + FoodSafetyView.HH_MM.format(scheduledTime)
                : "Запис при нужда" + (entryDate != null && !entryDate.equals(LocalDate.now(FoodSafetyView.SOFIA))
                ? " за " + FoodSafetyView.DAY.format(entryDate) : "");
        JournalEntryForm.open(view.getScene() == null ? null : view.getScene().getWindow(),
                view.api, new JournalEntryForm.Request(day.journalId(), day.name(), subtitle,
                        definition == null ? null : definition.instructions(),
                        day.form(), scheduledTime, entryDate, null,
                        view.session == null ? null : view.session.fullName(), false).withKind(day.kind()),
                saved -> {
                    view.showStatus("Записано: " + day.name()
                            + (saved.deviation() ? " - с отклонение и коригиращо действие." : "."), false);
                    loadDay();
                }, null);
    }

    /** Small read-only entries table with the standard deviation highlighting. */
    TableView<JournalEntryResponse> entriesTable(List<JournalEntryResponse> rows) {
        TableView<JournalEntryResponse> table = new TableView<>(FXCollections.observableArrayList(rows));
        table.setPlaceholder(new Label("Няма записи."));
        // The preferred height follows the lines each row shows, between 120 and 400.
        double height = 38;
        for (JournalEntryResponse row : rows) {
            int lines = Math.max(1, Math.max(row.items().size(), row.attachments().size()));
            height += 12 + 19.0 * lines;
        }
        table.setPrefHeight(Math.max(120, Math.min(400, height)));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        TableColumn<JournalEntryResponse, String> time = new TableColumn<>("Час");
        time.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                entryTime(c.getValue(), view.shownDay == null ? null : view.shownDay.date())));
        time.setPrefWidth(70);
        time.setMinWidth(52);
        TableColumn<JournalEntryResponse, String> values = new TableColumn<>("Стойности");
        values.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().items().stream()
                .map(v -> v.label() + ": " + v.value() + (v.deviation() ? " (!)" : ""))
                .collect(Collectors.joining("\n"))));
        values.setPrefWidth(300);
        values.setCellFactory(col -> FoodSafetyForms.wrapping());
        TableColumn<JournalEntryResponse, String> corrective = new TableColumn<>(
                "Отклонение / коригиращо действие");
        corrective.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                (!c.getValue().steps().isEmpty() ? batchStateText(c.getValue())
                        : c.getValue().pending() ? "ЧАКА ПРОВЕРКА НА МЯСТО. " : "")
                        + (c.getValue().deviation() ? "ОТКЛОНЕНИЕ. " : "")
                        + (c.getValue().correctiveAction() == null ? "" : c.getValue().correctiveAction())
                        + (c.getValue().note() == null ? ""
                        : ((c.getValue().correctiveAction() == null ? "" : "\n") + "Бележка: " + c.getValue().note()))));
        corrective.setPrefWidth(220);
        corrective.setCellFactory(col -> FoodSafetyForms.wrapping());
        TableColumn<JournalEntryResponse, String> by = new TableColumn<>("Попълнил");
        by.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().completedBy()));
        by.setPrefWidth(130);
        by.setMinWidth(120);
        TableColumn<JournalEntryResponse, String> files = new TableColumn<>("Приложения");
        files.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().attachments().stream()
                .map(FoodSafetyDtos.AttachmentResponse::fileName)
                .collect(Collectors.joining("\n"))));
        files.setPrefWidth(140);
        files.setCellFactory(col -> FoodSafetyForms.wrapping());

        table.getColumns().setAll(List.of(time, values, corrective, by, files));
        // Refit the row heights whenever a wrapping column changes width.
        List<TableColumn<JournalEntryResponse, String>> wrapped = List.of(values, corrective, files);
        // Deferred with runLater so the height is fitted after the columns have been laid out at
        // their new width.
        InvalidationListener fit = o -> Platform.runLater(
                () -> FoodSafetyForms.fitEntriesHeight(table, wrapped));
        for (TableColumn<JournalEntryResponse, String> column : wrapped) {
            column.widthProperty().addListener(fit);
        }
        table.setRowFactory(t -> new TableRow<>() {
            @Override
            protected void updateItem(JournalEntryResponse item, boolean empty) {
                super.updateItem(item, empty);
                // Deviation red wins over pending amber, and the style is reset on empty rows so
                // reused cells lose their colour.
                setStyle(empty || item == null ? ""
                        : item.deviation() ? "-fx-background-color: #fdecea;"
                        : item.pending() ? "-fx-background-color: #fff8e1;" : "");
            }
        });
        return table;
    }

    /** The time stamp of an entry: a plan slot keeps its HH:MM, an on-demand or
     *  delivery entry shows when it was taken - the time on the shown day, and a
     *  date and time on any other day. */
    static String entryTime(JournalEntryResponse entry, LocalDate shown) {
        if (entry.scheduledTime() != null) {
            return FoodSafetyView.HH_MM.format(entry.scheduledTime());
        }
        if (entry.completedAt() == null) {
            return "";
        }
        // Only the DELIVERY source is marked as a delivery; every other unscheduled source reads
        // as on-demand.
        return sinceText(entry.completedAt(), shown)
                + ("DELIVERY".equals(entry.sourceKind()) ? " (доставка)" : " (при нужда)");
    }

    /** The time on the shown day (or with no day given), a date and time on any other day. */
    static String sinceText(Instant at, LocalDate shown) {
        if (at == null) {
            return "";
        }
        // With no shown day the time alone is used, with no date.
        boolean sameDay = shown == null
                || at.atZone(FoodSafetyView.SOFIA).toLocalDate().equals(shown);
        return sameDay ? FoodSafetyForms.timeOf(at) : FoodSafetyForms.dayTime(at);
    }

    void archiveShownDay() {
        LocalDate date = view.dayPicker.getValue();
        if (date == null) {
            return;
        }
        // The server decides whether a new version is needed; its message is shown and the day
        // reloads to pick up the archive label.
        view.runAsync(() -> view.api.post("/api/journals/archive/" + date + "/generate", null,
                FoodSafetyDtos.ArchiveResult.class), result -> {
            view.showStatus(result.message(), false);
            loadDay();
        });
    }

    /**
     * Opens the PDF preview of the picked day (today when none is picked).
     */
    void openDayPreview() {
        LocalDate date = view.dayPicker.getValue() == null ? LocalDate.now(FoodSafetyView.SOFIA)
                : view.dayPicker.getValue();
        view.banner().progress("Подготвяне на PDF…");
        // The date goes into both the request path and the file name, in ISO form.
        view.attachmentFiles.openPdf("/api/journals/day/" + date + "/pdf", "dnevnici-babh-" + date + "-pregled",
                "PDF-ът на деня е отворен.");
    }

}
