/*
 * Turns day order data into OrderSheetPdf.Sheet values and opens them as PDFs. Each sheet builder
 * keeps lines by the caller's predicate, or by quantity in proposal. It converts every kept line
 * through one of the line overloads and heads the sheet with header. The line overloads work out
 * the note text and use onHand to print negative stock. open writes a sheet to a temporary file on
 * a daemon thread, opens it with the desktop's default handler and reports back to the banner on
 * the JavaFX thread.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.OrderPlanningDtos;
import bg.market.desktop.printing.OrderSheetPdf;

import java.awt.Desktop;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;

/**
 * Превръщанията дневен списък → печатен лист (OrderSheetPdf.Sheet) и отварянето на листа като PDF.
 */
final class OrdersPrint {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private OrdersPrint() {
    }

    /**
     * Общи думи в началото на кой ли да е лист: за коя доставка, за кой обект и допълнителни думи, ако
     * има такива.
     */
    static String header(LocalDate deliveryDate, String objectName, String firms) {
        StringBuilder header = new StringBuilder("Доставка: ")
                .append(OrdersText.shortDay(deliveryDate.getDayOfWeek()))
                .append(" ").append(OrdersText.fullDay(deliveryDate));
        // A null or blank object name is skipped, and so are null or blank extra words. With both
        // missing, the header is only the delivery day part.
        if (objectName != null && !objectName.isBlank()) {
            header.append(" · Обект: ").append(objectName);
        }
        if (firms != null && !firms.isBlank()) {
            header.append(" · ").append(firms);
        }
        return header.toString();
    }

    /**
     * Общият дневен списък: по секция на фирма, после „Без фирма". Секция без видими позиции не влиза в
     * листа; в „Без фирма" влизат само позициите, които не са в заявката на някоя фирма.
     */
    static OrderSheetPdf.Sheet general(OrderPlanningDtos.DayOrders day,
                                       List<OrderPlanningDtos.DayFirm> firms,
                                       Predicate<OrderPlanningDtos.DayLine> ref,
                                       String objectName) {
        List<OrderSheetPdf.Section> sections = new ArrayList<>();
        // Counts only firms that add a section, for the firm count in the header.
        int firmsWithLines = 0;
        for (OrderPlanningDtos.DayFirm firm : firms) {
            List<OrderSheetPdf.Line> kept = new ArrayList<>();
            for (OrderPlanningDtos.DayLine one : firm.lines()) {
                if (ref.test(one)) {
                    kept.add(line(one));
                }
            }
            if (kept.isEmpty()) {
                continue;
            }
            firmsWithLines++;
            // The section footer and total come from firm.lineCount() and firm.total(), not from
            // the kept list, so they also cover lines the predicate hid.
            sections.add(new OrderSheetPdf.Section(firm.supplierName(), firmWords(firm), kept,
                    "Общо за „" + firm.supplierName() + "“: " + OrdersText.lines(firm.lineCount()),
                    firm.total()));
        }
        OrderPlanningDtos.DayGroup loose = day.withoutSupplier();
        if (loose != null) {
            List<OrderSheetPdf.Line> kept = new ArrayList<>();
            for (OrderPlanningDtos.DayLine one : loose.lines()) {
                // Loose lines that already carry placedWith are left out of this section, along
                // with any line the predicate rejects.
                if (one.placedWith() != null || !ref.test(one)) {
                    continue;
                }
                kept.add(line(one));
            }
            if (!kept.isEmpty()) {
                sections.add(new OrderSheetPdf.Section("Без фирма",
                        "артикули, които никоя фирма не е доставяла", kept,
                        "Общо без фирма: " + OrdersText.lines(loose.lineCount()),
                        loose.total()));
            }
        }
        // The sheet footer uses the day-wide line count and total, whatever the predicate kept.
        return new OrderSheetPdf.Sheet("ОБЩА ЗАЯВКА - ПО ФИРМИ",
                header(day.deliveryDate(), objectName, OrdersText.firms(firmsWithLines)),
                sections,
                "Общо: " + OrdersText.lines(day.lineCount()) + " за поръчка",
                day.total());
    }

    /**
     * Заданието по артикули: позициите една подред в един раздел, всяка с фирмата, която я взима.
     */
    static OrderSheetPdf.Sheet byArticle(OrderPlanningDtos.DayOrders day,
                                         Predicate<OrderPlanningDtos.DayLine> ref, String objectName) {
        List<OrderSheetPdf.Line> mine = new ArrayList<>();
        // Entries are gathered by OrderViews.entries with the predicate and printed in the order
        // OrderViews.byArticle returns, each with its firm column.
        for (OrderViews.Entry entry : OrderViews.byArticle(OrderViews.entries(day, ref))) {
            mine.add(withFirm(entry));
        }
        return new OrderSheetPdf.Sheet("ОБЩА ЗАЯВКА - ПО АРТИКУЛИ",
                header(day.deliveryDate(), objectName, null),
                List.of(new OrderSheetPdf.Section(null, null, mine, null, null)),
                "Общо: " + OrdersText.lines(day.lineCount()) + " за поръчка",
                day.total());
    }

    /**
     * Групите: по секция на подгрупа, с итог за всяка именувана подгрупа и общ итог за групата. Всяка
     * позиция носи фирмата, която я взима.
     */
    static OrderSheetPdf.Sheet byGroup(OrderPlanningDtos.DayOrders day,
                                       Predicate<OrderPlanningDtos.DayLine> ref,
                                       Function<OrderPlanningDtos.DayLine, OrderViews.Place> place,
                                       String objectName) {
        List<OrderSheetPdf.Section> sections = new ArrayList<>();
        List<OrderViews.Group> groups = OrderViews.byGroup(OrderViews.entries(day, ref), place);
        for (OrderViews.Group group : groups) {
            for (OrderViews.Part part : group.parts()) {
                List<OrderSheetPdf.Line> mine = new ArrayList<>();
                part.entries().forEach(entry -> mine.add(withFirm(entry)));
                String title = OrderViews.name(group.group(), part.subgroup());
                // A part without a subgroup gets no footer of its own. A named subgroup gets its
                // ordered count and total.
                sections.add(part.subgroup() == null
                        ? new OrderSheetPdf.Section(title, null, mine, null, null)
                        : new OrderSheetPdf.Section(title, null, mine,
                        "Общо за „" + title + "“: " + OrdersText.lines(OrderViews.ordered(part.entries())),
                        OrderViews.total(part.entries())));
            }
            String title = OrderViews.name(group.group(), null);
            // After each group's parts comes an empty section that only carries the group's footer
            // and total.
            sections.add(new OrderSheetPdf.Section(null, null, List.of(),
                    "Общо за „" + title + "“: " + OrdersText.lines(OrderViews.ordered(group.entries())),
                    OrderViews.total(group.entries())));
        }
        // Only groups with a non-null group are counted in the header, although unnamed groups are
        // still printed.
        int named = (int) groups.stream().filter(group -> group.group() != null).count();
        return new OrderSheetPdf.Sheet("ОБЩА ЗАЯВКА - ПО ГРУПИ",
                header(day.deliveryDate(), objectName, OrdersText.groups(named)),
                sections,
                "Общо: " + OrdersText.lines(day.lineCount()) + " за поръчка",
                day.total());
    }

    /** Реда с фирмата, която го взима, в отделно поле. */
    private static OrderSheetPdf.Line withFirm(OrderViews.Entry entry) {
        // Reuses the DayLine conversion and rebuilds the line with the extra firm field. An entry
        // without a firm gets a fixed no-firm label.
        OrderSheetPdf.Line line = line(entry.line());
        String firm = entry.firm() == null ? "без фирма" : entry.firm().supplierName();
        return new OrderSheetPdf.Line(line.article(), line.note(), line.unit(), line.quantity(),
                line.onHand(), line.unitPrice(), line.total(), firm);
    }

    /**
     * Обобщаващите думи на една фирма в общия лист: графикът и състоянието на заявката.
     */
    static String firmWords(OrderPlanningDtos.DayFirm firm) {
        // A scheduled firm gets one label. Otherwise, source NONE or ON_DEMAND gets a second label
        // and any other source gets a third. The state is a fixed note for an unsaved firm, and
        // empty for a saved firm with no state or status label. In any other case it is the
        // lowercased status label, and it is added after " · " only when not empty.
        String planned = firm.scheduled()
                ? "по график"
                : ("NONE".equals(firm.source()) || "ON_DEMAND".equals(firm.source())
                ? "без дни на доставка" : "извън график");
        String state = !firm.saved() ? "не е подготвена - сметната сега"
                : firm.state() == null || firm.state().statusLabel() == null ? ""
                : firm.state().statusLabel().toLowerCase(Locale.ROOT);
        return planned + (state.isEmpty() ? "" : " · " + state);
    }

    /**
     * Предложената заявка на една фирма: само позициите с положително количество, а в заглавието - до
     * коя следваща доставка стига.
     */
    static OrderSheetPdf.Sheet proposal(OrderPlanningDtos.Proposal proposal, String objectName) {
        List<OrderSheetPdf.Line> mine = new ArrayList<>();
        // A null line list counts as empty, and lines with a null, zero or negative quantity are
        // not printed.
        for (OrderPlanningDtos.Line line : proposal.lines() == null ? List.<OrderPlanningDtos.Line>of() : proposal.lines()) {
            if (line.quantity() == null || line.quantity().signum() <= 0) {
                continue;
            }
            mine.add(line(line));
        }
        String next = proposal.nextDeliveryDate() == null ? null
                : "стига до следващата доставка " + OrdersText.day(proposal.nextDeliveryDate());
        // The footer counts the printed lines, while the total comes from proposal.total().
        return new OrderSheetPdf.Sheet("ЗАЯВКА КЪМ „" + proposal.supplierName() + "“",
                header(proposal.deliveryDate(), objectName, next),
                List.of(new OrderSheetPdf.Section(null, null, mine, null, null)),
                "Общо: " + OrdersText.lines(mine.size()),
                proposal.total());
    }

    /**
     * Артикулите без фирма; итогът брои само позициите за поръчка.
     */
    static OrderSheetPdf.Sheet group(OrderPlanningDtos.DayOrders day,
                                     Predicate<OrderPlanningDtos.DayLine> ref, String objectName) {
        List<OrderSheetPdf.Line> mine = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        int orders = 0;
        OrderPlanningDtos.DayGroup loose = day.withoutSupplier();
        // Every loose line that passes the predicate is printed, but only toOrder lines count
        // toward orders and total, with a null lineTotal adding zero. For example, three printed
        // lines with two toOrder totals of 5 and null give orders 2 and total 5.
        for (OrderPlanningDtos.DayLine line : loose == null ? List.<OrderPlanningDtos.DayLine>of() : loose.lines()) {
            if (!ref.test(line)) {
                continue;
            }
            mine.add(line(line));
            if (line.toOrder()) {
                orders++;
                total = total.add(line.lineTotal() == null ? BigDecimal.ZERO : line.lineTotal());
            }
        }
        // With no loose group or no next delivery date, the header has no extra words.
        String next = loose == null || loose.nextDeliveryDate() == null ? null
                : "смята се до " + OrdersText.day(loose.nextDeliveryDate());
        return new OrderSheetPdf.Sheet("АРТИКУЛИ БЕЗ ФИРМА",
                header(day.deliveryDate(), objectName, next),
                List.of(new OrderSheetPdf.Section(null, null, mine, null, null)),
                "Общо за поръчка: " + OrdersText.lines(orders),
                total);
    }

    /**
     * Един ред от дневния списък. Позиция, вече сложена в заявката на фирма, носи името ѝ в бележката.
     */
    static OrderSheetPdf.Line line(OrderPlanningDtos.DayLine line) {
        // The negative-stock note replaces the regular note, and placedWith then replaces both, so
        // the firm name wins.
        String note = line.negativeStock()
                ? "препоръчително – провери наличността" : OrdersText.lineNote(line);
        if (line.placedWith() != null) {
            note = "в заявката на „" + line.placedWith() + "“";
        }
        return new OrderSheetPdf.Line(line.articleName(), note, line.unit(),
                OrdersText.quantityWithPacks(line.quantity(), line.packSize()),
                onHand(line.negativeStock(), line.onHand()),
                line.unitPrice(), line.lineTotal());
    }

    /** Един ред от предложената заявка на фирма. */
    static OrderSheetPdf.Line line(OrderPlanningDtos.Line line) {
        // The same note rule as for day lines, without the placedWith override.
        String note = line.negativeStock()
                ? "препоръчително – провери наличността" : OrdersText.lineNote(line);
        return new OrderSheetPdf.Line(line.articleName(), note, line.unit(),
                OrdersText.quantityWithPacks(line.quantity(), line.packSize()),
                onHand(line.negativeStock(), line.onHand()),
                line.unitPrice(), line.lineTotal());
    }

    /** Наличността за печат; при отрицателна наличност се печата 0, а истинското число - в скоби. */
    static String onHand(boolean negative, BigDecimal onHand) {
        if (!negative) {
            return OrdersText.qty(onHand);
        }
        // If OrdersText.qty renders -3, a negative line prints "0 (−3)", using the typographic
        // minus sign. A negative line with a null onHand prints just "0".
        return "0" + (onHand == null
                ? "" : " (" + OrdersText.qty(onHand).replace('-', '\u2212') + ")");
    }

    /**
     * Прави PDF-а във фонова нишка, отваря го за печат и съобщава резултата в лентата за състояние.
     */
    static void open(OrderSheetPdf.Sheet sheet, String prefix, StatusBanner banner) {
        // The progress message is set on the calling thread before the worker starts.
        banner.progress("Подготвяне на PDF за печат…");
        Thread worker = new Thread(() -> {
            try {
                // A "-" is appended to the prefix before the temp name's random part. deleteOnExit
                // removes the file when the JVM exits, after the viewer has had it.
                Path pdf = Files.createTempFile(prefix + "-", ".pdf");
                OrderSheetPdf.write(pdf.toFile(), sheet);
                pdf.toFile().deleteOnExit();
                // Opens the file with the operating system's default application for PDFs.
                Desktop.getDesktop().open(pdf.toFile());
                Platform.runLater(() -> banner.ok("PDF-ът е отворен за печат."));
            } catch (Exception error) {
                // Any failure, including one from Desktop.open, is reported through runLater
                // because the banner is a UI object.
                Platform.runLater(() -> banner.error("PDF-ът не можа да се направи: " + error.getMessage()));
            }
        }, "orders-print");
        // As a daemon, a print still in progress does not keep the application from exiting.
        worker.setDaemon(true);
        worker.start();
    }
}
