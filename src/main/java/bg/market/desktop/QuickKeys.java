/*
 * Maps key combinations to an action command, a module to open, or a row of keystrokes to replay,
 * and keeps them in a properties file that is read lazily and written on save. handle matches each
 * pressed key against the list in order and passes the hit to the installed Handler, or replays a
 * row through a JavaFX Robot, one key per pause transition. problem validates an entry before it
 * is saved.
 */
package bg.market.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public final class QuickKeys {

    public static final String ACTION = "action", MODULE = "module", KEYS = "keys";
    public static final String CAPTURE = "quick-keys.capture";

    /**
     * For KEYS, target is a comma-separated row of combinations; for ACTION and MODULE it is the
     * command or module name.
     */
    public record Key(String keys, String kind, String target) {}

    public interface Handler {
        /**
         * handle returns this result as whether the key was consumed.
         */
        boolean runAction(String command);
        void openModule(String module);
    }

    private static final Path FILE = TillHome.file("quick-keys.properties");
    /**
     * Null until all() first reads the file; save and use replace it with an immutable copy.
     */
    private static volatile List<Key> keys;
    private static volatile Handler handler;

    private QuickKeys() {}

    public static void handler(Handler h) { handler = h; }

    public static synchronized List<Key> all() {
        if (keys == null) keys = load(FILE);
        return keys;
    }

    public static synchronized void save(List<Key> list) {
        keys = List.copyOf(list);
        store(FILE, keys);
    }

    /**
     * Returns null on null, blank or unparsable text and on results that are not a
     * KeyCodeCombination, so callers only test for null.
     */
    public static KeyCodeCombination combination(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            var parsed = KeyCombination.valueOf(text.trim());
            if (parsed instanceof KeyCodeCombination code) return code;
        } catch (RuntimeException ignore) {
            return null;
        }
        return null;
    }

    /**
     * Returns null while only a modifier is down, so a capture can wait for the real key;
     * otherwise it returns the name of the key with Control, Alt and Shift as pressed.
     */
    public static String name(KeyEvent event) {
        var code = event.getCode();
        if (code == null || code.isModifierKey() || code == KeyCode.UNDEFINED) return null;
        var modifiers = new java.util.ArrayList<KeyCombination.Modifier>();
        if (event.isControlDown()) modifiers.add(KeyCombination.CONTROL_DOWN);
        if (event.isAltDown()) modifiers.add(KeyCombination.ALT_DOWN);
        if (event.isShiftDown()) modifiers.add(KeyCombination.SHIFT_DOWN);
        return new KeyCodeCombination(code, modifiers.toArray(KeyCombination.Modifier[]::new)).getName();
    }

    /**
     * Returns the first problem found, or null. Checks run in this order: the keys parse, the keys
     * are not already used, a target is set, and for KEYS the row parses with 1 to MAX_STEPS
     * steps.
     */
    public static String problem(Key key, List<Key> others) {
        if (combination(key.keys()) == null)
            return "Натисни клавиша (или комбинацията), която ще е бърз бутон.";
        // Duplicates are compared by parsed name, so two spellings of one combination clash; the
        // entry itself is skipped by identity.
        for (var other : others)
            if (other != key && combination(other.keys()) != null
                    && combination(other.keys()).getName().equals(combination(key.keys()).getName()))
                return "„" + key.keys() + "“ вече е бърз бутон.";
        if (key.target() == null || key.target().isBlank())
            return KEYS.equals(key.kind())
                    ? "Запиши клавишите, които да се натиснат."
                    : "Избери какво да прави.";
        if (KEYS.equals(key.kind())) {
            var row = row(key.target());
            if (row == null)
                return "„" + key.target() + "“ не са клавиши - пример: Ctrl+N, F2, Enter.";
            if (row.isEmpty() || row.size() > MAX_STEPS)
                return "Поредицата е от 1 до 30 клавиша.";
        }
        return null;
    }

    /**
     * Blank parts are skipped: "Ctrl+N, F2" gives two steps, ", ," gives an empty list, and any
     * unparsable part makes the result null.
     */
    public static List<KeyCodeCombination> row(String text) {
        var row = new java.util.ArrayList<KeyCodeCombination>();
        if (text == null || text.isBlank()) return row;
        for (var part : text.split(",")) {
            if (part.isBlank()) continue;
            var step = combination(part);
            if (step == null) return null;
            row.add(step);
        }
        return row;
    }

    static final javafx.util.Duration STEP = javafx.util.Duration.millis(180);

    static final int MAX_STEPS = 30;

    private static volatile boolean rowPlaying;

    /**
     * Only KEY_PRESSED events count. The first matching entry decides, and an unknown kind returns
     * false without trying later entries.
     */
    public static boolean handle(KeyEvent event) {
        var h = handler;
        if (h == null || event.getEventType() != KeyEvent.KEY_PRESSED) return false;
        for (var key : all()) {
            var combination = combination(key.keys());
            if (combination == null || !combination.match(event)) continue;
            return switch (key.kind()) {
                case ACTION -> h.runAction(key.target());
                case MODULE -> { h.openModule(key.target()); yield true; }
                case KEYS -> {
                    // A new row is refused while one is still replaying, so replayed keys cannot
                    // start another replay.
                    if (rowPlaying) yield false;
                    var row = row(key.target());
                    if (row == null || row.isEmpty()) yield false;
                    play(row);
                    yield true;
                }
                default -> false;
            };
        }
        return false;
    }

    static void play(List<KeyCodeCombination> row) {
        rowPlaying = true;
        var robot = new javafx.scene.robot.Robot();
        step(robot, row, 0);
    }

    /**
     * Waits 60 ms before the first key and STEP before each later one, presses the key, then
     * schedules the next step; three steps take about 60 + 180 + 180 ms. rowPlaying clears at the
     * end or when a press throws.
     */
    private static void step(javafx.scene.robot.Robot robot, List<KeyCodeCombination> row, int at) {
        if (at >= row.size()) { rowPlaying = false; return; }
        var wait = new javafx.animation.PauseTransition(
                at == 0 ? javafx.util.Duration.millis(60) : STEP);
        wait.setOnFinished(e -> {
            try { press(robot, row.get(at)); }
            catch (RuntimeException ex) { rowPlaying = false; return; }
            step(robot, row, at + 1);
        });
        wait.play();
    }

    /**
     * Shortcut is pressed as Control. Modifiers go down in the order Control, Alt, Shift before
     * the key and come up in reverse order after it.
     */
    private static void press(javafx.scene.robot.Robot robot, KeyCodeCombination key) {
        var held = new java.util.ArrayList<KeyCode>();
        if (key.getControl() == KeyCombination.ModifierValue.DOWN
                || key.getShortcut() == KeyCombination.ModifierValue.DOWN) held.add(KeyCode.CONTROL);
        if (key.getAlt() == KeyCombination.ModifierValue.DOWN) held.add(KeyCode.ALT);
        if (key.getShift() == KeyCombination.ModifierValue.DOWN) held.add(KeyCode.SHIFT);
        held.forEach(robot::keyPress);
        robot.keyPress(key.getCode());
        robot.keyRelease(key.getCode());
        for (int i = held.size() - 1; i >= 0; i--) robot.keyRelease(held.get(i));
    }

    /**
     * A missing or unreadable file gives an empty list. kind defaults to action and is
     * lower-cased, and entries with blank keys are skipped, so later entries move down.
     */
    static List<Key> load(Path file) {
        var list = new ArrayList<Key>();
        if (!Files.exists(file)) return list;
        var properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            return list;
        }
        for (int i = 0, n = parse(properties.getProperty("count")); i < n; i++) {
            String keys = properties.getProperty(i + ".keys");
            String kind = properties.getProperty(i + ".kind", ACTION).toLowerCase(Locale.ROOT);
            String target = properties.getProperty(i + ".target");
            if (keys == null || keys.isBlank()) continue;
            list.add(new Key(keys, kind, target));
        }
        return list;
    }

    /**
     * A null target is written as an empty string. A failed write is dropped, and the list in
     * memory stays as given.
     */
    static void store(Path file, List<Key> list) {
        var properties = new Properties();
        properties.setProperty("count", String.valueOf(list.size()));
        for (int i = 0; i < list.size(); i++) {
            var k = list.get(i);
            properties.setProperty(i + ".keys", k.keys());
            properties.setProperty(i + ".kind", k.kind());
            properties.setProperty(i + ".target", k.target() == null ? "" : k.target());
        }
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, "Бързи бутони на касата");
            }
        } catch (IOException ignored) { }
    }

    /**
     * "250" becomes 200, "-3" becomes 0, and null or non-numeric text becomes 0.
     */
    private static int parse(String text) {
        try {
            return text == null ? 0 : Math.max(0, Math.min(200, Integer.parseInt(text.trim())));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Sets the list and the handler directly, without reading or writing the file.
     */
    static void use(List<Key> list, Handler h) {
        keys = List.copyOf(list);
        handler = h;
    }
}
