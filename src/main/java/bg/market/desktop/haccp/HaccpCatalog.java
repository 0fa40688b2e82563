package bg.market.desktop.haccp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The shipped hazard catalogue (/haccp/catalog.json): the product chains with their flow steps and
 * hazard rows, the hazards, the decision tree, the CCPs and the verification. Texts may name answers as
 * {@code {{key}}}; {@link #fill} puts a context's values in.
 */
public final class HaccpCatalog {

    /** One hazard as the catalogue rates it. */
    public record Hazard(String code, String type, String text, String likelihood, String severity, List<String> control) {
        /**
         * Null lists from the catalogue file become empty lists, so callers can stream every list
         * without a null check. The other records do the same.
         */
        public Hazard {
            control = control == null ? List.of() : control;
        }
    }

    /** A hazard on one row; in the file only its code and what the row says otherwise. */
    public record RowHazard(String code, String step, String type, String text, String likelihood, String severity,
                            List<String> control, boolean merged, boolean ownerStyle, String origin, String controlOrigin) {
        public RowHazard {
            control = control == null ? List.of() : control;
        }

        /** Whether the rating puts the hazard on the decision tree. */
        public boolean toTree() { return HaccpCatalog.toTree(likelihood, severity); }

        public boolean bold() { return ownerStyle; }

        /**
         * Prints as type, dash, rating. A hazard with no likelihood prints nothing at all, not a
         * lone type.
         */
        public String printedLikelihood() { return likelihood == null ? "" : type + "-" + likelihood; }

        public String printedSeverity() { return severity == null ? "" : type + "-" + severity; }
    }

    /**
     * One row of a product's hazard table; {@code variant} is the condition the row is shown under.
     */
    public record Row(String id, String product, String step, String number, String label, String column,
                      String variant, List<RowHazard> hazards, String none, List<String> control, String origin,
                      boolean showTypes, String chainOrigin) {
        public Row {
            hazards = hazards == null ? List.of() : hazards;
            control = control == null ? List.of() : control;
        }

        /** Added by the module, the row itself or its whole chain. */
        public boolean isNew() { return module() || "MODULE".equals(chainOrigin); }

        public boolean module() { return "MODULE".equals(origin); }

        /** The hazard types the row holds, in Б, Х, Ф order; none when the row does not print them. */
        public List<String> printedTypes() {
            // The order is always Б, Х, Ф, whatever order the hazards come in. A type outside
            // these three is never printed.
            return !showTypes ? List.of()
                    : List.of("Б", "Х", "Ф").stream().filter(t -> hazards.stream().anyMatch(h -> t.equals(h.type()))).toList();
        }
    }

    /** One step of a product's flow diagram. */
    public record FlowStep(String code, String label, String column, List<String> conditions, boolean joined,
                           String origin, String when) {
        public FlowStep {
            column = column == null ? "" : column;
            conditions = conditions == null ? List.of() : conditions;
        }
    }

    /** An auxiliary chain feeding the steps {@code to}. */
    public record Aux(String chain, List<String> to) {
        public Aux {
            to = to == null ? List.of() : to;
        }
    }

    /** A product chain, shown when {@code when} holds. */
    public record Chain(String code, String label, String kind, String origin, String when,
                        List<List<String>> bypass, List<List<String>> branches, List<Aux> aux,
                        List<FlowStep> steps, List<Row> rows) {
        public Chain {
            bypass = bypass == null ? List.of() : bypass;
            branches = branches == null ? List.of() : branches;
            aux = aux == null ? List.of() : aux;
            steps = steps == null ? List.of() : steps;
            rows = rows == null ? List.of() : rows;
        }

        /** A chain the module adds to the adopted system. */
        public boolean module() { return "MODULE".equals(origin); }
    }

    /** One row of the decision tree, covering the (step, hazard) pairs in {@code keys}. */
    public record TreeRow(String step, String hazard, List<List<String>> keys, String type, String label, String text,
                          List<String> answers, String outcome, String ccp, String why, String origin,
                          String labelOrigin) {
        public TreeRow {
            // A row without explicit keys covers just its own (step, hazard) pair. A key is
            // compared as a two-element list.
            keys = keys == null ? List.of(List.of(step, hazard)) : keys;
            answers = answers == null ? List.of() : answers;
        }

        public String printedText() { return type + "-" + text; }

        public String printedOutcome() { return outcome == null ? "" : HaccpPlan.printed(outcome, ccp); }

        public String printedAnswer(int question) { return question < answers.size() ? answers.get(question) : ""; }

        public boolean module() { return "MODULE".equals(origin); }
    }

    /**
     * A CCP with its limits, monitoring, corrections, verification and records; shipped only while the
     * flags in {@code needs} are all set and none of {@code unless} is.
     */
    public record CcpRow(String ccp, String step, String hazard, List<List<String>> keys, String stepLabelOrigin,
                         String stepLabel, String summaryStepLabel, String text, String summaryText,
                         List<String> limits, List<String> summaryLimits, String what, String how, String when,
                         String who, String monitoring, List<String> corrections, List<String> verification,
                         List<String> records, List<String> needs, String role, String journal, List<String> unless) {
        public CcpRow {
            keys = keys == null ? List.of(List.of(step, hazard)) : keys;
            stepLabel = stepLabel == null ? "" : stepLabel;
            // Runs after stepLabel has become "" when absent, so the summary label is never null
            // either.
            summaryStepLabel = summaryStepLabel == null ? stepLabel : summaryStepLabel;
            limits = limits == null ? List.of() : limits;
            // Likewise runs after limits has been defaulted, so a missing summary reuses the full
            // limits.
            summaryLimits = summaryLimits == null ? limits : summaryLimits;
            corrections = corrections == null ? List.of() : corrections;
            verification = verification == null ? List.of() : verification;
            records = records == null ? List.of() : records;
            needs = needs == null ? List.of() : needs;
            unless = unless == null ? List.of() : unless;
        }

        public String printedCcp() { return HaccpPlan.printed("CCP", ccp); }

        /**
         * Takes the given number as the CCP. The given text fills text and summaryText only where
         * the catalogue left them null.
         */
        CcpRow numbered(String number, String text) {
            return new CcpRow(number, step, hazard, keys, stepLabelOrigin, stepLabel, summaryStepLabel,
                    this.text == null ? text : this.text, summaryText == null ? text : summaryText, limits,
                    summaryLimits, what, how, when, who, monitoring, corrections, verification, records, needs, role,
                    journal, unless);
        }
    }

    /** One question of the decision tree. */
    public record Legend(String question, String text, List<String> lines) {
        public Legend {
            lines = lines == null ? List.of() : lines;
        }
    }

    public record Section(String title, String subtitle, List<String> items) {
        public Section {
            items = items == null ? List.of() : items;
        }
    }

    /** The plan's verification: its sections and its schedule rows. */
    public record Verification(List<Section> sections, List<List<String>> schedule) {
        public Verification {
            sections = sections == null ? List.of() : sections;
            schedule = schedule == null ? List.of() : schedule;
        }
    }

    record Data(String legend, List<Legend> treeLegend, List<Hazard> hazards, List<Chain> chains,
                List<TreeRow> tree, List<CcpRow> ccps, Verification verification) {}

    /**
     * A default ObjectMapper fails on JSON properties that no record component names. Every key in
     * the file must match a field here.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Read once and shared. fill works on a deep copy, so this tree stays as read. Two threads
     * racing may each read the resource, but they get equal trees.
     */
    private static volatile JsonNode source;

    private final JsonNode raw;
    private final Data data;

    private HaccpCatalog(JsonNode tree) {
        raw = tree;
        try {
            // Jackson's processing errors are IOExceptions. They surface unchecked, so a malformed
            // catalogue fails at construction.
            data = JSON.treeToValue(tree, Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The catalogue as shipped, its texts not yet filled. */
    public static HaccpCatalog shipped() {
        JsonNode tree = source;
        if (tree == null) {
            // A missing resource is reported separately, because getResourceAsStream gives null
            // rather than throwing.
            try (InputStream in = HaccpCatalog.class.getResourceAsStream("/haccp/catalog.json")) {
                if (in == null) throw new IllegalStateException("липсва /haccp/catalog.json");
                tree = JSON.readTree(in);
                source = tree;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new HaccpCatalog(tree);
    }

    /** The catalogue with the context's values put into its texts. */
    public HaccpCatalog fill(HaccpTemplates.Context c) {
        // filled replaces nodes in place, so it must run on a copy. Otherwise the shared shipped
        // tree would keep one context's answers.
        return new HaccpCatalog(filled(raw.deepCopy(), c.values));
    }

    private static JsonNode filled(JsonNode node, Map<String, String> values) {
        // Only text values are filled. Numbers, booleans and object keys pass through unchanged.
        if (node.isTextual()) return TextNode.valueOf(HaccpTemplates.fill(node.asText(), values, Map.of()));
        // Entry.setValue writes the filled child back into the same object node.
        if (node instanceof ObjectNode o) o.properties().forEach(e -> e.setValue(filled(e.getValue(), values)));
        if (node instanceof ArrayNode a) for (int i = 0; i < a.size(); i++) a.set(i, filled(a.get(i), values));
        return node;
    }

    /** Whether a likelihood and severity make a hazard significant: two steps above the lowest, none absent. */
    public static boolean toTree(String likelihood, String severity) {
        // indexOf gives -1 for a null or unknown rating, which fails the checks below.
        int l = HaccpPlan.LIKELIHOODS.indexOf(likelihood), s = HaccpPlan.SEVERITIES.indexOf(severity);
        // The lowest likelihood (index 0) never reaches the tree. Likelihood index 1 with severity
        // 2 sums to 3, so it goes on. Likelihood 2 with severity 0 sums to 2, so it does not.
        return l >= 1 && s >= 0 && l + s >= 3;
    }

    public String legend() { return data.legend() == null ? "" : data.legend(); }

    public List<Legend> treeLegend() { return data.treeLegend() == null ? List.of() : data.treeLegend(); }

    public Verification verification() {
        // An absent verification becomes one with no sections and no schedule.
        return data.verification() == null ? new Verification(null, null) : data.verification();
    }

    public List<String> hazardCodes() { return data.hazards().stream().map(Hazard::code).toList(); }

    public Hazard hazard(String code) {
        // The first hazard with that code wins. An unknown code gives null.
        return data.hazards().stream().filter(h -> h.code().equals(code)).findFirst().orElse(null);
    }

    public List<Chain> chains(Collection<String> flags) {
        return data.chains().stream().filter(ch -> HaccpTemplates.holds(ch.when(), flags)).toList();
    }

    public Chain chain(String code) {
        return data.chains().stream().filter(ch -> ch.code().equals(code)).findFirst().orElse(null);
    }

    public List<FlowStep> steps(String chain, Collection<String> flags) {
        Chain ch = chain(chain);
        return ch == null ? List.of() : ch.steps().stream().filter(s -> HaccpTemplates.holds(s.when(), flags)).toList();
    }

    /** A chain's rows under the flags, each hazard completed from the catalogue's own rating. */
    public List<Row> rows(String chain, Collection<String> flags) {
        Chain ch = chain(chain);
        if (ch == null) return List.of();
        List<Row> out = new ArrayList<>();
        for (Row r : ch.rows()) {
            // A row whose variant does not hold under the flags is left out entirely.
            if (!HaccpTemplates.holds(r.variant(), flags)) continue;
            List<RowHazard> hazards = new ArrayList<>();
            for (RowHazard h : r.hazards()) {
                Hazard atom = hazard(h.code());
                hazards.add(new RowHazard(h.code(), r.step(), atom.type(), atom.text(),
                        h.likelihood() != null ? h.likelihood() : atom.likelihood(),
                        h.severity() != null ? h.severity() : atom.severity(),
                        h.control().isEmpty() ? atom.control() : h.control(), h.merged(), h.ownerStyle(),
                        h.origin() == null ? HaccpPlan.SEED : h.origin(), h.origin() == null ? HaccpPlan.SEED : h.origin()));
            }
            // The row's product is the chain's code. Its chainOrigin lets isNew mark rows of a
            // module-added chain.
            out.add(new Row(r.id(), ch.code(), r.step(), r.number(), r.label(), r.column(), r.variant(), hazards,
                    r.none(), r.control(), r.origin() == null ? HaccpPlan.SEED : r.origin(), r.showTypes(),
                    ch.origin() == null ? HaccpPlan.SEED : ch.origin()));
        }
        return out;
    }

    /** The tree rows covering any of the keys, with the hazard's type and text. */
    public List<TreeRow> treeRows(Collection<String> flags, Set<List<String>> keys) {
        // Keys are two-element lists. List equality is by content, so any equal [step, hazard]
        // list in the set matches.
        return data.tree().stream()
                .filter(t -> t.keys().stream().anyMatch(keys::contains))
                .map(t -> {
                    // Type and text are taken from the catalogue hazard, not from the tree row.
                    Hazard atom = hazard(t.hazard());
                    return new TreeRow(t.step(), t.hazard(), t.keys(), atom.type(), t.label(), atom.text(),
                            t.answers(), t.outcome(), t.ccp(), t.why(), t.origin() == null ? HaccpPlan.SEED : t.origin(),
                            t.labelOrigin());
                }).toList();
    }

    /** Every CCP the catalogue carries. */
    public List<CcpRow> allCcpRows() {
        // Each CCP keeps its own number. Its hazard's printed "type-text" fills any missing text.
        return data.ccps().stream().map(c -> c.numbered(c.ccp(), printed(c.hazard()))).toList();
    }

    /** The catalogue's CCPs the tree makes, under the tree's numbers. */
    public List<CcpRow> ccpRows(Collection<String> flags, List<TreeRow> tree) {
        List<CcpRow> out = new ArrayList<>();
        for (CcpRow c : data.ccps()) {
            // Every flag in needs must be set, and no flag in unless.
            if (!flags.containsAll(c.needs()) || c.unless().stream().anyMatch(flags::contains)) continue;
            // The number comes from the first CCP-outcome tree row sharing a key. Without one the
            // CCP is left out, and each catalogue CCP appears at most once.
            tree.stream().filter(t -> "CCP".equals(t.outcome()) && t.keys().stream().anyMatch(c.keys()::contains))
                    .findFirst().ifPresent(t -> out.add(c.numbered(t.ccp(), printed(c.hazard()))));
        }
        return out;
    }

    private String printed(String hazard) {
        Hazard h = hazard(hazard);
        // Returns "" for an unknown hazard, so numbered keeps any text the row has.
        return h == null ? "" : h.type() + "-" + h.text();
    }

    /** Whether a stored decision's product, step and hazard are known here. */
    public boolean knows(String product, String step, String hazard, boolean own) {
        Chain ch = chain(product);
        if (ch == null || hazard(hazard) == null) return false;
        // A decision on an own step needs only the step in the flow. Otherwise some row at that
        // step must list the hazard. Objects.equals is used because a row's step may be null.
        return own ? ch.steps().stream().anyMatch(s -> s.code().equals(step))
                : ch.rows().stream().anyMatch(r -> Objects.equals(r.step(), step)
                && r.hazards().stream().anyMatch(h -> h.code().equals(hazard)));
    }
}
