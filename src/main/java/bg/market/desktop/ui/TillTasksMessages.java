/*
 * Builds the till screen's tasks and messages popups and keeps their tab buttons' counters and
 * blinking current. Panels read the static ShiftBoard task and message lists and the shared
 * activeAlarms and onDemandJournals lists. Each build registers listeners and appends their
 * removal to rebuildCleanups. Tab nodes and looks are injected through setters; the badge and
 * blink methods skip their work while those are null. A 500ms blink timer refreshes both counters
 * and flashes the tabs, and journal cards hand filling off to the host's form openers.
 */
package bg.market.desktop.ui;

import bg.market.desktop.ShiftBoard;
import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.JournalResponse;
import bg.market.desktop.dto.PendingJournalCheckResponse;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillSideEffects;

import java.time.LocalTime;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.Popup;
import javafx.util.Duration;

/** Tasks and messages panels for the till screen. */
final class TillTasksMessages {

    /**
     * Callbacks this class needs from the till screen: sizing, layout colours, slot painting,
     * repeating timers and the journal or delivery form openers.
     */
    interface Host {
        TillMetrics metrics();
        TillLayout layout();
        void paintSlot(Region slot, String logicalName);
        Timeline repeat(String key, Duration interval, EventHandler<ActionEvent> handler);
        void repeatWhileBuilt(String key, Duration interval, EventHandler<ActionEvent> handler);
        void openJournalForm(UUID journalId, String kind, String name, String instructions,
                List<FoodSafetyDtos.JournalField> form, LocalTime scheduledTime);
        void openDeliveryForm(PendingJournalCheckResponse due);
    }

    private final Host host;
    private final TillSideEffects effects;
    /**
     * Shared with the caller; each build or watch appends a Runnable that removes the listeners it
     * added, so the caller can detach them before rebuilding.
     */
    private final List<Runnable> rebuildCleanups;
    /**
     * Pending journal checks; they drive the journal cards, part of the tasks badge count and the
     * tasks tab warning blink.
     */
    private final ObservableList<PendingJournalCheckResponse> activeAlarms;
    private final ObservableList<JournalResponse> onDemandJournals;

    TillTasksMessages(Host host, TillSideEffects effects, List<Runnable> rebuildCleanups,
            ObservableList<PendingJournalCheckResponse> activeAlarms,
            ObservableList<JournalResponse> onDemandJournals) {
        this.host = host;
        this.effects = effects;
        this.rebuildCleanups = rebuildCleanups;
        this.activeAlarms = activeAlarms;
        this.onDemandJournals = onDemandJournals;
    }

    private TillMetrics metrics() {
        return host.metrics();
    }

    private void paintSlot(Region slot, String logicalName) {
        host.paintSlot(slot, logicalName);
    }

    /**
     * Created once and reused; showPopupBelow tells the two apart by reference to choose the
     * effect key.
     */
    private final Popup tasksPopup = new Popup();
    private final Popup messagesPopup = new Popup();
    private Label messagesTabLabel;
    private javafx.scene.layout.Region messagesTabBox;
    private javafx.scene.shape.SVGPath messagesBell;
    /**
     * Blink phase flipped on every 500ms tick; the tasks tab reads it too, so both tabs flash in
     * step.
     */
    private boolean messagesBlinkOn = false;
    private Label tasksBadge;
    private javafx.scene.layout.Region tasksTabBox;
    private String tasksSlotLook;
    /**
     * Defaults to "icon", while tasksSlotLook stays null until set, and blinkTasksSquare skips
     * repainting the tab in that case.
     */
    private String messagesSlotLook = "icon";
    /**
     * Warning state of the previous blink tick; it lets blinkTasksSquare make one last pass after
     * the warning ends, restoring the plain look and dark icon.
     */
    private boolean tasksBlinking = false;
    private javafx.scene.shape.SVGPath tasksIcon;

    /**
     * Injected nodes are used by the badge, blink and popup methods; those return early or do
     * nothing while the node is still null.
     */
    void messagesTabBox(Region messagesTabBox) {
        this.messagesTabBox = messagesTabBox;
    }

    void messagesSlotLook(String messagesSlotLook) {
        this.messagesSlotLook = messagesSlotLook;
    }

    void tasksTabBox(Region tasksTabBox) {
        this.tasksTabBox = tasksTabBox;
    }

    void tasksSlotLook(String tasksSlotLook) {
        this.tasksSlotLook = tasksSlotLook;
    }

    void messagesBell(SVGPath messagesBell) {
        this.messagesBell = messagesBell;
    }

    void messagesTabLabel(Label messagesTabLabel) {
        this.messagesTabLabel = messagesTabLabel;
    }

    void tasksIcon(SVGPath tasksIcon) {
        this.tasksIcon = tasksIcon;
    }

    void tasksBadge(Label tasksBadge) {
        this.tasksBadge = tasksBadge;
    }

    /**
     * Set by startMessageBoardWatch and exposed through the getter so the caller can remove it
     * from ShiftBoard.messages; stays null if the watch effect is disallowed.
     */
    private javafx.collections.ListChangeListener<ShiftBoard.ShiftMessage> messageBoardListener;

    ListChangeListener<ShiftBoard.ShiftMessage> messageBoardListener() {
        return messageBoardListener;
    }

    void messageBoardListener(
            ListChangeListener<ShiftBoard.ShiftMessage> messageBoardListener) {
        this.messageBoardListener = messageBoardListener;
    }

    Popup tasksPopup() {
        return tasksPopup;
    }

    Popup messagesPopup() {
        return messagesPopup;
    }

    /**
     * Visibility depends on the current time, so this is rechecked on every blink tick rather than
     * cached.
     */
    boolean hasVisibleMessages() {
        return ShiftBoard.messages.stream().anyMatch(ShiftBoard.Scheduled::isVisibleNow);
    }

  /** Checklist of visible tasks the operator ticks off. */
    VBox buildTasksTab() {
        // FilteredList only refilters when its source changes or its predicate property changes.
        // The 30s timer therefore sets a new anonymous predicate instance each time, because
        // setting the same object would not fire a change and tasks whose visibility window opens
        // or closes would not appear or disappear.
        var visible = new javafx.collections.transformation.FilteredList<>(ShiftBoard.tasks,
                ShiftBoard.Scheduled::isVisibleNow);
        host.repeatWhileBuilt("tasks", Duration.seconds(30),
                e -> visible.setPredicate(new java.util.function.Predicate<ShiftBoard.ShiftTask>() {
                    @Override public boolean test(ShiftBoard.ShiftTask t) {
                        return t.isVisibleNow();
                    }
                }));
        ListView<ShiftBoard.ShiftTask> list = new ListView<>(visible);
        list.setPlaceholder(new Label("Няма зададени задачи."));
        // Cells are reused for different tasks, so updateItem first undoes the previous task's
        // bidirectional binding and style listener; without this, ticking a row could also toggle
        // a task it showed earlier.
        list.setCellFactory(lv -> new ListCell<>() {
            private final CheckBox check = new CheckBox();
            // Задачата, с която чекбоксът е свързан в момента.
            private ShiftBoard.ShiftTask boundTask;
            // One listener instance per cell, so it can be removed from a task's done property by
            // identity.
            private final javafx.beans.value.ChangeListener<Boolean> doneStyle = (obs, old, now) ->
                    check.setStyle(now ? "-fx-strikethrough: true; -fx-opacity: 0.6;" : "");
            @Override protected void updateItem(ShiftBoard.ShiftTask task, boolean empty) {
                super.updateItem(task, empty);
                if (boundTask != null) {
                    check.selectedProperty().unbindBidirectional(boundTask.done());
                    boundTask.done().removeListener(doneStyle);
                    boundTask = null;
                }
                if (empty || task == null) {
                    setGraphic(null);
                    return;
                }
                // The strike-through style is set from the current done value right away, then the
                // listener keeps it in step when done changes from either the checkbox or
                // elsewhere.
                check.setText(task.text());
                check.selectedProperty().unbind();
                check.setSelected(task.done().get());
                check.selectedProperty().bindBidirectional(task.done());
                boundTask = task;
                check.setStyle(task.done().get() ? "-fx-strikethrough: true; -fx-opacity: 0.6;" : "");
                task.done().addListener(doneStyle);
                setGraphic(check);
            }
        });
        // Default size with no journal block; renderJournals resizes it when journals are shown.
        list.setPrefSize(300, 280);
        VBox.setVgrow(list, Priority.ALWAYS);

        // Дневници за попълване над списъка със задачи.
        VBox alarmBox = new VBox(6);
        ScrollPane alarmScroll = new ScrollPane(alarmBox);
        alarmScroll.setFitToWidth(true);
        alarmScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        alarmScroll.setStyle("-fx-background: #ffffff; -fx-background-color: #ffffff;");
        // Расте с броя журнали (до 330px), а при повече — вътрешен скрол.
        alarmScroll.prefViewportHeightProperty()
                .bind(Bindings.min(330, alarmBox.heightProperty()));
        // Relies on renderJournalTasks setting the block unmanaged when empty; with journals the
        // task list shrinks to 340x110, otherwise it returns to 300x280, and the placeholder text
        // changes to match.
        Runnable renderJournals = () -> {
            renderJournalTasks(alarmBox);
            // При празен блок той изчезва, а списъкът с общи задачи се връща на 300x280.
            boolean hasContent = alarmBox.isManaged();
            alarmScroll.setVisible(hasContent);
            alarmScroll.setManaged(hasContent);
            list.setPrefSize(hasContent ? 340 : 300, hasContent ? 110 : 280);
            list.setPlaceholder(new Label(hasContent
                    ? "Няма други задачи за смяната." : "Няма зададени задачи."));
        };
        // One listener typed on Object so the same instance can be added to both lists despite
        // their different element types and removed from both in the cleanup.
        var journalListener = (javafx.collections.ListChangeListener<Object>) c -> renderJournals.run();
        activeAlarms.addListener(journalListener);
        onDemandJournals.addListener(journalListener);
        rebuildCleanups.add(() -> {
            activeAlarms.removeListener(journalListener);
            onDemandJournals.removeListener(journalListener);
        });
        // Initial render, since the listeners fire only on later changes.
        renderJournals.run();

        VBox tab = new VBox(8, alarmScroll, list);
        tab.setPadding(new Insets(8));
        tab.setMaxHeight(480);
        tab.setStyle("-fx-background-color: #ffffff;");
        return tab;
    }

    // ---- Popup-и под таб лентата (tasks + messages) ---------------------------
    void showPopupBelow(Popup popup, Region anchorNode) {
        // If the POPUP effect is disallowed for "tasks" or "messages" the popup is not shown at
        // all.
        if (!effects.allows(TillSideEffects.Effect.POPUP,
                popup == tasksPopup ? "tasks" : "messages")) return;
        // The popup opens 2px below the anchor's bottom-left corner; localToScreen gives null when
        // the anchor is not in a shown window, and then nothing is shown.
        var p = anchorNode.localToScreen(0, anchorNode.getHeight());
        if (p != null) popup.show(anchorNode, p.getX(), p.getY() + 2);
    }

    /**
     * Uses tasksTabBox as the anchor, so that setter must have been called before the first
     * toggle.
     */
    void toggleTasksPopup() {
        if (tasksPopup.isShowing()) tasksPopup.hide();
        else showPopupBelow(tasksPopup, tasksTabBox);
    }

    void toggleMessagesPopup() {
        if (messagesPopup.isShowing()) messagesPopup.hide();
        else showMessagesPopup();
    }

    /**
     * Does nothing if already open, so several incoming messages do not reopen or move the popup.
     */
    void showMessagesPopup() {
        if (!messagesPopup.isShowing()) showPopupBelow(messagesPopup, messagesTabBox);
    }

  /** Badge на Tasks бутона: видими неизпълнени задачи плюс дневници за попълване сега. */
    void updateTasksBadge() {
        if (tasksBadge == null) return;
        // Counts visible, undone tasks plus alarms due now, e.g. 3 visible tasks with 1 done and 2
        // due alarms give 4; counts above 99 show "99+" and 0 hides the badge.
        long pending = ShiftBoard.tasks.stream()
                .filter(ShiftBoard.Scheduled::isVisibleNow)
                .filter(t -> !t.done().get()).count()
                + activeAlarms.stream().filter(PendingJournalCheckResponse::dueNow).count();
        tasksBadge.setText(pending > 99 ? "99+" : String.valueOf(pending));
        tasksBadge.setVisible(pending > 0);
    }

  /** При нов message: badge-а обновява сам, popup-ът излиза на момента. */
    void startMessageBoardWatch() {
        // When the WATCH effect is disallowed no listener is created and the messageBoardListener
        // getter keeps returning null.
        if (!effects.allows(TillSideEffects.Effect.WATCH, "message board")) return;
        // Any change refreshes the counter, but the popup opens only when an added message is
        // visible now; removals and not-yet-visible additions only update the count.
        messageBoardListener = c -> {
            updateMessagesTabLabel();
            while (c.next()) {
                if (c.wasAdded() && c.getAddedSubList().stream()
                        .anyMatch(ShiftBoard.Scheduled::isVisibleNow)) {
                    showMessagesPopup();
                }
            }
        };
        ShiftBoard.messages.addListener(messageBoardListener);
    }

  /** Брояч на видимите в момента съобщения върху Messages таба. */
    void updateMessagesTabLabel() {
        if (messagesTabLabel == null) return;
        // Same visibility filter as hasVisibleMessages, so the counter and the blinking agree.
        long active = ShiftBoard.messages.stream().filter(ShiftBoard.Scheduled::isVisibleNow).count();
        messagesTabLabel.setText(active > 99 ? "99+" : String.valueOf(active));
        messagesTabLabel.setVisible(active > 0);
    }

  /**
     * На всеки 500ms обновява броячите и мига табовете с цвета panel().blink() от layout-а.
     */
    void startMessagesBlink() {
        // Every tick flips the phase and updates the tasks side even when messagesTabBox is unset;
        // only the messages part depends on that node.
        host.repeat("blink", Duration.millis(500), e -> {
            messagesBlinkOn = !messagesBlinkOn;
            updateTasksBadge();
            blinkTasksSquare();
            if (messagesTabBox == null) return;
            updateMessagesTabLabel();
            if (hasVisibleMessages()) {
                // The slot look is repainted each tick and the blink colour is appended only in
                // the on-phase, where the later background-color declaration takes effect; the
                // bell turns white in step.
                paintSlot(messagesTabBox, messagesSlotLook);
                if (messagesBlinkOn) {
                    messagesTabBox.setStyle(messagesTabBox.getStyle()
                            + " -fx-background-color: " + metrics().css(host.layout().panel().blink()) + ";");
                }
                if (messagesBell != null) {
                    messagesBell.setFill(javafx.scene.paint.Color.web(messagesBlinkOn ? "#ffffff" : "#1F2937"));
                }
            } else {
                // With no visible messages the tab gets its plain look and a dark bell, ending any
                // blink.
                paintSlot(messagesTabBox, messagesSlotLook);
                if (messagesBell != null) {
                    messagesBell.setFill(javafx.scene.paint.Color.web("#1F2937"));
                }
            }
        });
    }

  /**
     * Мига Tasks таба, докато има дневници за попълване сега; след това
     * го връща в нормален вид.
     */
    void blinkTasksSquare() {
        // Returns early when nothing is due and the tab was not blinking on the last tick, so a
        // calm tab is not repainted every 500ms; the pass right after the warning clears restores
        // the plain look.
        boolean warn = activeAlarms.stream().anyMatch(PendingJournalCheckResponse::dueNow);
        if (tasksTabBox == null || !(warn || tasksBlinking)) return;
        if (tasksSlotLook != null) {
            paintSlot(tasksTabBox, tasksSlotLook);
            if (warn && messagesBlinkOn) {
                tasksTabBox.setStyle(tasksTabBox.getStyle()
                        + " -fx-background-color: " + metrics().css(host.layout().panel().blink()) + ";");
            }
        }
        if (tasksIcon != null) {
            tasksIcon.setFill(javafx.scene.paint.Color.web(warn && messagesBlinkOn ? "#ffffff" : "#1F2937"));
        }
        tasksBlinking = warn;
    }

    /** Панел със съобщенията, видими в момента. */
    VBox buildMessagesTab() {
        VBox box = new VBox(12);
        box.setPadding(new Insets(8));
        box.setStyle("-fx-background-color: #ffffff;");

        Label placeholder = new Label("Няма активни съобщения.");
        placeholder.setStyle("-fx-text-fill: #6b7280;");

        // Every refresh rebuilds the panel from the visible messages, showing the placeholder when
        // there are none.
        Runnable refresh = () -> {
            // Не пререндерира, докато има въведен, незаписан текст.
            if (hasUnsavedJournalInput(box)) return;
            // Само съобщенията, видими в момента.
            var active = ShiftBoard.messages.stream()
                    .filter(ShiftBoard.Scheduled::isVisibleNow).toList();
            box.getChildren().clear();
            if (active.isEmpty()) {
                box.getChildren().add(placeholder);
                return;
            }
            for (ShiftBoard.ShiftMessage msg : active) {
                box.getChildren().add(buildOfficeMessageCard(msg));
            }
        };
        // Without the WATCH effect the panel still refreshes through the 30s timer, just not on
        // list changes.
        if (effects.allows(TillSideEffects.Effect.WATCH, "messages panel")) {
            var messagesListener = (ListChangeListener<ShiftBoard.ShiftMessage>) c -> refresh.run();
            ShiftBoard.messages.addListener(messagesListener);
            rebuildCleanups.add(() -> ShiftBoard.messages.removeListener(messagesListener));
        }
        // Refreshes only while the panel is in a scene, so a closed popup is not rebuilt.
        host.repeatWhileBuilt("messages", Duration.seconds(30), e -> {
            if (box.getScene() != null) refresh.run();
        });
        // Initial fill, since neither the listener nor the timer has fired yet.
        refresh.run();

        ScrollPane scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background: #ffffff; -fx-background-color: #ffffff;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox padded = new VBox(scroll);
        padded.setPrefSize(340, 320);
        padded.setMaxHeight(360);
        padded.setStyle("-fx-background-color: #ffffff;");
        return padded;
    }

    /**
     * Depth-first search through all descendants; returns true at the first TextField whose text
     * is not blank.
     */
    boolean hasUnsavedJournalInput(Parent parent) {
        for (var child : parent.getChildrenUnmodifiable()) {
            if (child instanceof javafx.scene.control.TextField field
                    && !field.getText().isBlank()) {
                return true;
            }
            if (child instanceof Parent p && hasUnsavedJournalInput(p)) return true;
        }
        return false;
    }

    VBox buildOfficeMessageCard(ShiftBoard.ShiftMessage msg) {
        Label text = new Label(msg.text());
        text.setWrapText(true);
        text.getStyleClass().add("kpi");
        // The first five characters of the local time give HH:MM, e.g. 09:05:30 becomes "09:05".
        Label time = new Label(msg.postedAt().toLocalTime().toString().substring(0, 5));
        time.getStyleClass().add("text-muted");
        VBox card = new VBox(4, text, time);
        card.setPadding(new Insets(8));
        card.setStyle("-fx-border-color: #2a7fd4; -fx-border-width: 1; "
                + "-fx-background-color: #f2f8ff; -fx-background-radius: 6px; "
                + "-fx-border-radius: 6px;");
        return card;
    }

    /** Journal fill prompts in the shift-tasks tab. */
    void renderJournalTasks(VBox box) {
        // Instance form: cards come from buildJournalTaskCard and on-demand journals open the
        // journal form with no scheduled time.
        renderJournalTasks(box, activeAlarms, onDemandJournals, this::buildJournalTaskCard,
                j -> host.openJournalForm(j.id(), j.kind(), j.name(), j.instructions(), j.form(), null));
    }

    /**
     * Static and driven only by its arguments: due checks go under a red heading and on-demand
     * journals under a grey one, each row with its own fill button.
     */
    static void renderJournalTasks(VBox box, List<PendingJournalCheckResponse> alarms,
            List<JournalResponse> onDemand, Function<PendingJournalCheckResponse, Node> card,
            Consumer<JournalResponse> fillOnDemand) {
        box.getChildren().clear();
        if (!alarms.isEmpty()) {
            var heading = new Label("Дневници за попълване");
            heading.setStyle("-fx-font-weight: bold; -fx-text-fill: #c0392b;");
            box.getChildren().add(heading);
            for (var due : alarms) box.getChildren().add(card.apply(due));
        }
        if (!onDemand.isEmpty()) {
            var heading = new Label("При нужда");
            heading.setStyle("-fx-font-weight: bold; -fx-text-fill: #6b7280;");
            box.getChildren().add(heading);
            for (var journal : onDemand) {
                var name = new Label(journal.name());
                name.setWrapText(true);
                name.setMaxWidth(210);
                var fill = new Button("+ Попълни");
                fill.setFocusTraversable(false);
                fill.setOnAction(e -> fillOnDemand.accept(journal));
                var sep = new Region();
                HBox.setHgrow(sep, Priority.ALWAYS);
                var row = new HBox(8, name, sep, fill);
                row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                box.getChildren().add(row);
            }
        }
        // Hidden and unmanaged when both lists are empty; renderJournals reads isManaged as "has
        // content", so both flags must stay in step.
        box.setVisible(!box.getChildren().isEmpty());
        // Празният блок не заема място между списъците.
        box.setManaged(!box.getChildren().isEmpty());
    }

    static String batchDueText(PendingJournalCheckResponse due) {
        // With no due time the text says the check is waiting to be closed; otherwise it shows
        // "Срок" and HH:MM, e.g. 14:30:00 becomes "Срок 14:30".
        return due.dueTime() == null
                ? "Чака приключване"
                : "Срок " + due.dueTime().toString().substring(0, 5);
    }

    HBox buildJournalTaskCard(PendingJournalCheckResponse due) {
        return journalTaskCard(due, () -> {
            // Доставката се попълва в отделна форма.
            if (due.isDelivery()) {
                host.openDeliveryForm(due);
            } else {
                host.openJournalForm(due.journalId(), due.kind(), due.journalName(),
                        due.instructions(), due.form(), due.scheduledTime());
            }
        });
    }

    static HBox journalTaskCard(PendingJournalCheckResponse due, Runnable onFill) {
        // Time prefix: HH:MM.
        var label = new Label(due.isDelivery() ? due.title()
                : (due.scheduledTime() == null
                ? due.journalName()
                : due.scheduledTime().toString().substring(0, 5) + " · " + due.journalName()));
        label.setWrapText(true);
        label.setStyle("-fx-font-weight: bold;");
        var text = new VBox(2, label);
        // A partial check shows its due text; the delivery subline is used only when the check is
        // not partial.
        if (due.partial()) {
            var extra = new Label(batchDueText(due));
            extra.setWrapText(true);
            extra.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 11px;");
            text.getChildren().add(extra);
        } else if (due.isDelivery()) {
            var sub = new Label(due.journalName() + " · проверка на място");
            sub.setWrapText(true);
            sub.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 11px;");
            text.getChildren().add(sub);
        }
        if (due.overdue()) {
            // The overdue wording follows the same order: partial first, then delivery, otherwise
            // a late check.
            String lateLabel = due.partial()
                    ? "закъсняло измерване"
                    : (due.isDelivery() ? "чака от приемането на стоката" : "закъсняла проверка");
            var warn = new Label(lateLabel);
            warn.setStyle("-fx-text-fill: #c0392b; -fx-font-size: 11px;");
            text.getChildren().add(warn);
        }
        // Caps the text column so the spacer can push the fill button to the right edge.
        text.setMaxWidth(210);
        var fillBtn = new Button("Попълни");
        fillBtn.setFocusTraversable(false);
        // Red when due now, grey otherwise; the same colour is used for the button and the border,
        // with a matching light background.
        String color = due.dueNow() ? "#c0392b" : "#6b7280";
        fillBtn.setStyle("-fx-background-color: " + color
                + "; -fx-text-fill: white; -fx-font-weight: bold;");
        fillBtn.setOnAction(e -> onFill.run());
        var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        var box = new HBox(8, text, spacer, fillBtn);
        box.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        box.setPadding(new Insets(6, 8, 6, 8));
        box.setStyle("-fx-border-color: " + color + "; -fx-border-width: 1; "
                + "-fx-background-color: " + (due.dueNow() ? "#fff8f8" : "#f9fafb")
                + "; -fx-background-radius: 6px; -fx-border-radius: 6px;");
        return box;
    }

}
