/*
 * A JavaFX screen for supplier deliveries (purchase invoices). The left side stacks a delivery
 * list, filtered by chips to pending or all, over an article picker. The right side shows either
 * the form that starts a new delivery or the editor of one open document. `currentInvoice` holds
 * the last server state of that document and is the baseline for every change check. The lines
 * grid reports back through `GridHost`: row searches fill the picker, rows save when the cursor
 * leaves them, and header fields save on focus loss. Every server call goes through `runAsync`,
 * and sequence counters or invoice-id checks drop replies that arrive for an older search or
 * another document.
 */
package bg.market.desktop.ui;

import bg.market.desktop.OperatorMemory;
import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.AddInvoiceLineRequest;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticlePriceUpdateRequest;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.BankPaymentResponse;
import bg.market.desktop.dto.CompanyProfileResponse;
import bg.market.desktop.dto.FieldCandidateResponse;
import bg.market.desktop.dto.LocationDtos;
import bg.market.desktop.dto.NameDtos;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.PurchaseInvoiceLineResponse;
import bg.market.desktop.dto.PurchaseInvoiceResponse;
import bg.market.desktop.dto.PurchaseInvoiceStatus;
import bg.market.desktop.dto.SupplierArticleResponse;
import bg.market.desktop.dto.UpdateDocumentDetailsRequest;
import bg.market.desktop.dto.WarehouseDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * Deliveries: the current delivery (a pending invoice) is the detail; the left
 * side lists the deliveries ({@code Чакащи}: only the open ones, {@code Всички}:
 * all of them) or, under {@code Артикули}, the articles for a line.
 */
public final class PurchaseView extends BorderPane implements ModuleSection {

  /**
   * Every backend read and write goes through this client, always from a worker thread started by
   * `runAsync` or by the IBAN check, never on the FX thread.
   */
  private final ApiClient api;
  private final AuthSession session;
  /**
   * Holds the left pane and the detail; its close button runs `closeContent`, and
   * `setCloseRowLead` puts the document title on that same row.
   */
  private final ListDetailSplit split;
  /**
   * All messages from `showStatus` land here; `closeContent` and `openNewDocumentForm` clear it.
   */
  private final StatusBanner banner = new StatusBanner();
  private final Button newDocumentButton = new Button("+ Нова доставка");

  // LEFT: pending or all documents, or the articles, chosen by one chip row.
  private final ListView<PurchaseInvoiceResponse> documentsList = new ListView<>();
  /**
   * `loadDocuments` switches this text between the pending and the all-deliveries wording, so an
   * empty list names the filter that produced it.
   */
  private final Label documentsPlaceholder = new Label(NO_PENDING_TEXT);
  /**
   * The three chips share one `ToggleGroup` built in `buildDocumentsPane`, so selecting one
   * deselects the others; `showLeft` also sets them from code.
   */
  private final ToggleButton pendingToggle = new ToggleButton("Чакащи");
  private final ToggleButton allToggle = new ToggleButton("Всички");
  private final ToggleButton articlesToggle = new ToggleButton("Артикули");
  /**
   * Holds `ArticleChoice` entries from a row search, a group pick or the supplier's history; a
   * click or Enter hands the selected one to `pickArticle`.
   */
  private final ListView<ArticleChoice> articlesList = new ListView<>();
  private final Label articlesCaption = new Label();
  private final Label articlesPlaceholder = new Label(NO_DELIVERY_OPEN_TEXT);
  // Articles of a chosen group, for the open delivery.
  private final ComboBox<ArticleGroupResponse> groupPickerCombo = new ComboBox<>();
  /**
   * Built by `buildArticlesPane` and stacked over `documentsList`; `showLeft` makes exactly one of
   * the two visible and managed.
   */
  private VBox articlesPane;
  private ListPane documentsPane;  // built in the constructor
  /**
   * Shared ticket for every article search (row search, group pick, supplier history). Each search
   * increments it and keeps its own value; a reply whose value no longer matches is dropped. Only
   * the newest of overlapping searches fills the list, and `closeContent` bumps it to drop replies
   * still in flight.
   */
  private long searchSeq;
  /**
   * The supplier whose history was last loaded into the article list. `showSupplierArticles` skips
   * the reload for the same supplier; it is reset to null on close and on a new form, so the next
   * document loads again.
   */
  private java.util.UUID articlesSupplierId;

  // NEW DELIVERY FORM
  private final TextField supplierSearchField = new TextField();
  /**
   * Results of the supplier search; the selection listener in `wireOnce` copies the chosen partner
   * into `selectedSupplierForNewDoc`.
   */
  private final ListView<PartnerResponse> supplierResults = new ListView<>();
  private final TextField withdrawAmountField = new TextField();
  /**
   * Required by `createPendingInvoice`. It follows the list selection, and `openNewSupplierByEik`
   * also sets it directly after a supplier is registered.
   */
  private PartnerResponse selectedSupplierForNewDoc;
  /**
   * Each keystroke restarts this 300 ms pause, so only the text left after a pause in typing
   * reaches `searchSuppliers`.
   */
  private final PauseTransition supplierDebounce =
      new PauseTransition(Duration.millis(300));

  // EXISTING DOCUMENT
  private PurchaseInvoiceResponse currentInvoice;
  private final Label docSupplierLabel = new Label();
  /**
   * Filled by `fillSupplierCard`; kept across repaints of the same document.
   */
  private final FlowPane supplierCard = new FlowPane(14, 2);
  private final TextField invoiceNumberField = new TextField();
  private final DatePicker deliveryDatePicker = new DatePicker();
  private final DeliveryInvoiceDate invoiceDateBox = new DeliveryInvoiceDate();
  private final TextField transportTypeField = new TextField();
  private final TextField registrationNumberField = new TextField();
  /**
   * Holds the codes CASH and BANK; the converter in `wireOnce` turns them into the shown labels.
   */
  private final ComboBox<String> paymentMethodBox =
      new ComboBox<>(FXCollections.observableArrayList("CASH", "BANK"));
  /**
   * The payment code last known to be on the server. A box value that differs from it counts as a
   * change, and only then is the payment sent in a header request.
   */
  private String paymentMethodShown;
  private final Button saveDocumentButton = new Button("Запази документа");
  private final Label linesTotalLabel = new Label();
  private final Label remainingLabel = new Label();
  private final Button completeButton = new Button("Приключи документа");
  /**
   * The editable lines; it calls back into this view through the `GridHost` given in the
   * constructor.
   */
  private final DeliveryLinesGrid grid;
  /**
   * `saveRow` reads the chosen mode text: one starting with "Сума" is a line total, and one
   * containing "без ДДС" excludes VAT.
   */
  private final ComboBox<String> priceModeCombo =
      new ComboBox<>(FXCollections.observableArrayList(DeliveryLinesGrid.PRICE_MODES));
  private final Button newArticleButton = new Button("Създай артикул…");
  // The document the price mode was last reset for.
  private java.util.UUID priceModeDocumentId;
  /**
   * Chooses how the grid rounds sale prices; changes are stored under `ROUNDING_KEY` and pushed to
   * saved rows by `roundSavedRows`.
   */
  private final ComboBox<ArticleView.PriceRounding> roundingCombo =
      new ComboBox<>(FXCollections.observableArrayList(
          ArticleView.PriceRounding.values()));
  /**
   * `OperatorMemory` key under which the chosen rounding's enum name is kept between sessions.
   */
  static final String ROUNDING_KEY = "purchases.rounding";

  /** The saved rounding; an unknown value falls back to none. */
  private static ArticleView.PriceRounding roundingFromMemory() {
    try {
      // The default handed to `recall` is NONE's own name, so a missing entry parses to NONE
      // without reaching the catch.
      return ArticleView.PriceRounding.valueOf(OperatorMemory.recall(ROUNDING_KEY,
          ArticleView.PriceRounding.NONE.name()));
    } catch (IllegalArgumentException unknown) {
      return ArticleView.PriceRounding.NONE;
    }
  }

  /** Sends the re-rounded sale prices of the saved rows to their articles. */
  private void roundSavedRows(List<DeliveryLinesGrid.Row> moved) {
    // With nothing moved, or no pending document open, no price is sent and the rows keep their
    // current `articleSale`.
    if (moved.isEmpty() || currentInvoice == null
        || currentInvoice.status() != PurchaseInvoiceStatus.PENDING) {
      return;
    }
    // This reason text goes with every price change and names the supplier and the new rounding.
    var reason = "Доставка от " + currentInvoice.supplierName()
        + " (закръгляне " + roundingCombo.getValue() + ")";
    List<RepricedArticle> wanted = new ArrayList<>();
    for (var row : moved) {
      // Rows whose sale text does not parse, or that have no article yet, are left out; for
      // example, a row with an article but an empty sale field sends nothing.
      BigDecimal sale = DeliveryLinesGrid.number(row.sale.getText());
      if (sale != null && row.articleId() != null) {
        wanted.add(new RepricedArticle(row.articleId(), row.articleName(), sale, row));
      }
    }
    // Both lists are filled on the worker thread and read back in the FX callback, hence the
    // concurrent list type.
    List<String> failed = new CopyOnWriteArrayList<>();
    // Only the changes the server confirmed are written back to the rows.
    List<RepricedArticle> changed = new CopyOnWriteArrayList<>();
    // The PATCH calls run one after another. A refused one records the article name and the loop
    // goes on, so one failure does not stop the rest.
    runAsync(() -> {
      for (var r : wanted) {
        try {
          api.patch("/api/products/" + r.articleId() + "/price",
              new ArticlePriceUpdateRequest(null, r.sale(), session.fullName(),
                  reason), ArticleResponse.class);
          changed.add(r);
        } catch (RuntimeException e) {
          failed.add(r.name());
        }
      }
      // This count becomes `done` in the callback and in the message.
      return changed.size();
    }, done -> {
      // Only confirmed prices are written to `articleSale`. `priceToSave` compares the shown price
      // against it, so a row whose change was refused still counts as changed on its next save.
      for (var r : changed) {
        r.row().articleSale = r.sale();
      }
      // The message is an error only when at least one article failed; it then lists the count
      // that succeeded and the names that did not.
      showStatus(failed.isEmpty()
          ? "Закръглени " + done + " продажни цени ("
          + roundingCombo.getValue() + ")."
          : done + " закръглени, а за "
          + String.join(", ", failed) + " не се получи.", !failed.isEmpty());
    });
  }
  /**
   * Key under which `ListDetailSplit` keeps this view's list width.
   */
  static final String SPLIT_KEY = "purchases.split.list";
  /** Minimum width of the list pane. */
  static final double LIST_MIN_WIDTH = 280;
  static final String EMPTY_TEXT = "Избери доставка от списъка отляво\n"
      + "или натисни „+ Нова доставка“ горе вдясно.";
  static final String NO_DOCUMENTS_TEXT = "Още няма доставки.\n"
      + "Натисни „+ Нова доставка“ горе вдясно.";
  static final String NO_PENDING_TEXT = "Няма чакащи доставки.\n"
      + "Натисни „+ Нова доставка“ горе вдясно.";
  static final String PICK_ARTICLE_TEXT = "Избери артикул - пиши баркод, PLU "
      + "или име в реда и натисни Enter.";
  static final String NO_DELIVERY_OPEN_TEXT = "Отвори доставка (или натисни "
      + "„+ Нова доставка“) - артикулите оттук влизат в нея.";
  static final String SEARCH_IN_ROW_TEXT = "Пиши баркод, PLU или име в ред на доставката - "
      + "намерените излизат тук.\nEnter от реда идва тук, стрелките избират, "
          + "Enter добавя.";
  /** Minimum height of the lines grid; the rest of the height is shared with the form. */
  static final double LINES_TABLE_MIN_HEIGHT = 96;

  public PurchaseView(ApiClient api, AuthSession session) {
    this.api = api;
    this.session = session;
    getStyleClass().add("purchase-view");
    // The grid gets its back-channel for searches, saves, removals and messages, plus the same
    // lenient date converter the header dates use.
    this.grid = new DeliveryLinesGrid(new GridHost(), LENIENT_DATE_CONVERTER);
    // Every grid change recomputes the totals from the rows as shown and stores the unsaved rows
    // as a draft; `snapshotDraft` does nothing while drafts are still being restored.
    grid.setOnChange(() -> {
      showLiveTotals();
      snapshotDraft();
    });
    linesTotalLabel.getStyleClass().add("text-bold");
    // Lets the totals label shrink so the buttons beside it keep their full width.
    linesTotalLabel.setMinWidth(0); // may shrink below its text
    // The full totals stay readable when the label is cut.
    linesTotalLabel.textProperty().addListener((obs, old, text) ->
        linesTotalLabel.setTooltip(new Tooltip(text)));
    saveDocumentButton.setMinWidth(Region.USE_PREF_SIZE); // the save must never be squeezed out
    completeButton.setMinWidth(Region.USE_PREF_SIZE); // the buttons must fit their text
    deleteFreeButton.setMinWidth(Region.USE_PREF_SIZE);
    // Built before the split because the split takes this pane as its list side.
    this.documentsPane = buildDocumentsPane();
    this.split = new ListDetailSplit(SPLIT_KEY, documentsPane);
    split.setListMinWidth(LIST_MIN_WIDTH);
    split.setDetailScrolls(false); // rows and footer split the leftover height
    split.setEmptyText(EMPTY_TEXT);
    // Closing the detail resets the open document and returns the list to all deliveries.
    split.setOnClose(this::closeContent);
    setCenter(split);

    newDocumentButton.getStyleClass().add("accent");
    newDocumentButton.setMinWidth(Region.USE_PREF_SIZE);
    newDocumentButton.setOnAction(e -> openNewDocumentForm());
    // The listeners are attached once: the same controls are reused for every document that is
    // shown.
    wireOnce();
    // The first list load is handed to `StartupLoads` instead of running inside the constructor.
    StartupLoads.later(this::loadDocuments);
  }

  private void wireOnce() {
    // Supplier cells show the name, plus the EIK when the partner has one.
    supplierResults.setCellFactory(v -> new OneLineCell<>(s -> s.name()
        + (s.eik() == null ? "" : "  ЕИК " + s.eik())));
    supplierResults.getSelectionModel().selectedItemProperty()
        .addListener((obs, old, sel) -> selectedSupplierForNewDoc = sel);
    // The finish handler is replaced on every keystroke, so the search that finally runs uses the
    // last text, not the first.
    supplierSearchField.textProperty().addListener((obs, old, term) -> {
      supplierDebounce.stop();
      supplierDebounce.setOnFinished(e -> searchSuppliers(term));
      supplierDebounce.playFromStart();
    });
    // Enter in the supplier field acts only when the text is a complete EIK; other text keeps the
    // debounced search.
    supplierSearchField.setOnAction(e -> {
      // A typed EIK with no matching supplier opens the new-supplier dialog.
      String typed = supplierSearchField.getText();
      if (!looksLikeEik(typed)) {
        return;
      }
      // Both sides are reduced to digits. Typed "BG 1234 56" and a stored "123456" compare equal,
      // so separators and the prefix never block a match.
      String digits = digitsOnly(typed);
      for (var supplier : supplierResults.getItems()) {
        if (digits.equals(digitsOnly(supplier.eik()))) {
          supplierResults.getSelectionModel().select(supplier);
          return;
        }
      }
      // Opened after the action event has finished.
      javafx.application.Platform.runLater(() -> openNewSupplierByEik(digits));
    });
    // BANK shows as the bank label, and any other non-null code as cash. `fromString` ignores the
    // text and returns the current value, so text never changes the code.
    paymentMethodBox.setConverter(new javafx.util.StringConverter<>() {
      @Override public String toString(String code) {
        return code == null ? "" : "BANK".equals(code)
            ? "по банка" : "в брой";
      }
      @Override public String fromString(String text) {
        return paymentMethodBox.getValue();
      }
    });
    paymentMethodBox.setPrefWidth(110);
    // Leaving a header field saves the header.
    for (Node box : List.of(invoiceNumberField, deliveryDatePicker,
        invoiceDateBox.picker(), transportTypeField, registrationNumberField,
        paymentMethodBox)) {
      // Acts only on focus loss. The save runs after the focus event has been handled, so
      // `headerToSaveFirst` sees the value the field holds once focus has moved.
      box.focusedProperty().addListener((obs, was, now) -> {
        if (was && !now) {
          Platform.runLater(this::autoSaveHeader);
        }
      });
    }

    articlesList.setCellFactory(v -> new OneLineCell<>(ArticleChoice::text));
    // A click on an empty part of the list gives a null selection, which `pickArticle` ignores.
    articlesList.setOnMouseClicked(e -> {
      if (e.getButton() == MouseButton.PRIMARY) {
        pickArticle(articlesList.getSelectionModel().getSelectedItem());
      }
    });
    // Enter adds the selected article to the grid's target row; Esc hands focus back to the row
    // being searched from, and both keys stop there.
    articlesList.setOnKeyPressed(e -> {
      if (e.getCode() == KeyCode.ENTER) {
        pickArticle(articlesList.getSelectionModel().getSelectedItem());
        e.consume();
      } else if (e.getCode() == KeyCode.ESCAPE) {
        grid.focusActiveSearch();
        e.consume();
      }
    });

    groupPickerCombo.setPromptText("По група…");
    groupPickerCombo.setMaxWidth(Double.MAX_VALUE);
    // Group names are for display only; typed text is never turned back into a group.
    groupPickerCombo.setConverter(new javafx.util.StringConverter<>() {
      @Override public String toString(ArticleGroupResponse g) {
        return g == null ? "" : g.name();
      }
      @Override public ArticleGroupResponse fromString(String s) {
        return null;
      }
    });
    // Picking a group loads that group's articles into the picker. A value reset to null loads
    // nothing.
    groupPickerCombo.valueProperty().addListener((obs, old, group) -> {
      if (group == null) {
        return;
      }
      final long seq = ++searchSeq; // a later search supersedes this one
      runAsync(() -> (List<ArticleResponse>) api.get("/api/products/by-group/" + group.id(),
          api.objectMapper().getTypeFactory()
              .constructCollectionType(List.class, ArticleResponse.class)),
          results -> {
            if (seq != searchSeq) {
              return;
            }
            // The caption carries the group name and hit count; the list is shown without taking
            // focus.
            showArticles("Група „" + group.name() + "“: " + results.size(),
                results.stream().map(ArticleChoice::of).toList(), false);
          });
    });

    priceModeCombo.setPrefWidth(150);
    // The remembered rounding applies before any lines are shown.
    roundingCombo.setValue(roundingFromMemory());
    // The grid learns the rounding before any document's lines are set.
    grid.setRounding(roundingCombo.getValue());
    roundingCombo.setPrefWidth(140);
    roundingCombo.setTooltip(new Tooltip("Как се закръглява продажната цена във "
        + "всички редове - винаги нагоре, както в Артикули. Пази се и за "
        + "следващите доставки."));
    // Fires only on a real change. The new choice is remembered, and the rows that `setRounding`
    // hands back go to `roundSavedRows`, which sends their new sale prices.
    roundingCombo.valueProperty().addListener((obs, old, value) -> {
      if (value != null && value != old) {
        OperatorMemory.remember(ROUNDING_KEY, value.name());
        roundSavedRows(grid.setRounding(value));
      }
    });
    // A price-mode change only tells the grid how to read and show prices; nothing is sent to the
    // server.
    priceModeCombo.valueProperty().addListener((obs, old, mode) -> grid.setPriceMode(mode));
    newArticleButton.setOnAction(e -> createArticleForLine());
  }

  @Override public java.util.List<Node> sectionActions() { return List.of(newDocumentButton); }
  @Override public StatusBanner sectionBanner() { return banner; }
  @Override public void onSectionShown() {
    // Pick up a rounding changed elsewhere while no document is open.
    if (currentInvoice == null
        && roundingCombo.getValue() != roundingFromMemory()) {
      roundingCombo.setValue(roundingFromMemory());
    }
    // The list is reloaded each time the section is shown, so deliveries changed elsewhere appear.
    loadDocuments();
  }

  // ------------------------------------------------------------------
  // DETAIL
  // ------------------------------------------------------------------

  private void closeContent() {
    banner.clear();
    currentInvoice = null;
    articlesSupplierId = null;
    // Bumping the counter makes any article search still running drop its reply.
    searchSeq++;
    articlesList.setItems(javafx.collections.FXCollections.observableArrayList());
    articlesCaption.setText("");
    articlesPlaceholder.setText(NO_DELIVERY_OPEN_TEXT);
    // After a close the list always shows all deliveries, and `showLeft(false)` then selects the
    // "all" chip to match.
    pendingOnly = false;
    // With no row selected, clicking the same delivery again changes the selection and reopens it.
    documentsList.getSelectionModel().clearSelection();
    // Removes the document title from the close-button row.
    split.setCloseRowLead(null);
    showLeft(false);
    loadDocuments();
  }

  private void showDetail(Node content) {
    split.show(content);
  }

  // ------------------------------------------------------------------
  // LEFT PANEL
  // ------------------------------------------------------------------

  private ListPane buildDocumentsPane() {
    // One group for the three chips: pending, all, and articles.
    pendingToggle.setToggleGroup(new ToggleGroup());
    allToggle.setToggleGroup(pendingToggle.getToggleGroup());
    articlesToggle.setToggleGroup(pendingToggle.getToggleGroup());
    pendingToggle.setSelected(true);
    // Each list chip sets the filter, brings the list forward and reloads it from the server.
    pendingToggle.setOnAction(e -> {
      pendingOnly = true;
      showLeft(false);
      loadDocuments();
    });
    allToggle.setOnAction(e -> {
      pendingOnly = false;
      showLeft(false);
      loadDocuments();
    });
    // The articles chip always reveals the picker, but loads the supplier's history only for a
    // pending document, since only such a document can take new lines.
    articlesToggle.setOnAction(e -> {
      showLeft(true);
      if (currentInvoice != null && currentInvoice.status() == PurchaseInvoiceStatus.PENDING) {
        showSupplierArticles(currentInvoice);
      }
    });
    HBox filterChips = new HBox(pendingToggle, allToggle, articlesToggle);
    filterChips.getStyleClass().add("chips");

    articlesPane = buildArticlesPane();
    documentsPlaceholder.setWrapText(true);
    documentsList.setPlaceholder(documentsPlaceholder);
    // Each cell is rebuilt on every update; empty cells clear both graphic and text, so recycled
    // cells show nothing stale.
    documentsList.setCellFactory((lv) -> new WrappingCell<PurchaseInvoiceResponse>() {
          @Override protected void updateItem(PurchaseInvoiceResponse item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
              setGraphic(null);
              setText(null);
              return;
            }
            Label firm = new Label(item.supplierName());
            firm.getStyleClass().add("text-bold");
            firm.setWrapText(true);
            // A resolved delivery shows a check mark. Otherwise the label says free or pending,
            // followed by when it was started or paid out, in the system time zone.
            boolean resolved = item.status() == PurchaseInvoiceStatus.RESOLVED;
            boolean free = isFree(item);
            // A pending delivery shows when the cash was paid out; a free one
            // when it was started.
            Label state = new Label(resolved
                ? "✓ приключена"
                : (free ? "○ свободна доставка" : "○ чакаща")
                    + (item.createdAt() == null ? "" : (free ? " · започната на "
                        : " · изведена на ") + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                            .format(item.createdAt().atZone(java.time.ZoneId.systemDefault()))));
            // Green for resolved, amber for anything still open.
            state.setStyle("-fx-text-fill: " + (resolved ? "#1B7A45" : "#b7791f") + ";");
            state.setWrapText(true);
            // A missing or blank document number shows as "(без номер)".
            String number = item.invoiceNumber() == null || item.invoiceNumber().isBlank()
                ? "(без номер)" : "№ " + item.invoiceNumber();
            // A free delivery has no paid amount, so its line total with VAT is shown instead. For
            // example, a free delivery with a lines total of 12.5 shows "12.50 € по редовете".
            Label facts = new Label(number + " · " + (free
                ? amount(item.linesTotalInclVat()) + " € по редовете"
                : amount(item.amount()) + " €"));
            facts.getStyleClass().add("text-muted");
            facts.setWrapText(true);
            VBox rows = new VBox(1, firm, state, facts);
            // A bank payment, when present, adds its pill under the facts.
            if (item.bankPayment() != null) {
              rows.getChildren().add(BankPaymentPill.of(item.bankPayment(),
                  java.time.ZoneId.systemDefault()));
            }
            setGraphic(rows);
            setText(null);
          }
        });
    // A selection always fetches the document afresh by id instead of using the list's copy. The
    // null selections from `clearSelection` are ignored.
    documentsList.getSelectionModel().selectedItemProperty()
        .addListener((obs, old, selected) -> {
          if (selected != null) {
            banner.clear();
            openDocument(selected.id());
          }
        });
    // The picker starts hidden and unmanaged, so the list gets the whole height until
    // `showLeft(true)`.
    StackPane leftBody = new StackPane(documentsList, articlesPane);
    articlesPane.setVisible(false);
    articlesPane.setManaged(false);
    ListPane pane = ListPane.of(null, leftBody).header(filterChips);
    pane.getStyleClass().add("list-serves-detail");
    return pane;
  }

  private void loadDocuments() {
    // The filter is captured before the call, so the placeholder matches the list that was asked
    // for even if a chip is clicked while the reply is on its way.
    final boolean pending = pendingOnly;
    // Pending deliveries and all deliveries come from different endpoints.
    String path = pending ? "/api/purchase-invoices/pending" : "/api/purchase-invoices";
    runAsync(() -> (List<PurchaseInvoiceResponse>) api.get(path,
        api.objectMapper().getTypeFactory().constructCollectionType(
            List.class, PurchaseInvoiceResponse.class)),
        results -> {
          // The placeholder names the list that is shown.
          documentsPlaceholder.setText(pending ? NO_PENDING_TEXT : NO_DOCUMENTS_TEXT);
          // With the selection cleared on both sides of the swap, no row stays selected
          // afterwards, and a later click on any row opens it.
          documentsList.getSelectionModel().clearSelection();
          documentsList.setItems(FXCollections.observableArrayList(results));
          documentsList.getSelectionModel().clearSelection();
        });
  }

  private VBox buildArticlesPane() {
    articlesCaption.getStyleClass().add("text-muted");
    articlesCaption.setWrapText(true);
    // Keeps the caption at its full wrapped height while the list below takes the rest.
    articlesCaption.setMinHeight(Label.USE_PREF_SIZE); // the caption keeps its full height
    articlesPlaceholder.setWrapText(true);
    articlesList.setPlaceholder(articlesPlaceholder);
    VBox pane = new VBox(6, articlesCaption, groupPickerCombo, articlesList);
    // The list grows into whatever height the caption and group picker leave.
    VBox.setVgrow(articlesList, Priority.ALWAYS);
    return pane;
  }

  /** One of the two views of the left side; the chips stay outside of it. */
  private void showLeft(boolean articles) {
    // Visibility and layout management switch together, so the hidden view takes no space in the
    // stack.
    documentsList.setVisible(!articles);
    documentsList.setManaged(!articles);
    articlesPane.setVisible(articles);
    articlesPane.setManaged(articles);
    // For the list view, the chip matching `pendingOnly` is reselected, so the chips reflect the
    // state even when code calls this.
    articlesToggle.setSelected(articles);
    if (!articles) {
      (pendingOnly ? pendingToggle : allToggle).setSelected(true);
    }
  }

  /**
   * Chooses the endpoint in `loadDocuments`. It starts true, matching the preselected pending
   * chip; `closeContent` sets it false.
   */
  private boolean pendingOnly = true;
  static final String NEW_BY_EIK = "+ Нов доставчик по ЕИК";
  static final String NO_SUPPLIER_TEXT = "Няма такъв доставчик.\n"
      + "Натисни „+ Нов доставчик по ЕИК“ - само ЕИК.";
  static final String START_TEXT = "Започни доставката";
  static final String DELETE_FREE_TEXT = "Изтрий доставката";

  // ------------------------------------------------------------------
  // ARTICLES
  // ------------------------------------------------------------------

  private void showArticles(String caption, List<ArticleChoice> choices, boolean focus) {
    articlesCaption.setText(caption);
    articlesList.setItems(FXCollections.observableArrayList(choices));
    // With no document open the placeholder asks for one; otherwise an empty result reads as
    // "nothing found".
    articlesPlaceholder.setText(currentInvoice == null
        ? NO_DELIVERY_OPEN_TEXT : "Нищо не е намерено.");
    showLeft(true);
    // An empty result neither selects nor scrolls anything.
    if (focus && !choices.isEmpty()) {
      // A focused list: Enter adds the first hit, Esc returns to the row.
      articlesList.getSelectionModel().select(0);
      articlesList.scrollTo(0);
      articlesList.requestFocus();
    } else if (!choices.isEmpty()) {
      // Unfocused, the list still starts at its top.
      articlesList.getSelectionModel().clearSelection();
      articlesList.scrollTo(0);
    }
  }

  /** The supplier's past articles in the left pane; loaded once per supplier. */
  private void showSupplierArticles(PurchaseInvoiceResponse invoice) {
    // For the same supplier the pane is only revealed, so a search result already in the list
    // stays.
    if (invoice.supplierId().equals(articlesSupplierId)) {
      showLeft(true);
      return;
    }
    articlesSupplierId = invoice.supplierId();
    // The list is emptied and the caption shows how to search until the history arrives.
    articlesPlaceholder.setText("");
    articlesCaption.setText("Пиши баркод, PLU или име в ред на доставката - "
        + "намерените излизат тук.\nEnter от реда идва тук, стрелките избират, "
        + "Enter добавя.");
    articlesList.setItems(FXCollections.observableArrayList());
    showLeft(true);
    // Groups are fetched only while the picker is empty. A failed fetch leaves it empty, so the
    // next call tries again.
    if (groupPickerCombo.getItems().isEmpty()) {
      runAsync(() -> (List<ArticleGroupResponse>) api.get("/api/article-groups",
              api.objectMapper().getTypeFactory()
                  .constructCollectionType(List.class, ArticleGroupResponse.class)),
          groups -> groupPickerCombo.setItems(FXCollections.observableArrayList(groups)),
          ignored -> { // without groups the picker stays empty
          });
    }
    // The history shares the search counter, so a row search typed before the history arrives
    // replaces it.
    final long seq = ++searchSeq;
    runAsync(() -> (List<SupplierArticleResponse>) api.get(
        "/api/purchase-invoices/by-supplier/" + invoice.supplierId() + "/articles",
        api.objectMapper().getTypeFactory().constructCollectionType(
            List.class, SupplierArticleResponse.class)),
        results -> {
          if (seq != searchSeq || results.isEmpty()) {
            return; // a newer search is running, or there is no history
          }
          // History choices carry only the article id and name; `pickArticle` fetches the full
          // article when one is picked.
          showArticles("Носени от " + invoice.supplierName() + " (" + results.size()
                  + "). Пиши в ред на доставката, за да търсиш.",
              results.stream()
                  .map(a -> new ArticleChoice(a.articleId(), a.articleName(), null, null))
                  .toList(),
              false);
        }, ignored -> { // the history is optional
        });
  }

  /** Searches articles by name, barcode or PLU for a line. */
  private void searchForRow(DeliveryLinesGrid.Row row, String term, boolean enter) {
    final long seq = ++searchSeq;
    // The term is URL-encoded, so spaces and symbols in names survive the query string.
    runAsync(() -> (List<ArticleResponse>) api.get(
        "/api/products/search-by-name-or-barcode?q=" + encode(term),
        api.objectMapper().getTypeFactory().constructCollectionType(
            List.class, ArticleResponse.class)),
        results -> {
          if (seq != searchSeq) return; // a newer search is running
          // Exact code hits first.
          List<ArticleResponse> ranked = DeliveryLinesGrid.rank(term, results);
          // The last choice creates a new article from the term.
          List<ArticleChoice> choices = new ArrayList<>(
              ranked.stream().map(ArticleChoice::of).toList());
          // The create choice is always last, after any hits.
          choices.add(ArticleChoice.create(term));
          if (enter) {
            // A single exact code match goes straight to the row.
            ArticleResponse scanned = DeliveryLinesGrid.onlyExactCode(term, ranked);
            if (scanned != null) {
              // A scanned code goes straight into the row: the list shows the hits without taking
              // focus, and the row is filled at once.
              showArticles(foundCaption(term, ranked.size()), choices, false);
              grid.applyArticle(row, scanned);
              return;
            }
          }
          // The list takes focus only on Enter; while typing, focus stays in the row.
          showArticles(foundCaption(term, ranked.size()), choices, enter);
          // Nothing found: point at creating a new article.
          if (ranked.isEmpty()) {
            // With no hits the new-article button is accented, but the status message appears only
            // on Enter.
            highlightNewArticle(true);
            if (enter) {
              showStatus("Няма артикул с баркод, PLU или име „" + term
                  + "“ - Enter създава нов.", true);
            }
          } else {
            highlightNewArticle(false);
          }
        });
  }

  /**
   * With zero hits the key hints are left out. For example, ("abc", 2) gives "Намерени за „abc“: 2
   * - стрелките избират, Enter добавя, Esc връща в реда.".
   */
  static String foundCaption(String term, int count) {
    return "Намерени за „" + term + "“: " + count
        + (count == 0 ? "" : " - стрелките избират, Enter добавя, Esc връща в реда.");
  }

  private void pickArticle(ArticleChoice choice) {
    if (choice == null) {
      return;
    }
    // Articles go only into a pending document; otherwise the operator is asked to open one.
    if (currentInvoice != null && currentInvoice.status() == PurchaseInvoiceStatus.PENDING) {
      // The grid decides which row receives the article.
      var row = grid.targetRow();
      if (choice.createTerm() != null) {
        createArticleForLine(row, choice.createTerm());
      } else if (choice.article() != null) {
        grid.applyArticle(row, choice.article());
      } else {
        // A history choice has only an id, so the article is fetched first and applied to the same
        // row.
        runAsync(() -> api.get("/api/products/" + choice.id(), ArticleResponse.class),
            a -> grid.applyArticle(row, a));
      }
    } else {
      showStatus(NO_DELIVERY_OPEN_TEXT, true);
    }
  }

  /** A match, or an explicit "create a new one from this term" row. */
  record ArticleChoice(java.util.UUID id, String name, ArticleResponse article, String createTerm) {
    static ArticleChoice of(ArticleResponse a) {
      return new ArticleChoice(a.id(), a.name(), a, null);
    }

    static ArticleChoice create(String term) {
      return new ArticleChoice(null, term, null, term);
    }

    /**
     * A hit shows its first barcode, or else its PLU, or else no code. For example, no barcodes
     * and PLU 42 gives "name  (PLU 42)".
     */
    String text() {
      if (createTerm != null) {
        return "+ Нов артикул „" + createTerm + "“…";
      }
      if (article == null) {
        return name;
      }
      String code = !article.barcodes().isEmpty() ? article.barcodes().get(0)
          : article.pluCode() != null ? "PLU " + article.pluCode() : null;
      return name + (code == null ? "" : "  (" + code + ")");
    }
  }

  // ------------------------------------------------------------------
  // NEW DELIVERY: SUPPLIER + PAID AMOUNT OR NONE
  // ------------------------------------------------------------------

  private void openNewDocumentForm() {
    // Starting a new delivery drops the open document and empties the form; clearing
    // `articlesSupplierId` makes the next document reload its supplier history.
    banner.clear();
    documentsList.getSelectionModel().clearSelection();
    currentInvoice = null;
    selectedSupplierForNewDoc = null;
    supplierSearchField.clear();
    withdrawAmountField.clear();
    supplierResults.setItems(FXCollections.observableArrayList());
    articlesSupplierId = null;
    showLeft(false);
    loadDocuments();

    Label title = new Label("Нова доставка");
    title.getStyleClass().add("detail-title");
    Label hint = new Label(
        "Избери доставчика и натисни „Започни доставката“ - данните му "
            + "излизат над стоките, а стоките се добавят ред по ред. Платената "
            + "сума се пише само ако парите се извеждат от касата сега; празна - "
            + "доставката е свободна и сумата ѝ е сборът на редовете.");
    hint.setWrapText(true);
    hint.getStyleClass().add("text-muted");

    supplierSearchField.setPromptText("Пиши името или ЕИК на доставчика…");
    supplierResults.setPrefHeight(220);
    supplierResults.setPlaceholder(new Label(NO_SUPPLIER_TEXT));
    // The empty search lists all suppliers.
    supplierDebounce.stop();
    searchSuppliers("");
    // A supplier not known yet is added by its EIK.
    Button newByEik = new Button(NEW_BY_EIK);
    newByEik.setMinWidth(Region.USE_PREF_SIZE);
    newByEik.setTooltip(new Tooltip("Само ЕИК - името, адресът, ДДС номерът и останалото идват "
        + "от Търговския регистър, ДДС регистъра и общата база на магазините."));
    // Uses the digits of whatever is typed, which may be none.
    newByEik.setOnAction(e -> openNewSupplierByEik(digitsOnly(supplierSearchField.getText())));

    HBox.setHgrow(supplierSearchField, Priority.ALWAYS);
    HBox supplierRow = new HBox(8, supplierSearchField, newByEik);
    supplierRow.setAlignment(Pos.CENTER_LEFT);

    // An empty amount makes the delivery free, with no cash paid out.
    withdrawAmountField.setPromptText("празно - свободна доставка");
    withdrawAmountField.setPrefWidth(200);
    withdrawAmountField.setMaxWidth(Region.USE_PREF_SIZE);

    Button createButton = new Button("Започни доставката");
    createButton.getStyleClass().add("accent");
    createButton.setOnAction(e -> createPendingInvoice());
    // A double-click on a supplier starts the delivery.
    supplierResults.setOnMouseClicked(e -> {
      if (e.getClickCount() == 2 && selectedSupplierForNewDoc != null) {
        createPendingInvoice();
      }
    });

    // Arrow keys move focus through these controls in this order.
    List<Node> focusOrder = new ArrayList<>(List.of(supplierSearchField, supplierResults,
        withdrawAmountField, createButton));
    VBox form = new VBox(10, title, hint, new Label("Доставчик:"),
        supplierRow, supplierResults,
        new Label("Платена от касата сума (с ДДС), по избор:"),
        withdrawAmountField, createButton);
    form.setPadding(ListDetailSplit.DETAIL_PADDING);
    ArrowKeyNavigation.install(form, focusOrder, /* vertical */ true);
    split.setCloseRowLead(null);
    showDetail(form);
  }

  private void searchSuppliers(String term) {
    // A blank term lists every supplier; any other term goes to the partner search.
    String path = term.isBlank() ? "/api/partners/suppliers"
        : "/api/partners/search?q=" + encode(term);
    runAsync(() -> (List<PartnerResponse>) api.get(path,
        api.objectMapper().getTypeFactory().constructCollectionType(
            List.class, PartnerResponse.class)),
        results -> {
          if (!term.equals(supplierSearchField.getText())) {
            return; // the text has changed meanwhile
          }
          // Only partners marked as suppliers.
          supplierResults.setItems(FXCollections.observableArrayList(
              results.stream().filter(PartnerResponse::supplier).toList()));
          // The placeholder follows the term: a complete EIK names the number and points at Enter.
          supplierResults.setPlaceholder(new Label(supplierPlaceholder(term)));
        });
  }

  /**
   * The placeholder for an empty result; a complete EIK that matches no
   * supplier names the number and points at Enter.
   */
  static String supplierPlaceholder(String term) {
    String digits = digitsOnly(term);
    if (looksLikeEik(term)) {
      return "Няма доставчик с ЕИК " + digits
          + " - натисни Enter за нов по ЕИК.";
    }
    return NO_SUPPLIER_TEXT;
  }

  /** Whether the text is a complete EIK, with or without a BG prefix. */
  static boolean looksLikeEik(String term) {
    // Null counts as empty, which fails the pattern. Upper-casing makes a lower-case "bg" prefix
    // count too.
    String t = term == null ? "" : term.trim().toUpperCase(Locale.ROOT);
    if (t.startsWith("BG")) {
      t = t.substring(2);
    }
    // After the prefix only digits and whitespace may remain, and `EikCheck` judges that text. For
    // example, "BG 12 34" leaves " 12 34", which passes the pattern and goes to the check.
    return t.matches("[\\d\\s]+") && EikCheck.complete(t);
  }

  /** A pasted EIK mixes separators; only the digits count. */
  private static String digitsOnly(String text) {
    // Every non-digit is dropped: "BG-123 456" becomes "123456", and null becomes "".
    return text == null ? "" : text.replaceAll("\\D", "");
  }

  /** Registers a supplier by EIK and selects it for the new delivery. */
  private void openNewSupplierByEik(String eik) {
    // Without a scene the dialog has no owner window.
    NewSupplierByEikDialog.show(getScene() == null ? null : getScene().getWindow(), api, eik,
        outcome -> {
          PartnerResponse chosen = outcome.partner();
          // The chosen supplier moves to the top: any copy with the same id is removed first, so
          // it appears once, and the top row is selected.
          List<PartnerResponse> items = new ArrayList<>(supplierResults.getItems());
          items.removeIf(p -> p.id().equals(chosen.id()));
          items.add(0, chosen);
          supplierResults.setItems(FXCollections.observableArrayList(items));
          supplierResults.getSelectionModel().select(0);
          selectedSupplierForNewDoc = chosen;
          showStatus(outcome.message(), false);
          // Focus moves to the amount once the dialog has closed.
          Platform.runLater(withdrawAmountField::requestFocus);
        });
  }

  /** The supplier's card as label/value pairs. */
  static List<String[]> supplierFacts(PartnerResponse p) {
    List<String[]> out = new ArrayList<>();
    add(out, "ЕИК", p.eik());
    add(out, "ДДС №", p.vatNumber());
    // The registered address wins; otherwise the street address and city are joined, and if all
    // are blank the row is left out.
    String address = p.registeredAddress() != null && !p.registeredAddress().isBlank()
        ? p.registeredAddress() : joinNonBlank(", ", p.address(), p.city());
    add(out, "Адрес", address);
    add(out, "МОЛ", p.mol());
    add(out, "Тел.", p.phone());
    // The bank name follows the account in parentheses when known: account "A" with bank "B" gives
    // "A (B)".
    add(out, "IBAN", p.bankAccount() == null ? null
        : p.bankAccount() + (p.bankName() == null || p.bankName().isBlank()
            ? "" : " (" + p.bankName() + ")"));
    add(out, "БАБХ №", p.foodAgencyNumber());
    add(out, "Плащане", p.paymentTerms());
    add(out, "Доставя", p.deliveryDays());
    add(out, "Агент", joinNonBlank(" ", p.agentName(), p.agentPhone()));
    return out;
  }

  /** The receiving company and the till's location as label/value pairs. */
  static List<String[]> shopFacts(CompanyProfileResponse c,
      LocationDtos.LocationResponse location) {
    List<String[]> out = new ArrayList<>();
    if (c != null) {
      add(out, "ЕИК", c.eik());
      add(out, "ДДС №", c.vatNumber());
      add(out, "Адрес", joinNonBlank(", ", c.address(), c.city()));
      add(out, "МОЛ", c.managerName());
      add(out, "Тел.", c.phone());
      add(out, "БАБХ №", c.foodAgencyNumber());
    }
    if (location != null) {
      add(out, "Обект", joinNonBlank(", ", location.name(), location.address()));
    }
    return out;
  }

  private static void add(List<String[]> out, String label, String value) {
    // Null or blank values add no row, and kept values are trimmed.
    if (value != null && !value.isBlank()) {
      out.add(new String[] { label, value.trim() });
    }
  }

  /**
   * Joins only the non-blank parts, trimmed, and returns null when none remain. For example, (",
   * ", "Main 1", null, " Town ") gives "Main 1, Town".
   */
  private static String joinNonBlank(String separator, String... parts) {
    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      if (part != null && !part.isBlank()) {
        if (sb.length() > 0) {
          sb.append(separator);
        }
        sb.append(part.trim());
      }
    }
    return sb.length() == 0 ? null : sb.toString();
  }

  private static Node fact(String label, String value) {
    Label name = new Label(label + ":");
    name.getStyleClass().add("text-muted");
    Label text = new Label(value);
    // The tooltip shows the whole value when a narrow column cuts the label.
    text.setTooltip(new Tooltip(value));
    HBox box = new HBox(4, name, text);
    box.setAlignment(Pos.CENTER_LEFT);
    return box;
  }

  private void createPendingInvoice() {
    if (selectedSupplierForNewDoc == null) {
      showStatus("Избери доставчик от списъка.", true);
      return;
    }
    // An empty amount means a free delivery.
    String typed = withdrawAmountField.getText() == null ? "" : withdrawAmountField.getText().trim();
    if (typed.isEmpty()) {
      // The supplier id is read on the FX thread before the worker starts.
      java.util.UUID supplierId = selectedSupplierForNewDoc.id();
      // A free delivery is created at the till's location, and the server returns the new
      // document.
      runAsync(() -> api.post("/api/purchase-invoices/free",
              new FreeDelivery(supplierId, TillContext.locationId()),
              PurchaseInvoiceResponse.class),
          created -> {
            showStatus("Свободна доставка от " + created.supplierName()
                + " - добави стоките ред по ред.", false);
            // The created document is shown directly, without a second fetch; the list is then
            // reloaded to include it.
            showDocument(created);
            loadDocuments();
          });
      return;
    }
    // A comma is accepted as the decimal point, so "12,50" reads as 12.50.
    BigDecimal amount = parseOrNull(typed);
    if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
      // A typed amount that is not a positive number never becomes a free delivery.
      showStatus("Платената сума е положително число - или я остави празна "
          + "за свободна доставка.", true);
      return;
    }
    // A positive amount goes to `DeliveryCashActions.payNew`, with the banner for messages and
    // `openDocument` as the callback for the resulting id.
    DeliveryCashActions.payNew(api, amount, selectedSupplierForNewDoc.id(),
        this::showStatus, this::openDocument);
  }

  private void openDocument(java.util.UUID invoiceId) {
    // The document is always fetched by id, and a failed fetch reaches the banner.
    runAsync(() -> api.get("/api/purchase-invoices/" + invoiceId, PurchaseInvoiceResponse.class),
        this::showDocument);
  }

  /** Request body for a free delivery. */
  record FreeDelivery(java.util.UUID supplierId, java.util.UUID locationId) { }

  /** A pending delivery with a zero paid amount. */
  static boolean isFree(PurchaseInvoiceResponse invoice) {
    // A null amount, or any status other than PENDING, means the delivery is not free. For
    // example, a pending delivery with amount 0.00 has signum 0 and counts as free.
    return invoice.status() == PurchaseInvoiceStatus.PENDING && invoice.amount() != null
        && invoice.amount().signum() == 0;
  }

  // ------------------------------------------------------------------
  // EXISTING DOCUMENT
  // ------------------------------------------------------------------

  private void showDocument(PurchaseInvoiceResponse invoice) {
    // A repaint of the same document keeps its supplier card.
    boolean sameDocument = currentInvoice != null && currentInvoice.id().equals(invoice.id());
    currentInvoice = invoice;
    boolean pending = invoice.status() == PurchaseInvoiceStatus.PENDING;
    boolean free = isFree(invoice);
    if (pending) {
      // An open document shows its supplier's articles in the left pane.
      showSupplierArticles(invoice);
    } else if (articlesToggle.isSelected()) {
      showLeft(false);
    }

    Label title = new Label(!pending ? "Доставка (приключена)"
        : free ? "Свободна доставка" : "Доставка (чакаща)");
    title.getStyleClass().add("detail-title");
    title.setPadding(new Insets(0, 0, 0,
        ListDetailSplit.DETAIL_PADDING.getLeft())); // aligned with the detail padding
    split.setCloseRowLead(title); // on the same row as the close button

    // The start time is shown in the system time zone; without `createdAt` nothing is added.
    String when = invoice.createdAt() == null ? ""
        : DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(
            invoice.createdAt().atZone(java.time.ZoneId.systemDefault()));
    // A free delivery explains that its sum is the lines total; a paid one shows the amount and,
    // while pending, when the cash was paid out.
    docSupplierLabel.setText(free
        ? "Без изведена сума от касата - сумата е сборът на редовете"
            + (when.isEmpty() ? "" : "  ·  започната на " + when)
        : "Платена сума: " + amount(invoice.amount()) + " €"
            + (pending && !when.isEmpty() ? "  ·  изведена на " + when : ""));
    supplierHeading.setText("Доставчик: " + invoice.supplierName());
    // The shop card is redrawn every time; the company profile is fetched only while it is still
    // unknown.
    fillShopCard();
    docSupplierLabel.setWrapText(true);
    docSupplierLabel.setMinHeight(Label.USE_PREF_SIZE);
    // The style class is added only once, because this label is reused across every `showDocument`
    // call.
    if (!docSupplierLabel.getStyleClass().contains("text-muted")) {
      docSupplierLabel.getStyleClass().add("text-muted");
    }
    // The supplier card is loaded only for a newly opened document.
    if (!sameDocument) {
      fillSupplierCard(invoice);
    }

    invoiceNumberField.setText(invoice.invoiceNumber() == null ? "" : invoice.invoiceNumber());
    // Every header control is disabled for a resolved document.
    invoiceNumberField.setDisable(!pending); // приключена -> само за гледане
    invoiceNumberField.setPromptText(
        free ? "по избор" : "Номер на документа");
    invoiceNumberField.setPrefWidth(160);
    // A missing delivery date shows as today. Because the saved date is null, `headerToSaveFirst`
    // then sees a change, and the next header save stores today's date.
    deliveryDatePicker.setValue(invoice.deliveryDate() != null ? invoice.deliveryDate() : LocalDate.now());
    deliveryDatePicker.setDisable(!pending);
    deliveryDatePicker.setPromptText("Дата на доставка");
    deliveryDatePicker.setPrefWidth(140);
    // Accepts typed dates such as 07072026.
    deliveryDatePicker.setConverter(LENIENT_DATE_CONVERTER);
    invoiceDateBox.show(invoice, pending, LENIENT_DATE_CONVERTER);
    transportTypeField.setText(invoice.transportType() == null ? "" : invoice.transportType());
    transportTypeField.setDisable(!pending);
    transportTypeField.setPromptText("Вид транспорт");
    transportTypeField.setPrefWidth(160);
    registrationNumberField.setText(invoice.registrationNumber() == null ? ""
        : invoice.registrationNumber());
    registrationNumberField.setDisable(!pending);
    registrationNumberField.setPromptText("Регистрационен номер");
    registrationNumberField.setPrefWidth(140);
    // Any value other than BANK, in any case, including null, shows as CASH. That value also
    // becomes the baseline for spotting a payment change.
    paymentMethodShown = "BANK".equalsIgnoreCase(invoice.paymentMethod()) ? "BANK" : "CASH";
    paymentMethodBox.setValue(paymentMethodShown);
    paymentMethodBox.setDisable(!pending);
    // All document fields in one wrapping row.
    FlowPane documentDetailsRow = new FlowPane(16, 6,
        new VBox(4, new Label(free ? "Номер на документа (по избор):" : "Номер на документа:"),
            invoiceNumberField),
        new VBox(4, new Label("Дата на доставка:"), deliveryDatePicker),
        invoiceDateBox.labelled(),
        new VBox(4, new Label("Вид транспорт:"), transportTypeField),
        new VBox(4, new Label("Рег. номер:"), registrationNumberField),
        new VBox(4, new Label("Плащане:"), paymentMethodBox),
        new VBox(4, new Label("По заявка:"), buildOrderLinkRow(invoice, pending)));
    documentDetailsRow.setAlignment(Pos.CENTER_LEFT);
    documentDetailsRow.setMinHeight(Region.USE_PREF_SIZE);

    // Each newly opened document starts with the unit price without VAT.
    if (!invoice.id().equals(priceModeDocumentId)) {
      priceModeCombo.setValue("Ед. цена без ДДС");
      priceModeDocumentId = invoice.id();
    }
    // The grid gets the current mode before the lines are loaded into it.
    grid.setPriceMode(priceModeCombo.getValue());
    draftsReadyFor = null; // no draft snapshots until the drafts are restored
    // Rows are editable only while the document is pending.
    grid.setLines(invoice.lines(), pending);
    // Unsaved rows typed earlier for this document come back.
    restoreDrafts(invoice);
    grid.setMinHeight(LINES_TABLE_MIN_HEIGHT);
    // Fills both the live totals and the remaining amount from the server state.
    showTotals(invoice);

    saveDocumentButton.setDisable(!pending);
    saveDocumentButton.setOnAction(e -> saveDocumentDetails());
    completeButton.setDisable(!pending);
    completeButton.setOnAction(e -> completeDocument());

    // Top to bottom: the paid-amount line, the supplier and shop cards, the journal line, the bank
    // payment, the document fields, the lines and their grid, the order comparison, and the
    // buttons.
    VBox content = new VBox(6, docSupplierLabel, partiesRow());

    Label journalLine = incomingJournalLabel(invoice);
    if (journalLine != null) {
      content.getChildren().add(journalLine);
    }

    if (invoice.bankPayment() != null) {
      content.getChildren().add(buildBankPaymentRow(invoice.bankPayment()));
    }

    content.getChildren().add(documentDetailsRow);

    List<Node> focusOrder = new ArrayList<>(List.of(invoiceNumberField,
        deliveryDatePicker, invoiceDateBox.picker(), transportTypeField, registrationNumberField,
        paymentMethodBox));
    HBox bottomRow = new HBox(16, linesTotalLabel, remainingLabel, saveDocumentButton,
        completeButton);
    bottomRow.setAlignment(Pos.CENTER_LEFT);
    // The button appears only when a file path is recorded; a file that cannot be opened is
    // reported with its path.
    if (invoice.documentFile() != null && !invoice.documentFile().isBlank()) {
      Button showOriginal = new Button("Покажи оригинала");
      showOriginal.setOnAction(e -> {
        if (!DocumentFiling.open(invoice.documentFile())) {
          showStatus("Оригиналът не се намери: " + invoice.documentFile(), true);
        }
      });
      bottomRow.getChildren().add(showOriginal);
    }
    if (free) {
      // The delete button is rewired to this invoice; `showTotals` decides whether it is visible.
      deleteFreeButton.setOnAction(e -> deleteEmptyFreeDelivery(invoice));
      bottomRow.getChildren().add(deleteFreeButton);
      showTotals(invoice);
    }
    // The cash actions are added by `DeliveryCashActions`; after any of them the document and the
    // list are reloaded.
    DeliveryCashActions.addTo(bottomRow, invoice, free,
        () -> getScene() == null ? null : getScene().getWindow(),
        api, this::showStatus, () -> {
          openDocument(invoice.id());
          loadDocuments();
        });
    Label linesHeading = new Label(
        free ? "Стоки:"
            : "Стоки по фактурата:");
    linesHeading.setPadding(new Insets(4, 0, 0, 0));
    HBox linesHead = new HBox(12, linesHeading);
    linesHead.setAlignment(Pos.CENTER_LEFT);
    // The price mode, rounding and new-article controls appear only where lines can still be
    // added.
    if (pending) {
      Label modeLabel = new Label("Цената в редовете е:");
      Region gap = new Region();
      HBox.setHgrow(gap, Priority.ALWAYS);
      newArticleButton.setMinWidth(Region.USE_PREF_SIZE);
      linesHead.getChildren().addAll(gap, modeLabel, priceModeCombo,
          new Label("Закръгляне:"), roundingCombo, newArticleButton);
    }
    content.getChildren().addAll(linesHead, grid);
    if (invoice.purchaseOrderId() != null) {
      // What was ordered against what has been received so far.
      content.getChildren().addAll(new Label("Спрямо заявка "
          + nullToDash(invoice.purchaseOrderNumber()) + ":"),
          buildOrderComparisonTable(invoice));
    }
    content.getChildren().add(bottomRow);

    focusOrder.add(saveDocumentButton);
    focusOrder.add(completeButton);
    content.setPadding(ListDetailSplit.DETAIL_PADDING);
    VBox.setVgrow(grid, Priority.ALWAYS); // the lines grid takes the leftover height
    ArrowKeyNavigation.install(content, focusOrder, /* vertical */ true);
    showDetail(content);
    // A pending document starts in its empty row.
    if (pending) {
      grid.focusEmptyRow();
    }
  }

  /**
   * Shared across documents; `showTotals` shows it only for an empty free delivery.
   */
  private final Button deleteFreeButton = new Button(DELETE_FREE_TEXT);

  /** Totals of the rows as shown, saved or not. */
  private void showLiveTotals() {
    // The summary comes from the grid, so unsaved rows count in the totals too.
    linesTotalLabel.setText(totalsText(grid.summary()));
  }

  static String totalsText(DeliveryLinesGrid.Summary s) {
    // The quantity drops trailing zeros, and the unsaved segment appears only when there is any.
    // For example, a summary with 3 articles and quantity 5.500 reads "Артикули: 3 · Количество:
    // 5.5 · …".
    return "Артикули: " + s.articles()
        + "   ·   Количество: " + s.quantity().stripTrailingZeros().toPlainString()
        + "   ·   Обща сума: " + DeliveryLinesGrid.money(s.totalInclVat())
        + " € с ДДС (" + DeliveryLinesGrid.money(s.totalExclVat()) + " € без ДДС)"
        + (s.unsaved() == 0 ? "" : "   ·   незаписани: " + s.unsaved());
  }

  private void showTotals(PurchaseInvoiceResponse invoice) {
    boolean free = isFree(invoice);
    showLiveTotals();
    // `compareTo` treats 0.00 and 0 as equal; only an exact zero turns the remainder green, and
    // any other value shows red.
    boolean matched = invoice.remainingToMatch().compareTo(BigDecimal.ZERO) == 0;
    remainingLabel.setText(
        "Остатък: " + amount(invoice.remainingToMatch()) + " €");
    remainingLabel.setStyle(matched
        ? "-fx-text-fill: #0f5132; -fx-font-weight: bold;"
        : "-fx-text-fill: #842029; -fx-font-weight: bold;");
    // A free delivery has no paid amount to match.
    remainingLabel.setVisible(!free);
    remainingLabel.setManaged(!free);
    // Only an empty free delivery can be deleted.
    boolean deletable = free && invoice.lines().isEmpty();
    deleteFreeButton.setVisible(deletable);
    deleteFreeButton.setManaged(deletable);
  }

  /** Deletes a free delivery that has no lines, after confirmation. */
  private void deleteEmptyFreeDelivery(PurchaseInvoiceResponse invoice) {
    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
        "Да изтрия ли празната свободна доставка от „" + invoice.supplierName()
            + "“?\n\nВ нея няма стоки и от касата не са извеждани пари за нея.",
        ButtonType.YES, ButtonType.NO);
    confirm.setTitle("Изтрий доставката");
    confirm.setHeaderText(null);
    if (getScene() != null) {
      confirm.initOwner(getScene().getWindow());
    }
    // Closing the dialog without an answer counts as No.
    if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
      return;
    }
    // The delete returns nothing, so a placeholder value lets `runAsync` call its success
    // callback.
    runAsync(() -> {
      api.delete("/api/purchase-invoices/" + invoice.id());
      return Boolean.TRUE;
    }, done -> {
      // The view closes first, and then the stored drafts of the deleted document are dropped.
      closeContent();
      DeliveryDrafts.forget(invoice.id());
      showStatus("Свободната доставка от " + invoice.supplierName() + " е изтрита.", false);
    });
  }

  private void fillSupplierCard(PurchaseInvoiceResponse invoice) {
    supplierCard.getChildren().clear();
    // The EIK from the invoice appears at once; the full card replaces it when the partner record
    // arrives.
    if (invoice.supplierEik() != null) {
      supplierCard.getChildren().add(fact("ЕИК", invoice.supplierEik()));
    }
    // The full card comes from the partner record.
    java.util.UUID supplierId = invoice.supplierId();
    runAsync(() -> api.get("/api/partners/" + supplierId, PartnerResponse.class), partner -> {
      if (currentInvoice == null || !currentInvoice.supplierId().equals(supplierId)) {
        return; // another supplier's document is open
      }
      supplierCard.getChildren().setAll(supplierFacts(partner).stream()
          .map(row -> fact(row[0], row[1])).toList());
    }, ignored -> { // the EIK alone stays
    });
  }

  /** Supplier and receiving company side by side. */
  private Node partiesRow() {
    // Two equal columns: the supplier on the left, the receiver on the right.
    GridPane parties = new GridPane();
    parties.setHgap(24);
    for (int i = 0; i < 2; i++) {
      ColumnConstraints half = new ColumnConstraints();
      half.setPercentWidth(50);
      half.setHgrow(Priority.ALWAYS);
      parties.getColumnConstraints().add(half);
    }
    // Removed first so the style class is never added twice.
    for (Label heading : List.of(supplierHeading, shopHeading)) {
      heading.getStyleClass().remove("text-bold");
      heading.getStyleClass().add("text-bold");
      heading.setMinWidth(0); // may shrink
      heading.setTextOverrun(OverrunStyle.ELLIPSIS); // cut with an ellipsis
    }
    VBox left = new VBox(2, supplierHeading, supplierCard);
    shopEditButton.setOnAction(e -> editCompanyProfile());
    shopEditButton.setMinWidth(Region.USE_PREF_SIZE);
    shopEditButton.getStyleClass().add("small");
    HBox.setHgrow(shopHeading, Priority.ALWAYS);
    shopHeading.setMaxWidth(Double.MAX_VALUE);
    HBox shopHead = new HBox(8, shopHeading, shopEditButton);
    shopHead.setAlignment(Pos.CENTER_LEFT);
    VBox right = new VBox(2, shopHead, shopCard);
    for (VBox column : List.of(left, right)) {
      // Each card wraps at the width of its column.
      column.setMinWidth(0);
      // The card is the second child of each column, right under its heading row; its wrap width
      // follows the column, so the facts flow onto new lines as the column narrows.
      FlowPane card = (FlowPane) column.getChildren().get(1);
      card.setHgap(14);
      card.setVgap(2);
      card.prefWrapLengthProperty().bind(column.widthProperty());
    }
    parties.add(left, 0, 0);
    parties.add(right, 1, 0);
    return parties;
  }

  /** Receiver: the shop's company and location. */
  private final Label supplierHeading = new Label();
  private final Label shopHeading = new Label("Получател:");
  private final FlowPane shopCard = new FlowPane();
  /**
   * The cached company profile. It stays null until a read returns one, and while it is null each
   * `fillShopCard` reads it again.
   */
  private CompanyProfileResponse company;
  /**
   * The outcome of the last profile read; `maySave` and `notice` decide the edit button's label
   * and the notice under the card.
   */
  private CompanyProfileRead companyRead = CompanyProfileRead.NOT_READ;
  static final String ENTER_COMPANY_TEXT = "Въведи данните на фирмата…";

  /** Shows the receiver card, reading the company profile while it is unknown. */
  private void fillShopCard() {
    showShopCard();
    // Only an unknown profile is read, so later documents reuse the cached one.
    if (company == null) {
      runAsync(() -> CompanyProfileRead.read(() -> api.get(
              "/api/company-profile", CompanyProfileResponse.class)), read -> {
        companyRead = read;
        company = read.profile();
        showShopCard();
      });
    }
  }

  private void showShopCard() {
    LocationDtos.LocationResponse location = TillContext.find(TillContext.locationId()).orElse(null);
    // The heading uses the company name, else the till location's name, else a generic
    // "магазинът".
    shopHeading.setText("Получател: "
        + (company != null && company.name() != null && !company.name().isBlank()
            ? company.name() : location != null ? location.name() : "магазинът"));
    shopCard.getChildren().setAll(shopFacts(company, location).stream()
        .map(f -> fact(f[0], f[1])).toList());
    // Three labels: edit a known profile, enter one when saving is allowed, or read again after a
    // failed read.
    shopEditButton.setText(company != null ? "Промени…"
        : companyRead.maySave() ? "Въведи данните на фирмата…" : "Прочети пак");
    if (company == null) {
      Label missing = new Label(companyRead.notice());
      missing.getStyleClass().add("text-muted");
      shopCard.getChildren().add(missing);
    }
  }

  private final Button shopEditButton = new Button(ENTER_COMPANY_TEXT);
  // The document whose drafts may be snapshotted; null while they are restored.
  private java.util.UUID draftsReadyFor;
  /**
   * Each restore takes a new value; a reply carrying an older value is dropped.
   */
  private long restoreSeq;
  static final String IBAN_FROM_DIRECTORY =
      "IBAN-ът е от общата база - сравни го с фактурата преди превода.";
  static final String NEW_ARTICLE_PREFIX = "+ Нов артикул „";

  private void restoreDrafts(PurchaseInvoiceResponse invoice) {
    java.util.UUID invoiceId = invoice.id();
    final long seq = ++restoreSeq;
    // Only a pending document has drafts to restore; any other status skips straight to enabling
    // snapshots.
    List<DeliveryDrafts.DraftRow> drafts =
        invoice.status() == PurchaseInvoiceStatus.PENDING
            ? DeliveryDrafts.get(invoiceId) : List.of();
    if (drafts.isEmpty()) {
      // Nothing to restore: snapshots may start.
      draftsReadyFor = invoiceId;
      return;
    }
    // A set collects each article id once, so an article repeated in several drafts is fetched
    // once.
    java.util.Set<java.util.UUID> ids = new java.util.HashSet<>();
    for (var d : drafts) {
      if (d.articleId() != null) ids.add(d.articleId());
    }
    runAsync(() -> {
      Map<java.util.UUID, ArticleResponse> articles = new HashMap<>();
      for (var id : ids) {
        try {
          // Articles are read one after another; one that fails is left out of the map while the
          // others still load.
          articles.put(id, api.get("/api/products/" + id, ArticleResponse.class));
        } catch (RuntimeException ignored) { // an article that cannot be read is left out
        }
      }
      return articles;
    }, articles -> {
      // Drops the reply if a newer restore started or another document is open.
      if (seq != restoreSeq || currentInvoice == null
          || !currentInvoice.id().equals(invoiceId)) {
        return; // another document is open
      }
      grid.restore(drafts, articles);
      // Snapshots are enabled only now, after the restored rows are in the grid.
      draftsReadyFor = invoiceId;
      snapshotDraft(); // stores the restored rows
      showStatus("Върнато е въведеното и незаписано (" + drafts.size()
          + (drafts.size() == 1 ? " ред" : " реда")
          + ") - редовете се записват, щом курсорът излезе от тях.", false);
    }, ignored -> draftsReadyFor = invoiceId);
  }

  /** Stores the unsaved rows of the open pending document. */
  private void snapshotDraft() {
    // While a restore is pending `draftsReadyFor` is null. The grid changes caused by `setLines`
    // therefore cannot overwrite the stored drafts with an empty set.
    if (currentInvoice != null
        && currentInvoice.status() == PurchaseInvoiceStatus.PENDING
        && currentInvoice.id().equals(draftsReadyFor)) {
      DeliveryDrafts.put(currentInvoice.id(), grid.drafts());
    }
  }

  private static String nz(String s) { return s == null ? "" : s; }

  private void editCompanyProfile() {
    if (company == null && !companyRead.maySave()) {
      // The last read failed: read again instead of editing.
      companyRead = CompanyProfileRead.NOT_READ;
      fillShopCard();
      return;
    }
    // With no profile yet, every field starts empty.
    CompanyProfileResponse c = company;
    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.setTitle("Данни на фирмата");
    dialog.setHeaderText("Фирмата на магазина - получателят на доставките");
    if (getScene() != null) {
      dialog.initOwner(getScene().getWindow());
    }
    TextField name = new TextField(c == null ? "" : nz(c.name()));
    TextField eik = new TextField(c == null ? "" : nz(c.eik()));
    TextField vat = new TextField(c == null ? "" : nz(c.vatNumber()));
    TextField address = new TextField(c == null ? "" : nz(c.address()));
    TextField city = new TextField(c == null ? "" : nz(c.city()));
    TextField manager = new TextField(c == null ? "" : nz(c.managerName()));
    TextField phone = new TextField(c == null ? "" : nz(c.phone()));
    TextField iban = new TextField(c == null ? "" : nz(c.iban()));
    TextField babh = new TextField(c == null ? "" : nz(c.foodAgencyNumber()));
    name.setPrefColumnCount(28);
    GridPane form = new GridPane();
    form.setHgap(10);
    form.setVgap(8);
    form.addRow(0, new Label("Фирма:"), name);
    form.addRow(1, new Label("ЕИК:"), eik);
    form.addRow(2, new Label("ДДС №:"), vat);
    form.addRow(3, new Label("Адрес:"), address);
    form.addRow(4, new Label("Град:"), city);
    form.addRow(5, new Label("МОЛ:"), manager);
    form.addRow(6, new Label("Телефон:"), phone);
    form.addRow(7, new Label("IBAN:"), iban);
    form.addRow(8, new Label("БАБХ №:"), babh);
    dialog.getDialogPane().setContent(form);
    ButtonType save = new ButtonType("Запиши", ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().addAll(save, new ButtonType("Отказ",
        ButtonBar.ButtonData.CANCEL_CLOSE));
    Platform.runLater(name::requestFocus);
    // Cancel or closing the dialog leaves the profile unchanged.
    if (dialog.showAndWait().orElse(null) != save) {
      return;
    }
    // The name and EIK must be filled in; otherwise nothing is sent.
    if (name.getText().isBlank() || eik.getText().isBlank()) {
      showStatus("Фирмата и ЕИК-ът са задължителни.", true);
      return;
    }
    // A linked map keeps the fields in this order in the body. Country and email have no fields
    // here and are carried over from the loaded profile, or null without one.
    Map<String, String> body = new java.util.LinkedHashMap<>();
    body.put("name", name.getText().trim());
    body.put("eik", eik.getText().trim());
    body.put("vatNumber", blankToNull(vat.getText()));
    body.put("address", blankToNull(address.getText()));
    body.put("city", blankToNull(city.getText()));
    body.put("country", c == null ? null : c.country());
    body.put("phone", blankToNull(phone.getText()));
    body.put("email", c == null ? null : c.email());
    body.put("iban", blankToNull(iban.getText()));
    body.put("managerName", blankToNull(manager.getText()));
    // Unlike the other optional fields, this one is sent as trimmed text, empty rather than null
    // when blank.
    body.put("foodAgencyNumber", babh.getText() == null ? "" : babh.getText().trim());
    runAsync(() -> api.put("/api/company-profile", body, CompanyProfileResponse.class),
        saved -> {
          // The saved profile replaces the cache and the card is redrawn from it.
          company = saved;
          showShopCard();
          showStatus("Данните на фирмата са записани.", false);
        });
  }

  /** Connects the lines grid to this view. */
  private final class GridHost implements DeliveryLinesGrid.Host {
    /**
     * Each callback forwards the grid's request to the matching method of this view.
     */
    @Override public void search(DeliveryLinesGrid.Row row, String term, boolean enter) {
      searchForRow(row, term, enter);
    }

    @Override public boolean save(DeliveryLinesGrid.Row row) {
      return saveRow(row);
    }

    @Override public void remove(DeliveryLinesGrid.Row row) {
      // Only a row backed by a saved line needs a server call.
      if (row.line != null) {
        // The other rows' unsaved input survives the repaint after the removal.
        if (currentInvoice != null) {
          DeliveryDrafts.put(currentInvoice.id(), grid.draftsExcept(row));
        }
        removeLine(row.line);
      }
    }

    @Override public void say(String message, boolean error) {
      showStatus(message, error);
    }

    @Override public void leftRow(DeliveryLinesGrid.Row row) {
      autoSaveRow(row);
    }

    /**
     * Loads the article only to show its pricing. The reply is applied only if the row still shows
     * no pricing and is still in the grid, so a late reply neither overwrites pricing shown
     * meanwhile nor touches a removed row.
     */
    @Override public void pricingOf(DeliveryLinesGrid.Row row) {
      java.util.UUID articleId = row.articleId();
      if (articleId == null) {
        return;
      }
      runAsync(() -> api.get("/api/products/" + articleId, ArticleResponse.class),
          article -> {
            if (row.pricing == DeliveryLinesGrid.Pricing.NONE
                && grid.rows().contains(row)) {
              row.showPricing(article);
            }
          }, ignored -> {
          }); // without the article the row shows no pricing
    }
  }

  /** Saves a complete, unsaved row when the cursor leaves it. */
  private void autoSaveRow(DeliveryLinesGrid.Row row) {
    // The document must be pending, the row still in the grid, and no save of it already running.
    if (currentInvoice == null || currentInvoice.status() != PurchaseInvoiceStatus.PENDING
        || !grid.rows().contains(row) || row.saving) {
      return;
    }
    // Only a changed row that is complete is saved.
    if (!row.unsaved()) {
      return;
    }
    if (!row.complete()) {
      return;
    }
    // Without a document number only a free delivery saves its rows.
    boolean noNumber = (invoiceNumberField.getText() == null
        || invoiceNumberField.getText().isBlank())
        && (currentInvoice.invoiceNumber() == null || currentInvoice.invoiceNumber().isBlank());
    // Either a typed number or the saved number is enough. For example, an empty field with a
    // number already on the server still lets the row save.
    if (noNumber && !isFree(currentInvoice)) {
      return;
    }
    // `saveRow` also sends any changed header fields ahead of the line.
    saveRow(row);
  }

  /** Saves the changed header fields when a header field loses focus. */
  private void autoSaveHeader() {
    if (currentInvoice == null || currentInvoice.status() != PurchaseInvoiceStatus.PENDING) {
      return;
    }
    // Null means nothing differs from the saved state, or that a number is required but missing.
    UpdateDocumentDetailsRequest header = headerToSaveFirst();
    if (header == null) {
      return;
    }
    // The id is taken before the call so the reply can be checked against the document that is
    // open when it arrives.
    java.util.UUID invoiceId = currentInvoice.id();
    // The request carries a payment method only when the payment changed.
    boolean paymentChanged = header.paymentMethod() != null;
    runAsync(() -> api.post("/api/purchase-invoices/" + invoiceId + "/document-details",
            header, PurchaseInvoiceResponse.class),
        response -> {
          if (currentInvoice == null || !currentInvoice.id().equals(invoiceId)) {
            return; // another document is open
          }
          if (paymentChanged) {
            // A payment change repaints the whole document.
            paymentMethodShown =
                response.paymentMethod() == null ? "CASH" : response.paymentMethod();
            showDocument(response);
          } else {
            // Otherwise only the stored state and the invoice date box are updated, so the grid
            // and its unsaved rows stay untouched.
            currentInvoice = response;
            invoiceDateBox.saved(response);
          }
        });
  }

  /** The article price change a row asks for, or null when nothing changes. */
  private ArticlePriceUpdateRequest priceToSave(DeliveryLinesGrid.Row row) {
    // The grid decides which markup or sale price a row wants saved; either may be null.
    BigDecimal markup = row.markupToSave();
    BigDecimal sale = row.saleToSave();
    String reason = "Доставка от "
        + (currentInvoice == null ? "доставчик" : currentInvoice.supplierName());
    // With rounding on, the shown sale price is sent unless the server would
    // arrive at the same price anyway.
    if (grid.rounding() != ArticleView.PriceRounding.NONE) {
      BigDecimal shown = DeliveryLinesGrid.number(row.sale.getText());
      BigDecimal unit = row.unitPriceExclVat();
      if (shown != null) {
        // Two cases predict the server's result. A saved, unchanged row without pricing keeps its
        // article's sale price; a row with a unit price and a known markup gets the price computed
        // from them. In every other case the shown price is always sent.
        BigDecimal serverWould = row.pricing == DeliveryLinesGrid.Pricing.NONE
            && row.line != null && !row.dirty
            ? row.articleSale
            : unit != null && row.articleMarkup != null
                && row.pricing == DeliveryLinesGrid.Pricing.NONE
            ? DeliveryLinesGrid.salePriceFor(unit, row.articleMarkup) : null;
        // Compares at two decimals. For example, shown 3.50 against a predicted 3.499 rounds to
        // 3.50, so nothing is sent.
        if (serverWould != null && shown.compareTo(
            serverWould.setScale(2, java.math.RoundingMode.HALF_UP)) == 0) {
          return null; // the save would write the same value
        }
        return new ArticlePriceUpdateRequest(null, shown, session.fullName(),
            reason + " (закръгляне " + grid.rounding() + ")");
      }
    }
    // Without rounding, a row that asks for neither a markup nor a sale price changes nothing.
    if (markup == null && sale == null) {
      return null;
    }
    // A saved, unchanged row whose sale price equals the article's current price, rounded to two
    // decimals, sends nothing.
    if (sale != null && row.articleSale != null
        && sale.compareTo(row.articleSale.setScale(2, java.math.RoundingMode.HALF_UP)) == 0
        && row.line != null && !row.dirty) {
      return null; // the unchanged price of a saved row
    }
    // When both are present, the sale price wins over the markup.
    return sale != null
        ? new ArticlePriceUpdateRequest(null, sale, session.fullName(), reason)
        : new ArticlePriceUpdateRequest(markup, null, session.fullName(), reason);
  }

  /**
   * Returns false when the input blocks the save or no pending document is open; true when a save
   * started or nothing needed saving.
   */
  private boolean saveRow(DeliveryLinesGrid.Row row) {
    if (currentInvoice == null || currentInvoice.status() != PurchaseInvoiceStatus.PENDING) {
      return false;
    }
    if (row.saving) {
      return true; // a save of this row is already running
    }
    // A saved, unchanged row only updates its article's price.
    ArticlePriceUpdateRequest newPrice = priceToSave(row);
    // A saved row with no edits only changes its article's price, if at all.
    if (row.line != null && !row.dirty) {
      if (newPrice == null) {
        return true; // nothing changed
      }
      java.util.UUID articleId = row.articleId();
      // The flag blocks a second save of the row until the reply clears it.
      row.saving = true;
      runAsync(() -> api.patch("/api/products/" + articleId + "/price", newPrice,
              ArticleResponse.class),
          article -> {
            row.saving = false;
            showStatus("Новата цена на „" + row.articleName()
                + "“ е записана.", false);
            // The row may have been removed while the price was being sent.
            if (grid.rows().contains(row)) {
              row.showPricing(article);
              grid.changed(); // refreshes the totals
            }
          }, error -> {
            row.saving = false;
            showStatus(error, true);
          });
      return true;
    }
    // A row without an article cannot become a line.
    if (row.articleId() == null) {
      showStatus("Избери артикул - пиши баркод, PLU или име в реда и натисни Enter.",
          true);
      return false;
    }
    BigDecimal quantity = DeliveryLinesGrid.number(row.quantity.getText());
    // Zero or a non-number is refused, and focus goes back to the quantity.
    if (quantity == null || quantity.compareTo(BigDecimal.ZERO) <= 0) {
      showStatus("Въведи количество (положително число).", true);
      row.quantity.requestFocus();
      return false;
    }
    BigDecimal entered = DeliveryLinesGrid.number(row.price.getText());
    if (entered == null || entered.compareTo(BigDecimal.ZERO) <= 0) {
      showStatus("Въведи цена/сума (положително число).", true);
      row.price.requestFocus();
      return false;
    }
    String batch = row.batch.getText() == null ? "" : row.batch.getText().trim();
    // The editor text is checked as well as the value, because text the converter cannot read
    // leaves the value null.
    String typedExpiry = row.expiry.getEditor().getText();
    // A typed expiry that is not a date blocks the save.
    if (typedExpiry != null && !typedExpiry.isBlank() && row.expiry.getValue() == null) {
      showStatus("„Годно до“ не е дата - напр. 250326 или 25.03.2026.",
          true);
      return false;
    }
    // The entered price is a unit price or a line total, with or without VAT.
    String mode = grid.priceMode();
    boolean isTotal = mode.startsWith("Сума");
    boolean exclVat = mode.contains("без ДДС");
    // A line total is turned into a unit price to six places. For example, a total of 10.00 for
    // quantity 3 gives 3.333333.
    BigDecimal unitPrice = isTotal ? entered.divide(quantity, 6, RoundingMode.HALF_UP) : entered;
    PurchaseInvoiceLineResponse old = row.line;
    // Depending on the mode, the price goes into either the excluding-VAT or the including-VAT
    // slot. The producer, location and origin are kept from the old line, and the supplier lot and
    // control fields come from the row.
    AddInvoiceLineRequest request = new AddInvoiceLineRequest(row.articleId(),
        batch.isEmpty() ? null : batch, quantity,
        exclVat ? unitPrice : null, exclVat ? null : unitPrice,
        true,
        row.expiry.getValue(),
        old == null ? null : old.producerName(), old == null ? null : old.producerLocation(),
        old == null ? null : old.countryOfOrigin(), row.supplierLot,
        row.temperature, row.packagingOk, row.labelOk, row.accompanyingDocument, row.controlNote);
    java.util.UUID invoiceId = currentInvoice.id();
    // Unsaved header changes are sent before the line.
    UpdateDocumentDetailsRequest header = headerToSaveFirst();
    // An edited line is replaced: the old one is deleted, the new one added.
    java.util.UUID lineToReplace = old == null ? null : old.id();
    java.util.UUID pricedArticle = row.articleId();
    String pricedName = row.articleName();
    // The lines before the save, to find the new one afterwards.
    java.util.Set<java.util.UUID> linesBefore =
        currentInvoice.lines().stream().map(PurchaseInvoiceLineResponse::id)
            .collect(java.util.stream.Collectors.toSet());
    // A refused price change does not undo the saved line.
    java.util.concurrent.atomic.AtomicReference<String> priceRefused =
        new java.util.concurrent.atomic.AtomicReference<>();
    // On one worker thread, in order: the header, removal of the old line, the new line, then the
    // article price. A failure in the first three reaches the error callback; a refused price is
    // only recorded.
    runAsync(() -> {
      if (header != null) {
        api.post("/api/purchase-invoices/" + invoiceId + "/document-details",
            header, PurchaseInvoiceResponse.class);
      }
      if (lineToReplace != null) {
        api.delete("/api/purchase-invoices/" + invoiceId + "/lines/" + lineToReplace);
      }
      PurchaseInvoiceResponse saved = api.post("/api/purchase-invoices/" + invoiceId + "/lines",
          request, PurchaseInvoiceResponse.class);
      if (newPrice != null) {
        try {
          api.patch("/api/products/" + pricedArticle + "/price", newPrice,
              ArticleResponse.class);
        } catch (RuntimeException refusal) {
          priceRefused.set(refusal.getMessage());
        }
      }
      return saved;
    }, response -> {
      if (header != null) {
        // The header was sent, so the shown payment becomes the saved baseline.
        paymentMethodShown = paymentMethodBox.getValue();
      }
      afterRowSaved(response, row, linesBefore);
      if (priceRefused.get() != null) {
        showStatus("Редът е записан, но цената на „" + pricedName
            + "“ не се смени: " + priceRefused.get(), true);
      } else if (lineToReplace == null) {
        // Offer the article's price to similar articles.
        offerStackPrice(pricedArticle);
      }
    },
        error -> {
          row.saving = false;
          showStatus(error, true);
        });
    // Set after the worker starts. That is still before any callback can clear it, since callbacks
    // are queued to the FX thread that is running this method.
    row.saving = true;
    return true;
  }

  /** A single new line replaces its row in place; otherwise the document is repainted. */
  private void afterRowSaved(PurchaseInvoiceResponse response, DeliveryLinesGrid.Row row,
      Set<UUID> linesBefore) {
    if (currentInvoice == null || !currentInvoice.id().equals(response.id())) {
      return;
    }
    // Collects the line ids the grid already shows.
    Set<UUID> shown = new HashSet<>();
    for (DeliveryLinesGrid.Row r : grid.rows()) {
      if (r.line != null) {
        shown.add(r.line.id());
      }
    }
    // New lines are those neither present before the save nor already shown; a replaced line comes
    // back with a new id and is found here.
    List<PurchaseInvoiceLineResponse> added = response.lines().stream()
        .filter(l -> !linesBefore.contains(l.id()) && !shown.contains(l.id())).toList();
    // An in-place replace needs exactly one new line, the row still in the grid, and no linked
    // order, because the order comparison is only rebuilt by a full repaint.
    if (added.size() == 1 && response.purchaseOrderId() == null && grid.rows().contains(row)) {
      currentInvoice = response;
      grid.replaceWithSaved(row, added.get(0));
      showTotals(response);
      return;
    }
    // Before the full repaint, the other rows' unsaved input is stored so `restoreDrafts` brings
    // it back.
    DeliveryDrafts.put(response.id(), grid.draftsExcept(row));
    showDocument(response);
  }

  private UpdateDocumentDetailsRequest headerToSaveFirst() {
    PurchaseInvoiceResponse saved = currentInvoice; // the last saved state
    String number = invoiceNumberField.getText() == null ? ""
        : invoiceNumberField.getText().trim();
    // A null saved number compares as empty, and both sides are trimmed.
    String savedNumber = saved.invoiceNumber() == null ? "" : saved.invoiceNumber().trim();
    boolean numberChanged = !number.equals(savedNumber);
    boolean dateChanged = !java.util.Objects.equals(deliveryDatePicker.getValue(),
        saved.deliveryDate());
    // Blank and null count as equal, so clearing an already empty field is no change.
    boolean transportChanged = !java.util.Objects.equals(blankToNull(transportTypeField.getText()),
        blankToNull(saved.transportType()));
    boolean registrationChanged = !java.util.Objects.equals(
        blankToNull(registrationNumberField.getText()), blankToNull(saved.registrationNumber()));
    boolean paymentChanged = paymentMethodBox.getValue() != null
        && !paymentMethodBox.getValue().equals(paymentMethodShown);
    // A non-null value means the invoice date should be sent.
    LocalDate invoiceDate = invoiceDateBox.toSend();
    if (!numberChanged && !dateChanged && !transportChanged && !registrationChanged
        && !paymentChanged && invoiceDate == null) {
      return null; // nothing changed
    }
    // Only a free delivery may be saved without a document number.
    if (number.isEmpty() && !isFree(saved)) {
      return null;
    }
    // Every field is sent; the payment only when it changed, otherwise null.
    return new UpdateDocumentDetailsRequest(number, deliveryDatePicker.getValue(),
        blankToNull(transportTypeField.getText()), blankToNull(registrationNumberField.getText()),
        paymentChanged ? paymentMethodBox.getValue() : null, invoiceDate);
  }

  /** The document's bank payment with the actions its state allows. */
  private HBox buildBankPaymentRow(BankPaymentResponse payment) {
    java.time.ZoneId zone = java.time.ZoneId.systemDefault();
    Label detail = new Label(BankPaymentPill.detail(payment, zone));
    detail.getStyleClass().add("text-muted");
    detail.setTooltip(new Tooltip(detail.getText()));
    detail.setMinWidth(0);
    HBox.setHgrow(detail, Priority.ALWAYS);
    detail.setMaxWidth(Double.MAX_VALUE);
    HBox row = new HBox(8, BankPaymentPill.of(payment, zone), detail);
    row.setAlignment(Pos.CENTER_LEFT);
    // An open payment offers paid and decline, and checks where the supplier's IBAN came from; a
    // declined one offers reopen; one with no IBAN offers to copy the IBAN read from the document.
    if (payment.open()) {
      Button paid = new Button("Платено");
      paid.getStyleClass().add("accent");
      paid.setTooltip(new Tooltip("Преводът е направен - картата изчезва от телефона на управителя"));
      paid.setOnAction(e -> answerBankPayment(payment, true));
      Button decline = new Button("Откажи");
      decline.setTooltip(new Tooltip("Няма да се плаща по банка - картата изчезва от телефона, "
          + "документът остава"));
      decline.setOnAction(e -> answerBankPayment(payment, false));
      paid.setMinWidth(Region.USE_PREF_SIZE);
      decline.setMinWidth(Region.USE_PREF_SIZE);
      row.getChildren().addAll(paid, decline);
      warnWhenIbanIsFromTheDirectory(detail, payment);
    } else if (payment.declined()) {
      Button reopen = new Button("Отвори пак");
      reopen.setTooltip(new Tooltip("Картата „За плащане“ се връща на телефона - с това, което "
          + "документът казва сега"));
      reopen.setOnAction(e -> reopenBankPayment(payment));
      reopen.setMinWidth(Region.USE_PREF_SIZE);
      row.getChildren().add(reopen);
    } else if (payment.noIban() && payment.readIban() != null
        && !payment.readIban().isBlank()) {
      // No IBAN at the supplier, but one was read from the document.
      Button copy = new Button("Копирай IBAN-а от прочита");
      copy.setTooltip(new Tooltip("Постави го в Операции → Доставчици → Банкова сметка"));
      copy.setOnAction(e -> {
        ClipboardContent clip = new ClipboardContent();
        clip.putString(payment.readIban());
        Clipboard.getSystemClipboard().setContent(clip);
        showStatus("IBAN-ът от прочита е копиран - постави го при доставчика "
            + "в Операции → Доставчици.", false);
      });
      copy.setMinWidth(Region.USE_PREF_SIZE);
      row.getChildren().add(copy);
    }
    return row;
  }

  /** Marks the IBAN when the supplier's account came from the shared directory. */
  private void warnWhenIbanIsFromTheDirectory(Label detail, BankPaymentResponse payment) {
    java.util.UUID supplierId = currentInvoice == null ? null : currentInvoice.supplierId();
    // Without an open supplier or an IBAN there is nothing to check.
    if (supplierId == null || payment.creditorIban() == null
        || payment.creditorIban().isBlank()) {
      return;
    }
    // A plain daemon thread instead of `runAsync`, so any failure stays silent rather than
    // reaching the banner.
    Thread worker = new Thread(() -> {
      try {
        List<FieldCandidateResponse> stamps = api.get(
            "/api/partners/" + supplierId + "/candidates",
            api.objectMapper().getTypeFactory()
                .constructCollectionType(List.class, FieldCandidateResponse.class));
        if (ibanFromDirectory(stamps, payment.creditorIban())) {
          // The warning text and amber colour are applied on the FX thread.
          javafx.application.Platform.runLater(() -> {
            detail.setText(detail.getText()
                + " · IBAN-ът е от общата база - сравни го с фактурата преди превода.");
            detail.setTooltip(new Tooltip(detail.getText()));
            detail.setStyle("-fx-text-fill: #b45309;");
          });
        }
      } catch (RuntimeException ignored) {
        // the warning is only a hint
      }
    }, "iban-source");
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Whether the filled or accepted bankAccount candidate with this IBAN came
   * from the shared base or catalogue.
   */
  static boolean ibanFromDirectory(List<FieldCandidateResponse> stamps, String iban) {
    // Whitespace is removed and letters upper-cased on both sides, so "bg12 ab" matches "BG12AB".
    String wanted = iban == null ? "" : iban.replaceAll("\\s+", "").toUpperCase(java.util.Locale.ROOT);
    for (FieldCandidateResponse c : stamps == null ? List.<FieldCandidateResponse>of() : stamps) {
      // Only `bankAccount` candidates that are FILLED or ACCEPTED and have a value are considered.
      if (!"bankAccount".equals(c.field()) || (!"FILLED".equals(c.status())
          && !"ACCEPTED".equals(c.status())) || c.value() == null) {
        continue;
      }
      // The first matching candidate decides: true only when its source begins with one of the two
      // directory prefixes, and no later candidate is looked at.
      if (c.value().replaceAll("\\s+", "").toUpperCase(java.util.Locale.ROOT).equals(wanted)) {
        return c.source() != null && (c.source().startsWith("обща база")
            || c.source().startsWith("общ каталог"));
      }
    }
    return false;
  }

  private void answerBankPayment(BankPaymentResponse payment, boolean paid) {
    String question = paid
        ? "Преводът от " + BankPaymentPill.money(payment.amount()) + " € към "
            + payment.creditorName() + " направен ли е?\n\nКартата „За плащане“ "
            + "изчезва от телефона на управителя."
        : "Документът няма да се плаща по банка?\n\nКартата „За плащане“ изчезва "
            + "от телефона на управителя; документът остава, както е.";
    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, question,
        ButtonType.YES, ButtonType.NO);
    confirm.setTitle(paid ? "Платено по банка" : "Откажи плащането");
    confirm.setHeaderText(null);
    if (getScene() != null) {
      confirm.initOwner(getScene().getWindow());
    }
    // Closing the dialog counts as No.
    if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
      return;
    }
    // The open document's id is preferred; otherwise the id carried by the payment.
    java.util.UUID invoiceId = currentInvoice == null ? payment.invoiceId()
        : currentInvoice.id();
    // Paid posts to the payment's own `paidPath`; decline posts to the decline endpoint.
    runAsync(() -> api.post(paid
            ? payment.paidPath() : "/api/bank-payments/" + payment.id() + "/decline",
            null, BankPaymentResponse.class),
        done -> {
          showStatus(paid
              ? "Отбелязано като платено по банка."
              : "Плащането по банка е отказано - остава отказано, докато не "
                  + "натиснеш „Отвори пак“.", false);
          openDocument(invoiceId);
          loadDocuments();
        },
        error -> {
          // On failure the document is reloaded to show its real state, and the error is reported.
          openDocument(invoiceId);
          showStatus(error, true);
        });
  }

  /** Sends a declined bank payment back to the manager's phone. */
  private void reopenBankPayment(BankPaymentResponse payment) {
    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
        "Да се плаща ли документът по банка все пак?\n\n"
            + "Картата „За плащане“ се връща на телефона на управителя - със сумата и "
            + "IBAN-а, които документът има сега.",
        ButtonType.YES, ButtonType.NO);
    confirm.setTitle("Отвори пак плащането");
    confirm.setHeaderText(null);
    if (getScene() != null) {
      confirm.initOwner(getScene().getWindow());
    }
    if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
      return;
    }
    java.util.UUID invoiceId = currentInvoice == null ? payment.invoiceId()
        : currentInvoice.id();
    runAsync(() -> api.post("/api/bank-payments/" + payment.id() + "/reopen",
            null, BankPaymentResponse.class),
        done -> {
          // A reopened payment whose supplier has no IBAN gets a message pointing to where the
          // IBAN is entered.
          showStatus(done != null && done.noIban()
              ? "Плащането е отворено пак, но доставчикът няма IBAN - попълни го "
                  + "в Операции → Доставчици."
              : "Плащането е отворено пак - картата „За плащане“ е готова за "
                  + "телефона на управителя.", false);
          openDocument(invoiceId);
          loadDocuments();
        });
  }

  /** The document's incoming journal line, or null when it has none. */
  static Label incomingJournalLabel(PurchaseInvoiceResponse invoice) {
    String text = invoice.incomingJournalLine();
    if (text == null) {
      return null;
    }
    Label line = new Label(text);
    line.setWrapText(true);
    line.setMinHeight(Label.USE_PREF_SIZE);
    // A failed journal entry shows in bold red; otherwise in muted grey.
    line.setStyle(invoice.incomingJournalFailed()
        ? "-fx-text-fill: #842029; -fx-font-weight: bold;"
        : "-fx-text-fill: #6c757d;");
    return line;
  }

  /** The linked purchase order; a pending document can pick or unlink one. */
  private HBox buildOrderLinkRow(PurchaseInvoiceResponse invoice, boolean pending) {
    Label orderLabel = new Label(invoice.purchaseOrderNumber() == null
        ? "(няма)" : invoice.purchaseOrderNumber());
    orderLabel.setStyle(invoice.purchaseOrderNumber() == null
        ? "" : "-fx-font-weight: bold;");
    HBox row = new HBox(6, orderLabel);
    row.setAlignment(Pos.CENTER_LEFT);
    // A closed document shows the order number without any buttons.
    if (!pending) {
      return row;
    }
    Button pick = new Button(invoice.purchaseOrderId() == null
        ? "Избери" : "Смени");
    pick.setOnAction(e -> pickOrderForDocument(invoice));
    row.getChildren().add(pick);
    if (invoice.purchaseOrderId() != null) {
      Button unlink = new Button("✕");
      unlink.setTooltip(new Tooltip("Махни заявката от документа"));
      // Unlinking returns the updated document, which is repainted.
      unlink.setOnAction(e -> runAsync(() -> api.delete(
              "/api/purchase-invoices/" + invoice.id() + "/order", null,
              PurchaseInvoiceResponse.class),
          updated -> {
            showStatus("Заявката е махната от документа.", false);
            showDocument(updated);
          }));
      row.getChildren().add(unlink);
    }
    return row;
  }

  /** Links one of the supplier's purchase orders to the document. */
  private void pickOrderForDocument(PurchaseInvoiceResponse invoice) {
    runAsync(() -> (List<WarehouseDtos.PurchaseOrder>) api.get(
        "/api/purchase-orders?supplierId=" + invoice.supplierId(),
        api.objectMapper().getTypeFactory()
            .constructCollectionType(List.class, WarehouseDtos.PurchaseOrder.class)),
        orders -> {
          // With no open order for the supplier, the operator is told where to create one.
          if (orders.isEmpty()) {
            showStatus("Няма отворена заявка към " + invoice.supplierName()
                + " - направи я в Склад → Заявки.", true);
            return;
          }
          Dialog<WarehouseDtos.PurchaseOrder> dialog = new Dialog<>();
          dialog.setTitle("Заявка към доставчика");
          dialog.setHeaderText("Коя заявка изпълнява тази доставка?");
          if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
          }
          ListView<WarehouseDtos.PurchaseOrder> list =
              new ListView<>(FXCollections.observableArrayList(orders));
          list.setCellFactory(l -> new ListCell<>() {
            @Override protected void updateItem(WarehouseDtos.PurchaseOrder item, boolean empty) {
              super.updateItem(item, empty);
              setText(empty || item == null ? null
                  : item.orderNumber() + "  ·  " + item.statusLabel()
                      + "  ·  " + item.lineCount() + " реда, получени "
                      + item.linesFullyReceived()
                      + (item.expectedDate() == null ? ""
                          : "  ·  желана дата " + item.expectedDate()
                              .format(LENIENT_DATE_DISPLAY_FORMAT)));
            }
          });
          list.setPrefSize(520, 260);
          // The first order starts selected, so OK works at once.
          list.getSelectionModel().select(0);
          list.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2
                && list.getSelectionModel().getSelectedItem() != null) {
              dialog.setResult(list.getSelectionModel().getSelectedItem());
              dialog.close();
            }
          });
          dialog.getDialogPane().setContent(list);
          dialog.getDialogPane().getButtonTypes()
              .addAll(ButtonType.OK, ButtonType.CANCEL);
          // OK returns the selection; Cancel gives null, and the empty result then skips the link
          // request.
          dialog.setResultConverter(b -> b == ButtonType.OK
              ? list.getSelectionModel().getSelectedItem() : null);
          dialog.showAndWait().ifPresent(order ->
              runAsync(() -> api.post("/api/purchase-invoices/" + invoice.id() + "/order",
                      new WarehouseDtos.LinkOrder(order.id()),
                      PurchaseInvoiceResponse.class),
                  updated -> {
                    showStatus("Доставката се приема по заявка "
                        + order.orderNumber() + ".", false);
                    showDocument(updated);
                  }));
        });
  }

  /** Per article: ordered, received before, on this document and outstanding, with a status. */
  private TableView<WarehouseDtos.OrderComparisonLine> buildOrderComparisonTable(
      PurchaseInvoiceResponse invoice) {
    TableView<WarehouseDtos.OrderComparisonLine> table = new TableView<>(
        FXCollections.observableArrayList(invoice.orderComparison()));
    table.getColumns().setAll(List.of(
        comparisonColumn("Артикул", 240, WarehouseDtos.OrderComparisonLine::articleName),
        comparisonColumn("Заявено", 80, c -> WarehouseForms.qty(c.orderedQuantity())),
        comparisonColumn("Получено преди", 100, c -> WarehouseForms.qty(c.previouslyReceived())),
        comparisonColumn("По този документ", 110, c -> WarehouseForms.qty(c.onThisDelivery())),
        comparisonColumn("Остава", 80, c -> WarehouseForms.qty(c.outstandingAfter())),
        comparisonColumn("Състояние", 150, c -> switch (c.status() == null ? "" : c.status()) {
          case "ok" -> "✓ изпълнен";
          case "missing" -> "⚠ липсва " + WarehouseForms.qty(c.outstandingAfter());
          case "extra" -> "⚠ повече от заявеното";
          case "unordered" -> "⚠ не е заявяван";
          default -> c.status();
        })));
    table.setPlaceholder(new Label("Заявката няма редове."));
    // 26 pixels per row plus 30, at least one row, at most 180. For example, 3 lines give 108,
    // while 10 lines would give 290 and are capped at 180.
    table.setPrefHeight(Math.min(180, 30 + 26 * Math.max(1, invoice.orderComparison().size())));
    return table;
  }

  private static TableColumn<WarehouseDtos.OrderComparisonLine, String> comparisonColumn(
      String title, double width,
      Function<WarehouseDtos.OrderComparisonLine, String> value) {
    TableColumn<WarehouseDtos.OrderComparisonLine, String> c = new TableColumn<>(title);
    c.setPrefWidth(width);
    // Each cell shows the text the given function makes from its row.
    c.setCellValueFactory(d -> new SimpleStringProperty(value.apply(d.getValue())));
    return c;
  }

  private static String nullToDash(String s) {
    // Null or blank shows as "-".
    return s == null || s.isBlank() ? "-" : s;
  }

  /** Accents the new-article button when a search found nothing. */
  private void highlightNewArticle(boolean missing) {
    // Removed first so the accent class is never added twice.
    newArticleButton.getStyleClass().remove("accent");
    if (missing) {
      newArticleButton.getStyleClass().add("accent");
    }
  }

  /** Creates an article for the target row of a pending document. */
  private void createArticleForLine() {
    if (currentInvoice == null || currentInvoice.status() != PurchaseInvoiceStatus.PENDING) {
      return;
    }
    var row = grid.targetRow();
    // The term comes from the target row's article box, or is empty when there is no target row.
    createArticleForLine(row, row == null || row.articleBox.getText() == null ? ""
        : row.articleBox.getText().trim());
  }

  /** Opens the new-article dialog prefilled from the typed term and puts the result in the row. */
  private void createArticleForLine(DeliveryLinesGrid.Row row, String typed) {
    if (currentInvoice == null || currentInvoice.status() != PurchaseInvoiceStatus.PENDING) {
      return;
    }
    // Six or more digits are a barcode; other text is a name.
    boolean code = typed.matches("\\d+");
    // Digits only: six or more give a barcode, fewer give neither barcode nor name. For example,
    // "4800123" prefills a barcode, "12345" prefills nothing, and "milk" prefills the name.
    String barcode = code && typed.length() >= 6 ? typed : null;
    String typedName = code ? "" : typed;
    // The row's typed price, if any, prefills the dialog.
    BigDecimal price = row == null ? null : DeliveryLinesGrid.number(row.price.getText());
    NewArticleDialog.Prefill prefill = new NewArticleDialog.Prefill(
        typedName.isBlank() ? null : typedName, barcode, price, null, null,
        currentInvoice.supplierName());
    NewArticleDialog.show(getScene() == null ? null : getScene().getWindow(), api,
        session.fullName(), prefill, true).ifPresent(created -> {
          highlightNewArticle(false);
          // Without a target row, the article goes into the grid's empty row.
          grid.applyArticle(row == null ? grid.emptyRow() : row, created);
          showStatus("Създаден артикул „" + created.name()
              + "“ - допълни количеството, цената и партидата.", false);
        });
  }

  /** Offers the article's sale price to the similar articles that sell at another price. */
  private void offerStackPrice(java.util.UUID articleId) {
    runAsync(() -> api.get("/api/products/" + articleId, ArticleResponse.class),
        article -> {
          BigDecimal price = article.salePrice();
          // An article without a sale price offers nothing.
          if (price == null) {
            return;
          }
          runAsync(() -> (List<NameDtos.StackArticle>) api.get(
              "/api/products/" + articleId + "/stack",
              api.objectMapper().getTypeFactory().constructCollectionType(
                  List.class, NameDtos.StackArticle.class)), stack -> {
                // Only stack members selling at another price are offered, and a member with no
                // price counts as different.
                List<NameDtos.StackArticle> different = stack.stream()
                    .filter(other -> other.salePrice() == null
                        || other.salePrice().compareTo(price) != 0)
                    .toList();
                if (different.isEmpty()) {
                  return;
                }
                StringBuilder text = new StringBuilder("„" + article.name()
                    + "“ вече се продава по " + amount(price)
                    + " €.\n\nСъщият продукт в друг вид:\n");
                for (NameDtos.StackArticle other : different) {
                  text.append("  • ").append(other.name())
                      .append(other.difference() == null || other.difference().isBlank()
                          ? "" : " (" + other.difference() + ")")
                      .append(" - сега ").append(amount(other.salePrice())).append(" €\n");
                }
                text.append("\nДа сложа ли и на тях продажна цена ").append(amount(price))
                    .append(" €?");
                Alert ask = new Alert(Alert.AlertType.CONFIRMATION, text.toString(),
                    new ButtonType("Да, същата цена", ButtonBar.ButtonData.OK_DONE),
                    new ButtonType("Остави ги както са", ButtonBar.ButtonData.CANCEL_CLOSE));
                ask.setTitle("Подобни артикули");
                ask.setHeaderText("Да сменя ли цената и на подобните артикули?");
                if (getScene() != null) {
                  ask.initOwner(getScene().getWindow());
                }
                ask.getDialogPane().setMinWidth(520);
                // Only the "same price" button applies the price; closing the dialog counts as
                // leaving them as they are.
                if (ask.showAndWait()
                    .map(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                    .orElse(false)) {
                  applyStackPrice(different, price, article.name());
                }
              }, ignored -> { // the offer is only a suggestion
              });
        }, ignored -> {
        });
  }

  private void applyStackPrice(List<NameDtos.StackArticle> articles, BigDecimal price,
                               String afterWhat) {
    // One request body, with the same price and reason, is sent for every article.
    ArticlePriceUpdateRequest request = new ArticlePriceUpdateRequest(null, price,
        session.fullName(), "Обща цена с „" + afterWhat + "“ (подобни артикули)");
    List<String> failed = new ArrayList<>();
    runAsync(() -> {
      int changed = 0;
      for (NameDtos.StackArticle article : articles) {
        // A refusal records the article name and the loop goes on with the rest.
        try {
          api.patch("/api/products/" + article.id() + "/price", request,
              ArticleResponse.class);
          changed++;
        } catch (RuntimeException refusal) {
          failed.add(article.name());
        }
      }
      return changed;
    }, changed -> showStatus(failed.isEmpty()
        ? changed + " подобни артикула вече се продават по " + amount(price) + " €."
        : changed + " сменени, а за " + String.join(", ", failed)
            + " не се получи.", !failed.isEmpty()));
  }

  /** Saves the document header; a payment change may update the bank payment card. */
  private void saveDocumentDetails() {
    String number = invoiceNumberField.getText().trim();
    // Only a free delivery may be saved without a document number.
    if (number.isEmpty() && !isFree(currentInvoice)) {
      showStatus("Въведи номера на документа.", true);
      return;
    }
    // The payment is sent only when it differs from the saved baseline; otherwise null.
    String payment = paymentMethodBox.getValue() == null
        || paymentMethodBox.getValue().equals(paymentMethodShown)
        ? null : paymentMethodBox.getValue();
    UpdateDocumentDetailsRequest request = new UpdateDocumentDetailsRequest(number,
        deliveryDatePicker.getValue(), blankToNull(transportTypeField.getText()),
        blankToNull(registrationNumberField.getText()), payment, invoiceDateBox.toSend());
    runAsync(() -> api.post("/api/purchase-invoices/" + currentInvoice.id() + "/document-details",
        request, PurchaseInvoiceResponse.class),
        response -> {
          BankPaymentResponse card = response.bankPayment();
          // The bank card state is added to the message only when the payment changed and a card
          // exists.
          showStatus("Документът е запазен."
              + (payment != null && card != null
                  ? (card.open()
                      ? " Картата „За плащане“ е готова за телефона на управителя."
                      : card.noIban()
                          ? " Доставчикът няма IBAN - попълни го в Операции → "
                              + "Доставчици, за да стигне картата „За плащане“ до телефона."
                          : card.declined()
                              ? " Плащането по банка е било отказано - „Отвори пак“ "
                                  + "връща картата."
                              : "")
                  : ""),
              false);
          showDocument(response);
          // A payment change also changes the list entry.
          if (payment != null) {
            loadDocuments();
          }
        });
  }

  private String blankToNull(String s) {
    // Returns the trimmed text, or null for null or blank.
    return s == null || s.isBlank() ? null : s.trim();
  }

  private void removeLine(PurchaseInvoiceLineResponse line) {
    // The reply is the updated document, which is repainted; `GridHost.remove` stores the other
    // rows' drafts before this runs.
    runAsync(() -> api.delete("/api/purchase-invoices/" + currentInvoice.id() + "/lines/" + line.id(),
        null, PurchaseInvoiceResponse.class),
        response -> {
          showStatus("Редът е премахнат.", false);
          showDocument(response);
        });
  }

  private void completeDocument() {
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
        "Ще приключиш документа за „" + currentInvoice.supplierName() + "“.\n\n"
            + "След това стоките по него стават реална наличност на склад и документът "
            + "вече не може да се редактира. Продължаваш ли?",
        ButtonType.YES, ButtonType.NO);
    alert.setTitle("Потвърждение");
    alert.setHeaderText(null);
    if (getScene() != null) {
      alert.initOwner(getScene().getWindow());
    }
    // No, or closing the dialog, leaves the document open.
    if (alert.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
      return;
    }
    runAsync(() -> api.post("/api/purchase-invoices/" + currentInvoice.id() + "/complete", null,
        PurchaseInvoiceResponse.class),
        response -> {
          DeliveryDrafts.forget(response.id()); // a completed document keeps no draft
          showStatus("Документът е приключен успешно.", false);
          showDocument(response);
        });
  }

  private static final DateTimeFormatter LENIENT_DATE_DISPLAY_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

  /** Shows dd.MM.yyyy; reads dd.MM.yyyy, ddMMyyyy and ddMMyy. */
  private static final StringConverter<LocalDate> LENIENT_DATE_CONVERTER = new StringConverter<>() {
        @Override public String toString(LocalDate date) {
          return date == null ? "" : LENIENT_DATE_DISPLAY_FORMAT.format(date);
        }

        @Override public LocalDate fromString(String text) {
          if (text == null || text.isBlank()) {
            return null;
          }
          // Only the digits decide the format: "07.07.2026" gives "07072026", 8 digits read as
          // ddMMyyyy; "250326", 6 digits, reads as 25 March 2026. Any other length falls back to
          // dd.MM.yyyy on the trimmed text.
          String digitsOnly = text.replaceAll("[^0-9]", "");
          try {
            if (digitsOnly.length() == 8) {
              return LocalDate.parse(digitsOnly, DateTimeFormatter.ofPattern("ddMMyyyy"));
            }
            if (digitsOnly.length() == 6) {
              return LocalDate.parse(digitsOnly, DateTimeFormatter.ofPattern("ddMMyy"));
            }
            return LocalDate.parse(text.trim(), LENIENT_DATE_DISPLAY_FORMAT);
          } catch (DateTimeParseException e) {
            // Text that is not a date becomes null rather than an error.
            return null;
          }
        }
      };

  private String amount(BigDecimal value) {
    // Null shows as "-"; other values round half-up to two places, so 12.345 shows "12.35".
    return value == null ? "-" : value.setScale(2, RoundingMode.HALF_UP).toPlainString();
  }

  private BigDecimal parseOrNull(String text) {
    if (text == null || text.isBlank()) {
      return null;
    }
    try {
      // A comma becomes a dot, so "1,5" reads as 1.5, while "1.000,50" becomes "1.000.50" and
      // returns null.
      return new BigDecimal(text.trim().replace(",", "."));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private String encode(String value) {
    // Form encoding in UTF-8, so a space becomes '+'.
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private <T> void runAsync(Supplier<T> backendCall, Consumer<T> onSuccess) {
    // Errors go to the banner in red.
    runAsync(backendCall, onSuccess, error -> showStatus(error, true));
  }

  private <T> void runAsync(Supplier<T> backendCall, Consumer<T> onSuccess, Consumer<String> onError) {
    // Each call gets its own daemon thread, so an exit is never held up by it. Concurrent calls
    // may finish in any order, which the sequence counters and id checks elsewhere allow for.
    Thread worker = new Thread(() -> {
        try {
          T result = backendCall.get();
          // The success callback always runs on the FX thread, and an exception thrown inside it
          // is reported in the banner.
          Platform.runLater(() -> {
            try {
              onSuccess.accept(result);
            } catch (Exception e) {
              e.printStackTrace();
              showStatus("Грешка при обработка на отговора: " + e, true);
            }
          });
        } catch (ApiException e) {
          // An `ApiException` passes on its own message; any other failure is prefixed as
          // unexpected.
          Platform.runLater(() -> onError.accept(e.getMessage()));
        } catch (Exception e) {
          e.printStackTrace();
          Platform.runLater(() -> onError.accept("Неочаквана грешка: " + e));
        }
      }, "purchase-api-call");
    worker.setDaemon(true);
    worker.start();
  }

  private void showStatus(String message, boolean isError) {
    banner.show(message, isError);
  }
}
