package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.haccp.EditionWords;
import bg.market.desktop.haccp.HaccpAnswers;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.HaccpCodes;
import bg.market.desktop.haccp.HaccpDocuments;
import bg.market.desktop.haccp.HaccpDraft;
import bg.market.desktop.haccp.HaccpPdf;
import bg.market.desktop.haccp.HaccpRecordDocuments;
import bg.market.desktop.haccp.HaccpReview;
import bg.market.desktop.haccp.HaccpReviewDrafts;
import bg.market.desktop.haccp.JournalCheckTexts;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** The annual review of the system - the year list, the compose form, approval and the version it ships as. */
final class HaccpReviewStep {

    private final HaccpPane host;

    HaccpReviewStep(HaccpPane host) {
        this.host = host;
    }

    /** Node id of the reasons list, so it can be found on screen. */
    static final String REVIEW_REASONS_ID = "review-reasons";
    /** Label of the approve button. */
    static final String APPROVE_REVIEW = "Утвърди прегледа";
    static final String REVIEW_UNAPPROVED =
            "Одитът е записан, но версията не е утвърдена";

    /** Review drafts kept on this computer until the review is approved. */
    HaccpReviewDrafts reviewDrafts = HaccpReviewDrafts.shared();
    HaccpAnswers.AuditDraft reviewDraft;
    /** Set while an approval is being saved or posted, so it runs only once. */
    boolean approvingReview;
    /** Asks whether to approve when some points were never ticked; replaceable in tests. */
    BiPredicate<Integer, Integer> askUnticked = this::confirmUnticked;

    /* ------------------------------------------------------------------ the review ---- */

    /**
     * The review page: the status, the reasons for an extraordinary review, every recorded audit,
     * and for the current year the check list to approve.
     */
    Node reviewPage() {
        HaccpAnswers a = host.data.answers;
        EditionWords w = EditionWords.of(a);
        boolean plan = HaccpCodes.plan(a.activities);
        LocalDate today = HaccpForms.today();
        HaccpReview.Status status = HaccpReview.status(host.data, today);
        int year = HaccpReview.yearFor(host.data, today);
        VBox content = new VBox(8);

        // No dot and a grey colour while nothing is due or the due date is not shown yet.
        boolean quiet = status.state() == HaccpReview.State.NONE
                || status.state() == HaccpReview.State.DUE && !HaccpReview.dueShown(host.data, status);
        Label state = new Label((quiet ? "" : "● ")
                + HaccpReview.statusText(status, plan, today, w));
        state.setWrapText(true);
        state.setMinWidth(0);
        state.setMaxWidth(Double.MAX_VALUE);
        String colour = switch (status.state()) {
            case DONE -> "#1B7A45";
            case DUE -> quiet ? "#6b7280" : "#b7791f";
            case OVERDUE, UNAPPROVED -> "#c0392b";
            case NONE -> "#6b7280";
        };
        state.setStyle("-fx-font-weight: bold; -fx-text-fill: " + colour + ";");
        content.getChildren().add(state);
        // The reasons come right after the status, in every state.
        content.getChildren().add(reviewReasons(today));

        // Recorded audits, newest first.
        List<HaccpAnswers.Audit> audits = new ArrayList<>(a.audits == null ? List.of() : a.audits);
        audits.removeIf(Objects::isNull);
        // Sorted by year, newest first; null entries are removed first so the comparison never
        // meets one.
        audits.sort((x, y) -> Integer.compare(y.year, x.year));
        for (HaccpAnswers.Audit audit : audits) {

            // An audit whose version was never approved can be approved again from its row.
            boolean unapproved = HaccpReview.unapproved(host.data, audit);
            Label what = new Label(audit.year + " г. - "
                    + (audit.plan ? "вътрешен одит" : "годишен преглед") + ", "
                    + (unapproved
                    ? "записан на " + HaccpReview.statusDay(audit) + " - " + w.the() + " не е " + w.approved()
                    : "утвърден на " + HaccpReview.statusDay(audit)
                            + (audit.edition == null ? "" : " (" + w.one() + " " + audit.edition + ")")));
            what.setMinWidth(0);
            HBox line = new HBox(8, what, HaccpForms.spacer());
            if (unapproved) {
                what.setStyle("-fx-text-fill: #c0392b;");
                Button again = new Button("Утвърди " + w.the());
                again.getStyleClass().add("accent");
                again.setMinWidth(Region.USE_PREF_SIZE);

                // Same conditions as the approve button of the check list.
                again.setDisable(host.readOnly() || !host.data.approvesEditions || approvingReview);
                again.setOnAction(e -> retryReviewVersion(audit));
                line.getChildren().add(again);
            } else {
                Button print = new Button("Отпечатай протокола");
                print.setMinWidth(Region.USE_PREF_SIZE);

                // Opens the protocol of that audit as a PDF.
                print.setOnAction(e -> openAudit(audit));
                line.getChildren().add(print);
            }
            line.setAlignment(Pos.CENTER_LEFT);
            content.getChildren().add(line);
        }

        // An unapproved audit blocks the check list for its year; only its approval can follow.
        if (status.state() == HaccpReview.State.UNAPPROVED) {
            // The audit is saved but its version is not approved: no check list, only the warning.
            content.getChildren().add(warnRed(("Одитът е записан, но версията не е утвърдена"
                    ).replace("версията", w.the())
                    + " - „Утвърди " + w.the() + "“ опитва отново. "
                    + "Протоколът се отпечатва, след като " + w.the() + " е " + w.approved() + "."));
            if (!host.data.approvesEditions) {
                content.getChildren().add(HaccpForms.warn(HaccpPane.notMainTill(w)));
            }
            return host.page(HaccpChecks.Step.REVIEW, reviewHint(plan), content, false);
        }
        // A finished year shows no check list, so nothing can be recorded twice from this page.
        if (status.state() == HaccpReview.State.DONE) {

            // The year is done: no check list, only when the next review falls due.
            content.getChildren().add(HaccpForms.muted("Следващият "
                    + (plan ? "вътрешен одит" : "годишен преглед") + " е "
                    + HaccpReview.next(status.window()).text()
                    + " - тогава тук отново ще има контролен лист."));
            return host.page(HaccpChecks.Step.REVIEW, reviewHint(plan), content, false);
        }

        // Load the draft of the year shown.
        if (reviewDraft == null || reviewDraft.year != year) {
            reviewDraft = reviewDrafts.load(year);
        }
        VBox rows = new VBox(0);
        for (HaccpReview.Section section : HaccpReview.checkList(plan)) {
            rows.getChildren().add(HaccpJournalsCheck.sectionLabel(section.title()));
            for (HaccpReview.Point point : section.points()) {
                rows.getChildren().add(reviewPointRow(point, year));
            }
        }

        // Findings of the journals check and of the contracts, each with a corrective action field.
        rows.getChildren().add(HaccpJournalsCheck.sectionLabel("По записите в дневниците"));

        List<Map.Entry<String, HaccpDtos.JournalCheckRow>> records =
                HaccpReview.recordRows(host.data.journalCheck);
        // An absent or unfinished journals check is shown as a warning, never as an empty list.
        if (!HaccpReview.recordsChecked(host.data.journalCheck)) {

            // A missing check is not a clean result
            Label not = new Label("● Проверката на дневниците по записите не е направена"
                    + (host.data.journalCheck == null
                            ? " - виж „" + HaccpChecks.Step.JOURNALS.heading() + "“." : "."));
            not.setWrapText(true);
            not.setMinWidth(0);
            not.setStyle("-fx-text-fill: #b7791f;");
            not.setPadding(new Insets(2, 8, 6, 4));
            rows.getChildren().add(not);
        } else if (records.isEmpty()) {

            // Checked, and nothing to list
            Label none = HaccpForms.muted(JournalCheckTexts.recordsEmpty(host.data.journalCheck));
            none.setPadding(new Insets(2, 8, 6, 4));
            rows.getChildren().add(none);
        }
        for (Map.Entry<String, HaccpDtos.JournalCheckRow> r : records) {
            HaccpDtos.JournalCheckRow row = r.getValue();
            // Notes are grey, SERIOUS findings red and all others amber.
            String rowColour = JournalCheckTexts.note(row) ? "#6b7280"
                    : "SERIOUS".equals(row.level()) ? "#c0392b" : "#b7791f";
            rows.getChildren().add(reviewFindingRow(r.getKey(), JournalCheckTexts.title(row), rowColour, year));
        }
        rows.getChildren().add(HaccpJournalsCheck.sectionLabel("Договорите са в срок"));

        for (HaccpReview.Contract contract : HaccpReview.contracts(host.data, today)) {
            rows.getChildren().add(reviewFindingRow(contract.id(), contract.text(),
                    contract.note() ? "#b7791f" : contract.ok() ? "#1B7A45" : "#c0392b", year));
        }
        if (!host.data.medicalVisible) {
            Label hidden = HaccpForms.muted("Здравните книжки вижда само управителят.");
            hidden.setPadding(new Insets(2, 8, 6, 4));
            rows.getChildren().add(hidden);
        }
        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(300);
        scroll.setMinHeight(140);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        content.getChildren().add(scroll);

        // The line beside the button says what approving does.
        Button approve = new Button(APPROVE_REVIEW);
        approve.getStyleClass().add("accent");
        approve.setMinWidth(Region.USE_PREF_SIZE);
        approve.setDisable(host.readOnly() || !host.data.approvesEditions || approvingReview);
        approve.setOnAction(e -> approveReview(year));
        Label after = HaccpForms.muted("Записва " + (plan ? "протокола от вътрешния одит" : "годишния преглед")
                + " за " + year + " г. и утвърждава " + w.aNew()
                + " на системата. Докато не е утвърден, написаното тук остава "
                + "само на този компютър.");
        after.setMinWidth(0);
        HBox.setHgrow(after, Priority.ALWAYS);
        HBox bottom = new HBox(10, after, approve);
        bottom.setAlignment(Pos.CENTER_LEFT);
        content.getChildren().add(bottom);
        if (!host.data.approvesEditions) {
            content.getChildren().add(HaccpForms.warn(HaccpPane.notMainTill(w)));
        } else if (!host.readOnly()) {
            List<HaccpChecks.Step> unconfirmed = host.draft.unconfirmedSteps();
            if (!unconfirmed.isEmpty()) {
                content.getChildren().add(HaccpForms.warn(HaccpDraft.unconfirmedNote(unconfirmed, w, a)
                        .replace("„Утвърди " + w.one() + "“", "„Утвърди прегледа“")));
            }
        }
        return host.page(HaccpChecks.Step.REVIEW, reviewHint(plan), content, false);
    }

    /** A bold red warning. */
    static Label warnRed(String text) {
        Label label = new Label("⚠ " + text);
        label.setWrapText(true);
        label.setStyle("-fx-text-fill: #c0392b; -fx-font-weight: bold;");
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    /** The hint of the review page, for a HACCP plan or a plain self-check system. */
    static String reviewHint(boolean plan) {
        return plan
                ? "Вътрешният одит на HACCP плана - веднъж годишно, от HACCP екипа (P/PLN, раздел II). "
                        + "Отбележи проверените точки, впиши констатациите и коригиращите действия."
                : "Годишният преглед на системата за самоконтрол. Отбележи проверените точки, "
                        + "впиши констатациите и коригиращите действия.";
    }

    /** Heading of the reasons list. */
    static final String REVIEW_REASONS_HEADING = "За преглед - "
            + ("Причини за извънреден преглед").toLowerCase(Locale.ROOT);

    /** The reasons for an extraordinary review, one line each; the serious ones in red. */
    Node reviewReasons(LocalDate today) {
        VBox box = new VBox(2);
        box.setId(REVIEW_REASONS_ID);
        Label heading = new Label(REVIEW_REASONS_HEADING);
        heading.setStyle("-fx-font-weight: bold;");
        box.getChildren().add(heading);
        List<HaccpReview.Reason> reasons = HaccpReview.reasons(host.data, today);

        // Without the journals check nothing can be said either way.
        String notChecked = HaccpReview.reasonsNotChecked(host.data);
        // Without the journals check the reasons still follow below; only the "no reasons" line is
        // withheld, because nothing can be said about them.
        if (notChecked != null) {
            Label not = new Label("● " + notChecked
                    + (host.data.journalCheck == null
                            ? " - виж „" + HaccpChecks.Step.JOURNALS.heading() + "“." : "."));
            not.setWrapText(true);
            not.setMinWidth(0);
            not.setMaxWidth(Double.MAX_VALUE);
            not.setStyle("-fx-text-fill: #b7791f;");
            not.setPadding(new Insets(2, 8, 2, 4));
            box.getChildren().add(not);
        } else if (reasons.isEmpty()) {
            Label none = HaccpForms.muted("Няма причини за извънреден преглед.");
            none.setPadding(new Insets(0, 8, 2, 4));
            box.getChildren().add(none);
            // Returns here because the loop below would add nothing.
            return box;
        }
        for (HaccpReview.Reason r : reasons) {
            Label line = new Label("● " + r.text());
            line.setWrapText(true);
            line.setMinWidth(0);
            line.setMaxWidth(Double.MAX_VALUE);
            line.setStyle("-fx-text-fill: " + (r.red() ? "#c0392b" : "#b7791f") + ";");
            line.setPadding(new Insets(2, 8, 2, 4));
            box.getChildren().add(line);
        }
        return box;
    }

    /* ----------------------------------------------------------------- the draft --- */

    HaccpAnswers.AuditDraftItem reviewItem(String id, int year) {
        if (reviewDraft == null || reviewDraft.year != year) {
            reviewDraft = reviewDrafts.load(year);
        }
        // A point with no answer yet gets an empty item, so every change has an item to write
        // into.
        return reviewDraft.items.computeIfAbsent(id, k -> new HaccpAnswers.AuditDraftItem());
    }

    void reviewChanged(String id, int year, Consumer<HaccpAnswers.AuditDraftItem> change) {
        // Changes made while the pane is being refilled come from code setting values, not from
        // the user, and are not written to the draft.
        if (host.refilling) {
            return;
        }
        change.accept(reviewItem(id, year));

        // A refused save is shown, so the program is not closed with the review unsaved.
        if (!SimulationGuard.refuses() && !reviewDrafts.save(reviewDraft)) {
            host.banner.warn("Прегледът не може да се запише на този компютър - не затваряй "
                    + "програмата, преди да го утвърдиш.");
        }
    }

    /** The reviewer's own answer for a point on that year's draft, else null. */
    HaccpAnswers.AuditDraftItem reviewSaved(String id, int year) {
        // Returns null for another year's draft, so rows of a newly shown year start empty rather
        // than showing last year's answers.
        return reviewDraft != null && reviewDraft.year == year ? reviewDraft.items.get(id) : null;
    }

    /** A checkable point: checkbox, constatation, corrective action. */
    Node reviewPointRow(HaccpReview.Point point, int year) {
        HaccpAnswers.AuditDraftItem saved = reviewSaved(point.id(), year);
        CheckBox tick = new CheckBox(point.text());
        tick.setWrapText(true);
        tick.setMinWidth(0);
        tick.setMaxWidth(Double.MAX_VALUE);
        tick.setSelected(saved != null && saved.checked);
        tick.setDisable(host.readOnly());
        tick.selectedProperty().addListener((o, was, now) ->
                reviewChanged(point.id(), year, i -> i.checked = now));
        TextField note = reviewField(saved == null ? null : saved.note, "констатация", point.id(), year,
                (i, v) -> i.note = v);
        TextField action = reviewField(saved == null ? null : saved.action, "коригиращо действие", point.id(), year,
                (i, v) -> i.action = v);
        HBox fields = new HBox(8, note, action);
        HBox.setHgrow(note, Priority.ALWAYS);
        HBox.setHgrow(action, Priority.ALWAYS);
        fields.setPadding(new Insets(0, 0, 0, 24));
        VBox line = new VBox(4, tick, fields);
        line.setPadding(new Insets(5, 8, 6, 4));
        line.setStyle("-fx-border-color: transparent transparent #e5e7eb transparent; -fx-border-width: 0 0 1 0;");
        return line;
    }

    /** A finding with a field for its corrective action. */
    Node reviewFindingRow(String id, String text, String colour, int year) {
        HaccpAnswers.AuditDraftItem saved = reviewSaved(id, year);
        Label mark = new Label("●");
        mark.setStyle("-fx-font-weight: bold; -fx-text-fill: " + colour + ";");
        mark.setMinWidth(14);
        Label words = new Label(text);
        words.setWrapText(true);
        words.setMinWidth(0);
        words.setMaxWidth(Double.MAX_VALUE);
        // The text takes the colour of the mark only for green and red; amber and grey marks keep
        // dark grey text.
        words.setStyle("-fx-text-fill: " + ("#1B7A45".equals(colour) ? "#1B7A45"
                : "#c0392b".equals(colour) ? "#c0392b" : "#374151") + ";");
        HBox.setHgrow(words, Priority.ALWAYS);
        TextField action = reviewField(saved == null ? null : saved.action, "коригиращо действие", id, year,
                (i, v) -> i.action = v);
        action.setPrefWidth(300);
        action.setMinWidth(160);
        HBox line = new HBox(8, mark, words, action);
        line.setAlignment(Pos.CENTER_LEFT);
        line.setPadding(new Insets(4, 8, 4, 4));
        line.setStyle("-fx-border-color: transparent transparent #e5e7eb transparent; -fx-border-width: 0 0 1 0;");
        return line;
    }

    TextField reviewField(String value, String prompt, String id, int year,
            BiConsumer<HaccpAnswers.AuditDraftItem, String> set) {
        // Each field is limited to 500 characters; empty text is stored as null.
        TextField field = HaccpBusinessSteps.capped(new TextField(value == null ? "" : value), 500);
        field.setPromptText(prompt);
        field.setDisable(host.readOnly());
        field.setMinWidth(120);
        field.textProperty().addListener((o, was, now) ->
                reviewChanged(id, year, i -> set.accept(i, HaccpForms.blankToNull(now))));
        return field;
    }

    /**
     * Records the audit of the year from the draft, saves it and then posts the new version.
     */
    void approveReview(int year) {
        // The same three conditions disable the buttons; they are repeated here because a click
        // can arrive after the page was built.
        if (host.readOnly() || !host.data.approvesEditions || approvingReview) {
            return;
        }

        // A year is recorded only once.
        HaccpAnswers.Audit existing = HaccpReview.audit(host.data.answers, year);
        if (existing != null) {
            host.banner.warn((existing.plan ? "Вътрешният одит" : "Годишният преглед")
                    + " за " + year + " г. вече е записан на " + HaccpReview.statusDay(existing)
                    + " - нов не се записва върху него.");
            return;
        }

        // Not while another save is running.
        if (host.saving) {
            host.banner.warn("Записва се - опитай отново след малко.");
            return;
        }
        // The draft is reloaded when it belongs to another year, so the audit is always built from
        // that year's answers.
        if (reviewDraft == null || reviewDraft.year != year) {
            reviewDraft = reviewDrafts.load(year);
        }
        // The new audit asks for the number after the last edition, for example 4 when the last is
        // 3; the server's own number replaces it once the version is posted.
        HaccpAnswers.Audit audit = HaccpReview.approve(host.data, HaccpForms.today(), year,
                host.data.lastEditionNumber() + 1, reviewDraft);

        // Only the check list's own points count; records, contracts and reasons are findings.
        List<HaccpAnswers.AuditFinding> points = audit.findings.stream()
                .filter(f -> !"RECORDS".equals(f.section) && !"CONTRACTS".equals(f.section)
                        && !"REASONS".equals(f.section)).toList();
        long ticked = points.stream().filter(f -> f.checked).count();

        // Nothing ticked is refused; some points left unticked are asked about first.
        if (ticked == 0) {
            host.banner.warn("Отбележи проверените точки на контролния лист.");
            return;
        }
        // Asked only when at least one point is ticked and some are not, for example 2 of 9
        // unticked gives the question with 2 and 9; declining leaves nothing recorded or
        // confirmed.
        if (ticked < points.size() && !askUnticked.test((int) (points.size() - ticked), points.size())) {
            return;
        }
        List<HaccpAnswers.Audit> before = host.data.answers.audits;
        // The list before the change is kept in before so a failed save can put it back exactly.
        host.fields.answer("audits", () -> host.data.answers.audits = HaccpReview.withAudit(before, audit));

        // Approving confirms every step as of today.
        host.draft.confirmAll(HaccpForms.today());
        // Set only after every refusal above has returned, so an early return never leaves the
        // flag stuck and the approve buttons disabled.
        approvingReview = true;

        // Save first, then post the version; if the save fails the audit is taken back.
        host.saveDirty(() -> postReviewVersion(audit), () -> {
            approvingReview = false;
            host.data.answers.audits = before;
            host.refreshMarks();
            if (host.shownStep == HaccpChecks.Step.REVIEW) {
                host.open(HaccpChecks.Step.REVIEW);
            }
        });
    }

    /** Posts the version again for an audit that is recorded but not approved. */
    void retryReviewVersion(HaccpAnswers.Audit audit) {
        // Runs only for an audit that is still unapproved, so a second click after success does
        // nothing.
        if (host.readOnly() || !host.data.approvesEditions || approvingReview
                || !HaccpReview.unapproved(host.data, audit)) {
            return;
        }
        // Goes straight to the post without saving, since the audit was already saved on the first
        // attempt.
        approvingReview = true;
        postReviewVersion(audit);
    }

    /**
     * Posts the new version, titled by the audit and the edition documents; on success the
     * server's number is stored on the audit and the pane reloads.
     */
    void postReviewVersion(HaccpAnswers.Audit audit) {
        EditionWords w = EditionWords.of(host.data.answers);

        // The protocol first, then the documents of the edition.
        List<String> titles = new ArrayList<>();
        titles.add(HaccpReview.title(audit) + " за " + audit.year + " г.");
        HaccpDocuments.editionDocuments(host.data, HaccpForms.today(), host.templates)
                .forEach(d -> titles.add(d.line()));
        host.runAsync(() -> host.api.post("/api/haccp/editions",
                new HaccpDtos.EditionRequest(HaccpReview.reason(audit), titles),
                HaccpDtos.EditionResponse.class), saved -> {
                    // Cleared on success and on failure alike, so the approve buttons come back
                    // either way.
                    approvingReview = false;

                    // The draft of the approved year is no longer needed.
                    reviewDrafts.delete(audit.year);
                    reviewDraft = null;

                    // Store the server's number on the audit.
                    if (audit.edition == null || audit.edition != saved.edition()) {
                        audit.edition = saved.edition();
                        host.fields.answer("audits", () -> host.data.answers.audits =
                                HaccpReview.withAudit(host.data.answers.audits, audit));
                        host.saveDirty(null);
                    }
                    host.afterLoadMessage = (audit.plan ? "Вътрешният одит" : "Годишният преглед")
                            + " за " + audit.year + " г. е записан, " + w.one() + " " + saved.edition()
                            + " е " + w.approved() + ". Отпечатай протокола и документите и ги подпиши.";
                    host.load();
                }, () -> {
                    // The audit stays recorded and can be approved again from its row.
                    approvingReview = false;
                    host.refreshMarks();
                    if (host.shownStep == HaccpChecks.Step.REVIEW) {
                        host.open(HaccpChecks.Step.REVIEW);
                    }
                });
    }

    /** Replaces the question about unticked points, for tests. */
    void answerUntickedWith(BiPredicate<Integer, Integer> answer) {
        askUnticked = answer;
    }

    /** Asks whether to approve while some points are left unticked. */
    boolean confirmUnticked(int unticked, int all) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // The dialog gets an owner only when the pane is in a scene; without one it opens on its
        // own.
        if (host.getScene() != null) {
            dialog.initOwner(host.getScene().getWindow());
        }
        dialog.setTitle("Утвърди прегледа");
        dialog.setHeaderText(null);
        Label what = new Label(unticked + " от " + all
                + (all == 1 ? " точка остава" : " точки остават")
                + " „не е проверено“ и така ще излязат в протокола. "
                + "Да се утвърди ли прегледът?");
        what.setWrapText(true);
        VBox box = new VBox(10, what);
        box.setPadding(new Insets(12, 14, 4, 14));
        box.setPrefWidth(480);
        ButtonType yes = new ButtonType("Утвърди прегледа", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(yes, cancel);
        dialog.getDialogPane().setContent(box);
        // Closing the dialog with no choice counts as cancel.
        return dialog.showAndWait().orElse(cancel) == yes;
    }

    /** Writes the audit's protocol to a temporary PDF and opens it. */
    void openAudit(HaccpAnswers.Audit audit) {
        LocalDate today = HaccpForms.today();
        List<HaccpPdf.Binder> binders;
        try {
            // A document that cannot be made is shown as an error before any PDF work starts.
            binders = HaccpDocuments.binders(List.of(HaccpRecordDocuments.renderAudit(
                    audit, host.data, today, host.templates)), host.data, today, true);
        } catch (RuntimeException e) {
            host.banner.error(HaccpDocumentsStep.notMade(e));
            return;
        }
        String mark = HaccpDocuments.mark(host.templates);
        String base = HaccpRecordDocuments.auditFileName(audit);
        host.banner.progress("Подготвяне на PDF…");
        host.runAsync(() -> {
            try {
                byte[] pdf = HaccpPdf.write(binders, mark);
                SimulationGuard.checkFile();
                // The file is named after the audit and deleted when the program exits.
                Path file = Files.createTempFile(base + "-", ".pdf");
                Files.write(file, pdf);
                file.toFile().deleteOnExit();
                Desktop.getDesktop().open(file.toFile());
                return file;
            } catch (Exception e) {
                // Any failure here is turned into an ApiException with code 0 so the async runner
                // reports it like other errors.
                throw new ApiException("PDF-ът не може да се отвори: " + e.getMessage(), 0);
            }
        }, file -> host.banner.ok("PDF-ът е отворен за преглед и печат."), null);
    }
}
