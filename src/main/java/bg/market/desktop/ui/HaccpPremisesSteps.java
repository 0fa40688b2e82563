/*
 * Builds the wizard's premises pages: rooms, cold points, other equipment, and the water, waste,
 * animal by-product and power-outage answers. Each page reads and writes the shared model in
 * pane.data directly: the rooms, coldUnits and equipment lists, and the answers object. After each
 * edit it sets the matching dirty flag on the pane, reloads its table from the list and calls
 * pane.refreshMarks(). Cold-point rows come from pane.data.coldPoints(), and their details are
 * stored as ColdUnitDto entries keyed by journal id and unit name. The answer fields are tied to
 * string keys through pane.fields, and the by-product contract object is created lazily by
 * abpContract() on its first edit.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.haccp.HaccpAnswers;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.HaccpCodes;
import bg.market.desktop.haccp.HaccpData;
import bg.market.desktop.haccp.HaccpSuggestions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * The premises part of the wizard: the rooms, the cooling equipment (its points
 * come from the temperature journal), the other equipment and the water, waste
 * and emergency questions.
 */
final class HaccpPremisesSteps {

    /**
     * Shared wizard state that every page here mutates: the data model, the dirty flags, the
     * banner, the field factory and the read-only flag.
     */
    private final HaccpPane pane;

    /**
     * Builds nothing up front. Each page method creates fresh controls on every call, so
     * rebuilding a page drops any unsaved form text.
     */
    HaccpPremisesSteps(HaccpPane pane) {
        this.pane = pane;
    }

    // -------------------------------------------------------------------------
    //  Помещения
    // -------------------------------------------------------------------------

    Node roomsPage() {
        // observableArrayList(collection) copies the elements into a new list, so the table does
        // not track pane.data.rooms. Every handler below therefore resyncs it with
        // getItems().setAll(pane.data.rooms) after changing the model.
        TableView<HaccpDtos.RoomDto> table =
                new TableView<>(FXCollections.observableArrayList(pane.data.rooms));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label(
                "Още няма помещения - добави ги отдолу или натисни „Добави типовите“."));
        // The sink column is blank only when both counts are null; a single missing count shows as
        // a dash. For example, 2 hand sinks and no tool count gives "2 / -".
        table.getColumns().setAll(List.of(
                HaccpForms.column("Помещение", 150, HaccpDtos.RoomDto::name),
                HaccpForms.column("Предназначение", 170, HaccpDtos.RoomDto::purpose),
                HaccpForms.column("Площ, м²", 70, r -> HaccpForms.plain(r.areaM2())),
                HaccpForms.column("Под / стени", 150, HaccpDtos.RoomDto::surfaces),
                HaccpForms.column("Мивки: ръце / инвентар", 110,
                        r -> r.handSinks() == null && r.toolSinks() == null ? ""
                                : "%s / %s".formatted(
                                r.handSinks() == null ? "-" : r.handSinks(),
                                r.toolSinks() == null ? "-" : r.toolSinks()))));
        table.setPrefHeight(230);

        TextField name = new TextField();
        name.setPromptText("напр. Склад за хранителни стоки");
        TextField purpose = new TextField();
        purpose.setPromptText("за какво се ползва");
        TextField area = new TextField();
        TextField surfaces = new TextField();
        surfaces.setPromptText("напр. теракот / латекс");
        TextField handSinks = new TextField();
        TextField toolSinks = new TextField();
        GridPane form = HaccpForms.grid(4);
        form.add(HaccpForms.label("Помещение"), 0, 0);
        form.add(name, 1, 0);
        form.add(HaccpForms.label("Предназначение"), 2, 0);
        form.add(purpose, 3, 0);
        form.add(HaccpForms.label("Площ, м²"), 0, 1);
        form.add(area, 1, 1);
        form.add(HaccpForms.label("Под / стени"), 2, 1);
        form.add(surfaces, 3, 1);
        form.add(HaccpForms.label("Мивки за ръце"), 0, 2);
        form.add(handSinks, 1, 2);
        form.add(HaccpForms.label("Мивки за инвентар"), 2, 2);
        form.add(toolSinks, 3, 2);

        // Fills the form from the selected row. A null selection, which the "new row" button and
        // every save produce, blanks every field, so the next save appends a new room instead of
        // replacing one.
        table.getSelectionModel().selectedItemProperty().addListener((o, w, r) -> {
            name.setText(r == null ? "" : HaccpForms.nz(r.name()));
            purpose.setText(r == null ? "" : HaccpForms.nz(r.purpose()));
            area.setText(r == null ? "" : HaccpForms.nz(HaccpForms.plain(r.areaM2())));
            surfaces.setText(r == null ? "" : HaccpForms.nz(r.surfaces()));
            handSinks.setText(r == null || r.handSinks() == null ? "" : String.valueOf(r.handSinks()));
            toolSinks.setText(r == null || r.toolSinks() == null ? "" : String.valueOf(r.toolSinks()));
        });

        Button add = new Button("Запиши реда");
        Button fresh = new Button("Нов ред");
        Button remove = new Button("Премахни");
        Button typical = new Button("Добави типовите");
        typical.setTooltip(new Tooltip("Търговска зала, склад, санитарен възел, събличалня, "
                + "място за отпадъци… - според дейностите"));
        // The remove button must be bound after this loop, because calling setDisable on a bound
        // property throws. The SimpleBooleanProperty takes the read-only flag once, when the page
        // is built, so changing read-only afterwards needs a rebuild.
        for (Button b : List.of(add, fresh, remove, typical)) {
            b.setDisable(pane.readOnly());
        }
        remove.disableProperty().bind(
                table.getSelectionModel().selectedItemProperty().isNull().or(
                        new SimpleBooleanProperty(pane.readOnly())));
        fresh.setOnAction(e -> table.getSelectionModel().clearSelection());
        // Saves the form either as a new room or over the selected one. A blank name, or a number
        // that fails to parse, only shows a warning and leaves the model untouched.
        add.setOnAction(e -> {
            String n = name.getText() == null ? "" : name.getText().trim();
            if (n.isEmpty()) {
                pane.banner.warn("Напиши името на помещението.");
                return;
            }
            // When a row is selected, its id and note are carried into the replacement, so editing
            // keeps the stored identity and the note that this form does not show. A new room gets
            // a null id.
            HaccpDtos.RoomDto old = table.getSelectionModel().getSelectedItem();
            BigDecimal m2;
            Integer hands;
            Integer tools;
            try {
                // Any NumberFormatException thrown by the three parsers lands in the single catch
                // below, so one bad field rejects the whole save.
                m2 = HaccpForms.number(area.getText());
                hands = HaccpForms.count(handSinks.getText());
                tools = HaccpForms.count(toolSinks.getText());
            } catch (NumberFormatException ex) {
                pane.banner.warn("Площта и мивките са числа.");
                return;
            }
            HaccpDtos.RoomDto row = new HaccpDtos.RoomDto(old == null ? null : old.id(), n,
                    HaccpForms.blankToNull(purpose.getText()), m2,
                    HaccpForms.blankToNull(surfaces.getText()), hands, tools,
                    old == null ? null : old.note());
            // indexOf uses equals, so it finds the first list element equal to the selected row. A
            // result of -1, either because nothing is selected or because no match exists, appends
            // the row instead of replacing one.
            int at = old == null ? -1 : pane.data.rooms.indexOf(old);
            if (at < 0) {
                pane.data.rooms.add(row);
            } else {
                pane.data.rooms.set(at, row);
            }
            pane.roomsDirty = true;
            table.getItems().setAll(pane.data.rooms);
            // Clearing the selection triggers the listener above, which empties the form for the
            // next entry.
            table.getSelectionModel().clearSelection();
            pane.refreshMarks();
        });
        remove.setOnAction(e -> {
            HaccpDtos.RoomDto old = table.getSelectionModel().getSelectedItem();
            if (old != null) {
                pane.data.rooms.remove(old);
                pane.roomsDirty = true;
                table.getItems().setAll(pane.data.rooms);
                pane.refreshMarks();
            }
        });
        // Adds suggested rooms for the chosen activities. Each suggestion array holds the name at
        // index 0 and the purpose at index 1. A name that already exists, compared ignoring case,
        // is skipped, so pressing the button twice adds nothing the second time.
        typical.setOnAction(e -> {
            int added = 0;
            for (String[] room : HaccpSuggestions.typicalRooms(pane.data.answers)) {
                boolean has = pane.data.rooms.stream()
                        .anyMatch(r -> r.name().equalsIgnoreCase(room[0]));
                if (!has) {
                    pane.data.rooms.add(new HaccpDtos.RoomDto(null, room[0], room[1],
                            null, null, null, null, null));
                    added++;
                }
            }
            // ORing with the current flag keeps an earlier unsaved change marked dirty even when
            // this press added nothing.
            pane.roomsDirty = added > 0 || pane.roomsDirty;
            table.getItems().setAll(pane.data.rooms);
            pane.refreshMarks();
            pane.banner.show(added == 0 ? "Типовите помещения вече са в списъка."
                    : "Добавени: %d. Допълни площите и запази.".formatted(added), false);
        });

        HBox buttons = new HBox(6, add, fresh, remove, HaccpForms.spacer(), typical);
        VBox content = new VBox(8, table, form, buttons);
        VBox.setVgrow(table, Priority.ALWAYS);
        return pane.page(HaccpChecks.Step.ROOMS, "Помещенията на обекта - предназначение, площ, "
                        + "материали на пода и стените, мивки. Инспекторът сверява списъка с обекта.",
                content, true);
    }

    // -------------------------------------------------------------------------
    //  Хладилни съоръжения
    // -------------------------------------------------------------------------

    Node coldPage() {
        // The rows are derived from the temperature journals' points, not stored directly. The
        // table holds a copy, so every save reloads it from coldPoints().
        List<HaccpData.ColdPoint> points = pane.data.coldPoints();
        TableView<HaccpData.ColdPoint> table =
                new TableView<>(FXCollections.observableArrayList(points));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // The placeholder tells apart two cases: no temperature journal at all, and a journal that
        // has no points yet.
        table.setPlaceholder(new Label(pane.data.temperatureJournals().isEmpty()
                ? "Няма дневник „Температура“ - създай го от раздел „Дневници“."
                : "Дневникът „Температура“ няма точки - хладилниците се добавят в раздел „Дневници“."));
        // The journal column is shown only when there are several temperature journals.
        boolean severalJournals = pane.data.temperatureJournals().size() > 1;
        List<TableColumn<HaccpData.ColdPoint, String>> columns = new ArrayList<>();
        columns.add(HaccpForms.column("Съоръжение", 130, HaccpData.ColdPoint::name));
        if (severalJournals) {
            columns.add(HaccpForms.column("Дневник", 120, p -> p.journal().name()));
        }
        columns.add(HaccpForms.column("Граници", 90, p -> limits(p)));
        // p.data() is null for a point that has no stored unit details yet. These columns then
        // show empty text instead of failing.
        columns.add(HaccpForms.column("Помещение", 120, p -> p.data() == null ? ""
                : pane.data.roomName(p.data().roomId())));
        columns.add(HaccpForms.column("Предназначение", 150, p -> p.data() == null ? ""
                : HaccpCodes.label(HaccpCodes.COLD_PURPOSES, p.data().purpose())));
        columns.add(HaccpForms.column("Термометър", 100, p -> p.data() == null ? ""
                : HaccpForms.nz(p.data().thermometer())));
        columns.add(HaccpForms.column("Проверен", 80, p -> p.data() == null
                || p.data().thermometerChecked() == null ? ""
                : HaccpPane.DAY.format(p.data().thermometerChecked())));
        table.getColumns().setAll(columns);
        table.setPrefHeight(210);

        ComboBox<HaccpDtos.RoomDto> room = pane.fields.roomBox();
        ComboBox<String> purpose = new ComboBox<>(
                FXCollections.observableArrayList(HaccpCodes.COLD_PURPOSES.values()));
        purpose.setMaxWidth(Double.MAX_VALUE);
        TextField thermometer = new TextField();
        thermometer.setPromptText("вграден / външен, №");
        DatePicker checked = HaccpFields.datePicker();
        GridPane form = HaccpForms.grid(4);
        form.add(HaccpForms.label("Помещение"), 0, 0);
        form.add(room, 1, 0);
        form.add(HaccpForms.label("Предназначение"), 2, 0);
        form.add(purpose, 3, 0);
        form.add(HaccpForms.label("Термометър"), 0, 1);
        form.add(thermometer, 1, 1);
        form.add(HaccpForms.label("Проверен на"), 2, 1);
        form.add(checked, 3, 1);

        // Shows the stored purpose as its display label and resolves the room from its id.
        // Clearing the selection blanks the form.
        table.getSelectionModel().selectedItemProperty().addListener((o, w, p) -> {
            HaccpDtos.ColdUnitDto d = p == null ? null : p.data();
            room.setValue(d == null ? null : pane.data.room(d.roomId()));
            purpose.setValue(d == null || d.purpose() == null ? null
                    : HaccpCodes.label(HaccpCodes.COLD_PURPOSES, d.purpose()));
            thermometer.setText(d == null ? "" : HaccpForms.nz(d.thermometer()));
            checked.setValue(d == null ? null : d.thermometerChecked());
        });
        // Save starts disabled. The second listener enables it only while a row is selected and
        // the page is not read-only.
        Button save = new Button("Запиши реда");
        save.setDisable(true);
        table.getSelectionModel().selectedItemProperty().addListener(
                (o, w, p) -> save.setDisable(p == null || pane.readOnly()));
        save.setOnAction(e -> {
            HaccpData.ColdPoint p = table.getSelectionModel().getSelectedItem();
            if (p == null) {
                return;
            }
            // Replaces, rather than duplicates, the stored details for this point. An entry
            // matches by journal id and by unit name compared after trimming, and it is removed
            // before the new entry is added. The existing note is carried over because this form
            // has no note field.
            pane.data.coldUnits.removeIf(
                    c -> c.journalId().equals(p.journal().id())
                            && c.unitName().trim().equals(p.name().trim()));
            pane.data.coldUnits.add(new HaccpDtos.ColdUnitDto(p.journal().id(), p.name(),
                    room.getValue() == null ? null : room.getValue().id(),
                    purposeCode(purpose.getValue(), p.data()),
                    HaccpForms.blankToNull(thermometer.getText()), checked.getValue(),
                    p.data() == null ? null : p.data().note()));
            pane.coldDirty = true;
            // The index is taken before the reload so that selection can move to the next row for
            // quick entry, clamped to the last row. With 3 rows, saving row 0 selects row 1, and
            // saving row 2 stays on row 2.
            int at = table.getSelectionModel().getSelectedIndex();
            table.getItems().setAll(pane.data.coldPoints());
            table.getSelectionModel().select(Math.min(at + 1, table.getItems().size() - 1));
            pane.refreshMarks();
        });

        VBox content = new VBox(8, table, form, new HBox(6, save));
        VBox.setVgrow(table, Priority.ALWAYS);

        // Stored details that no longer match any journal point, listed with the choice to move
        // them to a point or drop them.
        List<HaccpDtos.ColdUnitDto> orphans = pane.data.orphanColdUnits();
        if (!orphans.isEmpty()) {
            VBox lost = new VBox(6, HaccpForms.warn(
                    "Данни за съоръжения, които вече нямат точка в дневника "
                            + "(преименувани или премахнати):"));
            for (HaccpDtos.ColdUnitDto orphan : orphans) {
                // Only points with no details yet are offered as targets, so a move cannot
                // overwrite another point's data.
                ComboBox<HaccpData.ColdPoint> target = new ComboBox<>(
                        FXCollections.observableArrayList(pane.data.coldPoints().stream()
                                .filter(p -> p.data() == null).toList()));
                target.setPromptText("прехвърли към…");
                // The combo box is not editable, so fromString is never needed to parse text and
                // returns null.
                target.setConverter(new StringConverter<>() {
                    @Override
                    public String toString(HaccpData.ColdPoint p) {
                        return p == null ? "" : p.name();
                    }

                    @Override
                    public HaccpData.ColdPoint fromString(String s) {
                        return null;
                    }
                });
                Button move = new Button("Прехвърли");
                move.disableProperty().bind(
                        target.valueProperty().isNull().or(new SimpleBooleanProperty(pane.readOnly())));
                // A move rewrites the entry under the target's journal id and name and keeps every
                // other field. Instead of patching this page's controls, the handler reopens the
                // cold step.
                move.setOnAction(e -> {
                    HaccpData.ColdPoint to = target.getValue();
                    pane.data.coldUnits.remove(orphan);
                    pane.data.coldUnits.add(new HaccpDtos.ColdUnitDto(to.journal().id(), to.name(),
                            orphan.roomId(), orphan.purpose(), orphan.thermometer(),
                            orphan.thermometerChecked(), orphan.note()));
                    pane.coldDirty = true;
                    pane.refreshMarks();
                    pane.open(HaccpChecks.Step.COLD);
                });
                Button drop = new Button("Премахни");
                drop.setDisable(pane.readOnly());
                drop.setOnAction(e -> {
                    pane.data.coldUnits.remove(orphan);
                    pane.coldDirty = true;
                    pane.refreshMarks();
                    pane.open(HaccpChecks.Step.COLD);
                });
                // Minimum width 0 and horizontal grow let the name shrink when space is short,
                // while the buttons keep their preferred width. The tooltip carries the full text.
                Label what = new Label("„" + orphan.unitName() + "“ ("
                        + pane.data.journalName(orphan.journalId()) + ")");
                what.setMinWidth(0);
                what.setMaxWidth(Double.MAX_VALUE);
                what.setTooltip(new Tooltip(what.getText()));
                HBox.setHgrow(what, Priority.ALWAYS);
                move.setMinWidth(Region.USE_PREF_SIZE);
                drop.setMinWidth(Region.USE_PREF_SIZE);
                target.setMinWidth(150);
                HBox row = new HBox(8, what, target, move, drop);
                row.setAlignment(Pos.CENTER_LEFT);
                lost.getChildren().add(row);
            }
            content.getChildren().add(lost);
        }

        // The hint names the first temperature journal, or falls back to the default title when
        // none exists.
        String journal = pane.data.temperatureJournals().isEmpty() ? "Температура"
                : pane.data.temperatureJournals().get(0).name();
        return pane.page(HaccpChecks.Step.COLD,
                "Хладилниците, витрините и фризерите са точките на дневника „" + journal
                        + "“ - там се добавят, преименуват и им се сменят границите. Тук се "
                        + "казва къде е всяко и за какво е.",
                content, true);
    }

    /** Turns the displayed purpose back into its code, keeping the previous code where it applies. */
    static String purposeCode(String shown, HaccpDtos.ColdUnitDto before) {
        // The previous code is passed along so that the stored code can be kept when the shown
        // label maps back to it.
        return HaccpCodes.codeKeeping(HaccpCodes.COLD_PURPOSES, shown,
                before == null ? null : before.purpose());
    }

    /**
     * Formats a point's limits as a range, or as one open bound: "до <max> °C" when only a maximum
     * is set, "от <min> °C" when only a minimum is set, and "няма" when neither is.
     */
    static String limits(HaccpData.ColdPoint p) {
        BigDecimal min = p.unit().minValue();
        BigDecimal max = p.unit().maxValue();
        if (min == null && max == null) {
            return "няма";
        }
        if (min == null) {
            return "до " + HaccpForms.plain(max) + " °C";
        }
        if (max == null) {
            return "от " + HaccpForms.plain(min) + " °C";
        }
        return HaccpForms.plain(min) + " … " + HaccpForms.plain(max) + " °C";
    }

    // -------------------------------------------------------------------------
    //  Друго оборудване
    // -------------------------------------------------------------------------

    Node equipmentPage() {
        // The same copy-and-resync pattern as the rooms table: the table holds its own list, and
        // each handler reloads it from pane.data.equipment.
        TableView<HaccpDtos.EquipmentDto> table = new TableView<>(
                FXCollections.observableArrayList(pane.data.equipment));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label(
                "Още няма оборудване - добави го отдолу или натисни „Добави по дейностите“."));
        // A kind this version does not know is kept as it is; the note under the
        // form explains it.
        table.getColumns().setAll(List.of(
                HaccpForms.column("Оборудване", 150, HaccpDtos.EquipmentDto::name),
                HaccpForms.column("Вид", 120, e -> HaccpCodes.shown(HaccpCodes.EQUIPMENT_KINDS,
                        e.kind())),
                HaccpForms.column("Брой", 50, e -> e.quantity() == null
                        ? "" : String.valueOf(e.quantity())),
                HaccpForms.column("Помещение", 130, e -> pane.data.roomName(e.roomId())),
                HaccpForms.column("Предназначение", 150, e -> HaccpForms.nz(e.purpose())),
                HaccpForms.column("Последна проверка", 110, e -> e.lastCheck() == null
                        ? "" : HaccpPane.DAY.format(e.lastCheck())),
                HaccpForms.column("Бележка", 130, e -> HaccpForms.nz(e.note()))));
        table.setPrefHeight(230);

        TextField name = new TextField();
        name.setPromptText("напр. Слайсер „Bizerba“");
        ComboBox<String> kind = new ComboBox<>(
                FXCollections.observableArrayList(HaccpCodes.EQUIPMENT_KINDS.values()));
        kind.setMaxWidth(Double.MAX_VALUE);
        ComboBox<HaccpDtos.RoomDto> room = pane.fields.roomBox();
        DatePicker lastCheck = HaccpFields.datePicker();
        TextField quantity = new TextField();
        quantity.setPromptText("1");
        // Accepts only empty text or a whole number from 1 to 9999 with no leading zero, so "0",
        // "05" and "10000" are refused. A rejected edit returns null and leaves the field
        // unchanged. That keeps Integer.valueOf in the save handler from failing or overflowing.
        quantity.setTextFormatter(new TextFormatter<String>(
                c -> c.getControlNewText().matches("([1-9]\\d{0,3})?") ? c : null));
        // Free text of at most 255 characters.
        TextField purpose = new TextField();
        purpose.setTextFormatter(new TextFormatter<String>(
                c -> c.getControlNewText().length() <= 255 ? c : null));
        purpose.setPromptText("празно - видът; напр. нарязване на колбаси");
        TextField note = new TextField();
        note.setPromptText("напр. метрологична проверка на везната");
        GridPane form = HaccpForms.grid(4);
        form.add(HaccpForms.label("Оборудване"), 0, 0);
        form.add(name, 1, 0);
        form.add(HaccpForms.label("Вид"), 2, 0);
        form.add(kind, 3, 0);
        form.add(HaccpForms.label("Помещение"), 0, 1);
        form.add(room, 1, 1);
        form.add(HaccpForms.label("Последна проверка"), 2, 1);
        form.add(lastCheck, 3, 1);
        form.add(HaccpForms.label("Брой"), 0, 2);
        form.add(quantity, 1, 2);
        form.add(HaccpForms.label("Предназначение"), 2, 2);
        form.add(purpose, 3, 2);
        form.add(HaccpForms.label("Бележка"), 0, 3);
        form.add(note, 1, 3, 3, 1);
        // Hidden and unmanaged together, so the note takes no layout space until a row with an
        // unknown kind is selected.
        Label newerKind = HaccpBusinessSteps.small11("");
        newerKind.setWrapText(true);
        newerKind.setVisible(false);
        newerKind.setManaged(false);
        form.add(newerKind, 1, 4, 3, 1);

        // The kind choices are rebuilt for each selected row from EQUIPMENT_KINDS and that row's
        // kind, and the value is shown through HaccpCodes.shown. The note label is made visible
        // only when newerKindNote returns text.
        table.getSelectionModel().selectedItemProperty().addListener((o, w, e) -> {
            name.setText(e == null ? "" : HaccpForms.nz(e.name()));
            kind.getItems().setAll(
                    HaccpCodes.choices(HaccpCodes.EQUIPMENT_KINDS, e == null ? null : e.kind()));
            kind.setValue(e == null ? null : HaccpCodes.shown(HaccpCodes.EQUIPMENT_KINDS, e.kind()));
            String kept = e == null ? null : newerKindNote(e.kind());
            newerKind.setText(kept == null ? "" : kept);
            newerKind.setVisible(kept != null);
            newerKind.setManaged(kept != null);
            room.setValue(e == null ? null : pane.data.room(e.roomId()));
            lastCheck.setValue(e == null ? null : e.lastCheck());
            quantity.setText(e == null || e.quantity() == null ? "" : String.valueOf(e.quantity()));
            purpose.setText(e == null ? "" : HaccpForms.nz(e.purpose()));
            note.setText(e == null ? "" : HaccpForms.nz(e.note()));
        });

        Button add = new Button("Запиши реда");
        Button fresh = new Button("Нов ред");
        Button remove = new Button("Премахни");
        Button suggest = new Button("Добави по дейностите");
        suggest.setTooltip(new Tooltip("Слайсер, везна, грил, фурна, топла витрина, фритюрник, "
                + "мивки - според отбелязаните дейности"));
        // Remove is left out of this loop; its disabled state comes only from the binding below,
        // since setting a bound property would throw.
        for (Button b : List.of(add, fresh, suggest)) {
            b.setDisable(pane.readOnly());
        }
        remove.disableProperty().bind(
                table.getSelectionModel().selectedItemProperty().isNull().or(
                        new SimpleBooleanProperty(pane.readOnly())));
        fresh.setOnAction(e -> table.getSelectionModel().clearSelection());
        // Saves the form as a new item or over the selected one. Only a blank name is refused. The
        // kind goes through equipmentKind, so an empty combo saves "OTHER", and a blank quantity
        // is stored as null.
        add.setOnAction(e -> {
            String n = name.getText() == null ? "" : name.getText().trim();
            if (n.isEmpty()) {
                pane.banner.warn("Напиши името на оборудването.");
                return;
            }
            HaccpDtos.EquipmentDto old = table.getSelectionModel().getSelectedItem();
            HaccpDtos.EquipmentDto row = new HaccpDtos.EquipmentDto(
                    old == null ? null : old.id(),
                    equipmentKind(kind.getValue(), old), n,
                    room.getValue() == null ? null : room.getValue().id(), lastCheck.getValue(),
                    HaccpForms.blankToNull(note.getText()),
                    HaccpForms.blankToNull(quantity.getText()) == null ? null
                            : Integer.valueOf(quantity.getText().trim()),
                    HaccpForms.blankToNull(purpose.getText()));
            // The same replace-or-append rule as for rooms: indexOf finds the first equal element,
            // and -1 appends.
            int at = old == null ? -1 : pane.data.equipment.indexOf(old);
            if (at < 0) {
                pane.data.equipment.add(row);
            } else {
                pane.data.equipment.set(at, row);
            }
            pane.equipmentDirty = true;
            table.getItems().setAll(pane.data.equipment);
            table.getSelectionModel().clearSelection();
            pane.refreshMarks();
        });
        remove.setOnAction(e -> {
            HaccpDtos.EquipmentDto old = table.getSelectionModel().getSelectedItem();
            if (old != null) {
                pane.data.equipment.remove(old);
                pane.equipmentDirty = true;
                table.getItems().setAll(pane.data.equipment);
                pane.refreshMarks();
            }
        });
        // Each suggestion array holds the kind code at index 0 and the name at index 1, matching
        // the constructor order. A name already present, compared ignoring case, is skipped.
        suggest.setOnAction(e -> {
            int added = 0;
            for (String[] item : HaccpSuggestions.typicalEquipment(pane.data.answers)) {
                boolean has = pane.data.equipment.stream()
                        .anyMatch(x -> x.name().equalsIgnoreCase(item[1]));
                if (!has) {
                    pane.data.equipment.add(new HaccpDtos.EquipmentDto(
                            null, item[0], item[1], null, null, null));
                    added++;
                }
            }
            pane.equipmentDirty = added > 0 || pane.equipmentDirty;
            table.getItems().setAll(pane.data.equipment);
            pane.refreshMarks();
            pane.banner.show(added == 0 ? "Няма какво да се добави."
                    : "Добавени: %d. Посочи помещенията и запази.".formatted(added), false);
        });

        HBox buttons = new HBox(6, add, fresh, remove, HaccpForms.spacer(), suggest);
        VBox content = new VBox(8, table, form, buttons);
        VBox.setVgrow(table, Priority.ALWAYS);
        return pane.page(HaccpChecks.Step.EQUIPMENT,
                "Оборудването, което не е хладилно - везни, слайсер, грил, фурна, мивки. "
                        + "Хладилното е в предишната стъпка.", content, true);
    }

    /** The kind a save writes: the shown label mapped back to its code, or "OTHER". */
    static String equipmentKind(String shown, HaccpDtos.EquipmentDto before) {
        String code = HaccpCodes.codeKeeping(HaccpCodes.EQUIPMENT_KINDS, shown,
                before == null ? null : before.kind());
        return code == null ? "OTHER" : code;
    }

    /**
     * A one-line explanation for a kind this version does not know, or null when
     * the kind is a known one.
     */
    static String newerKindNote(String kind) {
        return HaccpCodes.unknown(HaccpCodes.EQUIPMENT_KINDS, kind)
                ? "Видът „" + kind + "“ е от по-нова версия на програмата - пази се, докато не избереш друг."
                : null;
    }

    // -------------------------------------------------------------------------
    //  Вода, отпадъци, СЖП, аварии
    // -------------------------------------------------------------------------

    Node waterPage() {
        // r is the grid row cursor. It is incremented after the last cell placed on each row, so
        // inserting or removing a row shifts everything below it.
        HaccpAnswers a = pane.data.answers;
        GridPane g = HaccpForms.grid(4);
        int r = 0;
        // The preview sentence is created before both toggle rows, because each row's callback
        // rewrites it when either answer changes.
        Label printed = HaccpBusinessSteps.gridWrapped(
                HaccpBusinessSteps.small11(waterSentence(a.waterSource, a.sewage)));

        g.add(HaccpForms.heading4("Вода"), 0, r++, 4, 1);
        // The short button captions replace the code table's labels only for the listed codes. The
        // full label remains as the tooltip.
        HBox water = buttons(HaccpCodes.WATER_SOURCES,
                Map.of("PUBLIC", "Обществен водопровод",
                        "OWN", "Собствен водоизточник"), a.waterSource,
                v -> a.waterSource = v, "waterSource", () ->
                        printed.setText(waterSentence(a.waterSource, a.sewage)));
        g.add(HaccpBusinessSteps.asked("Водоснабдяване", true,
                "„Общи положения“ (т. 3.1), ПП 01 и описанието на обекта. При собствен "
                        + "водоизточник „Документи и договори“ иска протокол от изследване "
                        + "на водата и договор с лаборатория."), 0, r);
        g.add(water, 1, r++, 3, 1);

        g.add(HaccpBusinessSteps.asked("ВиК оператор / анализи", false,
                "ПП 01 и описанието на обекта; копието на договора или фактура - в „Документи и договори“."), 0, r);
        g.add(pane.fields.text(a.waterOperator, v -> a.waterOperator = v, "waterOperator",
                "напр. ВиК - Пловдив"), 1, r++, 3, 1);

        g.add(HaccpForms.label("Дезинфекция на доставената вода"), 0, r);
        g.add(pane.fields.text(a.waterDisinfectant, v -> a.waterDisinfectant = v, "waterDisinfectant",
                "при авария - с какво и в каква доза"), 1, r++, 3, 1);

        CheckBox reserve = pane.fields.check("Резервна питейна вода",
                a.reserveWater, v -> a.reserveWater = v, "reserveWater");
        TextField reserveWhere = pane.fields.text(a.reserveWaterWhere, v -> a.reserveWaterWhere = v,
                "reserveWaterWhere", "каква и къде, напр. бутилирана вода в склада");
        // The location field is disabled while the checkbox is unticked, but its text is kept.
        // Ticking the box again brings the old value back.
        reserveWhere.disableProperty().bind(reserve.selectedProperty().not());
        g.add(reserve, 0, r, 2, 1);
        g.add(reserveWhere, 2, r++, 2, 1);

        g.add(HaccpForms.heading4("Отпадни води и отпадъци"), 0, r++, 4, 1);
        HBox sewage = buttons(HaccpCodes.SEWAGE,
                Map.of("PUBLIC", "Канализация",
                        "SEPTIC", "Септична яма"), a.sewage,
                v -> a.sewage = v, "sewage", () ->
                        printed.setText(waterSentence(a.waterSource, a.sewage)));
        g.add(HaccpBusinessSteps.asked("Отпадни води", true,
                "„Общи положения“ (т. 3.1), ПП 05 и описанието на обекта. При септична яма „Документи и договори“ иска договора за изпразването ѝ."), 0, r);
        g.add(sewage, 1, r++, 3, 1);
        g.add(printed, 1, r++, 3, 1);

        HBox waste = buttons(HaccpCodes.WASTE_COLLECTION,
                Map.of("MUNICIPAL", "Общинско сметосъбиране",
                        "FIRM", "Фирма по договор"), a.wasteCollectionKind,
                v -> a.wasteCollectionKind = v, "wasteCollectionKind", null);
        g.add(HaccpBusinessSteps.asked("Битови отпадъци", true,
                "ПП 05 и описанието на обекта - кой ги извозва. При фирма „Документи и договори“ иска договора; при общинско сметосъбиране - документ от общината, ако има."), 0, r);
        g.add(waste, 1, r++, 3, 1);
        g.add(HaccpBusinessSteps.asked("Кой ги извозва", false,
                "Името, което ПП 05 и описанието на обекта печатат."), 0, r);
        g.add(pane.fields.text(a.wasteCollection, v -> a.wasteCollection = v, "wasteCollection",
                "напр. общинската система за сметосъбиране или фирмата"), 1, r++, 3, 1);

        g.add(HaccpForms.label("Съдове за отпадъци"), 0, r);
        g.add(pane.fields.text(a.wasteContainers, v -> a.wasteContainers = v, "wasteContainers",
                "в помещенията"), 1, r++, 3, 1);
        g.add(HaccpForms.label("Чували за биоотпадъци"), 0, r);
        g.add(pane.fields.text(a.bioWasteBags, v -> a.bioWasteBags = v, "bioWasteBags", null),
                1, r);
        g.add(HaccpForms.label("Фирма за биоотпадъци"), 2, r);
        g.add(pane.fields.text(a.bioWasteCompany, v -> a.bioWasteCompany = v,
                        "bioWasteCompany", "фирмата, която ги извозва"),
                3, r++);
        // The used-oil row appears only when grill, fryer or cooking is among the activities. With
        // none of them, that answer cannot be edited on this page.
        if (a.has("GRILL") || a.has("FRYER") || a.has("COOKING")) {
            g.add(HaccpForms.label("Отработено олио"), 0, r);
            g.add(pane.fields.text(a.usedOilCompany, v -> a.usedOilCompany = v, "usedOilCompany",
                    "фирмата, която го изкупува"), 1, r++, 3, 1);
        }

        g.add(HaccpForms.heading4("Странични животински продукти (СЖП)"), 0, r++, 4, 1);
        CheckBox abp = pane.fields.check("Странични животински продукти, категория 3 (СЖП)",
                a.animalByProducts, v -> a.animalByProducts = v, "animalByProducts");
        g.add(abp, 0, r++, 4, 1);
        // The contract object is created only when one of its fields is edited (abpContract()).
        HaccpAnswers.AbpContract contract = a.abp();
        List<Node> abpFields = new ArrayList<>();
        // Each ABP field writes through abpContract(), so the contract object comes into being on
        // the first keystroke. The initial values come from the possibly null contract read above.
        abpFields.add(abpText(g, r, 0, 1, "Фирма",
                contract == null ? null : contract.company, (c, v) -> c.company = v,
                "лицензираната фирма"));
        abpFields.add(abpText(g, r++, 2, 1, "Договор №",
                contract == null ? null : contract.contractNumber,
                (c, v) -> c.contractNumber = v, null));
        abpFields.add(abpDate(g, r, 0, "Дата на договора",
                contract == null ? null : contract.contractDate, (c, v) -> c.contractDate = v));
        abpFields.add(abpDate(g, r++, 2, "Валиден до",
                contract == null ? null : contract.validUntil, (c, v) -> c.validUntil = v));
        abpFields.add(abpText(g, r, 0, 1, "Съхранение до извозването",
                contract == null ? null : contract.storage, (c, v) -> c.storage = v,
                "напр. отделен фризер, маркиран с надпис „СЖП“"));
        abpFields.add(abpText(g, r++, 2, 1, "Извозване",
                contract == null ? null : contract.pickupWindow,
                (c, v) -> c.pickupWindow = v, "напр. всяка сутрин между 06:00 и 08:00 ч."));
        abpFields.add(abpText(g, r, 0, 1, "Чували",
                contract == null ? null : contract.bagSpec, (c, v) -> c.bagSpec = v,
                "напр. плътни полиетиленови торби, мин. 60/90 см"));
        // The minimum-weight field is wired by hand instead of through abpText, because it uses
        // the whole-number field. It still shares the "abpContract" key and the lazy contract.
        TextField minKg = pane.fields.whole(contract == null ? null : contract.minKg,
                v -> abpContract().minKg = v, "abpContract", "кг");
        g.add(HaccpForms.label("Най-малко, кг"), 2, r);
        g.add(minKg, 3, r++);
        abpFields.add(minKg);
        abpFields.add(abpText(g, r++, 0, 3, "Подизпълнител",
                contract == null ? null : contract.subcontractor,
                (c, v) -> c.subcontractor = v, "фирмата, която ги обезврежда, ако договорът е само за превоз"));
        // Every contract field is disabled while the ABP checkbox is unticked, or when the page is
        // read-only. Disabling keeps the entered values instead of clearing them.
        for (Node field : abpFields) {
            field.disableProperty().bind(
                    abp.selectedProperty().not().or(new SimpleBooleanProperty(pane.readOnly())));
        }

        g.add(HaccpForms.heading4("Аварии - спиране на тока"), 0, r++, 4, 1);
        g.add(HaccpForms.label("Електроразпределително дружество"), 0, r);
        g.add(pane.fields.text(a.powerCompany, v -> a.powerCompany = v, "powerCompany",
                "при външна причина"), 1, r);
        g.add(HaccpForms.label("Хладилен техник"), 2, r);
        g.add(pane.fields.text(a.fridgeTechnician, v -> a.fridgeTechnician = v, "fridgeTechnician",
                "име / фирма и телефон"), 3, r++);
        g.add(HaccpForms.label("Охладените се местят след, ч"), 0, r);
        g.add(pane.fields.whole(a.powerOutageHoursChilled, v -> a.powerOutageHoursChilled = v,
                "powerOutageHoursChilled", "6"), 1, r);
        g.add(HaccpForms.label("Замразените - след, ч"), 2, r);
        g.add(pane.fields.whole(a.powerOutageHoursFrozen, v -> a.powerOutageHoursFrozen = v,
                "powerOutageHoursFrozen", "12"), 3, r);

        // The top note explains the asterisk that asked() adds to required fields. The closing
        // note refers to the papers step by its current title.
        VBox content = new VBox(10,
                HaccpBusinessSteps.small11(
                        "* - задължително: без него инспекторът спира проверката. Задръж мишката над името на полето - защо е нужно и кой документ го печата."),
                g,
                HaccpForms.muted("Негодните храни и начинът им на обезвреждане се водят в "
                        + "дневника за негодни храни и в брака на склада. Копията на договорите "
                        + "(отпадъци, СЖП, олио, септична яма, ВиК) се прикачват в стъпка „"
                        + HaccpChecks.Step.PAPERS.title(pane.data.answers) + "“."),
                pane.fields.sourcesNote(HaccpChecks.Step.WATER));
        return pane.page(HaccpChecks.Step.WATER, "Вода, отпадъци, СЖП, аварии",
                "Откъде идва водата, къде отиват отпадните води и отпадъците, кой приема СЖП, "
                        + "какво се прави при спиране на тока.",
                content, true);
    }

    /**
     * A row of toggle buttons, one per code; once one is chosen, a selection can
     * be changed but not cleared. Every button is as wide as its text.
     */
    HBox buttons(Map<String, String> codes, Map<String, String> shown, String value,
                 Consumer<String> set, String key, Runnable after) {
        // Builds one toggle per code, following the iteration order of the map passed in. The
        // caption comes from shown, falling back to the code's label. The code is kept as user
        // data, and the stored value preselects its button.
        ToggleGroup group = new ToggleGroup();
        HBox box = new HBox(0);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(3));
        box.setMaxWidth(Region.USE_PREF_SIZE);
        for (Map.Entry<String, String> e : codes.entrySet()) {
            ToggleButton b = new ToggleButton(shown.getOrDefault(e.getKey(), e.getValue()));
            b.setUserData(e.getKey());
            b.setToggleGroup(group);
            b.setSelected(e.getKey().equals(value));
            b.setDisable(pane.readOnly());
            b.setMinWidth(Region.USE_PREF_SIZE);
            Tooltip.install(b, new Tooltip(e.getValue()));
            box.getChildren().add(b);
        }
        // Clicking the selected toggle clears the group, so v is null and the old toggle is
        // reselected. That reselection fires this listener again with a non-null value, which
        // records the same code once more and reruns after.
        group.selectedToggleProperty().addListener((o, w, v) -> {
            if (v == null) {
                if (w != null) {
                    w.setSelected(true);
                }
                return;
            }
            // Records the chosen code through the field factory under the given key, then clears
            // any highlight style so the row no longer looks unanswered.
            pane.fields.answer(key, () -> set.accept((String) v.getUserData()));
            // Answered now - drop any highlight on the row.
            box.setStyle("");
            if (after != null) {
                after.run();
            }
        });
        // Registers the row with the field factory under its key, the same key used when the
        // answer is recorded.
        pane.fields.mark(box, key);
        return box;
    }

    /**
     * The sentence the documents print for the chosen water source and sewage.
     */
    static String waterSentence(String water, String sewage) {
        // Only the case where both answers are null gives the prompt. A missing answer otherwise
        // counts as the common case. For example, water OWN with sewage null prints own-source
        // water with city sewage. Water null with SEPTIC prints central water with a septic tank,
        // plus the extra ПП 05 sentence.
        boolean own = "OWN".equals(water);
        boolean septic = "SEPTIC".equals(sewage);
        if (water == null && sewage == null) {
            return "Избери откъде идва водата и къде отиват отпадните води - документите го казват така.";
        }
        // The comma before "и" is added only after the longer own-source clause, so both water
        // variants read correctly before the sewage clause.
        String general = (own ? "Обектът е водоснабден от собствен водоизточник, чиято вода се изследва периодично"
                : "Обектът е водоснабден централно")
                + (septic ? ", а отпадните води се отвеждат в септична яма."
                : (own ? ", и" : " и") + " използва градската канализация за отвеждане на отпадни води.");
        return "В документите („Общи положения“, т. 3.1): „" + general + "“"
                + (septic ? " ПП 05: „Обектът не е включен в централна канализационна система - "
                + "отпадните води от обекта се отвеждат в септична яма.“" : "");
    }

    /**
     * Creates the contract on first use, copying from a.abp() when that returns one or starting
     * empty otherwise. Later calls see a non-null a.abpContract and return that same object, so
     * successive edits accumulate on one instance.
     */
    HaccpAnswers.AbpContract abpContract() {
        HaccpAnswers a = pane.data.answers;
        if (a.abpContract == null) {
            HaccpAnswers.AbpContract old = a.abp();
            a.abpContract = old == null ? new HaccpAnswers.AbpContract() : old.copy();
        }
        return a.abpContract;
    }

    /**
     * Places the label at the given column and the field in the next column, spanning span
     * columns. Each change is written into the lazily created contract under the shared
     * "abpContract" key.
     */
    TextField abpText(GridPane g, int row, int column, int span, String label, String value,
                      BiConsumer<HaccpAnswers.AbpContract, String> set, String prompt) {
        TextField field = pane.fields.text(value, v -> set.accept(abpContract(), v),
                "abpContract", prompt);
        g.add(HaccpForms.label(label), column, row);
        g.add(field, column + 1, row, span, 1);
        return field;
    }

    /**
     * Like abpText, but the value is an ISO date string and the picker always takes a single
     * column.
     */
    DatePicker abpDate(GridPane g, int row, int column, String label, String iso,
                       BiConsumer<HaccpAnswers.AbpContract, String> set) {
        DatePicker picker = pane.fields.date(iso, v -> set.accept(abpContract(), v), "abpContract");
        g.add(HaccpForms.label(label), column, row);
        g.add(picker, column + 1, row);
        return picker;
    }

}
