package bg.market.desktop.labels;

import bg.market.desktop.SimulationGuard;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Scale;
import javafx.stage.Window;

/**
 * Prints labels through a JavaFX {@link PrinterJob}.
 *
 * <p>The page layout is created for the template, so the paper, the
 * orientation and the printable area fit it, and
 * {@link javafx.print.Printer#getDefaultPageLayout()} is never
 * asked for.
 */
public final class LabelPrintJob {

    /** How different a paper may be from the template, in mm, before no paper fits. */
    public static final double PAPER_TOLERANCE_MM = 4.0;

    /** What was printed, for the confirmation message. */
    public record Outcome(int labels, int pages, String printer, String paper) {

        public String text() {
            return "Изпратени " + labels
                    + (labels == 1 ? " етикет" : " етикета")
                    + " на " + pages
                    + (pages == 1 ? " страница" : " страници")
                    + " към „" + printer
                    + "“ (" + paper + ").";
        }
    }

    private LabelPrintJob() {
    }

    /**
     * Prints {@code items}, starting from position {@code startAt}
     * on the first page of an A4 sheet.
     *
     * @return what was printed, or {@code null} when the user cancelled
     */
    public static Outcome print(LabelTemplate template, List<LabelData> items,
                                int startAt, Window owner) {
        // Checked before anything else, so no output is made while the guard refuses.
        SimulationGuard.check();
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("Няма какво да се печата.");
        }

        // With a test target the labels go to a PDF instead of a printer
        Path testFile = LabelTestPdf.target();
        // A test target takes priority over every printer, so no dialogue is shown.
        if (testFile != null) {
            return LabelTestPdf.write(template, items, startAt, testFile);
        }

        // Warn when only print-to-file printers are installed
        List<String> installed = Printer.getAllPrinters().stream()
                .map(Printer::getName).toList();
        // Only asked when every installed printer is print-to-file or fax; an empty list also
        // counts, since allMatch holds on no names.
        if (onlyVirtual(installed) && !askWithoutRealPrinter(owner)) {
            return null;
        }

        // Start with the remembered printer while it is still installed
        Printer remembered = byName(LabelTemplates.shared().printer());
        // Without a remembered printer the system default printer is used; a null job means no
        // printer at all.
        PrinterJob job = remembered == null
                ? PrinterJob.createPrinterJob()
                : PrinterJob.createPrinterJob(remembered);
        if (job == null) {
            throw new IllegalStateException(
                    "Няма наличен принтер на тази машина.");
        }

        Printer first = job.getPrinter();
        // The layout is set before the dialogue, so the dialogue opens on the template's paper and
        // orientation.
        job.getJobSettings().setPageLayout(layoutFor(first, template));

        // When another printer was chosen in the dialogue and its paper
        // does not suit the template, use a layout made for that printer
        if (!job.showPrintDialog(owner)) {
            return null;
        }
        Printer printer = job.getPrinter();
        PageLayout layout = job.getJobSettings().getPageLayout();
        // Only a printer changed in the dialogue is checked again; a layout the user set for the
        // first printer is kept as chosen.
        if (printer != first && !suits(layout.getPaper(), template)) {
            PageLayout own = suitableLayout(printer, template);
            // When the new printer has no suitable paper, the layout from the dialogue stays as it
            // is.
            if (own != null) {
                layout = own;
                job.getJobSettings().setPageLayout(layout);
            }
        }

        int perPage = template.sheet().perPage();
        // Only an A4 sheet has cells to skip; startAt counts from 1 and is clamped to
        // 0..perPage-1, so on a 21-label sheet startAt 5 skips 4 cells and startAt 40 skips 20.
        int skip = template.sheet().a4()
                ? Math.min(perPage - 1, Math.max(0, startAt - 1)) : 0;
        // The skipped cells count as used, so 3 labels starting at cell 20 of 21 need 2 pages.
        int pages = pagesFor(items.size(), perPage, skip);
        // Bars and pictures are rendered for the printer's own dot size
        double dotMm = dotMm(printer);

        int next = 0;
        try {
            for (int page = 0; page < pages; page++) {
                Pane sheet = new Pane();
                sheet.setPrefSize(layout.getPrintableWidth(),
                        layout.getPrintableHeight());
                // The skip applies to the first page only; later pages start at cell 0.
                for (int cell = page == 0 ? skip : 0;
                     cell < perPage && next < items.size(); cell++) {
                    sheet.getChildren().add(
                            place(template, items.get(next++), cell, layout, dotMm));
                }
                // A page the printer refuses ends the run; the catch below cancels the job so no
                // partial job is left open.
                if (!job.printPage(layout, sheet)) {
                    throw new IllegalStateException("Принтерът не приеме страница "
                            + (page + 1) + " от " + pages + ".");
                }
            }
        } catch (RuntimeException e) {
            // Any failure while pages are built or sent cancels the job before the exception goes
            // on to the caller.
            job.cancelJob();
            throw e;
        }
        // A job that does not end counts as failed and the printer is not remembered.
        if (!job.endJob()) {
            throw new IllegalStateException("Принтерът не завърши печата.");
        }
        // Only a job the printer actually accepted is remembered
        LabelTemplates.shared().rememberPrinter(printer.getName());
        return new Outcome(items.size(), pages, printer.getName(),
                paperText(layout.getPaper()));
    }

    // --- Printer --------------------------------------------------

    /** The installed printer with that name, or {@code null}. */
    static Printer byName(String name) {
        if (name == null) {
            return null;
        }
        for (Printer printer : Printer.getAllPrinters()) {
            if (name.equals(printer.getName())) {
                return printer;
            }
        }
        return null;
    }

    /**
     * The size of a digital dot as the printer prints it, without
     * throwing: zero when the printer cannot be described at all.
     */
    public static double dotMmOf(String printerName) {
        // A failure to reach the printing system gives 0, the same as an unknown printer.
        try {
            Printer printer = byName(printerName);
            return printer == null ? 0 : dotMm(printer);
        } catch (RuntimeException noPrinting) {
            return 0;
        }
    }

    /** The size of one digital dot, as the printer prints it. */
    static double dotMm(Printer printer) {
        PrintResolution resolution = printer.getPrinterAttributes()
                .getDefaultPrintResolution();
        // Cross-feed resolution is dots per inch across the paper; 203 DPI gives 25.4 / 203 ≈
        // 0.125 mm. Zero means unknown.
        return resolution != null && resolution.getCrossFeedResolution() > 0
                ? 25.4 / resolution.getCrossFeedResolution() : 0;
    }

    // --- Layout ---------------------------------------------------

    /**
     * Whether a paper fits the template: A4 for a sheet, otherwise
     * the label size, either way round.
     */
    static boolean suits(Paper paper, LabelTemplate template) {
        // The A4 check uses 210 × 297 mm; both ways round pass, within PAPER_TOLERANCE_MM on each
        // side.
        return template.sheet().a4()
                ? near(paper, LabelTemplate.A4_WIDTH_MM, LabelTemplate.A4_HEIGHT_MM, PAPER_TOLERANCE_MM)
                : near(paper, template.widthMm(), template.heightMm(),
                        PAPER_TOLERANCE_MM);
    }

    /** Places one label at its cell on the page. */
    static Node place(LabelTemplate template, LabelData data,
                      int cell, PageLayout layout, double dotMm) {
        return place(template, data, cell,
                layout.getLeftMargin(), layout.getTopMargin(),
                layout.getPrintableWidth(), layout.getPrintableHeight(),
                dotMm);
    }

    /**
     * Places one label at its cell on an A4 sheet, or shrinks a
     * single label to the printable area when it does not fit.
     */
    static Node place(LabelTemplate template, LabelData data,
                      int cell, double leftMargin, double topMargin,
                      double printableWidth, double printableHeight,
                      double dotMm) {
        double ppm = LabelRenderer.PRINT_PX_PER_MM;
        Node label = LabelRenderer.renderForPrint(template, data, dotMm);
        if (template.sheet().a4()) {
            // Cell positions are measured from the paper edge, while the page is laid out inside
            // the margins, so the margin is subtracted.
            label.setLayoutX(template.sheet().xMm(cell, template.widthMm()) * ppm
                    - leftMargin);
            label.setLayoutY(template.sheet().yMm(cell, template.heightMm()) * ppm
                    - topMargin);
        } else {
            // A single label is only ever shrunk, never enlarged; fit is capped at 1.
            double fit = Math.min(1,
                    Math.min(printableWidth / (template.widthMm() * ppm),
                            printableHeight / (template.heightMm() * ppm)));
            if (fit < 1) {
                // The scale pivots on the top-left corner so the label keeps its origin.
                label.getTransforms().add(new Scale(fit, fit, 0, 0));
            }
        }
        return label;
    }

    /** How many pages a stack needs. */
    static int pagesFor(int count, int perPage, int skip) {
        // Rounds up: 25 labels, 21 per page and no skip gives (25 + 20) / 21 = 2 pages.
        return (count + skip + perPage - 1) / perPage;
    }

    /** The page layout for a template on the given printer. */
    static PageLayout layoutFor(Printer printer, LabelTemplate template) {
        PageLayout suitable = suitableLayout(printer, template);
        if (suitable != null) {
            return suitable;
        }
        // Nothing fits: the printer's default paper, turned to suit
        // the label, with hardware margins so the label can reach
        // the edge of the paper
        Paper paper = printer.getPrinterAttributes().getDefaultPaper();
        // Reached only for a single label with no paper within tolerance.
        return printer.createPageLayout(paper,
                orientationFor(paper, template.widthMm(), template.heightMm()),
                Printer.MarginType.HARDWARE_MINIMUM);
    }

    /** A layout the paper suits, or {@code null} when it does not. */
    static PageLayout suitableLayout(Printer printer, LabelTemplate template) {
        if (template.sheet().a4()) {
            // A4 is always asked for in portrait, whatever the printer reports as supported.
            return printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT,
                    Printer.MarginType.HARDWARE_MINIMUM);
        }

        Paper paper = closestPaper(printer.getPrinterAttributes()
                .getSupportedPapers(), template.widthMm(), template.heightMm(),
                PAPER_TOLERANCE_MM);
        if (paper == null) {
            return null;
        }
        return printer.createPageLayout(paper,
                orientationFor(paper, template.widthMm(), template.heightMm()),
                Printer.MarginType.HARDWARE_MINIMUM);
    }

    /**
     * The supported paper closest to the label, or {@code null} when
     * none is within the tolerance.
     */
    static Paper closestPaper(Collection<Paper> papers,
                              double wMm, double hMm, double toleranceMm) {
        Paper best = null;
        double bestOff = Double.MAX_VALUE;
        for (Paper paper : papers) {
            double pw = mm(paper.getWidth());
            double ph = mm(paper.getHeight());
            // The offset takes the better of both orientations, so a 100 × 50 paper matches a 50 ×
            // 100 label with offset 0.
            double off = Math.min(
                    Math.abs(pw - wMm) + Math.abs(ph - hMm),
                    Math.abs(pw - hMm) + Math.abs(ph - wMm));
            if (off < bestOff) {
                best = paper;
                bestOff = off;
            }
        }
        // The closest paper can still be too far off; it is only returned when it also passes the
        // tolerance check.
        return best != null && near(best, wMm, hMm, toleranceMm) ? best : null;
    }

    /**
     * Whether a paper has the given size within the tolerance,
     * whichever way round.
     */
    static boolean near(Paper paper, double wMm, double hMm,
                        double toleranceMm) {
        double pw = mm(paper.getWidth());
        double ph = mm(paper.getHeight());
        return (Math.abs(pw - wMm) <= toleranceMm
                && Math.abs(ph - hMm) <= toleranceMm)
                || (Math.abs(pw - hMm) <= toleranceMm
                && Math.abs(ph - wMm) <= toleranceMm);
    }

    static PageOrientation orientationFor(Paper paper, double wMm, double hMm) {
        double pw = mm(paper.getWidth());
        double ph = mm(paper.getHeight());
        double straight = Math.abs(pw - wMm) + Math.abs(ph - hMm);
        double turned = Math.abs(pw - hMm) + Math.abs(ph - wMm);
        // On a tie the orientation stays portrait.
        return turned < straight
                ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT;
    }

    static double mm(double points) {
        // Paper sizes are in points, 72 per inch: 595 pt gives about 210 mm.
        return points / 72.0 * 25.4;
    }

    static String paperText(Paper paper) {
        // Sizes are rounded to whole millimetres for the message only.
        return paper.getName() + ", "
                + Math.round(mm(paper.getWidth())) + " × "
                + Math.round(mm(paper.getHeight())) + " мм";
    }

    // --- No real printer installed -------------------------------

    // Name fragments of print-to-file and fax printers
    private static final List<String> VIRTUAL =
            List.of("pdf", "xps", "onenote", "fax", "send to", "print to");

    /**
     * @return {@code true} when every installed printer is a
     * print-to-file or fax printer
     */
    static boolean onlyVirtual(Collection<String> printerNames) {
        // Names are matched in lower case with Locale.ROOT so the check does not depend on the
        // system language; a null name counts as virtual only through the empty string, which
        // matches no fragment.
        return printerNames.stream()
                .map(n -> n == null ? "" : n.toLowerCase(Locale.ROOT))
                .allMatch(n -> VIRTUAL.stream().anyMatch(n::contains));
    }

    // Offers to open the Windows printer settings; true only when
    // the user chooses to go on anyway
    private static boolean askWithoutRealPrinter(Window owner) {
        ButtonType settings = new ButtonType(
                "Отвори принтерите на Windows",
                ButtonBar.ButtonData.OTHER);
        ButtonType anyway = new ButtonType("Продължи все пак",
                ButtonBar.ButtonData.OK_DONE);
        Alert alert = new Alert(Alert.AlertType.WARNING,
                "В Windows няма добавен принтер, който печата на хартия - само "
                        + "PDF, XPS, OneNote и факс.\n\n"
                        + "Принтер по WiFi или в мрежата се вижда тук, след като "
                        + "се добави в Windows: „Отвори принтерите на Windows“ → "
                        + "„Добавяне на принтер или скенер“ → изберете го от "
                        + "списъка. След това опитайте печата отново.",
                settings, anyway, ButtonType.CANCEL);
        alert.setTitle("Няма принтер");
        alert.setHeaderText("Принтерът не е добавен в Windows");
        if (owner != null) {
            alert.initOwner(owner);
        }

        ButtonType answer = alert.showAndWait().orElse(ButtonType.CANCEL);
        if (answer == settings) {
            try {
                // The settings page is opened with explorer.exe and the job is still abandoned;
                // the user has to print again.
                new ProcessBuilder("explorer.exe", "ms-settings:printers").start();
            } catch (IOException ignored) {
                // Settings could not be opened: nothing more to do
            }
            return false;
        }
        // Closing the alert counts as cancel.
        return answer == anyway;
    }
}
