/*
 * Adds article-group maintenance to the JavaFX desktop client: creating a subgroup, confirming
 * suggested group placements for articles, and retiring old groups. Each action fetches from or
 * posts to the server through async, which runs the call on a worker thread and hands the result
 * back to the FX thread. The suggestion and retire flows show a dialog first and send changes only
 * after the operator confirms. Results and errors go to the status callback, and groupsChanged
 * runs after placements or retirements so the caller can reload its groups. A retirement that
 * leaves articles without a group chains straight into the suggestion flow.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ArticleGroupCreateRequest;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.GroupPlacementDtos;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Article-group maintenance actions.
 *
 * <p>Two buttons:
 * <ul>
 *   <li><b>Retire old groups</b> - first shows the plan (via the /preview route) and only deletes
 *       after confirmation.</li>
 *   <li><b>Suggest groups</b> - offers group placements for articles and lets the operator untick
 *       the wrong ones before they are applied.</li>
 * </ul>
 */
final class ArticleGroupTools {

    /**
     * Used only inside the suppliers handed to async, so every request runs off the FX thread.
     */
    private final ApiClient api;
    /** The owner window for dialogs; may supply null. */
    private final Supplier<Window> owner;
    /**
     * Runs on the FX thread after placements or a retirement succeed; subgroup creation reports
     * through its own created callback instead.
     */
    private final Runnable groupsChanged;
    /** Receives status messages; true marks an error. */
    private final BiConsumer<String, Boolean> status;

    /**
     * Only stores the collaborators; nothing is shown or fetched until an action is triggered.
     */
    ArticleGroupTools(ApiClient api,
                      Supplier<Window> owner,
                      Runnable groupsChanged,
                      BiConsumer<String, Boolean> status) {
        this.api = api;
        this.owner = owner;
        this.groupsChanged = groupsChanged;
        this.status = status;
    }

    /** The two buttons in one row. */
    HBox bar() {
        Button suggest = new Button("Предложи групи");
        suggest.setOnAction(e -> openSuggestions());
        Button retire = new Button("Изтрий старите групи");
        retire.setOnAction(e -> retireOld());
        for (Button b : List.of(suggest, retire)) {
            // Lifting the max width and letting both buttons grow makes the pair stretch across
            // the whole row.
            b.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(b, Priority.ALWAYS);
        }
        return new HBox(6, suggest, retire);
    }

    // ===================================================================================
    // 1) Adding a subgroup to the selected group
    // ===================================================================================

    /**
     * Asks for a name and creates a subgroup under the selected group.
     *
     * <p>When a subgroup is selected, the new subgroup goes under that subgroup's parent.
     */
    void promptSubgroup(ArticleGroupResponse group,
                        List<ArticleGroupResponse> all,
                        Consumer<ArticleGroupResponse> created) {
        // With no group selected, an error status is shown and no dialog opens.
        if (group == null) {
            status.accept("Отвори група вляво, за да ѝ добавиш подгрупа.", true);
            return;
        }
        /* On a subgroup, the new subgroup is attached to that subgroup's parent. */
        ArticleGroupResponse parent = group.isSubgroup()
            ? all.stream().filter(g -> g.id().equals(group.parentId())).findFirst().orElse(null)
            : group;
        // If a subgroup's parentId matches no group in all, the method returns without any
        // message.
        if (parent == null) return;

        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Нова подгрупа");
        dialog.setHeaderText("Подгрупа на „" + parent.name() + "“");
        dialog.setContentText("Име на подгрупата:");
        // The dialog is attached to an owner only when the supplier yields one.
        if (owner.get() != null) dialog.initOwner(owner.get());
        // Cancel, an empty entry or only spaces all end here; a name like "  Сирена " is trimmed
        // to "Сирена".
        String name = dialog.showAndWait().map(String::trim).orElse("");
        if (name.isEmpty()) return;

        // Only the name and the parent's id are filled; the other fields are null or false.
        ArticleGroupCreateRequest request = new ArticleGroupCreateRequest(
            name, null, false, null, false, null, parent.id());
        async(() -> api.post("/api/article-groups", request, ArticleGroupResponse.class), made -> {
            status.accept("Подгрупата „" + made.name() + "“ на „" + parent.name() + "“ е създадена.",
                false);
            // The caller receives the server's record of the new subgroup, not the request.
            created.accept(made);
        });
    }

    // ===================================================================================
    // 2) Suggesting groups for articles
    // ===================================================================================

    /** Loads group suggestions and shows them in a table for confirmation. */
    void openSuggestions() {
        // The list type comes from the client's Jackson mapper, so the JSON array is read as
        // Suggestion records rather than generic maps.
        async(() -> api.get("/api/article-groups/suggestions",
                api.objectMapper().getTypeFactory().constructCollectionType(
                    List.class, GroupPlacementDtos.Suggestion.class)),
            this::showSuggestions);
    }

    private void showSuggestions(List<GroupPlacementDtos.Suggestion> found) {
        // An empty result gives an informational status and no dialog.
        if (found.isEmpty()) {
            status.accept("Няма артикули, за които програмата да е сигурна къде са - останалите се "
                + "слагат на ръка.", false);
            return;
        }
        ObservableList<Row> rows = FXCollections.observableArrayList();
        // Every Row starts ticked, so accepting without changes applies every suggestion.
        found.forEach(s -> rows.add(new Row(s)));

        TableView<Row> table = new TableView<>(rows);
        // Both the table and the column must be editable for checkbox clicks to write back into
        // each row's take property.
        table.setEditable(true);

        TableColumn<Row, Boolean> take = new TableColumn<>("✓");
        take.setCellValueFactory(d -> d.getValue().take);
        take.setCellFactory(CheckBoxTableCell.forTableColumn(take));
        take.setEditable(true);
        take.setPrefWidth(34);
        table.getColumns().add(take);
        table.getColumns().add(column("Артикул", 300, r -> r.s.articleName()));
        table.getColumns().add(column("Група", 210, r -> r.s.groupName()));
        table.getColumns().add(column("Подгрупа", 190,
            r -> r.s.subgroupName() == null ? "" : r.s.subgroupName()));
        table.getColumns().add(column("по думата", 120, r -> "„" + r.s.keyword() + "“"));
        table.setPrefSize(880, 420);
        VBox.setVgrow(table, Priority.ALWAYS);

        /* Ticks or unticks all rows at once. */
        CheckBox all = new CheckBox("Всички");
        all.setSelected(true);
        // Sets every row to the box's new state; ticking single rows does not update this box.
        all.selectedProperty().addListener((obs, was, now) -> rows.forEach(r -> r.take.set(now)));

        Label note = new Label("Програмата е сигурна за тези " + rows.size() + " артикула по думите"
            + " в името им. Махни отметката на тези, които не са верни.");
        note.setWrapText(true);

        VBox content = new VBox(8, note, all, table);
        content.setPadding(new Insets(8));

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Предложи групи");
        if (owner.get() != null) dialog.initOwner(owner.get());
        ButtonType accept = new ButtonType("Приеми избраните", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(accept, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(content);
        dialog.setResizable(true);
        // Any result other than the accept button, including closing the window, discards the
        // dialog without sending anything.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != accept) return;

        List<GroupPlacementDtos.Placement> chosen = new ArrayList<>();
        // Only ticked rows become placements; a null subgroup id is passed through unchanged.
        for (Row r : rows) {
            if (r.take.get()) {
                chosen.add(new GroupPlacementDtos.Placement(
                    r.s.articleId(), r.s.groupId(), r.s.subgroupId()));
            }
        }
        // If every row was unticked, nothing is posted and no status is shown.
        if (chosen.isEmpty()) return;

        async(() -> api.post("/api/article-groups/place", chosen, GroupPlacementDtos.Placed.class),
            placed -> {
                // With refusals "a" and "b" the suffix is " Не станаха 2: a; b"; a non-empty
                // suffix also marks the status as an error.
                String refused = placed.refused() == null || placed.refused().isEmpty()
                    ? "" : " Не станаха " + placed.refused().size() + ": "
                        + String.join("; ", placed.refused());
                status.accept("Подредени в група: " + placed.placed() + " артикула." + refused,
                    !refused.isEmpty());
                // Runs even when some placements were refused, because the others may have been
                // applied.
                groupsChanged.run();
            });
    }

    /**
     * Pairs one suggestion with the tick the operator can change; the table reads and writes take
     * directly.
     */
    private static final class Row {
        final GroupPlacementDtos.Suggestion s;
        final SimpleBooleanProperty take = new SimpleBooleanProperty(true);
        Row(GroupPlacementDtos.Suggestion s) { this.s = s; }
    }

    private static TableColumn<Row, String> column(String title, double width,
                                                   Function<Row, String> value) {
        TableColumn<Row, String> c = new TableColumn<>(title);
        // The text is computed once per cell value request and wrapped in a new property, so the
        // column is display-only.
        c.setCellValueFactory(d -> new SimpleStringProperty(value.apply(d.getValue())));
        c.setPrefWidth(width);
        c.setEditable(false);
        return c;
    }

    // ===================================================================================
    // Deleting the old groups
    // ===================================================================================

    void retireOld() {
        // Only the preview is fetched here; nothing is deleted until confirmRetire posts after
        // confirmation.
        async(() -> api.get("/api/article-groups/retire-old/preview", GroupPlacementDtos.Retired.class),
            this::confirmRetire);
    }

    /** Shows the previewed plan and deletes only after confirmation. */
    private void confirmRetire(GroupPlacementDtos.Retired plan) {
        if (plan.deleted().isEmpty()) {
            // With nothing to delete, an empty kept list means no old groups exist; otherwise the
            // kept explanations are joined with spaces.
            status.accept(plan.kept().isEmpty()
                ? "Няма стари групи - всички са от готовите."
                : "Не остана група за изтриване. " + String.join(" ", plan.kept()), false);
            return;
        }
        Alert ask = new Alert(Alert.AlertType.CONFIRMATION);
        ask.setTitle("Изтрий старите групи");
        ask.setHeaderText("Ще бъдат изтрити " + plan.deleted().size() + " групи");
        // The same plan text as after deletion, but with the wording used before it.
        ask.getDialogPane().setContent(say(plan, true));
        if (owner.get() != null) ask.initOwner(owner.get());

        ButtonType delete = new ButtonType("Изтрий", ButtonBar.ButtonData.OK_DONE);
        ask.getButtonTypes().setAll(delete, ButtonType.CANCEL);
        // Only the custom delete button continues; cancel or closing the alert stops here.
        if (ask.showAndWait().orElse(ButtonType.CANCEL) != delete) return;

        // The POST has no body, and the reply uses the same Retired shape to report what was
        // actually done.
        async(() -> api.post("/api/article-groups/retire-old", null, GroupPlacementDtos.Retired.class),
            done -> {
                status.accept("Изтрити групи: " + done.deleted().size()
                    + "; преместени артикули: " + done.moved()
                    + "; без група: " + done.withoutGroup() + ".", false);
                groupsChanged.run();
                if (done.withoutGroup() > 0) {
                    // Starts a second async fetch, so the suggestions dialog appears after this
                    // status has been shown.
                    openSuggestions(); // offer placements for the articles left without a group
                }
            });
    }

    /**
     * Describes what is deleted and what is moved; {@code beforehand} selects the wording used
     * before the deletion.
     */
    static VBox say(GroupPlacementDtos.Retired plan, boolean beforehand) {
        // Lines follow a fixed order: deleted names, moved count, the without-group line only when
        // positive, returned groups only when any exist, then one line per kept group.
        List<String> lines = new ArrayList<>();
        // beforehand changes only this prefix; every other line reads the same before and after
        // deletion.
        lines.add((beforehand ? "Отиват: " : "Изтрити: ")
            + String.join(", ", plan.deleted()) + ".");
        lines.add("Артикули, които минават в готовата група от същия вид: " + plan.moved() + ".");
        if (plan.withoutGroup() > 0) {
            lines.add("Остават без група: " + plan.withoutGroup()
                + " - след това ще ти предложа къде да отидат тези, за които програмата е сигурна.");
        }
        if (!plan.created().isEmpty()) {
            lines.add("Готови групи, които се връщат (името им беше заето от стара група): "
                + String.join(", ", plan.created()) + ".");
        }
        for (String kept : plan.kept()) {
            lines.add("Остава: " + kept + ".");
        }
        VBox box = new VBox(6);
        for (String line : lines) {
            Label label = new Label(line);
            label.setWrapText(true);
            // Wrapping at 560 pixels keeps long name lists from widening the dialog.
            label.setMaxWidth(560);
            box.getChildren().add(label);
        }
        return box;
    }

    // ===================================================================================
    // Asynchrony - the call runs on a worker thread, the result is handled on the FX thread
    // ===================================================================================

    private <T> void async(Supplier<T> call, Consumer<T> then) {
        // Each call gets its own thread, so two quick clicks run two requests in parallel.
        Thread worker = new Thread(() -> {
            try {
                T result = call.get();
                // The success callback goes through runLater because it updates controls and shows
                // dialogs, which must happen on the FX thread.
                Platform.runLater(() -> then.accept(result));
            } catch (ApiException e) {
                // API errors show their own message, while other runtime exceptions get a generic
                // prefix.
                Platform.runLater(() -> status.accept(e.getMessage(), true));
            } catch (RuntimeException e) {
                Platform.runLater(() -> status.accept("Грешка: " + e.getMessage(), true));
            }
        }, "article-group-tools");
        // A daemon thread keeps a pending request from holding the application open on exit.
        worker.setDaemon(true);
        worker.start();
    }
}
