/*
 * Builds, uploads and opens food-safety files for the view it is given. printProtocol renders a
 * record's protocol to PDF, attaches it to the record unless a same-named file is already there,
 * then opens it. chooseAndUpload lets the user pick a PDF or image, checks its size and posts it
 * with optional query parameters. openAttachment and openPdf fetch bytes and open them, and every
 * opening path goes through openTemp. Each action passes work to view.runAsync, whose first
 * lambda's result goes to the second lambda, which updates the status line.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.JournalEntryResponse;
import bg.market.desktop.haccp.HaccpData;
import bg.market.desktop.haccp.HaccpDocuments;
import bg.market.desktop.haccp.HaccpPdf;
import bg.market.desktop.haccp.HaccpRecordDocuments;
import bg.market.desktop.haccp.HaccpTemplates;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javafx.stage.FileChooser;

/**
 * File plumbing for the food safety view -- protocol printing (render PDF, attach
 * to the record, open), new-attachment upload and attachment opening. It works off
 * the {@link FoodSafetyView} for the API and status line.
 */
final class FoodSafetyAttachments {

    /**
     * The owning view supplies the API client, the banner, the status line, runAsync and the today
     * tab used after an upload.
     */
    private final FoodSafetyView view;

    FoodSafetyAttachments(FoodSafetyView view) { this.view = view; }

    // === Attachment section: print the rendered protocol form ===
    static final String PRINT_PROTOCOL = "Печат на протокол";
    static final String PRINT_PROTOCOL_HINT = "Протокол за отказване прием (доставка „Върната“ или „Приета частично“), протокол за бракуване (негодни храни) или протокол за проведено обучение - попълнен от избрания запис.";

    /** Renders the record's protocol/report (HACCP rendering), attaches it to the record for the archive, and opens it for printing. */
    void printProtocol(JournalEntryResponse entry) {
        view.banner().progress("Подготвяне на протокола…");
        // The worker returns a marker: "ATTACHED", "FAILED", or null when the upload was skipped
        // because the PDF was already attached; the callback picks its message from it.
        view.runAsync(() -> {
            HaccpData data = HaccpPane.forRecords(view.api);
            HaccpTemplates templates = HaccpTemplates.shipped();
            LocalDate today = LocalDate.now(FoodSafetyView.SOFIA);
            byte[] pdf;
            try {
                HaccpTemplates.Rendered rendered = HaccpRecordDocuments
                        .renderRecord(entry, data, today, templates);
                pdf = HaccpPdf.write(
                        HaccpDocuments.binders(List.of(rendered), data, today, true),
                        HaccpDocuments.mark(templates));
            } catch (Exception e) {
                // Any rendering or PDF failure is rethrown as ApiException with code 0, so nothing
                // is uploaded or opened.
                throw new ApiException("Протоколът не можа да се състави: " + e.getMessage(), 0);
            }
            // Attach for the archive - but never twice: the printed protocol's
            // deterministic file name doubles as the duplicate guard.
            String base = HaccpRecordDocuments.recordFileName(entry, templates);
            String attached = null;
            // The check uses exactly the name that the upload below sends, base plus ".pdf", so an
            // attachment already named that way makes attached stay null.
            if (entry.attachments().stream().noneMatch(a -> (base + ".pdf").equals(a.fileName()))) {
                try {
                    view.api.postFile("/api/journals/" + entry.journalId()
                                    + "/attachments?entryId=" + entry.id(),
                            "file", pdf, base + ".pdf", "application/pdf",
                            FoodSafetyDtos.AttachmentResponse.class, 60);
                    attached = "ATTACHED";
                } catch (ApiException notKept) {
                    attached = "FAILED"; // printable regardless - not a hard error
                }
            }
            // The PDF is opened whatever the upload outcome. Only the temp file name is sanitised:
            // every character that is not a letter, digit, underscore or hyphen becomes "_", so "a
            // b.c" becomes "a_b_c".
            openTemp(pdf, base.replaceAll("[^\\p{L}\\p{N}_-]", "_"), ".pdf");
            return attached;
        }, attached -> {
            // The second argument flags the status as an error only for "FAILED".
            view.showStatus("ATTACHED".equals(attached)
                            ? "Протоколът е отворен за печат и е прикачен към записа."
                            : "FAILED".equals(attached)
                            ? "Протоколът е отворен за печат, но не можа да се прикачи към записа - прикачи го ръчно."
                            : "Протоколът е отворен за печат (вече е прикачен към записа).",
                    "FAILED".equals(attached));
            if ("ATTACHED".equals(attached)) {
                view.todayTab.loadDay(); // the new attachment count
            }
        });
    }

    // === add a new attachment (PDF or photo, up to 15 MB) ===
    void chooseAndUpload(UUID journalId, UUID entryId, String title, LocalDate validUntil, Runnable after) {
        // The file is picked before any background work starts; journalId always goes into the
        // path, while entryId, title and validUntil are each added only when present.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Избери файл (PDF, JPG или PNG)");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "PDF, JPG, PNG", "*.pdf", "*.jpg", "*.jpeg", "*.jfif", "*.png"));
        // The scene's window is the dialog owner when the view is in a scene; a null result means
        // nothing was chosen, and the method does nothing.
        File file = chooser.showOpenDialog(view.getScene() == null ? null : view.getScene().getWindow());
        if (file == null) {
            return;
        }
        // The limit is 15,728,640 bytes, checked before the file is read into memory.
        if (file.length() > 15 * 1024 * 1024L) {
            view.showStatus("Файлът е над 15 MB - сканирай го с по-ниска резолюция.", true);
            return;
        }
        // "&" is added only after an earlier parameter, and "?" only if any exist, so a title and
        // a date alone give "?title=...&validUntil=yyyy-MM-dd". The title is trimmed and
        // URL-encoded.
        StringBuilder query = new StringBuilder();
        if (entryId != null) {
            query.append("entryId=").append(entryId);
        }
        if (title != null && !title.isBlank()) {
            query.append(query.isEmpty() ? "" : "&").append("title=").append(FoodSafetyForms.encode(title.trim()));
        }
        if (validUntil != null) {
            query.append(query.isEmpty() ? "" : "&").append("validUntil=").append(validUntil);
        }
        String path = "/api/journals/" + journalId + "/attachments" + (query.isEmpty() ? "" : "?" + query);

        view.banner().progress("Качване на „" + file.getName() + "“…");
        view.runAsync(() -> {
            try {
                // The whole file is read into memory, which the size check above bounds; a read
                // failure becomes ApiException with code 0.
                byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
                return view.api.postFile(path, "file", bytes, file.getName(),
                        contentTypeOf(file.getName()), FoodSafetyDtos.AttachmentResponse.class, 60);
            } catch (java.io.IOException e) {
                throw new ApiException("Файлът не може да се прочете: " + e.getMessage(), 0);
            }
        }, saved -> {
            // after runs only once the upload has succeeded.
            view.showStatus("Прикачен: " + saved.fileName() + ".", false);
            after.run();
        });
    }

    // === open an attachment: fetch bytes, write to temp, hand to the OS ===
    /** Opens an attachment: reuses the archive tab's retrieval. */
    void openAttachment(FoodSafetyDtos.AttachmentResponse attachment) {
        // A missing file name falls back to "file" for both the messages and the temp file name.
        String name = attachment.fileName() == null ? "file" : attachment.fileName();
        int dot = name.lastIndexOf('.');
        // The split is at the last dot, so "report.final.pdf" gives ".pdf" and base
        // "report_final"; a name without a dot takes its extension from the media type.
        String extension = dot < 0 ? extensionOf(attachment.mediaType()) : name.substring(dot);
        String base = (dot < 0 ? name : name.substring(0, dot)).replaceAll("[^\\p{L}\\p{N}_-]", "_");
        view.runAsync(() -> {
            byte[] bytes = FoodSafetyArchiveTab.fileIfArrived(view.api,
                    "/api/journals/attachments/" + attachment.id());
            // A null from fileIfArrived becomes an empty Optional, which leads to a warning
            // instead of an error.
            return bytes == null ? Optional.<Path>empty() : Optional.of(openTemp(bytes, base, extension));
        }, opened -> {
            if (opened.isPresent()) {
                view.showStatus("„" + name + "“ е отворен.", false);
            } else {
                view.banner().warn(FoodSafetyArchiveTab.fileNotHereYet(name));
            }
        });
    }

    /** Fetches a PDF in the background and opens it. */
    void openPdf(String path, String base, String done) {
        // Fetching and opening both happen in the first lambda, so done is shown only after both
        // succeed.
        view.runAsync(() -> openTemp(view.api.getBytes(path), base, ".pdf"),
                file -> view.showStatus(done, false));
    }

    /**
     * Writes the bytes to a new temp file named base, "-", random characters, then extension,
     * marks it for deletion at JVM exit and opens it with the desktop's default application. If
     * SimulationGuard.checkFile() or any later step throws an exception, it becomes ApiException
     * with code 0.
     */
    static Path openTemp(byte[] bytes, String base, String extension) {
        try {
            bg.market.desktop.SimulationGuard.checkFile();
            Path file = java.nio.file.Files.createTempFile(base + "-", extension);
            java.nio.file.Files.write(file, bytes);
            file.toFile().deleteOnExit();
            Desktop.getDesktop().open(file.toFile());
            return file;
        } catch (Exception e) {
            throw new ApiException("Файлът не можа да се отвори: " + e.getMessage(), 0);
        }
    }

    /**
     * Matching ignores case, and anything not ending in .pdf or .png, including .jpg, .jpeg and
     * .jfif from the chooser filter, is sent as image/jpeg.
     */
    static String contentTypeOf(String name) {
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".png")) return "image/png";
        return "image/jpeg";
    }

    /**
     * Any media type other than PDF or PNG, including null, maps to ".jpg".
     */
    static String extensionOf(String mediaType) {
        if ("application/pdf".equals(mediaType)) return ".pdf";
        return "image/png".equals(mediaType) ? ".png" : ".jpg";
    }

}
