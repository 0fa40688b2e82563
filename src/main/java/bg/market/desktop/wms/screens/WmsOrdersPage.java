/*
 * Shows the stores' orders for one delivery date in three sections: orders with their lines, the
 * collection into supplier draft orders, and the allocation of stock to stores. Every office call
 * goes through WmsAsync.run with the banner, a status text, a work lambda and a handler that puts
 * the result into the tables. load fills the two id-to-label maps, and the column lambdas read
 * them to show names instead of ids. Changing the date, pressing refresh, showing the page and
 * finishing an allocation all call load.
 */
package bg.market.desktop.wms.screens;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.dto.WarehouseDtos;
import bg.market.desktop.dto.WmsOfficeDtos;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.wms.WmsAsync;
import bg.market.desktop.wms.WmsDialogs;
import bg.market.desktop.wms.WmsOffice;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Заявките на магазините за дадена дата. Отляво заявките, отдясно редовете в избраната;
 * оттук се прави сборът към доставчиците и разпределението на стоката по магазини.
 */
public final class WmsOrdersPage extends ModulePage {

    /**
     * The only source of data and actions here; every fetch, collect, allocate, send and document
     * download goes through it.
     */
    private final WmsOffice office;
    /** По подразбиране - утре. */
    final DatePicker date = new DatePicker(LocalDate.now().plusDays(1));

    final TableView<WmsOfficeDtos.Order> orders = new TableView<>();
    /**
     * Filled by the selection listener on orders, never directly from the office.
     */
    final TableView<WmsOfficeDtos.OrderLine> lines = new TableView<>();

    /** Чернови по доставчици след сбора. */
    final TableView<WarehouseDtos.PurchaseOrder> drafts = new TableView<>();
    /**
     * Articles the last collection could not assign to any supplier, with requested, available and
     * missing quantities.
     */
    final TableView<WmsOfficeDtos.Unsupplied> unsupplied = new TableView<>();

    /** Разпределеното по магазини от последното разпределяне. */
    final TableView<WmsOfficeDtos.AllocationLine> shared = new TableView<>();
    final Label allocationWords = new Label();

    final Button collect = new Button("Сбор");
    final Button allocate = new Button("Разпредели");

    /**
     * Filled in load and never cleared, so labels from earlier loads stay and a repeated id
     * overwrites its entry. A column whose id is missing here falls back to String.valueOf(id),
     * which is "null" for a null id.
     */
    private final Map<UUID, String> storeNames = new HashMap<>();
    private final Map<UUID, String> articleNames = new HashMap<>();

    public WmsOrdersPage(WmsOffice office) {
        super("wms-orders");
        this.office = office;
        getStyleClass().add("wms-screen");

        orders.getColumns().add(text("Магазин",
            o -> storeNames.getOrDefault(o.storeId(), String.valueOf(o.storeId()))));
        // Appends a marker to the translated status when the order is locked, shown as "after the
        // end".
        orders.getColumns().add(text("Състояние",
            o -> statusWords(o.status()) + (o.locked() ? " · след края" : "")));
        orders.getColumns().add(text("Редове",
            o -> String.valueOf(o.lines() == null ? 0 : o.lines().size())));
        orders.getColumns().add(text("Изпратил", o -> o.createdBy() == null ? "" : o.createdBy()));
        orders.setPlaceholder(new Label("Няма заявки за тази дата."));
        orders.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // A null selection or an order with null lines gives an empty list, so the right table
        // never keeps lines from a previous order.
        orders.getSelectionModel().selectedItemProperty().addListener((obs, was, order) ->
            lines.getItems().setAll(order != null && order.lines() != null ? order.lines() : List.of()));

        lines.getColumns().add(text("Артикул",
            l -> articleNames.getOrDefault(l.articleId(), String.valueOf(l.articleId()))));
        lines.getColumns().add(text("Иска", l -> plain(l.requestedQuantity())));
        // A null allocated quantity shows a dash, so "not allocated yet" stays visible apart from
        // an allocated zero.
        lines.getColumns().add(text("Ще получи",
            l -> l.allocatedQuantity() == null ? "—" : plain(l.allocatedQuantity())));
        lines.getColumns().add(text("Кратност",
            l -> l.multipleOf() == null ? "" : plain(l.multipleOf())));
        lines.getColumns().add(text("Бележка", l -> l.note() == null ? "" : l.note()));
        lines.setPlaceholder(new Label("Избери заявка отляво."));
        lines.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        addSection("orders", "Заявки", new SplitPane(orders, lines));

        drafts.getColumns().add(text("Доставчик", p -> p.supplierName() == null ? "" : p.supplierName()));
        drafts.getColumns().add(text("Поръчка", p -> p.orderNumber() == null ? "" : p.orderNumber()));
        drafts.getColumns().add(text("Редове", p -> String.valueOf(p.lineCount())));
        // Prefers the readable status label and falls back to the raw status code.
        drafts.getColumns().add(text("Състояние", p -> p.statusLabel() != null ? p.statusLabel() : p.status()));
        drafts.getColumns().add(actions());
        drafts.setPlaceholder(new Label(
            "Натисни „Сбор“ - заявките стават поръчки към доставчиците."));
        drafts.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        unsupplied.getColumns().add(text("Без доставчик: артикул",
            u -> articleNames.getOrDefault(u.articleId(), String.valueOf(u.articleId()))));
        unsupplied.getColumns().add(text("Искат", u -> plain(u.requested())));
        unsupplied.getColumns().add(text("На склад", u -> plain(u.available())));
        unsupplied.getColumns().add(text("Липсва", u -> plain(u.needed())));
        unsupplied.setPlaceholder(new Label("Всеки артикул има доставчик."));
        unsupplied.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // Only drafts grows with the section; unsupplied keeps its preferred height below it.
        VBox.setVgrow(drafts, Priority.ALWAYS);
        addSection("collection", "Сбор", new VBox(10, drafts, unsupplied));

        shared.getColumns().add(text("Магазин",
            a -> storeNames.getOrDefault(a.storeId(), String.valueOf(a.storeId()))));
        shared.getColumns().add(text("Артикул",
            a -> articleNames.getOrDefault(a.articleId(), String.valueOf(a.articleId()))));
        shared.getColumns().add(text("Поискано", a -> plain(a.requested())));
        shared.getColumns().add(text("Разпределено", a -> plain(a.allocated())));
        shared.setPlaceholder(new Label(
            "Натисни „Разпредели“ - стоката се разпределя по изпратените заявки."));
        shared.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        VBox.setVgrow(shared, Priority.ALWAYS);
        addSection("allocation", "Разпределение", new VBox(10, allocationWords, shared));

        Button refresh = new Button("Обнови");
        refresh.setOnAction(e -> load());

        // Fires on every date change, including clearing the picker; load itself ignores a null
        // date.
        date.valueProperty().addListener((obs, was, now) -> load());

        collect.getStyleClass().add("accent");
        collect.setTooltip(new Tooltip(
            "Заявките за датата стават чернови поръчки към доставчиците"));
        allocate.setTooltip(new Tooltip(
            "Стоката на склад се разпределя по изпратените заявки"));
        collect.setOnAction(e -> collect());
        allocate.setOnAction(e -> allocate());

        HBox bar = new HBox(8, new Label("Доставка на"), date, refresh, collect, allocate);
        bar.setAlignment(Pos.CENTER_LEFT);
        setActions(bar);

        // Loads once the page is shown, rather than during construction.
        onShown(this::load);
    }

    /**
     * Each call to the cell value factory wraps a fresh computed string, so a cell shows a
     * snapshot. It changes only when the table re-reads its items, for example after setAll or
     * replaceAll.
     */
    private static <T> TableColumn<T, String> text(String title,
        Function<T, String> value) {
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new SimpleStringProperty(value.apply(cell.getValue())));
        return column;
    }

    /** 1000 показва като „1000“, а не „1E+3“ (toPlainString). */
    static String plain(BigDecimal value) {
        // stripTrailingZeros alone can switch to exponent form: 1000.00 becomes 1E+3, and
        // toPlainString then gives "1000". Likewise 2.50 gives "2.5", and null gives an empty
        // string.
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * Unknown codes pass through unchanged and null gives an empty string, so a new server status
     * still shows as its raw code.
     */
    static String statusWords(String status) {
        if (status == null) {
            return "";
        }
        return switch (status) {
            case "OPEN" -> "отворена";
            case "SUBMITTED" -> "изпратена";
            case "ALLOCATED" -> "разпределена";
            case "CLOSED" -> "приключена";
            default -> status;
        };
    }

    /** Бутоните на чернова поръчка. */
    private TableColumn<WarehouseDtos.PurchaseOrder, WarehouseDtos.PurchaseOrder> actions() {
        TableColumn<WarehouseDtos.PurchaseOrder, WarehouseDtos.PurchaseOrder> column = new TableColumn<>("");
        column.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue()));
        // New buttons are built on each updateItem. Send is enabled only when the status equals
        // exactly "DRAFT", so a replaced row that is already sent re-renders with it disabled.
        column.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(WarehouseDtos.PurchaseOrder order, boolean empty) {
                super.updateItem(order, empty);
                if (empty || order == null) {
                    setGraphic(null);
                    return;
                }
                Button pdf = new Button("PDF");
                pdf.setOnAction(e -> openPdf(order));
                Button csv = new Button("CSV");
                csv.setOnAction(e -> saveCsv(order));
                Button send = new Button("Изпрати");
                send.setDisable(!"DRAFT".equals(order.status()));
                send.setOnAction(e -> send(order));
                setGraphic(new HBox(6, pdf, csv, send));
            }
        });
        // Wide enough for the three buttons side by side.
        column.setMinWidth(220);
        return column;
    }

    /**
     * Bundles the three fetched lists, so a single result handler applies them together.
     */
    private record Loaded(List<WmsOfficeDtos.Order> orders,
                          List<WmsOfficeDtos.Store> stores,
                          List<WmsOfficeDtos.ArticleName> names) {
    }

    /**
     * A null date stops here before any call is made. A null article-name list becomes empty,
     * while orders and stores are used as returned.
     */
    void load() {
        LocalDate day = date.getValue();
        if (day == null) {
            return;
        }
        WmsAsync.run(banner(), "Зареждане на заявките…", () -> {
            List<WmsOfficeDtos.ArticleName> names = office.articleNames().items();
            return new Loaded(office.orders(day), office.stores(),
                names == null ? List.of() : names);
        }, loaded -> {
            // The maps are filled before the orders are set, so the new rows render with labels
            // instead of raw ids.
            loaded.stores().forEach(s -> storeNames.put(s.id(), s.label()));
            loaded.names().forEach(n -> articleNames.put(n.id(), n.label()));
            orders.getItems().setAll(loaded.orders());
            // Cleared explicitly so the lines of an order from the previous date do not linger.
            lines.getItems().clear();
        });
    }

    // ----------------------------------------------------------------------- сбор

    private void collect() {
        LocalDate day = date.getValue();
        WmsAsync.run(banner(), "Сбор на заявките…", () -> office.collect(day), this::showCollection);
    }

    void showCollection(WmsOfficeDtos.Collection result) {
        // A null list from the server becomes an empty table instead of failing in setAll.
        drafts.getItems().setAll(result.orders() == null ? List.of() : result.orders());
        unsupplied.getItems().setAll(result.withoutSupplier() == null ? List.of() : result.withoutSupplier());

        select("collection");

        // Отчетът казва и колко артикула са останали без доставчик.
        int none = unsupplied.getItems().size();
        // Example: 3 drafts and 1 unsupplied article give "...: 3 orders to suppliers, 1 article
        // without supplier."; 2 use the plural form "артикула"; 0 ends right after the draft count
        // with a period.
        banner().ok("Сбор за " + result.date() + ": " + drafts.getItems().size()
            + " поръчки към доставчици"
            + (none == 0 ? "."
            : ", " + none + (none == 1 ? " артикул" : " артикула") + " без доставчик."));
    }

    // --------------------------------------------------------------- разпределение

    private void allocate() {
        LocalDate day = date.getValue();
        WmsAsync.run(banner(), "Разпределяне…", () -> office.allocate(day), this::showAllocation);
    }

    void showAllocation(WmsOfficeDtos.Allocation result) {
        shared.getItems().setAll(result.lines() == null ? List.of() : result.lines());

        // Example: 5 orders with 2 waiting give "5 orders allocated, 2 waiting for their store's
        // end."; with 0 waiting the sentence ends after "allocated".
        allocationWords.setText(result.orders() + " заявки разпределени"
            + (result.waitingForCutoff() > 0
            ? ", " + result.waitingForCutoff() + " чакат края на магазина си." : "."));

        select("allocation");

        // Заявките се презареждат, за да покажат разпределените количества.
        load();
    }

    // ----------------------------------------------------- изпращане към доставчик

    /** Текстът на питането преди изпращане. */
    static String sendWords(WarehouseDtos.PurchaseOrder order) {
        // A null order number leaves the gap empty, and a null supplier name falls back to the
        // generic "the supplier"; the text tells the user that the documents must be sent by hand.
        return "Поръчка " + (order.orderNumber() == null ? "" : order.orderNumber())
            + " към " + (order.supplierName() == null ? "доставчика" : order.supplierName())
            + " ще се отбележи като изпратена. Програмата не праща нищо на доставчика - "
            + "изпрати му PDF-а или CSV-то сам.";
    }

    /**
     * The office call runs only after the user confirms; cancelling leaves the order untouched.
     */
    private void send(WarehouseDtos.PurchaseOrder order) {
        if (!WmsDialogs.confirm("Изпрати поръчката", sendWords(order), this)) {
            return;
        }
        WmsAsync.run(banner(), "Изпращане…", () -> office.send(order.id()), sent -> {
            // The returned order replaces every row with the same id, so its status and send
            // button update without reloading the drafts.
            drafts.getItems().replaceAll(o -> Objects.equals(o.id(), sent.id()) ? sent : o);
            banner().ok("Поръчка " + sent.orderNumber() + " е изпратена.");
        });
    }

    // ------------------------------------------------------------------ документи

    private void openPdf(WarehouseDtos.PurchaseOrder order) {
        // The bytes are fetched outside the try, so a failed download propagates as it is instead
        // of through the PDF message below.
        WmsAsync.run(banner(), "Подготвяне на PDF…", () -> {
            byte[] bytes = office.bytes(WmsOffice.pdfPath(order.id()));
            try {
                // Runs before any file is created, so it can stop the write and the open.
                SimulationGuard.checkFile();
                Path file = Files.createTempFile("poruchka-", ".pdf");
                Files.write(file, bytes);
                // The temp file is removed when the JVM exits, not after viewing, so it stays
                // available to the opened viewer.
                file.toFile().deleteOnExit();
                Desktop.getDesktop().open(file.toFile());
                return file;
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("PDF-ът не можа да се отвори: " + e.getMessage());
            }
        }, file -> banner().ok("Поръчката е отворена за печат."));
    }

    /**
     * The save dialog is shown before the async work starts, so the chosen file is fixed before
     * any download.
     */
    private void saveCsv(WarehouseDtos.PurchaseOrder order) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Запази поръчката");
        // Defaults to the order number, or a generic name when it is null, with a .csv suffix.
        chooser.setInitialFileName(
            (order.orderNumber() == null ? "poruchka" : order.orderNumber()) + ".csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));

        // A page not yet in a scene opens the dialog without an owner window.
        File file = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        // A cancelled dialog returns null, and nothing is downloaded.
        if (file == null) {
            return;
        }
        WmsAsync.run(banner(), "Записване…", () -> {
            byte[] bytes = office.bytes(WmsOffice.csvPath(order.id()));
            try {
                SimulationGuard.checkFile();
                Files.write(file.toPath(), bytes);
                return file;
            } catch (IOException e) {
                throw new IllegalStateException("Файлът не можа да се запише: " + e.getMessage());
            }
        }, saved -> banner().ok("Записано: " + saved.getName()));
    }
}
