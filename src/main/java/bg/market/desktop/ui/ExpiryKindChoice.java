package bg.market.desktop.ui;

import bg.market.desktop.dto.MarkdownDtos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The operator's pick of expiry kind for one expiring lot - logic, no JavaFX. It decides which choices are on offer,
 * where the pick starts, and keeps a stored kind this version does not know from being overwritten.
 */
final class ExpiryKindChoice {

    // The expiry kinds this version knows, by stored code; "" stands for the default. A stored kind outside this map
    // is kept untouched.
    static final Map<String, String> KINDS = Map.ofEntries(
            Map.entry("USE_BY", "Използвай до"),
            Map.entry("BEST_BEFORE", "Най-добър до"),
            Map.entry("NONE", "Без дата - по състояние"),
            Map.entry("", "По подразбиране (по групата и съхранението)"));

    private final List<String> choices;
    private final String start;
    private final String header;

    private ExpiryKindChoice(List<String> choices, String start, String header) {
        this.choices = choices;
        this.start = start;
        this.header = header;
    }

    static ExpiryKindChoice of(MarkdownDtos.ExpiringLot lot) {
        // The stored kind is passed as well as the kind in effect, so a kind outside KINDS can
        // still be shown.
        return of(lot.articleName(), lot.dateType(), lot.dateTypeChosen(), lot.dateTypeStored());
    }

    /** The pure core - what the operator sees and what starts selected. */
    static ExpiryKindChoice of(String articleName, String inEffect, boolean chosen, String stored) {
        List<String> choices = new ArrayList<>(
                List.of(KINDS.get("USE_BY"), KINDS.get("BEST_BEFORE"), KINDS.get("NONE"), KINDS.get("")));
        // A stored value this version does not know is offered too and starts selected, so it is not silently
        // overwritten with a pick the operator did not make.
        stored = stored != null && !stored.isBlank() ? stored.strip() : null;
        String header = "Какъв срок пише на етикета на „" + articleName
                + "“?\n„Използвай до“ - след датата не се продава; „Най-добър до“ - след датата "
                + "само ако е безопасна.";
        // Codes are matched case-insensitively against KINDS, and an unknown one returns early
        // with its own label.
        if (stored != null && !KINDS.containsKey(stored.toUpperCase(Locale.ROOT))) {
            String other = otherLabel(stored);
            choices.add(other);
            return new ExpiryKindChoice(List.copyOf(choices), other, header
                    + "\nСега е „" + stored + "“ - вид от по-нова версия на програмата: тази версия го пази, "
                    + "а за намаленията прилага „" + KINDS.get(inEffect) + "“.");
        }
        // An explicit choice starts on that kind; otherwise the default entry starts selected.
        String start = chosen ? KINDS.get(inEffect) : KINDS.get("");
        return new ExpiryKindChoice(List.copyOf(choices), start, header
                + (chosen ? "" : "\nСега е по подразбиране: " + KINDS.get(inEffect) + "."));
    }

    /** The label for a stored kind this version does not know. */
    static String otherLabel(String stored) {
        return "Друг вид от по-нова версия („" + stored + "“) - остава";
    }

    List<String> choices() {
        return choices;
    }

    String start() {
        return start;
    }

    String header() {
        return header;
    }

    /**
     * The change that follows from the pick, or {@code Optional.empty()} when the pick is missing, unchanged from
     * the start, or not one of the known labels. The default is sent as a {@code null} kind.
     */
    Optional<Map<String, Object>> request(String picked) {
        // Picking the starting label, including the label of an unknown kind, sends nothing, so
        // the stored value is kept.
        if (picked == null || picked.equals(start)) return Optional.empty();
        // Finds a code from its label; the labels must stay distinct for this reverse lookup to
        // work.
        String kind = KINDS.entrySet().stream().filter(e -> e.getValue().equals(picked))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        // A label this version does not know is no change.
        if (kind == null) return Optional.empty();
        Map<String, Object> body = new HashMap<>();
        // HashMap allows a null value, so the default goes out as an explicit null rather than as
        // an absent key.
        body.put("expiryDateType", kind.isEmpty() ? null : kind);
        return Optional.of(body);
    }
}
