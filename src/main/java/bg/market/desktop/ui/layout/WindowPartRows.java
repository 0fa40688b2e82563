/*
 * Builds the property-panel rows for one part of a till window and the buttons shown under them.
 * The rows cover the part's text, hiding, letter size, bold, alignment, colours, size and place.
 * Each row reads the current value from a TillLayout through own, number or colour. Each row
 * writes by returning a UnaryOperator<TillLayout> that sets the key TillWindowParts.key(id,
 * setting) through TillWindows, and panel.editing.change applies it. Pixel rows need the part's
 * shown place from panel.host.windowPartPlace. Its entries 2 and 3 turn stored shares into pixels
 * and back, so these rows do nothing useful while the part is not visible.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.ColourRef;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillWindowCatalog;
import bg.market.desktop.ui.till.TillWindowLook;
import bg.market.desktop.ui.till.TillWindowParts;
import bg.market.desktop.ui.till.TillWindowShares;
import bg.market.desktop.ui.till.TillWindows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Редовете за настройки на една част от прозорец. Стойностите се четат и пишат
 * през {@link TillWindows}, а редовете се добавят в {@link PropertyPanel}.
 */
final class WindowPartRows {

    private WindowPartRows() {}

    /** Изборът „както прозореца“ - нищо зададено. */
    static final String AS_WINDOW = "";
    /**
     * Stored as text only inside the choice row; the layout itself holds Boolean.TRUE or
     * Boolean.FALSE.
     */
    static final String YES = "yes";
    static final String NO = "no";

    /** "да"/"не" - "не" е смяна, а не "нищо". */
    private static final Map<String, String> BOLD_NAMES = boldNames();

    /**
     * The entries are put in the same order as the bold choice list: as window, yes, no.
     */
    private static Map<String, String> boldNames() {
        Map<String, String> names = new LinkedHashMap<>();
        names.put(AS_WINDOW, "както прозореца");
        names.put(YES, "да");
        names.put(NO, "не");
        return names;
    }

    /**
     * The empty first entry means nothing is stored, so the window's own alignment applies.
     */
    static final List<String> ALIGN_CHOICES = List.of(AS_WINDOW, "left", "center", "right");

    static final Map<String, String> ALIGN_NAMES = Map.of(
        AS_WINDOW, "Както е", "left", "Вляво", "center", "В средата", "right", "Вдясно");

    /**
     * Keyed by what TillWindowLook.partOf returns; any other kind is shown with the general word
     * "части".
     */
    private static final Map<String, String> KIND_NAMES = Map.of(
        "labels", "надписи", "fields", "полета", "buttons", "бутони",
        "ok", "основни бутони", "header", "заглавия");

    /** Редовете за частта и бутоните под тях. */
    static void rows(PropertyPanel panel, String window, String id, List<Node> after) {
        // Both the window key and its title are passed to every read and write; placesCleared
        // matches stored keys against either one.
        String title = TillWindowCatalog.titleOf(window);
        // The part is looked up in a sample of the window and is null once the id no longer
        // exists. The style rows below are still added in that case, so stored settings can be
        // seen and cleared.
        TillWindowParts.Part part = TillWindowParts.find(TillWindowCatalog.sample(window), id);
        if (part == null) {
            panel.addRow("— Част", new Label("„" + id + "“ - прозорецът вече я няма"));
        } else {
            panel.addRow("— Част", new Label(name(part)));
            words(panel, window, title, part);
            hidden(panel, window, title, part);
        }
        // The writer reads the current size from the layout it is applied to and passes it through
        // letters. For example, with no size stored (0), a value of 3 gives letters(0, 3) = 6.
        panel.numberRow("Размер на буквите (0 - както прозореца)", 0, 96, 0.5,
            l -> number(l, window, title, id, "size"), v -> l -> set(window, title,
                id, "size", letters(number(l, window, title, id, "size"), v)).apply(l), null);
        // This is a three-state choice: a stored Boolean maps to yes or no, and anything else
        // reads as "as window". Choosing "as window" writes null, which removes the key.
        panel.choiceRow("Удебелени", l -> List.of(
                AS_WINDOW, YES, NO), BOLD_NAMES,
            l -> own(l, window, title, id, "bold") instanceof Boolean b
                ? b ? YES : NO : AS_WINDOW,
            v -> set(window, title, id, "bold", YES.equals(v) ? Boolean.TRUE
                : NO.equals(v) ? Boolean.FALSE : null));
        panel.choiceRow("Подравняване", l -> ALIGN_CHOICES, ALIGN_NAMES,
            l -> own(l, window, title, id, "align") instanceof String s ? s : AS_WINDOW,
            v -> set(window, title, id, "align", AS_WINDOW.equals(v) ? null : v));
        // If no valid colour is stored, the row shows the window's "text" colour as the default.
        panel.colourRow("Цвят на буквите", l -> colour(l, window, title, id, "colour", "text"),
            ref -> set(window, title, id, "colour", ref.toString()), null);
        // The default background depends on the part's kind; groundOf picks "bg" when the part is
        // missing.
        panel.colourRow("Фон", l -> colour(l, window, title, id, "ground", groundOf(part)),
            ref -> set(window, title, id, "ground", ref.toString()), null);
        // Axis 2 of the shown place is the container width, used to turn pixels into a stored
        // share.
        panel.numberRow("Ширина (px, 0 - както е)", 0, 3000, 1,
            l -> number(l, window, title, id, "width"),
            v -> sized(panel, window, title, id, "width", v, 2), null);
        panel.numberRow("Височина (px, 0 - както е)", 0, 3000, 1,
            l -> number(l, window, title, id, "height"),
            v -> sized(panel, window, title, id, "height", v, 3), null);
        place(panel, window, title, id);
        Button back = PropertyPanel.panelButton("Върни частта както беше",
            "Частта пак както е в прозореца - думите, видът и мястото ѝ");
        // part may be null here, and cleared then skips the text and hide keys.
        back.setOnAction(e -> panel.editing.change(l -> cleared(l, window, title, id, part)));
        Button places = PropertyPanel.panelButton("Върни местата на всички части",
            "Всички части на прозореца пак на местата си, както ги нарежда прозорецът");
        places.setOnAction(e -> panel.editing.change(l -> placesCleared(l, window, title)));
        after.add(back);
        after.add(places);
        // The kind comes from the part's node, so this button is only added when the part was
        // found.
        if (part != null) {
            // Бутон към общите настройки за този вид части на прозореца.
            String kind = TillWindowLook.partOf(part.node());
            Button all = PropertyPanel.panelButton(
                "Всички " + KIND_NAMES.getOrDefault(kind, "части") + " на прозореца",
                "Настройките за всички такива части на „" + title + "“ заедно");
            all.setOnAction(e -> panel.host.pick("windows:" + kind));
            after.add(all);
        }
        panel.note.setText("Влачи частта по образеца или я мести със стрелките - 1 px, със Shift"
            + " - 10 px. Мястото се пази като дял от прозореца, затова при друга „Големина“ частта"
            + " остава на същото място в него. Частите, които лежат една върху друга, са с червена"
            + " рамка.");
    }

    /** Поле за текста на частта, ако тя има текст; празно поле значи текстът на прозореца. */
    private static void words(PropertyPanel panel, String window, String title,
                              TillWindowParts.Part part) {
        // Parts without text get no text row at all.
        if (part.words() == null || part.words().isBlank()) {
            return;
        }
        // The text override is keyed by the part's original words, not by its id.
        String key = "text:" + part.words();
        TextField field = new TextField();
        field.setPromptText(part.words());
        Runnable commit = () -> {
            String t = field.getText() == null ? "" : field.getText().strip();
            // An empty entry, or one equal to the original text, becomes null and so removes the
            // override.
            String next = t.isEmpty() || t.equals(part.words()) ? null : t;
            // The change is skipped when the stored value already matches, so pressing Enter and
            // then losing focus records only one edit.
            if (!Objects.equals(TillWindows.own(panel.layout, window, title, key), next)) {
                panel.editing.change(l -> TillWindows.set(l, window, title, key, next));
            }
        };
        field.setOnAction(e -> commit.run());
        // Losing focus commits too, so the text is saved without pressing Enter.
        field.focusedProperty().addListener((o, was, now) -> { if (!now) commit.run(); });
        // The field is not refreshed while it has focus, which keeps a refresh from overwriting
        // what is being typed.
        panel.refreshers.add(() -> {
            if (!field.isFocused()) {
                Object own = TillWindows.own(panel.layout, window, title, key);
                field.setText(own instanceof String ws ? ws : "");
            }
        });
        // For input fields, the text shown is the prompt, so the row is labelled as a hint.
        panel.addRow("field".equals(part.kind()) ? "Подсказка" : "Надпис", field);
    }

    /**
     * Редът „Скрита“. Частите, без които прозорецът не може, не се крият. Частта се смята
     * за скрита и когато е скрита по думите си.
     */
    private static void hidden(PropertyPanel panel, String window, String title,
                               TillWindowParts.Part part) {
        // Parts marked keep get a fixed label instead of a flag.
        if (part.keep()) {
            panel.addRow("Скрита", new Label("не - прозорецът не може без нея"));
            return;
        }
        String hideWords = part.words() == null ? null : "hide:" + part.words();
        // The part reads as hidden if either its own "hidden" key or the hide key for its words is
        // TRUE. Clearing the flag removes both keys; otherwise the words key would keep the part
        // hidden.
        panel.flagRow("Скрита",
            l -> Boolean.TRUE.equals(own(l, window, title, part.id(), "hidden"))
                || hideWords != null && Boolean.TRUE.equals(TillWindows.own(l, window, title, hideWords)),
            v -> l -> {
                TillLayout next = set(window, title, part.id(), "hidden",
                    v ? Boolean.TRUE : null).apply(l);
                return !v && hideWords != null
                    ? TillWindows.set(next, window, title, hideWords, null) : next;
            });
    }

    /** Редовете за мястото на частта в пиксели. */
    private static void place(PropertyPanel panel, String window, String title, String id) {
        // NaN tells moved to keep the other axis at its current pixel value.
        panel.numberRow("Отляво X (px)", 0, 4000, 1,
            l -> at(panel, window, title, id, l)[0], v -> l -> moved(panel, l, window, title, id, v, Double.NaN), null);
        panel.numberRow("Отгоре Y (px)", 0, 4000, 1,
            l -> at(panel, window, title, id, l)[1], v -> l -> moved(panel, l, window, title, id, Double.NaN, v), null);
    }

    /**
     * Къде е частта в пиксели. Ако няма зададено място, това е мястото, което прозорецът ѝ
     * отрежда; ако частта не се вижда - 0, 0.
     */
    private static double[] at(PropertyPanel panel, String window, String title, String id, TillLayout l) {
        // With no shown place the part is not visible, so 0, 0 is returned.
        double[] shown = panel.host.windowPartPlace(id);
        if (shown == null) {
            return new double[] {0, 0};
        }
        Object x = own(l, window, title, id, "x");
        Object y = own(l, window, title, id, "y");
        // Only a stored pair of numbers counts as a place; they are shares of the container. For
        // example, x = 0.25 with a width of 800 gives 200 px.
        if (x instanceof Number sx && y instanceof Number sy) {
            return new double[] {
                Math.round(sx.doubleValue() * shown[2]), Math.round(sy.doubleValue() * shown[3])};
        }
        // Without a stored place, the part's position as currently laid out by the window is used,
        // rounded to whole pixels.
        return new double[] {Math.round(shown[0]), Math.round(shown[1])};
    }

    /**
     * Мести частта на дадените пиксели; NaN оставя тази ос както е. Без видима част
     * разположението не се променя.
     */
    private static TillLayout moved(PropertyPanel panel, TillLayout l, String window, String title,
                                    String id, double x, double y) {
        double[] shown = panel.host.windowPartPlace(id);
        if (shown == null) {
            return l;
        }
        // now is computed from the same layout, so the axis passed as NaN keeps its current pixel
        // value.
        double[] now = at(panel, window, title, id, l);
        Point2D to = new Point2D(
            Double.isNaN(x) ? now[0] : x, Double.isNaN(y) ? now[1] : y);
        // WindowPartDrag.placed gets the container size, so the point can be stored relative to
        // the window.
        return WindowPartDrag.placed(l, window, title, id, to, shown[2], shown[3]);
    }

    /** Изтрива всичко зададено за част. */
    static TillLayout cleared(TillLayout layout, String window, String title, String id,
                              TillWindowParts.Part part) {
        TillLayout clear = layout;
        // Every name in TillWindowParts.SETTINGS is removed, whether or not it was set.
        for (String setting : TillWindowParts.SETTINGS) {
            clear = TillWindows.set(clear, window, title, TillWindowParts.key(id, setting), null);
        }
        // Текстът и скриването по думите на частта са отделни ключове.
        if (part != null && part.words() != null) {
            clear = TillWindows.set(clear, window, title, "text:" + part.words(), null);
            clear = TillWindows.set(clear, window, title, "hide:" + part.words(), null);
        }
        return clear;
    }

    /** Изтрива зададените X и Y на всички части на прозореца. */
    static TillLayout placesCleared(TillLayout layout, String window, String title) {
        // A layout with no window settings has nothing to clear.
        if (layout.windows() == null) {
            return layout;
        }
        TillLayout clear = layout;
        // The keys come from the original layout while clear collects the removals in a new
        // layout.
        for (String key : List.copyOf(layout.windows().keySet())) {
            String of = TillWindows.windowOf(key);
            String setting = of == null ? null : TillWindows.settingOf(key);
            String id = setting == null ? null : TillWindowParts.idOf(setting);
            // A key is skipped unless it parses to a part id and belongs to this window, by key or
            // by title.
            if (id == null || !(of.equals(window) || of.equals(title))) {
                continue;
            }
            String which = TillWindowParts.settingOf(setting);
            // Only the x and y settings are removed; a part's size and style stay.
            if ("x".equals(which) || "y".equals(which)) {
                clear = clear.withWindow(key, null);
            }
        }
        return clear;
    }

    /** Записва ширината или височината на частта спрямо размера на видимия образец. */
    private static UnaryOperator<TillLayout> sized(PropertyPanel panel, String window, String title,
                                                   String id, String setting, double px, int axis) {
        // 0 или по-малко изтрива зададения размер.
        double[] shown = panel.host.windowPartPlace(id);
        // When the part is not shown, the container is 0. A value of 0 px or less writes null,
        // removing the size.
        double container = shown == null ? 0 : shown[axis];
        return l -> TillWindowShares.written(l, window, title,
            TillWindowParts.key(id, setting), px <= 0 ? null : px, container);
    }

    /**
     * Размерът на буквите: 0 или по-малко изтрива зададения; стъпка надолу под 6 също го
     * изтрива, иначе стойността е поне 6.
     */
    static Double letters(double now, double value) {
        // Examples: value 0 gives null; now 12 and value 5.5 gives null; now 0 and value 3 gives
        // 6; now 6 and value 10 gives 10.
        return value <= 0 || value < 6 && now >= 6 ? null : Math.max(6, value);
    }

    /**
     * Returns the change instead of applying it, so callers can chain it or hand it to
     * panel.editing.change.
     */
    private static UnaryOperator<TillLayout> set(String window, String title, String id,
                                                 String setting, Object value) {
        return l -> TillWindows.set(l, window, title, TillWindowParts.key(id, setting), value);
    }

    private static Object own(TillLayout l, String window, String title, String id, String setting) {
        return TillWindows.own(l, window, title, TillWindowParts.key(id, setting));
    }

    /**
     * A missing or non-number setting reads as 0, which the rows show as "as window".
     */
    private static double number(TillLayout l, String window, String title, String id, String setting) {
        return own(l, window, title, id, setting) instanceof Number n ? n.doubleValue() : 0.0;
    }

    private static ColourRef colour(TillLayout l, String window, String title, String id,
                                    String setting, String otherwise) {
        Object own = own(l, window, title, id, setting);
        // A stored string that ColourRef rejects is ignored in favour of the window colour named
        // by otherwise.
        return own instanceof String s && ColourRef.isValid(s)
            ? ColourRef.parse(s) : TillWindowLook.colour(TillWindowCatalog.view(l, window), otherwise);
    }

    /** Цветът на прозореца, който е фон на частта по подразбиране. */
    private static String groundOf(TillWindowParts.Part part) {
        if (part == null) {
            return "bg";
        }
        return switch (part.kind()) {
            // Only a kept button that is the default button takes the window's main-button
            // background.
            case "button" -> part.keep() && part.node() instanceof Button button && button.isDefaultButton()
                ? "okBg" : "buttonBg";
            case "field", "choice" -> "fieldBg";
            default -> "bg";
        };
    }

    /** Видът на частта и, ако има текст, самият текст. */
    private static String name(TillWindowParts.Part part) {
        String kind = switch (part.kind()) {
            case "button" -> "бутон";
            case "field" -> "поле";
            case "choice" -> "избор";
            case "check" -> "отметка";
            case "keyboard" -> "клавиатура";
            default -> "надпис";
        };
        // Blank text is left out, so only the kind's name is shown.
        return part.words() == null || part.words().isBlank()
            ? kind : kind + " „" + WindowTextRows.name(part.words()) + "“";
    }
}
