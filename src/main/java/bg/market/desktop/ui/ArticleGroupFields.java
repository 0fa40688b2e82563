/*
 * Keeps a group combo and a dependent subgroup combo for one article in step. Values come from the
 * list given to setGroups, from names passed to show, or from a suggestion fetched by the typed
 * name. The group listener refills the subgroup items through fillSubgroups. The filling flag
 * marks changes made by code, so only real user picks set the by-hand flags. Typing restarts a 450
 * ms pause, after which ask calls the lookup, and suggest applies a reply only if the name is
 * unchanged. ids collects the chosen group, the chosen subgroup and any extra groups kept from
 * shown names.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.NameDtos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * Два свързани combo-а - група и (незадължителна) подгрупа - за един артикул.
 */
final class ArticleGroupFields {

    /**
     * Sentinel entries with fixed ids; isNone recognizes them by id, so they never reach ids() and
     * byId never searches for them in all.
     */
    final static ArticleGroupResponse NO_GROUP = new ArticleGroupResponse(
            new UUID(0, 1), "(без група)", null, false, null, false, null);
    final static ArticleGroupResponse NO_SUBGROUP = new ArticleGroupResponse(
            new UUID(0, 2), "(без подгрупа)", null, false, null, false, null);

    private final ComboBox<ArticleGroupResponse> group = new ComboBox<>();
    private final ComboBox<ArticleGroupResponse> subgroup = new ComboBox<>();
    private final Label groupLabel = new Label("Група:");
    private final Label subgroupLabel = new Label("Подгрупа:");

    /**
     * Gets the trimmed name and a callback for the found place; a null place makes suggest reset
     * both combos when neither was picked by hand.
     */
    private final BiConsumer<String, Consumer<NameDtos.GroupPlace>> lookup;
    /**
     * Each nameChanged restarts this timer, so only the name standing 450 ms after the last
     * keystroke is asked.
     */
    private final PauseTransition pause = new PauseTransition(Duration.millis(450));

    /**
     * Immutable copy of the last setGroups list; main groups are those with isSubgroup false,
     * subgroups are matched to a group by parentId.
     */
    private List<ArticleGroupResponse> all = List.of();
    /** Още групи от показаните имена, освен тази в combo-то. */
    private final Set<UUID> kept = new LinkedHashSet<>();
    /**
     * True while code sets values, so the listeners leave the by-hand flags and shownNames alone.
     */
    private boolean filling;
    /**
     * Both by-hand flags true stops all asking; a by-hand group alone still lets suggest change
     * the subgroup.
     */
    private boolean groupByHand;
    private boolean subgroupByHand;
    private String typedName = "";
    /**
     * Last names passed to show, reapplied by setGroups; any user pick or suggestion sets it to
     * null.
     */
    private Collection<String> shownNames;

    ArticleGroupFields(BiConsumer<String, Consumer<NameDtos.GroupPlace>> lookup) {
        this.lookup = lookup;
        group.setPrefWidth(170);
        group.setMinWidth(170);
        subgroup.setPrefWidth(170);
        subgroup.setMinWidth(170);

        for (ComboBox<ArticleGroupResponse> box : List.of(group, subgroup)) {
            box.setVisibleRowCount(14);
            box.setConverter(new StringConverter<>() {
                @Override public String toString(ArticleGroupResponse g) { return g == null ? "" : g.name(); }
                // Typed text never creates an entry; the current value is kept.
                @Override public ArticleGroupResponse fromString(String s) { return box.getValue(); }
            });
            box.setCellFactory(c -> new ListCell<>() {
                @Override protected void updateItem(ArticleGroupResponse g, boolean empty) {
                    super.updateItem(g, empty);
                    setText(empty || g == null ? null : g.name());
                }
            });
            // The tooltip carries the full name, which may not fit the 170-pixel width; sentinels
            // get none.
            box.valueProperty().addListener((o, was, now) ->
                    box.setTooltip(now == null || isNone(now) ? null : new Tooltip(now.name())));
        }

        group.valueProperty().addListener((o, was, now) -> {
            if (!filling) {
                shownNames = null;
                groupByHand = true;
                // Нова група - подгрупата отново може да се предлага.
                subgroupByHand = false;
                // A group picked by hand leaves kept, so ids does not list it twice.
                kept.remove(now == null ? null : now.id());
            }
            // Runs even while filling, so subgroup items always match the group. suggest calls
            // hint(keyword) after setValue, which overrides this hint(null).
            fillSubgroups(now);
            hint(null);
        });
        subgroup.valueProperty().addListener((o, was, now) -> {
            if (!filling) {
                shownNames = null;
                subgroupByHand = true;
                hint(null);
            }
        });

        pause.setOnFinished(e -> ask());
        // Starts with both sentinels; all is still empty, so the subgroup combo is disabled.
        clear();
    }

    VBox groupSection() {
        return new VBox(4, groupLabel, group);
    }

    VBox subgroupSection() {
        return new VBox(4, subgroupLabel, subgroup);
    }

    /** Достъп до самите combo-та. */
    ComboBox<ArticleGroupResponse> groupCombo() {
        return group;
    }

    ComboBox<ArticleGroupResponse> subgroupCombo() {
        return subgroup;
    }

    void setGroups(List<ArticleGroupResponse> groups) {
        all = groups == null ? List.of() : List.copyOf(groups);
        // Досегашният избор се търси отново в новия списък.
        ArticleGroupResponse chosenGroup = group.getValue();
        ArticleGroupResponse chosenSubgroup = subgroup.getValue();
        filling = true;
        try {
            List<ArticleGroupResponse> mains = new ArrayList<>();
            mains.add(NO_GROUP);
            all.stream().filter(g -> !g.isSubgroup()).forEach(mains::add);
            group.getItems().setAll(mains);
            // find matches by id, so the new object with the same id replaces the old one; a group
            // missing from the new list falls back to NO_GROUP.
            group.setValue(find(chosenGroup, NO_GROUP));
            fillSubgroups(group.getValue());
            subgroup.setValue(find(chosenSubgroup, NO_SUBGROUP));
        } finally {
            filling = false;
        }
        // Показаните имена се прилагат отново върху новия списък.
        if (shownNames != null) {
            show(shownNames);
        }
    }

    /**
     * Избира групата и подгрупата по дадените имена. Първата съвпаднала група влиза в
     * combo-то, останалите се пазят в {@code kept}; подгрупата се търси само сред
     * подгрупите на избраната група.
     */
    void show(Collection<String> names) {
        // List.copyOf throws NullPointerException on a null element and detaches the names from
        // later changes by the caller.
        Collection<String> those = names == null ? List.of() : List.copyOf(names);
        shownNames = those;
        filling = true;
        try {
            kept.clear();
            ArticleGroupResponse shown = null;
            // The order of all decides the winner: for names {"A", "B"}, both main groups with A
            // listed first, A goes into the combo and B's id into kept.
            for (ArticleGroupResponse g : all) {
                if (g.isSubgroup() || !those.contains(g.name())) {
                    continue;
                }
                if (shown == null) {
                    shown = g;
                } else {
                    kept.add(g.id());
                }
            }
            group.setValue(shown == null ? NO_GROUP : shown);
            fillSubgroups(group.getValue());

            ArticleGroupResponse sub = NO_SUBGROUP;
            // Only the subgroups of the chosen group are searched, and the first match in item
            // order wins.
            for (ArticleGroupResponse g : subgroup.getItems()) {
                if (!isNone(g) && those.contains(g.name())) {
                    sub = g;
                    break;
                }
            }
            subgroup.setValue(sub);

            // Показаният избор се смята за ръчен и не се подменя от предложения по име.
            groupByHand = shown != null;
            subgroupByHand = !isNone(sub);
            hint(null);
        } finally {
            filling = false;
        }
    }

    void clear() {
        filling = true;
        try {
            kept.clear();
            shownNames = null;
            group.setValue(NO_GROUP);
            fillSubgroups(NO_GROUP);
            subgroup.setValue(NO_SUBGROUP);
            groupByHand = false;
            subgroupByHand = false;
            typedName = "";
            hint(null);
        } finally {
            filling = false;
        }
    }

    /** Всичко избрано, без "(без група)" и "(без подгрупа)". */
    List<UUID> ids() {
        // kept comes first, in the order of all, then the group, then the subgroup.
        List<UUID> ids = new ArrayList<>(kept);
        if (group.getValue() != null && !isNone(group.getValue())) {
            ids.add(group.getValue().id());
        }
        if (subgroup.getValue() != null && !isNone(subgroup.getValue())) {
            ids.add(subgroup.getValue().id());
        }
        return ids;
    }

    /** Отлага питането за група по името, освен ако и двете са избрани ръчно. */
    void nameChanged(String name) {
        // "  ab " becomes "ab", which ask then skips as shorter than three characters.
        typedName = name == null ? "" : name.trim();
        if (groupByHand && subgroupByHand) {
            return;
        }
        pause.playFromStart();
    }

    private void ask() {
        String asked = typedName;
        // Кратки имена не се питат, нито когато и двете са избрани ръчно.
        if (asked.length() < 3 || (groupByHand && subgroupByHand)) {
            return;
        }
        // The callback may run later; comparing with typedName drops replies for an older name.
        lookup.accept(asked, place -> {
            // Отговор за вече сменено име се пренебрегва.
            if (asked.equals(typedName)) {
                suggest(place);
            }
        });
    }

    /** Групата и подгрупата си остават на потребителя, това е предложение, не наредба. */
    void suggest(NameDtos.GroupPlace place) {
        shownNames = null;
        filling = true;
        try {
            // Neither picked by hand: both combos are replaced. If only the subgroup was picked by
            // hand, neither branch changes anything.
            if (!groupByHand && !subgroupByHand) {
                if (place == null) {
                    // Нищо не е намерено - изборът се изчиства.
                    group.setValue(NO_GROUP);
                    fillSubgroups(NO_GROUP);
                    subgroup.setValue(NO_SUBGROUP);
                    hint(null);
                    return;
                }
                // byId returns the sentinel for a null or unknown id.
                group.setValue(byId(place.groupId(), NO_GROUP));
                fillSubgroups(group.getValue());
                subgroup.setValue(byId(place.subgroupId(), NO_SUBGROUP));
                hint(place.keyword());
                return;
            }
            // Групата е ръчна: подгрупа се предлага само ако е от същата група.
            if (!subgroupByHand && place != null && group.getValue().id().equals(place.groupId())
                    && place.subgroupId() != null) {
                subgroup.setValue(byId(place.subgroupId(), NO_SUBGROUP));
                hint(place.keyword());
            }
        } finally {
            filling = false;
        }
    }

    private void fillSubgroups(ArticleGroupResponse of) {
        List<ArticleGroupResponse> subs = new ArrayList<>();
        // The sentinel is always first, so a list of size 1 means the group has no subgroups.
        subs.add(NO_SUBGROUP);
        if (of != null && !isNone(of)) {
            all.stream().filter(g -> of.id().equals(g.parentId())).forEach(subs::add);
        }
        ArticleGroupResponse was = subgroup.getValue();
        // Restoring the old flag keeps filling true after calls from show, setGroups, clear and
        // suggest.
        boolean wasFilling = filling;
        filling = true;
        try {
            subgroup.getItems().setAll(subs);
            // Избраната подгрупа остава, ако я има и в новия списък.
            subgroup.setValue(was != null && subs.stream().anyMatch(s -> s.id().equals(was.id()))
                    ? find(was, NO_SUBGROUP) : NO_SUBGROUP);
            // Без подгрупи combo-то няма какво да предложи.
            subgroup.setDisable(subs.size() == 1);
        } finally {
            filling = wasFilling;
        }
    }

    private void hint(String keyword) {
        groupLabel.setText(keyword == null ? "Група:" : "Група (предложена):");
        // Only the group label ever shows the suggestion mark; the subgroup label is reset to
        // plain.
        subgroupLabel.setText("Подгрупа:");
        Tooltip tip = keyword == null ? null : new Tooltip(
                "Предложена по „" + keyword + "“ в името - смени я, ако не е вярна.");
        groupLabel.setTooltip(tip);
    }

    private ArticleGroupResponse find(ArticleGroupResponse like, ArticleGroupResponse none) {
        return like == null ? none : byId(like.id(), none);
    }

    private ArticleGroupResponse byId(UUID id, ArticleGroupResponse none) {
        if (id == null) {
            return none;
        }
        // Sentinels are not in all, so their own id has to be handled here.
        if (none.id().equals(id)) {
            return none;
        }
        for (ArticleGroupResponse g : all) {
            if (g.id().equals(id)) {
                return g;
            }
        }
        return none;
    }

    static boolean isNone(ArticleGroupResponse g) {
        // Null counts as none, and either sentinel counts for either combo.
        return g == null || g.id().equals(NO_GROUP.id()) || g.id().equals(NO_SUBGROUP.id());
    }
}
