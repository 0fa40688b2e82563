package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleResponse;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * The "Traceability" tab: search an article by name or barcode and show its traceability
 * in a detail panel.
 */
final class FoodSafetyTraceTab {

    private final FoodSafetyView view;

    FoodSafetyTraceTab(FoodSafetyView view) {
        this.view = view;
    }

    Node buildTraceabilityPane() {
        view.traceSearch.setPromptText("търсене: име / баркод");
        view.traceSearch.textProperty().addListener((obs, was, term) -> {
            view.traceDebounce.stop(); // restart the wait on every keystroke
            if (term == null || term.isBlank()) {
                // A blank box invalidates any in-flight search so it can't repopulate the list.
                view.traceSearchGeneration++;
                showTraceResults(List.of(), "");   // empty box → empty result list
            } else {
                // The handler is replaced on each keystroke, so when the debounce finally fires it
                // searches only the latest trimmed term.
                view.traceDebounce.setOnFinished(e -> searchTraceArticles(term.trim()));
                view.traceDebounce.playFromStart();
            }
        });
        // Enter moves to the first hit and focuses the list. With no hits it does nothing, so
        // Enter on an empty result is harmless.
        view.traceSearch.setOnAction(e -> { if (!view.traceResults.getItems().isEmpty()) { view.traceResults.getSelectionModel().select(0); view.traceResults.requestFocus(); } });
        view.traceResults.setPlaceholder(traceListHint("Напиши име или баркод на артикул -\nпълната му проследимост се показва вдясно."));
        view.traceResults.setCellFactory(list -> new WrappingCell<>() {
            @Override protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty cell must drop the graphic left over from an
                // earlier item.
                if (empty || item == null) { setGraphic(null); setText(null); return; }
                Label name = new Label(traceResultName(item));
                name.setStyle("-fx-font-weight: bold;");
                String codes = articleCodes(item);
                if (codes.isEmpty()) {
                    setGraphic(FoodSafetyForms.lines(name));
                } else {
                    Label about = new Label(codes);   // why this result matched the query
                    about.setStyle("-fx-font-size: 11px; -fx-text-fill: #6b7280;");
                    setGraphic(FoodSafetyForms.lines(name, about));
                }
                setText(null);
            }
        });
        // Clearing the selection fires this listener with null. That is skipped, so closing the
        // panel does not reopen it.
        view.traceResults.getSelectionModel().selectedItemProperty().addListener((obs, was, now) -> {
            if (now != null) showTrace(now);
        });

        view.traceTitle.getStyleClass().add("detail-title");
        view.traceTitle.setWrapText(true);
        view.traceDetail.setPadding(ListDetailSplit.DETAIL_PADDING);
        view.traceDetail.getChildren().setAll(view.traceTitle, view.tracePane);
        VBox.setVgrow(view.tracePane, Priority.ALWAYS);
        view.tracePane.setPadding(Insets.EMPTY);
        // Newest step first.
        view.tracePane.setNewestFirst(true);
        // Empty until a result is picked.
        view.traceSplit.setEmptyContent(buildTraceabilityPlaceholder());
        // Closing also clears the selection, so picking the same result again reopens the panel.
        view.traceSplit.setOnClose(() -> {
            // Without this, picking the same article again would not change the selection and the
            // panel would stay closed.
            view.traceResults.getSelectionModel().clearSelection();
            view.tracePane.showArticle(null);
        });
        return view.traceSplit;
    }

    /** Searches the trade-item catalog by name or barcode on the server (debounced from the box). */
    void searchTraceArticles(String term) {
        // Each call takes a fresh generation number, and its result is applied only if no later
        // search or blank box has bumped the counter since. A slow reply for an older term
        // therefore never overwrites newer results.
        long mine = ++view.traceSearchGeneration;   // a newer search supersedes this one
        view.<List<ArticleResponse>>runAsync(() -> view.api.get("/api/products/search-by-name-or-barcode?includeInactive=true&q="
                        + FoodSafetyForms.encode(term), view.listType(ArticleResponse.class)),
                list -> {
                    // The callback may run after the user has typed on, so the generation it
                    // captured is compared before the list is touched.
                    if (mine == view.traceSearchGeneration) showTraceResults(list, term);
                });
    }

    void showTraceResults(List<ArticleResponse> list, String term) {
        // A null reply is shown as an empty list rather than failing on setAll.
        view.traceResults.getItems().setAll(list == null ? List.<ArticleResponse>of() : list);
        // The placeholder text follows the term. A blank term gives the typing hint again, and
        // otherwise it says that nothing matched that term.
        view.traceResults.setPlaceholder(traceListHint(term.isBlank()
                ? "Напиши име или баркод на артикул -\nпълната му проследимост се показва вдясно."
                : "Няма артикул с „" + term + "“."));
    }

    void showTrace(ArticleResponse article) {
        view.traceTitle.setText(traceResultName(article));
        // The title is set before the split is shown so the panel never appears with a stale
        // title.
        view.traceSplit.show(view.traceDetail);
        view.tracePane.showArticle(article.id());
    }

    /** Trace-result label: the article's name, suffixed with "(спрян)" for an inactive one. */
    static String traceResultName(ArticleResponse article) {
        return article.active() ? article.name() : article.name() + " (спрян)";
    }

    /** Every code an article can be looked up by - so a search hit is explainable on sight. */
    static String articleCodes(ArticleResponse article) {
        List<String> parts = new ArrayList<>();
        // The PLU comes first, then the barcodes, with blank barcodes dropped. For example, "PLU
        // 12 · 3800..." is shown for an article with one barcode. When there are no codes, the
        // result is empty and the cell shows only the name.
        if (article.pluCode() != null) parts.add("PLU " + article.pluCode());
        if (article.barcodes() != null) {
            article.barcodes().stream().filter(code -> code != null && !code.isBlank()).forEach(parts::add);
        }
        return String.join(" · ", parts);
    }

    /** Wrapping empty-list hint for the trace result list. */
    static Label traceListHint(String text) {
        Label hint = new Label(text);
        hint.setWrapText(true);
        hint.setTextAlignment(TextAlignment.CENTER);
        hint.getStyleClass().add("text-muted");
        return hint;
    }

    /** The shown-when-nothing-selected state of the trace detail panel. */
    Node buildTraceabilityPlaceholder() {
        return EmptyState.of("Регистърът за проследимост - откъде е дошла всяка партида (доставчик, документ, срок) и къде е отишла - идва от модула „Проследимост“ и ще се показва тук.");
    }
}
