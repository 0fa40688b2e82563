/*
 * Builds the two JavaFX pages of the HACCP pane that edit the object's numeric limits and its
 * hazard analysis, working on the data, read-only flag, banner and navigation of the shared
 * HaccpPane. The limits page lays out one validated field per limit, grouped by the object's
 * activities, and writes each valid value straight into the answers. The first outstanding problem
 * becomes the page refusal, which pane.unsavedForm reports. The plan page builds a plan from the
 * shipped catalogue filled with the object's context, lists one product's hazard lines in a table,
 * and edits the selected line in a form below it. Keeping, reverting or adding a line rewrites
 * pane.data.hazardRows, marks the rows dirty, stores the row key in pane.planLine and reopens the
 * PLAN step, so the page is rebuilt from the new data with the same row reselected.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.haccp.HaccpAnswers;
import bg.market.desktop.haccp.HaccpCatalog;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.HaccpCodes;
import bg.market.desktop.haccp.HaccpDocuments;
import bg.market.desktop.haccp.HaccpLimits;
import bg.market.desktop.haccp.HaccpPlan;
import bg.market.desktop.haccp.HaccpTemplates;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/** The limits and the hazard plan steps of the HACCP pane. */
final class HaccpPlanSteps {

  /**
   * The owning pane: it holds the answers and hazard rows these pages edit, and receives
   * unsavedForm, planProduct and planLine from them.
   */
  private final HaccpPane pane;

  /**
   * Used as the plan page's description both when there is nothing to analyse and on the full
   * page.
   */
  static final String PLAN_HINT = "Анализът на опасностите, дървото на решенията и ККТ - по каталога за дейностите на обекта.";
  static final String PLAN_WHY = "Промени оценка, резултат или мярка само там, където при обекта е различно, и напиши защо с едно изречение. \u201eВърни каталога\u201c отменя решението.";
  /**
   * Matches the marks the plan table draws: markColumn puts "+" on own lines and "●" on changed
   * ones, and the row factory fades disabled lines.
   */
  static final String PLAN_LEGEND = "● решение на управителя · + опасност, добавена от управителя · сиво - изключена. "
      + "ДПП - дължи се от програмите за добри практики, КТ - контролна точка, ККТ - критична контролна точка.";

  /**
   * Only the pane is kept, and every page is built fresh on each call, so anything that must
   * survive a rebuild lives on the pane.
   */
  HaccpPlanSteps(HaccpPane pane) {
    this.pane = pane;
  }

  // ------------------------------------------------- limits

  Node limitsPage() {
    // Refreshes the draft's limits before the answers are read below, so the fields start from the
    // current values.
    pane.draft.refreshLimits();
    HaccpAnswers a = pane.data.answers;
    // Only the limits that apply to the object's activities are shown.
    List<String> shown = HaccpLimits.shown(a);
    // The plan only marks the CCP numbers in the headings; null when the
    // activities need no plan.
    HaccpPlan.Plan plan = HaccpCodes.plan(a.activities)
        ? HaccpPlan.of(pane.data, HaccpForms.today(), pane.templates) : null;

    // The problems of the fields on this page, by limit key.
    Map<String, String> wrong = new LinkedHashMap<>();

    // Holds the page's single refusal message and stays hidden while there is none.
    Label refusal = HaccpForms.warn("");
    refusal.setStyle("-fx-text-fill: #c0392b;");
    // The current refusal of this page, read by unsavedForm.
    String[] refused = {null};
    // Picks the problem of the field that has been wrong the longest, because LinkedHashMap keeps
    // first-insertion order. Only when no field is wrong does it fall back to the whole-answers
    // check HaccpLimits.problem. For example, with grillMinutes wrong first and coldChecksPerDay
    // wrong next, the grillMinutes message shows until that field is fixed.
    Runnable refresh = () -> {
      String why = wrong.isEmpty() ? HaccpLimits.problem(a) : wrong.values().iterator().next();
      refused[0] = why;
      refusal.setText(why == null ? "" : "\u26a0 " + why);
      // Visible and managed are switched together, so a hidden refusal takes no space in the VBox.
      refusal.setVisible(why != null);
      refusal.setManaged(why != null);
    };

    // Four columns are used: a label and a field for the left limit, then a label and a field for
    // the right one.
    GridPane g = HaccpForms.grid(4);
    // Each heading and each limitRow call takes exactly one row, so this counter always points at
    // the next free row.
    int row = 0;
    g.add(HaccpForms.heading4("Хладилници, прием, термометри"), 0, row++, 4, 1);
    // These three rows appear whatever the activities are. The sections below depend on
    // HaccpLimits.shown.
    row = limitRow(g, row, a, wrong, refresh, "coldChecksPerDay", "calibrationMonths");
    row = limitRow(g, row, a, wrong, refresh, "receptionTempChilledMax", "receptionTempFrozenMax");
    row = limitRow(g, row, a, wrong, refresh, "reviewMonths", null);

    // One key per section decides whether the whole section appears, including the second limit on
    // each of its rows.
    if (shown.contains("coreTempMin")) {
      // The step/hazard pairs are tried in order, grill first and then cook, and the first pair
      // that is a CCP gives the number in the heading.
      g.add(HaccpForms.heading4("Термична обработка"
          + ccpSuffix(plan, "THERMAL_GRILL", "B_SURVIVE", "THERMAL_COOK", "B_SURVIVE_COOK")), 0, row++, 4, 1);
      row = limitRow(g, row, a, wrong, refresh, "coreTempMin", null);
    }
    if (shown.contains("grillTempMin")) {
      g.add(HaccpForms.heading4("Печене на скара, грил"), 0, row++, 4, 1);
      row = limitRow(g, row, a, wrong, refresh, "grillTempMin", "grillMinutes");
    }
    if (shown.contains("fryTempMax")) {
      g.add(HaccpForms.heading4("Пържене"), 0, row++, 4, 1);
      row = limitRow(g, row, a, wrong, refresh, "fryTempMax", "fryMinutes");
      row = limitRow(g, row, a, wrong, refresh, "fryOilTempMin", "fryOilTempMax");
      // The frying degree is plain text written through pane.fields, not through limitField, so it
      // has no digit filter and never enters the wrong map.
      g.add(HaccpForms.label(HaccpLimits.LABELS.get("fryDegreeAllowed")), 0, row);
      g.add(pane.fields.text(a.fryDegreeAllowed, v -> a.fryDegreeAllowed = v, "fryDegreeAllowed", "по скалата А-Д"),
          1, row++, 3, 1);
    }
    if (shown.contains("hotHoldMinTemp")) {
      g.add(HaccpForms.heading4("Топло съхранение" + ccpSuffix(plan, "HOT_HOLD", "B_GROWTH_HOT")), 0, row++, 4, 1);
      row = limitRow(g, row, a, wrong, refresh, "hotHoldMinTemp", "hotHoldMaxHours");
      row = limitRow(g, row, a, wrong, refresh, "reheatTemp", null);
    }
    if (shown.contains("saladShelfHours")) {
      g.add(HaccpForms.heading4("Салати"), 0, row++, 4, 1);
      row = limitRow(g, row, a, wrong, refresh, "saladShelfHours", "saladTempMax");
    }
    if (shown.contains("thawingMethod")) {
      g.add(HaccpForms.heading4("Размразяване"), 0, row++, 4, 1);
      g.add(HaccpForms.label(HaccpLimits.LABELS.get("thawingMethod")), 0, row);
      // The thawing method is likewise free text, outside the limit checks and the wrong map.
      g.add(pane.fields.area(a.thawingMethod, v -> a.thawingMethod = v, "thawingMethod", 3), 1, row++, 3, 1);
    }
    if (shown.contains("internalAuditWindow")) {
      g.add(HaccpForms.heading4("Проверка на системата"), 0, row++, 4, 1);
      row = limitRow(g, row, a, wrong, refresh, "internalAuditWindow", null);
    }
    // Runs once after every field exists, so a problem already present in the saved answers shows
    // before anything is typed.
    refresh.run();

    // Replaces whatever unsavedForm the previous page set. A read-only pane reports nothing;
    // otherwise the current refusal is reported, or null when there is none.
    pane.unsavedForm = () -> pane.readOnly() ? null : refused[0];

    Label note = HaccpForms.wrapping(
        "Границите на всяка хладилна точка се държат в дневника \u201eТемпература\u201c (стъпка \u201e" + HaccpChecks.Step.COLD.heading()
            + "\u201c) - документите ги печатат оттам. Тук са стойностите на приетата система: по тях документите описват контрола и се проверяват дневниците.");
    // Keeps the wrapped text from being squashed below its preferred height when the VBox runs
    // short of space.
    note.setMinHeight(Region.USE_PREF_SIZE);
    refusal.setMinHeight(Region.USE_PREF_SIZE);
    VBox content = new VBox(8, g, refusal, note, pane.fields.sourcesNote(HaccpChecks.Step.LIMITS));
    return pane.page(HaccpChecks.Step.LIMITS,
        "Стойностите от системата на обекта - честотата на проверките, приемът, "
            + "критичните граници на това, което се приготвя, сроковете.",
        content, true);
  }

  /** The CCP number the limits under a heading belong to - empty without a plan
      or when none of the given step/hazard pairs is a CCP. */
  static String ccpSuffix(HaccpPlan.Plan plan, String... keys) {
    // Walks the keys two at a time as step and hazard. An odd trailing key is ignored, and a null
    // plan ends the loop at once, giving "". For example, ("HOT_HOLD", "B_GROWTH_HOT") with ccpOf
    // returning "2" gives " (ККТ 2)".
    for (int i = 0; plan != null && i + 1 < keys.length; i += 2) {
      String number = plan.ccpOf(keys[i], keys[i + 1]);
      if (number != null) {
        return " (ККТ " + number + ")";
      }
    }
    return "";
  }

  /** One row of the limits page: a label and a validated field per limit. */
  int limitRow(GridPane g, int row, HaccpAnswers a, Map<String, String> wrong, Runnable refresh,
      String left, String right) {
    // Labels come from HaccpLimits.LABELS by key, so every key passed here needs an entry there.
    g.add(HaccpForms.label(HaccpLimits.LABELS.get(left)), 0, row);
    g.add(limitField(a, left, wrong, refresh), 1, row);
    // With no right key, columns 2 and 3 of the row stay empty.
    if (right != null) {
      g.add(HaccpForms.label(HaccpLimits.LABELS.get(right)), 2, row);
      g.add(limitField(a, right, wrong, refresh), 3, row);
    }
    // Returns the next free row, so callers can chain rows.
    return row + 1;
  }

  /** A field for one limit: a bounded limit takes digits only, and a value with a
      problem is marked and kept out of the answers. */
  TextField limitField(HaccpAnswers a, String key, Map<String, String> wrong, Runnable refresh) {
    // A missing answer starts as an empty field, not as the text "null".
    Object now = HaccpLimits.answer(a, key);
    TextField field = new TextField(now == null ? "" : String.valueOf(now));
    // Only the lower bound is read here. A negative one allows a leading minus sign.
    int[] bounds = HaccpLimits.BOUNDS.get(key);
    if (bounds != null) {
      // Up to three digits, and the empty string so the field can be cleared. For example, "-18"
      // passes only when bounds[0] is negative, and "1000" is refused.
      String digits = bounds[0] < 0 ? "-?\\d{0,3}" : "\\d{0,3}";
      // Returning null rejects the whole edit and leaves the text as it was. This covers typed and
      // pasted text alike.
      field.setTextFormatter(new TextFormatter<String>(c ->
          c.getControlNewText().matches(digits) ? c : null));
    } else {
      // Limits without bounds get an example instead of a filter: a date range for the audit
      // window, and the default value for the rest.
      field.setPromptText("internalAuditWindow".equals(key) ? "напр. 01.12-31.12"
          : "напр. " + HaccpLimits.DEFAULTS.get(key));
    }
    // A read-only pane still shows the value but blocks editing.
    field.setEditable(!pane.readOnly());
    field.setMaxWidth(Double.MAX_VALUE);
    // The initial text is set in the constructor before this listener exists, so a stored value
    // only enters wrong once it has been edited.
    field.textProperty().addListener((o, w, v) -> {
      // The problem check runs on the normalised text, and the same normalised text is what gets
      // stored.
      String typed = HaccpLimits.normalise(key, v);
      String problem = HaccpLimits.problem(key, typed);
      if (problem == null) {
        wrong.remove(key);
        // Only a value without a problem is written to the answers, so the answers keep the last
        // valid value while the field shows an invalid one.
        pane.fields.answer(key, () -> HaccpLimits.put(a, key, typed));
        field.setStyle("");
      } else {
        // Putting a key that is already present keeps its place in the map, so the refusal order
        // does not shift while the user keeps typing in the same field.
        wrong.put(key, problem);
        field.setStyle("-fx-border-color: #c0392b;");
      }
      // Runs in both branches, so the refusal label follows every keystroke.
      refresh.run();
    });
    pane.fields.mark(field, key);
    return field;
  }

  // ------------------------------------------------- hazards and CCPs

  /** The words shown for the outcome codes, in display order. */
  static final Map<String, String> OUTCOME_WORDS = orderedWords("PRP", "ДПП", "CP", "КТ",
      "CCP", "ККТ");

  /**
   * Reads the arguments as key, value pairs in order. An odd count fails with
   * ArrayIndexOutOfBoundsException on the last key.
   */
  static Map<String, String> orderedWords(String... pairs) {
    Map<String, String> out = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      out.put(pairs[i], pairs[i + 1]);
    }
    return out;
  }

  Node planPage() {
    // The context, catalogue and plan are rebuilt on every call, so each reopen reflects the
    // current hazardRows.
    HaccpTemplates.Context context = HaccpDocuments.context(pane.data, HaccpForms.today(), null, pane.templates);
    HaccpCatalog catalog = HaccpCatalog.shipped().fill(context);
    HaccpPlan.Plan plan = HaccpPlan.of(catalog, context.flags, pane.data.hazardRows);
    // With no products there is nothing to analyse, so only a muted note is returned and no table
    // or form is built.
    if (plan.products().isEmpty()) {
      return pane.page(HaccpChecks.Step.PLAN, PLAN_HINT,
          HaccpForms.muted("Дейностите на обекта не правят HACCP план - "
              + "няма продукти и етапи за анализ."), false);
    }
    // Shows the remembered product when it is still in the plan, otherwise the first one. The
    // choice is written back so later rebuilds keep it.
    HaccpPlan.ProductTable shownProduct = plan.products().stream().filter(p -> p.code().equals(pane.planProduct)).findFirst()
        .orElse(plan.products().get(0));
    pane.planProduct = shownProduct.code();

    ComboBox<HaccpPlan.ProductTable> product = new ComboBox<>(FXCollections.observableArrayList(plan.products()));
    // Products with decisions of the manager show how many.
    product.setConverter(new StringConverter<HaccpPlan.ProductTable>() {
      @Override
      public String toString(HaccpPlan.ProductTable p) {
        if (p == null) return "";
        // Counts distinct row keys, not lines. For example, three changed lines of which two share
        // a key show "(2 ●)".
        long changed = p.lines().stream().filter(HaccpPlan.Line::changed).map(HaccpPlanSteps::key).distinct().count();
        return p.label() + (changed == 0 ? "" : "  (" + changed + " ●)");
      }

      @Override
      public HaccpPlan.ProductTable fromString(String s) {
        return null;
      }
    });
    // The value is set before the listener further down is attached, so this does not trigger a
    // product switch and page reopen.
    product.setValue(shownProduct);
    HBox productRow = new HBox(8, HaccpForms.label("Продукт"), product);
    productRow.setAlignment(Pos.CENTER_LEFT);

    // The table holds the shown product's lines only. The product combo switches between products
    // by rebuilding the page.
    TableView<HaccpPlan.Line> table = new TableView<>(FXCollections.observableArrayList(shownProduct.lines()));
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    // "+" for a hazard added by the manager, "●" for a changed line.
    TableColumn<HaccpPlan.Line, String> markColumn = HaccpForms.column("", 26, l -> l.own() ? "+"
        : l.changed() ? "●" : "");
    markColumn.setStyle("-fx-alignment: CENTER; -fx-text-fill: #b7791f; -fx-font-weight: bold;");
    TableColumn<HaccpPlan.Line, String> typeColumn = HaccpForms.column("Б/Х/Ф", 58, l -> l.hazard().type());
    typeColumn.setStyle("-fx-alignment: CENTER;");
    TableColumn<HaccpPlan.Line, String> likelihoodColumn = HaccpForms.column("Вероятност", 98, l -> l.hazard().likelihood());
    likelihoodColumn.setStyle("-fx-alignment: CENTER;");
    TableColumn<HaccpPlan.Line, String> severityColumn = HaccpForms.column("Тежест", 66, l -> l.hazard().severity());
    severityColumn.setStyle("-fx-alignment: CENTER;");
    // The measure column joins the catalogue's measure lines with newlines and passes them to
    // oneLineText to fit one cell.
    table.getColumns().setAll(List.of(markColumn, HaccpForms.column("Етап", 175, HaccpPlan.Line::stage),
        HaccpForms.column("Опасност", 228, l -> l.hazard().text()),
        typeColumn, likelihoodColumn, severityColumn,
        HaccpForms.column("Мярка", 176, l -> HaccpBusinessSteps.oneLineText(String.join("\n", l.hazard().control()))),
        HaccpForms.column("Резултат", 120, HaccpPlanSteps::printedResult)));
    table.setRowFactory(t -> new TableRow<HaccpPlan.Line>() {
      @Override
      protected void updateItem(HaccpPlan.Line l, boolean empty) {
        // Rows are reused for different lines, so an empty row must clear the style and tooltip
        // left over from a previous line.
        super.updateItem(l, empty);
        if (empty || l == null) {
          setStyle("");
          setTooltip(null);
          return;
        }
        // The two styles add up: a changed line that is also disabled gets both the background and
        // the fade.
        String style = l.changed() ? "-fx-background-color: #fff3cd;" : "";
        if (!l.enabled()) style += " -fx-opacity: 0.55;";
        setStyle(style);
        // The tooltip starts with type and text, then adds the measure, the reasoning and the held
        // note, each only when present.
        setTooltip(new Tooltip(l.hazard().type() + "-" + l.hazard().text()
            + (l.hazard().control().isEmpty() ? "" : "\nМярка: " + String.join("; ", l.hazard().control()))
            + (l.reasoning() == null ? "" : "\nЗащо: " + l.reasoning())
            + (heldNote(l) == null ? "" : "\n" + heldNote(l))));
      }
    });
    table.setPrefHeight(240);
    table.setMinHeight(220);
    ComboBox<String> likelihood = new ComboBox<>(FXCollections.observableArrayList(HaccpPlan.LIKELIHOODS));
    ComboBox<String> severity = new ComboBox<>(FXCollections.observableArrayList(HaccpPlan.SEVERITIES));
    // The combo lists words, not codes. outcomeCode turns the chosen word back into a code when
    // the line is kept.
    ComboBox<String> outcome = new ComboBox<>(FXCollections.observableArrayList(OUTCOME_WORDS.values()));
    TextField ccp = new TextField();
    // A CCP number saved by a newer version is accepted as it is, even when it
    // does not fit the pattern.
    String[] keptNumber = {null};
    // Accepts up to two digits and one optional letter from the type column's Б, Х or Ф in either
    // case, such as "3б" or "12Ф", plus the empty string. Any other text is accepted only when it
    // equals keptNumber.
    ccp.setTextFormatter(new TextFormatter<String>(c1 -> {
      return !c1.getControlNewText().matches("\\d{0,2}[БХФбхф]?") && !c1.getControlNewText()
          .equals(keptNumber[0]) ? null : c1;
    }));
    ccp.setPromptText("№, напр. 3Б");
    ccp.setPrefColumnCount(6);
    TextArea control = new TextArea();
    control.setPromptText("мярката на каталога");
    control.setPrefRowCount(2);
    control.setWrapText(true);
    TextField reasoning = HaccpBusinessSteps.capped(new TextField(), 500);
    CheckBox enabled = new CheckBox("включен");
    likelihood.setPrefWidth(110);
    severity.setPrefWidth(110);
    // The CCP number sits beside the outcome because it is enabled only for the ККТ outcome.
    HBox result = new HBox(6, outcome, ccp);
    result.setAlignment(Pos.CENTER_LEFT);

    GridPane form = HaccpForms.grid(4);
    form.add(HaccpForms.label("Вероятност"), 0, 0);
    form.add(likelihood, 1, 0);
    form.add(HaccpForms.label("Тежест"), 2, 0);
    form.add(severity, 3, 0);
    form.add(HaccpForms.label("Резултат"), 0, 1);
    form.add(result, 1, 1);
    form.add(enabled, 3, 1);
    form.add(HaccpForms.label("Мярка"), 0, 2);
    form.add(control, 1, 2, 3, 1);
    form.add(HaccpForms.label("Защо (едно изречение)"), 0, 3);
    form.add(reasoning, 1, 3, 3, 1);

    Label refusal = HaccpForms.wrapping("");
    refusal.setStyle("-fx-text-fill: #c0392b;");
    refusal.setMinHeight(Region.USE_PREF_SIZE);
    Label held = HaccpForms.wrapping("");
    held.setStyle("-fx-text-fill: #b7791f;");
    held.setMinHeight(Region.USE_PREF_SIZE);
    // Shows a message in a label, or hides the label when there is none.
    BiConsumer<Label, String> say = (label, text) -> {
      label.setText(text == null ? "" : text);
      label.setVisible(text != null);
      label.setManaged(text != null);
    };
    Label newer = HaccpForms.wrapping("");
    newer.setStyle("-fx-text-fill: #6b7280;");
    newer.setMinHeight(Region.USE_PREF_SIZE);
    // All three messages start hidden until a line is selected.
    say.accept(refusal, null);
    say.accept(held, null);
    say.accept(newer, null);
    Button keep = new Button("Запиши реда");
    Button revert = new Button("Върни каталога");
    revert.setTooltip(new Tooltip("Решението на управителя за опасността отпада - важи каталогът; добавена от управителя опасност се премахва"));

    boolean[] outcomeTouched = {false}; // true once the user has chosen the result
    // True while the code itself fills the form, so the value listeners do not treat those changes
    // as the user's.
    boolean[] filling = {false};
    // True once the selected line has edits that have not been kept. Selecting a line, a
    // successful keep and a revert reset it.
    boolean[] formDirty = {false};

    // A change to the rating recomputes the result, unless the user has already
    // chosen the outcome.
    Runnable followRating = () -> {
      HaccpPlan.Line l = table.getSelectionModel().getSelectedItem();
      // Does nothing with no selection or while the form is being filled from a line.
      if (l == null || filling[0]) return;
      // A rating change counts as an edit even when the outcome no longer follows it.
      formDirty[0] = true;
      if (outcomeTouched[0]) return;
      // Builds a candidate decision with a null outcome and a null number, and shows the result
      // HaccpPlan.result gives for it. The outcome then follows the rating alone.
      HaccpDtos.HazardRowDto rated = HaccpPlan.decision(plan, l, likelihood.getValue(),
          severity.getValue(), control.getText(), null, null, reasoning.getText(),
          enabled.isSelected());
      HaccpPlan.Result r = HaccpPlan.result(l, rated);
      // The filling flag stops the outcome listener from taking this automatic value as the user's
      // choice, which would set outcomeTouched and stop further recomputing.
      filling[0] = true;
      outcome.setValue(OUTCOME_WORDS.get(r.outcome()));
      ccp.setText(HaccpForms.nz(r.ccp()));
      filling[0] = false;
    };
    likelihood.valueProperty().addListener((o, w, v) -> followRating.run());
    severity.valueProperty().addListener((o, w, v) -> followRating.run());
    Runnable edited = () -> {
      if (!filling[0]) formDirty[0] = true;
    };
    control.textProperty().addListener((o, w, v) -> edited.run());
    reasoning.textProperty().addListener((o, w, v) -> edited.run());
    ccp.textProperty().addListener((o, w, v) -> edited.run());
    enabled.selectedProperty().addListener((o, w, v) -> edited.run());
    // The CCP number can be typed only for a CCP outcome the catalogue does not
    // number itself.
    outcome.valueProperty().addListener((o, w, v) -> {
      HaccpPlan.Line l = table.getSelectionModel().getSelectedItem();
      // Only a user choice marks the outcome as touched. Values set while filling or by
      // followRating leave it alone.
      if (!filling[0]) {
        outcomeTouched[0] = true;
        formDirty[0] = true;
      }
      // A number can be typed only for the ККТ word on a line whose catalogue does not already
      // number the CCP.
      boolean numbered = "ККТ".equals(v) && l != null && !l.catalogueCcp();
      ccp.setDisable(pane.readOnly() || !numbered);
      // An empty number field previews, as its prompt, the number HaccpPlan.nextCcp would give.
      if (numbered && ccp.getText().isBlank()) {
        ccp.setPromptText("ще стане " + HaccpPlan.nextCcp(plan, l));
      }
    });
    // These controls are enabled and disabled together, depending on the selection and read-only.
    List<Control> fields = List.of(likelihood, severity, outcome, ccp, control, reasoning, enabled, keep, revert);
    table.getSelectionModel().selectedItemProperty().addListener((o, w, l) -> {
      // The previous line's edits are dropped because the form is refilled below. The banner names
      // that line's hazard.
      if (formDirty[0] && w != null && !pane.readOnly()) {
        pane.banner.warn("Промените по \u201e" + w.hazard().text()
            + "\u201c не са записани - избери реда и натисни \u201eЗапиши реда\u201c.");
      }
      say.accept(refusal, null);
      say.accept(held, l == null ? null : heldNote(l));
      say.accept(newer, l == null ? null : newerLineNote(l));
      // The whole refill runs under the filling flag, so none of the listeners set formDirty or
      // outcomeTouched.
      filling[0] = true;
      // A saved decision that already has an outcome counts as touched, so later rating changes do
      // not overwrite that outcome.
      outcomeTouched[0] = l != null && l.decision() != null && l.decision().outcome() != null;
      likelihood.setValue(l == null ? null : l.hazard().likelihood());
      severity.setValue(l == null ? null : l.hazard().severity());
      // The items are reset before the value, so an outcome code that only this line's decision
      // carries is available to select.
      outcome.getItems().setAll(outcomeChoices(l));
      outcome.setValue(l == null ? null : outcomeShown(l));
      // keptNumber is set before the text, so the formatter accepts a saved number that does not
      // fit the pattern.
      keptNumber[0] = l == null ? null : HaccpPlan.newerCcp(l.decision());
      ccp.setText(l == null ? "" : shownCcp(l));
      // Clears any "ще стане" prompt left over from the previous line.
      ccp.setPromptText("№, напр. 3Б");
      control.setText(l == null ? "" : String.join("\n", l.hazard().control()));
      reasoning.setText(l == null || l.decision() == null ? "" : HaccpForms.nz(l.decision().reasoning()));
      // The catalogue's own reasoning, when there is one, shows as the prompt behind the manager's
      // empty reasoning.
      reasoning.setPromptText(l == null || l.reasoning() == null ? "защо - едно изречение" : l.reasoning());
      enabled.setSelected(l == null || l.enabled());
      // an added hazard is removed, not reverted
      revert.setText(l != null && l.own() ? "Премахни опасността" : "Върни каталога");
      filling[0] = false;
      formDirty[0] = false;
      // Remembers the selection so a rebuild can reselect it.
      pane.planLine = l == null ? null : key(l);
      for (Control c : fields) c.setDisable(pane.readOnly() || l == null);
      revert.setDisable(pane.readOnly() || l == null || !l.changed());
      // Runs after the outcome is set, so it overrides the enabling done by the outcome listener
      // for catalogue-numbered lines.
      ccp.setDisable(pane.readOnly() || l == null || l.catalogueCcp() || !"ККТ".equals(outcome.getValue()));
    });
    // Nothing is selected yet, so the form stays disabled until a selection, including the
    // reselection at the end of the page.
    for (Control c : fields) c.setDisable(true);
    // Reports unsaved edits only while a line is selected and the pane is editable.
    pane.unsavedForm = () -> !pane.readOnly() && formDirty[0]
        && table.getSelectionModel().getSelectedItem() != null
        ? "Промените по реда на анализа не са записани - натисни \u201eЗапиши реда\u201c, после \u201eЗапази\u201c."
        : null;
    product.valueProperty().addListener((o, w, p) -> {
      // Choosing the product already shown does nothing. Another product clears the remembered
      // line, because lines belong to one product, and rebuilds the page, dropping unkept edits
      // with a warning.
      if (p != null && !p.code().equals(pane.planProduct)) {
        if (formDirty[0] && !pane.readOnly()) {
          pane.banner.warn("Промените по реда на анализа не са записани - не са взети.");
        }
        pane.planProduct = p.code();
        pane.planLine = null;
        pane.open(HaccpChecks.Step.PLAN);
      }
    });
    keep.setOnAction(e -> {
      HaccpPlan.Line l = table.getSelectionModel().getSelectedItem();
      if (l == null) return;
      // Turns the chosen word into a code, also passing the outcome the saved decision already
      // has.
      String code = outcomeCode(outcome.getValue(), l);
      // The outcome and the number are passed only when the user chose the outcome.
      HaccpDtos.HazardRowDto decided = HaccpPlan.decision(plan, l, likelihood.getValue(), severity.getValue(),
          control.getText(), outcomeTouched[0] ? code : null,
          outcomeTouched[0] ? typedCcp(ccp.getText(), keptNumber[0]) : null,
          reasoning.getText(), enabled.isSelected());
      // On a refusal the message shows, and formDirty stays set so the edits still count as
      // unsaved.
      String why = HaccpPlan.refusal(plan, l, decided);
      if (why != null) {
        say.accept(refusal, "⚠ " + why);
        return;
      }
      formDirty[0] = false;
      // A null decision removes the saved row for this key, and the banner then says the hazard is
      // as in the catalogue.
      putDecision(l, decided);
      pane.banner.show(decided == null ? "Опасността е както в каталога."
          : "Решението е отбелязано - запази стъпката.", false);
    });
    revert.setOnAction(e -> {
      HaccpPlan.Line l = table.getSelectionModel().getSelectedItem();
      if (l == null) return;
      // Reverting is checked like a keep with a null decision. On an own line, removing its row
      // removes the added hazard itself.
      String why = HaccpPlan.refusal(plan, l, null);
      if (why != null) {
        say.accept(refusal, "⚠ " + why);
        return;
      }
      formDirty[0] = false;
      putDecision(l, null);
    });

    // Adding a hazard: a stage of the shown product and a catalogue hazard not
    // yet present at that stage.
    Map<String, String> stages = new LinkedHashMap<>();
    // Keeps the first row of each step, labelled as "number. label". Later rows of the same step
    // are skipped.
    shownProduct.rows().forEach(r -> stages.putIfAbsent(r.step(), r.number() + ". " + r.label()));
    ComboBox<String> addStage = new ComboBox<>(FXCollections.observableArrayList(stages.values()));
    addStage.setPromptText("етап");
    addStage.setPrefWidth(260);
    ComboBox<HaccpCatalog.Hazard> addHazard = new ComboBox<>();
    addHazard.setPromptText("опасност от каталога");
    addHazard.setPrefWidth(360);
    addHazard.setConverter(new StringConverter<HaccpCatalog.Hazard>() {
      @Override
      public String toString(HaccpCatalog.Hazard h) {
        return h == null ? "" : h.type() + "-" + h.text();
      }

      @Override
      public HaccpCatalog.Hazard fromString(String s) {
        return null;
      }
    });
    addStage.valueProperty().addListener((o, w, v) -> {
      // Looks the step up from the shown label. If two steps share a label, the first one in the
      // map is found.
      String step = stages.entrySet().stream().filter(s -> s.getValue().equals(v)).map(Map.Entry::getKey).findFirst().orElse(null);
      List<HaccpCatalog.Hazard> free = new ArrayList<>();
      if (step != null) {
        for (String code : catalog.hazardCodes()) {
          // A hazard counts as already present when a line has its code at this step, by the
          // line's own step or by its row's step, or when a saved row has this product, step and
          // code.
          boolean there = shownProduct.lines().stream().anyMatch(l -> l.code().equals(code) && (l.step().equals(step) || l.row().step().equals(step)))
              || pane.data.hazardRows.stream().anyMatch(d ->
              d.sameKey(shownProduct.code(), step, code));
          HaccpCatalog.Hazard h = catalog.hazard(code);
          // Codes the catalogue cannot resolve to a hazard are left out of the choices.
          if (!there && h != null) free.add(h);
        }
      }
      addHazard.getItems().setAll(free);
    });
    Button add = new Button("Добави опасност");
    // The button waits for a chosen hazard. The read-only part is read once when the page is
    // built, and each page change rebuilds it anyway.
    add.disableProperty().bind(addHazard.valueProperty().isNull()
        .or(new SimpleBooleanProperty(pane.readOnly())));
    addStage.setDisable(pane.readOnly());
    addHazard.setDisable(pane.readOnly());
    add.setOnAction(e -> {
      String step = stages.entrySet().stream().filter(s -> s.getValue().equals(addStage.getValue())).map(Map.Entry::getKey).findFirst().orElse(null);
      HaccpCatalog.Hazard h = addHazard.getValue();
      if (step == null || h == null) return;
      // The catalogue's likelihood and severity, marked as the user's own row.
      pane.data.hazardRows.add(new HaccpDtos.HazardRowDto(shownProduct.code(),
          step, h.code(), h.likelihood(), h.severity(), null, null, null, null,
          true, "USER"));
      pane.hazardRowsDirty = true;
      // Uses the same product|step|code format as key(), so the new line is selected after the
      // reopen.
      pane.planLine = shownProduct.code() + "|" + step + "|" + h.code();
      pane.open(HaccpChecks.Step.PLAN);
    });
    HBox addRow = new HBox(6, addStage, addHazard, add);
    addRow.setAlignment(Pos.CENTER_LEFT);

    HBox buttons = new HBox(6, keep, revert);
    buttons.setAlignment(Pos.CENTER_LEFT);

    Label why = HaccpForms.wrapping(PLAN_WHY);
    why.setStyle("-fx-text-fill: #6b7280;");
    why.setMinHeight(Region.USE_PREF_SIZE);
    Label summary = HaccpForms.wrapping(treeSummary(plan));
    summary.setMinHeight(Region.USE_PREF_SIZE);
    Label legend = HaccpForms.wrapping(PLAN_LEGEND);
    legend.setStyle("-fx-text-fill: #6b7280;");
    legend.setMinHeight(Region.USE_PREF_SIZE);
    VBox content = new VBox(8, why, productRow, summary);
    // Decisions for activities or products the object no longer has can be cleared.
    if (!plan.unused().isEmpty()) {
      Label unused = HaccpForms.wrapping(unusedNote(plan.unused().size()));
      unused.setStyle("-fx-text-fill: #b7791f;");
      unused.setMinHeight(Region.USE_PREF_SIZE);
      HBox.setHgrow(unused, Priority.ALWAYS);
      Button clear = new Button("Изчисти ги");
      clear.setMinWidth(Region.USE_PREF_SIZE);
      clear.setDisable(pane.readOnly());
      clear.setOnAction(e -> {
        // Removes exactly the rows the plan reports as unused, then rebuilds the page. The
        // remembered line is left as it was.
        pane.data.hazardRows.removeAll(plan.unused());
        pane.hazardRowsDirty = true;
        pane.open(HaccpChecks.Step.PLAN);
        pane.refreshMarks();
      });
      HBox unusedRow = new HBox(8, unused, clear);
      unusedRow.setAlignment(Pos.CENTER_LEFT);
      content.getChildren().add(unusedRow);
    }
    // Rows this version does not know are kept unchanged.
    if (!plan.newer().isEmpty()) {
      Label kept = HaccpForms.wrapping(newerRowsNote(plan.newer().size()));
      kept.setStyle("-fx-text-fill: #6b7280;");
      kept.setMinHeight(Region.USE_PREF_SIZE);
      content.getChildren().add(kept);
    }
    // The table comes first so it takes the spare height. The add-hazard row and the legend come
    // last.
    content.getChildren().addAll(table, form, buttons, held, newer, refusal,
        HaccpForms.heading4("Опасност, която каталогът не предвижда"), addRow, legend);
    VBox.setVgrow(table, Priority.ALWAYS);
    // Reselect the remembered row after the page is rebuilt.
    if (pane.planLine != null) {
      // Matches by key(). If the remembered line is gone, nothing is selected and the form stays
      // disabled.
      table.getItems().stream().filter(l -> key(l).equals(pane.planLine)).findFirst().ifPresent(l -> {
        table.getSelectionModel().select(l);
        table.scrollTo(l);
      });
    }
    return pane.page(HaccpChecks.Step.PLAN, PLAN_HINT,
        content, true);
  }

  static String unusedNote(int count) {
    // Only a count of 1 gets the singular sentence. For example, 3 gives "3 решения на управителя
    // са …".
    return (count == 1 ? "1 решение на управителя е" : count + " решения на управителя са")
        + " за дейности или продукти, които обектът вече няма - не влизат в плана.";
  }

  static String newerRowsNote(int count) {
    String why = " тази версия на програмата не познава продукта, етапа, опасността или произхода ";
    // Only a count of 1 gets the singular wording. For example, 2 gives "2 решения не влизат в
    // плана: … - пазят се непроменени."
    return count == 1
        ? "1 решение не влиза в плана:" + why + "му - пази се непроменено."
        : count + " решения не влизат в плана:" + why + "им - пазят се непроменени.";
  }

  // ------------------------------------------------- the outcome words

  /** The outcome words a line can take, including the code it already carries. */
  static List<String> outcomeChoices(HaccpPlan.Line l) {
    // With no line, or no decision, no outcome is saved, so null is passed.
    return HaccpCodes.choices(OUTCOME_WORDS, l == null || l.decision() == null ? null : l.decision().outcome());
  }

  /** The outcome the form shows: a saved outcome from a newer version as it is,
      otherwise the word for the tree's result. */
  static String outcomeShown(HaccpPlan.Line l) {
    // Only when HaccpPlan.newerOutcome reports the saved outcome is it shown as it stands.
    // Otherwise the word for the line's own result is shown.
    return HaccpPlan.newerOutcome(l.decision()) ? HaccpCodes.shown(OUTCOME_WORDS, l.decision().outcome())
        : OUTCOME_WORDS.get(l.result().outcome());
  }

  /**
   * Passes the outcome already saved on the line's decision, or null when there is none.
   */
  static String outcomeCode(String shown, HaccpPlan.Line l) {
    return HaccpCodes.codeKeeping(OUTCOME_WORDS, shown,
        l == null || l.decision() == null ? null : l.decision().outcome());
  }

  static String shownCcp(HaccpPlan.Line l) {
    // A null number becomes an empty string for the text field.
    return HaccpForms.nz(HaccpPlan.shownCcp(l));
  }

  /** A kept number typed back unchanged stays as it was saved; anything else is
      trimmed and upper-cased. */
  static String typedCcp(String text, String kept) {
    // For example, kept "12a" with the text "12a " comes back as "12a" unchanged, while the text
    // "3б" with nothing kept becomes "3Б".
    return text != null && kept != null && text.trim().equals(kept.trim()) ? kept : upper(text);
  }

  /** Explains the values of a line saved by a newer version of the program, or
      null when there are none. */
  static String newerLineNote(HaccpPlan.Line l) {
    // Collects one part for each value that HaccpPlan reports as newer: outcome, CCP number and
    // origin.
    HaccpDtos.HazardRowDto d = l.decision();
    List<String> parts = new ArrayList<>();
    if (HaccpPlan.newerOutcome(d))
      parts.add("резултатът \u201e" + d.outcome() + "\u201c (тук се смята по оценката)");
    if (HaccpPlan.newerCcp(d) != null) parts.add("номерът на ККТ \u201e" + d.ccpNo() + "\u201c");
    if (HaccpPlan.newerOrigin(d)) parts.add("произходът \u201e" + d.origin() + "\u201c");
    if (parts.isEmpty()) return null;
    String keptness = parts.size() == 1 ? " - пази се такъв, какъвто е."
        : " - пазят се такива, каквито са.";
    boolean lives = HaccpPlan.newerOutcome(d);
    boolean numbered = HaccpPlan.newerCcp(d) != null;
    boolean typed = numbered && !l.catalogueCcp();
    // The first matching case wins. For example, a newer outcome plus a newer typed number, on a
    // line the catalogue does not number, gives the sentence about choosing another result or
    // typing another number.
    String change = lives && typed
        ? " Сменят се само ако избереш друг резултат или напишеш друг номер."
        : lives && numbered
        ? " Сменят се само ако избереш друг резултат."
        : lives
        ? " Резултатът се сменя само ако избереш друг."
        : typed
        ? " Номерът се сменя само ако напишеш друг."
        : numbered
        ? " Номерът отпада само ако избереш друг резултат (номерът на ККТ тук е от каталога)."
        : "";
    return "От по-нова версия на програмата: " + String.join(", ", parts) + keptness + change;
  }

  /** What the result column shows for a line. */
  static String printedResult(HaccpPlan.Line l) {
    if (!l.enabled()) return "изключена";
    // Prefers the effective result when the plan gives one, otherwise the line's own result. A
    // disabled line shows "изключена" before either is read.
    String tree = l.effective() == null ? l.result().printed() : l.effective().printed();
    return l.changed() && l.heldElsewhere() ? tree + " остава" : tree;
  }

  /** Explains why the tree keeps a result for a line that is held by another
      line or excluded, or null when it does not. */
  static String heldNote(HaccpPlan.Line l) {
    // A note appears only when another line holds the result and an effective result exists, and
    // the line is held elsewhere or disabled.
    boolean elsewhere = l.heldBy() != null && l.effective() != null
        && (l.heldElsewhere() || !l.enabled());
    return !elsewhere ? null
        : "В дървото: " + l.effective().printed() + " остава - заради \u201e"
            + l.heldBy() + "\u201c."
            + (l.changed() ? " Решението тук важи само за този продукт." : "");
  }

  /**
   * Bulgarian rules are used for the upper-casing so the Cyrillic letter of a CCP number maps as
   * intended.
   */
  private static final Locale CCP_LOCALE = Locale.forLanguageTag("bg-BG");

  static String upper(String text) {
    // Trims before upper-casing, so the stored number has no surrounding spaces.
    return text == null ? null : text.trim().toUpperCase(HaccpPlanSteps.CCP_LOCALE);
  }

  /** The address of a row: product, step and hazard code. */
  static String key(HaccpPlan.Line l) {
    // The same format the add button builds, and the value stored in pane.planLine.
    return l.product() + "|" + l.step() + "|" + l.code();
  }

  /** Replaces the decision saved for one hazard row - or clears it. */
  void putDecision(HaccpPlan.Line l, HaccpDtos.HazardRowDto decided) {
    // Removes every saved row with this key before adding the new one, so a key ends up with at
    // most the one decision passed in.
    pane.data.hazardRows.removeIf(d -> d.sameKey(l.product(), l.step(), l.code()));
    if (decided != null) pane.data.hazardRows.add(decided);
    pane.hazardRowsDirty = true;
    pane.planLine = key(l); // follow the row through the reload
    pane.open(HaccpChecks.Step.PLAN);
    // Marks are refreshed after the page reopens on the new rows.
    pane.refreshMarks();
  }

  /** The decision tree of the object in one line. */
  static String treeSummary(HaccpPlan.Plan plan) {
    // Counts the tree's CP rows and lists its CCP numbers, with an empty string for a missing
    // number.
    long cp = plan.tree().stream().filter(t -> "CP".equals(t.outcome())).count();
    List<String> ccps = plan.tree().stream()
        .filter(t -> "CCP".equals(t.outcome())).map(t -> t.ccp() == null ? "" : t.ccp())
        .toList();
    // Counts distinct keys of changed lines, the same way as the product combo. For example, a
    // tree of 5 rows with 1 CP, CCPs "1" and "2", and 2 decided keys reads "… 5 реда - 1 КТ, ККТ
    // 1, 2. Решения на управителя: 2."
    long decided = plan.lines().stream().filter(HaccpPlan.Line::changed).map(HaccpPlanSteps::key).distinct().count();
    return "Дърво на решенията за обекта: " + plan.tree().size() + " реда - "
        + cp + " КТ" + (ccps.isEmpty() ? ", без ККТ" : ", ККТ " + String.join(", ", ccps))
        + ". Решения на управителя: " + decided
        + (plan.unused().isEmpty() ? "" : " (още " + plan.unused().size()
            + " за дейности, които сега не са отбелязани)") + ".";
  }
}
