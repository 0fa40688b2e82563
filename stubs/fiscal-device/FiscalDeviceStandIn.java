/*
 * STAND-IN for a fiscal cash register on the network (the LAN port of a Datecs X device or of a
 * Tremol device), for tests and development where no real device can be had. It is not a fiscal
 * device: it prints nothing and keeps nothing after it stops.
 *
 * It answers the frames that DatecsDriver (X framing) and TremolDriver send over TcpTransport.
 * A receipt gets the next number, counted from 1; its total is the sum of the sale lines it was
 * sent, less a discount on the subtotal; closing a receipt that is not paid in full is refused.
 * On Datecs it keeps the drawer's cash (cash paid less change, service cash in and out) and
 * refuses to take out more than it holds.
 * Frames it cannot read are answered with NAK.
 *
 * Run: java stubs/fiscal-device/FiscalDeviceStandIn.java PORT datecs|tremol
 * (PORT 0 takes a free port). The first line printed is "listening on N"; it stops when its
 * standard input closes.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class FiscalDeviceStandIn {

    static final Charset CP1251 = Charset.forName("windows-1251");

    /** The number of the last closed receipt. */
    static int receipts;
    /** The open receipt's total and payments; null while no receipt is open. */
    static BigDecimal total, paid;
    /** Cash paid on the open receipt; the drawer's cash, and what was put in and taken out of it (Datecs). */
    static BigDecimal cashPaid = BigDecimal.ZERO, drawer = BigDecimal.ZERO.setScale(2), putIn = drawer, takenOut = drawer;

    public static void main(String[] args) throws IOException {
        boolean tremol = args.length > 1 && args[1].equalsIgnoreCase("tremol");
        Thread stop = new Thread(() -> {
            try {
                while (System.in.read() >= 0) { }
            } catch (IOException ignored) { }
            System.exit(0);
        });
        stop.setDaemon(true);
        stop.start();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + server.getLocalPort());
            System.out.flush();
            while (true) {
                try (Socket socket = server.accept()) {
                    InputStream in = new BufferedInputStream(socket.getInputStream());
                    if (tremol) tremol(in, socket.getOutputStream()); else datecs(in, socket.getOutputStream());
                } catch (IOException dropped) {
                    // the driver closed the connection; wait for the next one
                }
            }
        }
    }

    // ---- Datecs X: 01 LEN SEQ CMD DATA 05 SUM 03, answers 01 LEN SEQ CMD DATA 04 STATUS(8) 05 SUM 03;
    // LEN, CMD and SUM are four hex digits offset by 30h, LEN = 32 + the index of 05.

    static void datecs(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            if (b == 0x01) frame.reset();
            frame.write(b);
            if (b != 0x03) continue;
            byte[] f = frame.toByteArray();
            int end = f.length - 6;
            if (f.length < 16 || f[0] != 0x01 || f[end] != 0x05 || digits(f, 1) != 32 + end
                    || digits(f, end + 1) != sum(f, end + 1)) {
                out.write(0x15);
                out.flush();
                continue;
            }
            int command = digits(f, 6);
            byte[] data = datecsAnswer(command, new String(f, 10, end - 10, CP1251).split("\t", -1)).getBytes(CP1251);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            answer.write(0x01);
            digits(answer, 51 + data.length);
            answer.write(f[5]);
            digits(answer, command);
            answer.write(data);
            answer.write(0x04);
            for (int i = 0; i < 8; i++) answer.write(0x80);
            answer.write(0x05);
            digits(answer, sum(answer.toByteArray(), answer.size()));
            answer.write(0x03);
            out.write(answer.toByteArray());
            out.flush();
        }
    }

    /** The data of the answer: an error code, 0 or a negative number, then the fields. */
    static String datecsAnswer(int command, String[] p) {
        return switch (command) {
            case 0x5A -> "0\tFP-700X\t1.00BG\t01Jan24\t1200\t1234\t\tDT000001\t02000001\t";
            case 0x30 -> open() + "\t" + (receipts + 1) + "\t";
            case 0x31 -> total == null ? "-111006\t" : sale(p[2], p[3]) + "\t";
            case 0x33 -> total == null ? "-111006\t" : discount(p.length > 3 && "3".equals(p[2]) ? p[3] : null)
                    + "\t" + (receipts + 1) + "\t" + total + "\t";
            case 0x35 -> total == null ? "-111006\t" : pay(p[1], "0".equals(p[0])) + "\t" + due() + "\t";
            case 0x38 -> close() ? "0\t" + receipts + "\t" : "-111016\t";
            case 0x3C -> cancel() + "\t";
            case 0x71 -> "0\t" + receipts + "\t";
            case 0x46 -> serviceCash("1".equals(p[0]), new BigDecimal(p[1]));
            default -> "0\t";
        };
    }

    // ---- Tremol: 02 LEN SEQ CMD DATA CS1 CS2 0A, LEN = 35 + data, CS the XOR of LEN..DATA as two
    // digits offset by 30h; answers are that frame with data, or 06 SEQ STATUS ERROR CS1 CS2 0A.

    static void tremol(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            if (b == 0x02) frame.reset();
            frame.write(b);
            if (b != 0x0A) continue;
            byte[] f = frame.toByteArray();
            int n = f.length;
            if (n < 7 || f[0] != 0x02 || (f[1] & 0xFF) != 35 + n - 7
                    || xor(f, 1, n - 3) != ((f[n - 3] - 0x30) << 4 | (f[n - 2] - 0x30))) {
                out.write(0x15);
                out.flush();
                continue;
            }
            String[] p = new String(f, 4, n - 7, CP1251).split(";", -1);
            String data = switch (f[3]) {
                case 0x21 -> "0;ZK000001;1;FP01;1.0";
                case 0x60 -> "ZK000001;50000001";
                case 0x64 -> "Брой;Чек;Талон;В.Талон;Амбалаж;Обслужване;Повреди;Карта;Банка;Плащане 9;Плащане 10;Евро;1.95583";
                case 0x71 -> String.format("%07d", receipts);
                default -> null;
            };
            char status = switch (f[3]) {
                case 0x30 -> open() == 0 ? '0' : '4';
                case 0x31 -> total == null ? '2' : sale(p[2].split("\\*")[0], p[2].split("\\*")[1]) == 0 ? '0' : '2';
                case 0x33 -> total == null ? '2' : discount(p[1].contains(":-") ? p[1].substring(p[1].indexOf(":-") + 2) : null) == 0 ? '0' : '2';
                case 0x35 -> total == null ? '2' : pay(p[2], false) == 0 ? '0' : '2';
                case 0x38 -> close() ? '0' : '5';
                case 0x39 -> cancel() == 0 ? '0' : '2';
                default -> '0';
            };
            byte[] body = data == null ? new byte[] {(byte) status, '0'} : data.getBytes(CP1251);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (data == null) {
                answer.write(0x06);
                answer.write(f[2]);
            } else {
                answer.write(0x02);
                answer.write(35 + body.length);
                answer.write(f[2]);
                answer.write(f[3]);
            }
            answer.write(body);
            int cs = xor(answer.toByteArray(), 1, answer.size());
            answer.write(0x30 + (cs >> 4 & 0x0F));
            answer.write(0x30 + (cs & 0x0F));
            answer.write(0x0A);
            out.write(answer.toByteArray());
            out.flush();
        }
    }

    // ---- the receipt, the same for both; 0 accepts a step, a negative number refuses it

    static int open() {
        if (total != null) return -111005;
        total = BigDecimal.ZERO.setScale(2);
        paid = BigDecimal.ZERO.setScale(2);
        return 0;
    }

    static int sale(String price, String quantity) {
        total = total.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).setScale(2, RoundingMode.HALF_UP));
        return 0;
    }

    static int discount(String amount) {
        if (amount != null) total = total.subtract(new BigDecimal(amount));
        return 0;
    }

    static int pay(String amount, boolean cash) {
        paid = paid.add(new BigDecimal(amount));
        if (cash) cashPaid = cashPaid.add(new BigDecimal(amount));
        return 0;
    }

    /** Cash put in or taken out of the drawer (an amount of 0 only reads it); more than it holds is refused. */
    static String serviceCash(boolean out, BigDecimal amount) {
        if (out && amount.compareTo(drawer) > 0) return "-111017\t";
        drawer = out ? drawer.subtract(amount) : drawer.add(amount);
        if (out) takenOut = takenOut.add(amount); else putIn = putIn.add(amount);
        return "0\t" + drawer + "\t" + putIn + "\t" + takenOut + "\t";
    }

    /** "D" and what is still due, or "R" and the change. */
    static String due() {
        return paid.compareTo(total) < 0 ? "D\t" + total.subtract(paid) : "R\t" + paid.subtract(total);
    }

    static boolean close() {
        if (total == null || paid.compareTo(total) < 0) return false;
        // The change is given from the cash paid.
        drawer = drawer.add(cashPaid.subtract(paid.subtract(total)).max(BigDecimal.ZERO));
        cashPaid = BigDecimal.ZERO;
        receipts++;
        total = null;
        return true;
    }

    static int cancel() {
        total = null;
        cashPaid = BigDecimal.ZERO;
        return 0;
    }

    // ---- framing helpers

    static int digits(byte[] f, int at) {
        int value = 0;
        for (int i = 0; i < 4; i++) value = value << 4 | (f[at + i] - 0x30) & 0x0F;
        return value;
    }

    static void digits(ByteArrayOutputStream out, int value) {
        for (int shift = 12; shift >= 0; shift -= 4) out.write(0x30 + (value >> shift & 0x0F));
    }

    /** The sum of the bytes after the preamble up to {@code to}, kept to 16 bits. */
    static int sum(byte[] f, int to) {
        int sum = 0;
        for (int i = 1; i < to; i++) sum += f[i] & 0xFF;
        return sum & 0xFFFF;
    }

    static int xor(byte[] f, int from, int to) {
        int xor = 0;
        for (int i = from; i < to; i++) xor ^= f[i] & 0xFF;
        return xor;
    }
}
