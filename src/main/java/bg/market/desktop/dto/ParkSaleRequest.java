package bg.market.desktop.dto;

/**
 * clearLabel is boxed: null means no instruction, and TRUE asks for the label to be cleared.
 */
public record ParkSaleRequest(String label, Boolean clearLabel) {
    /**
     * Leaves clearLabel null.
     */
    public ParkSaleRequest(String label) {
        this(label, null);
    }
    /**
     * Празен или липсващ етикет изрично изчиства етикета; иначе се подава подрязаният текст.
     */
    public static ParkSaleRequest typed(String typed) {
        // Null and whitespace-only input both go down the clear path. Example: "  " becomes an
        // empty label with clearLabel TRUE.
        String label = typed == null ? "" : typed.trim();
        return label.isEmpty()
                ? new ParkSaleRequest("", Boolean.TRUE)
                : new ParkSaleRequest(label);
    }
}
