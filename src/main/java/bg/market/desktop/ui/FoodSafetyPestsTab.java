/*
 * Builds and refreshes the pest-control tab, made of a contract list and a table of treatment
 * protocols from the last year. buildPestPane creates the controls and handlers. loadPestControl
 * gathers the journals, the PEST_CONTROL journal's attachments and its recent entries, then hands
 * them to showPestControl, which fills the widgets. All state lives on the shared FoodSafetyView.
 * Because pestJournal is only set by showPestControl, every button handler does nothing until a
 * load has finished. Saving a protocol or uploading a file calls loadPestControl again so the tab
 * reflects the server.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.JournalEntryResponse;
import bg.market.desktop.dto.JournalResponse;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** The pest-control ("ДДД") tab: the contract with the licensed firm and the log of treatment
 * protocols, both kept in the PEST_CONTROL journal. Shared state and helpers are reached through
 * the FoodSafetyView reference. */
final class FoodSafetyPestsTab {

    /**
     * Owner of every shared control and field this tab uses, such as protocolTable, contractBox,
     * pestHint and pestJournal; this class keeps no state of its own.
     */
    private final FoodSafetyView view;

    FoodSafetyPestsTab(FoodSafetyView view) {
        this.view = view;
    }

    /**
     * Appends columns and sets handlers on the shared protocolTable and buttons, so it is meant to
     * run once per view; a second call would add the columns a second time.
     */
    Node buildPestPane() {
        view.pestHint.setWrapText(true);
        view.pestHint.setStyle("-fx-text-fill: #b7791f;");
        // The hint starts hidden and unmanaged so it takes no layout space until showPestControl
        // decides a warning is needed.
        view.pestHint.setVisible(false);
        view.pestHint.setManaged(false);
        Button attachContract = new Button("Прикачи договор…");
        // Before the first load, or when no pest journal exists, pestJournal is null and the click
        // is ignored.
        attachContract.setOnAction(e -> { if (view.pestJournal != null) askContractAndUpload(); });
        VBox contract = FoodSafetyForms.section("Договор с лицензирана фирма",
                view.contractBox, attachContract);

        // --- log of treatment protocols ---
        view.protocolTable.setPlaceholder(new Label("Няма протоколи за последната година."));
        view.protocolTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        TableColumn<JournalEntryResponse, String> date = new TableColumn<>("Дата");
        date.setCellValueFactory(cell -> new ReadOnlyStringWrapper(
                FoodSafetyView.DAY.format(cell.getValue().entryDate())));
        date.setPrefWidth(95);
        view.protocolTable.getColumns().add(date);
        // Each pair is a key into the entry's values map and a column header; an entry missing the
        // key shows an empty cell instead of null.
        for (String[] column : new String[][] {
                {"type", "Вид обработка"}, {"company", "Фирма"}, {"protocol", "Протокол №"},
                {"areas", "Помещения"}, {"next", "Следваща"}}) {
            TableColumn<JournalEntryResponse, String> c = new TableColumn<>(column[1]);
            String key = column[0];
            c.setCellValueFactory(item -> new ReadOnlyStringWrapper(
                    item.getValue().values().getOrDefault(key, "")));
            c.setPrefWidth(120);
            view.protocolTable.getColumns().add(c);
        }
        TableColumn<JournalEntryResponse, String> files = new TableColumn<>("Приложения");
        // Joins all attachment file names with ", ", for example two files give "a.pdf, b.jpg"; an
        // entry without files shows an empty cell.
        files.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().attachments().stream()
                .map(FoodSafetyDtos.AttachmentResponse::fileName).collect(Collectors.joining(", "))));
        files.setPrefWidth(160);
        view.protocolTable.getColumns().add(files);
        view.protocolTable.setPrefHeight(260);
        // agents, note and author of each protocol are shown on hover
        view.protocolTable.setRowFactory(t -> {
            TableRow<JournalEntryResponse> row = new TableRow<>();
            row.itemProperty().addListener((obs, was, entry) -> {
                if (entry == null) {
                    row.setTooltip(null);
                    return;
                }
                List<String> lines = new ArrayList<>();
                String agents = entry.values().getOrDefault("agents", "");
                if (!agents.isBlank()) lines.add("Препарати: " + agents);
                if (entry.note() != null && !entry.note().isBlank()) lines.add(entry.note());
                if (entry.completedBy() != null && !entry.completedBy().isBlank()) {
                    lines.add("Записал: " + entry.completedBy());
                }
                row.setTooltip(lines.isEmpty() ? null : new Tooltip(String.join("\n", lines)));
            });
            return row;
        });
        view.addProtocol.setOnAction(e -> {
            if (view.pestJournal == null) return;
            // With no scene the form opens without an owner window; the author is prefilled from
            // the session when one exists. On save a status message is shown and the tab reloads
            // so the new protocol appears.
            JournalEntryForm.open(view.getScene() == null ? null : view.getScene().getWindow(),
                    view.api, new JournalEntryForm.Request(view.pestJournal.id(), view.pestJournal.name(),
                            "Протокол от обработка", view.pestJournal.instructions(),
                            view.pestJournal.form(), null, null, null,
                            view.session == null ? null : view.session.fullName(), false)
                            .withKind(view.pestJournal.kind()),
                    saved -> {
                        view.showStatus("Протоколът е записан - прикачи и сканирания протокол.", false);
                        loadPestControl();
                    }, null);
        });
        Button attachProtocol = new Button("Прикачи файл към протокола…");
        attachProtocol.setDisable(true);
        Button openProtocol = new Button("Отвори приложението");
        openProtocol.setDisable(true);
        // Keeps the two buttons in step with the selection: attaching needs any selected row, and
        // opening also needs that row to have at least one attachment.
        view.protocolTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, was, now) -> {
                    attachProtocol.setDisable(now == null);
                    openProtocol.setDisable(now == null || now.attachments().isEmpty());
                });
        attachProtocol.setOnAction(e -> {
            JournalEntryResponse entry = view.protocolTable.getSelectionModel().getSelectedItem();
            if (entry != null && view.pestJournal != null) {
                view.attachmentFiles.chooseAndUpload(view.pestJournal.id(), entry.id(), null, null,
                        this::loadPestControl);
            }
        });
        openProtocol.setOnAction(e -> {
            JournalEntryResponse entry = view.protocolTable.getSelectionModel().getSelectedItem();
            // Opens the last attachment in the entry's list; with three files that is index 2.
            if (entry != null && !entry.attachments().isEmpty()) {
                view.attachmentFiles.openAttachment(
                        entry.attachments().get(entry.attachments().size() - 1));
            }
        });
        HBox actions = new HBox(8, attachProtocol, openProtocol);
        VBox protocols = FoodSafetyForms.section("Протоколи от обработките", view.protocolTable, actions);

        // The hint comes first so a missing or switched-off journal is flagged above both
        // sections.
        VBox pane = new VBox(14, view.pestHint, contract, protocols);
        pane.setPadding(new Insets(0, 4, 8, 0));
        ScrollPane scroll = new ScrollPane(pane);
        scroll.setFitToWidth(true);
        return scroll;
    }

    void loadPestControl() {
        // The first lambda makes the blocking api.get calls and packs their results into a
        // PestData; the second receives that record and applies it to the view.
        view.runAsync(() -> {
            List<JournalResponse> list = view.api.get("/api/journals",
                    view.listType(JournalResponse.class));
            // Only the first journal of kind PEST_CONTROL is used. When none exists, empty lists
            // are returned and the attachment and entry requests are skipped.
            JournalResponse journal = list.stream()
                    .filter(j -> "PEST_CONTROL".equals(j.kind())).findFirst().orElse(null);
            if (journal == null) {
                return new PestData(list, null, List.of(), List.of());
            }
            List<FoodSafetyDtos.AttachmentResponse> files = view.api.get(
                    "/api/journals/" + journal.id() + "/attachments",
                    view.listType(FoodSafetyDtos.AttachmentResponse.class));
            // The window runs from 365 days before today up to today, counted in the Sofia zone so
            // it does not depend on the machine's time zone; LocalDate prints as ISO yyyy-MM-dd in
            // the query string.
            LocalDate today = LocalDate.now(FoodSafetyView.SOFIA);
            List<JournalEntryResponse> entries = view.api.get(
                    "/api/journals/entries?journalId=" + journal.id()
                            + "&from=" + today.minusDays(365) + "&to=" + today,
                    view.listType(JournalEntryResponse.class));
            return new PestData(list, journal, files, entries);
        }, data -> {
            // The full journal list is stored on the view even when no pest journal was found.
            view.journals = data.journals();
            showPestControl(data.journal(), data.files(), data.entries());
        });
    }

    /**
     * Carries the four results from the background step to the UI step in one value.
     */
    record PestData(List<JournalResponse> journals, JournalResponse journal,
                    List<FoodSafetyDtos.AttachmentResponse> files, List<JournalEntryResponse> entries) {}

    /** Shows the contract box and the protocols log. */
    void showPestControl(JournalResponse journal, List<FoodSafetyDtos.AttachmentResponse> files,
                         List<JournalEntryResponse> entries) {
        // Set first because the button handlers read pestJournal; only a missing journal disables
        // adding protocols.
        this.view.pestJournal = journal;
        this.view.addProtocol.setDisable(journal == null);
        if (journal == null) {
            this.view.pestHint.setText("Няма дневник „ДДД“ - създай го от „Дневници“ с вид „ДДД“.");
        } else if (!journal.active()) {
            this.view.pestHint.setText("Дневникът „" + journal.name() + "“ е изключен - включи го от „Дневници“, "
                    + "за да се записват протоколи. Договорът може да се прикачи и сега.");
        } else {
            this.view.pestHint.setText("");
        }
        // A warning is shown when the journal is missing or inactive; for an active journal the
        // hint is hidden and takes no space.
        boolean hint = journal == null || !journal.active();
        this.view.pestHint.setVisible(hint);
        this.view.pestHint.setManaged(hint);

        // --- the contract with the licensed firm ---
        this.view.contractBox.getChildren().clear();
        // Attachments with no entryId belong to the journal itself and are listed as contracts;
        // files attached to a protocol carry an entryId and stay out of this box.
        List<FoodSafetyDtos.AttachmentResponse> contracts = files.stream()
                .filter(f -> f.entryId() == null).toList();
        if (contracts.isEmpty()) {
            this.view.contractBox.getChildren().add(FoodSafetyForms.muted(
                    "Няма прикачен договор. БАБХ изисква договор с лицензирана фирма за ДДД."));
        }
        for (FoodSafetyDtos.AttachmentResponse contract : contracts) {
            this.view.contractBox.getChildren().add(contractRow(contract));
        }

        // --- the protocols log ---
        this.view.protocolTable.setItems(FXCollections.observableArrayList(entries));
        if (!entries.isEmpty()) {
            // The first entry is treated as the latest protocol, so this relies on the order the
            // server returns; its "next" value is appended below the contract rows.
            String next = entries.get(0).values().get("next");
            if (next != null && !next.isBlank()) {
                this.view.contractBox.getChildren().add(FoodSafetyForms.muted(
                        "Следваща обработка по последния протокол: " + next));
            }
        }
    }

    /**
     * One card per contract; the title falls back to the file name when it is null or blank.
     */
    Node contractRow(FoodSafetyDtos.AttachmentResponse contract) {
        Label name = new Label(contract.title() == null || contract.title().isBlank()
                ? contract.fileName() : contract.title());
        name.setStyle("-fx-font-weight: bold;");
        name.setWrapText(true);
        // colour the validity by how soon the contract runs out
        LocalDate today = LocalDate.now(FoodSafetyView.SOFIA);
        String validity;
        String colour;
        // Checked in order: no date means no term, a date before today is expired, before today
        // plus 30 days is expiring, otherwise valid. A contract ending today is expiring, and one
        // ending exactly 30 days from now is already shown as valid.
        if (contract.validUntil() == null) {
            validity = "без срок";
            colour = "#6b7280";
        } else if (contract.validUntil().isBefore(today)) {
            validity = "ИЗТЕКЪЛ на " + FoodSafetyView.DAY.format(contract.validUntil());
            colour = "#c0392b";
        } else if (contract.validUntil().isBefore(today.plusDays(30))) {
            validity = "изтича на " + FoodSafetyView.DAY.format(contract.validUntil());
            colour = "#b7791f";
        } else {
            validity = "валиден до " + FoodSafetyView.DAY.format(contract.validUntil());
            colour = "#1B7A45";
        }
        Label valid = new Label(validity);
        valid.setStyle("-fx-text-fill: " + colour + ";");
        // The uploader part is left out when uploadedBy is null.
        Label about = FoodSafetyForms.muted(contract.fileName() + " · "
                + FoodSafetyForms.sizeText(contract.sizeBytes())
                + " · прикачен на " + FoodSafetyForms.dayTime(contract.uploadedAt())
                + (contract.uploadedBy() == null ? "" : " от " + contract.uploadedBy()));
        Button open = new Button("Отвори");
        open.setOnAction(e -> view.attachmentFiles.openAttachment(contract));
        VBox text = new VBox(2, name, valid, about);
        // The text column grows to fill the row, keeping the open button at the right edge.
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox row = new HBox(10, text, open);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("card");
        row.setPadding(new Insets(8));
        return row;
    }

    /** Asks for the contract's title and validity date, then the file. */
    void askContractAndUpload() {
        // Reached only through the contract button, which checks that pestJournal is set; the
        // upload below relies on that. Closing the dialog without a button counts as cancel. Title
        // and date may be left empty. Passing a null entryId is what makes showPestControl list
        // the file as a contract.
        Dialog<ButtonType> dialog = new Dialog<>();
        if (this.view.getScene() != null) dialog.initOwner(this.view.getScene().getWindow());
        dialog.setTitle("Договор за ДДД");
        dialog.setHeaderText("Договорът с лицензираната фирма - какво е и до кога е валиден.");
        TextField title = new TextField();
        title.setPromptText("напр. Договор № 14/2026 с Дезинфекта ООД");
        DatePicker until = new DatePicker();
        until.setConverter(DateBoxes.lenient());
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.addRow(0, new Label("Договор"), title);
        grid.addRow(1, new Label("Валиден до"), until);
        GridPane.setHgrow(title, Priority.ALWAYS);
        ButtonType choose = new ButtonType("Избери файла…", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(choose, cancel);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().setPrefWidth(480);
        if (dialog.showAndWait().orElse(cancel) == choose) {
            view.attachmentFiles.chooseAndUpload(this.view.pestJournal.id(), null, title.getText(),
                    until.getValue(), this::loadPestControl);
        }
    }
}
