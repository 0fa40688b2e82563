package bg.market.desktop.haccp;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The vector drawing of a HACCP flow diagram, and only drawing - where the
 * boxes go is {@link HaccpFlowLayout}'s job, where the text comes from is the
 * caller's.
 *
 * <p>A diagram that will not fit readably comes back {@code null} from
 * {@link #place} and the caller prints it as a table instead.
 */
final class HaccpFlowDrawing {

    /** The smallest scale a diagram may be drawn at: below this {@link #place}
     *  comes back null. */
    static final float SMALLEST = 0.6f;

    /** Page points a diagram needs beside its own height: room for a heading
     *  and the clearance above the drawing. */
    static final float HEADING_ROOM = 70f;

    private static final Color BOX_FILL = new Color(236, 236, 236);
    private static final Color LINE     = new Color(40, 40, 40);
    private static final Color ARROW    = new Color(85, 85, 85);

    private HaccpFlowDrawing() {}

    /** Token widths off the journal's own fonts, measured in the regular or the
     *  bold face as asked. */
    static HaccpFlowLayout.Measure measure(HaccpPdf.Fonts f) {
        // The face is picked on each call, so one Measure serves both weights.
        return (s, size, bold) -> (bold ? f.bold() : f.regular()).getWidthPoint(s, size);
    }

    /** A diagram ready for the page at a size chosen to fit whatever room it has. */
    record Placed(HaccpFlowLayout.Layout layout, float scale) {
        /**
         * The drawn height, which is what the page has to hold.
         */
        float height() { return layout.height() * scale; }
    }

    /**
     * Lay out against the given width and place it at the size the page allows.
     *
     * <p>The reduction is rigid - every box and arrow by the same factor - and
     * only height is looked at. Null means there are no nodes, the layout failed,
     * or even the smallest allowed scale will not fit.
     */
    static Placed place(HaccpTemplates.Flow flow, HaccpPdf.Fonts f, float textW, float room) {
        return place(flow, f, textW, room, false);
    }

    /**
     * @param complain to print a reason when one comes back null for being too small.
     */
    static Placed place(HaccpTemplates.Flow flow, HaccpPdf.Fonts f, float textW, float room,
                        boolean complain) {
        if (flow.nodes().isEmpty()) return null;
        HaccpFlowLayout.Layout lay = HaccpFlowLayout.of(flow.nodes(), textW, measure(f));
        if (lay == null) return null;
        float h     = room(room);
        // Only shrinking, never enlarging: a diagram that fits stays at 1. A 1000 pt diagram in
        // 701 pt of room comes out at about 0.70.
        float scale = lay.height() <= h ? 1f : h / lay.height();
        // Below this the text would be too small to read, so the caller falls back to a table.
        if (scale < SMALLEST) {
            String msg = "[haccp] scheme " + firstCode(flow) + ": "
                    + Math.round(lay.height()) + " pt tall, " + Math.round(h)
                    + " pt of page - would be drawn at "
                    + Math.round(scale * 100) + " % (< " + Math.round(SMALLEST * 100)
                    + " %): printed as a table";
            // Each distinct reason is printed only once per process.
            if (complain && SAID.add(msg)) System.err.println(msg);
            return null;
        }
        return new Placed(lay, scale);
    }

    /** Reasons already printed by {@link #place}. */
    private static final Set<String> SAID = ConcurrentHashMap.newKeySet();

    /** The height a diagram may take on a page of the given height, after the
     *  margins and {@link #HEADING_ROOM} come off. */
    static float room(float pageH) { return (pageH - 10f) / 1.06f - 1.4f * 10f - HEADING_ROOM; }

    private static String firstCode(HaccpTemplates.Flow flow) {
        // The first non-blank code names the scheme in the message; "?" when there is none.
        return flow.nodes().stream().map(n -> n.getOrDefault("code", ""))
                .filter(s -> !s.isBlank()).findFirst().orElse("?");
    }

    /** Wraps a laid-out diagram into its page flow element: a one-cell table of
     *  the diagram's height, drawn by the cell's event. */
    static PdfPTable element(Placed placed, HaccpPdf.Fonts f, float textW) {
        PdfPTable host = new PdfPTable(1);
        // A locked total width makes the cell exactly the width the layout was made for.
        host.setTotalWidth(textW);
        host.setLockedWidth(true);
        host.setSpacingBefore(6f);
        host.setSpacingAfter(8f);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(0f);
        // The fixed height is the scaled one, so the table reserves exactly the room the drawing
        // takes.
        cell.setFixedHeight(placed.height());
        cell.setCellEvent(new Drawing(placed, f));
        host.addCell(cell);
        return host;
    }

    /** The cell event that carries the drawing: it is handed the cell's rectangle
     *  at layout time. */
    private record Drawing(Placed placed, HaccpPdf.Fonts f) implements PdfPCellEvent {
        @Override public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            // The text canvas lies above the cell's background and border canvases, so the drawing
            // is never covered by them.
            draw(canvases[PdfPTable.TEXTCANVAS], placed, f, position.getLeft(), position.getTop());
        }
    }

    /**
     * Paints the laid-out diagram into the pdf. Layout is top-left origin; the pdf
     * draws bottom-left origin, so every y is flipped against {@code top}.
     *
     * <p>Everything - boxes, arrows, text - is drawn scaled by
     * {@link Placed#scale() the diagram's own} scale.
     */
    static void draw(PdfContentByte cb, Placed placed, HaccpPdf.Fonts f, float left, float top) {
        HaccpFlowLayout.Layout lay = placed.layout();
        float s = placed.scale();
        cb.saveState();
        // Scale and move the origin to the cell's top-left corner; from here every y is negated,
        // so a layout y of 20 lands 20*s points below the top.
        cb.concatCTM(s, 0, 0, s, left, top);
        cb.setLineWidth(0.6f);

        // Arrows under the boxes so a box never chops a line in half.
        for (HaccpFlowLayout.Arrow a : lay.arrows()) arrow(cb, a);

        for (HaccpFlowLayout.Box b : lay.boxes()) {
            cb.setColorFill(BOX_FILL);
            cb.setColorStroke(LINE);
            cb.setLineWidth(0.8f);
            // A box's rectangle starts at its bottom edge, since pdf rectangles grow upward from
            // y.
            cb.rectangle(b.x(), -b.bottom(), b.w(), b.h());
            cb.fillStroke();
            // Box text uses the regular face, so the bold flag is false and the emboldening flag
            // has no effect here.
            lines(cb, f.regular(), b.lines(), 9f, b.x() + 5f, b.y() + b.textTop(), false, f.regular() == f.bold());
        }
        for (HaccpFlowLayout.Marker m : lay.markers()) {
            cb.setColorFill(Color.WHITE);
            cb.setColorStroke(LINE);
            cb.setLineWidth(0.8f);
            cb.rectangle(m.x(), -(m.y() + m.h()), m.w(), m.h());
            cb.fillStroke();
            // Marker text is bold; when the fonts give only one face, the glyphs are stroked as
            // well as filled.
            lines(cb, f.bold(), m.lines(), 9f, m.x() + 5f, m.y() + 3f, true, f.regular() == f.bold());
        }
        for (HaccpFlowLayout.Conditions c : lay.conditions()) {
            // A bracket with short ticks at its top and bottom, the text to its right.
            cb.setColorStroke(LINE);
            cb.setLineWidth(1.6f);
            float tick = 8f;
            // The bracket is drawn as one open path from the top tick, down the spine, to the
            // bottom tick.
            cb.moveTo(c.x() + tick, -c.y());
            cb.lineTo(c.x(),        -c.y());
            cb.lineTo(c.x(),        -(c.y() + c.h()));
            cb.lineTo(c.x() + tick, -(c.y() + c.h()));
            cb.stroke();
            lines(cb, f.regular(), c.lines(), 8.5f, c.x() + 12f, c.y() + 2f, false, false);
        }
        cb.restoreState();
    }

    /** A polyline stem ending in a small filled triangular head. */
    private static void arrow(PdfContentByte cb, HaccpFlowLayout.Arrow a) {
        List<Float> p = a.points();
        cb.setColorStroke(ARROW);
        cb.setColorFill(ARROW);
        cb.setLineWidth(0.7f);

        // Points are flat x,y pairs, so n is the point count; at least two points are read, and
        // fewer would index below zero.
        int n = p.size() / 2;
        // The head points along the last segment.
        float ex = p.get(2 * n - 2), ey = p.get(2 * n - 1);
        float px = p.get(2 * n - 4), py = p.get(2 * n - 3);
        double segLen = Math.hypot(ex - px, ey - py);
        // Returning before any path is begun leaves nothing half-built in the content stream.
        if (segLen < 0.01) return;                    // a zero-length hop draws nothing
        // The unit direction of the last segment; the tip is pulled back along it by the head
        // length to find the stem's end and the head's base.
        float dx = (float) ((ex - px) / segLen), dy = (float) ((ey - py) / segLen);
        float hl = 5f;                                // head length
        // The stem stops short of the tip: it would otherwise run into the head and
        // thicken the point.
        cb.moveTo(p.get(0), -p.get(1));
        for (int i = 1; i < n - 1; i++) cb.lineTo(p.get(2 * i), -p.get(2 * i + 1));
        cb.lineTo(ex - dx * hl, -(ey - dy * hl));
        cb.stroke();

        float bx = ex - dx * hl, by = ey - dy * hl;   // head base
        // The head's half-width is the direction turned a quarter, 0.45 of the head length; a head
        // is 5 long and 4.5 wide.
        float nx = dy * hl * 0.45f, ny = dx * hl * 0.45f;
        cb.moveTo(ex, -ey);
        cb.lineTo(bx - nx, -(by + ny));
        cb.lineTo(bx + nx, -(by - ny));
        cb.closePath();
        cb.fill();
    }

    /** Text lines with their top at {@code top} (layout coords), one leading apart. */
    private static void lines(PdfContentByte cb, BaseFont font, List<String> lines,
                              float size, float x, float top, boolean bold, boolean embolden) {
        cb.setColorFill(Color.BLACK);
        cb.beginText();
        cb.setFontAndSize(font, size);
        // Without a separate bold face, bold is faked by also stroking the glyph outlines.
        if (bold && embolden) {
            cb.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE);
            // This line width stays set after the text; every later shape sets its own width
            // before stroking.
            cb.setLineWidth(0.25f);
            cb.setColorStroke(Color.BLACK);
        }
        float leading = size * 1.25f;
        for (int i = 0; i < lines.size(); i++) {
            // The baseline sits 0.85 of the size below the line's top; at 9 pt, line two sits
            // 11.25 pt under line one, at 19 pt from the top.
            float baseline = top + i * leading + size * 0.85f;
            cb.setTextMatrix(x, -baseline);
            cb.showText(lines.get(i));
        }
        // Filling alone is restored so later text is not stroked.
        if (bold && embolden) {
            cb.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_FILL);
        }
        cb.endText();
    }

}
