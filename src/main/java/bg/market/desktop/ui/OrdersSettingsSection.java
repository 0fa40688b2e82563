/*
 * Shows and edits the orders module's settings: whether this till prepares the orders, the safety
 * level, the two hours of the day, and the site's working week below them. Each time the section
 * is shown, it loads the settings in the background and fills the form through show. Saving checks
 * the percent, sends an update and fills the form again from the server's answer. Only the form is
 * disabled for users who are not admins, so they can still read the planner line, the change note
 * and the week card.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.OrderPlanningDtos;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/** Секцията „Настройки“: коя каса подготвя заявките, сигурност, часове и работното време на обекта. */
final class OrdersSettingsSection extends ScrollPane implements ModuleSection {

    /**
     * One API serves both the load and the save, and the banner carries every load or save failure
     * as well as the save confirmation.
     */
    private final OrdersApi api;
    private final StatusBanner banner;
    private final WorkingWeekCard week;
    private final Label planner = new Label();
    private final CheckBox planHere = new CheckBox("Тази каса подготвя заявките");
    private final TextField serviceLevel = new TextField();
    /**
     * Both spinners are bounded 0..23, so no hour outside the day can be sent; 5 and 12 are only
     * starting values until the settings arrive.
     */
    private final Spinner<Integer> prepareHour = new Spinner<>(0, 23, 5);
    private final Spinner<Integer> refreshHour = new Spinner<>(0, 23, 12);
    private final Label changed = new Label();

    OrdersSettingsSection(OrdersApi api, StatusBanner banner, boolean admin, Supplier<UUID> location) {
        this.api = api;
        this.banner = banner;
        // The week card gets the same admin flag and location supplier, and onSectionShown loads
        // it next to the settings.
        this.week = new WorkingWeekCard(api, banner, location, admin);
        serviceLevel.setPrefColumnCount(5);
        prepareHour.setPrefWidth(80);
        refreshHour.setPrefWidth(80);
        Button save = new Button("Запази");
        save.getStyleClass().add("accent");
        save.setOnAction(e -> save());
        GridPane form = new GridPane();
        form.setHgap(10);
        form.setVgap(8);
        form.addRow(0, planHere);
        form.addRow(1, new Label("Сигурност, %:"), serviceLevel);
        form.addRow(2, new Label("Подготвя заявките в (час):"), prepareHour);
        form.addRow(3, new Label("Смята ги наново в (час):"), refreshHour);
        form.addRow(4, save);
        // Only the editable grid is disabled; the heading, planner line, change note and week card
        // stay visible to everyone.
        form.setDisable(!admin);
        planner.setWrapText(true);
        changed.getStyleClass().add("text-muted");
        Label heading = new Label("Заявки");
        heading.getStyleClass().add("title-4");
        VBox box = new VBox(10, heading, planner, form, changed, week);
        box.setPadding(new Insets(8));
        setContent(box);
        setFitToWidth(true);
    }

    @Override
    public void onSectionShown() {
        // The settings are read again on every show, so the form follows the server after a
        // revisit; a failed read leaves the previous values on screen.
        Background.run(api::settings, this::show, error -> banner.error("Настройките не се заредиха: " + error));
        week.load();
    }

    private void show(OrderPlanningDtos.Settings s) {
        // The three cases are checked in order: this till plans, another planner has been chosen
        // (its node id is shown), or no planner is chosen yet.
        planner.setText(s.thisTillPlans() ? "Заявките ги подготвя тази каса."
                : s.plannerChosen() ? "Заявките ги подготвя друга каса (" + s.plannerNodeId() + ")."
                : "Още не е избрана каса, която подготвя заявките.");
        planHere.setSelected(s.thisTillPlans());
        // The server keeps the safety level as a fraction, and it is shown as a percent by moving
        // the point two places right: 0.95 becomes 95 and is shown as "95".
        serviceLevel.setText(s.serviceLevel() == null ? "" : OrdersText.qty(s.serviceLevel().movePointRight(2)));
        prepareHour.getValueFactory().setValue(s.prepareHour());
        refreshHour.getValueFactory().setValue(s.refreshHour());
        // Without an update time the change line is blank; a missing author shows as a dash.
        changed.setText(s.updatedAt() == null ? "" : "Променено от " + WarehouseForms.nullToDash(s.updatedBy())
                + " " + OrdersText.when(s.updatedAt(), LocalDate.now(), ZoneId.systemDefault()));
    }

    private void save() {
        // parse gives null for text that is no number, which the range check below turns into a
        // warning.
        BigDecimal percent = MinMaxEditor.parse(serviceLevel.getText());
        // Сигурността е дял под 1: 95 % се праща като 0,95.
        if (percent == null || percent.signum() <= 0 || percent.compareTo(BigDecimal.valueOf(100)) >= 0) {
            // The bounds are exclusive: "0" and "100" are refused just like "abc", and nothing is
            // sent.
            banner.warn("Сигурността е процент между 0 и 100, напр. 95.");
            return;
        }
        // The percent goes back as a fraction, e.g. 97.5 is sent as 0.975.
        OrderPlanningDtos.SettingsUpdate update = new OrderPlanningDtos.SettingsUpdate(planHere.isSelected(),
                percent.movePointLeft(2), prepareHour.getValue(), refreshHour.getValue());
        // The form is redrawn from the settings the server returns, so it shows what was stored,
        // not what was typed.
        Background.run(() -> api.updateSettings(update), saved -> {
            show(saved);
            banner.ok("Настройките на заявките са записани.");
        }, error -> banner.error("Настройките не се записаха: " + error));
    }
}
