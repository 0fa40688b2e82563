package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.catalogue.CatalogueSnapshot;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.MarkdownDtos;
import bg.market.desktop.dto.MarkdownStickerRows;
import bg.market.desktop.labels.Barcodes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/**
 * Обработва сканиран стикер „Намаление“ на касата: пита склада за стикера и добавя реда с
 * намалената цена, пита за потвърждение или отказва със съобщение.
 */
final class TillMarkdownScan {

    /** Сървърът на продажбите не поддържа намаления. */
    static final String OLD_SERVER = "Сървърът не познава намаленията - обновете програмата на сървъра."
            + " Стикерът не е маркиран.";
    /** Сървърът на продажбите не отговори дали поддържа намаления. */
    static final String NO_ANSWER = "Сървърът на продажбите не отговори дали познава намаленията -"
            + " опитай отново.";

    private TillMarkdownScan() {
    }

    /**
     * Кодове, за които е решено, че не са стикери. Следващото им минаване през {@link #took} ги
     * пропуска веднъж.
     */
    private static final Set<String> PASSING = new HashSet<>();

    /** Какво да се направи със сканирания код. */
    enum Kind {
        /** Не е стикер с намаление. */
        NOT_A_STICKER,
        /** Добави реда. */
        ADD,
        /** Питай преди продажба - изтекъл срок „Най-добър до“. */
        CONFIRM,
        /** Откажи със съобщение. */
        BLOCK
    }

    /** Решение. {@code message} е текстът за потвърждението или отказа. */
    record Decision(Kind kind, String message) {
    }

    /** Вътрешен код, започващ с 28, който е валиден EAN. */
    static boolean isSticker(String code) {
        // Exactly 13 digits beginning with 28 plus a valid EAN check digit; anything else goes
        // straight to the usual article search.
        return code != null && code.matches("28\\d{11}") && Barcodes.validEan(code);
    }

    /**
     * Решение за стикера.
     *
     * @param sticker     отговорът на склада за кода
     * @param serverKnows дали сървърът на продажбите поддържа намаления; null - не отговори
     */
    static Decision decide(MarkdownDtos.Sticker sticker, Boolean serverKnows) {
        // Checked first, so a code that is not a sticker is never blocked because the sales server
        // failed to answer.
        if (sticker == null || sticker.markdown() == null) {
            return new Decision(Kind.NOT_A_STICKER, null);
        }
        if (serverKnows == null) {
            return new Decision(Kind.BLOCK, NO_ANSWER);
        }
        if (!serverKnows) {
            return new Decision(Kind.BLOCK, OLD_SERVER);
        }
        if (!sticker.usable()) {
            return new Decision(Kind.BLOCK, sticker.refusal() == null
                    ? "Стикерът не се продава с намаление." : sticker.refusal());
        }
        return sticker.pastBestBefore()
                ? new Decision(Kind.CONFIRM, sticker.confirmText())
                : new Decision(Kind.ADD, null);
    }

    /** Артикулът от копието на каталога, когато складът не отговори. */
    static ArticleResponse fromCopy(String failure, CatalogueSnapshot copy, String code) {
        return failure == null || copy == null ? null : copy.byBarcode(code);
    }

    /**
     * Какво значи грешката от сървъра на продажбите.
     *
     * @return {@code false} за 400, 404 и 405 (стар сървър), иначе {@code null} (неизвестно)
     */
    static Boolean olderOrUnknown(int status) {
        // 400, 404 and 405 mean an older server; any other status leaves support unknown, and
        // decide() then blocks with NO_ANSWER.
        return status == 400 || status == 404 || status == 405 ? Boolean.FALSE : null;
    }

    /**
     * Поема сканиран код, ако може да е стикер, и го обработва във фонова нишка.
     *
     * @return true, ако кодът е поет
     */
    static boolean took(String code, UUID row, ApiClient api, CatalogueSnapshot copy,
                        BiConsumer<String, Boolean> status,
                        Consumer<ArticleResponse> addLine, Consumer<String> asBefore, Runnable refused) {
        if (!isSticker(code)) {
            return false;
        }
        // A code that was already sent back to the normal search returns here once; removing it
        // passes it through and stops a loop.
        synchronized (PASSING) {
            if (PASSING.remove(code)) {
                return false;
            }
        }
        var liveCodes = TillLiveStickerCodes.shared();
        // Without an API the list is not started; route() then gives ASK_SHORT until some caller
        // starts it.
        if (api != null) {
            liveCodes.start(api);
        }
        var route = liveCodes.route(code);
        if (route == TillLiveStickerCodes.Route.SKIP) {
            // Свежият списък няма този код - не може да е намаление.
            return false;
        }
        Duration timeout = TillLiveStickerCodes.byCodeTimeout(route);
        Thread worker = new Thread(() -> {
            Looked looked = lookUp(api, code, timeout);
            // The lookup blocks on the network in the worker thread; dialogs and line changes must
            // run on the JavaFX thread.
            Platform.runLater(() -> answer(code, row, looked, copy, status, addLine, asBefore, refused));
        }, "markdown-sticker");
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    /** Отговорът на склада и на сървъра на продажбите за стикера. */
    private record Looked(MarkdownDtos.Sticker sticker, ArticleResponse article, Boolean serverKnows,
                          String failure) {
    }

    /**
     * Пита склада за стикера, сървъра на продажбите за поддръжка на намаления и, ако може, зарежда
     * артикула с цената от стикера.
     *
     * @param timeout {@code null} оставя стандартното време
     */
    private static Looked lookUp(ApiClient api, String code, Duration timeout) {
        MarkdownDtos.Sticker sticker;
        try {
            String path = "/api/inventory/markdowns/by-code/" + code;
            sticker = timeout == null ? api.get(path, MarkdownDtos.Sticker.class)
                    : api.get(path, MarkdownDtos.Sticker.class, timeout);
        } catch (ApiException failure) {
            // 404 значи, че няма такъв стикер - не е грешка.
            return new Looked(null, null, null, failure.statusCode() == 404 ? null : failure.getMessage());
        }
        if (sticker == null || sticker.markdown() == null) {
            return new Looked(null, null, null, null);
        }
        Boolean knows = serverKnows(api);
        ArticleResponse article = null;
        String failure = null;
        // The article is loaded only when it could be added; BLOCK decisions never need it.
        if (Boolean.TRUE.equals(knows) && sticker.usable()) {
            try {
                ArticleResponse plain = api.get("/api/products/" + sticker.markdown().articleId(), ArticleResponse.class);
                article = priced(api.objectMapper(), plain, sticker.markdown());
            } catch (ApiException notLoaded) {
                failure = notLoaded.getMessage();
            }
        }
        return new Looked(sticker, article, knows, failure);
    }

    /** Дали сървърът на продажбите поддържа намаления; {@code null}, ако не е ясно. */
    private static Boolean serverKnows(ApiClient api) {
        try {
            var capabilities = api.get("/api/sales/capabilities", MarkdownDtos.SalesCapabilities.class);
            // A null response counts as "does not support", not as unknown.
            return capabilities != null && capabilities.markdowns();
        } catch (ApiException failure) {
            return olderOrUnknown(failure.statusCode());
        }
    }

    /** Изпълнява решението за сканирания код в нишката на JavaFX. */
    private static void answer(String code, UUID row, Looked looked, CatalogueSnapshot copy,
                               BiConsumer<String, Boolean> status, Consumer<ArticleResponse> addLine,
                               Consumer<String> asBefore, Runnable refused) {
        Decision decision = decide(looked.sticker(), looked.serverKnows());
        switch (decision.kind()) {
            case NOT_A_STICKER -> {
                // The catalogue copy is used only when the warehouse lookup failed; a plain 404
                // leaves failure null and goes to the usual search.
                ArticleResponse own = fromCopy(looked.failure(), copy, code);
                if (own != null) {
                    status.accept("Складът не отговори дали „" + code + "“ е стикер „Намаление“ ("
                                            + looked.failure() + ") - маркирам артикула от копието на касата."
                                            + " Ако е стикер, махни реда и опитай отново.",
                                    true);
                    addLine.accept(own);
                } else {
                    if (looked.failure() != null) {
                        status.accept("Складът не отговори дали „" + code + "“ е стикер „Намаление“ ("
                                + looked.failure() + ") - търся го като артикул. Ако е стикер, опитай отново.", true);
                    }
                    // Кодът се връща към обичайното търсене; следващото му минаване тук се пропуска.
                    synchronized (PASSING) {
                        PASSING.add(code);
                    }
                    asBefore.accept(code);
                }
            }
            case ADD -> add(code, row, looked, false, status, addLine, refused);
            case CONFIRM -> {
                ButtonType sell = new ButtonType("Продай", ButtonBar.ButtonData.OK_DONE);
                ButtonType no = new ButtonType("Не", ButtonBar.ButtonData.CANCEL_CLOSE);
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION, decision.message(), sell, no);
                alert.setTitle("Стикер „Намаление“");
                alert.setHeaderText("Изтекъл срок „Най-добър до“");
                owner(alert);
                // Closing the dialog without choosing counts as "No".
                if (alert.showAndWait().orElse(no) == sell) {
                    add(code, row, looked, true, status, addLine, refused);
                } else {
                    refused.run();
                }
            }
            case BLOCK -> {
                status.accept(decision.message(), true);
                Alert alert = new Alert(Alert.AlertType.ERROR, decision.message(), ButtonType.OK);
                alert.setTitle("Стикер „Намаление“");
                alert.setHeaderText("Не се продава с намаление");
                owner(alert);
                alert.showAndWait();
                refused.run();
            }
            default -> {
            }
        }
    }

    /** Отбелязва реда като стикер и го добавя; без зареден артикул отказва със съобщение. */
    private static void add(String code, UUID row, Looked looked, boolean confirmed,
                            BiConsumer<String, Boolean> status, Consumer<ArticleResponse> addLine, Runnable refused) {
        if (looked.article() == null) {
            status.accept("Артикулът на стикера не се зареди"
                    + (looked.failure() == null ? "" : ": " + looked.failure()) + " - опитай отново.", true);
            refused.run();
            return;
        }
        // The row is marked before the line is added, so the stored mark already exists when
        // addLine runs.
        MarkdownStickerRows.put(row, code, confirmed);
        addLine.accept(looked.article());
    }

    /**
     * Копие на артикула с цената от стикера, освен ако цената на рафта е по-ниска. Когато важи
     * намалението, процентът се добавя към името.
     */
    static ArticleResponse priced(ObjectMapper mapper, ArticleResponse article,
                                          MarkdownDtos.Markdown markdown) {
        var node = (ObjectNode) mapper.valueToTree(article);
        BigDecimal shelf = shelfPrice(article);
        // The lower price wins. With a shelf price of 4.00 after promotion and a sticker price of
        // 4.50, the line is sold at 4.00 and its name has no percent.
        boolean shelfWins = shelf != null && markdown.newPrice() != null
                && shelf.compareTo(markdown.newPrice()) < 0;
        node.put("salePrice", shelfWins ? shelf : markdown.newPrice());
        String shown = article.displayName() != null && !article.displayName().isBlank()
                ? article.displayName() : article.name();
        // The percent is cut down to whole units, so 33.7 shows as " -33%"; a zero or missing
        // percent adds nothing to the name.
        node.put("bundleName", shelfWins || markdown.percent() == null || markdown.percent().signum() <= 0
                ? shown : shown + " -" + markdown.percent().setScale(0, RoundingMode.DOWN).toPlainString() + "%");
        // The multiplier is cleared so the line is priced as one piece at the sticker price.
        node.putNull("bundleQuantityMultiplier");
        try {
            return mapper.treeToValue(node, ArticleResponse.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Продажната цена с активната промоция. */
    private static BigDecimal shelfPrice(ArticleResponse article) {
        BigDecimal price = article.salePrice();
        BigDecimal promotion = article.activePromotionPercent();
        if (price == null || promotion == null || promotion.signum() <= 0) {
            return price;
        }
        // Promotion is a percent: 5.00 at 20 gives 5.00 × 80 / 100 = 4.00, rounded half-up to 2
        // decimals.
        return price.multiply(BigDecimal.valueOf(100).subtract(promotion))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    /** Забравя отбелязаните стикерни редове и пропуснатите кодове. */
    static void reset() {
        MarkdownStickerRows.clear();
        synchronized (PASSING) {
            PASSING.clear();
        }
    }

    private static void owner(Alert alert) {
        // The dialog is owned by the focused window, if any, so it opens above it; with none it
        // has no owner.
        Window focused = Window.getWindows().stream()
                .filter(Window::isFocused).findFirst().orElse(null);
        if (focused != null) {
            alert.initOwner(focused);
        }
    }
}
