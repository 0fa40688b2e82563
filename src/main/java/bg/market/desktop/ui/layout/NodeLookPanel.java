/*
 * Builds the side panel that lets the user change the saved look of whatever is picked in a
 * module: texts, prompts, tips, menu items, split position, place, size, picture and layout. Every
 * edit is a `UnaryOperator<ModuleLookDoc>` handed to the `Host`, and every row reads its saved
 * values back through `Host.doc()`, `look()` and `key()`. `show(target)` clears and refills the
 * whole grid. On a rebuild for the same target, the focused text field's text, caret and unsaved
 * state are carried across by `Typed`. Text fields save through `commit()`, on Enter, Ctrl+Enter
 * in a `TextArea`, or focus loss, and only when the text changed since the last write. `said`
 * collects the notes of one build. `wholeText`, `tooSmall`, `watchedMenu` and the static
 * `arrangeOpen` carry choices between builds.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.KeyboardShortcuts;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.SplitMemory;
import bg.market.desktop.ui.looks.ArticleFormFields;
import bg.market.desktop.ui.looks.GridOrder;
import bg.market.desktop.ui.looks.LookApplier;
import bg.market.desktop.ui.looks.LookImage;
import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.LookKeys;
import bg.market.desktop.ui.looks.LookMoved;
import bg.market.desktop.ui.looks.ModuleLookBinding;
import bg.market.desktop.ui.looks.ModuleLookDoc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Панелът „Промени“: показва какво може да се смени по избраното нещо в модула.
 */
final class NodeLookPanel extends VBox {

  /**
   * Filled with the number of selected things in `showMany`, so three selected give the title with
   * 3.
   */
  static final String MANY_TITLE = "Избрани: %d";
  static final String MANY_HINT = "Ctrl+щракване добавя или маха нещо от избраните.";
  static final String DELETE_TEXT = "Изтрий";
  static final String SHOW_AGAIN_TEXT = "Покажи отново";
  static final String DELETE_NOTE = "(можеш да го върнеш от „Промени“)";
  static final String RESET_TEXT = "Върни както беше";
  static final String FOLD_TIP = "Свий панела - остава само заглавието";
  static final String UNFOLD_TIP = "Разгъни панела";
  static final String CLOSE_TIP = "Затвори - нищо не е избрано";
  static final String NOTHING_PICKED = "Бутон, надпис, поле, колона, раздел или разделител - и тук се вижда какво може да се промени.";
  static final String NOTHING_PICKED_MESH_ON = "Щракни поле, за да му смениш колоната, реда и ширината.";
  /**
   * Property key under which `commit()` stores the runnable that writes a field's text;
   * `flushTyped` and `Typed.restore` fetch and run it from there.
   */
  static final String COMMIT = "look.commit";
  static final String ONLY_THIS = "Само този";
  static final String EVERY = "Всички";
  static final String TABLE_UP = "▲ Таблицата";
  static final String WHOLE_TEXT = "Целия надпис…";
  static final String WHOLE_TEXT_WARNING = "Програмата сменя този текст сама (числа, имена). Целият надпис ще стои вместо него, каквото и да пише програмата. Да го сменя ли целия?";
  static final String WHOLE_TEXT_TITLE = "Целия надпис";
  static final String WHOLE_TEXT_YES = "Смени целия";
  /**
   * The doubled percent sign prints a literal percent; `splitRow` fills it with both range ends
   * times 100, rounded, so the default range 0.02–0.98 reads 2 to 98.
   */
  static final String SPLIT_RANGE = "от %d %% до %d %% - или го влачи в модула";
  /**
   * First number is the saved divider position, second is where the divider really stands, both as
   * rounded percents from `splitRow`.
   */
  static final String SPLIT_HELD = "Записан е на %d %%, но тук стои на %d %% - страните му не стават по-тесни.";
  static final String HIDE_SECTION = "Скрий раздела";
  static final String SHOW_SECTION = "Покажи раздела";
  static final String SECTION_NOTE = "Програмата пак го отваря, когато отиде там (известие) - и пак се скрива, щом се избере друг.";
  static final String ARRANGE = "Подредба";
  /**
   * Static, so whether the arrange section is expanded is shared by every panel and survives
   * rebuilds and target changes; the head toggle in `layoutRows` sets it.
   */
  static boolean arrangeOpen;
  static final String ALIGN = "Подравняване";
  static final String BASELINE = "по линията";
  static final String GAP = "Разстояние";
  static final String PAD = "Отстъп";
  static final String SAME_CAPTIONS = "Изравни надписите";
  static final String FILL_WIDTH = "Нещата - на цялата ширина";
  static final String FILL_HEIGHT = "Нещата - на цялата височина";
  static final String GROW = "Разпъни";
  static final String MARGIN = "Поле около";
  static final String GROW_SIZED_NOTE = "Има ширина от изгледа - „Разпъни“ е вместо нея (махни ширината).";
  static final String SIDES_HINT = "1 число или 4: горе дясно долу ляво";

  /**
   * Връзката на панела с редактора: документът, записът на промени и избирането.
   */
  interface Host {
    /**
     * The current look document; rows read saved values from it and `canBack` inspects its raw
     * nodes.
     */
    ModuleLookDoc doc();

    /**
     * The panel never changes the document itself; each edit is a function from the old document
     * to the new one.
     */
    void change(UnaryOperator<ModuleLookDoc> edit);

    /**
     * By default the same as `change`; image, layout, column, order and section edits go through
     * this one.
     */
    default void changeNow(UnaryOperator<ModuleLookDoc> edit) {
      change(edit);
    }

    /**
     * Moves the selection to another object; the "up" and "down" buttons (group, table, picture,
     * split, decider) call it.
     */
    void pick(Object target);

    /**
     * A false answer cancels; `delete` and `deleteRow` stop before any change.
     */
    boolean confirm(String sentence);

    /**
     * The default drops the title and the yes label and asks with the sentence alone.
     */
    default boolean confirm(String title, String sentence, String yes) {
      return confirm(sentence);
    }

    String breadcrumb(Object target);

    /**
     * Each returned sentence becomes one line in the notes under the title.
     */
    List<String> problems(Object target);

    /**
     * When true, `build` and `showMany` disable every grid row and the reset button.
     */
    boolean readOnly();

    /**
     * Direction is -1 or +1 from the two step buttons in `placeRows`; the default does nothing.
     */
    default void stepPlace(Node node, int direction) {
    }

    /**
     * The panel's own lookups go through this, so a host can map targets to a different key than
     * `LookKeys.keyFor`.
     */
    default LookKey key(Object target) {
      return LookKeys.keyFor(target);
    }

    /**
     * Null when the target has no key or the document holds no node under that key.
     */
    default ModuleLookDoc.NodeLook look(Object target) {
      LookKey key = key(target);
      return key == null ? null : doc().node(key).orElse(null);
    }

    /**
     * Keyed by identity, so two items that are equal by `equals` still get separate entries;
     * targets without a look are left out, which makes `get` return null for them in `menuRows`.
     */
    default Map<Object, ModuleLookDoc.NodeLook> looks(List<Object> targets) {
      Map<Object, ModuleLookDoc.NodeLook> found = new IdentityHashMap<>();
      for (Object target : targets) {
        ModuleLookDoc.NodeLook look = look(target);
        if (look != null) found.put(target, look);
      }
      return found;
    }

    /**
     * `menuChanged` rebuilds only while this returns true.
     */
    default boolean showing() {
      return true;
    }

    /**
     * Колко неща в модула носят същото име.
     */
    default int sharing(Object target) {
      // The default of 1 makes `shareRow` show nothing and makes reset and `back` treat the target
      // as the only one with its name.
      return 1;
    }

    /**
     * Called with false from the "only this" toggle and with true from the "all" toggle, each only
     * when the choice actually changes.
     */
    default void shareAll(Object target, boolean all) {
    }

    /**
     * A non-null sentence is shown as a note and freezes the rows; `build` does not ask while the
     * document is read-only.
     */
    default String locked(Object target) {
      return null;
    }

    /**
     * Each call from `sizeRow` carries one non-null value: the width or the height, never both.
     */
    default void size(Object target, Double width, Double height) {
    }

    /**
     * Null means no figure for a 1024 screen; `sizeRow` then gets NaN and shows no second number.
     */
    default Small at1024(Region target, boolean across) {
      return null;
    }

    /**
     * The share is a fraction between the two ends of `splitRange`, already clamped by `splitRow`.
     */
    default void divider(SplitPane split, double share) {
    }

    /**
     * Fractions of the split's length; the default lets the divider go from 2 % to 98 %.
     */
    default double[] splitRange(SplitPane split) {
      return new double[]{0.02, 0.98};
    }

    /**
     * The action is one of LEFT, CENTER, RIGHT, BASELINE, WIDTH, HEIGHT, SPREAD, ROW or HIDE, as
     * sent by the `showMany` buttons.
     */
    default void many(String action, List<Object> things) {
    }

    /**
     * Default sentence for a node that cannot stand freely; `free` and `freeAt` do nothing by
     * default.
     */
    default String freeRefusal(Node node) {
      return "Това не може да стои свободно.";
    }

    default void free(Node node, boolean on) {
    }

    default void freeAt(Node node, double x, double y) {
    }
  }

  /**
   * Няколко избрани едновременно: само действията, общи за всички.
   */
  void showMany(List<Object> things) {
    // Whatever is typed in a focused field of this panel is written before the grid is cleared,
    // since clearing drops that field.
    flushTyped(this);
    // A multi-selection view counts as a build too, so `builds()` changes whenever the grid is
    // refilled.
    builds++;
    // The menu listener is dropped so later menu changes cannot rebuild a single-target view over
    // this one.
    if (watchedMenu != null) {
      watchedMenu.getItems().removeListener(menuWatch);
      watchedMenu = null;
    }
    // With no target, `key()` returns null, so every per-target edit is a no-op, and the next
    // `show(x)` counts as a new target.
    target = null;
    top.getChildren().clear();
    grid.getChildren().clear();
    title.setText(MANY_TITLE.formatted(things.size()));
    List<String> names = new ArrayList<>();
    for (Object thing : things) names.add(LookNames.described(thing));
    path.setText(String.join(" · ", names));
    reset.setVisible(false);
    // A snapshot for the button actions, so later changes to the caller's list do not change what
    // they act on; `List.copyOf` throws on a null element.
    List<Object> all = List.copyOf(things);
    HBox align = new HBox(4);
    // Each pair is the action code sent to `host.many` and the button caption.
    for (String[] side : new String[][]{{"LEFT", "◀ Ляво"}, {"CENTER", "■ Център"},
      {"RIGHT", "Дясно ▶"}, {"BASELINE", "По линията"}}) {
      Button one = button(side[1], "Изравни избраните - " + LookNames.position(side[0]),
        () -> host.many(side[0], all));
      // The tag string, for example "many:LEFT", marks the button by its action.
      one.getProperties().put(TAG, "many:" + side[0]);
      align.getChildren().add(one);
    }
    // The `HBox` only gathers the buttons; adding them to the `FlowPane` moves them there, because
    // a JavaFX node has one parent.
    FlowPane alignRow = new FlowPane(4, 4, align.getChildren().toArray(new Node[0]));
    addRow("Изравни", alignRow);

    Button width = button("Еднаква ширина", "Всички колкото най-широкото",
      () -> host.many("WIDTH", all));
    Button height = button("Еднаква височина", "Всички колкото най-високото",
      () -> host.many("HEIGHT", all));
    width.getProperties().put(TAG, "many:WIDTH");
    height.getProperties().put(TAG, "many:HEIGHT");
    addRow("Размер", new FlowPane(4, 4, width, height));

    Button spread = button("Разпредели", "Еднакви разстояния между тях", () -> host.many("SPREAD", all));
    spread.getProperties().put(TAG, "many:SPREAD");
    addRow("Разстояния", spread);

    Button row = button("В нов ред", "Всички заедно в нов ред, където стои първото",
      () -> host.many("ROW", all));
    row.getProperties().put(TAG, "many:ROW");
    Button hide = button("Скрий всички", "Всички избрани се скриват - връщат се от „Промени“",
      () -> host.many("HIDE", all));
    hide.getProperties().put(TAG, "many:HIDE");
    // An empty caption puts these two buttons on a row of their own without a name.
    addRow("", new FlowPane(4, 4, row, hide));

    boolean frozen = host.readOnly();
    // The loop runs over a copy of the children.
    for (Node node : List.copyOf(grid.getChildren())) node.setDisable(frozen);
    // Replaces any notes from the previous build with the Ctrl+click hint.
    showNotes(List.of(MANY_HINT));
  }

  /**
   * Докъде стига нещо на екран 1024 и дали редът там е пълен.
   */
  record Small(double size, boolean rowFull) {
  }

  final Host host;

  private final Label title = new Label();
  private final Label path = new Label();
  private final Label notes = new Label();
  private final GridPane grid = new GridPane();
  private final VBox top = new VBox(6);

  private final Button reset = new Button(RESET_TEXT);

  private final Button fold = new Button("▾");
  private final Button close = new Button("✕");
  private final VBox body = new VBox(8);
  /**
   * Its listener shows or hides the body and also changes whether it is managed, so a folded panel
   * keeps only the head row's height.
   */
  private final BooleanProperty folded = new SimpleBooleanProperty(this, "folded");
  /**
   * Starts as a no-op so the close button never runs a null.
   */
  private Runnable onClose = () -> {
  };
  private Object target;
  /**
   * MenuButton-ът, чийто списък се следи.
   */
  private MenuButton watchedMenu;
  /**
   * Дали вече чака ново построяване след промяна в менюто.
   */
  private boolean menuPending;
  /**
   * Kept in a field so the same listener instance can be removed later; `removeListener` needs the
   * identical object.
   */
  private final ListChangeListener<MenuItem> menuWatch = change -> menuChanged();
  /**
   * Колко пъти е построен панелът.
   */
  private int builds;
  /** Дали се сменя целият надпис, а не част от него. Смяна на избраното го нулира. */
  private boolean wholeText;
  /**
   * Бележките под заглавието - какво не може да се пипне и защо.
   */
  private List<String> said = new ArrayList<>();

  NodeLookPanel(Host host) {
    this.host = host;
    getStyleClass().add("node-look-panel");
    setSpacing(8);
    setPadding(new Insets(10));
    // `false` draws the bottom and left border; the widths go top, right, bottom, left.
    side(false);

    title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
    title.setWrapText(true);
    title.setMaxWidth(Double.MAX_VALUE);
    // The title takes the spare width, so the fold and close buttons stay at the right edge.
    HBox.setHgrow(title, Priority.ALWAYS);

    // Свиване и затваряне - на самия заглавен ред.
    for (Button b : List.of(fold, close)) {
      b.setFocusTraversable(false);
      b.setMinWidth(28);
      b.setStyle("-fx-padding: 2 6 2 6;");
    }
    fold.setTooltip(new Tooltip(FOLD_TIP));
    fold.setOnAction(e -> folded.set(!folded.get()));
    close.setTooltip(new Tooltip(CLOSE_TIP));
    close.setOnAction(e -> onClose.run());
    // One listener keeps body visibility, the arrow glyph and the tooltip in step with `folded`,
    // whoever sets it.
    folded.addListener((obs, was, now) -> {
      body.setVisible(!now);
      body.setManaged(!now);
      fold.setText(now ? "▸" : "▾");
      fold.getTooltip().setText(now ? UNFOLD_TIP : FOLD_TIP);
    });
    var head = new HBox(4, title, fold, close);
    head.setAlignment(Pos.TOP_LEFT);

    path.setWrapText(true);
    path.getStyleClass().add("text-muted");
    notes.setWrapText(true);
    notes.setStyle("-fx-text-fill: #8A5A00;");
    // Notes take no space until `showNotes` has something to say.
    notes.setManaged(false);
    notes.setVisible(false);

    grid.setHgap(8);
    grid.setVgap(6);
    ColumnConstraints naming = new ColumnConstraints();
    // Captions get 36 % and fields 64 % of the grid width, whatever the panel's width.
    naming.setPercentWidth(36);
    ColumnConstraints fields = new ColumnConstraints();
    fields.setPercentWidth(64);
    grid.getColumnConstraints().setAll(naming, fields);
    // Zero minimum widths let the panel be narrower than its content's preferred width; long
    // captions wrap instead.
    grid.setMinWidth(0);
    body.setMinWidth(0);
    setMinWidth(0);

    reset.setTooltip(new Tooltip("Всичко, променено по това нещо, се маха - то е както е в програмата"));
    // Reset removes everything saved for the picked thing in one change; the button is disabled
    // when nothing is saved.
    reset.setOnAction(e -> {
      LookKey key = key();
      if (key != null) {
        // При няколко еднакви се маха само ключът на избрания.
        Set<LookKey> gone = new LinkedHashSet<>();
        gone.add(key);
        // If only one thing carries this name, every key of the target is dropped; otherwise only
        // its own key goes, so the look shared by all stays for the others.
        if (host.sharing(target) <= 1) gone.addAll(LookKeys.keys(target));

        host.change(doc -> {
          for (LookKey one : gone) doc = doc.withoutNode(one);
          // `target` is read when the edit runs, not when the button was made.
          Object current = target;
          // A split pane also has its saved divider position removed, under the key that
          // `SplitMemory` gives it.
          String split = current instanceof SplitPane pane ? SplitMemory.key(pane) : null;
          if (split != null) doc = doc.withoutSplit(split);
          return doc;
        });
      }
    });

    // The body order is fixed: path, notes, top actions, the grid of rows, then reset.
    body.getChildren().addAll(path, notes, top, grid, reset);
    getChildren().addAll(head, body);
  }

  Object target() {
    return target;
  }

  void onClose(Runnable onClose) {
    // Null resets to a no-op so the close button always has something to run.
    this.onClose = onClose == null ? () -> {
    } : onClose;
  }

  BooleanProperty foldedProperty() {
    return folded;
  }

  Button foldButton() {
    return fold;
  }

  Button closeButton() {
    return close;
  }

  /**
   * Рамката е откъм платното - отляво или отдясно на панела.
   */
  void side(boolean left) {
    // With `left` true the border runs on the right and bottom, "0 1 1 0"; otherwise on the bottom
    // and left, "0 0 1 1".
    setStyle("-fx-background-color: white; -fx-border-color: #C9D0D9; -fx-border-width: "
      + (left ? "0 1 1 0" : "0 0 1 1") + ";");
  }

  /**
   * Показва избраното нещо. При ново построяване за същото нещо полето, в което
   * се пише, запазва текста и курсора.
   */
  void show(Object target) {
    // Only the identical non-null object counts as the same; an equal but distinct object is a new
    // target.
    boolean same = target != null && target == this.target;

    // The focused field must be captured before `build` clears the grid; `take` also marks it
    // quiet so losing focus during the rebuild writes nothing.
    Typed kept = same ? Typed.take(this) : null;
    // For a different target the pending text is written first, while `target` still points at the
    // old thing its callbacks expect.
    if (!same) flushTyped(this);
    build(target);
    // After the rebuild, focus, text and selection go to the new field with the same tag.
    if (kept != null) kept.restore(this);
  }

  int builds() {
    return builds;
  }

  /**
   * Една промяна в менюто идва с няколко събития - панелът се построява веднъж след тях.
   */
  private void menuChanged() {
    // One menu change fires several list events; the flag lets only the first one schedule a
    // rebuild.
    if (menuPending) return;
    menuPending = true;
    // Runs after the current event burst, when the menu list has settled.
    Platform.runLater(() -> {
      menuPending = false;
      // The rebuild happens only if the same menu is still picked and the host says the panel is
      // showing.
      if (watchedMenu != null && target == watchedMenu && host.showing()) show(watchedMenu);
    });
  }

  private void build(Object target) {
    // Counted before anything else, including the empty view for a null target.
    builds++;
    // The listener is detached only when the target moves away from the watched menu. Rebuilding
    // the same menu keeps one listener, and a check further down skips adding a second.
    if (watchedMenu != null && target != watchedMenu) {
      watchedMenu.getItems().removeListener(menuWatch);
      watchedMenu = null;
    }
    // Whole-text mode is kept only while the same object stays picked.
    if (target != this.target) wholeText = false;
    this.target = target;
    top.getChildren().clear();
    grid.getChildren().clear();
    // Cleared here, but set again by `showNotes` at the end or in the null-target branch.
    notes.setText("");

    if (target == null) {
      title.setText("Щракни нещо в модула");
      // The hint depends on whether the form grid in the document is empty.
      path.setText(host.doc().formGrid().empty() ? NOTHING_PICKED : NOTHING_PICKED_MESH_ON);
      reset.setVisible(false);
      showNotes(List.of());
      return;
    }
    reset.setVisible(true);

    LookKey key = key();
    ModuleLookDoc.NodeLook look = host.look(target);
    title.setText(LookNames.described(target));
    path.setText(host.breadcrumb(target));

    // A new list each build; rows added below append to it, and `showNotes` shows it at the end.
    said = new ArrayList<>();
    if (host.readOnly()) said.add("Изгледът е записан от по-нова версия на програмата - обновете програмата, за да го редактирате.");
    // While read-only, the host is not asked whether the target is locked.
    String locked = host.readOnly() ? null : host.locked(target);
    if (locked != null) said.add(locked);
    said.addAll(host.problems(target));

    // An empty kind matches none of the kind checks below.
    String kind = key == null ? "" : key.k();

    // The share and delete parts go into `top`, above the grid.
    shareRow();
    deleteRow(kind, look, said);

    // A group gets one button per field to pick it alone, plus the caption's text row.
    if ("Group".equals(kind) && target instanceof Pane group) {
      // По един бутон за всяко поле в групата, номерирани по вид.
      List<Node> inputs = LookKeys.inputsOf(group);
      for (int i = 0; i < inputs.size(); i++) {
        Node input = inputs.get(i);
        String name = input instanceof ComboBoxBase ? "Падащото меню" : "Полето";
        // `same` counts inputs of the same sort (drop-down or not) and `nth` is this one's 1-based
        // place among them: for [field, combo, field], the third gets "Полето 2" and the combo
        // gets no number.
        long same = inputs.stream().filter(o -> (o instanceof ComboBoxBase) == (input instanceof ComboBoxBase)).count();
        int nth = (int) inputs.subList(0, i + 1).stream()
          .filter(o -> (o instanceof ComboBoxBase) == (input instanceof ComboBoxBase)).count();
        addRow("", button("▼ " + name + (same > 1 ? " " + nth : ""),
          "Само това - без надписа и другите полета", () -> host.pick(input)));
      }
      // The caption is the group's first child, or the first child of that child if it is a row
      // `HBox`.
      Node caption = group.getChildren().isEmpty() ? null : group.getChildren().get(0);
      if (caption instanceof HBox row && !row.getChildren().isEmpty()) caption = row.getChildren().get(0);
      if (caption != null && LookKeys.key(caption) != null) {
        textRow("Надпис", caption, host.key(caption));
      }
    } else if (ModuleCanvas.isInput(kind) && target instanceof Node node) {
      Node enclosing = ModuleCanvas.enclosingGroup(node, LookKeys.key(node));
      if (enclosing != null) {
        boolean several = LookKeys.inputsOf(enclosing).size() >= 2;
        addRow("", button(several ? "▲ Групата" : "▲ По-горе",
          several ? "Надписа с всичките му полета" : "Полето с надписа му",
          () -> host.pick(enclosing)));
      }
    }

    // A column whose table has a key can jump to the whole table.
    if (target instanceof TableColumn<?, ?> column && column.getTableView() != null
      && LookKeys.key(column.getTableView()) != null) {
      TableView<?> table = column.getTableView();
      addRow("", button(TABLE_UP, "Цялата таблица - да се скрие, оразмери или премести",
        () -> host.pick(table)));
    }

    // A placeholder's text is optional; empty means removed.
    if ("Placeholder".equals(kind)) {
      optionalTextRow("Текст при празна таблица",
        look == null ? null : look.placeholder(), LookNames.shortText(LookApplier.codeText(target)), "placeholder");
    } else if (LookNames.hasText(target) && !"Group".equals(kind)) {
      // A column marked with "look.fixed" is found by its name, so only a note is shown and no
      // text row.
      if (LookKeys.properties(target).containsKey("look.fixed")) {
        said.add("Програмата намира тази колона по името ѝ - то не може да се сменя.");
      } else {
        textRow("Tab".equals(kind) ? "Име на раздела" : "Надпис", target, key);
      }
    }

    if (LookNames.hasPrompt(target)) {
      optionalTextRow("Подсказка в полето",
        look == null ? null : look.prompt(), LookNames.codePrompt(target), "prompt");
    }
    if (LookNames.hasTip(target)) {
      String tip = look == null ? null : look.tip();
      // When a tip is saved, no program text is passed, so the back button's tooltip shows no
      // program text.
      optionalTextRow("Изскачаща подсказка", tip, tip != null ? null :
        LookNames.tip(target), "tip");
    }

    // A menu button gets one row per item and a listener that rebuilds when its items change.
    if (target instanceof MenuButton button) {
      menuRows(button);
      // Rebuilding the same menu must not add the listener a second time.
      if (watchedMenu != button) {
        watchedMenu = button;
        button.getItems().addListener(menuWatch);
      }
    }

    if (target instanceof SplitPane split) {
      splitRow(split, said);
    }

    // Something hidden here gets no place, size, picture or layout rows.
    boolean hiddenHere = target instanceof Node shown && LookApplier.hiddenHere(shown);
    // Split panes get no place rows; objects that are not nodes (tabs, columns, menu items) get
    // the order arrows instead.
    if (target instanceof Node node && !(target instanceof SplitPane) && !hiddenHere) {
      placeRows(node);
    } else if (!(target instanceof Node)) {
      orderRow(target);
    }

    if (!hiddenHere) {
      sizeRows(look, kind);
      imageRows(target);
    }

    if (target instanceof Node placed && !(target instanceof SplitPane) && !hiddenHere) {
      layoutRows(placed, look);
    }

    // The panel may have been disabled before; only single rows are frozen below.
    setDisable(false);
    boolean frozen = host.readOnly() || locked != null;
    // A cell that was already disabled stays disabled; `frozen` can only add to that.
    for (Node cell : List.copyOf(grid.getChildren())) cell.setDisable(cell.isDisabled() || frozen);
    // Top actions are frozen only by a lock, not by read-only.
    for (Node cell : List.copyOf(top.getChildren())) cell.setDisable(cell.isDisabled() || locked != null);
    // Reset is off when frozen, or when nothing is saved and the target is not a split pane with a
    // saved divider.
    reset.setDisable(frozen
      || look == null
      && (!(target instanceof SplitPane splitTarget) || host.doc().split(SplitMemory.key(splitTarget)).isEmpty()));
    // Shows the sentences gathered during this build.
    showNotes(said);
  }

  /**
   * Избор „само този“ / „всички“, когато още неща носят същото име.
   */
  private void shareRow() {
    // Count of things sharing the name, including this one.
    int count = host.sharing(target);
    LookKey own = key();

    LookKey place = LookKeys.structural(target);

    // With no namesakes or without both keys, no choice is shown.
    if (count <= 1 || own == null || place == null) return;

    // When the key in use differs from the structural key, changes currently go to every namesake.
    boolean all = !own.equals(place);

    ToggleButton only = new ToggleButton(ONLY_THIS);
    ToggleButton every = new ToggleButton(EVERY + " " + count);
    ToggleGroup choice = new ToggleGroup();
    only.setToggleGroup(choice);
    every.setToggleGroup(choice);
    (all ? every : only).setSelected(true);

    only.setTooltip(new Tooltip(
      "Промяната е само за това - другите със същото име остават каквито са"));
    every.setTooltip(new Tooltip(
      "Промяната е за всички " + count + " със същото име в модула"));
    for (ToggleButton button : List.of(only, every)) button.setFocusTraversable(false);
    // Reselecting keeps one toggle on, since a `ToggleGroup` allows deselecting by clicking the
    // selected one; the host is called only on a real switch.
    only.setOnAction(e -> {
      only.setSelected(true);
      if (all) host.shareAll(target, false);
    });
    every.setOnAction(e -> {
      every.setSelected(true);
      if (!all) host.shareAll(target, true);
    });

    // In "only this" mode, if the document still has a node under `LookKeys.keyFor(target)`, the
    // hint adds that the all-look still applies here.
    boolean saidOfAll = !all && host.doc().node(LookKeys.keyFor(target)).isPresent();

    // Says how many others share the name: with `count` 3 it reports 2 more.
    Label hint = new Label("В модула има още " + (count - 1) + " със същото име."
      + (saidOfAll ? " Промяната за всички " + count
        + " стои и за този - каквото смениш тук, е само за него." : ""));
    hint.setWrapText(true);
    hint.getStyleClass().add("text-muted");
    top.getChildren().add(new VBox(4, new HBox(4, only, every), hint));
  }

  private LookKey key() {
    return target == null ? null : host.key(target);
  }

  /**
   * Notes are unmanaged when empty, so they leave no gap above the grid.
   */
  private void showNotes(List<String> said) {
    notes.setText(String.join("\n", said));
    notes.setVisible(!said.isEmpty());
    notes.setManaged(!said.isEmpty());
  }

  /**
   * Бутонът за изтриване (скриване) или обяснение защо няма такъв.
   */
  private void deleteRow(String kind, ModuleLookDoc.NodeLook look, List<String> said) {
    // Tabs never get a delete button; only module-page sections get hide/show.
    if ("Tab".equals(kind)) {
      LookKey key = key();
      // Only tabs carrying "module.page" can be hidden as sections; other tabs get a note.
      if (key != null && target instanceof Tab tab
        && tab.getProperties().get("module.page") != null) {
        boolean hidden = look != null && Boolean.TRUE.equals(look.hidden());
        Button hide = button(hidden ? SHOW_SECTION : HIDE_SECTION,
          hidden ? "Разделът пак се вижда" : SECTION_NOTE,
          () -> host.changeNow(doc -> doc.withNode(key, node -> {
            // Showing removes the flag; hiding writes `hidden` true on the tab's key.
            if (hidden) node.remove("hidden"); else node.put("hidden", true);
            return node;
          })));
        Label note = new Label(SECTION_NOTE);
        note.setWrapText(true);
        note.getStyleClass().add("text-muted");
        top.getChildren().addAll(hide, note);
        return;
      }
      said.add("Вътрешен раздел не се изтрива - програмата го избира сама. Може да се преименува и премества.");
      return;
    }

    LookKey key = key();
    if (key == null) return;

    // A hidden thing gets only a show-again button, for itself and its caption.
    boolean hidden = look != null && Boolean.TRUE.equals(look.hidden());
    if (hidden) {
      Node caption = target instanceof Node node ? ModuleMoves.captionOf(node) : null;
      // `back` clears `hidden` on the keys that say it, and writes `hidden` false on the own key
      // if another key still hides it.
      UnaryOperator<ModuleLookDoc> shown = back(target, "hidden", Boolean.FALSE);
      // Without a caption, the caption step leaves the document as is.
      UnaryOperator<ModuleLookDoc> captionShown = caption == null ? UnaryOperator.identity()
        : back(caption, "hidden", Boolean.FALSE);
      Button again = button(SHOW_AGAIN_TEXT, "Пак се вижда, както е в програмата",
        () -> host.change(doc -> captionShown.apply(shown.apply(doc))));
      top.getChildren().add(again);
      return;
    }

    // A split pane gets a note instead of delete; which note depends on whether it is placeable.
    if ("Split".equals(kind)) {
      said.add(target instanceof SplitPane split && ModuleCanvas.placeable(split)
        ? SPLIT_NO_DELETE : SPLIT_FIXED);
      return;
    }
    if (!canHide(target)) {
      said.add("Това не може да се скрие - програмата сама решава кога се вижда.");
      return;
    }
    // A required article field can never be hidden; its mesh key is checked against the field
    // list.
    var meshKey = target instanceof Node targetNode ? ArticleFormFields.meshKey(targetNode) : null;
    if (meshKey != null && ArticleFormFields.fields().stream()
      .anyMatch(field -> field.key().equals(meshKey) && field.required())) {
      said.add("Задължително поле (Име, Продажна цена или Данъчна група) - не може да се скрие.");
      return;
    }
    // Groups, and nodes with a caption, are hidden together with it, and the button says so.
    boolean withCaption = "Group".equals(kind) || target instanceof Node node && ModuleMoves.captionOf(node) != null;
    String caption = withCaption ? "Изтрий (и надписа му)" : DELETE_TEXT;
    // `delete` checks everything again, because it can be called without this button.
    Button delete = button(caption, null, this::delete);
    delete.setStyle("-fx-background-color: #C0392B; -fx-text-fill: white; -fx-font-weight: bold;");
    delete.setMaxWidth(Double.MAX_VALUE);
    Label note = new Label(DELETE_NOTE);
    note.getStyleClass().add("text-muted");
    top.getChildren().addAll(delete, note);

    // A node in a `GridPane` can also hide every hideable cell in its row.
    if (target instanceof Node placed && placed.getParent() instanceof GridPane) {
      Button row = button("Изтрий целия ред", "Всичко на този ред на формата", this::deleteRow);
      top.getChildren().add(row);
    }
  }

  /**
   * Ключовете, които се скриват заедно: на избраното и на надписа му.
   */
  private List<LookKey> hidingKeys() {
    List<LookKey> keys = new ArrayList<>();
    LookKey key = key();
    if (key != null) keys.add(key);
    Node caption = target instanceof Node node ? ModuleMoves.captionOf(node) : null;
    LookKey captionKey = caption == null ? null : host.key(caption);
    // The caption's key is added only when it differs from the own key.
    if (captionKey != null && !keys.contains(captionKey)) keys.add(captionKey);
    return keys;
  }

  /**
   * Скрива избраното - от бутона в панела или с Del.
   */
  void delete() {
    // Tabs, splits, read-only documents, unhideable or locked targets are silently ignored.
    LookKey key = key();
    if (key == null || "Tab".equals(key.k()) || "Split".equals(key.k())
      || host.readOnly() || !canHide(target) || host.locked(target) != null) return;
    var meshKey = target instanceof Node targetNode ? ArticleFormFields.meshKey(targetNode) : null;
    // Required article fields are never hidden.
    if (meshKey != null && ArticleFormFields.fields().stream()
      .anyMatch(field -> field.key().equals(meshKey) && field.required())) return;

    // Groups, inputs and save buttons ask first; a "no" changes nothing.
    if (needsAsking(target)
      && !host.confirm("„" + LookNames.caption(target) + "“ е "
      + what(target) + ". Да го скрия ли? Програмата ще работи както досега - връща се от „Промени“.")) return;

    // Keys are gathered before the change, while `target` is still the picked thing.
    List<LookKey> keys = hidingKeys();
    host.change(doc -> {
      // Each key gets `hidden` true inside one change.
      for (var one : keys) doc = doc.withNode(one, n -> n.put("hidden", true));
      return doc;
    });
  }

  /**
   * Скрива всичко, което може да се скрие, на реда на избраното в GridPane.
   */
  private void deleteRow() {
    // Works only for a node whose parent is a `GridPane`.
    if (!(target instanceof Node node) || !(node.getParent() instanceof GridPane grid)) return;

    Integer row = GridPane.getRowIndex(node);
    List<LookKey> keys = new ArrayList<>();
    for (Node cell : grid.getChildren()) {
      // `Objects.equals` also matches cells whose row index is null to each other; cells that
      // cannot be hidden or have no key are skipped.
      LookKey key = Objects.equals(GridPane.getRowIndex(cell), row) && canHide(cell) ? host.key(cell) : null;
      if (key != null) keys.add(key);
    }
    // Nothing hideable on the row means no question and no change.
    if (keys.isEmpty()) return;

    if (!host.confirm("Целият ред на формата („" + LookNames.caption(target) + "“) да се скрие ли?")) return;
    host.change(doc -> {
      for (var key : keys) doc = doc.withNode(key, n -> n.put("hidden", true));
      return doc;
    });
  }

  /**
   * Групи, полета и бутонът за запис се скриват само след потвърждение.
   */
  static boolean needsAsking(Object target) {
    // Groups, any input kind, and buttons whose program text matches the save shortcut need
    // confirmation.
    LookKey key = LookKeys.key(target);
    String kind = key == null ? "" : key.k();
    return "Group".equals(kind) || ModuleCanvas.isInput(kind)
      || target instanceof ButtonBase button
      && KeyboardShortcuts.matches(KeyboardShortcuts.Action.SAVE, LookApplier.codeText(button));
  }

  private static String what(Object target) {
    // Only two wordings: "button that saves" for any `ButtonBase`, "field to fill" for anything
    // else.
    return target instanceof ButtonBase ? "бутон, който запазва" : "поле за попълване";
  }

  /**
   * Дали видимостта не е вързана от програмата.
   */
  static boolean canHide(Object target) {
    if (target instanceof Node node) {
      // A node can be hidden if `visible` is unbound, or if both opacity and mouse transparency
      // are unbound even when `visible` is bound.
      boolean ownWay = !node.opacityProperty().isBound()
        && !node.mouseTransparentProperty().isBound();
      return ownWay || !node.visibleProperty().isBound();
    }
    if (target instanceof MenuItem item) return !item.visibleProperty().isBound();
    if (target instanceof TableColumnBase<?, ?> column) {
      return !column.visibleProperty().isBound();
    }
    // Any other kind of object, for example a `Tab`, cannot be hidden this way.
    return false;
  }

  /**
   * Надписът: цял текст или - за текст, който програмата сменя сама - замяна на част от него.
   */
  private void textRow(String label, Object owner, LookKey key) {
    // Nothing to edit when the owner has no key.
    if (key == null) return;

    StringProperty bound = textProperty(owner);
    // A bound text is set by the program each time, so only a note is added.
    if (bound != null && bound.isBound()) {
      said.add("Надписът идва от програмата и не може да се смени.");
      return;
    }

    ModuleLookDoc.NodeLook look = host.look(owner);
    boolean data = LookNames.isData(owner);
    // Whole-text editing applies to plain text, to the target after the user asked for it, or when
    // a whole text is already saved.
    boolean whole = !data || owner == target && wholeText || look != null && look.text() != null;

    if (data) {
      ModuleLookDoc.Replace replace = look == null ? null : look.replace();
      // Tagged fields can be found again by `Typed.restore` after a rebuild.
      TextInputControl from = tagged(textInput(replace == null ? "" : replace.from()), "replace.from");
      from.setPromptText("какво");
      TextInputControl to = tagged(textInput(replace == null ? "" : replace.to()), "replace.to");
      to.setPromptText("с какво");
      Button apply = button("Замени", "Където програмата пише първото, се вижда второто", () -> {
        String was = from.getText();
        // An empty "what" removes the replacement; otherwise "from" and "to" are saved together, a
        // null "to" as an empty string.
        if (was == null || was.isEmpty()) {
          edit(key, node -> node.remove("replace"));
        } else {
          edit(key, node -> node.putObject("replace").put("from", was)
            .put("to", to.getText() == null ? "" : to.getText()));
        }
      });
      var hint = new Label("Текстът се сменя от програмата - замени част от него:");
      hint.setWrapText(true);
      VBox part = new VBox(4, hint, from, to, apply);
      // The whole-text button appears only for the picked thing itself and only before whole text
      // is on.
      if (!whole && owner == target) {
        part.getChildren().add(button(WHOLE_TEXT,
          "Целият текст се сменя с твоя",
          () -> {
            if (host.confirm(WHOLE_TEXT_TITLE, WHOLE_TEXT_WARNING, WHOLE_TEXT_YES)) {
              // The flag is set before `show`, which rebuilds the same target and so keeps it.
              wholeText = true;
              show(target);
            }
          }));
      }
      addRow("Замени част от текста", part);
      // Program-made text without whole mode stops here, so it has only the replace part.
      if (!whole) return;
    }

    String code = LookApplier.codeText(owner);
    String shown = look != null && look.text() != null ? look.text() : code;
    TextInputControl field = tagged(textInput(shown == null ? "" : shown), "text:" + label);
    // Typing back exactly the program's text clears the saved text instead of storing a copy.
    commit(field, typed -> {
      if (typed.equals(code == null ? "" : code)) {
        host.change(back(owner, "text", Objects.toString(code, "")));
      } else {
        edit(key, node -> node.put("text", typed));
      }
    });
    Button back = small("↺", "Както е в програмата: „" + Objects.toString(code, "") + "“",
      () -> host.change(back(owner, "text", Objects.toString(code, ""))));
    // Back is off when no text is saved or `canBack` finds nothing to undo.
    back.setDisable(look == null || look.text() == null || !canBack(owner, "text", Objects.toString(code, "")));
    // For program-made text this row is titled as the whole-text row.
    addRow(data ? WHOLE_TEXT_TITLE : label, row(field, back));
  }

  private static StringProperty textProperty(Object target) {
    if (target instanceof Labeled labeled) return labeled.textProperty();
    if (target instanceof Tab tab) return tab.textProperty();
    if (target instanceof TableColumnBase<?, ?> column) {
      return column.textProperty();
    }
    // `CustomMenuItem` is checked before `MenuItem` because it is one; its label's text is used,
    // not the item's own.
    if (target instanceof CustomMenuItem custom
      && custom.getContent() instanceof Labeled content) {
      return content.textProperty();
    }
    if (target instanceof MenuItem item) return item.textProperty();
    return null;
  }

  /**
   * Текст, който може и да го няма. Празно значи „махни го“.
   */
  private void optionalTextRow(String label, String own, String code, String property) {
    LookKey key = key();
    if (key == null) return;
    // A saved empty string means the text was removed on purpose.
    boolean removed = own != null && own.isEmpty();
    TextInputControl field = tagged(textInput(own != null ? own : code == null ? "" : code), "opt:" + property);
    // A removed text shows an empty field with a prompt saying it was removed.
    if (removed) {
      field.setText("");
      field.setPromptText("(махната)");
    }
    commit(field, typed -> {
      // With nothing saved, typing the program's own text writes nothing.
      if (own == null && typed.equals(code == null ? "" : code)) return;
      if (typed.isEmpty()) edit(key, node -> node.put(property, ""));
      else edit(key, node -> node.put(property, typed));
    });
    Button remove = small("✕", "Махни - да не се показва",
      () -> edit(key, node -> node.put(property, "")));
    // Remove is off when already removed, or when nothing is saved and the program has no text
    // either.
    remove.setDisable(removed || own == null && (code == null || code.isEmpty()));
    String program = code == null ? "" : code;
    Button back = small("↺", "Както е в програмата" + (code == null || code.isEmpty() ? "" : ": „" + code + "“"),
      () -> host.change(back(target, property, program)));
    // Back is off when nothing is saved for this property.
    back.setDisable(own == null || !canBack(target, property, program));
    addRow(label, row(field, remove, back));
  }

  /**
   * По един ред за всяка точка от менюто: име, скриване и връщане.
   */
  private void menuRows(MenuButton button) {
    // Looks for all items are fetched once before the loop.
    Map<Object, ModuleLookDoc.NodeLook> looks = host.looks(List.copyOf(button.getItems()));

    for (MenuItem item : button.getItems()) {
      LookKey key = host.key(item);
      // Items without a key get no row.
      if (key == null) continue;

      ModuleLookDoc.NodeLook look = looks.get(item);
      String code = LookApplier.codeText(item);
      String shown = look != null && look.text() != null ? look.text() : Objects.toString(code, "");

      TextField name = tagged(capped(new TextField(shown)), "menu:" + key);
      // As with labels, typing the program's own name clears the saved name.
      commit(name, typed -> {
        if (typed.equals(Objects.toString(code, ""))) {
          host.change(back(item, "text", Objects.toString(code, "")));
        } else {
          edit(key, node -> node.put("text", typed));
        }
      });

      boolean hidden = look != null && Boolean.TRUE.equals(look.hidden());
      // The button toggles: when hidden it shows again through `back`, otherwise it writes
      // `hidden` true.
      Button hide = small(hidden ? "👁" : "✕", hidden ? SHOW_AGAIN_TEXT : DELETE_TEXT, () -> {
        if (hidden) host.change(back(item, "hidden", Boolean.FALSE));
        else edit(key, node -> node.put("hidden", true));
      });
      Button back = small("↺", "Както е в програмата",
        () -> host.change(back(item, null, null)));
      back.setDisable(look == null || !canBack(item, null, null));
      // Each row is named after the item's short program text.
      addRow("— " + Objects.toString(LookNames.shortText(code), ""), row(name, hide, back));
    }
  }

  /**
   * Мястото на разделителя в проценти.
   */
  private void splitRow(SplitPane split, List<String> said) {
    if (!ModuleCanvas.placeable(split)) return;
    // No dividers falls back to the middle, 0.5.
    double now = split.getDividers().isEmpty() ? 0.5 : split.getDividerPositions()[0];
    double[] range = host.splitRange(split);
    // Shown with one decimal: 0.3456 becomes 345.6, rounds to 346, and shows as 34.6.
    TextField percent = tagged(new TextField(PropertyPanel.number(Math.round(now * 1000) / 10.0)), "split");
    commit(percent, typed -> {
      Double value = PropertyPanel.parse(typed);
      if (value == null) return;
      // Clamped into the host range: typing 99 gives 0.99, which becomes 0.98 with the default
      // range.
      double share = Math.max(range[0], Math.min(range[1], value / 100.0));
      // A value within 0.0005 of the current position is not sent.
      if (Math.abs(share - now) > 0.0005) host.divider(split, share);
    });
    Label hint = new Label(SPLIT_RANGE.formatted(Math.round(range[0] * 100), Math.round(range[1] * 100)));
    hint.getStyleClass().add("text-muted");
    hint.setWrapText(true);

    // Записаното място може да не се побира - тогава се казва къде стои всъщност.
    VBox box = new VBox(4, percent, hint);
    ModuleLookDoc.SplitLook asked = host.doc().split(SplitMemory.key(split)).orElse(null);
    // If the saved position differs from the real one by more than 0.006, a note gives both: saved
    // 0.30 and standing at 0.35 show 30 and 35.
    if (asked != null && Math.abs(asked.pos() - now) > 0.006) {
      Label held = new Label(SPLIT_HELD.formatted(Math.round(asked.pos() * 100), Math.round(now * 100)));
      held.setWrapText(true);
      held.setStyle("-fx-text-fill: #8A5A00;");
      box.getChildren().add(held);
    }
    addRow("Разделител %", box);
  }

  /**
   * Мястото: в мрежа, свободно, подредба в реда или стъпки напред/назад.
   */
  private void placeRows(Node node) {
    // Grid edits and free placement each build their own rows and end here when they apply.
    if (ModuleGridEdits.rows(this, node)) return;
    if (ModuleFreeRows.rows(this, node)) return;

    String refused = ModuleMoves.refusal(node);
    // A top-row refusal for something that has an order spot shows the left/right arrows instead.
    if (refused == "Бутоните на реда над модула не се местят." && orderSpot(node) != null) {
      orderRow(node);
      return;
    }
    // Refused moves show only the reason and, if the thing was moved, a way back.
    if (refused != null) {
      VBox said = new VBox(4);
      // The "placed by the program" sentence is not repeated as a note.
      if (refused != "Това стои там, където програмата го слага - не се мести.") {
        Label why = new Label(refused);
        why.setWrapText(true);
        why.getStyleClass().add("text-muted");
        said.getChildren().add(why);
      }
      if (ModuleMoves.isMoved(host.doc(), node, host::key)) {
        said.getChildren().add(backHome(node));
      }
      if (!said.getChildren().isEmpty()) {
        // A single child is added directly, without the wrapping box.
        addRow("Място", said.getChildren().size() == 1 ? said.getChildren().get(0) : said);
      }
      return;
    }

    // In a `GridPane` the buttons swap whole rows; elsewhere they step one place.
    boolean grid = node.getParent() instanceof GridPane;
    Button back = button(grid ? "▲ Нагоре" : "◀ По-напред",
      grid ? "Размени този ред с горния" : "Едно място по-напред",
      () -> host.stepPlace(node, -1));
    Button forth = button(grid ? "▼ Надолу" : "По-назад ▶",
      grid ? "Размени този ред с долния" : "Едно място по-назад",
      () -> host.stepPlace(node, 1));
    // A direction with nowhere to go disables its button.
    back.setDisable(ModuleMoves.step(node, -1) == null);
    forth.setDisable(ModuleMoves.step(node, 1) == null);

    Label hint = new Label(grid ? "или влачи ✥ на друг ред или в празна клетка"
      : "или влачи ✥ на друго място в раздела; Alt+↑ навън, Alt+↓ навътре, Shift+стрелка - с 2 т.");
    hint.getStyleClass().add("text-muted");
    hint.setWrapText(true);
    VBox place = new VBox(4, new HBox(4, back, forth), hint);
    // The back-home button appears only when the document holds a move for this node.
    if (ModuleMoves.isMoved(host.doc(), node, host::key)) {
      place.getChildren().add(backHome(node));
    }
    addRow(grid ? "Размени редовете" : "Място", place);
  }

  private Button backHome(Node node) {
    return button("Върни на мястото му", "Където го слага програмата",
      () -> host.change(doc -> ModuleMoves.unmoved(doc, node, host::key)));
  }

  /**
   * Деветте положения за подравняване и знакът на всяко.
   */
  private static final String[][] POSITIONS = {
    {"TOP_LEFT", "↖"}, {"TOP_CENTER", "↑"}, {"TOP_RIGHT", "↗"},
    {"CENTER_LEFT", "←"}, {"CENTER", "•"}, {"CENTER_RIGHT", "→"},
    {"BOTTOM_LEFT", "↙"}, {"BOTTOM_CENTER", "↓"}, {"BOTTOM_RIGHT", "↘"}};

  static final String PICTURE = "Снимка", PICTURE_DOWN = "▼ Снимката";
  static final String PICTURE_W = "Ширина на снимката", PICTURE_H = "Височина на снимката";
  static final String PICTURE_FIT = "Показване", PICTURE_X = "Позиция X (%)", PICTURE_Y = "Позиция Y (%)";
  static final String PICTURE_ZOOM = "Увеличение (%)", PICTURE_RADIUS = "Заобляне (т.)";
  static final String PICTURE_OPACITY = "Плътност (%)";
  static final String PICTURE_NONE = "Сега няма снимка - отвори артикул със снимка, за да видиш как ще изглежда.", PICTURE_NOTE = "Снимката е отделно от кутията си: по-голяма от нея се рисува върху съседите, без да мести нищо.";

  /**
   * „Подредба“: подравняване, разстояния, отстъп, „Разпъни“ и поле около.
   */
  private void layoutRows(Node node, ModuleLookDoc.NodeLook look) {
    LookKey key = key();
    // No layout rows without a key, for pinned nodes, or for a module page itself.
    if (key == null || LookMoved.pinned(node) || node instanceof ModulePage) return;

    ModuleLookDoc.Layout layout = look == null ? null : look.layout();
    // Only these pane types get alignment, gap, padding and the rest; other nodes get only grow
    // and margin.
    boolean container = node instanceof HBox || node instanceof VBox || node instanceof FlowPane
      || node instanceof TilePane || node instanceof GridPane
      || node instanceof StackPane;

    // The section opens by itself when something is already saved in it.
    boolean open = arrangeOpen || layout != null;
    ToggleButton head = new ToggleButton(ARRANGE + (open ? " ▾" : " ▸"));
    head.setSelected(open);
    head.setFocusTraversable(false);
    head.getProperties().put(TAG, "layout:open");
    head.setTooltip(new Tooltip(
      "Подравняване, разстояния, „Разпъни“, поле около"));
    // The choice is stored statically and the same target is rebuilt to show or hide the rows.
    head.setOnAction(e -> {
      arrangeOpen = head.isSelected();
      show(target);
    });
    addRow("", head);
    if (!open) return;

    if (container) {
      addRow(ALIGN, alignGrid(layout == null ? null : layout.align(), node));
      if (!(node instanceof StackPane)) {
        // The gap is clamped to 0..200: 250 saves 200 and -5 saves 0; blank removes it.
        addRow(GAP, numberField("layout:gap", layout == null ? null : layout.gap(),
          gapNow(node), v -> layoutEdit("gap",
            v == null ? null : DoubleNode.valueOf(Math.max(0, Math.min(200, v))))));
      }
      // Padding cannot go below 0. Margin allows down to −200.
      addRow(PAD, sidesField("layout:pad", layout == null ? null : layout.pad(), "pad", 0));
      if (node instanceof VBox || node instanceof HBox) {
        // Shows the pane's current fill setting, fill width for a `VBox` and fill height for an
        // `HBox`.
        boolean now = node instanceof VBox column ? column.isFillWidth() : ((HBox) node).isFillHeight();
        CheckBox fill = new CheckBox(node instanceof VBox
          ? FILL_WIDTH : FILL_HEIGHT);
        fill.setSelected(now);
        fill.setFocusTraversable(false);
        fill.getProperties().put(TAG, "layout:fill");
        fill.setOnAction(e -> layoutEdit("fill", BooleanNode.valueOf(fill.isSelected())));
        Button back = small("↺", "Както е в програмата",
          () -> layoutEdit("fill", null));
        back.setDisable(layout == null || layout.fill() == null);
        addRow("", row(fill, back));
      }
      // Caption equalising is offered only for a column with at least two caption rows.
      if (node instanceof VBox column && captionRows(column) >= 2) {
        CheckBox same = new CheckBox(SAME_CAPTIONS);
        same.setSelected(layout != null && "same".equals(layout.captions()));
        same.setFocusTraversable(false);
        same.setTooltip(new Tooltip(
          "Всички надписи колкото най-широкия - полетата започват на едно място на всеки екран"));
        // Checked writes "same"; unchecked removes the field.
        same.setOnAction(e -> layoutEdit("captions", same.isSelected() ? TextNode.valueOf("same") : null));
        addRow("", same);
      }
      if (node instanceof GridPane grid) gridRows(grid, layout);
    }

    // Grow and margin apply only inside a `Pane` that is not the module page.
    if (node.getParent() instanceof Pane && !(node.getParent() instanceof ModulePage)) {
      CheckBox grow = new CheckBox(GROW);
      grow.setSelected(layout != null && Boolean.TRUE.equals(layout.grow()));
      grow.setFocusTraversable(false);
      // Зададена ширина и „Разпъни“ не вървят заедно.
      boolean sized = look != null && look.w() != null;
      // With a width saved, grow is disabled unless it is already on, so it can still be turned
      // off.
      grow.setDisable(sized && !grow.isSelected());
      grow.setTooltip(new Tooltip(sized
        ? GROW_SIZED_NOTE
        : "Заема мястото, което има: свободната ширина на реда, цялата ширина на колоната или клетката"));
      // Only true is stored; unchecking removes the field.
      grow.setOnAction(e -> layoutEdit("grow", grow.isSelected() ? BooleanNode.TRUE : null));
      addRow("", grow);
      addRow(MARGIN, sidesField("layout:margin", layout == null ? null : layout.margin(), "margin", -200));
    }

  }

  /**
   * Insertion order fixes the order in the drop-down and lets a label be mapped back to its key.
   */
  static final Map<String, String> FIT_NAMES = new LinkedHashMap<>();

  static final String AT_1024 = "На екран 1024 стига до %d т. - %s";
  static final String AT_1024_ROW = "редът там няма повече място.";
  static final String AT_1024_HOLDER = "мястото, в което стои, там е толкова.";
  static final String ROW_FULL = "В реда няма повече място - стига до %d т.; съседите му не се свиват.";
  static final String HOLDER_FULL = "Мястото, в което стои, е %s %d т. - толкова може да бъде.";
  static final String TABLE_FULL = "Таблицата няма повече място - колоната стига до %d т.";
  static final String LEAST = "Програмата не го прави по-%s от %d т.";
  static final String UP_HINT = "Избери „▲ По-горе“, за да го направиш по-широко.";
  static final String GROUP_BY_FIELD = "Размерът е на полето - надписът остава какъвто е.";
  static final String SPLIT_UP = "▲ Разделителят",
    SPLIT_NO_DELETE = "Разделителят не се изтрива - това би скрило и двете страни с всичко в тях. Може да се мести.",
    SPLIT_FIXED = "Разделителят не се изтрива и не се мести оттук - програмата го слага сама.";
  static final String NOT_SIZED_TAB = "Раздел не се оразмерява - широк е колкото името му.";
  static final String TOO_SMALL = "Под 8 т. нещо не се вижда - за да го няма, „Изтрий“.";
  static final String TOUCH_SMALL;

  /**
   * Нещото, на което последно е поискан размер под най-малкия.
   */
  private Object tooSmall;

  static {
    FIT_NAMES.put("contain", "Вмести");
    FIT_NAMES.put("cover", "Запълни - изрязва");
    FIT_NAMES.put("stretch", "Разтегни");
    FIT_NAMES.put("center", "В средата");
    // The 26 in this text is what the code rounds. The threshold it applies is in LookApplier.least.
    TOUCH_SMALL = "Бутон или поле не става под " + Math.round(26.0)
      + " т. - иначе не се натиска с пръст; за да го няма, „Изтрий“.";
  }

  private void imageRows(Object target) {
    // No rows at all when the target holds no image view.
    List<ImageView> views = LookImage.views(target);
    if (views.isEmpty()) return;
    // Only the first view is described; its measured area and image decide the rows.
    ImageView view = views.get(0);
    // Edits go to the single keyed view if there is one, otherwise to the target.
    Object owner = imageOwner(target);
    ModuleLookDoc.NodeLook look = owner == null ? null : host.look(owner);
    ModuleLookDoc.ImageLook img = look == null ? null : look.img();

    Label head = new Label(PICTURE);
    head.setStyle("-fx-font-weight: bold;");
    addRow("", head);
    // A separate keyed, visible view can be picked on its own.
    if (view != target && LookKeys.key(view) != null && view.isVisible()) {
      addRow("", button(PICTURE_DOWN, "Само снимката - с ↔ ↕ за размера ѝ", () -> host.pick(view)));
    }

    double[] area = LookImage.areaSize(view);
    // Width and height are clamped to 8..4000 and rounded; the prompt shows the current rounded
    // area.
    addRow(PICTURE_W, numberField("img:w", img == null ? null : img.w(), (double) Math.round(area[0]),
      v -> imageEdit(owner, "w", v, 8.0, 4000.0)));
    addRow(PICTURE_H, numberField("img:h", img == null ? null : img.h(), (double) Math.round(area[1]),
      v -> imageEdit(owner, "h", v, 8.0, 4000.0)));

    ComboBox<String> fit = new ComboBox<>(FXCollections.observableArrayList(FIT_NAMES.values()));
    fit.getProperties().put(TAG, "img:fit");
    fit.setFocusTraversable(false);
    // With nothing saved the drop-down shows "contain".
    fit.setValue(FIT_NAMES.get(img == null || img.fit() == null ? "contain" : img.fit()));
    fit.setOnAction(e -> {
      // The chosen label is mapped back to its key by searching the map's values.
      String chosen = FIT_NAMES.entrySet().stream()
        .filter(entry -> entry.getValue().equals(fit.getValue())).map(Map.Entry::getKey)
        .findFirst().orElse(null);
      String now = img == null ? null : img.fit();
      if (chosen != null && !chosen.equals(now == null ? "contain" : now)) {
        // "contain" is the default, so choosing it removes the field instead of saving it.
        imageWrite(owner, "fit", "contain".equals(chosen) ? null : TextNode.valueOf(chosen));
      }
    });
    Button fitBack = small("↺", "Както е в програмата",
      () -> imageWrite(owner, "fit", null));
    fitBack.setDisable(img == null || img.fit() == null);
    addRow(PICTURE_FIT, row(fit, fitBack));

    // Position is 0..100 % (default 50), zoom 100..1000, radius 0..500 and opacity 0..100.
    addRow(PICTURE_X, numberField("img:x", img == null ? null : img.x(), 50.0,
      v -> imageEdit(owner, "x", v, 0.0, 100.0)));
    addRow(PICTURE_Y, numberField("img:y", img == null ? null : img.y(), 50.0,
      v -> imageEdit(owner, "y", v, 0.0, 100.0)));
    addRow(PICTURE_ZOOM, numberField("img:zoom", img == null ? null : img.zoom(), 100.0,
      v -> imageEdit(owner, "zoom", v, 100.0, 1000.0)));
    addRow(PICTURE_RADIUS, numberField("img:radius", img == null ? null : img.radius(), 0.0,
      v -> imageEdit(owner, "radius", v, 0.0, 500.0)));
    addRow(PICTURE_OPACITY, numberField("img:opacity", img == null ? null : img.opacity(), 100.0,
      v -> imageEdit(owner, "opacity", v, 0.0, 100.0)));

    // Tells whether an image is loaded now, so the user knows what the preview shows.
    said.add(view.getImage() == null
      ? PICTURE_NONE
      : PICTURE_NOTE);
  }

  /**
   * Чий е изгледът на снимката: на единствения ImageView с ключ, иначе на самото нещо.
   */
  static Object imageOwner(Object target) {
    List<ImageView> views = LookImage.views(target);
    // Exactly one view that has a key owns the look; zero or several fall back to the target.
    return views.size() == 1 && LookKeys.key(views.get(0)) != null ? views.get(0) : target;
  }

  private void imageEdit(Object owner, String field, Double value, double least, double most) {
    // Clamped first, then rounded: 4500.4 with 8..4000 saves 4000, and 12.6 saves 13; null removes
    // the field.
    imageWrite(owner, field, value == null ? null
      : DoubleNode.valueOf(Math.round(Math.max(least, Math.min(most, value)))));
  }

  private void imageWrite(Object owner, String field, JsonNode value) {
    LookKey key = owner == null ? null : host.key(owner);
    // No key, no change.
    if (key == null) return;

    host.changeNow(doc -> withImage(doc, key, field, value));
  }

  /**
   * Записва едно поле в {@code img}; празният {@code img} се маха.
   */
  static ModuleLookDoc withImage(ModuleLookDoc doc, LookKey key, String field, JsonNode value) {
    return doc.withNode(key, n -> {
      // The existing `img` object is edited in place; a missing one starts empty.
      ObjectNode img = n.get("img") instanceof ObjectNode own ? own : JsonNodeFactory.instance.objectNode();
      if (value == null) img.remove(field);
      else img.set(field, value);
      // Removing the last field also removes `img`, so an empty object is never saved.
      if (img.isEmpty()) n.remove("img");
      else n.set("img", img);
      return n;
    });
  }

  /**
   * Колко реда „надпис + поле“ има в колоната.
   */
  private static int captionRows(VBox column) {
    int rows = 0;
    for (Node child : column.getChildren()) {
      // Counts `HBox` children with two or more children whose first is a `Label` that
      // `captionText` accepts.
      if (child instanceof HBox row && row.getChildren().size() >= 2
        && row.getChildren().get(0) instanceof Label label
        && LookKeys.captionText(label, false) != null) rows++;
    }
    return rows;
  }

  private static Double gapNow(Node node) {
    if (node instanceof HBox row) return row.getSpacing();
    if (node instanceof VBox column) return column.getSpacing();
    // A grid or flow reports its horizontal gap; other panes give null, so the prompt shows no
    // number.
    if (node instanceof GridPane grid) return grid.getHgap();
    if (node instanceof FlowPane flow) return flow.getHgap();
    return null;
  }

  /**
   * Деветте бутона за подравняване и „по линията“.
   */
  private Node alignGrid(String align, Node node) {
    GridPane positions = new GridPane();
    positions.setHgap(2);
    positions.setVgap(2);
    // The saved alignment wins; otherwise the pane's current alignment is read, or null if the
    // type has none.
    String now = align != null ? align
      : node instanceof HBox row ? row.getAlignment().name()
      : node instanceof VBox column ? column.getAlignment().name()
      : node instanceof GridPane grid ? grid.getAlignment().name()
      : node instanceof FlowPane flow ? flow.getAlignment().name() : null;
    // BASELINE_* се показва като средния ред със същата страна.
    boolean baseline = now != null && now.startsWith("BASELINE");
    // Null or any value ending in LEFT counts as LEFT, so a pane with no alignment lights nothing
    // but baseline toggles use LEFT.
    String side = now == null || now.endsWith("LEFT") ? "LEFT" : now.endsWith("RIGHT") ? "RIGHT" : "CENTER";
    for (int i = 0; i < POSITIONS.length; i++) {
      String pos = POSITIONS[i][0];
      boolean on = now != null && (now.equals(pos)
        || baseline && pos.startsWith("CENTER") && pos.endsWith(side)
          && !("CENTER".equals(pos) && !"CENTER".equals(side)));
      Button spot = small(POSITIONS[i][1], LookNames.position(pos),
        () -> layoutEdit("align", pos.equals(align) ? null : TextNode.valueOf(pos)));
      spot.getProperties().put(TAG, "align:" + pos);
      if (on) {
        spot.setStyle(spot.getStyle() + " -fx-background-color: #FF7A00; -fx-text-fill: white;");
      }
      // Fills a 3×3 grid row by row: index 4, CENTER, goes to column 1, row 1.
      positions.add(spot, i % 3, i / 3);
    }
    ToggleButton line = new ToggleButton(BASELINE);
    line.setFocusTraversable(false);
    line.setSelected(baseline);
    line.setTooltip(new Tooltip(
      "Нещата в реда стоят на една линия на текста"));
    line.getProperties().put(TAG, "align:BASELINE");
    line.setOnAction(e -> {
      // On gives BASELINE_ plus the side; off gives CENTER for the middle, otherwise CENTER_ plus
      // the side, for example CENTER_LEFT.
      String wanted = line.isSelected() ? "BASELINE_" + side
        : "CENTER".equals(side) ? "CENTER" : "CENTER_" + side;
      layoutEdit("align", TextNode.valueOf(wanted));
    });
    Button back = small("↺", "Както е в програмата", () -> layoutEdit("align", null));
    // Back is on only when an alignment is saved.
    back.setDisable(align == null);
    return new VBox(4, positions, new HBox(4, line, back));
  }

  /**
   * Поле за число; празно значи „както е в програмата“.
   */
  private Node numberField(String tag, Double own, Double now, Consumer<Double> write) {
    TextField field = tagged(new TextField(own == null ? "" : PropertyPanel.number(own)), tag);
    // The prompt shows the program's current value when it is known.
    field.setPromptText(now == null ? "както е" : "както е (" + PropertyPanel.number(now) + ")");
    field.setPrefColumnCount(5);
    // A blank field writes null, which removes the saved value.
    commit(field, typed -> write.accept(typed.isBlank() ? null : PropertyPanel.parse(typed)));
    Button back = small("↺", "Както е в програмата", () -> write.accept(null));
    back.setDisable(own == null);
    return row(field, back);
  }

  /**
   * Поле за четирите страни (отстъп или поле около).
   */
  private Node sidesField(String tag, List<Double> own, String property, double least) {
    // Four equal values show as one number: [4,4,4,4] shows "4" and [4,8,4,8] shows "4 8 4 8".
    String shown = own == null ? ""
      : own.stream().distinct().count() == 1 ? PropertyPanel.number(own.get(0))
        : String.join(" ", own.stream().map(PropertyPanel::number).toList());
    TextField field = tagged(new TextField(shown), tag);
    field.setPromptText(SIDES_HINT);
    field.setTooltip(new Tooltip(SIDES_HINT));
    // The typed text is parsed and clamped by `sides`; nothing usable removes the field.
    commit(field, typed -> layoutEdit(property, sides(typed, least)));
    Button back = small("↺", "Както е в програмата", () -> layoutEdit(property, null));
    back.setDisable(own == null);
    return row(field, back);
  }

  /**
   * Числата горе, дясно, долу, ляво; липсващите се вземат като в CSS.
   */
  static ArrayNode sides(String typed, double least) {
    // Parts are split on spaces or semicolons; null text gives no parts.
    String[] parts = typed == null ? new String[0] : typed.trim().split("[\\s;]+");
    List<Double> values = new ArrayList<>();
    for (String part : parts) {
      Double value = part.isBlank() ? null : PropertyPanel.parse(part);
      // Unparsable parts are skipped; each value is clamped to `least`..200.
      if (value != null) values.add(Math.max(least, Math.min(200, value)));
    }
    // Nothing usable returns null, which callers treat as "remove".
    if (values.isEmpty()) return null;
    // The CSS shorthand: "5 10" gives [5,10,5,10], "1 2 3" gives [1,2,3,2], because left copies
    // right.
    double t = values.get(0),
      r = values.size() > 1 ? values.get(1) : t,
      b = values.size() > 2 ? values.get(2) : t,
      l = values.size() > 3 ? values.get(3) : r;
    var array = JsonNodeFactory.instance.arrayNode();
    array.add(t).add(r).add(b).add(l);
    return array;
  }

  /**
   * Ширина и страна на колоните на GridPane и подравняване на редовете му.
   */
  private void gridRows(GridPane grid, ModuleLookDoc.Layout layout) {
    int columns = 0;
    for (Node child : grid.getChildren()) {
      Integer c = GridPane.getColumnIndex(child);
      // The column count is the largest index plus one; a child without an index counts as column
      // 0.
      columns = Math.max(columns, (c == null ? 0 : c) + 1);
    }
    List<ModuleLookDoc.Col> cols = layout == null || layout.cols() == null ? List.of() : layout.cols();
    // At most eight columns get rows, whatever the grid holds.
    for (int i = 0; i < Math.min(columns, 8); i++) {
      int index = i;
      ModuleLookDoc.Col col = i < cols.size() ? cols.get(i) : null;
      TextField width = tagged(new TextField(col == null || col.w() == null
        ? "" : PropertyPanel.number(col.w())), "layout:col:" + i);
      width.setPromptText("както е");
      width.setPrefColumnCount(4);
      // Blank removes the column width; the index is a final copy for the lambda.
      commit(width, typed -> columnEdit(index, typed.isBlank() ? null : PropertyPanel.parse(typed), null, false));
      HBox side = new HBox(2);
      for (String[] at : new String[][]{{"LEFT", "◀"}, {"CENTER", "■"}, {"RIGHT", "▶"}}) {
        Button spot = small(at[1], LookNames.position(at[0]),
          () -> columnEdit(index, null, at[0], true));
        if (col != null && at[0].equals(col.halign())) {
          spot.setStyle(spot.getStyle() + " -fx-background-color: #FF7A00; -fx-text-fill: white;");
        }
        side.getChildren().add(spot);
      }
      addRow("Колона " + (i + 1), row(width, side));
    }

    ChoiceBox<String> rows = new ChoiceBox<>();
    rows.getItems().addAll(new String[]{"както е", "горе", "по средата", "долу", "по линията"});
    List<ModuleLookDoc.Line> lines = layout == null || layout.rows() == null ? List.of() : layout.rows();
    String valign = lines.isEmpty() ? null : lines.get(0).valign();
    // Only the first saved row is read; an unknown value shows as the middle choice.
    rows.setValue(valign == null ? "както е" : switch (valign) {
      case "TOP" -> "горе";
      case "BOTTOM" -> "долу";
      case "BASELINE" -> "по линията";
      default -> "по средата";
    });
    rows.setFocusTraversable(false);
    rows.setOnAction(e -> {
      String chosen = switch (rows.getValue()) {
        case "горе" -> "TOP";
        case "по средата" -> "CENTER";
        case "долу" -> "BOTTOM";
        case "по линията" -> "BASELINE";
        default -> null;
      };
      // Едно и също подравняване за всеки ред от програмата (най-много 50).
      int count = GridOrder.codeRows(grid).isEmpty() ? 0 : Collections.max(GridOrder.codeRows(grid)) + 1;
      var array = JsonNodeFactory.instance.arrayNode();
      // Each entry gets the same `valign`, capped at 50; the "as is" choice removes `rows`.
      for (int i = 0; chosen != null && i < Math.min(count, 50); i++) array.addObject().put("valign", chosen);
      layoutEdit("rows", chosen == null ? null : array);
    });
    addRow("Редовете", rows);
  }

  /**
   * Сменя ширината или страната на една колона; празният масив {@code cols} се маха.
   */
  private void columnEdit(int index, Double width, String halign, boolean side) {
    LookKey key = key();
    if (key == null) return;

    host.changeNow(doc -> doc.withNode(key, n -> {
      // The existing `cols` array is reused; otherwise an empty one is put on the node.
      ArrayNode cols = n.get("cols") instanceof ArrayNode existing ? existing : n.putArray("cols");
      while (cols.size() <= index) cols.addObject();
      ObjectNode col = (ObjectNode) cols.get(index);
      if (side) {
        // The same side again removes `halign`; `asText(null)` gives null when it is missing.
        if (halign.equals(col.path("halign").asText(null))) col.remove("halign");
        else col.put("halign", halign);
      } else if (width == null) {
        col.remove("w");
      } else {
        // Width is clamped to 8..4000 and rounded before saving.
        col.put("w", Math.round(Math.max(8, Math.min(4000, width))));
      }
      boolean any = false;
      // If every column object is empty, the whole `cols` array goes.
      for (JsonNode one : cols) any |= one.size() > 0;
      if (!any) n.remove("cols");
      return n;
    }));
  }

  private void layoutEdit(String field, JsonNode value) {
    LookKey key = key();
    if (key == null) return;

    host.changeNow(doc -> doc.withNode(key, n -> {
      // A null value removes the field; anything else replaces it.
      if (value == null) n.remove(field);
      else n.set(field, value);
      return n;
    }));
  }

  /**
   * Стъпки наляво/надясно между съседите и връщане на подредбата на програмата.
   */
  private void orderRow(Object target) {
    OrderSpot spot = orderSpot(target);
    if (spot == null) return;
    int at = spot.index();
    Button left = small("◀", "Едно място наляво", () -> host.changeNow(doc -> spot.moved(doc, -1)));
    Button right = small("▶", "Едно място надясно", () -> host.changeNow(doc -> spot.moved(doc, 1)));
    // Left is off at the first place, right at the last, and both when the thing is not in the
    // list (index -1).
    left.setDisable(at <= 0);
    right.setDisable(at < 0 || at >= spot.siblings().size() - 1);
    // Back removes the saved order from the holder's node.
    Button back = small("↺", "Подредбата на програмата",
      () -> host.changeNow(doc -> doc.withNode(spot.holder(), n -> {
        n.remove("order");
        return n;
      })));
    ModuleLookDoc.NodeLook holder = host.doc().node(spot.holder()).orElse(null);
    // Back is on only when the holder has a saved order.
    back.setDisable(holder == null || holder.layout() == null || holder.layout().order() == null);
    addRow("Място", row(new HBox(4, left, right), back));
  }

  /**
   * Мястото на нещо сред съседите му и ключът, под който се пази подредбата им.
   */
  record OrderSpot(LookKey holder, List<LookKey> siblings, LookKey own) {
    int index() {
      // -1 when `own` is not among the siblings.
      return siblings.indexOf(own);
    }

    /**
     * Разменя нещото със съседа в посоката; null, ако няма накъде.
     */
    ModuleLookDoc moved(ModuleLookDoc doc, int direction) {
      // The swap works on a copy; the full new order is then saved under the holder, for example
      // [a,b,c] with b and +1 saves [a,c,b].
      List<LookKey> order = new ArrayList<>(siblings);
      int at = order.indexOf(own);
      int to = at + direction;
      // Out of range returns null instead of a document.
      if (at < 0 || to < 0 || to >= order.size()) return null;
      Collections.swap(order, at, to);
      return doc.withNode(holder, n -> {
        ArrayNode array = n.putArray("order");
        for (LookKey key : order) array.add(key.toJson());
        return n;
      });
    }
  }

  private OrderSpot orderSpot(Object target) {
    LookKey own = target == null ? null : LookKeys.key(target);
    if (own == null) return null;
    LookKey holder;
    List<?> siblings;
    if (target instanceof Tab tab) {
      // A module-page tab saves its order under the sections key; other tabs under their tab
      // pane's key; no tab pane gives no holder.
      holder = tab.getProperties().get("module.page") instanceof ModulePage
        ? (tab.getTabPane() == null ? null : ModuleLookBinding.SECTIONS)
        : tab.getTabPane() == null ? null : LookKeys.key(tab.getTabPane());
      siblings = tab.getTabPane() == null ? List.of() : tab.getTabPane().getTabs();
    } else if (target instanceof TableColumn<?, ?> column && column.getTableView() != null
      && column.getTableView().getColumns().contains(column)) {
      holder = LookKeys.key(column.getTableView());
      siblings = column.getTableView().getColumns();
    } else if (target instanceof Node node && own.s().startsWith("row:")
      && node.getParent() instanceof HBox row) {
      holder = ModuleLookBinding.TOP_ROW;
      siblings = row.getChildren();
    } else {
      return null;
    }
    if (holder == null) return null;
    List<LookKey> keys = new ArrayList<>();
    for (Object sibling : siblings) {
      LookKey key = LookKeys.key(sibling);
      // Unmanaged nodes and siblings without keys are left out; keys are reduced with `all()`,
      // like `own`.
      if (key != null && (!(sibling instanceof Node n) || n.isManaged())) keys.add(key.all());
    }
    // Fewer than two siblings leave nothing to reorder.
    if (keys.size() < 2) return null;
    return new OrderSpot(holder, keys, own.all());
  }

  /**
   * Ширина и височина - или обяснение защо размерът не може да се смени.
   */
  private void sizeRows(ModuleLookDoc.NodeLook look, String kind) {
    // Columns have only a width; nothing below applies to them.
    if (target instanceof TableColumnBase<?, ?> column) {
      if (ModuleCanvas.sizable(column, true)) {
        Double w = look == null ? null : look.w();
        sizeRow("Ширина", column, w, column.getWidth(), "w", Double.NaN);
        if (w != null) {
          // The asked width is at least 8; if the real width differs by more than 1.5, a note says
          // why: asked 300, real 250 gives the table-full note.
          double asked = Math.max(8, w);
          if (Math.abs(column.getWidth() - asked) > 1.5) {
            note(column.getWidth() < asked
                ? TABLE_FULL.formatted(Math.round(column.getWidth()))
                : LEAST.formatted("тясна", Math.round(column.getWidth())),
              null);
          }
        }
      }
      return;
    }
    // Tabs, separators and `Text` nodes get only a note.
    if ("Tab".equals(kind)) {
      addSaid(NOT_SIZED_TAB);
      return;
    }
    if ("Sep".equals(kind) || target instanceof Text) {
      addSaid(ModuleLookEditor.problem("size"));
      return;
    }
    // Non-regions, splits, placeholders and keyless things get no size rows.
    if (!(target instanceof Region) || "Split".equals(kind)
      || "Placeholder".equals(kind) || kind.isEmpty()) return;

    // Размерът може да е на друго нещо (на групата - на полето ѝ).
    Object sized = ModuleCanvas.sizeTarget(target);
    // A side of a split gets only a note and a button up to the split.
    if (sized instanceof Region region) {
      // Страна на разделител: размерът ѝ се решава от разделителя.
      SplitPane split = LookApplier.splitSide(region);
      if (split != null) {
        addSaid(ModuleLookEditor.problem("split"));
        if (ModuleCanvas.placeable(split)) {
          addRow("", button(SPLIT_UP,
            "Разделителят, който решава размера му",
            () -> host.pick(split)));
        }
        return;
      }

      boolean width = ModuleCanvas.sizable(sized, true), height = ModuleCanvas.sizable(sized, false);
      // If neither size can change, the reason is shown; "size" or no reason map to the bound-size
      // sentence.
      if (!width && !height) {
        String why = LookApplier.unsizable(region, true);
        addSaid(why == null || "size".equals(why) ? ModuleLookEditor.problem("boundSize")
          : ModuleLookEditor.problem(why));
        return;
      }

      ModuleLookDoc.NodeLook own = sized == target ? look : host.look(sized);
      // The sized thing's own value wins; if it has none and it is not the target, the target's
      // saved value is shown.
      Double w = own == null || own.w() == null ? sized == target || look == null ? null : look.w() : own.w();
      Double h = own == null || own.h() == null ? sized == target || look == null ? null : look.h() : own.h();
      if (sized != target) {
        Label field = new Label(GROUP_BY_FIELD);
        field.setWrapText(true);
        field.getStyleClass().add("text-muted");
        addRow("", field);
      }
      if (width) {
        // The 1024 figure is asked only for the width.
        Small small = host.at1024(region, true);
        sizeRow("Ширина", sized, w, region.getWidth(), "w",
          small == null ? Double.NaN : small.size());
        why(region, true, w);
        whyAt1024(region, w, small);
      } else addSaid(ModuleLookEditor.problem(
        Objects.requireNonNullElse(LookApplier.unsizable(region, true), "boundSize")));
      if (height) {
        sizeRow("Височина", sized, h, region.getHeight(), "h", Double.NaN);
        why(region, false, h);
      }
      // The too-small note appears only on the rebuild that follows a too-small request for this
      // very target; any other build clears the mark.
      if (tooSmall != null && tooSmall == target) {
        note(LookApplier.least(ModuleCanvas.sizeTarget(target)) > 8
          ? TOUCH_SMALL
          : TOO_SMALL, null);
      } else {
        tooSmall = null;
      }
    }
  }

  private void addSaid(String sentence) {
    // The same sentence is never added twice.
    if (!said.contains(sentence)) said.add(sentence);
  }

  /**
   * Казва защо истинският размер се различава от поискания.
   */
  private void why(Region region, boolean across, Double want) {
    if (want == null) return;
    double real = across ? region.getWidth() : region.getHeight();
    // The asked size is raised to the program's least size before comparing, with 1.5 points of
    // slack.
    double asked = Math.max(LookApplier.least(region), want);
    if (Math.abs(real - asked) <= 1.5) return;

    // Larger than asked means the program keeps it at least this big.
    if (real > asked) {
      note(LEAST.formatted(across ? "тясно" : "ниско", Math.round(real)),
        null);
      return;
    }
    LookApplier.Hold hold = LookApplier.hold(region, across);
    // Only the width looks for a parent that decides it, and only one that has room to grow.
    Region decides = across ? decider(region) : null;
    if (decides != null && !canGrow(decides)) decides = null;
    // Without room information the note says the holder is full; with it, the row is full.
    String reason = hold == null || hold.room() == null
      ? (across
          ? HOLDER_FULL.formatted("широко", Math.round(real))
          : HOLDER_FULL.formatted("високо", Math.round(real)))
      : ROW_FULL.formatted(Math.round(real));
    note(reason + (decides == null ? "" : " " + UP_HINT), decides);
  }

  /**
   * Казва, ако на екран 1024 нещото стига по-малко от поисканото.
   */
  private void whyAt1024(Region region, Double want, Small small) {
    if (want == null || small == null) return;
    double asked = Math.max(LookApplier.least(region), want), real = region.getWidth();
    // Notes only when the request is met now but falls short on 1024 by more than 1.5: asked 400,
    // real 400, 1024 gives 350, so the note says 350.
    if (Math.abs(real - asked) > 1.5 || small.size() >= asked - 1.5) return;
    note(AT_1024.formatted(Math.round(small.size()), small.rowFull() ? AT_1024_ROW : AT_1024_HOLDER),
      null);
  }

  /**
   * Бележка под размера; с {@code up} - и бутон към това, което решава ширината.
   */
  private void note(String text, Region up) {
    Label note = new Label(text);
    note.setWrapText(true);
    note.setStyle("-fx-text-fill: #8A5A00;");
    note.getProperties().put(TAG, "size:why");
    VBox box = new VBox(4, note);
    if (up != null) {
      box.getChildren().add(button("▲ По-горе",
        "Това, което решава ширината",
        () -> host.pick(up)));
    }
    addRow("", box);
  }

  private void sizeRow(String label, Object owner, Double own, double real, String property, double small) {
    // No key, no size row.
    LookKey key = host.key(owner);
    if (key == null) return;
    TextField field = tagged(new TextField(own == null ? "" : PropertyPanel.number(own)), "size:" + property);
    field.setPromptText("както е");
    field.setPrefColumnCount(5);
    commit(field, typed -> {
      // A blank field removes the saved size from the owner and, if different, from the target.
      if (typed.isBlank()) {
        host.change(sizeBack(owner, property));
        return;
      }
      Double value = PropertyPanel.parse(typed);
      if (value != null) {
        // Rounded and clamped to the program's least size and 4000: typed 3 with least 26 gives
        // 26; 5000 gives 4000.
        double size = Math.max(LookApplier.least(owner),
          Math.min(4000, Math.round(value)));
        // Remembered so the next build can say why the size did not go lower.
        tooSmall = value < LookApplier.least(owner) ? target : null;
        // The size is sent for the picked target, even when the field edits a different owner.
        host.size(target,
          "w".equals(property) ? size : null,
          "h".equals(property) ? size : null);
      }
    });
    Button back = small("↺", "Както е в програмата", () -> host.change(sizeBack(owner, property)));
    // Back is on when something is saved and `canBack` finds a key to clear on the owner or the
    // target.
    back.setDisable(own == null || !canBack(owner, property, null) && !canBack(target, property, null));
    String shown = "сега " + Math.round(real) + " т.";
    // The 1024 figure is added only when it differs from the current size by more than 0.5.
    if (!Double.isNaN(small) && Math.abs(small - real) > 0.5) {
      shown += " · на 1024: " + Math.round(small) + " т.";
    }
    Label now = new Label(shown);
    now.getStyleClass().add("text-muted");
    now.getProperties().put(TAG, "size:now:" + property);
    now.setWrapText(true);
    now.setMinWidth(0);
    addRow(label, new VBox(2, row(field, back), now));
  }

  private UnaryOperator<ModuleLookDoc> sizeBack(Object owner, String property) {
    var field = back(owner, property, null);
    // When the owner is the target, nothing is cleared a second time.
    var group = owner == target ? UnaryOperator.<ModuleLookDoc>identity()
      : back(target, property, null);
    return doc -> group.apply(field.apply(doc));
  }

  /**
   * Най-близкият оразмерим родител, който решава ширината.
   */
  private static Region decider(Region region) {
    // Walks up the parents and stops at the module page; the first keyed region that is its own
    // size target and can take a width wins.
    for (Node at = region.getParent(); at != null && !(at instanceof ModulePage); at = at.getParent()) {
      if (at instanceof Region holder && LookKeys.key(holder) != null
        && ModuleCanvas.sizeTarget(holder) == holder && ModuleCanvas.sizable(holder, true)) {
        return holder;
      }
    }
    return null;
  }

  /**
   * Дали около нещото има свободна ширина, в която да порасне.
   */
  static boolean canGrow(Region holder) {
    if (!(holder.getParent() instanceof Region around)) return false;

    // The free width inside the parent excludes its insets.
    Insets insets = around.getInsets();
    double inside = around.getWidth() - insets.getLeft() - insets.getRight();
    // In a row, all managed children plus the gaps between them are summed: inside 500, children
    // 200 and 150, spacing 10 gives 360 used and 140 free.
    if (around instanceof HBox row) {
      double used = 0;
      int count = 0;
      for (Node child : row.getChildren()) {
        if (child.isManaged()) {
          used += child.getLayoutBounds().getWidth();
          count++;
        }
      }
      used += row.getSpacing() * Math.max(0, count - 1);
      return inside - used > 1;
    }
    // For other parents, only this holder's own width is compared with the inside.
    return inside - holder.getWidth() > 1;
  }

  private void edit(LookKey key, Consumer<ObjectNode> edit) {
    // The consumer edits the node in place and the node is then returned.
    host.change(doc -> doc.withNode(key, node -> {
      edit.accept(node);
      return node;
    }));
  }

  /**
   * Връща свойството (или всичко при {@code property == null}) както е в програмата.
   * Ако друг ключ на същото нещо още го казва, стойността на програмата се записва
   * върху собствения ключ, за да надделее.
   */
  private UnaryOperator<ModuleLookDoc> back(Object owner, String property, Object program) {
    LookKey own = host.key(owner);
    // With namesakes, only the own key is cleared; alone, every key of the thing is.
    boolean alone = host.sharing(owner) <= 1;

    return doc -> {
      if (own == null) return doc;
      // Clears the property, or with a null property every field, on each candidate key that says
      // it.
      for (LookKey one : backKeys(doc, owner, own, alone, property)) {
        doc = doc.withNode(one, n -> {
          if (property == null) n.removeAll();
          else n.remove(property);
          return n;
        });
      }
      // Runs after clearing, so only keys still saying the property count; booleans are written as
      // booleans and everything else as text.
      if (program != null && property != null && saidElsewhere(doc, owner, property, List.of())) {
        final var value = program;

        doc = doc.withNode(own, n -> {
          if (value instanceof Boolean yes) n.put(property, yes);
          else n.put(property, value.toString());
          return n;
        });
      }
      return doc;
    };
  }

  /**
   * Дали {@link #back} има какво да върне.
   */
  private boolean canBack(Object owner, String property, Object program) {
    LookKey own = host.key(owner);
    if (own == null) return false;
    ModuleLookDoc doc = host.doc();
    List<LookKey> keys = backKeys(doc, owner, own, host.sharing(owner) <= 1, property);
    // The keys found are passed as taken because here they are not yet cleared, so they are not
    // counted twice.
    return !keys.isEmpty() || program != null && property != null && saidElsewhere(doc, owner, property, keys);
  }

  private static List<LookKey> backKeys(ModuleLookDoc doc, Object owner, LookKey own,
                                        boolean alone, String property) {
    // A linked set keeps the own key first and drops a duplicate of it.
    Set<LookKey> candidates = new LinkedHashSet<>();
    candidates.add(own);
    if (alone) candidates.addAll(LookKeys.keys(owner));
    List<LookKey> keys = new ArrayList<>();
    for (LookKey one : candidates) if (says(doc, one, property)) keys.add(one);
    return keys;
  }

  private static boolean saidElsewhere(ModuleLookDoc doc, Object owner, String property,
                                       List<LookKey> taken) {
    for (LookKey one : LookKeys.keys(owner)) {
      if (!taken.contains(one) && says(doc, one, property)) return true;
    }
    return false;
  }

  /**
   * Дали ключът казва свойството (при {@code null} - дали казва каквото и да е).
   */
  private static boolean says(ModuleLookDoc doc, LookKey key, String property) {
    ObjectNode raw = doc.rawNode(key);
    if (raw == null) return false;
    if (property == null) return true;
    // A JSON null value counts as not saying the property.
    return raw.hasNonNull(property);
  }

  /**
   * Над толкова знака текстът се пише в TextArea.
   */
  static final int LONG_TEXT = 40;

  /**
   * TextField за кратък текст, TextArea за дълъг или многоредов.
   */
  static TextInputControl textInput(String text) {
    String shown = text == null ? "" : text;
    // Single-line text up to 40 characters gets a `TextField`.
    if (!shown.contains("\n") && shown.length() <= LONG_TEXT) {
      return capped(new TextField(shown));
    }
    TextArea area = capped(new TextArea(shown));
    area.setWrapText(true);
    // Lines plus one per 40 characters, kept to 2..4 rows: a 90-character single line gives 1 + 2
    // = 3; `-1` keeps trailing empty lines.
    int lines = shown.split("\n", -1).length + shown.length() / LONG_TEXT;
    area.setPrefRowCount(Math.max(2, Math.min(4, lines)));
    area.setTooltip(new Tooltip(
      "Enter - нов ред; записва се при излизане от полето или с Ctrl+Enter"));
    return area;
  }

  /**
   * Не пуска повече от 200 знака; поставеното се изрязва до мястото, което остава.
   */
  static <T extends TextInputControl> T capped(T field) {
    field.setTextFormatter(new TextFormatter<String>(change -> {
      String next = change.getControlNewText();
      // Changes are let through when the result fits in 200, does not grow the text, or is not a
      // content change.
      if (next == null || next.length() <= 200 || next.length() <= change.getControlText().length()
        || !change.isContentChange()) {
        return change;
      }
      // Room is 200 minus what remains after the replaced range: 190 characters with nothing
      // replaced leave 10, so a 30-character paste keeps its first 10.
      int room = 200 - (change.getControlText().length() - (change.getRangeEnd() - change.getRangeStart()));
      // No room rejects the change.
      if (room <= 0) return null;
      String cut = change.getText().substring(0, Math.min(room, change.getText().length()));
      change.setText(cut);
      // The caret goes after the kept part of the insert.
      change.selectRange(change.getRangeStart() + cut.length(), change.getRangeStart() + cut.length());
      return change;
    }));
    return field;
  }

  static <T extends TextInputControl> T tagged(T field, String tag) {
    // The tag is the field's identity across rebuilds, for `Typed`.
    field.getProperties().put(TAG, tag);
    return field;
  }

  /**
   * Записва написаното в полето с фокус.
   */
  static void flushTyped(Scene scene) {
    // Runs the commit of the focus owner if it is a text input that `commit()` set up.
    if (scene != null && scene.getFocusOwner() instanceof TextInputControl field
      && field.getProperties().get(COMMIT) instanceof Runnable done) {
      done.run();
    }
  }

  static final String TAG = "look.tag";
  /**
   * WRITTEN holds a supplier of the last written text; QUIET stops a write on focus loss during a
   * rebuild.
   */
  private static final String WRITTEN = "look.written", QUIET = "look.quiet";

  /**
   * Записва написаното, ако полето с фокус е вътре в {@code root}.
   */
  static void flushTyped(Parent root) {
    Scene scene = root.getScene();
    // Writes only when the focus owner sits inside this root.
    if (scene != null && scene.getFocusOwner() instanceof TextInputControl field
      && inside(field, root)) {
      flushTyped(scene);
    }
  }

  private static boolean inside(Node node, Node root) {
    // Walks up the parents from the node; the node itself also counts.
    for (Node at = node; at != null; at = at.getParent()) if (at == root) return true;
    return false;
  }

  /**
   * Полето с фокус преди ново построяване: текст, курсор и дали написаното е записано.
   */
  record Typed(TextInputControl field, String tag, String text, boolean unwritten,
               int anchor, int caret) {

    static Typed take(Parent root) {
      Scene scene = root.getScene();
      // Null unless a tagged text input inside the root has focus.
      if (scene == null || !(scene.getFocusOwner() instanceof TextInputControl field)
        || !inside(field, root)
        || !(field.getProperties().get(TAG) instanceof String tag)) return null;
      // Старото поле губи фокуса при построяването - да не записва тогава.
      field.getProperties().put(QUIET, Boolean.TRUE);
      String text = field.getText() == null ? "" : field.getText();
      // Without a WRITTEN supplier the text counts as unwritten.
      Object written = field.getProperties().get(WRITTEN) instanceof Supplier<?> last
        ? last.get() : null;
      return new Typed(field, tag, text, !text.equals(written),
        field.getAnchor(), field.getCaretPosition());
    }

    void restore(Parent root) {
      TextInputControl found = null;
      // `.text-input` is the style class of text fields and areas; the first enabled one with the
      // same tag is used.
      for (Node node : root.lookupAll(".text-input")) {
        if (node instanceof TextInputControl candidate && tag.equals(candidate.getProperties().get(TAG))
          && !candidate.isDisabled()) {
          found = candidate;
          break;
        }
      }
      if (found == null) {
        // Новото поле го няма: незаписаното се записва от старото.
        root.requestFocus();
        field.getProperties().remove(QUIET);
        if (unwritten && field.getProperties().get(COMMIT) instanceof Runnable done) done.run();
        return;
      }
      // Unsaved text replaces the new field's text; it stays different from that field's last
      // write, so it is still written later.
      if (unwritten && !text.equals(found.getText())) found.setText(text);
      found.requestFocus();
      int length = found.getLength();
      // The old selection is cut to the new length, so a shorter text cannot push it out of range.
      found.selectRange(Math.min(anchor, length), Math.min(caret, length));
      field.getProperties().remove(QUIET);
    }

  }

  /**
   * Записва написаното при Enter (Ctrl+Enter в TextArea) или при излизане от полето,
   * само ако се е променило от последния запис.
   */
  static void commit(TextInputControl field, Consumer<String> write) {
    // A one-element array so the lambdas can update the last written text.
    String[] last = {field.getText()};
    Runnable done = () -> {
      String typed = field.getText() == null ? "" : field.getText();
      // Unchanged text writes nothing, so Enter followed by focus loss writes once.
      if (!typed.equals(last[0])) {
        last[0] = typed;
        write.accept(typed);
      }
    };
    field.getProperties().put(COMMIT, done);
    field.getProperties().put(WRITTEN, (Supplier<String>)
      () -> last[0] == null ? "" : last[0]);
    if (field instanceof TextField text) {
      // In a `TextField`, Enter writes.
      text.setOnAction(e -> done.run());
    } else if (field instanceof TextArea area) {
      // A filter sees the key before the area inserts a new line; shortcut plus Enter is consumed
      // and writes, plain Enter still breaks the line.
      area.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
        if (e.getCode() == KeyCode.ENTER && e.isShortcutDown()) {
          e.consume();
          done.run();
        }
      });
    }
    field.focusedProperty().addListener((obs, was, focused) -> {
      // Losing focus writes unless the field was marked quiet by `Typed.take`.
      if (!focused && !Boolean.TRUE.equals(field.getProperties().get(QUIET))) done.run();
    });
  }

  void addRow(String label, Node field) {
    wrap(field);
    Label name = new Label(label);
    name.setWrapText(true);
    name.setMinWidth(0);
    // The next free row, so rows appear in the order they are added.
    int row = grid.getRowCount();
    grid.add(name, 0, row);
    grid.add(field, 1, row);
    GridPane.setHgrow(field, Priority.ALWAYS);
  }

  private static HBox row(Node field, Node... buttons) {
    HBox row = new HBox(4);
    row.setAlignment(Pos.CENTER_LEFT);
    row.getChildren().add(field);
    row.getChildren().addAll(buttons);
    wrap(field);
    HBox.setHgrow(field, Priority.ALWAYS);
    // A minimum of 60 stops the field being squeezed away by its buttons.
    if (field instanceof Region region) region.setMinWidth(60);
    return row;
  }

  private static Button button(String text, String tip, Runnable action) {
    Button button = new Button(text);
    // Buttons take no Tab focus, so Tab moves between the input fields.
    button.setFocusTraversable(false);
    if (tip != null) button.setTooltip(new Tooltip(tip));
    button.setOnAction(e -> action.run());
    return button;
  }

  /**
   * CheckBox-ът пренася текста, вместо да разширява колоната.
   */
  private static void wrap(Node field) {
    if (field instanceof CheckBox tick) {
      // Wrapping plus a zero minimum width lets long check box labels fit the column.
      tick.setWrapText(true);
      tick.setMinWidth(0);
    }
  }

  private static Button small(String text, String tip, Runnable action) {
    Button button = button(text, tip, action);
    // The same compact size as the fold and close buttons in the head.
    button.setMinWidth(28);
    button.setStyle("-fx-padding: 2 6 2 6;");
    return button;
  }
}
