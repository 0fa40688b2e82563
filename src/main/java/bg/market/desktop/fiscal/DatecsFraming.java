package bg.market.desktop.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * The two ways a Datecs fiscal device wraps a command in bytes.
 *
 * <p>Both framings carry the same payload bytes; what differs is the width of
 * the header fields and the length of the status block in an answer.
 *
 * <ul>
 * <li>{@link #CLASSIC} - single-byte length and command fields, a 6-byte
 * status block.</li>
 * <li>{@link #X} - length and command written as 4 hex digits (offset by
 * {@code 30h}), an 8-byte status block.</li>
 * </ul>
 *
 * <p>Every frame ends with a 4-digit checksum after {@code 05h} and the
 * terminator {@code 03h}. Answers come back through {@link #parse}, which makes
 * sure they can be unwrapped before anything looks at the command and the
 * status they carry.
 */
enum DatecsFraming {

    CLASSIC(1, 6), X(4, 8);

    static final byte PREAMBLE = 0x01;
    static final byte STATUS_SEPARATOR = 0x04;
    static final byte POSTAMBLE = 0x05;
    static final byte TERMINATOR = 0x03;

    static final byte NAK = 0x15;
    static final byte SYN = 0x16;

    static final Charset CP1251 = Charset.forName("windows-1251");

    /** Width in bytes of the length and command fields. */
    final int fieldWidth;

    /** Bytes of the status block just before the postamble. */
    final int statusLength;

    DatecsFraming(int fieldWidth, int statusLength) {
        this.fieldWidth = fieldWidth;
        this.statusLength = statusLength;
    }

    /** Frames a request around its payload. */
    byte[] request(int sequence, int command, byte[] payload) {
        // The declared length counts from the byte after the preamble through the postamble, plus
        // 32. For CLASSIC with a 3-byte payload: 32 + 1 + 1 + 1 + 3 + 1 = 39.
        int length = 32 + fieldWidth + 1 + fieldWidth + payload.length + 1;

        ByteArrayOutputStream frame = new ByteArrayOutputStream(
            2 * fieldWidth + payload.length + 8);
        frame.write(PREAMBLE);
        writeField(frame, length);
        frame.write(sequence);
        writeField(frame, command);
        frame.write(payload, 0, payload.length);
        frame.write(POSTAMBLE);
        byte[] framed = frame.toByteArray();
        // The checksum covers everything after the preamble up to and including the postamble, so
        // it is taken before its own digits are written.
        int check = checksum(framed, 1, framed.length);
        writeChecksum(frame, check);
        frame.write(TERMINATOR);
        return frame.toByteArray();
    }

    /**
     * Unwraps an answer that really is one, or throws. Verifies the delimiters,
     * the declared length and the checksum, so that a truncated or mangled
     * answer is never taken for a valid one.
     */
    DatecsAnswer parse(byte[] whole) throws IOException {
        // The shortest answer has empty data: preamble, length, sequence, command, separator,
        // status, postamble, four checksum digits and terminator.
        int minimum = 1 + fieldWidth + 1 + fieldWidth
            + 1 + statusLength + 1 + 4 + 1;
        if (whole.length < minimum
            || whole[0] != PREAMBLE
            || whole[whole.length - 1] != TERMINATOR) {
            throw new IOException("Непълен отговор от апарата.");
        }
        // The postamble sits six bytes from the end, before the four checksum digits and the
        // terminator.
        int postamble = whole.length - 6;
        if (whole[postamble] != POSTAMBLE) {
            throw new IOException("Отговорът на апарата няма край 05h.");
        }
        // The sum runs up to and including the postamble, matching how request builds it.
        int computed = checksum(whole, 1, postamble + 1);
        int received = readField(whole, postamble + 1, 4);
        if (computed != received) {
            throw new IOException(
                "Грешна контролна сума в отговора на апарата.");
        }

        int declared = readField(whole, 1, fieldWidth);
        // This mirrors the request rule: 32 plus the bytes from the length field through the
        // postamble.
        if (declared != 32 + postamble) {
            throw new IOException("Грешна дължина в отговора на апарата.");
        }

        // |01|LEN|SEQ|CMD|DATA|04|STATUS|05|SUM1..4|03|
        int separator = postamble - statusLength - 1;
        int dataStart = 1 + fieldWidth + 1 + fieldWidth;
        // If the separator would fall inside the header, the frame is too short for the status
        // this framing expects.
        if (separator < dataStart || whole[separator] != STATUS_SEPARATOR) {
            throw new IOException("Отговорът на апарата няма разделител 04h.");
        }

        // The sequence is always one raw byte, whatever the framing.
        int sequence = whole[1 + fieldWidth] & 0xFF;
        int command = readField(whole, 1 + fieldWidth + 1, fieldWidth);
        // Answer data is decoded as windows-1251, the charset requests are encoded with.
        String data = new String(whole, dataStart, separator - dataStart, CP1251);
        byte[] status = new byte[statusLength];
        System.arraycopy(whole, separator + 1, status, 0, statusLength);
        return new DatecsAnswer(sequence, command, data, status);
    }

    private void writeField(ByteArrayOutputStream frame, int value) {
        if (fieldWidth == 1) {
            // In CLASSIC a value above 255 keeps only its low byte.
            frame.write(value);
            return;
        }
        // This writes four nibbles from the highest down, each offset by 30h. For example 0x2B
        // becomes 30h 30h 32h 3Bh.
        for (int shift = 12; shift >= 0; shift -= 4) {
            frame.write(0x30 + ((value >> shift) & 0x0F));
        }
    }

    private int readField(byte[] whole, int at, int width) throws IOException {
        if (width == 1) {
            return whole[at] & 0xFF;
        }
        int value = 0;
        for (int i = 0; i < width; i++) {
            int c = (whole[at + i] & 0xFF) - 0x30;
            // Each digit must lie in 30h..3Fh, so ASCII letters A-F are rejected.
            if (c < 0 || c > 0x0F) {
                throw new IOException(
                    "Непознат формат на отговора на апарата.");
            }
            value = (value << 4) | c;
        }
        return value;
    }

    private static void writeChecksum(ByteArrayOutputStream out, int value) {
        for (int shift = 12; shift >= 0; shift -= 4) {
            out.write(0x30 + ((value >> shift) & 0x0F));
        }
    }

    /** The checksum: the bytes read as unsigned, added up and kept to 16 bits. */
    static int checksum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        // This keeps only the low 16 bits, which is what the four digits can carry.
        return sum & 0xFFFF;
    }
}
