/*
 * Validates a module look document before it is used, collecting every problem as a Finding
 * instead of stopping at the first, with one exception for documents that cannot be edited. check
 * walks the view JSON: the top-level nodes, splits, boxes and formGrid, then each per-screen-size
 * entry under bySize, which gets only the nodes and splits checks. Each node's key is parsed by
 * key(), and node() then checks its texts, hiding, grid place, layout, free position, text
 * replacement, sizes and image. The class is stateless; every helper appends to the list the
 * caller passes in, so findings come out in the order the checks run.
 */
package bg.market.desktop.ui.looks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.geometry.Pos;

/**
 * Проверка на изгледа на модул.
 *
 * <p>Грешка = състоянието е невалидно. Предупреждение = изгледът е валиден,
 * но хората трябва да го прочетат.
 */
public final class ModuleLookValidator {

    /**
     * When error is true the look must be rejected; when false it is a warning. In this class only
     * size() produces warnings, for sizes above LARGE_PX.
     */
    public record Finding(boolean error, String message) {}

    // --- Лимити.

    public static final int MAX_NODES = 2000;
    /**
     * MAX_TEXT bounds each TEXTS field and replace.from/to; MAX_SIGNATURE bounds a key's t().
     */
    public static final int MAX_TEXT = 200;
    public static final int MAX_SIGNATURE = 60;
    /**
     * MAX_SIZE_PX is also the upper bound for free x and y, image sizes and grid line sizes.
     */
    public static final int MAX_SIZE_PX = 4000;
    public static final int MIN_SIZE_PX = 8;
    public static final int LARGE_PX = 1000;
    /**
     * Split bounds are fractions, so 0.02 and 0.98 match the 2 % and 98 % in the split message.
     */
    public static final double MIN_SPLIT = 0.02;
    public static final double MAX_SPLIT = 0.98;
    /** Разрешените модули - от LookSpace. */
    public static final List<String> MODULES = LookSpace.POS.modules();
    /**
     * Each of these node fields, when present, must be text of at most MAX_TEXT characters.
     */
    private static final List<String> TEXTS = List.of("text", "prompt", "tip", "placeholder");
    /** Съобщението, когато изгледът иска версия 2, а е записан като по-стара. */
    static final String SCHEMA_2_ONLY = "Изгледът назовава таблица, списък, графика или част без име (или подрежда, прави нов ред, скрива раздел) - такъв изглед е версия 2.";

    /**
     * MAX_SPACE_PX bounds gap, pad and margin sides and the form grid gap; margins alone may also
     * go down to its negative.
     */
    public static final int MAX_SPACE_PX = 200;
    public static final int MAX_BOXES = 100;
    public static final int MAX_ORDER = 200;


    /** Разрешените подравнявания - имената на {@link Pos}. */
    static final Set<String> ALIGNS = Arrays.stream(Pos.values()).map(Enum::name)
            .collect(Collectors.toUnmodifiableSet());
    /**
     * HALIGNS applies to the halign of cols entries, VALIGNS to the valign of rows entries.
     */
    static final Set<String> HALIGNS = Set.of("LEFT", "CENTER", "RIGHT");
    static final Set<String> VALIGNS = Set.of("TOP", "CENTER", "BOTTOM", "BASELINE");
    /** Задължителните полета на артикулите - не се скриват. */
    static final Set<String> REQUIRED_ARTICLE_SIGNATURES = Set.of("Име:", "Продажна цена:", "Данъчна група:");

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ModuleLookValidator() {
    }

    /** Само грешките от проверката. */
    public static List<Finding> errors(ModuleLookDoc doc) {
        // Runs the full check and drops warnings, so a caller can block on errors alone.
        return check(doc).stream().filter(Finding::error).toList();
    }

    /** Пълна проверка - и грешките, и предупрежденията. */
    public static List<Finding> check(ModuleLookDoc doc) {
        // A non-editable document gets exactly one error and no other checks, since its view may
        // use fields this code does not understand.
        List<Finding> out = new ArrayList<>();
        ObjectNode v = doc.view();
        if (!doc.editable()) {
            out.add(error("Изгледът на модула е от по-нова версия на програмата - обновете я."));
            return out;
        }
        // An unknown module is reported but checking goes on, so the user sees all problems at
        // once.
        if (!LookSpace.known(doc.module()))
            out.add(error("Няма модул „" + doc.module() + "“, на който да се пази изглед."));
        // The size is measured on the serialized whole document; the message uses integer
        // division, so 70000 bytes reads as 68 KB.
        int bytes = ModuleLookJson.bytes(ModuleLookJson.write(doc));
        if (bytes > ModuleLookJson.MAX_BYTES)
            out.add(error("Изгледът на модула е " + bytes / 1024 + " KB - най-много 64 KB."));
        nodes(v.get("nodes"), doc.module(), out);
        splits(v.get("splits"), out);
        boxes(v.get("boxes"), out);
        formGrid(v.get("formGrid"), out);
        // A missing bySize yields an empty iterator, so nothing runs. Each entry's key must match
        // ModuleLookSizes.KEY and its value must be an object; boxes and formGrid are not checked
        // per size.
        v.path("bySize").fields().forEachRemaining(e -> {
            if (ModuleLookSizes.KEY.matcher(e.getKey()).matches() && e.getValue().isObject()) {
                nodes(e.getValue().get("nodes"), doc.module(), out);
                splits(e.getValue().get("splits"), out);
            } else out.add(error("Невалиден размер на екрана: " + e.getKey()));
        });

        // --- изгледът ползва неща от версия 2, а е записан като по-стара версия.
        if (doc.schema() < 2 && doc.schemaNeeded() >= 2)
            out.add(error(SCHEMA_2_ONLY));
        // The schema check runs last, so its error, if any, is the final finding.
        return out;
    }

    /**
     * An absent or null nodes field is fine. Exceeding MAX_NODES is reported but every node is
     * still checked.
     */
    private static void nodes(JsonNode nodes, String module, List<Finding> out) {
        if (nodes == null || nodes.isNull()) return;
        if (!nodes.isArray()) {
            out.add(error("„nodes“ трябва да е списък."));
            return;
        }
        if (nodes.size() > MAX_NODES) {
            out.add(error("Изгледът на модула има " + nodes.size() + " промени - най-много " + MAX_NODES + "."));
        }
        // keys catches the same field changed twice by LookKey equality; rows sums grid widths per
        // (column, row) pair, in first-seen order.
        Set<LookKey> keys = new HashSet<>();
        Map<List<Integer>, Integer> rows = new LinkedHashMap<>();
        // A non-object node or one with an invalid key is skipped after its error, so node() only
        // sees parsed keys.
        for (JsonNode n : nodes) {
            if (!n.isObject()) {
                out.add(error("Промяна в изгледа на модула не е обект."));
                continue;
            }
            LookKey k = key(n.get("key"), "key", out);
            if (k == null) continue;
            if (!keys.add(k))
                out.add(error("Едно и също поле е променено два пъти: " + k.t()));
            node(n, k, module, out);
            // Сборът от ширините на един ред в колона е до 12 дванайсетини.
            JsonNode grid = n.get("grid");
            // The width sum needs only integer col, row and w, so a place that node() rejects for
            // another reason still counts here.
            if (grid != null && !grid.isNull() && grid.isObject()
                    && grid.path("col").isIntegralNumber() && grid.path("row").isIntegralNumber()
                    && grid.path("w").isIntegralNumber())
                rows.merge(List.of(grid.path("col").asInt(), grid.path("row").asInt()),
                        GridFractions.clamp(grid.path("w").asInt()), Integer::sum);
        }
        // For example, clamped widths 6, 6 and 4 on column 0, row 3 sum to 16 and give one error
        // for that row.
        for (var e : rows.entrySet())
            if (e.getValue() > 12)
                out.add(error("Ред " + e.getKey().get(1) + " на колона " + e.getKey().get(0)
                        + " има полета за над 12 дванайсетини."));
    }

    /**
     * kind drives the size and caption rules below; hiding is only refused for the listed article
     * fields in the ARTICLES module.
     */
    private static void node(JsonNode n, LookKey k, String module, List<Finding> out) {
        String kind = k.k();
        for (String f : TEXTS) text(n.get(f), f, out);
        // Скрит е да или не; задължителните полета на артикулите не се скриват.
        JsonNode hidden = n.get("hidden");
        if (hidden != null && !hidden.isNull() && !hidden.isBoolean())
            out.add(error("„hidden“ е да или не."));
        else if (hidden != null && hidden.asBoolean(false)
                && "ARTICLES".equals(module) && REQUIRED_ARTICLE_SIGNATURES.contains(k.t()))
            out.add(error("„" + k.t() + "“ е задължително поле - не се скрива."));
        // A grid place must be an object with integer col 0-2, row 0-500, pos 1-4 and a w accepted
        // by GridFractions.isFraction; any one failure gives one error.
        JsonNode grid = n.get("grid");
        if (grid != null && !grid.isNull()
                && (!grid.isObject()
                        || !grid.path("col").isIntegralNumber() || !grid.path("row").isIntegralNumber()
                        || !grid.path("w").isIntegralNumber() || !grid.path("pos").isIntegralNumber()
                        || grid.path("col").asInt() < 0 || grid.path("col").asInt() > 2
                        || grid.path("row").asInt() < 0 || grid.path("row").asInt() > 500
                        || !GridFractions.isFraction(grid.path("w").asInt())
                        || grid.path("pos").asInt() < 1 || grid.path("pos").asInt() > 4))
            out.add(error("Мястото в мрежата на „" + k.t()
                    + "“ е колона 0-2, ред 0-500, ширина 1/4-1/3-1/2-1/1, позиция 1-4."));
        // Alignment, spacing, grid lines, cell and order checks live in layout().
        layout(n, k, out);
        // free needs numeric x and y within 0..MAX_SIZE_PX and, if present, a boolean right; only
        // when all hold is a non-null in parsed as a key, purely to report a bad one.
        JsonNode free = n.get("free");
        if (free != null && !free.isNull())
            if (!free.isObject() || !free.path("x").isNumber() || !free.path("y").isNumber()
                    || free.path("x").asDouble() < 0 || free.path("y").asDouble() < 0
                    || free.path("x").asDouble() > MAX_SIZE_PX || free.path("y").asDouble() > MAX_SIZE_PX
                    || (free.has("right") && !free.get("right").isBoolean()))
                out.add(error("Свободното място на „" + k.t() + "“ е x и y от 0 до " + MAX_SIZE_PX + " точки."));
            else if (free.hasNonNull("in")) key(free.get("in"), "in", out);
        // replace needs non-empty text in from; to may be absent, and both are length-checked only
        // once from is valid.
        JsonNode replace = n.get("replace");
        if (replace != null && !replace.isNull())
            if (!replace.isObject() || !replace.path("from").isTextual() || replace.path("from").asText().isEmpty()) {
                out.add(error("„Замени част от текста“ иска какво да се замени."));
            } else {
                text(replace.get("from"), "replace.from", out);
                text(replace.get("to"), "replace.to", out);
            }
        size(n.get("w"), "Ширина", k, out);
        size(n.get("h"), "Височина", k, out);
        image(n.get("img"), k, out);
        // Разделите, разделителите и точките от менюто не се оразмеряват;
        // колоната има само ширина.
        boolean menuItem = "Menu".equals(kind) && k.t().contains(">");
        // Tabs, separators, splits and menu items reject any w or h.
        if (("Tab".equals(kind) || "Sep".equals(kind) || "Split".equals(kind) || menuItem)
                && (n.hasNonNull("w") || n.hasNonNull("h")))
            out.add(error("„" + k.t() + "“ не се оразмерява."));
        if ("Column".equals(kind) && n.hasNonNull("h"))
            out.add(error("Колона има само ширина („" + k.t() + "“)."));
        // These kinds reject a text caption; other TEXTS fields are not refused here.
        if (("Sep".equals(kind) || "Split".equals(kind) || "Box".equals(kind) || "LookBox".equals(kind))
                && n.hasNonNull("text"))
            out.add(error("„" + k.t() + "“ няма надпис."));
        // into and after, when given, must each parse as a valid key.
        for (String f : List.of("into", "after")) {
            JsonNode loc = n.get(f);
            if (loc != null && !loc.isNull()) key(loc, f, out);
        }
        // canConvertToInt rejects integers too large for an int, which asInt would otherwise turn
        // into some other value.
        JsonNode count = n.get("count");
        if (count != null && !count.isNull()
                && (!count.isIntegralNumber() || !count.canConvertToInt() || count.asInt() < 1))
            out.add(error("„count“ е цяло число от 1 нагоре."));
    }

    /**
     * Returns the parsed key, or null after adding one error; callers use null to skip work that
     * needs a key.
     */
    private static LookKey key(JsonNode jk, String field, List<Finding> out) {
        LookKey k = LookKey.fromJson(jk);
        if (k == null) {
            out.add(error("Липсва или е невалиден ключ на полето („" + field + "“)."));
            return null;
        }
        // s and a must be non-empty with at most 80 and 200 characters, k must be one of
        // LookKey.KINDS, t at most MAX_SIGNATURE characters, and n, if set, non-negative.
        boolean bad = k.s().isEmpty() || k.s().length() > 80
                || k.a().isEmpty() || k.a().length() > 200
                || !LookKey.KINDS.contains(k.k())
                || k.t().length() > MAX_SIGNATURE
                || (k.n() != null && k.n() < 0);
        // Зададено n, което fromJson не е приел, прави ключа невалиден.
        JsonNode instance = jk.get("n");
        // An n in the JSON that fromJson dropped would otherwise pass as a key without an instance
        // number.
        if (instance != null && !instance.isNull() && k.n() == null) bad = true;
        if (bad) {
            out.add(error("Невалиден ключ на поле: " + jk));
            return null;
        }
        return k;
    }

    /**
     * Absent or null text is allowed.
     */
    private static void text(JsonNode n, String field, List<Finding> out) {
        if (n == null || n.isNull()) return;
        if (!n.isTextual()) out.add(error("„" + field + "“ трябва да е текст."));
        else if (n.asText().length() > MAX_TEXT)
            out.add(error("Текстът е над " + MAX_TEXT + " знака: " + n.asText().substring(0, 40) + "…"));
    }

    /**
     * Checks run in order: non-number or over MAX_SIZE_PX is an error, under MIN_SIZE_PX is an
     * error, over LARGE_PX is only a warning. So 5 and 4500 are errors, 1500 is a warning and 300
     * passes.
     */
    private static void size(JsonNode n, String label, LookKey k, List<Finding> out) {
        if (n == null || n.isNull()) return;
        if (!n.isNumber() || n.asDouble() > MAX_SIZE_PX)
            out.add(error(label + " на „" + k.t() + "“ е от " + MIN_SIZE_PX + " до " + MAX_SIZE_PX + " точки."));
        else if (n.asDouble() < MIN_SIZE_PX)
            out.add(error(label + " на „" + k.t() + "“ е под " + MIN_SIZE_PX + " точки - така не се вижда. За да го няма, „Изтрий“."));
        else if (n.asDouble() > LARGE_PX)
            out.add(new Finding(false,
                    label + " на „" + k.t() + "“ е над " + LARGE_PX + " точки - на по-малък екран няма да се побере."));
    }

    /**
     * align must be the exact name of a Pos constant, such as TOP_LEFT.
     */
    private static void layout(JsonNode n, LookKey k, List<Finding> out) {
        JsonNode align = n.get("align");
        if (align != null && !align.isNull() && (!align.isTextual() || !ALIGNS.contains(align.asText())))
            out.add(error("„align“ на „" + k.t() + "“ не е място за подравняване."));
        // gap and pad sides run 0..MAX_SPACE_PX; margin sides may also be negative.
        space(n.get("gap"), "Разстоянието", k, false, out);
        sides(n.get("pad"), "Отстъпът", k, false, out);
        sides(n.get("margin"), "Полето около", k, true, out);
        for (String f : List.of("fill", "grow")) {
            JsonNode yesNo = n.get(f);
            if (yesNo != null && !yesNo.isNull() && !yesNo.isBoolean())
                out.add(error("„" + f + "“ е да или не."));
        }
        // Only the text "same" passes; any other value, including a boolean or number, is an
        // error.
        JsonNode captions = n.get("captions");
        if (captions != null && !captions.isNull() && !"same".equals(captions.asText(null)))
            out.add(error("„captions“ е само „same“."));
        lines(n.get("cols"), "w", "halign", HALIGNS, k, out);
        lines(n.get("rows"), "h", "valign", VALIGNS, k, out);
        // cell needs integer r 0-500 and c 0-50.
        JsonNode cell = n.get("cell");
        if (cell != null && !cell.isNull()
                && (!cell.isObject() || !cell.path("r").canConvertToInt()
                        || !cell.path("r").isIntegralNumber() || !cell.path("c").isIntegralNumber()
                        || cell.path("r").asInt() < 0 || cell.path("c").asInt() < 0
                        || cell.path("r").asInt() > 500 || cell.path("c").asInt() > 50))
            out.add(error("Клетката на „" + k.t() + "“ е ред 0-500 и колона 0-50."));
        // order is a list of at most MAX_ORDER keys, each validated separately, so one bad key
        // gives one error.
        JsonNode order = n.get("order");
        if (order != null && !order.isNull())
            if (!order.isArray() || order.size() > MAX_ORDER)
                out.add(error("Подредбата на „" + k.t() + "“ е списък от най-много " + MAX_ORDER + "."));
            else for (JsonNode one : order) key(one, "order", out);
    }

    /**
     * A non-object img gives one error and stops; otherwise each property is checked on its own.
     */
    private static void image(JsonNode img, LookKey k, List<Finding> out) {
        if (img == null || img.isNull()) return;
        if (!img.isObject()) {
            out.add(error("„img“ на „" + k.t() + "“ не е обект."));
            return;
        }
        for (String f : List.of("w", "h")) {
            JsonNode n = img.get(f);
            if (n != null && !n.isNull()
                    && (!n.isNumber() || n.asDouble() < MIN_SIZE_PX || n.asDouble() > MAX_SIZE_PX))
                out.add(error("Размерът на снимката на „" + k.t() + "“ е от " + MIN_SIZE_PX + " до " + MAX_SIZE_PX + " точки."));
        }
        JsonNode fit = img.get("fit");
        // fit is compared as text against ModuleLookDoc.ImageLook.FITS; a non-text value gives an
        // empty string there and fails.
        if (fit != null && !fit.isNull() && !ModuleLookDoc.ImageLook.FITS.contains(fit.asText("")))
            out.add(error("„fit“ на снимката е contain, cover, stretch или center."));
        range(img.get("x"), 0, 100, "Позицията на снимката", k, out);
        range(img.get("y"), 0, 100, "Позицията на снимката", k, out);
        range(img.get("opacity"), 0, 100, "Плътността на снимката", k, out);
        // Zoom starts at 100, so values below it are refused, like any value outside its range.
        range(img.get("zoom"), 100, ModuleLookDoc.ImageLook.MAX_ZOOM, "Увеличението на снимката", k, out);
        range(img.get("radius"), 0, ModuleLookDoc.ImageLook.MAX_RADIUS, "Заобляването на снимката", k, out);
    }

    /**
     * Both bounds are inclusive; the message rounds them to whole numbers.
     */
    private static void range(JsonNode n, double min, double max, String label, LookKey k, List<Finding> out) {
        if (n == null || n.isNull()) return;
        if (!n.isNumber() || n.asDouble() < min || n.asDouble() > max)
            out.add(error(label + " на „" + k.t() + "“ е от " + Math.round(min) + " до " + Math.round(max) + "."));
    }


    /** Разстояние до 200 точки; при may_reverse може и назад, до -200. */
    private static void space(JsonNode n, String label, LookKey k, boolean may_reverse, List<Finding> out) {
        // With may_reverse a margin side of -50 passes, while the same value as a gap or pad side
        // is an error.
        if (n == null || n.isNull()) return;
        if (!n.isNumber() || n.asDouble() > MAX_SPACE_PX || n.asDouble() < (may_reverse ? -MAX_SPACE_PX : 0))
            out.add(error(label + " на „" + k.t() + "“ е от " + (may_reverse ? -MAX_SPACE_PX : 0) + " до " + MAX_SPACE_PX + " точки."));
    }

    /** {горе, дясно, долу, ляво} - всяка страна се проверява като разстояние. */
    private static void sides(JsonNode n, String label, LookKey k, boolean may_reverse, List<Finding> out) {
        // Needs exactly four entries; each side is checked alone, so two bad sides give two
        // errors.
        if (n == null || n.isNull()) return;
        if (!n.isArray() || n.size() != 4) {
            out.add(error(label + " на „" + k.t() + "“ е четири числа - горе, дясно, долу, ляво."));
            return;
        }
        for (JsonNode side : n) space(side, label, k, may_reverse, out);
    }

    /** Колоните и редовете на мрежата - размер и подравняване на всяка. */
    private static void lines(JsonNode n, String size, String align, Set<String> aligns, LookKey k, List<Finding> out) {
        // size and align name the per-entry fields, w with halign for columns and h with valign
        // for rows, at most 50 entries.
        if (n == null || n.isNull()) return;
        if (!(n.isArray() && n.size() <= 50)) {
            out.add(error("Колоните и редовете на „" + k.t() + "“ са списък от най-много 50."));
            return;
        }
        for (JsonNode c : n) {
            if (!c.isObject()) {
                out.add(error("Колона или ред на „" + k.t() + "“ не е обект."));
                continue;
            }
            JsonNode s = c.get(size);
            if (s != null && !s.isNull() && (!s.isNumber() || s.asDouble() < MIN_SIZE_PX || s.asDouble() > MAX_SIZE_PX))
                out.add(error("Колона или ред на „" + k.t() + "“ е от " + MIN_SIZE_PX + " до " + MAX_SIZE_PX + " точки."));
            JsonNode a = c.get(align);
            if (a != null && !a.isNull() && !aligns.contains(a.asText("")))
                out.add(error("„" + align + "“ на „" + k.t() + "“ не е място за подравняване."));
        }
    }

    /**
     * A non-array or too long boxes field gives one error and nothing inside it is checked.
     */
    private static void boxes(JsonNode boxes, List<Finding> out) {
        if (boxes == null || boxes.isNull()) return;
        if (!boxes.isArray() || boxes.size() > MAX_BOXES) {
            out.add(error("Новите редове и колони са списък от най-много " + MAX_BOXES + "."));
            return;
        }
        Set<String> ids = new HashSet<>();
        for (JsonNode b : boxes) {
            // A non-object box reads an empty id and fails the pattern; a repeated id also fails,
            // and that later box is skipped.
            String id = b.path("id").asText("");
            if (!b.isObject() || !id.matches("[a-z0-9]{1,20}") || !ids.add(id)) {
                out.add(error("Нов ред или колона без валидно име: " + b));
                continue;
            }
            String kind = b.path("kind").asText("");
            if (!"row".equals(kind) && !"column".equals(kind))
                out.add(error("Новото „" + id + "“ е ред или колона."));
            // gap is checked only when into parsed, because its message needs a key.
            LookKey into = key(b.get("into"), "into", out);
            JsonNode after = b.get("after");
            if (after != null && !after.isNull()) key(after, "after", out);
            JsonNode align = b.get("align");
            if (align != null && !align.isNull() && !ALIGNS.contains(align.asText("")))
                out.add(error("„align“ на новото „" + id + "“ не е място за подравняване."));
            if (into != null) space(b.get("gap"), "Разстоянието", into, false, out);
        }
    }

    /** Самата мрежа на формата - gap е отстоянието между полетата. */
    private static void formGrid(JsonNode grid, List<Finding> out) {
        // gap, when given, must be a number from 0 to MAX_SPACE_PX; other fields of the object are
        // not checked.
        if (grid == null || grid.isNull()) return;
        if (!grid.isObject()) {
            out.add(error("„formGrid“ трябва да е обект."));
            return;
        }
        JsonNode gap = grid.get("gap");
        if (gap != null && !gap.isNull() && (!gap.isNumber() || gap.asDouble() < 0 || gap.asDouble() > MAX_SPACE_PX))
            out.add(error("Разстоянието между полетата на формата е от 0 до " + MAX_SPACE_PX + " точки."));
    }

    /**
     * Разделителите: pos между 2 % и 98 %, а `rev` е цяло число от 0 нагоре.
     */
    private static void splits(JsonNode splits, List<Finding> out) {
        // Each split key must be 1-120 characters with an object value; pos and rev are both
        // required, and one split can report both errors. For example, pos 0.5 passes, 0.01 fails.
        if (splits == null || splits.isNull()) return;
        if (!splits.isObject()) {
            out.add(error("„splits“ трябва да е обект."));
            return;
        }
        Iterator<Map.Entry<String, JsonNode>> fields = splits.fields();
        while (fields.hasNext()) {
            var e = fields.next();
            JsonNode v = e.getValue();
            if (e.getKey().isEmpty() || e.getKey().length() > 120 || !v.isObject()) {
                out.add(error("Невалиден разделител: " + e.getKey()));
                continue;
            }
            JsonNode pos = v.get("pos");
            if (pos == null || !pos.isNumber() || pos.asDouble() < MIN_SPLIT || pos.asDouble() > MAX_SPLIT)
                out.add(error("Разделителят „" + e.getKey() + "“ е между 2 % и 98 %."));
            JsonNode rev = v.get("rev");
            if (rev == null || !rev.isIntegralNumber() || rev.asLong() < 0)
                out.add(error("Разделителят „" + e.getKey() + "“ няма валиден „rev“."));
        }
    }

    /**
     * Every finding built here is an error; warnings are created directly in size().
     */
    private static Finding error(String text) {
        return new Finding(true, text);
    }
}
