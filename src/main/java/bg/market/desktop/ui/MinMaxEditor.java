package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleStockSettingsResponse;
import bg.market.desktop.dto.UpdateArticleStockSettingsRequest;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.BiConsumer;

import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** Edits one article's minimum and maximum stock, with an optional recommended fill. */
final class MinMaxEditor extends VBox {

    static final String PICK_LINE_TEXT =
            "Избери ред от таблицата, за да промениш минимума и максимума на артикула.";
    static final String NOT_NUMBERS = "Минимум и максимум трябва да са числа.";
    static final String NEGATIVE    = "Минимум и максимум не могат да са под нула.";
    static final String MIN_OVER_MAX = "Минимумът не може да е над максимума.";

    /** Both bounds are optional. Where there are both, minimum can't be above maximum. */
    record Bounds(BigDecimal min, BigDecimal max) {}

    /** The checked bounds, or on a bad pair the sentence the editor shows. */
    record Check(Bounds bounds, String error) {
        boolean ok() {
            return error == null;
        }
    }

    private final ApiClient api;
    private final BiConsumer<String, Boolean> say;

    private final Label hint = new Label(PICK_LINE_TEXT);
    private final Label caption = new Label("Мин./макс.:");
    private final TextField minField = new TextField();
    private final TextField maxField = new TextField();
    private final Button save = new Button("Запази мин/макс");
    private final FlowPane row = new FlowPane(8, 4);
    private final Label note = new Label();
    private final Label recommendation = new Label();
    private final Button fill = new Button("Попълни");
    /** Badge beside the fields, kept up to date by AutoMinimumNote. */
    private final Label autoBadge = AutoMinimumNote.badge();
    private BigDecimal recommendedMin;
    private BigDecimal recommendedMax;
    private UUID articleId;
    private String articleName;
    private UUID loading;

    /** {@code say} reports an outcome message and whether it is an error. */
    MinMaxEditor(ApiClient api, BiConsumer<String, Boolean> say) {
        super(4);
        this.api = api;
        this.say = say;
        setAlignment(Pos.CENTER_LEFT);

        hint.getStyleClass().add("text-muted");
        hint.setWrapText(true);
        hint.setMinHeight(Region.USE_PREF_SIZE);
        caption.setMinWidth(Region.USE_PREF_SIZE);                 // keep the caption, whole
        minField.setPromptText("мин.");
        minField.setPrefWidth(75);
        minField.setTooltip(new Tooltip("Минимална наличност - под нея артикулът влиза в "
                + "„По минимуми“ и в предложенията за поръчка. Празно: без минимум."));
        maxField.setPromptText("макс.");
        maxField.setPrefWidth(75);
        maxField.setTooltip(new Tooltip("Максимална наличност - докъде се допълва при "
                + "поръчка. Празно: без максимум."));
        minField.setOnAction(event -> save());
        maxField.setOnAction(event -> save());
        save.setMinWidth(Region.USE_PREF_SIZE);                    // never cut short
        save.setOnAction(event -> save());

        row.setAlignment(Pos.CENTER_LEFT);
        row.setRowValignment(VPos.CENTER);
        row.getChildren().addAll(caption, minField, maxField, autoBadge, save);

        note.getStyleClass().add("text-muted");
        note.setWrapText(true);
        note.setMinHeight(Region.USE_PREF_SIZE);
        // Hidden while empty, and then it takes no space.
        note.managedProperty().bind(note.visibleProperty());
        note.setVisible(false);

        recommendation.getStyleClass().add("text-muted");
        recommendation.setMinWidth(Region.USE_PREF_SIZE);
        fill.setMinWidth(Region.USE_PREF_SIZE);
        fill.setTooltip(new Tooltip("Слага препоръката в полетата. Записва се едва със "
                + "„Запази мин/макс“."));
        fill.setOnAction(event -> {
            // Fill does nothing while unpaired or loading, so a late load cannot overwrite the
            // recommendation just put in the fields.
            if (articleId == null || loading != null) return;
            minField.setText(text(recommendedMin));
            maxField.setText(text(recommendedMax));
            setNote("попълнена е препоръката - провери и натисни „Запази мин/макс“", false);
        });
        clear();
    }

    /** Adapts the editor for a dialog: no caption, and the note always takes its space. */
    MinMaxEditor inDialog() {
        row.getChildren().remove(caption);
        // The unbinding must come before setManaged, since a bound property cannot be set
        // directly.
        note.managedProperty().unbind();
        note.setManaged(true);
        return this;
    }

    /** Unpairs the editor from any article and shows the pick-a-row hint. */
    void clear() {
        articleId = null;
        articleName = null;
        loading = null;
        minField.clear();
        maxField.clear();
        setNote("", false);
        setRecommendation(null, null);
        getChildren().setAll(hint);
    }

    /**
     * Pairs the editor with one article and loads that article's stored bounds.
     *
     * <p>The loaded bounds can arrive after the user has moved to another row. {@link #loading}
     * holds the latest request in flight, and callbacks of older requests are ignored.
     */
    void showArticle(UUID id, String name) {
        if (id == null) {
            clear();
            return;
        }
        articleId = id;
        articleName = name;
        // Marking this id as loading makes save and fill no-ops until the answer lands.
        loading = id;
        minField.clear();
        maxField.clear();
        AutoMinimumNote.show(autoBadge, null);
        setRecommendation(null, null);
        setBusy(true, "чете се…");
        getChildren().setAll(row, note);

        Background.run(
                () -> api.get("/api/inventory/articles/" + id + "/stock-settings",
                        ArticleStockSettingsResponse.class),
                settings -> {
                    // Only the newest request may fill the fields. An older answer arriving after
                    // the user picked another row is dropped, so the fields never show one
                    // article's bounds under another's name.
                    if (!id.equals(loading)) return;
                    loading = null;
                    minField.setText(text(settings.shownMin()));
                    maxField.setText(text(settings.shownMax()));
                    AutoMinimumNote.show(autoBadge, settings);
                    setBusy(false, "");
                },
                error -> {
                    // A row the user already left must not scold or freeze its successor.
                    if (id.equals(loading)) {
                        // The fields stay empty, disabled and unsaveable, so no blank save can
                        // erase the stored bounds; picking the row again retries the read.
                        setBusy(true, "");
                        say.accept("Минимумът и максимумът не се прочетоха: " + error, true);
                    }
                });
    }

    UUID articleId() {
        return articleId;
    }

    void save() {
        // Saving is refused while nothing is paired or a load is still in flight; otherwise
        // half-loaded or empty fields could be written over the stored bounds.
        if (articleId == null || loading != null) return;
        Check check = check(minField.getText(), maxField.getText());
        if (!check.ok()) {
            setNote(check.error(), true);
            say.accept(check.error(), true);
            return;
        }
        // Id and name are captured now because the user may pick another row before the save
        // lands, and the callback must still address and report the article it was saved for.
        UUID id = articleId;
        String name = articleName;                  // name the message by the row it was saved FOR
        Bounds bounds = check.bounds();
        setBusy(true, "записва се…");
        Background.run(
                () -> api.put("/api/inventory/articles/" + id + "/stock-settings",
                        new UpdateArticleStockSettingsRequest(bounds.min(), bounds.max()),
                        ArticleStockSettingsResponse.class),
                (ArticleStockSettingsResponse saved) -> {
                    // A save that lands for another article must not rewrite the current fields.
                    if (id.equals(articleId)) {
                        setBusy(false, "записано");
                        // A field still holding the saved value shows what the server kept.
                        if (sameNumber(parse(minField.getText()), bounds.min())) {
                            minField.setText(text(saved.shownMin()));
                        }
                        if (sameNumber(parse(maxField.getText()), bounds.max())) {
                            maxField.setText(text(saved.shownMax()));
                        }
                        AutoMinimumNote.show(autoBadge, saved);
                    }
                    // The message is sent even when the user has moved on, so a save for a row no
                    // longer shown is still confirmed, named by the article it belonged to.
                    say.accept(savedMessage(name, new Bounds(saved.shownMin(), saved.shownMax())), false);
                },
                error -> {
                    // The busy state is lifted only for the same article; a fresh load for another
                    // row may own the disabled fields now.
                    if (id.equals(articleId)) setBusy(false, "");
                    say.accept("Минимумът и максимумът не се записаха: " + error, true);
                });
    }

    private void setBusy(boolean busy, String words) {
        minField.setDisable(busy);
        maxField.setDisable(busy);
        save.setDisable(busy);
        setNote(words, false);
    }

    private void setNote(String words, boolean error) {
        note.setText(words);
        note.setStyle(error ? "-fx-text-fill: #c0392b;" : "");
        note.setVisible(!words.isEmpty());
    }

    void setRecommendation(BigDecimal min, BigDecimal max) {
        recommendedMin = min;
        recommendedMax = max;
        // Removing first keeps the label and button from being added twice when a recommendation
        // is replaced.
        row.getChildren().removeAll(recommendation, fill);
        if (min == null && max == null) return;        // no recommendation - nothing to show
        recommendation.setText("Препоръка: мин. " + (min == null ? "-" : text(min))
                + ", макс. " + (max == null ? "-" : text(max)));
        row.getChildren().addAll(recommendation, fill);
    }

    // --- the bounds rules, free of any window --------------------------------------

    /** Blank fields are fine (no bound); anything else must read back as a non-negative number. */
    static Check check(String minText, String maxText) {
        boolean minBlank = minText == null || minText.isBlank();
        boolean maxBlank = maxText == null || maxText.isBlank();
        BigDecimal min = minBlank ? null : parse(minText);
        BigDecimal max = maxBlank ? null : parse(maxText);
        // A non-blank field that does not parse is an error. Blank means no bound, so only text
        // that was given yet unreadable fails here.
        if ((!minBlank && min == null) || (!maxBlank && max == null)) {
            return new Check(null, NOT_NUMBERS);
        }
        // The checks run in order: not-a-number first, then negative, then min over max, and only
        // the first failing rule's sentence is shown. For example "-1" and "x" reports
        // NOT_NUMBERS.
        if ((min != null && min.signum() < 0) || (max != null && max.signum() < 0)) {
            return new Check(null, NEGATIVE);
        }
        // compareTo ignores scale, so "5" and "5,00" pass as equal bounds.
        if (min != null && max != null && min.compareTo(max) > 0) {
            return new Check(null, MIN_OVER_MAX);
        }
        return new Check(new Bounds(min, max), null);
    }

    /** What a landed save reports: the article's name and the bounds the server kept. */
    static String savedMessage(String articleName, Bounds bounds) {
        String who = articleName == null || articleName.isBlank()
                ? "артикула" : "„" + articleName + "“";
        String min = bounds.min() == null ? "без минимум" : "мин. " + text(bounds.min());
        String max = bounds.max() == null ? "без максимум" : "макс. " + text(bounds.max());
        return "Минимум/максимум на " + who + " записани: " + min + ", " + max + ".";
    }

    /** BigDecimal -> "5" / "62,5", with a decimal comma. */
    static String text(BigDecimal q) {
        // stripTrailingZeros alone could give "1E+1" for ten; toPlainString keeps it "10". So
        // 62.50 shows as "62,5".
        return q == null ? "" : q.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** Reads "5" or " 62,5 " (comma or dot, spaces ignored); null when blank or not a number. */
    static BigDecimal parse(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            // Inner spaces are removed as well, so "1 000,5" reads as 1000.5. A text with both a
            // dot and a comma becomes two dots and fails to parse.
            return new BigDecimal(text.trim().replace(" ", "").replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {@code compareTo} equality, so 1.500 equals 1.5. */
    private static boolean sameNumber(BigDecimal a, BigDecimal b) {
        // Two nulls count as the same, and a null never equals a number.
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }
}
