/*
 * Shows naming abbreviation rules in a table on the left, with an edit form and a test box on the
 * right. Every server call runs through runAsync: the request goes on a fresh daemon thread, and
 * its result or error is handed back to the JavaFX thread with Platform.runLater, so controls are
 * only touched there. The editing field is the state that links the parts: row selection and edit
 * fill it, and save and delete read it. Saving or deleting resets the form and reloads the table,
 * and each reload runs the test box again against the current rules.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.NameDtos;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Editor for name abbreviation rules: lists the rules, lets them be added,
 * edited and deleted, and has a test box that shows how a typed name would be
 * shortened.
 */
public final class AbbreviationsView extends BorderPane implements ModuleSection {

    private final ApiClient api;
    private final TableView<NameDtos.Abbreviation> table = new TableView<>();
    private final TextField phraseField = new TextField();
    private final TextField shortField = new TextField();
    private final TextField noteField = new TextField();
    private final CheckBox activeBox = new CheckBox("Ползва се");
    private final TextField testField = new TextField();
    private final Label testResult = new Label();
    private final StatusBanner banner = new StatusBanner();
    private final Button saveButton = new Button("Запази");
    private final Button newButton = new Button("+ Ново правило");
    private final Button deleteButton = new Button("Изтрий");

    /**
     * Rule loaded into the form, or null when the form holds a new rule; save sends a PUT when it
     * is set and a POST when it is null, and delete does nothing without it.
     */
    private NameDtos.Abbreviation editing;

    public AbbreviationsView(ApiClient api) {
        this.api = api;

        // The note and creator lambdas turn null into an empty string so those cells show nothing;
        // active is shown as "да" or "не".
        table.getColumns().setAll(List.of(
                column("Пише се", 240, NameDtos.Abbreviation::phrase),
                column("Съкращава се на", 140, NameDtos.Abbreviation::abbreviation),
                column("Ползва се", 90, a -> a.active() ? "да" : "не"),
                column("Бележка", 240, a -> a.note() == null ? "" : a.note()),
                column("От", 140, a -> a.createdBy() == null ? "" : a.createdBy())));
        table.setPlaceholder(new Label("Още няма правила. Добави първото вдясно."));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // Selecting a row loads it into the form; a null selection passes null to edit, which puts
        // the form back into new-rule mode.
        table.getSelectionModel().selectedItemProperty().addListener((o, a, selected) -> edit(selected));

        phraseField.setPromptText("кисело мляко");
        shortField.setPromptText("КМ");
        noteField.setPromptText("бележка (по избор)");
        activeBox.setSelected(true);

        saveButton.getStyleClass().add("accent");
        saveButton.setOnAction(e -> save());
        newButton.getStyleClass().add("accent");
        // edit(null) clears the table selection, which fires the listener above with null and runs
        // edit(null) a second time; both runs leave the same state.
        newButton.setOnAction(e -> edit(null));
        deleteButton.setOnAction(e -> delete());
        // Stays disabled until a rule is being edited, since there is nothing to delete before
        // that.
        deleteButton.setDisable(true);

        FlowPane buttons = new FlowPane(8, 8, saveButton, deleteButton);
        VBox form = new VBox(8,
                labelled("Пише се:", phraseField),
                labelled("Съкращава се на:", shortField),
                labelled("Бележка:", noteField),
                activeBox,
                buttons);
        form.getStyleClass().add("card");
        form.setPrefWidth(320);

        testField.setPromptText("напиши име, за да видиш как ще се запише");
        testField.textProperty().addListener((o, a, text) -> testShortening(text));
        testResult.getStyleClass().add("kpi");
        testResult.setWrapText(true);
        VBox test = new VBox(6, new Label("Проба:"), testField, testResult);
        test.getStyleClass().add("card");
        test.setPrefWidth(320);

        VBox right = new VBox(10, form, test);
        HBox content = new HBox(12, table, right);
        HBox.setHgrow(table, Priority.ALWAYS);

        setCenter(content);
        // Starts the first fetch while the view is being built, so the table fills in when the
        // response arrives.
        load();
    }

    @Override
    public List<Node> sectionActions() {
        // newButton is not part of the form's button row, so it appears only where the host places
        // these actions.
        return List.of(newButton);
    }

    @Override
    public StatusBanner sectionBanner() {
        return banner;
    }

    /**
     * The cast is unchecked because the element type comes from a collection type built at runtime
     * with the client's object mapper.
     */
    @SuppressWarnings("unchecked")
    private void load() {
        runAsync(() -> (List<NameDtos.Abbreviation>) api.get("/api/name-abbreviations",
                api.objectMapper().getTypeFactory().constructCollectionType(
                        List.class, NameDtos.Abbreviation.class)),
                rows -> {
                    table.setItems(FXCollections.observableArrayList(rows));
                    // Runs the test box again so its shown result matches the freshly loaded
                    // rules.
                    testShortening(testField.getText());
                });
    }

    private void edit(NameDtos.Abbreviation rule) {
        editing = rule;
        phraseField.setText(rule == null ? "" : rule.phrase());
        shortField.setText(rule == null ? "" : rule.abbreviation());
        noteField.setText(rule == null || rule.note() == null ? "" : rule.note());
        // A new rule starts out active; an existing one shows its own flag.
        activeBox.setSelected(rule == null || rule.active());
        deleteButton.setDisable(rule == null);
        saveButton.setText(rule == null ? "Запази" : "Запази промените");
        if (rule == null) {
            table.getSelectionModel().clearSelection();
            // The focus request is queued on the FX thread to run after the current event has been
            // handled.
            Platform.runLater(phraseField::requestFocus);
        }
    }

    private void save() {
        // A null field counts as empty, and the surrounding spaces are trimmed before the
        // required-field check.
        String phrase = phraseField.getText() == null ? "" : phraseField.getText().trim();
        String shortForm = shortField.getText() == null ? "" : shortField.getText().trim();
        if (phrase.isEmpty() || shortForm.isEmpty()) {
            // Both the phrase and its short form are required.
            showStatus("Въведи какво се пише и с какво да се съкращава.", true);
            return;
        }
        // A blank note is sent as null instead of an empty string.
        NameDtos.AbbreviationRequest request = new NameDtos.AbbreviationRequest(
                phrase, shortForm, activeBox.isSelected(),
                noteField.getText() == null || noteField.getText().isBlank()
                        ? null : noteField.getText().trim());
        NameDtos.Abbreviation target = editing;
        boolean update = target != null;
        // The mode and the rule are read now, so a selection change while the call is pending
        // does not change the id used.
        runAsync(() -> update
                ? api.put("/api/name-abbreviations/" + target.id(), request,
                NameDtos.Abbreviation.class)
                : api.post("/api/name-abbreviations", request, NameDtos.Abbreviation.class),
                saved -> {
                    showStatus("„" + saved.phrase() + "“ ще се пише „"
                            + saved.abbreviation() + "“.", false);
                    // The form is reset first, then the table is reloaded to show the saved rule
                    // as the server returned it.
                    edit(null);
                    load();
                });
    }

    private void delete() {
        // Guards against a call with no rule loaded, even though the button is disabled then.
        if (editing == null) return;
        NameDtos.Abbreviation rule = editing;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Правилото „" + rule.phrase() + " → " + rule.abbreviation()
                        + "“ ще бъде изтрито. Вече създадените артикули остават"
                        + " с имената, които имат.",
                ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText("Изтриване на правило");
        // The dialog is only given an owner window when the view is attached to a scene.
        if (getScene() != null) {
            confirm.initOwner(getScene().getWindow());
        }
        // Any answer except YES, including closing the dialog, cancels without calling the server.
        if (confirm.showAndWait().filter(b -> b == ButtonType.YES).isEmpty()) return;
        // The delete call returns nothing, so the rule is returned only to give runAsync a result
        // to pass on.
        runAsync(() -> {
            api.delete("/api/name-abbreviations/" + rule.id());
            return rule;
        }, ok -> {
            showStatus("Правилото е изтрито.", false);
            edit(null);
            load();
        });
    }

    /**
     * Asks the server how the typed name would be shortened; runs on every
     * change of the test field.
     */
    private void testShortening(String text) {
        // Empty or blank input clears the result without a server call.
        if (text == null || text.isBlank()) {
            testResult.setText("");
            return;
        }
        // The name is URL-encoded as UTF-8, so "кисело мляко" is sent with its letters
        // percent-encoded and the space as '+'. A failed call only clears the result and does not
        // use the banner.
        runAsync(() -> api.get("/api/name-abbreviations/apply?name="
                + URLEncoder.encode(text, StandardCharsets.UTF_8), NameDtos.ShortenedName.class),
                result -> testResult.setText(result.shortened()
                        + (result.applied() == null || result.applied().isEmpty()
                        ? "  (нищо не се съкращава)"
                        : "  (" + String.join(", ", result.applied()) + ")")),
                error -> testResult.setText(""));
    }

    /**
     * Puts the caption above its field in a small vertical box.
     */
    private static VBox labelled(String label, Region field) {
        Label text = new Label(label);
        VBox box = new VBox(4, text, field);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    private static <T> TableColumn<T, String> column(String title, double width,
                                                    Function<T, String> value) {
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        // The value function is applied to the row's item each time the cell value is requested.
        column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(
                value.apply(cell.getValue())));
        return column;
    }

    /**
     * Errors go to the section's status banner by default.
     */
    private <T> void runAsync(Supplier<T> call,
                              Consumer<T> onSuccess) {
        runAsync(call, onSuccess, error -> showStatus(error, true));
    }

    private <T> void runAsync(Supplier<T> call,
                              Consumer<T> onSuccess,
                              Consumer<String> onError) {
        // Each call gets its own thread; an ApiException message is shown as it is, and any other
        // RuntimeException is shown with a prefix.
        Thread worker = new Thread(() -> {
            try {
                T result = call.get();
                Platform.runLater(() -> onSuccess.accept(result));
            } catch (ApiException e) {
                Platform.runLater(() -> onError.accept(e.getMessage()));
            } catch (RuntimeException e) {
                Platform.runLater(() -> onError.accept("Неочаквана грешка: " + e));
            }
        }, "abbreviations-api");
        worker.setDaemon(true);
        worker.start();
    }

    private void showStatus(String message, boolean isError) {
        banner.show(message, isError);
    }
}
