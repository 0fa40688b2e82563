package bg.market.desktop.ui;

import bg.market.desktop.Edition;
import bg.market.desktop.TillContext;

import java.util.UUID;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Tooltip;

/** A picker over the active objects, with a leading whole-chain entry, in one field. It is shown only
 *  when there is more than one object and the edition is not the free one; otherwise it stays hidden
 *  and reads as whole-chain.
 */
public final class LocationPicker {

    public static final String ALL = "\u0412\u0441\u0438\u0447\u043a\u0438 \u043e\u0431\u0435\u043a\u0442\u0438";
    public static final String WHOLE_CHAIN = "\u0446\u044f\u043b\u0430\u0442\u0430 \u0432\u0435\u0440\u0438\u0433\u0430";

    /** Shown on the hover, which a small muted label cannot carry in full. */
    public static final String OLD_SALES = "Продажби, направени на каса с версия, по-стара от 0.5.9, "
            + "се броят към сегашния обект на касата.";

    /** An object as the picker needs it; a {@code null} id stands for the whole chain. */
    public record Place(UUID id, String name) {
        /**
         * The box shows the name because it renders items through toString.
         */
        @Override public String toString() { return name; }
    }

    private final ComboBox<Place> box = new ComboBox<>();
    private final boolean startAtOwn;
    private boolean setting;
    private boolean first = true;
    private Runnable onChange = () -> {};

    /**
     * @param startAtOwn open on the till's own object on the first refresh; off, it opens whole-chain.
     */
    public LocationPicker(boolean startAtOwn, String tooltip) {
        this.startAtOwn = startAtOwn;
        box.setTooltip(new Tooltip((tooltip == null || tooltip.isBlank() ? "" : tooltip + "\n") + OLD_SALES));
        // A null new value arrives while the list is cleared by setAll, so it is ignored as well.
        box.valueProperty().addListener((o, a, b) -> { if (!setting && b != null) onChange.run(); });
        box.setVisible(false);
        box.setManaged(false);
    }

    public ComboBox<Place> node() { return box; }

    /** Action run when the user picks an object (not when the list is reloaded); {@code null} clears it. */
    public void onChange(Runnable action) { onChange = action == null ? () -> {} : action; }

    /** Reloads the objects from the till context. */
    public void refresh() { refresh(TillContext.activeLocations(), TillContext.locationId(), Edition.free()); }

    void refresh(java.util.List<bg.market.desktop.dto.LocationDtos.LocationResponse> active,
                         java.util.UUID own, boolean knownFree) {
        java.util.List<Place> places = new java.util.ArrayList<>();
        places.add(new Place(null, ALL));
        for (var l : active == null ? java.util.List.<bg.market.desktop.dto.LocationDtos.LocationResponse>of() : active) {
            places.add(new Place(l.id(), l.name()));
        }
        // The whole-chain entry is always first, so more than two entries means more than one
        // active object; a single object or the free edition leaves the picker hidden.
        boolean chain = places.size() > 2 && !knownFree;
        // Reloading an unchanged list is skipped, so a refresh never disturbs the current pick or
        // fires the listener.
        if (!places.equals(box.getItems())) {
            // Keep what was picked; else open on the till's own object (start), the first refresh.
            java.util.UUID keep = box.getValue() == null
                    ? (first && startAtOwn && chain ? own : null)
                    : box.getValue().id();
            // The flag keeps the listener from running the user action while items are replaced
            // and reselected; it must be cleared after selecting.
            setting = true;
            box.getItems().setAll(places);
            // A kept id that is no longer among the active objects falls back to the whole-chain
            // entry at index 0.
            box.getSelectionModel().select(places.stream()
                    .filter(p -> java.util.Objects.equals(p.id(), keep)).findFirst().orElse(places.get(0)));
            setting = false;
        }
        // Cleared on every refresh, so the till's own object is only preselected on the very first
        // one, even if that one changed nothing.
        first = false;
        box.setVisible(chain);
        box.setManaged(chain);
    }

    /** The chosen object, or {@code null} for the whole-chain default (and whenever the picker is hidden). */
    public java.util.UUID chosen() {
        // A hidden picker always reads as whole-chain, whatever value the box still holds.
        if (!box.isVisible()) return null;
        return box.getValue() == null ? null : box.getValue().id();
    }

    /**
     * @return the chosen object as a query fragment ({@code &locationId=…}), or an empty string for the
     *         whole chain.
     */
    public String query() {
        java.util.UUID id = chosen();
        return id == null ? "" : "&locationId=" + id;
    }

    /** The name of the chosen object, or the whole-chain wording when none is chosen. */
    public String chosenName() {
        java.util.UUID id = chosen();
        return id == null ? WHOLE_CHAIN : box.getValue().name();
    }

    /** The name of the object actually applied: the asked name when it matches the applied id, otherwise
     *  the name looked up for the applied id, or the whole-chain wording when none was applied. */
    public static String appliedName(java.util.UUID asked, java.util.UUID applied, String askedName) {
        if (applied == null) return WHOLE_CHAIN;
        // A null asked name falls through to the lookup even when the ids match.
        return java.util.Objects.equals(asked, applied) && askedName != null
                ? askedName : bg.market.desktop.TillContext.nameOf(applied);
    }
}
