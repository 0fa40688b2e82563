package bg.market.desktop.ui.looks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Objects;
import java.util.Set;

/**
 * Адрес на един възел.
 *
 * <p>
 * {@code s/a/k/t/n}: секция, котва, вид, подпис, пореден номер (няма ли го, адресът е за всички).
 */
public record LookKey(String s, String a, String k, String t, Integer n) {

  public static final Set<String> KINDS = Set.of("Label", "Button", "Check", "Field", "Area", "Combo",
      "Date", "Group", "Column", "Tab", "Split", "Sep", "Menu", "Placeholder", "Box", "Node", "Table",
      "List", "Chart", "LookBox");

  public static final Set<String> NEW_KINDS = Set.of("Node", "Table", "List", "Chart", "LookBox");

  public LookKey {
    Objects.requireNonNull(s, "s");
    Objects.requireNonNull(a, "a");
    Objects.requireNonNull(k, "k");
    Objects.requireNonNull(t, "t");
  }

  /** Адрес по място: подписът започва с "@". */
  public boolean byPlace() {
    return t.startsWith("@");
  }

  public static LookKey of(String section, String anchor, String kind, String signature) {
    return new LookKey(section, anchor, kind, signature, null);
  }

  /** Същият адрес, но само за възела с дадения пореден номер. */
  public LookKey only(int ordinal) {
    return new LookKey(s, a, k, t, ordinal);
  }

  /** Същият адрес за всички възли, без пореден номер. */
  public LookKey all() {
    // It returns the same instance when there is no ordinal, so equals on all() also matches plain
    // keys.
    return n == null ? this : new LookKey(s, a, k, t, null);
  }

  public ObjectNode toJson() {
    ObjectNode key = JsonNodeFactory.instance.objectNode();
    key.put("s", s);
    key.put("a", a);
    key.put("k", k);
    key.put("t", t);
    if (n != null) {
      key.put("n", n);
    }
    return key;
  }

  /** Чете адрес от JSON; null, ако липсва или не е текст някое от задължителните полета. */
  public static LookKey fromJson(JsonNode json) {
    if (json == null || !json.isObject()) {
      return null;
    }
    JsonNode s = json.get("s");
    JsonNode a = json.get("a");
    JsonNode k = json.get("k");
    JsonNode t = json.get("t");
    // All four text fields are required. Without this check the record constructor would throw on
    // a null.
    if (s == null || !s.isTextual() || a == null || !a.isTextual() || k == null
        || !k.isTextual() || t == null || !t.isTextual()) {
      return null;
    }
    JsonNode n = json.get("n");
    // An ordinal that is not a whole number or does not fit in an int is dropped, so the address
    // then applies to all nodes.
    Integer ordinal = n != null && n.isIntegralNumber() && n.canConvertToInt() ? n.asInt() : null;
    return new LookKey(s.asText(), a.asText(), k.asText(), t.asText(), ordinal);
  }
}
