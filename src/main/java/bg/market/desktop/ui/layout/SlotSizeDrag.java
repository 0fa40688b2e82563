package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.LayoutEdits;
import bg.market.desktop.ui.till.TillLayout;

import java.util.function.UnaryOperator;

/**
 * Влачене с Shift, което мени размера на секция в проценти. Ръбът откъм подравняването стои на място,
 * затова при центрирана секция движението се брои двойно. Размерът влиза в разкладката едва при пускане.
 */
final class SlotSizeDrag {

    /** Долен праг на размер в проценти, за да не се свие секцията до нула. */
    private static final double MIN = 20.0;

    /** Влачи ли се размерът в момента. */
    private boolean on;

    /** Точката в сцената, от която е започнало влаченето. */
    private double startX;
    private double startY;

    /** Ширина/височина в проценти от последното движение; {@code null}, докато не се различават от текущите. */
    private int[] size;

    /** Натискане върху дръжката. {@code shift} го прави влачене на размера. */
    void press(boolean shift, double sceneX, double sceneY) {
        on = shift;
        startX = sceneX;
        startY = sceneY;
        // A new press discards any size left from an earlier drag, so a bare click applies
        // nothing.
        size = null;
    }

    /** Влачи ли се размерът в момента. */
    boolean on() {
        return on;
    }

    /** Точката на натискане - {x, y}. */
    double[] start() {
        return new double[]{startX, startY};
    }

    /**
     * Превежда движението на курсора в ширина и височина в проценти и ги запомня, ако се различават от
     * текущите на секцията.
     */
    int[] dragged(TillLayout.Slot slot, double areaWidth, double areaHeight, double dx, double dy) {
        // A slot without an alignment counts as centred, so both of its axes use the doubled
        // factor.
        String align = slot.align() == null ? "center" : slot.align();
        // Знакът и множителят зависят от това кой ръб е закрепен; центрирана секция расте в двете посоки.
        double across = align.endsWith("left") ? 1 : align.endsWith("right") ? -1 : 2.0;
        double down = align.startsWith("top") ? 1 : align.startsWith("bottom") ? -1 : 2.0;
        // Max(1, ...) keeps a zero-width area from dividing by zero. Example: a centred slot at
        // share 0.5 dragged 50 px in a 1000 px area gives 50 + 2 * 5 = 60 percent.
        int width = clamp(slot.widthShare() * 100 + across * (dx / Math.max(1, areaWidth)) * 100);
        int height = clamp(slot.heightShare() * 100 + down * (dy / Math.max(1, areaHeight)) * 100);
        int[] made = new int[]{width, height};
        // Compares against the rounded current size, so a move that lands back on the same whole
        // percent leaves nothing to apply on drop.
        boolean same = width == Math.round(slot.widthShare() * 100)
                && height == Math.round(slot.heightShare() * 100);
        this.size = same ? null : made;
        return made;
    }

    /**
     * Промяна, която слага запомнения размер в разкладката, или {@code null}, ако размерът не е сменен.
     * Прекратява влаченето.
     */
    UnaryOperator<TillLayout> drop(String id) {
        // The size is read before reset clears it; the returned change closes over this copy.
        int[] made = size;
        reset();
        return made == null
                ? null
                : l -> LayoutEdits.slot(l, id, s -> s.withWidth(made[0]).withHeight(made[1]));
    }

    /** Прекратява влаченето, без да слага нищо. */
    void reset() {
        on = false;
        size = null;
    }

    private static int clamp(double percent) {
        // Rounds before clamping, so the result is always a whole percent between 20 and 100; for
        // example 12.4 becomes 20 and 103.6 becomes 100.
        return (int) Math.max((long) MIN, Math.min(100L, Math.round(percent)));
    }
}
