/*
 * Checks a till screen layout and reports each problem as a Finding: an error or a warning, with a
 * code, a part key and a message for the shop. validate builds one list in a fixed order:
 * structure first, then palette, colours, bands, styles and slots, then actions, space and
 * contrast only if nothing so far blocks loading, and finally the logo and the windows. Every
 * check appends to that shared list, and some later steps read it to decide whether to run.
 * errors, saveErrors, newWarnings and firstError are filters over a fresh validate run. The
 * hand-built looks are checked too, to learn which button heights and low-contrast pairs they ship
 * with, so the same choices in a custom look are treated more gently.
 */
package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Decides whether a till look will run.
 *
 * <p>Every check yields a {@link Finding}: an error or a warning. Errors block a save; most of them
 * also block loading the look, except the per element faults (contrast, logo, label, icon, size).
 */
public final class TillLayoutValidator {

    /**
     * ERROR findings make blocking() true; WARNING findings never block and are only shown.
     */
    public enum Severity { ERROR, WARNING }

    /**
     * @param part a stable key: {@code panel}, {@code palette}, a band type, or {@code slot:&lt;id&gt;}.
     */
    public record Finding(Severity severity, String code, String part, String message) {
        /** True when this fault refuses a save. */
        public boolean blocking() { return severity == Severity.ERROR; }

        /** True when the till will not open with this look; per element faults do not count here. */
        public boolean blockingAtLoad() {
            // Prefix matches, so any error code starting with one of these five words counts as
            // per element. For example, an error coded "label" blocks a save but still lets the
            // till open, while an error coded "slot" or "structure" blocks both.
            return blocking() && !code.startsWith(CONTRAST) && !code.startsWith(LOGO)
                    && !code.startsWith(LABEL) && !code.startsWith(ICON) && !code.startsWith(SIZE);
        }
    }

    /** Diagnostic codes of the per element faults. */
    public static final String CONTRAST = "contrast";
    /**
     * Each of these codes, and any error code that begins with one of them, is left out by
     * blockingAtLoad.
     */
    public static final String LABEL = "label";
    public static final String ICON = "icon";
    public static final String SIZE = "size";
    public static final String LOGO = "logo";
    /**
     * Lower bound in px for the logo height; logo() also uses it as the floor of the upper bound
     * it prints.
     */
    public static final int LOGO_MIN_HEIGHT = 12;

    /** What a shared button style is called, in the words a shop uses for it. */
    public static final Map<String, String> STYLE_NAMES = Map.of(
            "icon", "сините квадрати",
            "dark", "черните бутони",
            "red", "червените бутони",
            "blue", "сините бутони (ПРИКЛЮЧИ)",
            "grey", "сивите клавиши",
            "small", "малките клавиши",
            "digit", "цифрите");

    /** The group name of a style, or its id in quotes when it has no name. */
    public static String buttons(String style) {
        // An id missing from STYLE_NAMES is quoted as it stands. For example "green" gives the
        // quoted id, while "dark" gives its shop name.
        return STYLE_NAMES.getOrDefault(style, "бутоните „" + style + "“");
    }

    /** The same, but a personal style is named by the one button it belongs to. */
    public static String buttons(TillLayout layout, String style) {
        // A shared style goes through the name table; only a personal style reaches the button
        // lookup below.
        if (!LayoutEdits.isOwnStyle(style)) return buttons(style);
        // The personal style is traced back to its slot id, and the phrase names that one button
        // in the singular.
        return "бутона „" + buttonName(layout, LayoutEdits.ownSlotId(style)) + "“";
    }

    /**
     * What a button is called: its own label, else the name of its action, else the slot id.
     */
    public static String buttonName(TillLayout layout, String slotId) {
        // Without a layout or an id there is nothing to look up, and the id is returned as given,
        // null included.
        TillLayout.Slot slot = slotId == null || layout == null ? null : LayoutEdits.findSlot(layout, slotId);
        if (slot == null) return slotId;
        if (slot.label() != null) return slot.label().trim();
        // A slot without a label falls back to the till's own name for its action, if ACTION_NAMES
        // has one.
        String named = slot.action() == null ? null : ACTION_NAMES.get(slot.action());
        // An action unknown to ACTION_NAMES, or no action at all, leaves the raw slot id as the
        // name.
        return named != null ? named : slotId;
    }

    /** Where a style-scoped fault is filed: a shared style by its name, a personal one by the button. */
    static String stylePart(String style) {
        // Builds the part key for style findings. For example a shared style "dark" gives
        // "style:dark", and a personal style gives the same "slot:<id>" key that slot findings
        // use.
        return LayoutEdits.isOwnStyle(style) ? "slot:" + LayoutEdits.ownSlotId(style) : "style:" + style;
    }

    /** The minimum heights used by the styles of the built in looks. */
    private static final class ShippedHeights {
        /**
         * A holder class, so the JVM builds the hand-built looks for this set only the first time
         * styles() reads it, not when the validator class loads.
         */
        static final Set<Integer> HEIGHTS = gather();
        private static Set<Integer> gather() {
            Set<Integer> heights = new HashSet<>();
            // Heights are collected across every style of every hand-built look; duplicates fold
            // into the set.
            for (TillLayout look : BuiltInLayouts.handBuilt())
                look.buttonStyles().values().stream().filter(Objects::nonNull)
                        .forEach(style -> heights.add(style.minHeight()));
            // An unmodifiable copy, so the shared set cannot change after it is built.
            return Set.copyOf(heights);
        }
    }

    /** The start of a sentence about a style: a shared one reads as a group, a personal one as its button. */
    private static String buttonsAre(TillLayout layout, String style) {
        // Picks the verb to match: singular for one button, plural for a group of buttons, so the
        // sentences built by styles() read correctly.
        return LayoutEdits.isOwnStyle(style)
                ? "Бутонът „" + buttonName(layout, LayoutEdits.ownSlotId(style)) + "“ е"
                : capitalise(buttons(style)) + " са";
    }

    /**
     * The set holds boxed doubles, so contains() needs an exact value: 1.5 passes, but 1.25 or 2.5
     * give a structure error.
     */
    static final Set<Double> GAPS = Set.of(1.0, 1.5, 2.0, 3.0);
    /** The fixed palette: numbers {@code 1..40}. */
    public static final int MAX_PALETTE = 40;
    /**
     * Hard floor: a style below this height is an error in styles().
     */
    static final int MIN_TOUCH = 26;
    /**
     * Soft floor: from MIN_TOUCH up to below this height a style gets a "touch" warning, for
     * example 30 px. A group strip lower than this but above 0 is warned about too.
     */
    static final int COMFORTABLE_TOUCH = 40;
    /** The smallest and largest share the bill column may take. */
    public static final double MIN_BILL_SHARE = 0.30;
    /**
     * Shares are fractions of the width; the message prints them as whole percentages, 30-60.
     */
    public static final double MAX_BILL_SHARE = 0.60;
    /**
     * Grid limits that grid() enforces on the functions and keys panels.
     */
    public static final int MAX_GRID_COLUMNS = 8;
    public static final int MAX_GRID_ROWS = 8;
    /**
     * Unlike the bill share, column widths are percentages adding up to 100, so 5.0 means 5 %.
     */
    public static final double MIN_COLUMN_SHARE = 5.0;

    /** The actions each dropdown menu makes reachable. */
    static final Map<String, Set<String>> MENUS = Map.of(
            "menu.functions", Set.of("shift.xreport", "shift.zreport", "shift.count",
                    "fiscal.compare", "shift.byOperator", "screen.tiles", "screen.groups", "screen.buttons",
                    "doc.invoice", "doc.oldBills", "cash.in", "cash.out", "cash.out.today", "article.new",
                    "fiscal.later", "fiscal.done", "key.keyboard", "fiscal.periodReport", "staff.leave",
                    "cash.onHand", "warehouse.order"),
            "menu.exit", Set.of("sale.park", "screen.lock", "exit.home", "exit.cashier", "exit.admin",
                    "exit.program"),
            "menu.finalize", Set.of("sale.finish", "pay.cash", "pay.card", "sale.loyalty",
                    "sale.discount", "sale.removeDiscount"),
            "menu.void", Set.of("sale.voidLine", "sale.voidBill"),
            "menu.look", Set.of("menu.look"));

    /**
     * The names the till gives its own actions, in menu order; its key set is the set of actions this
     * build understands.
     */
    public static final Map<String, String> ACTION_NAMES = actionNames();

    /**
     * Builds the action name table once. Insertion order is kept, and the result is wrapped
     * unmodifiable because KNOWN_ACTIONS is a live view of its key set.
     */
    private static Map<String, String> actionNames() {
        Map<String, String> names = new LinkedHashMap<>();
        // "none" is a known action, so a button with it gets no unknown-action warning, but it
        // satisfies none of the needs in actions().
        names.put("none", "Не прави нищо");
        names.put("pay.cash", "Брой");
        names.put("pay.card", "Карта");
        names.put("pay.voucher", "Ваучери");
        names.put("pay.mixed", "Смесено");
        names.put("sale.finish", "ПРИКЛЮЧИ");
        names.put("sale.loyalty", "С клиентска карта");
        names.put("sale.subtotal", "Междинна сума (ST)");
        names.put("sale.discount", "Отстъпка по сметка");
        names.put("sale.removeDiscount", "Премахни отстъпката");
        names.put("sale.park", "Резервна сметка");
        names.put("sale.voidLine", "Изтрий избрания ред");
        names.put("sale.voidBill", "Откажи цялата бележка");

        names.put("key.ok", "ОК");
        names.put("key.clear", "Изчисти");
        names.put("key.multiply", "x количество");
        names.put("key.backspace", "Назад");
        names.put("find.article", "Търсене на артикул");
        names.put("article.new", "Нов артикул");
        names.put("key.keyboard", "Виртуална клавиатура");

        names.put("shift.xreport", "Х отчет");
        names.put("shift.zreport", "Z отчет (затваря смяната)");
        names.put("shift.count", "Преброяване на касата");
        names.put("shift.byOperator", "Продажби по оператори");
        names.put("fiscal.periodReport", "Отчети по дати");
        names.put("cash.in", "Служебно въведена сума");
        names.put("cash.out", "Служебно изведена сума");
        names.put("cash.out.today", "Изведени суми за деня");
        names.put("cash.onHand", "Наличност в касата");
        names.put("staff.leave", "Заявка за отпуск");
        names.put("warehouse.order", "Заявка");

        names.put("doc.invoice", "Фактури");
        names.put("doc.oldBills", "Търсене на стар бон");
        names.put("fiscal.compare", "Сравни с фискалния принтер");
        names.put("fiscal.repair", "Касовият апарат е в ремонт");
        names.put("fiscal.later", "Нефискализирани продажби");
        names.put("fiscal.done", "Фискализирани продажби");

        names.put("screen.tiles", "Редактиране на плочките");
        names.put("screen.groups", "Редактиране на групите");
        names.put("screen.buttons", "Редактиране на бутоните");
        names.put("screen.keypad", "Клавиатура / плочки");
        names.put("screen.min", "Минимизирай");
        names.put("screen.lock", "Заключване на терминала");
        names.put("screen.messages", "Съобщения");
        names.put("screen.tasks", "Задачи");
        names.put("exit.home", "Начален екран");
        names.put("exit.cashier", "Друг касиер");
        names.put("exit.admin", "Административен модул");
        names.put("exit.program", "Изход от програмата");

        // The menu entries are known actions as well; actions() expands the ones that are also
        // MENUS keys into their entries.
        names.put("menu.exit", "Изход");
        names.put("menu.functions", "Функции");
        names.put("menu.finalize", "Приключи");
        names.put("menu.void", "Отказ");
        names.put("menu.look", "Смяна на изгледа");
        return Collections.unmodifiableMap(names);
    }

    /** Every action this build understands; an unknown one does nothing. */
    static final Set<String> KNOWN_ACTIONS = ACTION_NAMES.keySet();

    /** The text size assumed where a band does not set one. */
    static final double BASE_FONT = 12.0;

    /** Colours this close are one colour to the eye. */
    static final double SAME_COLOUR = 40.0;

    /**
     * Holds only static checks and tables, so it is never instantiated.
     */
    private TillLayoutValidator() { }

    /** The faults that stop the till from opening with this look. */
    public static List<Finding> errors(TillLayout layout) {
        // Runs a full validation on every call and keeps only the errors that stop the till
        // opening the look.
        return validate(layout).stream().filter(Finding::blockingAtLoad).toList();
    }

    /** Everything that blocks a save. */
    public static List<Finding> saveErrors(TillLayout layout) {
        // Keeps every ERROR, per element faults included, since any of them refuses a save.
        return validate(layout).stream().filter(Finding::blocking).toList();
    }

    /** The warnings that none of the built in looks has too. */
    public static List<Finding> newWarnings(TillLayout layout) {
        // Runs validate on every hand-built look on each call, with nothing cached, and records
        // each finding as code|part|message.
        Set<String> known = new HashSet<>();
        for (TillLayout builtIn : BuiltInLayouts.handBuilt())
            for (Finding finding : validate(builtIn))
                known.add(finding.code() + "|" + finding.part() + "|" + finding.message());
        // Errors are never filtered here. A warning is dropped only when a built-in look has the
        // exact same text, so a "touch" warning at 30 px on a shared style vanishes when a
        // built-in look has the same one, but at 32 px the message differs and it is kept.
        return validate(layout).stream()
                .filter(f -> !f.blocking() && !known.contains(f.code() + "|" + f.part() + "|" + f.message()))
                .toList();
    }

    /** The message of the first load-blocking fault, or {@code null} when there is none. */
    public static String firstError(TillLayout layout) {
        List<Finding> errors = errors(layout);
        // Null means nothing blocks loading. Otherwise the first error in check order wins, so
        // structure problems come before action or space problems.
        return errors.isEmpty() ? null : errors.get(0).message();
    }

    /** Runs every check on the look and returns what it found. */
    public static List<Finding> validate(TillLayout layout) {
        List<Finding> out = new ArrayList<>();
        // A null look yields exactly one structure error and no further checks.
        if (layout == null) {
            error(out, "structure", "layout", "Изгледът липсва.");
            return out;
        }
        // Only schema 1 is read; any other schema is refused before anything else is checked.
        if (layout.schema() < 1 || layout.schema() > 1) {
            // The refusal names the schema found and the highest schema this till reads, and
            // nothing else is checked.
            error(out, "schema", "layout",
                    "Изгледът е със схема " + layout.schema() + ", а тази версия на касата чете до схема "
                            + 1 + " - обновете касата.");
            return out;
        }
        // sections only returns false when a required part is null. Every check after it
        // dereferences scale, metrics, frame, columns, tiles and panel without null checks.
        if (!sections(layout, out)) {
            // A part is missing, so nothing that reads the parts may run.
            return out;
        }
        // These five always run once the parts exist, whatever they find. Each only adds to out,
        // so their order affects the order of findings, not their outcome.
        palette(layout, out);
        colours(layout, out);
        bands(layout, out);
        styles(layout, out);
        slots(layout, out);
        // These read the structure, so they only run on a structurally sound look.
        if (out.stream().noneMatch(Finding::blockingAtLoad)) {
            // Action, space and contrast checks assemble and measure the look, so any
            // load-blocking finding above skips all three. Per element errors such as "label" do
            // not skip them.
            actions(layout, out);
            space(layout, out);
            contrast(layout, out);
        }
        // Logo and windows checks run even when the look has errors, because they only read their
        // own settings.
        logo(layout, out);
        windows(layout, out);
        return out;
    }

    /** The store logo: it needs a picture, a known place and alignment, and a height that fits its band. */
    private static void logo(TillLayout layout, List<Finding> out) {
        // A look without a logo is fine and gets no findings here.
        TillLayout.Logo logo = layout.logo();
        if (logo == null) return;
        // Without a picture the other logo settings do not matter, so this is the only logo
        // finding.
        if (logo.asset() == null) {
            error(out, LOGO, "logo", "Логото няма картинка - качи я отново.");
            return;
        }
        // An unknown place is treated as coming from a newer version and only warned about.
        // Checking stops because the allowed height depends on the place.
        if (!"HEADER".equals(logo.place()) && !"TOTAL".equals(logo.place())) {
            warning(out, "logo.place", "logo", "Логото е на място „" + logo.place()
                    + "“ от по-нова версия на програмата - тази каса няма да го покаже.");
            return;
        }
        // A bad alignment is an error, but checking goes on so the height can be reported in the
        // same pass.
        if (!"left".equals(logo.align()) && !"center".equals(logo.align())
                && !"right".equals(logo.align())) {
            error(out, LOGO, "logo", "Логото може да е отляво, в средата или отдясно.");
        }
        // The allowed height depends on which band holds the logo.
        int max = LayoutEdits.logoMaxHeight(layout, logo.place());
        String band = "HEADER".equals(logo.place()) ? "жълтата лента" : "лентата на сумата";
        // The printed upper bound is raised to at least LOGO_MIN_HEIGHT. For example, if the band
        // allows only 8 px, the message says "12 to 12" and every height fails, since it is either
        // below 12 or above 8.
        if (logo.height() < LOGO_MIN_HEIGHT || logo.height() > max) {
            error(out, LOGO, "logo",
                    "Логото е " + logo.height() + " px - в " + band + " се побира от "
                            + LOGO_MIN_HEIGHT + " до " + Math.max(LOGO_MIN_HEIGHT, max) + " px.");
        }
        // Width is only a warning, because the picture is shown smaller. Both widths are printed
        // cut to whole pixels, so 412.7 shows as 412.
        double room = LayoutEdits.logoRoom(layout);
        if (logo.naturalWidth() > room) {
            warning(out, "logo.wide", "logo",
                    "Логото е " + (int) logo.naturalWidth() + " px широко, а в " + band
                            + " се побира до " + (int) room + " px - ще се покаже по-малко.");
        }
    }

    // ---- Structure --------------------------------------------------------------------------------------------

    /**
     * The scalar parts of the look.
     *
     * @return whether the look may be checked any further.
     */
    private static boolean sections(TillLayout layout, List<Finding> out) {
        // A missing id is an error but does not stop checking; only the null-part test further
        // down returns false.
        if (layout.id() == null) error(out, "structure", "layout", "Изгледът няма идентификатор.");
        if (layout.name() == null || layout.name().isBlank()) {
            error(out, "structure", "layout", "Изгледът няма име.");
        } else if (layout.name().length() > 80 || layout.name().contains("\n")) {
            error(out, "structure", "layout", "Името на изгледа е до 80 знака, на един ред.");
        }
        // Any of these null means the look cannot be measured or drawn, so validate stops after
        // this single error.
        if (layout.scale() == null || layout.metrics() == null || layout.frame() == null
                || layout.columns() == null || layout.tiles() == null
                || layout.panel() == null || layout.panel().functions() == null
                || layout.panel().keys() == null) {
            error(out, "structure", "layout", "Изгледът е непълен (липсва част от него).");
            return false;
        }
        TillLayout.Scale scale = layout.scale();
        // maxScale is bounded below by minScale, so a minScale of 0.9 with a maxScale of 0.8
        // fails. A NaN anywhere also fails through between().
        if (!between(scale.designWidth(), 800, 2560) || !between(scale.minScale(), 0.5, 1.0)
                || !between(scale.maxScale(), scale.minScale(), 1.5)) {
            error(out, "structure", "scale",
                    "Мащабът на касата е извън допустимото (ширина 800-2560, мащаб 0,5-1,5).");
        }
        TillLayout.Metrics metrics = layout.metrics();
        if (!GAPS.contains(metrics.gap())) {
            error(out, "structure", "metrics", "Фугата може да е 1; 1,5; 2 или 3 px - касата не може да я начертае точно иначе.");
        }
        // The foot seam is 0-3 px in half pixel steps.
        if (!between(metrics.footSeam(), 0, 3) || metrics.footSeam() * 2 != Math.rint(metrics.footSeam() * 2)) {
            error(out, "structure", "metrics", "Фугата долу вляво е 0-3 px през половин пиксел.");
        }
        TillLayout.Frame frame = layout.frame();
        // Frame width 0-12 and gutter 0-24, both inclusive; one error covers both.
        if (frame.width() < 0 || frame.width() > 12 || frame.gutter() < 0 || frame.gutter() > 24) {
            error(out, "structure", "frame", "Рамката е 0-12 px, процепът между половините 0-24 px.");
        }
        TillLayout.Columns columns = layout.columns();
        // "right" is valid but older tills fall back to the first look, so it gets a warning. Any
        // other value, null included, is an error.
        if (!"left".equals(columns.billSide()) && !"right".equals(columns.billSide())) {
            error(out, "structure", "columns", "Сметката стои вляво или вдясно.");
        } else if ("right".equals(columns.billSide())) {
            warning(out, "columns.older", "columns", "Сметката е вдясно - каса с по-стара версия на програмата"
                    + " ще показва Изглед 1 вместо този изглед, докато не бъде обновена.");
        }
        // billShare is a fraction. For example 0.25 fails, and the message shows the range as
        // 30-60 by rounding MIN and MAX times 100.
        if (!between(columns.billShare(), MIN_BILL_SHARE, MAX_BILL_SHARE)) {
            error(out, "structure", "columns",
                    "Сметката заема " + Math.round(MIN_BILL_SHARE * 100) + "-" + Math.round(MAX_BILL_SHARE * 100)
                            + " % от ширината.");
        }
        TillLayout.Tiles tiles = layout.tiles();
        // minColumns of at least 1 and maxColumns between minColumns and 10. One error covers all
        // tile dimensions.
        if (tiles.minColumns() < 1 || tiles.maxColumns() < tiles.minColumns() || tiles.maxColumns() > 10
                || !between(tiles.minWidth(), 60, 400) || !between(tiles.aspect(), 0.5, 2.5)
                || !between(tiles.photo(), 0.20, 0.95)) {
            error(out, "structure", "tiles",
                    "Плочките: 1-10 колони, ширина 60-400 px, пропорция 0,5-2,5, снимка 20-95 %.");
        }
        // The optional tile settings are checked only when set; between() unboxes the value once
        // it is known to be non-null.
        if (tiles.photoOpacity() != null && !between(tiles.photoOpacity(), 0, 100)) {
            error(out, "structure", "tiles", "Плътността на снимките е 0-100 %.");
        }
        if (tiles.fontSize() != null && !between(tiles.fontSize(), 8, 40)) {
            error(out, "structure", "tiles", "Текстът на плочките е 8-40 px.");
        }
        TillLayout.Panel panel = layout.panel();
        // && binds tighter than ||, so each optional setting is its own null-guarded term; any
        // single one out of range gives the one panel error.
        if (panel.glowSpeed() != null && !between(panel.glowSpeed(), 0.5, 10)
                || panel.glowWidth() != null && !between(panel.glowWidth(), 1, 6)
                || panel.glowSpread() != null && !between(panel.glowSpread(), 0, 30)
                || panel.glowFade() != null && !between(panel.glowFade(), 0, 3)) {
            error(out, "structure", "panel", "Лампата по „Приключи“: движение 0,5-10 секунди, линия 1-6 px, "
                    + "разливане 0-30 px, светване 0-3 секунди.");
        }
        // Unknown glow modes are warned about as coming from a newer version; the message says the
        // light runs along the edge in that case.
        if (panel.glowMode() != null && !"run".equals(panel.glowMode())
                && !"pulse".equals(panel.glowMode()) && !"steady".equals(panel.glowMode())) {
            warning(out, "panel.glowMode", "panel",
                    "Движението „" + panel.glowMode() + "“ на лампата е от по-нова версия - лампата бяга по ръба.");
        }
        // Animation names are valid only as keys of CompositeParts.ANIMATIONS; others are warned
        // about and not refused.
        if (panel.paymentsAnimation() != null && !CompositeParts.ANIMATIONS.containsKey(panel.paymentsAnimation())) {
            warning(out, "panel.paymentsAnimation", "panel", "Анимацията „" + panel.paymentsAnimation()
                    + "“ е от по-нова версия - начините на плащане израстват от бутона.");
        }
        if (panel.paymentsSpeed() != null && (panel.paymentsSpeed() < 0.05 || panel.paymentsSpeed() > 4)) {
            error(out, "structure", "panel", "Скоростта на анимацията е от 0,05 до 4 пъти.");
        }
        if (panel.menusAnimation() != null && !CompositeParts.ANIMATIONS.containsKey(panel.menusAnimation())) {
            warning(out, "panel.menusAnimation", "panel", "Анимацията „" + panel.menusAnimation()
                    + "“ е от по-нова версия - падащите менюта се спускат.");
        }
        // A menu font size of 0 is allowed; the message describes it as taking the size from the
        // height.
        if (panel.menusFontSize() != null && (panel.menusFontSize() < 0 || panel.menusFontSize() > TillLayout.Panel.MAX_MENUS_FONT)) {
            error(out, "structure", "panel", "Размерът на шрифта в падащите менюта е от 0 (по височината) до 60 px.");
        }
        if (panel.menusFont() != null && panel.menusFont().length() > 60) {
            error(out, "structure", "panel", "Името на шрифта в падащите менюта е твърде дълго.");
        }
        if (panel.menusSpeed() != null && (panel.menusSpeed() < 0.05 || panel.menusSpeed() > 4)) {
            error(out, "structure", "panel", "Скоростта на падащите менюта е от 0,05 до 4 пъти.");
        }
        // Unknown payment arrangements are warnings, like the other newer-version settings above.
        if (panel.payments() != null && !List.of("auto", "square", "column", "row").contains(panel.payments())) {
            warning(out, "panel.payments", "panel", "Подредбата „" + panel.payments()
                    + "“ на начините на плащане е от по-нова версия - те се подреждат според формата на бутона.");
        }
        // The panel is split into exactly two shares, functions and keys. The null test comes
        // first, so a null entry is reported and never unboxed.
        if (panel.shares().size() != 2
                || panel.shares().stream().anyMatch(share -> share == null || share <= 0)) {
            error(out, "structure", "panel", "Панелът се дели на две части (функции и клавиатура) с положителни дялове.");
        }
        // True even when errors were added above; only a missing part stops further checks.
        return true;
    }

    // ---- Palette ------------------------------------------------------------------------------------------------

    private static void palette(TillLayout layout, List<Finding> out) {
        // Numbers already seen, used to find repeats.
        Set<Integer> seen = new HashSet<>();
        for (TillLayout.PaletteColour colour : layout.palette()) {
            // An out-of-range number is reported and skipped, so it is never also counted as a
            // duplicate.
            if (colour.number() < 1 || colour.number() > MAX_PALETTE) {
                error(out, "palette", "palette", "Цветовете в палитрата са с номера от 1 до " + MAX_PALETTE + ".");
                continue;
            }
            // add() returns false on a repeat. A number listed three times gives two duplicate
            // errors.
            if (!seen.add(colour.number())) {
                error(out, "palette", "palette", "Цвят № " + colour.number() + " е два пъти в палитрата.");
            }
        }
    }

    // ---- Colours ------------------------------------------------------------------------------------------------

    private static void colours(TillLayout layout, List<Finding> out) {
        // Each fixed colour of the look must be set and must resolve; check() reports a missing or
        // unresolved one under the given part.
        check(layout, out, layout.metrics().seam(), "metrics", "фугите");
        check(layout, out, layout.metrics().background(), "metrics", "фона зад касата");

        check(layout, out, layout.frame().colour(), "frame", "рамката");

        TillLayout.Tiles tiles = layout.tiles();
        check(layout, out, tiles.face(), "tiles", "плочките");
        check(layout, out, tiles.text(), "tiles", "текста на плочките");
        check(layout, out, tiles.empty(), "tiles", "празните плочки");
        check(layout, out, tiles.photoFace(), "tiles", "квадрата за снимка");
        check(layout, out, tiles.priceBg(), "tiles", "цената на плочката");
        check(layout, out, tiles.priceBorder(), "tiles", "канта на цената");
        // priceText lives in the free-form "other" map, so it is only checked when present. A raw
        // value that priceText cannot turn into a ColourRef is its own error.
        if (tiles.other() != null && tiles.other().get("priceText") != null) {
            ColourRef priceText = TillLayout.Tiles.priceText(tiles);
            if (priceText == null) {
                error(out, "colour", "tiles", "Невалиден цвят за текста на цената.");
            } else {
                check(layout, out, priceText, "tiles", "текста на цената");
            }
        }
        check(layout, out, tiles.editBorder(), "tiles", "рамката при редактиране");

        check(layout, out, layout.panel().blink(), "panel", "мигането");
        // The glow colour is optional, unlike the blink colour above it, which must be set.
        if (layout.panel().glowColour() != null) {
            check(layout, out, layout.panel().glowColour(), "panel", "лампата по „Приключи“");
        }

        // Null styles are skipped here because styles() already reports them as empty.
        layout.buttonStyles().forEach((name, style) -> {
            if (style == null) return;
            check(layout, out, style.bg(), stylePart(name), "фона на " + buttons(layout, name));
            check(layout, out, style.text(), stylePart(name), "текста на " + buttons(layout, name));
        });
    }

    /** A colour must be set and must resolve in the palette. */
    private static void check(TillLayout layout, List<Finding> out, ColourRef ref, String part, String what) {
        // A null reference is "missing"; a set number absent from the palette is "not in the
        // palette" and names the number.
        if (ref == null) {
            error(out, "colour", part, "Липсва цвят за " + what + ".");
        } else if (!layout.resolves(ref)) {
            error(out, "colour", part, "Цвят № " + ref.number() + " (за " + what + ") го няма в палитрата.");
        }
    }

    // ---- Bands --------------------------------------------------------------------------------------------------

    private static void bands(TillLayout layout, List<Finding> out) {
        // Shared by both columns, so a band placed in both columns counts as a duplicate.
        Set<String> seen = new HashSet<>();
        checkColumn(layout, out, layout.columns().left(), "left", seen);
        checkColumn(layout, out, layout.columns().right(), "right", seen);

        // Every band type must be present.
        for (BandSpec.Type type : BandSpec.all()) {
            // Every type from BandSpec.all() must appear in one of the two columns; hidden bands
            // still count as present.
            if (!seen.contains(type.type())) {
                error(out, "band.missing", type.type(), "Липсва „" + type.label()
                        + "“ - без нея касата не може да работи.");
            }
        }
        // Any error at all in the shared list, including those from sections, palette and colours,
        // skips the three layout checks below, since they assemble the columns.
        if (out.stream().anyMatch(Finding::blocking)) return;

        order(layout, out);
        aligned(layout, out);
        wallSeam(layout, out);
    }

    /** Warns when the seam above or below the tiles will not be the regular gap. */
    private static void wallSeam(TillLayout layout, List<Finding> out) {
        // Only the right column's seam budget is read. A non-zero top or bottom fill means that
        // seam is drawn at 2 px instead of the regular gap.
        SeamBudget budget = ColumnAssembler.assemble(layout, "right").budget();
        // Two passes, first above the tiles and then below, each giving at most one warning.
        for (boolean above : new boolean[]{true, false}) {
            if ((above ? budget.fillTop() : budget.fillBottom()) == 0) continue;
            warning(out, "seam.wall", "BODY", "Фугата " + (above ? "над" : "под") + " плочките "
                    + "ще е 2 px в тази подредба - между рамката и плочките има четен брой фуги от "
                    + trim(layout.metrics().gap()) + " px; с една лента повече или по-малко "
                    + (above ? "над" : "под") + " тях е пак " + trim(layout.metrics().gap()) + ".");
        }
    }

    /** The bill titles must sit directly above the bill list. */
    private static void order(TillLayout layout, List<Finding> out) {
        // Reads the assembled left column, where band order is final, rather than the raw list.
        ColumnAssembler.Column left = ColumnAssembler.assemble(layout, "left");
        List<ColumnAssembler.Placed> bands = left.bands();
        for (int i = 0; i < bands.size(); i++) {
            if (!"BILL_TITLES".equals(bands.get(i).type())) continue;
            // The titles must be followed directly by the bill list. Titles in the last position
            // also fail, since nothing follows them.
            if (i + 1 >= bands.size() || !"BILL_LIST".equals(bands.get(i + 1).type())) {
                error(out, "band.order", "BILL_TITLES", "„Заглавия на сметката“ стоят точно над "
                        + "„Сметката“ - те са нейната глава.");
            }
        }
    }

    /** A header aligned with the groups must be above the bill and come out within its height range. */
    private static void aligned(TillLayout layout, List<Finding> out) {
        TillLayout.Band header = layout.band("HEADER");
        // Only a shown header whose height mode is ALIGN is checked; any other header is left to
        // checkColumn.
        if (header == null || !header.shown() || header.height() == null
                || header.height().mode() != Height.Mode.ALIGN) {
            return;
        }
        BandSpec.Type type = BandSpec.of("HEADER");
        double exact = ColumnAssembler.alignedHeightExact(layout);
        // NaN stands for no aligned height, and the message tells the shop the header is not above
        // the bill and should get a pixel height.
        if (Double.isNaN(exact)) {
            error(out, "band.height", "HEADER", "„Жълта лента“ е с височина „подравнена с групите“, "
                    + "а не стои над сметката - дай ѝ височина в пиксели.");
            return;
        }
        // The computed height must still fit the header's own range. For example 9.5 px against a
        // spec range of 20-60 fails and prints "9,5".
        if (exact < type.minHeight() || exact > type.maxHeight()) {
            error(out, "band.height", "HEADER", "Подравняването на „Жълта лента“ дава "
                    + trim(exact) + " px, а лентата е " + type.minHeight() + "-" + type.maxHeight()
                    + " px - дай ѝ височина в пиксели.");
        }
    }

    private static void checkColumn(TillLayout layout, List<Finding> out, List<TillLayout.Band> bands,
                                    String column, Set<String> seen) {
        for (TillLayout.Band band : bands) {
            // The band may be null; its type is then passed to BandSpec.of as null.
            BandSpec.Type type = BandSpec.of(band == null ? null : band.type());
            if (type == null) {
                // Bands without a spec are warned about as coming from a newer version and
                // skipped. The part is "?" when the band itself is null.
                warning(out, "band.unknown", band == null ? "?" : String.valueOf(band.type()),
                        "Лентата „" + (band == null ? "?" : band.type()) + "“ е от по-нова версия на програмата и тази каса няма да я покаже.");
                continue;
            }
            String label = "„" + type.label() + "“";
            // A repeat is an error and the copy is skipped, so its other settings are not checked.
            if (!seen.add(type.type())) {
                error(out, "band.twice", type.type(), label + " е два пъти в изгледа.");
                continue;
            } else if (!type.column().equals(column)) {
                // A filling band cannot change sides; any other band can, but older tills will not show it.
                if (type.heights().contains(Height.Mode.FILL)) {
                    // A band that can fill its column must stay in its home column: the bill's
                    // half for "left", the tiles' half otherwise.
                    error(out, "band.column", type.type(), label + " стои само в половината на "
                            + (type.column().equals("left") ? "сметката." : "плочките."));
                } else {
                    warning(out, "band.column.older", type.type(), label + " е в половината на "
                            + (column.equals("left") ? "сметката" : "плочките")
                            + " - каса с по-стара версия на програмата ще показва Изглед 1 вместо този изглед,"
                            + " докато не бъде обновена.");
                }
            }
            // Hiding a band that cannot be hidden is an error. Hiding one that can is allowed, but
            // older tills fall back, so it is warned about.
            if (!band.shown() && !type.hideable()) {
                error(out, "band.hidden", type.type(), label + " не може да се скрие - без нея касата не може да работи.");
            } else if (!band.shown()) {
                warning(out, "band.hidden.older", type.type(), label
                        + " е скрита - каса с по-стара версия на програмата ще показва Изглед 1 вместо този изглед, докато не бъде обновена.");
            }
            Height height = band.height();
            // The height mode must be one the spec allows. A pixel height must also fall inside
            // minHeight-maxHeight, and the message reports the value found.
            if (height == null || !type.heights().contains(height.mode())) {
                error(out, "band.height", type.type(), "Невалидна височина на " + label + ".");
            } else if (height.isPx() && (height.px() < type.minHeight() || height.px() > type.maxHeight())) {
                error(out, "band.height", type.type(), "Височината на " + label + " е "
                        + type.minHeight() + "-" + type.maxHeight() + " px (сега " + height.px() + ").");
            }
            // Band colours are optional; only set ones must resolve in the palette.
            if (band.bg() != null) check(layout, out, band.bg(), type.type(), "фона на " + label);
            if (band.text() != null) check(layout, out, band.text(), type.type(), "текста на " + label);
            // Slots on a band type that carries no buttons are ignored by the till, so only a
            // warning.
            if (!type.slots() && !band.slots().isEmpty()) {
                warning(out, "band.slots", type.type(), label
                        + " не носи бутони в тази версия - пропуснати са.");
            }
            // Checks the band's props and then the extra header and group strip warnings.
            props(layout, out, band, type);
        }
    }

    /** Each band setting is checked against the kind and range its spec declares. */
    private static void props(TillLayout layout, List<Finding> out, TillLayout.Band band, BandSpec.Type type) {
        String label = "„" + type.label() + "“";
        // Each setting is looked up in the spec of its band type.
        band.props().forEach((key, value) -> {
            BandSpec.Prop prop = type.prop(key);
            // Group names are seller text keyed by group, so they have no spec of their own.
            if (prop == null && "GROUP_STRIP".equals(type.type()) && key.startsWith("text:")) {
                // Group names must be strings of at most 40 characters on one line. The message
                // drops the "text:" prefix, so "text:drinks" is shown as "drinks".
                if (!(value instanceof String text) || text.length() > 40 || text.contains("\n")) {
                    error(out, "band.prop", type.type(), "Текстът на група „" + key.substring(5)
                            + "“ е до 40 знака, на един ред.");
                }
                return;
            }
            // An unknown setting is skipped by the till, so only a warning.
            if (prop == null) {
                warning(out, "band.prop", type.type(), "Настройката „" + key + "“ на " + label
                        + " е от по-нова версия - пропусната е.");
                return;
            }
            String what = "„" + prop.label() + "“ (" + label + ")";
            switch (prop.kind()) {
                case COLOUR -> {
                    // A colour setting must be a string that ColourRef accepts, and then it must
                    // resolve like any other colour.
                    if (value instanceof String text && ColourRef.isValid(text)) {
                        check(layout, out, ColourRef.parse(text), type.type(), what);
                    } else {
                        error(out, "band.prop", type.type(), what + " трябва да е цвят - номер или #RRGGBB.");
                    }
                }
                case NUMBER -> {
                    // Bounds are inclusive and NaN fails. For example, with a range of 0-100, a
                    // value of 120 or the text "50" gives an error that prints "0" and "100".
                    if (!(value instanceof Number number) || !between(number.doubleValue(), prop.min(), prop.max())) {
                        error(out, "band.prop", type.type(), what + " е число от " + trim(prop.min())
                                + " до " + trim(prop.max()) + ".");
                    }
                }
                case FLAG -> {
                    // Only a real Boolean is accepted, so the string "true" fails.
                    if (!(value instanceof Boolean)) error(out, "band.prop", type.type(), what + " е да/не.");
                }
                case CHOICE -> {
                    // A choice must be a string from the spec's list, and the message lists all of
                    // them separated by " / ".
                    if (!(value instanceof String text) || !prop.choices().contains(text)) {
                        error(out, "band.prop", type.type(), what + " може да е само "
                                + String.join(" / ", prop.choices()) + ".");
                    }
                }
                case TEXT -> {
                    // For TEXT props, max is the character limit, and line breaks are refused.
                    if (!(value instanceof String text) || text.length() > prop.max() || text.contains("\n")) {
                        error(out, "band.prop", type.type(), what + " е текст до "
                                + trim(prop.max()) + " знака, на един ред.");
                    }
                }
                case PICTURE -> {
                    // A picture this till cannot find is shown as no picture.
                    if (!"".equals(value) && TillLayoutAssets.picture(band, key) == null) {
                        warning(out, "band.picture", type.type(), what + " не е картинка, която "
                                + "тази каса познава - показва се без нея.");
                    }
                }
                // Other kinds have no value rule here.
                default -> { }
            }
        });
        // Without the look menu and without a button for it, only the administrator can change the look.
        if ("HEADER".equals(type.type()) && !band.flag("lookMenu") && !carries(layout, "menu.look")) {
            warning(out, "lookMenu", type.type(), "Бутонът „Изглед ▾“ е скрит и никой бутон не носи"
                    + " „Смяна на изгледа“ - на тази каса изгледът ще се сменя само от администратора.");
        }
        // px() of 0 or less is skipped. For example a 32 px group strip warns, and a 40 px one
        // does not.
        if ("GROUP_STRIP".equals(type.type()) && band.px() > 0 && band.px() < COMFORTABLE_TOUCH) {
            warning(out, "touch", type.type(), "Групите са " + band.px() + " px - за пръст са удобни от "
                    + COMFORTABLE_TOUCH + " нагоре.");
        }
        // A shown group strip placed only with the keypad leaves the tiles view without group
        // tabs.
        if ("GROUP_STRIP".equals(type.type()) && band.shown() && "panel".equals(ColumnAssembler.showIn(band))) {
            warning(out, "band.showIn", type.type(), "Групите не се виждат при плочките - касиерът ще сменя групата "
                    + "само от клавиатурата (натиснатата там група показва плочките ѝ).");
        }
    }

    // ---- Button styles ----------------------------------------------------------------------------------------

    private static void styles(TillLayout layout, List<Finding> out) {
        // Runs over every style, shared and personal; part and wording depend on which kind it is.
        layout.buttonStyles().forEach((name, chosen) -> {
            String part = stylePart(name);
            boolean own = LayoutEdits.isOwnStyle(name);
            // A null style is one error and nothing else is checked for it.
            if (chosen == null) {
                error(out, "style", part, "Стилът на " + buttons(layout, name) + " е празен.");
                return;
            }
            // Font size 8-40 inclusive; NaN fails.
            if (!between(chosen.size(), 8, 40)) {
                error(out, "style", part, "Шрифтът на " + buttons(layout, name) + " е 8-40 px.");
            }
            // Below 26 or above 160 is an error. Otherwise below 40 is a warning unless the style
            // is personal and its height matches a hand-built style. For example a personal style
            // at 30 px is not warned about if a built-in look uses 30, while a shared style at 30
            // always is.
            if (chosen.minHeight() < MIN_TOUCH || chosen.minHeight() > 160) {
                error(out, "style", part, buttonsAre(layout, name)
                        + " поне " + MIN_TOUCH + (own ? " px висок (и до 160) - по-малък не се улучва с пръст."
                        : " px високи (и до 160) - по-малки не се улучват с пръст."));
            } else if (chosen.minHeight() < COMFORTABLE_TOUCH
                    && !(own && ShippedHeights.HEIGHTS.contains(chosen.minHeight()))) {
                // A personal style with a height used by a built in look is not warned about.
                warning(out, "touch", part, buttonsAre(layout, name)
                        + " " + chosen.minHeight() + " px - за пръст " + (own ? "е удобен" : "са удобни")
                        + " от " + COMFORTABLE_TOUCH + " нагоре.");
            }
        });
        TillLayout.Panel panel = layout.panel();
        // The chosen payment style must exist even if no button uses it, since the selected
        // payment is drawn with it.
        if (layout.style(panel.chosenStyle()) == null) {
            error(out, "style", "panel", "Липсва стилът „" + panel.chosenStyle()
                    + "“ за избрания начин на плащане.");
        }
        // A keypad with digits needs the "digit" style.
        if (panel.keys().digits() && layout.style("digit") == null) {
            error(out, "style", "panel", "Липсва стилът „digit“ за цифрите на клавиатурата.");
        }
    }

    // ---- Slots --------------------------------------------------------------------------------------------------

    private static void slots(TillLayout layout, List<Finding> out) {
        // Ids are shared across both strips and both grids, so a button id used in two places is a
        // duplicate wherever it is.
        Set<String> ids = new HashSet<>();

        // Strip buttons are checked before grid buttons, so a duplicate is reported on its later
        // copy in that order.
        for (String type : List.of("DARK_BAND", "ICON_STRIP")) {
            TillLayout.Band band = layout.band(type);
            if (band == null) continue;
            for (TillLayout.Slot slot : band.slots()) slot(layout, out, slot, ids);
        }
        TillLayout.Band icons = layout.band("ICON_STRIP");
        // The icon strip must hold 1-10 buttons; an empty strip fails as well.
        if (icons != null && (icons.slots().isEmpty() || icons.slots().size() > 10)) {
            error(out, "slot", "ICON_STRIP", "Сините квадрати са от 1 до 10.");
        }
        TillLayout.Band dark = layout.band("DARK_BAND");
        // The dark band holds at most 4 buttons, and it may have none.
        if (dark != null && dark.slots().size() > 4) {
            error(out, "slot", "DARK_BAND", "В черната лента се побират до 4 малки клавиша.");
        }
        // A button whose style is taller than its band sticks out of it.
        for (String type : List.of("DARK_BAND", "ICON_STRIP")) {
            TillLayout.Band band = layout.band(type);
            // Hidden bands and bands without a positive pixel height are skipped, since nothing
            // can stick out of them.
            if (band == null || !band.shown() || band.px() <= 0) continue;
            for (TillLayout.Slot slot : band.slots()) {
                // Null slots and slots without an id give no style here; slot() has already
                // reported them.
                TillLayout.ButtonStyle style = slot == null || slot.id() == null ? null : layout.style(slot.style());
                if (style != null && style.minHeight() > band.px()) {
                    warning(out, "band.slotHeight", "slot:" + slot.id(), "Бутонът „"
                            + buttonName(layout, slot.id()) + "“ иска поне "
                            + style.minHeight() + " px, а „" + BandSpec.of(type).label() + "“ е " + band.px()
                            + " px - ще излезе от лентата.");
                }
            }
        }
        // grid() also runs slot() on every grid button with the same id set.
        grid(layout, out, layout.panel().functions(), "функциите", ids);
        grid(layout, out, layout.panel().keys(), "клавиатурата", ids);
        // Only the keys grid may hold the digit block.
        if (layout.panel().functions().digits()) {
            error(out, "slot", "panel", "Цифрите може да са само в клавиатурата.");
        }
    }

    /** One button: its id, style, action, texts, icons, sizes, animations and composite parts. */
    private static void slot(TillLayout layout, List<Finding> out, TillLayout.Slot slot, Set<String> ids) {
        // Without an id no part key can be built, so nothing else about the button is checked.
        if (slot == null || slot.id() == null || slot.id().isBlank()) {
            error(out, "slot", "slot:?", "Бутон без идентификатор.");
            return;
        }
        String part = "slot:" + slot.id();
        // A duplicate is reported and checking goes on, so the copy's own faults are still listed.
        if (!ids.add(slot.id())) {
            error(out, "slot", part, "Бутонът „" + slot.id() + "“ е два пъти в изгледа.");
        }
        // The style must exist by name; a null name also fails.
        if (layout.style(slot.style()) == null) {
            error(out, "slot", part, "Бутонът „" + slot.id() + "“ е в стил „" + slot.style()
                    + "“, а такъв няма.");
        }
        // A missing or blank action is an error. An unknown one is a warning, since the button is
        // shown empty.
        if (slot.action() == null || slot.action().isBlank()) {
            error(out, "slot", part, "Бутонът „" + slot.id() + "“ няма действие.");
        } else if (!KNOWN_ACTIONS.contains(slot.action())) {
            warning(out, "slot", part, "Бутонът „" + slot.id() + "“ носи „" + slot.action()
                    + "“, което тази версия не познава - ще е празен.");
        }
        // badLabel decides the limit; the message gives it as 40 characters and 4 lines.
        if (TillLayout.Slot.badLabel(slot.label())) {
            error(out, LABEL, part, "Надписът на бутона „" + slot.id() + "“ е до 40 знака, до 4 реда.");
        }
        if (slot.icon() != null && !IconSet.has(slot.icon())) {
            warning(out, "slot.icon", part, "Иконата „" + slot.icon() + "“ на бутона „" + slot.id()
                    + "“ я няма в тази версия - бутонът е без нея.");
        }
        if (slot.textMode() != null && !"turn".equals(slot.textMode())
                && !"turnBack".equals(slot.textMode()) && !"stack".equals(slot.textMode())) {
            warning(out, "slot.textMode", part, "Начинът „" + slot.textMode() + "“ за текста на бутона „"
                    + slot.id() + "“ е от по-нова версия - текстът е обикновен.");
        }
        // Icon sizes outside MIN_ICON_SIZE-MAX_ICON_SIZE use the ICON code, so they do not block
        // loading.
        if (slot.iconSize() != null && (slot.iconSize() < TillLayout.Slot.MIN_ICON_SIZE || slot.iconSize() > TillLayout.Slot.MAX_ICON_SIZE)) {
            error(out, ICON, part, "Иконата на бутона „" + slot.id() + "“ е 8-96 px.");
        }
        // Width and height shares may each be unset. Either one outside 20-100 gives one SIZE
        // error.
        if (outOfRange(slot.width()) || outOfRange(slot.height())) {
            error(out, SIZE, part, "Размерът на бутона „" + slot.id() + "“ в клетката е 20-100 %.");
        }
        if (slot.align() != null && !TillLayout.Slot.ALIGNS.contains(slot.align())) {
            warning(out, "slot.align", part, "Подравняването „" + slot.align() + "“ на бутона „"
                    + slot.id() + "“ е от по-нова версия - бутонът е в средата на клетката.");
        }
        // The TOTAL part of a button has its own label, icon size, style, animation and speed,
        // checked like the button's.
        if (slot.total() != null) {
            TillLayout.Total total = slot.total();
            if (TillLayout.Slot.badLabel(total.label())) {
                error(out, LABEL, part, "Надписът TOTAL на бутона „" + slot.id() + "“ е до 40 знака, до 4 реда.");
            }
            if (total.iconSize() != null && (total.iconSize() < TillLayout.Slot.MIN_ICON_SIZE || total.iconSize() > TillLayout.Slot.MAX_ICON_SIZE)) {
                error(out, ICON, part, "Иконата на TOTAL е 8-96 px.");
            }
            // A TOTAL style is optional; only a named style that does not exist is an error.
            if (total.style() != null && layout.style(total.style()) == null) {
                error(out, "slot", part, "За TOTAL е избран стил „" + total.style() + "“, а такъв няма.");
            }
            if (total.animation() != null && !CompositeParts.ANIMATIONS.containsKey(total.animation())) {
                warning(out, "slot.animation", part,
                        "Анимацията „" + total.animation() + "“ на TOTAL е от по-нова версия.");
            }
            if (total.speed() != null && (total.speed() < 0.05 || total.speed() > 4)) {
                error(out, "slot", part, "Скоростта на TOTAL е от 0,05 до 4 пъти.");
            }
        }
        if (slot.animation() != null && !CompositeParts.ANIMATIONS.containsKey(slot.animation())) {
            warning(out, "slot.animation", part,
                    "Анимацията „" + slot.animation() + "“ на бутона „" + slot.id() + "“ е от по-нова версия - частите израстват от бутона.");
        }
        if (slot.animationSpeed() != null && (slot.animationSpeed() < TillLayout.Slot.MIN_SPEED || slot.animationSpeed() > TillLayout.Slot.MAX_SPEED)) {
            error(out, "slot", part, "Скоростта на анимацията на бутона „" + slot.id() + "“ е от 0,05 до 4 пъти.");
        }
        // Each option is named by its key in the messages.
        if (slot.options() != null) {
            for (var one : slot.options().entrySet()) {
                TillLayout.Part option = one.getValue();
                String which = "опцията „" + one.getKey() + "“ на бутона „" + slot.id() + "“";
                if (TillLayout.Slot.badLabel(option.label())) {
                    error(out, LABEL, part, "Надписът за " + which + " е до 40 знака, до 4 реда.");
                }
                // Font sizes here are filed under the ICON code, so like icon sizes they block a
                // save but not loading.
                if (option.fontSize() != null && (option.fontSize() < TillLayout.Part.MIN_FONT || option.fontSize() > TillLayout.Part.MAX_FONT)) {
                    error(out, ICON, part, "Текстът за " + which + " е 8-40 px.");
                }
                if (option.iconSize() != null && (option.iconSize() < TillLayout.Slot.MIN_ICON_SIZE || option.iconSize() > TillLayout.Slot.MAX_ICON_SIZE)) {
                    error(out, ICON, part, "Иконата за " + which + " е 8-96 px.");
                }
            }
        }
        if (slot.composite()) {
            // Part counts must lie between MIN_PARTS and the slot's own maxParts; the message
            // differs for dropdowns and other composite buttons.
            if (slot.parts().size() < TillLayout.Slot.MIN_PARTS || slot.parts().size() > slot.maxParts()) {
                error(out, "slot", part, (slot.dropsDown()
                        ? "Падащото меню „" + slot.id() + "“ има " : "Съставният бутон „" + slot.id() + "“ отваря ")
                        + "2-" + slot.maxParts() + (slot.dropsDown() ? " опции." : " бутона."));
            }
            for (int i = 0; i < slot.parts().size(); i++) {
                TillLayout.Part piece = slot.parts().get(i);
                String which = "част " + (i + 1) + " на бутона „" + slot.id() + "“";
                // A part that opens a submenu gets the submenu check at depth 1 instead of an
                // action check.
                if (piece.opens()) {
                    subMenu(out, part, piece, which, 1);
                } else if (piece.action() == null || piece.action().isBlank()) {
                    error(out, "slot", part, "Няма действие за " + which + ".");
                } else if (!KNOWN_ACTIONS.contains(piece.action())) {
                    warning(out, "slot", part, "„" + piece.action() + "“ за " + which
                            + " тази версия не познава - ще е празна.");
                }
                if (TillLayout.Slot.badLabel(piece.label())) {
                    error(out, LABEL, part, "Надписът за " + which + " е до 40 знака, до 4 реда.");
                }
                // An unknown icon is a warning; the part is shown without it.
                if (piece.icon() != null && !IconSet.has(piece.icon())) {
                    warning(out, "slot.icon", part, "Иконата „" + piece.icon()
                            + "“ за " + which + " я няма в тази версия.");
                }
                if (piece.iconSize() != null && (piece.iconSize() < TillLayout.Slot.MIN_ICON_SIZE || piece.iconSize() > TillLayout.Slot.MAX_ICON_SIZE)) {
                    error(out, ICON, part, "Иконата за " + which + " е 8-96 px.");
                }
                if (piece.fontSize() != null && (piece.fontSize() < TillLayout.Part.MIN_FONT || piece.fontSize() > TillLayout.Part.MAX_FONT)) {
                    error(out, ICON, part, "Текстът за " + which + " е 8-40 px.");
                }
                if (piece.animation() != null && !CompositeParts.ANIMATIONS.containsKey(piece.animation())) {
                    warning(out, "slot.animation", part, "Анимацията „" + piece.animation()
                            + "“ за " + which + " е от по-нова версия - частта е с анимацията на бутона.");
                }
                if (piece.animationSpeed() != null && (piece.animationSpeed() < TillLayout.Slot.MIN_SPEED || piece.animationSpeed() > TillLayout.Slot.MAX_SPEED)) {
                    error(out, "slot", part,
                            "Скоростта на анимацията за " + which + " е от 0,05 до 4 пъти.");
                }
                // Parts may name a style of their own, and it must exist.
                if (piece.style() != null && layout.style(piece.style()) == null) {
                    error(out, "slot", part, "За " + which + " е избран стил „" + piece.style()
                            + "“, а такъв няма.");
                }
            }
        }
    }

    /** A submenu of a composite button: at most 4 levels deep and 99 options each. */
    private static void subMenu(List<Finding> out, String part, TillLayout.Part piece, String which, int depth) {
        // Nesting is counted from 1 for the first submenu. For example, if MAX_MENU_LEVELS is 4, a
        // fifth nested submenu gives this error and its contents are not checked.
        if (depth > TillLayout.Part.MAX_MENU_LEVELS) {
            error(out, "slot", part, "Подменюто на " + which + " е по-навътре от "
                    + TillLayout.Part.MAX_MENU_LEVELS + " нива встрани от падащото меню.");
            return;
        }
        // Too many options is reported but the options are still checked one by one.
        if (piece.parts().size() > TillLayout.Slot.MAX_DROP_PARTS) {
            error(out, "slot", part, "Подменюто на " + which + " е до "
                    + TillLayout.Slot.MAX_DROP_PARTS + " опции.");
        }
        for (int j = 0; j < piece.parts().size(); j++) {
            TillLayout.Part sub = piece.parts().get(j);
            String subWhich = "опция " + (j + 1) + " от подменюто на " + which;
            if (sub.opens()) {
                // Each deeper submenu adds one to depth, so the recursion ends either at a part
                // that does not open or at the depth limit.
                subMenu(out, part, sub, subWhich, depth + 1);
            } else if (sub.action() == null || sub.action().isBlank()) {
                error(out, "slot", part, "Няма действие за " + subWhich + ".");
            } else if (!KNOWN_ACTIONS.contains(sub.action())) {
                warning(out, "slot", part, "„" + sub.action() + "“ за " + subWhich
                        + " тази версия не познава.");
            }
            if (TillLayout.Slot.badLabel(sub.label())) {
                error(out, LABEL, part, "Надписът за " + subWhich + " е до 40 знака.");
            }
            if (sub.fontSize() != null && (sub.fontSize() < TillLayout.Part.MIN_FONT || sub.fontSize() > TillLayout.Part.MAX_FONT)) {
                error(out, ICON, part, "Текстът за " + subWhich + " е 8-40 px.");
            }
        }
    }

    /** A button's share of its cell is 20-100 %, or unset. */
    private static boolean outOfRange(Integer share) {
        // Null means unset and passes. For example, 15 or 120 is out of range and 20 or 100 is
        // within.
        return share != null && (share < 20 || share > 100);
    }

    private static void grid(TillLayout layout, List<Finding> out, TillLayout.Grid grid, String name,
                             Set<String> ids) {
        // Broken grid dimensions make every cell check meaningless, so this error ends the grid
        // check, and its buttons are not passed to slot().
        if (grid.columns() < 1 || grid.columns() > MAX_GRID_COLUMNS || grid.rows().isEmpty()
                || grid.rows().size() > MAX_GRID_ROWS
                || grid.rows().stream().anyMatch(share -> share == null || share <= 0)) {
            error(out, "grid", "panel", "Мрежата на " + name + " е 1-" + MAX_GRID_COLUMNS + " колони и 1-"
                    + MAX_GRID_ROWS + " реда с положителни дялове.");
            return;
        }
        // Column widths are optional. When set, there must be one per column, each at least 5 %,
        // with a total within 0.5 of 100. For example 33.3 + 33.3 + 33.4 passes.
        if (!grid.cols().isEmpty() && (grid.cols().size() != grid.columns()
                || grid.cols().stream().anyMatch(share -> share == null || share < MIN_COLUMN_SHARE)
                || Math.abs(grid.cols().stream().mapToDouble(Double::doubleValue).sum() - 100) > 0.5)) {
            error(out, SIZE, "panel", "Ширините на колоните на " + name + " са по една за колона, всяка поне "
                    + Math.round(MIN_COLUMN_SHARE) + " %, и заедно правят 100 %.");
        }

        // Cells already taken: the digit block (null owner) and each placed button.
        Map<Long, String> taken = new HashMap<>();
        // The digit block takes columns 0-2 and rows 0-3, so a grid narrower than 3 columns or
        // shorter than 4 rows is an error that ends the grid check.
        if (grid.digits()) {
            if (grid.columns() < 3 || grid.rows().size() < 4) {
                error(out, "grid", "panel", "Цифрите заемат 3 колони и 4 реда на " + name + ".");
                return;
            }
            for (int col = 0; col < 3; col++) {
                // A null owner marks digit cells, which is why overlap is tested with containsKey
                // rather than get.
                for (int row = 0; row < 4; row++) taken.put(cell(col, row), null);
            }
        }
        // Label for the outer loop, so an overlap can skip straight to the next button.
        slots:
        for (TillLayout.Slot slot : grid.slots()) {
            // Every button is checked, duplicates across the whole look included, before its place
            // in the grid is tested.
            slot(layout, out, slot, ids);
            if (slot == null || slot.id() == null) continue;
            // The span must fit the grid. For example, in a 4-column grid a button at column 3
            // spanning 2 columns reaches 5 and is outside.
            if (slot.column() < 0 || slot.line() < 0 || slot.columns() < 1 || slot.lines() < 1
                    || slot.column() + slot.columns() > grid.columns()
                    || slot.line() + slot.lines() > grid.rows().size()) {
                error(out, "grid", "slot:" + slot.id(), "Бутонът „" + slot.id() + "“ излиза извън мрежата на " + name + ".");
                continue;
            }
            for (int col = slot.column(); col < slot.column() + slot.columns(); col++) {
                for (int row = slot.line(); row < slot.line() + slot.lines(); row++) {
                    // The cell key packs column and row into one long.
                    long at = cell(col, row);
                    if (taken.containsKey(at)) {
                        String other = taken.get(at);
                        error(out, "grid", "slot:" + slot.id(), "Бутонът „" + slot.id()
                                + "“ застъпва " + (other == null ? "цифрите" : "бутона „" + other + "“")
                                + " на " + name + ".");
                        // Only the first clash of a button is reported. Cells it claimed before
                        // the clash stay marked with its id.
                        continue slots;
                    }
                    taken.put(at, slot.id());
                }
            }
        }
    }

    // ---- Actions ------------------------------------------------------------------------------------------------

    private static void actions(TillLayout layout, List<Finding> out) {
        Set<String> everywhere = new LinkedHashSet<>();
        // Actions of the strips, by the view in which each strip is shown.
        Set<String> bothViews = new LinkedHashSet<>();
        Set<String> withTiles = new LinkedHashSet<>();
        Set<String> withPanel = new LinkedHashSet<>();
        for (String type : List.of("DARK_BAND", "ICON_STRIP")) {
            TillLayout.Band band = layout.band(type);
            if (band == null || !band.shown()) continue;
            // A strip shown with the tiles only, with the keypad only, or with any other showIn
            // value feeds a different set, so the switch check below can tell the views apart.
            String showIn = ColumnAssembler.showIn(band);
            Set<String> seen = switch (showIn) {
                case "tiles" -> withTiles;
                case "panel" -> withPanel;
                default -> bothViews;
            };
            // Hidden strips were skipped above, so only shown strips add their actions.
            band.slots().forEach(slot -> seen.add(slot.action()));
        }
        everywhere.addAll(bothViews);
        everywhere.addAll(withTiles);
        everywhere.addAll(withPanel);
        // Panel buttons count toward everything but not toward either view set, so they never
        // satisfy the switch check.
        layout.panel().functions().slots().forEach(slot -> everywhere.add(slot.action()));
        layout.panel().keys().slots().forEach(slot -> everywhere.add(slot.action()));
        // Buttons without an action add null, which is removed before lookups.
        everywhere.remove(null);

        // An action is also reachable through a dropdown menu that contains it.
        Set<String> reachable = new LinkedHashSet<>(everywhere);
        // One level of expansion: a dropdown action adds its listed entries. For example a
        // "menu.void" button makes sale.voidLine and sale.voidBill reachable, but a menu listed
        // inside another menu is not opened further.
        for (String action : everywhere) reachable.addAll(MENUS.getOrDefault(action, Set.of()));

        // Each need is an action.* error that blocks loading: finishing a sale, any pay.* action,
        // keypad digits, backspace, an exit, the Z report, both voids, and access to button
        // editing.
        need(out, reachable.contains("sale.finish"), "sale.finish", "Няма бутон ПРИКЛЮЧИ (или „Приключи“) - продажбата не може да се завърши.");
        need(out, reachable.stream().anyMatch(a -> a.startsWith("pay.")), "pay", "Няма бутон за плащане (Брой, Карта...).");
        // The digits need reads the keypad's flag, not the reachable actions.
        need(out, layout.panel().keys().digits(), "digits", "Клавиатурата няма цифри.");
        need(out, reachable.contains("key.backspace"), "key.backspace", "Няма бутон „Назад“ за изтриване на цифра.");
        need(out, reachable.contains("exit.cashier") || reachable.contains("exit.home")
                || reachable.contains("exit.program"), "exit", "Няма изход (бутон „Изход“ или „Друг касиер“).");
        need(out, reachable.contains("shift.zreport"), "shift.zreport", "Няма Z отчет - смяната не може да се затвори (бутон „Функции“ или „Z отчет“).");
        need(out, reachable.contains("sale.voidLine") && reachable.contains("sale.voidBill"), "void", "Няма отказ на ред и на цялата бележка (бутон „Отказ“).");
        need(out, reachable.contains("screen.buttons"), "screen.buttons", "Няма достъп до „Редактиране на бутоните“ (бутон „Функции“ или „Редактиране на бутоните“) - касата не може да се поправи сама.");
        // The keypad / tiles switch must be visible in both views.
        boolean switchInBoth = bothViews.contains("screen.keypad")
                || (withTiles.contains("screen.keypad") && withPanel.contains("screen.keypad"));
        need(out, switchInBoth, "screen.keypad", "Превключвателят „Клавиатура / плочки“ трябва да е в "
                + "сините квадрати или във видимата черна лента - видим и при плочките, и при клавиатурата "
                + "(сега е само в единия изглед или го няма).");
    }

    private static void need(List<Finding> out, boolean ok, String code, String message) {
        // The code gets an "action." prefix and the part is always "actions". For example "exit"
        // becomes "action.exit", which blocks loading.
        if (!ok) error(out, "action." + code, "actions", message);
    }

    /** Whether a shown band or the panel carries a button with this action. */
    private static boolean carries(TillLayout layout, String action) {
        // Only shown bands count, and only their direct buttons, not menu entries.
        for (TillLayout.Band band : layout.bands()) {
            if (band == null || !band.shown()) continue;
            if (band.slots().stream().anyMatch(slot -> slot != null && action.equals(slot.action()))) {
                return true;
            }
        }
        TillLayout.Panel panel = layout.panel();
        // Guards against a missing panel because props() calls this.
        return panel != null && panel.functions() != null && panel.keys() != null
                && (panel.functions().slots().stream().anyMatch(slot -> action.equals(slot.action()))
                || panel.keys().slots().stream().anyMatch(slot -> action.equals(slot.action())));
    }

    // ---- Space --------------------------------------------------------------------------------------------------

    /** On each standard resolution the bill, the tiles and every button must get the room they need. */
    private static void space(TillLayout layout, List<Finding> out) {
        // The bill line height is computed once; only the solved geometry changes per resolution.
        double line = LayoutGeometry.billLineHeight(layout);
        double gap = layout.metrics().gap();
        // Every standard resolution is solved and checked, so one fault can be reported once per
        // resolution.
        for (ResolutionProfile profile : ResolutionProfile.STANDARD) {
            LayoutGeometry.Solved solved = LayoutGeometry.solve(layout, profile);
            String on = "На " + profile.label() + " ";

            // The bill must fit at least 4 lines. For example, with a 20 px line it needs 80 px,
            // and a negative leftover is printed as 0.
            if (solved.billRows() < 4 * line) {
                error(out, "space", "BILL_LIST", on + "сметката остава "
                        + Math.round(Math.max(0, solved.billRows())) + " px - нужни са поне "
                        + Math.round(4 * line) + " (4 реда).");
            }
            // At least one full tile row must fit in the wall.
            if (solved.wall() < solved.tileHeight()) {
                error(out, "space", "BODY", on + "не се побира и един ред плочки ("
                        + Math.round(Math.max(0, solved.wall())) + " px за плочки от "
                        + Math.round(solved.tileHeight()) + ").");
            }
            // gridSpace stops at its first short button, so each grid gives at most one space
            // error per resolution.
            gridSpace(layout, out, layout.panel().functions(), solved.functionRows(), gap, on, "функциите");
            gridSpace(layout, out, layout.panel().keys(), solved.keyRows(), gap, on, "клавиатурата");
            TillLayout.ButtonStyle digit = layout.style("digit");
            // The half pixel allows for rounding.
            if (layout.panel().keys().digits() && digit != null) {
                // Only the first four rows, the digit block, are compared with the digit style;
                // break leaves one error per resolution. For example, with a 48 px style a 47.6 px
                // row passes because 47.6 + 0.5 is 48.1.
                for (int row = 0; row < 4 && row < solved.keyRows().size(); row++) {
                    if (solved.keyRows().get(row) + 0.5 < digit.minHeight()) {
                        error(out, "space", "panel", on + "цифрите стават "
                                + Math.round(solved.keyRows().get(row)) + " px, а стилът им иска "
                                + digit.minHeight() + ".");
                        break;
                    }
                }
            }
        }
    }

    private static void gridSpace(TillLayout layout, List<Finding> out, TillLayout.Grid grid,
                                  List<Double> rows, double gap, String on, String name) {
        for (TillLayout.Slot slot : grid.slots()) {
            // A button without a resolving style has no minimum height and is skipped here; slot()
            // has already reported the missing style.
            TillLayout.ButtonStyle style = layout.style(slot.style());
            if (style == null) continue;
            // Height is the span of the button's rows, with the gap, scaled by its height share.
            // For example a span of 90 px with a share of 0.5 gives 45 px, which fails against a
            // 48 px style.
            double height = LayoutGeometry.spanned(rows, slot.line(), slot.lines(), gap)
                    * slot.heightShare();
            if (height + 0.5 < style.minHeight()) {
                error(out, "space", "slot:" + slot.id(), on + "бутонът „"
                        + slot.id() + "“ на " + name + " става " + Math.round(height)
                        + " px, а стилът му иска " + style.minHeight() + ".");
                // The first short button ends the check of this grid for this resolution.
                return;
            }
        }
    }

    // ---- Contrast -----------------------------------------------------------------------------------------------

    /** The role a colour pair plays, which decides how a low contrast is reported. */
    private enum Role {
        /** Text that must be read: below 3:1 an error, below 4.5:1 a warning for small text. */
        READ,
        /** Secondary text: below 3:1 only a warning. */
        AUX,
        /** An icon on its background: below 3:1 an error. */
        SHAPE
    }

    /** Low-contrast READ pairs found in the built in looks; the same pair elsewhere is only a warning. */
    private static final class TemplatePairs {
        /**
         * A holder class, so the hand-built looks are only measured the first time a low-contrast
         * READ pair needs the set.
         */
        static final Set<String> KEYS = gather();

        private static Set<String> gather() {
            Set<String> keys = new HashSet<>();
            // While COLLECTING is set, pair() records low READ pairs instead of reporting them.
            COLLECTING.set(keys);
            try {
                // Only the contrast pass runs on each built-in look, and its findings go to
                // throwaway lists.
                for (TillLayout look : BuiltInLayouts.handBuilt()) contrast(look, new ArrayList<>());
            } finally {
                // Cleared in finally so this thread never stays in collecting mode, even if a look
                // throws.
                COLLECTING.remove();
            }
            // The keys are what|text colour|ground colour, frozen as an unmodifiable set.
            return Set.copyOf(keys);
        }
    }

    /** Set while {@link TemplatePairs} gathers its keys. */
    private static final ThreadLocal<Set<String>> COLLECTING = new ThreadLocal<>();

    private static void contrast(TillLayout layout, List<Finding> out) {
        TillLayout.Band header = layout.band("HEADER");
        if (header != null) {
            // Header text is checked at the base size, with the band's bold flag.
            pair(layout, out, header, header.text(), header.bg(), BASE_FONT, header.flag("bold"), Role.READ,
                    "текстът в жълтата лента");
            // The look menu button is only drawn when its flag is set, so only then are its
            // colours checked, one point below the base size and bold.
            if (header.flag("lookMenu")) {
                pair(layout, out, header, header.colour("lookMenuText"), header.colour("lookMenuBg"),
                        BASE_FONT - 1, true, Role.READ, "бутонът „Изглед ▾“");
            }
            pair(layout, out, header, header.colour("messageText"), header.colour("messageBg"),
                    BASE_FONT, true, Role.READ, "системното съобщение");
        }
        TillLayout.Band titles = layout.band("BILL_TITLES");
        // Hidden titles are not drawn, so their contrast is not checked.
        if (titles != null && titles.shown()) {
            pair(layout, out, titles, titles.text(), titles.bg(), titles.number("fontSize"), true, Role.READ,
                    "заглавията на сметката");
        }
        TillLayout.Band bill = layout.band("BILL_LIST");
        if (bill != null) {
            // Row text sits on the row colour blended over the band, so every bill pair below uses
            // that blended plate.
            ColourRef plate = plate(layout, bill);
            pair(layout, out, bill, bill.colour("rowText"), plate, bill.number("fontSize"), false, Role.READ,
                    "текстът на редовете");
            // The per-unit line is secondary text, so a low ratio there is only a warning.
            if (bill.flag("perUnit")) {
                pair(layout, out, bill, bill.colour("perUnitColour"), plate, bill.number("perUnitSize"), false,
                        Role.AUX, "вторият ред „цена x брой“");
            }
            pair(layout, out, bill, bill.colour("stText"), plate, bill.number("fontSize"), false, Role.READ,
                    "текстът на междинните суми (ST)");
            // Tender and discount texts are only compared when the band sets them.
            if (bill.props().containsKey("tenderText")) {
                pair(layout, out, bill, bill.colour("tenderText"), plate, bill.number("fontSize"), false, Role.READ,
                        "текстът на Дадени / Ресто");
            }
            if (bill.props().containsKey("discountText")) {
                pair(layout, out, bill, bill.colour("discountText"), plate, bill.number("fontSize"), false, Role.READ,
                        "текстът на отстъпката");
            }
            pair(layout, out, bill, bill.colour("refusedText"), plate, bill.number("fontSize"), false, Role.READ,
                    "текстът на отказан ред");
            // The quantity hint sits on the seam colour, not on the rows.
            pair(layout, out, bill, bill.colour("hintText"), layout.metrics().seam(), BASE_FONT, false, Role.READ,
                    "подсказката за количество");
        }
        TillLayout.Band dark = layout.band("DARK_BAND");
        if (dark != null && dark.shown()) {
            // The price check field is only drawn when its flag is on, and it uses a fixed 11 px
            // text.
            if (dark.flag("priceCheck")) {
                pair(layout, out, dark, dark.colour("fieldText"), dark.colour("fieldBg"), 11, false, Role.READ,
                        "текстът в полето за проверка на цена");
                pair(layout, out, dark, dark.colour("fieldPrompt"), dark.colour("fieldBg"), 11, false, Role.AUX,
                        "подсказката в полето за проверка на цена");
            }
        }
        TillLayout.Band entry = layout.band("ENTRY");
        if (entry != null) {
            // Entry text and both prompts share the band's font size and are treated as bold.
            double size = entry.number("fontSize");
            pair(layout, out, entry, entry.text(), entry.bg(), size, true, Role.READ, "маркираният код");
            pair(layout, out, entry, entry.colour("prompt"), entry.bg(), size, true, Role.AUX,
                    "подсказката в полето за баркод");
            pair(layout, out, entry, entry.colour("sumPrompt"), entry.bg(), size, true, Role.AUX,
                    "подсказката „сума от клиент“");
        }
        // The total is checked on its normal and on its parked background.
        TillLayout.Band total = layout.band("TOTAL");
        if (total != null) {
            // Two passes: the normal background and the parked one, with the value as READ and the
            // caption as AUX.
            for (boolean parked : new boolean[]{false, true}) {
                ColourRef ground = parked ? total.colour("parkedBg") : total.bg();
                String when = parked ? " при резервна сметка" : "";
                pair(layout, out, total, total.colour("valueColour"), ground, total.number("valueSize"),
                        true, Role.READ, "сумата" + when);
                pair(layout, out, total, total.colour("captionColour"), ground, total.number("captionSize"),
                        true, Role.AUX, "надписът до сумата" + when);
            }
        }
        TillLayout.Band groups = layout.band("GROUP_STRIP");
        if (groups != null) {
            // Group names are checked on the plain tab and, in bold, on the picked tab; then the
            // two tab colours must differ enough to tell them apart.
            pair(layout, out, groups, groups.text(), groups.colour("tab"), BASE_FONT, false, Role.READ,
                    "имената на групите");
            pair(layout, out, groups, groups.text(), groups.colour("picked"), BASE_FONT, true, Role.READ,
                    "името на избраната група");
            same(layout, out, "GROUP_STRIP", groups.colour("tab"), groups.colour("picked"),
                    "Избраната група е почти в цвета на останалите - касиерът няма да вижда в коя група е.");
        }
        TillLayout.Tiles tiles = layout.tiles();
        // Tile names are filed under the part "tiles", not under a band.
        pair(layout, out, "tiles", tiles.text(), tiles.face(), BASE_FONT, tiles.bold(), Role.READ,
                "имената на плочките");

        TillLayout.ButtonStyle chosen = layout.style(layout.panel().chosenStyle());
        // Only styles that something uses are checked, in the order usedStyles gives.
        for (String name : usedStyles(layout)) {
            TillLayout.ButtonStyle style = layout.style(name);
            if (style == null) continue;
            String part = stylePart(name);
            if (style.icon()) {
                // Icons are drawn white on the style's background.
                pair(layout, out, part, ColourRef.exact("#FFFFFF"), style.bg(), style.size(), true, Role.SHAPE,
                        "иконката на " + buttons(layout, name));
                continue;
            }
            // Text styles are read at their own size and as bold.
            pair(layout, out, part, style.text(), style.bg(), style.size(), true, Role.READ,
                    "текстът на " + buttons(layout, name));
        }
        if (chosen == null) return;
        // Only the first payment button with a style of its own is compared with the chosen style.
        for (TillLayout.Slot slot : allSlots(layout)) {
            // Skips buttons without a pay.* action, without a resolving style, or whose style is
            // the chosen one itself, compared by identity.
            TillLayout.ButtonStyle own = layout.style(slot.style());
            if (slot.action() == null || !slot.action().startsWith("pay.") || own == null || own == chosen) continue;
            same(layout, out, "panel", own.bg(), chosen.bg(),
                    "Избраният начин на плащане („" + slot.id() + "“) е почти в цвета на бутона си - "
                            + "касиерът няма да вижда какво е избрал.");
            // Returns after the first comparison, so later payment buttons are not compared.
            return;
        }
    }

    /** The colour behind the bill rows: the row colour blended over the band by its opacity. */
    public static ColourRef plate(TillLayout layout, TillLayout.Band bill) {
        // Row colour and opacity come from the bill band's settings.
        ColourRef plate = bill.colour("rowBg");
        // The opacity is a percentage. For example 80 gives 0.8, so the row colour is blended at
        // 80 % over the band background.
        double opacity = bill.number("rowOpacity") / 100.0;
        // At full opacity, without a band background or with an unresolved colour, the row colour
        // is returned as it is; pair() then skips it if it does not resolve.
        if (opacity >= 1 || bill.bg() == null || !layout.resolves(plate) || !layout.resolves(bill.bg())) {
            return plate;
        }
        // The blend is returned as an exact colour, so it no longer needs a palette number.
        return ColourRef.exact(Contrast.over(layout.css(plate), opacity, layout.css(bill.bg())));
    }

    private static void pair(TillLayout layout, List<Finding> out, TillLayout.Band band, ColourRef text,
                             ColourRef ground, double size, boolean bold, Role role, String what) {
        // Band pairs are filed under the band type as their part.
        pair(layout, out, band.type(), text, ground, size, bold, role, what);
    }

    private static void pair(TillLayout layout, List<Finding> out, String part, ColourRef text, ColourRef ground,
                             double size, boolean bold, Role role, String what) {
        // Missing or unresolved colours are skipped here; this method reports nothing for them.
        if (text == null || ground == null) return;
        if (!layout.resolves(text) || !layout.resolves(ground)) return;
        double ratio = Contrast.ratio(layout.css(text), layout.css(ground));
        String words = capitalise(what) + " се чете трудно - контрастът е " + Contrast.format(ratio);
        switch (role) {
            case READ -> {
                // The key joins the description with both resolved colours, so only the same
                // element in the same colours matches a built-in look.
                String key = what + "|" + layout.css(text) + "|" + layout.css(ground);
                Set<String> collecting = COLLECTING.get();
                // The collecting test comes first, so while TemplatePairs is being built its own
                // KEYS are never read.
                if (ratio < Contrast.LARGE && collecting != null) {
                    collecting.add(key);
                } else if (ratio < Contrast.LARGE && TemplatePairs.KEYS.contains(key)) {
                    warning(out, CONTRAST, part, words + " - така е и във вградения изглед "
                            + "(добре е поне " + Contrast.format(Contrast.LARGE) + ").");
                } else if (ratio < Contrast.LARGE) {
                    error(out, CONTRAST, part, words + ", а трябва поне " + Contrast.format(Contrast.LARGE) + ".");
                } else if (ratio < Contrast.TEXT && !Contrast.large(size, bold)) {
                    warning(out, CONTRAST, part, words
                            + " (за дребен текст е добре поне " + Contrast.format(Contrast.TEXT) + ").");
                }
            }
            case AUX -> {
                // Secondary text is never an error, however low its contrast.
                if (ratio < Contrast.LARGE) {
                    warning(out, CONTRAST, part, words + " (добре е поне "
                            + Contrast.format(Contrast.LARGE) + ").");
                }
            }
            case SHAPE -> {
                // Shapes use a fixed 3.0, not Contrast.LARGE.
                if (ratio < 3.0) {
                    error(out, CONTRAST, part, capitalise(what) + " не се вижда - контрастът е "
                            + Contrast.format(ratio) + ", а трябва поне " + Contrast.format(3.0) + ".");
                }
            }
        }
    }

    private static void same(TillLayout layout, List<Finding> out, String part, ColourRef a, ColourRef b, String message) {
        // Unresolved or missing colours are skipped, as in pair().
        if (a == null || b == null || !layout.resolves(a) || !layout.resolves(b)) return;
        // Colours closer than SAME_COLOUR count as one colour. The code starts with "contrast" but
        // is a warning, so it blocks nothing.
        if (Contrast.distance(layout.css(a), layout.css(b)) < SAME_COLOUR) {
            warning(out, "contrast.pair", part, message);
        }
    }

    private static Set<String> usedStyles(TillLayout layout) {
        // Insertion order is kept, so styles are checked in the order their buttons appear.
        Set<String> used = new LinkedHashSet<>();
        for (TillLayout.Slot slot : allSlots(layout)) {
            if (slot.style() != null) used.add(slot.style());
        }
        // The chosen payment style counts as used even when no button names it.
        used.add(layout.panel().chosenStyle());
        if (layout.panel().keys().digits()) used.add("digit");
        // A null chosen style would otherwise stay in the set.
        used.remove(null);
        return used;
    }

    private static List<TillLayout.Slot> allSlots(TillLayout layout) {
        List<TillLayout.Slot> slots = new ArrayList<>();
        // Hidden bands are skipped, but both panel grids are always included; null slots are
        // dropped.
        for (TillLayout.Band band : layout.bands()) {
            if (band == null || !band.shown()) continue;
            band.slots().stream().filter(java.util.Objects::nonNull).forEach(slots::add);
        }
        layout.panel().functions().slots().stream().filter(java.util.Objects::nonNull).forEach(slots::add);
        layout.panel().keys().slots().stream().filter(java.util.Objects::nonNull).forEach(slots::add);
        return slots;
    }

    private static String capitalise(String text) {
        // An empty text is returned unchanged; otherwise only the first character is upper-cased.
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    // ---- Helpers ------------------------------------------------------------------------------------------------

    private static long cell(int col, int row) {
        // The column goes in the high 32 bits and the row in the low 32, masked so a negative row
        // cannot sign-extend over the column. For example (2, 3) gives 2 << 32 | 3 = 8589934595.
        return ((long) col << 32) | (row & 0xFFFFFFFFL);
    }

    private static boolean between(double value, double min, double max) {
        // Both bounds are inclusive, and NaN is always out of range.
        return !Double.isNaN(value) && value >= min && value <= max;
    }

    private static String trim(double value) {
        // Whole numbers print without decimals and others with a comma. For example 2.0 gives "2"
        // and 1.5 gives "1,5".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value).replace('.', ',');
    }

    private static void error(List<Finding> out, String code, String part, String message) {
        // Findings are appended in check order; that order decides what firstError returns.
        out.add(new Finding(Severity.ERROR, code, part, message));
    }

    private static void warning(List<Finding> out, String code, String part, String message) {
        out.add(new Finding(Severity.WARNING, code, part, message));
    }

    // ---- Windows ------------------------------------------------------------------------------------------------

    /** Settings of single parts placed in the windows. */
    private static void parts(TillLayout layout, List<Finding> out) {
        // Each window key is handed to TillWindowParts; keys it does not recognise give null and
        // are left to the other checks.
        layout.windows().forEach((key, value) -> {
            String id = TillWindowParts.idOf(key);
            if (id == null) return;
            String what = "„" + id + "“ в прозореца";
            switch (TillWindowParts.settingOf(key)) {
                // Positions are fractions from 0 to 1, inclusive.
                case "x", "y" -> range(out, what + ": мястото", value, 0, 1);
                case "size" -> range(out, what + ": размерът на буквите", value, TillWindowParts.LEAST_LETTERS, TillWindowParts.MOST_LETTERS);
                case "width", "height" -> range(out, what + ": ширината и височината", value, 0, 3000);
                case "align" -> {
                    // Alignment is looked up as any object, so a non-string value is also warned
                    // about as coming from a newer version.
                    if (!TillWindowParts.ALIGNS.contains(value)) {
                        warning(out, "windows", "windows", what + ": подравняването „" + value + "“ "
                                + "е от по-нова версия - пропуснато е.");
                    }
                }
                case "bold", "hidden" -> {
                    if (!(value instanceof Boolean)) error(out, "windows", "windows", what + ": да/не.");
                }
                case "colour", "ground" -> {
                    if (!(value instanceof String text) || !ColourRef.isValid(text)) {
                        error(out, "colour", "windows", "Невалиден цвят за " + what + ".");
                    }
                }
                // Unknown settings of a part are skipped by the till, so only a warning.
                default -> warning(out, "windows", "windows", what + ": настройката „"
                        + TillWindowParts.settingOf(key) + "“ е от по-нова версия - пропусната е.");
            }
        });
        // Row settings are checked right after the part settings.
        rows(layout, out);
    }

    /** Settings of rows in the windows. */
    private static void rows(TillLayout layout, List<Finding> out) {
        layout.windows().forEach((key, value) -> {
            // Same pattern as parts(): keys that TillWindowRows does not recognise are ignored
            // here.
            String id = TillWindowRows.idOf(key);
            if (id == null) return;
            String what = "Редът „" + id + "“ в прозореца";
            switch (TillWindowRows.settingOf(key)) {
                // Row order is a number from 0 to 1000, inclusive.
                case "order" -> range(out, what + ": мястото му", value, 0, 1000);
                case "height" -> range(out, what + ": височината", value, 0, 3000);

                case "hidden" -> {
                    if (!(value instanceof Boolean)) error(out, "windows", "windows", what + ": да/не.");
                }
                default -> warning(out, "windows", "windows", what + ": настройката „"
                        + TillWindowRows.settingOf(key) + "“ е от по-нова версия - пропусната е.");
            }
        });
    }

    private static void range(List<Finding> out, String what, Object value, double min, double max) {
        // Non-numbers fail, and the message prints both bounds through trim(), for example "0-1".
        if (!(value instanceof Number number) || number.doubleValue() < min || number.doubleValue() > max) {
            error(out, "windows", "windows", what + " е " + trim(min) + "-" + trim(max) + ".");
        }
    }

    /**
     * The look of the till's windows: shared settings, part and row settings, each window's own
     * settings, and replaced texts.
     */
    static void windows(TillLayout layout, List<Finding> out) {
        // A look without window settings has nothing to check here.
        if (layout.windows() == null) return;
        // Shared window settings and keyboard settings are checked by the same rules.
        for (BandSpec.Prop prop : Stream.concat(TillWindowLook.PROPS.stream(),
                TillWindowLook.KEYBOARD_PROPS.stream()).toList()) {
            Object value = layout.windows().get(prop.key());
            // Unset settings are skipped; only values present in the map are checked.
            if (value == null) continue;
            String what = "„" + prop.label() + "“ на прозорците";
            switch (prop.kind()) {
                case COLOUR -> {
                    if (value instanceof String text && ColourRef.isValid(text)) {
                        check(layout, out, ColourRef.parse(text), "windows", what);
                    } else {
                        error(out, "colour", "windows", "Невалиден цвят за " + what + ".");
                    }
                }
                case NUMBER -> {
                    // Unlike band props, the bounds here are tested directly with inclusive
                    // comparisons.
                    if (!(value instanceof Number number) || number.doubleValue() < prop.min()
                            || number.doubleValue() > prop.max()) {
                        error(out, "windows", "windows", what + " е " + trim(prop.min())
                                + "-" + trim(prop.max()) + ".");
                    }
                }
                case FLAG -> {
                    if (!(value instanceof Boolean)) error(out, "windows", "windows", what + " е да/не.");
                }
                case CHOICE -> {
                    // An unknown choice is a warning filed under "keyboard", and the message says
                    // the keyboard stays as in the program.
                    if (!prop.choices().contains(value)) {
                        warning(out, "windows", "keyboard", what + " е от по-нова версия - клавиатурата е както "
                                + "в програмата.");
                    }
                }
                case TEXT -> {
                    if (!(value instanceof String text) || text.length() > prop.max()
                            || text.contains("\n")) {
                        error(out, "windows", "keyboard", what + " е до "
                                + trim(prop.max()) + " знака, на един ред.");
                    }
                }
                default -> { }
            }
        }
        // Part and row settings of the windows are checked next.
        parts(layout, out);
        // Each window with settings of its own is checked as a look of its own.
        for (String window : TillWindows.withOwn(layout)) {
            Map<String, Object> own = new LinkedHashMap<>();
            // Settings that belong to this window are gathered under their bare setting names.
            layout.windows().forEach((key, value) -> {
                if (window.equals(TillWindows.windowOf(key))) own.put(TillWindows.settingOf(key), value);
            });
            // The window's own settings are checked as a look of their own, and the findings go
            // into the same list.
            windows(layout.withWindows(own), out);

            // Replaced words the window no longer shows.
            Set<String> shown = TillWindowCatalog.words(window);
            // A window with no known words has nothing that can go missing.
            List<String> gone = shown == null ? List.of() : TillWindowTexts.gone(layout, window, null, shown);
            if (!gone.isEmpty()) {
                warning(out, "windows", "windows", "„" + TillWindowCatalog.titleOf(window)
                        + "“ вече няма „" + String.join("“, „", gone) + "“ - думите за това "
                        + "не се виждат; махни ги в Прозорци → „Думи, които програмата вече няма“.");
            }
        }
        // Replacement texts must be strings of at most 300 characters; the message names the
        // original text after "text:".
        layout.windows().forEach((key, value) -> {
            if (key.startsWith("text:") && (!(value instanceof String words) || words.length() > 300)) {
                error(out, "windows", "windows", "Надписът вместо „" + key.substring("text:".length())
                        + "“ в прозорците е до 300 знака.");
            }
        });
    }
}
