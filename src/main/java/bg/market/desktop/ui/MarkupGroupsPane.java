/*
 * Lets the user manage markup groups and their member articles through a list on the left and a
 * member table in a detail area, backed by a REST API. Every server request goes through call(),
 * which runs the work on a daemon thread and hands the result, or the error text for the banner,
 * back to the JavaFX thread. The field current holds the selected group: the list's selection
 * listener sets it through showMembers, and every create, change, add or remove ends with
 * loadGroups, which reloads the list and reselects a group by id. When articles join a group or a
 * group's rule changes, askHow returns a three-way Boolean (now, next delivery, or cancelled), and
 * that value goes into the request.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.MarkupGroupDtos;
import bg.market.desktop.dto.MarkupGroupDtos.MarkupGroupRequest;
import bg.market.desktop.dto.MarkupGroupDtos.MarkupGroupResponse;

import com.fasterxml.jackson.databind.JavaType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Markup groups page. The list on the left shows the groups; the detail shows the
 * articles of the selected group, which can be added or removed, and the group itself
 * can be changed, renamed or deleted.
 *
 * <p>A group has either an exact percent or limits (minimum, maximum or both). When
 * articles are added or the rule changes, the user chooses whether the markup applies
 * now or at each article's next delivery; applying now needs two extra confirmations.
 * The add dialog leaves out articles already in the group and shows which group an
 * article is in now.</p>
 */
public final class MarkupGroupsPane extends BorderPane implements ModuleSection {

    /** Explanation of what a markup group is. */
    static final String ABOUT =
            "Група по надценка: с точен процент (артикулът взема него и не може да го сменя "
            + "сам, докато не излезе) или с граници - най-малко, най-много или и двете "
            + "(артикулът пази своя процент, но в тях). При вкарване и при смяна на правилото "
            + "избираш: веднага (продажните цени се сменят сега) или при следващата доставка "
            + "на всеки артикул.";

    /** Key under which the splitter position is kept. */
    static final String SPLIT_KEY = "articles.split.markupGroups";

    /** Prompt to pick a group or create one. */
    static final String PICK_TEXT =
            "Избери процентна група от списъка отляво\nили натисни „+ Нова процентна група“ горе вдясно.";

    /** Shown in the detail area while no group is selected. */
    static final String EMPTY_TEXT = PICK_TEXT + "\n\n" + ABOUT;

    /** Placeholder of the group list when there are no groups. */
    static final String NO_GROUPS_TEXT =
            "Още няма процентни групи.\nНатисни „+ Нова процентна група“ горе вдясно.";

    /**
     * Used for every request and, through listOf, for its object mapper to build list types.
     */
    private final ApiClient api;
    /**
     * Sent as the author of the change with the add-articles request; no other request here
     * carries it.
     */
    private final String changedBy;

    /** Opens an article on double-click; may be null. */
    private final Consumer<UUID> openArticle;

    /**
     * Backs groupList directly, so groups.setAll in loadGroups redraws the list without further
     * calls.
     */
    private final ObservableList<MarkupGroupResponse> groups = FXCollections.observableArrayList();
    private final ListView<MarkupGroupResponse> groupList = new ListView<>(groups);
    /**
     * Backs memberTable; showMembers clears it at once and refills it when the reply for the shown
     * group arrives.
     */
    private final ObservableList<ArticleResponse> members = FXCollections.observableArrayList();
    private final TableView<ArticleResponse> memberTable = new TableView<>(members);
    private final Label membersTitle = new Label("Артикули в групата");
    /**
     * Returned by sectionBanner; every success and error message from say lands here.
     */
    private final StatusBanner banner = new StatusBanner();
    /**
     * Not placed in this pane's own layout; it reaches the screen only through sectionActions.
     */
    private final Button create = new Button("+ Нова процентна група");
    /**
     * Assigned in the constructor before the first loadGroups, because showMembers needs it as
     * soon as any selection happens.
     */
    private final ListDetailSplit split;
    /**
     * Built once and reused for every group; showMembers only changes its title and rows.
     */
    private final VBox membersPane;

    /** The selected group, or null. */
    private MarkupGroupResponse current;

    /**
     * Builds the list, the member table and the buttons, wires them to the actions below, puts the
     * split in the centre and starts the first load.
     */
    public MarkupGroupsPane(ApiClient api, String changedBy, Consumer<UUID> openArticle) {
        this.api = api;
        this.changedBy = changedBy;
        this.openArticle = openArticle;

        // Each cell shows name, rule and member count, using the singular word only for exactly
        // one article; the pending-delivery suffix appears only when pendingCount is above zero,
        // e.g. 3 members with 2 pending.
        groupList.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(MarkupGroupResponse g, boolean empty) {
                super.updateItem(g, empty);
                setText(empty || g == null ? null
                        : g.name() + "  ·  " + g.rule() + "  ·  " + g.articleCount()
                        + (g.articleCount() == 1 ? " артикул" : " артикула")
                        + (g.pendingCount() > 0 ? " (" + g.pendingCount() + " чакат доставка)" : ""));
            }
        });
        // Every selection change goes to showMembers, including a cleared selection (null), which
        // empties the detail.
        groupList.getSelectionModel().selectedItemProperty()
                .addListener((observed, oldValue, g) -> showMembers(g));

        // Shown in the list while the loaded group list is empty.
        Label noGroups = new Label("Още няма процентни групи.\nНатисни „+ Нова процентна група“ горе вдясно.");
        noGroups.setWrapText(true);
        noGroups.getStyleClass().add("text-muted");
        groupList.setPlaceholder(noGroups);

        create.getStyleClass().add("accent");
        create.setOnAction(e -> createGroup());

        // Rename and delete sit under the group list and act on current; both refuse with a banner
        // message when no group is selected.
        Button rename = new Button("Промени % / име…");
        rename.setMaxWidth(Double.MAX_VALUE);
        rename.setOnAction(e -> changeGroup());
        Button delete = new Button("Изтрий групата");
        delete.setMaxWidth(Double.MAX_VALUE);
        delete.setOnAction(e -> deleteGroup());

        // Articles without a PLU code show an empty cell, not the text "null".
        TableColumn<ArticleResponse, String> plu = new TableColumn<>("ПЛУ");
        plu.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().pluCode() == null ? "" : String.valueOf(c.getValue().pluCode())));
        plu.setPrefWidth(60);
        TableColumn<ArticleResponse, String> name = new TableColumn<>("Артикул");
        name.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        name.setPrefWidth(260);
        // Goes through percent(), so a null markup shows "-" followed by the percent sign.
        TableColumn<ArticleResponse, String> markup = new TableColumn<>("Надценка сега");
        markup.setCellValueFactory(c -> new SimpleStringProperty(
                MarkupGroupsPane.percent(c.getValue().markupPercent()) + " %"));
        markup.setPrefWidth(100);
        // Empty when the article has no pending markup; otherwise an arrow and the value it will
        // get at delivery, e.g. 15.00 shows as 15.
        TableColumn<ArticleResponse, String> pending = new TableColumn<>("Чака доставка");
        pending.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().pendingMarkupPercent() == null ? ""
                        : "→ " + MarkupGroupsPane.percent(c.getValue().pendingMarkupPercent()) + " %"));
        pending.setPrefWidth(110);
        // Rounded to two places half-up, e.g. 3.145 becomes 3.15; unlike percent() this keeps the
        // decimal point.
        TableColumn<ArticleResponse, String> price = new TableColumn<>("Продажна");
        price.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().salePrice() == null ? ""
                        : c.getValue().salePrice().setScale(2, RoundingMode.HALF_UP).toPlainString() + " €"));
        price.setPrefWidth(90);
        memberTable.getColumns().setAll(List.of(plu, name, markup, pending, price));
        memberTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // Multiple selection lets removeSelected take several articles out with one press.
        memberTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        memberTable.setPlaceholder(new Label("Още няма артикули в групата - натисни „Добави артикули…“."));
        // A double-click on a filled row opens that article through openArticle; empty rows and a
        // null openArticle do nothing.
        memberTable.setRowFactory(tv -> {
            TableRow<ArticleResponse> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty() && openArticle != null) {
                    openArticle.accept(row.getItem().id());
                }
            });
            return row;
        });

        Button add = new Button("Добави артикули…");
        add.getStyleClass().add("accent");
        add.setOnAction(e -> addArticles());
        // Removal only sends delete requests; it asks for no apply choice, because leaving the
        // group keeps the current markup.
        Button remove = new Button("Извади от групата");
        remove.setTooltip(new Tooltip("Артикулът остава с надценката, която има сега, и пак може да я смени сам."));
        remove.setOnAction(e -> removeSelected());

        membersTitle.getStyleClass().add("detail-title");
        // The add and remove buttons sit under the table inside the detail, so they are reachable
        // only while a group is shown.
        membersPane = new VBox(8, membersTitle, memberTable, new HBox(8, add, remove));
        membersPane.setPadding(ListDetailSplit.DETAIL_PADDING);
        VBox.setVgrow(memberTable, Priority.ALWAYS);

        split = new ListDetailSplit(SPLIT_KEY, ListPane.of(null, groupList, rename, delete));
        split.setEmptyText(EMPTY_TEXT);
        // Closing the detail clears the selection.
        split.setOnClose(() -> groupList.getSelectionModel().clearSelection());
        setCenter(split);
        // No id is wanted on the first load, so loadGroups selects the first group if there is
        // one.
        loadGroups(null);
    }

    @Override
    public List<Node> sectionActions() {
        return List.of(create);
    }

    @Override
    public StatusBanner sectionBanner() {
        return banner;
    }

    /**
     * Replaces the whole group list from the server and then chooses what to select: the given id
     * if one is passed, else the id of the group shown now. If that id is not in the list and
     * nothing was shown, the first group is selected; an empty list clears the detail. After a
     * create, select is the new id; after a delete, both are null, so the first group is selected.
     */
    private void loadGroups(UUID select) {
        // listOf builds the List-of-MarkupGroupResponse type the reply is read as; the cast gives
        // the callback its element type.
        call(() -> (List<MarkupGroupResponse>) api.get("/api/markup-groups", listOf(MarkupGroupResponse.class)), list -> {
            groups.setAll(list);
            UUID wanted = select != null ? select : (current == null ? null : current.id());
            // The group is found again by id, because the list now holds new objects; a null
            // wanted id matches nothing.
            MarkupGroupResponse again = list.stream().filter(g -> g.id().equals(wanted)).findFirst().orElse(null);
            if (again != null) {
                // Selecting fires the listener, so the member table is also reloaded for this
                // fresh group object.
                groupList.getSelectionModel().select(again);
            } else if (!list.isEmpty() && current == null) {
                // Nothing was shown before: show the first group.
                groupList.getSelectionModel().selectFirst();
            } else if (list.isEmpty()) {
                // With no groups left, the detail goes back to its empty text and current becomes
                // null.
                showMembers(null);
            }
        });
    }

    /**
     * Makes g the current group and shows its members, or the empty text when g is null; the
     * member rows arrive later from a background request.
     */
    private void showMembers(MarkupGroupResponse g) {
        current = g;
        if (g == null) {
            membersTitle.setText("Артикули в групата");
            members.clear();
            // Shows the empty text that the constructor set on the split.
            split.showEmpty();
            return;
        }
        // The heading names the group and its rule.
        membersTitle.setText("Артикули в „" + g.name() + "“ - надценка " + g.rule());
        split.show(membersPane);
        // The previous group's rows go at once, so they never show under this group's heading.
        members.clear();
        // Members are loaded per group from the server, not taken from the group object.
        call(() -> (List<ArticleResponse>) api.get("/api/markup-groups/" + g.id() + "/articles",
                        listOf(ArticleResponse.class)),
                list -> {
                    // A reply for a group that is no longer shown is dropped.
                    if (current == g) {
                        // The check is by identity: after loadGroups reselects the same group,
                        // current is a new object, so a reply started for the older object is
                        // dropped too.
                        members.setAll(list);
                    }
                });
    }

    /**
     * Opens the dialog with no group; cancelling gives an empty Optional and nothing is sent. The
     * request goes as the dialog built it, with its apply flag null.
     */
    private void createGroup() {
        groupDialog("Нова процентна група", null).ifPresent(r -> call(
                () -> api.post("/api/markup-groups", r, MarkupGroupResponse.class),
                made -> {
                    say("Групата „" + made.name() + "“ (" + made.rule() + ") е създадена. "
                            + "Сега добави артикули.", false);
                    // Reloads the list with the new group's id, so the new group is selected and
                    // its empty member table shown.
                    loadGroups(made.id());
                }));
    }

    /**
     * Edits the selected group. The apply question is asked only when the rule changed and the
     * group has members.
     */
    private void changeGroup() {
        if (current == null) {
            say("Избери група.", true);
            return;
        }
        // Captured so that a selection change while dialogs are open cannot send the update to a
        // different group.
        MarkupGroupResponse g = current;
        groupDialog("Процентна група „" + g.name() + "“", g).ifPresent(r -> {
            // Ask how to apply only when the rule itself changed - a rename alone
            // does not touch prices.
            boolean ruleChanged = !same(r.markupPercent(), g.markupPercent())
                    || !same(r.minMarkupPercent(), g.minMarkupPercent())
                    || !same(r.maxMarkupPercent(), g.maxMarkupPercent());
            // Stays null for a rename alone or an empty group, and is sent as null. Values are
            // compared with same(), so 20 and 20.00 count as unchanged.
            Boolean now = null;
            if (ruleChanged && g.articleCount() > 0) {
                now = askHow("Групата има " + g.articleCount() + " артикула. Новото правило да се приложи:",
                        g.articleCount());
                // Cancelling the apply question or either confirmation drops the whole edit;
                // nothing is sent.
                if (now == null) {
                    return;
                }
            }
            // Copied into a final local so the background lambda and the success callback can use
            // it.
            Boolean applyNow = now;
            // The request is rebuilt because the dialog always leaves the apply flag null; only
            // here does it get the user's choice.
            call(() -> api.put("/api/markup-groups/" + g.id(),
                            new MarkupGroupRequest(r.name(), r.markupPercent(), r.minMarkupPercent(),
                                    r.maxMarkupPercent(), applyNow),
                            MarkupGroupResponse.class),
                    saved -> {
                        // Picks one of three messages: plain change (null), applied now (true), or
                        // aligned at next delivery (false), with counts from the server's reply.
                        say(applyNow == null ? "Групата е променена."
                                : (applyNow ? "Правилото „" + saved.rule() + "“ е приложено веднага на "
                                        + saved.articleCount() + " артикула - цените извън него са сменени."
                                        : saved.articleCount() + " артикула ще се подравнят по „" + saved.rule()
                                        + "“ при следващата си доставка."), false);
                        loadGroups(saved.id());
                    });
        });
    }

    /**
     * Deletes the selected group after one confirmation. The confirmation text gives the member
     * count and says the members keep their current markup.
     */
    private void deleteGroup() {
        if (current == null) {
            say("Избери група.", true);
            return;
        }
        MarkupGroupResponse g = current;
        Alert ask = new Alert(Alert.AlertType.CONFIRMATION,
                "Групата „" + g.name() + "“ ще бъде изтрита. Артикулите ѝ (" + g.articleCount()
                        + ") остават с надценката, която имат сега, и пак могат да я сменят сами.",
                ButtonType.OK, ButtonType.CANCEL);
        ask.setTitle("Изтриване на процентна група");
        ask.setHeaderText(null);
        // Closing the alert without a button counts as cancel.
        if (ask.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        call(() -> {
            api.delete("/api/markup-groups/" + g.id());
            return Boolean.TRUE;
        }, ok -> {
            // Cleared before the reload, so loadGroups does not look for the deleted id and falls
            // back to the first group or the empty text.
            current = null;
            say("Групата „" + g.name() + "“ е изтрита.", false);
            loadGroups(null);
        });
    }

    /**
     * Adds articles to the selected group in three steps: pick them, choose how the markup
     * applies, then send one request. Cancelling at any step sends nothing.
     */
    private void addArticles() {
        if (current == null) {
            say("Първо избери или създай група.", true);
            return;
        }
        MarkupGroupResponse g = current;
        // Ids of the rows now in the member table, passed to the picker so current members are not
        // offered again.
        Set<UUID> already = new LinkedHashSet<>();
        for (ArticleResponse a : members) {
            already.add(a.id());
        }
        // Empty when the picker was cancelled or nothing was ticked.
        List<ArticleResponse> picked = pickArticles(g, already);
        if (picked.isEmpty()) {
            return;
        }
        // The count goes into the question and into the warning; one article takes the singular
        // wording.
        Boolean now = askHow(picked.size() + (picked.size() == 1 ? " артикул влиза" : " артикула влизат")
                + " в „" + g.name() + "“ (" + g.rule() + "). Надценката да се приложи:", picked.size());
        if (now == null) {
            return;
        }
        List<UUID> ids = new ArrayList<>();
        for (ArticleResponse a : picked) {
            ids.add(a.id());
        }
        // One POST carries all ids, the apply choice and changedBy; the reply gives the counts of
        // added, repriced-now and waiting articles.
        call(() -> api.post("/api/markup-groups/" + g.id() + "/articles",
                        new MarkupGroupDtos.MembersRequest(ids, now, changedBy), MarkupGroupDtos.MembersResponse.class),
                r -> {
                    say("Добавени " + r.added() + ": " + r.repricedNow()
                            + " вече отговарят на правилото (или са сменени веднага), "
                            + r.waitingForDelivery() + " чакат следващата си доставка.", false);
                    // Reselects the same group, which refreshes its counts in the list and reloads
                    // its members.
                    loadGroups(g.id());
                });
    }

    /**
     * Removes the table's selected articles from the current group. With no group selected it
     * returns without a message, unlike the other actions.
     */
    private void removeSelected() {
        if (current == null) {
            return;
        }
        // Copied because the selection list is live and changes once rows are replaced.
        List<ArticleResponse> picked = new ArrayList<>(memberTable.getSelectionModel().getSelectedItems());
        if (picked.isEmpty()) {
            say("Избери артикули от списъка.", true);
            return;
        }
        MarkupGroupResponse g = current;
        // One DELETE per article, in order, on the worker thread. An error ends the loop at that
        // article, the remaining ones are not sent, and the banner shows the error instead of the
        // count.
        call(() -> {
            for (ArticleResponse a : picked) {
                api.delete("/api/markup-groups/" + g.id() + "/articles/" + a.id());
            }
            // Reached only when every delete returned, so this is the number removed.
            return picked.size();
        }, n -> {
            say(n + (n == 1 ? " артикул е изваден" : " артикула са извадени")
                    + " от групата - остават с надценката си от сега.", false);
            loadGroups(g.id());
        });
    }

    /**
     * Asks whether the markup applies now or at the next delivery. Choosing "now"
     * needs two further confirmations. Returns null when the user cancels.
     */
    private Boolean askHow(String question, long articles) {
        // The button objects are compared by identity below to map the answer.
        ButtonType now = new ButtonType("Веднага - сменя продажните цени", ButtonBar.ButtonData.YES);
        ButtonType later = new ButtonType("При следващата доставка", ButtonBar.ButtonData.NO);
        Alert ask = new Alert(Alert.AlertType.CONFIRMATION, question, now, later, ButtonType.CANCEL);
        ask.setTitle("Как да се приложи надценката");
        ask.setHeaderText(null);
        ask.getDialogPane().setPrefWidth(560);
        Optional<ButtonType> answer = ask.showAndWait();
        // Now maps to TRUE, next delivery to FALSE, and Cancel or closing the window to null.
        Boolean how = answer.map(choice -> choice == now ? Boolean.TRUE
                : choice == later ? Boolean.FALSE : null).orElse(null);
        // TRUE holds only after both extra confirmations; declining either returns null, the same
        // as cancel, so the callers stop.
        if (Boolean.TRUE.equals(how) && !confirmedTwice(articles)) {
            return null;
        }
        return how;
    }

    /**
     * Two separate confirmations before selling prices change.
     */
    private boolean confirmedTwice(long articles) {
        // Both alerts share these two buttons. Closing either alert counts as No, so prices change
        // only after two explicit Yes answers.
        ButtonType yes = new ButtonType("Да", ButtonBar.ButtonData.YES);
        ButtonType no = new ButtonType("Не", ButtonBar.ButtonData.NO);
        // One article takes the singular wording; any other count takes the plural.
        Alert warn = new Alert(Alert.AlertType.WARNING,
                "Това ще промени продажната цена на " + articles
                        + (articles == 1 ? " продукт" : " продукта") + " веднага. Да продължа ли?",
                yes, no);
        warn.setTitle("Промяна на продажни цени");
        warn.setHeaderText(null);
        if (warn.showAndWait().orElse(no) != yes) {
            return false;
        }
        Alert sure = new Alert(Alert.AlertType.CONFIRMATION, "Сигурни ли сте?", yes, no);
        sure.setTitle("Промяна на продажни цени");
        sure.setHeaderText(null);
        return sure.showAndWait().orElse(no) == yes;
    }

    /**
     * The create / edit dialog. Radio buttons choose between an exact percent and
     * limits, where either limit may stand alone. Mistakes are shown in the dialog and
     * the OK press is rejected until they are fixed.
     */
    private Optional<MarkupGroupRequest> groupDialog(String title, MarkupGroupResponse existing) {
        Dialog<MarkupGroupRequest> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText(null);

        // When editing, the fields start from the existing group; a null percent or limit starts
        // as an empty field.
        TextField name = new TextField(existing == null ? "" : existing.name());
        name.setPromptText("напр. Надценка 20 % или Между 10 и 15 %");
        name.setPrefWidth(300);

        RadioButton exactChoice = new RadioButton("Точен процент за всички артикули");
        RadioButton rangeChoice = new RadioButton("Граници - всеки артикул пази своя процент, но в тях");
        ToggleGroup kind = new ToggleGroup();
        exactChoice.setToggleGroup(kind);
        rangeChoice.setToggleGroup(kind);

        TextField exact = new TextField(existing == null || existing.markupPercent() == null
                ? "" : percent(existing.markupPercent()));
        exact.setPromptText("напр. 20");
        exact.setPrefWidth(90);
        TextField min = new TextField(existing == null || existing.minMarkupPercent() == null
                ? "" : percent(existing.minMarkupPercent()));
        min.setPromptText("напр. 10");
        min.setPrefWidth(90);
        TextField max = new TextField(existing == null || existing.maxMarkupPercent() == null
                ? "" : percent(existing.maxMarkupPercent()));
        max.setPromptText("напр. 15");
        max.setPrefWidth(90);

        // Editing a group that is not exact opens in limits mode; a new group starts in exact
        // mode.
        boolean range = existing != null && !existing.exact();
        kind.selectToggle(range ? rangeChoice : exactChoice);
        // Only the chosen mode's fields are editable. The other fields keep their text, but the
        // result converter ignores them.
        Runnable enable = () -> {
            boolean isExact = kind.getSelectedToggle() == exactChoice;
            exact.setDisable(!isExact);
            min.setDisable(isExact);
            max.setDisable(isExact);
        };
        kind.selectedToggleProperty().addListener((observed, oldValue, newValue) -> enable.run());
        enable.run();

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.setPadding(new Insets(12));
        grid.add(new Label("Име:"), 0, 0);
        grid.add(name, 1, 0, 3, 1);
        grid.add(exactChoice, 0, 1, 4, 1);
        grid.add(new Label("Надценка:"), 0, 2);
        grid.add(new HBox(4, exact, new Label("%")), 1, 2);
        grid.add(rangeChoice, 0, 3, 4, 1);
        grid.add(new Label("Най-малко:"), 0, 4);
        grid.add(new HBox(4, min, new Label("%")), 1, 4);
        grid.add(new Label("Най-много:"), 2, 4);
        grid.add(new HBox(4, max, new Label("%")), 3, 4);
        Label note = new Label("При границите може да се зададе само едната: само най-малко, само най-много, или и двете.");
        note.getStyleClass().add("text-muted");
        note.setWrapText(true);
        note.setMaxWidth(460);
        grid.add(note, 0, 5, 4, 1);

        Label problem = new Label();
        problem.getStyleClass().add("banner-error");
        problem.setVisible(false);
        grid.add(problem, 0, 6, 4, 1);
        dialog.getDialogPane().setContent(grid);

        ButtonType ok = new ButtonType("Запази", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ok, ButtonType.CANCEL);
        // Invalid input is explained here and the OK press is consumed.
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ok);
        // The filter runs before the dialog closes; consuming the event keeps it open. Checks run
        // in order: name, exact percent present and not negative, at least one limit, limits not
        // negative, minimum not above maximum. For example, minimum 15 and maximum 10 fails only
        // the last check, and an exact 0 passes.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            boolean isExact = kind.getSelectedToggle() == exactChoice;
            BigDecimal e = parse(exact.getText());
            BigDecimal lo = parse(min.getText());
            BigDecimal hi = parse(max.getText());
            String why = null;
            if (name.getText() == null || name.getText().isBlank()) {
                why = "Въведи име на групата.";
            } else if (isExact && (e == null || e.signum() < 0)) {
                why = "Надценката е число, напр. 20 или 12,5.";
            } else if (!isExact && lo == null && hi == null) {
                why = "Въведи най-малко, най-много или и двете.";
            } else if (!isExact && (lo != null && lo.signum() < 0 || hi != null && hi.signum() < 0)) {
                why = "Процентите са числа, напр. 10 и 15.";
            } else if (!isExact && lo != null && hi != null && lo.compareTo(hi) > 0) {
                why = "Най-малкото не може да е над най-многото.";
            }
            if (why != null) {
                problem.setText(why);
                // The message stays visible until the next OK press replaces it or the dialog
                // closes.
                problem.setVisible(true);
                event.consume();
            }
        });

        // Runs after the dialog is shown so focus can be taken: the name for a new group, else the
        // exact field, or the minimum when exact is disabled.
        Platform.runLater(() -> (existing == null ? name : exact.isDisable() ? min : exact).requestFocus());

        // Parses the fields again with the same rules the filter checked. Only the chosen mode's
        // values are kept, the name is trimmed, and the apply flag is left null for changeGroup to
        // set.
        dialog.setResultConverter(button -> {
            if (button != ok) {
                return null;
            }
            boolean isExact = kind.getSelectedToggle() == exactChoice;
            return new MarkupGroupRequest(name.getText().trim(),
                    isExact ? parse(exact.getText()) : null,
                    isExact ? null : parse(min.getText()),
                    isExact ? null : parse(max.getText()), null);
        });
        return dialog.showAndWait();
    }

    /**
     * Null-safe equality by compareTo, so 20 and 20.00 are equal, and null equals only null.
     */
    private static boolean same(BigDecimal a, BigDecimal b) {
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }

    /** A search dialog with checkboxes for choosing the articles to add. */
    private List<ArticleResponse> pickArticles(MarkupGroupResponse g, Set<UUID> already) {
        // Builds a modal search-and-tick dialog over the product search endpoint and returns the
        // ticked articles, or an empty list on cancel.
        Dialog<List<ArticleResponse>> dialog = new Dialog<>();
        dialog.setTitle("Артикули в „" + g.name() + "“");
        dialog.setHeaderText("Отбележи артикулите, които влизат в групата (надценка " + g.rule() + ").");

        TextField search = new TextField();
        search.setPromptText("Пиши буква/дума от името или баркод…");

        ObservableList<ArticleResponse> found = FXCollections.observableArrayList();
        // Ticks live outside the cells and survive new searches: checked holds ids for redrawing,
        // chosen holds the articles to return, in tick order.
        Set<UUID> checked = new LinkedHashSet<>();
        List<ArticleResponse> chosen = new ArrayList<>();

        ListView<ArticleResponse> list = new ListView<>(found);
        list.setPrefSize(560, 360);
        list.setCellFactory(v -> new ListCell<>() {
            private final CheckBox box = new CheckBox();

            {
                box.setFocusTraversable(false);
                // Ticking adds the article to both collections, skipping one whose id is already
                // in chosen; unticking removes it from both by id.
                box.setOnAction(e -> {
                    ArticleResponse item = getItem();
                    if (item == null) {
                        return;
                    }
                    if (box.isSelected()) {
                        checked.add(item.id());
                        if (chosen.stream().noneMatch(a -> a.id().equals(item.id()))) {
                            chosen.add(item);
                        }
                    } else {
                        checked.remove(item.id());
                        chosen.removeIf(a -> a.id().equals(item.id()));
                    }
                });
            }

            @Override
            protected void updateItem(ArticleResponse a, boolean empty) {
                super.updateItem(a, empty);
                if (empty || a == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                // Cells are reused for other items, so the tick is set from checked each time, not
                // kept from the previous item.
                box.setSelected(checked.contains(a.id()));
                box.setText((a.pluCode() == null ? "" : a.pluCode() + "  ") + a.name()
                        + "  ·  надценка " + MarkupGroupsPane.percent(a.markupPercent()) + " %"
                        // The group the article is in now, if any.
                        + (a.markupGroupName() == null ? "" : "  · сега в „"
                        + a.markupGroupName() + "“"));
                setGraphic(box);
            }
        });
        Label count = new Label("Отбелязани: 0");
        count.getStyleClass().add("text-muted");

        // Each keystroke restarts a 250 ms pause, so a search runs only once typing stops for that
        // long; typing "abc" quickly sends one request.
        PauseTransition debounce = new PauseTransition(Duration.millis(250));
        Runnable run = () -> {
            String term = search.getText() == null ? "" : search.getText().trim();
            // The term is trimmed and URL-encoded as UTF-8; an empty search box sends an empty q.
            call(() -> (List<ArticleResponse>) api.get("/api/products/search-by-name-or-barcode?q="
                            + URLEncoder.encode(term, StandardCharsets.UTF_8),
                    listOf(ArticleResponse.class)), items -> {
                List<ArticleResponse> offered = new ArrayList<>();
                // Only current members are filtered out; an article in another group is still
                // offered, with that group's name in its cell.
                for (ArticleResponse a : items) {
                    if (!already.contains(a.id())) {
                        offered.add(a);
                    }
                }
                found.setAll(offered);
            });
        };
        search.textProperty().addListener((observed, oldValue, newValue) -> {
            debounce.stop();
            debounce.setOnFinished(e -> run.run());
            debounce.playFromStart();
        });
        // The count is recomputed from checked on each click or key release in the list.
        list.setOnMouseClicked(e -> count.setText("Отбелязани: " + checked.size()));
        list.setOnKeyReleased(e -> count.setText("Отбелязани: " + checked.size()));

        VBox content = new VBox(8, search, list, count);
        content.setPadding(new Insets(12));
        dialog.getDialogPane().setContent(content);

        ButtonType ok = new ButtonType("Добави отбелязаните", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(ok, ButtonType.CANCEL);
        // OK returns a copy of chosen; Cancel or closing returns an empty list, which addArticles
        // treats as nothing to do.
        dialog.setResultConverter(button -> button == ok ? new ArrayList<>(chosen) : List.of());

        // Runs the first search with an empty term so the list is filled before the user types.
        run.run();
        Platform.runLater(search::requestFocus);
        return dialog.showAndWait().orElse(List.of());
    }

    /**
     * Runs work on a daemon thread so an open request never keeps the application alive. The
     * result or error is passed back with Platform.runLater, because the callbacks touch JavaFX
     * nodes. An ApiException shows its own message; any other RuntimeException is shown with a
     * generic prefix.
     */
    private <T> void call(Supplier<T> work, Consumer<T> onSuccess) {
        Thread worker = new Thread(() -> {
            try {
                T result = work.get();
                Platform.runLater(() -> onSuccess.accept(result));
            } catch (ApiException e) {
                Platform.runLater(() -> say(e.getMessage(), true));
            } catch (RuntimeException e) {
                Platform.runLater(() -> say("Неочаквана грешка: " + e, true));
            }
        }, "markup-groups");
        worker.setDaemon(true);
        worker.start();
    }

    private <T> JavaType listOf(Class<T> type) {
        // Builds the Jackson type for a List of the given class, which api.get uses to read a JSON
        // array.
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, type);
    }

    private void say(String message, boolean isError) {
        banner.show(message, isError);
    }

    /** A percentage without trailing zeros and with a decimal comma: 20.0000 -> "20", 12.5 -> "12,5"; null -> "-". */
    static String percent(BigDecimal p) {
        // stripTrailingZeros can give exponent form, e.g. 100.00 becomes 1E+2; toPlainString turns
        // it back into "100" before the point becomes a comma.
        return p == null ? "-" : p.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** null / blank / unparsable -> null; otherwise the number, with a comma or a dot and an optional "%". */
    static BigDecimal parse(String text) {
        // Example: "12,5 %" becomes "12.5 ", which is trimmed and parses to 12.5; "abc" gives
        // null. Negative numbers parse here and are rejected by the dialog's checks.
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return new BigDecimal(text.trim().replace(',', '.').replace("%", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
