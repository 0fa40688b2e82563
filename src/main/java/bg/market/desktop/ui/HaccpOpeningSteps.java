/*
 * Builds the first two pages of the HACCP questionnaire inside its owning HaccpPane. The start
 * page explains the system, lays out the questions in three columns and lists the copies an
 * inspection asks for. The papers page shows each required document's state and lets the user
 * attach, open or remove scanned copies. State is shared through pane.data: it is read to decide
 * what to show and rewritten by reloadPapers after an upload or removal, which then refreshes the
 * pane's marks and reopens the shown step. File picking, detail entry and removal confirmation go
 * through swappable function fields, and server calls run through pane.runAsync with a success
 * callback and, for reloads, a failure callback.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.haccp.EditionWords;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.HaccpData;
import bg.market.desktop.haccp.HaccpRequiredDocuments;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Първите стъпки на HACCP въпросника: началото и папката с копията на документите.
 */
final class HaccpOpeningSteps {

    /**
     * The owning pane, fixed at construction; it supplies the data, the step list, the API client,
     * the banner and the page builder used by every method here.
     */
    private final HaccpPane pane;

    HaccpOpeningSteps(HaccpPane pane) {
        this.pane = pane;
    }

    /**
     * Caption of the start button when the profile is empty; TO_QUESTIONS_BUTTON is used in every
     * other case, see startPage.
     */
    static final String CREATE_BUTTON = "Създай HACCP система";

    static final String TO_QUESTIONS_BUTTON = "Към въпросника →";

    static final String START_TEXT =
            "Системата за самоконтрол (HACCP) е задължителният набор от документи на обекта за безопасност на храните: "
                    + "описание на обекта, предпоставъчни програми, заповеди, инструкции и дневници, а при приготвяне на храни - и HACCP план. "
                    + "Програмата я съставя от отговорите на въпросника и от данните, които вече пази - фирмата, служителите, доставчиците, дневниците. "
                    + "Готовата система се отпечатва, подписва и утвърждава, а при проверка от Агенцията по храните се показва заедно с копията на договорите и документите по-долу.";

    // Дали системата е започната от празен профил.
    boolean guided;
    // Дали бутонът в началото е натиснат.
    boolean started;

    /**
     * Shown on the papers page when documents are not ready and no read error was recorded, so
     * there is nothing to retry.
     */
    static final String PAPERS_NOT_READY = "Сървърът още не пази копията на документите - нужна е по-нова версия на услугите. Списъкът показва какво ще трябва.";


    /**
     * Докато профилът е празен и системата не е започната, в списъка е само началото.
     */
    List<HaccpChecks.Step> listedSteps() {
        // On an empty profile, only START is listed until the start button sets started, so no
        // question step appears before the user begins. Once started, or once any answer is saved,
        // the list follows HaccpChecks.Step.shownFor for the current answers.
        return profileEmpty(pane.data) && !started
                ? List.of(HaccpChecks.Step.START)
                : HaccpChecks.Step.shownFor(pane.data.answers);
    }

    /** Стъпките, показани в момента в списъка. */
    List<HaccpChecks.Step> listed() {
        // List.copyOf gives an unmodifiable snapshot, so later changes to the pane's list do not
        // show through the returned list.
        return List.copyOf(pane.steps.getItems());
    }

    /**
     * Профилът е празен, когато сървърът е готов и нито един запазен отговор няма стойност.
     */
    static boolean profileEmpty(HaccpData d) {
        // A null savedAnswers also returns false, so the start page offers TO_QUESTIONS_BUTTON
        // rather than the create button before answers are known.
        if (!d.serverReady || d.savedAnswers == null) return false; // непотвърден сървър не е "празен профил"
        for (var v : d.savedAnswers) {
            // A value is blank when it is null, a null node, an empty container or whitespace-only
            // text. Numbers and booleans, even zero or false, are never blank, so one such answer
            // makes the profile non-empty.
            boolean blank = v == null || v.isNull()
                    || (v.isContainerNode() && v.isEmpty())
                    || (v.isTextual() && v.asText().isBlank());
            if (!blank) return false;
        }
        // Also reached for an empty answer list, so a ready server with no saved answers counts as
        // an empty profile.
        return true;
    }

    /**
     * Началото: какво е системата, какво пита въпросникът и какви копия ще трябват при проверка.
     */
    Node startPage() {
        // Taken once per page build; the button's caption, style, enabled state and the guided
        // flag set on click all use this snapshot.
        boolean empty = profileEmpty(pane.data);
        VBox box = new VBox(10);
        box.setPadding(new Insets(0, 10, 6, 0));
        box.getChildren().add(HaccpForms.wrapping(START_TEXT));

        box.getChildren().add(HaccpForms.heading4("Какво пита въпросникът"));
        // Only question steps for the current answers are named; other steps are filtered out and
        // mentioned in the muted text below.
        List<HaccpChecks.Step> asked = HaccpChecks.Step.shownFor(pane.data.answers).stream()
                .filter(HaccpChecks.Step::isQuestion)
                .toList();
        // Въпросите са в три колони.
        GridPane questions = new GridPane();
        questions.setHgap(24);
        questions.setVgap(3);
        // Ceiling of size/3 rows per column, filled top to bottom. For example, 10 questions give
        // 4 per column: items 0-3 go in column 0, 4-7 in column 1 and 8-9 in column 2. With no
        // questions perColumn is 0, but the loop body never runs, so no division by zero occurs.
        int perColumn = (asked.size() + 2) / 3;
        for (int i = 0; i < asked.size(); i++) {
            Label l = new Label(asked.get(i).title(pane.data.answers));
            // A minimum of the preferred width keeps question titles from being cut short when the
            // grid is narrow.
            l.setMinWidth(Region.USE_PREF_SIZE);
            questions.add(l, i / perColumn, i % perColumn);
        }
        box.getChildren().add(questions);
        box.getChildren().add(HaccpForms.muted(
                "Попълненото от програмата е оцветено - провери го. След въпросите: „Обобщение“ (какво липсва), "
                        + "„Проверка на дневниците“, „Документи“ (печат) и „"
                        + EditionWords.of(pane.data.answers).pluralCapital() + "“ (утвърждаване)."));

        box.getChildren().add(HaccpForms.heading4("Копия, които ще трябват при проверка от Агенцията по храните"));
        VBox copies = new VBox(3);
        for (String line : HaccpRequiredDocuments.OVERVIEW) {
            copies.getChildren().add(HaccpForms.wrapping("•  " + line));
        }
        box.getChildren().add(copies);
        box.getChildren().add(HaccpForms.muted("Копията (снимка или скан) се прикачват в стъпка „"
                + HaccpChecks.Step.PAPERS.title(pane.data.answers) + "“. Липсващо копие не спира утвърждаването - системата може да се утвърди сега, а копията да се прикачат после. Без тях обаче инспекторът ще отбележи несъответствие."));

        Button go = new Button(empty ? CREATE_BUTTON : TO_QUESTIONS_BUTTON);
        go.setMinWidth(Region.USE_PREF_SIZE);
        if (empty) go.getStyleClass().add("accent");
        // off stays null whenever the profile is not empty, so an existing system can always be
        // reopened from here. For an empty profile, a non-admin gets the first message and a
        // disabled button.
        String off = !empty ? null
                : !pane.admin ? "Само управителят попълва системата за самоконтрол."
                : !pane.data.serverReady
                        ? "Сървърът още не пази HACCP данни - нужна е по-нова версия на услугите. Въпросникът е попълнен от данните на програмата, но не може да се запише."
                        : null;
        go.setDisable(off != null);
        // guided records whether this start came from an empty profile. started is set before the
        // steps are synced and OBJECT is selected, because listedSteps offers only START while
        // started is false on an empty profile.
        go.setOnAction(e -> {
            guided = empty;
            started = true;
            pane.syncSteps();
            pane.steps.getSelectionModel().select(HaccpChecks.Step.OBJECT);
        });

        // A disabled button gets its reason as a warning; otherwise a muted hint that differs
        // between a new and an existing system.
        Label why = off != null
                ? HaccpForms.warn(off)
                : HaccpForms.muted(empty
                        ? "Започва от стъпка „Обект“; „Напред →“ отваря следващата."
                        : "Системата е започната - продължи от списъка отляво.");
        // A zero minimum width plus ALWAYS growth lets the label take the leftover width and wrap,
        // rather than forcing the row wider than the button.
        why.setMinWidth(0);
        HBox.setHgrow(why, Priority.ALWAYS);
        HBox actions = new HBox(12, go, why);
        actions.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().add(actions);

        // Wrapped in a fit-to-width scroll pane so the long text stays reachable in short windows,
        // never below 150 pixels tall.
        ScrollPane scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(420);
        scroll.setMinHeight(150);
        return pane.page(HaccpChecks.Step.START, "Система за самоконтрол (HACCP)", null, scroll, false);
    }

    /** Данните за копие, въведени при прикачването. */
    record PaperDetails(String title, LocalDate issuedOn, LocalDate validUntil) {}

    /** Избор на файла за копие; сменя се чрез {@link #pickPaperWith}. */
    Supplier<File> pickPaper = this::choosePaper;

    /** Описанието на копието; сменя се чрез {@link #describePaperWith}. */
    BiFunction<HaccpRequiredDocuments.Row, File, PaperDetails> describePaper =
            this::askPaperDetails;

    /** Потвърждението за премахване на копие; сменя се чрез {@link #removePaperWith}. */
    Predicate<HaccpDtos.DocumentResponse> askRemovePaper = this::confirmRemovePaper;

    /** Съобщение, когато сървърът не поддържа копията на документите. */
    static final String OLD_SERVER_PAPERS = "Сървърът е по-стар - обнови го, за да се пазят копията на документите.";
    /** Сменя избора на файл. */
    void pickPaperWith(Supplier<File> pick) { pickPaper = pick; }

    /** Сменя описанието на копието. */
    void describePaperWith(BiFunction<HaccpRequiredDocuments.Row, File, PaperDetails> describe) {
        // Replaces the details dialog used by attachPaper; a function that returns null cancels
        // the upload before anything is sent.
        describePaper = describe;
    }

    /** Сменя потвърждението за премахване. */
    void removePaperWith(Predicate<HaccpDtos.DocumentResponse> answer) {
        // Replaces the confirmation used by removePaper; a predicate that returns false cancels
        // before any server call.
        askRemovePaper = answer;
    }

    /**
     * Папката за проверка: нужните копия, състоянието им и прикачените файлове.
     */
    Node papersPage() {
        // A single today value is used for every row, so all states on the page are judged against
        // the same date.
        LocalDate today = HaccpForms.today();
        List<HaccpRequiredDocuments.Status> all = HaccpRequiredDocuments.status(pane.data, today);

        VBox rows = new VBox(6);
        rows.setPadding(new Insets(0, 8, 4, 0));
        for (var st : all) rows.getChildren().add(paperRow(st));
        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(380);
        scroll.setMinHeight(150);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        // Progress counts only required rows in the ATTACHED state; EXPIRED, LINKED and MISSING
        // required rows count as not attached.
        List<HaccpRequiredDocuments.Status> required = all.stream().filter(s -> s.row().required()).toList();
        long attached = required.stream().filter(s -> s.state() == HaccpRequiredDocuments.State.ATTACHED).count();
        // Before documents are loaded the attached count is unknown, so only the total is shown.
        // For example, 3 of 5 adds the missing-mark hint, while 5 of 5 ends with a full stop; with
        // no required rows the head reads 0 of 0 with a full stop.
        Label head = new Label(!pane.data.documentsReady
                ? "Задължителни: " + required.size() + " - кои са прикачени, още не се знае."
                : "Задължителни: " + attached + " от " + required.size() + " прикачени"
                        + (attached == required.size()
                                ? "."
                                : " - липсващите са отбелязани с ●."));
        head.setStyle("-fx-font-weight: bold;");
        head.setWrapText(true);

        VBox content = new VBox(8);
        // Грешка при четене - с бутон за повторен опит; без грешка сървърът просто не пази копия.
        if (!pane.data.documentsReady && pane.data.documentsError != null) {
            Button again = new Button("Опитай пак");
            again.setMinWidth(Region.USE_PREF_SIZE);
            // Retry only reloads; if that fails again, the failure branch of reloadPapers sets
            // documentsError anew and reopens this page.
            again.setOnAction(e -> reloadPapers());
            Label why = HaccpForms.warn(pane.data.documentsError);
            why.setMinWidth(0);
            HBox.setHgrow(why, Priority.ALWAYS);
            HBox line = new HBox(10, why, again);
            line.setAlignment(Pos.CENTER_LEFT);
            content.getChildren().add(line);
        } else if (!pane.data.documentsReady) {
            content.getChildren().add(HaccpForms.warn(PAPERS_NOT_READY));
        }
        Label files = HaccpForms.muted("PDF, JPG или PNG до 15 MB (снимка или скан). Влизат в „Папка за проверка“ с това, което програмата прави сама: протокол за обучение, програма, декларация, доставчици, PR.");
        files.setTooltip(new Tooltip("Липсващо копие не спира утвърждаването - системата може да се утвърди сега, а копията да се прикачат после. Без тях обаче инспекторът ще отбележи несъответствие."));
        content.getChildren().addAll(
                head,
                scroll,
                HaccpForms.muted("Липсващите копия не спират утвърждаването - могат да се прикачат и после."),
                files);
        return pane.page(HaccpChecks.Step.PAPERS,
                "Копията, които инспекторът от Агенцията по храните иска при проверка. * - задължително тук.",
                content,
                false);
    }

    /** Ред на папката: маркер, заглавие, състояние, прикачените файлове и бутон по нужда. */
    Node paperRow(HaccpRequiredDocuments.Status st) {
        HaccpRequiredDocuments.Row row = st.row();
        String sign;
        String colour;
        // EXPIRED has its own colour and MISSING and LINKED share another. Any other state, such
        // as NOT_APPLICABLE or OPTIONAL_MISSING, falls to the default hollow mark.
        switch (st.state()) {
            case ATTACHED -> { sign = "✓"; colour = "#1B7A45"; }
            case EXPIRED -> { sign = "●"; colour = "#c0392b"; }
            case MISSING, LINKED -> { sign = "●"; colour = "#b7791f"; }
            default -> { sign = "○"; colour = "#6b7280"; }
        }
        Label mark = new Label(sign);
        mark.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: " + colour + ";");
        mark.setMinWidth(18);
        Label name = new Label(row.title() + (row.required() ? " *" : ""));
        name.setStyle("-fx-font-weight: bold;");
        name.setWrapText(true);
        name.setMinWidth(0);
        // The status text comes from HaccpRequiredDocuments and is only capitalized here.
        Label state = new Label(capitalized(st.text()));
        state.setWrapText(true);
        state.setMinWidth(0);
        // Неприложимите и незадължителните липсващи остават в сиво.
        state.setStyle("-fx-text-fill: " + (st.state() == HaccpRequiredDocuments.State.NOT_APPLICABLE
                || st.state() == HaccpRequiredDocuments.State.OPTIONAL_MISSING ? "#6b7280" : colour) + ";");

        VBox text = new VBox(2, name, state);
        String why = row.why();
        // The row's reason is skipped for NOT_APPLICABLE rows and for rows without one.
        if (why != null && st.state() != HaccpRequiredDocuments.State.NOT_APPLICABLE) {
            Label about = HaccpForms.muted(why);
            about.setStyle(about.getStyle() + " -fx-font-size: 11px;");
            about.setMinWidth(0);
            text.getChildren().add(about);
        }
        for (var f : st.files()) text.getChildren().add(paperFile(f));
        text.setMinWidth(0);
        HBox.setHgrow(text, Priority.ALWAYS);

        HBox line = new HBox(10, mark, text);
        // A row linked to another questionnaire step gets a jump button that selects that step
        // instead of an attach button; its files are still listed above.
        if (row.linked() != null) {
            Button go = new Button(row.linked().title(pane.data.answers) + " →");
            go.setMinWidth(Region.USE_PREF_SIZE);
            go.setOnAction(e -> pane.steps.getSelectionModel().select(row.linked()));
            line.getChildren().add(go);
        } else if (st.state() != HaccpRequiredDocuments.State.NOT_APPLICABLE || !st.files().isEmpty()) {
            Button attach = new Button(st.files().isEmpty() || row.several() ? "Прикачи…" : "Прикачи нов…");
            attach.setMinWidth(Region.USE_PREF_SIZE);
            attach.setDisable(pane.readOnly() || !pane.data.documentsReady);
            attach.setOnAction(e -> attachPaper(row));
            line.getChildren().add(attach);
        }
        line.setAlignment(Pos.TOP_LEFT);
        line.setPadding(new Insets(6, 8, 6, 8));
        line.getStyleClass().add("card");
        return line;
    }

    /**
     * Един прикачен файл: заглавие, име, дати, произход и бутони „Отвори“ и, ако не идва от
     * дневник, „Премахни“.
     */
    Node paperFile(HaccpDtos.DocumentResponse f) {
        List<String> parts = new ArrayList<>();
        // Blank titles are dropped and a missing file name falls back to a generic word, so the
        // summary line always has at least one part.
        if (f.title() != null && !f.title().isBlank()) parts.add(f.title().trim());
        parts.add(f.fileName() == null ? "файл" : f.fileName());
        if (f.issuedOn() != null) parts.add("от " + HaccpPane.DAY.format(f.issuedOn()));
        if (f.validUntil() != null) {
            // Expiry is judged against today when the row is built; a date equal to today still
            // reads as valid because isBefore is strict.
            parts.add((f.validUntil().isBefore(HaccpForms.today()) ? "изтекъл на " : "валиден до ")
                    + HaccpPane.DAY.format(f.validUntil()));
        }
        if (f.fromJournal()) {
            // Journal files are labelled by kind: PEST names the pest-control section, and any
            // other kind names the waste journal.
            parts.add("PEST".equals(f.kind()) ? "от раздел „ДДД“" : "от дневника за отпадъците");
        }
                // Parts are joined with a middle dot, for example title · name · from date · valid
                // until date.
                Label about = new Label("📎 " + String.join(" · ", parts));
                about.setWrapText(true);
                about.setMinWidth(0);
                about.setStyle("-fx-font-size: 11px;");
        HBox.setHgrow(about, Priority.ALWAYS);
        Button open = HaccpJournalsCheck.small(new Button("Отвори"));
        open.setOnAction(e -> openPaper(f));
        HBox line = new HBox(6, about, open);
        // Файловете от дневниците не се премахват оттук.
        if (!f.fromJournal()) {
        Button remove = HaccpJournalsCheck.small(new Button("Премахни"));
        // Disabled in read-only mode; removePaper also rejects journal files on its own.
        remove.setDisable(pane.readOnly());
        remove.setOnAction(e -> removePaper(f));
        line.getChildren().add(remove);
        }
        line.setAlignment(Pos.CENTER_LEFT);
        return line;
    }

    /** Първа буква главна; за null или празен текст връща празен низ. */
    static String capitalized(String text) {
        return text == null || text.isEmpty()
                ? ""
                : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** Диалог за избор на PDF или снимка. */
    File choosePaper() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Копие на документа (PDF, JPG или PNG)");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "PDF, JPG, PNG", "*.pdf", "*.jpg", "*.jpeg", "*.jfif", "*.png"));
        // With no scene yet, the chooser opens without an owner window.
        return chooser.showOpenDialog(pane.getScene() == null ? null : pane.getScene().getWindow());
    }

    /**
     * Пита какво е копието, кога е издадено и, ако изтича, докога важи; {@code null} при отказ.
     */
    PaperDetails askPaperDetails(HaccpRequiredDocuments.Row row, File file) {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (pane.getScene() != null) dialog.initOwner(pane.getScene().getWindow());
        dialog.setTitle(row.title());
        dialog.setHeaderText("„" + file.getName() + "“ - какво е и от кога е.");

        TextField title = new TextField();
        title.setPromptText("напр. Договор № 14/2026 с Еко Чист ООД");
        DatePicker issued = HaccpFields.datePicker();
        DatePicker until = HaccpFields.datePicker();

        GridPane g = HaccpForms.grid(2);
        g.add(HaccpForms.label("Какво е"), 0, 0); g.add(title, 1, 0);
        g.add(HaccpForms.label("Издаден / подписан на"), 0, 1); g.add(issued, 1, 1);
        // The validity field is shown only for rows that expire, and its value is read back only
        // for them, so other rows always send no validUntil.
        if (row.expires()) { g.add(HaccpForms.label("Валиден до"), 0, 2); g.add(until, 1, 2); }
        g.setPrefWidth(460);
        g.setPadding(new Insets(10, 14, 4, 14));

        ButtonType ok = new ButtonType("Прикачи", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(ok, cancel);
        dialog.getDialogPane().setContent(g);
        // Closing the dialog in any way other than the OK button counts as cancel and yields null.
        if (dialog.showAndWait().orElse(cancel) != ok) return null;
        return new PaperDetails(
                HaccpForms.blankToNull(title.getText()),
                issued.getValue(),
                row.expires() ? until.getValue() : null);
    }

    /**
     * Прикачване: избор на файл (до 15 MB), описание и качване с {@code POST /api/haccp/documents};
     * след успех списъкът се презарежда.
     */
    void attachPaper(HaccpRequiredDocuments.Row row) {
        // The steps run in a fixed order: pick, size check, describe, then upload. A null from
        // pick or describe stops silently, without a banner.
        File file = pickPaper.get();
        if (file == null) return;
        // 15 × 1024 × 1024 bytes. The check runs before the details dialog, so an oversize file is
        // rejected without asking anything.
        if (file.length() > 15_728_640L) {
            pane.banner.warn("Файлът е над 15 MB - снимай или сканирай го с по-ниска резолюция.");
            return;
        }
        PaperDetails details = describePaper.apply(row, file);
        if (details == null) return;

        String name = file.getName().toLowerCase(java.util.Locale.ROOT);
        // The MIME type follows the lower-cased extension: .pdf and .png map directly, and any
        // other name, including .jpg, .jpeg and .jfif, is sent as image/jpeg.
        String type = name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".png") ? "image/png" : "image/jpeg";
        // Insertion-ordered form fields. kind is always sent; title and dates are sent only when
        // given.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("kind", row.kind());
        if (details.title() != null) fields.put("title", details.title());
        // LocalDate.toString gives the ISO form yyyy-MM-dd.
        if (details.issuedOn() != null) fields.put("issuedOn", details.issuedOn().toString());
        if (details.validUntil() != null) fields.put("validUntil", details.validUntil().toString());

        pane.banner.progress("Прикачване на „" + file.getName() + "“…");
        pane.runAsync(() -> {
            try {
                // The whole file is read into memory inside the async task, which the earlier size
                // check keeps within 15 MB.
                return pane.api.postFile("/api/haccp/documents", "file",
                        java.nio.file.Files.readAllBytes(file.toPath()), file.getName(), type,
                        fields, HaccpDtos.DocumentResponse.class, 60);
            } catch (java.io.IOException ex) {
                // A read failure becomes an ApiException with status 0, so the async runner sees a
                // single exception type.
                throw new ApiException("Файлът не може да се прочете: " + ex.getMessage(), 0);
            } catch (ApiException ex) {
                // Server refusals go through paperRefused, which may replace them with the
                // old-server message.
                throw paperRefused(ex);
            }
        }, saved -> {
            // A server message is prefixed with the row title; a null response or message falls
            // back to a default success text.
            pane.banner.ok(saved != null && saved.message() != null
                    ? "„" + row.title() + "“ - " + saved.message()
                    : "„" + row.title() + "“ - копието е прикачено.");
            // Reloading instead of appending saved brings counts and states back from the server.
            reloadPapers();
        }, null);
    }

    /**
     * Отказ 403/404/405 без съобщение за документа или файла означава сървър, който още не пази
     * копия на документи.
     */
    static ApiException paperRefused(ApiException e) {
        // For example, a 404 with no message becomes OLD_SERVER_PAPERS, while a 404 whose message
        // mentions the document or the file is returned as is. Other status codes always pass
        // through unchanged, and the status code is kept in both cases.
        if (e.statusCode() == 404 || e.statusCode() == 405 || e.statusCode() == 403) {
            String message = e.getMessage() == null ? "" : e.getMessage();
            if (!message.contains("Документът") && !message.contains("Файлът")) {
                return new ApiException(OLD_SERVER_PAPERS, e.statusCode());
            }
        }
        return e;
    }

    /** Презарежда копията от сървъра и обновява показаната стъпка. */
    void reloadPapers() {
        pane.runAsync(() -> {
            List<HaccpDtos.DocumentResponse> list = pane.api.get(
                    "/api/haccp/documents", pane.listType(HaccpDtos.DocumentResponse.class));
            // A null body is treated as no documents rather than as a failure.
            return list == null ? List.<HaccpDtos.DocumentResponse>of() : list;
        }, list -> {
            // Success replaces the list with a mutable copy and clears any earlier error before
            // refreshing the step marks.
            pane.data.documents = new ArrayList<>(list);
            pane.data.documentsReady = true;
            pane.data.documentsError = null;
            pane.refreshMarks();
            // Only the papers and summary steps show document data, so only they are rebuilt when
            // shown.
            if (pane.shownStep == HaccpChecks.Step.PAPERS || pane.shownStep == HaccpChecks.Step.SUMMARY) {
                pane.open(pane.shownStep);
            }
        }, () -> {
            // Failure empties the list and records the error, so papersPage shows the retry row;
            // only the papers step is reopened here.
            pane.data.documentsReady = false;
            pane.data.documentsError = "Копията не можаха да се прочетат - опитай пак.";
            pane.data.documents = new ArrayList<>();
            pane.refreshMarks();
            if (pane.shownStep == HaccpChecks.Step.PAPERS) {
                pane.open(pane.shownStep);
            }
        });
    }

    /** Потвърждение преди премахване на копие. */
    boolean confirmRemovePaper(HaccpDtos.DocumentResponse f) {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (pane.getScene() != null) dialog.initOwner(pane.getScene().getWindow());
        dialog.setTitle("Премахване на копие");
        dialog.setHeaderText(null);
        Label what = new Label("Да се премахне ли „"
                + (f.title() != null ? f.title() : f.fileName()) + "“? Копието изчезва и от другите каси.");
        what.setWrapText(true);
        what.setPrefWidth(420);
        ButtonType yes = new ButtonType("Премахни", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(yes, cancel);
        dialog.getDialogPane().setContent(new VBox(what));
        return dialog.showAndWait().orElse(cancel) == yes;
    }

    /**
     * Премахва ръчно прикачено копие след потвърждение:
     * {@code DELETE /api/haccp/documents/{id}}.
     */
    void removePaper(HaccpDtos.DocumentResponse f) {
        // Journal files are refused here as well as by hiding their button, so a call from any
        // other place cannot delete them.
        if (f.fromJournal()) return;
        if (!askRemovePaper.test(f)) return;
        pane.runAsync(() -> {
            pane.api.delete("/api/haccp/documents/" + f.id());
            // The value only signals success to the callback.
            return Boolean.TRUE;
        }, done -> {
            pane.banner.ok("Копието е премахнато.");
            reloadPapers();
        }, null);
    }

    /**
     * Сваля копието във временен файл и го отваря; разширението се познава по първите байтове.
     */
    void openPaper(HaccpDtos.DocumentResponse f) {
        pane.runAsync(() -> {
            // A null result means the file is not available here yet. An empty Optional then makes
            // the callback warn, instead of raising an error.
            byte[] bytes = FoodSafetyArchiveTab.fileIfArrived(pane.api, f.filePath());
            if (bytes == null) return Optional.<Path>empty();
            // The type is taken from the header: %P starts a PDF, 0x89 followed by P starts a PNG,
            // and anything else is saved as .jpg. Files of 4 bytes or fewer always get .jpg.
            String extension = bytes.length > 4 && bytes[0] == '%' && bytes[1] == 'P'
                    ? ".pdf" : (bytes.length > 4 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P'
                            ? ".png" : ".jpg");
            try {
                // SimulationGuard.checkFile runs before anything is written. Any exception from
                // it, the temp file steps or the desktop open is reported as an ApiException with
                // status 0.
                SimulationGuard.checkFile();
                Path file = Files.createTempFile("haccp-dokument-", extension);
                Files.write(file, bytes);
                // The temp file is removed when the JVM exits, not when the viewer closes.
                file.toFile().deleteOnExit();
                Desktop.getDesktop().open(file.toFile());
                return Optional.of(file);
            } catch (Exception ex) {
                throw new ApiException("Файлът не можа да се отвори: " + ex.getMessage(), 0);
            }
        }, opened -> {
            // Only the not-yet-arrived case needs a message; a successful open shows nothing.
            if (opened.isEmpty()) pane.banner.warn(FoodSafetyArchiveTab.fileNotHereYet(
                    f.fileName() == null ? "документ" : f.fileName()));
        }, null);
    }
}
