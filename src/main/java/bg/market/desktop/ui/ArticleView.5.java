package bg.market.desktop.ui;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleGroupCreateRequest;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.PagedResponse;
import bg.market.desktop.dto.TaxGroupResponse;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public final class ArticleView extends ModulePage {

    private final ApiClient api;

    // Left column: search over the whole assortment; the checked articles and the
    // current page are kept across "Load more".
    private final Label groupMembershipTitle = new Label();
    private final TextField groupAddSearchField = new TextField();
    private final ListView<ArticleResponse> groupAddResults = new ListView<>();
    private final Button loadMoreGroupAddButton = new Button("Зареди още");
    private final Button addToGroupButton = new Button("Добави в групата");
    private final Set<UUID> checkedForGroupAdd = new HashSet<>();
    private int groupAddSearchPage = 0;
    private String lastGroupAddSearchTerm = "";
    private final PauseTransition groupAddSearchDebounce = new PauseTransition(Duration.millis(300));
    private final Button showGroupInArticlesButton = new Button("Покажи в „Всички артикули“");
    private ArticleGroupResponse openGroup;

    // Mirror column on the right: members of the open group.
    private final TextField groupMembersSearchField = new TextField();
    private final ListView<ArticleResponse> groupMembersResults = new ListView<>();
    private final Button removeFromGroupButton = new Button("Извади от групата");
    private final Button loadMoreGroupMembersButton = new Button("Зареди още");
    private final Set<UUID> checkedForGroupRemove = new HashSet<>();
    private int groupMembersSearchPage = 0;
    private String lastGroupMembersSearchTerm = "";
    private final PauseTransition groupMembersSearchDebounce = new PauseTransition(Duration.millis(300));

    // A generation guard: member searches can overlap, and an older one answering late
    // must not overwrite the newer results (or the "Load more" visibility).
    private final AtomicInteger groupMembersSearchGeneration = new AtomicInteger(0);

    // Settings of the open group: name, bulk markup, tax group, loyalty exclusion and delete.
    private final TextField groupNameField = new TextField();
    private final Button renameGroupButton = new Button("Преименувай");
    private final TextField groupBulkMarkupField = new TextField();
    private final Button applyBulkMarkupButton = new Button("Приложи");
    private final ComboBox<TaxGroupResponse> groupTaxGroupCombo = new ComboBox<>();
    private final Button applyGroupTaxGroupButton = new Button("Приложи");
    private final CheckBox groupLoyaltyExcludedCheck = new CheckBox("Без отстъпка по клиентска карта");
    private final Button deleteGroupButton = new Button("Изтрий групата");
    private final ComboBox<TaxGroupResponse> taxGroupCombo = new ComboBox<>();

    /** Group membership pane. Left -> a search by name over the whole assortment
     * + a checkbox list + "Добави в групата (N)".
     * Right -> articles already in the group + a search; the checked
     * ones are removed with "Извади от групата". The group settings column sits beside them. */
    private Node buildGroupMembershipPane() {
        groupMembershipTitle.getStyleClass().add("detail-title");

        // left column: a debounced live search by name over the whole assortment + checkbox list.
        groupAddSearchField.setPromptText("Пиши буква/дума от името... (напр. \"кис\")");
        groupAddSearchField.getStyleClass().add("search-field");
        groupAddSearchField.setPrefWidth(220);
        groupAddSearchField.setMaxWidth(220);
        groupAddSearchField.textProperty().addListener((obs, old, term) -> {
            lastGroupAddSearchTerm = term;
            // A new term starts again at page 0 so "Load more" continues from the right page.
            groupAddSearchPage = 0;
            groupAddSearchDebounce.stop();
            // The handler is replaced on each keystroke so only the last term is searched, 300 ms
            // after typing stops.
            groupAddSearchDebounce.setOnFinished(e -> runGroupAddSearch(term, 0, true));
            groupAddSearchDebounce.playFromStart();
        });

        groupAddResults.setCellFactory(list -> new ListCell<>()
        {
            private final CheckBox checkBox = new CheckBox();

            {
                checkBox.setFocusTraversable(false);
                checkBox.setOnAction(e ->

                {
                    ArticleResponse item = getItem();
                    // A reused cell can be empty when clicked; without this check a null item
                    // would reach the set.
                    if (item == null) return;
                    if (checkBox.isSelected()) checkedForGroupAdd.add(item.id());
                    else checkedForGroupAdd.remove(item.id());
                    updateAddToGroupButtonText();
                    // move the list focus to the clicked row so Space/Enter continue from there
                    if (getIndex() >= 0) {
                        groupAddResults.getFocusModel().focus(getIndex());
                        groupAddResults.requestFocus();
                    }
                });
            }

            @Override
            protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    // Cells are reused while scrolling, so the checked state must be restored from
                    // the set on every update instead of kept in the checkbox.
                    checkBox.setSelected(checkedForGroupAdd.contains(item.id()));
                    checkBox.setText(item.name() + "  (" + item.salePrice().setScale(2, RoundingMode.HALF_UP) + " €)");
                    setGraphic(checkBox);
                    setText(null);
                }
            }
        });
        groupAddResults.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.ENTER) {
                ArticleResponse item = groupAddResults.getFocusModel().getFocusedItem();
                if (item != null) {
                    // toggle: add, or remove if it was already checked
                    if (!checkedForGroupAdd.add(item.id())) checkedForGroupAdd.remove(item.id());
                    updateAddToGroupButtonText();
                    // The cells read their checkbox state from the set only in updateItem, so a
                    // refresh is needed for the keyboard toggle to show.
                    groupAddResults.refresh();
                }
                // The event is consumed even when nothing is focused, so Space/Enter never reach
                // the default list handling.
                event.consume();
            }
        });

        loadMoreGroupAddButton.setVisible(false);
        loadMoreGroupAddButton.setOnAction(e ->
                runGroupAddSearch(lastGroupAddSearchTerm, ++groupAddSearchPage, false));

        addToGroupButton.getStyleClass().add("accent");
        addToGroupButton.setDisable(true);
        addToGroupButton.setOnAction(e -> addCheckedArticlesToGroup());

        // The left and right columns share the same fixed width.
        loadMoreGroupAddButton.setPrefWidth(220);
        loadMoreGroupAddButton.setMaxWidth(220);
        addToGroupButton.setPrefWidth(220);
        addToGroupButton.setMaxWidth(220);
        groupAddResults.setPrefWidth(220);
        groupAddResults.setMaxWidth(220);
        VBox.setVgrow(groupAddResults, Priority.ALWAYS);

        // Right column — members of the group, same width as the add column.
        groupMembersResults.setPrefWidth(220);
        groupMembersResults.setMaxWidth(220);
        VBox.setVgrow(groupMembersResults, Priority.ALWAYS);
        groupMembersResults.setCellFactory(list -> new ListCell<>()

        {
            private final CheckBox checkBox = new CheckBox();

            {
                checkBox.setFocusTraversable(false);
                checkBox.setOnAction(e ->

                {
                    ArticleResponse item = getItem();
                    if (item == null) return;
                    if (checkBox.isSelected()) checkedForGroupRemove.add(item.id());
                    else checkedForGroupRemove.remove(item.id());
                    updateRemoveFromGroupButtonText();
                    if (getIndex() >= 0) {
                        groupMembersResults.getFocusModel().focus(getIndex());
                        groupMembersResults.requestFocus();
                    }
                });
            }

            @Override
            protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    checkBox.setSelected(checkedForGroupRemove.contains(item.id()));
                    checkBox.setText(item.name() + "  (" + item.salePrice().setScale(2, RoundingMode.HALF_UP) + " €)");
                    setGraphic(checkBox);
                    setText(null);
                }
            }
        });
        groupMembersResults.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.ENTER) {
                ArticleResponse item = groupMembersResults.getFocusModel().getFocusedItem();
                if (item != null) {
                    if (!checkedForGroupRemove.add(item.id())) checkedForGroupRemove.remove(item.id());
                    updateRemoveFromGroupButtonText();
                    groupMembersResults.refresh();
                }
                event.consume();
            }
        });

        removeFromGroupButton.setDisable(true);
        removeFromGroupButton.setPrefWidth(220);
        removeFromGroupButton.setMaxWidth(220);
        removeFromGroupButton.setOnAction(e -> removeCheckedArticlesFromGroup());

        // Right column search mirrors the left one: a debounced live search.
        groupMembersSearchField.setPromptText("Пиши буква/дума от името... (напр. \"кис\")");
        groupMembersSearchField.getStyleClass().add("search-field");
        groupMembersSearchField.setPrefWidth(220);
        groupMembersSearchField.setMaxWidth(220);
        groupMembersSearchField.textProperty().addListener((obs, old, term) -> {
            lastGroupMembersSearchTerm = term;
            groupMembersSearchPage = 0;
            groupMembersSearchDebounce.stop();
            // Like the left column, only the last term is searched after 300 ms of quiet.
            groupMembersSearchDebounce.setOnFinished(e -> runGroupMembersSearch(term, 0, true));
            groupMembersSearchDebounce.playFromStart();
        });
        loadMoreGroupMembersButton.setVisible(false);

        // Same fixed width as the left column.
        loadMoreGroupMembersButton.setPrefWidth(220);
        loadMoreGroupMembersButton.setMaxWidth(220);
        loadMoreGroupMembersButton.setOnAction(e ->
                runGroupMembersSearch(lastGroupMembersSearchTerm, ++groupMembersSearchPage, false));

        // Rows above and below the columns pair the left and right controls.
        HBox searchFieldsRow = new HBox(24, groupAddSearchField, groupMembersSearchField);
        HBox actionButtonsRow = new HBox(24, addToGroupButton, removeFromGroupButton);
        HBox loadMoreButtonsRow = new HBox(24, loadMoreGroupAddButton, loadMoreGroupMembersButton);

        VBox groupSettingsColumn = buildGroupSettingsColumn();

        HBox centerRow = new HBox(24, groupAddResults, groupMembersResults, groupSettingsColumn);

        // Group title + show-in-all-articles button in a line above the search fields.
        // minWidth=NEGATIVE_INFINITY (USE_PREF_SIZE) keeps the button at its label size.
        showGroupInArticlesButton.setMinWidth(Double.NEGATIVE_INFINITY);
        showGroupInArticlesButton.setOnAction(e -> showGroupInArticles());
        // minWidth 0 lets a long group name shrink and be trimmed with a center ellipsis
        // instead of widening the row.
        groupMembershipTitle.setMinWidth(0);
        groupMembershipTitle.setTextOverrun(OverrunStyle.CENTER_WORD_ELLIPSIS);
        HBox titleRow = new HBox(12, groupMembershipTitle, showGroupInArticlesButton);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        // Top = the title + search fields; bottom = the action buttons
        // and the "Зареди още" of both columns.
        VBox topBox = new VBox(8, titleRow, searchFieldsRow);
        VBox bottomBox = new VBox(8, actionButtonsRow, loadMoreButtonsRow);
        BorderPane pane = new BorderPane();
        pane.setTop(topBox);
        pane.setCenter(centerRow);
        pane.setBottom(bottomBox);

        // Some space around the center row, and a horizontal padding from the window edges.
        BorderPane.setMargin(centerRow, new Insets(8, 0, 8, 0));
        pane.setPrefWidth(1000);
        pane.setPadding(new Insets(0, 12, 0, 12));
        return pane;
    }

    /**
     * Shows the count of checked articles and disables the button when none are checked.
     */
    private void updateAddToGroupButtonText() {
        int n = checkedForGroupAdd.size();
        addToGroupButton.setText(n == 0 ? "Добави в групата" : "Добави в групата (" + n + ")");
        addToGroupButton.setDisable(n == 0);
    }

    /**
     * Same count-and-disable rule for the removal button.
     */
    private void updateRemoveFromGroupButtonText() {
        int n = checkedForGroupRemove.size();
        removeFromGroupButton.setText(n == 0 ? "Извади от групата" : "Извади от групата (" + n + ")");
        removeFromGroupButton.setDisable(n == 0);
    }

    /** Searches the members of the open group by the term; replaces or appends the page like the left one. */
    private void runGroupMembersSearch(String term, int page, boolean replace) {
        if (openGroup == null) return;
        // This is now the newest query; its response is checked against it below.
        final int myGeneration = groupMembersSearchGeneration.incrementAndGet();
        // The term goes through encode before joining the query string, so spaces, "&" or "=" in
        // it cannot split the parameters; pages are fixed at 20 items and page numbers start at 0.
        String path = "/api/products/by-group/" + openGroup.id() + "/search?q=" + encode(term) + "&page=" + page + "&size=20";
        runAsync(
                () -> (PagedResponse<ArticleResponse>) api.get(path, api.objectMapper().getTypeFactory().constructParametricType(
                        PagedResponse.class, ArticleResponse.class)),
                result -> {
                    // A newer query was launched meanwhile - drop this stale response.
                    if (myGeneration != groupMembersSearchGeneration.get()) return;
                    // Replace is used for a fresh term (page 0) and append for "Load more", so the
                    // list only ever grows within one term.
                    if (replace) groupMembersResults.getItems().setAll(result.items());
                    else groupMembersResults.getItems().addAll(result.items());
                    // The button follows the last applied page only; a stale page never gets here,
                    // so it cannot re-show "Load more" for an older term.
                    loadMoreGroupMembersButton.setVisible(result.hasMore());
                });
    }

    /** Removes the checked articles from the open group one by one, reporting each failure,
     * and then refreshes the group views. */
    private void removeCheckedArticlesFromGroup() {
        if (openGroup == null || checkedForGroupRemove.isEmpty()) return;
        UUID groupId = openGroup.id();
        // A copy of the checked set is taken so that clicks during the run do not change the queue
        // being walked; the set itself is cleared only when the queue is done.
        List<UUID> queue = new ArrayList<>(checkedForGroupRemove);
        int total = queue.size();
        // The button stays disabled for the whole run so a second click cannot start a parallel
        // queue; it is re-enabled by the text update at the end.
        removeFromGroupButton.setDisable(true);
        banner().progress("Изваждане на " + total + " артикул(а)…");
        // Removals run strictly one after another through callbacks rather than in parallel, so
        // the counts and the failure list are built in queue order with no shared mutation across
        // threads.
        removeNextCheckedArticle(queue, 0, total, groupId, new ArrayList<>());
    }

    /** One element from the removal queue; when it runs out - a report and a refresh of the group views. */
    private void removeNextCheckedArticle(List<UUID> queue, int index, int total, UUID groupId, List<String> failures) {
        // End of the queue, also reached at once for an empty list. With 5 checked and 2 failures
        // the message reads 3 of 5 plus the two failed ids.
        if (index >= queue.size()) {
            checkedForGroupRemove.clear();
            updateRemoveFromGroupButtonText();
            String message = failures.isEmpty()
                    ? "Извадени " + total + " от " + total + " артикула от групата \"" + openGroup.name() + "\"."
                    : "Извадени " + (total - failures.size()) + " от " + total + " - неуспешно за: " + String.join(", ", failures);
            showStatus(message, !failures.isEmpty());
            // The refresh gets the group id captured at the start, so it can skip the refresh if
            // another group was opened meanwhile.
            refreshGroupViewsIfStillActive(groupId);
            return;
        }
        UUID articleId = queue.get(index);
        runAsync(
                () -> {
                    api.delete("/api/products/" + articleId + "/groups/" + groupId);
                    return null;
                },
                v -> removeNextCheckedArticle(queue, index + 1, total, groupId, failures),
                error -> {
                    failures.add(articleId.toString());
                    removeNextCheckedArticle(queue, index + 1, total, groupId, failures);
                });
    }

    /** The group settings column: name + rename, bulk markup,
     * bulk tax group, loyalty exclusion and deletion of the group. */
    private VBox buildGroupSettingsColumn() {
        groupNameField.setPromptText("Име на групата");
        VBox nameSection = new VBox(4, new Label("Име на групата:"), groupNameField, renameGroupButton);
        renameGroupButton.setOnAction(e -> renameCurrentGroup());

        groupBulkMarkupField.setPromptText("Напр. 20");
        VBox markupSection = new VBox(4, new Label("Надценка (всички):"), fieldWithSuffix(groupBulkMarkupField, "%"), applyBulkMarkupButton);
        applyBulkMarkupButton.setOnAction(e -> applyBulkMarkupToGroup());

        groupTaxGroupCombo.setPromptText("Избери данъчна група");
        // shares the item list of the article tax group combo
        groupTaxGroupCombo.setItems(taxGroupCombo.getItems());
        groupTaxGroupCombo.setConverter(comboConverter(tg -> "Група " + tg.fiscalTaxGroupLabel() + " (" + tg.vatPercent() + "%)"));
        VBox taxGroupSection = new VBox(4, new Label("Данъчна група (всички):"), groupTaxGroupCombo, applyGroupTaxGroupButton);
        applyGroupTaxGroupButton.setOnAction(e -> applyBulkTaxGroupToGroup());

        groupLoyaltyExcludedCheck.setOnAction(e -> toggleGroupLoyaltyExclusion());

        // The three sections side by side; their inputs and buttons get a fixed width.
        for (Control c : List.of(groupNameField, renameGroupButton, groupBulkMarkupField,
                applyBulkMarkupButton, groupTaxGroupCombo, applyGroupTaxGroupButton)) {
            c.setPrefWidth(150);
            c.setMaxWidth(150);
        }
        HBox topRow = new HBox(16, nameSection, markupSection, taxGroupSection);
        deleteGroupButton.getStyleClass().add("danger");
        deleteGroupButton.setOnAction(e -> deleteCurrentGroup());

        // The delete button sits alone on its own row, aligned to the right.
        HBox deleteRow = new HBox(deleteGroupButton);
        deleteRow.setAlignment(Pos.CENTER_RIGHT);

        // A growing spacer pushes the delete row to the bottom of the column.
        Region groupSettingsSpacer = new Region();
        VBox.setVgrow(groupSettingsSpacer, Priority.ALWAYS);

        VBox column = new VBox(16, topRow, groupLoyaltyExcludedCheck, groupSettingsSpacer, deleteRow);
        return column;
    }

    /** Asks a YES/NO confirmation; true only when YES is chosen. */
    private boolean confirmChange(String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        alert.setTitle("Потвърждение");
        alert.setHeaderText(null);
        // The owner is set only once the view is in a scene; otherwise the dialog opens without a
        // parent window.
        if (getScene() != null) alert.initOwner(getScene().getWindow());
        // Closing the dialog without choosing counts as NO.
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    /** Renames the open group after confirmation. Only the name changes - the other
     * parameters are sent as they were. */
    private void renameCurrentGroup() {
        if (openGroup == null) return;
        String newName = groupNameField.getText().trim();
        // An empty name or an unchanged one sends no request.
        if (newName.isEmpty() || newName.equals(openGroup.name())) return;
        if (!confirmChange("Ще преименуваш групата от \"" + openGroup.name() + "\" на \"" + newName + "\". Продължаваш ли?")) {
            // On NO the field goes back to the current name so it does not keep showing a name
            // that was never saved.
            groupNameField.setText(openGroup.name());
            return;
        }
        // The request carries all the other fields from the open group unchanged, so a rename does
        // not reset the markup or loyalty settings.
        ArticleGroupCreateRequest request = new ArticleGroupCreateRequest(
                newName, openGroup.description(), openGroup.excludedFromLoyaltyCardDiscount(),
                openGroup.defaultMarkupPercent(), openGroup.fixedMarkup(), openGroup.maxMarkupPercent()
        );
        runAsync(
                () -> api.put("/api/article-groups/" + openGroup.id(), request, ArticleGroupResponse.class),
                updated -> {
                    // The server response replaces the open group, so the later requests use the
                    // saved values.
                    applyUpdatedGroup(updated);
                    showStatus("Групата е преименувана на „" + updated.name() + "“.", false);
                });
    }

}
