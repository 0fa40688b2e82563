package bg.market.desktop.fiscal;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Set;

/** Скрива паролата и данните за клиента в кадър към касата, преди той да се запише. */
final class FiscalFrameMask {

    /** Команди, чието второ поле е парола. */
    private static final Set<Byte> CARRIES_PASSWORD =
            Set.of((byte) '0', (byte) '.', (byte) ';');

    /** Полета на обикновено отваряне на бон. */
    private static final int PLAIN_FIELDS = 6;

    /** Полета на отваряне на бон с данни за клиента. */
    private static final int INVOICE_FIELDS = 11;

    /** Индекс на ДДС номера. */
    private static final int VAT_NUMBER = 7;

    /** Индекс на ЕИК. */
    private static final int UIC = 8;

    /** Индекс на вида на ЕИК. */
    private static final int UIC_TYPE = 10;

    private FiscalFrameMask() {}

    /** Копие на кадъра със скрита парола; кадри без парола се връщат както са. */
    static byte[] password(byte[] frame, Charset charset) {
        // Frames shorter than 8 bytes or with another command at byte 3 are returned as the same
        // array, not a copy.
        if (frame == null || frame.length < 8 || !CARRIES_PASSWORD.contains(frame[3])) return frame;
        var fields = fields(frame, charset);
        var masked = frame.clone();
        if (fields.length < 2) {
            // With no second field the password cannot be found, so every data byte between offset
            // 4 and the 3-byte trailer is starred.
            return blackOut(masked, 4, frame.length - 3);
        }
        // Stars are the same number of chars as the password so the frame keeps its length;
        // rewritten still checks the byte length.
        fields[1] = "*".repeat(fields[1].length());
        return rewritten(masked, fields, charset);
    }

    /** Като {@link #password}, а при отваряне на бон скрива и данните за клиента. */
    static byte[] forDisk(byte[] frame, Charset charset) {
        var out = password(frame, charset);
        // Customer data is masked only for command '0' (open receipt); other frames keep just the
        // password mask.
        if (out == null || out.length < 8 || out[3] != '0') return out;
        var fields = fields(out, charset);
        if (fields.length <= PLAIN_FIELDS) return out;
        var masked = out.clone();
        if (fields.length != INVOICE_FIELDS) {
            return blackOutAfterPassword(masked, fields, charset);
        }
        String type = fields[UIC_TYPE].strip();
        // For types 0 and 3 the customer fields are kept unchanged.
        if ("0".equals(type) || "3".equals(type)) return masked;
        // An unknown type cannot be classified, so everything after the password is hidden.
        if (!"1".equals(type) && !"2".equals(type)) {
            return blackOutAfterPassword(masked, fields, charset);
        }
        fields[UIC] = "*".repeat(fields[UIC].length());
        fields[VAT_NUMBER] = "*".repeat(fields[VAT_NUMBER].length());
        return rewritten(masked, fields, charset);
    }

    /** Полетата с данни на кадъра, разделени с ';'. */
    private static String[] fields(byte[] frame, Charset charset) {
        // The data runs from offset 4 up to 3 bytes before the end; -1 keeps trailing empty fields
        // so the indexes stay stable.
        return new String(frame, 4, frame.length - 7, charset).split(";", -1);
    }

    /** Връща полетата в кадъра; ако дължината се е променила, скрива всички данни. */
    private static byte[] rewritten(byte[] masked, String[] fields, Charset charset) {
        int dataStart = 4;
        int dataEnd = masked.length - 3;
        byte[] data = String.join(";", fields).getBytes(charset);
        // Multibyte chars can change the byte length once replaced with stars; splicing would then
        // shift the trailer, so all data is starred instead.
        if (data.length != dataEnd - dataStart) {
            return blackOut(masked, dataStart, dataEnd);
        }
        System.arraycopy(data, 0, masked, dataStart, data.length);
        return masked;
    }

    /** Скрива всичко след първите две полета; ако няма нищо след тях, скрива всички данни. */
    private static byte[] blackOutAfterPassword(byte[] masked, String[] fields, Charset charset) {
        int skip = (fields[0] + ';' + fields[1] + ';').getBytes(charset).length;
        int from = 4 + skip;
        int to = masked.length - 3;
        // When the first two fields already reach the trailer, the whole data area is starred.
        return from >= to ? blackOut(masked, 4, to) : blackOut(masked, from, to);
    }

    private static byte[] blackOut(byte[] masked, int from, int to) {
        Arrays.fill(masked, from, to, (byte) '*');
        return masked;
    }
}
