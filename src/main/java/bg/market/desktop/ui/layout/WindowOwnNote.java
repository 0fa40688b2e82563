package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillWindowCatalog;
import bg.market.desktop.ui.till.TillWindows;

import java.util.Set;
import java.util.TreeSet;

/**
 * Бележка за прозорците, които в разкладката имат свои настройки вместо общите.
 */
final class WindowOwnNote {

    private WindowOwnNote() {
    }

    /**
     * Текстът на бележката: празен, когато няма такива прозорци или разкладка; иначе подредените им заглавия.
     */
    static String of(TillLayout layout) {
        // A null layout is treated the same as having no windows with their own settings.
        Set<String> own = layout == null ? Set.of() : TillWindows.withOwn(layout);
        if (own.isEmpty()) {
            return "";
        }
        // TreeSet sorts the titles and removes duplicates, so two windows with the same title
        // appear once.
        Set<String> titles = new TreeSet<>();
        own.forEach(window -> titles.add("„" + TillWindowCatalog.titleOf(window) + "“"));
        return "\n\nСъс свои настройки, които не следват общите тук и пазят своите: "
                + String.join(", ", titles)
                + ". Избери ги горе - „Както всички прозорци“ ги връща към общите.";
    }
}
