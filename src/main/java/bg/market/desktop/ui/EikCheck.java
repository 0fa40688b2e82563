package bg.market.desktop.ui;

/**
 * Validating an EIK - plain logic, no JavaFX. Nine digits is a company, thirteen a company with its branch, ten
 * looks like a personal number (ЕГН).
 */
final class EikCheck {

    private EikCheck() {}

    /** What stands in the field: the digits only. */
    static String digits(String text) {
        // Spaces, dashes and a leading "BG" prefix are all dropped, so only the digit count
        // decides the kind.
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /** What the digits say. */
    enum Kind {
        /** 9 digits - the check digit matches. */
        EIK9,
        /** 13 digits - a company with its branch; the branch part has its own check digit. */
        BRANCH13,
        /** 10 digits (ЕГН) - a natural person. */
        PERSONAL10,
        /** Any other length. */
        INCOMPLETE,
        /** The right length with the wrong control digit. */
        WRONG_DIGIT
    }

    static Kind kind(String text) {
        String d = digits(text);
        return switch (d.length()) {
            case 9 -> nineValid(d) ? Kind.EIK9 : Kind.WRONG_DIGIT;
            // Both check digits must hold: the first nine as an EIK-9, then the branch part.
            case 13 -> nineValid(d.substring(0, 9)) && branchValid(d) ? Kind.BRANCH13 : Kind.WRONG_DIGIT;
            // No ЕГН check is done; any ten digits are reported as a personal number.
            case 10 -> Kind.PERSONAL10;
            default -> Kind.INCOMPLETE;
        };
    }

    /** A company's number, whole and correct (ЕИК-9 or ЕИК-13). */
    static boolean valid(String text) {
        Kind k = kind(text);
        return k == Kind.EIK9 || k == Kind.BRANCH13;
    }

    /** The number has a company length (whether or not correct). */
    static boolean complete(String text) {
        int n = digits(text).length();
        return n == 9 || n == 13;
    }

    /** The problem spelled out - blank when there is none to report. */
    static String problem(String text) {
        return switch (kind(text)) {
            case PERSONAL10 -> PERSONAL_TEXT;
            case WRONG_DIGIT -> WRONG_DIGIT_TEXT;
            default -> "";
        };
    }

    static final String WRONG_DIGIT_TEXT = "Контролната цифра не съвпада - провери ЕИК.";

    static final String PERSONAL_TEXT = "Това прилича на ЕГН - за физическо лице избери „Физическо лице“ в Доставчици.";

    /** ЕИК-9: the first eight digits weighed by 1..8 - a remainder of 10 means weighing again by 3..10, 10 again reads 0. */
    static boolean nineValid(String d) {
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            // Weights 1..8, so digit i counts i + 1 times; the ninth digit is the check digit.
            sum += (d.charAt(i) - '0') * (i + 1);
        }
        int rest = sum % 11;
        if (rest == 10) {
            sum = 0;
            for (int i = 0; i < 8; i++) {
                // Second pass with weights 3..10, used only when the first remainder is 10.
                sum += (d.charAt(i) - '0') * (i + 3);
            }
            rest = sum % 11;
            // A remainder of 10 cannot be one digit, so it reads as 0.
            if (rest == 10) rest = 0;
        }
        return rest == d.charAt(8) - '0';
    }

    /** The branch's check digit: digits nine to twelve weighed by 2,7,3,5 (then 4,9,5,7), against the thirteenth. */
    static boolean branchValid(String d) {
        int rest = weigh(d, new int[] {2, 7, 3, 5});
        if (rest == 10) {
            rest = weigh(d, new int[] {4, 9, 5, 7});
            if (rest == 10) rest = 0;
        }
        return rest == d.charAt(12) - '0';
    }

    private static int weigh(String d, int[] weights) {
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            // Digits at positions 8..11 (the ninth to twelfth), against the thirteenth at index
            // 12.
            sum += (d.charAt(8 + i) - '0') * weights[i];
        }
        return sum % 11;
    }
}
