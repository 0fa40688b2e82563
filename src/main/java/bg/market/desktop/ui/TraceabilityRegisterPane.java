/*
 * Shows a food traceability register for a chosen date range: incoming deliveries in one table,
 * outgoing sales, returns and write-offs in a second, and read-only legacy manual entries in a
 * third box that stays hidden until the server returns some. load builds a from/to query and
 * fetches the register on a worker thread. render then fills the tables, the company line and the
 * warnings on the JavaFX thread, and a generation counter drops answers from superseded loads.
 * After a render, the PDF button asks the server for a PDF of that same period and opens it with
 * the desktop's default program. Width listeners hide the least needed columns when a table gets
 * too narrow, and messages go either to a page banner set by reportTo or to an inline label.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.TraceabilityDtos;

import java.awt.Desktop;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * "Регистър за проследимост на храните" - входящи доставки (една стъпка назад) и изходящи храни
 * и брак (една стъпка напред) за избран период, плюс старите ръчни записи, ако има такива.
 */
public final class TraceabilityRegisterPane extends VBox {

    /**
     * The default period and the DAY_TIME formatter both use this zone, so "today" and the shown
     * times do not depend on the machine's zone.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * withZone makes the formatter convert instant-based values into Sofia wall-clock time before
     * the pattern is applied; it is used for the outgoing rows' timestamps.
     */
    private static final DateTimeFormatter DAY_TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(SOFIA);

    /**
     * Used for both the register JSON and the PDF bytes; in this pane both calls run inside
     * runAsync, never on the JavaFX thread.
     */
    private final ApiClient api;
    /** Текущият период - от началото на месеца до днес. */
    private final DatePicker from = new DatePicker(LocalDate.now(SOFIA).withDayOfMonth(1));
    /**
     * load reads the range back from these pickers after applying any arguments, so button clicks
     * and direct calls share one path.
     */
    private final DatePicker to = new DatePicker(LocalDate.now(SOFIA));

    /** Фирмените данни - един ред над двете таблици. */
    private final Label company = new Label();
    /** Предупрежденията, когато няма общо банер-съобщение. */
    private final Label status = new Label();

    /**
     * render rewrites this text with the row count appended, so the initial text only shows before
     * the first successful load.
     */
    private final Label incomingTitle = new Label("Входящи храни - една стъпка назад");
    private final TableView<TraceabilityDtos.RegisterIncoming> incoming = new TableView<>();
    private final Label outgoingTitle = new Label("Изходящи храни - една стъпка напред - и брак");
    private final TableView<TraceabilityDtos.RegisterOutgoing> outgoing = new TableView<>();
    /** Старите ръчни записи - само за четене. */
    private final Label manualLegacyTitle = new Label("Ръчни записи (стари)");
    private final Label manualLegacyHint = new Label(
            "От изключения дневник „Проследимост“ - записано на ръка, докато е бил включен, "
                    + "преди да бъде оттеглен.");
    private final TableView<TraceabilityDtos.ManualLegacyEntry> manualLegacy = new TableView<>();
    /** Скрита, докато няма записи. */
    private final VBox manualLegacyBox = new VBox(4);

    /**
     * Stays disabled until render has stored a register, and again while a PDF request is running.
     */
    private final Button pdfButton = new Button("PDF");

    /**
     * openPdf takes the period from this last rendered register rather than from the pickers, so
     * the PDF matches the rows on screen even if the pickers were changed afterwards.
     */
    private TraceabilityDtos.Register register;
    /**
     * Each load that passes validation increments this and captures the new value; its callbacks
     * only act if it is still current. Example: load A gets 1 and load B gets 2; if A answers
     * last, 1 != 2 and A's result is dropped.
     */
    private long generation;
    /** Общото банер-съобщение на страницата; без него предупрежденията отиват в етикета. */
    private StatusBanner banner;

    public TraceabilityRegisterPane(ApiClient api) {
        this.api = api;
        setSpacing(6);
        setPadding(new Insets(8));
        getStyleClass().add("traceability-pane");
        // The stylesheet is optional: if the resource is not on the classpath the pane keeps the
        // default styling.
        URL css = TraceabilityRegisterPane.class.getResource("/traceability.css");
        if (css != null) {
            getStylesheets().add(css.toExternalForm());
        }

        // Период + зареждане + PDF.
        from.setPrefWidth(130);
        to.setPrefWidth(130);
        Button show = new Button("Покажи");
        show.getStyleClass().add("accent");
        // Passes the picker values through load, which sets them again and reads them back
        // unchanged.
        show.setOnAction(e -> load(from.getValue(), to.getValue()));
        pdfButton.setDisable(true);
        pdfButton.setOnAction(e -> openPdf());
        HBox toolbar = new HBox(8, new Label("Период от:"), from, new Label("до:"), to, show, pdfButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        company.getStyleClass().add("text-muted");
        // Binding both managed and visible to non-empty text makes the line take no space until
        // render sets it.
        company.managedProperty().bind(company.textProperty().isNotEmpty());
        company.visibleProperty().bind(company.textProperty().isNotEmpty());

        status.setWrapText(true);
        // Hidden and unmanaged until showStatus reveals it, so an empty label does not leave a
        // gap.
        status.setVisible(false);
        status.setManaged(false);

        incomingTitle.getStyleClass().add("title-4");
        outgoingTitle.getStyleClass().add("title-4");

        TableColumn<TraceabilityDtos.RegisterIncoming, String> inDate =
                text("Дата", 80, r -> date(r.date()));
        TableColumn<TraceabilityDtos.RegisterIncoming, String> inDocument =
                text("Документ", 180, r -> dash(r.documentLabel()));
        TableColumn<TraceabilityDtos.RegisterIncoming, String> inSupplier =
                text("Доставчик", 150, r -> dash(r.supplierName()));
        TableColumn<TraceabilityDtos.RegisterIncoming, String> inEik =
                text("ЕИК", 84, r -> dash(r.supplierEik()));
        TableColumn<TraceabilityDtos.RegisterIncoming, String> inBabh =
                text("Рег. № БАБХ", 96, r -> dash(r.supplierFoodAgencyNumber()));
        TableColumn<TraceabilityDtos.RegisterIncoming, String> inFood =
                text("Храна", 190, r -> dash(r.articleName()));
        TableColumn<TraceabilityDtos.RegisterIncoming, String> inQty =
                number("Количество", 76, r -> qty(r.quantity()));
        TableColumn<TraceabilityDtos.RegisterIncoming, String> inBatch =
                text("Партида", 84, r -> dash(r.batchNumber()));
        TableColumn<TraceabilityDtos.RegisterIncoming, String> inLot =
                text("Лот на доставчика", 116, r -> dash(r.supplierLot()));
        TableColumn<TraceabilityDtos.RegisterIncoming, String> inExpiry =
                text("Годен до", 76, r -> date(r.expiryDate()));
        TableColumn<TraceabilityDtos.RegisterIncoming, String> inProducer =
                text("Производител / произход", 160,
                        r -> join(" · ", r.producerName(), r.countryOfOrigin()));
        // Клетката показва кратък знак за дневника, а пълният текст е в подсказката.
        TableColumn<TraceabilityDtos.RegisterIncoming, String> inControl = withWholeTextOnHover(
                text("Входящ контрол", 260,
                        r -> dash(controlCell(r.control()))),
                r -> dash(controlCellTooltip(r.control())));
        // This order is the display order; the list passed to inOrderOfNeed below ranks the same
        // columns by importance, which is a separate order.
        incoming.getColumns().setAll(inDate, inDocument, inSupplier, inEik, inBabh, inFood,
                inQty, inBatch, inLot, inExpiry, inProducer, inControl);
        // Initial hint only; load replaces it with a loading text, and render or the error
        // callback replaces that.
        incoming.setPlaceholder(new Label("Избери период и натисни „Покажи“."));

        // A missing timestamp is shown as "-", like the other missing values.
        TableColumn<TraceabilityDtos.RegisterOutgoing, String> outWhen =
                text("Кога", 112, r -> r.at() == null ? "-" : DAY_TIME.format(r.at()));
        TableColumn<TraceabilityDtos.RegisterOutgoing, String> outKind =
                text("Вид", 140, r -> dash(r.kindLabel()));
        TableColumn<TraceabilityDtos.RegisterOutgoing, String> outDocument =
                text("Документ", 220, r -> dash(r.document()));
        TableColumn<TraceabilityDtos.RegisterOutgoing, String> outRecipient =
                text("Получател / унищожаване", 190, r -> dash(r.recipientName()));
        TableColumn<TraceabilityDtos.RegisterOutgoing, String> outEik =
                text("ЕИК", 84, r -> dash(r.recipientEik()));
        TableColumn<TraceabilityDtos.RegisterOutgoing, String> outFood =
                text("Храна", 190, r -> dash(r.articleName()));
        TableColumn<TraceabilityDtos.RegisterOutgoing, String> outQty =
                number("Количество", 76, r -> qty(r.quantity()));
        TableColumn<TraceabilityDtos.RegisterOutgoing, String> outLots =
                text("Партиди", 180, r -> shares(r.lots()));
        TableColumn<TraceabilityDtos.RegisterOutgoing, String> outNote =
                text("Бележка", 180, r -> dash(r.note()));
        outgoing.getColumns().setAll(outWhen, outKind, outDocument, outRecipient, outEik,
                outFood, outQty, outLots, outNote);
        // Left empty until render, so the loading and error texts appear only in the incoming
        // table.
        outgoing.setPlaceholder(new Label(""));

        // Both tables use the same fixed row height of 26, which also applies to the legacy table
        // below.
        incoming.setFixedCellSize(26);
        outgoing.setFixedCellSize(26);

        // Последната колона поема свободното място.
        incoming.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        outgoing.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // Колоните по важност: при тясна таблица първо се скриват последните.
        inOrderOfNeed(incoming, List.of(inDate, inDocument, inFood, inQty, inSupplier, inBatch,
                inExpiry, inLot, inEik, inBabh, inProducer, inControl), INCOMING_LEAST);
        inOrderOfNeed(outgoing, List.of(outWhen, outKind, outDocument, outFood, outQty, outRecipient, outLots,
                outEik, outNote), OUTGOING_LEAST);

        VBox upper = new VBox(4, incomingTitle, incoming);
        VBox lower = new VBox(4, outgoingTitle, outgoing);
        VBox.setVgrow(incoming, Priority.ALWAYS);
        VBox.setVgrow(outgoing, Priority.ALWAYS);

        // Each half gets half the height at first; the Vgrow settings let both tables fill their
        // half.
        SplitPane split = new SplitPane(upper, lower);
        split.setOrientation(Orientation.VERTICAL);
        split.setDividerPositions(0.5);
        VBox.setVgrow(split, Priority.ALWAYS);

        // Старите ръчни записи: под двете таблици, скрити до първия стар запис.
        manualLegacyTitle.getStyleClass().add("title-4");
        manualLegacyHint.getStyleClass().add("text-muted");
        manualLegacyHint.setWrapText(true);
        // The received and expiry dates of legacy entries arrive as text and are only passed
        // through dash, not reformatted like the LocalDate columns.
        manualLegacy.getColumns().setAll(
                text("Дата", 80, r -> date(r.entryDate())),
                text("Стока", 170, r -> dash(r.goods())),
                text("Партида", 90, r -> dash(r.batchNumber())),
                text("Доставчик", 150, r -> dash(r.supplierName())),
                text("Документ №", 110, r -> dash(r.documentNumber())),
                text("Получена", 84, r -> dash(r.receivedDate())),
                text("Годен до", 84, r -> dash(r.expiryDate())),
                text("Реализирана / преместена към", 170, r -> dash(r.destination())),
                text("Попълнил", 120, r -> dash(r.completedBy())));
        manualLegacy.setFixedCellSize(26);
        manualLegacy.setPrefHeight(120);
        manualLegacyBox.getChildren().setAll(manualLegacyTitle, manualLegacyHint, manualLegacy);
        // render shows the box only when the register has legacy entries.
        manualLegacyBox.setVisible(false);
        manualLegacyBox.setManaged(false);

        // Top-to-bottom order: toolbar, company line, warning label, the split tables, and the
        // optional legacy box.
        getChildren().addAll(toolbar, company, status, split, manualLegacyBox);
    }

    /** Отваря регистъра в отделен прозорец и веднага зарежда текущия период. */
    public static void openWindow(Window owner, ApiClient api) {
        // Creates a fresh pane per window, so each window has its own period, generation counter
        // and register.
        TraceabilityRegisterPane pane = new TraceabilityRegisterPane(api);
        Dialog<Void> dialog = new Dialog<>();
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle("Регистър за проследимост на храните");
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(pane);
        dialog.getDialogPane().getButtonTypes().add(new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE));

        dialog.getDialogPane().setPrefSize(1220, 600);
        // show returns at once, so the first load runs with the window already visible rather than
        // blocking the caller.
        dialog.show();
        // These sizes must match the 1240 and 640 used in the centering below. Example: an owner
        // 1600 wide at x=100 puts the dialog at 100 + 180 = 280; an owner narrower than 1240 gives
        // offset 0, which aligns the left edges.
        dialog.setWidth(1240);
        dialog.setHeight(640);
        // Центрира се върху собственика.
        if (owner != null) {
            dialog.setX(owner.getX() + Math.max(0, (owner.getWidth() - 1240) / 2));
            dialog.setY(owner.getY() + Math.max(0, (owner.getHeight() - 640) / 2));
        }
        // Passing null for both keeps the picker defaults, from the first of the month to today.
        pane.load(null, null);
    }

    /** Предупрежденията отиват в общото банер-съобщение, не в етикета. */
    public void reportTo(StatusBanner pageBanner) {
        this.banner = pageBanner;
        // Any warning already showing in the label is hidden, not moved to the banner; later
        // messages go to the banner.
        status.setVisible(false);
        status.setManaged(false);
    }

    /**
     * A null argument keeps that picker's current value. A reversed range shows a warning and
     * returns before clearing the tables or bumping generation, so a load already in flight can
     * still render.
     */
    public void load(LocalDate newFrom, LocalDate newTo) {
        if (newFrom != null) {
            from.setValue(newFrom);
        }
        if (newTo != null) {
            to.setValue(newTo);
        }
        LocalDate start = from.getValue();
        LocalDate end = to.getValue();
        clearStatus();
        if (start != null && end != null && end.isBefore(start)) {
            showStatus("Краят на периода е преди началото му.", false);
            return;
        }
        // With both ends set this gives "from=<start>&to=<end>" in ISO form. Only an end gives
        // "to=<end>", and neither gives an empty string, in which case the URL gets no "?" at all.
        String query = (start == null ? "" : "from=" + start)
                + (end == null ? "" : (start == null ? "" : "&") + "to=" + end);
        long mine = ++generation;
        // The old rows are cleared first so they never appear under the new period. The PDF button
        // is disabled because register still holds the previous period until render runs.
        incoming.getItems().clear();
        outgoing.getItems().clear();
        incoming.setPlaceholder(new Label("Зарежда се…"));
        pdfButton.setDisable(true);
        runAsync(() -> api.get("/api/traceability/register" + (query.isEmpty() ? "" : "?" + query),
                TraceabilityDtos.Register.class), result -> {
            // Only the newest load may render; older answers are ignored.
            if (mine == generation) {
                render(result);
            }
        }, error -> {
            if (mine == generation) {
                // A load error only replaces the incoming placeholder. The PDF button stays
                // disabled and the status label or banner is not used.
                incoming.setPlaceholder(new Label("Регистърът не се зареди: " + error));
            }
        });
    }

    /**
     * register must not be null, because its fields are read directly; its incoming, outgoing,
     * warnings and legacy lists may be null and are treated as empty.
     */
    public void render(TraceabilityDtos.Register register) {
        this.register = register;
        incoming.getItems().setAll(register.incoming() == null ? List.of() : register.incoming());
        outgoing.getItems().setAll(register.outgoing() == null ? List.of() : register.outgoing());
        incoming.setPlaceholder(new Label("Няма заприходени доставки в периода."));
        outgoing.setPlaceholder(new Label("Няма продажби на фирми, връщания или брак в периода."));
        // Броят на редовете влиза в заглавията.
        incomingTitle.setText("Входящи храни - една стъпка назад (" + incoming.getItems().size() + ")");
        outgoingTitle.setText("Изходящи храни - една стъпка напред - и брак (" + outgoing.getItems().size() + ")");

        // join skips null or blank parts, but the food agency part always appears because its
        // prefix is never blank. Example: name "X", no EIK and a blank address give "X · Рег. №
        // БАБХ: не е въведен".
        company.setText(register.company() == null ? "Данните на фирмата не са въведени."
                : join(" · ", register.company().name(),
                register.company().eik() == null ? null : "ЕИК " + register.company().eik(),
                register.company().address(),
                "Рег. № БАБХ: " + (register.company().foodAgencyNumber() == null
                        ? "не е въведен" : register.company().foodAgencyNumber())));

        // All warnings become one message, separated by "; " and ending in a period, and are shown
        // as a warning rather than an error.
        if (register.warnings() != null && !register.warnings().isEmpty()) {
            showStatus("Внимание: " + String.join("; ", register.warnings()) + ".", false);
        } else {
            // The banner is not cleared here; load already cleared it before the request.
            status.setVisible(false);
            status.setManaged(false);
        }

        List<TraceabilityDtos.ManualLegacyEntry> legacy =
                register.manualLegacyEntries() == null ? List.of() : register.manualLegacyEntries();
        manualLegacy.getItems().setAll(legacy);
        // Скрити, когато няма стари записи.
        manualLegacyBox.setVisible(!legacy.isEmpty());
        manualLegacyBox.setManaged(!legacy.isEmpty());
        // Enabled only after register has been stored, so openPdf always finds a period.
        pdfButton.setDisable(false);
    }

    /** Сървърът генерира PDF-а за показания период; отваря се с програмата по подразбиране. */
    private void openPdf() {
        // The local copy pins the period at click time, even if a later render replaces the field
        // while the download runs.
        TraceabilityDtos.Register shown = register;
        if (shown == null) {
            return;
        }
        // Disabled to prevent overlapping PDF requests; both callbacks below enable it again.
        pdfButton.setDisable(true);
        runAsync(() -> {
            byte[] bytes = api.getBytes("/api/traceability/register/pdf?from=" + shown.from()
                    + "&to=" + shown.to());
            // Временният файл се изтрива при изход от приложението.
            try {
                SimulationGuard.checkFile();
                Path file = Files.createTempFile("registar-prosledimost-", ".pdf");
                Files.write(file, bytes);
                file.toFile().deleteOnExit();
                Desktop.getDesktop().open(file.toFile());
                return file;
            } catch (Exception e) {
                throw new ApiException("PDF-ът не може да се отвори: "
                        + e.getMessage(), 0);
            }
        }, file -> pdfButton.setDisable(false),
                error -> {
                    pdfButton.setDisable(false);
                    // Sent as an error, so a page banner shows it with error styling.
                    showStatus("PDF-ът не се получи: " + error, true);
                });
    }

    /**
     * With a banner set, the label is left untouched and the banner shows a warning or an error.
     * Without one, the label is styled and shown for either kind.
     */
    private void showStatus(String text, boolean error) {
        if (banner != null) {
            if (error) {
                banner.error(text);
            } else {
                banner.warn(text);
            }
            return;
        }
        status.setText(text);
        status.setStyle("-fx-text-fill: #b7791f;");
        status.setVisible(true);
        status.setManaged(true);
    }

    /**
     * Clears both targets, because reportTo may be called after a message was already shown in the
     * label.
     */
    private void clearStatus() {
        if (banner != null) {
            banner.clear();
        }
        status.setVisible(false);
        status.setManaged(false);
    }

    /**
     * Formats each lot as batch, optional expiry and quantity. Example: a lot "A12" with an expiry
     * and quantity 2.500, plus a lot with no batch and quantity 1, gives "A12 (до <date>): 2,5; -:
     * 1".
     */
    private static String shares(List<TraceabilityDtos.LotShare> lots) {
        if (lots == null || lots.isEmpty()) {
            return "-";
        }
        return lots.stream()
                .map(l -> dash(l.batchNumber())
                        + (l.expiryDate() == null ? "" : " (до " + date(l.expiryDate()) + ")")
                        + ": " + qty(l.quantity()))
                .collect(Collectors.joining("; "));
    }

    /** Минималните ширини на колоните, в реда им по важност. */
    static final double[] INCOMING_LEAST =
            {80, 120, 120, 70, 100, 70, 76, 90, 84, 96, 110, 140};
    /**
     * Entry i is the minimum width of the i-th column in the importance list. The incoming widths
     * sum to 1156 and the outgoing ones to 854, so every column shows once a table's width minus
     * TABLE_EDGES reaches that sum.
     */
    static final double[] OUTGOING_LEAST =
            {96, 90, 110, 110, 64, 100, 100, 84, 100};
    /** Място за вертикалния скрол и рамката на таблицата. */
    static final double TABLE_EDGES = 20;

    /** Началата на текста от дневника, когато приемката не е записана в него. */
    private static final String JOURNAL_OFF_PREFIX = "не е записан - дневникът беше изключен";
    private static final String REFUSED_PREFIX = "не е записан - дневникът го отказа";
    /**
     * Matching uses startsWith, so the server's text must begin exactly with one of these.
     * Anything after the prefix is dropped from the cell but stays in the tooltip.
     */
    private static final String GAVE_UP_PREFIX = "не е записан - дневникът не отговори";

    /** Задава минималните ширини и скрива колоните, които не се събират при промяна на ширината. */
    private static void inOrderOfNeed(TableView<?> table,
                                      List<TableColumn<?, ?>> byNeed, double[] leasts) {
        // Sets the minimum widths once; after that, visibility is managed only by the width
        // listener.
        for (int i = 0; i < leasts.length; i++) {
            byNeed.get(i).setMinWidth(leasts[i]);
        }
        // The listener fires on every width change, including the first one from 0 when the table
        // is laid out, which gives the initial fit.
        table.widthProperty().addListener((observed, before, after) -> fit(table, byNeed, leasts));
    }

    private static void fit(TableView<?> table, List<TableColumn<?, ?>> byNeed, double[] leasts) {
        double width = table.getWidth();
        // Skips the zero width a table has before its first layout.
        if (width <= 0) {
            return;
        }
        // Example: an incoming table 700 wide leaves 680. The running sums go 80, 200, 320, 390,
        // 490, 560, 636, then 726, which exceeds 680 at index 7. So the seven most needed columns
        // stay and lot, EIK, BABH number, producer and control are hidden.
        int shown = columnsThatFit(width - TABLE_EDGES, leasts);
        for (int i = 0; i < leasts.length; i++) {
            TableColumn<?, ?> column = byNeed.get(i);
            if (column.isVisible() != (i < shown)) {
                column.setVisible(i < shown);
            }
        }
    }

    /** Колко колони се събират в ширината по минималните си ширини; поне една. */
    static int columnsThatFit(double width, double[] leasts) {
        double used = 0;
        for (int i = 0; i < leasts.length; i++) {
            used += leasts[i];
            if (used > width) {
                return Math.max(1, i);
            }
        }
        return leasts.length;
    }

    /**
     * A null row gives an empty string; otherwise value must handle null fields itself, which the
     * callers do through dash, date and qty.
     */
    private static <S> TableColumn<S, String> text(String title, double width,
                                                   Function<S, String> value) {
        TableColumn<S, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(cell -> new SimpleStringProperty(
                cell.getValue() == null ? "" : value.apply(cell.getValue())));
        return column;
    }

    /** Кратък знак за дневника плюс показанията на входящия контрол. */
    static String controlCell(TraceabilityDtos.IncomingControl control) {
        // Without a journal text the whole control, which may be null, is formatted by controlOf.
        // Otherwise a short journal tag comes first. Example: an off-journal text with readings R
        // gives "дневник: изключен · R".
        if (control == null || control.journal() == null || control.journal().isBlank()) {
            return ArticleTraceabilityPane.controlOf(control);
        }
        String readings = readingsOf(control);
        return controlTag(control.journal()) + (readings.isEmpty() ? "" : " · " + readings);
    }

    /**
     * Same structure as controlCell, but it keeps the full journal text after "дневник: ", so the
     * hover shows what the cell shortens.
     */
    static String controlCellTooltip(TraceabilityDtos.IncomingControl control) {
        if (control == null || control.journal() == null || control.journal().isBlank()) {
            return ArticleTraceabilityPane.controlOf(control);
        }
        String readings = readingsOf(control);
        return "дневник: " + control.journal() + (readings.isEmpty() ? "" : " · " + readings);
    }

    /** Съкращава известните случаи, в които дневникът не е записал приемката. */
    private static String controlTag(String journal) {
        // An unrecognised journal text is returned whole, without a "дневник:" prefix.
        if (journal.startsWith(JOURNAL_OFF_PREFIX)) {
            return "дневник: изключен";
        }
        if (journal.startsWith(REFUSED_PREFIX)) {
            return "дневник: отказан";
        }
        return journal.startsWith(GAVE_UP_PREFIX) ? "дневник: без отговор" : journal;
    }

    /** Показанията на контрола без текста на дневника. */
    private static String readingsOf(TraceabilityDtos.IncomingControl control) {
        // The control is rebuilt with the same values and its last component set to null, so
        // controlOf formats only the readings. The argument order must follow the record's
        // component order.
        return ArticleTraceabilityPane.controlOf(new TraceabilityDtos.IncomingControl(
                control.receivedTemperature(), control.packagingOk(), control.labelOk(),
                control.accompanyingDocument(), control.note(), control.acceptedBy(),
                control.acceptedAt(), null));
    }

    /** Показва пълния текст на реда като подсказка върху клетката. */
    static <S> TableColumn<S, String> withWholeTextOnHover(
            TableColumn<S, String> column, Function<S, String> tooltipText) {
        // The default cell is replaced so each cell can carry a tooltip; it shows the same text a
        // plain cell would.
        column.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                // "-" означава "няма данни" - без подсказка.
                if (empty || item == null || item.isBlank() || "-".equals(item)) {
                    setTooltip(null);
                    return;
                }
                // The tooltip text is computed from the row item, not from the cell text; without
                // a row item it falls back to the cell's own text.
                S row = getTableRow() == null ? null : getTableRow().getItem();
                String full = row == null ? null : tooltipText.apply(row);
                // A blank full text also falls back to the cell text, so a shown value always has
                // some tooltip.
                setTooltip(new Tooltip(full == null || full.isBlank() ? item : full));
            }
        });
        return column;
    }

    private static <S> TableColumn<S, String> number(String title, double width,
                                                     Function<S, String> value) {
        TableColumn<S, String> column = text(title, width, value);
        // Right alignment keeps quantity digits lined up under each other.
        column.setStyle("-fx-alignment: CENTER-RIGHT;");
        return column;
    }

    private static String qty(BigDecimal value) {
        // Uses a decimal comma and no trailing zeros. Example: 12.500 gives "12,5", and 100.00
        // becomes 1E+2 after stripping but prints as "100" through toPlainString.
        return value == null ? "-" : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    private static String date(LocalDate date) {
        // Missing dates are shown as "-", like other missing values.
        return date == null ? "-" : DAY.format(date);
    }

    private static String dash(String value) {
        // Blank strings count as missing too, so whitespace-only values also become "-".
        return (value == null || value.isBlank()) ? "-" : value;
    }

    /**
     * Example: " · " with "A", null, "" and "B" gives "A · B"; when every part is null or blank
     * the result is an empty string.
     */
    private static String join(String separator, String... parts) {
        return Arrays.stream(parts)
                .filter(p -> p != null && !p.isBlank())
                .collect(Collectors.joining(separator));
    }

    /** Изпълнява заявката на фонова нишка и връща резултата или грешката в нишката на JavaFX. */
    private <T> void runAsync(Supplier<T> call, Consumer<T> onSuccess, Consumer<String> onError) {
        // Each call gets its own thread, and both results and errors come back through
        // Platform.runLater, so the callbacks can touch controls.
        Thread worker = new Thread(() -> {
            try {
                T result = call.get();
                Platform.runLater(() -> onSuccess.accept(result));
            } catch (ApiException e) {
                // ApiException messages go through ArticleTraceabilityPane.readable; any other
                // exception is reported with its toString after a fixed prefix.
                Platform.runLater(() -> onError.accept(ArticleTraceabilityPane.readable(e)));
            } catch (Exception e) {
                Platform.runLater(() -> onError.accept("Неочаквана грешка: " + e));
            }
        }, "traceability-register-call");
        // As a daemon thread, an unfinished request does not keep the application running after
        // the windows close.
        worker.setDaemon(true);
        worker.start();
    }
}
