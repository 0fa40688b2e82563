/*
 * Builds the HACCP journal-check page and handles its actions, reading and writing the shared
 * state held by the pane. journalsPage shows a summary, then rows for settings and for records, or
 * a warning when the server cannot check or no result is stored. Each row can apply a one-click
 * fix (a POST after confirmation), open a journal or the journal list, or jump to another step.
 * refreshJournalCheck fetches a new result through a GET and rebuilds the page if it is showing.
 * pane.checkingJournals stops two checks from running at once, and pane.data.journalCheck is
 * replaced by both fixes and refreshes.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.HaccpDtos.JournalCheckResponse;
import bg.market.desktop.dto.HaccpDtos.JournalCheckRow;
import bg.market.desktop.dto.HaccpDtos.JournalFixRequest;
import bg.market.desktop.dto.HaccpDtos.JournalFixResponse;
import bg.market.desktop.haccp.EditionWords;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.JournalCheckTexts;

import java.util.List;
import java.util.function.Predicate;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Проверката на дневниците спрямо профила на обекта: резюме, редове с нарушения и бележки,
 * поправки с едно натискане и преходи към свързаните стъпки.
 */
final class HaccpJournalsCheck {

  /**
   * All shared state lives on the pane: data, flags, api, banner and callbacks. This class keeps
   * no state of its own.
   */
  private final HaccpPane pane;

  /** @param pane изгледът, към който стъпката е прикачена */
  HaccpJournalsCheck(HaccpPane pane) {
    this.pane = pane;
  }

  /** Страницата с проверката на дневниците. */
  Node journalsPage() {
    VBox content = new VBox(8);
    // The label and disabled state are fixed when the page is built. refreshJournalCheck reopens
    // the page, so the button then shows whether a check is running.
    Button again = new Button(pane.checkingJournals ? "Проверява се…" : "Провери отново");
    again.setDisable(pane.checkingJournals || !pane.data.journalCheckReady);
    again.setOnAction(e -> refreshJournalCheck(true));

    JournalCheckResponse check = pane.data.journalCheck;
    // An unsupported server gets a warning only, with no retry button. serverReady picks which of
    // the two texts is shown.
    if (!pane.data.serverReady || !pane.data.journalCheckReady) {
      content.getChildren().add(HaccpForms.warn(pane.data.serverReady
          ? "Сървърът още не проверява дневниците - нужна е по-нова версия на услугите."
          : "Сървърът още не пази HACCP данни - нужна е по-нова версия на услугите. "
              + "Въпросникът е попълнен от данните на програмата, но не може да се запише."));
      return pane.page(HaccpChecks.Step.JOURNALS, PREAMBLE, content, false);
    }
    // A null result shows a warning plus this `again` button, and this is the only place it is
    // used. The records heading builds its own button. A refresh that returns null also ends up
    // here.
    if (check == null) {
      content.getChildren().addAll(HaccpForms.warn("Проверката не може да се прочете. Натисни „Провери отново“."),
          new HBox(8, again));
      return pane.page(HaccpChecks.Step.JOURNALS, PREAMBLE, content, false);
    }

    // Резюме на проверката и кога е направена.
    Label summary = new Label(JournalCheckTexts.summary(check));
    // Red when any serious violation exists. Green only when nothing is left to fix and activities
    // are known. Amber otherwise: for example serious 0, toFix 0 and activitiesKnown false gives
    // amber.
    summary.setStyle("-fx-font-weight: bold; -fx-text-fill: "
        + (check.serious() > 0 ? "#c0392b"
            : JournalCheckTexts.toFix(check) == 0 && check.activitiesKnown() ? "#1B7A45" : "#b7791f")
        + ";");
    summary.setMinWidth(0);
    summary.setWrapText(true);
    summary.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(summary, Priority.ALWAYS);                         // резюмето заема свободното място
    Label when = new Label(JournalCheckTexts.checkedAt(check.checkedAt(), HaccpForms.today()));
    when.setStyle("-fx-text-fill: #6b7280;");
    // The date keeps its preferred width, while the summary's zero min width lets it wrap instead.
    when.setMinWidth(Region.USE_PREF_SIZE);                          // датата не се съкращава
    HBox head = new HBox(8, summary, when);
    head.setAlignment(Pos.CENTER_LEFT);
    content.getChildren().add(head);

    // Редовете по настройките: първо за поправка, после бележките.
    VBox rows = new VBox(0);
    List<JournalCheckRow> definitions = JournalCheckTexts.definitionRows(check);
    // Rows that need fixing come first and notes come after. Both come from the same list, so each
    // row appears once.
    definitions.stream().filter(r -> !JournalCheckTexts.note(r)).forEach(r -> rows.getChildren().add(checkRow(r)));
    List<JournalCheckRow> notes = definitions.stream().filter(JournalCheckTexts::note).toList();
    // The "Бележки" heading is added only when no fix rows came before. Notes that follow fix rows
    // get no heading.
    if (!notes.isEmpty() && rows.getChildren().isEmpty()) {          // само бележки: заглавие над тях
      rows.getChildren().add(sectionLabel("Бележки"));
    }
    notes.forEach(r -> rows.getChildren().add(checkRow(r)));

    // Редовете по записите.
    rows.getChildren().add(recordsHeading(check));
    List<JournalCheckRow> records = JournalCheckTexts.recordRows(check);
    if (records.isEmpty()) {
      Label none = HaccpForms.muted(JournalCheckTexts.recordsEmpty(check));
      none.setPadding(new Insets(4, 8, 6, 4));
      rows.getChildren().add(none);
    }
    // Record rows use the same order: fix rows first, then notes.
    records.stream().filter(r -> !JournalCheckTexts.note(r)).forEach(r -> rows.getChildren().add(checkRow(r)));
    records.stream().filter(JournalCheckTexts::note).forEach(r -> rows.getChildren().add(checkRow(r)));
    ScrollPane scroll = new ScrollPane(rows);
    scroll.setFitToWidth(true);
    // The scroll area prefers 220 px and keeps at least 120 px. The Vgrow setting lets it take the
    // extra height.
    scroll.setPrefHeight(220);
    scroll.setMinHeight(120);
    content.getChildren().add(scroll);
    VBox.setVgrow(scroll, Priority.ALWAYS);
    // The plan note depends on the check's edition and on words taken from the questionnaire
    // answers.
    content.getChildren().add(HaccpForms.muted(
        JournalCheckTexts.planNote(check.edition(), EditionWords.of(pane.data.answers))));
    return pane.page(HaccpChecks.Step.JOURNALS, PREAMBLE, content, false);
  }

  /**
   * Тихо заглавие между групите редове.
   *
   * @param title заглавието
   */
  static Label sectionLabel(String title) {
    Label label = new Label(title);
    label.setStyle("-fx-font-weight: bold; -fx-text-fill: #374151;");
    label.setPadding(new Insets(8, 8, 2, 4));
    return label;
  }

  /**
   * Заглавие на групата „По записите" с дата на проверката и действие „Провери отново".
   *
   * @param check проверката
   */
  Node recordsHeading(JournalCheckResponse check) {
    Label title = sectionLabel("По записите");
    Label when = HaccpForms.muted(JournalCheckTexts.recordsCheckedOn(check.checkedAt(), HaccpForms.today()));
    // The font size is appended so the muted style is kept.
    when.setStyle(when.getStyle() + " -fx-font-size: 11px;");
    when.setMinWidth(0);
    HBox.setHgrow(when, Priority.ALWAYS);
    when.setMaxWidth(Double.MAX_VALUE);
    // This is a second retry button, with the same label and disabled rule as the one in
    // journalsPage.
    Button again = new Button(pane.checkingJournals ? "Проверява се…" : "Провери отново");
    again.setDisable(pane.checkingJournals || !pane.data.journalCheckReady);
    again.setOnAction(e -> refreshJournalCheck(true));
    HBox line = new HBox(8, title, when, small(again));
    line.setAlignment(Pos.BOTTOM_LEFT);
    line.setPadding(new Insets(10, 8, 2, 0));
    line.setStyle("-fx-border-color: #d1d5db transparent transparent transparent; -fx-border-width: 1 0 0 0;");
    return line;
  }

  /**
   * Един ред от проверката с бутоните за действие.
   *
   * @param row редът
   */
  Node checkRow(JournalCheckRow row) {
    boolean note = JournalCheckTexts.note(row);
    // Notes are always grey whatever their level. Otherwise SERIOUS is red, LEGAL is blue and any
    // other level is amber.
    String colour = note ? "#6b7280" : switch (HaccpForms.nz(row.level())) {
      case "SERIOUS" -> "#c0392b";
      case "LEGAL" -> "#1f4e8c";
      default -> "#b7791f";
    };

    // Note rows always use the INFO icon, not their level's icon.
    Label mark = new Label(note ? JournalCheckTexts.icon("INFO") : JournalCheckTexts.icon(row.level()));
    mark.setStyle("-fx-font-weight: bold; -fx-text-fill: " + colour + ";" + (note ? " -fx-font-size: 14px;" : ""));
    mark.setMinWidth(14);
    mark.setTooltip(new Tooltip(JournalCheckTexts.tooltip(row)));

    Label title = new Label(JournalCheckTexts.title(row));
    title.setWrapText(true);
    title.setMaxWidth(Double.MAX_VALUE);
    title.setStyle(note ? "-fx-text-fill: #374151;"
        : "-fx-font-weight: bold;" + ("SERIOUS".equals(row.level()) ? " -fx-text-fill: #c0392b;" : ""));
    Label why = HaccpForms.muted(HaccpForms.nz(row.why()));
    why.setStyle(why.getStyle() + " -fx-font-size: 11px;");
    VBox text = new VBox(2, title, why);
    text.setMinWidth(0);
    text.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(text, Priority.ALWAYS);               // текстът заема свободното място

    // Действията вдясно.
    VBox buttons = new VBox(4);
    buttons.setAlignment(Pos.TOP_RIGHT);
    buttons.setMinWidth(Region.USE_PREF_SIZE);
    // The fix button needs a fix with an id, because applyFix posts row.fix().id().
    if (row.fix() != null && row.fix().id() != null) {
      Button fix = new Button(HaccpForms.nz(row.fix().label()));
      fix.getStyleClass().add("accent");
      // Read-only users see the button disabled with an explanation. applyFix checks readOnly
      // again as well.
      fix.setDisable(pane.readOnly());
      if (pane.readOnly()) {
        fix.setTooltip(new Tooltip("Поправките прави управителят."));
      }
      fix.setOnAction(e -> applyFix(row));
      buttons.getChildren().add(small(fix));
    }
    // The open button needs both a journal id and the pane's openJournal callback. The journals()
    // flag instead opens the list by passing null.
    if (row.journalId() != null && pane.openJournal != null) {
      Button open = new Button("Отвори дневника");
      open.setOnAction(e -> pane.openJournal.accept(row.journalId()));
      buttons.getChildren().add(small(open));
    }
    if (row.journals() && pane.openJournal != null) {
      Button list = new Button("Към „Дневници“");
      list.setOnAction(e -> pane.openJournal.accept(null));
      buttons.getChildren().add(small(list));
    }
    // When stepOf returns null for a row's step, no jump button is added.
    HaccpChecks.Step step = JournalCheckTexts.stepOf(row.step());
    if (step != null) {
      Button go = new Button(step.title(pane.data.answers) + " →");
      go.setOnAction(e -> pane.steps.getSelectionModel().select(step));
      buttons.getChildren().add(small(go));
    }

    // The buttons keep their preferred width, so action labels are not cut. The text column takes
    // the remaining width.
    HBox line = new HBox(8, mark, text, buttons);
    line.setAlignment(Pos.TOP_LEFT);
    line.setPadding(new Insets(6, 8, 6, 4));
    line.setStyle("-fx-border-color: transparent transparent #e5e7eb transparent; -fx-border-width: 0 0 1 0;");
    return line;
  }

  /**
   * Дребен бутон за ред в проверката на дневниците.
   *
   * @param button бутонът
   */
  static Button small(Button button) {
    // setStyle replaces any inline style the button had. The same button is returned so callers
    // can use it inline.
    button.setStyle("-fx-font-size: 11px;");
    button.setMinWidth(Region.USE_PREF_SIZE);
    button.setMaxWidth(Double.MAX_VALUE);
    return button;
  }

  /**
   * Поправка с едно натискане след потвърждение; при неуспех проверката се презарежда.
   *
   * @param row нарушението
   */
  void applyFix(JournalCheckRow row) {
    // Nothing is sent if the user is read-only or askFix declines. askFix can be replaced through
    // answerFixesWith.
    if (pane.readOnly() || !pane.askFix.test(row)) {
      return;
    }
    pane.banner.progress("Поправяне…");
    // On success the stored check is replaced only when the response carries one. The message is
    // kept for after the reload, marks are refreshed, and the pane reloads. The last callback is
    // the failure path: it refetches the check without fresh.
    pane.runAsync(
        () -> pane.api.post("/api/haccp/journal-check/fix", new JournalFixRequest(row.fix().id()),
            JournalFixResponse.class),
        done -> {
          if (done.check() != null) {
            pane.data.journalCheck = done.check();
          }
          pane.afterLoadMessage = done.message();
          pane.refreshMarks();
          pane.load();
        },
        () -> refreshJournalCheck(false));
  }

  /**
   * Заменя въпроса за потвърждение при поправка.
   *
   * @param answer отговорът за всеки ред
   */
  void answerFixesWith(Predicate<JournalCheckRow> answer) {
    // Applies to every later fix. For example, a predicate that always returns true accepts every
    // fix without showing a dialog.
    pane.askFix = answer;
  }

  /**
   * Пита потребителя дали да приложи поправката.
   *
   * @param row редът с нарушение
   */
  boolean confirmFix(JournalCheckRow row) {
    Dialog<ButtonType> dialog = new Dialog<>();
    // The dialog gets an owner window only when the pane is already in a scene.
    if (pane.getScene() != null) {
      dialog.initOwner(pane.getScene().getWindow());
    }
    dialog.setTitle("Поправка на дневниците");
    dialog.setHeaderText(null);

    Label what = new Label(HaccpForms.nz(row.title()));
    what.setWrapText(true);
    what.setStyle("-fx-font-weight: bold;");
    Label will = new Label(HaccpForms.nz(row.fix().confirm()));
    will.setWrapText(true);
    VBox box = new VBox(10, what, will);
    box.setPadding(new Insets(12, 14, 4, 14));
    box.setPrefWidth(480);

    ButtonType yes = new ButtonType(HaccpForms.nz(row.fix().label()), ButtonBar.ButtonData.OK_DONE);
    ButtonType cancel = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
    dialog.getDialogPane().getButtonTypes().setAll(yes, cancel);
    dialog.getDialogPane().setContent(box);
    // Closing the dialog without a choice gives an empty result. orElse maps it to cancel, so the
    // method returns false.
    return dialog.showAndWait().orElse(cancel) == yes;
  }

  /**
   * Презарежда проверката на дневниците от сървъра.
   *
   * @param fresh дали да се поиска с fresh=true
   */
  void refreshJournalCheck(boolean fresh) {
    // Returns at once unless the pane is loaded, the server supports checks and no check is
    // running. The flag is cleared in both callbacks, so a later refresh can run.
    if (!pane.loaded || !pane.data.serverReady || !pane.data.journalCheckReady || pane.checkingJournals) {
      return;
    }
    pane.checkingJournals = true;
    if (pane.shownStep == HaccpChecks.Step.JOURNALS) {
      // Rebuilding now makes the buttons show "Проверява се…" and become disabled.
      pane.open(HaccpChecks.Step.JOURNALS);                  // показва, че проверява сега
    }
    // fresh=true is used for the user's retry buttons. The failure path of applyFix passes false.
    String path = fresh ? "/api/haccp/journal-check?fresh=true" : "/api/haccp/journal-check";
    pane.runAsync(() -> pane.api.get(path, JournalCheckResponse.class),
        check -> {
          // The flag is cleared before the page is rebuilt, so the buttons come back enabled.
          pane.checkingJournals = false;
          // The result is stored even when null, which makes the page show the unreadable-check
          // warning.
          pane.data.journalCheck = check;
          pane.refreshMarks();
          if (pane.shownStep == HaccpChecks.Step.JOURNALS) {
            pane.open(HaccpChecks.Step.JOURNALS);
          }
        },
        () -> {
          // On failure the previous result is kept, and only the running flag is cleared.
          pane.checkingJournals = false;
          if (pane.shownStep == HaccpChecks.Step.JOURNALS) {
            pane.open(HaccpChecks.Step.JOURNALS);
          }
        });
  }

  /**
   * The same preamble is passed to pane.page for every version of the page.
   */
  private static final String PREAMBLE = "Профилът на обекта срещу настройките на дневниците: "
      + "кои трябват, границите според предназначението, колко често се попълват, помещенията.";
}
