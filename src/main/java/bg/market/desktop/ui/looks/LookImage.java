/*
 * Lays an optional image look over ImageViews without losing what the program set on them. apply
 * collects the ImageViews in a target, wraps each in a Held that snapshots the code-set size,
 * viewport, clip, opacity, scale and translation, and repaints it through layout. Each Held
 * watches the view's image, fit, ratio and viewport properties, so a later change by the program
 * is remembered and painted again. release or a look that is null or empty restores every
 * snapshot. The HELD property marks a view as owned, so two holds never paint the same view.
 */
package bg.market.desktop.ui.looks;

import bg.market.desktop.ui.ModulePage;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Rectangle;

public final class LookImage {

  /**
   * Key in the view's properties map under which the owning Held is stored; codeSize and areaSize
   * read it back.
   */
  static final String HELD = "look.image";

  /** Колко нива надолу се търсят картинки. */
  private static final int DEPTH = 3;

  private LookImage() {
  }

  /** Картинките, върху които е сложен видът. */
  static final class Hold {

    /**
     * Each view appears at most once, because apply looks up an existing Held by identity before
     * creating one.
     */
    final List<Held> views = new ArrayList<>();
  }

  /** Прилага вида на картинките в целта; без вид връща всичко както е било. */
  static Hold apply(Object target, Hold hold, ModuleLookDoc.ImageLook look, LookKey key,
      List<LookApplier.Problem> problems) {
    if (look == null || look.empty()) {
      release(hold);
      return null;
    }
    // The same Hold is reused across calls so that views painted before keep their original
    // snapshot instead of re-reading already painted values.
    Hold next = hold == null ? new Hold() : hold;
    List<ImageView> views = views(target);
    // Iterates over a copy because entries are removed during the loop; views no longer found
    // under the target get their code values back first.
    for (Held held : List.copyOf(next.views)) {
      if (!views.contains(held.view)) {
        held.restore();
        next.views.remove(held);
      }
    }
    for (ImageView view : views) {
      Held held = next.views.stream().filter(h -> h.view == view).findFirst().orElse(null);
      // картинка, която вече се държи от друг вид, не се пипа
      if (held == null && view.getProperties().get(HELD) != null) {
        continue;
      }
      if (held == null) {
        held = new Held(view);
        next.views.add(held);
      }
      held.look = look;
      // If painting fails, that view alone is restored and dropped and a problem is reported; the
      // other views keep their look.
      try {
        held.paint();
      } catch (RuntimeException e) {
        held.restore();
        next.views.remove(held);
        problems.add(new LookApplier.Problem(key, "image"));
      }
    }
    // Null tells the caller there is nothing left to release.
    return next.views.isEmpty() ? null : next;
  }

  /** Връща картинките така, както ги е оставил кодът. */
  static void release(Hold hold) {
    if (hold != null) {
      for (Held held : hold.views) {
        held.restore();
      }
      hold.views.clear();
    }
  }

  /** Картинките в целта: самата тя или ImageView до DEPTH нива надолу. */
  public static List<ImageView> views(Object target) {
    List<ImageView> found = new ArrayList<>();
    if (target instanceof ImageView view) {
      found.add(view);
    } else if (target instanceof Parent parent) {
      collect(parent, DEPTH, found);
    }
    return found;
  }

  /**
   * With DEPTH 3, ImageViews are found among children, grandchildren and great-grandchildren; a
   * Parent is only entered while depth is above 1.
   */
  private static void collect(Parent parent, int depth, List<ImageView> found) {
    for (Node child : parent.getChildrenUnmodifiable()) {
      if (child instanceof ImageView view) {
        found.add(view);
      } else if (depth > 1 && child instanceof Parent inner) {
        collect(inner, depth - 1, found);
      }
    }
  }

  public static boolean hasImage(Object target) {
    return !views(target).isEmpty();
  }

  /** Размерът, който кодът е дал на картинката. */
  public static double[] codeSize(ImageView view) {
    // For a held view the live fit values are the painted ones, so the size comes from the
    // snapshot the Held keeps.
    Held held = view.getProperties().get(HELD) instanceof Held h ? h : null;
    return held != null ? held.slot() : slot(view.getImage(), view.getFitWidth(), view.getFitHeight(),
        view.isPreserveRatio(), view.getViewport());
  }

  /** Размерът на областта, в която се показва картинката. */
  public static double[] areaSize(ImageView view) {
    Held held = view.getProperties().get(HELD) instanceof Held h ? h : null;
    if (held != null) {
      return held.area();
    }
    double[] slot = codeSize(view);
    return new double[]{view.getFitWidth() > 0 ? view.getFitWidth() : slot[0],
        view.getFitHeight() > 0 ? view.getFitHeight() : slot[1]};
  }

  /** Мястото, което ImageView заема по зададените от кода размери. */
  static double[] slot(Image image, double fitW, double fitH, boolean preserve,
      Rectangle2D viewport) {
    // A viewport, when set, replaces the image's own size as the source size.
    double iw = viewport != null ? viewport.getWidth() : image == null ? 0 : image.getWidth();
    double ih = viewport != null ? viewport.getHeight() : image == null ? 0 : image.getHeight();
    if (iw <= 0 || ih <= 0) {
      return new double[]{Math.max(0, fitW), Math.max(0, fitH)};
    }
    // Without positive fit values the slot is the source size.
    if (fitW <= 0 && fitH <= 0) {
      return new double[]{iw, ih};
    }
    if (!preserve) {
      return new double[]{fitW > 0 ? fitW : iw, fitH > 0 ? fitH : ih};
    }
    // An axis without a positive fit is left out of the minimum. Example: source 200x100, fit
    // 100x100, ratio kept: s = min(0.5, 1) = 0.5, slot 100x50.
    double s = Math.min(fitW > 0 ? fitW / iw : Double.MAX_VALUE,
        fitH > 0 ? fitH / ih : Double.MAX_VALUE);
    return new double[]{iw * s, ih * s};
  }

  /**
   * Смята показаното: {x, y, w, h} спрямо мястото и видимата част {x, y, w, h} от изображението.
   */
  static double[][] layout(double iw, double ih, double slotW, double slotH, double areaW,
      double areaH, ModuleLookDoc.ImageLook look) {
    String fit = look.fit() == null ? "contain" : look.fit();
    // Zoom is a percentage kept between 100 and MAX_ZOOM, so 100 gives a factor of 1; x and y are
    // 0..100 percent anchors, defaulting to the centre.
    double zoom = clamp(look.zoom() == null ? 100 : look.zoom().doubleValue(), 100, ModuleLookDoc.ImageLook.MAX_ZOOM) / 100;
    double fx = clamp(look.x() == null ? 50 : look.x().doubleValue(), 0, 100) / 100;
    double fy = clamp(look.y() == null ? 50 : look.y().doubleValue(), 0, 100) / 100;
    double sx, sy;
    switch (fit) {
      case "cover" -> sx = sy = Math.max(areaW / iw, areaH / ih) * zoom;
      case "stretch" -> {
        sx = areaW / iw * zoom;
        sy = areaH / ih * zoom;
      }
      case "center" -> {
        sx = zoom;
        sy = zoom;
      }
      default -> sx = sy = Math.min(areaW / iw, areaH / ih) * zoom;
    }
    // показаното не излиза от областта
    double shownW = Math.min(iw * sx, areaW);
    double shownH = Math.min(ih * sy, areaH);
    double vw = shownW / sx, vh = shownH / sy;
    double[] viewport = {(iw - vw) * fx, (ih - vh) * fy, vw, vh};
    // The area is centred on the slot, and the free space left in it is split by the anchor
    // fraction.
    double left = slotW / 2 - areaW / 2 + (areaW - shownW) * fx;
    double top = slotH / 2 - areaH / 2 + (areaH - shownH) * fy;
    return new double[][]{{left, top, shownW, shownH}, viewport};
  }

  private static double clamp(double value, double least, double most) {
    return Math.max(least, Math.min(most, value));
  }

  /** Пази какво е задал кодът на един ImageView, за да може да го върне. */
  static final class Held {

    final ImageView view;
    /** Текущият вид. */
    ModuleLookDoc.ImageLook look;
    // Размерите и режимът, зададени от кода.
    double fitW;
    double fitH;
    boolean preserve;
    Rectangle2D viewport;
    private final javafx.beans.InvalidationListener watch = this::changed;
    final javafx.scene.Node clip;

    final double opacity;
    final double scaleX, scaleY, translateX, translateY;
    /** Родителят, вдигнат отгоре, докато картинката излиза от мястото си. */
    Parent raised;
    double raisedOrder;
    /** Вдигнат, докато самите ние пишем по view, за да не се реагира на собствените промени. */
    boolean writing;

    Held(ImageView view) {
      this.view = view;
      fitW = view.getFitWidth();
      fitH = view.getFitHeight();
      preserve = view.isPreserveRatio();
      viewport = view.getViewport();
      clip = view.getClip();

      opacity = view.getOpacity();
      scaleX = view.getScaleX();
      scaleY = view.getScaleY();
      translateX = view.getTranslateX();
      translateY = view.getTranslateY();
      // Ownership is marked only after the snapshot, and listeners are added last so the snapshot
      // is not disturbed.
      view.getProperties().put(HELD, this);
      view.imageProperty().addListener(watch);
      view.fitWidthProperty().addListener(watch);
      view.fitHeightProperty().addListener(watch);
      view.preserveRatioProperty().addListener(watch);
      view.viewportProperty().addListener(watch);
    }

    /** Кодът е сменил нещо: запомня новата стойност и рисува отново. */
    private void changed(javafx.beans.Observable what) {
      // Skips the property events fired by paint and restore themselves, which would otherwise
      // repaint in a loop.
      if (writing) {
        return;
      }
      if (what == view.fitWidthProperty()) {
        fitW = view.getFitWidth();
      } else if (what == view.fitHeightProperty()) {
        fitH = view.getFitHeight();
      } else if (what == view.preserveRatioProperty()) {
        preserve = view.isPreserveRatio();
      } else if (what == view.viewportProperty()) {
        viewport = view.getViewport();
      }
      try {
        paint();
      } catch (RuntimeException e) {
        LookLog.once("image", LookKeys.key(view), e);
      }
    }

    double[] slot() {
      return LookImage.slot(view.getImage(), fitW, fitH, preserve, viewport);
    }

    /** Размерът на областта: от вида, иначе от кода. */
    double[] area() {
      double[] slot = slot();
      double w = look != null && look.w() != null ? look.w().doubleValue() : fitW > 0 ? fitW : slot[0];
      double h = look != null && look.h() != null ? look.h().doubleValue() : fitH > 0 ? fitH : slot[1];
      return new double[]{w, h};
    }

    void paint() {
      Image image = view.getImage();
      double[] slot = slot();
      Rectangle2D source = viewport != null ? viewport
          : image == null ? null : new Rectangle2D(0, 0, image.getWidth(), image.getHeight());
      writing = true;
      try {
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0 || slot[0] <= 0
            || slot[1] <= 0) {
          // Without a usable source or slot, the code values are put back instead of painting.
          program();
          return;
        }
        double[] area = area();
        double[][] at = layout(source.getWidth(), source.getHeight(), slot[0], slot[1], area[0],
            area[1], look);
        double[] shown = at[0];
        double[] part = at[1];
        // Fitting to the slot with the ratio off keeps the view's layout size equal to the slot;
        // the look is then drawn only by scale and translation.
        view.setPreserveRatio(false);
        view.setFitWidth(slot[0]);
        view.setFitHeight(slot[1]);
        view.setViewport(new Rectangle2D(source.getMinX() + part[0], source.getMinY() + part[1],
            Math.max(1e-6, part[2]), Math.max(1e-6, part[3])));
        // view запазва мястото си в подредбата; показаният размер и позиция идват от мащаба и отместването
        double kx = shown[2] / slot[0];
        double ky = shown[3] / slot[1];
        view.setScaleX(kx);
        view.setScaleY(ky);
        // Scaling happens around the node's centre, so the translation moves that centre to the
        // centre of the shown box. Example: slot 100x50, shown {0, -25, 100, 100}: ky = 2, extra
        // translateY = -25 + 50 - 25 = 0.
        view.setTranslateX(translateX + shown[0] + shown[2] / 2 - slot[0] / 2);
        view.setTranslateY(translateY + shown[1] + shown[3] / 2 - slot[1] / 2);
        // заоблените ъгли се делят на мащаба, за да излязат с исканата големина
        double radius = look.radius() == null ? 0 : clamp(look.radius().doubleValue(), 0, ModuleLookDoc.ImageLook.MAX_RADIUS);
        if (radius > 0) {
          javafx.scene.shape.Rectangle round = new javafx.scene.shape.Rectangle(slot[0], slot[1]);
          round.setArcWidth(2 * radius / kx);
          round.setArcHeight(2 * radius / ky);
          view.setClip(round);
        } else {
          view.setClip(clip);
        }
        view.setOpacity(
            look.opacity() == null ? opacity : clamp(look.opacity().doubleValue(), 0, 100) / 100);
        // The half-pixel margin keeps rounding from raising the parent when the picture only fills
        // its slot.
        raise(shown[2] > slot[0] + 0.5 || shown[3] > slot[1] + 0.5);
      } finally {
        writing = false;
      }
    }

    /** Връща размерите и режима, зададени от кода. */
    private void program() {
      view.setFitWidth(fitW);
      view.setFitHeight(fitH);
      view.setPreserveRatio(preserve);
      view.setViewport(viewport);
      view.setScaleX(scaleX);
      view.setScaleY(scaleY);
      view.setTranslateX(translateX);
      view.setTranslateY(translateY);
      view.setClip(clip);
      // An opacity in the look still applies here, so a look with an opacity keeps it when there
      // is nothing to lay out.
      view.setOpacity(look != null && look.opacity() != null
          ? clamp(look.opacity().doubleValue(), 0, 100) / 100 : opacity);
      raise(false);
    }

    /** Вдига родителя отгоре, докато картинката излиза от мястото си, и после го сваля. */
    private void raise(boolean up) {
      Parent box = view.getParent();
      // A lower viewOrder draws the parent above its siblings; the original value is kept so it
      // can be put back, and a ModulePage parent is never raised.
      if (up && raised == null && box != null && !(box instanceof ModulePage)) {
        raised = box;
        raisedOrder = box.getViewOrder();
        box.setViewOrder(raisedOrder - 1);
      } else if (!up && raised != null) {
        raised.setViewOrder(raisedOrder);
        raised = null;
      }
    }

    /**
     * Listeners and the HELD mark go first, so the view is free for another hold and the program's
     * own later changes are no longer tracked.
     */
    void restore() {
      view.imageProperty().removeListener(watch);
      view.fitWidthProperty().removeListener(watch);
      view.fitHeightProperty().removeListener(watch);
      view.preserveRatioProperty().removeListener(watch);
      view.viewportProperty().removeListener(watch);
      view.getProperties().remove(HELD);
      writing = true;
      try {
        look = null;
        program();
        view.setOpacity(opacity);
      } finally {
        writing = false;
      }
    }
  }
}
