package bg.market.desktop.labels;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.LabelPrintDtos;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/// The list of articles sitting in "За печат" waiting for their label.
public final class LabelsToPrint {

    private LabelsToPrint() {
    }

    /// The articles the server lists as waiting for a label.
    public static List<ArticleResponse> waiting(ApiClient api) {
        ArticleResponse[] rows = api.get("/api/products/labels-to-print", ArticleResponse[].class);
        // A null body is treated as an empty list.
        return rows == null ? List.of() : List.of(rows);
    }

    /// Tells the server the labels of these articles were printed, on a daemon thread so the
    /// caller does not wait. A failure message is passed to {@code failed}.
    public static void printedLater(ApiClient api, List<ArticleResponse> articles, Consumer<String> failed) {
        // Nothing to report means no thread is started and failed is never called.
        if (api == null || articles == null || articles.isEmpty()) return;
        Thread worker = new Thread(() -> {
            // Failed is called on the worker thread, so a UI callback must move itself to the FX
            // thread.
            String problem = printed(printed -> api.post("/api/products/labels-printed", printed, Void.class), articles);
            if (problem != null && failed != null) failed.accept(problem);
        }, "labels-printed");
        // As a daemon it does not keep the application from exiting, so a report still running at
        // shutdown may be lost.
        worker.setDaemon(true);
        worker.start();
    }

    /// Sends the printed articles to {@code server}. Returns the error message, or null on
    /// success or when there is nothing to send.
    static String printed(Consumer<LabelPrintDtos.LabelsPrinted> server, List<ArticleResponse> articles) {
        List<LabelPrintDtos.LabelsPrinted.Item> items = new ArrayList<>();
        for (ArticleResponse article : articles) {
            // Rows without an id cannot be matched on the server and are left out.
            if (article != null && article.id() != null) {
                // The sale price is sent along, presumably the price the label shows.
                items.add(new LabelPrintDtos.LabelsPrinted.Item(article.id(), article.salePrice()));
            }
        }
        if (items.isEmpty()) return null;
        try {
            server.accept(new LabelPrintDtos.LabelsPrinted(items));
            return null;
        } catch (RuntimeException e) {
            return "Етикетите са отпечатани, но магазинът не го отбеляза (артикулите остават в „За печат“): "
                    + e.getMessage();
        }
    }
}
