package bg.market.desktop.ui;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.PagedResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public final class ArticleView extends ModulePage {

    private final ApiClient api;

    private final TextField searchField = new TextField();
    private final ListView<ArticleResponse> searchResults = new ListView<>();
    private final javafx.scene.control.Button loadMoreButton = new javafx.scene.control.Button("Зареди още");
    /** Group whose articles the Search tab lists; null = all articles. */
    private ArticleGroupResponse currentGroupFilter;
    private final MenuButton listViewMenu = new MenuButton("Всички артикули");
    private int searchPage = 0;
    private String lastSearchTerm = "";
    private final AtomicInteger searchGeneration = new AtomicInteger(0);

    /** Synthetic first row of the groups list; picking it lists all articles. */
    static final ArticleGroupResponse ALL_ARTICLES_ROW = new ArticleGroupResponse(
            new UUID(0L, 0L), "Всички артикули", null, false, null, false, null);

    private final ListView<ArticleGroupResponse> groupsList = new ListView<>();
    private final Button newGroupButton = new Button("+ Нова група");
    private final Button newSubgroupButton = new Button("+ Подгрупа");
    private ArticleGroupTools groupTools;
    private ArticleGroupResponse openGroup;
    private final ListDetailSplit groupsSplit;
    private final TableView<ArticleResponse> globalEditQueue = new TableView<>();
    private final ObservableList<ArticleResponse> globalEditItems = FXCollections.observableArrayList();
    private final Label globalEditStatus = new Label();
    private final ComboBox<Object> globalEditScope = new ComboBox<>();
    private final ArticleGroupFields groupFields = new ArticleGroupFields(this::lookupGroupPlace);
    private List<ArticleGroupResponse> allGroups = List.of();
    private boolean repopulatingGroups;

    private Button buildNewArticleButton() {
        Button newArticleButton = new Button("+ Нов артикул");
        newArticleButton.getStyleClass().add("accent");
        newArticleButton.setOnAction(e -> {
            banner().clear();
            clearForm();
            showForm();
        });
        return newArticleButton;
    }

    private ListDetailSplit buildGroupsSplit() {
        groupsList.getItems().setAll(ALL_ARTICLES_ROW);
        groupsList.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(ArticleGroupResponse item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.name());
                // Subgroups get a wider left padding so they appear nested under their parent
                // group.
                setStyle(empty || item == null || !item.isSubgroup()
                        ? "" : "-fx-padding: 2 4 2 24;");
            }
        });
        groupsList.setPlaceholder(new Label("Няма групи"));
        groupsList.getSelectionModel().selectedItemProperty().addListener((obs, old, picked) -> {
            // Setting the items and restoring the selection fire this listener; while the list is
            // being rebuilt, those events must not open or close panes.
            if (repopulatingGroups) {
                return;
            }
            if (picked == ALL_ARTICLES_ROW) {
                // Deferred because clearing the selection inside its own change listener would
                // re-enter this listener mid-change. Clearing it lets the same row be picked again
                // later.
                Platform.runLater(() -> groupsList.getSelectionModel().clearSelection());
                showAllArticles();
            } else if (picked != null) {
                openGroupMembershipPane(picked);
            }
        });

        newGroupButton.getStyleClass().add("accent");
        newGroupButton.setMaxWidth(Double.MAX_VALUE);
        newGroupButton.setOnAction(e -> promptCreateGroup());
        groupTools = new ArticleGroupTools(api, () -> getScene() == null ? null : getScene().getWindow(),
                this::refreshGroupsList, this::showStatus);
        // The new subgroup is appended locally first so it can be opened at once, and is opened
        // right after the list refresh starts; the refresh later replaces allGroups with the
        // server copy.
        newSubgroupButton.setOnAction(e -> groupTools.promptSubgroup(openGroup, allGroups, made -> {
            allGroups = Stream.concat(allGroups.stream(), Stream.of(made)).toList();
            refreshGroupsList();
            openGroupMembershipPane(made);
        }));
        HBox newButtons = new HBox(6, newGroupButton, newSubgroupButton);
        HBox.setHgrow(newGroupButton, Priority.ALWAYS);
        ListPane pane = ListPane.of(null, groupsList)
                .header(new VBox(6, newButtons, groupTools.bar()));
        pane.getStyleClass().add("list-serves-detail");
        ListDetailSplit split = new ListDetailSplit("articles.split.groups", pane);
        split.setEmptyText("Избери група от списъка отляво\nили натисни „+ Нова група“ над него.");
        split.setOnClose(() -> {
            banner().clear();
            closeOpenGroup();
        });
        return split;
    }

    private void closeOpenGroup() {
        openGroup = null;
        groupsList.getSelectionModel().clearSelection();
        groupsSplit.showEmpty();
    }

    private void populateGroupsList() {
        List<ArticleGroupResponse> rows = new ArrayList<>();
        rows.add(ALL_ARTICLES_ROW);
        rows.addAll(allGroups);
        // Captured before setAll, because replacing the items can drop the selection and trigger
        // listeners that reset openGroup.
        ArticleGroupResponse keep = openGroup;
        repopulatingGroups = true;
        try {
            groupsList.getItems().setAll(rows);
            if (keep != null) {
                // Fresh instance of the same group - equals/selects by id.
                allGroups.stream().filter(g -> g.id().equals(keep.id()))
                        .findFirst().ifPresent(g -> groupsList.getSelectionModel().select(g));
            }
        } finally {
            repopulatingGroups = false;
        }
        // The open group has no match among the fresh groups, so the pane is closed instead of
        // showing a group that no longer exists.
        if (keep != null && groupsList.getSelectionModel().getSelectedItem() == null) {
            closeOpenGroup(); // its group was deleted
        }
    }

    private void refreshGroupsList() {
        runAsync(() -> (List<ArticleGroupResponse>) api.get("/api/article-groups", api.objectMapper().getTypeFactory()
                        .constructCollectionType(List.class, ArticleGroupResponse.class)),
                groups -> {
                    allGroups = groups;
                    groupFields.setGroups(groups);
                    populateGroupsList();
                },
                error -> showStatus("Групите не се заредиха - " + error, true));
    }

    private void fillListViewMenu() {
        javafx.scene.control.MenuItem all = new javafx.scene.control.MenuItem("Всички артикули");
        all.setOnAction(e -> showAllArticles());
        listViewMenu.getItems().setAll(all, new javafx.scene.control.SeparatorMenuItem());
        for (ArticleGroupResponse group : allGroups) {
            javafx.scene.control.MenuItem item =
                    new javafx.scene.control.MenuItem((group.isSubgroup() ? "      " : "") + group.name());
            // Group names are shown literally; without this an underscore in a name would be taken
            // as a mnemonic marker.
            item.setMnemonicParsing(false);
            item.setOnAction(e -> listGroup(group));
            listViewMenu.getItems().add(item);
        }
        if (allGroups.isEmpty()) {
            javafx.scene.control.MenuItem none = new javafx.scene.control.MenuItem("Няма групи");
            none.setDisable(true);
            listViewMenu.getItems().add(none);
        }
        // No groups loaded yet: fetch once and rebuild.
        if (!listViewMenu.isShowing() && allGroups.isEmpty()) {
            runAsync(() -> (List<ArticleGroupResponse>) api.get("/api/article-groups", api.objectMapper().getTypeFactory()
                            .constructCollectionType(List.class, ArticleGroupResponse.class)),
                    groups -> {
                        // Applied only if groups are still empty, so a list loaded by another path
                        // meanwhile is not replaced; an empty reply leaves the menu as it is and
                        // stops further fetches.
                        if (!groups.isEmpty() && allGroups.isEmpty()) {
                            allGroups = groups;
                            fillListViewMenu();
                        }
                    }, error -> { /* silent */ });
        }
    }

    /** Lists all articles of one group (the "List View" menu). */
    private void listGroup(ArticleGroupResponse group) {
        currentGroupFilter = group;
        showGroupFilter();
        select("articles");
        searchField.clear();
        // The term and page are reset so Load More continues this group listing from page 0, not
        // an earlier search.
        lastSearchTerm = "";
        searchPage = 0;
        runSearch("", 0, true);
    }

    /** Opens the open group's articles in Search. */
    private void showGroupInArticles() {
        if (openGroup == null) {
            return;
        }
        currentGroupFilter = openGroup;
        showGroupFilter();
        select("articles");
        searchField.clear();
        lastSearchTerm = "";
        searchPage = 0;
        runSearch("", 0, true);
    }

    private void showAllArticles() {
        select("articles");
        currentGroupFilter = null;
        showGroupFilter();
        lastSearchTerm = "";
        searchPage = 0;
        // Clearing a non-empty field starts the search itself; an empty one
        // needs an explicit search.
        if (searchField.getText().isEmpty()) {
            runSearch("", 0, true);
        } else {
            searchField.clear();
        }
    }

    /**
     * Lists every article when the module opens. A failed attempt retries a
     * few times, with a growing pause, as long as nothing else has been
     * searched or listed meanwhile; only the last failure is shown.
     */
    private void listEveryArticleAtOpen(int attempt) {
        runSearch("", 0, true, error -> {
            // Stop retrying once the user has searched, picked a group or already has results. A
            // retry would list all articles over their view.
            if (currentGroupFilter != null || !lastSearchTerm.isBlank()
                    || !searchResults.getItems().isEmpty()) {
                return;
            }
            // Five attempts in all (0 to 4); only the last failure reaches the status line.
            if (attempt + 1 >= 5) {
                showStatus(error, true);
                return;
            }
            javafx.animation.PauseTransition retry =
                    new javafx.animation.PauseTransition(javafx.util.Duration.seconds(1 + attempt));
            retry.setOnFinished(ev -> {
                // Checked again after the pause, because the user may have started a search or
                // chosen a group while it ran.
                if (currentGroupFilter == null && lastSearchTerm.isBlank()
                        && searchResults.getItems().isEmpty()) {
                    listEveryArticleAtOpen(attempt + 1);
                }
            });
            retry.play();
        });
    }

    private void runSearch(String term, int page, boolean replace) {
        runSearch(term, page, replace, error -> showStatus(error, true));
    }

    /** The error goes to the caller - the opening load retries instead. */
    private void runSearch(String term, int page, boolean replace, Consumer<String> onError) {
        // Each search takes a new number; a reply is applied only if no later search started, so
        // slow older pages never overwrite newer results.
        int myGeneration = searchGeneration.incrementAndGet();
        // With a group filter the search runs within that group; otherwise over all articles.
        // Pages hold 20 items.
        String path = currentGroupFilter != null
                ? "/api/products/by-group/" + currentGroupFilter.id() + "/search?q=" + encode(term) + "&page=" + page + "&size=20"
                : "/api/products/search/paged?q=" + encode(term) + "&page=" + page + "&size=20";
        runAsync(() -> (PagedResponse<ArticleResponse>) api.get(path, api.objectMapper().getTypeFactory()
                        .constructParametricType(PagedResponse.class, ArticleResponse.class)),
                result -> {
                    // A newer search was started meanwhile - drop this stale page.
                    if (myGeneration != searchGeneration.get()) {
                        return;
                    }
                    // The filtered empty state says who has no articles.
                    if (result.items().isEmpty() && replace) {
                        String emptyMessage = currentGroupFilter != null
                                ? (term.isBlank()
                                ? "Групата „" + currentGroupFilter.name() + "“ няма артикули."
                                : "Няма артикули, съдържащи „" + term
                                  + "“ в групата „" + currentGroupFilter.name() + "“.")
                                : (term.isBlank()
                                ? "Все още няма артикули в базата."
                                : "Няма артикули, съдържащи „" + term + "“ в името.");
                        searchResults.setPlaceholder(new Label(emptyMessage));
                    }
                    if (replace) {
                        searchResults.getItems().setAll(result.items());
                    } else {
                        searchResults.getItems().addAll(result.items());
                    }
                    // Load More is shown only while the server reports more pages.
                    loadMoreButton.setVisible(result.hasMore());
                }, onError);
    }

    private javafx.scene.Node buildGlobalEditPane() {
        Label hint = new Label("Зареди всички артикули или една група. Отваряй ги един по един, "
                + "оправяй и запазвай - запазеният изчезва от списъка, а списъкът те чака "
                + "и след като излезеш.");
        hint.getStyleClass().add("text-muted");
        hint.setWrapText(true);
        hint.setMaxWidth(620);

        globalEditScope.setPrefWidth(280);
        globalEditScope.setConverter(new StringConverter<>() {
            @Override
            public String toString(Object scope) {
                if (scope instanceof ArticleGroupResponse group) {
                    return "Група: " + group.name();
                }
                // Non-group scopes are shown by their string form; null shows as blank.
                return scope == null ? "" : String.valueOf(scope);
            }

            @Override
            public Object fromString(String text) {
                // The combo box is not editable, so text is never turned back into a scope.
                return null;
            }
        });
        Button load = new Button("Зареди");
        load.getStyleClass().add("accent");
        load.setOnAction(e -> loadGlobalEditQueue());
        HBox scopeRow = new HBox(8, new Label("Кои артикули:"), globalEditScope, load);
        scopeRow.setAlignment(Pos.CENTER_LEFT);

        TableColumn<ArticleResponse, String> pluCol = new TableColumn<>("ПЛУ");
        pluCol.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().pluCode() == null ? "" : String.valueOf(d.getValue().pluCode())));
        pluCol.setPrefWidth(60);
        TableColumn<ArticleResponse, String> nameCol = new TableColumn<>("Артикул");
        nameCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().name()));
        nameCol.setPrefWidth(260);
        TableColumn<ArticleResponse, String> brandCol = new TableColumn<>("Марка");
        brandCol.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().brand() == null ? "" : d.getValue().brand()));
        brandCol.setPrefWidth(110);
        TableColumn<ArticleResponse, String> groupsCol = new TableColumn<>("Групи");
        groupsCol.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().groupNames() == null ? "" : String.join(", ", d.getValue().groupNames())));
        groupsCol.setPrefWidth(150);
        TableColumn<ArticleResponse, String> priceCol = new TableColumn<>("Цена");
        priceCol.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().salePrice() == null
                        ? "" : d.getValue().salePrice().setScale(2, java.math.RoundingMode.HALF_UP)
                        .toPlainString() + " €"));
        priceCol.setPrefWidth(80);
        TableColumn<ArticleResponse, String> barcodeCol = new TableColumn<>("Баркод");
        barcodeCol.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().barcodes() == null || d.getValue().barcodes().isEmpty()
                        ? "" : d.getValue().barcodes().get(0)));
        barcodeCol.setPrefWidth(130);
        globalEditQueue.getColumns().setAll(List.of(
                pluCol, nameCol, brandCol, groupsCol, priceCol, barcodeCol));
        globalEditQueue.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        globalEditQueue.setItems(globalEditItems);
        globalEditQueue.setPlaceholder(new Label("Няма артикули в списъка - зареди ги отгоре."));
        globalEditQueue.setRowFactory(tv -> {
            javafx.scene.control.TableRow<ArticleResponse> row =
                    new javafx.scene.control.TableRow<>();
            row.setOnMouseClicked(e -> {
                // A double click on an empty row past the last article is ignored.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    editFromGlobalQueue(row.getItem());
                }
            });
            return row;
        });

        Button edit = new Button("Редактирай");
        edit.getStyleClass().add("accent");
        edit.setOnAction(e -> {
            ArticleResponse picked = globalEditQueue.getSelectionModel().getSelectedItem();
            // With nothing selected, Edit takes the first article in the queue so it can be worked
            // through top to bottom.
            if (picked == null && !globalEditItems.isEmpty()) {
                picked = globalEditItems.get(0);
            }
            if (picked == null) {
                banner().warn("Списъкът е празен - зареди артикули с „Зареди“.");
                return;
            }
            editFromGlobalQueue(picked);
        });
        Button skip = new Button("Пропусни");
        skip.setTooltip(new javafx.scene.control.Tooltip(
                "Маха избрания от списъка, без да го променя - вече е нареден."));
        skip.setOnAction(e -> {
            ArticleResponse picked = globalEditQueue.getSelectionModel().getSelectedItem();
            if (picked != null) {
                // The position is taken before removal so the row that moves into its place gets
                // selected next.
                int at = globalEditItems.indexOf(picked);
                globalEditItems.remove(picked);
                // The queue is saved after each change so it survives leaving the module.
                rememberGlobalEditQueue();
                selectInGlobalQueue(at);
                globalEditStatus.setText(waitingText());
            }
        });
        Button clear = new Button("Изчисти списъка");
        clear.setOnAction(e -> {
            globalEditItems.clear();
            rememberGlobalEditQueue();
            globalEditStatus.setText("Списъкът е изчистен.");
        });
        HBox actions = new HBox(8, edit, skip, clear);

        globalEditStatus.getStyleClass().add("text-muted");
        globalEditStatus.setWrapText(true);

        BorderPane pane = new BorderPane();
        pane.setTop(new VBox(8, hint, scopeRow, globalEditStatus));
        pane.setCenter(globalEditQueue);
        pane.setBottom(actions);
        BorderPane.setMargin(globalEditQueue, new Insets(8, 0, 8, 0));
        return pane;
    }

}
