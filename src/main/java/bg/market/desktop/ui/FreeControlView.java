/*
 * Assembles the control page from two sections: a stock-take review pane that reports through the
 * page banner and renames its own tab from a waiting count, and a locked section that describes
 * the rest and opens settings.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;

public final class FreeControlView extends ModulePage {

    static final String PAID_REST = "paidRest";
    static final String PAID_REST_TITLE = "🔒 Сигнали, оператори, дневник";

    private final StockTakeReviewPane reviewPane;

    public FreeControlView(ApiClient api, String whatTheRestDoes, Runnable openSettings) {
        super("control");

        reviewPane = new StockTakeReviewPane(api, (message, error) -> banner().show(message, error));
        var stockTakes = addSection("stockTakes", "Инвентаризации", reviewPane)
                .actions(reviewPane.actions());
        // The count callback rewrites the title of the same section's tab, so the title follows
        // each count the pane reports.
        reviewPane.onCount(waiting -> stockTakes.tab().setText(StockTakeReviewPane.sectionTitle(waiting)));

        addSection(PAID_REST, PAID_REST_TITLE,
                new LockedModuleView("Останалото в Контрол", whatTheRestDoes, openSettings));
    }

    /**
     * Only the review pane has data to reload; the locked section stays static.
     */
    public void refresh() {
        reviewPane.reload();
    }

    StockTakeReviewPane reviewPane() {
        return reviewPane;
    }
}
