/*
 * Reports losses for a date range and a location chosen with the picker. load reads the supplier
 * list (marking suppliers that have a VAT number), the losses report, net revenue and markdown
 * sales, all with the same range query, on a background thread. When they arrive, LossesMath turns
 * the rows into per-row lines and then into category totals and VAT by rate. paint rebuilds the
 * summary from the stored report and netRevenue, so toggling free access needs no new read.
 * makeProtocol posts the selected write-off rows that have no protocol yet, writes a PDF with the
 * company profile, and reloads.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.CompanyProfileResponse;
import bg.market.desktop.dto.LossDtos;
import bg.market.desktop.dto.MarkdownDtos;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.printing.LossProtocolPdf;

import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Раздел „Загуби“ в Справки: брак, липси и върнатото на доставчик за период, прагът за
 * признатите загуби, ДДС-то за начисляване и протоколът за брак.
 */
final class LossesPane extends VBox implements ModuleSection {

    private final ApiClient api;
    private final AuthSession session;
    private final BiConsumer<String, Boolean> status;
    private final LocationPicker place = new LocationPicker(true, "Загубите на обекта - „Всички обекти“ е цялата верига.");
    /**
     * The range starts on the first day of the current month and ends today.
     */
    private final DatePicker from = new DatePicker(LocalDate.now().withDayOfMonth(1));
    private final DatePicker to = new DatePicker(LocalDate.now());
    private final CheckBox freeAccess = new CheckBox("Стоката е на свободен достъп");
    private final Label summary = new Label();
    private final Label savings = new Label();
    private final TableView<LossesMath.CategoryLine> categories = new TableView<>();
    private final TableView<LossesMath.Line> rows = new TableView<>();
    private final TableView<LossesMath.VatRate> vat = new TableView<>();
    private final Button protocol = new Button("Протокол за брак (PDF)…");
    /**
     * report stays null until the first load succeeds; paint and onSectionShown check for that.
     */
    private LossDtos.LossReport report;
    /**
     * netRevenue is null when the revenue response was null, and it is passed to
     * LossesMath.threshold as is.
     */
    private BigDecimal netRevenue;

    /**
     * Loaded holds the four reads, so the tables and labels are updated together in one step.
     */
    private record Loaded(LossDtos.LossReport report, LossDtos.NetRevenue revenue,
                          MarkdownDtos.MarkdownSales sales, Map<UUID, Boolean> suppliers) {}

    private LossesPane(ApiClient api, AuthSession session, BiConsumer<String, Boolean> status) {
        super(8);
        this.api = api;
        this.session = session;
        this.status = status;
        Button show = new Button("Покажи");
        show.getStyleClass().add("accent");
        show.setOnAction(e -> load());
        freeAccess.setOnAction(e -> paint());
        HBox top = new HBox(6, place.node(), new Label("От:"), from, new Label("до:"), to, show, freeAccess);
        top.setAlignment(Pos.CENTER_LEFT);
        summary.getStyleClass().add("kpi");
        summary.setWrapText(true);
        savings.getStyleClass().add("text-muted");
        savings.setWrapText(true);

        categories.getColumns().setAll(List.of(
                WarehouseForms.col("Категория", 180, LossesMath.CategoryLine::label),
                WarehouseForms.num("Редове", 60, c -> String.valueOf(c.rows())),
                WarehouseForms.num("Стойност €", 90, c -> WarehouseForms.money(c.value())),
                WarehouseForms.num("В кошницата €", 100, c -> WarehouseForms.money(c.basket())),
                WarehouseForms.num("Непризнато €", 100, c -> WarehouseForms.money(c.nonDeductible())),
                WarehouseForms.num("ДДС за начисляване €", 130, c -> WarehouseForms.money(c.vatToCharge())),
                WarehouseForms.col("ЗКПО", 200, LossesMath.CategoryLine::zkpo),
                WarehouseForms.col("ЗДДС", 180, LossesMath.CategoryLine::zdds)));
        categories.setPrefHeight(150);
        rows.getColumns().setAll(List.of(
                WarehouseForms.col("Кога", 120, l -> WarehouseForms.format(l.row().at())),
                WarehouseForms.col("Артикул", 220, l -> l.row().articleName()),
                WarehouseForms.col("Категория", 130, l -> l.row().categoryLabel()),
                WarehouseForms.num("Кол.", 60, l -> WarehouseForms.qty(l.row().quantity())),
                WarehouseForms.num("Стойност €", 85, l -> WarehouseForms.money(l.row().value())),
                WarehouseForms.num("ДДС €", 70, l -> WarehouseForms.money(l.vatToCharge())),
                WarehouseForms.col("Протокол", 110, l -> WarehouseForms.nullToDash(l.row().protocolNumber())),
                WarehouseForms.col("Бележка", 260, l -> l.vatNote())));
        // Multiple selection lets one protocol cover several rows.
        rows.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        rows.setPlaceholder(new Label("Избери период и натисни „Покажи“."));
        vat.getColumns().setAll(List.of(
                WarehouseForms.num("Ставка %", 70, r -> WarehouseForms.qty(r.rate())),
                WarehouseForms.num("Основа €", 100, r -> WarehouseForms.money(r.base())),
                WarehouseForms.num("ДДС €", 90, r -> WarehouseForms.money(r.vat()))));
        vat.setPrefHeight(110);
        protocol.setOnAction(e -> makeProtocol());
        // The button is enabled only for the ADMIN or WAREHOUSE role, ignoring case. The role is
        // checked once, when the pane is built.
        protocol.setDisable(!mayProtocol());
        protocol.setTooltip(new javafx.scene.control.Tooltip(
                "Протокол за отбелязаните редове брак без протокол."));
        getChildren().setAll(top, summary, savings, categories, rows, new Label("ДДС по ставки:"), vat, protocol);
        VBox.setVgrow(rows, Priority.ALWAYS);
    }

    /** Добавя раздела „Загуби“ към справките. */
    static void addTo(ReportsView page, ApiClient api, AuthSession session, BiConsumer<String, Boolean> status) {
        page.addSection("losses", "Загуби", new LossesPane(api, session, status));
    }

    @Override
    public void onSectionShown() {
        place.refresh();
        // Only the first showing loads data. Later showings refresh the picker and keep the last
        // report.
        if (report == null) {
            load();
        }
    }

    private boolean mayProtocol() {
        String role = session == null ? null : session.role();
        return "ADMIN".equalsIgnoreCase(role) || "WAREHOUSE".equalsIgnoreCase(role);
    }

    private void load() {
        LocalDate a = from.getValue();
        LocalDate b = to.getValue();
        // A one-day range (from equal to to) is accepted; an end date before the start is refused.
        if (a == null || b == null || b.isBefore(a)) {
            status.accept("Избери период - „от“ не може да е след „до“.", true);
            return;
        }
        // The same query, including the picker's location filter, is appended to all three report
        // paths.
        String range = "?from=" + a + "&to=" + b + place.query();
        Background.run(() -> {
            Map<UUID, Boolean> suppliers = new HashMap<>();
            List<PartnerResponse> partners = api.get("/api/partners/suppliers",
                    TypeFactory.defaultInstance().constructCollectionType(List.class, PartnerResponse.class));
            // A supplier maps to true only when its VAT number is present and not blank. The map
            // is passed to LossesMath.lines.
            partners.forEach(p -> suppliers.put(p.id(), p.vatNumber() != null && !p.vatNumber().isBlank()));
            return new Loaded(api.get("/api/inventory/reports/losses" + range, LossDtos.LossReport.class),
                    api.get("/api/sales/reports/net-revenue" + range, LossDtos.NetRevenue.class),
                    api.get("/api/inventory/markdowns/sales" + range, MarkdownDtos.MarkdownSales.class),
                    suppliers);
        }, loaded -> {
            report = loaded.report();
            netRevenue = loaded.revenue() == null ? null : loaded.revenue().netExclVat();
            // The categories and VAT tables are derived from the lines just set, so this line has
            // to run before the other two.
            rows.getItems().setAll(LossesMath.lines(report.rows(), loaded.suppliers()));
            categories.getItems().setAll(LossesMath.categories(rows.getItems()));
            vat.getItems().setAll(LossesMath.vatByRate(rows.getItems()));
            savings.setText(MarkdownSavings.text(loaded.sales(), report.rows(), a, b));
            paint();
        }, error -> status.accept("Загубите не се заредиха: " + error, true));
    }

    /** Прагът се смята наново при всяка смяна на „свободен достъп“. */
    private void paint() {
        if (report == null) {
            return;
        }
        // The last argument is true when today is not after the end date. An end date of today
        // gives true, and the summary adds that the period is still running.
        LossesMath.Threshold t = LossesMath.threshold(netRevenue, freeAccess.isSelected(),
                report.basketValue(), report.nonDeductibleValue(), !LocalDate.now().isAfter(to.getValue()));
        summary.setText("Загуби " + WarehouseForms.money(report.totalValue()) + " € · нетен оборот без ДДС "
                + WarehouseForms.money(t.netRevenue()) + " € · праг " + WarehouseForms.money(t.threshold())
                + " € · признати " + WarehouseForms.money(t.recognised()) + " €"
                + (t.usedPercent() == null ? "" : " (" + WarehouseForms.qty(t.usedPercent()) + " % от прага)")
                + " · непризнати " + WarehouseForms.money(t.nonDeductible()) + " € · ДДС за начисляване "
                + WarehouseForms.money(LossesMath.vatToCharge(rows.getItems())) + " €"
                + (t.toDate() ? " · периодът още тече" : "")
                + (report.warnings() == null || report.warnings().isEmpty() ? "" : "\n" + String.join("\n", report.warnings())));
    }

    private void makeProtocol() {
        // Selected rows that are not write-offs, or that already have a protocol, are dropped
        // without a message. The warning below appears only when nothing is left.
        List<LossesMath.Line> picked = rows.getSelectionModel().getSelectedItems().stream()
                .filter(l -> l.row().writeOff() && l.row().protocolNumber() == null).toList();
        if (picked.isEmpty()) {
            status.accept("Отбележи редове брак, които още нямат протокол.", true);
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Протокол за брак");
        chooser.setInitialFileName("protokol-brak-" + LocalDate.now() + ".pdf");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        // With no scene, the dialog opens without an owner window.
        File file = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) {
            return;
        }
        // The object name is read on the FX thread before the background work starts.
        String objectName = place.chosenName();
        Background.run(() -> {
            LossDtos.ProtocolResponse made = api.post("/api/inventory/reports/losses/protocol",
                    new LossDtos.ProtocolRequest(picked.stream().map(l -> l.row().sourceId()).toList()),
                    LossDtos.ProtocolResponse.class);
            CompanyProfileResponse c = CompanyProfileRead.read(
                    () -> api.get("/api/company-profile", CompanyProfileResponse.class)).profile();
            LossProtocolPdf.Company company = c == null ? null
                    : new LossProtocolPdf.Company(c.name(), c.eik(), c.vatNumber(), c.address(), c.managerName());
            // Row values are summed with null counted as zero; for example, 12.50 and a null value
            // total 12.50.
            BigDecimal value = BigDecimal.ZERO;
            for (LossesMath.Line l : picked) {
                value = value.add(l.row().value() == null ? BigDecimal.ZERO : l.row().value());
            }
            try {
                // The PDF is written after the server has assigned the protocol number. An
                // IOException is rethrown unchecked with its message, so the error callback
                // reports it.
                LossProtocolPdf.write(file, company, objectName, made.protocolNumber(), made.protocolDate(),
                        picked.stream().map(LossesPane::item).toList(), WarehouseForms.money(value),
                        WarehouseForms.money(LossesMath.vatToCharge(picked)), made.taxPeriod(), made.afterTaxPeriod());
            } catch (IOException e) {
                throw new IllegalStateException("PDF-ът не се записа: " + e.getMessage(), e);
            }
            return made;
        }, made -> {
            status.accept("Протокол № " + made.protocolNumber() + " е записан: " + file.getName(), false);
            // The reload shows the new protocol numbers, and those rows no longer qualify for
            // another protocol.
            load();
        }, error -> status.accept("Протоколът не се направи: " + error, true));
    }

    private static LossProtocolPdf.Item item(LossesMath.Line l) {
        LossDtos.LossRow r = l.row();
        // The supplier lot is used when present, otherwise the batch number. The delivery date is
        // formatted in the system time zone, while the expiry date is formatted as it comes.
        return new LossProtocolPdf.Item(r.articleName(), r.barcode(),
                r.supplierLot() != null ? r.supplierLot() : r.batchNumber(), r.supplierDocument(),
                r.deliveryDate() == null ? null : WarehouseView.DAY.format(r.deliveryDate().atZone(ZoneId.systemDefault())),
                r.expiryDate() == null ? null : WarehouseView.DAY.format(r.expiryDate()),
                WarehouseForms.qty(r.quantity()), r.unit(), WarehouseForms.money(r.unitCost()),
                WarehouseForms.money(r.value()), r.categoryLabel(), r.zkpoGround(), r.zddsGround(),
                r.vatCharged(), WarehouseForms.qty(r.vatPercent()), WarehouseForms.money(l.inputVat()),
                WarehouseForms.money(l.vatToCharge()), r.disposalLabel(), WarehouseForms.format(r.at()),
                r.performedBy(), r.notes());
    }
}
