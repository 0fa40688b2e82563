package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.LookKeys;
import bg.market.desktop.ui.looks.ModuleLookBinding;
import bg.market.desktop.ui.looks.ModuleLookDoc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * «Промени» - показва всичко, което е променено в модула - с бутон да се махне.
 *
 * <p>Елементите по ключ намира чрез {@link Host}. Имената - в {@link LookNames}.
 */
final class LookChangesPane extends VBox {

    /** Какво пита панелът: елемент по ключ, дали раздел може да се отвори и дали част от него е показана. */
    interface Host {

        /** Елементът за ключа - или {@code null}, ако го няма. */
        Object find(LookKey key);

        /** Може ли да се отвори раздел {@code section}? */
        boolean walkable(String section);

        /** Показана ли е частта {@code anchorId} от раздела {@code section}? */
        boolean anchorShown(String section, String anchorId);

        /** Заглавието на раздела {@code section}. */
        String sectionTitle(String section);

        /** Показва елемента. */
        void reveal(Object element);

        /** Посочва отново елемент за ключа. */
        void reattach(LookKey key);

        /**
         * By default an element's key comes from LookKeys, and the move undo uses it to name
         * nodes.
         */
        default LookKey key(Object element) {
            return LookKeys.keyFor(element);
        }

        /** Прилага промяна към документа. */
        void change(java.util.function.UnaryOperator<ModuleLookDoc> adjust);

        boolean readOnly();
    }

    private final Host host;
    private final VBox rows = new VBox(8);

    LookChangesPane(Host host, Runnable close) {
        this.host = host;
        getStyleClass().add("look-changes");
        setSpacing(6);
        setPadding(new Insets(10));
        setStyle("-fx-background-color: white; -fx-border-color: #C9D0D9; "
                + "-fx-border-width: 0 1 0 0;");

        Label title = new Label("Промени");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        Button shut = new Button("\u2715");
        shut.setFocusTraversable(false);
        shut.setOnAction(e -> close.run());
        Region gap = new Region();
        HBox head = new HBox(6, title, gap, shut);
        HBox.setHgrow(gap, Priority.ALWAYS);
        head.setAlignment(Pos.CENTER_LEFT);

        ScrollPane scroll = new ScrollPane(rows);
        // Fit to width with no horizontal bar, so long captions wrap instead of scrolling
        // sideways.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        getChildren().addAll(head, scroll);
    }

    /** Допълнителен надпис за ред - по ключ на елемент или на разделител. */
    interface Own {
        /**
         * Returns no note for any key, so show(doc) adds nothing extra.
         */
        Own NONE = new Own() {
            public String node(LookKey key) { return null; }
            public String split(String key) { return null; }
        };

        /** Надписът за елемента или {@code null}, ако няма. */
        String node(LookKey key);

        /** Надписът за разделителя или {@code null}, ако няма. */
        String split(String key);
    }

    /** {@link #show(ModuleLookDoc, Own)} без допълнителни надписи. */
    void show(ModuleLookDoc doc) {
        show(doc, Own.NONE);
    }

    void show(ModuleLookDoc doc, Own own) {
        List<Node> lines = new ArrayList<>();
        for (ModuleLookDoc.NodeLook look : doc.nodes()) {
            // The node's own note, if any, is put above its buttons.
            lines.add(marked(line(look), own.node(look.key())));
        }
        for (Map.Entry<String, ModuleLookDoc.SplitLook> split : doc.splits().entrySet()) {
            // Split position as a percent with one decimal: pos 0.4567 gives round(456.7) = 457,
            // then 45.7, shown as "45.7 %".
            Label caption = new Label("Разделител - "
                    + PropertyPanel.number(Math.round(split.getValue().pos() * 1000.0) / 10.0)
                    + " %");
            Button remove = remove(d -> d.withoutSplit(split.getKey()));
            lines.add(marked(new VBox(2, caption, new FlowPane(6, 4, remove)),
                    own.split(split.getKey())));
        }
        // Only when the document has no node looks and no splits.
        if (lines.isEmpty()) {
            Label none = new Label("Нищо не е променено - модулът е както е в програмата.");
            none.setWrapText(true);
            none.getStyleClass().add("text-muted");
            lines.add(none);
        }
        // Replaces all rows, so each call rebuilds the list from the document alone.
        rows.getChildren().setAll(lines);
    }

    /** Слага надписа {@code own} в реда, преди бутоните. */
    private static VBox marked(VBox line, String own) {
        if (own != null) {
            Label text = new Label(own);
            text.setWrapText(true);
            text.getStyleClass().add(OWN_CLASS);
            text.setStyle("-fx-text-fill: #1F5FA8;");
            // Преди реда с бутоните.
            int at = 0;
            // The note goes right before the first FlowPane, the row of buttons. If a line has no
            // FlowPane, the note is appended at the end.
            while (at < line.getChildren().size() && !(line.getChildren().get(at) instanceof FlowPane)) {
                at++;
            }
            line.getChildren().add(at, text);
        }
        return line;
    }

    /** Стилов клас на надписа от {@link Own}. */
    static final String OWN_CLASS = "look-size-own";
    static final String GONE = "След обновяване на програмата това поле вече го няма или е с друго име";
    static final String POINT_AGAIN = "Посочи го отново";
    static final String REMOVE = "Махни";
    static final String ELSEWHERE = "(в друга част на „%s“ - отвори я, за да го видиш)";
    private static final String DETAIL = "|detail:";

    /** Една промяна - как се казва, какво е сложено и бутон да се махне. */
    private VBox line(ModuleLookDoc.NodeLook look) {
        LookKey key = look.key();
        String order = ModuleLookBinding.orderName(key);
        if (order != null) {
            // Подредба - вместо описание се изброяват имената в новия ред.
            List<String> names = new ArrayList<>();
            // A missing or empty order falls back to the generic summary, so the line is never
            // left blank.
            if (look.layout() != null && look.layout().order() != null) {
                for (LookKey one : look.layout().order()) {
                    // Section order lists section titles from the host. Any other order lists
                    // element captions.
                    names.add(ModuleLookBinding.SECTIONS.equals(key)
                            ? host.sectionTitle(one.t()) : LookNames.caption(one));
                }
            }
            Label name = new Label(order);
            name.setWrapText(true);
            Label text = new Label(names.isEmpty() ? summary(look) : String.join(" \u00b7 ", names));
            text.getStyleClass().add("text-muted");
            text.setWrapText(true);
            return new VBox(2, name, text, new FlowPane(6, 4, remove(d -> d.withoutNode(key))));
        }
        // Елементът в прозореца; ако го няма - описва се по ключа.
        Object target = host.find(key);
        String said = summary(look);
        // Махането на преместен елемент го връща и на мястото му (виж {@link ModuleMoves#unmoved}).
        boolean moved = target instanceof Node && (look.into() != null || look.after() != null);
        // The lambda runs on click but uses the target found when the list was built. Call show
        // again if the window changes.
        Button remove = remove(d -> moved
                ? ModuleMoves.unmoved(d, (Node) target, host::key).withoutNode(key)
                : d.withoutNode(key));
        if (target != null) {
            Hyperlink name = new Hyperlink(LookNames.described(target));
            name.setWrapText(true);
            name.setOnAction(e -> host.reveal(target));
            Label text = new Label(said);
            text.getStyleClass().add("text-muted");
            text.setWrapText(true);
            return new VBox(2, name, text, new FlowPane(6, 4, remove));
        }
        Label name = new Label(LookNames.described(key));
        name.setWrapText(true);
        Label text = new Label(said);
        text.getStyleClass().add("text-muted");
        text.setWrapText(true);
        // Защо го няма: разделът не е отворен, частта с него не е показана
        // или полето вече не съществува.
        String section = key.s();
        // The checks run in this order: section cannot be opened, then the detail part is not
        // shown, then the field is gone. The "point again" button appears only in the last case.
        if (!host.walkable(section)) {
            Label where = new Label("(в „" + host.sectionTitle(section)
                    + "“ - отвори го, за да го видиш)");
            where.setWrapText(true);
            where.getStyleClass().add("text-muted");
            return new VBox(2, name, text, where, new FlowPane(6, 4, remove));
        }
        // Only keys whose anchor contains the detail marker are checked for a hidden part. Any
        // other missing key in an open section counts as gone.
        if (key.a().contains(DETAIL)
                && !host.anchorShown(section, key.a())) {
            Label where = new Label(ELSEWHERE
                    .formatted(host.sectionTitle(section)));
            where.setWrapText(true);
            where.getStyleClass().add("text-muted");
            return new VBox(2, name, text, where, new FlowPane(6, 4, remove));
        }
        Label gone = new Label(GONE);
        gone.setWrapText(true);
        gone.setStyle("-fx-text-fill: #8A5A00;");
        Button again = new Button(POINT_AGAIN);
        again.setFocusTraversable(false);
        again.setOnAction(e -> host.reattach(key));
        // Read-only state is read when the line is built, so switching it needs a fresh show to
        // update the buttons.
        again.setDisable(host.readOnly());
        return new VBox(2, name, text, gone, new FlowPane(6, 4, again, remove));
    }

    private Button remove(java.util.function.UnaryOperator<ModuleLookDoc> adjust) {
        Button button = new Button(REMOVE);
        button.setFocusTraversable(false);
        button.setOnAction(e -> host.change(adjust));
        // Every remove button goes through host.change. It is disabled, not hidden, in read-only
        // mode, so the list looks the same either way.
        button.setDisable(host.readOnly());
        return button;
    }

    /** Какво е сторено с един елемент, на български. */
    static String summary(ModuleLookDoc.NodeLook look) {
        List<String> parts = new ArrayList<>();
        // hidden is three-state. Null means untouched and adds nothing to the summary.
        if (Boolean.TRUE.equals(look.hidden())) {
            parts.add("скрит");
        } else if (Boolean.FALSE.equals(look.hidden())) {
            parts.add("показан");
        }
        if (look.text() != null) {
            parts.add("надпис „" + look.text() + "“");
        }
        if (look.replace() != null) {
            parts.add("„" + look.replace().from() + "“ → „" + look.replace().to() + "“");
        }
        add(parts, "подсказка в полето", look.prompt());
        add(parts, "изскачаща подсказка", look.tip());
        add(parts, "текст при празна таблица", look.placeholder());
        if (look.w() != null || look.h() != null) {
            parts.add("размер");
        }
        if (look.into() != null || look.after() != null) {
            parts.add("преместен");
        }
        if (look.img() != null) {
            parts.add("снимка");
        }
        ModuleLookDoc.Layout layout = look.layout();
        if (layout != null) {
            if (layout.align() != null || layout.gap() != null || layout.pad() != null
                    || layout.fill() != null || layout.captions() != null
                    || layout.cols() != null || layout.rows() != null) {
                parts.add("подредба");
            }
            if (layout.margin() != null) {
                parts.add("поле около");
            }
            if (Boolean.TRUE.equals(layout.grow())) {
                parts.add("разпънат");
            }
            // Клетката се показва от 1, а не от 0.
            if (layout.cell() != null) {
                // Shown counting from 1: r = 0, c = 2 reads "в клетка 1/3".
                parts.add("в клетка " + (layout.cell().r() + 1) + "/" + (layout.cell().c() + 1));
            }
            if (layout.order() != null) {
                parts.add("подреден");
            }
        }
        // A look with no recognised field is still listed, as "променен".
        return parts.isEmpty() ? "променен" : String.join(", ", parts);
    }

    private static void add(List<String> parts, String what, String value) {
        if (value != null) {
            // An empty string means the text was removed, not set to blank: an empty tip reads
            // "изскачаща подсказка махната".
            parts.add(value.isEmpty() ? what + " махната" : what + " „" + value + "“");
        }
    }

    /** Текстът на всеки ред от списъка. */
    List<String> said() {
        List<String> said = new ArrayList<>();
        for (Node line : rows.getChildren()) {
            // Only VBox rows are read, so the plain Label shown for an empty document is skipped
            // and an unchanged module yields an empty list.
            if (line instanceof VBox box) {
                StringBuilder text = new StringBuilder();
                for (Node part : box.getChildren()) {
                    // Buttons sit inside a FlowPane, which is not Labeled, so their captions never
                    // reach the text. Hyperlink is Labeled, so a found element's name is included.
                    if (part instanceof Labeled labeled) {
                        // Every part, the last one included, is followed by " | ".
                        text.append(labeled.getText()).append(" | ");
                    }
                }
                said.add(text.toString());
            }
        }
        return said;
    }
}
