/*
 * Lets the user prepare an order for any supplier and delivery date, outside the supplier's
 * schedule. Each time the section is shown it makes sure the date is not in the past and reloads
 * the supplier list, keeping the current choice. Picking a supplier shows that supplier's delivery
 * rhythm and can move the date to its next scheduled delivery. The button checks both inputs, asks
 * the API for a proposal in the background and hands the result to the opened callback.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.OrderPlanningDtos;

import java.time.LocalDate;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final class OrdersAdHocSection extends BorderPane implements ModuleSection {

    private final OrdersApi api;
    private final StatusBanner banner;
    /**
     * The location is read each time an order is made, not once at construction.
     */
    private final Supplier<UUID> location;
    /**
     * Date checks call this supplier each time, so they follow the current day rather than the day
     * the section was built.
     */
    private final Supplier<LocalDate> today;
    private final Consumer<OrderPlanningDtos.Proposal> opened;

    private final ComboBox<OrderPlanningDtos.ScheduleView> supplier = new ComboBox<>();
    private final DatePicker day = new DatePicker();
    private final Label about = new Label();
    private final Button make = new Button("Направи заявка");

    OrdersAdHocSection(OrdersApi api, StatusBanner banner, Supplier<UUID> location,
                       Supplier<LocalDate> today, Consumer<OrderPlanningDtos.Proposal> opened) {
        this.api = api;
        this.banner = banner;
        this.location = location;
        this.today = today;
        this.opened = opened;

        Label heading = new Label("Заявка извън графика");
        heading.getStyleClass().add("title-4");
        Label text = new Label(
                "За доставчик и ден по твой избор - когато доставчикът идва извънредно "
                        + "или нещо е свършило преди деня на доставка. Сметката е същата "
                        + "като на заявката за утре: покрива продажбите до следващата "
                        + "доставка на доставчика, отрицателната наличност се брои за 0, "
                        + "а количествата се закръглят до кашон.");
        text.setWrapText(true);
        text.setMinHeight(Region.USE_PREF_SIZE);
        text.getStyleClass().add("text-muted");

        supplier.setPromptText("избери доставчик");
        supplier.setPrefWidth(320);
        // Each cell shows only the supplier name, and setButtonCell below reuses the same factory
        // so the closed box shows the same text.
        supplier.setCellFactory(list -> new ListCell<>() {
            @Override protected void updateItem(OrderPlanningDtos.ScheduleView item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.supplierName());
            }
        });
        supplier.setButtonCell(supplier.getCellFactory().call(null));
        // Any change of selection rewrites the description; a null selection empties it.
        supplier.valueProperty().addListener((obs, old, now) -> describe(now));

        day.setConverter(DateBoxes.lenient());
        day.setPrefWidth(160);

        about.setWrapText(true);
        about.setMinHeight(Region.USE_PREF_SIZE);

        make.getStyleClass().add("accent");
        make.setOnAction(e -> make());

        GridPane form = new GridPane();
        form.setHgap(10);
        form.setVgap(10);
        form.addRow(0, new Label("Доставчик:"), supplier);
        form.addRow(1, new Label("Дата на доставка:"), day);
        form.add(about, 1, 2);
        form.add(make, 1, 3);

        VBox card = new VBox(10, heading, text, form);
        card.getStyleClass().add("card");
        card.setMaxWidth(720);
        card.setAlignment(Pos.TOP_LEFT);
        setTop(card);
    }

    @Override
    public void onSectionShown() {
        // An empty or past date is reset to tomorrow, but a future date the user already chose is
        // kept.
        if (day.getValue() == null || day.getValue().isBefore(today.get())) {
            day.setValue(today.get().plusDays(1));
        }
        // The reload brings new row objects, so the previous choice is remembered by supplier id
        // and reselected only if that id appears again.
        UUID keep = supplier.getValue() == null ? null : supplier.getValue().supplierId();
        Background.run(api::schedule, rows -> {
            supplier.getItems().setAll(rows);
            if (keep != null) {
                rows.stream().filter(r -> r.supplierId().equals(keep))
                        .findFirst().ifPresent(supplier::setValue);
            }
        }, error -> banner.error("Доставчиците не се заредиха: " + error));
    }

    private void describe(OrderPlanningDtos.ScheduleView row) {
        if (row == null) {
            about.setText("");
            return;
        }
        // A blank rhythm text is replaced by a fixed phrase, so the description never shows an
        // empty day list.
        String days = row.rhythmText() == null || row.rhythmText().isBlank()
                ? "без определени дни" : row.rhythmText();
        about.setText("Доставя: " + days + " (" + OrdersText.source(row.source()).toLowerCase()
                + ")" + (row.nextDelivery() == null ? ""
                : " · следваща доставка по графика " + OrdersText.dayFrom(row.nextDelivery(), today.get())));
        // The date moves only while it is empty or still at tomorrow, which is the default set on
        // show. With today the 10th, a date of the 11th moves to a next delivery on the 14th, but
        // a chosen 12th stays.
        if (row.nextDelivery() != null
                && (day.getValue() == null || day.getValue().equals(today.get().plusDays(1)))) {
            day.setValue(row.nextDelivery());
        }
    }

    private void make() {
        OrderPlanningDtos.ScheduleView row = supplier.getValue();
        LocalDate when = day.getValue();
        if (row == null || when == null) {
            banner.warn("Избери доставчик и дата на доставка.");
            return;
        }
        // Today itself is allowed, and only earlier dates are rejected.
        if (when.isBefore(today.get())) {
            banner.warn("Датата на доставка е минала.");
            return;
        }
        // Disabling the button stops a second request while one is running. Both the success
        // handler and the error handler enable it again.
        make.setDisable(true);
        banner.progress("Заявката към „" + row.supplierName() + "“ се подготвя…");
        // The location is read here, before the background call, and the lambda captures that
        // value.
        UUID where = location.get();
        Background.run(() -> api.prepare(row.supplierId(), when, where), proposal -> {
            make.setDisable(false);
            banner.ok("Заявката към „" + proposal.supplierName() + "“ за "
                    + OrdersText.fullDay(proposal.deliveryDate())
                    + " е подготвена - провери я и я отпечатай.");
            // The proposal is handed over only after the success banner is shown, and the handover
            // does not happen on error.
            opened.accept(proposal);
        }, error -> {
            make.setDisable(false);
            banner.error("Заявката не се подготви" + ": " + error);
        });
    }
}
