/*
 * Builds the receipt-options block of the fiscal settings screen from one read of the service's
 * settings, active device and receipt features. `build` lays out the host-printed options, which
 * are saved into the settings object, and then appends three sub-blocks: the device-stored line
 * editor (only for a connected device that supports it), the logo block and the list of
 * unsupported features. The stored-line editor keeps a `shown` map of what was last read from or
 * written to the device; `write` diffs the fields against it. Every handler checks `layoutOnly`
 * first, and device results arrive through callbacks that reset the buttons.
 */
package bg.market.desktop.ui;

import bg.market.desktop.fiscal.FiscalDeviceInfo;
import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.fiscal.FiscalSettings;
import bg.market.desktop.fiscal.ReceiptFeatures;
import bg.market.desktop.ui.looks.UiKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The "receipt options" block of the fiscal-device settings screen: which
 * receipt features the active device supports, and the settings for the ones
 * it does — printed by the host (number line, end text, detailed receipt,
 * VAT summary) or kept on the device itself (header/footer lines, logo).
 */
final class ReceiptOptionsSection {

  private ReceiptOptionsSection() {}

  /**
   * @param layoutOnly while this is true no handler may open a dialog, call
   *     the printer or change a setting
   * @return the "receipt options" block
   */
  static VBox build(
      FiscalPrinterService fiscal, BiConsumer<String, Boolean> say, BooleanSupplier layoutOnly) {
    // Settings, device and features are read once here, so the block reflects them as of this
    // call; a later device change needs a new call to build.
    FiscalSettings settings = fiscal.settings();
    FiscalDeviceInfo active = fiscal.activeDevice();
    ReceiptFeatures features = fiscal.receiptFeatures();

    Label receiptHeading = new Label("Касова бележка");
    receiptHeading.getStyleClass().add("title-4");
    // The hint is chosen in three ways: no device, a device with end-text support (showing its
    // line width), or a device without it.
    Label receiptHint =
        new Label(
            active == null
                ? "Няма свързан касов апарат - настройките се пазят и важат, щом се свърже."
                : features.endText()
                    ? active.displayName()
                        + ": текстът накрая е до "
                        + features.endTextWidth()
                        + " знака на ред."
                    : active.displayName()
                        + ": касата още не може да добави текст към бележката на този апарат.");
    receiptHint.setWrapText(true);
    receiptHint.getStyleClass().add("text-muted");
    UiKey.mark(receiptHint, "fiscal.receipt-device");

    CheckBox receiptNumberLine = new CheckBox("Ред „Вътрешен №“ в началото на бона");
    receiptNumberLine.setSelected(settings.receiptNumberLine());
    Label endHeading = new Label("Текст накрая на бона (до 6 реда)");
    TextArea receiptEndText =
        new TextArea(String.join("\n", settings.receiptEndLines()));
    receiptEndText.setPromptText("напр. Благодарим Ви!\nwww.example.bg  тел. 0888 123 456");
    receiptEndText.setPrefRowCount(4);
    receiptEndText.setWrapText(false);
    // Without end-text support the preview still wraps, at a fallback width of 30 characters, so
    // the user sees a layout even before a device can print it.
    int endWidth = features.endText() ? features.endTextWidth() : 30;
    Label endPreview = new Label();
    endPreview.setStyle("-fx-font-family: 'Consolas', monospace;");
    endPreview.setWrapText(false);
    UiKey.mark(endPreview, "fiscal.receipt-preview");
    // The preview is the end text split by `lines` and wrapped to `endWidth`; an empty result
    // clears the label instead of showing only the caption.
    Runnable refreshEndPreview =
        () -> {
          List<String> wrapped = ReceiptFeatures.wrap(lines(receiptEndText.getText()), endWidth);
          endPreview.setText(
              wrapped.isEmpty()
                  ? ""
                  : "Ще се отпечата така ("
                      + endWidth
                      + " знака на ред):\n"
                      + String.join("\n", wrapped));
        };
    receiptEndText.textProperty().addListener((o, old, now) -> refreshEndPreview.run());
    // Run once so the preview matches the saved text before any edit fires the listener.
    refreshEndPreview.run();
    Label endHint =
        new Label(
            "Фискалният апарат слага знака # в началото и в края на всеки такъв ред - така го"
                + " иска Наредба Н-18.");
    endHint.setWrapText(true);
    endHint.getStyleClass().add("text-muted");

    CheckBox receiptDetailed =
        new CheckBox("Подробен бон - името, количеството и цената на отделни редове");
    receiptDetailed.setSelected(settings.receiptDetailed());
    CheckBox receiptVatSummary = new CheckBox("ДДС по групи в края на бона");
    receiptVatSummary.setSelected(settings.receiptVatSummary());
    // These two checkboxes are disabled without receipt-layout support and are also left out of
    // the box below; the save handler skips them in that case, so stored values stay untouched.
    receiptDetailed.setDisable(!features.receiptLayout());
    receiptVatSummary.setDisable(!features.receiptLayout());

    Button saveReceipt = new Button("Запази бележката");
    saveReceipt.getStyleClass().add("accent");
    saveReceipt.setOnAction(
        e -> {
          if (layoutOnly.getAsBoolean()) {
            return;
          }
          // The limit counts lines after trailing blank ones are dropped, so extra empty lines at
          // the end do not trip it; more than 6 aborts before any setting changes.
          List<String> endLines = lines(receiptEndText.getText());
          if (endLines.size() > 6) {
            say.accept("Текстът накрая е до 6 реда.", true);
            return;
          }
          settings.setReceiptNumberLine(receiptNumberLine.isSelected());
          settings.setReceiptEndLines(endLines);
          if (features.receiptLayout()) {
            settings.setReceiptDetailed(receiptDetailed.isSelected());
            settings.setReceiptVatSummary(receiptVatSummary.isSelected());
          }
          say.accept(
              "Настройките на бележката са запазени - важат от следващия бон.", false);
        });

    VBox box =
        new VBox(
            6,
            receiptHeading,
            receiptHint,
            receiptNumberLine,
            endHeading,
            receiptEndText,
            endPreview,
            endHint);
    if (features.receiptLayout()) {
      box.getChildren().addAll(receiptDetailed, receiptVatSummary);
    }
    box.getChildren().add(saveReceipt);
    // Stored lines only make sense with a connected device, so the editor is omitted when none is
    // active even if the features claim support.
    if (active != null && features.storedLines()) {
      box.getChildren().add(storedLines(fiscal, features, say, layoutOnly));
    }
    box.getChildren().add(logo(fiscal, features, active, say, layoutOnly));
    box.getChildren().add(notOffered(features));
    return box;
  }

  // ── Header/footer lines stored on the device ─────────────────────

  /**
   * Editor of the lines written into the device — they live there and are
   * printed on every receipt whether the computer is on or off. The header
   * rows and the marketing line at the bottom are read from the device, shown
   * in fields of the device's own width, and written back only after a
   * confirmation that shows exactly what will be sent.
   */
  private static VBox storedLines(
      FiscalPrinterService fiscal,
      ReceiptFeatures features,
      BiConsumer<String, Boolean> say,
      BooleanSupplier layoutOnly) {
    Label heading = new Label("Записано в касовия апарат");
    heading.setStyle("-fx-font-weight: bold;");
    Label hint =
        new Label(
            "Редовете се пазят в самия апарат и се печатат на всеки бон, и когато компютърът"
                + " е изключен."
                + (features.storedNeedsZ()
                    ? " Апаратът приема промяна само след Z отчет (приключен ден)."
                    : ""));
    hint.setWrapText(true);
    hint.getStyleClass().add("text-muted");
    UiKey.mark(hint, "fiscal.receipt-stored-hint");

    GridPane grid = new GridPane();
    grid.setHgap(8);
    grid.setVgap(4);
    // `editors` holds the editable fields by line index and `required` the read-only labels for
    // mandatory header rows; both preserve insertion order, which sets the request order below.
    Map<Integer, TextField> editors = new LinkedHashMap<>();
    Map<Integer, Label> required = new LinkedHashMap<>();
    int row = 0;
    for (int index : features.mandatoryHeader()) {
      Label value = new Label("-");
      value.getStyleClass().add("text-muted");
      required.put(index, value);
      grid.addRow(row++, new Label("Ред " + index + " (данни на фирмата)"), value);
    }
    // Width per editable index, used by the write handler to reject lines the device cannot fit.
    Map<Integer, Integer> editorWidth = new LinkedHashMap<>();
    for (int index : features.extraHeader()) {
      TextField field = lineField(features.headerWidth());
      editors.put(index, field);
      editorWidth.put(index, features.headerWidth());
      grid.addRow(row++, new Label("Ред " + index + " горе"), field);
    }
    // The footer line is kept under number 0.
    if (features.footerLine()) {
      TextField field = lineField(features.footerWidth());
      editors.put(0, field);
      editorWidth.put(0, features.footerWidth());
      // Last grid row, so `row` is not advanced.
      grid.addRow(row, new Label("Рекламен ред накрая"), field);
    }

    // Last known device value per editable index; only indices present here can be written, and
    // `write` compares fields against these values to find changes.
    Map<Integer, String> shown = new LinkedHashMap<>();
    Button read = new Button("Прочети от апарата");
    Button write = new Button("Запиши в апарата");
    write.setDisable(true);

    // `afterWrite` is null for a manual read, or the message of a failed write, which is then
    // prefixed to the "no lines returned" error so the user sees both.
    Consumer<String> load =
        afterWrite -> {
          // Disabled until the callback returns, which prevents overlapping reads.
          read.setDisable(true);
          List<Integer> wanted = new ArrayList<>(features.mandatoryHeader());
          // Mandatory header indices are requested too so their current text can be displayed,
          // although they are never editable here.
          wanted.addAll(editors.keySet());
          fiscal.readStoredLines(
              wanted,
              result -> {
                read.setDisable(false);
                // An empty result leaves fields, `shown` and the write button as they were.
                if (result.isEmpty()) {
                  say.accept(
                      afterWrite == null
                          ? "Апаратът не върна редовете си."
                          : afterWrite + " Апаратът не върна редовете си - натиснете "
                              + "„Прочети от апарата“.",
                      true);
                  return;
                }
                shown.clear();
                result.forEach(
                    (index, value) -> {
                      if (required.containsKey(index)) {
                        // Blank mandatory rows get a visible placeholder instead of an empty
                        // label.
                        required.get(index).setText(value.isBlank() ? "(празен)" : value);
                      } else if (editors.containsKey(index)) {
                        TextField field = editors.get(index);
                        field.setText(value);
                        field.setDisable(false);
                        shown.put(index, field.getText());
                      }
                    });
                // Any editor whose index the device did not return is disabled, so it cannot be
                // edited or written with a guessed value.
                editors.forEach((index, field) -> field.setDisable(!shown.containsKey(index)));
                write.setDisable(shown.isEmpty());
              });
        };
    read.setOnAction(e -> { if (!layoutOnly.getAsBoolean()) { load.accept(null); } });

    write.setOnAction(
        e -> {
          if (layoutOnly.getAsBoolean()) {
            return;
          }
          Map<Integer, String> changed = new LinkedHashMap<>();
          // Comparison is on stripped text, so whitespace-only edits at the ends count as no
          // change; only indices in `shown` are considered.
          for (Map.Entry<Integer, String> entry : shown.entrySet()) {
            String now = editors.get(entry.getKey()).getText().strip();
            if (now.equals(entry.getValue().strip())) {
              continue;
            }
            int width = editorWidth.get(entry.getKey());
            // The check is all-or-nothing: with a width of 32, one 35-character line aborts the
            // whole write and no line is sent, even those already checked.
            if (now.length() > width) {
              say.accept(
                  (entry.getKey() == 0 ? "Рекламният ред" : "Ред " + entry.getKey())
                      + " е по-дълъг от "
                      + width
                      + " знака - апаратът не го побира. Нищо не е записано.",
                  true);
              return;
            }
            changed.put(entry.getKey(), now);
          }
          if (changed.isEmpty()) {
            say.accept("Няма промяна за записване.", false);
            return;
          }
          // The device's transformed form of each changed line is shown in the confirmation, while
          // `changed` (the stripped user text) is what gets passed to the write call.
          Map<Integer, String> asSent = new LinkedHashMap<>();
          changed.forEach((index, text) -> asSent.put(index, fiscal.storedLineAsSent(text)));
          if (!confirmed(write, confirmation(asSent, features))) {
            return;
          }
          // Disabled for the duration of the write; success re-enables it directly, failure leaves
          // it to the reload, which enables it only if lines come back.
          write.setDisable(true);
          fiscal.writeStoredLines(
              changed,
              features.storedNeedsZ(),
              result -> {
                say.accept(result.message(), !result.ok());
                if (result.ok()) {
                  // On success the fields and `shown` take the sent form, so the next diff
                  // compares against what the device actually holds.
                  asSent.forEach(
                      (index, text) -> {
                        editors.get(index).setText(text);
                        shown.put(index, text);
                      });
                  write.setDisable(false);
                } else {
                  // After a failure the device contents are unknown, so everything is cleared and
                  // disabled and a fresh read decides what can be edited again.
                  shown.clear();
                  editors.values().forEach(field -> field.setDisable(true));
                  load.accept(result.message());
                }
              });
        });

    HBox buttons = new HBox(8, read, write);
    buttons.setAlignment(Pos.CENTER_LEFT);
    return new VBox(6, heading, hint, grid, buttons);
  }

  /**
   * The confirmation text: what will be written into the device, line by
   * line, with the length each line will have.
   */
  static String confirmation(Map<Integer, String> asSent, ReceiptFeatures features) {
    StringBuilder text = new StringBuilder("В касовия апарат ще се запише точно това:\n");
    asSent.forEach(
        (index, value) -> {
          boolean footer = index == 0;
          int width = footer ? features.footerWidth() : features.headerWidth();
          text.append('\n')
              .append(footer ? "Рекламен ред накрая" : "Ред " + index + " горе")
              .append(": ")
              .append(
                  value.isEmpty()
                      ? "(празен - редът вече няма да се печата)"
                      : "„" + value + "“ (" + value.length() + " от " + width + " знака)");
        });
    text.append("\n\nРедовете остават в апарата и се печатат на всеки бон.");
    // The Z-report note is added only when the features say the device accepts stored-line changes
    // only after one.
    if (features.storedNeedsZ()) {
      text.append(" Апаратът ги приема само след Z отчет.");
    }
    return text.toString();
  }

  /** Asks to confirm the write; true only if the write button was chosen. */
  private static boolean confirmed(Node anchor, String message) {
    ButtonType write = new ButtonType("Запиши в апарата", ButtonBar.ButtonData.OK_DONE);
    ButtonType refuse = new ButtonType("Откажи", ButtonBar.ButtonData.CANCEL_CLOSE);
    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, message, write, refuse);
    confirm.setTitle("Запис в касовия апарат");
    confirm.setHeaderText(null);
    // The dialog is parented to the anchor's window only when the anchor is already in a scene;
    // otherwise it opens without an owner.
    if (anchor.getScene() != null) {
      confirm.initOwner(anchor.getScene().getWindow());
    }
    // Closing the dialog without a button yields no result, which is treated as a refusal.
    return confirm.showAndWait().orElse(refuse) == write;
  }

  /**
   * Logo block of {@link #build}: where the logo is printed, how many logos
   * the device keeps, and on/off switches for a connected device that has
   * them.
   */
  private static VBox logo(
      FiscalPrinterService fiscal,
      ReceiptFeatures features,
      FiscalDeviceInfo active,
      BiConsumer<String, Boolean> say,
      BooleanSupplier layoutOnly) {
    Label heading = new Label("Лого");
    heading.setStyle("-fx-font-weight: bold;");
    Label position =
        new Label(
            "Фискалните апарати печатат логото само в началото на бона, над клишето. "
                + (features.logoSlots() > 0
                    ? "Този апарат пази "
                        + features.logoSlots()
                        + " лога"
                        + (features.logoSize().isBlank()
                            ? ""
                            : " с размер " + features.logoSize())
                        + "."
                    : ""));
    position.setWrapText(true);
    position.getStyleClass().add("text-muted");
    UiKey.mark(position, "fiscal.receipt-logo");

    VBox section = new VBox(6, heading, position);
    // The switches need a connected device that supports turning the logo on and off; otherwise
    // only the descriptive text is shown.
    if (active != null && features.logoOnOff()) {
      Button on = new Button("Включи логото");
      Button off = new Button("Изключи логото");
      for (Button button : List.of(on, off)) {
        // Each button captures its own state, so "on" sends true and "off" sends false through the
        // same handler.
        boolean state = button == on;
        button.setOnAction(
            e -> {
              if (!layoutOnly.getAsBoolean()) {
                fiscal.setLogoPrinting(state, result -> say.accept(result.message(), !result.ok()));
              }
            });
      }
      HBox buttons = new HBox(8, on, off);
      buttons.setAlignment(Pos.CENTER_LEFT);
      Label upload =
          new Label(
              "Самата картинка се зарежда в апарата с програмата на производителя - "
                  + "протоколът му не описва как става от касата.");
      upload.setWrapText(true);
      upload.getStyleClass().add("text-muted");
      section.getChildren().addAll(buttons, upload);
    }
    return section;
  }

  /** What a receipt on the connected device cannot have, listed in plain text. */
  private static VBox notOffered(ReceiptFeatures features) {
    // The first two reasons are always listed; the second changes its wording depending on
    // end-text support.
    List<String> reasons = new ArrayList<>();
    reasons.add(
        "• Лого накрая на бона - не го може нито един фискален апарат, а по закон след фискалната"
            + " част (номер, дата, QR код, „ФИСКАЛЕН БОН“) не се печата нищо.");
    reasons.add(
        "• Баркод или QR код накрая - "
            + (features.endText()
                ? "този апарат няма такава команда."
                : "не се поддържа засега."));
    // Devices without end-text support also get a line saying that end text, header lines and logo
    // will follow once their driver is ready.
    if (!features.endText()) {
      reasons.add(
          "• Текст накрая, редове горе и лого - касата ще ги прави за този апарат, щом"
              + " драйверът му е готов.");
    }
    Label note = new Label(String.join("\n", reasons));
    note.setWrapText(true);
    note.getStyleClass().add("text-muted");
    UiKey.mark(note, "fiscal.receipt-unsupported");
    Label heading = new Label("Не се поддържа");
    heading.setStyle("-fx-font-weight: bold;");
    return new VBox(4, heading, note);
  }

  /** A bounded one-line field for a stored header/footer line. */
  private static TextField lineField(int width) {
    TextField field = new TextField();
    // At least 16 columns wide so narrow device widths still give a usable field. The field starts
    // disabled and is enabled only when a device read returns its index.
    field.setPrefColumnCount(Math.max(16, width));
    field.setPromptText("до " + width + " знака");
    field.setDisable(true);
    return field;
  }

  /** The receipt text area as lines, without trailing blank ones. */
  static List<String> lines(String text) {
    // Null is treated as empty text. `\R` splits on any line break, and the -1 limit keeps
    // trailing empty strings, so the loop below alone decides what is dropped.
    List<String> lines =
        new ArrayList<>(
            Arrays.asList((text == null ? "" : text).split("\\R", -1)));
    // Only trailing blank lines are removed; blank lines in between are kept. For example,
    // "a\n\nb\n \n" splits into "a", "", "b", " ", "" and ends as "a", "", "b". Empty or null text
    // gives an empty list.
    while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank()) {
      lines.remove(lines.size() - 1);
    }
    return lines;
  }
}
