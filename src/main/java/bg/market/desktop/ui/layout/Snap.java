package bg.market.desktop.ui.layout;

import java.util.List;

/**
 * Подравняване на дяловете върху сетката и прагът, който отличава щрак от влачене - чиста геометрия, която
 * се проверява без дисплей.
 */
final class Snap {

    /** Стъпка на дяла по подразбиране (0,5%). */
    static final double SHARE_STEP = 0.005;

    /** Под това разстояние в пиксели движението се брои за щрак, не за влачене. */
    static final double DRAG_THRESHOLD = 6.0;

    /** Най-малката страна на дръжката. */
    static final double HANDLE = 24.0;

    private Snap() {
    }

    /**
     * Подравнява дял върху сетката и го държи в обхвата {@code [min, max]}.
     *
     * @param raw          суровият дял
     * @param free         стъпката е един пиксел от {@code designWidth} вместо {@link #SHARE_STEP}
     * @param min          долен праг
     * @param max          горен праг
     * @param designWidth  ширината, спрямо която се мери пикселът; без значение, когато не е положителна
     */
    static double share(double raw, boolean free, double min, double max, double designWidth) {
        // In free mode with designWidth 1280, the step is 1/1280 of the width, which is one design
        // pixel.
        double step = free && designWidth > 0 ? 1 / designWidth : SHARE_STEP;
        // Example: raw 0.1234 with the 0.005 step gives round(24.68) = 25 steps, which is 0.125.
        double snapped = Math.round(raw / step) * step;
        // Закръгля до шест знака, за да не остане грешка от плаващата запетая.
        snapped = Math.round(snapped * 1_000_000) / 1_000_000.0;
        return Math.max(min, Math.min(max, snapped));
    }

    /**
     * Индексът, на който се вмъква при курсор на височина {@code y}: първият ред, чиято среда е под курсора,
     * или броят на редовете, ако няма такъв.
     *
     * @param extents по ред {горе, долу} на редовете
     * @param y       курсорът по вертикала в същите координати
     */
    static int insertionIndex(List<double[]> extents, double y) {
        for (int i = 0; i < extents.size(); i++) {
            double[] ext = extents.get(i);
            // Comparing against the row's middle means the upper half of a row inserts before it
            // and the lower half inserts after it.
            if (y < (ext[0] + ext[1]) / 2) {
                return i;
            }
        }
        return extents.size();
    }

    /**
     * Височината на линията, която показва къде ще се вмъкне: между предходния ред и реда при {@code index},
     * горният ръб на първия ред при индекс 0, долният ръб на последния ред след края.
     *
     * @param extents   по ред {горе, долу} на редовете
     * @param index     индексът на вмъкване, виж {@link #insertionIndex}
     * @param columnTop горният ръб на колоната, когато няма редове
     */
    static double dropLine(List<double[]> extents, int index, double columnTop) {
        if (extents.isEmpty()) {
            return columnTop;
        }
        if (index < extents.size()) {
            double[] ext = extents.get(index);
            // With no row above index 0, the average collapses to the first row's top edge.
            double above = index > 0 ? extents.get(index - 1)[1] : ext[0];
            return (above + ext[0]) / 2;
        }
        return extents.get(extents.size() - 1)[1];
    }

    /** Дали курсорът се е отдалечил от началната точка поне на {@link #DRAG_THRESHOLD}. */
    static boolean isDrag(double fromX, double fromY, double toX, double toY) {
        // Movement exactly at the threshold already counts as a drag.
        return Math.hypot(toX - fromX, toY - fromY) >= DRAG_THRESHOLD;
    }

    /** Страната на дръжката при даден размер на частта - между {@link #HANDLE} и 28. */
    static double handleSide(double partWidth, double partHeight) {
        // The lower bound wins, so a part smaller than 24 px still gets a 24 px handle.
        return Math.max(HANDLE, Math.min(28.0, Math.min(partWidth, partHeight)));
    }
}
