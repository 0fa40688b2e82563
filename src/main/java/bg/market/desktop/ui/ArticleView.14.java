package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ArticleDeliveryHistoryEntryResponse;
import bg.market.desktop.dto.NameDtos;
import bg.market.desktop.dto.PagedResponse;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.util.StringConverter;

public final class ArticleView extends ModulePage {
    private final ApiClient api;
    private UUID currentArticleId;
    // Known supplier spellings for this article; picking one offers to forget it.
    private final MenuButton spellingsMenu = new MenuButton("Изписвания");
    // История на доставките за артикула.
    private final TableView<ArticleDeliveryHistoryEntryResponse> deliveryHistoryTable = new TableView<>();
    private final Button deliveryHistoryLoadMore = new Button("Зареди още");

    private void loadDeliveryHistory(int page, boolean replace) {
        if (currentArticleId == null) {
            return;
        }
        runAsync(
                () -> api.get("/api/purchase-invoices/by-article/" + currentArticleId + "?page=" + page + "&size=20",
                        api.objectMapper().getTypeFactory().constructParametricType(PagedResponse.class, ArticleDeliveryHistoryEntryResponse.class)),
                (PagedResponse<ArticleDeliveryHistoryEntryResponse> result) -> {
                    // replace=true starts a fresh list (page 0 of a new article); false appends
                    // the next page for "load more".
                    if (replace) {
                        deliveryHistoryTable.getItems().setAll(result.items());
                    } else {
                        deliveryHistoryTable.getItems().addAll(result.items());
                    }
                    // The placeholder is set only after a successful load, so an empty table then
                    // reads as "never delivered" and not as a failed load.
                    deliveryHistoryTable.setPlaceholder(new Label("Този артикул още не е доставян."));
                    // The button stays visible only while the server reports more pages; the page
                    // size is fixed at 20 in the request.
                    deliveryHistoryLoadMore.setVisible(result.hasMore());
                },
                error -> deliveryHistoryTable.setPlaceholder(new Label("Историята на доставките не се зареди: " + error)));
    }

    private String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text;
    }

    // Shows the known supplier spellings for this article on its form.
    private void loadSpellings(java.util.UUID articleId) {
        // The menu is cleared and hidden before the request, so stale entries from the previous
        // article never show while the new list is loading or when it is empty.
        spellingsMenu.getItems().clear();
        spellingsMenu.setText("Изписвания");
        spellingsMenu.setVisible(false);
        if (articleId == null) {
            return;
        }
        runAsync(
                () -> api.get("/api/products/" + articleId + "/supplier-names",
                        com.fasterxml.jackson.databind.type.TypeFactory.defaultInstance()
                                .constructCollectionType(List.class, NameDtos.SupplierName.class)),
                (List<NameDtos.SupplierName> names) -> {
                    // The response can arrive after the user has moved to another article; items
                    // are added only while the article that started the load is still current. An
                    // empty or null list leaves the menu hidden.
                    if (!articleId.equals(currentArticleId) || names == null || names.isEmpty()) {
                        return;
                    }
                    for (NameDtos.SupplierName name : names) {
                        String firm = name.supplierName() == null || name.supplierName().isBlank()
                                ? "(без фирма)" : name.supplierName();
                        String when = name.lastSeenAt() == null ? ""
                                : "  ·  " + LENIENT_DATE_DISPLAY_FORMAT.format(name.lastSeenAt().atZone(java.time.ZoneId.systemDefault()));
                        MenuItem item = new MenuItem(firm + ":  „" + name.documentName() + "“  ·  "
                                + name.timesSeen() + (name.timesSeen() == 1 ? " път" : " пъти") + when);
                        // Picking an entry forgets only that spelling, then reloads the list.
                        item.setOnAction(e -> forgetSpelling(articleId, name));
                        spellingsMenu.getItems().add(item);
                    }
                    // Footer hint: how to remove just one of many spellings.
                    MenuItem hint = new MenuItem("(избери запис, за да го забравиш)");
                    hint.setDisable(true);
                    spellingsMenu.getItems().add(new SeparatorMenuItem());
                    spellingsMenu.getItems().add(hint);
                    spellingsMenu.setText(names.size() + (names.size() == 1 ? " запис" : " записа"));
                    spellingsMenu.setVisible(true);
                },
                ignored -> {
                });
    }

    // Asks for confirmation, then forgets one spelling and reloads the list.
    private void forgetSpelling(java.util.UUID articleId, NameDtos.SupplierName name) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "„" + name.documentName() + "“ от " + (name.supplierName() == null ? "(без фирма)" : name.supplierName())
                        + " вече няма да се предлага като този артикул при разпознаване.\n\nДа се забрави ли това изписване?",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Забравяне на изписване");
        confirm.setHeaderText(null);
        ((Button) confirm.getDialogPane().lookupButton(ButtonType.YES)).setText("Забрави");
        ((Button) confirm.getDialogPane().lookupButton(ButtonType.NO)).setText("Остави");
        // An owner is set only when the page is in a scene; without one the dialog opens unowned.
        if (getScene() != null) {
            confirm.initOwner(getScene().getWindow());
        }
        // Closing the dialog without choosing counts as "No", so only an explicit "Forget" deletes
        // the spelling.
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        runAsync(
                () -> api.delete("/api/products/supplier-names/" + name.id(), null, Void.class),
                done -> loadSpellings(articleId),
                error -> showStatus("Изписването не се забрави: " + error, true));
    }

    private static final DateTimeFormatter LENIENT_DATE_DISPLAY_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    // Shows dd.MM.yyyy but also accepts digits typed without separators —
    // 8 digits (ddMMyyyy), 6 digits (ddMMyy) or the displayed dd.MM.yyyy.
    private static final StringConverter<LocalDate> LENIENT_DATE_CONVERTER = new StringConverter<>() {
        @Override
        public String toString(LocalDate date) {
            return date == null ? "" : LENIENT_DATE_DISPLAY_FORMAT.format(date);
        }

        @Override
        public LocalDate fromString(String text) {
            if (text == null || text.isBlank()) {
                return null;
            }
            // All non-digits are stripped first, so "01.02.2024", "01022024" and "01/02/2024" each
            // yield the 8 digits 01022024, which parse as 1 February 2024; "010224" takes the
            // 6-digit branch.
            String digitsOnly = text.replaceAll("[^0-9]", "");
            try {
                if (digitsOnly.length() == 8) {
                    return LocalDate.parse(digitsOnly, DateTimeFormatter.ofPattern("ddMMyyyy"));
                }
                if (digitsOnly.length() == 6) {
                    return LocalDate.parse(digitsOnly, DateTimeFormatter.ofPattern("ddMMyy"));
                }
                // Any other digit count falls back to the displayed dd.MM.yyyy pattern on the
                // trimmed text. Unparseable input returns null instead of throwing.
                return LocalDate.parse(text.trim(), LENIENT_DATE_DISPLAY_FORMAT);
            } catch (DateTimeParseException ex) {
                return null;
            }
        }
    };

    private BigDecimal parseOrNull(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            // Any NumberFormatException becomes null, the same result as blank input, so callers
            // cannot tell bad input from empty input.
            return parseDecimalLenient(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String encode(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private <T> javafx.util.StringConverter<T> comboConverter(java.util.function.Function<T, String> toString) {
        return new javafx.util.StringConverter<>() {
            @Override
            public String toString(T object) {
                return object == null ? "" : toString.apply(object);
            }

            @Override
            public T fromString(String string) {
                // Typed text is never turned back into a value, so this converter serves display
                // only.
                return null;
            }
        };
    }

    // Looks up where a saved article group sits by its name; failures are ignored.
    private void lookupGroupPlace(String name, Consumer<NameDtos.GroupPlace> done) {
        runAsync(
                () -> api.get("/api/article-groups/place?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8),
                        NameDtos.GroupPlace.class),
                done,
                error -> {
                });
    }

    private <T> void runAsync(Supplier<T> backendCall, Consumer<T> onSuccess) {
        // Without an explicit error handler, failures show as an error on the banner.
        runAsync(backendCall, onSuccess, error -> showStatus(error, true));
    }

    // Host for the shared photo popup. The window is resolved lazily because the page may not
    // be inside a scene yet when the host is created.
    private ArticlePhotoBox.Host photoHost() {
        return new ArticlePhotoBox.Host() {
            @Override public java.util.UUID articleId() { return currentArticleId; }
            // The window is looked up on each call, so it is null until the page is placed in a
            // scene.
            @Override public javafx.stage.Window window() {
                return getScene() == null ? null : getScene().getWindow();
            }
            @Override public void say(String message, boolean error) { showStatus(message, error); }
            @Override public boolean confirm(String question) { return confirmChange(question); }
            @Override public <T> void call(Supplier<T> backend, Consumer<T> done, Consumer<String> failed) {
                runAsync(backend, done, failed);
            }
        };
    }

    private <T> void runAsync(Supplier<T> backendCall, Consumer<T> onSuccess, Consumer<String> onError) {
        // Each call runs on its own new thread, and every outcome is handed back to the FX thread
        // with Platform.runLater, so the callbacks may touch controls. An ApiException passes only
        // its message to onError; any other exception is printed and prefixed as unexpected.
        Thread worker = new Thread(() -> {
            try {
                T result = backendCall.get();
                javafx.application.Platform.runLater(() -> {
                    // A failure inside onSuccess is caught here so it shows on the banner instead
                    // of escaping the runLater task unreported.
                    try {
                        onSuccess.accept(result);
                    } catch (Exception callbackFailure) {
                        callbackFailure.printStackTrace();
                        showStatus("Грешка при обработка на отговора: " + callbackFailure, true);
                    }
                });
            } catch (ApiException error) {
                javafx.application.Platform.runLater(() -> onError.accept(error.getMessage()));
            } catch (Exception error) {
                error.printStackTrace();
                javafx.application.Platform.runLater(() -> onError.accept("Неочаквана грешка: " + error));
            }
        }, "api-call");
        // A daemon worker does not keep the JVM alive, so a pending call cannot block the
        // application from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    // Shows a message on the shared banner.
    private void showStatus(String message, boolean isError) {
        banner().show(message, isError);
    }
}
