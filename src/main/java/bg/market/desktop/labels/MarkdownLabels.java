package bg.market.desktop.labels;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.dto.MarkdownDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Scale;
import javafx.stage.Window;

/**
 * Етикет <b>„Намалени цени“ 58 × 40 мм (на ролка)</b>, табелата за рафта и списъкът
 * за преместване на намалените стоки.
 */
public final class MarkdownLabels {

    /** Стабилно id на шаблона в десигнера. */
    public static final String TEMPLATE_ID = "markdown-58x40";

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private MarkdownLabels() {
    }

    /**
     * Вграденият етикет; десигнерът може да го промени и запише под същото id.
     */
    public static LabelTemplate builtIn() {
        // Coordinates and sizes are in millimetres on the 58 × 40 label; the elements must stay
        // within those bounds.
        return new LabelTemplate(
            TEMPLATE_ID, "Намаление 58 × 40 (ролка)", 58.0, 40.0,
            LabelTemplate.Sheet.SINGLE, List.of(
                new LabelElement(LabelElement.Kind.TEXT, 1.0, 0.8, 56.0, 3.6,
                    "НАМАЛЕНИ ЦЕНИ - КРАТЪК СРОК", 6.5, true, LabelElement.Align.CENTER, false),
                new LabelElement(LabelElement.Kind.LINE, 1.0, 4.6, 56.0, 0.3, "", 1.0, false,
                    LabelElement.Align.LEFT, false),
                field("name", 1.5, 5.2, 55.0, 6.0, 8.0, true, LabelElement.Align.LEFT),
                field("previousPrice", 1.5, 11.5, 26.0, 5.0, 10.0, false, LabelElement.Align.LEFT),
                field("markdownPercent", 30.0, 10.8, 26.5, 6.5, 15.0, true, LabelElement.Align.RIGHT),
                field("price", 1.5, 16.5, 54.0, 10.0, 24.0, true, LabelElement.Align.LEFT),
                field("pricePerKg", 1.5, 27.5, 25.0, 3.6, 6.0, false, LabelElement.Align.LEFT),
                new LabelElement(LabelElement.Kind.TEXT, 1.5, 31.0, 25.0, 3.6,
                    "Годно до {годен_до}", 6.0, true, LabelElement.Align.LEFT, false),
                new LabelElement(LabelElement.Kind.TEXT, 1.5, 34.6, 25.0, 3.6,
                    "Важи до {важи_до}", 6.0, false, LabelElement.Align.LEFT, false),
                new LabelElement(LabelElement.Kind.BARCODE, 27.0, 27.0, 29.5, 12.5, "stickerCode", 6.0, false,
                    LabelElement.Align.CENTER, true)));
    }

    /** Поле, което се попълва от {@link LabelData} по ключ. */
    private static LabelElement field(String key, double x, double y, double w, double h, double pt, boolean bold,
                                      LabelElement.Align align) {
        // Here the text slot holds the LabelData key, not literal text.
        return new LabelElement(LabelElement.Kind.FIELD, x, y, w, h, key, pt, bold, align, false);
    }

    /**
     * Зарежда записания вариант по id, а при липса — вградения.
     */
    public static LabelTemplate template(LabelTemplates store) {
        // A template the designer saved under the same id takes precedence over the built-in one.
        return store.byId(TEMPLATE_ID).orElseGet(MarkdownLabels::builtIn);
    }

    /** Записва вградения шаблон в десигнера, ако още няма шаблон с това id. */
    public static void offerToDesigner(LabelTemplates store) {
        // Saves only when nothing exists yet, so designer edits are never overwritten.
        if (store.byId(TEMPLATE_ID).isEmpty()) {
            store.save(builtIn());
        }
    }

    // ------------------------------------------------------------------ данни

    /**
     * Разпределя DTO-то в полетата на {@link LabelData}.
     */
    public static LabelData data(MarkdownDtos.Markdown markdown) {
        // The argument order must match the LabelData constructor exactly; articleName fills both
        // of the first two slots, and the null slots are fields this label does not use.
        return new LabelData(
            markdown.articleName(),
            markdown.articleName(),
            markdown.newPrice(),
            unitPrice(markdown),
            null, null, null, null, null, null,
            null, null,
            markdown.unit(),
            null, null, null,
            markdown.expiryDate(),
            markdown.batchNumber(),
            null,
            markdown.previousPrice(),
            markdown.percent(),
            markdown.validUntil(),
            markdown.stickerCode());
    }

    /**
     * Цена за единица, както я подава сървърът в {@code Markdown.unitPrice}.
     */
    static BigDecimal unitPrice(MarkdownDtos.Markdown markdown) {
        return markdown.unitPrice();
    }

    /** Колко стикера от даден артикул: оставащото количество, закръглено нагоре, между 1 и 200. */
    public static int stickersFor(MarkdownDtos.Markdown markdown) {
        BigDecimal left = markdown.remainingQuantity();
        // Missing, zero or negative stock still yields one sticker, never zero.
        if (left == null || left.signum() <= 0) {
            return 1;
        }
        // Rounds up so a partial unit still gets a sticker. Example: 3.2 remaining gives 4, 0.5
        // gives 1, and 350 is capped at 200.
        return Math.max(1, Math.min(200, left.setScale(0, RoundingMode.CEILING).intValue()));
    }

    /**
     * Табелата за рафта: големи букви, черно на бяло.
     * Връща възел, а не страница — екранът я вгражда, {@link #printPage} я отпечатва.
     */
    public static Node shelfSign() {
        Label title = new Label("НАМАЛЕНИ ЦЕНИ");
        title.setFont(Font.font("System", FontWeight.BOLD, 72));
        Label range = new Label("Стоки с кратък срок на годност");
        range.setFont(Font.font("System", FontWeight.BOLD, 34));
        Label alert = new Label("Намалените стоки са отделени от останалите. На всеки артикул: "
            + "новата цена, предишната цена, процентът на намалението и срокът, "
            + "до който важи (ЗЗП чл. 6, 63-66).");
        alert.setFont(Font.font("System", 16));
        alert.setWrapText(true);
        alert.setTextAlignment(TextAlignment.CENTER);
        // Limits the width so that wrapText actually breaks the long text into lines inside the
        // sign.
        alert.setMaxWidth(640);
        VBox page = new VBox(28, title, range, alert);
        page.setAlignment(Pos.CENTER);
        page.setPadding(new Insets(60, 30, 60, 30));
        page.setPrefWidth(760);
        page.setStyle("-fx-background-color: white; -fx-border-color: black; -fx-border-width: 6;");
        for (Label label : java.util.List.of(title, range, alert)) {
            label.setStyle("-fx-text-fill: black;");
        }
        return page;
    }

    /**
     * Списъкът „Преместете на рафт“: таблица с отметка след преместването —
     * артикул, партида, годно до, брой, предишна/нова цена, %, важи до и стикер.
     * Връща страницата като възел; извикващият я подава на {@link #printPage}.
     *
     * @param place   обект/адрес — попада в подзаглавието; {@code null}/празно се пропуска
     * @param printed датата в подзаглавието
     */
    public static Node moveList(java.util.List<MarkdownDtos.Markdown> stock, String place,
                                LocalDate printed) {
        Label title = new Label("Преместете на рафт „Намалени цени“");
        title.setFont(Font.font("System", FontWeight.BOLD, 20));
        // A null or blank place drops the place together with its separator, so the line then
        // starts with the date.
        Label line = new Label((place == null || place.isBlank() ? "" :  (place + " · "))
            + DAY.format(printed) + " · отделно от останалите стоки, с обявата за намалението "
            + "(ЗЗП чл. 6 т. 4)");
        line.setFont(Font.font("System", 10));

        java.util.List<String> heads = java.util.List.of("Артикул", "Партида", "Годно до",
            "Брой", "Предишна", "Нова", "%", "Важи до", "Стикер", "✓");
        GridPane table = new GridPane();
        table.setHgap(10);
        table.setVgap(3);
        for (int c = 0; c < heads.size(); c++) {
            Label head = new Label(heads.get(c));
            head.setFont(Font.font("System", FontWeight.BOLD, 9));
            table.add(head, c, 0);
        }
        int row = 1;
        for (var item : stock) {
            // The order of cells must match the heads list above, since the column index c is
            // shared by both.
            String[] cells = {
                item.articleName(),
                item.batchNumber(),
                item.expiryDate() == null ? "" : DAY.format(item.expiryDate()),
                item.remainingQuantity() == null ? "" : item.remainingQuantity().stripTrailingZeros().toPlainString(),
                money(item.previousPrice()),
                money(item.newPrice()),
                item.percent() == null ? "" : "-" + item.percent().stripTrailingZeros().toPlainString() + " %",
                item.validUntil() == null ? "" : DAY.format(item.validUntil()),
                item.stickerCode(),
                "☐"};
            for (int c = 0; c < cells.length; c++) {
                // Null strings such as a missing batch or sticker code become empty cells instead
                // of the text "null".
                Label cell = new Label(cells[c] == null ? "" : cells[c]);
                cell.setFont(Font.font("System", 9));
                // The first column, the article name, gets a wider limit than the rest.
                cell.setMaxWidth(c == 0 ? 190 : 110);
                table.add(cell, c, row);
            }
            row++;
        }
        VBox page = new VBox(8, title, line, table);
        page.setPadding(new Insets(10));
        page.setStyle("-fx-background-color: white;");
        // lookupAll only finds nodes already in this tree; the explicit calls below also set the
        // colour for the title, the line and every table cell.
        page.lookupAll(".label").forEach(n -> n.setStyle("-fx-text-fill: black;"));
        title.setStyle("-fx-text-fill: black;");
        line.setStyle("-fx-text-fill: black;");
        table.getChildren().forEach(n -> n.setStyle("-fx-text-fill: black;"));
        return page;
    }

    /**
     * Two decimals rounded half up with a decimal comma. Example: 3.456 becomes "3,46 €"; null
     * becomes an empty string.
     */
    private static String money(BigDecimal price) {
        return price == null ? "" : price.setScale(2, RoundingMode.HALF_UP)
            .toPlainString().replace('.', ',') + " €";
    }

    /**
     * Отпечатва страница на избрания принтер — с мащабиране, ако
     * страницата не се побира в печатаемата зона.
     *
     * @return {@code false}, ако операторът затвори диалога, без да печата
     * @throws IllegalStateException ако на машината няма нито един принтер
     */
    public static boolean printPage(Node page, Window owner, boolean landscape) {
        // The guard runs before the printer job is created, so it takes effect before any dialog
        // opens.
        SimulationGuard.check();
        PrinterJob job = PrinterJob.createPrinterJob();
        // createPrinterJob returns null when the machine has no printer at all.
        if (job == null) {
            throw new IllegalStateException("Няма наличен принтер на тази машина.");
        }
        Printer printer = job.getPrinter();
        PageLayout layout = printer.createPageLayout(Paper.A4,
            landscape ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT,
            Printer.MarginType.DEFAULT);
        job.getJobSettings().setPageLayout(layout);
        // The layout set above is only the dialog's starting value; the operator can still change
        // it there.
        if (!job.showPrintDialog(owner)) {
            return false; // операторът е отказал — не е грешка
        }
        // В диалога може да е сменена и ориентацията, която е подал извикващият.
        layout = job.getJobSettings().getPageLayout();

        // The page is wrapped in a Group inside a scene of its own, not shown in any window, so that
        // CSS and layout have run before its bounds are measured; a node never shown has no size until then.
        Group holder = new Group(page);
        new Scene(holder);
        holder.applyCss();
        holder.layout();
        double w = page.getBoundsInParent().getWidth();
        double h = page.getBoundsInParent().getHeight();
        // Scale only shrinks, never enlarges: 1 caps it. Example: a page 900 wide on a printable
        // width of 540 gives 0.6; Math.max(1, …) keeps a zero-sized page from dividing by zero.
        double scale = Math.min(1, Math.min(layout.getPrintableWidth() / Math.max(1, w),
            layout.getPrintableHeight() / Math.max(1, h)));
        // setAll replaces any scale left from an earlier print of the same node, so repeated
        // prints do not compound the shrinking.
        page.getTransforms().setAll(new Scale(scale, scale));

        // The job is ended only when the page was accepted; otherwise it is cancelled so no
        // half-sent job stays open on the printer.
        boolean done = job.printPage(layout, holder);
        if (done) {
            job.endJob();
        } else {
            job.cancelJob();
        }
        return done;
    }
}
