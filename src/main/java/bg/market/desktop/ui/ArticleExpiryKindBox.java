package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ArticleExpiryKind;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

/**
 * Кутийката „Вид срок на етикета“ в данните на артикула: чете вида срок
 * от {@code /api/products/{id}} и записва избора обратно на сървъра.
 */
final class ArticleExpiryKindBox {
    static final String NEW_ARTICLE =
            "след записване на артикула";
    static final String OLD_SERVER = "сървърът не познава вида срок";
    static final String NOT_READ =
            "не се зареди - отворете артикула пак";

    private final ApiClient api;
    private final BiConsumer<String, Boolean> status;
    private final ComboBox<String> combo = new ComboBox<>();
    /** Изборът за текущия артикул; {@code null}, докато не е зареден. */
    private ExpiryKindChoice choice;
    private UUID articleId;
    private String articleName;
    /** Пълненето на {@link #combo} не се брои за избор. */
    private boolean filling;

    ArticleExpiryKindBox(ApiClient api, BiConsumer<String, Boolean> status) {
        this.api = api;
        this.status = status;
        combo.setPrefWidth(180);
        combo.setTooltip(new Tooltip(
                "„Използвай до“ - след датата не се продава, дори намалено; "
                        + "„Най-добър до“ - след датата само ако е безопасно. "
                        + "По подразбиране - по групата и температурния режим."));
        combo.setOnAction(e -> picked());
        clear();
    }

    /**
     * Изборът по данните на артикула или {@link Optional#empty()}, ако
     * сървърът не връща вид срок в сила.
     */
    static Optional<ExpiryKindChoice> choiceFor(ArticleExpiryKind article) {
        // A blank or missing kind in effect is read as a server that does not know expiry kinds.
        if (article == null || article.expiryDateTypeInEffect() == null
                || article.expiryDateTypeInEffect().isBlank()) {
            return Optional.empty();
        }
        String stored = article.expiryDateType();
        // A blank stored value means no explicit choice, only the default in effect.
        boolean chosen = stored != null && !stored.isBlank();
        return Optional.of(ExpiryKindChoice.of(article.name(),
                article.expiryDateTypeInEffect().strip(), chosen, stored));
    }

    /** Етикетът и кутийката като един възел. */
    Node section() {
        return new VBox(4, new Label("Вид срок на етикета:"), combo);
    }

    /** Празна, изключена кутийка за артикул без запис. */
    void clear() {
        articleId = null;
        choice = null;
        fill(null, NEW_ARTICLE);
    }

    /** Зарежда вида срок на артикула от сървъра във фонова нишка. */
    void show(UUID id, String name) {
        articleId = id;
        articleName = name;
        // The old choice is dropped first so a late picked() cannot send a request built for the
        // previous article.
        choice = null;
        fill(null, "…");
        if (id == null) {
            // clear() resets articleId to null, so any pending answer for an earlier article is
            // ignored.
            clear();
            return;
        }
        later(() -> api.get("/api/products/" + id,
                ArticleExpiryKind.class), id);
    }

    /** Записва избрания вид срок на сървъра. */
    private void picked() {
        // Changes made by fill() and changes before a load or with no article do not trigger a
        // save.
        if (filling || choice == null || articleId == null) {
            return;
        }
        String picked = combo.getValue();
        Map<String, Object> body =
                choice.request(picked).orElse(null);
        if (body == null) {
            return;
        }
        // The id is captured so the save and its status refer to the article picked, even if the
        // box switches meanwhile.
        UUID id = articleId;
        // Disabled until the answer arrives to prevent overlapping saves; fill() enables it again.
        combo.setDisable(true);
        later(() -> {
            ArticleExpiryKind saved = api.put(
                    "/api/products/" + id + "/expiry-date-type", body,
                    ArticleExpiryKind.class);
            Platform.runLater(() -> status.accept(
                    "„" + articleName + "“: " + picked + ".", false));
            return saved;
        }, id);
    }

    /**
     * Изпълнява заявката във фонова нишка и обновява кутийката, ако
     * артикулът още е същият; грешката се съобщава през статуса.
     */
    private void later(Supplier<ArticleExpiryKind> call, UUID forArticle) {
        Thread worker = new Thread(() -> {
            ArticleExpiryKind answer = null;
            String failure = null;
            try {
                answer = call.get();
            } catch (ApiException e) {
                failure = e.getMessage();
            } catch (RuntimeException e) {
                failure = String.valueOf(e.getMessage());
            }
            ArticleExpiryKind got = answer;
            String why = failure;
            Platform.runLater(() -> {
                // Only the answer for the article still shown may update the box; others are
                // dropped.
                if (!forArticle.equals(articleId)) { // отговорът е за друг артикул
                    return;
                }
                if (why != null) {
                    status.accept("Видът срок не се зареди/запази: " + why,
                            true);
                }
                // After a failed save the existing choice is kept rather than cleared; a failed
                // first load leaves it null.
                if (got != null || choice == null) {
                    choice = choiceFor(got).orElse(null);
                }
                fill(choice, choice != null ? null
                        : why != null ? NOT_READ : OLD_SERVER);
            });
        }, "article-expiry-kind");
        worker.setDaemon(true);
        worker.start();
    }

    /** Попълва кутийката с избора или я изключва с подсказка. */
    private void fill(ExpiryKindChoice with, String prompt) {
        // Setting the items and value fires onAction; the flag stops picked() from treating that
        // as a user choice.
        filling = true;
        try {
            if (with == null) {
                combo.getItems().clear();
                combo.setValue(null);
                combo.setPromptText(prompt);
                combo.setDisable(true);
            } else {
                combo.getItems().setAll(with.choices());
                combo.setValue(with.start());
                combo.setDisable(false);
            }
        } finally {
            filling = false;
        }
    }
}
