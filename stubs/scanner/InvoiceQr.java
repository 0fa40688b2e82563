/*
 * A tiny command for trying the AI invoice reading with the stand-ins: draws an invoice's QR code as a PNG
 * "photo", which the AI stand-in (standin.AiScans) reads. The invoice is the JSON text given, e.g.
 *   {"supplier":"Мелница ООД","eik":"200000017","number":"0000000101","date":"2026-12-10",
 *    "lines":[{"barcode":"3800000000010","name":"Хляб бял 500 г","quantity":20,"price":0.95,"vat":20}]}
 * Run: java -cp ZXING_CORE_JAR stubs/scanner/InvoiceQr.java invoice.json photo.png
 */
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class InvoiceQr {
    public static void main(String[] args) throws Exception {
        String text = Files.readString(Path.of(args[0]));
        BitMatrix code = new QRCodeWriter().encode(text.strip(), BarcodeFormat.QR_CODE, 800, 800,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 4));
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
        }
        ImageIO.write(image, "png", Path.of(args[1]).toFile());
    }
}
