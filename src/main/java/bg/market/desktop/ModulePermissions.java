package bg.market.desktop;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Operator rights: which modules a signed-in operator may open and which
 * privileged actions they may perform. Rights are stored as a comma-separated
 * list of keys; a null or blank list means unscoped, so everything is allowed.
 * Modules in {@link #VALUE_MODULES} are additionally gated by role.
 */
public final class ModulePermissions {
    /** Module key to its Bulgarian tab title; the keys are the stored codes. */
    private static final Map<String, String> MODULES = new LinkedHashMap<>();
    static {
        MODULES.put("SALES", "Каса");
        MODULES.put("ARTICLES", "Артикули");
        MODULES.put("OPERATIONS", "Операции");
        MODULES.put("REPORTS", "Справки");
        MODULES.put("FISCAL", "Фискални устройства");
        MODULES.put("SETTINGS", "Настройки");
    }

    /** Grantable privileged actions inside a module, key to Bulgarian label. */
    private static final Map<String, String> ACTIONS = new LinkedHashMap<>();
    static {
        ACTIONS.put("Z_REPORT", "Дневен финансов Z (затваря смяната)");
        ACTIONS.put("CASH_OUT", "Служебно изведена сума");
        ACTIONS.put("VOID_BILL", "Отказ на цялата бележка");
        ACTIONS.put("STORNO", "Сторно на приключен бон");
        ACTIONS.put("OLD_BILLS", "Търсене на стар бон");
        ACTIONS.put("DISCOUNT", "Отстъпка по сметка");
    }

    /** Codes no longer offered on this till but still treated as known. */
    private static final Set<String> RETIRED = Set.of("ADMIN_MODULE", "EDIT_ARTICLES");

    /** The permissions CSV of the signed-in operator. */
    private static volatile String current;

    /** The signed-in operator's role - the second gate on {@link #VALUE_MODULES}. */
    private static volatile String currentRole;

    /** The permissions fetched at sign-in, together with whose they are. */
    private record Fetched(UUID userId, String permissions) {}
    private static volatile Fetched fetched;

    private ModulePermissions() {
    }

    /** Sets the permissions CSV of the signed-in operator. */
    public static void setCurrent(String permissionsCsv) {
        current = permissionsCsv;
    }

    /** Sets the signed-in operator's role (gates {@link #VALUE_MODULES}). */
    public static void setCurrentRole(String role) {
        currentRole = role;
    }

    /** Modules that only the ADMIN and WAREHOUSE roles may open. */
    public static final java.util.Set<String> VALUE_MODULES =
            java.util.Set.of("ARTICLES", "OPERATIONS", "REPORTS");

    /**
     * The role gate. A null or blank role is unscoped; otherwise a module in
     * {@link #VALUE_MODULES} needs ADMIN or WAREHOUSE.
     */
    public static boolean roleAllows(String role, String moduleKey) {
        // Only VALUE_MODULES are role-gated. A null or blank role passes them too, and the role
        // comparison below ignores case, so "admin" counts as ADMIN.
        if (role == null || role.isBlank() || !VALUE_MODULES.contains(moduleKey)) {
            return true;
        }
        return "ADMIN".equalsIgnoreCase(role) || "WAREHOUSE".equalsIgnoreCase(role);
    }

    /** Module AND role: a module is open only if it is granted and the role may see it. */
    public static boolean allows(String csv, String role, String moduleKey) {
        // Both gates must pass. An unscoped CSV still meets the role gate: csv null, role
        // "CASHIER", module "REPORTS" gives false.
        return allows(csv, moduleKey) && roleAllows(role, moduleKey);
    }

    /**
     * Reads the operator's own permissions at sign-in and keeps them for
     * {@link #takeFetched}. Blocks until the server answers.
     */
    public static void fetchAtLogin(bg.market.desktop.api.ApiClient api, java.util.UUID userId) {
        // Cleared first so a failed fetch cannot leave an earlier operator's permissions behind
        // for takeFetched.
        fetched = null;
        try {
            var u = api.get("/api/users/" + userId,
                    bg.market.desktop.dto.UserDtos.UserResponse.class);
            // The user id is kept with the result so takeFetched can refuse a fetch made for
            // someone else.
            fetched = new Fetched(userId, u.permissions());
        } catch (RuntimeException ignored) {
            // A failed fetch leaves nothing fetched; takeFetched then finds nothing.
        }
    }

    /**
     * The permissions fetched at sign-in if they belong to {@code userId}, and
     * {@code Optional.empty()} otherwise. Consumes the fetch either way.
     */
    public static java.util.Optional<String> takeFetched(java.util.UUID userId) {
        // Read, then cleared, so one fetch is handed out at most once, matched or not.
        var mine = fetched;
        fetched = null;
        if (mine != null && userId != null && userId.equals(mine.userId())) {
            // Optional.of cannot hold null. A null server value becomes "", which the gates read
            // as unscoped, just as they would read null.
            return java.util.Optional.of(mine.permissions() == null ? "" : mine.permissions());
        }
        return java.util.Optional.empty();
    }

    /** Key, Bulgarian - for the checklist the account page renders. */
    public static Map<String, String> actions() {
        return ACTIONS;
    }

    /** Whether the current operator may perform a privileged action. */
    public static boolean allowsAction(String actionKey) {
        return allowsAction(current, actionKey);
    }

    /**
     * A null or blank CSV is unscoped and allows every action; otherwise the
     * action must be listed.
     */
    public static boolean allowsAction(String csv, String actionKey) {
        if (csv == null || csv.isBlank()) {
            return true;
        }
        return parseActions(csv).contains(actionKey);
    }

    /** Whether the current operator may open a module. */
    public static boolean allowsModule(String moduleKey) {
        return allows(current, currentRole, moduleKey);
    }

    /** True when the current operator may open at least one module besides SALES. */
    public static boolean allowsAnyAdminModule() {
        for (String key : MODULES.keySet()) {
            // SALES is skipped. With a null CSV and role "CASHIER" this is still true, because
            // FISCAL and SETTINGS are not role-gated.
            if (!"SALES".equals(key) && allows(current, currentRole, key)) {
                return true;
            }
        }
        return false;
    }

    /** Parses a stored action CSV, dropping unknown keys. */
    public static java.util.Set<String> parseActions(String csv) {
        java.util.Set<String> keys = new java.util.LinkedHashSet<>();
        if (csv == null || csv.isBlank()) {
            return keys;
        }
        // Tokens are trimmed and upper-cased, so " z_report ," yields Z_REPORT. Empty tokens and
        // unknown keys fail the lookup and are dropped.
        for (String part : csv.split(",")) {
            String key = part.trim().toUpperCase();
            if (ACTIONS.containsKey(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public static Map<String, String> modules() {
        return MODULES;
    }

    /** The module key behind a tab title, or null if no module has that title. */
    public static String keyForTabTitle(String tabTitle) {
        for (var entry : MODULES.entrySet()) {
            // Exact, case-sensitive match on the Bulgarian title, so a retitled tab maps to null.
            if (entry.getValue().equals(tabTitle)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Parses "MODULE1,MODULE2" into the key set. Unknown or empty tokens are
     * ignored.
     */
    public static Set<String> parse(String csv) {
        Set<String> keys = new LinkedHashSet<>();
        if (csv == null || csv.isBlank()) {
            return keys;
        }
        for (String part : csv.split(",")) {
            String key = part.trim().toUpperCase();
            if (MODULES.containsKey(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * What to write when saving an account - or null, for "keep what is there".
     *
     * @param stored      the permissions CSV read back with the account
     * @param ticked      the keys the pane currently has ticked
     */
    public static String kept(String stored, java.util.Collection<String> ticked) {
        // Nothing ticked with stored "FOO,SALES" keeps the stored value (null result). Nothing
        // ticked with only "FOO" stored goes on to KeptValues.codes with an empty ticked list.
        boolean none = ticked == null || ticked.isEmpty();
        // Nothing ticked keeps the stored value when it holds no unknown codes
        // or holds at least one code this till knows.
        boolean anyKnown = KeptValues.split(stored).stream().anyMatch(k -> known().contains(k.toUpperCase(Locale.ROOT)));
        if (none && (unknown(stored).isEmpty() || anyKnown)) {
            return null;
        }
        return KeptValues.codes(stored, none ? "" : String.join(",", ticked), known());
    }

    /** Stored codes this till does not know. */
    public static java.util.List<String> unknown(String stored) {
        return KeptValues.unknown(stored, known());
    }

    /** True when the stored value has unknown codes but no module this till knows. */
    public static boolean keptModule(String stored) {
        // Stored "FOO" gives true. "FOO,SALES" gives false, because SALES parses as a module.
        return !unknown(stored).isEmpty() && parse(stored).isEmpty();
    }

    /** Every code this till knows: the modules, the actions and the retired codes. */
    static java.util.Set<String> known() {
        // Retired codes count as known, so they are never reported by unknown().
        java.util.Set<String> keys = new java.util.LinkedHashSet<>(MODULES.keySet());
        keys.addAll(ACTIONS.keySet());
        keys.addAll(RETIRED);
        return keys;
    }

    /** The stored form, or null for an empty selection. */
    public static String format(java.util.Collection<String> keys) {
        if (keys == null || keys.isEmpty()) {
            // A null result is what allows() reads as unscoped.
            return null;
        }
        return String.join(",", keys);
    }

    /**
     * Module gate only. An unscoped CSV allows any key, even one not in MODULES. A scoped CSV
     * allows only listed, known keys.
     */
    public static boolean allows(String csv, String moduleKey) {
        if (csv == null || csv.isBlank()) {
            return true;
        }
        return parse(csv).contains(moduleKey);
    }
}
