package bg.market.desktop.haccp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out the HACCP flow diagram against a {@link Measure text measurement}.
 *
 * <h3>Shape</h3>
 * The main flow is a single downward chain. Optional plant and animal columns run
 * side by side and join into one common chain. Steps skipped by a bypass are indented
 * so the bypass line can pass beside them. Each row's own deviation lines are written
 * in a cell to the right of the row. Auxiliary chains sit in a column on the right
 * and point back at their target steps.
 */
final class HaccpFlowLayout {
    /** Text width at a given size and weight. */
    interface Measure { float width(String text, float size, boolean bold); }

    record Box(String code, List<String> lines, float textTop, float x, float y, float w, float h, boolean aux) {
        float right() { return x + w; }
        float bottom() { return y + h; }
        float cx() { return x + w / 2f; }
        float cy() { return y + h / 2f; }
    }

    /** A marker label placed over the top-right corner of its box. */
    record Marker(List<String> lines, float x, float y, float w, float h) {}

    /** A row's deviation lines, drawn in the right margin beside the row. */
    record Conditions(List<String> lines, float x, float y, float h) {}

    /** Polyline given as alternating x, y coordinates. */
    record Arrow(List<Float> points) {
        float endX() { return points.get(points.size() - 2); }
        float endY() { return points.get(points.size() - 1); }
    }

    record Layout(float width, float height, List<Box> boxes, List<Marker> markers,
                  List<Conditions> conditions, List<Arrow> arrows) {}

    // ── geometry ──
    static final float BOX_SIZE = 9f, CONDITION_SIZE = 8.5f, MARKER_SIZE = 9f;
    static final float LEADING = 1.25f, PAD = 5f, MIN_BOX = 26f;
    /** Vertical gap between rows and chain boxes; right margin of the condition column */
    static final float GAP = 20f, INSET = 12f;
    /** Marker width cap, how far it rises above its box, and how far it runs past the box edge */
    static final float MARKER_MAX = 118f, MARKER_UP = 10f, MARKER_OUT = 6f;
    /** The main chain's share of the width, the gap before the condition column, where
     *  the auxiliary column starts, the indent of bypassed steps */
    static final float MAIN = 0.50f, CONDITIONS_GAP = 26f, AUX = 0.64f, INDENT = 0.22f;

    private HaccpFlowLayout() {}

    static Layout of(List<Map<String, String>> nodes, float width, Measure m) {
        List<Unit> main = new ArrayList<>();
        List<List<Unit>> auxChains = new ArrayList<>();
        List<List<String>> auxTargets = new ArrayList<>();
        for (var node : nodes) {
            switch (node.getOrDefault("kind", "")) {
                case "step" -> {
                    Unit u = unit(node);
                    // A joined step is folded into the step before it, so one box holds both codes
                    // and texts. A joined step with nothing before it falls through and gets its
                    // own row.
                    if ("1".equals(node.get("joined")) && !main.isEmpty()) {
                        Unit before = main.get(main.size() - 1);
                        before.codes.addAll(u.codes);
                        before.text += "\n" + u.text;
                        before.own.addAll(u.own);
                        before.marker = joinMarkers(before.marker, u.marker);
                        // The first bypass wins; a bypass on a later joined step is dropped if one
                        // is already set.
                        before.bypass = before.bypass == null ? u.bypass : before.bypass;
                    } else {
                        u.col = node.getOrDefault("col", "");
                        u.beside = blank(node.get("beside")) ? null : node.get("beside");
                        main.add(u);
                    }
                }
                case "aux" -> { auxChains.add(new ArrayList<>()); auxTargets.add(List.of()); }
                case "auxStep" -> {
                    // An auxStep with no preceding "aux" node opens a chain of its own.
                    if (auxChains.isEmpty()) { auxChains.add(new ArrayList<>()); auxTargets.add(List.of()); }
                    auxChains.get(auxChains.size() - 1).add(unit(node));
                    String to = node.get("auxTo");
                    // A later auxTo in the same chain replaces the earlier target list.
                    if (!blank(to)) auxTargets.set(auxTargets.size() - 1, List.of(to.split(",")));
                }
                default -> {}
            }
        }
        // A diagram with no main steps has no layout and yields null.
        if (main.isEmpty()) return null;
        return lay(main, auxChains, auxTargets, width, m);
    }

    // ── one step ──

    private static final class Unit {
        final List<String> codes = new ArrayList<>();
        String col, text;
        final List<String> own = new ArrayList<>();    // this step's own deviation lines
        String marker, bypass, beside;                  // beside: code of an element to its left
        boolean indented;
        Box box; Marker mark;
    }

    private static String joinMarkers(String a, String b) {
        // Equal markers collapse into one, and a null side yields the other. For example "A" and
        // "A" give "A", while "A" and "B" give "A; B".
        if (a == null || a.equals(b)) return b == null ? a : b;
        return b == null ? a : a + "; " + b;
    }

    private static Unit unit(java.util.Map<String, String> node) {
        Unit u = new Unit();
        u.codes.add(node.getOrDefault("code", ""));
        u.text = plain(node.getOrDefault("step", ""));
        for (String line : plain(node.getOrDefault("own", "")).split("\n")) {
            if (!line.isBlank()) u.own.add(line.trim());
        }
        String mk = plain(node.getOrDefault("marker", "")).trim();
        u.marker = mk.isEmpty() ? null : mk;
        u.bypass = blank(node.get("bypass")) ? null : node.get("bypass");
        return u;
    }

    // ── assembly ──

    private static final class Row {
        Unit left, right;
        boolean two, branch;
        /** Deviation lines of the row's units, placed to the right of the row */
        Conditions conditions;
        float top, height;
        List<Unit> units() { var l = new ArrayList<Unit>(2); if (left != null) l.add(left); if (right != null) l.add(right); return l; }
    }

    private static Layout lay(List<Unit> main, List<List<Unit>> auxChains, List<List<String>> auxTargets,
                              float width, Measure m) {
        float mainW = width * MAIN;
        float boxW = (mainW - 14f) / 2f, sideX = mainW + CONDITIONS_GAP;
        float sideW = width - sideX - INSET;
        float auxX = width * AUX, auxW = width - auxX;

        List<Unit> plant = main.stream().filter(u -> "plant".equals(u.col)).toList();
        List<Unit> animal = main.stream().filter(u -> "animal".equals(u.col)).toList();
        boolean two = !plant.isEmpty() && !animal.isEmpty();

        List<Row> rows = new ArrayList<>();
        List<Unit> common = new ArrayList<>();
        if (two) {
            for (int i = 0; i < Math.max(plant.size(), animal.size()); i++) {
                Row r = new Row();
                r.two = true;
                r.left = i < plant.size() ? plant.get(i) : null;
                r.right = i < animal.size() ? animal.get(i) : null;
                rows.add(r);
            }
            main.stream().filter(u -> !"plant".equals(u.col) && !"animal".equals(u.col)).forEach(common::add);
        } else common.addAll(main);

        // A common step with a "beside" code joins the row of that step as its
        // right-hand branch instead of getting a row of its own.
        int commonStart = rows.size();
        Map<String, Unit> byCode = new HashMap<>();
        // putIfAbsent keeps the first unit that carries a code, so a duplicated code always
        // resolves to the earlier step.
        for (Unit u : main) for (String c : u.codes) byCode.putIfAbsent(c, u);
        for (Unit u : common) {
            Row side = null;
            if (u.beside != null) {
                for (int r = commonStart; r < rows.size(); r++) {
                    Row c = rows.get(r);
                    // Only single rows of the common section qualify, and there is no break, so
                    // the last matching row wins. A row that already took a branch has two set and
                    // is skipped.
                    if (!c.two && c.left.codes.contains(u.beside)) side = c;
                }
            }
            if (side != null) { side.two = true; side.branch = true; side.right = u; }
            else { Row r = new Row(); r.left = u; rows.add(r); }
        }

        // When auxiliary chains exist, common steps carry their deviations inside
        // their own box text instead of a condition cell.
        if (!auxChains.isEmpty()) for (Unit u : main) {
            if (blank(u.col) && !u.own.isEmpty()) {
                u.text += "\n" + String.join("\n", u.own);
                u.own.clear();
            }
        }

        // Indent the steps a forward bypass skips over.
        for (int i = 0; i < common.size(); i++) {
            Unit from = common.get(i);
            Unit to = from.bypass == null ? null : byCode.get(from.bypass);
            int j = to == null ? -1 : common.indexOf(to);
            // With a missing or earlier target, j is -1 or at most i, and nothing is indented.
            for (int k = i + 1; k < j; k++) common.get(k).indented = true;
        }

        // size the boxes
        float y = 0;
        for (int r = 0; r < rows.size(); r++) {
            Row row = rows.get(r);
            float rowTop = 0, tallest = 0;
            for (Unit u : row.units()) {
                float x, w;
                if (row.two) {
                    // Plant on the left, animal (or the branch) on the right.
                    boolean left = u == row.left;
                    // The right box is flush with the main width. With width 400, mainW is 200 and
                    // boxW is 93, so the right box starts at 107 and leaves a 14-point gap.
                    x = left ? 0 : mainW - boxW;
                    w = boxW;
                } else if (u.indented) {
                    x = mainW * INDENT;
                    w = mainW - x;
                } else { x = 0; w = mainW; }
                size(u, x, w, m);
                // A marker rises min(MARKER_UP, h/2) above its box, so the row is pushed down by
                // the tallest rise to keep markers from reaching into the row above.
                rowTop = Math.max(rowTop, u.mark == null ? 0 : Math.min(MARKER_UP, u.mark.h() / 2f));
                tallest = Math.max(tallest, u.box.h());
            }
            // Wrap the row's deviation lines to the condition column width.
            List<String> deviations = new ArrayList<>();
            row.units().forEach(u -> deviations.addAll(u.own));
            List<String> wrapped = new ArrayList<>();
            for (String d : deviations) wrapped.addAll(wrap(d, sideW, CONDITION_SIZE, false, m));
            // Three wrapped lines need 3 × 8.5 × 1.25 + 4 = 35.875 points.
            float need = wrapped.isEmpty() ? 0 : wrapped.size() * CONDITION_SIZE * LEADING + PAD * 0.8f;
            row.top = y + (r == 0 ? rowTop : GAP + rowTop);
            row.height = Math.max(tallest, need);
            // Every box of the row is centered vertically within the row.
            for (Unit u : row.units()) {
                Box b = u.box;
                float ty = row.top + (row.height - b.h()) / 2f;
                // Boxes built here are always main-flow boxes, so aux is false.
                u.box = new Box(b.code(), b.lines(), b.textTop(), b.x(), ty, b.w(), b.h(), false);
                if (u.mark != null) {
                    Marker k = u.mark;
                    // The marker's right edge sits MARKER_OUT past the box edge, and it rises by
                    // the same amount used for rowTop.
                    u.mark = new Marker(k.lines(), u.box.right() + MARKER_OUT - k.w(),
                            ty - Math.min(MARKER_UP, k.h() / 2f), k.w(), k.h());
                }
            }
            // The condition cell is centered on the row.
            if (!wrapped.isEmpty()) {
                row.conditions = new Conditions(wrapped, sideX, row.top + (row.height - need) / 2f, need);
            }
            y = row.top + row.height;
        }

        List<Box> boxes = new ArrayList<>();
        List<Marker> marks = new ArrayList<>();
        List<Conditions> conditions = new ArrayList<>();
        List<Arrow> arrows = new ArrayList<>();
        for (Row r : rows) for (Unit u : r.units()) {
            boxes.add(u.box);
            if (u.mark != null) marks.add(u.mark);
        }
        for (Row r : rows) if (r.conditions != null) {
            conditions.add(r.conditions);
            // The condition arrow points at the right-hand unit when there is one, otherwise at
            // the left.
            Unit side = r.right == null ? r.left : r.right;
            arrows.add(arrow(sideX, side(side), side.box.right(), side(side)));
        }

        // Arrows down each column, then from each column into the first common row.
        Row common0 = commonStart < rows.size() ? rows.get(commonStart) : null;
        if (two) {
            for (boolean leftSide : new boolean[]{true, false}) {
                Unit previous = null;
                for (int r = 0; r < commonStart; r++) {
                    Unit u = leftSide ? rows.get(r).left : rows.get(r).right;
                    if (u == null) continue;
                    if (previous != null) arrows.add(down(previous.box, u));
                    previous = u;
                }
                // Both columns feed the left unit of the first common row.
                if (previous != null && common0 != null) arrows.add(down(previous.box, common0.left));
            }
        }
        // Rows from commonStart on always have a left unit, so from and next.left are never null.
        for (int r = commonStart; r + 1 < rows.size(); r++) {
            Unit from = rows.get(r).left;
            Row next = rows.get(r + 1);
            arrows.add(down(from.box, next.left));
            if (next.branch) arrows.add(down(from.box, next.right));
        }
        for (Unit from : common) {
            Unit to = from.bypass == null ? null : byCode.get(from.bypass);
            // Self-targets, backward targets and targets in the very next step already have a
            // plain down arrow, so they get no bypass line.
            if (to == null || to == from || !common.contains(to) || common.indexOf(to) <= common.indexOf(from) + 1)
                continue;
            // The bypass runs straight down through the indent of the skipped steps,
            // just inside the source box.
            float lane = Math.min(from.box.x() + mainW * INDENT / 2f, from.box.right() - 8f);
            // A straight line is used only when the target spans the lane with 4 points to spare.
            // Otherwise an orthogonal connector is drawn.
            if (to.box.x() <= lane - 4f && to.box.right() >= lane + 4f) {
                arrows.add(arrow(lane, from.box.bottom(), lane, to.box.y()));
            } else {
                arrows.add(down(from.box, to));
            }
        }

        // rows is never empty here because main is non-empty. Without common rows, the top of the
        // first row is used.
        float commonTop = rows.get(common0 == null ? 0 : commonStart).top;
        float auxBottom = Float.NEGATIVE_INFINITY;
        for (int a = 0; a < auxChains.size(); a++) {
            List<Unit> chain = auxChains.get(a);
            if (chain.isEmpty()) continue;
            List<Unit> targets = new ArrayList<>();
            // Targets are a comma list of step codes; without any, the chain starts
            // at the top of the common section.
            for (String code : auxTargets.get(a)) {
                Unit t = byCode.get(code.trim());
                if (t != null && !targets.contains(t)) targets.add(t);
            }
            float top = targets.stream().map(t -> t.box.y()).min(Float::compare).orElse(commonTop);
            List<List<String>> wrapped = new ArrayList<>();
            List<Float> heights = new ArrayList<>();
            // Starting at -GAP makes the total equal the sum of the heights plus one GAP between
            // each pair of boxes.
            float total = -GAP;
            for (Unit u : chain) {
                List<String> lines = wrap(u.text, auxW - PAD * 2, BOX_SIZE, false, m);
                wrapped.add(lines);
                heights.add(Math.max(MIN_BOX, lines.size() * BOX_SIZE * LEADING + PAD * 2));
                total += heights.get(heights.size() - 1) + GAP;
            }
            // The whole chain moves together below any condition cell it would overlap.
            top = clear(Math.max(top, auxBottom + GAP), total, conditions);
            Box last = null;
            float cursor = top;
            for (int k = 0; k < chain.size(); k++) {
                Unit u = chain.get(k);
                List<String> lines = wrapped.get(k);
                float h = heights.get(k);
                Box b = new Box(u.codes.get(0), lines, PAD, auxX, cursor, auxW, h, true);
                boxes.add(b);
                if (last != null) arrows.add(arrow(b.cx(), last.bottom(), b.cx(), b.y()));
                last = b;
                cursor = b.bottom() + GAP;
            }
            for (Unit target : targets)
                arrows.add(arrow(last.x(), last.cy(), target.box.right(), side(target)));
            auxBottom = last.bottom();
        }

        float height = 0;
        for (Box b : boxes) height = Math.max(height, b.bottom());
        for (Conditions c : conditions) height = Math.max(height, c.y() + c.h());
        // Two points of slack below the lowest box or condition cell.
        return new Layout(width, height + 2, List.copyOf(boxes), List.copyOf(marks),
            List.copyOf(conditions), List.copyOf(arrows));
    }

    /** Size one box, including its marker */
    private static void size(Unit u, float x, float w, Measure m) {
        float textW = w - PAD * 2, textTop = PAD;
        Marker mark = null;
        if (u.marker != null) {
            // The marker text wraps on its own, measured at the size and weight it is set at
            List<String> lines = wrap(u.marker, 108f, MARKER_SIZE, true, m);
            float widest = 0;
            for (String l : lines) widest = Math.max(widest, m.width(l, MARKER_SIZE, true));
            float mw = Math.min(MARKER_MAX, widest + PAD * 2);
            float mh = lines.size() * MARKER_SIZE * LEADING + PAD * 1.2f;
            mark = new Marker(lines, 0, 0, mw, mh);
            // The marker covers mw - MARKER_OUT of the text width. The narrower text is kept if it
            // is still at least 45% of the box; otherwise the text starts below the marker. For
            // example, with w 200 (textW 190) and mw 100, the narrowed width is 96, which is at
            // least 90, so it is kept.
            float obstructed = textW - (mw - MARKER_OUT);
            if (obstructed >= w * 0.45f) textW = obstructed;
            else textTop = mh - Math.min(MARKER_UP, mh / 2f) + 3f;
        }
        List<String> lines = wrap(u.text, textW, BOX_SIZE, false, m);
        float h = Math.max(MIN_BOX, textTop + lines.size() * BOX_SIZE * LEADING + PAD);
        // The box must extend past the part of the marker that hangs below its top edge, plus 4
        // points.
        if (mark != null) h = Math.max(h, mark.h() - Math.min(MARKER_UP, mark.h() / 2f) + 4);
        u.box = new Box(u.codes.get(0), lines, textTop, x, 0, w, h, false);
        u.mark = mark;
    }

    /** Moves a band of the given height below every condition cell it overlaps */
    private static float clear(float top, float total, List<Conditions> conditions) {
        boolean moved = true;
        // This repeats because moving below one cell can land on a cell already checked. top only
        // increases and always lands at a cell bottom, so the loop ends.
        while (moved) {
            moved = false;
            for (Conditions c : conditions) {
                if (top < c.y() + c.h() + PAD * 1.6f && top + total > c.y() - PAD * 1.6f) {
                    top = c.y() + c.h() + PAD * 1.6f;
                    moved = true;
                }
            }
        }
        return top;
    }

    /** Where a side arrow meets a box: at mid-height, or just below its marker */
    private static float side(Unit u) {
        float y = u.box.cy();
        // The arrow is moved below the marker only when the marker reaches below mid-height, and
        // never lower than 2 points above the box bottom.
        if (u.mark != null && u.mark.y() + u.mark.h() + 3 > y)
            y = Math.min(u.mark.y() + u.mark.h() + 3, u.box.bottom() - 2f);
        return y;
    }

    /** Top-down orthogonal connector: straight when aligned, else bent in the gap above the target.
     *  The drop column is kept clear of the target's marker, so the arrow, its arrowhead
     *  and the marker never sit on top of one another. */
    private static Arrow down(Box from, Unit to) {
        // With no marker, the limit is unbounded, so only the box edge applies.
        float clearX = to.mark == null ? Float.MAX_VALUE : to.mark.x() - MARKER_OUT;
        return down(from, to.box, clearX);
    }

    /** Orthogonal drop between two boxes */
    static Arrow down(Box from, Box to) { return down(from, to, Float.MAX_VALUE); }

    private static Arrow down(Box from, Box to, float clearX) {
        float x0 = from.cx();
        // Land at least 8 points inside the target and left of any marker.
        float limit = Math.min(to.right() - 8f, clearX);
        // The landing x is the source center, clamped into [to.x + 8, limit].
        float x1 = Math.max(to.x() + 8f, Math.min(limit, x0));
        if (Math.abs(x1 - x0) < 0.5f) return arrow(x0, from.bottom(), x0, to.y()); // vertical only when aligned
        // The bend sits 10 points above the target, or halfway down the gap when the gap is under
        // 20 points.
        float mid = to.y() - Math.min(10f, (to.y() - from.bottom()) / 2f);
        return new Arrow(List.of(x0, from.bottom(), x0, mid, x1, mid, x1, to.y()));
    }

    private static Arrow arrow(float x0, float y0, float x1, float y1) {
        return new Arrow(List.of(x0, y0, x1, y1));
    }

    /**
     * Greedy word wrap per paragraph. Words too long for one line are split at
     * character boundaries.
     */
    static List<String> wrap(String text, float width, float size, boolean bold, Measure m) {
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, but an empty paragraph adds no line.
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split("\\s+")) {
                if (word.isEmpty()) continue;
                String tried = line.isEmpty() ? word : line + " " + word;
                if (m.width(tried, size, bold) <= width) {
                    line.setLength(0);
                    line.append(tried);
                } else {
                    if (!line.isEmpty()) { out.add(line.toString()); line.setLength(0); }
                    // Every piece keeps at least one character, so a single character wider than
                    // the width is still emitted and the loop ends.
                    while (m.width(word, size, bold) > width && word.length() > 1) {
                        int cut = word.length() - 1;
                        while (cut > 1 && m.width(word.substring(0, cut), size, bold) > width) cut--;
                        out.add(word.substring(0, cut));
                        word = word.substring(cut);
                    }
                    // The remaining tail starts the new line, so later words can join it.
                    line.append(word);
                }
            }
            if (!line.isEmpty()) out.add(line.toString());
        }
        return out;
    }

    /** Strips the private-use formatting characters. */
    static String plain(String text) {
        // Null is treated as empty text.
        if (text == null) return "";
        return text.replace(String.valueOf('\ue003'), "")
            .replace(String.valueOf('\ue002'), "")
            .replace("\ue004", "").replace("\ue005", "");
    }

    private static boolean blank(String s) { return s == null || s.isBlank(); }
}
