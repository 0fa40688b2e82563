/*
 * A JavaFX screen that lists the partner firms' stores in a table above an edit form. Selecting a
 * row fills the form through edit, and the "new store" button empties it. The editing field
 * decides whether a save creates or updates a store, and whether the firm picker is locked. Each
 * time the page is shown, load fetches the stores and the customer firms together. edit can only
 * match a store's firm once that customer list has arrived.
 */
package bg.market.desktop.wms.screens;

import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.WmsOfficeDtos;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.wms.WmsAsync;
import bg.market.desktop.wms.WmsOffice;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * The store directory of the retail partners: each firm's branches with their own cut-offs,
 * delivery days, minimum order, and whether the branch must confirm its own order.
 */
public final class WmsStoresPage extends ModulePage {

    /**
     * Used for the weekday short names in both the checkboxes and the delivery column, so the form
     * and the table spell the days the same way.
     */
    static final Locale BG = Locale.forLanguageTag("bg");

    private final WmsOffice office;

    final TableView<WmsOfficeDtos.Store> table = new TableView<>();
    final ComboBox<PartnerResponse> partner = new ComboBox<>();
    final TextField code = new TextField();
    final Spinner<Integer> priority = new Spinner<>(1, 999, 1);
    final TextField cutoff = new TextField("12:00");
    final Spinner<Integer> daysBefore = new Spinner<>(0, 14, 1);
    /**
     * Checkbox i belongs to DayOfWeek.values()[i], with Monday at 0, and stands for bit i of the
     * delivery-day mask.
     */
    final List<CheckBox> days = new ArrayList<>();
    final TextField minimum = new TextField();
    final CheckBox confirm = new CheckBox("потвърждава и магазинът");
    final CheckBox active = new CheckBox("активен");
    final Button save = new Button("Запази");

    /**
     * Null while the form describes a new store. It is set only by edit and read by request and
     * save.
     */
    private WmsOfficeDtos.Store editing;

    public WmsStoresPage(WmsOffice office) {
        super("wms-stores");
        this.office = office;
        getStyleClass().add("wms-screen");

        table.getColumns().add(column("Магазин", WmsOfficeDtos.Store::label));
        table.getColumns().add(column("Код", s -> s.code() == null ? "" : s.code()));
        table.getColumns().add(column("Приоритет", s -> String.valueOf(s.priority())));
        table.getColumns().add(column("Край на заявката", WmsStoresPage::cutoffWords));
        table.getColumns().add(column("Доставка", s -> daysWords(s.deliveryDays())));
        table.getColumns().add(column("Минимум, €",
                s -> s.minimumAmount() == null ? "" : s.minimumAmount().toPlainString()));
        table.getColumns().add(column("Потвърждава", s -> s.confirmByStore() ? "да" : "не"));
        table.getColumns().add(column("Активен", s -> s.active() ? "да" : "спрян"));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label("Още няма магазини - добави първия отдолу."));
        // Clearing the selection or replacing the items also fires this listener with null, which
        // resets the form to a blank new store.
        table.getSelectionModel().selectedItemProperty().addListener((obs, was, store) -> edit(store));
        VBox.setVgrow(table, Priority.ALWAYS);

        partner.setPromptText("фирма-клиент");
        partner.setConverter(new StringConverter<>() {
            @Override public String toString(PartnerResponse p) { return p == null ? "" : p.name(); }
            // The combo box is not made editable here, so typed text is never converted back into
            // a firm.
            @Override public PartnerResponse fromString(String text) { return null; }
        });
        var dayBoxes = new FlowPane(8, 4);
        for (var day : DayOfWeek.values()) {
            CheckBox box = new CheckBox(day.getDisplayName(TextStyle.SHORT, BG));
            days.add(box);
            dayBoxes.getChildren().add(box);
        }
        cutoff.setPromptText("ЧЧ:ММ");
        minimum.setPromptText("празно = без минимум");

        var form = new GridPane();
        form.setHgap(10);
        form.setVgap(8);
        form.addRow(0, new Label("Фирма"), partner, new Label("Код"), code,
                new Label("Приоритет"), priority);
        form.addRow(1, new Label("Край в"), cutoff, new Label("дни преди доставката"), daysBefore,
                new Label("Минимум, €"), minimum);
        form.add(new Label("Дни за доставка"), 0, 2);
        form.add(dayBoxes, 1, 2, 3, 1);
        form.add(new HBox(16, confirm, active), 4, 2, 2, 1);
        // These defaults match the ones edit(null) restores.
        active.setSelected(true);
        confirm.setSelected(true);

        var fresh = new Button("Нов магазин");
        fresh.setOnAction(e -> {
            // When nothing was selected, clearing the selection causes no change and fires no
            // listener, so the form is reset explicitly as well.
            table.getSelectionModel().clearSelection();
            edit(null);
        });
        save.getStyleClass().add("accent");
        save.setOnAction(e -> save());

        var body = new VBox(12, table, form, new HBox(10, save, fresh));
        body.setPadding(new Insets(4, 0, 0, 0));
        setBody(body);
        onShown(this::load);
    }

    private static TableColumn<WmsOfficeDtos.Store, String> column(String title,
                                                                   Function<WmsOfficeDtos.Store, String> value) {
        var column = new TableColumn<WmsOfficeDtos.Store, String>(title);
        // Each cell gets a fresh, unbound property computed once from the row. Cells do not follow
        // later changes to a store, and a reload is how the table shows new data.
        column.setCellValueFactory(cell -> new SimpleStringProperty(value.apply(cell.getValue())));
        return column;
    }

    /** Cut-off in everyday terms. */
    static String cutoffWords(WmsOfficeDtos.Store store) {
        // A store without a cut-off time shows "?" in place of the time.
        String time = store.cutoffTime() == null ? "?" : store.cutoffTime().toString();
        // For example, 12:00 with 2 days before reads "12:00, 2 дни преди". Values 0 and 1 get
        // their own wording.
        return switch (store.cutoffDaysBefore()) {
            case 0 -> time + " в деня на доставката";
            case 1 -> time + " предния ден";
            default -> time + ", " + store.cutoffDaysBefore() + " дни преди";
        };
    }

    static String daysWords(short mask) {
        var names = new ArrayList<String>();
        for (var day : DayOfWeek.values()) {
            // DayOfWeek.getValue() runs from 1 for Monday to 7 for Sunday, so Monday is bit 0 and
            // Sunday is bit 6. For example, mask 5 (binary 101) gives Monday and Wednesday, and
            // mask 0 gives "няма".
            if ((mask & (1 << (day.getValue() - 1))) != 0) {
                names.add(day.getDisplayName(TextStyle.SHORT, BG));
            }
        }
        return names.isEmpty() ? "няма" : String.join(", ", names);
    }

    void load() {
        // A single task returns both lists, so the table and the firm picker are refilled together
        // once both calls have succeeded.
        WmsAsync.run(banner(), "Зареждане на магазините…",
                () -> new Loaded(office.stores(), office.customers()),
                loaded -> {
                    table.getItems().setAll(loaded.stores());
                    partner.getItems().setAll(loaded.customers());
                });
    }

    /**
     * Holds the two lists so that one asynchronous result can carry both.
     */
    private record Loaded(List<WmsOfficeDtos.Store> stores, List<PartnerResponse> customers) {}

    private void edit(WmsOfficeDtos.Store store) {
        editing = store;
        if (store == null) {
            partner.setValue(null);
            code.clear();
            priority.getValueFactory().setValue(1);
            cutoff.setText("12:00");
            daysBefore.getValueFactory().setValue(1);
            days.forEach(d -> d.setSelected(false));
            minimum.clear();
            confirm.setSelected(true);
            active.setSelected(true);
            partner.setDisable(false);
            return;
        }
        // The firm is found by id among the customers already loaded. If none matches, the picker
        // stays empty, and request falls back to the store's own name.
        partner.setValue(partner.getItems().stream().filter(p -> p.id().equals(store.partnerId()))
                .findFirst().orElse(null));
        partner.setDisable(true);  // an existing store is never moved to another firm
        code.setText(store.code() == null ? "" : store.code());
        priority.getValueFactory().setValue(store.priority());
        cutoff.setText(store.cutoffTime() == null ? "" : store.cutoffTime().toString());
        daysBefore.getValueFactory().setValue((int) store.cutoffDaysBefore());
        for (int i = 0; i < days.size(); i++) {
            // Uses the same bit layout as daysWords, with bit i for checkbox i.
            days.get(i).setSelected((store.deliveryDays() & (1 << i)) != 0);
        }
        minimum.setText(store.minimumAmount() == null ? "" : store.minimumAmount().toPlainString());
        confirm.setSelected(store.confirmByStore());
        active.setSelected(store.active());
    }

    /**
     * Each check shows one banner error and returns null at the first failure, in this order:
     * firm, cut-off time, delivery days, minimum. save treats null as "do not send".
     */
    WmsOfficeDtos.StoreRequest request() {
        PartnerResponse firm = partner.getValue();
        // A firm is required only for a new store. An existing store keeps its firm and sends no
        // partner id.
        if (editing == null && firm == null) {
            banner().error("Избери фирмата на магазина.");
            return null;
        }
        LocalTime hour;
        try {
            // LocalTime.parse expects ISO form with a two-digit hour, so "09:30" passes, while
            // "9:30" or "12" ends in the error below.
            hour = LocalTime.parse(cutoff.getText().trim());
        } catch (RuntimeException e) {
            banner().error("Часът за край е във вида ЧЧ:ММ, например 12:00.");
            return null;
        }
        int mask = 0;
        for (int i = 0; i < days.size(); i++) {
            // For example, ticking Monday (bit 0) and Friday (bit 4) gives 1 | 16 = 17.
            mask |= days.get(i).isSelected() ? 1 << i : 0;
        }
        if (mask == 0) {
            banner().error("Отметни поне един ден за доставка.");
            return null;
        }
        BigDecimal least = null;
        if (!minimum.getText().isBlank()) {
            try {
                // The comma is swapped for a point so that "150,50" parses as 150.50. A blank
                // field leaves least null, which means no minimum.
                least = new BigDecimal(minimum.getText().trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                banner().error("Минимумът е сума в €, например 150 или 150,50.");
                return null;
            }
        }
        // firm can be null only while editing, when the store's firm was not found in the loaded
        // list.
        String name = firm != null ? firm.name() : editing.name();
        // The partner id goes only into a create request, because an update never moves a store to
        // another firm.
        return new WmsOfficeDtos.StoreRequest(
                editing == null ? firm.id() : null,
                code.getText().isBlank() ? null : code.getText().trim(),
                priority.getValue(),
                hour.toString(),
                daysBefore.getValue().shortValue(),
                (short) mask,
                confirm.isSelected(),
                least,
                active.isSelected(),
                name);
    }

    private void save() {
        var request = request();
        if (request == null) {
            return;
        }
        // The store is captured now, so the call targets the store that was being edited when save
        // was clicked, even if the selection changes before the call runs.
        WmsOfficeDtos.Store was = editing;
        WmsAsync.run(banner(), "Записване…",
                () -> was == null ? office.createStore(request) : office.updateStore(was.id(), request),
                saved -> {
                    banner().ok("Магазинът „" + saved.label() + "“ е записан.");
                    // Reloading puts the saved store, as the office returned it, back into the
                    // table.
                    load();
                });
    }
}
