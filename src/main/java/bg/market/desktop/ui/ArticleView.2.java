package bg.market.desktop.ui;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.NameDtos;
import bg.market.desktop.ui.labels.MassLabelPrintTab;
import java.math.RoundingMode;

import javafx.animation.PauseTransition;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public final class ArticleView extends ModulePage {

    private final ApiClient api;
    private final AuthSession session;

    /* Search pane. */
    private final TextField searchField = new TextField();
    private final ListView<ArticleResponse> searchResults = new ListView<>();
    private final Button loadMoreButton = new Button("Зареди още");

    /* Group filter: when set, the list shows only this group's articles. */
    private ArticleGroupResponse currentGroupFilter;
    private final Label groupFilterLabel = new Label();
    private final Button clearGroupFilterButton = new Button("✕ Всички артикули");
    private final HBox groupFilterBar = new HBox(6, groupFilterLabel, clearGroupFilterButton);
    /** Header of the Articles list: all articles or the articles of one group. */
    private final MenuButton listViewMenu = new MenuButton("Всички артикули");

    private int searchPage = 0;
    private String lastSearchTerm = "";
    private final PauseTransition searchDebounce = new PauseTransition(Duration.millis(300));

    /** Master-detail splits: list panels (search/groups) with the detail panel on the right. */
    private final ListDetailSplit groupsSplit;
    private final ListDetailSplit listAndDetail;
    private final ScrollPane formPane;

    private void buildSections() {
        Section all = addSection("articles", "Всички артикули", listAndDetail);
        /* Clicking the Articles tab while filtered to a group resets the filter to ALL articles. */
        tabs().addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // The click target can be a text or skin node inside the tab header, so the walk
            // climbs parents until it reaches the node styled "tab"; a click outside any tab
            // header ends with n as null and does nothing.
            Node n = e.getTarget() instanceof Node nn ? nn : null;
            while (n != null && !n.getStyleClass().contains("tab")) n = n.getParent();
            // The header node is matched to its Tab through the Tab.class entry in its properties;
            // the reset only fires while a group filter is set, so clicking an unfiltered Articles
            // tab leaves the list alone.
            if (n != null && n.getProperties().get(Tab.class) == all.tab()
                    && currentGroupFilter != null) {
                showAllArticles();
            }
        });
        Section groups = addSection("groups", "Групи артикули", groupsSplit)
                .tooltip("Групите на артикулите: какво има в групата, добавяне и изваждане, име, надценка и данъчна група на всички.");
        Section globalEdit = addSection("globalEdit", "Глобална редакция",
                    this::buildGlobalEditPane)
                .tooltip("Всички артикули или една група се нареждат за преглед; всеки, който запазиш, изчезва от списъка.");
        addSection("markupGroups", "Процентни групи",
                        () -> new MarkupGroupsPane(api, session == null ? null : session.fullName(),
                                this::openArticle))
                .tooltip("Група по надценка: с точен процент (артикулът взема него и не може да го сменя сам, докато не излезе) или с граници - най-малко, най-много или и двете (артикулът пази своя процент, но в тях). При вкарване и при смяна на правилото избираш: веднага (продажните цени се сменят сега) или при следващата доставка на всеки артикул.")
                .rebuildOnShow();
        ArticleConflictsPane conflicts = new ArticleConflictsPane(api, this::openArticle);
        addSection("conflicts", "Конфликти", conflicts)
                .tooltip("Артикули с проблем - баркодове, които скенерът или общата библиотека не приемат, цени под доставната, един артикул записан различно, отрицателна наличност, непродавани.")
                .onShown(conflicts::load);
        /* Articles awaiting completion. The tab title carries the count; loaded when shown
           and once up front so it is right from the start. */
        Section[] awaitingTab = new Section[1];
        AwaitingCompletionPane awaiting = new AwaitingCompletionPane(api, this::openArticle,
                count -> {
                    // The null check covers any count that arrives before addSection has returned
                    // and the array slot has been filled.
                    if (awaitingTab[0] != null) awaitingTab[0].tab().setText(
                            count == 0 ? "Чакащи корекция" : "Чакащи корекция (" + count + ")");
                });
        awaitingTab[0] = addSection("awaiting", "Чакащи корекция", awaiting)
                .tooltip("Артикули, създадени на касата или от доставка, които още не са допълнени - отвори всеки с двоен клик и го запази в Артикули.")
                .onShown(awaiting::load);
        // Loads once up front so the count in the tab title is correct before the tab is first
        // shown; skipped when there is no client.
        if (api != null) awaiting.load();
        /* Duplicate articles; the tab title carries the count. */
        Section[] duplicatesTab = new Section[1];
        DuplicateArticlesPane duplicates = new DuplicateArticlesPane(api,
                () -> session == null ? null : session.fullName(), this::openArticle,
                count -> duplicatesTab[0].tab().setText(
                        count == 0 ? "Еднакви артикули" : "Еднакви артикули (" + count + ")"));
        duplicatesTab[0] = addSection("duplicates", "Еднакви артикули", duplicates)
                .tooltip("Двойки артикули, които вероятно са един и същ (вкарани два пъти или записани различно) - слейте ги, или кажете „не са еднакви“.")
                .onShown(duplicates::load);
        /* Mass label printing for articles whose price changed since their last label. */
        MassLabelPrintTab massLabels = new MassLabelPrintTab(api);
        addSection("massLabelPrint", "Масов етикетен печат", massLabels)
                .tooltip("Артикулите, на които цената е сменена след последния отпечатан етикет, и новите, които още нямат етикет - „Печат накуп“ ги печата всички наведнъж; отпечатаните излизат от списъка.")
                .onShown(massLabels::load);
        /* Selecting the groups tab refreshes its list; selecting the global edit tab opens its pane. */
        tabs().getSelectionModel().selectedItemProperty().addListener((obs, was, tab) -> {
            if (tab == groups.tab()) refreshGroupsList();
            else if (tab == globalEdit.tab()) openGlobalEditPane();
        });
    }

    private ListDetailSplit buildListAndDetail() {
        ListPane searchPane = buildSearchPane();
        searchPane.getStyleClass().add("list-serves-detail");
        ListDetailSplit split = new ListDetailSplit("articles.split.list", searchPane);
        split.setEmptyText("Избери артикул от списъка отляво\nили натисни „+ Нов артикул“ горе вдясно.");
        // Closing the detail panel clears both the banner and the form, so no stale message or
        // half-edited article is left behind.
        split.setOnClose(() -> { banner().clear(); clearForm(); });
        return split;
    }

    /** Shows the given content in the detail panel; the close button is hidden for the article form. */
    private void showDetail(Node content) {
        select("articles");
        // Only the article form hides the close button; any other content shown in the detail
        // panel can be closed.
        listAndDetail.setCloseVisible(content != formPane);
        listAndDetail.show(content);
    }

    private void showForm() { showDetail(formPane); }

    private final TableView<NameDtos.StackArticle> stackTable = new TableView<>();
    private final Label stackHint = new Label();
    private VBox stackBox;

    private boolean repopulatingGroups;
    private Runnable onSaved;
    private static final int LOAD_GROUPS_MAX_ATTEMPTS = 5;

    private ListPane buildSearchPane() {
        searchField.setPromptText("Пиши буква/дума от името... (напр. \"кис\")");

        Label emptyStateHint = new Label("Пиши буква или дума от името горе\nили избери група от менюто над списъка.");
        emptyStateHint.setWrapText(true);
        emptyStateHint.getStyleClass().add("text-muted");
        searchResults.setPlaceholder(emptyStateHint);

        searchResults.setCellFactory(list -> new ListCell<>() {
            @Override protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null :
                        item.name() + "  (" + item.salePrice().setScale(2, RoundingMode.HALF_UP) + " €)"
                                + (item.awaitingCompletion() ? "   · чака корекция" : ""));
                /* Articles awaiting completion are shown in bold amber. */
                setStyle(empty || item == null || !item.awaitingCompletion()
                        ? "" : "-fx-text-fill: #B45309; -fx-font-weight: bold;");
            }
        });
        searchResults.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> {
            // Deselection reports null and is ignored, so clearing the list selection does not
            // close or reset the form.
            if (selected != null) { loadArticle(selected.id()); showForm(); }
        });

        // Each keystroke resets paging and restarts the 300 ms debounce, so only the last term
        // typed within that pause is searched; e.g. typing "кис" quickly runs one search, not
        // three.
        searchField.textProperty().addListener((obs, old, term) -> {
            lastSearchTerm = term;
            searchPage = 0;
            searchDebounce.stop();
            // A blank term searches at once with no delay, so clearing the field brings back the
            // full list immediately.
            if (term.isBlank()) { runSearch("", 0, true); return; }
            // The handler captures this term, replacing any handler set by an earlier keystroke,
            // so a search that fires late cannot run a stale term.
            searchDebounce.setOnFinished(e -> runSearch(term, 0, true));
            searchDebounce.playFromStart();
        });

        loadMoreButton.setVisible(false);
        // Binding managed to visible lets the hidden button take no layout space, instead of
        // leaving an empty gap under the list.
        loadMoreButton.managedProperty().bind(loadMoreButton.visibleProperty());
        loadMoreButton.setMaxWidth(Double.MAX_VALUE);
        // The page number is advanced before the call, so the first press asks for page 1 after
        // the initial page 0; the last term is reused rather than the current field text.
        loadMoreButton.setOnAction(e -> runSearch(lastSearchTerm, ++searchPage, false));

        /* Group filter bar: the group label and a button that clears the filter. */
        groupFilterLabel.getStyleClass().add("text-muted");
        // Allows the label to shrink below its text width and elide in the middle, so a long group
        // name cannot push the clear button out of the header.
        groupFilterLabel.setTextOverrun(OverrunStyle.CENTER_WORD_ELLIPSIS);
        groupFilterLabel.setMinWidth(0);
        HBox.setHgrow(groupFilterLabel, Priority.ALWAYS);
        groupFilterLabel.setMaxWidth(Double.MAX_VALUE);
        // Keeps the clear button at its preferred width so the label, not the button, gives up
        // space.
        clearGroupFilterButton.setMinWidth(Region.USE_PREF_SIZE);
        clearGroupFilterButton.setOnAction(e -> showAllArticles());
        groupFilterBar.setAlignment(Pos.CENTER_LEFT);
        groupFilterBar.setVisible(false);
        // The same binding here removes the bar from the header layout when no group filter is
        // set.
        groupFilterBar.managedProperty().bind(groupFilterBar.visibleProperty());
        /* The menu button shows the group name, so only the clear button stays in the bar. */
        groupFilterBar.getChildren().remove(groupFilterLabel);

        listViewMenu.setMaxWidth(Double.MAX_VALUE);
        // Mnemonic parsing is off so an underscore in a group name shown in the menu text is
        // displayed as typed.
        listViewMenu.setMnemonicParsing(false);
        HBox.setHgrow(listViewMenu, Priority.ALWAYS);
        listViewMenu.setTooltip(new Tooltip("Покажи всички артикули или само тези от една група"));
        // The menu is refilled every time it opens, so groups added or renamed since the previous
        // opening appear.
        listViewMenu.setOnShowing(e -> fillListViewMenu());
        fillListViewMenu();
        HBox listHeader = new HBox(6, listViewMenu, groupFilterBar);
        listHeader.setAlignment(Pos.CENTER_LEFT);
        return ListPane.of(searchField, searchResults, loadMoreButton).header(listHeader);
    }

    /** Updates the list header and the filter bar for the current group filter. */
    private void showGroupFilter() {
        groupFilterBar.setVisible(currentGroupFilter != null);
        listViewMenu.setText(currentGroupFilter == null ? "Всички артикули"
                : "Група „" + currentGroupFilter.name() + "“");
        /* A narrow label truncates its text; the full name goes into a tooltip. */
        groupFilterLabel.setText(currentGroupFilter == null ? "" : "Група „" + currentGroupFilter.name() + "“");
        // The tooltip is removed when no filter is set, so an empty label never shows a blank
        // tooltip.
        Tooltip tip = currentGroupFilter == null ? null : new Tooltip(groupFilterLabel.getText());
        groupFilterLabel.setTooltip(tip);
    }

}
