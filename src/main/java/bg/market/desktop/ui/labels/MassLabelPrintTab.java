package bg.market.desktop.ui.labels;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.labels.LabelTemplates;
import bg.market.desktop.labels.LabelsToPrint;
import bg.market.desktop.ui.StatusBanner;

import java.math.RoundingMode;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * "Масов етикетен печат": a table of the articles whose current price has not
 * been printed on a label yet, and one button - "Печат накуп" - which opens
 * the {@link LabelPrintDialog} with every one of them on the default template.
 * After a printing attempt the tab re-reads the list, so printed rows leave it.
 */
public final class MassLabelPrintTab extends VBox {

    public static final String TITLE = "Масов етикетен печат";
    public static final String ABOUT = "Артикулите, на които цената е сменена"
            + " след последния отпечатан етикет, и новите, които още нямат"
            + " етикет - \u201EПечат накуп\u201C ги печата всички наведнъж;"
            + " отпечатаните излизат от списъка.";
    public static final String PRINT_ALL = "Печат накуп";

    static final String EMPTY = "Няма артикули за печат - етикетите на всички"
            + " са отпечатани при сегашните им цени.";

    private final ApiClient api;
    private final Supplier<List<ArticleResponse>> source;
    private final TableView<ArticleResponse> table = new TableView<>();
    private final Label count = new Label();
    private final Button printAll = new Button(PRINT_ALL);
    private final Button reload = new Button("Обнови");
    private final StatusBanner banner = new StatusBanner();

    /** Loads the waiting articles through the API. */
    public MassLabelPrintTab(ApiClient api) {
        // The default loader goes through LabelsToPrint with the same client, so a null api gives
        // a tab whose load() does nothing.
        this(api, () -> LabelsToPrint.waiting(api));
    }

    /** @param source the waiting-articles loader; seam for tests */
    MassLabelPrintTab(ApiClient api, Supplier<List<ArticleResponse>> source) {
        this.api = api;
        this.source = source;
        setSpacing(8);
        setPadding(new Insets(10));

        Label about = new Label(ABOUT);
        about.setWrapText(true);
        about.setMinHeight(Region.USE_PREF_SIZE);

        printAll.setOnAction(e -> printAll());
        printAll.setDisable(true); // nothing loaded yet
        printAll.setMinWidth(Region.USE_PREF_SIZE);
        reload.setOnAction(e -> load());
        reload.setMinWidth(Region.USE_PREF_SIZE);
        count.setMinWidth(Region.USE_PREF_SIZE);
        HBox buttons = new HBox(8, printAll, reload, count);
        buttons.setAlignment(Pos.CENTER_LEFT);

        table.getColumns().add(column("Артикул", 360, ArticleResponse::name));
        table.getColumns().add(column("Баркод", 150, a -> a.barcodes() == null
                || a.barcodes().isEmpty() ? "" : a.barcodes().get(0)));
        table.getColumns().add(column("Цена", 90, a -> a.salePrice() == null
                ? "" : a.salePrice().setScale(2, RoundingMode.HALF_UP).toPlainString()));
        table.setPlaceholder(new Label(EMPTY));
        VBox.setVgrow(table, Priority.ALWAYS);

        getChildren().addAll(about, buttons, table, banner);
    }

    private static TableColumn<ArticleResponse, String> column(String title, double width,
                                                               Function<ArticleResponse, String> text) {
        TableColumn<ArticleResponse, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(cell -> new SimpleStringProperty(text.apply(cell.getValue())));
        return column;
    }

    /** (Re)reads the waiting list off the FX thread. */
    public void load() {
        if (api == null) {
            return;
        }
        // The loader calls the API, so it runs on its own thread; table, count and button are
        // touched only inside Platform.runLater.
        Thread worker = new Thread(() -> {
            try {
                List<ArticleResponse> waiting = source.get();
                Platform.runLater(() -> show(waiting));
            } catch (RuntimeException e) {
                Platform.runLater(() -> banner.show(
                        "Списъкът не се зареди: " + e.getMessage(), true));
            }
        }, "mass-label-print-load");
        // Daemon, so a slow or hung request never keeps the application from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Called on the FX thread. An empty list disables the print button and blanks the count,
     * leaving the placeholder text in the table.
     */
    void show(List<ArticleResponse> waiting) {
        table.setItems(FXCollections.observableArrayList(waiting));
        count.setText(waiting.isEmpty() ? "" : "Чакат: " + waiting.size());
        printAll.setDisable(waiting.isEmpty());
    }

    /** The rows the table currently shows - what "Печат накуп" sends to print. */
    List<ArticleResponse> shown() {
        // A copy, so the dialog receives a fixed list even if a reload replaces the table items
        // meanwhile.
        return List.copyOf(table.getItems());
    }

    /** The print button itself. */
    Button printAllButton() {
        return printAll;
    }

    /**
     * Opens the label print dialog pre-loaded with every waiting article on
     * the default template, then re-reads the list so printed rows leave the
     * table.
     */
    private void printAll() {
        List<ArticleResponse> waiting = shown();
        // Guards a click on an empty table, for example when a reload emptied it while the button
        // was still enabled.
        if (waiting.isEmpty()) {
            banner.show(EMPTY, false);
            return;
        }
        try {
            LabelTemplates store = LabelTemplates.shared();
            // With no scene yet the dialog opens without an owner window.
            LabelPrintDialog dialog = new LabelPrintDialog(api, store.all(), store.defaultTemplate(),
                    getScene() == null ? null : getScene().getWindow());
            waiting.forEach(dialog::add);
            // showAndWait blocks until the dialog closes, so the reload below starts only after
            // the printing attempt.
            dialog.showAndWait().ifPresent(outcome -> banner.show(outcome.text(), false));
        } catch (RuntimeException e) {
            banner.show("Грешка при печат: " + e.getMessage(), true);
            // After a failure the list is not re-read, since nothing was printed.
            return;
        }
        // Re-read the list after a short pause, off the FX thread.
        Thread later = new Thread(() -> {
            try {
                // An interrupt during the pause skips the reload and keeps the interrupt flag set.
                Thread.sleep(1500);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            // load() starts a further worker thread and leaves it; this thread ends right after.
            load();
        }, "mass-label-print-recount");
        later.setDaemon(true);
        later.start();
    }
}
