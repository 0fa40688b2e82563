/*
 * A JavaFX page for viewing and setting each article's order multiple. On show, load fetches the
 * article index and the configured settings through WmsAsync, joins them by article id into
 * name-sorted table rows, and re-applies the current search text. Typing in the search field
 * narrows the picker, and selecting a table row fills the picker and quantity field for
 * correction. Save checks the chosen article and the typed quantity, writes through office, then
 * reloads. The names list is replaced by each load and read by both the search filter and the row
 * listener.
 */
package bg.market.desktop.wms.screens;

import bg.market.desktop.dto.WmsOfficeDtos.ArticleName;
import bg.market.desktop.dto.WmsOfficeDtos.ArticleSettings;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.wms.WmsAsync;
import bg.market.desktop.wms.WmsOffice;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * The order multiple of an article: a table of the articles that have one, and a
 * picker found by typing part of the name to set or correct it.
 */
public final class WmsArticlesPage extends ModulePage {

    private final WmsOffice office;

    public WmsArticlesPage(WmsOffice office) {
        super("wms-articles");
        this.office = office;
        getStyleClass().add("wms-screen");

        /* -------------------------- the table ------------------------------ */
        TableColumn<Row, String> name = new TableColumn<>("Артикул");
        name.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        TableColumn<Row, String> unit = new TableColumn<>("Мярка");
        unit.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().unit() == null ? "" : c.getValue().unit()));
        TableColumn<Row, String> step = new TableColumn<>("Кратност");
        // stripTrailingZeros then toPlainString gives 6.000 as "6" and 0.50 as "0.5", and keeps 60
        // as "60" instead of the "6E+1" that stripTrailingZeros alone would print.
        step.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().multiple().stripTrailingZeros().toPlainString()));
        table.getColumns().add(name);
        table.getColumns().add(unit);
        table.getColumns().add(step);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label(
                "Още няма артикул с кратност - всяко количество се приема."));
        // A null row arrives when the selection is cleared, for example when load replaces the
        // table items, so the picker and field keep their contents.
        table.getSelectionModel().selectedItemProperty().addListener((lv, was, row) -> {
            if (row == null) {
                return;
            }
            /* Selecting a row only fills the picker and the field so the multiple can be corrected. */
            article.setValue(names.stream().filter(n -> n.id().equals(row.articleId())).findFirst().orElse(null));
            multiple.setText(row.multiple().stripTrailingZeros().toPlainString());
        });
        VBox.setVgrow(table, Priority.ALWAYS);

        /* --------- the article is found by the words of its name --------
         * Typing narrows the picker to the matching articles instead of listing the whole index. */
        find.setPromptText("търси артикул по име");
        find.textProperty().addListener((lv, was, text) -> filter(text));

        article.setPromptText("артикул");
        article.setPrefWidth(360);
        // The converter only shows an article's label, or empty text for null; fromString never
        // turns typed text back into an article.
        article.setConverter(new StringConverter<>() {
            @Override
            public String toString(ArticleName a) {
                return a == null ? "" : a.label();
            }

            @Override
            public ArticleName fromString(String s) {
                return null;
            }
        });
        multiple.setPromptText("напр. 6 или 0,5");
        multiple.setPrefColumnCount(8);
        save.getStyleClass().add("accent");
        save.setOnAction(e -> save());

        setBody(new VBox(12, table, new HBox(10, find, article, new Label("по"), multiple, save)));
        onShown(this::load);
    }

    /** One configured article as the table shows it. */
    record Row(UUID articleId, String name, String unit, BigDecimal multiple) {
    }

    final TableView<Row> table = new TableView<>();

    final ComboBox<ArticleName> article = new ComboBox<>();

    final TextField find = new TextField();

    final TextField multiple = new TextField();

    final Button save = new Button("Запази кратността");

    private List<ArticleName> names = List.of();

    /** Show only the articles whose name carries the typed word - never the whole index. */
    private void filter(String text) {
        // Matching ignores case under Locale.ROOT, and blank or null text matches every name,
        // subject to the same cap.
        String wanted = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        article.getItems().setAll(names.stream()
                .filter(n -> wanted.isEmpty()
                        || (n.label() != null && n.label().toLowerCase(Locale.ROOT).contains(wanted)))
                .limit(200).toList());
        // The dropdown opens only for a non-blank search that has at least one match, so clearing
        // the search or a reload with empty search text leaves it closed.
        if (!article.getItems().isEmpty() && !wanted.isEmpty()) {
            article.show();
        }
    }

    /** What loading fetches: the configured multiples and the article index. */
    private record Loaded(List<ArticleSettings> settings, List<ArticleName> names) {
    }

    /* -------------------------- loading ---------------------------------- */

    void load() {
        WmsAsync.run(banner(), "Зареждане на кратностите…", () -> {
            // A null item list from the index is treated as empty, so every configured row falls
            // back to the missing-article label.
            List<ArticleName> index = office.articleNames().items();
            return new Loaded(office.articleSettings(), index == null ? List.of() : index);
        }, loaded -> {
            names = loaded.names();
            Map<UUID, ArticleName> byId = new HashMap<>();
            names.forEach(n -> byId.put(n.id(), n));
            table.getItems().setAll(loaded.settings().stream().map(s -> {
                        ArticleName n = byId.get(s.articleId());
                        // A setting whose article is absent from the index still gets a row,
                        // labelled with a marker and its id and an empty unit, so its multiple
                        // stays visible and can still be sorted.
                        return new Row(s.articleId(),
                                n == null ? "(артикулът го няма в списъка) " + s.articleId() : n.label(),
                                n == null ? null : n.unitOfMeasure(),
                                s.orderMultiple());
                    })
                    .sorted(Comparator.comparing(Row::name))
                    .toList());
            // The filter runs again because names was just replaced and the picker's items would
            // otherwise still come from the previous index.
            filter(find.getText());
        });
    }

    /** Null and a message already shown, unless the field holds a usable quantity. */
    BigDecimal typed() {
        try {
            // A decimal comma is accepted: "0,5" becomes 0.5, while blank or non-numeric text
            // throws NumberFormatException and reaches the second message.
            BigDecimal value = new BigDecimal(multiple.getText().trim().replace(',', '.'));
            // signum rejects zero and negatives, so "0" or "-3" parse but still return null with
            // an error.
            if (value.signum() > 0) {
                return value;
            }
            banner().error("Кратността е по-голяма от нула.");
            return null;
        } catch (NumberFormatException e) {
            banner().error("Кратността е число, например 6 или 0,5.");
            return null;
        }
    }

    /* -------------------------- the write -------------------------------- */

    private void save() {
        ArticleName chosen = article.getValue();
        if (chosen == null) {
            banner().error("Избери артикула.");
            return;
        }
        BigDecimal value = typed();
        if (value == null) {
            return;
        }
        // After the write, load runs again so the table shows the stored multiple rather than the
        // typed one.
        WmsAsync.run(banner(), "Записване…", () -> office.setMultiple(chosen.id(), value),
                saved -> load());
    }
}
