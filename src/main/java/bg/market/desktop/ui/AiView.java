/*
 * Lets a person turn an invoice photo or a scanner page into a supplier delivery. The image is
 * scaled down and posted to the server, which answers with a scan that may carry a draft.
 * Recognised scans fill the queue on the left, and selecting one shows its draft in the detail
 * pane. There the person picks unmatched articles and the supplier from the server's candidates,
 * then approves or deletes the reading. Both of those clear the selection and reload the queue.
 * The fields current and draft hold the scan on display and are always set together in show.
 */
package bg.market.desktop.ui;

import bg.market.desktop.DocumentScanner;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.AiDtos;

import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Модул „AI“: снимка на фактура се чете от сървъра, а човек проверява прочетеното, избира
 * артикулите и доставчика, когато не са познати, и одобрява доставката - или изтрива четенето.
 */
public final class AiView extends BorderPane {

    /** Най-голямата страна на снимката, изпратена за четене. */
    static final int MAX_PX = 2400;

    private final ApiClient api;
    private final AuthSession session;
    private final StatusBanner banner = new StatusBanner();
    private final Label status = new Label();
    private final Button read = new Button("📷 Прочети фактура от снимка…");
    private final Button scanner = new Button("🖨 Сканирай фактура");
    /**
     * Holds the scans the server lists as RECOGNIZED; a change of selection is the only thing that
     * drives show.
     */
    private final ListView<AiDtos.ScanResponse> queue = new ListView<>();
    private final Label heading = new Label();
    private final Label about = new Label();
    private final SupplierBlockPane supplierBlock = new SupplierBlockPane();
    /**
     * Holds the rows of the shown draft. pickArticle replaces rows here, and approve builds its
     * request from these rows rather than from draft.lines().
     */
    private final TableView<AiDtos.DraftLine> lines = new TableView<>();
    private final Button approve = new Button("✅ Одобри доставката");
    private final Button reject = new Button("Изтрий четенето");
    private final Button pestControl = new Button(PestControlCard.OPEN_BUTTON);
    /**
     * Hidden by show while no scan is selected.
     */
    private final VBox detail;
    /**
     * The scan on display, or null. refresh reads its id to select the same scan again after
     * reloading the queue.
     */
    private AiDtos.ScanResponse current;
    /**
     * The draft of current, or null when the scan has none; with no draft the table is empty and
     * approve returns at once.
     */
    private AiDtos.InvoiceDraft draft;
    /**
     * Stays a no-op until onOpenPestControl installs an action, so the button's handler can run it
     * without a null check.
     */
    private Runnable openPestControl = () -> { };

    public AiView(ApiClient api, AuthSession session) {
        this.api = api;
        this.session = session;
        read.getStyleClass().add("accent");
        read.setOnAction(e -> readPhoto());
        status.getStyleClass().add("text-muted");
        // The scanner's button shows only where its helper program is installed.
        scanner.setOnAction(e -> scanPages());
        scanner.setVisible(DocumentScanner.available());
        // Binding managed to visible makes the hidden button take no room in the top row.
        scanner.managedProperty().bind(scanner.visibleProperty());
        HBox top = new HBox(10, read, scanner, status);
        top.setAlignment(Pos.CENTER_LEFT);
        top.setPadding(new Insets(0, 0, 6, 0));

        queue.setPlaceholder(new Label("Няма прочетени документи за одобряване."));
        queue.setPrefWidth(300);
        // Cells show the two-line text from queueText. An empty cell must clear its text because
        // the list reuses cells.
        queue.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(AiDtos.ScanResponse scan, boolean empty) {
                super.updateItem(scan, empty);
                setText(empty || scan == null ? null : queueText(scan));
            }
        });
        // A null selection, such as an emptied queue, hides the detail pane through show.
        queue.getSelectionModel().selectedItemProperty().addListener((o, was, scan) -> show(scan));

        lines.getColumns().setAll(List.of(
                WarehouseForms.col("От документа", 240, AiDtos.DraftLine::name),
                WarehouseForms.num("Кол.", 60, l -> WarehouseForms.qty(l.quantity())),
                WarehouseForms.col("МЕ", 45, l -> WarehouseForms.nullToDash(l.unit())),
                WarehouseForms.num("Ед. цена без ДДС", 110, l -> WarehouseForms.money(l.unitPriceExclVat())),
                WarehouseForms.num("ДДС %", 55, l -> WarehouseForms.qty(l.vatPercent())),
                WarehouseForms.col("Артикул", 240, l -> l.articleId() == null ? "⚠ избери (двоен клик)" : l.articleName()),
                WarehouseForms.col("Бележки", 220, l -> l.warnings() == null ? "" : String.join("; ", l.warnings()))));
        lines.setPlaceholder(new Label("Няма редове."));
        // A double click on a selected row opens the article choice for that row's index.
        lines.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && lines.getSelectionModel().getSelectedItem() != null) {
                pickArticle(lines.getSelectionModel().getSelectedIndex());
            }
        });
        heading.getStyleClass().add("detail-title");
        about.setWrapText(true);
        approve.getStyleClass().add("accent");
        approve.setOnAction(e -> approve(false));
        reject.setOnAction(e -> reject());
        pestControl.setOnAction(e -> openPestControl.run());
        detail = new VBox(8, heading, about, supplierBlock, lines, new HBox(8, approve, reject, pestControl));
        VBox.setVgrow(lines, Priority.ALWAYS);
        detail.setPadding(new Insets(0, 0, 0, 12));

        setTop(new VBox(4, top, banner));
        setLeft(queue);
        setCenter(detail);
        // Starts with the detail pane hidden until a scan is chosen.
        show(null);
    }

    /** Какво да стане при „Отвори Дневници БАБХ → ДДД“ на записан протокол. */
    public void onOpenPestControl(Runnable action) {
        // A null action becomes a no-op, so the button's handler never needs a null check.
        openPestControl = action == null ? () -> { } : action;
    }

    public void refresh() {
        // Captured before the reload so the same scan can be selected again by id once the new
        // list arrives. If that scan is no longer recognised, nothing is selected.
        UUID selected = current == null ? null : current.id();
        // Sends two separate background requests, one for the monthly count and one for the queue,
        // so each can fail without the other.
        Background.run(() -> api.get("/api/ai/status", AiDtos.AiStatus.class), s -> {
            // For example, 12 readings with a limit of 100 give "Прочетени този месец: 12 от 100".
            // A limit of 0 drops the " от" part. When the server is not configured, its message is
            // shown and both reading buttons are disabled.
            status.setText(s.configured()
                    ? "Прочетени този месец: " + s.scansThisMonth()
                            + (s.monthlyScanLimit() > 0 ? " от " + s.monthlyScanLimit() : "")
                    : WarehouseForms.nullToDash(s.message()));
            read.setDisable(!s.configured());
            scanner.setDisable(!s.configured());
        }, error -> status.setText("Състоянието на AI не се прочете: " + error));
        Background.run(() -> api.<List<AiDtos.ScanResponse>>get("/api/ai/scans?status=RECOGNIZED",
                        TypeFactory.defaultInstance().constructCollectionType(List.class, AiDtos.ScanResponse.class)),
                list -> {
                    queue.getItems().setAll(list);
                    list.stream().filter(s -> s.id().equals(selected)).findFirst()
                            .ifPresent(s -> queue.getSelectionModel().select(s));
                },
                error -> banner.error("Документите не се заредиха: " + error));
    }

    /**
     * Scans filed in the pest-control journal show the journal tag and their state. Other scans
     * show the supplier and invoice number, or "документ" when there is no draft, then the scan
     * time on a second line. The unfinished-approval note is added when there is one.
     */
    static String queueText(AiDtos.ScanResponse scan) {
        if (scan.filedInJournal()) {
            return PestControlCard.TAG + " · " + PestControlCard.state(scan);
        }
        AiDtos.InvoiceDraft d = scan.draft();
        String unfinished = UnfinishedApprovalBanner.queueLine(scan);
        return (d == null ? "документ" : WarehouseForms.nullToDash(d.supplierName()) + " · № "
                + WarehouseForms.nullToDash(d.invoiceNumber()))
                + "\n" + WarehouseForms.format(scan.scannedAt()) + (unfinished == null ? "" : " · " + unfinished);
    }

    /**
     * The file is read, scaled and uploaded inside the background task. read stays disabled until
     * one of the two callbacks enables it again.
     */
    private void readPhoto() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Снимка на фактура");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Снимки", "*.jpg", "*.jpeg", "*.png"));
        File file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) {
            return;
        }
        read.setDisable(true);
        banner.progress("Фактурата се чете…");
        Background.run(() -> {
            byte[] photo;
            try {
                // PhotoScaler.prepare limits the image to MAX_PX; a null result is reported as
                // "not a photo".
                photo = PhotoScaler.prepare(Files.readAllBytes(file.toPath()), MAX_PX);
            } catch (IOException e) {
                // A file read error is turned into an ApiException with status 0, the same form as
                // the non-image case below.
                throw new ApiException("Снимката не се прочете: " + e.getMessage(), 0);
            }
            if (photo == null) {
                throw new ApiException("Файлът не е снимка.", 0);
            }
            return api.postFile("/api/ai/scans", "file", photo, file.getName(), PhotoScaler.mediaType(photo),
                    AiDtos.ScanResponse.class, PaidCalls.REREAD_WAIT_SECONDS);
        }, scan -> {
            read.setDisable(false);
            // A FAILED scan still becomes the shown scan, so the person can read its error and
            // delete it.
            if (scan.status() == AiDtos.ScanStatus.FAILED) {
                banner.error("Фактурата не се прочете: " + WarehouseForms.nullToDash(scan.error()));
            } else {
                banner.ok("Прочетено - провери редовете и одобри.");
            }
            // Setting current before refresh lets refresh select this scan again when it comes
            // back in the reloaded queue.
            current = scan;
            refresh();
            show(scan);
        }, error -> {
            read.setDisable(false);
            banner.error(error);
        });
    }

    /** Сканира листовете на документа, чете първия и ги прибира като един PDF в папката с документите. */
    private void scanPages() {
        // Disabled for the whole scan, read and filing, and enabled again in both callbacks.
        scanner.setDisable(true);
        banner.progress("Документът се сканира и чете…");
        Background.run(() -> {
            List<byte[]> pages = new ArrayList<>();
            try {
                // Uses the first device DocumentScanner lists and gathers the bytes of every page
                // file it returns.
                DocumentScanner.Device device = DocumentScanner.devices().stream().findFirst().orElse(null);
                for (Path page : DocumentScanner.scan(device, DocumentScanner.Settings.documents())) {
                    pages.add(Files.readAllBytes(page));
                }
            } catch (IOException e) {
                throw new ApiException("Листовете не се прочетоха: " + e.getMessage(), 0);
            }
            // Only the first page is sent for reading; all pages are kept for the PDF below.
            byte[] first = PhotoScaler.prepare(pages.get(0), MAX_PX);
            if (first == null) {
                throw new ApiException("Сканерът не върна снимка.", 0);
            }
            // The file name comes from the media type, so image/png gives "scan.png". The extra
            // field source=SCANNER goes with the upload.
            AiDtos.ScanResponse read = api.postFile("/api/ai/scans", "file", first, "scan." + PhotoScaler.mediaType(first)
                    .replace("image/", ""), PhotoScaler.mediaType(first), Map.of("source", "SCANNER"),
                    AiDtos.ScanResponse.class, PaidCalls.REREAD_WAIT_SECONDS);
            AiDtos.InvoiceDraft d = read.draft();
            // All pages become one PDF, filed under the invoice date (today when the draft has
            // none) and the draft's supplier name.
            return new Filed(read, PagesPdf.file(PagesPdf.build(pages), read.documentFile(),
                    d == null || d.invoiceDate() == null ? LocalDate.now() : d.invoiceDate(),
                    d == null ? null : d.supplierName(), "фактура"));
        }, filed -> {
            scanner.setDisable(false);
            // The filed path is added to the banner when there is one, whether or not the reading
            // failed.
            String kept = filed.path() == null ? "" : " Листовете са в " + filed.path() + ".";
            if (filed.head().status() == AiDtos.ScanStatus.FAILED) {
                banner.error("Фактурата не се прочете: " + WarehouseForms.nullToDash(filed.head().error()) + kept);
            } else {
                banner.ok("Прочетено - провери редовете и одобри." + kept);
            }
            refresh();
            show(filed.head());
        }, error -> {
            scanner.setDisable(false);
            banner.error(error);
        });
    }

    /**
     * Sets current and draft first, so every later step and every button handler sees the same
     * scan.
     */
    private void show(AiDtos.ScanResponse scan) {
        current = scan;
        draft = scan == null ? null : scan.draft();
        detail.setVisible(scan != null);
        if (scan == null) {
            return;
        }
        boolean filed = scan.filedInJournal();
        // For example, supplier X, number 17 and an invoice date give "X · № 17 от <date>" in
        // WarehouseView.DAY format. A scan without a draft reads "Документ", and journal-filed
        // scans take PestControlCard's heading.
        heading.setText(filed ? PestControlCard.heading(scan)
                : draft == null ? "Документ" : WarehouseForms.nullToDash(draft.supplierName())
                        + " · № " + WarehouseForms.nullToDash(draft.invoiceNumber())
                        + (draft.invoiceDate() == null ? "" : " от " + WarehouseView.DAY.format(draft.invoiceDate())));
        supplierBlock.show(draft);
        lines.getItems().setAll(draft == null || draft.lines() == null ? List.of() : draft.lines());
        showAbout();
        pestControl.setVisible(filed);
        // A filed or unworkable scan allows neither action. Approving also needs the ADMIN or
        // WAREHOUSE role, while deleting has no role check here.
        approve.setDisable(filed || !scan.workable() || !mayApprove());
        reject.setDisable(filed || !scan.workable());
    }

    /**
     * Joins up to three parts with " · ": the supplier state, the total with VAT in euro, and the
     * draft's warnings when there are any.
     */
    private void showAbout() {
        if (draft == null) {
            // current is non-null here because show calls this only after its null check.
            about.setText(current.error() == null ? "" : current.error());
            return;
        }
        List<String> parts = new ArrayList<>();
        parts.add("Доставчик: " + (draft.supplierId() == null ? "⚠ не е познат - избира се при одобряване"
                : WarehouseForms.nullToDash(draft.matchedSupplierName())));
        parts.add("общо " + WarehouseForms.money(draft.totalInclVat()) + " € с ДДС");
        if (draft.warnings() != null && !draft.warnings().isEmpty()) {
            parts.add("⚠ " + String.join("; ", draft.warnings()));
        }
        about.setText(String.join(" · ", parts));
    }

    /**
     * The role is compared without regard to case; with no session or no role the answer is false.
     */
    private boolean mayApprove() {
        String role = session == null ? null : session.role();
        return "ADMIN".equalsIgnoreCase(role) || "WAREHOUSE".equalsIgnoreCase(role);
    }

    /** Човекът избира артикула на реда измежду предложените. */
    private void pickArticle(int index) {
        // Does nothing but warn when the row has no candidates or the shown scan is not workable.
        AiDtos.DraftLine line = lines.getItems().get(index);
        if (line.candidates() == null || line.candidates().isEmpty() || current == null || !current.workable()) {
            banner.warn("Няма предложени артикули за този ред - създай артикула и прочети документа наново.");
            return;
        }
        choose("Артикул за „" + line.name() + "“", line.candidates()).ifPresent(c -> {
            // The chosen row replaces the old one in the table only, not in draft. The choice
            // lasts until show reloads the rows.
            lines.getItems().set(index, line.withArticle(c.id(), c.name(), null, null));
        });
    }

    private Optional<AiDtos.Candidate> choose(String header, List<AiDtos.Candidate> candidates) {
        // Needs a non-empty list, which both callers check. The dialog lists names and starts on
        // the first candidate.
        ChoiceDialog<String> dialog = new ChoiceDialog<>(candidates.get(0).name(),
                candidates.stream().map(AiDtos.Candidate::name).toList());
        dialog.setHeaderText(header);
        dialog.setTitle("Избор");
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        // The chosen name maps back to the first candidate with that name, so equal names resolve
        // to the earlier one. Cancel gives an empty Optional.
        return dialog.showAndWait().flatMap(name -> candidates.stream().filter(c -> c.name().equals(name)).findFirst());
    }

    /**
     * Checks run in order: the supplier is resolved from the draft's match or a picked candidate,
     * then every row must have an article. Only then is the request sent.
     */
    private void approve(boolean duplicateConfirmed) {
        AiDtos.ScanResponse scan = current;
        if (scan == null || draft == null) {
            return;
        }
        UUID supplier = draft.supplierId();
        if (supplier == null) {
            if (draft.supplierCandidates() == null || draft.supplierCandidates().isEmpty()) {
                banner.warn("Доставчикът не е познат - създай картата му в Доставчици и прочети наново.");
                return;
            }
            Optional<AiDtos.Candidate> picked = choose("Доставчик за „" + draft.supplierName() + "“",
                    draft.supplierCandidates());
            if (picked.isEmpty()) {
                return;
            }
            supplier = picked.get().id();
        }
        if (lines.getItems().stream().anyMatch(l -> l.articleId() == null)) {
            banner.warn("Избери артикул за всеки ред (двоен клик на реда).");
            return;
        }
        AiDtos.ApproveRequest request = new AiDtos.ApproveRequest(supplier, draft.invoiceNumber(),
                draft.invoiceDate(), draft.deliveryDate(),
                lines.getItems().stream().map(l -> new AiDtos.ApproveLine(l.articleId(), l.quantity(),
                        l.unitPriceExclVat(), l.batchNumber(), l.expiryDate(), l.page(), l.lineNo())).toList(),
                null, draft.pendingInvoiceId(), false, draft.documentType());
        // On the second round, after the person agrees to a duplicate, request.confirmed() is sent
        // instead.
        AiDtos.ApproveRequest body = duplicateConfirmed ? request.confirmed() : request;
        // Disabled while the request runs. Each outcome that keeps the scan on screen enables it
        // again.
        approve.setDisable(true);
        Background.run(() -> {
            try {
                return api.post("/api/ai/scans/" + scan.id() + "/approve", body, AiDtos.ScanResponse.class);
            } catch (ApiException e) {
                // 409: фактура със същия номер вече е въведена - пита се човекът.
                if (e.statusCode() == 409 && !duplicateConfirmed) {
                    // A null result tells the success handler to ask the person. A 409 on an
                    // already confirmed request is rethrown as an ordinary error.
                    return null;
                }
                throw e;
            }
        }, done -> {
            if (done == null) {
                Alert ask = new Alert(Alert.AlertType.CONFIRMATION,
                        "Фактура № " + draft.invoiceNumber() + " от този доставчик вече е въведена. Да се въведе ли пак?",
                        ButtonType.YES, ButtonType.NO);
                if (getScene() != null) {
                    ask.initOwner(getScene().getWindow());
                }
                if (ask.showAndWait().orElse(ButtonType.NO) == ButtonType.YES) {
                    // Runs approve again with confirmation, repeating the checks above and
                    // rebuilding the request from the current rows.
                    approve(true);
                } else {
                    approve.setDisable(false);
                }
                return;
            }
            banner.ok("Доставката е въведена." + UnfinishedApprovalBanner.enteredNotice(done));
            // Clearing current before refresh keeps the approved scan from being selected again.
            current = null;
            refresh();
            show(null);
        }, error -> {
            approve.setDisable(false);
            banner.error("Доставката не се въведе: " + error);
        });
    }

    private void reject() {
        AiDtos.ScanResponse scan = current;
        if (scan == null) {
            return;
        }
        // Asks for no confirmation and sends the fixed reason "изтрит от човек".
        Background.run(() -> api.post("/api/ai/scans/" + scan.id() + "/reject",
                        new AiDtos.RejectRequest("изтрит от човек"), AiDtos.ScanResponse.class),
                done -> {
                    banner.ok("Четенето е изтрито.");
                    // Cleared before refresh, as after approving, so the deleted scan is not
                    // selected again.
                    current = null;
                    refresh();
                    show(null);
                }, error -> banner.error("Четенето не се изтри: " + error));
    }
}
