/*
 * Warns when a chain has two or more active locations and an active till has no location assigned.
 * check asks the background runner to read the tills and every location, including inactive ones
 * through all=true, and passes both lists to words. It hands a non-null sentence to the given
 * consumer and drops an empty result or a failed read without a word. showAtSignIn supplies a
 * consumer that opens a warning alert and plays the stored warning sound.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.LocationDtos;
import bg.market.desktop.dto.RegisterResponse;

import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public final class ChainLocationWarning {

  private ChainLocationWarning() {}

  /**
   * Returns null when there is nothing to warn about, otherwise one sentence listing the tills.
   * Singular or plural wording is chosen from the count: one till A in a chain of 3 gives the
   * singular form naming A and 3, while two tills A and B give the plural form with "A, B".
   */
  static String words(List<RegisterResponse> registers,
                      List<LocationDtos.LocationResponse> locations) {
    // Only active locations count, so inactive ones returned by the all=true read never trigger
    // the warning.
    long active = locations.stream().filter(LocationDtos.LocationResponse::active).count();
    if (active < 2) return null;                     // a single object needs no assignment
    // An inactive till with no location is not listed.
    List<String> without = registers.stream()
        .filter(r -> r.active() && r.locationId() == null)
        .map(RegisterResponse::name).toList();
    if (without.isEmpty()) return null;              // every till knows its object
    return (without.size() == 1
            ? "Каса без обект: " : "Каси без обект: ")
        + String.join(", ", without)
        + " - във верига с " + active
        + " обекта " + (without.size() == 1 ? "не продава" : "не продават")
        + ", докато не "
        + (without.size() == 1 ? "ѝ" : "им")
        + " назначиш обект в Настройки → Обекти.";
  }

  /** One background read; the warning, if any, is passed to {@code show}. */
  public static void check(ApiClient api, Consumer<String> show) {
    // The first lambda makes both requests and builds the sentence. The second shows it only when
    // it is not null. The third ignores errors.
    Background.run(
        () -> words(
            api.get("/api/registers",
                TypeFactory.defaultInstance().constructCollectionType(
                    List.class, RegisterResponse.class)),
            api.get("/api/inventory/locations?all=true",
                TypeFactory.defaultInstance().constructCollectionType(
                    List.class, LocationDtos.LocationResponse.class))),
        words -> { if (words != null) show.accept(words); },
        error -> {});  // a failed read shows nothing
  }

  /** A heads-up at sign-in - non-modal, closed with one click. */
  public static void showAtSignIn(ApiClient api,
                                  javafx.stage.Window owner) {
    check(api, words -> {
      Alert alert = new Alert(Alert.AlertType.WARNING, words, ButtonType.OK);
      alert.setTitle("Обекти");
      alert.setHeaderText("Каса без обект във веригата");
      // The owner is attached only while its window is showing; otherwise the alert has no owner.
      if (owner != null && owner.isShowing()) alert.initOwner(owner);
      // show rather than showAndWait, so the caller is not blocked until the operator clicks OK.
      alert.show();
      TillSounds.playStored(TillSounds.Event.WARNING);
    });
  }
}
