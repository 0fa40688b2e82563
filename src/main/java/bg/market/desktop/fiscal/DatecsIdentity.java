package bg.market.desktop.fiscal;

import java.util.List;
import java.util.regex.Pattern;

/**
 * What a fiscal device says about itself, together with the dialect of the
 * Datecs protocol chosen for it from that answer.
 */
record DatecsIdentity(DatecsDialect dialect,
                      String model, String serial,
                      String fiscalMemory,
                      String firmware) {

    private static final Pattern SERIAL = Pattern.compile(
        "[A-Z]{2}\\d{6}");
    private static final Pattern FISCAL_MEMORY = Pattern.compile("\\d{8}");

    /** The Datecs register model names recognised at the start of the first field. */
    private static final List<String> REGISTERS = List.of(
        "DP-150", "DP-05", "DP-25", "DP-35", "WP-500", "WP-50");

    /**
     * Only the X framing answers with tab-separated fields at fixed positions.
     */
    static DatecsIdentity of(DatecsFraming framing, DatecsAnswer answer) {
        if (framing == DatecsFraming.X) {
            String[] f = answer.fields('\t');
            return new DatecsIdentity(new DatecsXDialect(),
                at(f, 1), at(f, 7), at(f, 8), join(at(f, 2), at(f, 3)));
        }

        // The classic framing answers with comma-separated fields. The serial
        // number is recognised by its shape - two letters and six digits - and
        // the fields around it are read in relation to it.
        String[] fields = answer.fields(',');
        int serialIndex = -1;
        // When more than one field looks like a serial number, the last one wins.
        for (int i = fields.length - 1; i >= 0; i--) {
            // The last fields are looked at first.
            if (SERIAL.matcher(fields[i].trim()).matches()) {
                serialIndex = i;
                break;
            }
        }
        String serial = serialIndex < 0 ? null : fields[serialIndex].trim();
        String fiscalMemory = null;
        if (serialIndex >= 0) {
            // The field after the serial is looked at first, then the one before it.
            String after = at(fields, serialIndex + 1);
            String before = at(fields, serialIndex - 1);
            if (after != null && FISCAL_MEMORY.matcher(after).matches()) {
                fiscalMemory = after;
            } else if (before != null && FISCAL_MEMORY.matcher(before).matches()) {
                fiscalMemory = before;
            }
        }

        // The maker is recognised by the prefix of the serial number; anything
        // else is treated as a Datecs or Datecs-compatible device.
        String brand = serial == null ? "" : serial.substring(0, 2);
        return switch (brand) {
            case "DY" -> new DatecsIdentity(new DaisyDialect(),
                null, serial, fiscalMemory, at(fields, 0));
            case "IN" -> new DatecsIdentity(new IncotexDialect(),
                null, serial, fiscalMemory, at(fields, 0));
            case "ED" -> new DatecsIdentity(new EltradeDialect(),
                at(fields, 0), serial, fiscalMemory, at(fields, 2));
            default -> datecs(fields, serial, fiscalMemory);
        };
    }

    /** A Datecs by language; a named register when the first field starts with its model. */
    private static DatecsIdentity datecs(String[] fields,
                                         String serial,
                                         String fiscalMemory) {
        String firmware = at(fields, 0);
        // The upper-case copy is only for matching; the firmware kept is cut from the original
        // text.
        String version = firmware == null ? "" : firmware.toUpperCase();
        // The order matters: "WP-500" must be tried before "WP-50", or the shorter prefix would
        // match first.
        for (String model : REGISTERS) {
            if (version.startsWith(model)) {
                return new DatecsIdentity(new DatecsEcrDialect(),
                    model, serial, fiscalMemory,
                    firmware.substring(model.length()).trim());
            }
        }
        // Only a serial starting with "DT" is named plain Datecs.
        boolean genuine = serial != null && serial.startsWith("DT");
        return new DatecsIdentity(
            new DatecsClassicDialect(genuine ? "Datecs" : "Datecs-съвместимо"),
            firmware, serial, fiscalMemory, at(fields, 1));
    }

    String manufacturer() {
        return dialect.manufacturer();
    }

    private static String at(String[] fields, int index) {
        if (index < 0 || index >= fields.length) {
            return null;
        }
        String value = fields[index].trim();
        // Blank fields become null so that callers only have to check one case.
        return value.isEmpty() ? null : value;
    }

    private static String join(String a, String b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a + " " + b;
    }
}
