/*
 * Shows pairs of article records that look like one item, so an operator can merge each pair or
 * mark it as different. The load method does all network work on a daemon thread: it uploads
 * dismissals kept on the device, reads the catalogue, the shop's dismissals and the unfinished
 * merges, and passes the articles and dismissal keys to DuplicatePairs.find. Results are applied
 * on the FX thread through Platform.runLater. Merging, finishing and dismissing also run on worker
 * threads and share the busy flag, which lets only one of them run at a time. The search box
 * filters the loaded pairs in memory, with no network call.
 */
package bg.market.desktop.ui;

import bg.market.desktop.OperatorMemory;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.catalogue.Catalogue;
import bg.market.desktop.dto.ArticleMergeDtos;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.StockLevelResponse;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * "Двойки": pairs of article records that look like the same real item, reviewed one
 * at a time. A pair is either merged or dismissed ("не са еднакви") so it is not shown
 * again. Merges the shop reports as unfinished are shown here so they can be finished.
 */
final class DuplicateArticlesPane extends VBox {

    static final String ABOUT =
            "Двойки артикули, които вероятно са един и същ (вкарани два пъти или записани "
            + "различно) - слейте ги, или кажете „не са еднакви“.";

    /** Device memory of dismissed pairs not yet recorded at the shop. */
    static final String DISMISSED = "articles.duplicates.dismissed";

    private final ApiClient api;
    /**
     * Supplies the operator name that goes into merge and dismissal requests.
     */
    private final Supplier<String> who;
    /**
     * May be null; every use checks for that before reporting the pair count.
     */
    private final Consumer<Integer> onCount;

    private final TableView<DuplicatePairs.Pair> table = new TableView<>();
    private final TextField search = new TextField();
    private final Label state = new Label();
    private final Label unfinishedText = new Label();
    /**
     * Hidden and unmanaged until there are unfinished merges, so it takes no layout space while
     * empty.
     */
    private final HBox unfinishedBox;
    private final Button finishButton = new Button("Довърши");
    private final Button mergeButton = new Button("Слей…");
    private final Button differentButton = new Button("Не са еднакви");

    /**
     * The full, unfiltered result of the last load; show() filters it for the table. It is only
     * replaced, never changed in place, and only on the FX thread.
     */
    private List<DuplicatePairs.Pair> pairs = List.of();
    private List<ArticleMergeDtos.MergeResponse> unfinished = List.of();
    /**
     * Read and written only on the FX thread. The merge, dismiss and finish actions check it
     * first, so a second action is ignored while one is still running.
     */
    private boolean busy;

    DuplicateArticlesPane(ApiClient api, Supplier<String> who,
                          Consumer<UUID> openArticle, Consumer<Integer> onCount) {
        this.api = api;
        this.who = who;
        this.onCount = onCount;
        setSpacing(8);
        setPadding(new Insets(4));

        Button refresh = new Button("Опресни");
        refresh.setOnAction(e -> load());
        search.setPromptText("търси в двойките - име или баркод");
        // Each keystroke filters the already loaded pairs again; nothing is fetched.
        search.textProperty().addListener((o, was, now) -> show());
        HBox top = new HBox(8, search, refresh, state);
        top.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(search, Priority.ALWAYS);
        state.getStyleClass().add("text-muted");

        unfinishedText.setWrapText(true);
        finishButton.setOnAction(e -> finishFirst());
        unfinishedBox = new HBox(10, unfinishedText, finishButton);
        unfinishedBox.setAlignment(Pos.CENTER_LEFT);
        unfinishedBox.setPadding(new Insets(6, 10, 6, 10));
        unfinishedBox.setStyle("-fx-background-color: #FEF3C7; -fx-background-radius: 6;");
        HBox.setHgrow(unfinishedText, Priority.ALWAYS);
        // Visible and managed are set together so that, while hidden, the box leaves no empty gap
        // above the table.
        unfinishedBox.setVisible(false);
        unfinishedBox.setManaged(false);

        table.getColumns().setAll(List.of(
                column("Артикул", 330, p -> describe(p.first())),
                column("Може да е същият като", 330, p -> describe(p.second())),
                column("Защо", 260, p -> p.why().label)));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label("Няма артикули, които да изглеждат еднакви."));
        // A double click on an empty row (below the last pair) does nothing; on a filled row it
        // starts a merge, which merge() ignores while busy.
        table.setRowFactory(t -> {
            TableRow<DuplicatePairs.Pair> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) merge(row.getItem());
            });
            row.setTooltip(new Tooltip("Двоен клик - сливане на двата артикула."));
            return row;
        });
        VBox.setVgrow(table, Priority.ALWAYS);

        mergeButton.getStyleClass().add("accent");
        // With no row selected, these buttons only show a hint in the state label.
        mergeButton.setOnAction(e -> selected(this::merge));
        differentButton.setOnAction(e -> selected(this::dismiss));
        Button openFirst = new Button("Отвори първия");
        openFirst.setOnAction(e -> selected(p -> openArticle.accept(p.first().id())));
        Button openSecond = new Button("Отвори втория");
        openSecond.setOnAction(e -> selected(p -> openArticle.accept(p.second().id())));
        HBox actions = new HBox(8, mergeButton, differentButton, openFirst, openSecond);
        actions.setAlignment(Pos.CENTER_LEFT);

        getChildren().addAll(top, unfinishedBox, table, actions);
    }

    /** Loads the full catalogue, the dismissals and the open merges, all off-thread. */
    void load() {
        state.setText("Търся еднакви артикули…");
        Thread worker = new Thread(() -> {
            List<ArticleResponse> articles;
            try {
                // The catalogue is read from the streamed body. A failure here or in
                // shopDismissals ends the load early, so the table keeps showing the previous
                // pairs.
                Catalogue catalogue = api.getStreamed("/api/products/catalogue",
                        body -> Catalogue.read(body, api.objectMapper()));
                articles = catalogue.articles();
            } catch (RuntimeException e) {
                Platform.runLater(() ->
                        state.setText("⚠ Артикулите не се прочетоха: " + e.getMessage()));
                return;
            }
            Set<String> dismissed;
            try {
                dismissed = shopDismissals();
            } catch (RuntimeException e) {
                Platform.runLater(() ->
                        state.setText("⚠ Отхвърлените двойки не се прочетоха: " + e.getMessage()));
                return;
            }
            // Runs on the worker thread; only the finished list is handed to the FX thread.
            List<DuplicatePairs.Pair> found = DuplicatePairs.find(articles, dismissed);
            List<ArticleMergeDtos.MergeResponse> open;
            try {
                open = api.get("/api/products/merges/unfinished",
                        api.objectMapper().getTypeFactory().constructCollectionType(
                                List.class, ArticleMergeDtos.MergeResponse.class));
            } catch (RuntimeException e) {
                open = List.of();     // an unknown journal must not block the review itself
            }
            // open is assigned twice, so the lambda below cannot capture it; this effectively
            // final copy can be captured.
            List<ArticleMergeDtos.MergeResponse> stillOpen = open;
            Platform.runLater(() -> {
                pairs = found;
                unfinished = stillOpen;
                // With no pairs the label is cleared; the table placeholder then explains that
                // nothing was found.
                state.setText(found.isEmpty() ? "" : found.size() + " двойки");
                if (onCount != null) onCount.accept(found.size());
                showUnfinished();
                show();
            });
        }, "duplicate-articles");
        worker.setDaemon(true);
        worker.start();
    }

    private void show() {
        // The query is trimmed and upper-cased with Locale.ROOT, so " milk " becomes "MILK". Names
        // are upper-cased the same way before comparing, while barcodes are compared as they are
        // stored.
        String q = search.getText() == null ? "" : search.getText().trim().toUpperCase(Locale.ROOT);
        table.setItems(FXCollections.observableArrayList(pairs.stream()
                .filter(p -> q.isEmpty() || matches(p.first(), q) || matches(p.second(), q))
                .toList()));
    }

    private void showUnfinished() {
        boolean any = !unfinished.isEmpty();
        unfinishedBox.setVisible(any);
        unfinishedBox.setManaged(any);
        if (any) {
            // Only the first unfinished merge is described, because finishFirst acts on that same
            // entry. With three unfinished merges the text ends in "(и още 2)".
            ArticleMergeDtos.MergeResponse first = unfinished.get(0);
            unfinishedText.setText("Недовършено сливане: " + ArticleMergeJournal.details(first)
                    + (unfinished.size() > 1 ? " (и още " + (unfinished.size() - 1) + ")" : ""));
        }
    }

    private void merge(DuplicatePairs.Pair pair) {
        if (busy) return;
        // setBusy runs here on the FX thread, before the worker starts, so a second click is
        // already rejected.
        setBusy(true, "Чета наличността и продажбите…");
        Thread worker = new Thread(() -> {
            // One last-sold lookup serves both articles; null on failure, in which case both
            // dialogs leave out the date.
            JsonNode sold = lastSales();
            ArticleMergeDialog.Facts first = facts(pair.first().id(), sold);
            ArticleMergeDialog.Facts second = facts(pair.second().id(), sold);
            Platform.runLater(() -> {
                // Busy is cleared before the dialog opens, and run() sets it again if the operator
                // confirms. A cancelled dialog returns an empty Optional, and nothing more
                // happens.
                setBusy(false, "");
                ArticleMergeDialog.ask(window(), pair.first(), first, pair.second(), second)
                        .ifPresent(choice -> run(() ->
                                merger().merge(choice.keep().id(), choice.merged().id(), who.get())));
            });
        }, "merge-facts");
        worker.setDaemon(true);
        worker.start();
    }

    private void finishFirst() {
        // Uses the same entry that showUnfinished describes.
        if (unfinished.isEmpty() || busy) return;
        ArticleMergeDtos.MergeResponse merge = unfinished.get(0);
        run(() -> merger().finish(merge));
    }

    /**
     * Does not check busy itself; its callers do that before calling it. A thrown exception ends
     * with a warning and no reload. Any returned outcome, complete or not, is reported and then
     * followed by load(), so the pair list and the unfinished banner are refreshed.
     */
    private void run(Supplier<ArticleMerger.Outcome> merge) {
        setBusy(true, "Сливам…");
        Thread worker = new Thread(() -> {
            ArticleMerger.Outcome outcome;
            try {
                outcome = merge.get();
            } catch (RuntimeException e) {
                Platform.runLater(() -> {
                    setBusy(false, "");
                    tell(Alert.AlertType.WARNING, "Артикулите не са слети", e.getMessage());
                });
                return;
            }
            Platform.runLater(() -> {
                setBusy(false, "");
                tell(outcome.complete() ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING,
                        outcome.complete() ? "Артикулите са слети" : "Сливането не е довършено",
                        outcome.report());
                // tell() blocks in showAndWait, so this reload starts only after the operator
                // closes the report.
                load();
            });
        }, "article-merge");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * A failed post keeps the pair and shows the error. After a successful post, every pair with
     * the same key is dropped from the loaded list without reloading from the shop.
     */
    private void dismiss(DuplicatePairs.Pair pair) {
        if (busy) return;
        setBusy(true, "Записвам…");
        Thread worker = new Thread(() -> {
            try {
                api.post("/api/products/duplicate-dismissals",
                        new ArticleMergeDtos.DismissalRequest(
                                pair.first().id(), pair.second().id(), who.get()),
                        ArticleMergeDtos.Dismissal.class);
            } catch (RuntimeException e) {
                Platform.runLater(() -> {
                    setBusy(false, "");
                    state.setText("⚠ Не е записано: " + e.getMessage());
                });
                return;
            }
            Platform.runLater(() -> {
                setBusy(false, "");
                pairs = pairs.stream()
                        .filter(p -> !p.key().equals(pair.key()))
                        .toList();
                state.setText(pairs.isEmpty() ? "" : pairs.size() + " двойки");
                if (onCount != null) onCount.accept(pairs.size());
                show();
            });
        }, "duplicate-dismissal");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Every dismissal known to the shop, keyed like {@link DuplicatePairs.Pair#key}, plus
     * those kept only on this device. Device-only pairs are uploaded first; a pair whose
     * upload fails stays on the device list for next time.
     */
    private Set<String> shopDismissals() {
        Set<String> local = localDismissals();
        Set<String> notSent = new LinkedHashSet<>();
        // An entry that localRequest cannot parse is skipped and not added to notSent, so
        // rewriting device memory below drops it for good.
        for (String key : local) {
            ArticleMergeDtos.DismissalRequest request = localRequest(key, who.get());
            if (request == null) continue;
            try {
                api.post("/api/products/duplicate-dismissals", request, ArticleMergeDtos.Dismissal.class);
            } catch (RuntimeException e) {
                notSent.add(key);
            }
        }
        // Device memory is rewritten only when it held entries. If every upload succeeded, notSent
        // is empty and an empty string is stored, which clears the list.
        if (!local.isEmpty()) OperatorMemory.remember(DISMISSED, String.join(",", notSent));

        // Failures here are not caught; they reach the catch in load(), which stops the load.
        List<ArticleMergeDtos.Dismissal> all = api.get("/api/products/duplicate-dismissals",
                api.objectMapper().getTypeFactory().constructCollectionType(
                        List.class, ArticleMergeDtos.Dismissal.class));
        // Keys whose upload failed are still included, so pairs dismissed on this device stay
        // hidden while the shop is unreachable.
        Set<String> keys = new LinkedHashSet<>(notSent);
        for (ArticleMergeDtos.Dismissal d : all) keys.add(DuplicatePairs.Pair.key(d.firstArticleId(), d.secondArticleId()));
        return keys;
    }

    /** Dismissed pairs from device memory, as {@link DuplicatePairs.Pair#key} keys. */
    static Set<String> localDismissals() {
        Set<String> keys = new LinkedHashSet<>();
        // Each entry is trimmed and blank entries are dropped, so "a|b, ,c|d" gives two keys. With
        // nothing stored, the default "" splits to one empty entry, which is filtered out, giving
        // an empty set.
        Arrays.stream(OperatorMemory.recall(DISMISSED, "").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).forEach(keys::add);
        return keys;
    }

    /** A {@link DuplicatePairs.Pair#key} on device memory, as a shop dismissal request. */
    static ArticleMergeDtos.DismissalRequest localRequest(String key, String by) {
        // The bar is escaped because split takes a regular expression. Trailing empty parts are
        // removed by split, so "a|" gives one part and the method returns null.
        String[] ids = key.split("\\|");
        if (ids.length != 2) return null;
        try {
            // UUID.fromString rejects text that is not a UUID with IllegalArgumentException, which
            // the catch below turns into null.
            return new ArticleMergeDtos.DismissalRequest(UUID.fromString(ids[0].trim()),
                    UUID.fromString(ids[1].trim()), by);
        } catch (IllegalArgumentException e) {
            return null;          // a mangled entry must not break recording others
        }
    }

    private ArticleMergeDialog.Facts facts(UUID articleId, JsonNode sold) {
        BigDecimal stock = null;
        try {
            StockLevelResponse level = api.get("/api/inventory/articles/" + articleId + "/stock",
                    StockLevelResponse.class);
            // The stock stays null when the request fails or the response is null.
            stock = level == null ? null : level.totalQuantity();
        } catch (RuntimeException e) {
            // no stock figure - the dialog just omits it
        }
        LocalDate lastSold = null;
        // sold is read as a JSON object keyed by the article id as text. A missing key or a JSON
        // null leaves the last-sold date empty.
        JsonNode at = sold == null ? null : sold.get(articleId.toString());
        if (at != null && !at.isNull()) {
            try {
                // Instant.parse needs an ISO-8601 instant with a zone designator; the date is
                // taken in the system time zone.
                lastSold = Instant.parse(at.asText()).atZone(ZoneId.systemDefault()).toLocalDate();
            } catch (RuntimeException e) {
                // an unreadable date is left out
            }
        }
        return new ArticleMergeDialog.Facts(stock, lastSold);
    }

    private JsonNode lastSales() {
        try {
            // The body is kept as a raw JsonNode and read by key in facts().
            return api.get("/api/sales/articles/last-sold", JsonNode.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private ArticleMerger merger() {
        // A new merger is made for each operation; its only call goes through this adapter to the
        // shared ApiClient, passing the timeout through.
        return new ArticleMerger(new ArticleMerger.Calls() {
            @Override
            public <T> T post(String path, Object body, Class<T> type, int timeoutSeconds) {
                return api.post(path, body, type, timeoutSeconds);
            }
        });
    }

    private void selected(Consumer<DuplicatePairs.Pair> action) {
        DuplicatePairs.Pair pair = table.getSelectionModel().getSelectedItem();
        if (pair == null) {
            state.setText("Изберете двойка от списъка.");
            return;
        }
        action.accept(pair);
    }

    /**
     * Only the merge, dismiss and finish buttons are disabled; refresh and the two open buttons
     * stay usable. The state label is always overwritten, so passing "" clears any earlier
     * message.
     */
    private void setBusy(boolean now, String text) {
        busy = now;
        mergeButton.setDisable(now);
        differentButton.setDisable(now);
        finishButton.setDisable(now);
        state.setText(text);
    }

    private void tell(Alert.AlertType type, String title, String text) {
        Alert alert = new Alert(type, text);
        alert.setTitle(title);
        alert.setHeaderText(title);
        // The alert gets an owner only while the pane is shown in a window.
        if (window() != null) alert.initOwner(window());
        alert.showAndWait();
    }

    private Window window() {
        return getScene() == null ? null : getScene().getWindow();
    }

    /** One row's human summary: name, barcodes and sale price. */
    static String describe(ArticleResponse a) {
        List<String> parts = new ArrayList<>();
        parts.add(a.name());
        if (a.barcodes() != null && !a.barcodes().isEmpty())
            parts.add(String.join(", ", a.barcodes()));
        if (a.salePrice() != null)
            parts.add(a.salePrice().setScale(2, RoundingMode.HALF_UP).toPlainString() + " €");
        return String.join(" · ", parts);
    }

    private static boolean matches(ArticleResponse a, String q) {
        // The name is upper-cased without a null check; the full name and barcodes are checked for
        // null first.
        return a.name().toUpperCase(Locale.ROOT).contains(q)
                || (a.fullName() != null && a.fullName().toUpperCase(Locale.ROOT).contains(q))
                || (a.barcodes() != null && a.barcodes().stream().anyMatch(code -> code.contains(q)));
    }

    private static TableColumn<DuplicatePairs.Pair, String> column(
            String title, double width, Function<DuplicatePairs.Pair, String> value) {
        TableColumn<DuplicatePairs.Pair, String> col = new TableColumn<>(title);
        // Each cell's text is computed from the row's pair whenever the cell needs a value. The
        // property is new and not linked to the pair, so the table does not update when data
        // changes; it changes only when show() sets new items.
        col.setCellValueFactory(d -> new SimpleStringProperty(value.apply(d.getValue())));
        col.setPrefWidth(width);
        return col;
    }
}
