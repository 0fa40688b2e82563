/*
 * Keeps one checkbox per allergen code, in HaccpCodes.ALLERGENS order, and publishes the resulting
 * codes as a read-only string property. Box changes, the clear item and setCodes all end in
 * refresh, which merges the ticked codes with unknown codes kept from the last loaded string.
 * refresh then rebuilds the button text, the tooltip and a disabled note item. Callers load with
 * setCodes, may tick from composition text with tickFrom, and check tooLong before saving.
 */
package bg.market.desktop.ui;

import bg.market.desktop.haccp.HaccpCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;

/**
 * Изборник с отметки за алергените. Пълните имена са в менюто,
 * бутонът показва кратките.
 */
final class AllergenPicker extends MenuButton {

  /** Код на алерген -> отметка. */
  private final Map<String, CheckBox> boxes = new LinkedHashMap<>();
  private final ReadOnlyStringWrapper codes = new ReadOnlyStringWrapper(this, "codes", "");
  private final MenuItem keptNote = new MenuItem();
  /** Кодовете, заредени отвън; непознатите от тях се пазят. */
  private String stored;

  AllergenPicker() {
    for (Map.Entry<String, String> e : HaccpCodes.ALLERGENS.entrySet()) {
      var box = new CheckBox(e.getValue());
      var item = new CustomMenuItem(box);
      // Keeps the menu open so several allergens can be ticked in one visit.
      item.setHideOnClick(false);
      box.selectedProperty().addListener((o, was, now) -> refresh());
      boxes.put(e.getKey(), box);
      getItems().add(item);
    }
    var none = new MenuItem("Без алергени (махни отметките)");
    none.setOnAction(e -> {
      boxes.values().forEach(box -> box.setSelected(false));
      // Listeners fire only on an actual change, so this call still refreshes when nothing was
      // ticked.
      refresh();
    });
    keptNote.setDisable(true);
    keptNote.setVisible(false);
    getItems().addAll(new SeparatorMenuItem(), none, keptNote);
    setMaxWidth(Double.MAX_VALUE);
    refresh();
  }

  String getCodes() { return codes.get(); }
  ReadOnlyStringProperty codesProperty() { return codes.getReadOnlyProperty(); }

  /** Зарежда отметките от записаните кодове. */
  void setCodes(String csv) {
    // Must be set before the boxes change, because each box listener's refresh merges with stored.
    // Parse drops unknown codes, so only stored preserves them.
    stored = csv;
    Set<String> wanted = Allergens.parse(csv);
    boxes.forEach((code, box) -> box.setSelected(wanted.contains(code)));
    refresh();
  }

  /** Съобщава чрез say, ако кодовете не се побират; връща дали е така. */
  boolean tooLong(BiConsumer<String, Boolean> say) {
    String why = Allergens.tooLong(getCodes());
    if (why != null) say.accept(why, true);
    return why != null;
  }

  /** Отмята алергените, разпознати в състава; връща кратките имена на новоотметнатите. */
  List<String> tickFrom(String composition) {
    List<String> added = new ArrayList<>();
    for (String code : Allergens.detect(composition)) {
      CheckBox box = boxes.get(code);
      // Already-ticked boxes are skipped, so the result lists only newly ticked allergens.
      if (box != null && !box.isSelected()) {
        box.setSelected(true);
        added.add(HaccpCodes.ALLERGENS_SHORT.get(code));
      }
    }
    return added;
  }

  private void refresh() {
    List<String> ticked = new ArrayList<>();
    boxes.forEach((code, box) -> { if (box.isSelected()) ticked.add(code); });
    // With no codes stored and none ticked, the kept result maps to "", so getCodes is never null.
    codes.set(Allergens.kept(stored, ticked));
    String text = Allergens.shownText(codes.get());
    setText(text.isEmpty() ? "(няма отбелязани)" : text);
    // Непознатите кодове нямат отметка - показват се в неактивен ред на менюто.
    List<String> newer = Allergens.unknown(codes.get());
    keptNote.setText(Allergens.keptNote(newer));
    // The note item only appears when the codes contain unknown entries.
    keptNote.setVisible(!newer.isEmpty());
    setTooltip(new Tooltip(text.isEmpty()
        ? "Отметни алергените, които артикулът съдържа"
        : newer.isEmpty() ? text : text + "\n" + Allergens.keptTip(newer)));
  }
}
