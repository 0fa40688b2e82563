package bg.market.desktop.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Какво справката вече е вложила във формата и за кой ЕИК. Чист, без Swing.
 */
final class LookupFormState {

    /** ЕИК-то, от което е написано текущото съдържание на формата. */
    private String eik = "";

    /** {@code поле → написаното от справката}. */
    private final Map<String, String> filled = new LinkedHashMap<>();

    /**
     * Запомня попълнените стойности. При друг ЕИК помнените дотук се забравят.
     */
    void filled(String forEik, Map<String, String> fills) {
        String digits = EikCheck.digits(forEik);
        // The EIK is compared by digits only, so reformatting the same EIK keeps the remembered
        // fills. A new EIK drops them before the new ones are added.
        if (!digits.equals(eik)) {
            filled.clear();
            eik = digits;
        }
        filled.putAll(fills);
    }

    String eik() {
        return eik;
    }

    /** {@code true} — формата е попълнена за друг ЕИК. */
    boolean filledForAnother(String eikNow) {
        // An empty EIK means nothing has been filled yet, so this is never true before the first
        // fill.
        return !eik.isEmpty() && !eik.equals(EikCheck.digits(eikNow));
    }

    /**
     * При смяна на ЕИК — полетата, попълнени от справката и непроменени от касиера.
     *
     * @return полетата за изчистване
     */
    List<String> toClear(String newEik, Map<String, String> form) {
        String digits = EikCheck.digits(newEik);
        var out = new ArrayList<String>();
        if (eik.isEmpty() || digits.equals(eik)) return out;
        for (var e : filled.entrySet()) {
            String now = form.get(e.getKey());
            // Only fields whose trimmed value still equals what the lookup wrote are cleared.
            // Anything the cashier edited or emptied stays as it is.
            if (now != null && !now.isBlank() && now.trim().equals(e.getValue().trim())) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /** Махва паметта. */
    void reset() {
        eik = "";
        filled.clear();
    }
}
