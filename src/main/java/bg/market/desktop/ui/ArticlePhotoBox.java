/*
 * Shows the current article's photo in a fixed square, with upload and delete buttons below it. A
 * Host supplies the selected article, the window, messages, confirmation and background calls.
 * load and the upload and delete handlers run server requests through host.call. On success they
 * change the picture only if the host still reports the same article id, so a slow reply cannot
 * paint another article's photo. clear and show switch between placeholder and picture through
 * shown, which also hides the delete button whenever there is no photo.
 */
package bg.market.desktop.ui;

import bg.market.desktop.ImageCompression;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.ui.looks.LookFree;
import bg.market.desktop.ui.looks.UiKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Снимката на артикула: квадрат 120×120 със снимката или надпис „Няма
 * снимка“ и под него бутони за качване и изтриване.
 */
final class ArticlePhotoBox extends VBox {
	static final double SIDE = 120;
	static final String EMPTY = "Няма снимка";
	private final ApiClient api;
	private final Host host;
	private final StackPane square = new StackPane();
	private final ImageView picture = new ImageView();
	private final Label placeholder = new Label(EMPTY);
	private final Button upload = new Button("Качи снимка");
	private final Button delete = new Button("Изтрий снимката");

	/** Домакинът: текущият артикул, прозорецът, съобщенията и фоновите извиквания. */
	interface Host {
		UUID articleId();
		Window window();
		void say(String text, boolean error);
		boolean confirm(String question);
		<T> void call(Supplier<T> work, Consumer<T> onSuccess, Consumer<String> onError);
	}

	ArticlePhotoBox(ApiClient api, Host host) {
		super(6);
		this.api = api;
		this.host = host;
		picture.setPreserveRatio(true);
		// The image is fitted 10 pixels smaller than the 120 square, leaving a margin inside the
		// border. Preserved ratio means only the longer side reaches 110.
		picture.setFitWidth(SIDE - 10);
		picture.setFitHeight(SIDE - 10);
		placeholder.getStyleClass().add("text-muted");
		placeholder.setStyle("-fx-font-size: 11px; -fx-text-alignment: center;");
		placeholder.setWrapText(true);
		// Placeholder and picture overlap in the stack, and shown keeps exactly one of them
		// visible and managed at a time.
		square.getChildren().addAll(placeholder, picture);
		square.setAlignment(Pos.CENTER);
		StackPane.setAlignment(picture, Pos.CENTER);
		square.setPrefSize(SIDE, SIDE);
		square.setMinSize(SIDE, SIDE);
		square.setMaxSize(SIDE, SIDE);
		Tooltip.install(square, new Tooltip("Натисни, за да качиш или смениш снимката."));
		square.setStyle("-fx-background-color: #cfe2f3; -fx-background-radius: 6px; "
				+ "-fx-border-radius: 6px; -fx-border-color: #b9b9b9; -fx-border-width: 1; -fx-cursor: hand;");
		square.setOnMouseClicked(e -> choose());
		UiKey.mark(square, "articles.photo");
		upload.setOnAction(e -> choose());
		delete.getStyleClass().add("danger");
		delete.setOnAction(e -> delete());
		HBox buttons = new HBox(6, upload, delete);
		buttons.setAlignment(Pos.CENTER);
		getChildren().addAll(square, buttons);
		// Квадратът и бутоните се държат заедно като едно цяло.
		LookFree.together(this);
		setAlignment(Pos.CENTER);
		setMaxWidth(Double.MAX_VALUE);
		// Starts empty, which also hides the delete button until a photo is shown.
		clear();
	}

	/** Снимката се зарежда на заден план и се показва само ако още е избран същият артикул. */
	void load(UUID articleId, boolean hasImage) {
		clear();
		// No request is made for an unsaved article or one without an image, so the box stays
		// cleared.
		if (articleId == null || !hasImage) return;
		// A failed download is ignored and leaves the placeholder showing.
		host.call(() -> api.getBytes("/api/products/" + articleId + "/image"),
				bytes -> { if (articleId.equals(host.articleId())) show(bytes); }, error -> {});
	}

	/** Празен квадрат с надпис „Няма снимка“. */
	void clear() {
		picture.setImage(null);
		shown(false);
		placeholder.setText(EMPTY);
	}

	/** Показва подадените JPEG байтове. */
	void show(byte[] jpegBytes) {
		picture.setImage(new Image(new ByteArrayInputStream(jpegBytes)));
		shown(true);
	}

	/** Дали в момента се показва снимка. */
	boolean hasPhoto() {
		// Picture visibility is the flag that shown maintains, so this stays in step with the
		// delete button.
		return picture.isVisible();
	}

	private void shown(boolean photo) {
		picture.setVisible(photo);
		picture.setManaged(photo);
		placeholder.setVisible(!photo);
		placeholder.setManaged(!photo);
		delete.setVisible(photo);
		delete.setManaged(photo);
	}

	/** Избира файл, компресира го до JPEG и го качва за текущия артикул. */
	private void choose() {
		UUID articleId = host.articleId();
		// An article without an id has not been saved yet, so there is nothing to attach the photo
		// to.
		if (articleId == null) {
			host.say("Запази артикула, преди да качиш снимка.", true);
			return;
		}
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Избери снимка на артикула");
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Изображения",
				"*.jpg", "*.jpeg", "*.jfif", "*.png", "*.bmp", "*.gif", "*.tif", "*.tiff", "*.webp"));
		File file = chooser.showOpenDialog(host.window());
		// Null means the dialog was cancelled.
		if (file == null) return;
		final byte[] jpegBytes;
		try {
			// Compression runs on the calling thread before the upload starts, and any IOException
			// is reported with the same not-an-image message.
			jpegBytes = ImageCompression.toCompressedJpeg(file);
		} catch (IOException ex) {
			host.say("Файлът не е разпознат като изображение.", true);
			return;
		}
		host.call(() -> api.postFile("/api/products/" + articleId + "/image",
						jpegBytes, "photo.jpg", "image/jpeg", ArticleResponse.class),
				response -> {
					host.say("Снимката е качена.", false);
					// Показва се само ако междувременно не е избран друг артикул.
					if (articleId.equals(host.articleId())) show(jpegBytes);
				},
				error -> host.say(error, true));
	}

	private void delete() {
		UUID articleId = host.articleId();
		if (articleId == null) return;
		// Deletion needs a confirmed prompt; without an article id the action does nothing.
		if (!host.confirm("Да се изтрие ли снимката на артикула?")) return;
		host.call(() -> api.delete("/api/products/" + articleId + "/image", null, ArticleResponse.class),
				response -> {
					// The view is cleared only if the same article is still selected, but the
					// success message is shown either way.
					if (articleId.equals(host.articleId())) clear();
					host.say("Снимката е изтрита.", false);
				},
				error -> host.say(error, true));
	}
}
