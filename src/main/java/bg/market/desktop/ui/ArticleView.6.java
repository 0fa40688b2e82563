package bg.market.desktop.ui;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ArticleGroupCreateRequest;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticlePriceUpdateRequest;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.PagedResponse;
import bg.market.desktop.dto.TaxGroupResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;

public final class ArticleView extends ModulePage {

    private final ApiClient api;
    private final AuthSession session;
    private final TextField searchField = new TextField();
    private ArticleGroupResponse currentGroupFilter;
    private int searchPage = 0;
    private String lastSearchTerm = "";
    private final Label groupMembershipTitle = new Label();
    private final TextField groupAddSearchField = new TextField();
    private final ListView<ArticleResponse> groupAddResults = new ListView<>();
    private final Button loadMoreGroupAddButton = new Button("Зареди още");
    private final Button addToGroupButton = new Button("Добави в групата");
    private final Set<UUID> checkedForGroupAdd = new HashSet<>();
    private final Node groupMembershipPane;
    private int groupAddSearchPage = 0;
    private String lastGroupAddSearchTerm = "";
    private final AtomicInteger groupAddSearchGeneration = new AtomicInteger(0);
    private ArticleGroupResponse openGroup;
    private final ListDetailSplit groupsSplit;
    private final TextField groupMembersSearchField = new TextField();
    private final Set<UUID> checkedForGroupRemove = new HashSet<>();
    private int groupMembersSearchPage = 0;
    private String lastGroupMembersSearchTerm = "";
    private final TextField groupNameField = new TextField();
    private final TextField groupBulkMarkupField = new TextField();
    private final ComboBox<TaxGroupResponse> groupTaxGroupCombo = new ComboBox<>();
    private final CheckBox groupLoyaltyExcludedCheck =
            new CheckBox("Без отстъпка по клиентска карта");
    private List<ArticleGroupResponse> allGroups = List.of();

    private void applyBulkMarkupToGroup() {
        if (openGroup == null) {
            return;
        }
        var markup = parseOrNull(groupBulkMarkupField.getText());
        if (markup == null) {
            showStatus("Въведи валидна надценка %.", true);
            return;
        }
        if (!confirmChange("Ще смениш надценката на ВСИЧКИ артикули в групата \""
                + openGroup.name() + "\" на " + markup + "%. Продължаваш ли?")) {
            return;
        }
        var groupId = openGroup.id();
        banner().progress("Прилагане…");
        runAsync(
                () -> (List<ArticleResponse>) api.get("/api/products/by-group/" + groupId,
                        api.objectMapper().getTypeFactory().constructCollectionType(
                                List.class, ArticleResponse.class)),
                articles -> applyMarkupToNext(articles, 0, markup, groupId, new java.util.ArrayList<>()));
    }

    /**
     * Applies the markup one article at a time: each PATCH starts only after the previous one
     * finishes, so requests never overlap. A failed article is recorded by name and the chain
     * continues, so one failure never stops the rest. The summary counts successes as size minus
     * failures, e.g. 10 articles with 2 failures reports "8 of 10".
     */
    private void applyMarkupToNext(List<ArticleResponse> articles, int index,
                                   java.math.BigDecimal markup, java.util.UUID groupId,
                                   List<String> failures) {
        if (index >= articles.size()) {
            String msg = failures.isEmpty()
                    ? "Надценката е сменена на " + markup + "% за всички "
                            + articles.size() + " артикула."
                    : "Сменена за " + (articles.size() - failures.size()) + " от "
                            + articles.size() + " - неуспешно за: " + String.join(", ", failures);
            showStatus(msg, !failures.isEmpty());
            // Refreshes only the panels still showing this group; the user may have opened another
            // group while the chain ran.
            refreshGroupViewsIfStillActive(groupId);
            return;
        }
        ArticleResponse a = articles.get(index);
        // Reads openGroup at each step, not only the captured groupId, so the note in the price
        // history uses whatever group is open when this request is built. If the user closes the
        // group during the chain, openGroup is null here.
        var request = new ArticlePriceUpdateRequest(markup, null, session.fullName(),
                "Групова промяна на надценка - група \"" + openGroup.name() + "\"");
        runAsync(
                () -> api.patch("/api/products/" + a.id() + "/price", request,
                        ArticleResponse.class),
                updated -> applyMarkupToNext(articles, index + 1, markup, groupId, failures),
                msg -> {
                    failures.add(a.name());
                    applyMarkupToNext(articles, index + 1, markup, groupId, failures);
                });
    }

    private void applyBulkTaxGroupToGroup() {
        if (openGroup == null) {
            return;
        }
        var taxGroup = groupTaxGroupCombo.getValue();
        if (taxGroup == null) {
            showStatus("Избери данъчна група.", true);
            return;
        }
        if (!confirmChange("Ще смениш данъчната група на ВСИЧКИ артикули в групата \""
                + openGroup.name() + "\" на \"" + taxGroup.name() + "\". Продължаваш ли?")) {
            return;
        }
        var groupId = openGroup.id();
        banner().progress("Прилагане…");
        runAsync(
                () -> (List<ArticleResponse>) api.get("/api/products/by-group/" + groupId,
                        api.objectMapper().getTypeFactory().constructCollectionType(
                                List.class, ArticleResponse.class)),
                articles -> applyTaxGroupToNext(articles, 0, taxGroup, groupId, new java.util.ArrayList<>()));
    }

    /**
     * Same sequential chain as for markup, but it jumps to the next article that needs a change
     * instead of visiting every index.
     */
    private void applyTaxGroupToNext(List<ArticleResponse> articles, int from,
                                     TaxGroupResponse taxGroup, java.util.UUID groupId,
                                     List<String> failures) {
        // Skips articles that need no change. Success is still counted as size minus failures, so
        // skipped articles are reported as changed.
        int index = ArticleTaxGroupChange.nextToChange(articles, from, taxGroup.name());
        if (index >= articles.size()) {
            String msg = failures.isEmpty()
                    ? "Данъчната група е сменена на \"" + taxGroup.name()
                            + "\" за всички " + articles.size() + " артикула."
                    : "Сменена за " + (articles.size() - failures.size()) + " от "
                            + articles.size() + " - неуспешно за: " + String.join(", ", failures);
            showStatus(msg, !failures.isEmpty());
            refreshGroupViewsIfStillActive(groupId);
            return;
        }
        ArticleResponse a = articles.get(index);
        runAsync(
                () -> ArticleTaxGroupChange.put(api, a, taxGroup),
                updated -> applyTaxGroupToNext(articles, index + 1, taxGroup, groupId, failures),
                msg -> {
                    failures.add(a.name());
                    applyTaxGroupToNext(articles, index + 1, taxGroup, groupId, failures);
                });
    }

    private void toggleGroupLoyaltyExclusion() {
        if (openGroup == null) {
            return;
        }
        boolean newValue = groupLoyaltyExcludedCheck.isSelected();
        String action = newValue ? "включиш" : "изключиш";
        if (!confirmChange("Ще " + action + " \"Без отстъпка по клиентска карта\" "
                + "за групата \"" + openGroup.name() + "\". Продължаваш ли?")) {
            // Reverts the checkbox on cancel, because it has already toggled before this handler
            // runs; without the revert it would show a value the server never received.
            groupLoyaltyExcludedCheck.setSelected(!newValue);
            return;
        }
        // Sends the whole group back with only the loyalty flag changed, carrying over the other
        // fields from openGroup so the PUT does not reset them.
        var request = new ArticleGroupCreateRequest(
                openGroup.name(), openGroup.description(), newValue,
                openGroup.defaultMarkupPercent(), openGroup.fixedMarkup(),
                openGroup.maxMarkupPercent());
        runAsync(
                () -> api.put("/api/article-groups/" + openGroup.id(), request,
                        ArticleGroupResponse.class),
                updated -> {
                    applyUpdatedGroup(updated);
                    showStatus("Обновено.", false);
                },
                msg -> {
                    // Reverts the checkbox on failure as well, so it matches the server state
                    // again.
                    groupLoyaltyExcludedCheck.setSelected(!newValue);
                    showStatus(msg, true);
                });
    }

    private void deleteCurrentGroup() {
        if (openGroup == null) {
            return;
        }
        // Captures the group first because closeOpenGroup later clears openGroup, while the
        // callback still needs its id and name.
        var group = openGroup;
        if (!confirmChange("Ще изтриеш групата \"" + group.name() + "\". Артикулите "
                + "в нея НЕ се изтриват - само губят връзката си с тази група. Продължаваш ли?")) {
            return;
        }
        runAsync(
                () -> {
                    api.delete("/api/article-groups/" + group.id());
                    return null;
                },
                done -> {
                    allGroups = allGroups.stream()
                            .filter(g -> !g.id().equals(group.id()))
                            .collect(Collectors.toList());
                    // If the deleted group was the active filter on the main search, the filter is
                    // dropped and the search restarts unfiltered; otherwise the list would stay
                    // filtered by a group that no longer exists.
                    if (currentGroupFilter != null && currentGroupFilter.id().equals(group.id())) {
                        currentGroupFilter = null;
                        showGroupFilter();
                        searchField.clear();
                        lastSearchTerm = "";
                        searchPage = 0;
                        runSearch("", 0, true);
                    }
                    closeOpenGroup();
                    populateGroupsList();
                    showStatus("Групата „" + group.name() + "“ е изтрита. Артикулите в нея "
                            + "остават непокътнати.", false);
                });
    }

    private void promptCreateGroup() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Нова група");
        dialog.setHeaderText(null);
        dialog.setContentText("Име на групата:");
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        // A cancelled dialog becomes "", which createGroup ignores.
        createGroup(dialog.showAndWait().map(String::trim).orElse(""));
    }

    /**
     * Blank or null names are ignored without a message. A new group starts with no description,
     * loyalty exclusion off, no default or maximum markup, and fixed markup off.
     */
    void createGroup(String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        var request = new ArticleGroupCreateRequest(name.trim(), null, false, null, false, null);
        runAsync(
                () -> api.post("/api/article-groups", request, ArticleGroupResponse.class),
                created -> {
                    // Builds a new list instead of calling add, so this works even if allGroups is
                    // still the immutable List.of().
                    allGroups = Stream.concat(allGroups.stream(), Stream.of(created))
                            .collect(Collectors.toList());
                    openGroup = created;
                    populateGroupsList();
                    openGroupMembershipPane(created);
                    showStatus("Групата „" + created.name() + "“ е създадена.", false);
                });
    }

    /**
     * Puts the server's copy in every place that holds this group (open pane, active filter,
     * groups list), so they do not drift apart.
     */
    private void applyUpdatedGroup(ArticleGroupResponse updated) {
        openGroup = updated;
        if (currentGroupFilter != null && currentGroupFilter.id().equals(updated.id())) {
            currentGroupFilter = updated;
            showGroupFilter();
        }
        groupMembershipTitle.setText("Група \"" + updated.name() + "\"");
        allGroups = allGroups.stream()
                .map(g -> g.id().equals(updated.id()) ? updated : g)
                .collect(Collectors.toList());
        populateGroupsList();
    }

    /** Re-runs whichever of the current search panels is showing the changed group. */
    private void refreshGroupViewsIfStillActive(java.util.UUID groupId) {
        if (openGroup != null && openGroup.id().equals(groupId)) {
            runGroupAddSearch(lastGroupAddSearchTerm, 0, true);
            runGroupMembersSearch(lastGroupMembersSearchTerm, 0, true);
        }
        if (currentGroupFilter != null && currentGroupFilter.id().equals(groupId)) {
            searchPage = 0;
            runSearch(lastSearchTerm, 0, true);
        }
    }

    /**
     * Resets both the add panel and the members panel, clearing checks, search terms and pages, so
     * nothing from the previously opened group carries over.
     */
    private void openGroupMembershipPane(ArticleGroupResponse group) {
        openGroup = group;
        groupMembershipTitle.setText("Група \"" + group.name() + "\"");
        banner().clear();
        checkedForGroupAdd.clear();
        updateAddToGroupButtonText();
        groupAddSearchField.clear();
        lastGroupAddSearchTerm = "";
        groupAddSearchPage = 0;
        runGroupAddSearch("", 0, true);
        checkedForGroupRemove.clear();
        updateRemoveFromGroupButtonText();
        groupMembersSearchField.clear();
        lastGroupMembersSearchTerm = "";
        groupMembersSearchPage = 0;
        runGroupMembersSearch("", 0, true);
        groupNameField.setText(group.name());
        groupBulkMarkupField.clear();
        groupTaxGroupCombo.getSelectionModel().clearSelection();
        groupLoyaltyExcludedCheck.setSelected(group.excludedFromLoyaltyCardDiscount());
        select("groups");
        groupsSplit.show(groupMembershipPane);
    }

    private void runGroupAddSearch(String term, int page, boolean replace) {
        // Each call takes a new generation number; only the latest call may write results, so a
        // slow earlier response cannot overwrite a newer search.
        int myGeneration = groupAddSearchGeneration.incrementAndGet();
        String path = "/api/products/search/paged?q=" + encode(term) + "&page=" + page + "&size=20";
        runAsync(
                () -> (PagedResponse<ArticleResponse>) api.get(path,
                        api.objectMapper().getTypeFactory().constructParametricType(
                                PagedResponse.class, ArticleResponse.class)),
                result -> {
                    // A newer search was started meanwhile; drop these stale results.
                    if (myGeneration != groupAddSearchGeneration.get()) {
                        return;
                    }
                    // Hides articles already in the open group by comparing group names, not ids.
                    // If no group is open, nothing is filtered out.
                    String groupName = openGroup == null ? null : openGroup.name();
                    List<ArticleResponse> notYetInGroup = result.items().stream()
                            .filter(a -> groupName == null || !a.groupNames().contains(groupName))
                            .collect(Collectors.toList());
                    // replace=true starts a new result list; false appends the next page for "Load
                    // more".
                    if (replace) {
                        groupAddResults.getItems().setAll(notYetInGroup);
                    } else {
                        groupAddResults.getItems().addAll(notYetInGroup);
                    }
                    loadMoreGroupAddButton.setVisible(result.hasMore());
                });
    }

    private void addCheckedArticlesToGroup() {
        if (openGroup == null || checkedForGroupAdd.isEmpty()) {
            return;
        }
        var groupId = openGroup.id();
        // Copies the checked set so the queue stays stable while requests run; the set is cleared
        // only after the whole chain ends.
        List<UUID> queue = new ArrayList<>(checkedForGroupAdd);
        int total = queue.size();
        // Disables the button for the whole chain so a second click cannot start a parallel run
        // over the same set.
        addToGroupButton.setDisable(true);
        banner().progress("Добавяне на " + total + " артикул(а)…");
        addNextCheckedArticle(queue, 0, total, groupId, new ArrayList<>());
    }

    /**
     * Adds the checked articles one at a time through sequential POSTs. A failure is recorded and
     * the chain moves on.
     */
    private void addNextCheckedArticle(List<UUID> queue, int index, int total, UUID groupId,
                                       List<String> failures) {
        if (index >= queue.size()) {
            checkedForGroupAdd.clear();
            updateAddToGroupButtonText();
            // Reads openGroup.name() when the chain ends; this reflects whichever group is open at
            // that moment.
            String msg = failures.isEmpty()
                    ? "Добавени " + total + " от " + total + " артикула към групата \""
                            + openGroup.name() + "\"."
                    : "Добавени " + (total - failures.size()) + " от " + total
                            + " - неуспешно за: " + String.join(", ", failures);
            showStatus(msg, !failures.isEmpty());
            refreshGroupViewsIfStillActive(groupId);
            return;
        }
        UUID articleId = queue.get(index);
        runAsync(
                () -> api.post("/api/products/" + articleId + "/groups/" + groupId, null,
                        ArticleResponse.class),
                updated -> addNextCheckedArticle(queue, index + 1, total, groupId, failures),
                msg -> {
                    // Records the article id rather than a name, since the queue holds only ids.
                    failures.add(articleId.toString());
                    addNextCheckedArticle(queue, index + 1, total, groupId, failures);
                });
    }

}
