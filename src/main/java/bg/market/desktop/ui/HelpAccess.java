package bg.market.desktop.ui;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Общото състояние на достъпа до отдалечена помощ: агентът, ролята на влезлия потребител
 * и слушателите за промени.
 */
public final class HelpAccess {

  /** Изпраща заявки към агента. */
  public interface Agent {
    /** @return отговорът на заявката */
    JsonNode call(String method, String path, Object body) throws Exception;
  }

  /**
   * volatile: set is called on login, and readers on other threads see the new agent and role
   * without locks.
   */
  private static volatile Agent agent;
  private static volatile String role = "";
  /**
   * CopyOnWriteArrayList allows adding and removing listeners during notification without
   * ConcurrentModificationException.
   */
  private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
  private static final List<Consumer<JsonNode>> allowListeners = new CopyOnWriteArrayList<>();
  private static final List<Runnable> stopListeners = new CopyOnWriteArrayList<>();
  private static final List<Consumer<JsonNode>> stateListeners = new CopyOnWriteArrayList<>();
  private HelpAccess() {
  }

  /** Задава агента и ролята на влезлия потребител и уведомява слушателите. */
  public static void set(Agent to, String loggedInRole) {
    agent = to;
    // A null role is stored as an empty string, so the role checks never get null.
    role = loggedInRole == null ? "" : loggedInRole;
    changed();
  }

  /** true, след като е зададен агент. */
  public static boolean ready() {
    return agent != null;
  }

  /** Ролята на влезлия потребител. */
  public static String role() {
    return role;
  }

  /** Дали влезлият е ADMIN. */
  public static boolean manager() {
    return "ADMIN".equals(role);
  }

  /** ADMIN и CASHIER могат да разрешават помощ. */
  public static boolean mayAllow() {
    return "ADMIN".equals(role) || "CASHIER".equals(role);
  }

  /** Дали да се предложи разрешаване: ролята го позволява и състоянието съобщава supportReady. */
  public static boolean offered(JsonNode state) {
    // Without supportReady, or when it is not a boolean, nothing is offered.
    return mayAllow() && state != null && state.path("supportReady").asBoolean(false);
  }

  /** @return текущото състояние на помощта; предава се и на слушателите на състоянието */
  public static JsonNode state() throws Exception {
    // Listeners are notified only after a successful read; if the call throws, nobody is notified.
    JsonNode state = require().call("GET", "/agent/help/state", null);
    stateListeners.forEach(l -> {
      // Only here is a listener's RuntimeException swallowed; in allow, stop and changed it breaks
      // the notification and reaches the caller.
      try {
        l.accept(state);
      } catch (RuntimeException ex) {
        // Грешка в един слушател не спира останалите.
      }
    });
    return state;
  }

  /** Слушател на всяко прочетено състояние. */
  public static void onState(Consumer<JsonNode> l) {
    stateListeners.add(l);
  }

  public static void removeState(Consumer<JsonNode> l) {
    stateListeners.remove(l);
  }

  /** Разрешава помощ за зададените часове и режим. */
  public static JsonNode allow(int hours, String mode) throws Exception {
    JsonNode answer =
        require().call("POST", "/agent/help/allow", Map.of("hours", hours, "mode", mode));
    // General listeners run first, then the specific ones; if the call throws, none of them run.
    changed();
    allowListeners.forEach(l -> l.accept(answer));
    return answer;
  }

  /** Спира разрешената помощ. */
  public static JsonNode stop() throws Exception {
    JsonNode answer = require().call("POST", "/agent/help/stop", Map.of());
    changed();
    stopListeners.forEach(Runnable::run);
    return answer;
  }

  /** Слушател на всяка промяна: вход, разрешаване, спиране. */
  public static void addListener(Runnable l) {
    listeners.add(l);
  }

  public static void removeListener(Runnable l) {
    listeners.remove(l);
  }

  /** Слушател на успешно разрешаване. */
  public static void onAllowed(Consumer<JsonNode> l) {
    allowListeners.add(l);
  }

  public static void removeAllowed(Consumer<JsonNode> l) {
    allowListeners.remove(l);
  }

  /** Слушател на спирането на помощта. */
  public static void onStopped(Runnable l) {
    stopListeners.add(l);
  }

  public static void removeStopped(Runnable l) {
    stopListeners.remove(l);
  }

  static int listenerCount() {
    return listeners.size();
  }

  static int allowedAndStoppedListenerCount() {
    // The count includes state listeners too, despite the name.
    return allowListeners.size() + stopListeners.size() + stateListeners.size();
  }

  private static void changed() {
    listeners.forEach(Runnable::run);
  }

  private static Agent require() {
    // A local copy, so the null check and the return see the same agent even if set runs
    // meanwhile.
    Agent current = agent;
    if (current == null) {
      throw new IllegalStateException(
          "Помощта не е достъпна, преди да е влязъл човек.");
    }
    return current;
  }
}
