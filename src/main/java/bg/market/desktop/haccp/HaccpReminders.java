package bg.market.desktop.haccp;

import bg.market.desktop.dto.HaccpDtos;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** What needs attention right now, for the bell: the platform's check rows, the audit,
 *  contracts, missing documents and induction. Red sorts before amber, and at most
 *  {@link #MAX_LINES} are shown at once. Computed per call from the facts passed in. */
public final class HaccpReminders {

    /** How many are shown at once. */
    public static final int MAX_LINES = 3;
    /** Why a manager-only button is disabled for everyone else. */
    public static final String MANAGER_ONLY = "Само управителят попълва системата за самоконтрол.";
    public static final String STAFF_BUTTON = "Персонал →";
    public static final String PAPERS_BUTTON = "Документи →";
    /** Check-row codes that become reminders here. */
    static final Set<String> CODES = Set.of("CALIBRATION_DUE", "TRAINING_MONTHLY", "PEST_NEXT_OVERDUE");

    public enum Level { RED, AMBER }

    /** Where a reminder's button takes you. */
    public enum Place { DAY_JOURNAL, PEST, HACCP_STEP }

    /** @param step  where the button takes you, when it takes you to a step
     *  @param journalId which journal, when it is one */
    public record Reminder(String id, Level level, String text, String button,
                           Place place, HaccpChecks.Step step, UUID journalId, boolean managerOnly) {
               /** Why the button would be dead for this user — null when it isn't. */
              public String disabledReason(boolean canManage) {
                  return managerOnly && !canManage ? MANAGER_ONLY : null;
              }
          }

    private HaccpReminders() {}

    /** The reminders without the induction ones. */
          public static List<Reminder> of(HaccpDtos.JournalCheckStatus status, LocalDate today, ObjectMapper json) {
              return of(status, today, json, null);
          }

          public static List<Reminder> of(HaccpDtos.JournalCheckStatus status, LocalDate today, ObjectMapper json,
                                          HaccpInduction.People hrPeople) {
                  // Without a saved profile there is nothing to remind about, so an empty list
                  // comes back; it is immutable, unlike the list built below.
                  if (status == null || !status.profileSaved()) return List.of();
        var out = new ArrayList<Reminder>();

        // Platform reminders and records with a known code; notes are skipped.
        var facts = new ArrayList<HaccpDtos.JournalCheckRow>(status.reminders());
        facts.addAll(status.records());
        for (var r : facts) {
            if (r != null && CODES.contains(r.code()) && !JournalCheckTexts.note(r)) {
                // Only the level "SERIOUS" turns red; any other level, null included, is amber.
                var level = "SERIOUS".equals(r.level()) ? Level.RED : Level.AMBER;
                var text = JournalCheckTexts.title(r);
                        // Only the three codes in CODES get this far, so default can only be
                        // PEST_NEXT_OVERDUE; a new code added to CODES needs its own case.
                        out.add(switch (r.code()) {
                            case "CALIBRATION_DUE" -> {
                                // The row's own step, cold storage when it names none.
                                HaccpChecks.Step step = JournalCheckTexts.stepOf(r.step());
                                yield new Reminder("CALIBRATION_DUE", level, text, "Термометри →",
                                        Place.HACCP_STEP, step == null ? HaccpChecks.Step.COLD : step,
                                        null, true);
                            }
                            case "TRAINING_MONTHLY" ->
                                    new Reminder("TRAINING_MONTHLY", level, text, "Обучение →",
                                            Place.DAY_JOURNAL, null, r.journalId(), false);
                    default ->
                            new Reminder("PEST_NEXT_OVERDUE", level, text, "ДДД →",
                                            Place.PEST, null, r.journalId(), false);
                });
            }
        }

        // The review facts, once saved answers are there to read.
        var review = status.review();
        // Answers that are missing or not a JSON object skip audit, contracts, documents and
        // induction together, leaving only the check-row reminders.
        if (review != null && review.answers() != null && review.answers().isObject()) {
            var data = HaccpReminders.data(review, json);
            audit(out, data, today);

            // Contracts: a note is amber, an expired one red.
            var contracts = HaccpReview.contracts(data, today);
            for (var c : contracts) {
                if (c.note()) {
                    out.add(new Reminder(c.id(), Level.AMBER, c.text() + ".", "Документи →",
                            Place.HACCP_STEP, HaccpChecks.Step.PAPERS, null, true));
                } else if ("изтекъл".equals(c.result())) {
                    // The id picks both the button text and the step: "C.PEST" goes to pest
                    // control, ids starting "C.DOC." go to papers, any other id goes to water.
                    var pest = "C.PEST".equals(c.id());
                    var document = c.id().startsWith("C.DOC.");
                    out.add(new Reminder(c.id(), Level.RED, c.text() + ".", pest ? "Договор за ДДД →" : document ? "Документи →" : "Договор за СЖП →",
                            Place.HACCP_STEP,
                            pest ? HaccpChecks.Step.PEST : document ? HaccpChecks.Step.PAPERS : HaccpChecks.Step.WATER, null, true));
                }
            }

            // Required documents that are missing — amber.
            for (var m : HaccpRequiredDocuments.missing(data, today)) {
                // The id is "D." plus the document kind, so it differs for each missing kind.
                out.add(new Reminder("D." + m.row().kind(), Level.AMBER,
                        HaccpRequiredDocuments.missingText(m.row()), "Документи →",
                        Place.HACCP_STEP, HaccpChecks.Step.PAPERS, null, true));
            }

            // Induction is only reached with parsed review data, and adds nothing when hrPeople is
            // null, which is the case for the three-argument overload.
            induction(out, data, review, hrPeople, today);
        }

                  // List.sort is stable, so reminders of the same level keep the order they were
                  // added in: check rows, audit, contracts, documents, induction.
                  out.sort(Comparator.comparing(Reminder::level)); // enum order: RED before AMBER
                  return out;
            }

    /** The induction reminders — RED for the late ones, AMBER for those still due. */
    private static void induction(List<Reminder> out, HaccpData data, HaccpDtos.ReviewFacts review,
                                  HaccpInduction.People people, LocalDate today) {
        // Without hires or people nothing is known to be open, so no induction reminder is added.
        if (review.hires() == null || people == null) return;
        var inputs = new HaccpInduction.Inputs(review.hires(), people, HaccpReview.firstApproval(data),
                HaccpInduction.days(data.answers), today);
        var open = HaccpInduction.open(inputs);
        var late = open.stream().filter(HaccpInduction.Open::late).toList();
        var queued = open.stream().filter(o -> !o.late()).toList();
        // All late people share one red reminder and all queued people one amber one, so induction
        // adds at most two lines.
        if (!late.isEmpty()) out.add(new Reminder("INDUCTION_LATE", Level.RED,
                HaccpInduction.lateText(late), STAFF_BUTTON, Place.HACCP_STEP, HaccpChecks.Step.STAFF, null, true));
        if (!queued.isEmpty()) out.add(new Reminder("INDUCTION_DUE", Level.AMBER,
                HaccpInduction.dueText(queued), STAFF_BUTTON, Place.HACCP_STEP, HaccpChecks.Step.STAFF, null, true));
    }

    /** The audit reminder: amber when due and shown, red when overdue or unapproved. */
    private static void audit(List<Reminder> out, HaccpData data, LocalDate today) {
        var status = HaccpReview.status(data, today);
        var level = switch (status.state()) {
            // A due audit only shows once dueShown allows it; until then it adds nothing.
            case DUE -> HaccpReview.dueShown(data, status) ? Level.AMBER : null;
            case OVERDUE, UNAPPROVED -> Level.RED;
            case DONE, NONE -> null;
        };
        if (level == null) return;
        out.add(new Reminder("AUDIT", level,
                HaccpReview.statusText(status, HaccpCodes.plan(data.answers.activities), today, EditionWords.of(data.answers)),
                HaccpChecks.Step.REVIEW.heading() + " →", Place.HACCP_STEP, HaccpChecks.Step.REVIEW, null, true));
    }

    /** The reminders actually drawn: the first {@link #MAX_LINES}. */
    public static List<Reminder> shown(List<Reminder> all) {
        // Returns the list itself, not a copy, when it fits; otherwise a subList view backed by
        // it.
        return all.size() <= MAX_LINES ? all : all.subList(0, MAX_LINES);
    }

    /** How many are NOT shown — 0 when nothing hides. */
    public static int hidden(List<Reminder> all) {
        // Matches shown: with 5 reminders, 3 are shown and 2 are hidden; with 2, none are hidden.
        return Math.max(0, all.size() - MAX_LINES);
    }

    /** The last line of the strip: only when something actually hides. */
    public static String more(int hidden) {
        // With zero or a negative count the strip has no extra line, so an empty string is
        // returned.
        return hidden <= 0 ? "" : "и още " + hidden;
    }

    /** The parsed slice of a review the reminders need. */
    public static HaccpData data(HaccpDtos.ReviewFacts review, ObjectMapper json) {
        var d = new HaccpData();
        // Any parse failure, or a null result, falls back to empty answers, so callers never see
        // null answers.
        try { d.answers = json.treeToValue(review.answers(), HaccpAnswers.class); }
        catch (Exception e) { d.answers = new HaccpAnswers(); }
        if (d.answers == null) d.answers = new HaccpAnswers();
        // documentsReady tells a review with no document facts apart from one with an empty list.
        if (review.documents() != null) {
            d.documentsReady = true;
            for (var fact : review.documents()) {
                if (fact != null && fact.kind() != null) d.documents.add(
                        new HaccpDtos.DocumentResponse(null, fact.kind(), null, null, null, 0L, null, fact.validUntil(),
                                null, null, null, null, null));
            }
        }
        if (review.firstApprovedAt() != null) {
            // The approval date is stamped as edition 1 because the facts carry only the first
            // approval.
            d.editions.add(new HaccpDtos.EditionResponse(null, 1, review.firstApprovedAt(), null, null, List.of()));
            // A later current edition is added too, with the same approval date.
            if (review.edition() != null && review.edition().intValue() > 1) {
                d.editions.add(new HaccpDtos.EditionResponse(null, review.edition().intValue(), review.firstApprovedAt(), null, null, List.of()));
            }
        }
        return d;
    }
}
