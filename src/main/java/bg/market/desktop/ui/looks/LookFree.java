package bg.market.desktop.ui.looks;

import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.till.FreePlace;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

public final class LookFree {

  private static final String TOGETHER = "look.free.together";

  private LookFree() {
    // static
  }

  /** Отбелязва възела като едно цяло, което се мести наведнъж. */
  public static <T extends Node> T together(T box) {
    box.getProperties().put(TOGETHER, Boolean.TRUE);
    return box;
  }

  public static boolean isTogether(Node node) {
    return node != null && node.hasProperties() && Boolean.TRUE.equals(node.getProperties().get(TOGETHER));
  }

  /** Какво се мести: самият възел, ако вече има кадър; иначе цялото, в което е. */
  public static Node freeTarget(Node picked) {
    // A node that already has a shown frame moves by itself, even inside a together unit.
    return picked != null && shown(picked) != null ? picked : unitOf(picked);
  }

  /** Най-близкият възел нагоре, отбелязан като едно цяло; иначе самият възел. */
  public static Node unitOf(Node node) {
    for (Node at = node; at != null; at = at.getParent()) {
      // The search stops at a page, so a unit is never taken from above the page.
      if (at instanceof ModulePage) {
        break;
      }
      if (isTogether(at)) {
        return at;
      }
    }
    return node;
  }

  /* ---------- прилагане (един възел, LookApplier) ---------- */

  /** Какво е сложено върху възела, за да може да се смени или пусне. */
  static final class Hold {
    final Node node;
    /** Сменя се на място; позицията се смята наново от него при следващото поставяне. */
    volatile ModuleLookDoc.Free free;

    Hold(Node node, ModuleLookDoc.Free free) {
      this.node = node;
      this.free = free;
    }
  }

  /** Слага кадъра на възела и връща новото състояние. */
  static Hold apply(Object target, Hold hold, ModuleLookDoc.Free free, LookKey key,
      List<LookApplier.Problem> problems) {
    if (free == null || !(target instanceof Node node)) {
      if (free != null) {
        problems.add(new LookApplier.Problem(key, "free"));
      }
      return release(hold);
    }
    // managed е вързано от кода: такъв възел не се мести свободно
    if (hold == null && node.managedProperty().isBound()) {
      problems.add(new LookApplier.Problem(key, "freeBound"));
      return null;
    }

    Region container = container(node, free.in());
    if (container == null) {
      problems.add(new LookApplier.Problem(key, "free"));
      return release(hold);
    }
    Hold now = hold != null ? hold : new Hold(node, free);
    // The hold is updated in place, so the placer lambda reads the latest frame on each layout.
    now.free = free;
    FreePlace.hold(node, container, (w, h) -> {
      ModuleLookDoc.Free f = now.free;
      // A right-anchored frame measures x from the right edge. Example: a container 400 wide, a
      // node 100 wide and x 20 give a left edge at 280.
      double x = f.right() ? w - node.prefWidth(-1) - f.x() : f.x();
      return new javafx.geometry.Point2D(x, f.y());
    });
    return now;
  }

  /** Пуска възела: връща го на мястото по реда в кода. */
  static Hold release(Hold hold) {
    if (hold != null) {
      FreePlace.release(hold.node);
    }
    return null;
  }

  /** Показва кадъра на нови X/Y, без да го записва. */
  public static boolean preview(Node node, double x, double y) {
    return LookApplier.freeHold(node) instanceof Hold hold
        && hold.free != null && preview(node, new ModuleLookDoc.Free(x, y, hold.free.in()));
  }

  public static boolean preview(Node node, ModuleLookDoc.Free free) {
    if (LookApplier.freeHold(node) instanceof Hold hold && hold.free != null && free != null) {
      hold.free = free;
      FreePlace.placeNow(node);
      return true;
    }
    return false;
  }

  /** Кадърът, показан в момента; null, ако няма. */
  public static ModuleLookDoc.Free shown(Node node) {
    return LookApplier.freeHold(node) instanceof Hold hold ? hold.free : null;
  }

  /**
   * Контейнерът, спрямо който се мери кадърът: секцията {@code in}, ако е дадена и намерена;
   * иначе най-близкият GridPane или най-горният Pane над възела.
   */
  public static Region container(Node node, LookKey in) {
    Parent parent = node == null ? null : node.getParent();
    if (in != null) {
      for (Parent at = parent; at != null; at = at.getParent()) {
        LookKey key = LookKeys.key(at);
        // A match on the address without its ordinal lets a section key with a number still find
        // its container.
        if (at instanceof Region region && key != null
            && (key.equals(in) || key.all().equals(in.all()))) {
          return region;
        }
      }
    }
    Region found = null;
    for (Parent at = parent; at != null; at = at.getParent()) {
      if (at instanceof GridPane grid) {
        return grid;
      }
      // The walk stops at a page, a control or any parent that is not a Pane. The topmost Pane
      // reached before that is kept.
      if (!(at instanceof Pane pane) || at instanceof ModulePage || at instanceof Control) {
        break;
      }
      found = pane;
    }
    return found;
  }

  /** Къде е възелът в координатите на контейнера. */
  public static Point2D where(Node node, LookKey in) {
    Region container = container(node, in);
    if (container == null || node.getParent() == null) {
      return null;
    }
    Bounds b = node.localToScene(node.getLayoutBounds());
    return b == null ? null : container.sceneToLocal(b.getMinX(), b.getMinY());
  }

  /** Да не излиза кутията извън контейнера. */
  public static Point2D clamp(Region container, double x, double y, double w, double h) {
    // The limits are floored at zero, so a box larger than the container is pinned at 0,0.
    double maxX = Math.max(0, container.getWidth() - w);
    double maxY = Math.max(0, container.getHeight() - h);
    return new Point2D(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
  }

  /** Кадър от позиция; в дясната половина X се мери от десния край. */
  public static ModuleLookDoc.Free at(Region container, double x, double y, double w, LookKey in) {
    // The side is chosen by the node's centre. Example: width 400, x 250, w 100 gives a centre of
    // 300, so right is true and the stored x is 50.
    boolean right = (x + w / 2) > container.getWidth() / 2;
    return new ModuleLookDoc.Free(right ? container.getWidth() - w - x : x, y, in, right);
  }

  /** Поставя всички задържани кадри под корена. */
  public static void placeAll(Parent root) {
    if (root != null) {
      FreePlace.placeAll(root);
    }
  }
}
