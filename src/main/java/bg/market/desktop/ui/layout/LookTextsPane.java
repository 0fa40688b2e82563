package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.looks.LookApplier;
import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.LookKeys;
import bg.market.desktop.ui.looks.ModuleLookDoc;
import bg.market.desktop.ui.looks.ModuleLookDoc.NodeLook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** Every text the shown controls carry - title, prompt, the text when the
 *  table is empty, the hover tip - listed in one place, one editable line
 *  per text. */
final class LookTextsPane extends VBox {

    /** One text: its owner and key, what it is, the word shown, the code's
     *  own word and the look property it is stored under. */
    record Entry(Object owner, LookKey key, String what,
                 String shown, String code, String property) {
    }

    /** How many texts are listed at most. */
    private static final int MOST = 400;
    /** Style class of the label telling where a text sits. */
    static final String CONTEXT_CLASS = "look-text-place";

    private final TextField filter = new TextField();
    private final VBox rows = new VBox(6);
    private final Consumer<UnaryOperator<ModuleLookDoc>> change;
    private final Consumer<Object> pick;
    private final Function<Object, String> where;
    /** How a target's look key is found. */
    private Function<Object, LookKey> keyOf = LookKeys::keyFor;
    /** Bulk read of the targets' looks; without it they are read from the
     *  doc. */
    private Function<List<Object>, Map<Object, NodeLook>> looksOf;
    /** All the texts gathered when the module shows - the filter hides
     *  lines from this list, it does not regather it. */
    private List<Entry> entries = List.of();
    private boolean readOnly;

    LookTextsPane(Consumer<UnaryOperator<ModuleLookDoc>> change,
                  Consumer<Object> pick, Function<Object, String> where,
                  Runnable close) {
        this.change = change;
        this.pick = pick;
        this.where = where == null ? target -> "" : where;
        getStyleClass().add("look-texts");
        setSpacing(6);
        setPadding(new Insets(10));
        setStyle("-fx-background-color: white;"
                + " -fx-border-color: #C9D0D9; -fx-border-width: 0 1 0 0;");

        Label title = new Label("Надписи и подсказки");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        /* Closes the pane. */
        Button shut = new Button("✕");
        shut.setFocusTraversable(false);
        shut.setOnAction(e -> close.run());
        HBox head = new HBox(6, title, new Region(), shut);
        HBox.setHgrow(head.getChildren().get(1), Priority.ALWAYS);
        head.setAlignment(Pos.CENTER_LEFT);

        filter.setPromptText("Търси в текстовете…");
        filter.textProperty().addListener((obs, was, now) -> render());
        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        getChildren().addAll(head, filter, scroll);
    }

    /** Set how keys and looks are read for the next show. */
    void keys(Function<Object, LookKey> keyOf,
              Function<List<Object>, Map<Object, NodeLook>> looksOf) {
        this.keyOf = keyOf == null ? LookKeys::keyFor : keyOf;
        this.looksOf = looksOf;
    }

    /** Gather and show the texts of the given targets. */
    void show(List<Object> targets, ModuleLookDoc doc, boolean readOnly) {
        this.readOnly = readOnly;
        this.entries = entries(targets, doc, keyOf, looksOf);
        render();
    }

    /** The gathered texts. */
    List<Entry> entries() {
        return entries;
    }

    static List<Entry> entries(List<Object> targets, ModuleLookDoc doc,
                               Function<Object, LookKey> keyOf,
                               Function<List<Object>, Map<Object, NodeLook>>
                                       looksOf) {
        List<Entry> found = new ArrayList<>();
        /* Looks are read in bulk when a reader is given, else from the doc. */
        Map<Object, NodeLook> looks = looksOf == null
                ? null : looksOf.apply(targets);

        for (Object target : targets) {
            LookKey key = keyOf.apply(target);
            // The cap is checked before a target's texts are added, so one target can carry the
            // list a few entries past MOST; targets without a key are skipped but still looked up.
            if (key == null || found.size() >= MOST) {
                continue;
            }
            // With a bulk reader the doc is never consulted, even for targets the returned map
            // lacks; such targets count as having no look.
            NodeLook look = looks != null
                    ? looks.get(target)
                    : doc.node(key).orElse(null);
            String kind = key.k();
            if ("Placeholder".equals(kind)) {
                String code = LookApplier.codeText(target);
                add(found, target, key, "Текст при празна таблица",
                        look == null ? null : look.placeholder(),
                        code, "placeholder");
            }
            // A placeholder owner gets only its empty-table text, never a title, so one node does
            // not list the same code text twice.
            boolean titled = !"Placeholder".equals(kind)
                    && LookNames.hasText(target)
                    && !"Group".equals(kind)
                    && !LookNames.isData(target)
                    /* Titles marked fixed are not edited here. */
                    && !LookKeys.properties(target)
                            .containsKey("look.fixed");
            if (titled) {
                String code = LookApplier.codeText(target);
                add(found, target, key, LookNames.kind(kind),
                        look == null ? null : look.text(), code, "text");
            }
            if (LookNames.hasPrompt(target)) {
                add(found, target, key, "Подсказка в полето",
                        look == null ? null : look.prompt(),
                        LookNames.codePrompt(target), "prompt");
            }
            if (LookNames.hasTip(target)) {
                // When a tip of its own is stored, the code tip is left out of the entry, so
                // writing the code's tip word back stores it as an override instead of dropping
                // it.
                String own = look == null ? null : look.tip();
                add(found, target, key, "Изскачаща подсказка",
                        own, own != null ? null : LookNames.tip(target),
                        "tip");
            }
        }
        return found;
    }

    /** Take a text in only when it exists at all - the code's, own,
     *  or empty (an empty own tip is a chosen silence, not an absence). */
    private static void add(List<Entry> into, Object owner, LookKey key,
                            String what, String own, String code,
                            String property) {
        // A null own value with a blank code text means nothing to show or restore; a non-null own
        // value, even empty, is kept.
        if (own == null && (code == null || code.isBlank())) {
            return;
        }
        into.add(new Entry(owner, key, what,
                own != null ? own : code, code, property));
    }

    /** Lay the lines out - through the filter. */
    private void render() {
        // The filter is lowercased with the root locale so matching does not depend on the user's
        // locale rules.
        String wanted = filter.getText() == null ? ""
                : filter.getText().strip().toLowerCase(Locale.ROOT);
        List<Node> lines = new ArrayList<>();
        for (Entry entry : entries) {
            String owner = LookNames.caption(entry.owner());
            // The match runs over the shown word, the owner's caption and its place, so a search
            // for a control's name finds all of its texts.
            if (!wanted.isEmpty() && !(Objects.toString(entry.shown(), "")
                    + " " + owner + " " + where.apply(entry.owner()))
                    .toLowerCase(java.util.Locale.ROOT).contains(wanted)) {
                continue;
            }
            lines.add(line(entry, owner));
        }
        if (lines.isEmpty()) {
            Label none = new Label(entries.isEmpty()
                    ? "Няма текстове в този раздел."
                    : "Нищо не съвпада.");
            none.getStyleClass().add("text-muted");
            lines.add(none);
        }
        /* The field being typed in keeps its caret and selection across
         * the rebuild. */
        NodeLookPanel.Typed kept = NodeLookPanel.Typed.take(this);
        rows.getChildren().setAll(lines);
        if (kept != null) {
            kept.restore(this);
        }
    }

    /** One text: which control it belongs to, and its word in a field. */
    private VBox line(Entry entry, String owner) {
        // Titles are listed under the control's own kind, so the owner caption is added only to
        // the other texts.
        Hyperlink whose = new Hyperlink(entry.what()
                + ("text".equals(entry.property()) ? "" : " · " + owner));
        whose.setFocusTraversable(false);
        whose.setTooltip(new Tooltip("Покажи го в модула"));
        whose.setOnAction(e -> pick.accept(entry.owner()));

        /* An explicitly empty word means the text was removed. */
        boolean removed = entry.shown() != null && entry.shown().isEmpty();
        TextInputControl field = NodeLookPanel.tagged(NodeLookPanel.textInput(
                Objects.toString(entry.shown(), "")),
                entry.key() + "|" + entry.property());
        if (removed) {
            field.setPromptText("(махнат)");
        }
        NodeLookPanel.commit(field, typed -> write(entry, typed));

        Button delete = new Button("Изтрий");
        delete.setFocusTraversable(false);
        delete.setOnAction(e -> remove(entry));
        /* A removed text has nothing left to delete, and a tab's title
         * cannot be deleted. */
        delete.setDisable(removed
                || ("Tab".equals(entry.key().k()) && "text".equals(entry.property())));

        HBox edit = new HBox(4, field, delete);
        edit.setAlignment(Pos.TOP_LEFT);
        HBox.setHgrow(field, Priority.ALWAYS);

        Label place = new Label(where.apply(entry.owner()));
        place.getStyleClass().addAll("text-muted", CONTEXT_CLASS);
        place.setStyle("-fx-font-size: 11px;");
        place.setWrapText(true);

        VBox line = new VBox(2, whose, place, edit);
        // Read-only disables the whole line, including the link that picks the control.
        line.setDisable(readOnly);
        return line;
    }

    private void write(Entry entry, String typed) {
        LookKey key = entry.key();
        String property = entry.property();
        /* Emptying anything but the text stores an explicit blank; a word
         * equal to the code's own drops the override, any other is stored. */
        boolean removed = typed.isEmpty() && !"text".equals(property);
        boolean asCode = !removed
                && typed.equals(Objects.toString(entry.code(), ""));
        // The whole edit goes through one doc change, so the caller decides whether and when the
        // doc is replaced.
        change.accept(doc -> doc.withNode(key, n -> {
            if (removed) {
                n.put(property, "");
            } else if (asCode) {
                n.remove(property);
            } else {
                n.put(property, typed);
            }
            return n;
        }));
    }

    private void remove(Entry entry) {
        LookKey key = entry.key();
        String property = entry.property();
        change.accept(doc -> doc.withNode(key, n -> {
            // Deleting a title hides the control, since an empty title is not stored; other texts
            // get an explicit blank.
            if ("text".equals(property)) {
                n.put("hidden", true);
            } else {
                n.put(property, "");
            }
            return n;
        }));
    }
}
