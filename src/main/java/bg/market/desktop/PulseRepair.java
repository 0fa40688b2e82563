package bg.market.desktop;

import com.sun.javafx.tk.Toolkit;

/**
 * Diagnoses and mends null slots in the JavaFX primary timer's receiver and
 * animation-timer arrays, which make the animation pulse throw a
 * NullPointerException.
 */
final class PulseRepair {

    /**
     * The timer class whose pulse can throw. A string, because it is internal
     * to JavaFX.
     */
    static final String TIMER_CLASS =
            "com.sun.scenario.animation.AbstractPrimaryTimer";

    /** The one method whose NPE {@link #isPulseNpe} recognises. */
    static final String PULSE_METHOD = "timePulseImpl";

    /** The longest part of a report before it is cut. */
    private static final int MAX_CHARS = 6000;

    private PulseRepair() {
    }

    /** True only for an NPE thrown directly in the timer's pulse method. */
    static boolean isPulseNpe(Throwable failure) {
        // Any other exception type, including an NPE wrapped in another, is not recognised.
        if (!(failure instanceof NullPointerException)) {
            return false;
        }
        StackTraceElement[] stack = failure.getStackTrace();

        // Matched by the class and method name of the top frame.
        return stack.length > 0
                && TIMER_CLASS.equals(stack[0].getClassName())
                && PULSE_METHOD.equals(stack[0].getMethodName());
    }

    /** Mends the live timer and says what was found. */
    static String mend() {
        StringBuilder out = new StringBuilder("PulseRepair - JavaFX animation timer:\n");
        try {
            // Reflective access to JavaFX internals can fail under module rules. Any Throwable
            // here ends the mend and goes into the report.
            Object timer = timer();
            // Each array is mended on its own and adds its own report line. A failure on receivers
            // stops before animationTimers is tried.
            out.append(mend(timer, "receivers", "receiversLength", "receiversLocked"));
            out.append(mend(timer, "animationTimers", "animationTimersLength", "animationTimersLocked"));
        } catch (Throwable e) {
            // A failed mend is reported, never thrown.
            out.append("  the timer could not be mended: ").append(e).append('\n');
        }
        return out.toString();
    }

    /** Lists the timer's receivers and the threads, without changing anything. */
    static String describe() {
        StringBuilder animations = new StringBuilder();
        try {
            Object timer = timer();
            animations.append(list(timer, "receivers", "receiversLength"));
            animations.append(list(timer, "animationTimers", "animationTimersLength"));
        } catch (Throwable e) {   // a failed read is reported, never thrown
            animations.append("  the timer could not be read: ").append(e).append('\n');
        }
        // Each part is capped separately, so a long animation list cannot push the thread list
        // out. The whole report stays under about 12,000 characters plus markers.
        return capped(animations.toString()) + capped(threads());
    }

    /** The live JavaFX primary timer. */
    private static Object timer() {
        return Toolkit.getToolkit().getPrimaryTimer();
    }

    /** The receiver's enclosing instance, or null when there is none or it cannot be read. */
    private static Object outer(Object receiver) {
        // Superclasses are searched too. The first this$ field, which holds an inner class's
        // enclosing instance, decides the result.
        for (Class<?> type = receiver.getClass(); type != null; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (!field.getName().startsWith("this$")) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    return field.get(receiver);
                } catch (ReflectiveOperationException | RuntimeException dark) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Describes a receiver by its enclosing animation: status, key frames and node. */
    static String describe(Object receiver) {
        Object owner = outer(receiver);
        if (owner == null) {
            return receiver.getClass().getName();
        }
        StringBuilder out = new StringBuilder(owner.getClass().getName());
        // A Timeline is also an Animation, so it gets both the status part and the frames part.
        if (owner instanceof javafx.animation.Animation animation) {
            out.append(" ").append(animation.getStatus()).append(" cycles=").append(animation.getCycleCount());
        }
        if (owner instanceof javafx.animation.Timeline timeline) {
            java.util.List<String> makers = new java.util.ArrayList<>();
            for (var frame : timeline.getKeyFrames()) {
                if (frame.getOnFinished() != null) {
                    makers.add(maker(frame.getOnFinished()));
                }
            }
            out.append(" frames=").append(timeline.getKeyFrames().size()).append(" handlers=").append(makers);
        }

        // The animated node, where the owner has one.
        Object node = invoke(owner, "getNode");
        if (node != null) {
            out.append(" node=").append(node.getClass().getName());
            if (node instanceof javafx.scene.Node jfxNode && jfxNode.getId() != null) {
                out.append('#').append(jfxNode.getId());
            }
        }
        return out.toString();
    }

    /** The handler's class, with the class of the first event handler it holds. */
    static String maker(Object handler) {
        String name = handler.getClass().getName();

        // Only fields declared on the handler's own class are searched, and the first
        // EventHandler-typed field wins.
        for (java.lang.reflect.Field field : handler.getClass().getDeclaredFields()) {
            if (javafx.event.EventHandler.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    Object inner = field.get(handler);
                    return inner == null ? name : name + "(" + inner.getClass().getName() + ")";
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    return name;
                }
            }
        }
        return name;
    }

    /**
     * All threads with their states, this thread first and runnable ones next;
     * stack frames only for those two kinds.
     */
    static String threads() {
        Thread self = Thread.currentThread();
        java.util.List<java.util.Map.Entry<Thread, StackTraceElement[]>> all =
                new java.util.ArrayList<>(Thread.getAllStackTraces().entrySet());

        // Rank 0 is this thread, 1 is runnable, 2 is everything else. The sort is stable, so
        // threads of equal rank keep the map's order.
        java.util.Comparator<java.util.Map.Entry<Thread, StackTraceElement[]>> mostActiveFirst =
                java.util.Comparator.comparingInt(entry -> entry.getKey() == self ? 0
                        : entry.getKey().getState() == Thread.State.RUNNABLE ? 1 : 2);

        all.sort(mostActiveFirst);
        StringBuilder out = new StringBuilder("  threads:\n");
        for (var entry : all) {
            Thread thread = entry.getKey();
            out.append("    \"").append(thread.getName()).append("\" ").append(thread.getState()).append('\n');

            if (thread == self || thread.getState() == Thread.State.RUNNABLE) {
                StackTraceElement[] frames = entry.getValue();
                for (int i = 0; i < Math.min(STACK_FRAMES, frames.length); i++) {
                    out.append("      at ").append(frames[i]).append('\n');
                }
            }
        }
        return out.toString();
    }

    /** Stack frames shown per thread. */
    private static final int STACK_FRAMES = 8;

    private static Object invoke(Object target, String method) {
        try {
            java.lang.reflect.Method m = target.getClass().getMethod(method);
            return m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** Cuts a report part to {@link #MAX_CHARS}. */
    private static String capped(String part) {
        // Example: a 7,000-character part keeps its first 6,000 characters and gains a "..." line.
        return part.length() > MAX_CHARS ? part.substring(0, MAX_CHARS) + "\n  ...\n" : part;
    }

    static String list(Object timer, String arrayField, String lengthField)
            throws ReflectiveOperationException {
        Object[] slots = (Object[]) field(timer.getClass(), arrayField).get(timer);
        // Capped by the array length so a length field larger than the array cannot index past its
        // end.
        int counted = Math.min(field(timer.getClass(), lengthField).getInt(timer), slots.length);

        StringBuilder out = new StringBuilder("  ").append(arrayField).append(":\n");
        for (int i = 0; i < counted; i++) {
            out.append("    ").append(slots[i] == null ? "null" : describe(slots[i])).append('\n');
        }
        return out.toString();
    }

    /** A declared field of {@code type} or one of its superclasses, made accessible. */
    private static java.lang.reflect.Field field(Class<?> type, String name)
            throws NoSuchFieldException {
        for (Class<?> candidate = type; candidate != null; candidate = candidate.getSuperclass()) {
            try {
                java.lang.reflect.Field found = candidate.getDeclaredField(name);
                found.setAccessible(true);
                return found;
            } catch (NoSuchFieldException keepLooking) {
                // Not here - try the superclass.
            }
        }
        // The message names the class the search started from, not the last superclass tried.
        throw new NoSuchFieldException(name + " in " + type.getName());
    }

    /**
     * Packs the non-null slots of {@code [0, count)} to the front and clears
     * the rest. The array, count and lock flag are written back only when
     * there were nulls.
     */
    static String mend(Object timer, String arrayField, String lengthField, String lockedField)
            throws ReflectiveOperationException {
        java.lang.reflect.Field array = field(timer.getClass(), arrayField);
        java.lang.reflect.Field length = field(timer.getClass(), lengthField);
        java.lang.reflect.Field locked = field(timer.getClass(), lockedField);

        Object[] slots = (Object[]) array.get(timer);
        int counted = Math.min(length.getInt(timer), slots.length);

        // The timer's own array is never changed in place. The packed copy replaces it only when
        // nulls were found.
        Object[] mended = slots.clone();
        int kept = 0;
        // Order is preserved. Slots [a, null, b] with length 3 become [a, b, null] with length 2:
        // one null taken out.
        for (int i = 0; i < counted; i++) {
            if (slots[i] != null) {
                mended[kept++] = slots[i];
            }
        }
        // Slots past the old count are also cleared, since the clone copied them.
        for (int i = kept; i < mended.length; i++) {
            mended[i] = null;
        }

        int nulls = counted - kept;
        // With no nulls, nothing is written, so the length and the lock flag stay as they were.
        if (nulls > 0) {
            array.set(timer, mended);
            length.setInt(timer, kept);
            locked.setBoolean(timer, false);
        }

        return "  " + arrayField + ": " + counted + " counted, " + nulls
                + (nulls == 1 ? " null" : " nulls") + (nulls > 0 ? " taken out" : "") + "\n";
    }
}
