package bg.market.desktop.labels;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/** The barcode kit: symbology choice and validation, digit normalisation, drawing. */
public final class Barcodes {

    /**
     * Static helpers only; never instantiated.
     */
    private Barcodes() {}

    /** <b>Quiet zone</b> is the mandatory blank margin each symbology needs around the bars. */
    public enum Symbology {
        /**
         * Quiet-zone widths are counted in modules, so they scale with the snapped module width in
         * bars().
         */
        EAN13(11, 7), EAN8(7, 7), UPCA(9, 9), CODE128(10, 10), QR(4, 4);

        private final int quietLeft;
        private final int quietRight;

        Symbology(int quietLeft, int quietRight) {
            this.quietLeft = quietLeft;
            this.quietRight = quietRight;
        }

        public int quietLeft() {
            return quietLeft;
        }

        public int quietRight() {
            return quietRight;
        }
    }

    /**
     * Chooses the symbology for a code: all-digit codes of an EAN/UPC length go to that family
     * (8 and 13 digits only with a valid <b>check digit</b>); anything else → Code‑128.
     * A blank code has none ({@code null}).
     */
    public static Symbology pick(String code) {
        // A null code is treated like a blank one, and surrounding whitespace never counts toward
        // the length.
        String s = code == null ? "" : code.strip();
        if (s.isEmpty()) {
            return null;
        }
        // Only an all-digit code with an EAN length may be EAN.
        boolean digits = s.chars().allMatch(Character::isDigit);
        // A non-digit code maps to -1, which no case matches, so it always falls to Code-128.
        return switch (digits ? s.length() : -1) {
            // Thirteen digits with a wrong check digit cannot be EAN-13, so they are printed
            // verbatim as Code-128.
            case 13  -> validEan(s) ? Symbology.EAN13 : Symbology.CODE128;
            // Twelve digits are a full UPC-A if they check out. Otherwise they are taken as an
            // EAN-13 body, and normalise() appends its check digit.
            case 12  -> validEan(s) ? Symbology.UPCA : Symbology.EAN13;
            // Eleven digits are a UPC-A without its check digit, which normalise() adds.
            case 11  -> Symbology.UPCA;
            case 8   -> validEan(s) ? Symbology.EAN8 : Symbology.CODE128;
            // Seven digits are an EAN-8 body, which normalise() completes to eight.
            case 7   -> Symbology.EAN8;
            default  -> Symbology.CODE128;
        };
    }

    /**
     * The code as the symbology will print it: the short EAN‑13/8 forms (<b>12/7 digits</b>) and
     * the 11-digit UPC‑A form get their check digit appended.
     */
    public static String normalise(String code, Symbology symbology) {
        String s = code == null ? "" : code.strip();
        // Only these short lengths lack a check digit. Full-length codes pass through unchanged,
        // so a valid check digit is never doubled.
        boolean dropsCheck = symbology == Symbology.EAN13 && s.length() == 12
                || symbology == Symbology.EAN8 && s.length() == 7
                || symbology == Symbology.UPCA && s.length() == 11;
        return dropsCheck ? s + checkDigit(s) : s;
    }

    /** The <b>check digit</b> closing a numeric code, counted from the right (×3, ×1, ×3 …). */
    public static char checkDigit(String digits) {
        // Weights start at ×3 on the rightmost digit of the body. Example: "1234567" gives
        // 7·3+6+5·3+4+3·3+2+1·3 = 60, so the check digit is '0'.
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            // Assumes ASCII digits only; any other character yields an out-of-range value that is
            // summed anyway.
            int n = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? n * 3 : n;
        }
        // The outer % 10 turns a sum that is already a multiple of ten into '0' instead of ':'
        // (ten).
        return (char) ('0' + (10 - sum % 10) % 10);
    }

    /** Whether a numeric EAN/UPC string ends in the right check digit. */
    public static boolean validEan(String s) {
        // The body is everything but the last character, and the last character is compared
        // against the digit computed for it. An empty string throws.
        return checkDigit(s.substring(0, s.length() - 1)) == s.charAt(s.length() - 1);
    }

    /** The encoded matrix, <b>without</b> ZXing's own white border — the label leaves its own. */
    public static BitMatrix encode(String code, Symbology symbology) {
        // Normalised first, so the writers always receive a code with its check digit.
        String s = normalise(code, symbology);
        // Margin 0 stops ZXing adding a border. The quiet zones come from Symbology, so adding
        // both would double them.
        Map<EncodeHintType, ?> noBorder = Map.of(EncodeHintType.MARGIN, 0);
        try {
            return switch (symbology) {
                // Width 0 and height 1 ask for the bare pattern, one pixel per module in a single
                // row. bars() reads only row 0.
                case EAN13  -> new EAN13Writer().encode(s, BarcodeFormat.EAN_13, 0, 1, noBorder);
                case EAN8   -> new EAN8Writer().encode(s, BarcodeFormat.EAN_8, 0, 1, noBorder);
                case UPCA   -> new UPCAWriter().encode(s, BarcodeFormat.UPC_A, 0, 1, noBorder);
                case CODE128 -> new Code128Writer().encode(s, BarcodeFormat.CODE_128, 0, 1, noBorder);
                // QR uses size 0 for its natural module grid. Error correction M is fixed so the
                // grid size depends only on the text.
                case QR     -> new QRCodeWriter().encode(s, BarcodeFormat.QR_CODE, 0, 0,
                        Map.of(EncodeHintType.MARGIN, 0,
                                EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M));
            };
        } catch (WriterException e) {
            // Encoding failures become unchecked, keeping the code in the message so the user sees
            // which value failed.
            throw new IllegalArgumentException(
                    "Кодът „" + s + "“ не може да се направи: " + e.getMessage(), e);
        }
    }

    /**
     * A linear symbol as vector bars, <b>rasterised at the printer's pixel pitch</b>.
     *
     * <p>The module width is snapped to a whole number of dots, and the symbol, quiet zones
     * included, is centred in the given width.
     *
     * @param dot the printer's pixel pitch in the same units as the size; there is nothing finer
     *        to align to
     */
    public static Node bars(BitMatrix matrix, double widthMm, double heightMm, Symbology symbology, double dot) {
        Group layer = new Group();
        // Quiet zones are included so the printed symbol keeps its margins within widthMm.
        int modules = modulesWide(matrix, symbology);
        // Modules are snapped to whole dots. Otherwise bars would round to uneven widths on the
        // printer.
        double m = snap(widthMm / modules, dot);
        // Snapping leaves slack. Half of it goes left so the symbol is centred, and the bars start
        // after the left quiet zone.
        double left = (widthMm - modules * m) / 2 + symbology.quietLeft() * m;
        int x = 0;
        while (x < matrix.getWidth()) {
            if (!matrix.get(x, 0)) {
                x++;
                continue;
            }
            // Adjacent dark modules merge into one rectangle, so a bar is never split by seams
            // between modules.
            int run = x;
            while (x < matrix.getWidth() && matrix.get(x, 0)) {
                x++;
            }
            Rectangle bar = new Rectangle(left + run * m, 0, (x - run) * m, heightMm);
            bar.setFill(Color.BLACK);
            layer.getChildren().add(bar);
        }
        return layer;
    }

    /** A 2-D matrix (the QR) as vector cells, snapped like {@link #bars}. */
    public static Node squares(BitMatrix matrix, double sizeMm, double dot) {
        Group layer = new Group();
        // Snapping can only shrink the cell, so the symbol never exceeds sizeMm.
        double m = snap(sizeMm / matrix.getWidth(), dot);
        // A 2-D symbol is square: keep it centred, cells whole dots wide.
        double origin = (sizeMm - matrix.getWidth() * m) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); ) {
                if (!matrix.get(x, y)) {
                    x++;
                    continue;
                }
                int run = x;
                while (x < matrix.getWidth() && matrix.get(x, y)) {
                    x++;
                }
                // Each run of dark cells in a row becomes one rectangle, one cell high.
                Rectangle cell = new Rectangle(origin + run * m, origin + y * m, (x - run) * m, m);
                cell.setFill(Color.BLACK);
                layer.getChildren().add(cell);
            }
        }
        return layer;
    }

    /**
     * The largest whole-dot multiple not above a size; a size under one dot, or no dot pitch,
     * leaves it as it is.
     */
    static double snap(double mm, double dot) {
        // A size under one dot would floor to zero, so it is kept as is. A non-positive dot means
        // no snapping.
        if (dot <= 0 || mm < dot) {
            return mm;
        }
        // Example: 0.33 mm at a 0.125 mm dot gives floor(2.64) = 2 dots, so 0.25 mm.
        return Math.floor(mm / dot) * dot;
    }

    /** Modules across the whole symbol, white margins included. */
    public static int modulesWide(BitMatrix matrix, Symbology symbology) {
        // Example: EAN-13 with a 95-module pattern gives 95 + 11 + 7 = 113 modules.
        return matrix.getWidth() + symbology.quietLeft() + symbology.quietRight();
    }
}
