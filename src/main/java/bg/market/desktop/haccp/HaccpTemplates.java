package bg.market.desktop.haccp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shipped document templates (/haccp/templates.json) and their rendering. A template is a list of
 * blocks - headings, paragraphs, lists, tables and flow diagrams - shown when their condition holds
 * and filled from a {@link Context}: {@code {{key}}} is a value, {@code {{.key}}} a cell of the table
 * row an {@code each} block repeats over.
 */
public final class HaccpTemplates {

    /** The values, lists, tables and flags a document is rendered from. */
    public static final class Context {
        public final Map<String, String> values = new LinkedHashMap<>();
        public final Map<String, List<String>> lists = new LinkedHashMap<>();
        public final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
        public final Set<String> flags = new LinkedHashSet<>();
    }

    /** Where a document is filed and how it is cited. */
    public record DocumentAttrs(String binder, String code, String number, String origin) {}

    /** A change of the document against the adopted system. */
    record Mark(String origin, String text) {}

    /** A rendered part of a document. */
    sealed interface Part permits Text, Table, Flow {}

    record Text(String text, boolean heading) implements Part {}

    record Table(List<String> heads, List<Float> widths, List<List<String>> rows) implements Part {}

    /** A flow diagram's nodes, and the table printed when the diagram does not fit. */
    record Flow(List<Map<String, String>> nodes, Table table) implements Part {}

    /** A document ready for the PDF. */
    public record Rendered(String key, String title, DocumentAttrs attrs, List<Part> parts) {}

    record Column(String head, String key, Float w) {}

    record Block(String when, String h, String p, String list, String table, List<Column> cols, String flow,
                 String each, List<Block> blocks) {}

    record Document(String key, String title, String binder, String code, String number, String origin,
                    String when, List<Mark> marks, List<Block> blocks) {}

    record Shipped(String version, String mark, Map<String, String> laws, List<String> briefingTopics,
                   List<Document> documents) {}

    /** What a value nobody filled in prints as: room to write by hand. */
    static final String HAND = "……………";

    /**
     * Keys are trimmed and cannot contain braces, so "{{ name }}" reads the key "name", and
     * "{{a{b}}" is left as it is.
     */
    private static final Pattern PLACE = Pattern.compile("\\{\\{\\s*([^{}]+?)\\s*}}");

    /**
     * No lock is taken, so two threads arriving together may both read the resource. The last one
     * to finish is kept, and both instances come from the same file.
     */
    private static volatile HaccpTemplates shipped;

    private final Shipped data;
    private final Map<String, Document> byKey = new LinkedHashMap<>();

    private HaccpTemplates(Shipped data) {
        this.data = data;
        // A later document with a repeated key replaces the earlier one but keeps its first
        // position in the key order.
        data.documents().forEach(d -> byKey.put(d.key(), d));
    }

    /** The templates that ship with the program, read once. */
    public static HaccpTemplates shipped() {
        // The field is read once, so the null check and the return see the same instance.
        HaccpTemplates t = shipped;
        if (t == null) {
            try (InputStream in = HaccpTemplates.class.getResourceAsStream("/haccp/templates.json")) {
                if (in == null) throw new IllegalStateException("липсва /haccp/templates.json");
                t = new HaccpTemplates(new ObjectMapper().readValue(in, Shipped.class));
                shipped = t;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return t;
    }

    public String version() { return data.version(); }

    /** The mark printed at the foot of every page; empty when the templates name none. */
    public String mark() { return data.mark() == null ? "" : data.mark(); }

    /** The legal acts the texts cite, by short name. */
    public Map<String, String> laws() { return data.laws() == null ? Map.of() : data.laws(); }

    public List<String> briefingTopics() { return data.briefingTopics() == null ? List.of() : data.briefingTopics(); }

    public List<String> documentKeys() { return List.copyOf(byKey.keySet()); }

    /** The title as written; the key itself for a document the templates do not hold. */
    public String title(String key) {
        Document d = byKey.get(key);
        return d == null ? key : d.title();
    }

    public String title(String key, Context c) {
        return fill(doc(key).title(), c.values, Map.of());
    }

    public DocumentAttrs attrs(String key, Context c) {
        Document d = doc(key);
        // A missing code stays null, a missing number becomes "", and a missing origin becomes
        // "SEED".
        return new DocumentAttrs(d.binder(), d.code() == null ? null : fill(d.code(), c.values, Map.of()),
                d.number() == null ? "" : fill(d.number(), c.values, Map.of()),
                d.origin() == null ? "SEED" : d.origin());
    }

    List<Mark> marks(String key, Context c) {
        Document d = doc(key);
        return d.marks() == null ? List.of()
                : d.marks().stream().map(m -> new Mark(m.origin(), fill(m.text(), c.values, Map.of()))).toList();
    }

    /** Whether the document is made for this context. */
    public boolean included(String key, Context c) {
        Document d = byKey.get(key);
        // An unknown key is simply not included, while render, title(key, c) and attrs throw for
        // one.
        return d != null && holds(d.when(), c.flags);
    }

    public Rendered render(String key, Context c) {
        List<Part> parts = new ArrayList<>();
        blocks(doc(key).blocks(), c, Map.of(), parts);
        return new Rendered(key, title(key, c), attrs(key, c), List.copyOf(parts));
    }

    private Document doc(String key) {
        Document d = byKey.get(key);
        if (d == null) throw new IllegalArgumentException("Няма шаблон „" + key + "“.");
        return d;
    }

    /**
     * Row is empty at the top level and is the current table row inside an each. A nested each
     * replaces it, so the outer row's cells cannot be reached there.
     */
    private static void blocks(List<Block> blocks, Context c, Map<String, String> row, List<Part> out) {
        for (Block b : blocks == null ? List.<Block>of() : blocks) {
            // A block whose condition fails also skips its each, so none of its nested blocks are
            // rendered.
            if (!holds(b.when(), c.flags)) continue;
            // Within one block, parts come out in a fixed order: heading, paragraph, list, table,
            // flow, then the repeated blocks.
            if (b.h() != null) out.add(new Text(fill(b.h(), c.values, row), true));
            if (b.p() != null) out.add(new Text(fill(b.p(), c.values, row), false));
            if (b.list() != null) {
                // The list, table and flow names may hold placeholders themselves. A name that is
                // missing or unfilled renders nothing rather than failing.
                c.lists.getOrDefault(fill(b.list(), c.values, row), List.of())
                        .forEach(item -> out.add(new Text("•  " + item, false)));
            }
            if (b.table() != null) out.add(table(b, c.tables.getOrDefault(fill(b.table(), c.values, row), List.of())));
            if (b.flow() != null) {
                List<Map<String, String>> nodes = c.tables.getOrDefault(fill(b.flow(), c.values, row), List.of());
                // The same nodes feed both the diagram and its fallback table, so the two always
                // show the same rows.
                out.add(new Flow(nodes, table(b, nodes)));
            }
            if (b.each() != null) {
                for (Map<String, String> r : c.tables.getOrDefault(fill(b.each(), c.values, row), List.of())) {
                    blocks(b.blocks(), c, r, out);
                }
            }
        }
    }

    private static Table table(Block b, List<Map<String, String>> rows) {
        // A column with no width gets 1, and a row without the column's key prints "".
        List<Column> cols = b.cols() == null ? List.of() : b.cols();
        return new Table(cols.stream().map(Column::head).toList(),
                cols.stream().map(col -> col.w() == null ? 1f : col.w()).toList(),
                rows.stream().map(r -> cols.stream().map(col -> r.getOrDefault(col.key(), "")).toList()).toList());
    }

    /** The text with its placeholders filled; a value nobody gave prints as {@link #HAND}. */
    static String fill(String text, Map<String, String> values, Map<String, String> row) {
        if (text == null) return null;
        Matcher m = PLACE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String key = m.group(1);
            String v = key.startsWith(".") ? row.get(key.substring(1)) : values.get(key);
            // quoteReplacement keeps "$" and "\" in values literal. A blank value prints as HAND,
            // the same as a missing one.
            m.appendReplacement(out, Matcher.quoteReplacement(v == null || v.isBlank() ? HAND : v));
        }
        return m.appendTail(out).toString();
    }

    /** A typed text as a template value: no placeholders and no print markers of its own. */
    public static String typed(String text) {
        // Breaking "{{" keeps typed text from being filled as a placeholder later. Removing
        // U+E000–U+E0FF also strips PAGE, so a typed text cannot fake a page marker.
        return text == null ? null : text.replace("{{", "{ {").replaceAll("[\\uE000-\\uE0FF]", "");
    }

    /** Whether a condition holds in the context; see {@link #holds(String, Collection)}. */
    public static boolean holds(String condition, Context c) {
        return holds(condition, c.flags);
    }

    /**
     * A condition is alternatives split by {@code |}, each flags joined by {@code &}; a flag with
     * {@code !} must be absent. A blank condition always holds.
     */
    static boolean holds(String condition, Collection<String> flags) {
        if (condition == null || condition.isBlank()) return true;
        // "|" binds looser than "&": "a&b|!c" means (a and b) or not c.
        for (String any : condition.split("\\|")) {
            boolean all = true;
            for (String flag : any.split("&")) {
                String f = flag.trim();
                // The second trim lets "! x" work like "!x".
                all &= f.startsWith("!") ? !flags.contains(f.substring(1).trim()) : flags.contains(f);
            }
            if (all) return true;
        }
        return false;
    }

    /** A stand-in for the page a document starts on; the PDF puts the number in its place. */
    public static String pageOf(String key) {
        // PAGE goes on both sides of the key so the PDF can find where the key starts and ends.
        return PAGE + key + PAGE;
    }

    static final char PAGE = '\uE006';
}
