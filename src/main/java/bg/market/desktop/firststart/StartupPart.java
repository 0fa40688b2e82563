package bg.market.desktop.firststart;

/**
 * One named part of the startup queue, as the loading screen shows it.
 * @param key part identity
 * @param label label shown in the part list
 * @param state current queue state of this part
 */
public record StartupPart(String key, String label, StartupState state) {
}
