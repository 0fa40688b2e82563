package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.ResolutionProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

/**
 * Проверява дали страницата на модула се побира на няколко размера екран: отрязани,
 * свити, застъпени и излизащи извън страницата контроли.
 */
final class ScreenCheck {

    /** Допуск в пиксели при сравняване на граници. */
    private static final double SLACK = 1.5;

    /** Най-много находки за един екран. */
    static final int MOST = 120;

    /** Екраните за проверка, от най-малкия. */
    static final List<ResolutionProfile> SCREENS = List.of(
            new ResolutionProfile(1024, 768),
            new ResolutionProfile(1280, 680),
            new ResolutionProfile(1366, 768),
            new ResolutionProfile(1920, 1080));

    /** Причина за находка. */
    enum Why {
        CLIPPED("отрязано"),
        SQUEEZED("свито"),
        OVERLAP("застъпено"),
        OFF("извън страницата");

        final String text;

        Why(String text) {
            this.text = text;
        }
    }

    record Finding(Node node, Why why) {
    }

    /**
     * Находките на един екран; {@code programs} са тези, които ги има и без изгледа.
     */
    record Result(ResolutionProfile screen, List<Finding> findings, List<Finding> programs) {

        Result(ResolutionProfile screen, List<Finding> findings) {
            this(screen, findings, List.of());
        }

        boolean fine() {
            return findings.isEmpty();
        }
    }

    /**
     * Разделя находките от {@code withApp} на нови и такива, които ги има и в
     * {@code withoutApp} за същия екран.
     */
    static List<Result> added(List<Result> withApp, List<Result> withoutApp) {
        List<Result> out = new ArrayList<>();
        for (int r = 0; r < withApp.size(); r++) {
            Result app = withApp.get(r);
            // Възлите се сравняват по самоличност.
            Set<Node> base = Collections.newSetFromMap(new IdentityHashMap<>());
            // Results are paired by index, so both lists must list screens in the same order;
            // extra app screens get no baseline.
            if (r < withoutApp.size()) {
                for (Finding f : withoutApp.get(r).findings()) {
                    base.add(f.node());
                }
            }

            List<Finding> own = new ArrayList<>();
            List<Finding> theirs = new ArrayList<>();
            for (Finding f : app.findings()) {
                (base.contains(f.node()) ? theirs : own).add(f);
            }
            out.add(new Result(app.screen(), List.copyOf(own), List.copyOf(theirs)));
        }
        return out;
    }

    /** Текст за екраните с находки, които ги има и без изгледа; празен, ако няма такива. */
    static String programs(List<Result> results) {
        List<String> parts = new ArrayList<>();
        for (Result r : results) {
            if (!r.programs().isEmpty()) {
                parts.add(r.screen().label() + " (" + r.programs().size() + ")");
            }
        }
        return parts.isEmpty() ? "" : " Модулът и без изглед не се побира на "
                + String.join(", ", parts) + " - това е от програмата и не е в червено.";
    }

    private ScreenCheck() {
    }

    /**
     * Находките на страницата при даден размер.
     *
     * @param page   страницата
     * @param width  ширината на страницата
     * @param height височината на страницата
     */
    static List<Finding> find(Parent page, double width, double height) {
        List<Seen> seen = new ArrayList<>();
        walk(page, page, false, false, seen);

        Map<Node, Why> found = new LinkedHashMap<>();
        for (Seen s : seen) {
            // Nodes fully hidden by ancestor clips take part in no check.
            if (s.shown == null) {
                continue;      // нищо от него не се вижда
            }

            // Излиза извън страницата по посока без превъртане.
            if ((!s.across && (s.bounds.getMaxX() > width + SLACK || s.bounds.getMinX() < -SLACK))
                    || (!s.down && (s.bounds.getMaxY() > height + SLACK || s.bounds.getMinY() < -SLACK))) {
                // OFF takes precedence; such a node is not also checked for clipping or squeezing.
                found.put(s.node, Why.OFF);
                continue;
            }
            // Изрязването на някой родител отрязва част от него.
            if ((!s.across && s.bounds.getWidth() - s.shown.getWidth() > SLACK)
                    || (!s.down && s.bounds.getHeight() - s.shown.getHeight() > SLACK)) {
                found.put(s.node, Why.CLIPPED);
                continue;
            }
            if (squeezed(s.node)) {
                found.put(s.node, Why.SQUEEZED);
            }
        }

        // Застъпване между видимите контроли, които не са контейнери.
        List<Seen> visible = seen.stream()
                .filter(s -> s.shown != null && !container(s.node))
                .toList();
        // Each pair is compared once; this is quadratic in the number of visible leaf controls.
        for (int i = 0; i < visible.size(); i++) {
            Seen a = visible.get(i);
            for (int j = i + 1; j < visible.size(); j++) {
                Seen b = visible.get(j);
                // Overlaps are ignored between a node and its ancestor, and under parents that
                // stack children on purpose.
                if (overlap(a.shown, b.shown) && !related(a.node, b.node) && laidSideBySide(a.node, b.node)) {
                    // putIfAbsent keeps an earlier reason, so a node already OFF, CLIPPED or
                    // SQUEEZED is not relabelled.
                    found.putIfAbsent(a.node, Why.OVERLAP);
                    found.putIfAbsent(b.node, Why.OVERLAP);
                }
            }
        }

        List<Finding> out = new ArrayList<>();
        for (Map.Entry<Node, Why> e : found.entrySet()) {
            // The LinkedHashMap keeps discovery order, so the first MOST = 120 findings in walk
            // order are kept.
            if (out.size() >= MOST) {
                break;
            }
            out.add(new Finding(e.getKey(), e.getValue()));
        }
        return out;
    }

    /**
     * Обходен контрол. {@code bounds} са границите му върху страницата, {@code shown} - видимата
     * им част или {@code null}.
     */
    private record Seen(Node node, Bounds bounds, Bounds shown, boolean across, boolean down) {
    }

    /**
     * @param across вътре в хоризонтално превъртане
     * @param down   вътре във вертикално превъртане
     */
    private static void walk(Parent page, Node node, boolean across, boolean down, List<Seen> out) {
        // Hidden, fully transparent nodes, scroll bars and tab headers are skipped along with
        // their whole subtree.
        if (!node.isVisible() || node.getOpacity() == 0
                || node instanceof ScrollBar || node.getStyleClass().contains("tab-header-area")) {
            return;
        }

        // The page itself is never a finding; only Control nodes are recorded, while plain layout
        // panes are only descended into.
        if (node != page && node instanceof Control) {
            Bounds own = onPage(page, node, node.getLayoutBounds());
            if (own != null && own.getWidth() > 0 && own.getHeight() > 0) {
                out.add(new Seen(node, own, shown(page, node, own), across, down));
            }
            // В контроли, които не са контейнери, не се влиза.
            if (!container(node)) {
                return;
            }
        }

        // Съдържанието на свит TitledPane не се вижда.
        if (node instanceof TitledPane titled && !titled.isExpanded()) {
            return;
        }

        // A ScrollPane that does not fit its content to width or height allows scrolling on that
        // axis for all descendants.
        boolean childAcross = across || (node instanceof ScrollPane sp && !sp.isFitToWidth());
        boolean childDown = down || (node instanceof ScrollPane sp && !sp.isFitToHeight());

        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                walk(page, child, childAcross, childDown, out);
            }
        }
    }

    /** Контроли, които съдържат други контроли. */
    private static boolean container(Node node) {
        return node instanceof ScrollPane
                || node instanceof TabPane
                || node instanceof TitledPane
                || node instanceof SplitPane
                || node instanceof Accordion
                || node instanceof ToolBar
                || node instanceof ButtonBar;
    }

    /** Границите в координатите на {@code page}, или {@code null}. */
    private static Bounds onPage(Parent page, Node node, Bounds local) {
        Bounds scene = node.localToScene(local);
        return scene == null ? null : page.sceneToLocal(scene);
    }

    /**
     * Видимата част след изрязванията на родителите; {@code null}, ако е по-малка от пиксел.
     */
    private static Bounds shown(Parent page, Node node, Bounds own) {
        double minX = own.getMinX();
        double minY = own.getMinY();
        double maxX = own.getMaxX();
        double maxY = own.getMaxY();

        // Clips of ancestors up to but excluding the page are intersected; the page's own clip is
        // not applied.
        for (Node ancestor = node.getParent(); ancestor != null && ancestor != page; ancestor = ancestor.getParent()) {
            Node clip = ancestor.getClip();
            if (clip == null) {
                continue;
            }
            Bounds area = onPage(page, ancestor, clip.getBoundsInParent());
            if (area == null) {
                continue;
            }
            minX = Math.max(minX, area.getMinX());
            minY = Math.max(minY, area.getMinY());
            maxX = Math.min(maxX, area.getMaxX());
            maxY = Math.min(maxY, area.getMaxY());
        }

        // A visible area under 1 px on either side counts as not shown.
        if (maxX - minX < 1 || maxY - minY < 1) {
            return null;
        }
        return new BoundingBox(minX, minY, maxX - minX, maxY - minY);
    }

    /** Дали текстът е съкратен или контролът е по-малък, отколкото трябва. */
    static boolean squeezed(Node node) {
        if (node instanceof Labeled labeled && labeled.getText() != null && !labeled.getText().isBlank()) {
            // Показаният текст завършва с многоточие, което го няма в истинския.
            Node text = labeled.lookup(".text");
            String ellipsis = labeled.getEllipsisString() == null ? "" : labeled.getEllipsisString();
            // Only fires when the skin exposes a ".text" node; the original text already ending
            // with the ellipsis is not counted.
            if (text instanceof Text txt && !ellipsis.isEmpty()
                    && txt.getText() != null && txt.getText().endsWith(ellipsis)
                    && !labeled.getText().endsWith(ellipsis)) {
                return true;
            }
        }
        if (node instanceof Region region) {
            if (region.getWidth() + SLACK < region.minWidth(-1)
                    || region.getHeight() + SLACK < region.minHeight(-1)) {
                return true;
            }
            // Полета, по-тесни от предпочитаната си ширина, но най-много от 40 px.
            if (node instanceof TextInputControl || node instanceof ComboBoxBase) {
                // The threshold is capped at 40 px: a field with preferred width 150 is flagged
                // only below 38.5 px.
                if (region.getWidth() + SLACK < Math.min(region.prefWidth(-1), 40)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean overlap(Bounds a, Bounds b) {
        double w = Math.min(a.getMaxX(), b.getMaxX()) - Math.max(a.getMinX(), b.getMinX());
        double h = Math.min(a.getMaxY(), b.getMaxY()) - Math.max(a.getMinY(), b.getMinY());
        return w > 2 && h > 2;          // допир до 2 px не се брои
    }

    private static boolean related(Node a, Node b) {
        for (Node n = a; n != null; n = n.getParent()) {
            if (n == b) {
                return true;
            }
        }
        for (Node n = b; n != null; n = n.getParent()) {
            if (n == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * Дали най-близкият общ родител нарежда децата си едно до друго, а не едно върху друго.
     */
    private static boolean laidSideBySide(Node a, Node b) {
        Set<Node> ancestorsOfA = Collections.newSetFromMap(new IdentityHashMap<>());
        // Ancestors of a are collected first so the first match while walking up from b is the
        // nearest common ancestor.
        for (Node n = a.getParent(); n != null; n = n.getParent()) {
            ancestorsOfA.add(n);
        }
        for (Node n = b.getParent(); n != null; n = n.getParent()) {
            if (ancestorsOfA.contains(n)) {
                // Exactly Pane, not its subclasses, counts as freely positioned.
                return !(n instanceof StackPane) && !(n instanceof AnchorPane)
                        && !(n instanceof Group) && n.getClass() != Pane.class;
            }
        }
        return false;
    }

    /**
     * Проверява страницата на всеки от екраните и после връща първоначалния ѝ размер.
     *
     * @param canvas  платното със страницата
     * @param settle  изпълнява се между двете оформяния на страницата
     * @param screens екраните за проверка
     */
    static List<Result> run(ModuleCanvas canvas, Runnable settle, List<ResolutionProfile> screens) {
        List<Result> results = new ArrayList<>();
        Parent page = canvas.page();
        if (page == null) {
            return results;
        }

        double originalWidth = canvas.pageWidth();
        double originalHeight = canvas.pageHeight();
        try {
            for (ResolutionProfile screen : screens) {
                canvas.screen(screen.width(), screen.height());
                // Layout runs twice around settle, so work triggered by the first pass is laid out
                // before measuring.
                canvas.layoutPage();
                settle.run();
                canvas.layoutPage();
                results.add(new Result(screen, find(page, canvas.pageWidth(), canvas.pageHeight())));
            }
        } finally {
            // Връщане на първоначалния размер.
            canvas.screen(originalWidth, originalHeight);
            canvas.layoutPage();
            settle.run();
            canvas.layoutPage();
        }
        return results;
    }

    /** Кратко съобщение за проблемите на най-малкия екран. */
    static String atSmallest(int problems) {
        // Refers to the first entry of SCREENS, which is the 1024 x 768 profile.
        return "На екран " + SCREENS.get(0).label() + " "
                + problems + (problems == 1 ? " нещо не се побира" : " неща не се побират")
                + " - „Провери екраните“ ги показва.";
    }

    /** Обобщение по екрани. */
    static String summary(List<Result> results) {
        List<String> parts = new ArrayList<>();
        for (Result r : results) {
            if (r.fine()) {
                parts.add(r.screen().label() + ": ✓");
                continue;
            }
            Map<Why, Integer> counts = new LinkedHashMap<>();
            for (Finding f : r.findings()) {
                // Reasons are counted in order of first appearance in the findings.
                counts.merge(f.why(), 1, Integer::sum);
            }
            List<String> whys = new ArrayList<>();
            counts.forEach((why, n) -> whys.add(why.text + " " + n));
            parts.add(r.screen().label() + ": " + r.findings().size() + " (" + String.join(", ", whys) + ")");
        }
        return String.join(" · ", parts);
    }
}
