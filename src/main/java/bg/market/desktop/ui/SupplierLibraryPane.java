/*
 * Builds a JavaFX panel that searches a shared supplier catalog, shows the matching firms with
 * their details, and passes the chosen firm to a consumer supplied by the caller. The panel also
 * holds a checkbox that reads and writes a shop-wide consent setting on the server. Every network
 * call runs on its own daemon thread, and its result comes back to the FX thread through
 * Platform.runLater. The consent checkbox stays locked until the server's value arrives, and a
 * shared loading flag stops changes made by code from being written back.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Търсене на доставчици в общата библиотека на магазините - без цени и без имена на магазини.
 * Данните идват от {@code GET /agent/catalog?q=...}.
 */
public final class SupplierLibraryPane {

    /** Текст на отметката за участие в общата база. */
    static final String CONSENT_TEXT =
            "Давай публичните данни на фирмите-доставчици за общата база на магазините";

    /** Кратко пояснение под отметката. */
    static final String CONSENT_HINT =
            "Само фирми - без ЕТ и без имена на хора; до друг магазин стига само казаното от поне 3 магазина.";

    /** Пълното пояснение в подсказката на отметката. */
    static final String CONSENT_TOOLTIP =
            "Само на фирми (без ЕТ и земеделски производители) и никога имена на хора - МОЛ, управители, "
            + "лица за контакт. Стойността стига до друг магазин само ако поне 3 магазина казват същото. "
            + "Без цени и без име на магазина. Изборът е за целия магазин; променя го администраторът.";

    /**
     * One catalog result. Text fields are null when the JSON lacks them or holds null, and
     * articles are ready-made display strings.
     */
    public record Firm(String eik, String name, String vatNumber, String address,
                       String city, String phone, String email, int shops,
                       boolean matchedByArticle, List<String> articles) {

        /**
         * Missing nodes read as defaults: shops becomes 0, matchedByArticle becomes false, and
         * articles stays empty. An article with shops 3 reads as its name plus "  (3 магазина)",
         * while shops 1 or a missing count adds no suffix.
         */
        static Firm of(JsonNode n) {
            List<String> articles = new ArrayList<>();
            for (JsonNode a : n.path("articles")) {
                articles.add(a.path("name").asText()
                        + (a.path("shops").asInt() > 1 ? "  (" + a.path("shops").asInt() + " магазина)" : ""));
            }
            return new Firm(text(n, "eik"), text(n, "name"), text(n, "vatNumber"),
                    text(n, "address"), text(n, "city"), text(n, "phone"), text(n, "email"),
                    n.path("shops").asInt(), n.path("matchedByArticle").asBoolean(), articles);
        }

        /**
         * Returns null rather than an empty string, so the details view can test vatNumber for
         * null and joinNonBlank can drop absent parts.
         */
        private static String text(JsonNode n, String field) {
            return n.hasNonNull(field) ? n.path(field).asText() : null;
        }
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SupplierLibraryPane() {}

    /**
     * Blocking call, so it must run off the FX thread. The query is URL-encoded as UTF-8, so
     * spaces and Cyrillic letters survive in the query string. An answer without "results" gives
     * an empty list.
     */
    static List<Firm> search(ApiClient api, String query) {
        JsonNode answer = api.agent("GET",
                "/agent/catalog?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8), null, 25);
        List<Firm> firms = new ArrayList<>();
        for (JsonNode n : answer.path("results")) firms.add(Firm.of(n));
        return firms;
    }

    /**
     * @param take получава избраната фирма, когато се добави като доставчик
     */
    static VBox pane(ApiClient api, Consumer<Firm> take) {
        TextField query = new TextField();
        query.setPromptText("артикул, фирма или ЕИК - напр. кисело мляко домлян");

        Label state = new Label("Общата библиотека събира доставчиците и артикулите на всички "
                + "магазини с програмата - без цени и без имена на магазини.");
        state.setWrapText(true);
        state.getStyleClass().add("text-muted");

        ListView<Firm> list = new ListView<>();
        list.setPrefHeight(260);
        VBox.setVgrow(list, Priority.ALWAYS);
        list.setPlaceholder(new Label("Напиши какво търсиш и натисни Enter."));
        // ListView reuses cells, so an empty cell must clear its text or it keeps showing an
        // earlier firm. A shop count of 1 takes the singular word, and any other count, including
        // 0, takes the plural.
        list.setCellFactory(v -> new ListCell<>() {
            @Override protected void updateItem(Firm f, boolean empty) {
                super.updateItem(f, empty);
                if (empty || f == null) { setText(null); return; }
                setText(f.name() + "   (ЕИК " + f.eik() + ")"
                        + "   ·   доставя се в " + f.shops()
                        + (f.shops() == 1 ? " магазин" : " магазина")
                        + (f.matchedByArticle() ? "   ·   има този артикул" : ""));
            }
        });

        Label details = new Label();
        details.setWrapText(true);
        details.setMinHeight(90);

        Button use = new Button("Добави като мой доставчик");
        use.getStyleClass().add("accent");
        // Stays disabled until the selection listener sees a selected firm.
        use.setDisable(true);

        // Enter in the field and the search button share this code. It trims the input and rejects
        // anything under two characters without a request, so "а " trims to "а", has length 1 and
        // only shows the hint.
        Runnable go = () -> {
            String q = query.getText() == null ? "" : query.getText().trim();
            if (q.length() < 2) {
                state.setText("Напиши поне две букви.");
                return;
            }
            state.setText("Търсене...");
            // The search runs on a daemon thread so it never blocks the UI or keeps the JVM alive.
            // The list and labels are touched only inside runLater.
            Thread t = new Thread(() -> {
                try {
                    List<Firm> found = search(api, q);
                    Platform.runLater(() -> {
                        list.setItems(FXCollections.observableArrayList(found));
                        // After the first search, the placeholder changes from the initial
                        // instruction to a no-results message.
                        list.setPlaceholder(new Label("Няма такъв доставчик в общата библиотека."));
                        state.setText(found.size() + " намерени.");
                        // Selecting the first row fires the selection listener, which fills the
                        // details and enables the add button.
                        if (!found.isEmpty()) list.getSelectionModel().select(0);
                    });
                } catch (ApiException e) {
                    Platform.runLater(() -> state.setText("⚠ " + e.getMessage()));
                } catch (RuntimeException e) {
                    Platform.runLater(() -> state.setText("⚠ Неуспешно търсене: " + e));
                }
            }, "catalog-search");
            t.setDaemon(true);
            t.start();
        };
        query.setOnAction(e -> go.run());
        Button searchButton = new Button("Търси");
        searchButton.setOnAction(e -> go.run());

        // A null selection, for example after the items are replaced, disables the button and
        // clears the details. The VAT part appears only when vatNumber is non-null.
        list.getSelectionModel().selectedItemProperty().addListener((o, was, f) -> {
            use.setDisable(f == null);
            if (f == null) { details.setText(""); return; }
            StringBuilder sb = new StringBuilder(f.name() + "\nЕИК " + f.eik()
                    + (f.vatNumber() == null ? "" : "  ·  ДДС " + f.vatNumber()));
            sb.append("\n").append(joinNonBlank(", ", f.address(), f.city(), f.phone(), f.email()));
            sb.append("\n\nДоставя (примери от магазините):");
            f.articles().forEach(a -> sb.append("\n  • ").append(a));
            details.setText(sb.toString());
        });

        // Reads the selection at click time, so the firm passed on is whatever row is selected
        // now.
        use.setOnAction(e -> {
            Firm f = list.getSelectionModel().getSelectedItem();
            if (f != null) take.accept(f);
        });

        HBox row = new HBox(6, query, searchButton);
        HBox.setHgrow(query, Priority.ALWAYS);
        // Each pane builds its own consent box, so each call starts a fresh read of the setting.
        VBox box = new VBox(8, row, state, list, details, use, consentBox(api));
        box.setPadding(new Insets(4));
        return box;
    }

    /**
     * Отметка за участие в общата база. Докато изборът се чете от сървъра, отметката е заключена,
     * а флагът {@code loading} пречи промените от зареждането да се запишат обратно.
     */
    private static VBox consentBox(ApiClient api) {
        CheckBox share = new CheckBox(CONSENT_TEXT);
        share.setWrapText(true);
        share.setDisable(true);
        share.setTooltip(new Tooltip(CONSENT_TOOLTIP));
        Label hint = new Label(CONSENT_HINT);
        hint.setWrapText(true);
        hint.getStyleClass().add("text-muted");
        hint.setStyle("-fx-font-size: 11px;");

        // A one-element array lets the lambdas share a mutable flag. It starts true, so setting
        // the loaded value does not trigger a PUT.
        final boolean[] loading = {true};
        Thread read = new Thread(() -> {
            try {
                JsonNode consent = api.get("/api/partners/directory-consent", JsonNode.class);
                Platform.runLater(() -> {
                    // A missing share field defaults to checked. The value is set before the flag
                    // clears, so the listener ignores it.
                    share.setSelected(consent.path("share").asBoolean(true));
                    share.setDisable(false);
                    loading[0] = false;
                });
            } catch (RuntimeException e) {
                Platform.runLater(() -> hint.setText(CONSENT_HINT
                        + " (Изборът не се прочете: " + e.getMessage() + ")"));
            }
        }, "directory-consent");
        read.setDaemon(true);
        read.start();

        // Each user change disables the box until its PUT finishes, so only one write is in
        // progress at a time.
        share.selectedProperty().addListener((o, was, now) -> {
            if (loading[0]) return;
            share.setDisable(true);
            Thread write = new Thread(() -> {
                try {
                    api.put("/api/partners/directory-consent", Map.of("share", now), JsonNode.class);
                    Platform.runLater(() -> share.setDisable(false));
                } catch (RuntimeException e) {
                    // Raising the loading flag around setSelected(was) reverts the box without
                    // sending another PUT. A 403 status gets the admin-only message, and any other
                    // failure shows its message.
                    Platform.runLater(() -> {
                        loading[0] = true;
                        share.setSelected(was);
                        loading[0] = false;
                        share.setDisable(false);
                        hint.setText(e instanceof ApiException a && a.statusCode() == 403
                                ? "Само администраторът променя този избор."
                                : "Изборът не се запази: " + e.getMessage());
                    });
                }
            }, "directory-consent");
            write.setDaemon(true);
            write.start();
        });
        return new VBox(2, share, hint);
    }

    /**
     * Skips null and blank parts and puts the separator only between kept parts. For example, ", "
     * with "A", null, " ", "B" gives "A, B", and all-empty input gives "".
     */
    private static String joinNonBlank(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.isBlank()) continue;
            sb.append(sb.length() == 0 ? "" : sep).append(p);
        }
        return sb.toString();
    }
}
