package bg.market.desktop.labels;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.dto.LabelPrintDtos;

import java.util.Collections;
import java.util.List;

import javafx.print.PageLayout;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.layout.Pane;

/**
 * <b>Печат на етикет от телефона, без нито един диалог.</b>
 * <p>
 * Използва запомнения от касата принтер за етикети и шаблона, затова нищо не се пита.
 */
public final class SilentLabelPrint {

    /** Съобщението, когато на касата още няма запомнен принтер за етикети. */
    static final String NO_PRINTER =
            "На касата още не е избран принтер за етикети - отпечатайте веднъж "
                    + "етикет от касата (Артикули → Разпечатай етикет), за да го запомни.";

    private SilentLabelPrint() {
    }

    /** Отпечатва {@code copies} еднакви етикета на избрания принтер. Връща резултата
     *  вместо да показва диалог. */
    public static LabelPrintDtos.Result print(LabelTemplate template, LabelData label, int copies) {
        // Simulation mode refuses before any printer lookup, so nothing reaches a real printer.
        if (SimulationGuard.active()) {
            return LabelPrintDtos.Result.failed(
                    "Касата е в симулация в „Изглед“ - етикетът не е отпечатан.");
        }
        if (template == null) {
            return LabelPrintDtos.Result.failed("На касата няма шаблон за етикети.");
        }
        // Запомненият от касата принтер за етикети.
        String name = LabelTemplates.shared().printer();
        // The installed check is computed here so refusal() stays free of JavaFX; a null name
        // skips the lookup and yields the missing-printer message.
        String refusal = refusal(name,
                name == null ? null : LabelPrintJob.byName(name) != null);
        if (refusal != null) {
            return LabelPrintDtos.Result.failed(refusal);
        }
        // Non-null here, because refusal() returned null only when byName found the printer.
        Printer printer = LabelPrintJob.byName(name);
        // Paper sizes are converted to millimetres so they can be compared with the template size
        // and with A4 at 210 × 297.
        String paper = paperRefusal(name, template.sheet().a4(), template.widthMm(),
                template.heightMm(),
                printer.getPrinterAttributes().getSupportedPapers().stream()
                        .map(p -> new double[]{LabelPrintJob.mm(p.getWidth()),
                                LabelPrintJob.mm(p.getHeight())})
                        .toList());
        if (paper != null) {
            return LabelPrintDtos.Result.failed(paper);
        }
        PrinterJob job = PrinterJob.createPrinterJob(printer);
        // createPrinterJob can return null; that case is reported as a failed result instead of
        // throwing.
        if (job == null) {
            return LabelPrintDtos.Result.failed(
                    "Принтерът „" + name + "“ не прие работа.");
        }
        try {
            PageLayout layout = LabelPrintJob.layoutFor(printer, template);
            job.getJobSettings().setPageLayout(layout);
            job.getJobSettings().setJobName("CTRL36 етикет от телефона");

            // A copies value of zero or below still prints one label; every item is the same label
            // object repeated.
            List<LabelData> items = Collections.nCopies(Math.max(1, copies), label);
            int perPage = template.sheet().perPage();
            int pages = LabelPrintJob.pagesFor(items.size(), perPage, 0);
            double dotMm = LabelPrintJob.dotMm(printer);

            int next = 0;
            for (int page = 0; page < pages; page++) {
                Pane sheet = new Pane();
                sheet.setPrefSize(layout.getPrintableWidth(), layout.getPrintableHeight());
                // Cells fill in order; the last page stops when items run out, so it may be partly
                // empty. For example, 5 copies at 4 per page give 2 pages, the second with one
                // label.
                for (int cell = 0; cell < perPage && next < items.size(); cell++) {
                    sheet.getChildren().add(LabelPrintJob.place(
                            template, items.get(next++), cell, layout, dotMm));
                }
                // A rejected page is thrown so the catch below cancels the whole job rather than
                // leaving a partial one open.
                if (!job.printPage(layout, sheet)) {
                    throw new IllegalStateException(
                            "Принтерът „" + name + "“ не прие страница "
                                    + (page + 1) + " от " + pages + ".");
                }
            }
            if (!job.endJob()) {
                return LabelPrintDtos.Result.failed(
                        "Принтерът „" + name + "“ не завърши печата.");
            }
            return LabelPrintDtos.Result.printed(printer.getName());
        } catch (RuntimeException e) {
            // Any runtime failure after the job exists cancels it, and the message falls back to
            // the exception class name when it has no text.
            job.cancelJob();
            String why = e.getMessage() == null || e.getMessage().isBlank()
                    ? e.getClass().getSimpleName() : e.getMessage();
            return LabelPrintDtos.Result.failed("Етикетът не се отпечата: " + why);
        }
    }

    /**
     * <b>Решението „може ли да се печата мълчаливо” — отделно от JavaFX.</b>
     * <p>
     * Връща причината за отказ или {@code null}. {@code installed} е {@code true}
     * само ако запомненият принтер е намерен в системата.
     */
    static String refusal(String remembered, Boolean installed) {
        if (remembered == null || remembered.isBlank()) {
            return NO_PRINTER;
        }
        // Запомненият принтер трябва да е инсталиран и да печата на хартия (не виртуален).
        if (!Boolean.TRUE.equals(installed)) {
            return "Принтерът за етикети „" + remembered + "“ вече не е добавен в Windows на касата "
                    + "- отпечатайте веднъж етикет от касата на правилния принтер.";
        }
        // Even an installed printer is refused when it is treated as virtual, because it would
        // produce no paper label.
        if (LabelPrintJob.onlyVirtual(List.of(remembered))) {
            return "„" + remembered + "“ не печата на хартия - отпечатайте веднъж етикет от касата "
                    + "на принтера за етикети.";
        }
        return null;
    }

    /**
     * <b>Има ли на принтера хартия за този шаблон?</b>
     * <p>
     * Шаблон за лист A4 иска принтер с A4. За другите шаблони се отказва само ако
     * принтерът поема A4, но няма хартия с размера на етикета (вероятно офис принтер).
     * Връща причината за отказ или {@code null}.
     */
    static String paperRefusal(String printer, boolean a4Template, double wMm, double hMm,
                               List<double[]> papersMm) {
        // Orientation does not matter, so 297 × 210 also counts as A4.
        boolean a4 = papersMm.stream().anyMatch(p -> near(p, LabelTemplate.A4_WIDTH_MM, LabelTemplate.A4_HEIGHT_MM));
        if (a4Template) {
            return a4 ? null : "Принтерът „" + printer
                    + "“ не поема лист A4, а шаблонът „Артикули“ е за лист A4 - "
                    + "отпечатайте веднъж етикет „Артикули“ от касата на правилния "
                    + "принтер.";
        }
        boolean seal = papersMm.stream().anyMatch(p -> near(p, wMm, hMm));
        // A printer with a matching label size, or one without A4 at all, is accepted; only an A4
        // printer lacking the label size is refused.
        if (seal || !a4) {
            return null;
        }
        return "Принтерът „" + printer + "“ няма хартия с размера на етикета „Артикули“ ("
                + Math.round(wMm) + " × " + Math.round(hMm)
                + " мм) - изглежда е офис принтер. Отпечатайте веднъж етикет „Артикули“ "
                + "от касата на принтера за етикети.";
    }

    /** Дали хартията съвпада с размерите в рамките на 4 мм, в която и да е ориентация. */
    private static boolean near(double[] paperMm, double wMm, double hMm) {
        double tolerance = LabelPrintJob.PAPER_TOLERANCE_MM;
        // With the 4 mm tolerance, a 50 × 30 label matches paper of 53 × 28 or, rotated, 30 × 50.
        return Math.abs(paperMm[0] - wMm) <= tolerance && Math.abs(paperMm[1] - hMm) <= tolerance
                || Math.abs(paperMm[0] - hMm) <= tolerance
                        && Math.abs(paperMm[1] - wMm) <= tolerance;
    }
}
