package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.PurchaseInvoiceLineResponse;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Editable grid of delivery lines: one row per article line plus a trailing
 * pending row when editable. Handles widget wiring, number parsing, pricing,
 * totals, keyboard navigation and drafts; everything else goes through
 * {@link Host}.
 */
final class DeliveryLinesGrid extends javafx.scene.layout.VBox {

    /**
     * Callbacks the grid needs from its dialog: search, save, remove, status
     * messages, pricing lookup and leaving a row.
     */
    interface Host {

        void search(Row row, String term, boolean fromEnter);

        boolean save(Row row);

        void remove(Row row);

        void say(String message, boolean error);

        void pricingOf(Row row);

        void leftRow(Row row);
    }

    /** Which pricing field the operator last edited — it drives the row. */
    enum Pricing {
        NONE, MARKUP, SALE
    }

    private final DeliveryLinesGrid.Host host;
    private final javafx.util.StringConverter<java.time.LocalDate> dateConverter;
    private final javafx.scene.layout.VBox rows = new javafx.scene.layout.VBox(2);
    private final javafx.scene.control.ScrollPane scroller = new javafx.scene.control.ScrollPane(rows);
    private final List<DeliveryLinesGrid.Row> rowList = new java.util.ArrayList<>();
    /** Chosen entry mode, one of {@link #PRICE_MODES}. */
    private String priceMode = MODE_UNIT_EXCL;

    /** Grid-wide retail-price rounding rule; {@code NONE} by default. */
    private ArticleView.PriceRounding rounding = ArticleView.PriceRounding.NONE;
    private boolean editable = true;
    private DeliveryLinesGrid.Row activeRow;
    private Runnable onChange;

    /** One article line; the empty bottom row is a pending new line. */
    static final class Row {

        private final DeliveryLinesGrid grid;

        final Label number = new Label();
        final TextField articleBox = new TextField();
        final Label unit = new Label();
        final TextField quantity = new TextField();
        // The entry price, read according to the grid's price mode.
        final TextField price = new TextField();
        final TextField markup = new TextField();
        final TextField sale = new TextField();
        final TextField batch = new TextField();
        final DatePicker expiry = new DatePicker();
        final Label total = new Label();
        // Price movement against the previous purchase price: ▲/▼ with a
        // tooltip showing old and new price. Empty when there is none.
        final javafx.scene.control.Label priceMove = new Label();
        final Button control = new Button("≡");
        final Button remove = new Button("✕");
        final HBox box;
        private final javafx.animation.PauseTransition debounce =
                new javafx.animation.PauseTransition(javafx.util.Duration.millis(250));

        // state
        PurchaseInvoiceLineResponse line;
        ArticleResponse article;
        boolean dirty;
        private boolean quiet;
        // incoming control record: supplier lot, temperature, packaging and
        // label verdicts, accompanying document, note
        String supplierLot;
        BigDecimal temperature;
        Boolean packagingOk;
        Boolean labelOk;
        String accompanyingDocument;
        String controlNote;
        DeliveryLinesGrid.Pricing pricing = DeliveryLinesGrid.Pricing.NONE;
        // reference markup and sale price of the picked article
        BigDecimal articleMarkup;
        BigDecimal articleSale;
        boolean saving;
        // row totals incl./excl. VAT; null when unknown
        BigDecimal totalInclVat;
        BigDecimal totalExclVat;

        /**
         * A draft of this row — {@code null} for a pristine blank row or a
         * saved row without changes.
         */
        DeliveryDrafts.DraftRow toDraft() {
            var typed = !blank(articleBox.getText()) || !blank(quantity.getText())
                    || !blank(price.getText()) || !blank(batch.getText())
                    || !blank(expiry.getEditor().getText());
            // A new row is worth drafting once anything is typed or an article is picked. A saved
            // row is worth drafting only when it is dirty or its pricing was touched.
            if (line == null ? !typed && articleId() == null : !dirty && pricing == Pricing.NONE) {
                return null;
            }
            return new DeliveryDrafts.DraftRow(
                    line == null ? null : line.id(),
                    article != null ? article.id()
                            : (line != null && !dirty) ? line.articleId()
                            : (line != null && articleBox.getText().equals(line.articleName()))
                                    ? line.articleId() : null,
                    articleBox.getText(), quantity.getText(), price.getText(),
                    markup.getText(), sale.getText(), batch.getText(), expiry.getEditor().getText(),
                    // «:clean» marks a row that had no unsaved edits
                    pricing.name() + (dirty ? "" : ":clean"),
                    supplierLot,
                    temperature == null ? null : temperature.toPlainString(),
                    packagingOk, labelOk, accompanyingDocument, controlNote);
        }

        /**
         * Restores this row from a draft. {@code resolved} is the draft's
         * article as looked up by the caller, or {@code null}.
         */
        void applyDraft(DeliveryDrafts.DraftRow d, ArticleResponse resolved) {
            // a saved row keeps its own article; only a different one is attached
            if (resolved != null && (line == null || !resolved.id().equals(line.articleId()))) {
                article = resolved;
            }
            if (resolved != null) {
                unit.setText(unitLabel(resolved.unitOfMeasure()));
                articleMarkup = resolved.markupPercent();
                articleSale = resolved.salePrice();
            }
            // Quiet suppresses the text listeners, so restoring text does not set dirty, switch
            // pricing mode or trigger a search. The draft's own pricing and dirty state are
            // applied afterwards.
            quiet = true;
            articleBox.setText(nz(d.articleText()));
            quantity.setText(nz(d.quantity()));
            price.setText(nz(d.price()));
            markup.setText(nz(d.markup()));
            sale.setText(nz(d.sale()));
            batch.setText(nz(d.batch()));
            expiry.getEditor().setText(nz(d.expiry()));
            // keep the picker value parsed, then put the raw editor text back
            // so an unparseable date is still visible
            java.time.LocalDate parsed = blank(d.expiry()) ? null
                    : grid.dateConverter.fromString(d.expiry());
            // Setting the picker value can rewrite the editor text through the converter. The raw
            // text is therefore set again afterwards.
            expiry.setValue(parsed);
            expiry.getEditor().setText(nz(d.expiry()));
            quiet = false;
            String ps = d.pricing() == null ? Pricing.NONE.name() : d.pricing();
            boolean clean = ps.endsWith(":clean");
            try {
                pricing = Pricing.valueOf(
                        clean ? ps.substring(0, ps.length() - ":clean".length()) : ps);
            } catch (IllegalArgumentException unknown) {
                pricing = Pricing.NONE;
            }
            // Dirty is only restored for saved rows. A new row is always unsaved once it has an
            // article.
            if (line != null) {
                dirty = !clean;
            }
            supplierLot = d.supplierLot();
            temperature = number(d.temperature());
            packagingOk = d.packagingOk();
            labelOk = d.labelOk();
            accompanyingDocument = d.accompanyingDocument();
            controlNote = d.controlNote();
            markControl();
            updateTotal();
        }

        /** Whether the row has an article and a positive quantity and price. */
        boolean complete() {
            BigDecimal qty = number(quantity.getText());
            BigDecimal entry = number(price.getText());
            // A new row needs a picked article, because articleId() alone would not suffice
            // without line or article. Quantity and entry price must be strictly positive; a zero
            // or negative value is incomplete.
            return articleId() != null
                    && (article != null || line != null)
                    && qty != null && qty.signum() > 0
                    && entry != null && entry.signum() > 0;
        }

        /** A new row with an article, or a saved row with edits or pricing changes. */
        boolean unsaved() {
            return line == null
                    ? articleId() != null
                    : (dirty || pricing != Pricing.NONE);
        }

        Row(DeliveryLinesGrid grid) {
            this.grid = grid;
            articleBox.setPromptText(SEARCH_PROMPT);
            quantity.setPromptText("кол-во");
            price.setPromptText("цена");
            markup.setPromptText("%");
            sale.setPromptText("прод.");
            markup.setTooltip(
                    new Tooltip("Надценка в % върху доставната цена без ДДС - продажната цена я следва"));
            sale.setTooltip(new Tooltip("Продажна цена - надценката се смята от нея"));
            batch.setPromptText("по избор");
            expiry.setPromptText("годно до");
            expiry.setConverter(grid.dateConverter);
            expiry.setEditable(true);
            total.getStyleClass().add("text-muted");
            total.setAlignment(Pos.CENTER_RIGHT);
            unit.getStyleClass().add("text-muted");
            control.setTooltip(new Tooltip(
                    "Входящ контрол: лот на доставчика, температура, опаковка, етикет, документ"));
            remove.setTooltip(new Tooltip("Махни реда"));
            control.setFocusTraversable(false);
            control.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
            remove.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
            remove.setFocusTraversable(false);
            priceMove.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
            var actions = new HBox(2, control, remove);
            actions.setAlignment(Pos.CENTER_LEFT);
            // total and price-move marker share one column
            var totalBox = new HBox(2, priceMove, total);
            totalBox.setAlignment(Pos.CENTER_RIGHT);
            HBox.setHgrow(total, Priority.ALWAYS);
            total.setMaxWidth(Double.MAX_VALUE);
            box = rowBox(number, articleBox, unit, quantity, price, markup, sale, batch, expiry, totalBox, actions);
            box.getStyleClass().add("delivery-line");
            wire();
        }

        /** A row hydrated from a saved line. */
        static Row saved(DeliveryLinesGrid grid, PurchaseInvoiceLineResponse l) {
            var row = new Row(grid);
            row.line = l;
            // hydration is not an edit
            row.quiet = true;
            row.articleBox.setText(l.articleName());
            row.quantity.setText(plain(l.quantity()));
            row.batch.setText(l.batchNumber() == null ? "" : l.batchNumber());
            row.expiry.setValue(l.expiryDate());
            row.showLinePrice();
            row.quiet = false;
            row.supplierLot = l.supplierLot();
            row.temperature = l.receivedTemperature();
            row.packagingOk = l.packagingOk();
            row.labelOk = l.labelOk();
            row.accompanyingDocument = l.accompanyingDocument();
            row.controlNote = l.controlNote();
            row.total.setText(money(l.lineTotalInclVat()));
            row.totalInclVat = l.lineTotalInclVat();
            row.totalExclVat = l.lineTotalExclVat();
            if (l.priceChanged() && l.previousPurchasePrice() != null) {
                // ▲ dearer / ▼ cheaper than the previous purchase price
                boolean up = l.unitPriceExclVat().compareTo(l.previousPurchasePrice()) > 0;
                var diff = l.unitPriceExclVat().subtract(l.previousPurchasePrice());
                row.priceMove.setText(up ? "▲" : "▼");
                row.priceMove.setStyle(up
                        ? "-fx-text-fill: #c0392b; -fx-font-weight: bold;"
                        : "-fx-text-fill: #1e8449; -fx-font-weight: bold;");
                row.priceMove.setTooltip(new Tooltip("Доставна цена без ДДС: беше "
                        + money(l.previousPurchasePrice()) + " €, сега "
                        + money(l.unitPriceExclVat()) + " € (" + (diff.signum() > 0 ? "+" : "")
                        + money(diff) + " €)"));
            }
            row.markControl();
            // a read-only grid disables the row's inputs
            boolean editable = grid.editable;
            for (javafx.scene.Node n : java.util.List.of(row.articleBox, row.quantity,
                    row.price, row.markup, row.sale, row.batch, row.expiry)) {
                n.setDisable(!editable);
            }
            row.control.setDisable(!editable);
            row.remove.setVisible(editable);
            return row;
        }

        boolean isLast() {
            // This uses identity-based indexOf over the list. A row no longer in the list returns
            // -1 and is never last, unless the list is empty.
            return grid.rowList.indexOf(this) == grid.rowList.size() - 1;
        }

        UUID articleId() {
            return article != null ? article.id() : line == null ? null : line.articleId();
        }

        String articleName() {
            return article != null ? article.name() : line == null ? null : line.articleName();
        }

        void setArticle(ArticleResponse a) {
            article = a;
            quiet = true;
            // show the resolved name, which may differ from what was typed
            articleBox.setText(a.name());
            quiet = false;
            unit.setText(unitLabel(a.unitOfMeasure()));
            // a different article on a saved row is an edit
            if (line != null) {
                dirty = true;
            }
            showPricing(a);
            updateTotal();
        }

        /**
         * Shows the article's reference markup and sale price and resets
         * the pricing state; a new line then derives the sale from its
         * entry price.
         */
        void showPricing(ArticleResponse a) {
            if (a == null) {
                return;
            }
            articleMarkup = a.markupPercent();
            articleSale = a.salePrice();
            // Picking an article resets pricing to NONE, so neither markup nor sale is persisted
            // until the operator edits one. Only a new line then derives the sale from the entry
            // price and the article's markup.
            pricing = Pricing.NONE;
            quiet = true;
            markup.setText(articleMarkup == null ? "" : plain(articleMarkup.setScale(2, java.math.RoundingMode.HALF_UP)));
            sale.setText(articleSale == null ? "" : money(articleSale));
            quiet = false;
            if (line == null) {
                followPrice();
            }
        }

        private BigDecimal vat() {
            return article != null ? article.vatPercent()
                    : (line == null ? null : line.vatPercent());
        }

        /** The entry price in the CURRENT mode, normalized to unit/excl-VAT. */
        BigDecimal unitPriceExclVat() {
            BigDecimal entry = number(price.getText());
            if (entry == null) {
                return null;
            }
            BigDecimal qty = number(quantity.getText());
            BigDecimal vat = vat();
            // gross is the VAT multiplier: a 20 % VAT rate gives 1 + 0.20 = 1.20. Without a known
            // VAT rate, the incl-VAT modes cannot be normalized and yield null.
            BigDecimal gross = vat == null ? null : BigDecimal.ONE.add(vat.movePointLeft(2));
            // Worked example for a total incl. VAT of 24.00 over a quantity of 2 at 20 % VAT:
            // 24.00 / 2 = 12.000000, then / 1.20 = 10.000000. A missing or zero quantity in the
            // total modes yields null, which avoids a division by zero.
            return switch (grid.priceMode) {
                case MODE_UNIT_INCL -> gross == null ? null
                        : entry.divide(gross, 6, java.math.RoundingMode.HALF_UP);
                case MODE_TOTAL_EXCL -> (qty == null || qty.signum() == 0) ? null
                        : entry.divide(qty, 6, java.math.RoundingMode.HALF_UP);
                case MODE_TOTAL_INCL -> (qty == null || qty.signum() == 0 || gross == null) ? null
                        : entry.divide(qty, 6, java.math.RoundingMode.HALF_UP)
                                .divide(gross, 6, java.math.RoundingMode.HALF_UP);
                default -> entry; // MODE_UNIT_EXCL
            };
        }

        /**
         * Keeps markup and sale in step with the entry price: a sale-driven
         * row recomputes the markup, otherwise the sale follows the markup
         * (rounded by the grid rule). Quiet span.
         */
        private void followPrice() {
            BigDecimal unit = unitPriceExclVat();
            // With no usable positive unit price, nothing is derived. This keeps impliedMarkup
            // away from a zero divisor.
            if (unit == null || unit.signum() <= 0) {
                return;
            }
            quiet = true;
            // When the sale drives the row, a price change recomputes the markup from the fixed
            // sale. Otherwise the sale is recomputed from the markup.
            if (pricing == Pricing.SALE) {
                BigDecimal s = number(sale.getText());
                if (s != null) {
                    markup.setText(plain(impliedMarkup(unit, s)));
                }
            } else {
                // MARKUP and NONE both drive the sale
                BigDecimal m = number(markup.getText());
                if (m != null) {
                    sale.setText(money(grid.roundedSale(unit, m)));
                }
            }
            quiet = false;
        }

        /**
         * Recomputes the sale from the markup under the current rounding
         * rule. Quiet span; returns whether the displayed sale changed.
         */
        boolean reround() {
            BigDecimal unit = unitPriceExclVat();
            BigDecimal m = number(markup.getText());
            if (unit == null || unit.signum() <= 0 || m == null) {
                return false;
            }
            String old = sale.getText();
            String moved = money(grid.roundedSale(unit, m));
            // The comparison is on the formatted text, so a value that only differs beyond two
            // decimals counts as unchanged.
            if (moved.equals(old)) {
                return false;
            }
            quiet = true;
            sale.setText(moved);
            quiet = false;
            return true;
        }

        /** Markup to persist — only when the operator entered the markup. */
        BigDecimal markupToSave() {
            return pricing == Pricing.MARKUP ? number(markup.getText()) : null;
        }

        /** Sale price to persist — only when the operator entered the sale. */
        BigDecimal saleToSave() {
            return pricing == Pricing.SALE ? number(sale.getText()) : null;
        }

        /** Shows the saved line's price in the CURRENT mode. */
        void showLinePrice() {
            if (line == null) {
                return;
            }
            BigDecimal shown = switch (grid.priceMode) {
                case MODE_UNIT_INCL -> line.unitPriceInclVat();
                case MODE_TOTAL_EXCL -> line.lineTotalExclVat();
                case MODE_TOTAL_INCL -> line.lineTotalInclVat();
                default -> line.unitPriceExclVat(); // MODE_UNIT_EXCL
            };
            // The previous quiet flag is restored rather than cleared, because saved() calls this
            // inside its own quiet span.
            boolean was = quiet;
            quiet = true;
            price.setText(plain(shown));
            quiet = was;
        }

        /**
         * Recomputes the row total incl. VAT from quantity, price and mode.
         * Without enough input an unchanged saved row falls back to its
         * recorded totals, anything else shows none.
         */
        void updateTotal() {
            BigDecimal qty = number(quantity.getText());
            BigDecimal p = number(price.getText());
            BigDecimal vat = article != null ? article.vatPercent() : (line == null ? null : line.vatPercent());
            if (qty != null && p != null && vat != null) {
                BigDecimal gross = BigDecimal.ONE.add(vat.movePointLeft(2));
                // Each mode scales the entered price up to a line total incl. VAT. For unit excl.
                // VAT 10 at quantity 2 and 20 % VAT, the total is 10 × 2 × 1.20 = 24.
                BigDecimal t = switch (grid.priceMode) {
                    case MODE_UNIT_INCL -> p.multiply(qty);
                    case MODE_TOTAL_EXCL -> p.multiply(gross);
                    case MODE_TOTAL_INCL -> p;               // price IS the total
                    default -> p.multiply(qty).multiply(gross); // MODE_UNIT_EXCL
                };
                total.setText(money(t));
                totalInclVat = t.setScale(2, java.math.RoundingMode.HALF_UP);
                // The excl-VAT total is derived back from the incl-VAT total, so 24 / 1.20 =
                // 20.00. It is rounded once here, to two decimals.
                totalExclVat = t.divide(gross, 2, java.math.RoundingMode.HALF_UP);
                grid.changed();
                return;
            }
            // A saved row without edits falls back to its recorded totals. A dirty or new row with
            // incomplete input counts as having no total, so the summary does not add a stale
            // figure.
            boolean asSaved = line != null && !dirty;
            total.setText(asSaved ? money(line.lineTotalInclVat()) : "");
            totalInclVat = asSaved ? line.lineTotalInclVat() : null;
            totalExclVat = asSaved ? line.lineTotalExclVat() : null;
            grid.changed();
        }

        /** Highlights the ≡ button when a control record exists. */
        void markControl() {
            boolean any = supplierLot != null || temperature != null
                    || packagingOk != null || labelOk != null
                    || accompanyingDocument != null || controlNote != null;
            control.setStyle(any ? "-fx-font-weight: bold; -fx-text-fill: #1B7A45;" : "");
        }

        /**
         * This row's field in the same column as {@code box} of {@code other},
         * or {@code null} when there is none.
         */
        Node sameBox(DeliveryLinesGrid.Row other, Node box) {
            if (box == other.articleBox) return articleBox;
            if (box == other.quantity) return quantity;
            if (box == other.price) return price;
            if (box == other.markup) return markup;
            if (box == other.sale) return sale;
            if (box == other.batch) return batch;
            if (box == other.expiry || isInside(box, other.expiry)) return expiry; // DatePicker owns editor
            return null;
        }

        private static boolean isInside(Node node, Node parent) {
            for (Node n = node; n != null; n = n.getParent()) {
                if (n == parent) {
                    return true;
                }
            }
            return false;
        }

        private void wire() {
            for (TextField field : List.of(articleBox, quantity, price, markup, sale, batch, expiry.getEditor())) {
                field.textProperty().addListener((obs, old, v) -> {
                    if (!quiet) {
                        grid.changed();
                    }
                });
                // tell the host once focus has settled outside this row
                // (deferred: focus passes through intermediate nodes first)
                field.focusedProperty().addListener((obs, was, now) -> {
                    // Focus loss is checked only after focus settles. Moving between fields of the
                    // same row does not report leaving it.
                    if (was && !now) {
                        Platform.runLater(() -> {
                            var owner = box.getScene() == null ? null : box.getScene().getFocusOwner();
                            if (owner == null || !isInside(owner, box)) {
                                grid.host.leftRow(this);
                            }
                        });
                    }
                });
            }
            // typing in the article box drops the picked article and starts
            // a debounced search
            articleBox.textProperty().addListener((obs, old, v) -> {
                if (quiet) {
                    return;
                }
                // Typing over a picked or saved article detaches it. On a saved row this counts as
                // an edit.
                if (article != null || line != null) {
                    article = null;
                    unit.setText("");
                    if (line != null) {
                        dirty = true;
                    }
                }
                grid.activeRow = this;
                debounce.stop();
                if (v == null || v.isBlank()) {
                    return;
                }
                // The search captures the text as typed at this keystroke. Each new keystroke
                // restarts the 250 ms pause, so only the last text is searched.
                debounce.setOnFinished(e -> grid.host.search(this, v.trim(), false));
                debounce.playFromStart();
                return;
            });
            // Enter on the article box: jump to quantity when an article is
            // already picked, otherwise search right away
            articleBox.setOnAction(e -> {
                debounce.stop();
                var t = articleBox.getText() == null ? "" : articleBox.getText().trim();
                grid.activeRow = this;
                // Enter skips the search when the row already has an article that is still valid:
                // either one freshly picked, or the saved line's own article on a clean row.
                if (articleId() != null && (article != null || !dirty)) {
                    grid.focusLater(quantity);
                } else if (!t.isEmpty()) {
                    grid.host.search(this, t, true);
                }
            });
            articleBox.focusedProperty().addListener((obs, was, now) -> {
                if (now) {
                    grid.activeRow = this;
                }
            });
            // editing a saved row marks it dirty; the total and pricing follow
            for (TextField field : List.of(quantity, price, batch)) {
                field.textProperty().addListener((obs, old, v) -> {
                    if (!quiet) {
                        if (line != null) {
                            dirty = true;
                        }
                        updateTotal();
                        // The batch number does not affect price, so it only updates the total and
                        // dirty state.
                        if (field != batch) {
                            followPrice();
                        }
                    }
                });
            }
            // markup entered → sale follows, rounded by the grid rule
            markup.textProperty().addListener((obs, old, v) -> {
                if (quiet) {
                    return;
                }
                pricing = Pricing.MARKUP;
                BigDecimal unit = unitPriceExclVat();
                BigDecimal m = number(v);
                quiet = true;
                // With an unknown unit price or an unparseable markup, the sale text is left as it
                // is.
                sale.setText(unit == null || m == null ? sale.getText()
                        : money(grid.roundedSale(unit, m)));
                quiet = false;
            });
            // sale entered → markup computed from it
            sale.textProperty().addListener((obs, old, v) -> {
                if (quiet) {
                    return;
                }
                pricing = Pricing.SALE;
                BigDecimal unit = unitPriceExclVat();
                BigDecimal s = number(v);
                quiet = true;
                markup.setText(unit == null || s == null || unit.signum() <= 0
                        ? markup.getText() : plain(impliedMarkup(unit, s)));
                quiet = false;
            });
            expiry.valueProperty().addListener((obs, old, v) -> {
                if (!quiet && line != null) {
                    dirty = true;
                }
            });
            // Enter moves to the next field of the row
            quantity.setOnAction(e -> grid.focusLater(price));
            price.setOnAction(e -> grid.focusLater(markup));
            markup.setOnAction(e -> grid.focusLater(batch));
            batch.setOnAction(e -> grid.focusLater(expiry.getEditor()));
            // Enter in the date editor commits the typed date and moves on
            expiry.getEditor().addEventHandler(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.ENTER) {
                    // The event is consumed so the DatePicker does not handle Enter itself. The
                    // commit runs later, after the picker has processed the key press.
                    e.consume();
                    Platform.runLater(() -> {
                        commitDate();
                        grid.focusLater(sale);
                    });
                }
            });
            // Enter on the last field saves the row and moves to the pending row
            sale.setOnAction(e -> {
                // The typed date is committed first, so save reads the picker value and not stale
                // text.
                commitDate();
                if (grid.host.save(this)) {
                    grid.focusEmptyRow();
                }
            });
            // Up/Down move to the same column of the neighbouring row; the
            // date editor moves as its DatePicker
            for (Node n : List.of(articleBox, quantity, price, markup, sale, batch, expiry.getEditor())) {
                n.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                    if (e.getCode() == KeyCode.UP || e.getCode() == KeyCode.DOWN) {
                        // While the calendar popup is open, the arrow keys are left to the popup.
                        if (n == expiry.getEditor() && expiry.isShowing()) {
                            return; // ↑↓ walks the calendar while the popup is open
                        }
                        e.consume();
                        // The date editor is passed as its DatePicker, because sameBox matches the
                        // picker, not its inner editor.
                        grid.moveVertically(this, n == expiry.getEditor() ? expiry : n,
                                e.getCode() == KeyCode.UP ? -1 : 1);
                    } else if (e.getCode() == KeyCode.ESCAPE && n == articleBox
                            && line == null) {
                        // NEW row: Esc clears the box
                        articleBox.clear();
                        article = null;
                        unit.setText("");
                    }
                });
            }
            remove.setOnAction(e -> {
                if (line != null) {
                    // removing a saved line goes through the host
                    grid.host.remove(this);
                    return;
                }
                // The trailing pending row is never removed, so the grid always keeps an entry
                // row.
                if (isLast()) {
                    // the trailing pending row is emptied instead of removed
                    clearNew();
                    return;
                }
                grid.rowList.remove(this);
                grid.rows.getChildren().remove(box);
                grid.renumber();
            });
            control.setOnAction(e -> editControl());
        }

        /**
         * Parses the date editor's text into the picker value; unparseable
         * text is left as it is.
         */
        void commitDate() {
            String t = expiry.getEditor().getText();
            java.time.LocalDate parsed = (t == null || t.isBlank()) ? null : grid.dateConverter.fromString(t);
            // Unparseable text is kept in the editor and the old picker value stays in force. A
            // blank text clears the value.
            if (t != null && !t.isBlank() && parsed == null) {
                return;
            }
            if (!java.util.Objects.equals(parsed, expiry.getValue())) {
                expiry.setValue(parsed);
            }
        }

        /** Empties the pending row back to a blank starter, control record included. */
        private void clearNew() {
            quiet = true;
            articleBox.clear();
            quantity.clear();
            price.clear();
            markup.clear();
            sale.clear();
            batch.clear();
            expiry.setValue(null);
            quiet = false;
            pricing = Pricing.NONE;
            articleMarkup = null;
            articleSale = null;
            article = null;
            unit.setText("");
            total.setText("");
            totalInclVat = null;
            totalExclVat = null;
            supplierLot = null;
            temperature = null;
            packagingOk = null;
            labelOk = null;
            accompanyingDocument = null;
            controlNote = null;
            markControl();
            grid.changed();
        }

        /**
         * Dialog for the row's incoming control: supplier lot, temperature,
         * packaging, label, accompanying document and note. A saved line is
         * saved again right away.
         */
        private void editControl() {
            var dialog = new javafx.scene.control.Dialog<javafx.scene.control.ButtonType>();
            dialog.setTitle("Входящ контрол");
            dialog.setHeaderText(articleName() == null ? "Входящ контрол на реда" : articleName());
            if (box.getScene() != null) {
                dialog.initOwner(box.getScene().getWindow());
            }

            var lot = new TextField(supplierLot == null ? "" : supplierLot);
            lot.setPromptText("ако е различен");
            var temp = new TextField(temperature == null ? "" : plain(temperature).replace('.', ','));
            temp.setPromptText("°C");
            var packaging = new javafx.scene.control.ComboBox<>(
                    javafx.collections.FXCollections.observableArrayList("-", "цяла", "повредена"));
            // Combo index 0 means unknown (null), 1 means true and 2 means false. The same mapping
            // is read back after the dialog.
            packaging.getSelectionModel().select(packagingOk == null ? 0 : (packagingOk ? 1 : 2));
            var labelBox = new javafx.scene.control.ComboBox<>(
                    javafx.collections.FXCollections.observableArrayList("-", "четлив", "нечетлив"));
            labelBox.getSelectionModel().select(labelOk == null ? 0 : (labelOk ? 1 : 2));
            var document = new TextField(accompanyingDocument == null ? "" : accompanyingDocument);
            document.setPromptText("декларация, ВСД №…");
            var note = new TextField(controlNote == null ? "" : controlNote);
            note.setPromptText("по избор");

            var form = new javafx.scene.layout.GridPane();
            form.setHgap(10);
            form.setVgap(8);
            form.addRow(0, new Label("Лот на доставчика:"), lot);
            form.addRow(1, new Label("Температура:"), temp);
            form.addRow(2, new Label("Опаковка:"), packaging);
            form.addRow(3, new Label("Етикет:"), labelBox);
            form.addRow(4, new Label("Придружителен документ:"), document);
            form.addRow(5, new Label("Бележка от контрола:"), note);
            dialog.getDialogPane().setContent(form);
            var ok = new javafx.scene.control.ButtonType("Запиши",
                    javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(ok,
                    new javafx.scene.control.ButtonType("Отказ", javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE));
            if (dialog.showAndWait().orElse(null) != ok) {
                return;
            }

            // temperature must be a number within ±99.9 °C
            BigDecimal t = number(temp.getText());
            // The limit is inclusive, so 99.9 and -99.9 pass, while 100 and any non-number are
            // rejected and nothing is stored.
            if (!temp.getText().isBlank() && (t == null || t.abs().compareTo(new BigDecimal("99.9")) > 0)) {
                grid.host.say("Температурата е число в °C (напр. 4 или -18).", true);
                return;
            }
            supplierLot = blankToNull(lot.getText());
            temperature = t;
            packagingOk = packaging.getSelectionModel().getSelectedIndex() == 1 ? Boolean.TRUE
                    : packaging.getSelectionModel().getSelectedIndex() == 2 ? Boolean.FALSE : null;
            labelOk = labelBox.getSelectionModel().getSelectedIndex() == 1 ? Boolean.TRUE
                    : labelBox.getSelectionModel().getSelectedIndex() == 2 ? Boolean.FALSE : null;
            accompanyingDocument = blankToNull(document.getText());
            controlNote = blankToNull(note.getText());
            markControl();
            // A saved line's control record is persisted immediately. A new row carries it until
            // the row itself is saved.
            if (line != null) {
                dirty = true;
                grid.host.save(this);
            }
        }

    }

    // === grid-level behaviour ===

    DeliveryLinesGrid(DeliveryLinesGrid.Host host, javafx.util.StringConverter<java.time.LocalDate> dateConverter) {
        super(0);
        this.host = host;
        this.dateConverter = dateConverter;
        getStyleClass().add("delivery-lines");
        var markupHead = label("Надц. %");
        markupHead.setTooltip(new Tooltip("Надценка в % върху доставната цена без ДДС"));
        var saleHead = label("Прод. цена");
        saleHead.setTooltip(new Tooltip("Продажната цена на артикула след тази доставка"));
        var header = rowBox(label("№"), label("Артикул (баркод, PLU или име)"), label("Мярка"),
                label("Кол-во"), label("Цена"), markupHead, saleHead, label("Партида"),
                label("Годно до"), label("Общо с ДДС"), label(""));
        header.getStyleClass().add("delivery-lines-header");
        header.setPadding(new Insets(0, 0, 2, 0));
        header.getChildren().forEach(n -> ((Label) n).getStyleClass().add("text-muted"));
        // the header sits in its own scroller whose horizontal position is
        // bound to the body's
        var headerScroller = new javafx.scene.control.ScrollPane(header);
        headerScroller.setFitToWidth(true);
        headerScroller.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        headerScroller.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        headerScroller.getStyleClass().add("edge-to-edge");
        headerScroller.setMinHeight(javafx.scene.layout.Region.USE_PREF_SIZE);
        // The header has no scrollbars of its own. Binding its hvalue keeps the header columns
        // aligned with the body when it scrolls sideways.
        headerScroller.hvalueProperty().bind(scroller.hvalueProperty());
        scroller.setFitToWidth(true);
        scroller.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroller.getStyleClass().add("edge-to-edge");
        rows.setPadding(new Insets(2, 0, 2, 0));
        javafx.scene.layout.VBox.setVgrow(scroller, javafx.scene.layout.Priority.ALWAYS);
        getChildren().addAll(headerScroller, scroller);
    }

    /**
     * Populates the grid from saved lines and, when {@code editable}, adds a
     * trailing pending row.
     */
    void setLines(List<PurchaseInvoiceLineResponse> lines, boolean editable) {
        this.editable = editable;
        rowList.clear();
        rows.getChildren().clear();
        activeRow = null;
        for (PurchaseInvoiceLineResponse l : lines) {
            DeliveryLinesGrid.Row row = Row.saved(this, l);
            addRow(row);
            // Pricing lookup is requested per saved row after the row is placed in the grid.
            host.pricingOf(row);
        }
        if (editable) {
            addRow(new Row(this));
        }
        renumber();
    }

    /** Switches the price mode; unchanged saved rows re-show their price in it. */
    void setPriceMode(String mode) {
        priceMode = mode == null ? MODE_UNIT_EXCL : mode;
        for (DeliveryLinesGrid.Row row : rowList) {
            // Only clean saved rows are re-expressed in the new mode. Edited rows keep the
            // operator's number, which is then read in the new mode.
            if (row.line != null && !row.dirty) {
                row.showLinePrice();
            }
            row.updateTotal();
        }
    }

    String priceMode() {
        return priceMode;
    }

    /**
     * Applies a rounding rule and re-rounds every row's sale; returns the
     * saved rows whose displayed sale changed.
     */
    java.util.List<DeliveryLinesGrid.Row> setRounding(ArticleView.PriceRounding newRounding) {
        rounding = newRounding == null ? ArticleView.PriceRounding.NONE : newRounding;
        var moved = new java.util.ArrayList<DeliveryLinesGrid.Row>();
        for (DeliveryLinesGrid.Row row : rowList) {
            // The check runs reround() first on every row, so new rows are also re-rounded but are
            // not reported.
            if (row.reround() && row.line != null) {
                moved.add(row);
            }
        }
        return moved;
    }

    /** Current grid-wide rounding rule. */
    ArticleView.PriceRounding rounding() {
        return rounding;
    }

    /** Unit cost + markup → displayed sale under the CURRENT rounding rule. */
    BigDecimal roundedSale(BigDecimal unitExcl, BigDecimal markupPercent) {
        return rounding.apply(salePriceFor(unitExcl, markupPercent));
    }

    /** The last active row, else a blank one. */
    DeliveryLinesGrid.Row targetRow() {
        if (activeRow != null && rowList.contains(activeRow)) {
            return activeRow;
        }
        return emptyRow();
    }

    /**
     * Finds the pending row (or appends one) when editable — a read-only
     * grid without one returns {@code null}.
     */
    DeliveryLinesGrid.Row emptyRow() {
        for (DeliveryLinesGrid.Row row : rowList) {
            // The first row with neither a saved line nor a picked article counts as the pending
            // row. This may be one that is not last.
            if (row.line == null && row.article == null) {
                return row;
            }
        }
        if (!editable) {
            return null;
        }
        DeliveryLinesGrid.Row row = new Row(this);
        addRow(row);
        renumber();
        return row;
    }

    /**
     * Binds a resolved article to the row, adds a new pending row when it
     * was the last one and moves focus to the quantity.
     */
    void applyArticle(DeliveryLinesGrid.Row row, ArticleResponse article) {
        if (row == null || article == null) {
            return;
        }
        row.setArticle(article);
        if (row.isLast()) {
            addRow(new Row(this));
            renumber();
        }
        focusLater(row.quantity);
    }

    /** Focuses the pending row's article box. */
    void focusEmptyRow() {
        DeliveryLinesGrid.Row row = emptyRow();
        if (row != null) {
            focusLater(row.articleBox);
        }
    }

    /** Focuses the target row's article box; nothing when there is none. */
    void focusActiveSearch() {
        DeliveryLinesGrid.Row row = targetRow();
        if (row != null) {
            focusLater(row.articleBox);
        }
    }

    /** Drafts of all touched rows. */
    List<DeliveryDrafts.DraftRow> drafts() {
        return draftsExcept(null);
    }

    /** Drafts of every touched row except {@code left}. */
    List<DeliveryDrafts.DraftRow> draftsExcept(DeliveryLinesGrid.Row left) {
        var out = new java.util.ArrayList<DeliveryDrafts.DraftRow>();
        for (DeliveryLinesGrid.Row row : rowList) {
            if (row == left) {
                continue;
            }
            DeliveryDrafts.DraftRow d = row.toDraft();
            if (d != null) {
                out.add(d);
            }
        }
        return out;
    }

    /**
     * Restores drafts onto the grid: a draft of a saved line goes onto that
     * line's row (and is dropped when the line is gone), a new-line draft
     * becomes a row before the pending one.
     */
    void restore(List<DeliveryDrafts.DraftRow> drafts,
                 java.util.Map<UUID, ArticleResponse> articles) {
        if (!editable) {
            return;
        }
        for (DeliveryDrafts.DraftRow d : drafts) {
            DeliveryLinesGrid.Row target = null;
            if (d.lineId() != null) {
                for (DeliveryLinesGrid.Row r : rowList) {
                    // No break is used, so if duplicate line ids ever appeared, the last match
                    // would win.
                    if (r.line != null && d.lineId().equals(r.line.id())) {
                        target = r;
                    }
                }
            }
            if (target == null && d.lineId() != null) {
                // the draft's line no longer exists
                continue;
            }
            if (target == null) {
                target = new Row(this);
                // before the trailing pending row
                int at = Math.max(0, rowList.size() - 1);
                rowList.add(at, target);
                rows.getChildren().add(at, target.box);
            }
            UUID articleId = d.articleId();
            target.applyDraft(d, articleId == null ? null : articles.get(articleId));
        }
        // This guarantees a pending row after a restore, even when drafts filled the old one.
        if (emptyRow() == null) {
            addRow(new Row(this));
        }
        renumber();
    }

    /** Snapshot of the current rows. */
    List<DeliveryLinesGrid.Row> rows() {
        return java.util.List.copyOf(rowList);
    }

    /** Replaces a row in place with one hydrated from the saved line. */
    void replaceWithSaved(DeliveryLinesGrid.Row stale, PurchaseInvoiceLineResponse fresh) {
        int at = rowList.indexOf(stale);
        if (at < 0) {
            return;
        }
        DeliveryLinesGrid.Row row = Row.saved(this, fresh);
        rowList.set(at, row);
        rows.getChildren().set(at, row.box);
        renumber();
        // The active-row pointer is carried over so that targetRow() keeps addressing the
        // replacement.
        if (activeRow == stale) {
            activeRow = row;
        }
        host.pricingOf(row);
    }


    private void addRow(DeliveryLinesGrid.Row row) {
        rowList.add(row);
        rows.getChildren().add(row.box);
    }

    private void renumber() {
        for (int i = 0; i < rowList.size(); i++) {
            rowList.get(i).number.setText(String.valueOf(i + 1));
        }
        changed();
    }

    /** Called whenever the grid's content changes. */
    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }

    /**
     * Totals over the rows with an article; {@code unsaved} counts new and
     * dirty rows.
     */
    record Summary(int articles, int unsaved, BigDecimal quantity,
                   BigDecimal totalInclVat, BigDecimal totalExclVat) {

    }

    Summary summary() {
        int articles = 0;
        int unsaved = 0;
        BigDecimal quantity = BigDecimal.ZERO;
        BigDecimal incl = BigDecimal.ZERO;
        BigDecimal excl = BigDecimal.ZERO;
        for (DeliveryLinesGrid.Row row : rowList) {
            if (row.articleId() == null) {
                continue;
            }
            articles++;
            // Only rows with an article count. A new row or a dirty saved row counts as unsaved.
            // Quantities are summed across all such rows regardless of unit of measure.
            if (row.line == null || row.dirty) {
                unsaved++;
            }
            BigDecimal q = number(row.quantity.getText());
            if (q != null) {
                quantity = quantity.add(q);
            }
            if (row.totalInclVat != null) {
                incl = incl.add(row.totalInclVat);
            }
            if (row.totalExclVat != null) {
                excl = excl.add(row.totalExclVat);
            }
        }
        return new Summary(articles, unsaved, quantity, incl, excl);
    }

    private void moveVertically(DeliveryLinesGrid.Row from, javafx.scene.Node box, int step) {
        int at = rowList.indexOf(from) + step;
        if (at < 0 || at >= rowList.size()) {
            return;
        }
        javafx.scene.Node target = rowList.get(at).sameBox(from, box);
        if (target != null) {
            focusLater(target);
        }
    }

    private void focusLater(javafx.scene.Node node) {
        // Focus is deferred until the current event finishes, so listeners that are changing rows
        // do not fight over focus.
        javafx.application.Platform.runLater(() -> {
            node.requestFocus();
            if (node instanceof javafx.scene.control.TextInputControl text) {
                text.selectAll();
            }
            // keep the focused row visible
            scrollIntoView(node);
        });
    }

    private void scrollIntoView(javafx.scene.Node node) {
        javafx.scene.Node rowBox = node;
        // Climbs from the node to its row box, a direct child of rows. A node outside the body
        // gives null and no scroll.
        while (rowBox != null && rowBox.getParent() != rows) {
            rowBox = rowBox.getParent();
        }
        if (rowBox == null) {
            return;
        }
        double contentHeight = rows.getBoundsInLocal().getHeight();
        double viewport = scroller.getViewportBounds().getHeight();
        // When all rows fit in the viewport, no scroll is needed. Returning here also avoids
        // dividing by zero below.
        if (contentHeight <= viewport) {
            return;
        }
        javafx.geometry.Bounds b = rowBox.getBoundsInParent();
        // Worked example: with content 1000, viewport 400 and vvalue 0.5, the visible top is 0.5 ×
        // 600 = 300. A row spanning 250–280 then sets vvalue to 250/600.
        double top = scroller.getVvalue() * (contentHeight - viewport);
        if (b.getMinY() < top) {
            scroller.setVvalue(b.getMinY() / (contentHeight - viewport));
        } else if (b.getMaxY() > top + viewport) {
            scroller.setVvalue((b.getMaxY() - viewport) / (contentHeight - viewport));
        }
    }

    private static Label label(String text) {
        var label = new Label(text);
        label.setMinWidth(0);
        return label;
    }

    /** Lays out one grid line; header and rows share it so the columns align. */
    private static HBox rowBox(Node number, Node article, Node unit, Node quantity, Node price, Node markup,
                               Node sale, Node batch, Node expiry, Node total, Node actions) {
        size(number, NUMBER_WIDTH);
        size(unit, UNIT_WIDTH);
        size(quantity, QUANTITY_WIDTH);
        size(price, PRICE_WIDTH);
        size(markup, MARKUP_WIDTH);
        size(sale, SALE_WIDTH);
        size(batch, BATCH_WIDTH);
        size(expiry, EXPIRY_WIDTH);
        size(total, TOTAL_WIDTH);
        size(actions, ACTIONS_WIDTH);
        if (article instanceof Region r) {
            r.setMinWidth(ARTICLE_MIN_WIDTH);
            r.setMaxWidth(Double.MAX_VALUE);
        }
        HBox.setHgrow(article, Priority.ALWAYS);
        // the sale column is placed after the total
        var box = new HBox(6, number, article, unit, quantity, price, markup, batch, expiry, total, sale, actions);
        box.setAlignment(Pos.CENTER_LEFT);
        // sum of the column widths plus the gaps
        box.setMinWidth(926);
        return box;
    }

    private static void size(Node node, double width) {
        if (node instanceof Region r) {
            r.setMinWidth(width);
            r.setPrefWidth(width);
            r.setMaxWidth(width);
        }
    }

    static final double NUMBER_WIDTH = 26;
    static final double UNIT_WIDTH = 38;
    static final double QUANTITY_WIDTH = 70;
    static final double PRICE_WIDTH = 80;
    static final double MARKUP_WIDTH = 64;
    static final double SALE_WIDTH = 78;
    static final double BATCH_WIDTH = 96;
    static final double EXPIRY_WIDTH = 112;
    static final double TOTAL_WIDTH = 76;
    static final double ACTIONS_WIDTH = 66;
    static final double ARTICLE_MIN_WIDTH = 160;

    /**
     * Price entry modes: how the entered number reads; the grid normalizes
     * it to a unit price excl. VAT.
     */
    static final String MODE_UNIT_EXCL = "Ед. цена без ДДС";
    static final String MODE_UNIT_INCL = "Ед. цена с ДДС";
    static final String MODE_TOTAL_EXCL = "Сума без ДДС";
    static final String MODE_TOTAL_INCL = "Сума с ДДС";
    /** Display order of the price modes. */
    static final List<String> PRICE_MODES = List.of(
            MODE_UNIT_EXCL, MODE_UNIT_INCL, MODE_TOTAL_EXCL, MODE_TOTAL_INCL);

    static final String SEARCH_PROMPT = "Баркод, PLU или име…";

    // === search ranking ===

    /**
     * Orders search results: exact barcode/PLU hits first, then names
     * starting with the term, then names containing it, then the rest.
     */
    static List<ArticleResponse> rank(String term, List<ArticleResponse> found) {
        String t = term == null ? "" : term.trim();
        String lower = t.toLowerCase(Locale.ROOT);
        List<ArticleResponse> out = new java.util.ArrayList<>(found == null ? List.<ArticleResponse>of() : found);
        // List.sort is stable, so articles with the same rank keep the order in which they were
        // found.
        out.sort(Comparator.comparingInt(article -> rankOf(article, t, lower)));
        return out;
    }

    private static int rankOf(ArticleResponse article, String term, String lower) {
        if (exactCode(article, term)) {
            return 0;
        }
        String name = article.name() == null ? "" : article.name().toLowerCase(Locale.ROOT);
        String display = article.displayName() == null ? "" : article.displayName().toLowerCase(Locale.ROOT);
        if (!lower.isEmpty() && (name.startsWith(lower) || display.startsWith(lower))) {
            return 1;
        }
        if (!lower.isEmpty() && (name.contains(lower) || display.contains(lower))) {
            return 2;
        }
        return 3;
    }

    /** Whether the term is one of the article's barcodes or its PLU (leading zeros ignored). */
    static boolean exactCode(ArticleResponse article, String term) {
        if (term == null || term.isBlank()) {
            return false;
        }
        String t = term.trim();
        if (article.barcodes() != null && article.barcodes().contains(t)) {
            return true;
        }
        // Only all-digit terms are compared with the PLU. Leading zeros are stripped, but one
        // digit is kept, so "0042" matches PLU 42 and "000" matches 0. Barcodes must match
        // exactly.
        return article.pluCode() != null && t.matches("\\d+")
                && t.replaceFirst("^0+(?=\\d)", "").equals(String.valueOf(article.pluCode()));
    }

    /** The single exact-code hit among the results, or {@code null} when none or several. */
    static ArticleResponse onlyExactCode(String term, List<ArticleResponse> found) {
        ArticleResponse only = null;
        for (ArticleResponse article : found == null ? List.<ArticleResponse>of() : found) {
            if (exactCode(article, term)) {
                // A second exact hit makes the result ambiguous, so it returns null.
                if (only != null) {
                    return null;
                }
                only = article;
            }
        }
        return only;
    }

    // === rules ===

    /**
     * The retail sale price implied by a delivery: the excl-VAT cost grown
     * by the markup percent, rounded to cents.
     */
    static BigDecimal salePriceFor(BigDecimal unitCostExclVat,
                                   BigDecimal markupPercent) {
        // Worked example: cost 10.00 with a 25 % markup gives 10.00 × 1.25 = 12.50. The result is
        // always rounded to two decimals, before any grid rounding rule is applied.
        return unitCostExclVat
                .multiply(BigDecimal.ONE.add(markupPercent.movePointLeft(2)))
                .setScale(2, java.math.RoundingMode.HALF_UP);
    }

    /** The markup (%) that maps {@code unitCostExclVat} onto {@code salePrice}. */
    static BigDecimal impliedMarkup(BigDecimal unitCostExclVat,
                                    BigDecimal salePrice) {
        // Worked example: cost 10.00 and sale 12.50 give (12.50 - 10.00) / 10.00 = 0.250000, which
        // becomes 25.00 %. A zero cost would make the division throw, so callers only pass a
        // positive cost.
        return salePrice.subtract(unitCostExclVat)
                .divide(unitCostExclVat, 6, java.math.RoundingMode.HALF_UP)
                .movePointRight(2)
                .setScale(2, java.math.RoundingMode.HALF_UP);
    }

    // === number formats ===

    /** Parses a numeric field, empty/malformed -> {@code null}. */
    static BigDecimal number(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            // Spaces are stripped and a comma becomes the decimal point, so "1 234,5" parses as
            // 1234.5; anything BigDecimal still rejects yields null rather than an exception.
            return new BigDecimal(text.trim().replace(" ", "").replace(",", "."));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Plain decimal for an input field (no grouping separators). */
    private static String plain(BigDecimal value) {
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    /** Grid cell/total money — two decimals, plain. */
    static String money(BigDecimal value) {
        return value == null ? "" : value.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /** Short label for a unit-of-measure code; unknown codes are shown as they are. */
    static String unitLabel(String code) {
        if (code == null) {
            return "";
        }
        return switch (code) {
            case "PIECE" -> "бр.";
            case "LITER" -> "л.";
            case "KILOGRAM" -> "кг.";
            case "METER" -> "м.";
            case "PACK" -> "стек";
            default -> code;
        };
    }
}
