/*
 * Builds the documents step of the HACCP pane and runs its three file jobs: opening chosen
 * documents as one PDF, writing one PDF per binder into a picked folder, and assembling an
 * inspection folder. Each job does its quick checks on the FX thread, then hands the slow part to
 * pane.runAsync with a success callback that reports on pane.banner. All state lives on the shared
 * HaccpPane: its data and templates feed every job, and writingFolder, binderButton and
 * makingInspection keep a job from being started twice.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.haccp.EditionWords;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.HaccpDocuments;
import bg.market.desktop.haccp.HaccpInspectionFolder;
import bg.market.desktop.haccp.HaccpPdf;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/** The documents step: every document by binder to open, the folder of binders and the folder for an inspection. */
final class HaccpDocumentsStep {

    private final HaccpPane pane;

    HaccpDocumentsStep(HaccpPane pane) {
        this.pane = pane;
    }

    /** Why a document could not be made, for the banner. */
    static String notMade(RuntimeException e) {
        // Falls back to toString when the exception has no message, so a NullPointerException
        // without a message still shows its class name instead of null.
        return "Документът не може да се състави: " + (e.getMessage() == null ? e.toString() : e.getMessage());
    }

    Node documentsPage() {
        VBox list = new VBox(4);
        try {
            // documents yields each binder with the keys of its documents; any RuntimeException
            // while building it puts a single warning line in the list instead of failing the
            // page.
            HaccpDocuments.documents(pane.data, HaccpForms.today(), pane.templates).forEach((binder, keys) -> {
                Label head = HaccpForms.heading4(binder.label());
                Button all = HaccpJournalsCheck.small(new Button("Отвори клъсьора"));
                // Opens the whole binder as one PDF; the temp-file name is the binder's file name
                // with every ".pdf" removed.
                all.setOnAction(e -> openDocuments(keys, null, binder.fileName().replace(".pdf", "")));
                HBox line = new HBox(8, head, HaccpForms.spacer(), all);
                line.setAlignment(Pos.CENTER_LEFT);
                list.getChildren().add(line);
                for (String key : keys) {
                    Label title = new Label(pane.templates.title(key));
                    title.setWrapText(true);
                    HBox.setHgrow(title, Priority.ALWAYS);
                    Button open = HaccpJournalsCheck.small(new Button("Отвори"));
                    open.setOnAction(e -> openDocuments(List.of(key), null, key));
                    HBox row = new HBox(8, title, open);
                    row.setAlignment(Pos.CENTER_LEFT);
                    list.getChildren().add(row);
                }
            });
        } catch (RuntimeException e) {
            list.getChildren().add(HaccpForms.warn(notMade(e)));
        }
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(360);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        Button folder = new Button("Генерирай папката");
        // This is read once when the page is built, so this button reflects writingFolder only as
        // of that moment, while the inspection button below is bound and follows makingInspection
        // live.
        folder.setDisable(pane.writingFolder);
        folder.setOnAction(e -> generateFolder());
        Button inspection = new Button("Папка за проверка");
        inspection.disableProperty().bind(pane.makingInspection);
        inspection.setOnAction(e -> inspectionFolder());
        VBox content = new VBox(8, HaccpForms.muted(HaccpPane.documentsNote(EditionWords.of(pane.data.answers),
                HaccpDocuments.mark(pane.templates))), scroll, new HBox(8, folder, inspection));
        return pane.page(HaccpChecks.Step.DOCUMENTS, "Документите на системата по клъсьори - всеки се отваря като PDF за преглед и печат.",
                content, false);
    }

    /** Renders the documents, with the briefing when one is given, and opens them as one PDF named after {@code name}. */
    void openDocuments(List<String> keys, HaccpDocuments.Briefing briefing, String name) {
        LocalDate today = HaccpForms.today();
        List<HaccpPdf.Binder> binders;
        try {
            // Rendering runs on the calling thread, so a template or data error is shown in the
            // banner and nothing is scheduled.
            binders = HaccpDocuments.binders(HaccpDocuments.render(keys, pane.data, today, briefing, pane.templates),
                    pane.data, today);
        } catch (RuntimeException e) {
            pane.banner.error(notMade(e));
            return;
        }
        String mark = HaccpDocuments.mark(pane.templates);
        pane.banner.progress("Подготвяне на PDF…");
        pane.runAsync(() -> {
            try {
                byte[] pdf = HaccpPdf.write(binders, mark);
                SimulationGuard.checkFile();
                // createTempFile puts a random part between the name with its dash and ".pdf", so
                // opening the same document twice gives two files; each is deleted when the JVM
                // exits.
                Path file = Files.createTempFile(name + "-", ".pdf");
                Files.write(file, pdf);
                file.toFile().deleteOnExit();
                Desktop.getDesktop().open(file.toFile());
                return file;
            } catch (Exception e) {
                // Any failure while writing or opening is rethrown as an ApiException with code 0,
                // carrying the cause's message.
                throw new ApiException("PDF-ът не може да се отвори: " + e.getMessage(), 0);
            }
        }, file -> pane.banner.ok("PDF-ът е отворен за преглед и печат."), null);
    }

    /** One PDF per binder, written into a folder the user picks. */
    void generateFolder() {
        File dir = chooseFolder("Папка за клъсьорите");
        if (dir == null) return;
        LocalDate today = HaccpForms.today();
        String mark = HaccpDocuments.mark(pane.templates);
        // Both flags are set before the task starts and cleared by done, which the success
        // callback runs and which is also handed to runAsync as its third argument for the path
        // that ends without a result.
        pane.writingFolder = true;
        pane.binderButton.setDisable(true);
        pane.banner.progress("Генериране на папката…");
        Runnable done = () -> {
            pane.writingFolder = false;
            pane.binderButton.setDisable(false);
        };
        pane.runAsync(() -> {
            try {
                List<HaccpDocuments.FolderFile> files = HaccpDocuments.folder(pane.data, today, pane.templates);
                SimulationGuard.checkFile();
                for (HaccpDocuments.FolderFile f : files) {
                    // Each FolderFile becomes its own one-binder PDF; Files.write replaces a file
                    // of the same name already in the folder.
                    Files.write(dir.toPath().resolve(f.fileName()), HaccpPdf.write(List.of(f.pages()), mark));
                }
                return files.size();
            } catch (Exception e) {
                throw new ApiException("Папката не може да се запише: " + e.getMessage(), 0);
            }
        }, count -> {
            done.run();
            pane.banner.ok("Записани са " + count + " клъсьора в „" + dir + "“.");
        }, done);
    }

    /** The folder for an inspection: the program's documents and the attached copies, in a folder the user picks. */
    void inspectionFolder() {
        File dir = chooseFolder("Къде да се запише папката за проверка");
        if (dir == null) return;
        LocalDate today = HaccpForms.today();
        // The document list is copied on the FX thread, so the background loop works on a fixed
        // snapshot.
        List<HaccpDtos.DocumentResponse> papers = List.copyOf(pane.data.documents);
        pane.makingInspection.set(true);
        pane.banner.progress("Подготвяне на папката за проверка…");
        pane.runAsync(() -> {
            Map<UUID, byte[]> copies = new HashMap<>();
            for (HaccpDtos.DocumentResponse d : papers) {
                // Copies whose file has not arrived come back null and are left out of the map;
                // the finished folder lists what is missing, shown after the file count.
                byte[] bytes = FoodSafetyArchiveTab.fileIfArrived(pane.api, d.filePath());
                if (bytes != null) copies.put(d.id(), bytes);
            }
            // Fetching the copies and building the folder happen outside the try, so their runtime
            // errors are not rewrapped with the save message.
            HaccpInspectionFolder.Folder folder = HaccpDocuments.inspectionFolder(pane.data, today, pane.templates,
                    new HaccpInspectionFolder.Inputs(copies));
            try {
                SimulationGuard.checkFile();
                // The subfolder name carries today's date in HaccpPane.DAY format;
                // createDirectories does not fail when the folder exists, so a second run on the
                // same day writes over files of the same names.
                Path target = Files.createDirectories(dir.toPath().resolve("Папка за проверка " + HaccpPane.DAY.format(today)));
                for (HaccpInspectionFolder.Entry f : folder.files()) Files.write(target.resolve(f.name()), f.bytes());
                return folder;
            } catch (Exception e) {
                throw new ApiException("Папката не може да се запише: " + e.getMessage(), 0);
            }
        }, folder -> {
            pane.makingInspection.set(false);
            pane.banner.show("Папката за проверка е записана (" + folder.files().size() + " файла)."
                    + (folder.missing().isEmpty() ? "" : " Липсват: " + String.join(" ", folder.missing())),
                    false);
        }, () -> pane.makingInspection.set(false));
    }

    private File chooseFolder(String title) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(title);
        // The dialog is owned by the pane's window when the pane is in a scene; a cancelled dialog
        // returns null, which both callers treat as doing nothing.
        return chooser.showDialog(pane.getScene() == null ? null : pane.getScene().getWindow());
    }
}
