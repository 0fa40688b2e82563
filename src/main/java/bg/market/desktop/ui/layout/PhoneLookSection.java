/*
 * Lets the shop owner edit how the manager's phone app looks and shows a live preview of it beside
 * the settings. A single PhoneLookForm holds every setting: widget handlers write into it through
 * changed(), fill() copies it back into the widgets, and drawPhone() rebuilds the whole preview
 * from it after each edit. load() and save() talk to PhoneLookStore on daemon threads and hand
 * their results back to the JavaFX thread with Platform.runLater. The stored hash from the last
 * load or save goes with the next save, so the store can refuse a save made against an older
 * version.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.ui.looks.ModuleLookStore;
import bg.market.desktop.ui.looks.PhoneLookStore;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

/**
 * "Телефон на управителя": how the shop-owner app looks from inside -
 * its colours, its tab bar and the figures it shows on the dashboard.
 * The right-hand side draws that phone, live, as the settings change.
 *
 * <p>The look is kept through a {@link PhoneLookStore} and saved against
 * the version it was loaded from.
 */
public final class PhoneLookSection extends BorderPane {

    /**
     * Public key for this section.
     */
    public static final String SECTION = "phone";

    /**
     * Size of the preview screen; the dark frame adds 10 px of padding on each side, so the frame
     * is 320 by 620.
     */
    private static final double PHONE_W = 300;
    private static final double PHONE_H = 600;

    private final PhoneLookStore store;
    /**
     * The settings being edited. Load, the defaults button and a preset choice all replace or
     * reset it; every widget reads from and writes into it.
     */
    private PhoneLookForm form = new PhoneLookForm();
    /**
     * Hash of the document this form was loaded from or last saved as, sent with each save; null
     * while the store has nothing saved.
     */
    private String baseSha256;
    /**
     * True while fill() is pushing form values into the widgets. Setting a value fires the same
     * handlers a user edit would, and this flag stops them from writing half-filled values back
     * into the form.
     */
    private boolean filling;

    private final Label status = new Label();
    private final ComboBox<String> preset = new ComboBox<>();
    private final ComboBox<String> scale = new ComboBox<>();
    private final ComboBox<String> density = new ComboBox<>();
    private final CheckBox bold = new CheckBox("Сумите удебелени");
    private final TextField title = new TextField();
    private final VBox colourRows = new VBox(4);
    private final VBox tabRows = new VBox(4);
    private final VBox cardRows = new VBox(4);
    private final ImageView logoView = new ImageView();
    private final StackPane phone = new StackPane();
    private final Button save = new Button("Запази");

    public PhoneLookSection(ApiClient api) {
        // The second argument is passed as null.
        this.store = new PhoneLookStore(api, null);
        getStyleClass().add("phone-look-section");
        setPadding(new Insets(8));

        PhoneLookForm.PRESET_NAMES.values().forEach(preset.getItems()::add);
        // Maps the shown preset name back to its key by searching the name map; a name that
        // matches nothing falls back to "LIGHT". fill() then reloads every widget from the reset
        // form.
        preset.setOnAction(e -> {
            if (filling) return;
            String key = PhoneLookForm.PRESET_NAMES.entrySet().stream()
                    .filter(en -> en.getValue().equals(preset.getValue()))
                    .map(Map.Entry::getKey).findFirst().orElse("LIGHT");
            form.usePreset(key);
            fill();
        });
        scale.getItems().addAll(PhoneLookForm.SCALE_NAMES);
        // An empty selection has index -1, so it is clamped to 0 and becomes the first scale.
        scale.setOnAction(e -> changed(() ->
                form.textScale = PhoneLookForm.SCALES[Math.max(0, scale.getSelectionModel().getSelectedIndex())]));
        density.getItems().addAll(PhoneLookForm.DENSITY_NAMES);
        density.setOnAction(e -> changed(() ->
                form.density = PhoneLookForm.DENSITIES.get(Math.max(0, density.getSelectionModel().getSelectedIndex()))));
        bold.setOnAction(e -> changed(() -> form.boldAmounts = bold.isSelected()));
        title.setPromptText("Име на магазина (по подразбиране - името на телефона)");
        // The listener fires on every keystroke, so the preview follows the title as it is typed.
        title.textProperty().addListener((o, a, v) -> changed(() -> form.title = v));

        Button pickLogo = new Button("Избери лого…");
        pickLogo.setOnAction(e -> pickLogo());
        Button dropLogo = new Button("Махни логото");
        // Clearing the logo also clears the small logo view, because changed() refreshes it from
        // form.logo.
        dropLogo.setOnAction(e -> changed(() -> form.logo = null));
        logoView.setFitHeight(40);
        logoView.setPreserveRatio(true);

        GridPane general = grid();
        row(general, 0, "Тема", preset);
        row(general, 1, "Размер на текста", scale);
        row(general, 2, "Разстояния", density);
        row(general, 3, "", bold);
        row(general, 4, "Заглавие", title);
        row(general, 5, "Лого", new HBox(8, logoView, pickLogo, dropLogo));

        VBox settings = new VBox(8,
                pane("Общи", general, true),
                pane("Цветове", colourRows, true),
                pane("Функции - раздел, меню ⋮ или карта на Табло (ред, име)", tabRows, false),
                pane("Табло - карти (ред, показана)", cardRows, false));
        ScrollPane left = new ScrollPane(settings);
        left.setFitToWidth(true);
        left.setPrefWidth(520);

        save.getStyleClass().add("accent");
        save.setOnAction(e -> save());
        Button defaults = new Button("По подразбиране");
        defaults.setOnAction(e -> {
            // Only the local form is reset. baseSha256 is left alone, so the next save still goes
            // against the version that was loaded.
            form = new PhoneLookForm();
            fill();
            status.setText("Видът на приложението по подразбиране - натисни „Запази“, "
                    + "за да го върнеш в магазина.");
        });
        Button reload = new Button("Опресни");
        reload.setOnAction(e -> load());
        status.setWrapText(true);
        HBox actions = new HBox(8, save, defaults, reload, status);
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.setPadding(new Insets(0, 0, 8, 0));
        HBox.setHgrow(status, Priority.ALWAYS);

        VBox right = new VBox(6, new Label("Така ще изглежда на телефона:"), phone);
        right.setAlignment(Pos.TOP_CENTER);
        right.setPadding(new Insets(0, 0, 0, 16));

        setTop(actions);
        setCenter(left);
        setRight(right);

        // fill() first shows the defaults at once; load() replaces them when the store answers.
        fill();
        load();
    }

    // ---- store ------------------------------------------------------------------

    private void load() {
        status.setText("Зарежда се изгледът на телефона…");
        // The store is read off the JavaFX thread so the window stays responsive. Widgets and
        // fields are only touched inside Platform.runLater.
        Thread t = new Thread(() -> {
            try {
                Optional<ModuleLookStore.Saved> saved = store.current();
                PhoneLookForm loaded = saved.isPresent()
                        ? PhoneLookForm.fromJson(saved.get().document()) : new PhoneLookForm();
                Platform.runLater(() -> {
                    form = loaded;
                    baseSha256 = saved.map(ModuleLookStore.Saved::sha256).orElse(null);
                    fill();
                    status.setText(saved.isPresent()
                            ? "Изгледът на магазина"
                                    + (saved.get().updatedBy() == null ? "" : ", запазен от " + saved.get().updatedBy()) + "."
                            : "Магазинът още няма свой изглед на телефона - телефоните са с вида по подразбиране.");
                });
            } catch (Exception e) {
                // On failure the form and base hash stay as they were; only the message is shown.
                Platform.runLater(() -> status.setText(e.getMessage()));
            }
        }, "phone-look-load");
        t.setDaemon(true);
        t.start();
    }

    private void save() {
        // The app needs at least one tab and one visible dashboard card, so the save is refused
        // here before anything is sent.
        if (form.features.stream().noneMatch(r -> r.tab)) {
            status.setText("Остави поне една функция като раздел.");
            return;
        }
        if (form.cards.stream().noneMatch(r -> r.shown)) {
            status.setText("Остави поне една карта на таблото.");
            return;
        }
        // Serialised on the JavaFX thread before the worker starts, so edits made while saving do
        // not change what is sent.
        String document = form.toJson();
        // Disabled until the answer arrives, so a second save cannot start with a stale base hash.
        save.setDisable(true);
        status.setText("Запазва се…");
        Thread t = new Thread(() -> {
            PhoneLookStore.Result result = store.save(document, baseSha256);
            Platform.runLater(() -> {
                save.setDisable(false);
                if (result.saved() != null) {
                    // Later saves are based on the version just written.
                    baseSha256 = result.saved().sha256();
                    status.setText("Запазено. Телефоните ще го вземат при следващото отваряне на приложението.");
                } else if (result.conflict()) {
                    // A conflict means the stored look moved on since it was loaded; the user is
                    // told to reload and redo the changes.
                    status.setText(result.refused() + " Натисни „Опресни“, за да видиш промените, и нагласи отново.");
                } else {
                    status.setText(result.refused());
                }
            });
        }, "phone-look-save");
        t.setDaemon(true);
        t.start();
    }

    private void pickLogo() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Лого за телефона");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Картинки", "*.png", "*.jpg", "*.jpeg"));
        File file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) return;
        try {
            // The file goes through LogoScaler.prepare first; its PNG is then shrunk below.
            LogoScaler.Picture picture = LogoScaler.prepare(Files.readAllBytes(file.toPath()));
            // Scaled down step by step until the PNG fits in 32 KB.
            byte[] png = null;
            // Tries ever smaller longest sides and stops at the first PNG of at most 32768 bytes.
            // For example, if the 160 px version is 40 KB and the 128 px one is 30 KB, the 128 px
            // one is kept. If even 64 px is too big, the logo is refused.
            for (int side : new int[] { 160, 128, 96, 64 }) {
                png = shrink(picture.png(), side);
                if (png.length <= 32768) break;
            }
            if (png == null || png.length > 32768) {
                status.setText("Логото е твърде сложно за телефона - избери по-проста картинка.");
                return;
            }
            // The logo is kept in the form as Base64 text, so it travels inside the JSON document.
            String b64 = Base64.getEncoder().encodeToString(png);
            changed(() -> form.logo = b64);
        } catch (Exception e) {
            status.setText("Логото не може да се прочете: " + e.getMessage());
        }
    }

    /** The same picture, scaled down to at most {@code maxSide} on the longest edge. */
    static byte[] shrink(byte[] png, int maxSide) throws Exception {
        // k never exceeds 1, so pictures are only ever made smaller. An 800 by 400 picture with
        // maxSide 160 gets k = 0.2 and becomes 160 by 80; a 100 by 50 one keeps its size.
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(png));
        double k = Math.min(1.0, (double) maxSide / Math.max(source.getWidth(), source.getHeight()));
        // The floor of 1 keeps very thin pictures valid: 1000 by 2 at 64 gives k = 0.064, and the
        // height rounds to 0, which becomes 1.
        int w = Math.max(1, (int) Math.round(source.getWidth() * k));
        int h = Math.max(1, (int) Math.round(source.getHeight() * k));
        // An ARGB target keeps the picture's transparency in the written PNG.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }

    // ---- form <-> widgets ------------------------------------------------------------

    private void changed(Runnable change) {
        // Ignored while fill() is running, so programmatic widget updates never write back into
        // the form.
        if (filling) return;
        change.run();
        // The logo view and the preview are both refreshed after every edit, whichever field
        // changed.
        logoView.setImage(form.logo == null ? null : image(form.logo));
        drawPhone();
    }

    private void fill() {
        filling = true;
        try {
            preset.setValue(PhoneLookForm.presetOf(form.preset));
            // Picks the SCALES entry closest to the stored scale, so a value saved between two
            // choices still selects one. The guess starts at index 1, and the strict comparison
            // keeps the earlier index on a tie.
            int s = 1;
            for (int i = 0; i < PhoneLookForm.SCALES.length; i++) {
                if (Math.abs(PhoneLookForm.SCALES[i] - form.textScale)
                        < Math.abs(PhoneLookForm.SCALES[s] - form.textScale)) s = i;
            }
            scale.getSelectionModel().select(s);
            // An unknown density selects the first choice in the list; the form value itself is
            // not changed here.
            density.getSelectionModel().select(Math.max(0, PhoneLookForm.DENSITIES.indexOf(form.density)));
            bold.setSelected(form.boldAmounts);
            title.setText(form.title == null ? "" : form.title);
            logoView.setImage(form.logo == null ? null : image(form.logo));
            // Colour rows are rebuilt each time, so their pickers and text fields always show the
            // current form's colours.
            colourRows.getChildren().setAll(PhoneLookForm.COLOURS.stream().map(this::colourRow).toList());
            tabRowsFill();
            cardRowsFill();
        } finally {
            // Cleared in finally so a failing widget update cannot leave all edits ignored.
            filling = false;
        }
        drawPhone();
    }

    private Node colourRow(PhoneLookForm.ColourKey key) {
        // The text field shows the stored value as it is, while the picker falls back to the
        // default when that value is not valid hex.
        String hex = form.colors.getOrDefault(key.key(), key.defaultHex());
        ColorPicker picker = new ColorPicker(Color.web(PhoneLookForm.hex(hex) ? hex : key.defaultHex()));
        picker.setPrefWidth(60);
        TextField code = new TextField(hex.toUpperCase(Locale.ROOT));
        code.setPrefColumnCount(7);
        // The picker's choice is turned into #RRGGBB and copied into the text field so the two
        // always agree.
        picker.setOnAction(e -> {
            String value = toHex(picker.getValue());
            code.setText(value);
            changed(() -> form.colors.put(key.key(), value));
        });
        code.setOnAction(e -> commitHex(key, picker, code));
        // Losing focus commits the text as well, not only pressing Enter.
        code.focusedProperty().addListener((o, was, now) -> {
            if (!now) commitHex(key, picker, code);
        });
        Label name = new Label(key.label());
        name.setPrefWidth(240);
        HBox row = new HBox(8, name, picker, code);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private void commitHex(PhoneLookForm.ColourKey key, ColorPicker picker, TextField code) {
        String value = code.getText().strip();
        // A missing # is added, so "0e2233" becomes "#0e2233" and then "#0E2233" below.
        if (!value.startsWith("#")) value = "#" + value;
        if (!PhoneLookForm.hex(value)) {
            // Invalid text is replaced by the stored or default colour and the form is left
            // unchanged.
            code.setText(form.colors.getOrDefault(key.key(), key.defaultHex()));
            status.setText("Цветът е във вида #RRGGBB, напр. #0E2233.");
            return;
        }
        String v = value.toUpperCase(Locale.ROOT);
        code.setText(v);
        picker.setValue(Color.web(v));
        changed(() -> form.colors.put(key.key(), v));
    }

    private void tabRowsFill() {
        tabRows.getChildren().clear();
        List<PhoneLookForm.FeatureRow> rows = form.features;
        for (int i = 0; i < rows.size(); i++) {
            PhoneLookForm.FeatureRow row = rows.get(i);
            final int index = i;
            // Each row edits its FeatureRow object directly, so order and settings live in
            // form.features itself.
            Label what = new Label(PhoneLookForm.FEATURES.get(row.id));
            what.setPrefWidth(110);

            TextField name = new TextField(row.title == null ? "" : row.title);
            name.setPromptText("друго име");
            name.setPrefColumnCount(8);
            // Because this list is rebuilt after each move, the row captured here always belongs
            // to the line being shown.
            name.textProperty().addListener((o, a, v) -> changed(() -> row.title = v));

            CheckBox tab = new CheckBox("Раздел");
            tab.setSelected(row.tab);
            tab.setOnAction(e -> changed(() -> row.tab = tab.isSelected()));
            CheckBox menu = new CheckBox("Меню");
            menu.setSelected(row.menu);
            menu.setOnAction(e -> changed(() -> row.menu = menu.isSelected()));
            CheckBox card = new CheckBox("Табло");
            card.setSelected(row.dashboard);
            // Features that cannot be a card keep a disabled box; drawPhone also checks canBeCard,
            // so a stale dashboard flag is not shown.
            card.setDisable(!row.canBeCard());
            card.setOnAction(e -> changed(() -> row.dashboard = card.isSelected()));

            // Moving a row rebuilds the whole list so every line's index and button states match
            // the new order.
            HBox line = new HBox(6, what, name, tab, menu, card, moveButtons(rows, index, this::tabRowsFill));
            line.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(name, Priority.ALWAYS);
            tabRows.getChildren().add(line);
        }
        drawPhone();
    }

    private void cardRowsFill() {
        cardRows.getChildren().clear();
        List<PhoneLookForm.CardRow> rows = form.cards;
        for (int i = 0; i < rows.size(); i++) {
            PhoneLookForm.CardRow row = rows.get(i);
            final int index = i;
            // The card's label comes from the CARDS name map for the row id.
            CheckBox shown = new CheckBox(PhoneLookForm.CARDS.get(row.id));
            shown.setSelected(row.shown);
            shown.setOnAction(e -> changed(() -> row.shown = shown.isSelected()));
            Region gap = new Region();
            HBox.setHgrow(gap, Priority.ALWAYS);
            HBox line = new HBox(6, shown, gap, moveButtons(rows, index, this::cardRowsFill));
            line.setAlignment(Pos.CENTER_LEFT);
            cardRows.getChildren().add(line);
        }
        drawPhone();
    }

    /**
     * Swaps the row with its neighbour by removing it and reinserting it one place over. With rows
     * A, B, C and index 2, up gives A, C, B. The first row cannot move up and the last cannot move
     * down. Moves skip changed(); the refill redraws the preview itself.
     */
    private <T> Node moveButtons(List<T> rows, int index, Runnable refill) {
        Button up = new Button("▲");
        up.setDisable(index == 0);
        up.setOnAction(e -> {
            rows.add(index - 1, rows.remove(index));
            refill.run();
        });
        Button down = new Button("▼");
        down.setDisable(index == rows.size() - 1);
        down.setOnAction(e -> {
            rows.add(index + 1, rows.remove(index));
            refill.run();
        });
        return new HBox(2, up, down);
    }

    // ---- preview --------------------------------------------------------------

    private String c(String key) {
        // Uses the form's colour only if it is valid hex, then the key's default, and "#000000"
        // for a key missing from COLOURS.
        String v = form.colors.get(key);
        return PhoneLookForm.hex(v) ? v
                : PhoneLookForm.COLOURS.stream().filter(k -> k.key().equals(key))
                        .findFirst().map(PhoneLookForm.ColourKey::defaultHex).orElse("#000000");
    }

    /** Draws the phone as the app will look from inside - the tab bar and the dashboard. */
    void drawPhone() {
        // Every font size in the preview is multiplied by this scale.
        double f = form.textScale;
        // COMPACT spacing is 6, ROOMY 14, and any other value 10; the same gap is used between
        // cards and around the screen edge.
        double gap = "COMPACT".equals(form.density) ? 6 : "ROOMY".equals(form.density) ? 14 : 10;

        VBox screen = new VBox(gap);
        screen.setPadding(new Insets(gap));
        screen.setStyle("-fx-background-color: " + c("ground") + ";");

        HBox bar = new HBox(8);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(10, 10, 10, 12));
        bar.setStyle("-fx-background-color: " + c("bar") + ";");
        if (form.logo != null) {
            ImageView logo = new ImageView(image(form.logo));
            logo.setFitHeight(26);
            logo.setPreserveRatio(true);
            bar.getChildren().add(logo);
        }
        // A blank title shows the default app title instead.
        String shownTitle = form.title == null || form.title.isBlank()
                ? "Телефон на управителя" : form.title.strip();
        VBox titles = new VBox(text(shownTitle, 14 * f, c("barText"), true),
                text("Отдалечено · " + firstTab(), 10 * f, c("barText"), false));
        titles.getChildren().get(1).setOpacity(0.78);
        bar.getChildren().add(titles);

        // Shown dashboard cards come first in their list order, then any features placed on the
        // dashboard, in feature order.
        for (PhoneLookForm.CardRow card : form.cards) {
            if (card.shown) screen.getChildren().add(card(card.id, f));
        }
        for (PhoneLookForm.FeatureRow feature : form.features) {
            if (feature.dashboard && feature.canBeCard()) {
                screen.getChildren().add(featureCard(feature, f));
            }
        }

        HBox nav = new HBox();
        nav.setStyle("-fx-background-color: " + c("surface") + "; -fx-border-color: "
                + c("border") + "; -fx-border-width: 1 0 0 0;");
        boolean first = true;
        for (PhoneLookForm.FeatureRow tab : form.features) {
            if (!tab.tab) continue;
            // Only the first tab is drawn in the accent colour and bold, as if selected.
            Label label = text(tabTitle(tab), 10 * f,
                    first ? c("accentText") : c("textMuted"), first);
            StackPane cell = new StackPane(label);
            cell.setPadding(new Insets(10, 2, 10, 2));
            HBox.setHgrow(cell, Priority.ALWAYS);
            cell.setMaxWidth(Double.MAX_VALUE);
            nav.getChildren().add(cell);
            first = false;
        }

        ScrollPane middle = new ScrollPane(screen);
        middle.setFitToWidth(true);
        // Scrollbars are hidden so the preview looks like a phone screen rather than a desktop
        // pane.
        middle.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        middle.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        middle.setStyle("-fx-background: " + c("ground") + "; -fx-background-color: " + c("ground") + ";");

        BorderPane body = new BorderPane(middle, bar, null, nav, null);
        body.setPrefSize(PHONE_W, PHONE_H);
        body.setMaxSize(PHONE_W, PHONE_H);
        // The rounded clip cuts the square corners of the bar and tab strip to match the frame.
        Rectangle clip = new Rectangle(PHONE_W, PHONE_H);
        clip.setArcWidth(28);
        clip.setArcHeight(28);
        body.setClip(clip);

        StackPane frame = new StackPane(body);
        frame.setPadding(new Insets(10));
        frame.setStyle("-fx-background-color: #1F2937; -fx-background-radius: 24;");
        frame.setMaxSize(PHONE_W + 20, PHONE_H + 20);

        // The old preview is replaced whole on every redraw; nothing from the previous drawing is
        // reused.
        phone.getChildren().setAll(frame);
    }

    private String firstTab() {
        return form.features.stream().filter(t -> t.tab).findFirst()
                .map(this::tabTitle).orElse("");
    }

    private String tabTitle(PhoneLookForm.FeatureRow tab) {
        // A blank custom name falls back to the feature's name from the FEATURES map, the same
        // rule as the tab bar.
        return tab.title == null || tab.title.isBlank()
                ? PhoneLookForm.FEATURES.get(tab.id) : tab.title.strip();
    }

    /** The dashboard card of a feature placed on the dashboard. */
    private Node featureCard(PhoneLookForm.FeatureRow feature, double f) {
        VBox card = new VBox(4);
        card.setPadding(new Insets(10));
        card.setStyle("-fx-background-color: " + c("surface") + "; -fx-border-color: "
                + c("border") + "; -fx-background-radius: 8; -fx-border-radius: 8;");
        card.getChildren().add(text(tabTitle(feature), 13 * f, c("textStrong"), true));
        // Only LEAVES gets sample lines; other features show just their title and the open link.
        if ("LEAVES".equals(feature.id)) {
            card.getChildren().addAll(
                    pair("Георги Иванов", "в отпуск до 28.10", f, false),
                    pair("Петя Колева", "след 2 дни", f, false));
        }
        card.getChildren().add(text("Отвори →", 11 * f, c("accentText"), true));
        return card;
    }

    private Node card(String id, double f) {
        VBox card = new VBox(4);
        card.setPadding(new Insets(10));
        card.setStyle("-fx-background-color: " + c("surface") + "; -fx-border-color: "
                + c("border") + "; -fx-background-radius: 8; -fx-border-radius: 8;");
        // Only amounts passed this flag follow the bold setting; the others are always bold.
        boolean bold = form.boldAmounts;
        switch (id) {
            case "REVENUE" -> card.getChildren().addAll(
                    text("Оборот · днес", 11 * f, c("textMuted"), false),
                    text("2 378,60 €", 26 * f, c("accentText"), true));
            case "TOGETHER" -> card.getChildren().addAll(
                    text("Купувани заедно", 13 * f, c("textStrong"), true),
                    text("Хляб Добруджа + Кисело мляко", 11 * f, c("text"), false),
                    text("в 42 сметки заедно", 10 * f, c("textMuted"), false),
                    text("Бира Загорка + Чипс Lays", 11 * f, c("text"), false),
                    text("в 27 сметки заедно", 10 * f, c("textMuted"), false),
                    text("Цялата справка →", 11 * f, c("accentText"), true));
            case "CASH" -> card.getChildren().addAll(
                    text("Каса", 13 * f, c("textStrong"), true),
                    pair("Фискален оборот", "2 210,20 €", f, true),
                    pair("Нефискален оборот · 3 бона", "168,40 €", f, true, c("wait")),
                    pair("Общо", "2 378,60 €", f, true, c("accentText")),
                    pair("Служебно въведени", "+50,00 €", f, bold),
                    pair("Служебно извадени", "-200,00 €", f, bold, c("urgent")),
                    pair("Пари в касите сега", "1 252,30 €", f, true));
            case "FIGURES" -> card.getChildren().addAll(
                    pair("Сметки", "148", f, true),
                    pair("Среден бон", "16,07 €", f, true),
                    pair("Печалба · 24,5 %", "583,40 €", f, true),
                    pair("Връщания · 2", "6,40 €", f, bold, c("urgent")));
            case "PAYMENTS" -> card.getChildren().addAll(
                    text("По начин на плащане", 13 * f, c("textStrong"), true),
                    pair("В брой · 97 сметки", "1 402,30 €", f, bold),
                    pair("С карта · 51 сметки", "976,30 €", f, bold));
            case "CASHIERS" -> card.getChildren().addAll(
                    text("По оператор", 13 * f, c("textStrong"), true),
                    pair("Мария Петрова", "1 310,20 €", f, bold),
                    pair("Иван Георгиев", "1 068,40 €", f, bold));
            case "HOURS" -> {
                HBox bars = new HBox(3);
                bars.setAlignment(Pos.BOTTOM_LEFT);
                // Sample heights for twelve bars; the bar at index 10 is drawn fully opaque and
                // the rest at 45 % opacity.
                int[] h = { 20, 46, 40, 34, 38, 58, 30, 24, 28, 42, 64, 44 };
                for (int i = 0; i < h.length; i++) {
                    Rectangle r = new Rectangle(14, h[i]);
                    r.setFill(Color.web(c("accent")).deriveColor(0, 1, 1, i == 10 ? 1.0 : 0.45));
                    bars.getChildren().add(r);
                }
                card.getChildren().addAll(text("По часове", 13 * f, c("textStrong"), true), bars);
            }
            case "TOP" -> card.getChildren().addAll(
                    text("Топ 5 артикула по оборот", 13 * f, c("textStrong"), true),
                    pair("Хляб Добруджа 650 г", "153,60 €", f, true),
                    pair("Кисело мляко 400 г", "102,06 €", f, true));
            // An unknown card id still gets an empty styled card.
            default -> { }
        }
        return card;
    }

    private Node pair(String label, String value, double f, boolean strong) {
        // Values default to the strong text colour.
        return pair(label, value, f, strong, c("textStrong"));
    }

    private Node pair(String label, String value, double f, boolean strong, String valueColour) {
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        // The growing gap pushes the value to the right edge of the card.
        HBox row = new HBox(text(label, 11 * f, c("textMuted"), false), gap,
                text(value, 11 * f, valueColour, strong));
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static Label text(String value, double size, String colour, boolean bold) {
        Label label = new Label(value);
        // Locale.ROOT keeps a dot as the decimal mark that CSS needs: 14 × 1.1 gives "15.4px" in
        // every locale.
        label.setStyle("-fx-font-size: " + String.format(Locale.ROOT, "%.1f", size)
                + "px; -fx-text-fill: " + colour + ";"
                + (bold ? " -fx-font-weight: bold;" : ""));
        return label;
    }

    // ---- plumbing ----------------------------------------------------------------

    private static Image image(String base64) {
        try {
            // Text that is not valid Base64 yields null, which shows no picture.
            return new Image(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String toHex(Color colour) {
        // Each channel from 0 to 1 is scaled to 0 to 255 and rounded, and alpha is dropped. Red
        // 1.0, green 0.5, blue 0 gives 255, 128, 0, that is "#FF8000".
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                (int) Math.round(colour.getRed() * 255),
                (int) Math.round(colour.getGreen() * 255),
                (int) Math.round(colour.getBlue() * 255));
    }

    private static GridPane grid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(6);
        return grid;
    }

    private static void row(GridPane grid, int row, String label, Node control) {
        // Labels go in column 0 and controls in column 1; the control takes the extra width.
        grid.add(new Label(label), 0, row);
        grid.add(control, 1, row);
        GridPane.setHgrow(control, Priority.ALWAYS);
    }

    private static TitledPane pane(String title, Node content, boolean open) {
        TitledPane pane = new TitledPane(title, content);
        pane.setExpanded(open);
        return pane;
    }

    /**
     * Returns the live form, not a copy.
     */
    PhoneLookForm form() {
        return form;
    }
}
