/*
 * Builds the journal archive sub-tab, which has a date range picker, a table of archived days and
 * a way to open each day's archived PDF. loadArchive sends the chosen range to the server off the
 * UI thread, and showArchive replaces the table rows with the result. isLatest compares each row
 * against all loaded rows for the same date, so the version text and the dimmed rows depend on
 * which rows are currently loaded. Opening a row fetches the PDF bytes asynchronously and writes
 * them to a temporary file. It then reports success, or warns that the file has not reached this
 * till yet.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.FoodSafetyDtos;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Подтабът с архива на дневниците - преглед по период и отваряне на архивираните PDF-и.
 */
final class FoodSafetyArchiveTab {
    /**
     * The shared view owns the date pickers, the table, the API client and the async runner; this
     * class only configures and drives them.
     */
    private final FoodSafetyView view;

    FoodSafetyArchiveTab(FoodSafetyView view) {
        this.view = view;
    }

    Node buildArchivePane() {
        view.archiveFrom.setConverter(DateBoxes.lenient());
        view.archiveTo.setConverter(DateBoxes.lenient());
        view.archiveTo.setValue(LocalDate.now(FoodSafetyView.SOFIA));
        // The default range runs from 31 days before today to today, both taken in the Sofia zone,
        // so the pickers agree with each other.
        view.archiveFrom.setValue(LocalDate.now(FoodSafetyView.SOFIA).minusDays(31));
        view.archiveFrom.setPrefWidth(130);
        view.archiveTo.setPrefWidth(130);
        Button show = new Button("Покажи");
        show.setOnAction(e -> loadArchive());
        Button open = new Button("Отвори PDF");
        // Starts disabled because nothing is selected yet; the selection listener below re-enables
        // it whenever a row is selected and disables it again when the selection clears.
        open.setDisable(true);
        open.setOnAction(e -> openArchived(view.archiveTable.getSelectionModel().getSelectedItem()));
        view.archiveTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, was, now) -> open.setDisable(now == null));
        // The spacer absorbs the spare width, which pushes the open button to the right edge of
        // the toolbar.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox top = new HBox(6, new Label("От"), view.archiveFrom, new Label("до"), view.archiveTo, show,
                spacer, open);
        top.setAlignment(Pos.CENTER_LEFT);
        top.setPadding(new Insets(0, 0, 2, 0));

        view.archiveTable.setPlaceholder(new Label("Няма архивирани дни в този период. Денят се архивира сам "
                + "след затварянето на последната смяна, а пропуснатите - през нощта."));
        view.archiveTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        TableColumn<FoodSafetyDtos.ArchiveResponse, String> date = new TableColumn<>("Ден");
        // Shows the formatted day followed by the full weekday name in Bulgarian.
        date.setCellValueFactory(c -> new ReadOnlyStringWrapper(FoodSafetyView.DAY.format(c.getValue().archiveDate())
                + ", " + c.getValue().archiveDate().getDayOfWeek().getDisplayName(TextStyle.FULL, FoodSafetyView.BULGARIAN)));
        date.setPrefWidth(150);
        TableColumn<FoodSafetyDtos.ArchiveResponse, String> version = new TableColumn<>("Версия");
        // versionText calls isLatest, which scans every loaded row, so this label depends on the
        // whole table and not just on the current row.
        version.setCellValueFactory(c -> new ReadOnlyStringWrapper(versionText(c.getValue())));
        version.setPrefWidth(110);
        TableColumn<FoodSafetyDtos.ArchiveResponse, Integer> entries = new TableColumn<>("Записи");
        entries.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().entriesCount()));
        entries.setPrefWidth(70);
        TableColumn<FoodSafetyDtos.ArchiveResponse, Integer> missed = new TableColumn<>("Непопълнени");
        missed.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().missedCount()));
        missed.setCellFactory(column -> FoodSafetyForms.redWhenPositive());
        missed.setPrefWidth(95);
        TableColumn<FoodSafetyDtos.ArchiveResponse, Integer> deviations = new TableColumn<>("Отклонения");
        deviations.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().deviationsCount()));
        deviations.setCellFactory(column -> FoodSafetyForms.redWhenPositive());
        deviations.setPrefWidth(90);
        TableColumn<FoodSafetyDtos.ArchiveResponse, String> made = new TableColumn<>("Създаден");
        // When generatedBy is null, the cell shows only the time; otherwise the author follows a
        // middle dot.
        made.setCellValueFactory(c -> new ReadOnlyStringWrapper(FoodSafetyForms.dayTime(c.getValue().generatedAt())
                + (c.getValue().generatedBy() == null ? "" : " · " + c.getValue().generatedBy())));
        made.setPrefWidth(200);
        TableColumn<FoodSafetyDtos.ArchiveResponse, String> reason = new TableColumn<>("Повод");
        reason.setCellValueFactory(c -> new ReadOnlyStringWrapper(FoodSafetyForms.reasonText(c.getValue().reason())));
        reason.setPrefWidth(160);
        TableColumn<FoodSafetyDtos.ArchiveResponse, String> size = new TableColumn<>("Размер");
        size.setCellValueFactory(c -> new ReadOnlyStringWrapper(FoodSafetyForms.sizeText(c.getValue().sizeBytes())));
        size.setPrefWidth(70);
        // setAll replaces any existing columns, so building the pane again does not add duplicate
        // columns.
        view.archiveTable.getColumns().setAll(java.util.List.of(
                date, version, entries, missed, deviations, made, reason, size));
        // По-старите версии на един и същ ден се показват приглушени.
        view.archiveTable.setRowFactory(table -> {
            javafx.scene.control.TableRow<FoodSafetyDtos.ArchiveResponse> row = new javafx.scene.control.TableRow<>() {
                @Override
                protected void updateItem(FoodSafetyDtos.ArchiveResponse item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells and rows are reused, so the style must be cleared explicitly for empty
                    // rows and latest rows; otherwise a recycled row would keep the 0.6 opacity.
                    setStyle(empty || item == null || isLatest(item) ? "" : "-fx-opacity: 0.6;");
                }
            };
            row.setOnMouseClicked(e -> {
                // Only a double click on a row that holds an item opens the PDF; clicks on empty
                // filler rows are ignored.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    openArchived(row.getItem());
                }
            });
            return row;
        });

        VBox pane = new VBox(top, view.archiveTable, FoodSafetyForms.muted("Всеки ден се пази завинаги. Запис, "
                + "добавен след архивирането, прави нова версия - предишните остават такива, каквито са били "
                + "отпечатани."));
        pane.setSpacing(4);
        // Lets the table take all remaining height, so the hint text stays at the bottom.
        VBox.setVgrow(view.archiveTable, Priority.ALWAYS);
        return pane;
    }

    void loadArchive() {
        LocalDate from = view.archiveFrom.getValue();
        LocalDate to = view.archiveTo.getValue();
        // Each missing date simply drops its parameter, and the ampersand appears only when both
        // dates are present. With only "to" set, the query is "to=" plus the ISO date; with
        // neither set, the query is empty and no question mark is appended below.
        String query = (from == null ? "" : "from=" + from) + (to == null ? "" : (from == null ? "" : "&") + "to=" + to);
        view.runAsync(() -> view.api.get("/api/journals/archive" + (query.isEmpty() ? "" : "?" + query),
                view.listType(FoodSafetyDtos.ArchiveResponse.class)), this::showArchive);
    }

    void showArchive(List<FoodSafetyDtos.ArchiveResponse> archives) {
        // Replaces the whole list, so isLatest sees only the rows from this load.
        view.archiveTable.setItems(FXCollections.observableArrayList(archives));
    }

    /** Последната версия за дена - другите редове за същата дата са стари. */
    boolean isLatest(FoodSafetyDtos.ArchiveResponse archive) {
        // For rows of one date with versions 1, 2 and 3, the maximum is 3, so only version 3 is
        // latest. If no loaded row shares the date, orElse falls back to the row's own version,
        // and the row counts as latest.
        return view.archiveTable.getItems().stream()
                .filter(a -> a.archiveDate().equals(archive.archiveDate()))
                .mapToInt(FoodSafetyDtos.ArchiveResponse::version).max().orElse(archive.version())
                == archive.version();
    }

    String versionText(FoodSafetyDtos.ArchiveResponse archive) {
        return archive.version() + (isLatest(archive) ? " (последна)" : " (по-стара)");
    }

    void openArchived(FoodSafetyDtos.ArchiveResponse archive) {
        // A null archive, for example from the button with no selection, does nothing.
        if (archive == null) {
            return;
        }
        view.banner().progress("Отваряне на PDF…");
        String what = "Архивът за " + FoodSafetyView.DAY.format(archive.archiveDate()) + " (версия "
                + archive.version() + ")";
        // replace strips every ".pdf" in the name, and openTemp adds the suffix back as a separate
        // argument.
        String base = archive.fileName().replace(".pdf", "");
        view.runAsync(() -> {
            // A null result means the file is not available yet, which becomes an empty Optional
            // and the warning branch below.
            byte[] bytes = fileIfArrived(view.api, "/api/journals/archive/" + archive.id() + "/pdf");
            return bytes == null ? Optional.empty()
                    : Optional.of(FoodSafetyAttachments.openTemp(bytes, base, ".pdf"));
        }, opened -> {
            if (opened.isPresent()) {
                view.showStatus(what + " е отворен.", false);
            } else {
                view.banner().warn(archiveNotHereYet(what));
            }
        });
    }

    /**
     * Съдържанието на файла, или null, ако още не е наличен (404 или празен отговор).
     */
    static byte[] fileIfArrived(bg.market.desktop.api.ApiClient api, String path) {
        try {
            byte[] bytes = api.getBytes(path);
            // An empty body is treated the same as a missing file.
            return bytes == null || bytes.length == 0 ? null : bytes;
        } catch (bg.market.desktop.api.ApiException e) {
            if (e.statusCode() == 404) {
                return null;
            }
            // Any status other than 404 is rethrown, so the error leaves the async task and does
            // not look like a file that has not arrived.
            throw e;
        }
    }

    static String fileNotHereYet(String name) {
        // Builds the message for a missing attachment, quoting the file name in Bulgarian-style
        // quotes.
        return "Файлът „" + name + "" + "“ още не е пристигнал на тази каса - идва от касата, на която е качен, щом тя е "
                + "свързана. Опитай пак по-късно.";
    }

    static String archiveNotHereYet(String what) {
        // what is the full label built in openArchived, such as the day and version, so the
        // warning names the exact archive.
        return what + " още не е пристигнал на тази каса - идва от касата, която го е направила, щом тя е "
                + "свързана. Опитай пак по-късно.";
    }
}
