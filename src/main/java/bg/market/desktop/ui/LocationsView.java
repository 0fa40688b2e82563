/*
 * Lists the shop and warehouse objects loaded from the inventory API, lets the user add one, edit
 * or retire the selected one, and move each active cash register into an object. Picking a row in
 * the list fills the editor through showDetails, and clearing the pick shows a resting hint
 * instead. Every successful write ends in reload, which fetches objects and registers off the UI
 * thread, refreshes TillContext, reselects the affected object and rebuilds the register rows. The
 * single register card is moved between the resting pane and the details pane, so it stays visible
 * whether or not an object is picked. Adding and reinstating are both gated by the edition check
 * on the count of active objects.
 */
package bg.market.desktop.ui;

import bg.market.desktop.Edition;
import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.LocationDtos.LocationRequest;
import bg.market.desktop.dto.LocationDtos.LocationResponse;

import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

/**
 * Settings > Objects: create a shop or warehouse, edit its code, name, kind and
 * address, retire or reinstate it, and choose which object each cash register sits in.
 */
public final class LocationsView extends BorderPane implements ModuleSection {

    /** The list/detail splitter position key of this view. */
    static final String SPLIT_KEY = "settings.split.locations";

    /** The resting-state hint shown while no object is picked. */
    static final String EMPTY_TEXT =
            "Избери обект от списъка отляво,\nза да промениш кода, името, вида или адреса му или да го спреш.";

    /** The two object kinds, in the order the kind box offers them. */
    private static final List<String> KINDS
            = List.of("SHOP", "WAREHOUSE");

    /**
     * Every request in this view goes through this client: the load, create, save, retire,
     * reinstate and register moves.
     */
    private final ApiClient api;
    /**
     * Holds every object from the last reload, retired ones included, because the load asks for
     * all of them; the edition check counts the active ones among these items.
     */
    private final ListView<LocationResponse> list = new ListView<>();

    /**
     * The add card's inputs; after a successful add the text fields are cleared but the kind keeps
     * its last choice.
     */
    private final TextField newCode = new TextField();
    private final TextField newName = new TextField();
    private final ComboBox<String> newKind = new ComboBox<>();
    private final TextField newAddress = new TextField();

    /**
     * The editor's inputs, refilled by showDetails each time the selection changes and disabled
     * while nothing is selected.
     */
    private final Label detailTitle = new Label();
    private final TextField editCode = new TextField();
    private final TextField editName = new TextField();
    private final ComboBox<String> editKind = new ComboBox<>();
    private final TextField editAddress = new TextField();
    private final CheckBox editActive = new CheckBox("Активен");
    /**
     * Emptied and refilled with one row per active register on every reload.
     */
    private final javafx.scene.layout.VBox registersBox = new javafx.scene.layout.VBox(6);
    /**
     * A JavaFX node can only have one parent, so showDetails detaches this card from one pane
     * before adding it to the other.
     */
    private final javafx.scene.layout.VBox registersPane;
    private final javafx.scene.layout.VBox detailsPane;
    private final javafx.scene.layout.VBox restingPane;

    private final ListDetailSplit split;
    private final StatusBanner banner = new StatusBanner();

    /**
     * The split has to be assigned before showDetails(null) runs, because that call ends in
     * split.showEmpty; the first reload then fills the list and the register rows.
     */
    public LocationsView(ApiClient api) {
        this.api = api;

        list.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(LocationResponse item, boolean empty) {
                super.updateItem(item, empty);
                // The mark for this till's object is worked out when each row is drawn, from the
                // location TillContext holds at that moment.
                setText(empty || item == null ? null : listText(item, TillContext.locationId()));
            }
        });
        // Selecting a row opens it in the editor, and clearing the selection, as the split's close
        // action does, returns to the resting pane.
        list.getSelectionModel().selectedItemProperty().addListener((obs, old, picked) -> showDetails(picked));
        list.setPlaceholder(new Label("Няма обекти."));

        this.registersPane = buildRegistersPane();
        this.detailsPane = buildDetailsPane();
        javafx.scene.control.Label pick = new javafx.scene.control.Label(EMPTY_TEXT);
        pick.getStyleClass().add("text-muted");
        pick.setWrapText(true);
        this.restingPane =
                new javafx.scene.layout.VBox(
                        8,
                        pick,
                        new javafx.scene.control.Separator());
        restingPane.setPadding(SettingsLists.DETAIL_PADDING);
        this.split =
                new ListDetailSplit(
                        SPLIT_KEY,
                        ListPane.of(
                                null,
                                list,
                                new javafx.scene.control.Separator(),
                                buildCreatePane()));
        split.setEmptyContent(restingPane);
        split.setOnClose(() -> list.getSelectionModel().clearSelection());
        setCenter(split);
        // Puts the register card into the resting pane and shows the empty state before any data
        // has arrived.
        showDetails(null);

        reload(null);
    }

    @Override
    public StatusBanner sectionBanner() {
        return banner;
    }

    /**
     * One object as the list shows it: an icon for its kind, a mark when it is
     * retired, and a mark on the object this till sits in.
     */
    static String listText(LocationResponse location, UUID thisTillsLocation) {
        String icon = location.kind().equals("WAREHOUSE") ? "🏭 " : "🏪 ";
        String text = icon + location.name() + "  (" + location.code() + ")";
        if (!location.active()) {
            text += "   - спрян";
        }
        if (location.id().equals(thisTillsLocation)) {
            text += "   ← тази каса";
        }
        return text;
    }

    /** The card for adding an object. */
    private javafx.scene.layout.VBox buildCreatePane() {
        newCode.setPromptText("код: СКЛАД, М2");
        newName.setPromptText("име: Магазин Център");
        kindBox(newKind);
        newKind.setValue("SHOP");
        newAddress.setPromptText("адрес (по желание)");
        Button create = new Button("Добави обект");
        create.getStyleClass().add("accent");
        create.setOnAction(e -> create());
        return SettingsLists.createPane(
                "Нов обект",
                SettingsLists.form(
                        new String[] {"Код:", "Име:", "Вид:", "Адрес:"},
                        newCode,
                        newName,
                        newKind,
                        newAddress),
                create);
    }

    /** The card that decides which object each cash register sits in. */
    private javafx.scene.layout.VBox buildRegistersPane() {
        Label title = new Label("Каси и техните обекти");
        title.getStyleClass().add("detail-title");
        Label hint = new Label(
                "Всяка каса продава от обекта, в който стои: продажбите ѝ намаляват неговата "
                        + "наличност, доставките и инвентаризациите ѝ са негови.");
        hint.getStyleClass().add("text-muted");
        hint.setWrapText(true);
        return new javafx.scene.layout.VBox(8, title, hint, registersBox);
    }

    /** The object open for editing: its fields, status, and what becomes of it. */
    private javafx.scene.layout.VBox buildDetailsPane() {
        detailTitle.getStyleClass().add("detail-title");
        detailTitle.setWrapText(true);
        editCode.setPrefWidth(120);
        editName.setPrefWidth(320);
        kindBox(editKind);
        editAddress.setPrefWidth(320);
        Button save = new Button("Запази");
        save.getStyleClass().add("accent");
        save.setOnAction(e -> saveSelected());
        Button retire = new Button("Спри обекта");
        retire.setOnAction(e -> retireSelected());
        Button activate = new Button("Пусни отново");
        activate.setOnAction(e -> activateSelected());
        Label retireNote = new Label(
                "Обект не се изтрива - движенията на стоката сочат към него завинаги. "
                        + "Спира се, когато е празен; първият обект не може да се спре.");
        retireNote.getStyleClass().add("text-muted");
        retireNote.setWrapText(true);

        javafx.scene.layout.VBox pane = new javafx.scene.layout.VBox(
                8,
                detailTitle,
                labelled("Код:", editCode),
                labelled("Име:", editName),
                labelled("Вид:", editKind),
                labelled("Адрес:", editAddress),
                editActive,
                retireNote,
                new javafx.scene.layout.HBox(6, save, retire, activate),
                new javafx.scene.control.Separator());
        pane.setPadding(SettingsLists.DETAIL_PADDING);
        editActive.setDisable(true); // shown, not set by hand - the retire/activate buttons do that
        return pane;
    }

    /** Fills a kind picker with its two values, readable instead of SHOP/WAREHOUSE. */
    private static void kindBox(ComboBox<String> box) {
        box.getItems().setAll(KINDS);
        box.setConverter(new StringConverter<>() {
            @Override
            public String toString(String kind) {
                if (kind == null) {
                    return "";
                }
                return kind.equals("WAREHOUSE") ? "Централен склад" : "Магазин";
            }

            @Override
            public String fromString(String text) {
                // Typed text is returned unchanged; neither box is made editable here, so the
                // value normally comes from picking one of the two list items.
                return text;
            }
        });
    }

    /**
     * Gives every editor label the same 70-pixel width so that the fields start in one column.
     */
    private HBox labelled(String text, Control field) {
        Label label = new Label(text);
        label.setPrefWidth(70);
        HBox row = new HBox(6, label, field);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** Fills the editor; null - there is no object to edit - disables and clears it. */
    private void showDetails(LocationResponse location) {
        boolean has = location != null;
        editCode.setDisable(!has);
        editName.setDisable(!has);
        editKind.setDisable(!has);
        editAddress.setDisable(!has);

        editCode.setText(has ? location.code() : "");
        editName.setText(has ? location.name() : "");
        editKind.setValue(has ? location.kind() : null);
        // A null address is shown as an empty field, and the save then sends that empty text back
        // rather than null.
        editAddress.setText(has && location.address() != null ? location.address() : "");
        editActive.setSelected(has && location.active());

        // The register list moves into whichever pane is shown.
        javafx.scene.layout.VBox host = has ? detailsPane : restingPane;
        if (registersPane.getParent() != host) {
            if (registersPane.getParent() instanceof javafx.scene.layout.VBox previous) {
                previous.getChildren().remove(registersPane);
            }
            host.getChildren().add(registersPane);
        }
        if (has) {
            detailTitle.setText(listText(location, TillContext.locationId()));
            split.show(detailsPane);
        } else {
            split.showEmpty();
        }
    }

    // --------------------------------------------------------------------- data

    private void reload(UUID select) {
        Background.run(
                () -> {
                    List<LocationResponse> locations =
                            api.get("/api/inventory/locations?all=true",
                                    TypeFactory.defaultInstance()
                                            .constructCollectionType(List.class, LocationResponse.class));
                    List<bg.market.desktop.dto.RegisterResponse> registers =
                            api.get("/api/registers",
                                    TypeFactory.defaultInstance()
                                            .constructCollectionType(List.class,
                                                    bg.market.desktop.dto.RegisterResponse.class));
                    return Map.entry(locations, registers);
                },
                loaded -> {
                    // Refresh the shared till context with the loaded objects.
                    List<LocationResponse> locations = loaded.getKey();
                    // Keeps the till's current location id and only replaces the object list that
                    // TillContext holds.
                    TillContext.set(TillContext.locationId(), locations);
                    list.getItems().setAll(locations);
                    if (select != null) {
                        locations.stream()
                                .filter(l -> l.id().equals(select))
                                .findFirst()
                                .ifPresent(l -> list.getSelectionModel().select(l));
                    }
                    showRegisters(loaded.getValue(), locations);
                },
                error -> status("Обектите не се заредиха: " + error, true));
    }

    /**
     * One row per active register with a picker of the active objects; a new choice
     * is saved at once.
     */
    private void showRegisters(
            List<bg.market.desktop.dto.RegisterResponse> registers,
            List<LocationResponse> locations) {
        // Old rows are dropped first, so each reload builds the card anew and no row from an
        // earlier load stays behind.
        registersBox.getChildren().clear();
        List<LocationResponse> active =
                locations.stream().filter(LocationResponse::active).toList();
        for (bg.market.desktop.dto.RegisterResponse register : registers) {
            if (!register.active()) {
                continue;
            }
            ComboBox<LocationResponse> box = new ComboBox<>();
            box.getItems().setAll(active);
            box.setPrefWidth(260);
            // The current object is looked up among all objects, not only active ones, so a
            // register sitting in a retired object still shows it. A register with no location id
            // is shown in the object marked as default; if neither matches, the box starts empty.
            LocationResponse current =
                    locations.stream()
                            .filter(l -> register.locationId() == null
                                    ? l.isDefault()
                                    : l.id().equals(register.locationId()))
                            .findFirst()
                            .orElse(null);
            // The value is set before the listener is attached, so filling the box does not itself
            // trigger a save.
            box.setValue(current);
            box.valueProperty().addListener((obs, was, now) -> {
                // Clearing the box, or choosing the object it already shows, sends nothing.
                if (now == null || (was != null && was.id().equals(now.id()))) {
                    return;
                }
                Background.run(
                        () -> api.put(
                                "/api/registers/" + register.id(),
                                new RegisterUpdate(register.name(), now.id()),
                                bg.market.desktop.dto.RegisterResponse.class),
                        saved -> status(
                                "Каса „" + register.name()
                                        + "“ вече е в „" + now.name() + "“."
                                        + (register.id().equals(currentRegisterId())
                                        ? " Промяната за тази каса важи от следващото влизане." : ""),
                                false),
                        error -> status("Касата не се премести: " + error, true));
            });
            javafx.scene.control.Label name =
                    new javafx.scene.control.Label(register.name());
            name.setPrefWidth(200);
            javafx.scene.layout.HBox row =
                    new javafx.scene.layout.HBox(8, name, box);
            row.setAlignment(Pos.CENTER_LEFT);
            registersBox.getChildren().add(row);
        }
        // If there are no registers, or none of them is active, a single placeholder label is
        // shown in place of the rows.
        if (registersBox.getChildren().isEmpty()) {
            registersBox.getChildren().add(new javafx.scene.control.Label("Няма каси."));
        }
    }

    /**
     * The register this session runs on, if known. None is known here, so the hint
     * about this till's own register is never added.
     */
    private static UUID currentRegisterId() {
        return null;
    }

    /**
     * Code, name, kind and address are sent as typed, with no trimming or client-side checks, so
     * the server's error text is what the banner shows when a field is rejected. On success the
     * new object is selected through reload.
     */
    private void create() {
        if (!secondLocationAllowed()) {
            return;
        }
        LocationRequest request = new LocationRequest(
                newCode.getText(),
                newName.getText(),
                newKind.getValue(),
                newAddress.getText());
        Background.run(
                () -> api.post("/api/inventory/locations", request, LocationResponse.class),
                created -> {
                    newCode.clear();
                    newName.clear();
                    newAddress.clear();
                    status("Обект „" + created.name() + "“ е добавен.", false);
                    reload(created.id());
                },
                error -> status(error, true));
    }

    /**
     * Whether the edition allows one more active object; adding and reinstating both
     * pass this check.
     */
    private boolean secondLocationAllowed() {
        // Counts the active objects already in the list, for example one active shop gives 1, and
        // lets Edition decide whether one more is allowed; when it refuses, the error banner is
        // shown and false is returned.
        long activeLocations =
                list.getItems().stream().filter(LocationResponse::active).count();
        if (Edition.allowsAnotherLocation(activeLocations)) {
            return true;
        }
        status(
                "Втори обект (още магазин или склад) е в платената версия - нужен е лиценз. "
                        + "Обектът, който имаш, си остава.",
                true);
        return false;
    }

    /**
     * Sends the editor's four fields for the selected object; the active flag is not part of the
     * request, since retiring and reinstating have their own calls.
     */
    private void saveSelected() {
        LocationResponse picked = list.getSelectionModel().getSelectedItem();
        if (picked == null) {
            return;
        }
        LocationRequest request = new LocationRequest(
                editCode.getText(),
                editName.getText(),
                editKind.getValue(),
                editAddress.getText());
        Background.run(
                () -> api.put("/api/inventory/locations/" + picked.id(), request, LocationResponse.class),
                saved -> {
                    status("Запазено.", false);
                    // Reloading with the saved id keeps the same object open, now showing the
                    // server's stored values.
                    reload(saved.id());
                },
                error -> status(error, true));
    }

    /**
     * Retiring is a DELETE that returns the object rather than removing it, and reloading with its
     * id keeps it open so the editor and the list show it as retired. No edition check is made,
     * since retiring can only lower the active count.
     */
    private void retireSelected() {
        LocationResponse picked = list.getSelectionModel().getSelectedItem();
        if (picked == null) {
            return;
        }
        Background.run(
                () -> api.delete(
                        "/api/inventory/locations/" + picked.id(), null, LocationResponse.class),
                saved -> {
                    status("Обект „" + saved.name() + "“ е спрян.", false);
                    reload(saved.id());
                },
                error -> status(error, true));
    }

    /**
     * The object stays selected after the call because the reload passes its id back in.
     */
    private void activateSelected() {
        LocationResponse picked = list.getSelectionModel().getSelectedItem();
        if (picked == null) {
            return;
        }
        // Reinstating counts against the edition like adding does.
        if (!secondLocationAllowed()) {
            return;
        }
        Background.run(
                () -> api.post(
                        "/api/inventory/locations/" + picked.id() + "/activate",
                        null,
                        LocationResponse.class),
                saved -> {
                    status("Обект „" + saved.name() + "“ работи отново.", false);
                    reload(saved.id());
                },
                error -> status(error, true));
    }

    /**
     * Every outcome, success or failure, goes to the one banner this section exposes through
     * sectionBanner.
     */
    private void status(String text, boolean error) {
        banner.show(text, error);
    }

    /** What one register's PUT carries: its name back as is, and the object it moves to. */
    private record RegisterUpdate(String name, java.util.UUID locationId) {
    }
}
