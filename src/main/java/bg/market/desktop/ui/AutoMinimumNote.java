/*
 * Builds the small "Авто" badge and its tooltip for articles whose stock settings are marked auto,
 * and checks whether the user has changed the shown minimum or maximum. The badge is created
 * hidden, and show() turns it on or off from the settings. touched() relies on same(), which
 * compares numbers and treats null as a value of its own.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleStockSettingsResponse;

import java.math.BigDecimal;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;

/** Badge and tooltip for an article whose minimum comes automatically from the Заявки module;
 *  editing it by hand switches the article to a manual minimum. */
final class AutoMinimumNote {
    static final String BADGE = "Авто";

    private AutoMinimumNote() {}

    static String tooltip(ArticleStockSettingsResponse settings) {
        // A null maximum is shown as "-". Both bounds are formatted by MinMaxEditor.text.
        return "Автоматичен минимум от модул „Заявки“: мин. "
                + MinMaxEditor.text(settings.effectiveMin()) + ", макс. "
                + (settings.effectiveMax() == null ? "-" : MinMaxEditor.text(settings.effectiveMax()))
                + ". Ако го промениш тук, артикулът минава на ръчен минимум.";
    }

    static boolean touched(BigDecimal shownMin, BigDecimal shownMax,
                           BigDecimal min, BigDecimal max) {
        // True if either bound differs. For example, a shown 5 against an entered 5.00 counts as
        // unchanged.
        return !same(shownMin, min) || !same(shownMax, max);
    }

    static boolean same(BigDecimal a, BigDecimal b) {
        // Uses compareTo rather than equals, so 5 and 5.00 are the same. Two nulls match, but a
        // null never matches a number.
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }

    static Label badge() {
        Label badge = new Label(BADGE);
        badge.setStyle("-fx-text-fill: #1B7A45; -fx-font-weight: bold;");
        badge.setMinWidth(Region.USE_PREF_SIZE);
        // Tying managed to visible means the hidden badge takes no space in the layout.
        badge.managedProperty().bind(badge.visibleProperty());
        badge.setVisible(false);
        return badge;
    }

    static void show(Label badge, ArticleStockSettingsResponse settings) {
        // Null settings count as not auto, which hides the badge and removes its tooltip.
        boolean auto = settings != null && settings.auto();
        badge.setVisible(auto);
        badge.setTooltip(auto ? new Tooltip(tooltip(settings)) : null);
    }
}
