/*
 * Reads settings from system properties and environment variables, trying the ctrl36 prefix first
 * and falling back to the market prefix, so either name works and the new one wins when both are
 * set.
 */
package bg.market.desktop;

public final class RenamedSetting {

    static final String NEW_PROPERTY = "ctrl36.";
    static final String OLD_PROPERTY = "market.";
    static final String NEW_ENV = "CTRL36_";
    static final String OLD_ENV = "MARKET_";

    private RenamedSetting() {}

    public static String property(String name) {
        var now = System.getProperty(NEW_PROPERTY + name);
        return now != null ? now : System.getProperty(OLD_PROPERTY + name);
    }

    public static String property(String name, String fallback) {
        var found = property(name);
        return found != null ? found : fallback;
    }

    public static Integer integer(String name) {
        // Integer.getInteger also returns null for a value that does not parse, so an unparsable
        // new-prefix value falls back to the old one.
        var now = Integer.getInteger(NEW_PROPERTY + name);
        return now != null ? now : Integer.getInteger(OLD_PROPERTY + name);
    }

    public static int integer(String name, int fallback) {
        var found = integer(name);
        return found != null ? found : fallback;
    }

    public static String env(String name) {
        var now = System.getenv(NEW_ENV + name);
        return now != null ? now : System.getenv(OLD_ENV + name);
    }
}
