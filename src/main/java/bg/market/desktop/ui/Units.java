package bg.market.desktop.ui;

/** Wire unit-of-measure codes -> Bulgarian labels. */
final class Units {
    private Units() {
    }

    /**
     * A missing or blank code is shown as pieces.
     */
    static String label(String code) {
        if (code == null || code.isBlank()) {
            return "бр.";
        }
        return switch (code) {
            case "PIECE" -> "бр.";
            case "KILOGRAM" -> "кг.";
            case "GRAM" -> "г.";
            case "LITER" -> "л.";
            case "MILLILITER" -> "мл.";
            case "PACK" -> "стек";
            case "CARTON" -> "кашон";
            case "METER" -> "м.";
            // This leaves an unknown code visible instead of dropping it.
            default -> code; // unknown codes are shown as they are
        };
    }
}
