/*
 * Shows, for a chosen date range, which articles end up in the same baskets, in two views. One
 * view pairs a left table of best-selling articles with a right table holding the chosen article
 * and its companions. The other is a ranking of article pairs, toggled by a button. Every loader
 * first asks period() and reports PERIOD_WRONG instead of requesting when the range is invalid.
 * All requests go through the Calls hook, and the articles, companions and ranking requests each
 * keep a counter, so an answer is applied only if no newer request of that kind was sent after it.
 * Nothing is fetched until loadFirstTime; after that, picker changes, search typing and the
 * buttons all lead into refresh, loadArticles, showArticle or loadRanking.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.StatisticsDtos;

import com.fasterxml.jackson.databind.JavaType;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Артикули, купувани заедно, за избран период: по артикул (вляво списъкът,
 * вдясно купуваните с избрания) и класация на двойките.
 */
public final class BoughtTogetherPane extends VBox {

    /**
     * Как се правят заявките - по подразбиране чрез {@link Background}.
     */
    interface Calls {
        <T> void run(Supplier<T> request, Consumer<T> onAnswer, Consumer<String> onError);
    }

    /**
     * Used for every request; its object mapper also builds the list types that the list answers
     * are decoded into.
     */
    private final ApiClient api;
    /**
     * Receives a message and a flag that is true for errors; failed calls and invalid periods are
     * all reported here.
     */
    private final java.util.function.BiConsumer<String, Boolean> banner;

    /**
     * Ключ, под който се помни делението между двете колони ({@link SplitMemory}).
     */
    static final String SPLIT_KEY = "reports.split.pairs";

    /**
     * Share of the split width given to the left table, passed with SPLIT_KEY to SplitMemory.
     */
    static final double ARTICLES_SHARE = 0.45;

    /**
     * Placeholder of the right table before any article is shown, and also when a companions
     * answer carries no message.
     */
    static final String HINT = "Избери артикул от таблицата отляво\nили го потърси по име в полето горе.";

    static final String RANKING_TEXT = "Класация";

    /**
     * Sent as the limit parameter of the companions request, so at most this many lines follow the
     * chosen article.
     */
    static final int COMPANIONS = 10;

    /**
     * Limit parameter of the left-table request, with or without a search term.
     */
    static final int ARTICLES = 500;

    /**
     * Limit parameter of the ranking request.
     */
    static final int RANKING = 50;

    /**
     * Length of the default period; LocalDate.minusMonths clamps the day, so a today of 2024-05-31
     * gives a from of 2024-02-29.
     */
    static final int MONTHS = 3;

    /**
     * Таймаут в секунди за заявката за класацията.
     */
    static final int RANKING_SECONDS = 90;

    /**
     * Shown as an error banner whenever period() returns null.
     */
    static final String PERIOD_WRONG = "Избери период - „от“ не може да е след „до“.";

    private static final double PICKER_WIDTH = 112;

    /**
     * Each keystroke restarts this pause, so the article search is sent only once typing has
     * stopped for 300 ms.
     */
    private static final Duration TYPING_PAUSE = Duration.millis(300);

    /**
     * Day format for the right-table heading and for the last counting time in the status label.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** Един ред от дясната таблица - избраният артикул най-горе, после купуваните с него. */
    record Line(int place, UUID articleId, String name, String quantity, long baskets, boolean picked) {}

    private final TextField search = new TextField();

    private final TableView<StatisticsDtos.ArticleSales> articleTable = new TableView<>();

    private final TableView<Line> lineTable = new TableView<>();

    private final Label heading = new Label();

    private final TableView<StatisticsDtos.RankedPair> rankingTable = new TableView<>();

    private final ToggleButton rankingButton = new ToggleButton(RANKING_TEXT);

    private final Label countStatus = new Label();

    private final DatePicker fromPicker = new DatePicker();

    private final DatePicker toPicker = new DatePicker();

    /**
     * Source of the current date for lastMonths; the public constructor passes LocalDate::now.
     */
    private final Supplier<LocalDate> today;

    /**
     * Every request runs through this, with an answer handler and an error handler that receives a
     * message.
     */
    private final Calls calls;

    private final PauseTransition typing = new PauseTransition(TYPING_PAUSE);

    /**
     * Incremented for each articles request; an answer whose captured value no longer equals it is
     * dropped.
     */
    private int articlesAsked;

    /**
     * Same staleness rule for the right table; showArticle also increments it when the period is
     * invalid, so a request already in flight is ignored.
     */
    private int companionsAsked;

    private int rankingAsked;

    /**
     * Stays false until loadFirstTime, so period changes made before the first load send no
     * requests.
     */
    private boolean loaded;

    /**
     * True only while lastMonths sets both pickers, so their listeners do not react to a
     * half-updated period.
     */
    private boolean settingPeriod;

    /**
     * Article whose companions the right table shows or last tried to show; loadArticles uses it
     * to restore the selection after a reload.
     */
    private UUID shownArticle;

    /**
     * Runs requests through Background::run and takes the date from the system clock.
     */
    public BoughtTogetherPane(ApiClient api, java.util.function.BiConsumer<String, Boolean> banner) {
        this(api, banner, LocalDate::now, Background::run);
    }

    /**
     * Builds and wires all controls; no request is sent here, because loaded is still false.
     */
    BoughtTogetherPane(
            ApiClient api,
            java.util.function.BiConsumer<String, Boolean> banner,
            Supplier<LocalDate> today,
            Calls calls) {
        super(8);
        this.api = api;
        this.banner = banner;
        this.today = today;
        this.calls = calls;

        // Лявата колона - артикулът и колко бройки продажби има.
        articleTable.getColumns().setAll(List.of(
                text("Артикул", 190, StatisticsDtos.ArticleSales::articleName),
                fixed("Продажби", 90,
                        a -> amount(a.quantity(), a.unitOfMeasure()))));
        articleTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        articleTable.setPlaceholder(EmptyState.of("Още няма преброени сметки."));
        // A null selection, as when it is cleared, is ignored, so the right table keeps what it
        // shows.
        articleTable.getSelectionModel().selectedItemProperty().addListener((obs, was, picked) -> {
            if (picked != null) {
                showArticle(picked.articleId());
            }
        });

        lineTable.getColumns().setAll(List.of(
                fixed("№", 44, line -> line.place() + "."),
                text("Артикул", 210, Line::name),
                fixed("Продажби", 100, Line::quantity),
                fixed("Сметки", 70, line -> String.valueOf(line.baskets()))));
        lineTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        lineTable.setPlaceholder(EmptyState.of(HINT));
        // Row 1, the chosen article, is the only line with picked set, and it is drawn bold.
        lineTable.setRowFactory(table -> new TableRow<Line>() {
            @Override
            protected void updateItem(Line line, boolean empty) {
                super.updateItem(line, empty);
                setStyle(!empty && line != null && line.picked() ? "-fx-font-weight: bold;" : "");
            }
        });

        heading.getStyleClass().add("kpi");
        heading.setWrapText(true);
        heading.setMinHeight(javafx.scene.layout.Region.USE_PREF_SIZE);
        // Заглавието се скрива и не заема място, когато е празно.
        heading.managedProperty().bind(heading.textProperty().isNotEmpty());
        heading.visibleProperty().bind(heading.textProperty().isNotEmpty());

        VBox right = new VBox(6, heading, lineTable);
        VBox.setVgrow(lineTable, Priority.ALWAYS);

        // Никоя от двете колони не се свива под 260 px.
        articleTable.setMinWidth(260);
        right.setMinWidth(260);
        SplitPane split = new SplitPane(articleTable, right);
        // The split position is kept under SPLIT_KEY, with ARTICLES_SHARE as the left table's
        // share.
        SplitMemory.remember(split, SPLIT_KEY, ARTICLES_SHARE);
        Label splitHint = muted("Ред 1 е избраният артикул с продажбите му за периода. "
                + "Под него - артикулите, купувани с него най-много: колко от тях е имало "
                + "в сметките с него, ако са били заедно в поне 3 сметки. "
                + "„Сметки“ - в колко сметки (на ред 1 - в колко сметки е бил изобщо).");
        VBox byArticle = new VBox(8, split, splitHint);
        VBox.setVgrow(split, Priority.ALWAYS);

        // Класацията по двойки; № е мястото на реда в таблицата.
        rankingTable.getColumns().setAll(List.of(
                place(),
                fixed("Сметки заедно", 124, p -> String.valueOf(p.basketsTogether())),
                text("Артикул", 200, StatisticsDtos.RankedPair::firstArticleName),
                fixed("Продажби", 100, p -> amount(p.firstQuantity(), p.firstUnitOfMeasure())),
                text("Купуван с", 200, StatisticsDtos.RankedPair::secondArticleName),
                fixed("Продажби", 100, p -> amount(p.secondQuantity(), p.secondUnitOfMeasure()))));
        rankingTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        rankingTable.setPlaceholder(EmptyState.of("Още няма преброени сметки."));
        // Двоен клик върху двойка отваря първия ѝ артикул.
        rankingTable.setRowFactory(table -> {
            TableRow<StatisticsDtos.RankedPair> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && row.getItem() != null) {
                    openFromRanking(row.getItem());
                }
            });
            return row;
        });
        Label rankingHint = muted("Двойките артикули, които са били заедно в най-много сметки през "
                + "периода (поне 3), и колко от всеки от двата е имало в тези сметки. "
                + "Двоен клик отваря първия артикул.");
        VBox ranking = new VBox(8, rankingTable, rankingHint);
        VBox.setVgrow(rankingTable, Priority.ALWAYS);

        // The toggle swaps the two views; binding managed to visible makes the hidden view give up
        // its space in the layout.
        byArticle.visibleProperty().bind(rankingButton.selectedProperty().not());
        byArticle.managedProperty().bind(byArticle.visibleProperty());
        ranking.visibleProperty().bind(rankingButton.selectedProperty());
        ranking.managedProperty().bind(ranking.visibleProperty());
        // Only switching the ranking on loads it; switching it off leaves the old rows in place.
        rankingButton.selectedProperty().addListener((obs, was, on) -> {
            if (on) {
                loadRanking();
            }
        });

        // Период: „до“ е днес, „от“ - преди 3 месеца.
        for (DatePicker picker : List.of(fromPicker, toPicker)) {
            picker.setConverter(DateBoxes.lenient());
            picker.setPromptText("дд.мм.гггг");
            picker.setPrefWidth(PICKER_WIDTH);
        }
        // The default period is set before the value listeners are attached.
        lastMonths();
        fromPicker.valueProperty().addListener((obs, old, value) -> periodChanged());
        toPicker.valueProperty().addListener((obs, old, value) -> periodChanged());
        Button months = new Button("3 месеца");
        // lastMonths keeps the listeners quiet, then a single periodChanged gives one refresh
        // instead of one for each picker.
        months.setOnAction(event -> {
            lastMonths();
            periodChanged();
        });

        // Търсенето тръгва след кратка пауза в писането или веднага с Enter.
        search.setPromptText("търси артикул по име…");
        search.setPrefWidth(220);
        // В класацията търсенето е изключено.
        search.disableProperty().bind(rankingButton.selectedProperty());
        // Reloads with again set to false, so the right table is not re-requested for the shown
        // article.
        typing.setOnFinished(event -> loadArticles(false));
        search.textProperty().addListener((obs, old, value) -> typing.playFromStart());
        search.setOnAction(event -> {
            // Enter stops the pending pause, so the same search is not sent a second time when the
            // pause ends.
            typing.stop();
            loadArticles(false);
        });

        // Ръчно преброяване на новите сметки.
        Button count = new Button("Преброй сега");
        // Posts an empty map as the body; on an answer the banner is marked as an error only if
        // result.error is set, and refresh runs either way.
        count.setOnAction(event -> call(
                () -> api.post("/api/statistics/count", java.util.Map.of(), StatisticsDtos.CountResult.class),
                result -> {
                    // При грешка съобщението се показва като грешка.
                    banner.accept(countedText(result), result.error() != null);
                    refresh();
                }));
        countStatus.getStyleClass().add("text-muted");

        HBox toolbar = new HBox(8, search, new Label("От:"), fromPicker, new Label("до:"), toPicker, months,
                rankingButton, count, countStatus);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        // The toolbar stays on top; of byArticle and ranking only one is visible at a time.
        getChildren().setAll(toolbar, byArticle, ranking);
        VBox.setVgrow(byArticle, Priority.ALWAYS);
        VBox.setVgrow(ranking, Priority.ALWAYS);
    }

    // ---------------------------------------------------------------- period

    public void loadFirstTime() {
        // Runs refresh only once; loaded is set first, so later period changes are no longer
        // ignored.
        if (!loaded) {
            loaded = true;
            refresh();
        }
    }

    /**
     * The finally block resets settingPeriod even if the date supplier throws.
     */
    private void lastMonths() {
        settingPeriod = true;
        try {
            LocalDate end = today.get();
            toPicker.setValue(end);
            fromPicker.setValue(end.minusMonths(MONTHS));
        } finally {
            settingPeriod = false;
        }
    }

    private void periodChanged() {
        // Picker changes are ignored while lastMonths runs and before the first load.
        if (settingPeriod || !loaded) {
            return;
        }
        if (period() == null) {
            banner.accept(PERIOD_WRONG, true);
            return;
        }
        refresh();
    }

    /**
     * Параметрите на периода за заявките или null, ако периодът е непълен
     * или „от“ е след „до“.
     */
    String period() {
        // For 2024-03-01 to 2024-06-01 this returns "from=2024-03-01&to=2024-06-01" in ISO form;
        // equal dates are allowed.
        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        if (from == null || to == null || from.isAfter(to)) {
            return null;
        }
        return "from=" + from + "&to=" + to;
    }

    /** Презарежда артикулите, състоянието на броенето и, ако е отворена, класацията. */
    private void refresh() {
        // With a bad period, nothing is requested and the tables keep their old rows.
        if (period() == null) {
            banner.accept(PERIOD_WRONG, true);
            return;
        }
        loadArticles(true);
        // The counting status is fetched next to the articles; a failure only shows the banner.
        call(() -> api.get("/api/statistics/status", StatisticsDtos.StatisticsStatus.class), status ->
                countStatus.setText(statusText(status)));
        // The ranking is reloaded only while its view is open; otherwise it loads when the toggle
        // is next switched on.
        if (rankingButton.isSelected()) {
            loadRanking();
        }
    }

    // ------------------------------------------------------------ left table

    /**
     * Зарежда най-продаваните артикули за периода.
     *
     * <p>При {@code again} показва наново и избрания артикул вдясно.
     * Отговорите на по-стари заявки се пренебрегват.
     */
    private void loadArticles(boolean again) {
        // A null search text counts as no search.
        String term = search.getText() == null ? "" : search.getText().trim();
        String period = period();
        if (period == null) {
            banner.accept(PERIOD_WRONG, true);
            return;
        }
        // The number is captured before the request, so the answer handler can tell whether a
        // newer search came after it.
        int asked = ++articlesAsked;
        // The term is URL-encoded as UTF-8, so "a b" is sent as "a+b"; with an empty term the q
        // parameter is left out.
        String path = "/api/statistics/articles?limit=" + ARTICLES + "&" + period
                + (term.isEmpty() ? "" : "&q=" + URLEncoder.encode(term, StandardCharsets.UTF_8));
        call(() -> (List<StatisticsDtos.ArticleSales>) api.get(path, listOf(StatisticsDtos.ArticleSales.class)), rows -> {
            // A slower, older answer arriving after a newer one is dropped.
            if (asked != articlesAsked) {
                return;
            }
            articleTable.getItems().setAll(rows);
            // The empty-table text depends on whether a search term was used, and it quotes the
            // term.
            articleTable.setPlaceholder(EmptyState.of(term.isEmpty()
                    ? "Няма продажби през този период."
                    : "Няма артикул с „" + term + "“ в името, продаван през този период."));

            // Looks for the shown article among the new rows; with no shown article the match
            // always fails.
            StatisticsDtos.ArticleSales stillThere = rows.stream()
                    .filter(row -> row.articleId().equals(shownArticle))
                    .findFirst()
                    .orElse(null);
            // Otherwise, if a search found rows, the first hit is selected, and the selection
            // listener opens its companions.
            if (stillThere != null) {
                articleTable.getSelectionModel().select(stillThere);
            } else if (!term.isEmpty() && !rows.isEmpty()) {
                articleTable.getSelectionModel().select(0);
            }
            // Skipped when a search found rows but not the shown article, because the first hit
            // was just selected instead.
            if (again && shownArticle != null && (stillThere != null || term.isEmpty() || rows.isEmpty())) {
                // Опреснява и дясната таблица за показания артикул.
                showArticle(shownArticle);
            }
        });
    }

    /**
     * Зарежда десните редове за артикула.
     *
     * <p>Показва се само отговорът на последната заявка.
     */
    private void showArticle(UUID articleId) {
        // Recorded before the period check, so a later refresh with a fixed period can reload this
        // article.
        shownArticle = articleId;
        String period = period();
        if (period == null) {
            // Брояч нагоре, за да се пренебрегне отговорът на вече тръгнала заявка.
            companionsAsked++;
            lineTable.getItems().clear();
            lineTable.setPlaceholder(EmptyState.of(PERIOD_WRONG));
            heading.setText("");
            banner.accept(PERIOD_WRONG, true);
            return;
        }
        // Captured so that only the answer to the latest companions request fills the right table.
        int asked = ++companionsAsked;
        calls.run(
                () -> api.get(
                        "/api/statistics/bought-together/"
                                + articleId
                                + "/companions?limit="
                                + COMPANIONS
                                + "&"
                                + period,
                        StatisticsDtos.Companions.class),
                answer -> {
                    // An answer for an article that is no longer the latest request is dropped.
                    if (asked != companionsAsked) {
                        return;
                    }
                    lineTable.getItems().setAll(lines(answer));
                    // A message in the answer, such as a reason for having no companions, replaces
                    // the hint as the empty text.
                    lineTable.setPlaceholder(
                            EmptyState.of(answer.message() != null ? answer.message() : HINT));
                    heading.setText(headingText(answer));
                },
                message -> {
                    // A stale failure leaves the table alone but is still reported in the banner.
                    if (asked == companionsAsked) {
                        lineTable.getItems().clear();
                        lineTable.setPlaceholder(EmptyState.of(message));
                        heading.setText("");
                    }
                    banner.accept(message, true);
                });
    }

    // --------------------------------------------------------------- ranking

    /**
     * Зарежда класацията по двойки за периода.
     */
    private void loadRanking() {
        String period = period();
        if (period == null) {
            banner.accept(PERIOD_WRONG, true);
            return;
        }
        int asked = ++rankingAsked;
        // The old rows are cleared at once and a loading text is shown while the request runs.
        rankingTable.getItems().clear();
        rankingTable.setPlaceholder(EmptyState.of("Чете класацията…"));
        // Passes RANKING_SECONDS as the timeout for this request.
        calls.run(
                () -> (List<StatisticsDtos.RankedPair>) api.get(
                        "/api/statistics/pairs/ranking?limit=" + RANKING + "&" + period,
                        listOf(StatisticsDtos.RankedPair.class),
                        RANKING_SECONDS),
                rows -> {
                    if (asked != rankingAsked) {
                        return;
                    }
                    rankingTable.getItems().setAll(rows);
                    rankingTable.setPlaceholder(
                            EmptyState.of("Няма два артикула, купувани заедно в поне 3 сметки през този период."));
                },
                message -> {
                    // Only the latest request's failure replaces the placeholder; the rows were
                    // already cleared when it started.
                    if (asked == rankingAsked) {
                        rankingTable.setPlaceholder(EmptyState.of(message));
                    }
                    banner.accept(message, true);
                });
    }

    /**
     * Затваря класацията и отваря първия артикул от двойката - същото като
     * кликване върху него в лявата таблица.
     */
    private void openFromRanking(StatisticsDtos.RankedPair pair) {
        // Switching the toggle off hides the ranking; its listener does nothing on off.
        rankingButton.setSelected(false);
        // When the first article is in the loaded list, selecting it there opens it through the
        // selection listener.
        for (StatisticsDtos.ArticleSales row : articleTable.getItems()) {
            if (row.articleId().equals(pair.firstArticleId())) {
                articleTable.getSelectionModel().select(row);
                articleTable.scrollTo(row);
                return;
            }
        }
        // Артикулът не е в заредения списък - показва се направо.
        articleTable.getSelectionModel().clearSelection();
        showArticle(pair.firstArticleId());
    }

    /**
     * Подрежда отговора за таблицата: избраният артикул на ред 1, след него
     * купуваните с него.
     */
    static List<Line> lines(StatisticsDtos.Companions answer) {
        // A null answer or a null article gives an empty list. An article with two companions
        // gives places 1, 2 and 3; the companion rows take basketsTogether as their basket count.
        List<Line> lines = new ArrayList<>();
        if (answer == null || answer.article() == null) {
            return lines;
        }
        StatisticsDtos.ArticleSales article = answer.article();
        lines.add(new Line(1, article.articleId(), article.articleName(),
                amount(article.quantity(), article.unitOfMeasure()), article.baskets(), true));
        // A null companions list is treated as empty, so the table then holds only row 1.
        for (StatisticsDtos.Companion companion : answer.companions() == null ? List.<StatisticsDtos.Companion>of() : answer.companions()) {
            lines.add(new Line(lines.size() + 1, companion.articleId(), companion.articleName(),
                    amount(companion.quantity(), companion.unitOfMeasure()), companion.basketsTogether(), false));
        }
        return lines;
    }

    /**
     * Заглавието над дясната таблица - в колко от всички сметки е бил
     * избраният артикул и за кой период.
     */
    static String headingText(StatisticsDtos.Companions answer) {
        if (answer == null || answer.article() == null) {
            return "";
        }
        // With article baskets 12, totalBaskets 340 and both dates present, the heading ends "в 12
        // от 340 сметки от 01.03.2024 до 01.06.2024"; without dates it uses the generic
        // counted-baskets wording.
        String of = answer.from() != null && answer.to() != null
                ? " сметки от " + DAY.format(answer.from()) + " до " + DAY.format(answer.to())
                : " преброени сметки";
        return "Купувани с „" + answer.article().articleName() + "“ · в "
                + answer.article().baskets() + " от " + answer.totalBaskets() + of;
    }

    // -------------------------------------------------------------- rendering

    static String amount(BigDecimal quantity, String unitOfMeasure) {
        // A null quantity shows as 0; 2.500 becomes "2,5", and 10.0 becomes "10", because
        // toPlainString expands the 1E+1 left by stripTrailingZeros.
        String number = quantity == null
                ? "0"
                : quantity.stripTrailingZeros().toPlainString().replace('.', ',');
        String unit = DisplayNames.unitLabel(unitOfMeasure);
        // When the unit label is empty, only the number is shown.
        return unit.isEmpty() ? number : number + " " + unit;
    }

    static String statusText(StatisticsDtos.StatisticsStatus status) {
        // Each part after the basket count is added only when present: the last run as a day in
        // the system time zone, a counting-in-progress marker, and the last error.
        return status.totalBaskets() + " преброени сметки"
                + (status.lastRunAt() == null
                        ? ""
                        : " · последно " + DAY.format(status.lastRunAt().atZone(ZoneId.systemDefault())))
                + (status.running() ? " · брои се…" : "")
                + (status.lastError() == null ? "" : " · ⚠ " + status.lastError());
    }

    static String countedText(StatisticsDtos.CountResult result) {
        // The error text is returned as is; the caller marks the banner as an error.
        if (result.error() != null) {
            return result.error();
        }
        return "Преброени "
                + result.baskets()
                + " нови сметки"
                + (result.skippedLargeBaskets() > 0
                        ? " (" + result.skippedLargeBaskets() + " много големи сметки са пропуснати)"
                        : "")
                + ".";
    }

    /**
     * Sends every failure message to the banner as an error, with no other handling.
     */
    private <T> void call(Supplier<T> request, Consumer<T> onAnswer) {
        calls.run(request, onAnswer, message -> banner.accept(message, true));
    }

    /**
     * Builds a List type of the given element class, so the generic answer is decoded into a list;
     * the unchecked casts at the call sites depend on it.
     */
    private JavaType listOf(Class<?> of) {
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, of);
    }

    private static <T> TableColumn<T, String> text(String title, double width, Function<T, String> value) {
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        // The value is computed from the row each time a cell asks for it, and no cell factory is
        // set, so it shows as plain text.
        column.setCellValueFactory(cell -> new SimpleStringProperty(value.apply(cell.getValue())));
        return column;
    }

    /**
     * Setting min and max to the preferred width keeps the column fixed under the constrained
     * resize policy; the text is right-aligned.
     */
    private static <T> TableColumn<T, String> fixed(String title, double width, Function<T, String> value) {
        TableColumn<T, String> column = text(title, width, value);
        column.setStyle("-fx-alignment: CENTER-RIGHT;");
        column.setMinWidth(width);
        column.setMaxWidth(width);
        return column;
    }

    /**
     * Колоната с мястото на реда в таблицата - „1.“, „2.“ и т.н.; празна за
     * празните редове.
     */
    private static <T> TableColumn<T, String> place() {
        // The value function returns an empty string; the cell factory numbers rows by their
        // display index, so the number follows the current order, even after sorting.
        TableColumn<T, String> column = fixed("№", 44, row -> "");
        column.setCellFactory(cell -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Empty cells and rows without an item show no number.
                setText(empty || getTableRow() == null || getTableRow().getItem() == null
                        ? null
                        : (getIndex() + 1) + ".");
            }
        });
        return column;
    }

    /**
     * Small wrapping hint text; its minimum height is its preferred height, so the wrapped lines
     * are not cut off.
     */
    private static Label muted(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }
}
