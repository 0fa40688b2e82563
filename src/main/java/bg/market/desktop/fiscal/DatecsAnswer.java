package bg.market.desktop.fiscal;

import java.util.regex.Pattern;

/**
 * Разгледан отговор на фискалното устройство.
 *
 * @param sequence последователният номер, който устройството върна
 * @param command  код на командата
 * @param data     полезният товар
 * @param status   статусните байтове
 */
record DatecsAnswer(int sequence, int command, String data, byte[] status) {

    /** Дали битът {@code bit} на статусен байт {@code index} е вдигнат. */
    boolean bit(int index, int bit) {
        // An index past the end of the status bytes reads as a cleared bit instead of throwing.
        return index < status.length && (status[index] & (1 << bit)) != 0;
    }

    int statusByte(int index) {
        // Masked to 0 to 255 so a high byte does not come back negative; a missing byte reads as
        // 0.
        return index < status.length ? status[index] & 0xFF : 0;
    }

    /** Payload split by one separator; a single trailing separator is dropped. */
    String[] fields(char separator) {
        String text = data == null ? "" : data;
        if (!text.isEmpty() && text.charAt(text.length() - 1) == separator) {
                text = text.substring(0, text.length() - 1);
        }
        // Empty data gives no fields; the limit -1 keeps inner empty fields, for example "a,,b,"
        // gives three fields.
        return text.isEmpty() ? new String[0] : text.split(Pattern.quote(String.valueOf(separator)), -1);
    }

    String field(char separator, int index) {
        String[] parts = fields(separator);
        // Returns null when the index is past the last field; otherwise the field trimmed.
        return index < parts.length ? parts[index].trim() : null;
    }
}
