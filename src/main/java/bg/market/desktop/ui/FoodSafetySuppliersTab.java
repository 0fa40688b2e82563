package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.CompanyProfileResponse;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.PurchaseInvoiceResponse;
import bg.market.desktop.dto.PurchaseInvoiceStatus;
import bg.market.desktop.printing.SupplierRegisterPdf;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Collator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;

final class FoodSafetySuppliersTab {

    private final FoodSafetyView view;

    FoodSafetySuppliersTab(FoodSafetyView view) {
        this.view = view;
    }

    record SupplierRow(PartnerResponse partner,
                       int deliveryCount,
                       int pendingCount,
                       LocalDate firstDelivery,
                       LocalDate lastDelivery) {
    }

    record SupplierData(List<PartnerResponse> suppliers, List<PurchaseInvoiceResponse> invoices) {
    }

    Node buildSuppliersPane() {
        view.supplierSearch.getStyleClass().add("search-field");
        view.supplierSearch.setPromptText("Пиши буква/дума от името…");
        view.supplierSearch.textProperty().addListener((obs, was, term) -> applySupplierFilter(term));

        view.supplierTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        view.supplierTable.setPlaceholder(new Label(
                "Няма доставчици в системата.\nДобавят се от Операции → Доставчици."));

        // Long cells wrap instead of widening the table; the phone column keeps a minimum width.
        TableColumn<SupplierRow, String> name = supplierColumn("Име", 130, FoodSafetySuppliersTab::nameOf, true);
        TableColumn<SupplierRow, String> eik = supplierColumn("ЕИК", 95, p -> dash(p.eik()), false);
        TableColumn<SupplierRow, String> vat = supplierColumn("ДДС №", 112, p -> dash(p.vatNumber()), false);
        TableColumn<SupplierRow, String> address = supplierColumn("Адрес", 110, FoodSafetySuppliersTab::addressOf, true);
        // Phones stack one per line so a number is never broken across two lines.
        TableColumn<SupplierRow, String> phone = supplierColumn("Телефон", 108, FoodSafetySuppliersTab::phoneLinesOf, true);
        // Keeps the phone column at least as wide as its preferred width, so a number is never
        // squeezed below that.
        phone.setMinWidth(108);
        TableColumn<SupplierRow, String> contact = supplierColumn("Контакт/МОЛ", 105, FoodSafetySuppliersTab::contactOf, true);
        headerTooltip(contact, "Контакт / МОЛ");
        TableColumn<SupplierRow, String> foodReg = supplierColumn("Рег.№ БАБХ", 105, p -> dash(p.foodAgencyNumber()), true);
        headerTooltip(foodReg, "Рег. № БАБХ");

        TableColumn<SupplierRow, String> delivers = new TableColumn<>("Доставя");
        delivers.setCellValueFactory(c -> new ReadOnlyStringWrapper(deliverySummary(c.getValue())));
        delivers.setPrefWidth(140);
        delivers.setCellFactory(col -> FoodSafetyForms.wrapping());

        TableColumn<SupplierRow, String> dates = new TableColumn<>("Първа / последна");
        headerTooltip(dates, "Първа / последна доставка");
        dates.setCellValueFactory(c -> new ReadOnlyStringWrapper(dateOrDash(c.getValue().firstDelivery())
                + " / " + dateOrDash(c.getValue().lastDelivery())));
        dates.setPrefWidth(130);
        dates.setCellFactory(col -> FoodSafetyForms.wrapping());

        view.supplierTable.getColumns().setAll(List.of(name, eik, vat, address, phone, contact, foodReg, delivers, dates));
        view.supplierTable.setRowFactory(t -> new TableRow<>() {
            @Override
            protected void updateItem(SupplierRow item, boolean empty) {
                super.updateItem(item, empty);
                // Inactive suppliers are dimmed; an empty or reused row resets the style so the
                // dimming does not carry over.
                setStyle(!empty && item != null && !item.partner().active() ? "-fx-opacity: 0.55;" : "");
            }
        });

        VBox pane = new VBox(6, view.supplierSearch, view.supplierTable);
        VBox.setVgrow(view.supplierTable, Priority.ALWAYS);
        return pane;
    }

    /** Supplier column showing one partner field, optionally with wrapping cells. */
    static TableColumn<SupplierRow, String> supplierColumn(String title, double width,
                                                       Function<PartnerResponse, String> value,
                                                       boolean wrap) {
        TableColumn<SupplierRow, String> column = new TableColumn<>(title);
        column.setCellValueFactory(c -> new ReadOnlyStringWrapper(value.apply(c.getValue().partner())));
        column.setPrefWidth(width);
        if (wrap) {
            column.setCellFactory(col -> FoodSafetyForms.wrapping());
        }
        return column;
    }

    /** Replaces the header text with a center-aligned wrapping label whose tooltip shows the full header.
     *  Returns the label for further styling. */
    static Label headerTooltip(TableColumn<?, ?> column, String fullText) {
        Label label = new Label(column.getText());
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.CENTER);
        label.setAlignment(Pos.CENTER);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setTooltip(new Tooltip(fullText));
        // The header text is cleared so only the graphic label shows; getText on this column now
        // returns "".
        column.setText("");
        column.setGraphic(label);
        return label;
    }

    void loadSuppliers() {
        view.runAsync(
                // includeInactive=true so an inactive supplier with deliveries can still show.
                () -> new SupplierData(
                        view.api.get("/api/partners/suppliers?includeInactive=true", view.listType(PartnerResponse.class)),
                        view.api.get("/api/purchase-invoices", view.listType(PurchaseInvoiceResponse.class))),
                this::showSuppliers);
    }

    void showSuppliers(SupplierData data) {
        view.supplierRows = supplierRowsOf(data.suppliers(), data.invoices());
        applySupplierFilter(view.supplierSearch.getText());
    }

    /**
     * Builds the supplier register rows from the purchase invoices: one row per supplier with the count of
     * delivered invoices, any still-PENDING count, and the first/last delivery date.
     *
     * <p>An inactive card whose ЕИК matches an active card is folded onto that active card. Active cards always
     * show; an inactive card without an active counterpart shows only if it has invoices of its own.
     */
    static List<SupplierRow> supplierRowsOf(List<PartnerResponse> suppliers, List<PurchaseInvoiceResponse> invoices) {
        Map<UUID, Tally> byCard = new HashMap<>();
        for (PurchaseInvoiceResponse invoice : invoices) {
            // Invoices without a supplier id cannot be attributed to a card and are left out of
            // every tally.
            if (invoice.supplierId() != null) {
                byCard.computeIfAbsent(invoice.supplierId(), id -> new Tally()).add(invoice);
            }
        }

        // Rows are built only after both passes, since inactive twins add into active tallies
        // created in the first pass.
        Map<UUID, Tally> rowTally = new LinkedHashMap<>();
        Map<String, PartnerResponse> activeByEik = new HashMap<>();
        for (PartnerResponse p : suppliers) {
            if (!p.active()) {
                continue;
            }
            // Every active card gets a tally even with no invoices, so it still shows as a row
            // with a zero count.
            rowTally.put(p.id(), new Tally().addAll(byCard.get(p.id())));
            String eik = eikDigits(p.eik());
            if (!eik.isEmpty()) {
                // putIfAbsent keeps the first active card in supplier order when two active cards
                // share an ЕИК, so every inactive twin folds onto that one card.
                activeByEik.putIfAbsent(eik, p);
            }
        }

        // An inactive twin folds onto its active counterpart; one with no active counterpart but with invoices
        // stays, shown under its own name with the "(неактивен)" marker.
        List<PartnerResponse> shown = new ArrayList<>();
        for (PartnerResponse p : suppliers) {
            if (p.active()) {
                shown.add(p);
                continue;
            }
            Tally own = byCard.get(p.id());
            // An inactive card with a blank or missing ЕИК maps to "", which is never a key in
            // activeByEik, so it is never folded and stands on its own invoices only.
            PartnerResponse twin = activeByEik.get(eikDigits(p.eik()));
            // Folding adds counts and widens the date range: an active card with 2 deliveries from
            // 3 to 10 March plus an inactive twin with 1 delivery on 1 February gives 3 deliveries
            // from 1 February to 10 March.
            if (twin != null) {
                // The twin is active, so the first pass already put its tally in rowTally; this
                // get cannot return null. Adding a null tally is a no-op.
                rowTally.get(twin.id()).addAll(own);
            } else if (own != null) {
                rowTally.put(p.id(), new Tally().addAll(own));
                shown.add(p);
            }
        }

        // Active suppliers first, then by name.
        Collator byName = Collator.getInstance(FoodSafetyView.BULGARIAN);
        return shown.stream()
                .map(s -> rowTally.get(s.id()).rowOf(s))
                .sorted((x, y) -> x.partner().active() != y.partner().active()
                        ? (x.partner().active() ? -1 : 1)
                        : byName.compare(x.partner().name(), y.partner().name()))
                .toList();
    }

    /** A register EIK compared by its digits, so "123 456 789" and "123456789" are one firm. */
    static String eikDigits(String eik) {
        // Null and blank both become "", which callers treat as "no ЕИК".
        return eik == null ? "" : eik.replaceAll("[^0-9]", "");
    }

    /** Running delivery tally for one or more supplier cards; {@link #rowOf} freezes it into a row. */
    static final class Tally {
        int delivered;
        int pending;
        LocalDate first;
        LocalDate last;

        void add(PurchaseInvoiceResponse invoice) {
            // A PENDING invoice counts but does not move the first/last dates; only non-pending
            // invoices set the delivery range.
            if (invoice.status() == PurchaseInvoiceStatus.PENDING) {
                pending++;
            } else {
                delivered++;
                widen(invoice.deliveryDate(), invoice.deliveryDate());
            }
        }

        /**
         * Accepts null so a card with no invoices (absent from byCard) merges as nothing; returns
         * this for chaining.
         */
        Tally addAll(Tally other) {
            if (other != null) {
                delivered += other.delivered;
                pending += other.pending;
                widen(other.first, other.last);
            }
            return this;
        }

        private void widen(LocalDate from, LocalDate to) {
            // Null dates never widen the range, so a card whose delivered invoices all lack a
            // delivery date keeps first and last null and shows "-".
            if (from != null && (first == null || from.isBefore(first))) {
                first = from;
            }
            if (to != null && (last == null || to.isAfter(last))) {
                last = to;
            }
        }

        SupplierRow rowOf(PartnerResponse partner) {
            return new SupplierRow(partner, delivered, pending, first, last);
        }
    }

    /** Name search re-filters the loaded register live. */
    void applySupplierFilter(String term) {
        List<SupplierRow> visible = filterSuppliers(view.supplierRows, term);
        // The placeholder tells apart an empty register from a search that matched nothing.
        view.supplierTable.setPlaceholder(new Label(view.supplierRows.isEmpty()
                ? "Няма доставчици в системата.\nДобавят се от Операции → Доставчици."
                : "Няма доставчици, отговарящи на търсенето."));
        view.supplierTable.setItems(FXCollections.observableArrayList(visible));
    }

    /** Name "contains" filter, case-insensitive in Bulgarian; an empty term keeps every row. */
    static List<SupplierRow> filterSuppliers(List<SupplierRow> rows, String term) {
        String needle = term == null ? "" : term.trim().toLowerCase(FoodSafetyView.BULGARIAN);
        // Returns the same list, not a copy, when the term is empty or only whitespace.
        return needle.isEmpty() ? rows
                : rows.stream()
                        .filter(r -> r.partner().name().toLowerCase(FoodSafetyView.BULGARIAN).contains(needle))
                        .toList();
    }

    static String deliverySummary(SupplierRow row) {
        StringBuilder text = new StringBuilder();
        if (row.deliveryCount() == 0) {
            text.append("Няма доставки");
        } else {
            text.append(row.deliveryCount())
                    .append(row.deliveryCount() == 1 ? " доставка" : " доставки");
            if (row.lastDelivery() != null) {
                text.append(" · последно на ").append(FoodSafetyView.DAY.format(row.lastDelivery()));
            }
        }
        // Pending invoices are reported even when there are no delivered ones, e.g. "Няма доставки
        // · +2 чакащи".
        if (row.pendingCount() > 0) {
            text.append(" · +").append(row.pendingCount()).append(" чакащи");
        }
        return text.toString();
    }

    static String nameOf(PartnerResponse p) {
        return p.active() ? p.name() : p.name() + " (неактивен)";
    }

    /** Street + settlement on one line (comma-joined). */
    static String addressOf(PartnerResponse p) {
        return join(", ", p.address(), p.city());
    }

    /** Both phones joined by " / " — the flat form used for the single-line PDF / CSV cell. */
    static String phoneOf(PartnerResponse p) {
        return join(" / ", p.phone(), p.phoneSecond());
    }

    /**
     * Both phones one per line for the on-screen table, so a row with two numbers grows a second line and
     * every number stays intact. The PDF / CSV keep the flat " / " form ({@link #phoneOf}).
     */
    static String phoneLinesOf(PartnerResponse p) {
        return join("\n", p.phone(), p.phoneSecond());
    }

    static String contactOf(PartnerResponse p) {
        // Falls back to the agent name only when the contact person is null or blank.
        String person = p.contactPerson() != null && !p.contactPerson().isBlank()
                ? p.contactPerson() : p.agentName();
        String mol = p.mol() != null && !p.mol().isBlank() ? "МОЛ: " + p.mol() : null;
        // join returns "" when both parts are null or blank, which shows as "-".
        return join(" / ", person, mol).isEmpty() ? "-" : join(" / ", person, mol);
    }

    static String join(String separator, String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            // Blank parts are skipped and kept parts trimmed, so no stray separator appears, e.g.
            // (null, "Sofia") gives "Sofia".
            if (part != null && !part.isBlank()) {
                if (!text.isEmpty()) {
                    text.append(separator);
                }
                text.append(part.trim());
            }
        }
        return text.toString();
    }

    static String dash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    static String dateOrDash(LocalDate date) {
        return date == null ? "-" : FoodSafetyView.DAY.format(date);
    }

    /** UTF-8 CSV with a BOM and ';' separators. */
    void exportSuppliersCsv() {
        // Exports what the table shows now, so an active search filter limits the file to matching
        // rows.
        List<SupplierRow> rows = new ArrayList<>(view.supplierTable.getItems());
        if (rows.isEmpty()) {
            view.showStatus("Няма доставчици за записване.", true);
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Запази доставчиците за Excel");
        chooser.setInitialFileName("dostavchici-babh-" + LocalDate.now(view.SOFIA) + ".csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV за Excel", "*.csv"));
        File file = chooser.showSaveDialog(view.getScene() == null ? null : view.getScene().getWindow());
        if (file == null) {
            return;
        }
        // The leading BOM lets Excel detect UTF-8 and show Cyrillic correctly.
        StringBuilder sb = new StringBuilder("\ufeff");
        sb.append("Име;ЕИК;ДДС №;Адрес;Телефон;Контакт / МОЛ;Рег. № БАБХ;Доставя;Първа доставка;Последна доставка\r\n");
        for (SupplierRow r : rows) {
            sb.append(csv(nameOf(r.partner()))).append(';')
                    .append(csv(dash(r.partner().eik()))).append(';')
                    .append(csv(dash(r.partner().vatNumber()))).append(';')
                    .append(csv(addressOf(r.partner()))).append(';')
                    .append(csv(phoneOf(r.partner()))).append(';')
                    .append(csv(contactOf(r.partner()))).append(';')
                    .append(csv(dash(r.partner().foodAgencyNumber()))).append(';')
                    .append(csv(deliverySummary(r))).append(';')
                    .append(csv(dateOrDash(r.firstDelivery()))).append(';')
                    .append(csv(dateOrDash(r.lastDelivery()))).append("\r\n");
        }
        try {
            // Runs before any write so the guard can stop file output.
            SimulationGuard.checkFile();
            Files.writeString(file.toPath(), sb.toString(), StandardCharsets.UTF_8);
            view.showStatus("Записано: " + file.getName(), false);
        } catch (IOException e) {
            view.showStatus("Файлът не може да се запише: " + e.getMessage(), true);
        }
    }

    static String csv(String value) {
        if (value == null) {
            return "";
        }
        // Line breaks become spaces so each record stays on one line; quotes are doubled per CSV
        // quoting rules.
        String escaped = value.replace("\"", "\"\"").replace("\r", " ").replace("\n", " ");
        // Only fields holding ';' or '"' are quoted, since ';' is the separator.
        return escaped.contains(";") || escaped.contains("\"") ? "\"" + escaped + "\"" : escaped;
    }

    /**
     * "Печат PDF" for the register: writes the shown rows to a temporary PDF via {@link SupplierRegisterPdf} and
     * opens it with the OS default PDF viewer for printing. The company heading is fetched best-effort from the
     * profile — a missing profile just omits the name rather than blocking the print. Generation and opening
     * run through {@code runAsync}.
     */
    void exportSuppliersPdf() {
        // Copied on the FX thread because the rows are then read on the background thread.
        List<SupplierRow> rows = new ArrayList<>(view.supplierTable.getItems());
        if (rows.isEmpty()) {
            view.showStatus("Няма доставчици за печат.", true);
            return;
        }
        view.banner().progress("Подготвяне на PDF…");
        // Taken before the background task so the heading date matches the moment of the click.
        LocalDate today = LocalDate.now(view.SOFIA);
        view.runAsync(() -> {
            // Called outside the try so a missing profile yields a null name and the print still
            // goes ahead.
            String companyName = companyNameForHeading();
            try {
                SimulationGuard.checkFile();
                Path file = Files.createTempFile("dostavchici-babh-", ".pdf");
                SupplierRegisterPdf.write(file.toFile(), companyName, today,
                        SupplierRegisterPdf.lines(rows, FoodSafetySuppliersTab::pdfLineOf));
                // The temp file stays until the JVM exits, so the viewer can still open it after
                // this task returns.
                file.toFile().deleteOnExit();
                Desktop.getDesktop().open(file.toFile());
                return file;
            } catch (Exception e) {
                // Every failure, including file creation and the OS viewer, is rethrown as
                // ApiException with status 0 so runAsync reports it like an API error.
                throw new ApiException("PDF-ът не може да се отвори: " + e.getMessage(), 0);
            }
        }, file -> view.showStatus("PDF-ът е отворен за печат.", false));
    }

    /** Flattens one supplier row into the printable tuple, in the register's column order. */
    static SupplierRegisterPdf.Line pdfLineOf(SupplierRow r) {
        return new SupplierRegisterPdf.Line(
                nameOf(r.partner()),
                dash(r.partner().eik()),
                dash(r.partner().vatNumber()),
                addressOf(r.partner()),
                phoneOf(r.partner()),
                contactOf(r.partner()),
                dash(r.partner().foodAgencyNumber()),
                deliverySummary(r),
                dateOrDash(r.firstDelivery()),
                dateOrDash(r.lastDelivery()));
    }

    /** Best-effort company heading for the PDF header. */
    String companyNameForHeading() {
        try {
            CompanyProfileResponse company = view.api.get("/api/company-profile", CompanyProfileResponse.class);
            return company == null ? null : company.name();
        } catch (ApiException notSetOrUnavailable) {
            return null;
        }
    }
}
