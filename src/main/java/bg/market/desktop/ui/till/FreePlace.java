package bg.market.desktop.ui.till;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * Държи възел на свободно място в контейнер, независимо от layout-а на родителя му.
 * Позицията се преизчислява след всеки layout пулс на сцената.
 */
public final class FreePlace {

    private static final String HELD = "free.place.held";
    private static final String PLACER = "free.place.placer";
    /** Слушателите на възела вече са закачени. */
    private static final String WATCHED = "free.place.watched";
    /** Какво `managed` е задал кодът - връща се при {@link #release}. */
    private static final String CODE_MANAGED = "free.place.codeManaged";
    /** Вдигнат, докато самият FreePlace сменя managed. */
    private static final String APPLYING = "free.place.applying";
    /** Филтърът за мишката вече е закачен към контейнера. */
    private static final String PRESSES = "free.place.presses";
    /** Натиснатият бутон в държания възел, иначе самият държан възел. */
    private static final String PRESSED = "free.place.pressed";

    /** Разлики под тази стойност се пренебрегват. */
    private static final double SAME = 0.25;

    /**
     * Дава мястото в контейнера според неговия размер.
     */
    @FunctionalInterface
    public interface Where {
        Point2D in(double width, double height);
    }

    private record Hold(Region container, Where where) {}

    /**
     * Всички държани възли. WeakHashMap: възел, който не е освободен с {@link #release},
     * пак може да бъде събран.
     */
    private static final Map<Node, Boolean> HOLDING = Collections.synchronizedMap(new WeakHashMap<>());

    private FreePlace() {}

    /**
     * Държи {@code node} в {@code container} на {@code where} от този момент нататък.
     * Идемпотентно (преизпълнение само пререгистрира {@code where}).
     */
    public static void hold(Node node, Region container, Where where) {
        // Only the first hold records the code's managed value. A repeated hold would otherwise
        // record the false that out() has already set.
        if (!(node.getProperties().get(HELD) instanceof Hold)) {
            // Първият hold пази истинското решение на кода за managed.
            node.getProperties().put(CODE_MANAGED, node.isManaged());
        }

        node.getProperties().put(HELD, new Hold(container, where));
        HOLDING.put(node, Boolean.TRUE);
        // Един филтър за мишката на контейнер.
        if (container.getProperties().putIfAbsent(PRESSES, Boolean.TRUE) == null) container.addEventFilter(
            MouseEvent.ANY, FreePlace::pressedWhereSeen
        );
        out(node);
        placer(node.getScene());
        // Слушателите се закачат веднъж на възел.
        if (node.getProperties().putIfAbsent(WATCHED, Boolean.TRUE) == null) {
            // При нова сцена се закача и нейният placer.
            node.sceneProperty().addListener((obs, was, now) -> placer(now));
            // Промяна на managed отвън се запомня и възелът пак се изважда от layout-а.
            node.managedProperty().addListener((obs, was, now) -> {
                // Only a change made from outside, while the node is still held, becomes the new
                // code value. The APPLYING flag marks changes made by out() itself, so they are
                // not recorded here.
                if (held(node) && !Boolean.TRUE.equals(
                    node.getProperties().get(APPLYING)
                )) {
                    node.getProperties().put(CODE_MANAGED, now);
                    out(node);
                }
            });
        }
        place(node);
    }

    /** Изважда възела от layout-а, ако е managed и свойството не е вързано. */
    private static void out(Node node) {
        if (!node.isManaged() || node.managedProperty().isBound()) return;
        // Слушателят на managed не бива да приеме тази промяна за чужда.
        node.getProperties().put(APPLYING, Boolean.TRUE);
        try {
            node.setManaged(false);
        } finally {
            node.getProperties().remove(APPLYING);
        }
    }

    /** Освобождава node-а. Възстановява managed + изчиства от регистъра. */
    public static void release(Node node) {
        if (!(node.getProperties().remove(HELD) instanceof Hold)) return;
        HOLDING.remove(node);
        if (!node.managedProperty().isBound()) {
            // A missing entry counts as true. The node becomes managed again only if the code
            // wanted that and it is visible.
            boolean code = !Boolean.FALSE.equals(node.getProperties().remove(CODE_MANAGED));
            node.setManaged(code && node.isVisible());
        }
        if (node.getParent() == null) return;
        // Layout на родителя включва това дете.
        node.getParent().requestLayout();
    }

    /** Поставя всички държани възли под {@code root}. */
    public static void placeAll(Parent root) {
        // Копие на колекцията под заключване.
        Node[] held;
        synchronized (HOLDING) {
            // The array is copied under the map's lock, because iterating a synchronizedMap needs
            // manual locking and place may change the map.
            held = HOLDING.keySet().toArray(Node[]::new);
        }
        // Only nodes whose parent chain reaches root are placed.
        for (var n : held) for (Node p = n; p != null; p = p.getParent()) if (p == root) {
            place(n);
            break;
        }
    }

    /** Поставя възела веднага. */
    public static void placeNow(Node node) {place(node);}

    public static boolean held(Node node) {
        return node.getProperties().get(HELD) instanceof Hold;
    }

    private static void placer(Scene scene) {
        if (scene == null || scene.getProperties().containsKey(PLACER)) return;
        // Слушател след layout пулса; маха се сам, когато в сцената вече няма държани възли.
        Runnable[] added = new Runnable[1];
        // The one-element array lets the lambda refer to itself, so it can unregister itself
        // later.
        added[0] = () -> {
            Node[] held;
            synchronized (HOLDING) {
                held = HOLDING.keySet().toArray(Node[]::new);
            }
            boolean any = false;
            for (var n : held) {
                if (n.getScene() != scene) continue;
                any = true;
                place(n);
            }
            // The placer is removed only when no held node is left in this scene. Removing the
            // PLACER key first lets a later hold attach a new listener.
            if (!any && scene.getProperties().remove(PLACER) != null) {
                // The removal is deferred because this runs inside the scene's own post-layout
                // listener pass.
                Platform.runLater(() -> scene.removePostLayoutPulseListener(added[0]));
            }
        };
        scene.getProperties().put(PLACER, added[0]);
        scene.addPostLayoutPulseListener(added[0]);
    }

    /**
     * Филтър на контейнера: пренасочва натискане, влачене, отпускане и клик към държания
     * възел под курсора, ако целта на събитието е друга.
     */
    private static void pressedWhereSeen(MouseEvent event) {
        var t = event.getEventType();
        if (
            t != MouseEvent.MOUSE_PRESSED &&
            t != MouseEvent.MOUSE_RELEASED &&
            t != MouseEvent.MOUSE_CLICKED &&
            t != MouseEvent.MOUSE_DRAGGED
        ) return;
        if (
            !(event.getSource() instanceof Region reg) ||
            !(event.getTarget() instanceof Node target)
        ) return;
        Node pressedNode = reg.getProperties().get(PRESSED) instanceof Node pn
            ? pn
            : null;
        // The press is forgotten on every release. A release outside the pressed node does not
        // reach the redirected target.
        if (t == MouseEvent.MOUSE_RELEASED && pressedNode != null) {
            reg.getProperties().remove(PRESSED);
            // The release counts as inside if the target lies within the pressed node or the point
            // falls inside its bounds.
            if (
                !within(target, pressedNode) &&
                !pressedNode
                    .localToScene(pressedNode.getLayoutBounds())
                    .contains(event.getSceneX(), event.getSceneY())
            ) {
                // Отпускане извън натиснатия възел: бутонът се обезоръжава,
                // друг възел получава копие на събитието.
                if (pressedNode instanceof ButtonBase button) button.disarm();
                else
                    Event.fireEvent(
                        pressedNode,
                        event.copyFor(pressedNode, pressedNode)
                    );
                // The redirect below is skipped, so a release outside does not also go to another
                // held node.
                return;
            }
        }
        Node held = heldAt(
            reg,
            event.getSceneX(),
            event.getSceneY()
        );
        // If the event already targets the held node or a descendant, it is left untouched.
        if (held == null || within(target, held)) return;
        // Интерактивен контрол под курсора си получава събитието сам.
        if (pressable(target, reg)) return;
        Node hit = deepestAt(held, event.getSceneX(), event.getSceneY());
        // The press is remembered so that the matching release can be checked against the same
        // node: the button that holds the hit, so a nested button is disarmed too, else the held node.
        if (t == MouseEvent.MOUSE_PRESSED) {
            Node pressed = held;
            for (Node n = hit; n != held; n = n.getParent()) if (n instanceof ButtonBase) { pressed = n; break; }
            reg.getProperties().put(PRESSED, pressed);
        }
        // The original event is consumed so the container does not handle it as well as the copy.
        event.consume();
        Event.fireEvent(hit, event.copyFor(hit, hit));
    }

    /** Първият видим и активен държан възел в {@code reg} под точката; null, ако няма. */
    private static Node heldAt(Region reg, double sceneX, double sceneY) {
        Node[] held;
        synchronized (HOLDING) {
            held = HOLDING.keySet().toArray(Node[]::new);
        }
        for (var node : held) {
            if (!(
                node.getProperties().get(HELD) instanceof Hold hold &&
                hold.container() == reg &&
                node.getScene() != null &&
                !node.isDisabled() &&
                !node.isMouseTransparent() &&
                shown(node) &&
                node
                    .localToScene(node.getLayoutBounds())
                    .contains(sceneX, sceneY)
            )) continue;
            return node;
        }
        return null;
    }

    /** Най-дълбокият видим и активен наследник под точката; иначе самият възел. */
    private static Node deepestAt(Node node, double sceneX, double sceneY) {
        if (!(node instanceof Parent p)) return node;
        var kids = p.getChildrenUnmodifiable();
        // Children are scanned from last to first, because later children are drawn on top and
        // should win the hit.
        for (int i = kids.size() - 1; i >= 0; i--) {
            var child = kids.get(i);
            if (!child.isVisible() || child.isMouseTransparent() || child.isDisabled()) continue;
            if (!child.localToScene(child.getLayoutBounds()).contains(sceneX, sceneY)) continue;
            return deepestAt(child, sceneX, sceneY);
        }
        // If no child covers the point, the parent itself becomes the target.
        return p;
    }

    /**
     * True, когато целта е в контрол (но не Label) между нея и контейнера.
     */
    private static boolean pressable(Node target, Region container) {
        for (Node n = target; n != null && n != container; n = n.getParent()) {
          // Labels do not count as pressable, so clicks on a label still go to the held node under
          // it.
          if (n instanceof Control && !(n instanceof Label)) return true;
        }
      return false;
    }

    /** True, ако {@code node} е {@code holder} или негов наследник. */
    private static boolean within(Node node, Node holder) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (
                n == holder
            ) return true;
        }
        return false;
    }

    /** True, ако възелът и всичките му родители са видими. */
    private static boolean shown(Node node) {
        for (
            var n = node;
            n != null;
            n = n.getParent()
        ) if (!n.isVisible()) return false; return true;
    }

    /**
     * Поставя възела на мястото от {@code where}, ограничено в контейнера.
     */
    static void place(Node node) {
        if (!(
            node.getProperties().get(HELD) instanceof Hold hold &&
            node.getParent() instanceof Parent owner
        )) return;
        Region container = hold.container();
        if (
            container.getScene() == null ||
            container.getWidth() <= 0 ||
            container.getHeight() <= 0
        ) return;
        // Размерът идва от pref*.
        double width = node.prefWidth(-1);
        double height = node.prefHeight(width);
        // The node is resized only when its size differs by more than SAME. This avoids a relayout
        // on every pulse.
        if (
            node.isResizable() &&
            (
                Math.abs(node.getLayoutBounds().getWidth() - width) > SAME ||
                Math.abs(node.getLayoutBounds().getHeight() - height) > SAME
            )
        ) node.resize(
            width,
            height
        );
        // Ограничено в [0, контейнер - размер].
        Point2D at = hold.where().in(container.getWidth(), container.getHeight());
        // If the node is wider than the container, min gives a negative value and max pins it to
        // 0. For example, with width 300 and node 350 the result is max(0, -50) = 0.
        double x = Math.round(
            Math.max(
                0,
                Math.min(
                    at.getX(),
                    container.getWidth() - width
                )
            )
        );

        double y = Math.round(
            Math.max(
                0,
                Math.min(
                    at.getY(),
                    container.getHeight() - height
                )
            )
        );
        // От координатите на контейнера към локалните на родителя.
        Point2D local = owner.sceneToLocal(container.localToScene(x, y));
        // The owner may not be able to map the point (for example a non-invertible transform);
        // placement is then skipped.
        if (local==null) return;
        // Rounding to thousandths removes floating-point noise from the conversion, e.g.
        // 12.30000004 becomes 12.3.
        x = Math.round(local.getX() * 1000) / 1000.0;
        y = Math.round(local.getY() * 1000) / 1000.0;
        // relocate отчита minX/minY на layoutBounds.
        Bounds own = node.getLayoutBounds();
        double lx = x - own.getMinX();
        double ly = y - own.getMinY();
        // The comparison is with layoutX, which already has the min offset subtracted, while
        // relocate takes the desired x itself.
        if (Math.abs(node.getLayoutX() - lx) > SAME || Math.abs(
            node.getLayoutY() - ly
        ) > SAME) node.relocate(
            x,
            y
        );
    }
}
