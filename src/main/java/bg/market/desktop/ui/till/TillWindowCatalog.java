/*
 * Records what each till window shows into a JSON file and rebuilds look-alike dialog panes from
 * those records. When recording is on, seen walks a window's node tree through collect and item to
 * turn texts, fields, choices, checks, buttons and lists into Items. Items inside dialog content
 * get coordinates rounded to half pixels, and the record is merged into the map cached by load
 * before the whole file is rewritten. windows, titleOf, known and words read the same cached map
 * under the class lock and resolve an id or a title through entry. sample turns a record back into
 * a DialogPane, through TillWindowReplica when it accepts the record and otherwise as a plain grid
 * form.
 */
package bg.market.desktop.ui.till;

import bg.market.desktop.TillHome;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class TillWindowCatalog {

    /**
     * Kind tags stored in Item.kind: item assigns them while capturing and the switch in sample
     * dispatches on them.
     */
    public static final String HEADING = "heading";
    public static final String LABEL = "label";
    public static final String NOTE = "note";
    public static final String FIELD = "field";
    public static final String CHOICE = "choice";
    public static final String CHECK = "check";
    public static final String BUTTON = "button";
    public static final String MAIN_BUTTON = "main";
    public static final String LIST = "list";

    /**
     * The new-article id and its title are treated as aliases everywhere, and windows lists this
     * entry even when no record for it exists.
     */
    public static final String NEW_ARTICLE = "new-article";
    public static final String NEW_ARTICLE_TITLE = "Нов артикул";

    /**
     * Label texts longer than this many characters are recorded as NOTE rather than LABEL.
     */
    static final int NOTE_LENGTH = 60;

    /**
     * One captured control: x, y, w and h stay null unless the control lay inside dialog content,
     * and NON_NULL keeps nulls out of the JSON; data carries a ButtonBar.ButtonData name for
     * buttons.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Item(String kind, String text, Double x, Double y, Double w, Double h, String data) {
        public Item(String kind, String text) { this(kind, text, null, null, null, null, null); }
        public Item(String kind, String text, Double x, Double y, Double w, Double h) {
            this(kind, text, x, y, w, h, null);
        }
        public Item withData(String data) { return new Item(kind, text, x, y, w, h, data); }
        /**
         * True only when all four coordinates are present; a partial set counts as unplaced.
         */
        public boolean placed() { return x != null && y != null && w != null && h != null; }
    }

    /**
     * One window's record; width and height come from shows and stay null when the window had no
     * measurable content.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Seen(String title, List<Item> items, Double width, Double height) {
        public Seen(String title, List<Item> items) { this(title, items, null, null); }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Replaced by keepIn; load reads it only when the cache is empty and seen writes to it.
     */
    private static volatile Path file = TillHome.file("till-windows.json");
    /**
     * Cache of the file's records: null means not yet read, load fills it, seen replaces it and
     * keepIn clears it. Every caller of load shown holds the class lock.
     */
    private static Map<String, Seen> known;
    /**
     * Off by default; while off, seen does nothing and load returns an empty map, so every lookup
     * misses.
     */
    private static volatile boolean recording;

    private TillWindowCatalog() {}

    public static void record() { recording = true; }

    /**
     * A path switches recording on and points the catalog at that file; null switches it off and
     * restores the default file. Either way the cache is dropped so the next load rereads.
     */
    static synchronized void keepIn(Path where) {
        recording = where != null;
        file = where != null ? where : TillHome.file("till-windows.json");
        known = null;
    }

    public static synchronized void seen(String id, String title, Parent keyboard) {
        // The id is preferred as the key and the title is the fallback.
        String key = id != null && !id.isBlank() ? id : title;
        if (!recording || key == null || key.isBlank() || keyboard == null) return;
        List<Item> items = capture(keyboard);
        if (items.isEmpty()) return;
        double[] size = shows(keyboard);
        Seen seen = size == null
                ? new Seen(title == null ? "" : title, items)
                : new Seen(title == null ? "" : title, items, half(size[0]), half(size[1]));
        Map<String, Seen> all = new LinkedHashMap<>(load());
        // When the title differs from the key, an entry filed under the title is removed, so a
        // window first stored by title and later by id ends up with one entry. old then forces a
        // write even if the new record equals the stored one.
        boolean old = (title != null && !title.equals(key)) && all.remove(title) != null;
        // An unchanged record with nothing removed skips the disk write.
        if (seen.equals(all.get(key)) && !old) return;
        all.put(key, seen);
        // The cache is updated before writing, so a failed write still leaves the new record
        // visible in memory.
        known = all;
        try {
            Files.createDirectories(file.getParent());
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), all);
        } catch (Exception ignored) {}
    }

    /**
     * Maps each id to its display title. New article comes first and the rest are sorted by title;
     * records under the new-article id or title are skipped so it appears once.
     */
    public static synchronized Map<String, String> windows() {
        Map<String, String> windows = new LinkedHashMap<>();
        windows.put(NEW_ARTICLE, NEW_ARTICLE_TITLE);
        load().entrySet().stream()
                .filter(e -> !NEW_ARTICLE.equals(e.getKey()) && !NEW_ARTICLE_TITLE.equals(e.getKey()))
                .sorted(java.util.Comparator.comparing(e -> titleOf(e.getKey(), e.getValue())))
                .forEach(e -> windows.put(e.getKey(), titleOf(e.getKey(), e.getValue())));
        return windows;
    }

    /**
     * Returns the stored title, or the argument itself when there is no record or its title is
     * blank; null gives null.
     */
    public static synchronized String titleOf(String staleId) {
        if (NEW_ARTICLE.equals(staleId)) return NEW_ARTICLE_TITLE;
        return staleId == null ? null : titleOf(staleId, load().get(staleId));
    }

    private static String titleOf(String staleId, Seen seen) {
        return seen == null || seen.title() == null || seen.title().isBlank() ? staleId : seen.title();
    }

    public static synchronized boolean known(String staleId) {
        return NEW_ARTICLE.equals(staleId) || NEW_ARTICLE_TITLE.equals(staleId)
                || entry(staleId) != null;
    }

    /**
     * Returns null when no record matches, which differs from an empty set. The title comes first,
     * then item texts in capture order; list items are skipped because their text is empty, and
     * repeated texts appear once.
     */
    public static synchronized Set<String> words(String staleId) {
        Seen seen = entry(staleId);
        if (seen == null) return null;
        Set<String> words = new LinkedHashSet<>();
        if (seen.title() != null && !seen.title().isBlank()) words.add(seen.title());
        seen.items().stream().filter(i -> !LIST.equals(i.kind()))
                .forEach(i -> words.add(i.text()));
        return words;
    }

    /**
     * Looks up by key first, with the new-article title mapped to its id, then falls back to the
     * first record in map order whose stored title matches.
     */
    private static Seen entry(String staleId) {
        if (staleId == null) return null;
        String id = NEW_ARTICLE_TITLE.equals(staleId) ? NEW_ARTICLE : staleId;
        Seen seen = load().get(id);
        if (seen != null) return seen;
        return load().values().stream().filter(s -> staleId.equals(s.title())).findFirst().orElse(null);
    }

    /**
     * Null, empty or new-article ids get the TillWindowLook form passed through
     * TillNewArticleForm.withoutCancel. Only the lookup holds the lock; building the panes happens
     * outside it.
     */
    public static DialogPane sample(String staleId) {
        if (staleId == null || staleId.isEmpty()
                || NEW_ARTICLE.equals(staleId) || NEW_ARTICLE_TITLE.equals(staleId)) {
            DialogPane form = TillWindowLook.sample();
            TillNewArticleForm.withoutCancel(form);
            return form;
        }
        Seen seen;
        synchronized (TillWindowCatalog.class) { seen = entry(staleId); }
        if (seen != null && TillWindowReplica.placed(seen)) {
            return TillWindowReplica.sample(titleOf(staleId, seen), seen);
        }
        // An unknown id yields a pane headed by the id itself with no items.
        return sample(seen == null ? staleId : titleOf(staleId, seen),
                seen == null ? List.of() : seen.items());
    }

    public static TillLayout view(TillLayout neutral, String staleId) {
        return TillWindows.view(neutral, staleId, titleOf(staleId));
    }

    /**
     * A LABEL waits as a pending caption until a FIELD or CHOICE pairs with it in one row; another
     * LABEL or the end of the list puts the pending one on its own row spanning both columns.
     * Example: LABEL "Име", FIELD, LABEL "A", LABEL "B" gives row 0 "Име" with its field, row 1
     * "A" and row 2 "B".
     */
    static DialogPane sample(String title, List<Item> items) {
        DialogPane pane = new DialogPane();
        VBox heading = new VBox(6, TillWindowFrame.bar(title, () -> {}));
        heading.getStyleClass().add("header-panel");
        pane.setHeader(heading);

        GridPane form = new GridPane();
        form.setHgap(10);
        form.setVgap(8);
        VBox content = new VBox(10, form);
        int row = 0;
        Label caption = null;
        for (Item item : items) {
            switch (item.kind()) {
                // Heading texts go into the header below the title bar.
                case HEADING -> {
                    Label words = new Label(item.text());
                    words.setWrapText(true);
                    heading.getChildren().add(words);
                }
                case LABEL -> {
                    if (caption != null) form.add(caption, 0, row++, 2, 1);
                    caption = new Label(item.text());
                }
                case FIELD, CHOICE -> {
                    Node field = FIELD.equals(item.kind())
                            ? prompted(item.text()) : choice(item.text());
                    if (caption != null) {
                        form.addRow(row++, caption, field);
                        caption = null;
                    } else {
                        form.add(field, 1, row++);
                    }
                }
                // Checks take column 1 and leave any pending caption pending.
                case CHECK -> form.add(new CheckBox(item.text()), 1, row++);
                // Notes sit below the grid in the content box, not in the grid.
                case NOTE -> {
                    Label note = new Label(item.text());
                    note.setWrapText(true);
                    note.getStyleClass().add("text-muted");
                    content.getChildren().add(note);
                }
                // Buttons become button types whose ButtonData comes from TillWindowReplica.data.
                case BUTTON, MAIN_BUTTON -> pane.getButtonTypes().add(
                        new ButtonType(item.text(), TillWindowReplica.data(item)));
                default -> { }
            }
        }
        if (caption != null) form.add(caption, 0, row, 2, 1);
        content.setPrefWidth(600);
        pane.setContent(content);
        // Grid children are made non-traversable so keyboard focus does not land in the form.
        for (Node node : form.getChildren()) node.setFocusTraversable(false);
        return pane;
    }

    /**
     * The captured field text is shown as a prompt.
     */
    private static TextField prompted(String prompt) {
        TextField field = new TextField();
        field.setPromptText(prompt);
        field.setPrefWidth(300);
        field.setFocusTraversable(false);
        return field;
    }

    /**
     * A one-entry combo box showing the captured value; a blank value leaves it empty.
     */
    private static Node choice(String shown) {
        ComboBox<String> box = new ComboBox<>();
        if (shown != null && !shown.isBlank()) {
            box.getItems().add(shown);
            box.setValue(shown);
        }
        box.setMaxWidth(Double.MAX_VALUE);
        return box;
    }

    /**
     * Buttons in a DialogPane's button bar are added when collect did not already reach them. Only
     * without DialogPane content are nodes sorted top to bottom, then left to right; otherwise
     * tree order stays. Items equal in every component, coordinates included, are kept once.
     */
    static List<Item> capture(Parent window) {
        List<Node> nodes = new ArrayList<>();
        collect(window, nodes);
        if (window instanceof DialogPane pane) {
            for (ButtonType type : pane.getButtonTypes()) {
                if (pane.lookupButton(type) instanceof Button button && !nodes.contains(button)) nodes.add(button);
            }
        }
        Node content = window instanceof DialogPane pane ? pane.getContent() : null;
        if (content == null) {
            nodes.sort(Comparator.comparingDouble((Node n) -> top(n))
                    .thenComparingDouble(n -> left(n)));
        }
        List<Item> items = new ArrayList<>();
        for (Node node : nodes) {
            Item item = placed(item(node), node, content);
            if (item != null && !items.contains(item)) items.add(item);
        }
        return items;
    }

    /**
     * Uses the content's layout size, or, when the content region holds a node under
     * "till.keys.showed", that node's size plus the region's insets. Returns null with no content
     * or zero width.
     */
    private static double[] shows(Parent window) {
        Node content = window instanceof DialogPane pane ? pane.getContent() : null;
        if (content == null || content.getLayoutBounds().getWidth() <= 0) return null;
        if ((content instanceof Region with) && with.hasProperties()
                && with.getProperties().get("till.keys.showed") instanceof Node showed) {
            Insets round = with.getInsets();
            return new double[]{
                    showed.getLayoutBounds().getWidth() + round.getLeft() + round.getRight(),
                    showed.getLayoutBounds().getHeight() + round.getTop() + round.getBottom()};
        }
        return new double[]{content.getLayoutBounds().getWidth(),
                content.getLayoutBounds().getHeight()};
    }

    /**
     * Only nodes inside the content get coordinates, in the content's local space; header and
     * button-bar nodes, and nodes of zero size, stay unplaced.
     */
    private static Item placed(Item item, Node node, Node content) {
        if (item == null || content == null || !inside(node, content)) return item;
        Bounds b = content.sceneToLocal(node.localToScene(node.getLayoutBounds()));
        if (b == null || b.getWidth() <= 0 || b.getHeight() <= 0) return item;
        return new Item(item.kind(), item.text(), half(b.getMinX()), half(b.getMinY()),
                half(b.getWidth()), half(b.getHeight()), item.data());
    }

    private static boolean inside(Node node, Node content) {
        for (Node at = node; at != null; at = at.getParent()) if (at == content) return true;
        return false;
    }

    /**
     * Rounds to the nearest half pixel: 10.3 gives round(20.6) = 21, so 10.5; 10.2 gives
     * round(20.4) = 20, so 10.0.
     */
    private static double half(double px) { return Math.round(px * 2) / 2.0; }

    /**
     * Title and close parts and any subtree marked "till.part.keyboard" are skipped entirely.
     * Lists are taken whole without visiting their cells.
     */
    private static void collect(Node node, List<Node> into) {
        if (node.getStyleClass().contains("till-title")
                || node.getStyleClass().contains("till-close")
                || (node.hasProperties()
                && node.getProperties().containsKey("till.part.keyboard"))) return;
        if (listing(node)) { into.add(node); return; }
        // Labeled controls, text inputs and combo boxes are recorded without descending into their
        // children.
        if (node instanceof Labeled || node instanceof TextInputControl || node instanceof ComboBoxBase<?>) {
            into.add(node);
            if (!(node instanceof Parent) || node instanceof Labeled
                    || node instanceof TextInputControl || node instanceof ComboBoxBase<?>) return;
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) collect(child, into);
        }
    }

    /**
     * Text comes from TillWindowTexts.programOf. Buttons and checks without text are dropped,
     * while fields keep even empty text. Default buttons become MAIN_BUTTON, and their ButtonData
     * name goes into data.
     */
    private static Item item(Node node) {
        if (listing(node)) return new Item(LIST, "");
        String text = TillWindowTexts.programOf(node);
        boolean inHeading = within(node, "header-panel");
        if (node instanceof Button button) {
            ButtonBar.ButtonData type = ButtonBar.getButtonData(button);
            return blank(text) ? null
                    : new Item(button.isDefaultButton() ? MAIN_BUTTON : BUTTON,
                    text).withData(type == null ? null : type.name());
        }
        if (node instanceof CheckBox) return blank(text) ? null : new Item(CHECK, text);
        if (node instanceof TextInputControl) return new Item(FIELD, text == null ? "" : text);
        if (node instanceof ComboBoxBase<?> box) {
            return new Item(CHOICE, box.getValue() == null ? "" : String.valueOf(box.getValue()));
        }
        if (node instanceof Label label) {
            // Labels with no letter at all are dropped; inside a header-panel they become HEADING,
            // and wrapped or long ones become NOTE.
            if (blank(text) || text.codePoints().noneMatch(Character::isLetter)) return null;
            if (inHeading) return new Item(HEADING, text);
            return new Item(label.isWrapText() || text.length() > NOTE_LENGTH ? NOTE : LABEL, text);
        }
        return null;
    }

    private static boolean listing(Node node) {
        return node instanceof ListView<?> || node instanceof TableView<?>
                || node instanceof TreeView<?> || node instanceof TreeTableView<?>;
    }

    /**
     * The search starts at the parent, so the node's own style classes do not count.
     */
    private static boolean within(Node node, String styleClass) {
        for (Node at = node.getParent(); at != null; at = at.getParent()) {
            if (at.getStyleClass().contains(styleClass)) return true;
        }
        return false;
    }

    private static boolean blank(String text) { return text == null || text.isBlank(); }

    /**
     * Rows are bucketed to multiples of 4 so nearly aligned nodes sort as one row: minY 101 gives
     * round(25.25) * 4 = 100, and 103 gives round(25.75) * 4 = 104.
     */
    private static double top(Node node) {
        Bounds b = node.localToScene(node.getLayoutBounds());
        return b == null ? 0 : Math.round(b.getMinY() / 4) * 4L;
    }

    private static double left(Node node) {
        Bounds b = node.localToScene(node.getLayoutBounds());
        return b == null ? 0 : b.getMinX();
    }

    /**
     * Reads the file at most once until the cache is cleared. A top-level value may be a bare
     * array of items, taken as a record titled by its key, or a full Seen object; an entry that
     * fails to convert is left out.
     */
    private static Map<String, Seen> load() {
        if (!recording) return Map.of();
        if (known == null) {
            known = new LinkedHashMap<>();
            try {
                if (Files.exists(file)) {
                    MAPPER.readTree(file.toFile()).properties().forEach(entry -> {
                        try {
                            known.put(entry.getKey(), entry.getValue().isArray()
                                    ? new Seen(entry.getKey(), MAPPER.convertValue(entry.getValue(),
                                    new TypeReference<List<Item>>() {}))
                                    : MAPPER.convertValue(entry.getValue(), Seen.class));
                        } catch (Exception unreadable) {
                            // a window it cannot read is dropped
                        }
                    });
                }
            } catch (Exception unreadable) {
                // An unreadable file leaves an empty map, discarding anything added before the
                // failure.
                known = new LinkedHashMap<>();
            }
        }
        return known;
    }
}
