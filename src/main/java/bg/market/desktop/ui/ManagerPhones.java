package bg.market.desktop.ui;

/** A record counts as a manager phone when its app kind is MANAGER or missing. */
final class ManagerPhones {

    private ManagerPhones() {}

    /**
     * Null and empty both count as MANAGER, so records with no app kind are treated as manager
     * phones.
     */
    static boolean isManager(String app) {
        return app == null || app.isEmpty() || "MANAGER".equals(app);
    }
}
