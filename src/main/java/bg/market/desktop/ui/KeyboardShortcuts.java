package bg.market.desktop.ui;

import bg.market.desktop.QuickKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

/**
 * Keyboard shortcuts for every window. Each shortcut acts within the window that has the focus:
 * it presses the matching button nearest to the focused node, or moves between tabs. One key
 * filter is installed on the first scene and attached to every window opened later.
 *
 * <table>
 *   <caption>Shortcuts</caption>
 *   <tr><th>Shortcut</th><th>Action</th></tr>
 *   <tr><td><kbd>Ctrl+S</kbd></td><td>save: the nearest save button, else the default button</td></tr>
 *   <tr><td><kbd>Ctrl+N</kbd></td><td>new</td></tr>
 *   <tr><td><kbd>Ctrl+P</kbd></td><td>print</td></tr>
 *   <tr><td><kbd>Ctrl+E</kbd></td><td>export</td></tr>
 *   <tr><td><kbd>Ctrl+R</kbd> / <kbd>F5</kbd></td><td>refresh</td></tr>
 *   <tr><td><kbd>Ctrl+F</kbd></td><td>search field of the section</td></tr>
 *   <tr><td><kbd>Ctrl+Tab</kbd> / <kbd>Ctrl+Shift+Tab</kbd></td><td>next / previous subtab</td></tr>
 *   <tr><td><kbd>Ctrl+PgDn</kbd> / <kbd>Ctrl+PgUp</kbd></td><td>next / previous module</td></tr>
 *   <tr><td><kbd>Ctrl+1..9</kbd></td><td>module 1..9</td></tr>
 *   <tr><td><kbd>Ctrl+Shift+PgUp</kbd> / <kbd>Ctrl+Shift+PgDn</kbd></td><td>move the current module left / right</td></tr>
 * </table>
 */
public final class KeyboardShortcuts {

  /**
   * Scene property key marking a scene as already having the filter; a private object cannot clash
   * with keys set elsewhere.
   */
  private static final Object INSTALLED = new Object();

  /** Installs the shortcuts on the window's scene, now or once it gets one. */
  private static void attach(javafx.stage.Window window) {
    if (window.getScene() != null) {
      install(window.getScene());
    } else {
      // A window created before its scene gets the filter when the scene arrives; a later scene
      // replacing this one is installed too.
      window.sceneProperty().addListener((obs, was, scene) -> {
        if (scene != null) {
          install(scene);
        }
      });
    }
  }

  /** Style class of a row of section tabs that Ctrl+Tab may use beside the focus. */
  static final String SECTION_TABS = "section-tabs";
  /** Style class of an entry form whose submit button Ctrl+S presses whatever its caption. */
  static final String FORM_CLASS = "submit-form";
  /** Style class of that form's submit button. */
  static final String SUBMIT_CLASS = "form-submit";

  private KeyboardShortcuts() {}

  /** What a shortcut does. */
  public enum Action { SAVE, NEW, PRINT, EXPORT, REFRESH, FIND,
      NEXT_TAB, PREVIOUS_TAB, NEXT_MODULE, PREVIOUS_MODULE, MODULE,
      MOVE_MODULE_LEFT, MOVE_MODULE_RIGHT }

  /** Caption words that tie a button to an action. */
  private static final String[] SAVE_WORDS = {
      "запази", "запиши", "създай", "потвърди", "приложи", "запис"
  };
  private static final String[] NEW_WORDS = {
      "+ нов", "нов ", "нова ", "+ нова", "добави", "+ добави"
  };
  private static final String[] PRINT_WORDS = {"печат", "pdf", "разпечатай", "отпечатай"};
  private static final String[] EXPORT_WORDS = {"excel", "експорт", "csv", "изтегли"};
  private static final String[] REFRESH_WORDS = {
      "обнови", "покажи", "презареди", "опресни", "зареди", "търси"
  };

  /** Set once the listener on the window list has been installed. */
  static int windowListeners;

  /** Style class of a subtree the shortcuts ignore. */
  static final String SKIP = "shortcuts-skip";

  /**
   * Property key on a node whose value is the Parent the shortcuts act in while the focus is
   * inside that node; module shortcuts are swallowed there.
   */
  public static final String LIVE_ROOT = "shortcuts-live-root";

  /** Installs the shortcuts on the shell scene and on the scenes of all present and future windows. */
  public static void installEverywhere(Scene shell) {
    install(shell);
    // The window-list listener is added once; later calls only install on the given scene.
    if (windowListeners > 0) {
      return;
    }
    windowListeners++;
    Window.getWindows().forEach(KeyboardShortcuts::attach);
    Window.getWindows().addListener((javafx.collections.ListChangeListener<Window>) change -> {
      while (change.next()) {
        for (Window window : change.getAddedSubList()) {
          attach(window);
        }
      }
    });
  }

  public static void install(Scene scene) {
    // Guards against adding a second filter, which would make one key fire its button twice.
    if (scene == null || scene.getProperties().containsKey(INSTALLED)) {
      return;
    }
    scene.getProperties().put(INSTALLED, Boolean.TRUE);
    scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      // A node capturing keys for quick keys gets them untouched.
      if (event.getTarget() instanceof Node node && node.getProperties().containsKey("quick-keys.capture")) {
        return;
      }
      if (QuickKeys.handle(event)) {
        event.consume();
        return;
      }
      // Till function keys come before the general shortcuts.
      if (TillFunctionKeys.handle(scene, event)) {
        event.consume();
        return;
      }
      Action action = actionFor(event);
      // The event is consumed only when an action ran, so unmatched Ctrl keys still reach the
      // focused control.
      if (action != null && perform(scene, action, moduleIndex(event))) {
        event.consume();
      }
    });
  }

  /** The action of this key, or null when the key is not a shortcut. */
  public static Action actionFor(KeyEvent event) {
    boolean ctrl = event.isControlDown() || event.isMetaDown();
    boolean shift = event.isShiftDown();
    KeyCode code = event.getCode();
    // Any Alt chord is left alone, including Alt+F5.
    if (event.isAltDown()) {
      return null;
    }
    // F5 alone refreshes; Ctrl+F5 falls through and matches nothing below.
    if (code == KeyCode.F5 && !ctrl) {
      return Action.REFRESH;
    }
    if (!ctrl) {
      return null;
    }
    if (code == KeyCode.TAB) {
      return shift ? Action.PREVIOUS_TAB : Action.NEXT_TAB;
    }
    // With Shift, only PgUp/PgDn mean anything; Ctrl+Shift+S and similar are not shortcuts.
    if (shift) {
      if (code == KeyCode.PAGE_UP) {
        return Action.MOVE_MODULE_LEFT;
      }
      if (code == KeyCode.PAGE_DOWN) {
        return Action.MOVE_MODULE_RIGHT;
      }
      return null;
    }
    return switch (code) {
      case S -> Action.SAVE;
      case N -> Action.NEW;
      case P -> Action.PRINT;
      case E -> Action.EXPORT;
      case R -> Action.REFRESH;
      case F -> Action.FIND;
      case PAGE_DOWN -> Action.NEXT_MODULE;
      case PAGE_UP -> Action.PREVIOUS_MODULE;
      case DIGIT1, DIGIT2, DIGIT3, DIGIT4, DIGIT5, DIGIT6, DIGIT7, DIGIT8, DIGIT9,
           NUMPAD1, NUMPAD2, NUMPAD3, NUMPAD4, NUMPAD5, NUMPAD6, NUMPAD7, NUMPAD8, NUMPAD9 -> Action.MODULE;
      default -> null;
    };
  }

  /** Zero-based index of a digit key, -1 for any other key. */
  static int moduleIndex(KeyEvent event) {
    String name = event.getCode().getName();
    // Relies on key names ending in their digit, as "1" or "Numpad 1"; "Numpad 3" gives 2. Keys
    // ending in 0 give -1, which MODULE then rejects.
    char digit = name.charAt(name.length() - 1);
    return Character.isDigit(digit) ? digit - '1' : -1;
  }

  /** Whether a button with this caption stands for this action. */
  public static boolean matches(Action action, String caption) {
    if (caption == null) {
      return false;
    }
    String clean = caption.trim().toLowerCase(java.util.Locale.ROOT);
    if (clean.isEmpty()) {
      return false;
    }
    return switch (action) {
      // Captions such as "запиши в excel" contain a save word but belong to export, so export and
      // print words veto save.
      case SAVE -> anyOf(clean, SAVE_WORDS) && !anyOf(clean, EXPORT_WORDS) && !anyOf(clean, PRINT_WORDS);
      // The exact words "нов" and "нова" are matched on their own because NEW_WORDS carries a
      // trailing space that a trimmed caption lacks.
      case NEW -> anyOf(clean, NEW_WORDS) || clean.equals("нов") || clean.equals("нова");
      case PRINT -> anyOf(clean, PRINT_WORDS);
      case EXPORT -> anyOf(clean, EXPORT_WORDS);
      case REFRESH -> anyOf(clean, REFRESH_WORDS) && !anyOf(clean, EXPORT_WORDS);
      case FIND, NEXT_TAB, PREVIOUS_TAB, NEXT_MODULE, PREVIOUS_MODULE, MODULE, MOVE_MODULE_LEFT, MOVE_MODULE_RIGHT -> false;
    };
  }

  private static boolean anyOf(String clean, String[] words) {
    for (String word : words) {
      // Substring match, so "запис" also matches "записи" and "търси" makes a search button count
      // as refresh.
      if (clean.contains(word)) {
        return true;
      }
    }
    return false;
  }

  private static boolean perform(Scene scene, Action action, int moduleIndex) {
    Node focus = scene.getFocusOwner();
    Parent root = scene.getRoot();
    Parent live = liveRoot(focus);
    if (live != null) {
      if (action == Action.NEXT_MODULE || action == Action.PREVIOUS_MODULE || action == Action.MODULE
          || action == Action.MOVE_MODULE_LEFT || action == Action.MOVE_MODULE_RIGHT) {
        // Returns true so the key is consumed and the outer shell does not switch modules either.
        return true; // swallowed: modules don't switch from inside a live root
      }
      // Every later lookup searches only within the live root.
      root = live;
    }
    switch (action) {
      case SAVE -> {
        // The nearest save button, else the default one.
        Button submit = nearestButton(root, focus, Action.SAVE);
        if (submit == null) {
          submit = defaultButton(root);
        }
        return fire(submit);
      }
      case NEW, PRINT, EXPORT, REFRESH -> {
        return fire(nearestButton(root, focus, action));
      }
      case FIND -> {
        TextInputControl field = searchField(root, focus);
        if (field == null) {
          return false;
        }
        field.requestFocus();
        field.selectAll();
        return true;
      }
      case NEXT_TAB, PREVIOUS_TAB -> {
        TabPane pane = nearestTabPane(focus);
        if (pane == null) {
          pane = outermostTabPane(root);
        }
        return step(pane, action == Action.NEXT_TAB ? 1 : -1);
      }
      case NEXT_MODULE, PREVIOUS_MODULE -> {
        return step(outermostTabPane(root), action == Action.NEXT_MODULE ? 1 : -1);
      }
      case MODULE -> {
        TabPane modules = outermostTabPane(root);
        if (modules != null && moduleIndex >= 0 && moduleIndex < modules.getTabs().size()) {
          modules.getSelectionModel().select(moduleIndex);
          return true;
        }

        return false;
      }
      case MOVE_MODULE_LEFT, MOVE_MODULE_RIGHT -> {
        return bg.market.desktop.ShellModules.moveSelected(
            outermostTabPane(root), action == Action.MOVE_MODULE_RIGHT ? 1 : -1);
      }
    }
    return false;
  }

  /** @return whether the key was taken; false when there is no button. */
  private static boolean fire(Button target) {
    if (target == null) {
      return false;
    }
    // A button hidden by the look still takes the key, without firing.
    if (bg.market.desktop.ui.looks.LookApplier.hiddenHere(target)) {
      // The key is still reported as taken so it does not fall through to another handler.
      return true;
    }
    target.fire();
    return true;
  }

  /** Moves through the tabs in a circle; false when there are fewer than two tabs. */
  private static boolean step(TabPane pane, int delta) {
    if (pane == null || pane.getTabs().size() < 2) {
      return false;
    }
    int size = pane.getTabs().size();
    int current = pane.getSelectionModel().getSelectedIndex();
    // Adding size before the second modulo keeps the index non-negative: current 0, delta -1, size
    // 4 gives 3. A selected index of -1 with delta 1 selects 0.
    pane.getSelectionModel().select(((current + delta) % size + size) % size);
    return true;
  }

  /** The enabled, visible button for the action nearest to the focus. */
  static Button nearestButton(Parent root, Node focus, Action action) {
    List<Button> out = new ArrayList<>();
    collect(root, out);
    return pickButton(out, focus, action, KeyboardShortcuts::captionOf);
  }

  /**
   * The button standing for the action that shares the most ancestors with the focus. For Ctrl+S
   * a submit button of the focused form also counts; for Ctrl+N a button in the detail beside a
   * focused list is passed over.
   */
  static <T extends Node> T pickButton(List<T> out, Node focus, Action action,
                                       Function<? super T, String> captionOf) {
    // Only Ctrl+N needs to know which side of a list-detail split the focus is on.
    Map<Node, Boolean> focusSides = action == Action.NEW
        ? splitSides(focus) : Map.of();
    T best = null;
    int bestScore = -1;
    for (T button : out) {
      boolean means = matches(action, captionOf.apply(button))
          || action == Action.SAVE && submitsTheFormOf(button, focus);
      if (means && !inTheDetailBeside(button, focusSides)) {
        int score = focus == null ? 0 : sharedAncestors(button, focus);
        // Strictly greater, so on a tie the first button in tree order wins; with no focus every
        // score is 0 and the first match wins.
        if (score > bestScore) {
          best = button;
          bestScore = score;
        }
      }
    }
    return best;
  }

  /** The list-detail splits above the node, each mapped to whether the node is on its list side. */
  static Map<Node, Boolean> splitSides(Node node) {
    Map<Node, Boolean> sides = new java.util.IdentityHashMap<>();
    boolean servesDetail = false;
    for (Node n = node; n != null; n = n.getParent()) {
      // Accumulates from the focus up to the next holder, then resets, so the mark applies only to
      // the holder it sits inside.
      servesDetail |= n.getStyleClass().contains("list-serves-detail");
      boolean list = n.getStyleClass().contains("list-holder");
      boolean detail = n.getStyleClass().contains("detail-holder");
      if (list || detail) {
        Node split = splitOf(n);
        // A list part that serves the detail is not recorded as the list side.
        if (split != null && (!list || !servesDetail)) {
          // putIfAbsent keeps the side nearest the node when the same split is reached twice.
          sides.putIfAbsent(split, list);
        }
        servesDetail = false;
      }
    }
    return sides;
  }

  /** Whether the button is in the detail side of a split whose list side holds the focus. */
  private static boolean inTheDetailBeside(Node button, Map<Node, Boolean> focusSides) {
    // Without a focus on some list side no button can be excluded.
    if (!focusSides.containsValue(Boolean.TRUE)) {
      return false;
    }
    for (Map.Entry<Node, Boolean> side : splitSides(button).entrySet()) {
      if (!side.getValue() && Boolean.TRUE.equals(focusSides.get(side.getKey()))) {
        return true;
      }
    }
    return false;
  }

  /** Whether the button is the submit button of the form that holds the focus. */
  private static boolean submitsTheFormOf(Node button, Node focus) {
    if (focus == null || !button.getStyleClass().contains(SUBMIT_CLASS)) {
      return false;
    }
    Node form = button.getParent();
    while (form != null && !form.getStyleClass().contains(FORM_CLASS)) {
      form = form.getParent();
    }
    // The focus counts only when the form found above the button is among its ancestors; no form
    // found means false.
    for (Node n = focus; n != null && form != null; n = n.getParent()) {
      if (n == form) {
        return true;
      }
    }
    return false;
  }

  /** The nearest list-detail split above the holder. */
  private static Node splitOf(Node holder) {
    for (Node n = holder.getParent(); n != null; n = n.getParent()) {
      if (n.getStyleClass().contains("list-detail")) {
        return n;
      }
    }
    return null;
  }

  /** The default button under the root, else the first shown non-cancel button of a dialog pane. */
  private static Button defaultButton(Parent root) {
    List<Button> out = new ArrayList<>();
    collect(root, out);
    for (Button button : out) {
      if (button.isDefaultButton()) {
        return button;
      }
    }

    // Dialog pane buttons are looked up by their button type.
    DialogPane pane = root instanceof DialogPane dialog ? dialog : null;
    if (pane != null) {
      for (javafx.scene.control.ButtonType type : pane.getButtonTypes()) {
        // Buttons with no button data are skipped as well as cancel ones.
        if (type.getButtonData() == null || type.getButtonData().isCancelButton()) {
          continue;
        }
        Node node = pane.lookupButton(type);
        if (node instanceof Button button && isShown(button)) {
          return button;
        }
      }
    }
    return null;
  }

  private static void collect(Node node, List<Button> into) {
    if (!node.isVisible() || node.getStyleClass().contains(KeyboardShortcuts.SKIP)) {
      return;
    }
    // Disabled buttons are left out, but their children are still visited.
    if (node instanceof Button button && !button.isDisabled()) {
      // Module tab buttons are never pressed by a shortcut.
      if (!button.getStyleClass().contains("module-tab")) {
        into.add(button);
      }
    }
    // Only the selected tab's content is searched; other tabs' controls are not in the children
    // list and would be off screen.
    if (node instanceof TabPane tabPane) {
      Tab selected = tabPane.getSelectionModel().getSelectedItem();
      if (selected != null && selected.getContent() != null) {
        collect(selected.getContent(), into);
      }
      return;
    }
    if (node instanceof Parent parent) {
      for (Node child : parent.getChildrenUnmodifiable()) {
        collect(child, into);
      }
    }
  }

  /** Whether the node and all its ancestors are visible. */
  private static boolean isShown(Node node) {
    for (Node n = node; n != null; n = n.getParent()) {
      if (!n.isVisible()) {
        return false;
      }
    }
    return true;
  }

  /** The number of ancestors the two nodes share. */
  private static int sharedAncestors(Node a, Node b) {
    List<Node> chain = new ArrayList<>();
    for (Node n = a; n != null; n = n.getParent()) {
      chain.add(n);
    }
    int depth = 0;
    // depth is counted but not used; the score is the length of the shared chain from the common
    // ancestor to the root.
    for (Node n = b; n != null; n = n.getParent(), depth++) {
      int index = chain.indexOf(n);
      if (index >= 0) {
        return chain.size() - index;
      }
    }
    return 0;
  }

  /**
   * The search field nearest to the focus: a marked one first, then one whose prompt speaks of
   * searching, else the first field.
   */
  static TextInputControl searchField(Parent root, Node focus) {
    List<TextInputControl> fields = new ArrayList<>();
    collectFields(root, fields);
    return pickSearchField(fields, focus, KeyboardShortcuts::promptOf);
  }

  static <T extends Node> T pickSearchField(List<T> fields, Node focus,
                                            Function<? super T, String> promptOf) {
    T marked = nearest(fields, focus, KeyboardShortcuts::markedSearchField);
    if (marked != null) {
      return marked;
    }
    T prompted = nearest(fields, focus, field -> promptSaysSearch(promptOf.apply(field)));
    if (prompted != null) {
      return prompted;
    }
    // The first field is used only when none is marked or prompted; an empty list gives null.
    return fields.isEmpty() ? null : fields.get(0);
  }

  /** Whether the field or its parent has the search-field style class. */
  static boolean markedSearchField(Node field) {
    Parent box = field.getParent();
    return field.getStyleClass().contains("search-field")
        || (box != null && box.getStyleClass().contains("search-field"));
  }

  private static boolean promptSaysSearch(String prompt) {
    String clean = prompt == null ? "" : prompt.toLowerCase(java.util.Locale.ROOT);
    return clean.contains("търс") || clean.contains("филт") || clean.contains("баркод");
  }

  private static <T extends Node> T nearest(List<T> nodes, Node focus,
                                            java.util.function.Predicate<? super T> wanted) {
    T best = null;
    int bestScore = -1;
    for (T node : nodes) {
      if (!wanted.test(node)) {
        continue;
      }
      int score = focus == null ? 0 : sharedAncestors(node, focus);
      if (score > bestScore) {
        best = node;
        bestScore = score;
      }
    }
    return best;
  }

  /** The field's prompt as the view set it, before any look replaced it. */
  static String promptOf(TextInputControl field) {
    // Reads the saved prompt so matching still works after a look changes the shown text.
    Object saved = field.getProperties().get("look.orig.prompt");
    return saved instanceof String text ? text : field.getPromptText();
  }

  /** The caption as the view set it, before any look replaced it. */
  static String captionOf(Node button) {
    Object saved = button.getProperties().get("look.orig.text");
    return saved instanceof String text ? text
        : button instanceof Labeled labeled ? labeled.getText() : null;
  }

  /** The Parent stored under {@link #LIVE_ROOT} on the focus or its nearest ancestor having one. */
  static Parent liveRoot(Node focus) {
    for (Node at = focus; at != null; at = at.getParent()) {
      if (at.getProperties().get(LIVE_ROOT) instanceof Parent root) {
        return root;
      }
    }
    return null;
  }

  private static void collectFields(Node node, List<TextInputControl> into) {
    if (!node.isVisible() || node.getStyleClass().contains(KeyboardShortcuts.SKIP)
        || bg.market.desktop.ui.looks.LookApplier.hidden(node)) {
      // Hidden or skipped nodes hold no fields to search in.
    } else {
      if (node instanceof TextField field && !field.isDisabled()) {
        into.add(field);
      }
      if (node instanceof ComboBox<?> combo && combo.isEditable() && !combo.isDisabled()) {
        // The editable combo's editor is the node that can be focused and selected.
        into.add(combo.getEditor());
      }
      if (node instanceof TabPane tabPane) {
        Tab selected = tabPane.getSelectionModel().getSelectedItem();
        if (selected != null && selected.getContent() != null) {
          collectFields(selected.getContent(), into);
        }
        return;
      }
      if (node instanceof Parent parent) {
        for (Node child : parent.getChildrenUnmodifiable()) {
          collectFields(child, into);
        }
      }
    }

  }

  /** The tab pane holding the focus, or a section-tabs pane beside one of its ancestors. */
  private static TabPane nearestTabPane(Node focus) {
    Node strip = nearestStrip(focus, node -> node instanceof TabPane);
    return strip instanceof TabPane pane ? pane : null;
  }

  /**
   * The nearest node from the focus upward that passes {@code isStrip}, or a visible
   * {@code section-tabs} sibling of one of those nodes that passes it.
   */
  static Node nearestStrip(Node focus, java.util.function.Predicate<Node> isStrip) {
    for (Node n = focus; n != null; n = n.getParent()) {
      if (isStrip.test(n)) {
        return n;
      }
      Parent parent = n.getParent();
      if (parent != null) {
        for (Node beside : parent.getChildrenUnmodifiable()) {
          // Lets Ctrl+Tab reach a section-tabs row standing beside the focused content rather than
          // above it.
          if (beside != n && beside.isVisible()
              && beside.getStyleClass().contains(KeyboardShortcuts.SECTION_TABS)
              && isStrip.test(beside)) {
            return beside;
          }
        }
      }
    }
    return null;
  }

  /** The first tab pane found depth-first under the root. */
  private static TabPane outermostTabPane(Parent root) {
    // Depth-first, so this is the first tab pane in tree order, not necessarily the one enclosing
    // others.
    return findTabPane(root);
  }

  private static TabPane findTabPane(Node node) {
    if (node instanceof TabPane tabPane) {
      return tabPane;
    }
    if (node instanceof Parent parent) {
      for (Node child : parent.getChildrenUnmodifiable()) {
        TabPane found = findTabPane(child);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
