/*
 * Imports articles from another point-of-sale program's database backup. A local agent reads the
 * backup, and the view plans what to create and then sends it to the server API. A menu item opens
 * a file chooser, and runImport then does all network work on a daemon thread. That thread blocks
 * on two confirmation dialogs, which run on the JavaFX thread and answer through a
 * CompletableFuture. It then posts articles one by one, records opening stock through a single
 * stock take, and uploads the sales history. The report text builds up in one shared buffer that
 * only the worker appends to, and each write() pushes a full snapshot to the text area.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ArticleCreateRequest;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.DemandHistoryDtos;
import bg.market.desktop.dto.StockTakeDtos;
import bg.market.desktop.dto.TaxGroupResponse;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Импорт на данни от други програми: архивът на базата се чете от агента,
 * тук минават само прочетените данни.
 */
public final class DataImportView extends VBox implements ModuleSection {

  /** Система и файловете ѝ — за менюто и диалога за избор на файл. */
  record Source(String id, String name, String files, String hint) { }

  /**
   * Each entry becomes one menu item. Its id is sent to the agent as the "system" field, and its
   * files pattern becomes the chooser's extension filter.
   */
  static final List<Source> SOURCES =
      List.of(
          new Source(
              "tremol",
              "ТРЕМОЛ ПОС",
              "*.bak",
              "Архив на базата на Tremol POS (TremolPos_….bak). Чете се на всеки компютър, без да се инсталира нищо."));

  /**
   * Always two decimals, using the Bulgarian locale's symbols. For example, 12.5 is shown as
   * "12,50".
   */
  private static final DecimalFormat MONEY =
      new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.forLanguageTag("bg")));

  private final ApiClient api;

  private final MenuButton upload = new MenuButton("Качи база с данни");
  private final StatusBanner banner = new StatusBanner();
  private final Label progressText = new Label();
  private final ProgressBar progress = new ProgressBar(0);
  private final TextArea report = new TextArea();
  /**
   * Whole report text so far. write() appends here and replaces the text area's content with a
   * copy, so runImport must reset it before starting the worker.
   */
  private final StringBuilder lines = new StringBuilder();

  /**
   * Builds the layout once: a hint, the upload menu with progress next to it, and the read-only
   * report that takes any spare height.
   */
  public DataImportView(ApiClient api) {
    this.api = api;
    setSpacing(10);

    Label hint =
        new Label(
            "Артикулите на старата програма влизат тук с кодовете, цените, баркодовете, групите и наличностите си. "
                + "Каквото вече го има, се пропуска - може да се пуска повече от веднъж. Продажбите ѝ по дни влизат като начална оценка за прогнозата (модул Заявки), не като бонове. От ТРЕМОЛ ПОС е нужен само файлът TremolPos_….bak; TremolLog_….bak е дневник и не се качва.");
    hint.setWrapText(true);
    hint.getStyleClass().add("text-muted");

    // One menu entry per source. Choosing it only opens the file chooser, and the import starts
    // once a file is picked.
    for (Source source : SOURCES) {
      MenuItem item = new MenuItem(source.name());
      item.setOnAction(e -> chooseFile(source));
      upload.getItems().add(item);
    }
    upload.setTooltip(
        new Tooltip("Избери от коя програма прехвърляш, после файла с архива на базата ѝ."));
    upload.getStyleClass().add("accent");

    progress.setPrefWidth(320);
    // Hidden until an import runs, and hidden again on every finishing path of the worker.
    progress.setVisible(false);
    progressText.getStyleClass().add("text-muted");

    HBox row = new HBox(12, upload, progress, progressText);
    row.setAlignment(Pos.CENTER_LEFT);

    report.setEditable(false);
    report.setWrapText(false);
    report.setStyle("-fx-font-family: 'Consolas', 'Courier New', monospace; -fx-font-size: 12px;");
    report.setPromptText("Тук се изписва какво е направено, артикул по артикул.");
    VBox.setVgrow(report, Priority.ALWAYS);

    getChildren().addAll(hint, row, report);
  }

  @Override
  public StatusBanner sectionBanner() {
    return banner;
  }

  /**
   * Asks for the backup file of the given source. The source-specific filter is added first, so it
   * is the one preselected, and "all files" is the fallback.
   */
  private void chooseFile(Source source) {
    FileChooser chooser = new FileChooser();
    chooser.setTitle("Архив на базата на " + source.name());
    chooser.getExtensionFilters().add(
        new FileChooser.ExtensionFilter(source.name() + " (" + source.files() + ")", source.files()));
    chooser.getExtensionFilters().add(
        new FileChooser.ExtensionFilter("Всички файлове", "*.*"));
    // Passes a null owner when the view is not yet in a scene, so the dialog then has no parent
    // window.
    File file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
    if (file == null) {
      return; // отказал е − без съобщение
    }
    runImport(source.id(), file);
  }

  // ---------------------------------------------------------------------------------------------------

  void runImport(String system, File file) {
    // Runs on the JavaFX thread. Disabling the menu stops a second import from starting, and each
    // exit path of the worker (success, cancel, ApiException, RuntimeException) enables it again.
    upload.setDisable(true);
    progress.setVisible(true);
    // A negative progress value makes the bar indeterminate while the archive is being read.
    // Per-article fractions replace it later.
    progress.setProgress(-1);
    lines.setLength(0);
    report.clear();
    banner.clear();
    working("Чета архива " + file.getName() + " …");

    // All API calls and both confirmation dialogs are driven from this thread, so the UI stays
    // responsive. UI controls are touched from here only through Platform.runLater.
    Thread worker =
        new Thread(
            () -> {
              try {
                // 1 ─ архивът се чете от агента, тук идват само данните
                TremolImport.Extract extract =
                    api.agent(
                        "POST",
                        "/agent/import/extract",
                        Map.of("system", system, "file", file.getAbsolutePath()),
                        900,
                        in -> TremolImport.read(in, api.objectMapper()));
                JsonNode data = extract.data();
                // The count is the size of the "articles" array. The SQL Server instance is
                // appended only when the data carries a non-null "instance".
                write(
                    "Прочетен архив: "
                        + data.path("articles").size()
                        + " артикула"
                        + (data.hasNonNull("instance") ? " (SQL Server " + data.path("instance").asText() + ")" : "")
                        + ".");

                // 2 ─ проверка срещу базата: кое вече го има
                Platform.runLater(() -> working("Проверявам какво вече го има …"));
                // The casts are unchecked because api.get deserialises into the JavaType built by
                // listOf and returns it untyped.
                List<TaxGroupResponse> taxGroups =
                    (List<TaxGroupResponse>) api.get("/api/tax-groups", listOf(TaxGroupResponse.class));
                // Queried with an empty search term. Whatever comes back is the set of articles
                // the plan compares the imported ones against.
                List<ArticleResponse> existing =
                    (List<ArticleResponse>)
                        api.get("/api/products/search-by-name-or-barcode?q=", listOf(ArticleResponse.class));
                List<TremolImport.Known> known = new ArrayList<>();
                for (ArticleResponse a : existing) {
                  // Full names are trimmed, and null barcode lists become empty lists, so the
                  // planner receives no nulls there.
                  known.add(
                      new TremolImport.Known(
                          a.id(),
                          a.fullName().trim(),
                          a.displayName(),
                          a.barcodes() == null ? List.of() : a.barcodes()));
                }
                List<Integer> occupied =
                    (List<Integer>) api.get("/api/products/plu/occupied", listOf(Integer.class));

                List<ArticleGroupResponse> groups =
                    (List<ArticleGroupResponse>)
                        api.get("/api/article-groups", listOf(ArticleGroupResponse.class));

                // Occupied PLU numbers go in as a set, together with the existing articles and tax
                // groups. The plan marks each old article as either created or skipped.
                TremolImport.Plan plan =
                    TremolImport.plan(data, new HashSet<>(occupied), known, taxGroups);
                // за артикулите, които приличат на вече въведени, първо се пита дали са същите
                plan = confirmSimilar(plan);
                // Cancelling in the first dialog ends here before any POST, so nothing is created
                // on the server.
                if (plan == null) {
                  write("Вносът е отказан - нищо не е създадено.");
                  Platform.runLater(
                      () -> {
                        upload.setDisable(false);
                        progress.setVisible(false);
                        say("Вносът е отказан - нищо не е създадено.", false);
                      });
                  return;
                }
                // общи баркодове и еднакви имена се подреждат по продажбите и имената тук
                Set<String> namesHere = new HashSet<>();
                known.forEach(k -> namesHere.add(k.name()));
                plan = TremolImport.ownerRules(plan, extract.lines(), namesHere);
                writeRules(plan);
                // за общите баркодове се пита кой артикул да ги задържи
                plan = confirmBarcodes(plan, TremolImport.lastSales(extract.lines()), known);
                if (plan == null) {
                  write("Вносът е отказан - нищо не е създадено.");
                  Platform.runLater(
                      () -> {
                        upload.setDisable(false);
                        progress.setVisible(false);
                        say("Вносът е отказан - нищо не е създадено.", false);
                      });
                  return;
                }
                // Skipped count is all plan lines minus those to create. For example, 120 lines
                // with 95 to create gives 25 skipped.
                write(
                    "За създаване: "
                        + plan.toCreate()
                        + ", за пропускане: "
                        + (plan.lines().size() - plan.toCreate())
                        + ".");
                write("");

                // Keys are trimmed and upper-cased with Locale.ROOT, so matching ignores case and
                // the default locale. If two groups differ only in case, the later one in the list
                // wins.
                Map<String, UUID> groupIds = new HashMap<>();
                for (ArticleGroupResponse g : groups) {
                  groupIds.put(g.name().trim().toUpperCase(Locale.ROOT), g.id());
                }
                // групи, за които НЯМА готова в магазина с точно това име — НЕ се създават,
                // артикулите минават без група
                List<String> unmatched = new ArrayList<>();
                // Groups without a same-named group here are only reported. None are created, and
                // their articles go in with no group.
                for (String name : plan.groups()) {
                  if (!groupIds.containsKey(name.toUpperCase(Locale.ROOT))) {
                    unmatched.add(name);
                  }
                }
                if (!unmatched.isEmpty()) {
                  write(
                      "Групи от старата програма без готова група със същото име (артикулите им остават без група - "
                          + "Артикули → Групи артикули → „Предложи групи“): "
                          + String.join(", ", unmatched)
                          + ".");
                }

                int done = 0;
                int created = 0;
                int failed = 0;
                // Includes skipped lines, so the bar advances for every plan line, not only for
                // creations.
                int total = plan.lines().size();
                // начални наличности — записват се накрая с една обща ревизия
                List<Object[]> opening = new ArrayList<>();
                // стар код → артикул тук — нужно за историята на продажбите
                Map<Integer, UUID> matched = new HashMap<>();

                // Articles are created strictly in plan order, one request each. Later steps need
                // the matched map and the opening list this loop fills.
                for (TremolImport.Line line : plan.lines()) {
                  done++;
                  final double fraction = (double) done / Math.max(1, total);
                  Platform.runLater(
                      () -> {
                        progress.setProgress(fraction);
                        working(
                            "Създавам артикулите … "
                                + Math.round(fraction * 100)
                                + " %");
                      });

                  // Skipped lines that point at an existing article still map their old code to
                  // it, so their sales history lands on that article.
                  if (!line.creates()) {
                    write("· пропуснат  " + line.name() + " - " + line.skip());
                    // артикулът го има вече − продажбите му влизат към него
                    if (line.existingId() != null) {
                      matched.put(line.oldId(), line.existingId());
                    }
                    continue;
                  }

                  // Holds at most one group id, and stays empty when the line has no group or its
                  // group has no match here.
                  List<UUID> groupList = new ArrayList<>();
                  if (line.group() != null
                      && groupIds.containsKey(line.group().toUpperCase(Locale.ROOT))) {
                    groupList.add(groupIds.get(line.group().toUpperCase(Locale.ROOT)));
                  }

                  // An explicit sale price is sent only for weighted articles, and other articles
                  // carry purchase price and markup. The note records the old number, the old name
                  // when present and the old sell price.
                  ArticleCreateRequest request =
                      new ArticleCreateRequest(
                          line.name(),
                          line.taxGroupId(),
                          null,
                          groupList,
                          null,
                          line.plu(),
                          line.purchase(),
                          line.markup(),
                          line.weighted(),
                          line.weighted() ? line.sale() : null,
                          null,
                          null,
                          line.barcodes(),
                          "Импорт от Tremol POS",
                          line.unit(),
                          "Импортиран от Tremol POS (стар № "
                              + line.oldId()
                              + (line.oldName() == null ? "" : ", „" + line.oldName() + "“")
                              + ", цена "
                              + line.oldSell().toPlainString()
                              + " €)",
                          line.displayName(),
                          null,
                          null,
                          null,
                          null,
                          null,
                          null,
                          null,
                          null,
                          null,
                          null,
                          null);
                  // A failed article is counted and logged, and the loop goes on. Articles already
                  // created stay, since nothing is rolled back.
                  try {
                    ArticleResponse made =
                        api.post("/api/products", request, ArticleResponse.class);
                    created++;
                    // Records the new article for the old code, which later feeds merged lines and
                    // the sales history.
                    matched.put(line.oldId(), made.id());
                    // PLU is right-aligned by pad(), and the stock and PLU note are added only
                    // when present.
                    write(
                        "✓ "
                            + pad(made.pluCode())
                            + "  "
                            + line.name()
                            + "  "
                            + MONEY.format(made.salePrice())
                            + " €"
                            + (line.stock() != null
                                ? "  наличност "
                                + line.stock().toPlainString()
                                : "")
                            + (line.pluNote().isBlank()
                                ? ""
                                : "  (" + line.pluNote() + ")"));
                    // Only created articles with a stock value go into the stock take. The array
                    // layout {id, name, quantity} is read back by index in openingStock.
                    if (line.stock() != null) {
                      opening.add(new Object[] {made.id(), line.name(), line.stock()});
                    }
                  } catch (ApiException e) {
                    failed++;
                    write("⚠ грешка     " + line.name() + " - " + e.getMessage());
                  }
                }

                // слетите артикули отиват към този, в който са слети
                for (TremolImport.Line line : plan.lines()) {
                  if (line.mergedInto() != null && matched.containsKey(line.mergedInto())) {
                    matched.put(line.oldId(), matched.get(line.mergedInto()));
                  }
                }

                write("");
                write(
                    "Създадени "
                        + created
                        + " от "
                        + plan.toCreate()
                        + " артикула"
                        + (failed > 0 ? ", " + failed + " с грешка" : "")
                        + ", пропуснати "
                        + (plan.lines().size() - plan.toCreate())
                        + ".");
                // Done after the creation loop, so the stock take covers only articles that were
                // actually created.
                openingStock(opening);
                // Skipped articles that already exist keep their stock here untouched; this only
                // counts them for the report.
                long skippedWithStock =
                    plan.lines().stream()
                        .filter(l -> !l.creates() && l.stock() != null && l.existingId() != null)
                        .count();
                if (skippedWithStock > 0) {
                  write(
                      "Наличности на старата програма за "
                          + skippedWithStock
                          + " вече съществуващи артикула не са пипани - те вече се водят тук; при нужда се въвеждат с ревизия.");
                }
                long noStock =
                    plan.lines().stream()
                        .filter(l -> l.creates() && l.stock() == null)
                        .count();
                if (noStock > 0) {
                  write(
                      "Без начална наличност: "
                          + noStock
                          + " артикула - старата програма няма положително количество за тях (продажби без доставки дават отрицателни числа).");
                }
                if (plan.salesSummary() != null) {
                  write(
                      "Продажбите на старата програма ("
                          + plan.salesSummary()
                          + ") остават в нейния архив - не са бонове на тази каса.");
                }
                // Uses the final old-code-to-article map, covering created, existing and merged
                // lines.
                importHistory(data, extract.lines(), matched, file.getName());
                if (plan.firms() > 0) {
                  write(
                      "Фирми с ЕИК в старата програма: "
                          + plan.firms()
                          + " - доставчиците се появяват сами при първата доставка.");
                }

                // Effectively final copies for the closing lambda.
                int finalCreated = created;
                int finalFailed = failed;
                Platform.runLater(
                    () -> {
                      progress.setVisible(false);
                      upload.setDisable(false);
                      say(
                          "Готово: "
                              + finalCreated
                              + " артикула са качени"
                              + (finalFailed > 0
                                  ? ", " + finalFailed + " с грешка - виж отчета."
                                  : "."),
                          finalFailed > 0);
                    });
              } catch (ApiException e) {
                write("⚠ " + e.getMessage());
                Platform.runLater(
                    () -> {
                      progress.setVisible(false);
                      upload.setDisable(false);
                      say(e.getMessage(), true);
                    });
              } catch (RuntimeException e) {
                write("⚠ Неочаквана грешка: " + e);
                Platform.runLater(
                    () -> {
                      progress.setVisible(false);
                      upload.setDisable(false);
                      say("Неочаквана грешка: " + e.getMessage(), true);
                    });
              }
            },
            "data-import");
    // Daemon, so an import still running does not keep the application from exiting.
    worker.setDaemon(true);
    worker.start();
  }

  // ---------------------------------------------------------------------------------------------------

  /**
   * Пита за артикулите, които приличат на вече въведени. Връща плана с отметнатите като същите
   * или null при отказ; вика се от фонова нишка и чака отговора на диалога.
   */
  private TremolImport.Plan confirmSimilar(TremolImport.Plan plan) {
    // Only lines that would be created and have a similar existing article are asked about. With
    // none, the plan is returned unchanged and no dialog opens.
    List<TremolImport.Line> asked =
        plan.lines().stream().filter(l -> l.creates() && l.similar() != null).toList();
    if (asked.isEmpty()) {
      return plan;
    }
    // Bridges the dialog answer from the JavaFX thread back to this worker. A null value means the
    // import was cancelled.
    CompletableFuture<Set<Integer>> answer = new CompletableFuture<>();
    Platform.runLater(
        () -> {
          VBox rows = new VBox(8);
          Map<Integer, CheckBox> ticks = new HashMap<>();
          for (TremolImport.Line similarLine : asked) {
            CheckBox check =
                new CheckBox(
                    "„"
                        + similarLine.name()
                        + "“ от старата програма е „"
                        + similarLine.similar().name()
                        + "“, който вече го има тук");
            check.setWrapText(true);
            // по подразбиране: същите числа = същият артикул
            check.setSelected(similarLine.similar().sameNumbers());
            ticks.put(similarLine.oldId(), check);
            rows.getChildren().add(check);
          }
          Label why =
              new Label(
                  "Тези артикули приличат на вече въведени, но са записани малко различно. "
                      + "Отметнатите не се създават наново - продажбите им отиват към артикула, "
                      + "който вече е тук. Неотметнатите се създават като нови.");
          why.setWrapText(true);
          ScrollPane scroll = new ScrollPane(rows);
          scroll.setFitToWidth(true);
          // 34 pixels per row plus 10, capped at 360. For example, 5 rows give 180, while 12 rows
          // would give 418 and are held at 360.
          scroll.setPrefViewportHeight(Math.min(360, 34 * asked.size() + 10));
          VBox content = new VBox(10, why, scroll);
          content.setPrefWidth(620);

          Dialog<ButtonType> dialog = new Dialog<>();
          dialog.setTitle("Еднакви артикули?");
          dialog.setHeaderText(
              asked.size() == 1
                  ? "Един артикул прилича на вече въведен"
                  : asked.size() + " артикула приличат на вече въведени");
          ButtonType go = new ButtonType("Продължи вноса", ButtonBar.ButtonData.OK_DONE);
          ButtonType stop = new ButtonType("Откажи вноса", ButtonBar.ButtonData.CANCEL_CLOSE);
          dialog.getDialogPane().getButtonTypes().addAll(go, stop);
          dialog.getDialogPane().setContent(content);
          if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
          }
          // Any result other than the continue button, including an empty result, counts as
          // cancelling.
          if (dialog.showAndWait().orElse(stop) != go) {
            answer.complete(null);
            return;
          }
          Set<Integer> same = new HashSet<>();
          ticks.forEach((oldId, tick) -> {
            if (tick.isSelected()) {
              same.add(oldId);
            }
          });
          answer.complete(same);
        });
    Set<Integer> same;
    try {
      // Blocks the worker until the dialog is answered. Calling this method on the JavaFX thread
      // would deadlock, since the dialog runs there.
      same = answer.get();
    } catch (InterruptedException e) {
      // Restores the interrupt flag and treats the interruption as a cancel.
      Thread.currentThread().interrupt();
      return null;
    } catch (ExecutionException e) {
      // Rethrown unchecked so that runImport's RuntimeException handler reports it.
      throw new IllegalStateException(e.getCause());
    }
    if (same == null) {
      return null;
    }
    // Keeps the plan's order. Only ticked lines that were asked about are replaced by their "same
    // as existing" form, and all others pass through as they were.
    List<TremolImport.Line> lines = new ArrayList<>();
    for (TremolImport.Line line : plan.lines()) {
      lines.add(
          line.creates()
                  && line.similar() != null
                  && same.contains(line.oldId())
              ? line.asSame()
              : line);
    }
    // Builds a new plan with the same groups, sales summary and firm count, changing only the
    // lines.
    return new TremolImport.Plan(lines, plan.groups(), plan.salesSummary(), plan.firms());
  }

  /**
   * Пита кой артикул да задържи всеки общ баркод. Полетата идват с предложение — баркодът
   * остава за продавания последно. Връща плана с одобрените баркодове или null при отказ.
   */
  private TremolImport.Plan confirmBarcodes(
      TremolImport.Plan plan, Map<Integer, Integer> lastSale, List<TremolImport.Known> known) {
    // Maps each barcode found on several articles to those articles. With none, no dialog opens
    // and the plan is returned as is.
    Map<String, List<TremolImport.Line>> shared = TremolImport.sharedBarcodes(plan);
    if (shared.isEmpty()) {
      return plan;
    }
    Map<Integer, List<String>> proposal = TremolImport.proposeBarcodes(plan, lastSale);
    CompletableFuture<Map<Integer, List<String>>> answer = new CompletableFuture<>();
    Platform.runLater(
        () -> {
          VBox rows = new VBox(6);
          // едно поле на артикул, дори когато е под няколко общи баркода
          Map<Integer, TextField> fields = new LinkedHashMap<>();
          for (Map.Entry<String, List<TremolImport.Line>> entry : shared.entrySet()) {
            Label code = new Label("Баркод " + entry.getKey() + " - на " + entry.getValue().size() + " артикула:");
            code.setStyle("-fx-font-weight: bold;");
            code.setPadding(new Insets(6, 0, 0, 0));
            rows.getChildren().add(code);
            for (TremolImport.Line line : entry.getValue()) {
              // Last sale is stored as an epoch day, and null means the article was never sold.
              Integer day = lastSale.get(line.oldId());
              Label name =
                  new Label(
                      line.name()
                          + (day == null
                              ? " (без продажби)"
                              : " (последна продажба " + dayText(LocalDate.ofEpochDay(day)) + ")"));
              name.setWrapText(true);
              name.setPrefWidth(380);
              TextField field = fields.get(line.oldId());
              if (field == null) {
                field =
                    new TextField(
                        String.join(
                            ", ", proposal.getOrDefault(line.oldId(), line.barcodes())));
                field.setPromptText("без баркод");
                fields.put(line.oldId(), field);
                HBox.setHgrow(field, Priority.ALWAYS);
                rows.getChildren().add(new HBox(10, name, field));
              } else {
                rows.getChildren().add(new HBox(10, name, new Label("(полето е по-горе)")));
              }
            }
          }
          Label why =
              new Label(
                  "В старата програма един баркод е записан на няколко артикула, а тук всеки "
                      + "баркод е на един. Предложено е баркодът да остане за продавания последно - "
                      + "поправи полетата, ако трябва (няколко баркода се пишат със запетая между "
                      + "тях; празно - без баркод). Другите баркодове на артикулите остават.");
          why.setWrapText(true);
          Label problems = new Label();
          problems.setWrapText(true);
          problems.setStyle("-fx-text-fill: #b42318;");
          ScrollPane scroll = new ScrollPane(rows);
          scroll.setFitToWidth(true);
          scroll.setPrefViewportHeight(420);
          VBox content = new VBox(10, why, scroll, problems);
          content.setPrefWidth(760);

          Dialog<ButtonType> dialog = new Dialog<>();
          dialog.setTitle("Общи баркодове");
          dialog.setHeaderText(
              shared.size() == 1
                  ? "Един баркод е на няколко артикула"
                  : shared.size() + " баркода са на няколко артикула");
          ButtonType go = new ButtonType("Продължи вноса", ButtonBar.ButtonData.OK_DONE);
          ButtonType stop = new ButtonType("Откажи вноса", ButtonBar.ButtonData.CANCEL_CLOSE);
          dialog.getDialogPane().getButtonTypes().addAll(go, stop);
          dialog.getDialogPane().setContent(content);
          dialog.setResizable(true);
          if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
          }
          // Reads every field. It splits on commas, semicolons and whitespace, and drops blanks
          // and repeats. For example, "123, 456;123" gives [123, 456], and an empty field gives an
          // empty list, meaning no barcode.
          Supplier<Map<Integer, List<String>>> chosen =
              () -> {
                Map<Integer, List<String>> codes = new LinkedHashMap<>();
                fields.forEach(
                    (oldId, input) -> {
                      List<String> list = new ArrayList<>();
                      for (String part : input.getText().split("[,;\\s]+")) {
                        if (!part.isBlank() && !list.contains(part.trim())) {
                          list.add(part.trim());
                        }
                      }
                      codes.put(oldId, list);
                    });
                return codes;
              };
          // „Продължи“ не затваря диалога, докато избраните баркодове имат конфликти
          dialog
              .getDialogPane()
              .lookupButton(go)
              .addEventFilter(
                  ActionEvent.ACTION,
                  event -> {
                    List<String> wrong = TremolImport.barcodeConflicts(plan, chosen.get(), known);
                    if (!wrong.isEmpty()) {
                      problems.setText(
                          "Още не може: "
                              + String.join(" ", wrong.subList(0, Math.min(8, wrong.size())))
                              + (wrong.size() > 8 ? " … и още " + (wrong.size() - 8) + "." : ""));
                      event.consume();
                    }
                  });
          if (dialog.showAndWait().orElse(stop) != go) {
            answer.complete(null);
            return;
          }
          // Re-read after closing. The fields are the ones that just passed the conflict check.
          answer.complete(chosen.get());
        });
    Map<Integer, List<String>> approved;
    try {
      approved = answer.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    } catch (ExecutionException e) {
      throw new IllegalStateException(e.getCause());
    }
    if (approved == null) {
      return null;
    }
    write(
        "Общи баркодове: "
            + shared.size()
            + " баркода на "
            + approved.size()
            + " артикула - както са одобрени.");
    // The approved lists are applied per old code to produce the plan that articles are created
    // from.
    return TremolImport.withBarcodes(plan, approved);
  }

  /**
   * Counts come from the exact wording of the skip reason and the PLU note, so changing that text
   * elsewhere silently changes these numbers.
   */
  private void writeRules(TremolImport.Plan plan) {
    long lost =
        plan.lines().stream().filter(l -> l.skip() != null && l.skip().startsWith("без баркод не се качва")).count();
    long merged = plan.lines().stream().filter(l -> l.mergedInto() != null).count();
    long renamed =
        plan.lines().stream().filter(l -> l.creates() && l.pluNote().contains("е и друг артикул с друг баркод")).count();
    if (lost + merged + renamed > 0) {
      write(
          "Общи баркодове и еднакви имена: "
              + merged
              + " слети със същото име, "
              + renamed
              + " с добавена цифра към името, "
              + lost
              + " без баркод след като общият остана за продавания по-скоро - не се качват.");
    }
  }

  /** Началните наличности се записват с една ревизия: начало, преброяване, приключване. */
  private void openingStock(List<Object[]> opening) {
    if (opening.isEmpty()) {
      return;
    }
    try {
      List<UUID> ids = new ArrayList<>();
      for (Object[] o : opening) {
        // Index 0 of each entry is the created article's id, as stored in the creation loop.
        ids.add((UUID) o[0]);
      }
      StockTakeDtos.Detail take =
          api.post(
              "/api/inventory/stock-takes",
              new StockTakeDtos.StartRequest(
                  ids,
                  null,
                  null,
                  "Начални количества от ТРЕМОЛ ПОС",
                  null,
                  null,
                  null,
                  null,
                  null),
              StockTakeDtos.Detail.class);
      for (Object[] o : opening) {
        api.post(
            "/api/inventory/stock-takes/" + take.id() + "/counts",
            new StockTakeDtos.CountRequest((UUID) o[0], (BigDecimal) o[2], false, null),
            StockTakeDtos.Detail.class);
      }
      api.post(
          "/api/inventory/stock-takes/" + take.id() + "/submit",
          null,
          StockTakeDtos.Detail.class);
      api.post(
          "/api/inventory/stock-takes/" + take.id() + "/complete",
          new StockTakeDtos.CompleteRequest(null, null, null),
          StockTakeDtos.Detail.class);
      // Builds "name quantity" pairs separated by commas, for the report only.
      StringBuilder names = new StringBuilder();
      for (Object[] item : opening) {
        names.append(names.length() == 0 ? "" : ", ")
            .append(item[1])
            .append(" ")
            .append(((BigDecimal) item[2]).toPlainString());
      }
      write(
          "Начални наличности за "
              + opening.size()
              + " артикула, записани с ревизия „Начални количества от ТРЕМОЛ ПОС“: "
              + names
              + ".");
    } catch (ApiException e) {
      write("⚠ Началните наличности не можаха да се запишат: " + e.getMessage()
          + " - въведи ги с ревизия.");
    }
  }

  /**
   * A null history means nothing to report, so no section is written at all. An empty history
   * writes a notice instead of uploading.
   */
  private void importHistory(
      JsonNode data, TremolImport.SaleLines lines, Map<Integer, UUID> matched, String fileName) {
    TremolImport.History history = TremolImport.history(data, lines, matched);
    if (history == null) {
      return;
    }
    write("");
    if (history.empty()) {
      write(
          "Историята на продажбите не е внесена за прогнозата: нито един артикул от нея няма съответствие тук.");
    } else {
      Platform.runLater(() -> working("Внасям историята на продажбите за прогнозата …"));
      try {
        // Sent as a single request built by TremolImport.upload from the history and file name,
        // with 180 as the timeout argument.
        DemandHistoryDtos.Summary saved =
            api.post(
                "/api/order-planning/demand-history",
                TremolImport.upload(history, fileName),
                DemandHistoryDtos.Summary.class,
                180);
        write(
            "✓ История на продажбите за прогнозата (модул Заявки): "
                + saved.articles()
                + " артикула, от "
                + dayText(saved.firstDay())
                + " до "
                + dayText(saved.lastDay())
                + " ("
                + saved.openDays()
                + " дни с продажби).");
        write(
            "  Начална оценка - всеки такъв ден тежи колкото една десета от ден на тази каса и се забравя с всеки нов ден тук.");
        write(
            "  Заявки → „Прогноза и минимуми“: артикулите се появяват там след изчислението, което започва сега (до няколко минути).");
      } catch (ApiException e) {
        write("⚠ Историята на продажбите не е внесена за прогнозата: " + e.getMessage());
      }
    }
    // The dropped note and the unmatched names are written whether or not the upload succeeded.
    if (history.dropped() != null) {
      write("  " + history.dropped());
    }
    if (!history.unmatched().isEmpty()) {
      write(
          "  Без съответствие тук (продажбите им не са внесени): "
              + String.join(", ", history.unmatched())
              + ".");
    }
  }

  /**
   * Day and month are zero-padded and joined with dots. A null day prints "?".
   */
  private static String dayText(LocalDate day) {
    return day == null
        ? "?"
        : String.format("%02d.%02d.%d", day.getDayOfMonth(), day.getMonthValue(), day.getYear());
  }

  /**
   * Right-aligns to six characters so the report columns line up. For example, 42 becomes "
   * 42", and null becomes "     -". Longer values are not cut.
   */
  private static String pad(Integer plu) {
    String s = plu == null ? "-" : String.valueOf(plu);
    return s.length() >= 6 ? s : " ".repeat(6 - s.length()) + s;
  }

  /**
   * Jackson type for List<T>, needed because a plain Class cannot describe the element type of a
   * generic list.
   */
  private <T> JavaType listOf(Class<T> type) {
    return api.objectMapper()
        .getTypeFactory()
        .constructCollectionType(List.class, type);
  }

  /**
   * The snapshot is taken on the calling thread before runLater, so the JavaFX thread sets a fixed
   * string and then scrolls to the end. The whole text is replaced on every call.
   */
  private void write(String line) {
    lines.append(line).append('\n');
    String text = lines.toString();
    Platform.runLater(
        () -> {
          report.setText(text);
          report.positionCaret(text.length());
          report.setScrollTop(Double.MAX_VALUE);
        });
  }

  /**
   * Touches a control directly, so it must run on the JavaFX thread. The worker wraps it in
   * runLater.
   */
  private void working(String message) {
    progressText.setText(message);
  }

  /**
   * Clears the progress text so that the banner alone carries the final message.
   */
  private void say(String message, boolean isError) {
    progressText.setText("");
    banner.show(message, isError);
  }

  /**
   * Null prints as "-", and any other value gets the two-decimal Bulgarian format.
   */
  static String money(BigDecimal value) {
    return value == null ? "-" : MONEY.format(value);
  }

}
