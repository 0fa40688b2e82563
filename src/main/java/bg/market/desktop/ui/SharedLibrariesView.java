/*
 * Shows the shared article library as four sections: approved articles, articles waiting for
 * review, suppliers and fiscal devices. The two article sections are Part pages whose load()
 * fetches rows on a background thread, turns each JSON item into a LibraryArticle, and replaces
 * the table items on the FX thread. Editor buttons stay hidden until a background call reports
 * this licence as an editor. review() then opens the correction dialog and routes its result to
 * approveRow or saveRow. Every write goes through change() and every send through sendMine(), and
 * both reload both tables once the server answers.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The shared article library: approved articles, articles waiting for review,
 * suppliers and fiscal devices.
 */
public final class SharedLibrariesView extends ModulePage {

    /**
     * Keys under which the four sections are registered with addSection in the constructor.
     */
    public static final String APPROVED = "approved";
    public static final String REVIEW = "review";
    public static final String SUPPLIERS = "suppliers";
    public static final String FISCAL = "fiscal-devices";

    private final ApiClient api;
    /**
     * approved reads the search endpoint and review reads the review endpoint; change() and
     * sendMine() reload both after every successful write.
     */
    private final Part approved;
    private final Part review;
    /**
     * The send button is shown for the ADMIN role only and is listed in both article sections'
     * actions.
     */
    private final javafx.scene.control.Button send = new javafx.scene.control.Button("Изпрати моите сега");
    private final javafx.scene.control.Button approve = new javafx.scene.control.Button("Одобри");
    private final javafx.scene.control.Button correct = new javafx.scene.control.Button("Поправи и одобри…");
    private final javafx.scene.control.Button reject = new javafx.scene.control.Button("Махни");
    private final javafx.scene.control.Button revoke = new javafx.scene.control.Button("Махни от одобрените");

    /** Whether this licence may approve, correct and remove library articles. */
    private volatile boolean editor;

    /**
     * Builds both Parts, sets up the buttons, asks the server for the editor flag when the role is
     * ADMIN, and registers the sections in display order.
     */
    public SharedLibrariesView(ApiClient api, AuthSession session,
                               java.util.function.Consumer<SupplierLibraryPane.Firm> takeSupplier) {
        super("libraries");
        this.api = api;
        this.approved = new Part(false, "име, марка или баркод - напр. кисело мляко верея",
                "Одобрените артикули - по един за баркод. Коректно попълнените (баркод на продукта и поне 3 от: име, марка, тегло, процент, спецификация) влизат сами; след одобрение друг артикул със същия баркод не се приема.");
        this.review = new Part(true, "име, марка или баркод",
                "Артикулите от всички магазини, които още не са одобрени - непълни, чакат поправка или одобрение. Еднаквите баркодове стоят един до друг. Поправи своя в Артикули - следващото изпращане го подмени.");

        send.setTooltip(new javafx.scene.control.Tooltip(
                "Касата ги изпраща сама всяка нощ; това ги изпраща веднага."));
        send.setMinWidth(Region.USE_PREF_SIZE);
        send.setVisible("ADMIN".equalsIgnoreCase(session.role()));
        // Managed follows visible so a hidden button takes no space in the action bar.
        send.setManaged(send.isVisible());
        send.setOnAction(e -> sendMine());

        // Hidden until the server confirms this licence is an editor.
        for (javafx.scene.control.Button b : java.util.List.of(approve, correct, reject, revoke)) {
            b.setMinWidth(Region.USE_PREF_SIZE);
            b.setVisible(false);
            b.setManaged(false);
        }
        approve.getStyleClass().add("accent");
        approve.setTooltip(new javafx.scene.control.Tooltip(
                "Одобрява избрания ред както е. Другите със същия баркод отпадат."));
        correct.setTooltip(new javafx.scene.control.Tooltip(
                "Поправя избрания ред и го одобрява."));
        reject.setTooltip(new javafx.scene.control.Tooltip("Маха избрания ред от „За преглед“."));
        revoke.setTooltip(new javafx.scene.control.Tooltip(
                "Маха одобрен по грешка артикул - баркодът му пак се приема за преглед."));
        // selected() warns and returns empty when no row is chosen, so the handler then does
        // nothing.
        approve.setOnAction(e -> selected(review).ifPresent(a -> {
            if (a.place() == null) {
                // Without a group and subgroup the article cannot enter the
                // shared library, so the correction dialog opens instead.
                banner().warn("Избери група и подгрупа - без тях артикулът не влиза в общата библиотека.");
                review(a);
                return;
            }
            approveRow(a);
        }));
        correct.setOnAction(e -> selected(review).ifPresent(this::review));
        // A review row is removed by its id, while an approved article is revoked by barcode
        // because the approved library holds one article per barcode.
        reject.setOnAction(e -> selected(review).ifPresent(a ->
                change("/agent/articles/reject", Map.of("id", a.id()), "Редът е махнат.")));
        revoke.setOnAction(e -> selected(approved).ifPresent(a ->
                change("/agent/articles/revoke", Map.of("barcode", a.barcode()),
                        "„" + a.name() + "“ е махнат от одобрените.")));
        // For any other role editor stays false, the editor buttons stay hidden and review()
        // refuses to open the dialog.
        if ("ADMIN".equalsIgnoreCase(session.role())) {
            background(() -> {
                // A missing or non-boolean "editor" field reads as false; if the call throws,
                // background() shows the error and editor keeps its false value.
                boolean yes = api.agent("GET", "/agent/articles/editor", null, 15)
                        .path("editor").asBoolean(false);
                // The field is volatile because it is written here on a worker thread and read by
                // review() on the FX thread.
                this.editor = yes;
                javafx.application.Platform.runLater(() -> {
                    for (javafx.scene.control.Button b : java.util.List.of(approve, correct, reject, revoke)) {
                        b.setVisible(yes);
                        b.setManaged(yes);
                    }
                });
            }, "library-editor");
        }

        // Each time a section is shown the shop's counts are fetched again, but the table is
        // fetched only until one load has succeeded.
        addSection(APPROVED, "Одобрени", approved.page)
                .tooltip("Общата библиотека с артикули - одобрените, по един за баркод.")
                .actions(revoke, send)
                .onShown(() -> {
                    countMine(approved);
                    approved.loadIfEmpty();
                });
        addSection(REVIEW, "За преглед", review.page)
                .tooltip("Изпратените от магазините артикули, които чакат поправка или одобрение.")
                .actions(approve, correct, reject, send)
                .onShown(() -> {
                    countMine(review);
                    review.loadIfEmpty();
                });
        // The supplier and fiscal-device panes are passed as factories and built by their own
        // classes.
        addSection(SUPPLIERS, "Доставчици", () -> SupplierLibraryPane.pane(api, takeSupplier))
                .tooltip("Кой доставя това? - доставчиците и артикулите им от всички магазини с програмата.");
        addSection(FISCAL, "Фискални устройства", () -> DeviceLibraryPane.pane(api))
                .tooltip("Касовите апарати, с които каси наистина са се свързали - марка, модел, как се свързват и какво могат.");
    }

    /** One of the two search-and-table pages. */
    private final class Part {
        /**
         * Chooses the endpoint, the grouping of rows, the extra "missing" column and the
         * double-click and shading row factory.
         */
        final boolean forReview;
        final javafx.scene.control.TextField query = new javafx.scene.control.TextField();
        final Label mine = new Label();
        final javafx.scene.control.TableView<LibraryArticle> table = new javafx.scene.control.TableView<>();
        final VBox page;
        /**
         * Set only on the FX thread after a successful load, so a failed load leaves it false and
         * the next showing of the section tries again.
         */
        boolean loaded;

        Part(boolean forReview, String prompt, String about) {
            this.forReview = forReview;
            query.setPromptText(prompt);
            query.setOnAction(e -> load());
            javafx.scene.control.Button find = new javafx.scene.control.Button("Търси");
            find.setOnAction(e -> load());
            HBox row = new HBox(6, query, find);
            HBox.setHgrow(query, Priority.ALWAYS);
            Label line = new Label(about);
            line.setWrapText(true);
            line.getStyleClass().add("text-muted");
            mine.setWrapText(true);
            java.util.List<javafx.scene.control.TableColumn<LibraryArticle, String>> columns = new java.util.ArrayList<>();
            // In the review list only the first row of each barcode group shows the barcode. In a
            // group of three, row one shows it and rows two and three show the arrow marker.
            columns.add(column("Баркод", 130,
                    a -> forReview && !a.firstOfBarcode() ? "  ↳ същият" : a.barcode()));
            columns.add(column("Продукт", 250, LibraryArticle::name));
            columns.add(column("Екранно име", 220,
                    a -> a.displayName() != null ? a.displayName() : a.name()));
            columns.add(column("Марка", 110, LibraryArticle::brand));
            columns.add(column("Тегло", 80, LibraryArticle::size));
            // The decimal point becomes a comma and a percent sign is appended, so "4.5" is shown
            // as "4,5 %"; a null percent gives an empty cell.
            columns.add(column("Процент", 70,
                    a -> a.percent() == null ? null : a.percent().replace('.', ',') + " %"));
            columns.add(column("Спецификация", 150, LibraryArticle::specification));
            columns.add(column("Група / подгрупа", 230,
                    a -> a.place() == null ? "без група" : a.place()));
            if (forReview) {
                columns.add(column("Липсва", 170, LibraryArticle::missing));
                // In the review table a double-click on a filled row opens the same correction
                // dialog as the correct button.
                table.setRowFactory(t -> new javafx.scene.control.TableRow<LibraryArticle>() {{
                    setOnMouseClicked(e -> {
                        if (e.getClickCount() == 2 && !isEmpty() && getItem() != null) {
                            review(getItem());
                        }
                    });
                }
                    @Override protected void updateItem(LibraryArticle item, boolean empty) {
                        super.updateItem(item, empty);
                        // Shading alternates by barcode group, not by row: every row of group 0 is
                        // plain, every row of group 1 is shaded, group 2 is plain again.
                        setStyle(!empty && item != null && item.group() % 2 != 0
                                ? "-fx-background-color: -fx-control-inner-background-alt;" : "");
                    }});
            }
            table.getColumns().setAll(columns);
            table.setColumnResizePolicy(javafx.scene.control.TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
            table.setPlaceholder(new Label(forReview
                    ? "Нищо не чака преглед." : "Още няма одобрени артикули."));
            VBox.setVgrow(table, Priority.ALWAYS);
            page = new VBox(8, row, line, mine, table);
            page.setPadding(new Insets(4));
        }

        /**
         * The check uses the loaded flag rather than the table contents, so a successful load that
         * found nothing still counts as loaded.
         */
        void loadIfEmpty() {
            if (!loaded) {
                load();
            }
        }

        void load() {
            // A null field is treated as empty; an empty query is still sent as "q=" and the
            // server decides what that returns.
            String q = query.getText() == null ? "" : query.getText().trim();
            banner().progress("Чета общата библиотека...");
            background(() -> {
                String path = (forReview ? "/agent/articles/review?q=" : "/agent/articles/search?q=")
                        + URLEncoder.encode(q, StandardCharsets.UTF_8);
                JsonNode answer = api.agent("GET", path, null, 25);
                java.util.List<LibraryArticle> rows = new java.util.ArrayList<>();
                if (forReview) {
                    // The group index advances once per element of "groups", and first is true
                    // only for the first item inside each group, which drives the barcode marker
                    // and the shading.
                    int group = 0;
                    for (JsonNode g : answer.path("groups")) {
                        boolean first = true;
                        for (JsonNode item : g.path("items")) {
                            rows.add(LibraryArticle.of(item, first, group));
                            first = false;
                        }
                        group++;
                    }
                } else {
                    // Approved results have no grouping, so every row is marked first and placed
                    // in group 0.
                    for (JsonNode n : answer.path("results")) {
                        rows.add(LibraryArticle.of(n, true, 0));
                    }
                }
                // Both totals default to 0 when the answer lacks them; they describe the whole
                // library, not just the matched rows.
                int approvedTotal = answer.path("approved").asInt(0);
                int reviewTotal = answer.path("review").asInt(0);
                // The rows and the loaded flag are touched only on the FX thread. The "found"
                // count is added to the banner only when a query was typed.
                Platform.runLater(() -> {
                    loaded = true;
                    table.setItems(FXCollections.observableArrayList(rows));
                    banner().ok("В общата библиотека: " + approvedTotal + " одобрени, "
                            + reviewTotal + " за преглед."
                            + (q.isEmpty() ? "" : " Намерени: " + rows.size() + "."));
                });
            }, "library-read");
        }
    }

    /**
     * Each cell value is computed from the record and wrapped in a new property, so cells do not
     * update on their own; load() replaces the table items instead.
     */
    private static javafx.scene.control.TableColumn<LibraryArticle, String> column(
            String title, double width, java.util.function.Function<LibraryArticle, String> value) {
        javafx.scene.control.TableColumn<LibraryArticle, String> col = new javafx.scene.control.TableColumn<>(title);
        col.setCellValueFactory(data -> new SimpleStringProperty(value.apply(data.getValue())));
        col.setPrefWidth(width);
        return col;
    }

    /**
     * Makes both count requests one after the other on a single worker thread and writes the
     * message into the given Part's label only after both have returned.
     */
    private void countMine(Part part) {
        background(() -> {
            long in = count("shared");
            long out = count("local");
            javafx.application.Platform.runLater(() -> part.mine.setText(
                    "От артикулите на магазина " + in + " влизат сами в „Одобрени“; "
                            + out + " не влизат (непълни, без баркод на продукта, с повече от един "
                            + "баркод или с PLU код) - общата библиотека приема артикул с един баркод."));
        }, "library-count");
    }

    /**
     * Asks for a page of size 1 because only totalCount is used; a null response counts as 0.
     */
    private long count(String filter) {
        bg.market.desktop.dto.PagedResponse<?> page = api.get("/api/products/library?q=&filter=" + filter
                        + "&page=0&size=1",
                api.objectMapper().getTypeFactory().constructParametricType(
                        bg.market.desktop.dto.PagedResponse.class, JsonNode.class));
        return page == null ? 0L : page.totalCount();
    }

    /* ---- Correcting and approving ---- */

    private void review(LibraryArticle a) {
        // Only an editor licence may correct or approve, so the dialog is not opened otherwise.
        if (!editor) {
            banner().warn("Артикулите се одобряват само от лиценз, който доставчикът е отметнал за това.");
            return;
        }
        background(() -> {
            ArticleSplit.Learned learned;
            // If the learned words cannot be read, the dialog still opens with Learned.EMPTY; the
            // article groups fall back to an empty list the same way.
            try {
                learned = ArticleSplit.Learned.of(api.agent("GET", "/agent/articles/words", null, 10));
            } catch (RuntimeException e) {
                learned = ArticleSplit.Learned.EMPTY;
            }
            // Copied into effectively final locals so the FX-thread lambda below can capture them.
            ArticleSplit.Learned words = learned;
            java.util.List<bg.market.desktop.dto.ArticleGroupResponse> groups;
            try {
                groups = api.get("/api/article-groups",
                        api.objectMapper().getTypeFactory().constructCollectionType(
                                java.util.List.class, bg.market.desktop.dto.ArticleGroupResponse.class));
            } catch (RuntimeException e) {
                groups = java.util.List.of();
            }
            java.util.List<bg.market.desktop.dto.ArticleGroupResponse> shopGroups = groups;
            // The dialog runs on the FX thread; its owner is null when this view is not attached
            // to a scene.
            javafx.application.Platform.runLater(() ->
                    LibraryCorrection.ask(getScene() == null ? null : getScene().getWindow(), a, words,
                            this::shopRules, shopGroups).ifPresent(d -> {
                        // The dialog's choice decides whether the corrected article is approved at
                        // once or only saved and left in review.
                        if (d.approve()) {
                            approveRow(d.article());
                        } else {
                            saveRow(d.article());
                        }
                    }));
        }, "library-words");
    }

    /** Runs the shop's own abbreviation rules over a full name. */
    private String shopRules(String full) {
        // Sends the URL-encoded full name to the shop's abbreviation endpoint; a null response
        // gives a null short name.
        bg.market.desktop.dto.NameDtos.ShortenedName shortened = api.get(
                "/api/name-abbreviations/apply?name=" + URLEncoder.encode(full, StandardCharsets.UTF_8),
                bg.market.desktop.dto.NameDtos.ShortenedName.class);
        return shortened == null ? null : shortened.shortened();
    }

    /**
     * Shows a warning when no row is selected; callers act only when the Optional holds a row.
     */
    private java.util.Optional<LibraryArticle> selected(Part part) {
        LibraryArticle a = part.table.getSelectionModel().getSelectedItem();
        if (a == null) {
            banner().warn("Избери ред от таблицата.");
        }
        return java.util.Optional.ofNullable(a);
    }

    /**
     * Unlike approveRow, the body carries the row id, which the save endpoint receives alongside
     * the article fields.
     */
    private void saveRow(LibraryArticle a) {
        java.util.Map<String, Object> body = fields(a);
        body.put("id", a.id());
        change("/agent/articles/save", body,
                "„" + (a.name() != null && !a.name().isEmpty() || a.displayName() == null ? a.name() : a.displayName())
                        + "“ е записан - остава за преглед.");
    }

    private void approveRow(LibraryArticle a) {
        change("/agent/articles/approve", fields(a),
                "„" + (a.name() != null && !a.name().isEmpty() || a.displayName() == null ? a.name() : a.displayName())
                        + "“ е одобрен.");
    }

    /**
     * A LinkedHashMap is used because several values may be null, which Map.of would reject, and
     * it keeps the keys in this order. The record's articleGroup and articleSubgroup are sent as
     * "group" and "subgroup".
     */
    private static java.util.Map<String, Object> fields(LibraryArticle a) {
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("barcode", a.barcode());
        body.put("name", a.name());
        body.put("brand", a.brand());
        body.put("weight", a.weight());
        body.put("weightUnit", a.weightUnit());
        body.put("percent", a.percent());
        body.put("specification", a.specification());
        body.put("displayName", a.displayName());
        body.put("storageTemperature", a.storageTemperature());
        body.put("allergens", a.allergens());
        body.put("composition", a.composition());
        body.put("group", a.articleGroup());
        body.put("subgroup", a.articleSubgroup());
        return body;
    }

    /**
     * The reload of both tables happens only after the POST returns; if it throws, background()
     * shows the error and nothing is reloaded.
     */
    private void change(String path, Object body, String done) {
        banner().progress("Записвам в общата библиотека...");
        background(() -> {
            api.agent("POST", path, body, 30);
            javafx.application.Platform.runLater(() -> {
                banner().ok(done);
                approved.load();
                review.load();
            });
        }, "library-change");
    }

    /* ---- Sending, now ---- */

    private void sendMine() {
        // Disabled while the contribution runs so it is not started twice; it is re-enabled on the
        // answer and also by background() when the call throws.
        send.setDisable(true);
        banner().progress("Изпращам артикулите на магазина...");
        background(() -> {
            JsonNode answer = api.agent("POST", "/agent/articles/contribute", Map.of(), 300);
            // A non-blank "error" in the answer ends with an error banner and no reload; otherwise
            // the "accepted" count, default 0, is reported and both tables reload.
            String error = answer.hasNonNull("error") ? answer.path("error").asText() : null;
            int accepted = answer.path("accepted").asInt(0);
            javafx.application.Platform.runLater(() -> {
                send.setDisable(false);
                if (error != null && !error.isBlank()) {
                    banner().error("Не се изпратиха: " + error);
                    return;
                }
                banner().ok("Общата библиотека прие " + accepted
                        + " артикула (одобрени или за преглед).");
                approved.load();
                review.load();
            });
        }, "library-send");
    }

    /**
     * Every network call in this view runs here on a named daemon thread, so an open request does
     * not keep the application alive. A RuntimeException becomes an error banner on the FX thread
     * and re-enables the send button whichever task failed.
     */
    private void background(Runnable work, String name) {
        Thread t = new Thread(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                javafx.application.Platform.runLater(() -> {
                    send.setDisable(false);
                    banner().error("⚠ " + e.getMessage());
                });
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns null for a missing, null or blank field and the trimmed text otherwise, so the
     * record holds null instead of empty strings.
     */
    private static String text(JsonNode n, String field) {
        String value = n.hasNonNull(field) ? n.path(field).asText().trim() : "";
        return value.isEmpty() ? null : value;
    }

    /** One article as either library shows it. */
    record LibraryArticle(String id, String barcode, String name, String brand, String weight,
                          String weightUnit, String size, String percent, String specification,
                          String missing, boolean firstOfBarcode, int group,
                          String displayName, String storageTemperature, String allergens,
                          String composition, String articleGroup, String articleSubgroup) {

        /**
         * The "missing" array is joined with ", " into one cell, or null when it is empty; size is
         * built from weight and weight unit by NewArticleDialog.sizeText.
         */
        static LibraryArticle of(JsonNode n, boolean first, int group) {
            java.util.List<String> missing = new java.util.ArrayList<>();
            n.path("missing").forEach(m -> missing.add(m.asText()));
            return new LibraryArticle(
                    text(n, "id"), text(n, "barcode"),
                    text(n, "name"), text(n, "brand"),
                    text(n, "weight"), text(n, "weightUnit"),
                    bg.market.desktop.ui.NewArticleDialog.sizeText(text(n, "weight"), text(n, "weightUnit")),
                    text(n, "percent"), text(n, "specification"),
                    missing.isEmpty() ? null : String.join(", ", missing),
                    first, group,
                    text(n, "displayName"), text(n, "storageTemperature"),
                    text(n, "allergens"), text(n, "composition"),
                    text(n, "group"), text(n, "subgroup"));
        }

        /** The group and subgroup as one line, or null when either is missing. */
        String place() {
            // Both parts are required; the approve button treats a null place as a missing group
            // and opens the correction dialog instead.
            return articleGroup != null && articleSubgroup != null
                    ? articleGroup + " / " + articleSubgroup : null;
        }
    }
}
