/*
 * Process-wide settings kept in volatile statics so a value written on one thread is seen by
 * readers on others.
 */
package bg.market.desktop;

public final class AppSettings {

    private AppSettings() {}

    public static volatile long staleLockThresholdSeconds = 30;

    public static volatile boolean staleLockDisabled = false;

    public static volatile long focusReturnSeconds = 10;

    public static volatile boolean blindCashCount = false;

    public static volatile boolean virtualKeyboard = true;
}
