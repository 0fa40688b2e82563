/*
 * Builds the editions sub-step of the HACCP pane. It shows a newest-first table of approved
 * editions, a card for the latest edition's declaration, and a form that posts a new edition.
 * Everything goes through the shared HaccpPane: its data, draft, api, banner and runAsync. Each
 * successful approval or upload calls pane.load() to rebuild the page. declarationOffer keeps the
 * edition approved in this session, so the rebuilt declaration card can tell it apart from an
 * older unsigned one. The file picker for the signed declaration can be replaced through
 * pickDeclarationWith.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.haccp.EditionWords;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.HaccpDocuments;
import bg.market.desktop.haccp.HaccpDraft;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/** The editions sub-step: approved editions, in-force documents, edition approval, declaration. */
final class HaccpEditionsStep {

	/**
	 * Owner of all state and services used here; this class keeps no copy of the pane's data, so
	 * every page build reads it fresh.
	 */
	private final HaccpPane pane;
	/** The edition approved in this session, whose declaration is still to be attached. */
	Integer declarationOffer;

	HaccpEditionsStep(HaccpPane pane) {
		this.pane = pane;
	}

	/** Sub-step: approved editions -- read-only table, then the approval of a new edition. */
	@SuppressWarnings("unchecked")
	Node editionsPage() {
		// The wording forms (one, approved, theNew, aNew…) are chosen from the pane's answers and
		// used in every label on the page.
		EditionWords w = EditionWords.of(pane.data.answers);
		// Sorted by edition number descending, so editions 1, 3, 2 are listed as 3, 2, 1 and the
		// newest is on top.
		TableView<HaccpDtos.EditionResponse> table = new TableView<>(
				FXCollections.observableArrayList(pane.data.editions.stream()
						.sorted((a, b) -> Integer.compare(b.edition(), a.edition())).toList()));
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		table.setPlaceholder(new Label("Още няма " + w.approved() + " " + w.one() + "."));
		// The declaration column shows "не е прикачена" while no file is stored; otherwise it
		// shows "подписана" plus the signing day, or nothing after it when that day is missing.
		table.getColumns().setAll(List.of(
				HaccpForms.column("№", 40, e -> String.valueOf(e.edition())),
				HaccpForms.column("Дата", 85, e -> HaccpPane.DAY.format(e.approvedAt().atZone(HaccpPane.SOFIA).toLocalDate())),
				HaccpForms.column("В сила от", 85, e -> e.validFrom() == null ? "" : HaccpPane.DAY.format(e.validFrom())),
				HaccpForms.column("Утвърдил", 110, e -> HaccpForms.nz(e.approvedBy())),
				HaccpForms.column("Причина", 170, HaccpDtos.EditionResponse::reason),
				HaccpForms.column("Изготвени наново", 170, e -> String.join(", ", e.documents())),
				HaccpForms.column("Отменени документи", 150, e -> String.join(", ", e.invalidated())),
				HaccpForms.column("ДЕКЛАРАЦИЯ", 120, e -> e.declarationFile() == null
						? "не е прикачена"
						: "подписана " + (e.declarationSignedAt() == null
								? "" : HaccpPane.DAY.format(e.declarationSignedAt())))));
		table.setPrefHeight(170);
		table.setMinHeight(120);

		// With no editions lastEditionNumber() is 0, so the button offers edition 1 and the reason
		// is prefilled for the first approval.
		int next = pane.data.lastEditionNumber() + 1;
		TextField reason = new TextField(pane.data.lastEditionNumber() == 0
				? "Първоначално въвеждане на системата" : "");
		reason.setPromptText("причина - напр. нов служител, нов хладилник, годишен преглед");
		DatePicker effective = HaccpFields.datePicker();
		effective.setValue(HaccpForms.today());
		effective.setTooltip(new Tooltip("Денят, от който документите са в сила - може да"
				+ " е преди датата на заповедите."));
		VBox docs = new VBox(4);
		List<CheckBox> docBoxes = new ArrayList<>();
		// Lines already in force decide which offered documents also get an invalidation box.
		Set<String> madeBefore = HaccpDocuments.linesInForce(pane.data.editions);
		List<CheckBox> invalidatedBoxes = new ArrayList<>();
		// Insertion order is kept; the set is used afterwards to find lines in force that are no
		// longer offered.
		Set<String> offered = new LinkedHashSet<>();
		for (HaccpDocuments.EditionDocument doc : HaccpDocuments.editionDocuments(
				pane.data, HaccpForms.today(), pane.templates)) {
			CheckBox box = new CheckBox(doc.label());
			// Offered documents are made by default; the user unticks the ones to skip.
			box.setSelected(true);
			box.setUserData(doc.line());
			docBoxes.add(box);
			offered.add(doc.line());
			if (madeBefore.contains(doc.line())) {
				CheckBox replaced = new CheckBox(doc.label());
				// A document made again invalidates its predecessor; the invalidation
				// follows the made-again box.
				replaced.setSelected(true);
				replaced.setUserData(doc.line());
				// Unticking a made-again box also unticks its invalidation, and ticking it again
				// re-ticks it. The invalidation box can still be toggled on its own afterwards.
				box.selectedProperty().addListener((o, was, now) -> replaced.setSelected(now));
				replaced.getStyleClass().add("invalidated");
				invalidatedBoxes.add(replaced);
			}
		}
		// Documents in force that are no longer offered stay visible, so they can
		// still be invalidated.
		for (String line : madeBefore) {
			if (!offered.contains(line)) {
				CheckBox dropped = new CheckBox(line);
				// Unlike the made-again pairs, a dropped document starts unticked, so invalidating
				// it is the user's explicit choice.
				dropped.setSelected(false);
				dropped.setUserData(line);
				dropped.setTooltip(new Tooltip("Документ от предишно утвърждаване, който"
						+ " вече не се изготвя или е с друго име."));
				dropped.getStyleClass().add("invalidated");
				invalidatedBoxes.add(dropped);
			}
		}
		// Wrapping rows: on a narrow window the boxes re-flow into several lines
		// instead of stretching the window sideways.
		FlowPane docRow = new FlowPane(12, 4);
		docRow.setMinWidth(0);
		docBoxes.forEach(c -> wrappingTick(c, docRow));
		docRow.getChildren().addAll(docBoxes);
		docs.getChildren().add(docRow);
		Node replacedRow;
		// With nothing to invalidate, a muted note replaces the row; its wording depends on
		// whether this is the first edition.
		if (invalidatedBoxes.isEmpty()) {
			replacedRow = HaccpForms.muted(pane.data.lastEditionNumber() == 0
					? "няма - документите на модула се издават за първи път"
					: "няма - никой от документите не е изготвян досега");
		} else {
			FlowPane flow = new FlowPane(12, 4);
			flow.setMinWidth(0);
			invalidatedBoxes.forEach(c -> wrappingTick(c, flow));
			flow.getChildren().addAll(invalidatedBoxes);
			replacedRow = flow;
		}
		Button approve = new Button("Утвърди " + w.one() + " " + next);
		approve.getStyleClass().add("accent");
		// Disabled when the pane is read-only or when this installation does not approve editions.
		approve.setDisable(pane.readOnly() || !pane.data.approvesEditions);
		approve.setOnAction(e -> {
			// A blank reason becomes null, and the handler then stops with a warning before
			// anything is sent.
			String why = HaccpForms.blankToNull(reason.getText());
			if (why == null) {
				pane.banner.warn("Напиши причината за " + w.theNew() + ".");
				return;
			}
			// An empty date picker means today. The date may equal the latest edition's validFrom
			// but not precede it: with the latest valid from 10 March, 9 March is refused and 10
			// March passes.
			LocalDate from = effective.getValue() == null ? HaccpForms.today() : effective.getValue();
			LocalDate previous = pane.data.latestEdition()
					.map(HaccpDtos.EditionResponse::validFrom).orElse(null);
			if (previous != null && from.isBefore(previous)) {
				pane.banner.warn("„В сила от“ не може да е преди "
						+ HaccpPane.DAY.format(previous) + ".");
				return;
			}
			// The request carries each ticked box's user data, which is the document line, not its
			// display label.
			List<String> titles = docBoxes.stream().filter(CheckBox::isSelected).map(c -> (String) c.getUserData()).toList();
			List<String> replaced = invalidatedBoxes.stream()
					.filter(CheckBox::isSelected).map(c -> (String) c.getUserData()).toList();
			// Unsaved changes are saved first; the approval runs only after them.
			Runnable approveNow = () -> pane.runAsync(
					() -> pane.api.post("/api/haccp/editions",
							new HaccpDtos.EditionRequest(why, titles, from, replaced),
							HaccpDtos.EditionResponse.class),
					saved -> {
						// Remembered so the rebuilt declaration card shows the "just approved"
						// wording; pane.load() then refreshes the whole page.
						declarationOffer = saved.edition();
						pane.banner.ok(w.oneCapital() + " " + saved.edition() + " е " + w.approved()
								+ ". Отпечатай документите и ДЕКЛАРАЦИЯ-та, подпишете ги и прикачи подписаната декларация.");
						pane.load();
					}, null);
			// Everything in the draft is confirmed as of the effective date.
			pane.draft.confirmAll(from);
			// If there are unsaved or in-flight changes, the approval is chained after saveDirty;
			// otherwise it posts at once.
			if (pane.dirty() || pane.saving) {
				pane.saveDirty(approveNow);
			} else {
				approveNow.run();
			}
		});

		GridPane form = HaccpForms.grid(2);
		form.add(HaccpForms.label("Причина"), 0, 0);
		form.add(reason, 1, 0);
		form.add(HaccpForms.label("В сила от"), 0, 1);
		form.add(effective, 1, 1);
		// Aligned with the top: these labels sit beside multi-line lists.
		Label madeLabel = HaccpForms.label("Изготвени наново");
		GridPane.setValignment(madeLabel, VPos.TOP);
		form.add(madeLabel, 0, 2);
		form.add(docs, 1, 2);
		Label replacedLabel = HaccpForms.label("Отменени документи");
		GridPane.setValignment(replacedLabel, VPos.TOP);
		form.add(replacedLabel, 0, 3);
		form.add(replacedRow, 1, 3);

		// There are three states: no edition yet, changes pending after the last edition, or no
		// changes since it.
		String state = pane.data.lastEditionNumber() == 0
				? "Системата още няма " + w.approved() + " " + w.one() + "."
				: pane.data.pendingChanges
						? "Има промени след " + w.one() + " " + pane.data.lastEditionNumber()
								+ " - утвърди " + w.aNew() + ", след като прегледаш документите."
						: "Няма промени след " + w.one() + " " + pane.data.lastEditionNumber() + ".";
		VBox content = new VBox(8, table);
		// The declaration card appears only when at least one edition exists.
		pane.data.latestEdition().ifPresent(latest ->
				content.getChildren().add(declarationBox(latest, w)));
		content.getChildren().addAll(HaccpForms.muted(state), form, new HBox(8, approve));
		// Explains why approval is unavailable or what is still unconfirmed.
		if (!pane.data.approvesEditions) {
			content.getChildren().add(HaccpForms.warn(HaccpPane.notMainTill(w)));
		} else if (!pane.readOnly()) {
			List<HaccpChecks.Step> unconfirmed = pane.draft.unconfirmedSteps();
			if (!unconfirmed.isEmpty()) {
				content.getChildren().add(HaccpForms.warn(
						HaccpDraft.unconfirmedNote(unconfirmed, w, pane.data.answers)));
			}
		}
		content.getChildren().add(HaccpForms.muted(EditionWords.capital(w.theApproved())
				+ " става " + w.valid() + ", след като документите се отпечатат и подпишат. "
				+ "Листът на промените и ДЕКЛАРАЦИЯ-та се подписват отново след " + w.every() + "."));
		VBox.setVgrow(table, Priority.ALWAYS);
		ScrollPane scroll = new ScrollPane(content);
		scroll.setFitToWidth(true);
		// The content's minimum height follows the viewport, so the table, which grows vertically,
		// fills the visible area when there is little else on the page.
		scroll.viewportBoundsProperty().addListener((o, was, now) -> content.setMinHeight(now.getHeight()));
		return pane.page(HaccpChecks.Step.EDITIONS, w.pluralCapital(),
				"Всяко утвърждаване прави " + w.aNew() + " на системата - номер, дата, причина."
						+ " Това е листът на промените.",
				scroll, false);
	}

	/** A tick that wraps its text and is bound to the flow's width -- so a narrow
	 *  window re-flows the ticks instead of stretching the window sideways. */
	static void wrappingTick(CheckBox box, FlowPane row) {
		// The max width is bound to the row's width, so a long label wraps inside the row instead
		// of widening it.
		box.setWrapText(true);
		box.maxWidthProperty().bind(row.widthProperty());
	}

	/** The declaration of the latest edition: its state, printing, attaching and opening the signed copy. */
	Node declarationBox(HaccpDtos.EditionResponse latest, EditionWords w) {
		// "Signed" here only means a file is stored for the edition.
		boolean signed = latest.declarationFile() != null;
		// Approved in this session and not yet signed.
		boolean justApproved = Integer.valueOf(latest.edition()).equals(declarationOffer) && !signed;
		Label text = new Label(signed
				? "ДЕКЛАРАЦИЯ за " + w.one() + " " + latest.edition()
						+ " - подписана на " + (latest.declarationSignedAt() == null
								? "" : HaccpPane.DAY.format(latest.declarationSignedAt())) + ", прикачена."
				: (justApproved
						? EditionWords.capital(w.one()) + " " + latest.edition() + " е " + w.approved()
								+ ". Отпечатай ДЕКЛАРАЦИЯ за " + w.theNew()
								+ ", дай я на служителите да я подпишат и прикачи снимка или скан на подписания лист."
						: "ДЕКЛАРАЦИЯ за " + w.one() + " " + latest.edition()
								+ " още не е прикачена - отпечатай я, подпишете я и прикачи снимка или скан на подписания лист."));
		text.setWrapText(true);
		Button print = new Button("Отпечатай ДЕКЛАРАЦИЯ");
		// Printing opens the acquaintance document under the haccp-declaration name, independent
		// of the edition shown.
		print.setOnAction(e -> pane.documents.openDocuments(List.of("acquaintance"), null, "haccp-declaration"));
		DatePicker signedAt = HaccpFields.datePicker();
		signedAt.setValue(HaccpForms.today());
		signedAt.setPrefWidth(120);
		signedAt.setTooltip(new Tooltip("Денят, в който служителите са подписали декларацията."));
		Button attach = new Button(signed ? "Прикачи отново…" : "Прикачи подписаната…");
		attach.setDisable(pane.readOnly());
		// The signing day is read when the button is clicked, not when the card is built.
		attach.setOnAction(e -> attachDeclaration(latest.edition(), signedAt.getValue()));
		Button open = new Button("Отвори подписаната");
		// Nothing can be opened until a file is attached.
		open.setDisable(!signed);
		open.setOnAction(e -> openDeclaration(latest));
		HBox buttons = new HBox(8, print, HaccpForms.label("Подписана на"), signedAt, attach, open);
		buttons.setAlignment(Pos.CENTER_LEFT);
		VBox box = new VBox(6, text, buttons);
		box.setPadding(new Insets(8));
		box.getStyleClass().add("card");
		// An unsigned declaration gets a coloured border.
		if (!signed) {
			box.setStyle("-fx-border-color: " + (justApproved ? "#2563eb" : "#d97706")
					+ "; -fx-border-width: 1.5; -fx-border-radius: 4;");
		}
		return box;
	}

	/** Picks the signed declaration file; the file dialog by default. */
	Supplier<File> pickDeclaration = this::chooseDeclaration;

	/** Replaces the file picker used for the signed declaration. */
	void pickDeclarationWith(Supplier<File> pick) {
		// Replaces the dialog with any supplier; a null result is treated as a cancelled pick.
		pickDeclaration = pick;
	}

	File chooseDeclaration() {
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Подписаната ДЕКЛАРАЦИЯ (PDF, JPG или PNG)");
		// JFIF is the same JPEG family.
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF, JPG, PNG",
				"*.pdf", "*.jpg", "*.jpeg", "*.jfif", "*.png"));
		// Without a scene the dialog has no owner window.
		return chooser.showOpenDialog(pane.getScene() == null ? null : pane.getScene().getWindow());
	}

	void attachDeclaration(int edition, LocalDate signedAt) {
		// Null means the pick was cancelled; nothing is uploaded and no banner is shown.
		File file = pickDeclaration.get();
		if (file == null) {
			return;
		}
		// Files over 15 MB are refused before uploading.
		if (file.length() > 15728640L) {
			pane.banner.warn("Файлът е над 15 MB - сканирай го с по-ниска резолюция.");
			return;
		}
		String name = file.getName().toLowerCase(Locale.ROOT);
		// The MIME type comes only from the extension. .pdf and .png map to their own types, and
		// everything else, including .jpg, .jpeg and .jfif, is sent as image/jpeg.
		String type = name.endsWith(".pdf") ? "application/pdf"
				: name.endsWith(".png") ? "image/png" : "image/jpeg";
		// A missing day falls back to today; LocalDate prints as an ISO date in the query string.
		LocalDate day = signedAt == null ? HaccpForms.today() : signedAt;
		pane.banner.progress("Прикачване на „" + file.getName() + "“…");
		// The bytes are read on the worker, not on the JavaFX thread.
		pane.runAsync(() -> {
			try {
				// The whole file is read into memory here, inside the worker task, just before the
				// upload.
				return pane.api.postFile("/api/haccp/editions/" + edition + "/declaration?signedAt=" + day,
						"file", java.nio.file.Files.readAllBytes(file.toPath()), file.getName(), type,
						HaccpDtos.EditionResponse.class, 60);
			} catch (IOException e) {
				// A local read failure is reported as an ApiException with status 0, so the pane
				// shows it like a server error.
				throw new ApiException("Файлът не може да се прочете: " + e.getMessage(), 0);
			} catch (ApiException e) {
				// Server refusals are passed through declarationRefused so that a missing route
				// reads as an outdated server.
				throw declarationRefused(e);
			}
		}, saved -> {
			pane.banner.ok("Подписаната ДЕКЛАРАЦИЯ е прикачена.");
			pane.load();
		}, null);
	}

	static final String OLD_SERVER_DECLARATION =
			"Сървърът е по-стар - обнови го, за да се прикачва подписаната ДЕКЛАРАЦИЯ.";

	/** A 404 or 405 without the server's own wording means the route is missing,
	 *  i.e. an older server; any other refusal passes through untouched. */
	static ApiException declarationRefused(ApiException e) {
		// A null message counts as empty, which never matches the server's own wording.
		String message = e.getMessage() == null ? "" : e.getMessage();
		boolean ours = message.contains("утвърждаване")
				|| message.contains("декларация")
				|| message.contains("Дневник")
				|| message.contains("дневник");
		boolean missingRoute = e.statusCode() == 404 || e.statusCode() == 405;
		// A 404 with message "Not Found" becomes OLD_SERVER_DECLARATION, still with status 404. A
		// 404 whose message mentions "декларация" passes through, as does a 500 with any message.
		return missingRoute && !ours ? new ApiException(OLD_SERVER_DECLARATION, e.statusCode()) : e;
	}

	/** Fetches the stored file into a temp file and opens it in the system viewer. */
	void openDeclaration(HaccpDtos.EditionResponse edition) {
		pane.runAsync(() -> {
			// A file that has not arrived yet yields no bytes rather than a failure.
			byte[] bytes = FoodSafetyArchiveTab.fileIfArrived(pane.api, "/api/journals/attachments/" + edition.declarationFile());
			if (bytes == null) {
				return Optional.<Path>empty();
			}
			// The extension comes from the first bytes, not the stored name. Data starting with
			// '%' 'P' gets .pdf, 0x89 followed by 'P' gets .png, and anything else, or four bytes
			// or fewer, gets .jpg.
			String extension = bytes.length > 4 && bytes[0] == '%' && bytes[1] == 'P' ? ".pdf"
					: bytes.length > 4 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' ? ".png" : ".jpg";
			try {
				// Any exception here, including one from SimulationGuard.checkFile, becomes an
				// ApiException with status 0.
				SimulationGuard.checkFile();
				// The edition number in the prefix keeps temp files from different editions apart;
				// deleteOnExit removes them when the JVM exits.
				Path file = Files.createTempFile("haccp-declaration-" + edition.edition() + "-", extension);
				Files.write(file, bytes);
				file.toFile().deleteOnExit();
				Desktop.getDesktop().open(file.toFile());
				return Optional.of(file);
			} catch (Exception e) {
				throw new ApiException("Файлът не можа да се отвори: " + e.getMessage(), 0);
			}
		}, opened -> {
			// An empty Optional means the bytes had not arrived, so the banner warns instead of
			// confirming.
			if (opened.isPresent()) {
				pane.banner.ok("Подписаната ДЕКЛАРАЦИЯ е отворена.");
			} else {
				pane.banner.warn(FoodSafetyArchiveTab.fileNotHereYet("ДЕКЛАРАЦИЯ"));
			}
		}, null);
	}

}
