/*
 * Writes each map entry to the fiscal device as a stored line, then reads it back and compares it
 * with the text the driver says it sends, in the map's iteration order. It stops at the first
 * failed write, read or mismatch. The error it returns names the lines already written and
 * checked. Key 0 is named differently from numbered lines.
 */
package bg.market.desktop.fiscal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class StoredLines {
    private StoredLines() {}

    static FiscalResult write(FiscalDriver driver, FiscalDeviceInfo device,
                              Map<Integer, String> lines, boolean needsZ) {
        List<String> done = new ArrayList<>();
        for (var entry : lines.entrySet()) {
            String name = name(entry.getKey());
            // The read-back is compared with the driver's own rendering of the text, not with the
            // raw map value.
            String planned = driver.storedLineAsSent(entry.getValue());
            FiscalResult wrote = driver.programStoredLine(device, entry.getKey(), entry.getValue());
            if (!wrote.ok()) {
                // The Z-report hint is added only when the device issued nothing and no earlier
                // line succeeded, so it appears only for a first-line refusal.
                boolean advice = needsZ && wrote.nothingIssued() && done.isEmpty();
                return FiscalResult.error(sentence(wrote.message()) + before(done) + (advice
                        ? " Апаратът приема промяна само след Z отчет - ако денят не е приключен, пуснете Z и опитайте пак." : ""));
            }
            FiscalResult read = driver.readStoredLine(device, entry.getKey());
            if (!read.ok())
                return FiscalResult.error(capital(name) + " е приет от апарата, но не се прочете обратно за проверка: "
                        + sentence(read.message()) + before(done));
            // The read-back text arrives in documentNumber; null counts as empty, and stripping
            // keeps padding from causing a mismatch.
            String now = read.documentNumber() == null ? "" : read.documentNumber().strip();
            if (!now.equals(planned))
                return FiscalResult.error("Апаратът пази " + name + " като „" + now
                        + "“, а беше изпратено „" + planned + "“." + before(done));
            done.add(name);
        }
        return FiscalResult.ok("Записано в касовия апарат и проверено: " + String.join(", ", done) + ".");
    }

    private static String name(int line) {
        return line == 0 ? "рекламният ред" : "ред " + line;
    }

    private static String capital(String s) {
        // Requires a non-empty string, which name() always supplies.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String sentence(String s) {
        String v = s == null ? "" : s.strip();
        // Adds a full stop unless the text already ends in ".", "!" or "?", so "Timeout" becomes
        // "Timeout.", and null becomes "".
        return v.isEmpty() || v.endsWith(".") || v.endsWith("!") || v.endsWith("?") ? v : v + ".";
    }

    private static String before(List<String> done) {
        return done.isEmpty() ? "" : " Преди това са записани и проверени: " + String.join(", ", done) + ".";
    }
}
