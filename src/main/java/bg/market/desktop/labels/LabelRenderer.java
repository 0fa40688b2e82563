package bg.market.desktop.labels;

import com.google.zxing.common.BitMatrix;

import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * Draws a {@link LabelTemplate} with one record bound to it.
 *
 * <p>The same routine draws the preview and the printed label;
 * only the scale converting millimetres to pixels differs.
 */
public final class LabelRenderer {

    /** Print units (points, 72 per inch) per millimetre. */
    public static final double PRINT_PX_PER_MM = 72.0 / 25.4;

    /** Pixels per millimetre of the screen (96 DPI). */
    public static final double SCREEN_PX_PER_MM = 96.0 / 25.4;

    /** Stroke width of a frame, in millimetres. */
    public static final double FRAME_MM = 0.3;

    private LabelRenderer() {
    }

    /** Renders the template for one record at the preview scale. */
    public static Pane render(LabelTemplate template, LabelData data,
                              double pxPerMm) {
        // pictures made for one dot of a 203 DPI head
        return render(template, data, pxPerMm, LabelPictures.DEFAULT_DOT_MM);
    }

    /**
     * Renders the template for one record on the screen, with
     * pictures made for dots of {@code pictureDotMm}.
     */
    public static Pane render(LabelTemplate template, LabelData data,
                              double pxPerMm, double pictureDotMm) {
        // screen preview: bars are not fitted to a printer dot and
        // placeholders are shown
        return render(template, data, pxPerMm, 0, pictureDot(pictureDotMm), true);
    }

    /**
     * Renders the template as the printer prints it, with bars and
     * pictures fitted to the printer's dot of {@code dotMm}.
     */
    public static Pane renderForPrint(LabelTemplate template,
                                      LabelData data, double dotMm) {
        // dot is passed in print units, so bars line up with whole printer dots; 0 when the dot
        // size is unknown.
        return render(template, data, PRINT_PX_PER_MM, dotMm * PRINT_PX_PER_MM,
                pictureDot(dotMm), false);
    }

    /**
     * The size of a dot the pictures are made for: the printer's
     * own, or one dot of a 203 DPI head when it is unknown.
     */
    public static double pictureDot(double dotMm) {
        // Pictures always need some dot size, so an unknown one falls back to one dot of a 203 DPI
        // head.
        return dotMm > 0 ? dotMm : LabelPictures.DEFAULT_DOT_MM;
    }

    private static Pane render(LabelTemplate template, LabelData data,
                               double pxPerMm, double dot,
                               double pictureDotMm, boolean preview) {
        double w = template.widthMm()  * pxPerMm;
        double h = template.heightMm() * pxPerMm;

        Pane page = new Pane();
        // Min, pref and max are equal so a parent layout cannot stretch or shrink the label.
        page.setMinSize(w, h);
        page.setPrefSize(w, h);
        page.setMaxSize(w, h);
        page.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
        // nothing may be seen outside the label
        page.setClip(new Rectangle(w, h));

        for (LabelElement element : template.elements()) {
            page.getChildren().add(
                    element(element, data, pxPerMm, dot, pictureDotMm, preview));
        }
        return page;
    }

    /** One positioned element. */
    static Node element(LabelElement e, LabelData data, double pxPerMm,
                        double dot, double pictureDotMm, boolean preview) {
        double x = e.xMm()  * pxPerMm;
        double y = e.yMm()  * pxPerMm;
        double w = e.wMm()  * pxPerMm;
        double h = e.hMm()  * pxPerMm;

        // The switch covers every kind, so a new kind added to the enum fails to compile here
        // until it is handled.
        Node node = switch (e.kind()) {
            case TEXT    -> text(LabelFields.fill(e.text(), data), e, w, h, pxPerMm);
            case FIELD   -> LabelFields.struck(e.text())
                    ? struck(LabelFields.value(e.text(), data), e, w, h, pxPerMm)
                    : text(LabelFields.value(e.text(), data), e, w, h, pxPerMm);
            case BARCODE -> barcode(code(e, data), e, w, h, pxPerMm, dot, preview);
            case QR      -> qr(code(e, data), w, h, pxPerMm, dot, preview);
            case LINE    -> filled(w, h);
            case RECT    -> frame(w, h, pxPerMm);
            case IMAGE   -> picture(e, w, h, pxPerMm, pictureDotMm, preview);
        };
        node.setLayoutX(x);
        node.setLayoutY(y);
        return node;
    }

    /**
     * A picture turned into dots of {@code pictureDotMm}, aligned
     * in its frame and clipped to it.
     */
    static Node picture(LabelElement e, double w, double h,
                        double pxPerMm, double pictureDotMm, boolean preview) {
        LabelPictures.Dots dots = LabelPictures.dots(e.picture(),
                e.wMm(), e.hMm(), pictureDotMm);
        if (dots == null) {
            return placeholder("картинка", w, h, pxPerMm, preview);
        }
        ImageView view = new ImageView(LabelPictures.image(dots));
        double fw = dots.widthMm()  * pxPerMm;
        double fh = dots.heightMm() * pxPerMm;
        view.setFitWidth(fw);
        view.setFitHeight(fh);
        // The dots already have the frame's ratio, so the view is stretched to exactly fw × fh.
        view.setPreserveRatio(false);
        // Smoothed for grey pictures and whenever a dot is smaller
        // than a pixel
        boolean gray = e.picture().printMode() == LabelPicture.Mode.GRAY;
        // Black-and-white pictures stay unsmoothed at a dot of one pixel or more, so each dot
        // keeps sharp edges.
        view.setSmooth(gray || pictureDotMm * pxPerMm < 1);
        view.setLayoutX(switch (e.align()) {
            case LEFT   -> 0;
            case CENTER -> (w - fw) / 2.0;
            case RIGHT  -> w - fw;
        });
        // A picture is always centred vertically; only the horizontal place follows the alignment.
        view.setLayoutY((h - fh) / 2.0);
        // A picture must never draw over a neighbour
        Group group = new Group(view);
        group.setClip(new Rectangle(w, h));
        return group;
    }

    /** Points to screen or printer pixels. */
    public static double fontPx(double pt, double pxPerMm) {
        // Points to mm, then mm to pixels: 10 pt at print scale gives 10 points, on screen about
        // 13.3 px.
        return pt / 72.0 * 25.4 * pxPerMm;
    }

    private static String code(LabelElement e, LabelData data) {
        // A field reference is replaced by the record's value; anything else is encoded as
        // written.
        return LabelFields.isField(e.text())
                ? LabelFields.value(e.text(), data) : e.text();
    }

    private static Label text(String value, LabelElement e, double w,
                              double h, double pxPerMm) {
        Label label = new Label(value);
        label.setWrapText(true);
        label.setFont(Font.font("System",
                e.bold() ? FontWeight.BOLD : FontWeight.NORMAL,
                fontPx(e.fontPt(), pxPerMm)));
        label.setAlignment(switch (e.align()) {
            case LEFT   -> Pos.TOP_LEFT;
            case CENTER -> Pos.TOP_CENTER;
            case RIGHT  -> Pos.TOP_RIGHT;
        });
        label.setTextAlignment(switch (e.align()) {
            case LEFT   -> TextAlignment.LEFT;
            case CENTER -> TextAlignment.CENTER;
            case RIGHT  -> TextAlignment.RIGHT;
        });
        label.setStyle("-fx-text-fill: black; -fx-padding: 0; -fx-background-color: transparent;");
        label.setMinSize(w, h);
        label.setPrefSize(w, h);
        label.setMaxSize(w, h);
        // a long record must not spill over the label edge
        label.setClip(new Rectangle(w, h));
        return label;
    }

    /**
     * The value with a line struck through it, as wide as the text
     * and placed by the element's alignment.
     */
    static Node struck(String value, LabelElement e, double w, double h,
                       double pxPerMm) {
        Label label = text(value, e, w, h, pxPerMm);
        if (value == null || value.isBlank()) {
            return label;
        }
        Text measure = new Text(value);
        measure.setFont(label.getFont());
        // The line is no wider than the element even when the text overflows it.
        double width = Math.min(w, measure.getLayoutBounds().getWidth());
        double x = switch (e.align()) {
            case LEFT   -> 0;
            case CENTER -> (w - width) / 2.0;
            case RIGHT  -> w - width;
        };
        // a little below the middle of the first line of text
        double y = Math.min(h, measure.getLayoutBounds().getHeight()) * 0.55;
        Rectangle line = new Rectangle(x, y, width,
                Math.max(0.6, fontPx(e.fontPt(), pxPerMm) * 0.08));
        line.setFill(Color.BLACK);
        return new Group(label, line);
    }

    private static Node barcode(String code, LabelElement e, double w,
                                double h, double pxPerMm, double dot,
                                boolean preview) {
        Barcodes.Symbology symbology = Barcodes.pick(code);
        if (symbology == null) {
            return placeholder("баркод", w, h, pxPerMm, preview);
        }
        BitMatrix matrix;
        try {
            matrix = Barcodes.encode(code, symbology);
        } catch (IllegalArgumentException wrong) {
            // a code the symbology rejects gets a placeholder
            return placeholder("невалиден код", w, h, pxPerMm, preview);
        }

        Group group = new Group();
        // The digits take 1.25 times the font height below the bars.
        double digitsH = e.showText() ? fontPx(e.fontPt(), pxPerMm) * 1.25 : 0;
        // The bars always keep at least 1 px, even when the digits would fill the element.
        double barsH = Math.max(1, h - digitsH);
        group.getChildren().add(Barcodes.bars(matrix, w, barsH, symbology, dot));
        if (e.showText()) {
            Label digits = new Label(Barcodes.normalise(code, symbology));
            digits.setFont(Font.font("System", fontPx(e.fontPt(), pxPerMm)));
            digits.setStyle("-fx-text-fill: black; -fx-padding: 0; -fx-background-color: transparent;");
            digits.setAlignment(Pos.TOP_CENTER);
            digits.setMinSize(w, digitsH);
            digits.setPrefSize(w, digitsH);
            digits.setMaxSize(w, digitsH);
            digits.setLayoutY(barsH);
            group.getChildren().add(digits);
        }
        return group;
    }

    private static Node qr(String code, double w, double h, double pxPerMm,
                           double dot, boolean preview) {
        if (code == null || code.isBlank()) {
            return placeholder("QR", w, h, pxPerMm, preview);
        }
        // Only blank codes get a placeholder here; an exception from encoding goes on to the
        // caller.
        BitMatrix matrix = Barcodes.encode(code, Barcodes.Symbology.QR);
        // a QR code is always a square: the shorter side rules
        double size = Math.min(w, h);
        // The QR symbol is centred in its box on both axes.
        Node squares = Barcodes.squares(matrix, size, dot);
        Group group = new Group(squares);
        squares.setLayoutX((w - size) / 2.0);
        squares.setLayoutY((h - size) / 2.0);
        return group;
    }

    private static Node filled(double w, double h) {
        Rectangle line = new Rectangle(w, h);
        line.setFill(Color.BLACK);
        return line;
    }

    private static Node frame(double w, double h, double pxPerMm) {
        Rectangle frame = new Rectangle(w, h);
        frame.setFill(Color.TRANSPARENT);
        frame.setStroke(Color.BLACK);
        // the stroke stays entirely inside the frame
        frame.setStrokeType(StrokeType.INSIDE);
        frame.setStrokeWidth(FRAME_MM * pxPerMm);
        return frame;
    }

    // A dashed box naming what is missing, shown only in the preview
    private static Node placeholder(String what, double w, double h,
                                    double pxPerMm, boolean preview) {
        if (!preview) {
            // nothing is printed in place of a missing element
            return new Group();
        }
        Label label = new Label(what);
        // The placeholder caption is always 6 pt, whatever the element's font.
        label.setFont(Font.font("System", fontPx(6, pxPerMm)));
        label.setStyle("-fx-text-fill: #999; -fx-padding: 0; -fx-background-color: transparent;"
                + " -fx-border-color: #bbb; -fx-border-style: dashed; -fx-border-width: 1;");
        label.setAlignment(Pos.CENTER);
        label.setMinSize(w, h);
        label.setPrefSize(w, h);
        label.setMaxSize(w, h);
        return label;
    }
}
