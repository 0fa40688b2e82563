/*
 * Loads the accounting summary for one month and one location choice, lays it out as a heading, a
 * count legend, a per-rate sales table with a totals line, a purchases line and a checks table,
 * and saves the matching ZIP package to a file the user picks. Requests start through show or a
 * picker change and go through load. Each load takes a new number from the shared counter asked,
 * and only the latest one may render or report an error. render keeps the summary in shown and
 * enables the download button only when its sales were read. downloadPackage streams the ZIP into
 * a temp sibling, reads its directory, and only then moves it over the chosen file.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.AccountingDtos;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * The accountant package tab: the month's figures for one model (selected location or the whole
 * firm), with a button that saves the package as a ZIP.
 *
 * <p>The summary arrives as JSON and is laid out as-is. The ZIP is requested only on "Свали пакета"
 * and streamed into the chosen file.
 */
public final class AccountantPackagePane extends VBox {

    static final String SECTION_TITLE = "Счетоводител";

    /**
     * Label of the download button, used when that field is initialised.
     */
    static final String DOWNLOAD_TEXT = "Свали пакета (ZIP)";

    /** Read timeout of the summary request, in seconds. */
    static final int SUMMARY_SECONDS = 300;

    /** Read timeout of the package download, in seconds. */
    static final int DOWNLOAD_SECONDS = 300;

    /**
     * Formats check dates with a two-digit day and month and a four-digit year, separated by dots.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * LLLL is the standalone month name, so in the Bulgarian locale the heading shows the month in
     * its nominative form followed by the year.
     */
    private static final DateTimeFormatter MONTH =
            DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("bg"));

    private static final String RED = "#c0392b";
    private static final String AMBER = "#b7791f";

    /**
     * Fixed row height and header height of the rate table; its preferred height is RATE_HEADER +
     * ROW × rows + 2, so three rows give 32 + 84 + 2 = 118.
     */
    private static final double ROW = 28.0;
    private static final double RATE_HEADER = 32.0;

    private final ApiClient api;
    /**
     * Receives a message and a flag; the code passes true for errors and alerts and false for
     * progress text.
     */
    private final BiConsumer<String, Boolean> banner;

    private final Label heading = new Label();
    private final Label counts = new Label();
    private final Label purchases = new Label();
    private final Label checksTitle = new Label("Проверки");

    private final TableView<RateRow> rateTable = new TableView<>();
    /**
     * The totals line under the rate table; render writes one summed amount per figure column into
     * it.
     */
    private final TotalsRow<RateRow> rateTotals;
    /**
     * Kept in the same order as FIGURES: the i-th column shows the i-th figure, so render can put
     * the sum of FIGURES.get(i) under figureColumns.get(i). Reordering one list without the other
     * puts totals under the wrong columns.
     */
    private final List<TableColumn<RateRow, String>> figureColumns;
    /**
     * Accessors for the eight amount figures, in the column order of figureColumns.
     */
    private static final List<Function<RateRow, BigDecimal>> FIGURES = List.of(
            row -> row.turnover().base(), row -> row.turnover().vat(),
            row -> row.invoiced().base(), row -> row.invoiced().vat(),
            row -> row.creditDue().base(), row -> row.creditDue().vat(),
            row -> row.withoutInvoice().base(), row -> row.withoutInvoice().vat());

    private final TableView<AccountingDtos.Check> checkTable = new TableView<>();
    private final LocationPicker place =
            new LocationPicker(false, "ДДС декларацията е на фирмата - „Всички обекти“; по обект - за проверка");
    private final Button download = new Button(DOWNLOAD_TEXT);

    /**
     * Defaults to the current month until show is called.
     */
    private YearMonth month = YearMonth.now();
    /**
     * The last rendered summary, null until the first render; downloadPackage reads its
     * salesAvailable flag and suggested file name.
     */
    private AccountingDtos.Summary shown;
    /**
     * Bumped by every load; callbacks compare their captured value with it, so a slower, older
     * response cannot overwrite a newer one.
     */
    private int asked;

    /**
     * Builds both tables and the layout and wires the picker to load; the constructor itself never
     * calls load, so nothing is fetched until show or a picker change.
     */
    public AccountantPackagePane(ApiClient api, BiConsumer<String, Boolean> banner) {
        super(8);
        this.api = api;
        this.banner = banner;

        heading.getStyleClass().add("kpi");
        heading.setWrapText(true);
        heading.setMinHeight(Region.USE_PREF_SIZE);
        // The minimum height is set to the preferred height so the VBox cannot squeeze a wrapped
        // label below the height of its lines.
        for (Label note : List.of(counts, purchases)) {
            note.getStyleClass().add("text-muted");
            note.setWrapText(true);
            note.setMinHeight(Region.USE_PREF_SIZE);
            note.setMaxWidth(Double.MAX_VALUE);
        }
        checksTitle.getStyleClass().add("kpi");

        TableColumn<RateRow, String> rate = text("Ставка", 70, row -> percent(row.rate()));
        TableColumn<RateRow, String> group = text("Група", 56, RateRow::group);
        TableColumn<RateRow, String> turnoverBase = money("Оборот ДО", row -> row.turnover().base());
        TableColumn<RateRow, String> turnoverVat = money("Оборот ДДС", row -> row.turnover().vat());
        TableColumn<RateRow, String> invoicedBase = money("Фактурирано ДО", row -> row.invoiced().base());
        TableColumn<RateRow, String> invoicedVat = money("Фактурирано ДДС", row -> row.invoiced().vat());
        TableColumn<RateRow, String> creditBase = money("Дължими КИ ДО", row -> row.creditDue().base());
        TableColumn<RateRow, String> creditVat = money("Дължими КИ ДДС", row -> row.creditDue().vat());
        TableColumn<RateRow, String> restBase = money("Без фактура ДО", row -> row.withoutInvoice().base());
        TableColumn<RateRow, String> restVat = money("Без фактура ДДС", row -> row.withoutInvoice().vat());
        rateTable.getColumns().setAll(List.of(rate, group, turnoverBase, turnoverVat,
                invoicedBase, invoicedVat, creditBase, creditVat, restBase, restVat));
        rateTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        rateTable.setPlaceholder(EmptyState.of("Няма продажби през месеца."));
        rateTable.setFixedCellSize(ROW);
        // Starting height with room for three rows, before any data; render recomputes it from the
        // real row count.
        rateTable.setPrefHeight(RATE_HEADER + ROW * 3 + 2);
        rateTable.setMinHeight(Region.USE_PREF_SIZE);
        // The totals row wraps rateTable, and its pane, not rateTable itself, is what goes into
        // the layout.
        rateTotals = TotalsRow.under(rateTable);
        figureColumns = List.of(turnoverBase, turnoverVat, invoicedBase, invoicedVat,
                creditBase, creditVat, restBase, restVat);

        TableColumn<AccountingDtos.Check, String> severity =
                text("Важност", 96, check -> severityName(check.severity()));
        // Inline fill so the checks read at a glance.
        severity.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // The cell takes the whole Check from its row because the displayed text is the
                // translated name; colour is chosen from the raw severity code.
                AccountingDtos.Check check =
                        empty || getTableRow() == null ? null : getTableRow().getItem();
                setText(empty ? null : item);
                // ERROR is bold red, WARNING amber, and any other severity grey; empty cells get
                // no style, so reused cells drop the old colour.
                setStyle(check == null ? ""
                        : "ERROR".equals(check.severity()) ? "-fx-text-fill: #c0392b; -fx-font-weight: bold;"
                        : "WARNING".equals(check.severity()) ? "-fx-text-fill: #b7791f;"
                        : "-fx-text-fill: #666666;");
            }
        });
        TableColumn<AccountingDtos.Check, String> date =
                text("Дата", 88, check -> check.date() == null ? "" : DAY.format(check.date()));
        TableColumn<AccountingDtos.Check, String> document =
                text("Документ", 200, check -> check.document() == null ? "" : check.document());
        TableColumn<AccountingDtos.Check, String> description =
                text("Описание", 520, AccountingDtos.Check::description);
        TableColumn<AccountingDtos.Check, String> amount =
                money("Сума", AccountingDtos.Check::amount);
        checkTable.getColumns().setAll(List.of(severity, date, document, description, amount));
        checkTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        checkTable.setPlaceholder(EmptyState.of("Няма какво да се провери."));
        // Each row shows the full description as a tooltip and updates it whenever the row is
        // given a different check.
        checkTable.setRowFactory(table -> {
            TableRow<AccountingDtos.Check> row = new TableRow<>();
            row.itemProperty().addListener((observable, old, check) -> row.setTooltip(
                    check == null ? null : new Tooltip(check.description())));
            return row;
        });

        // The picker is refreshed before the change listener is attached.
        place.refresh();
        place.onChange(this::load);
        download.getStyleClass().add("accent");
        download.setTooltip(new Tooltip("Целият пакет за месеца: резюме и отчет по чл. 119 (PDF), "
                + "дневниците за продажби и покупки, Z отчетите, фактурите с PDF, касовата книга "
                + "и проверките (CSV за Excel)"));
        download.setOnAction(event -> downloadPackage());
        // Enabled by render() once the month's sales have been read.
        download.setDisable(true);

        Label salesTitle = new Label("Продажби по ставки - Z отчетите на месеца");
        salesTitle.getStyleClass().add("kpi");
        Label hint = new Label("„Без фактура“ е ред 81 от дневника за продажби (отчетът по "
                + "чл. 119 ЗДДС): оборотът на фискалните устройства след сторно, без фактурираното. "
                + "Група А събира 0 % и освободените доставки.");
        hint.getStyleClass().add("text-muted");
        hint.setWrapText(true);
        hint.setMinHeight(Region.USE_PREF_SIZE);
        VBox ratePane = rateTotals.pane();
        ratePane.setMinHeight(Region.USE_PREF_SIZE);

        getChildren().addAll(heading, counts, salesTitle, ratePane, hint,
                purchases, checksTitle, checkTable);
        // The checks table takes any spare vertical space; the elements above keep their preferred
        // heights.
        VBox.setVgrow(checkTable, Priority.ALWAYS);
    }

    /** Toolbar controls: the location picker and the download button. */
    public Node[] actions() {
        // The picker and the button share one HBox so they stay together in the toolbar.
        HBox box = new HBox(6, place.node(), download);
        box.setAlignment(Pos.CENTER_LEFT);
        return new Node[]{box};
    }

    /**
     * Sets the month before load, because query reads the field; the picker is refreshed first so
     * its location choice is up to date.
     */
    public void show(YearMonth month) {
        this.month = month;
        place.refresh();
        load();
    }

    /**
     * The month renders as year-dash-month, and the picker appends its location part.
     */
    private String query() {
        return "month=" + month + place.query();
    }

    private void load() {
        // Captures the ticket and the month, so a late error still names the month that was asked
        // for, even if month has changed since.
        int mine = ++asked;
        YearMonth requested = month;
        // The button stays off while a summary is loading, so a download cannot be started for
        // figures that are about to be replaced.
        download.setDisable(true);
        heading.setText(requested.format(MONTH) + " - чета месеца…");
        String path = "/api/expenses/accountant-package/summary?" + query();
        Background.run(
                () -> (AccountingDtos.Summary) api.get(path, api.objectMapper().constructType(AccountingDtos.Summary.class),
                        SUMMARY_SECONDS),
                summary -> {
                    // Stale responses are dropped silently.
                    if (mine == asked) {
                        render(summary);
                    }
                },
                error -> {
                    // Errors from superseded loads are dropped as well, so they raise no banner.
                    if (mine == asked) {
                        heading.setText(requested.format(MONTH));
                        banner.accept(error, true);
                    }
                });
    }

    void render(AccountingDtos.Summary summary) {
        shown = summary;
        // A null choice means the whole firm.
        String place = this.place.chosen() == null ? "всички обекти" : this.place.chosenName();
        // The month comes from the server's summary, not from the field, so the heading matches
        // the figures shown. YearMonth.parse expects the year-month form.
        heading.setText(YearMonth.parse(summary.month()).format(MONTH)
                + " · " + place
                + (summary.companyName() == null ? "" : " · " + summary.companyName())
                + (summary.preliminary() ? " · ПРЕДВАРИТЕЛЕН" : "")
                + (summary.salesAvailable() ? "" : " · ⚠ продажбите не се прочетоха"));
        heading.setStyle(summary.salesAvailable() ? "" : "-fx-text-fill: #c0392b;");
        counts.setText(countsText(summary));
        rateTable.getItems().setAll(rateRows(summary));
        // An empty table still gets one row of height, 32 + 28 + 2 = 62, so the placeholder stays
        // visible.
        rateTable.setPrefHeight(RATE_HEADER + ROW * Math.max(1, rateTable.getItems().size()) + 2);
        // Sums each figure over the shown rows; with no rows the reduction yields ZERO, displayed
        // as 0,00.
        for (int i = 0; i < FIGURES.size(); i++) {
            BigDecimal sum = rateTable.getItems().stream().map(FIGURES.get(i))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            rateTotals.set(figureColumns.get(i), money(sum));
        }
        purchases.setText(purchasesText(summary));
        checksTitle.setText("Проверки: " + summary.errors() + " грешки, "
                + summary.warnings() + " за внимание");
        checksTitle.setStyle(summary.errors() > 0 ? "-fx-text-fill: #c0392b;" : "");
        // A null checks list is shown as an empty table.
        checkTable.getItems().setAll(summary.checks() == null ? List.of() : summary.checks());
        // Downloading is allowed only when the server could read the month's sales.
        download.setDisable(!summary.salesAvailable());
        // Server notes go to the banner, flagged when the sales could not be read.
        if (summary.notes() != null && !summary.notes().isEmpty()) {
            banner.accept(String.join(" ", summary.notes()), !summary.salesAvailable());
        }
    }

    /** The RateTotal lists zipped by rate: ALL known rates, zero where a column is missing. */
    static List<RateRow> rateRows(AccountingDtos.Summary summary) {
        TreeSet<BigDecimal> rates = new TreeSet<>(Comparator.reverseOrder());
        for (List<AccountingDtos.RateTotal> column : List.of(nz(summary.turnover()),
                nz(summary.invoiced()), nz(summary.creditNotesDue()), nz(summary.withoutInvoice()))) {
            column.forEach(total -> rates.add(total.vatPercent()));
        }
        List<RateRow> rows = new ArrayList<>();
        for (BigDecimal rate : rates) {
            AccountingDtos.RateTotal turnover = at(summary.turnover(), rate);
            AccountingDtos.RateTotal without = at(summary.withoutInvoice(), rate);
            rows.add(new RateRow(rate,
                    turnover.group() == null || turnover.group().isEmpty()
                            ? without.group() : turnover.group(),
                    turnover, at(summary.invoiced(), rate), at(summary.creditNotesDue(), rate),
                    without));
        }
        return rows;
    }

    /** The count legend under the heading. */
    static String countsText(AccountingDtos.Summary summary) {
        return "Фискални устройства: " + summary.devices()
                + " · Z отчети: " + summary.zReports()
                + " · Бонове: " + summary.receipts()
                + " · Фактури: " + summary.invoices()
                + " · Върнати/анулирани: " + summary.returns()
                + " · Доставки: " + summary.deliveries()
                + " (в дневника за покупки: " + summary.deliveriesInLedger() + ")"
                + " · Разходи с ДДС: " + summary.expensesWithVat()
                + " · Валута: " + (summary.currency() == null ? "EUR" : summary.currency());
    }

    /**
     * Builds the one-line purchases summary: a "no deliveries" note when the list is null or
     * empty, then one base/VAT pair per rate, the amount without credit right only when it is
     * non-null and non-zero, and always the VAT on expenses, which is blank when null.
     */
    static String purchasesText(AccountingDtos.Summary summary) {
        StringBuilder line = new StringBuilder("Покупки (дневник за покупки):");
        if (nz(summary.purchases()).isEmpty()) {
            line.append(" няма доставки с данъчен документ");
        }
        for (AccountingDtos.RateTotal total : nz(summary.purchases())) {
            line.append(' ').append(percent(total.vatPercent()))
                    .append(" - ДО ").append(money(total.base()))
                    .append(", ДДС ").append(money(total.vat())).append(';');
        }
        if (summary.purchasesWithoutCredit() != null
                && summary.purchasesWithoutCredit().signum() != 0) {
            line.append(" без право на кредит ").append(money(summary.purchasesWithoutCredit())).append(" €;");
        }
        line.append(" ДДС по разходите с ДДС ").append(money(summary.expensesVat())).append(" €.");
        return line.toString();
    }

    /**
     * Works only from the rendered summary, so the package always matches what is on screen.
     */
    private void downloadPackage() {
        AccountingDtos.Summary summary = shown;
        if (summary == null || !summary.salesAvailable()) {
            banner.accept("Първо покажи месеца - пакетът е за показания месец.", true);
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Запази пакета за счетоводителя");
        // Falls back to "schetovoditel-" plus the year-month and ".zip" when the server suggests
        // no name.
        chooser.setInitialFileName(summary.fileName() == null
                ? "schetovoditel-" + month + ".zip" : summary.fileName());
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ZIP архив", "*.zip"));
        // Without a scene the dialog opens with no owner window.
        File target = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        // A null target means the user cancelled; nothing is requested.
        if (target == null) {
            return;
        }
        String path = "/api/expenses/accountant-package?" + query();
        // The button is given back only if no newer load started meanwhile; otherwise that load's
        // render decides.
        int ticket = asked;
        download.setDisable(true);
        // False marks this as progress rather than an error.
        banner.accept("Пакетът се изготвя и записва…", false);
        // The body goes into a sibling temp file first; only a complete archive replaces the
        // chosen file.
        Background.run(
                () -> save(path, target.toPath()),
                saved -> {
                    if (ticket == asked) {
                        download.setDisable(false);
                    }
                    // The success message is flagged when some invoices came without their PDF.
                    banner.accept(savedText(saved), saved.missingPdfs() > 0);
                },
                error -> {
                    if (ticket == asked) {
                        download.setDisable(false);
                    }
                    banner.accept(error, true);
                });
    }

    /** Outcome of one package download: the file and how many invoice PDFs it could not carry. */
    record Saved(Path file, int missingPdfs) {}

    /**
     * Streams the package into a temp sibling of the chosen file and replaces the target only
     * once it is complete.
     */
    Saved save(String path, Path target) {
        // Declared outside the try blocks so the finally below can remove the temp file.
        Path part;
        try {
            // Runs before any file is created, so if it throws, nothing is left on disk.
            SimulationGuard.checkFile();
            // Creating the temp file in the target's own directory keeps the later move within one
            // directory.
            part = Files.createTempFile(target.toAbsolutePath().getParent(), "schetovoditel-", ".part");
        } catch (IOException e) {
            // Wraps the I/O failure in ApiException with its message, so the error callback shows
            // why the location could not be written.
            throw new ApiException(
                    "Файлът не може да се запише там: " + e.getMessage(), 0);
        }
        try {
            // REPLACE_EXISTING is needed because createTempFile has already made the empty file;
            // without it, Files.copy throws FileAlreadyExistsException.
            api.getStreamed(path, body -> Files.copy(body, part, StandardCopyOption.REPLACE_EXISTING),
                    DOWNLOAD_SECONDS);
            // Reading the archive before the move makes a torn download fail instead of
            // replacing the chosen file.
            int missing = missingPdfs(part);
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            return new Saved(target, missing);
        } catch (IOException e) {
            throw new ApiException(
                    "Пакетът не можа да се запише: " + e.getMessage(), 0);
        } finally {
            try {
                // After a successful move the temp file is gone and this does nothing; after a
                // failure it removes the partial file.
                Files.deleteIfExists(part);
            } catch (IOException ignored) {
                // best effort
            }
        }
    }

    /**
     * Counts the invoices a written package carries without a PDF. Opening the archive reads its
     * directory, so a torn file fails instead of counting zero.
     */
    static int missingPdfs(Path packageZip) {
        // Entry names are decoded as UTF-8 because the prefix being matched is Cyrillic.
        try (ZipFile table = new ZipFile(packageZip.toFile(), StandardCharsets.UTF_8)) {
            int missing = 0;
            for (Enumeration<? extends ZipEntry> entries = table.entries();
                    entries.hasMoreElements();) {
                String name = entries.nextElement().getName();
                // Each entry under the missing-PDF prefix counts as one invoice without its PDF.
                if (name.startsWith(MISSING_PDF_PREFIX)) {
                    missing++;
                }
            }
            return missing;
        } catch (IOException e) {
            // Any read failure means the archive is unusable; the exception escapes before the
            // move, so the chosen file is never replaced.
            throw new ApiException("Пакетът дойде непълен (връзката "
                    + "прекъсна или сървърът спря по средата) и не е записан. Опитай пак.", 0);
        }
    }

    /** Entry-name prefix of an invoice the package carries without its PDF. */
    static final String MISSING_PDF_PREFIX = "Фактури/ЛИПСВА-";

    /**
     * Reports the file name and size, and adds the missing-PDF count with singular or plural
     * wording when it is not zero.
     */
    static String savedText(Saved saved) {
        String text = "Пакетът е записан: " + saved.file().getFileName()
                + " (" + kilobytes(saved.file()) + " KB)";
        if (saved.missingPdfs() == 0) {
            return text;
        }
        return text + ". Без PDF в пакета: " + saved.missingPdfs()
                + (saved.missingPdfs() == 1 ? " фактура" : " фактури")
                + " - виж 00_Резюме.pdf и 07_Проверки.csv.";
    }

    private static long kilobytes(Path file) {
        try {
            // Rounds down to whole kilobytes but shows at least 1, so a 500-byte file reads 1 KB;
            // if the size cannot be read it shows 0.
            return Math.max(1, Files.size(file) / 1024);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Null or any unknown code falls through to the informational label.
     */
    static String severityName(String severity) {
        return "ERROR".equals(severity) ? "Грешка"
                : "WARNING".equals(severity) ? "Внимание"
                : "Информация";
    }

    /**
     * Matches by compareTo, so scale differences such as 9 and 9.00 still match; entries with a
     * null rate are skipped. When nothing matches it returns a zeroed total with an empty group,
     * so callers never get null.
     */
    private static AccountingDtos.RateTotal at(List<AccountingDtos.RateTotal> list, BigDecimal rate) {
        for (AccountingDtos.RateTotal total : nz(list)) {
            if (total.vatPercent() != null && total.vatPercent().compareTo(rate) == 0) {
                return total;
            }
        }
        return new AccountingDtos.RateTotal(rate, "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    /**
     * Treats a null list from the JSON as empty, so loops and isEmpty checks need no null guard.
     */
    private static <T> List<T> nz(List<T> list) {
        return list == null ? List.of() : list;
    }

    /** Two-decimal amount, bg style ("192,98"). */
    static String money(BigDecimal value) {
        // Rounds half up to two places and swaps the decimal point for a comma: 192.975 becomes
        // 192,98. Null gives an empty string.
        return value == null ? "" : value.setScale(2, RoundingMode.HALF_UP)
                .toPlainString().replace('.', ',');
    }

    /**
     * Drops trailing zeros and uses a decimal comma: 9.50 becomes "9,5 %", and null gives an empty
     * string.
     */
    static String percent(BigDecimal rate) {
        if (rate == null) {
            return "";
        }
        BigDecimal scaled = rate.stripTrailingZeros();
        // stripTrailingZeros turns 20.00 into 2E+1, with a negative scale; resetting the scale to
        // 0 gives the plain integer 20.
        scaled = scaled.scale() < 0 ? scaled.setScale(0) : scaled;
        return scaled.toPlainString().replace('.', ',') + " %";
    }

    /**
     * Read-only text column; the cell value is computed from the row each time the table asks for
     * it.
     */
    private static <T> TableColumn<T, String> text(
            String title, double width, Function<T, String> value) {
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(cell -> new SimpleStringProperty(value.apply(cell.getValue())));
        return column;
    }

    /**
     * Every amount column shares the fixed preferred width of 110 and the bg money format.
     */
    private static <T> TableColumn<T, String> money(String title, Function<T, BigDecimal> value) {
        TableColumn<T, String> column =
                text(title, 110, row -> money(value.apply(row)));
        // Amounts align right so the eye reads them in a line.
        column.setStyle("-fx-alignment: CENTER-RIGHT;");
        return column;
    }

    /** One rate row of the sales table. */
    record RateRow(
            BigDecimal rate, String group, AccountingDtos.RateTotal turnover,
            AccountingDtos.RateTotal invoiced, AccountingDtos.RateTotal creditDue,
            AccountingDtos.RateTotal withoutInvoice) {}
}
