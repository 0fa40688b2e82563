package bg.market.desktop.firststart;

/**
 * Converts startup truth into a monotonic progress percentage for the loading splash.
 */
public final class StartupProgress {
    private static final int DATABASE_SHARE = 30;

    private int shown;

    /**
     * Weight the database share plus 70 % of application shares, credit STARTING half and
     * WAITING zero.
     *
     * @throws NullPointerException when snapshot is null
     */
    public int percent(StartupSnapshot snapshot) {
        if (snapshot.ready()) {
            shown = 100;
            return shown;
        }
        double done = 0;
        int services = (int) snapshot.parts().stream().filter(part -> !isDatabase(part)).count();
        for (StartupPart part : snapshot.parts()) {
            // Service shares split 70 evenly. With no services, the bar tops out at the database's
            // 30 until ready.
            double weight = isDatabase(part) ? DATABASE_SHARE : services == 0 ? 0 : 70.0 / services;
            double complete = switch (part.state()) {
                case WAITING -> 0;
                case STARTING -> 0.5;
                case READY -> 1;
            };
            done += weight * complete;
        }
        // The percentage never goes down between calls and stays at most 99 until the snapshot is
        // ready. For example, database READY plus two services, one STARTING and one WAITING,
        // gives 30 + 17.5 = 47.
        shown = Math.max(shown, Math.min(99, (int) Math.floor(done)));
        return shown;
    }

    private static boolean isDatabase(StartupPart part) {
        return "database".equals(part.key());
    }
}
