/*
 * Lets the user choose which active store location a newly shown register pairing code belongs to.
 * codeShown records the code's current location and loads locations in the background. apply then
 * uses automaticChoice to decide the default and whether to show the selector row, and sends the
 * default if it differs from the code's location. send PUTs the location, stores the location the
 * server returns and passes the new code to onCode. The applying flag mutes the value listener
 * while apply refills the combo, so from the listener only user picks reach send.
 */
package bg.market.desktop.ui;

import bg.market.desktop.Edition;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.LocationDtos.LocationResponse;
import bg.market.desktop.dto.PairingCodeResponse;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** «Обект на новата каса» на екрана с кода за свързване. */
final class PairingLocationPicker extends VBox {
    private final ApiClient api;
    private final Consumer<PairingCodeResponse> onCode;
    private final Consumer<String> onError;

    private final ComboBox<LocationResponse> choice = new ComboBox<>();
    private final Label missing =
            new Label("Избери обекта на новата каса - без него тя не продава във веригата.");
    private final Label chainNote =
            new Label("Каса от друго място (през сървъра за свързване) се присъединява само "
                    + "при платен лиценз за верига на двете каси. Каса в същия магазин - винаги.");

    private List<LocationResponse> locations = List.of();
    private UUID onTheCode;
    /**
     * True only while apply replaces the items and value, so the listener does not send; apply
     * itself sends once afterwards if needed.
     */
    private boolean applying;

    PairingLocationPicker(ApiClient api, Consumer<PairingCodeResponse> onCode, Consumer<String> onError) {
        super(6);
        this.api = api;
        this.onCode = onCode;
        this.onError = onError;
        missing.getStyleClass().add("text-danger");
        missing.setWrapText(true);
        chainNote.getStyleClass().add("text-muted");
        chainNote.setWrapText(true);
        choice.setPromptText("избери обект");
        choice.valueProperty().addListener((obs, was, picked) -> {
            // A pick equal to the location already on the code is not resent, which avoids a
            // redundant PUT after the server's answer.
            if (!applying && picked != null && !picked.id().equals(onTheCode)) {
                send(picked.id());
            }
            // The warning appears only when nothing is picked and there is more than one location
            // to choose from.
            missing.setVisible(picked == null && locations.size() > 1);
            missing.setManaged(missing.isVisible());
        });
        HBox row = new HBox(8, new Label("Обект на новата каса:"), choice);
        row.setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(row, missing, chainNote);
        // Starts with the row hidden until codeShown has loaded locations and apply has decided
        // whether to ask.
        show(false);
    }

    /** Показан е нов код: зарежда активните обекти и избира подразбиране. */
    void codeShown(PairingCodeResponse code) {
        onTheCode = code.locationId();
        Background.run(() -> api.get("/api/inventory/locations", LocationResponse[].class), found -> {
            // A null response becomes an empty list, and inactive locations are dropped before the
            // choice is made.
            locations = found == null ? List.of()
                    : List.of(found).stream().filter(LocationResponse::active).toList();
            apply();
        }, onError);
    }

    /** Кой обект е подразбиране и дали да се пита. */
    record Choice(boolean ask, UUID chosen) {
    }

    /**
     * Един обект - избира се без питане; при повече се пита, с подразбиране обекта от кода
     * или досегашния избор.
     */
    static Choice automaticChoice(List<LocationResponse> active, UUID onCode, UUID kept) {
        if (active.isEmpty()) {
            return new Choice(false, null);
        }
        if (active.size() == 1) {
            return new Choice(false, active.getFirst().id());
        }
        // The code's own location wins over the previous selection. For example, with three active
        // locations where the code's location is inactive but kept is active, the result is
        // ask=true with kept.
        for (UUID candidate : new UUID[]{onCode, kept}) {
            if (candidate != null && active.stream().anyMatch(l -> l.id().equals(candidate))) {
                return new Choice(true, candidate);
            }
        }
        return new Choice(true, null);
    }

    private void apply() {
        chainNote.setVisible(!Edition.chainAllowed());
        chainNote.setManaged(chainNote.isVisible());
        // The previous pick is read before the items are replaced, so it can still serve as a
        // fallback default.
        UUID kept = choice.getValue() == null ? null : choice.getValue().id();
        Choice decided = automaticChoice(locations, onTheCode, kept);
        applying = true;
        choice.getItems().setAll(locations);
        choice.setValue(locations.stream().filter(l -> l.id().equals(decided.chosen()))
                .findFirst().orElse(null));
        applying = false;
        show(decided.ask());
        // When there is a single location, this sends it without asking. Nothing is sent when the
        // default already matches the code or there is no default.
        if (decided.chosen() != null && !decided.chosen().equals(onTheCode)) {
            send(decided.chosen());
        }
    }

    private void show(boolean asked) {
        // Relies on the row being the first child, as added in the constructor.
        HBox row = (HBox) getChildren().get(0);
        row.setVisible(asked);
        row.setManaged(asked);
        missing.setVisible(asked && choice.getValue() == null);
        missing.setManaged(missing.isVisible());
    }

    private void send(UUID locationId) {
        Background.run(() -> api.put("/api/registers/pairing-code/location",
                Map.of("locationId", locationId), PairingCodeResponse.class), saved -> {
            // Later comparisons use the location the server confirmed, not the one requested.
            onTheCode = saved.locationId();
            onCode.accept(saved);
        }, onError);
    }
}
