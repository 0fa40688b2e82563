package bg.market.desktop.ui;

import bg.market.desktop.dto.MarkdownDtos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns what is on the dialog's screen into the rules sent back; kept free of
 * JavaFX.
 */
final class MarkdownRulesEdit {

    private MarkdownRulesEdit() {
    }

    /**
     * One category row back to a full body; everything not on the screen is kept
     * from {@code shown}.
     */
    static MarkdownDtos.Category category(MarkdownDtos.Category shown, int warnDays, int redDays,
                                          String stepsText, boolean manual) {
        // Key, title, groups, perishable and the extra fields are carried over from the shown
        // category, so only the four values on the screen can change.
        return new MarkdownDtos.Category(shown.key(), shown.title(), shown.groups(), warnDays, redDays,
                steps(shown.steps(), stepsText, shown.title()), manual,
                shown.perishable(), shown.other());
    }

    /**
     * The steps typed for a category. When the text still matches the steps as
     * shown, those go back unchanged; otherwise each parsed step keeps the extra
     * fields of the shown step with the same days left.
     *
     * @throws IllegalArgumentException when a step is not written as {@code days:percent}
     */
    static List<MarkdownDtos.Step> steps(List<MarkdownDtos.Step> shown, String text, String where) {
        List<MarkdownDtos.Step> before = shown == null ? List.of() : shown;
        // Unchanged text hands back the original list, extra fields and all. Separators count as
        // equal, so "5:20,2:30" matches steps shown as "5:20 2:30".
        if (normalized(text).equals(text(before))) {
            return before;
        }
        List<MarkdownDtos.Step> edited = new ArrayList<>();
        for (MarkdownDtos.Step step : parse(text, where)) {
            // Extra fields are matched by days left alone: a step whose percent changed keeps
            // them, a step with new days gets null. If two shown steps share the same days, the
            // first one wins.
            Map<String, Object> other = before.stream()
                    .filter(s -> s.daysLeft() == step.daysLeft())
                    .findFirst().map(MarkdownDtos.Step::other).orElse(null);
            edited.add(new MarkdownDtos.Step(step.daysLeft(), step.percent(), other));
        }
        return edited;
    }

    /**
     * Steps of form {@code daysLeft:percent}, separated by spaces, commas or
     * semicolons; blank text gives none.
     */
    static List<MarkdownDtos.Step> parse(String text, String where) {
        List<MarkdownDtos.Step> steps = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return steps;
        }
        // Any run of spaces, commas or semicolons splits the pairs, e.g. "5:20; 2:30" gives two
        // steps.
        for (String pair : text.trim().split("[\\s,;]+")) {
            String[] parts = pair.split(":");
            try {
                int days = Integer.parseInt(parts[0].trim());
                int percent = Integer.parseInt(parts[1].trim());
                // The length check comes after both parses, so a missing percent has already
                // failed with an index error and "5:20:1" fails here; the catch turns both into
                // the same message. Percent must be 1..99 and days at least 0.
                if (parts.length != 2 || days < 0 || percent < 1 || percent > 99) {
                    throw new NumberFormatException();
                }
                steps.add(new MarkdownDtos.Step(days, percent));
            } catch (RuntimeException wrong) {
                throw new IllegalArgumentException("„" + where
                        + "“: стъпките се пишат „дни:%“, напр. „5:20 2:30 0:50“ (не „" + pair + "“).");
            }
        }
        return steps;
    }

    static String text(List<MarkdownDtos.Step> steps) {
        List<String> parts = new ArrayList<>();
        for (MarkdownDtos.Step s : steps == null ? List.<MarkdownDtos.Step>of() : steps) {
            parts.add(s.daysLeft() + ":" + s.percent());
        }
        return String.join(" ", parts);
    }

    private static String normalized(String text) {
        return text == null || text.isBlank() ? "" : String.join(" ", text.trim().split("[\\s,;]+"));
    }

    /**
     * The edited rows and settings back to a full body. The last two categories are
     * the use-by and best-before defaults; the settings not on the screen come from
     * {@code shown}.
     */
    static MarkdownDtos.MarkdownRules rules(MarkdownDtos.MarkdownRules shown,
                                            List<MarkdownDtos.Category> categories,
                                            int salesLookbackDays, int previousPriceWindowDays,
                                            int perishableWindowDays, int perishableWindowDaysAfterChange,
                                            int perishableMaxShelfLifeDays, int minDaysOnMarket,
                                            Double borderlineShare, int bestBeforeReviewMaxDays,
                                            int bestBeforeAfterDateValidityDays) {
        // Expects at least two categories, the defaults, at the end; with fewer, subList throws.
        int n = categories.size();
        return new MarkdownDtos.MarkdownRules(
                List.copyOf(categories.subList(0, n - 2)),
                categories.get(n - 2), categories.get(n - 1),
                salesLookbackDays, previousPriceWindowDays, perishableWindowDays,
                shown.perishableRuleChange(), perishableWindowDaysAfterChange,
                perishableMaxShelfLifeDays, minDaysOnMarket, borderlineShare,
                bestBeforeReviewMaxDays, bestBeforeAfterDateValidityDays, shown.other());
    }
}
