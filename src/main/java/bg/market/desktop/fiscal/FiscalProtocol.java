package bg.market.desktop.fiscal;

/** Протоколите, на които касата говори с фискалното устройство. */
public enum FiscalProtocol {

    DATECS("Datecs", false),
    TREMOL("Tremol", false),
    ESCPOS("ESC/POS принтер", false),
    /** Tremol през програмата ZFPLab; драйверът чака проверка от разработчика. */
    ZFPLAB("Tremol ZFPLab", true),
    SIMULATION("Симулация", false);

    private final String displayName;
    private final boolean requiresApproval;

    FiscalProtocol(String displayName, boolean requiresApproval) {
        this.displayName = displayName;
        this.requiresApproval = requiresApproval;
    }

    public String displayName() {
        return displayName;
    }

    /** Дали устройство с този протокол издава бележки едва след разрешение от разработчика. */
    public boolean requiresApproval() {
        return requiresApproval;
    }
}
