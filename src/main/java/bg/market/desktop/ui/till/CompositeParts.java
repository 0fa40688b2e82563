package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The composite control - a button with internal parts, each bound to its own action.
 */
public final class CompositeParts {

    /** The payment methods, in till reading order. */
    public static final List<String> PAYMENTS =
            List.of("pay.cash", "pay.card", "pay.voucher", "pay.mixed");

    /** The animations a composite may name, with their labels - also the picker options. */
    public static final Map<String, String> ANIMATIONS = animations();

    /** Parts grow out of the tapped button. */
    public static final String PARTS_ANIMATION = "grow";

    /** The menu popover animation. */
    public static final String MENUS_ANIMATION = "slideDown";

    private CompositeParts() {
    }

    private static Map<String, String> animations() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("grow", "израстване от бутона");
        m.put("fade", "плавно изсветляване");
        m.put("slideDown", "плъзгане отгоре");
        m.put("slideUp", "плъзгане отдолу");
        m.put("slideLeft", "плъзгане отдясно");
        m.put("slideRight", "плъзгане отляво");
        m.put("pop", "изскачане с отскок");
        m.put("unfold", "разгъване");
        m.put("flip", "обръщане");
        m.put("spin", "завъртане");
        m.put("cascade", "един след друг");
        m.put("wave", "вълна");
        m.put("none", "без анимация");
        // LinkedHashMap keeps insertion order, which is the order the picker lists the options.
        return Collections.unmodifiableMap(m);
    }

    /**
     * The parts a button starts with when it becomes composite: the payment
     * methods for {@code sale.finish}, otherwise two copies of its own action
     * ({@code sale.subtotal} when it has none).
     *
     * @return never fewer than two parts
     */
    public static List<TillLayout.Part> defaultsFor(String action) {
        if ("sale.finish".equals(action)) {
            // A finish button starts with four parts, one per payment method, in PAYMENTS order.
            return PAYMENTS.stream().map(CompositeParts::part).toList();
        }
        String a = (action == null || action.isBlank()) ? "sale.subtotal" : action;
        return List.of(part(a), part(a));
    }

    /** One part carrying only its action; every override is left absent. */
    public static TillLayout.Part part(String action) {
        return new TillLayout.Part(action, null, null, null, null);
    }

    /**
     * The add gesture: copy the last part's action.
     *
     * @return the parts unchanged when eight are already there
     */
    public static List<TillLayout.Part> add(List<TillLayout.Part> parts) {
        return add(parts, 8);
    }

    /**
     * @param most how many parts this composite may hold
     */
    public static List<TillLayout.Part> add(List<TillLayout.Part> parts, int most) {
        // The input is never mutated; every path returns a new immutable list, and null reads as
        // empty.
        List<TillLayout.Part> out = new ArrayList<>(parts == null ? List.of() : parts);
        // At or over the limit the parts come back unchanged, so with most at 0 or below nothing
        // is ever added.
        if (out.size() >= most) {
            return List.copyOf(out);
        }
        // An empty list gets sale.subtotal, since there is no last action to copy.
        out.add(part(out.isEmpty() ? "sale.subtotal" : out.get(out.size() - 1).action()));
        return List.copyOf(out);
    }

    /**
     * @return the input unchanged when it would leave fewer than two parts —
     *         a one-part composite is the simple button.
     */
    public static List<TillLayout.Part> remove(List<TillLayout.Part> parts, int index) {
        // Two parts is the floor. A null list, an out-of-range index or only two parts all return
        // the parts unchanged, with null giving an empty list.
        if (parts == null || parts.size() <= 2 || index < 0 || index >= parts.size()) {
            return parts == null ? List.of() : List.copyOf(parts);
        }
        List<TillLayout.Part> out = new ArrayList<>(parts);
        out.remove(index);
        return List.copyOf(out);
    }

    /**
     * by is a signed offset. Index 1 with by -1 moves that part to the front, and a target outside
     * the list changes nothing.
     */
    public static List<TillLayout.Part> move(List<TillLayout.Part> parts, int index, int by) {
        List<TillLayout.Part> out = new ArrayList<>(parts == null ? List.of() : parts);
        int to = index + by;
        if (index < 0 || index >= out.size() || to < 0 || to >= out.size()) {
            return List.copyOf(out);
        }
        TillLayout.Part p = out.remove(index);
        out.add(to, p);
        return List.copyOf(out);
    }

    /** Replaces the part at {@code index} with {@code change} applied to it; out of range changes nothing. */
    public static List<TillLayout.Part> change(List<TillLayout.Part> parts, int index, UnaryOperator<TillLayout.Part> change) {
        List<TillLayout.Part> out = new ArrayList<>(parts == null ? List.of() : parts);
        if (index >= 0 && index < out.size()) {
            // Whatever the operator returns is stored as is, including null.
            out.set(index, change.apply(out.get(index)));
        }
        return List.copyOf(out);
    }
}
