package bg.market.desktop.ui;

import bg.market.desktop.dto.LocationDtos;
import bg.market.desktop.dto.OrderPlanningDtos;

import java.time.DayOfWeek;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/** A venue's working week; only admins get the form to edit it.
 *
 * <p>The picker lists the active venues, prefers the user's own venue and lets them move between
 * them; with a single venue there is nothing to choose and no picker is shown. The week itself is
 * read from the server for the chosen venue. */
final class WorkingWeekCard extends VBox {

  /**
   * Labels for Monday to Sunday, indexed by DayOfWeek.getValue() - 1, so the order must stay
   * Monday first.
   */
  static final String[] DAYS = {"пн", "вт", "ср", "чт", "пт", "сб", "нд"};
  static final String SAVE = "Запази за обекта";
  static final String GENERAL = "Върни общото";

  private final OrdersApi api;
  private final StatusBanner banner;
  /** Supplies the venue of the signed-in user. */
  private final Supplier<UUID> location;
  private final boolean admin;
  private final ComboBox<LocationDtos.LocationResponse> where = new ComboBox<>();
  private final Label text = new Label();
  private final Map<DayOfWeek, TextField> fields = new EnumMap<>(DayOfWeek.class);
  private final Button save = new Button(SAVE);
  private final Button general = new Button(GENERAL);
  private final VBox form = new VBox(6);
  /** Counts the reads made; only the answer to the latest one is shown. */
  private int asked;

  WorkingWeekCard(OrdersApi api, StatusBanner banner, Supplier<UUID> location, boolean admin) {
    super(8);
    this.api = api;
    this.banner = banner;
    this.location = location;
    this.admin = admin;

    Label heading = new Label("Работно време");
    heading.getStyleClass().add("title-4");
    text.setWrapText(true);
    text.setMinHeight(Region.USE_PREF_SIZE);

    where.setPromptText("обект");
    where.setConverter(
        new StringConverter<>() {
          @Override
          public String toString(LocationDtos.LocationResponse l) {
            return l == null ? "" : l.name();
          }

          @Override
          public LocationDtos.LocationResponse fromString(String text) {
            // Returns null because the combo box is not editable, so typed text is never turned
            // back into a venue.
            return null;
          }
        });
    where.setPrefWidth(260);
    where.valueProperty().addListener((o, previous, picked) -> {
      if (picked != null) {
        read(picked.id());
      }
    });
    HBox whereRow = new HBox(8, new Label("Обект:"), where);
    whereRow.setAlignment(Pos.CENTER_LEFT);
    // One venue to choose between is no choice — the picker shows only when there is one to make.
    whereRow.visibleProperty().bind(Bindings.size(where.getItems()).greaterThan(1));
    whereRow.managedProperty().bind(whereRow.visibleProperty());

    GridPane days = new GridPane();
    days.setHgap(6);
    days.setVgap(4);
    for (DayOfWeek day : DayOfWeek.values()) {
      TextField field = new TextField();
      // Monday to Friday (values 1 to 5) get a working-hours hint, Saturday and Sunday a day-off
      // hint.
      field.setPromptText(day.getValue() <= 5 ? "07:00-20:00" : "почивен");
      field.setPrefColumnCount(9);
      fields.put(day, field);
      // DayOfWeek values run 1 to 7, so columns run 0 to 6; Monday is column 0.
      int column = day.getValue() - 1;
      days.add(new Label(DAYS[column]), column, 0);
      days.add(field, column, 1);
    }
    Label how =
        new Label(
            "Свое работно време на обекта: часове („07:00-20:00“) или „почивен“ за ден без работа;"
                + " празно - не е казано. Всички празни - обектът е с общото от Дневници БАББХ →"
                + " Профил.");
    how.setWrapText(true);
    how.setMinHeight(Region.USE_PREF_SIZE);
    how.getStyleClass().add("text-muted");

    save.getStyleClass().add("accent");
    save.setOnAction(e -> save());
    general.setOnAction(e -> backToGeneral());
    HBox buttons = new HBox(8, save, general);

    form.getChildren().setAll(days, how, buttons);
    // Non-admins still see the heading and the text summary, but the form takes no space.
    form.setVisible(admin);
    form.setManaged(admin);

    getChildren().setAll(heading, whereRow, text, form);
    getStyleClass().add("card");
    setMaxWidth(760);
    // The card stays hidden until a week has been read, so a failed first read shows nothing at
    // all.
    hide();
  }

  /** Offer the active venues and ask for the user's own one. */
  void load() {
    // Read on the calling thread before going to the background, so the task uses the user at the
    // time load was asked.
    UUID mine = location.get();
    Background.run(
        () -> {
          try {
            // A failed venue list is treated as an empty one, which falls through to reading the
            // user's own venue.
            return api.locations();
          } catch (RuntimeException e) {
            return List.<LocationDtos.LocationResponse>of();
          }
        },
        all -> {
          List<LocationDtos.LocationResponse> active =
              all.stream().filter(LocationDtos.LocationResponse::active).toList();
          // Preference order: the user's venue, then the default one, then the first active one;
          // null only when no venue is active.
          LocationDtos.LocationResponse current =
              active.stream()
                  .filter(l -> l.id().equals(mine))
                  .findFirst()
                  .orElse(
                      active.stream()
                          .filter(LocationDtos.LocationResponse::isDefault)
                          .findFirst()
                          .orElse(active.isEmpty() ? null : active.get(0)));
          where.getItems().setAll(active);
          // Setting a new value makes the listener read it; an unchanged value fires nothing, so it
          // is read here.
          if (current != null && current.equals(where.getValue())) {
            read(current.id());
          } else if (current != null) {
            where.setValue(current);
          } else {
            // No active venue to pick, so the user's own id is read directly; it may be null.
            read(mine);
          }
        },
        error -> read(mine));
  }

  /** One venue's week from the server, shown only if no later read was started. */
  private void read(UUID obekt) {
    // Each call takes a new number; answers from older calls arrive later and are ignored.
    int mine = ++asked;
    Background.run(
        () -> api.workingWeek(obekt),
        week -> {
          if (mine == asked) {
            show(week);
          }
        },
        error -> {
          if (mine == asked) {
            // A failed latest read hides the card rather than leaving a previous venue's week on
            // screen.
            hide();
          }
        });
  }

  void show(OrderPlanningDtos.WorkingWeek week) {
    text.setText(OrdersText.workingWeekText(week));
    text.getStyleClass().removeAll("text-muted", "banner-warn");
    // The two style classes are exclusive; both are removed first so repeated shows never stack
    // them.
    text.getStyleClass().add(week.filled() ? "text-muted" : "banner-warn");
    // The fields show the venue's own week; a venue on the general one gets empty fields.
    for (DayOfWeek day : DayOfWeek.values()) {
      fields.get(day).setText(week.own() ? typed(week, day) : "");
    }
    // Nothing to go back from when the venue already uses the general week.
    general.setDisable(!week.own());
    setVisible(true);
    setManaged(true);
  }

  private void hide() {
    setVisible(false);
    setManaged(false);
  }

  private UUID picked() {
    LocationDtos.LocationResponse picked = where.getValue();
    // Without a picked venue, falls back to the user's own; both may be null.
    return picked != null ? picked.id() : location.get();
  }

  private void save() {
    UUID obekt = picked();
    if (obekt == null) {
      banner.error("Няма обект, за който да се запише работното време.");
      return;
    }
    Map<DayOfWeek, String> days = new EnumMap<>(DayOfWeek.class);
    // Every day is sent, empty text included, so blank fields reach the server too.
    fields.forEach((day, field) -> days.put(day, field.getText()));
    Background.run(
        () -> api.saveWorkingWeek(obekt, days),
        week -> {
          // The server's answer is shown, not the typed text, so the fields show what was stored.
          show(week);
          banner.ok(
              week.own()
                  ? "Работното време на обекта е записано."
                  : "Обектът е с общото работно време.");
        },
        error -> banner.error("Работното време не се записа: " + error));
  }

  private void backToGeneral() {
    UUID obekt = picked();
    if (obekt == null) {
      return;
    }
    Background.run(
        () -> api.removeWorkingWeek(obekt),
        week -> {
          show(week);
          banner.ok("Обектът е с общото работно време.");
        },
        error -> banner.error("Не се върна общото работно време: " + error));
  }

  static String typed(OrderPlanningDtos.WorkingWeek week, DayOfWeek day) {
    // A null list of days, a null entry or a null text all give an empty field.
    for (OrderPlanningDtos.WorkingDay d : week.days() == null ? List.<OrderPlanningDtos.WorkingDay>of() : week.days()) {
      if (d != null && day.equals(d.dayOfWeek())) {
        return d.text() == null ? "" : d.text();
      }
    }
    return "";
  }

  ComboBox<LocationDtos.LocationResponse> where() {
    return where;
  }

  TextField field(DayOfWeek day) {
    return fields.get(day);
  }

  Label text() {
    return text;
  }
}
