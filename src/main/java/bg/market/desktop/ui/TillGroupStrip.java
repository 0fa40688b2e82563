package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillSideEffects;
import bg.market.desktop.ui.till.TillWindowFrame;

import com.fasterxml.jackson.databind.JavaType;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * The row of quick-group tabs («Всички» first, then the groups chosen for the till). Selecting a
 * tab asks the host to load that group's tiles. The strip is paged by whole groups; with squares
 * on, the tab widths are exact integer shares of the page ({@link ExactGridPane#exactShares}).
 */
final class TillGroupStrip {

    interface Host {
        TillMetrics metrics();

        Scene scene();

        <T> void runAsync(Supplier<T> backgroundWork, Consumer<T> onSuccess, Consumer<String> onError);

        void showStatus(String message, boolean error);

        void loadTiles(ArticleGroupResponse group);

        /** Whether the numeric keypad is in front — it goes away once a tab is picked. */
        boolean keypadShown();

        void showRightHalf(boolean keypadVisible);
    }

    private final Host host;
    private final ApiClient api;
    private final TillSideEffects effects;
    private final Runnable openArticlesModule;

    private final HBox groupTabsRow;
    private final ScrollPane groupTabsScroll;
    private Timeline groupTabsSlide;

    /** The saved group choice, read live: the picker below writes it, the built tabs read it. */
    private QuickGroupSettings quickGroups;

    TillGroupStrip(Host host, ApiClient api, TillSideEffects effects,
                   Runnable openArticlesModule, QuickGroupSettings quickGroups) {
        this.host = host;
        this.api = api;
        this.effects = effects;
        this.openArticlesModule = openArticlesModule;
        this.quickGroups = quickGroups;
        this.groupTabsRow = new HBox(metrics().gap());
        this.groupTabsScroll = new ScrollPane(groupTabsRow);
    }

    /** The tab strip. */
    HBox groupTabsRow() {
        return groupTabsRow;
    }

    ScrollPane groupTabsScroll() {
        return groupTabsScroll;
    }

    /** The latest strip glide, or null before the first one. */
    Timeline groupTabsSlide() {
        return groupTabsSlide;
    }

    private TillMetrics metrics() {
        return host.metrics();
    }

    private Scene scene() {
        return host.scene();
    }

    private <T> void runAsync(Supplier<T> backgroundWork, Consumer<T> onSuccess) {
        host.runAsync(backgroundWork, onSuccess, error -> showStatus(error, true));
    }

    private void showStatus(String message, boolean error) {
        host.showStatus(message, error);
    }

    private void loadTiles(ArticleGroupResponse group) {
        host.loadTiles(group);
    }

    private void showRightHalf(boolean keypadVisible) {
        host.showRightHalf(keypadVisible);
    }

    private <T> JavaType listType(Class<T> element) {
        return api.objectMapper().getTypeFactory()
                .constructCollectionType(java.util.List.class, element);
    }

    private final ToggleGroup groupTabGroup = new ToggleGroup();

    /** The strip target the last group scroll asked for — arrow taps stack up against this while a glide runs. */
    private double pendingGroupOffset;

    /**
     * Brings the picked tab onto the page. The strip is paged by whole groups, so the arrows and
     * a drag can leave the chosen tab off screen — glide the strip to the page stop that holds
     * the picked one.
     */
    void revealPickedGroup() {
        var pad = groupTabsRow.getPadding();
        for (Node child : groupTabsRow.getChildren()) {
            if (child instanceof ToggleButton tab && tab.isSelected()) {
                // Measured from the row's content edge so that it is comparable with the offsets
                // in groupPageStops, which leave out the left padding.
                double left = tab.getLayoutX() + tab.getLayoutBounds().getMinX() - pad.getLeft();
                double page = 0;
                for (double stop : groupPageStops()) {
                    // The last stop at or left of the tab's start, within half a pixel, is the
                    // page that shows the tab at its left edge.
                    if (stop <= left + 0.5) page = stop;
                }
                glideGroupStrip(page);
                return;
            }
        }
    }

    /** The page arrow for the quick-group tabs. {@code direction}: -1 left, 1 right. */
    HBox groupArrow(String text, int direction) {
        Button arrow = new Button(text);
        arrow.setOnAction(e -> scrollGroupTabs(direction));
        arrow.setFocusTraversable(false);
        TillLayout.Band groups = metrics().band("GROUP_STRIP");
        int width = (int) groups.number("arrowWidth");
        arrow.setStyle("-fx-padding: 0; -fx-min-width: " + width + "px; -fx-pref-width: " + width + "px; -fx-max-width: " + width + "px; "
                + "-fx-min-height: " + metrics().groupHeight() + "px; -fx-pref-height: " + metrics().groupHeight() + "px; "
                + "-fx-max-height: " + metrics().groupHeight() + "px; "
                + "-fx-background-color: " + metrics().css(groups.colour("tab")) + "; "
                + "-fx-text-fill: " + metrics().css(groups.text()) + "; -fx-font-weight: bold; -fx-background-radius: 2;");
        SalesView.installHoverGrow(arrow, arrow, 1.04, true);
        HBox wrapper = new HBox(arrow);
        wrapper.setAlignment(Pos.TOP_LEFT);
        return wrapper;
    }

    /** Wires drag / wheel / touch paging and keeps the strip laid out to the page. */
    void wireGroupStripInput() {
        TouchScroll.paged(groupTabsScroll, Orientation.HORIZONTAL, new TouchScroll.Pager() {
            @Override public double scrollable() { return groupScrollable(); }
            @Override public double offset() { return groupOffset(); }
            @Override public void moveTo(double offset) {
                // A drag or wheel move stops any running glide, so the animation does not pull the
                // strip back.
                if (groupTabsSlide != null) groupTabsSlide.stop();
                double max = groupScrollable();
                // Clamped to 0..max before it is turned into a fraction. When nothing can scroll,
                // the move is ignored.
                if (max > 0) groupTabsScroll.setHvalue(Math.max(0, Math.min(max, offset)) / max);
            }
            @Override public void glideTo(double offset) { glideGroupStrip(offset); }
            @Override public List<Double> stops() { return groupPageStops(); }
            @Override public double next(double offset, int direction) { return pageTabEdge(offset, direction); }
            @Override public void step(int direction) { scrollGroupTabs(direction); }
        });
        // The first layout can run before the viewport has real bounds, so re-lay once the
        // strip gets its width (and whenever the width changes).
        groupTabsScroll.viewportBoundsProperty().addListener((obs, o, n) -> {
            // A null old value means the viewport is getting its first real bounds, so the tabs
            // are laid out then. After that they are laid out again only when the width changes,
            // not the height.
            if (o == null || o.getWidth() != n.getWidth()) layoutGroupTabs();
        });
    }

    /**
     * Loads the article groups at the till. «Всички» is always first, then the top-level groups
     * the quick-group settings keep visible (subgroups are skipped). «Всички» starts selected
     * and its tiles are loaded.
     */
    void loadGroupTabs() {
        runAsync(() -> (List<ArticleGroupResponse>) api.get("/api/article-groups", listType(ArticleGroupResponse.class)),
                groups -> {
                    // The whole strip is rebuilt on each load, so tabs for groups that were hidden
                    // or removed disappear.
                    groupTabsRow.getChildren().clear();
                    ToggleButton allTab = groupTab("Всички", null);
                    groupTabsRow.getChildren().add(allTab);
                    for (ArticleGroupResponse group : groups) {
                        if (!group.isSubgroup() && quickGroups.isVisible(group.id())) {
                            groupTabsRow.getChildren().add(groupTab(group.name(), group));
                        }
                    }
                    // The selection is set after all the tabs are added and before layout, so the
                    // style for «Всички» is applied as picked.
                    allTab.setSelected(true);
                    layoutGroupTabs();
                    // A null group stands for «Всички», which matches the tab created with a null
                    // group.
                    loadTiles(null);
                });
    }

    /**
     * Re-lays the group tabs for the square flag. Squares on, the viewport width is sliced into
     * {@code groupsPerPage} columns by the exact-share rule, so a page holds a whole number of
     * tabs and the row is a whole number of pages wide. Squares off, the tabs size to their own
     * text.
     */
    void layoutGroupTabs() {
        var tabs = groupTabsRow.getChildren();
        // Restyle first — this is also what applies the band's group look live.
        for (Node child : tabs) {
            if (child instanceof ToggleButton tab) applyGroupTabStyle(tab);
        }
        if (!metrics().groupsUnderSquares()) {
            for (Node child : tabs) {
                if (child instanceof Region tab) {
                    tab.setMinWidth(Region.USE_COMPUTED_SIZE);
                    tab.setPrefWidth(Region.USE_COMPUTED_SIZE);
                    tab.setMaxWidth(Region.USE_COMPUTED_SIZE);
                }
            }
            // Clears a minimum width left from an earlier squares-on layout, so the row shrinks
            // back to its tabs.
            groupTabsRow.setMinWidth(Region.USE_COMPUTED_SIZE);
            return;
        }
        var pad = groupTabsRow.getPadding();
        double inner = groupTabsScroll.getViewportBounds().getWidth() - pad.getLeft() - pad.getRight();
        // No width to share yet; the viewport listener runs this again once real bounds arrive.
        if (inner <= 0) return;
        // groupsPerPage equal columns share one page; every page repeats the same widths.
        int perPage = metrics().groupsPerPage();
        double[] weights = new double[perPage];
        java.util.Arrays.fill(weights, 100.0 / perPage);
        // Every column has the same weight, so a page of 4 gets 25 each. exactShares turns these
        // into integer widths that, with the gaps, fill exactly the inner width.
        double[] widths = ExactGridPane.exactShares(weights, inner, metrics().gap(), List.of(), true);
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i) instanceof Region tab) {
                // The pattern repeats for each page, so tab i takes the width of column i mod
                // perPage.
                double width = widths[i % perPage];
                tab.setMinWidth(width);
                tab.setPrefWidth(width);
                tab.setMaxWidth(width);
            }
        }
        // Rounded up, and at least 1. Example: 9 tabs at 4 per page give 3 pages, and the last
        // page is padded out by the row's minimum width.
        int pages = Math.max(1, (tabs.size() + perPage - 1) / perPage);
        // Every page spans inner plus one gap, minus the gap after the last page. This keeps each
        // page stop at a multiple of inner + gap even when the last page is not full.
        groupTabsRow.setMinWidth(pad.getLeft() + pages * (inner + metrics().gap()) - metrics().gap() + pad.getRight());
    }

    /**
     * The quick-group picker. Every top-level group is a checkbox; the ticked ones stand in the
     * strip. The "Редактиране в модул Артикули" button closes it and opens the articles module.
     */
    void showQuickGroupChooser() {
        // Without the dialog permission, nothing is fetched and no picker opens.
        if (!effects.allows(TillSideEffects.Effect.DIALOG, "quick groups")) return;
        runAsync(() -> (List<ArticleGroupResponse>) api.get("/api/article-groups", listType(ArticleGroupResponse.class)),
                groups -> {
                    if (groups.isEmpty()) {
                        showStatus("Още няма създадени групи.", true);
                        return;
                    }
                    VBox list = new VBox(6);
                    list.setPadding(new Insets(8));
                    java.util.Map<UUID, CheckBox> boxes = new java.util.LinkedHashMap<>();
                    for (ArticleGroupResponse group : groups) {
                        if (group.isSubgroup()) continue;
                        CheckBox box = new CheckBox(group.name());
                        box.setSelected(quickGroups.isVisible(group.id()));
                        boxes.put(group.id(), box);
                        list.getChildren().add(box);
                    }
                    ScrollPane scroll = new ScrollPane(list);
                    scroll.setFitToWidth(true);
                    scroll.setPrefViewportHeight(320);

                    Button all = new Button("Избери всички");
                    all.setOnAction(e -> boxes.values().forEach(b -> b.setSelected(true)));
                    Button none = new Button("Изчисти избора");
                    none.setOnAction(e -> boxes.values().forEach(b -> b.setSelected(false)));
                    Button edit = new Button("Редактиране в модул Артикули");
                    edit.setOnAction(e -> {
                        ((Button) e.getSource()).getScene().getWindow().hide();
                        openArticlesModule.run();
                    });
                    HBox quick = new HBox(8, all, none, edit);
                    quick.setPadding(new Insets(0, 8, 8, 8));

                    Dialog<ButtonType> dialog = new Dialog<>();
                    dialog.setTitle("Групи за бърз достъп");
                    dialog.setHeaderText("Отметни групите, които да стоят на лентата в Каса.");
                    dialog.getDialogPane().setContent(new VBox(scroll, quick));
                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
                    dialog.getDialogPane().setMinWidth(360);
                    // With no scene yet, the dialog opens without an owner window.
                    if (scene() != null) {
                        TillWindowFrame.own(dialog, scene().getWindow(), "quick-groups");
                    }
                    // Closing the dialog any way other than OK, including the edit button's hide,
                    // leaves the saved choice alone.
                    if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

                    // Only the unticked boxes are stored, as hidden ids. Groups the dialog never
                    // listed, such as subgroups, are not in the set.
                    java.util.Set<UUID> hidden = boxes.entrySet().stream()
                            .filter(e -> !e.getValue().isSelected())
                            .map(java.util.Map.Entry::getKey)
                            .collect(java.util.stream.Collectors.toCollection(
                                    java.util.LinkedHashSet::new));
                    // Saving the choice and reloading the strip need the groups-and-tiles permission.
                    if (!effects.allows(TillSideEffects.Effect.GROUPS_AND_TILES, "quick groups")) return;
                    quickGroups.setHidden(hidden);
                    loadGroupTabs();
                    showStatus("Лентата с групи е обновена.", false);
                });
    }

    /** What a group tab prints: the strip band's own text for this group if set, else the group's name. */
    private String groupText(String name) {
        Object own = metrics().band("GROUP_STRIP").props().get("text:" + name);
        // A blank override counts as unset, so the group's own name is shown.
        return own instanceof String text && !text.isBlank() ? text : name;
    }

    private ToggleButton groupTab(String name, ArticleGroupResponse group) {
        // Rounded up: a tab one pixel too narrow wraps its text mid-word.
        ToggleButton tab = new ToggleButton(groupText(name)) {
            @Override protected double computePrefWidth(double height) {
                return Math.ceil(super.computePrefWidth(height));
            }
            @Override protected double computeMinWidth(double height) {
                return Math.ceil(super.computeMinWidth(height));
            }
        };
        // Keeps the real group name, whatever the printed text.
        tab.getProperties().put("group-name", name);
        tab.setWrapText(true);
        tab.setTextAlignment(TextAlignment.CENTER);
        // Restyled whenever the selection changes.
        applyGroupTabStyle(tab);
        tab.selectedProperty().addListener((o, was, on) -> applyGroupTabStyle(tab));
        tab.setToggleGroup(groupTabGroup);
        tab.setFocusTraversable(false);
        SalesView.installHoverGrow(tab, tab, 1.06, true);
        tab.setOnAction(e -> {
            // Re-clicking the selected tab must not clear the selection.
            tab.setSelected(true);
            loadTiles(group);
            // Picking a tab hides the keypad so that the tiles show.
            if (host.keypadShown()) showRightHalf(false);
        });
        return tab;
    }

    /** Paints a group tab from the strip band's look, picked or not. */
    private void applyGroupTabStyle(ToggleButton tab) {
        boolean selected = tab.isSelected();
        String shape = "-fx-pref-height: " + metrics().groupHeight() + "px; -fx-min-height: "
                + metrics().groupHeight() + "px; -fx-max-height: " + metrics().groupHeight() + "px;";
        TillLayout.Band groups = metrics().band("GROUP_STRIP");
        String colours = "-fx-background-color: "
                + metrics().css(groups.colour(selected ? "picked" : "tab")) + "; "
                + "-fx-text-fill: " + metrics().css(groups.text()) + "; -fx-background-radius: 2; "
                + "-fx-font-weight: " + (!selected && !groups.flag("bold") ? "normal" : "bold")
                + "; -fx-font-size: " + TillMetrics.cssNumber(groups.number("fontSize")) + "px;";
        tab.setStyle(shape + colours);
    }

    /**
     * Pages the strip one step in {@code direction}. While a glide is running the step counts
     * from its target, so rapid arrow taps walk one page per tap.
     */
    private void scrollGroupTabs(int direction) {
        double max = groupScrollable();
        if (max <= 0) return;
        // While a glide runs, hvalue is still moving. Counting from the pending target lets three
        // quick taps move three pages rather than repeating the first one.
        double base = groupTabsSlide != null && groupTabsSlide.getStatus() == Animation.Status.RUNNING
                      ? pendingGroupOffset : groupOffset();
        glideGroupStrip(pageTabEdge(base, direction));
    }

    /** How far the strip may scroll: the row's width beyond the viewport. */
    private double groupScrollable() {
        // Can be zero or negative when every tab fits; callers treat anything at or below 0 as "no
        // scrolling".
        return groupTabsRow.getLayoutBounds().getWidth() - groupTabsScroll.getViewportBounds().getWidth();
    }

    /** The current strip offset, recovered from the ScrollPane — source of truth, never a stored copy of it. */
    private double groupOffset() {
        double max = groupScrollable();
        // hvalue is a 0..1 fraction of the scrollable width. Example: hvalue 0.25 with 800px
        // scrollable gives an offset of 200.
        return max <= 0 ? 0 : groupTabsScroll.getHvalue() * max;
    }

    private void glideGroupStrip(double target) {
        double max = groupScrollable();
        // Nothing is scrollable, or the row is narrower than the viewport. The glide is skipped,
        // which also keeps the division by max below from being by zero or a negative number.
        if (max <= 0) return;
        // Saved before the glide starts so scrollGroupTabs can count the next tap from this target
        // while the animation runs. Clamped to 0..max, so taps past either end stay at the end.
        pendingGroupOffset = Math.max(0, Math.min(max, target));
        // Only one glide runs at a time; a new target replaces the old one instead of two
        // timelines fighting over hvalue.
        if (groupTabsSlide != null) groupTabsSlide.stop();
        groupTabsSlide = new Timeline(new KeyFrame(javafx.util.Duration.millis(260),
                new KeyValue(groupTabsScroll.hvalueProperty(), pendingGroupOffset / max,
                        Interpolator.EASE_BOTH)));
        groupTabsSlide.play();
    }

    /** The strip offsets where pages begin: 0, then each page edge walked out to the end. */
    private java.util.List<Double> groupPageStops() {
        java.util.List<Double> stops = new java.util.ArrayList<>();
        stops.add(0.0);
        double offset = 0;
        double max = Math.max(0, groupScrollable());
        // The guard ends the walk after 500 pages even if the edges never stop advancing.
        for (int guard = 0; guard < 500; guard++) {
            // Capped at the scroll limit, so the last stop is the far end even when the final page
            // is only partly filled.
            double next = Math.min(pageTabEdge(offset, 1), max);
            // The walk stops once a step moves less than half a pixel, which happens at the end of
            // the strip or when pageTabEdge returns its own offset.
            if (next <= offset + 0.5) break;
            stops.add(next);
            offset = next;
        }
        return stops;
    }

    /**
     * Where a page step lands. Forward: the start of the first tab cut off at the right edge, or,
     * if that tab already starts at the offset, just far enough to show it whole. Back: the last
     * tab start at or before one page back from the offset.
     */
    private double pageTabEdge(double offset, int direction) {
        var pad = groupTabsRow.getPadding();
        double inner = groupTabsScroll.getViewportBounds().getWidth() - pad.getLeft() - pad.getRight();
        if (direction > 0) {
            for (Node child : groupTabsRow.getChildren()) {
                double childLeft = child.getLayoutX() + child.getLayoutBounds().getMinX();
                double childRight = childLeft + child.getLayoutBounds().getWidth();
                // The half-pixel slack stops a tab that ends exactly at the viewport's right edge
                // from counting as cut off when exact shares leave fractional widths.
                if (childRight > offset + pad.getLeft() + inner + 0.5) {
                    double edge = childLeft - pad.getLeft();
                    // If the cut-off tab already starts left of the offset, jumping to its start
                    // would not move forward. The step instead moves just far enough to bring the
                    // tab's right edge into view. Example: childRight 900, inner 500, pad 0 gives
                    // 400.
                    return edge > offset ? edge : childRight - pad.getLeft() - inner;
                }
            }
            // No tab reaches past the right edge, so a forward step stays where it is.
            return offset;
        }
        // One viewport width back from the offset. The last tab starting at or before that point
        // becomes the new page start, with 1px of slack, and 0 if none does.
        double windowStart = offset - inner;
        double edge = 0;
        for (Node child : groupTabsRow.getChildren()) {
            double childLeft = child.getLayoutX() + child.getLayoutBounds().getMinX() - pad.getLeft();
            if (childLeft <= windowStart + 1) edge = childLeft;
        }
        return edge;
    }
}
