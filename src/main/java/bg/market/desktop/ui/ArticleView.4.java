package bg.market.desktop.ui;

import bg.market.desktop.OperatorMemory;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.TaxGroupResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public final class ArticleView extends ModulePage {

    private final ApiClient api;
    // Глобална опашка за редакция.
    private final TableView<ArticleResponse> globalEditQueue = new TableView<>();
    private final ObservableList<ArticleResponse> globalEditItems = FXCollections.observableArrayList();
    private final Label globalEditStatus = new Label();
    private final ComboBox<Object> globalEditScope = new ComboBox<>();   // "Всички" или група
    private UUID globalEditCurrent;                // артикулът в момента в редакторите
    private final ComboBox<String> barcodeCombo = new ComboBox<>(barcodes);
    private final TextField nameField = new TextField();
    private final ComboBox<TaxGroupResponse> taxGroupCombo = new ComboBox<>();
    private final MenuButton scaleFormatMenu = new MenuButton("Теглови формат ▾");
    private String scaleBarcodeFormat;                       // текущо избраният; null = неопределен
    private final TextField manufacturerField = new TextField();
    private final TextField countryField = new TextField();
    private final ComboBox<String> unitOfMeasureCombo = new ComboBox<>(
            FXCollections.observableArrayList("PIECE", "LITER", "KILOGRAM", "METER", "PACK"));
    private final TextArea descriptionArea = new TextArea();

    /** Марка - свободен текст. */
    private final TextField brandField = new TextField();
    /** Процент. */
    private final TextField percentField = new TextField();
    /** Спецификация - свободен дълъг текст. */
    private final TextArea specificationArea = new TextArea();
    /** Тегло; празно = няма тегло. */
    private final TextField weightField = new TextField();
    /** Мерна единица на теглото. null = няма. */
    private final ComboBox<String> weightUnitCombo = new ComboBox<>(FXCollections.observableArrayList(
            (String) null, "LITER", "MILLILITER", "GRAM", "KILOGRAM", "PIECE", "PACK", "CARTON"));

    /** Дали операторът сам е променил показното име. */
    private boolean displayNameEditedByUser = false;

    private final TextField decompositionCoefficientField = new TextField();

    /** Алергени. */
    private final AllergenPicker allergenPicker = new AllergenPicker();
    /** Състав на продукта. */
    private final TextArea compositionArea = new TextArea();

    // Температурен режим на съхранение.
    private final ComboBox<String> storageTemperatureCombo = new ComboBox<>(FXCollections.observableArrayList(
            (String) null,
            "ROOM_TEMPERATURE",
            "PLUS_8_15",
            "PLUS_2_8",
            "ZERO_4",
            "BELOW_MINUS_18"));

    /** Група и място. */
    private final ArticleGroupFields groupFields = new ArticleGroupFields(this::lookupGroupPlace);

    private final Label formTitle = new Label();

    /**
     * Opens the global edit pane: refreshes the scope choices and, when the queue is
     * empty, restores the list from the previous session.
     */
    private void openGlobalEditPane() {
        // Областта се пълни наново при всеки вход; избраната група се запазва, ако още съществува.
        var chosen = globalEditScope.getValue();
        runAsync(
                () -> (List<ArticleGroupResponse>) api.get("/api/article-groups", api.objectMapper().getTypeFactory()
                        .constructCollectionType(List.class, ArticleGroupResponse.class)),
                groups -> {
                    List<Object> scopes = new ArrayList<>();
                    scopes.add("Всички артикули");
                    scopes.addAll(groups);
                    globalEditScope.getItems().setAll(scopes);
                    // The group list is fetched fresh, so the old selection is matched by id
                    // rather than by object identity. If that group no longer exists, the scope
                    // falls back to "Всички артикули".
                    globalEditScope.setValue(chosen instanceof ArticleGroupResponse g
                            ? groups.stream().filter(x -> x.id().equals(g.id())).findFirst()
                                    .map(Object.class::cast).orElse("Всички артикули")
                            : "Всички артикули");
                },
                error -> globalEditScope.getItems().setAll("Всички артикули"));
        // The saved list is restored only into an empty queue, so a queue still being worked
        // through in this session is never replaced.
        if (globalEditItems.isEmpty()) {
            restoreGlobalEditQueue();
        } else {
            globalEditStatus.setText(waitingText());
        }
    }

    private void loadGlobalEditQueue() {
        Object scope = globalEditScope.getValue();
        // A chosen group loads that group's products. Anything else, including no selection, loads
        // all active products.
        String path = scope instanceof ArticleGroupResponse g
                ? "/api/products/by-group/" + g.id()
                : "/api/products/active";
        String label = scope instanceof ArticleGroupResponse g2
                ? "група " + g2.name() : "всички артикули";
        globalEditStatus.setText("Зареждам " + label + " …");
        runAsync(
                () -> (List<ArticleResponse>) api.get(path, api.objectMapper().getTypeFactory()
                        .constructCollectionType(List.class, ArticleResponse.class)),
                articles -> {
                    List<ArticleResponse> sorted = new ArrayList<>(articles);
                    // The sort ignores case, so the queue order does not depend on capitalisation.
                    sorted.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
                    banner().clear();
                    globalEditItems.setAll(sorted);
                    // The scope label is stored only after a successful load and is shown later as
                    // the origin of a restored list.
                    OperatorMemory.remember("articles.globalEdit.scope", label);
                    // The ids are stored on every load, so the list survives to the next session
                    // in this sorted order.
                    rememberGlobalEditQueue();
                    selectInGlobalQueue(0);
                    globalEditStatus.setText(sorted.isEmpty()
                            ? "Няма артикули за " + label + "."
                            : waitingText());
                },
                error -> {
                    // After a failed load the existing queue is left untouched, and the status
                    // reflects it.
                    globalEditStatus.setText(queueLine());
                    banner().error("Списъкът не се зареди: " + error);
                });
    }

    /**
     * Връща списъка от предишния път в същия ред. Артикулите, които междувременно вече не
     * са активни, тихо отпадат; ако не остане нито един, това се казва в статуса.
     */
    private void restoreGlobalEditQueue() {
        // A blank value means no list was ever saved, or the last one was empty.
        String ids = OperatorMemory.recall("articles.globalEdit.ids", "");
        if (ids.isBlank()) {
            globalEditStatus.setText(queueLine());
            return;
        }
        // Ids are joined with "," in rememberGlobalEditQueue, so this split mirrors that format.
        List<String> wanted = Arrays.asList(ids.split(","));
        globalEditStatus.setText("Връщам списъка от предишния път …");
        runAsync(
                () -> (List<ArticleResponse>) api.get("/api/products/active", api.objectMapper().getTypeFactory()
                        .constructCollectionType(List.class, ArticleResponse.class)),
                articles -> {
                    Map<String, ArticleResponse> byId = new HashMap<>();
                    for (ArticleResponse a : articles) {
                        byId.put(a.id().toString(), a);
                    }
                    List<ArticleResponse> kept = new ArrayList<>();
                    for (String id : wanted) {
                        // Saved ids are trimmed and looked up among active articles. Ids with no
                        // active article are silently dropped, and the order of the saved list is
                        // kept rather than the server's order.
                        ArticleResponse a = byId.get(id.trim());
                        if (a != null) {
                            kept.add(a);
                        }
                    }
                    banner().clear();
                    globalEditItems.setAll(kept);
                    // The saved ids are rewritten right away so that dropped articles do not come
                    // back on the next restore.
                    rememberGlobalEditQueue();
                    selectInGlobalQueue(0);
                    globalEditStatus.setText(kept.isEmpty()
                            ? "Списъкът от предишния път е празен - зареди наново."
                            : waitingText() + " (" + OperatorMemory.recall("articles.globalEdit.scope", "")
                                    + ", от предишния път)");
                },
                error -> {
                    globalEditStatus.setText(queueLine());
                    banner().error("Списъкът от предишния път не се върна: " + error);
                });
    }

    /**
     * Запазва самия списък - идентификаторите на артикулите, а не заявката, която ги е заредила.
     */
    private void rememberGlobalEditQueue() {
        OperatorMemory.remember("articles.globalEdit.ids",
                globalEditItems.stream().map(a -> a.id().toString())
                        .collect(Collectors.joining(",")));
    }

    private String waitingText() {
        return globalEditItems.isEmpty()
                ? "Всичко е прегледано - списъкът е празен."
                : "Чакат за редакция: " + globalEditItems.size() + " артикула.";
    }

    private String queueLine() {
        return globalEditItems.isEmpty()
                ? "Избери какво да се зареди и натисни „Зареди“."
                : waitingText();
    }

    private void selectInGlobalQueue(int at) {
        if (globalEditItems.isEmpty()) {
            return;
        }
        // The index is clamped into range. For example, after removing the last of 5 items, at 4
        // becomes 3; -1 becomes 0.
        int index = Math.max(0, Math.min(at, globalEditItems.size() - 1));
        globalEditQueue.getSelectionModel().select(index);
        globalEditQueue.scrollTo(index);
    }

    private void editFromGlobalQueue(ArticleResponse article) {
        // This id is what leaveGlobalQueueAfterSave compares against to decide whether the saved
        // article leaves the queue.
        globalEditCurrent = article.id();
        loadArticle(article.id());
        showForm();
        globalEditStatus.setText("Редактираш „" + article.name() + "“ - след „Запази“ изчезва от списъка.");
    }

    /**
     * След запис: ако записаният артикул е бил взет от опашката, той се маха от списъка,
     * показва се опашката и се избира артикулът на неговото място.
     */
    private void leaveGlobalQueueAfterSave(UUID savedId) {
        // Only a save of the exact article opened from the queue affects it. Saves of other
        // articles, or a save with no queue article open, leave the queue alone.
        if (globalEditCurrent == null || savedId == null || !globalEditCurrent.equals(savedId)) {
            return;
        }
        // This is cleared before anything else, so a second save of the same article does nothing
        // to the queue.
        globalEditCurrent = null;
        int at = -1;
        for (int i = 0; i < globalEditItems.size(); i++) {
            if (globalEditItems.get(i).id().equals(savedId)) {
                at = i;
                break;
            }
        }
        // The article may be missing if the queue was reloaded while it was open. Then at stays
        // -1, the name is empty and nothing is removed.
        String name = at >= 0 ? globalEditItems.get(at).name() : "";
        if (at >= 0) {
            globalEditItems.remove(at);
        }
        rememberGlobalEditQueue();
        select("globalEdit");
        // Removing shifts the next article into the same index, so selecting that index lands on
        // it. If at is -1 the selection clamps to the first row.
        selectInGlobalQueue(at); // същата позиция - следващият след махнатия
        globalEditStatus.setText("„" + name + "“ е записан и вече не чака. " + waitingText());
    }

    /**
     * Ново-по-образец: изчиства формата и я попълва с данните на избрания артикул.
     * Първият баркод се копира като отправна точка; цени и количества не се копират.
     */
    private void prefillNewArticleFrom(ArticleResponse source) {
        // The form is cleared first, so fields the source does not set, such as prices and
        // quantities, start empty instead of keeping the previous article's values.
        clearForm();
        if (!source.barcodes().isEmpty()) {
            barcodeCombo.getEditor().setText(source.barcodes().get(0));
            barcodeCombo.getEditor().selectAll();
        }
        formTitle.setText("Нов артикул по образец: " + source.name());
        nameField.setText(source.product());
        setDisplayNameFieldWithoutMarkingUserEdit(source.displayName() == null ? "" : source.displayName());
        // The flag is reset after filling, so later automatic updates of the display name are
        // still treated as suggestions.
        displayNameEditedByUser = false; // показното име остава предложение
        brandField.setText(source.brand() == null ? "" : source.brand());
        percentField.setText(percentText(source.percent()));
        specificationArea.setText(source.specification() == null ? "" : source.specification());
        descriptionArea.setText(source.description() == null ? "" : source.description());
        // A source with no unit falls back to PIECE, so the combo is never left empty.
        unitOfMeasureCombo.setValue(source.unitOfMeasure() == null ? "PIECE" : source.unitOfMeasure());
        weightField.setText(source.weight() == null ? "" : source.weight().toPlainString());
        weightUnitCombo.setValue(source.weightUnit());
        decompositionCoefficientField.setText(source.decompositionCoefficient() == null ? ""
                : source.decompositionCoefficient().toPlainString());
        storageTemperatureCombo.setValue(source.storageTemperatureRegime());
        allergenPicker.setCodes(source.allergens());
        compositionArea.setText(source.composition() == null ? "" : source.composition());
        // The stored format and the menu text are kept in step. A null format shows the neutral
        // menu caption.
        scaleBarcodeFormat = source.scaleBarcodeFormat();
        scaleFormatMenu.setText(scaleBarcodeFormat == null
                ? "Теглови формат ▾" : scaleBarcodeFormatLabel(scaleBarcodeFormat));
        manufacturerField.setText(source.manufacturerName() == null ? "" : source.manufacturerName());
        countryField.setText(source.countryOfOrigin() == null ? "" : source.countryOfOrigin());
        // The tax group is matched by name. If no name matches, the selection set by clearForm
        // stays as it is.
        taxGroupCombo.getItems().stream()
                .filter(tg -> tg.name().equals(source.taxGroupName()))
                .findFirst()
                .ifPresent(taxGroupCombo.getSelectionModel()::select);
        groupFields.show(source.groupNames());
        showForm();
        showStatus("Данните са заредени от библиотеката. Баркодът е копиран като отправна точка - "
                + "смени го преди запис, старият принадлежи на другия артикул. "
                + "Цена и количества не се копират.", false);
    }

}
