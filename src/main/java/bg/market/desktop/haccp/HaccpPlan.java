package bg.market.desktop.haccp;

import bg.market.desktop.dto.HaccpDtos;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * What the plan says, from what the catalogue holds and what a user has decided.
 *
 * <p><b>What can be decided</b>:</p>
 * <ul>
 *   <li>the rating, by likelihood and severity;</li>
 *   <li>the control measure;</li>
 *   <li>the result outright - PRP, CP, or CCP with a number;</li>
 *   <li>whether the hazard applies at all, with a reasoning.</li>
 * </ul>
 */
public final class HaccpPlan {

    public static final String SEED = "SEED";
    public static final String MODULE = "MODULE";
    public static final String USER = "USER";
    public static final List<String> ORIGINS = List.of(SEED, MODULE, USER);

    public static final List<String> LIKELIHOODS = List.of("О", "Н", "С", "В");
    public static final List<String> SEVERITIES = List.of("Н", "С", "В");

    /** From the least to the most demanding. */
    public static final List<String> OUTCOMES = List.of("PRP", "CP", "CCP");

    /** One or two digits and the hazard type's letter. */
    public static final Pattern CCP_NUMBER = Pattern.compile("^(\\d{1,2})([БХФ])$");

    /** The letters a reasoning needs to count as a sentence - see {@code sentence}. */
    public static final int SENTENCE_LETTERS = 3;

    private static final List<String> ANSWERS_CCP = List.of("ДА", "ДА", "", "");
    private static final List<String> ANSWERS_NOT_CCP = List.of("ДА", "НЕ", "НЕ /СТОП/", "");

    static final String WHY_CP =
            "Опасността е оценена като значима; има мерки, а етапът не е проектиран да я премахне - контролна точка в програмата.";
    static final String WHY_CCP =
            "Етапът е проектиран да премахне опасността или да я намали до приемливо ниво и няма следващ етап, който да го направи.";

    /**
     * The result a row produced.
     *
     * @param outcome PRP, CP or CCP
     * @param ccp     the CCP number, or {@code null}
     */
    public record Result(String outcome, String ccp) {
        /** As the result cell prints it: {@code ДПП}, {@code КТ} or {@code ККТ 3Б}. */
        public String printed() {
            return HaccpPlan.printed(outcome, ccp);
        }

        /** Whether this outcome is lower than the other. */
        boolean weakerThan(Result other) {
            return other != null && OUTCOMES.indexOf(outcome) < OUTCOMES.indexOf(other.outcome());
        }
    }

    /**
     * One hazard of one product, with everything being said about it.
     *
     * @param catalogue       the hazard as the catalogue rated it, or {@code null} for the handler's own
     * @param catalogueResult the result the catalogue alone gives, or {@code null} for the handler's own hazard
     * @param effective       the result the tree gives this hazard across all products
     * @param heldBy          the label of another product whose result keeps the tree above this one's, or
     *                        {@code null}
     * @param decision        the stored decision over it, or {@code null} where nothing is said
     */
    public record Line(String product, String productLabel, HaccpCatalog.Row row, HaccpCatalog.RowHazard catalogue,
                       HaccpCatalog.RowHazard hazard, Result result, Result catalogueResult, Result effective,
                       String heldBy, String reasoning, boolean enabled, String origin,
                       HaccpCatalog.TreeRow keyTree, HaccpDtos.HazardRowDto decision) {

        public String step() {
            return hazard.step();
        }

        public String code() {
            return hazard.code();
        }

        public boolean changed() {
            return decision != null;
        }

        public boolean own() {
            return USER.equals(origin);
        }

        public boolean isNew() {
            return MODULE.equals(origin);
        }

        /** The stage's number and name. */
        public String stage() {
            return row.number() + ". " + row.label();
        }

        /** Whether the catalogue's tree makes this hazard a CCP. */
        public boolean catalogueCcp() {
            return keyTree != null && "CCP".equals(keyTree.outcome());
        }

        /** Whether the tree keeps a higher result than this product's own because of another product. */
        public boolean heldElsewhere() {
            return enabled && heldBy != null && result.weakerThan(effective);
        }

        Line with(Result result, Result effective, String heldBy) {
            return new Line(product, productLabel, row, catalogue, hazard, result, catalogueResult, effective,
                    heldBy, reasoning, enabled, origin, keyTree, decision);
        }
    }

    /** One product: {@link #rows} as printed, {@link #lines} every hazard with its result. */
    public record ProductTable(HaccpCatalog.Chain chain, List<HaccpCatalog.Row> rows, List<Line> lines) {
        public String code() {
            return chain.code();
        }

        public String label() {
            return chain.label();
        }
    }

    /** One line of the change report. */
    public record Change(String product, String productLabel, String number, String stage, String hazard,
                         String type, String text, String what, String reasoning, String origin) {
    }

    /**
     * The whole plan.
     *
     * @param products      the tables, in the plan's order
     * @param tree          the decision tree with every product's results folded in
     * @param ccps          the CCPs the plan ships
     * @param catalogueCcps every CCP the catalogue carries, counted when a new number is given
     */
    public record Plan(List<ProductTable> products, List<HaccpCatalog.TreeRow> tree,
                       List<HaccpCatalog.CcpRow> ccps, List<Change> changes,
                       List<HaccpDtos.HazardRowDto> unused, List<HaccpCatalog.CcpRow> catalogueCcps,
                       List<HaccpDtos.HazardRowDto> decisions, List<HaccpDtos.HazardRowDto> newer) {

        public ProductTable product(String code) {
            return products.stream().filter(p -> p.code().equals(code)).findFirst().orElse(null);
        }

        /** Every line of every product. */
        public List<Line> lines() {
            return products.stream().flatMap(p -> p.lines().stream()).toList();
        }

        public HaccpCatalog.TreeRow treeRow(String step, String hazard) {
            var key = List.of(step, hazard);
            return tree.stream().filter(t -> t.keys().contains(key)).findFirst().orElse(null);
        }

        /** The number this hazard's tree prints, {@code null} when the tree is not a CCP. */
        public String ccpOf(String step, String hazard) {
            var t = treeRow(step, hazard);
            return t != null && "CCP".equals(t.outcome()) ? t.ccp() : null;
        }

        /** The CCPs the plan added without a catalogue description. */
        public List<HaccpCatalog.CcpRow> blankCcps() {
            return ccps.stream()
                    .filter(c -> USER.equals(c.stepLabelOrigin()))
                    .toList();
        }
    }

    private HaccpPlan() {
    }

    /**
     * The plan, read off the data the handler works with.
     *
     * @param data      the records
     * @param date      the day the context is built for
     * @param templates the templates the context is built with
     */
    public static Plan of(HaccpData data, LocalDate date, HaccpTemplates templates) {
        var context = HaccpDocuments.context(data, date, null, templates);
        return of(HaccpCatalog.shipped().fill(context), context.flags, data.hazardRows);
    }

    /**
     * Chain by chain, step by step, hazard by hazard: the catalogue's rows and the handler's own hazards,
     * with what was decided about each.
     */
    public static Plan of(HaccpCatalog filled, Collection<String> flags, List<HaccpDtos.HazardRowDto> hazardRows) {
        var decisions = hazardRows == null ? List.<HaccpDtos.HazardRowDto>of()
                : hazardRows.stream().filter(Objects::nonNull).toList();
        var used = new HashSet<HaccpDtos.HazardRowDto>();

        // Every (step, hazard) key any product puts on the plan.
        var chains = filled.chains(flags);
        var catalogueRows = new LinkedHashMap<String, List<HaccpCatalog.Row>>();
        var allKeys = new HashSet<List<String>>();
        for (var chain : chains) {
            var rows = filled.rows(chain.code(), flags);
            catalogueRows.put(chain.code(), rows);
            rows.forEach(r -> r.hazards().forEach(h -> allKeys.add(List.of(h.step(), h.code()))));
            // Handler's own hazards never appear in the catalogue rows, so their keys are added
            // from the stored decisions of this chain.
            decisions.stream()
                    .filter(d -> USER.equals(d.origin()) && chain.code().equals(d.product()))
                    .forEach(d -> allKeys.add(List.of(d.step(), d.hazard())));
        }
        // Candidate tree rows are looked up over the keys of every product at once, so a line on
        // one product can see the tree row another product's hazard also maps to.
        var candidates = filled.treeRows(flags, allKeys);

        // Each product on its own: its table rows and its lines.
        var tables = new ArrayList<ProductTable>();
        for (var chain : chains) {
            var rows = catalogueRows.get(chain.code());
            var printed = new ArrayList<HaccpCatalog.Row>();
            var lines = new ArrayList<Line>();
            var stepsDone = new HashSet<String>();
            for (var row : rows) {
                var hazards = new ArrayList<HaccpCatalog.RowHazard>();
                HaccpCatalog.RowHazard previous = null;
                for (var h : row.hazards()) {
                    // Only decisions not of USER origin match a catalogue hazard here; the
                    // handler's own are picked up per step below.
                    var d = find(decisions, chain.code(), h.step(), h.code(), false);
                    if (d != null) {
                        used.add(d);
                    }
                    boolean enabled = d == null || d.switchedOn();

                    // A merged hazard without a control of its own shares the previous one's.
                    List<String> control = d != null && d.control() != null
                            ? controlLines(d.control())
                            : h.merged() && previous != null ? previous.control() : h.control();
                    // A hazard stays merged only when it has a predecessor to merge into and no
                    // control of its own was decided.
                    boolean merged = h.merged() && previous != null && (d == null || d.control() == null);
                    var effective = new HaccpCatalog.RowHazard(h.code(), h.step(), h.type(), h.text(),
                            value(d == null ? null : d.likelihood(), h.likelihood()),
                            value(d == null ? null : d.severity(), h.severity()),
                            control, merged, h.ownerStyle(), h.origin(),
                            d != null && d.control() != null ? USER : h.controlOrigin());

                    // Rows and hazards the module added are MODULE; the rest is the seed's.
                    String origin = row.isNew() || MODULE.equals(h.origin()) ? MODULE : SEED;
                    lines.add(line(chain, row, h, effective, enabled, origin,
                            keyTree(candidates, h.step(), h.code()), d));
                    // Switched-off hazards still get a line, for the editor and the change report,
                    // but are left out of the printed row and never become the next merge target.
                    if (enabled) {
                        hazards.add(effective);
                        previous = effective;
                    }
                }
                // The handler's own hazards are attached to the first row of their step only; a
                // step spread over several rows would otherwise list them once per row.
                if (stepsDone.add(row.step())) {
                    for (var d : decisions) {
                        if (USER.equals(d.origin()) && chain.code().equals(d.product()) && row.step().equals(d.step())) {
                            var atom = filled.hazard(d.hazard());
                            // A decision naming a hazard code the catalogue does not know is
                            // skipped here and later sorted into unused or newer.
                            if (atom != null && !used.contains(d)) {
                                used.add(d);
                                var effective = new HaccpCatalog.RowHazard(atom.code(), d.step(), atom.type(),
                                        atom.text(), value(d.likelihood(), atom.likelihood()),
                                        value(d.severity(), atom.severity()),
                                        d.control() != null ? controlLines(d.control()) : atom.control(),
                                        false, false, USER, USER);
                                lines.add(line(chain, row, null, effective, d.switchedOn(), USER,
                                        keyTree(candidates, d.step(), d.hazard()), d));
                                if (d.switchedOn()) {
                                    hazards.add(effective);
                                }
                            }
                        }
                    }
                }
                // The printed row is rebuilt with only the enabled, effective hazards; every other
                // field is carried over from the catalogue row.
                printed.add(new HaccpCatalog.Row(row.id(), row.product(), row.step(), row.number(), row.label(),
                        row.column(), row.variant(), List.copyOf(hazards), row.none(), row.control(),
                        row.origin(), row.showTypes(), row.chainOrigin()));
            }
            tables.add(new ProductTable(chain, List.copyOf(printed), lines));
        }

        // The tree: this is where the lines meet and where the strongest is found.
        var catalogueCcps = filled.allCcpRows();
        // The tree is built from lines before they carry the tree's outcome, so each line's own
        // result is what competes for the strongest.
        var tree = tree(filled, flags, tables, catalogueCcps, decisions);

        // Fold the tree back into each line: its own result, the result the shared hazard resolves to,
        // and who keeps the tree higher than this product's own result.
        var everyLine = tables.stream().flatMap(t -> t.lines().stream()).toList();
        var finished = new ArrayList<ProductTable>();
        for (var table : tables) {
            var lines = new ArrayList<Line>();
            for (var l : table.lines()) {
                var key = List.of(l.step(), l.code());
                // A tree row can carry several (step, hazard) keys; the first row whose keys
                // contain this line's key is the one folded back.
                var t = tree.stream().filter(r -> r.keys().contains(key)).findFirst().orElse(null);

                // Where both say CCP, the tree's number wins.
                var own = l.result();
                // Only when both sides say CCP does the tree's number replace the line's, so every
                // line folded onto one tree row prints the same number.
                if ("CCP".equals(own.outcome()) && t != null && "CCP".equals(t.outcome())) {
                    own = new Result("CCP", t.ccp());
                }
                // A line the tree does not cover keeps its own result only while enabled; a
                // switched-off line with no tree row gets a null effective result, which the
                // change report prints as PRP.
                Result effective = t == null ? (l.enabled() ? own : null)
                        : new Result(t.outcome(), "CCP".equals(t.outcome()) ? t.ccp() : null);

                // The tree is above this product's own result: name a product that holds it there,
                // other products first.
                String heldBy = null;
                // A switched-off line always looks for a holder, since the tree may still show a
                // result that some other enabled line keeps up.
                if (effective != null && t != null && (!l.enabled() || own.weakerThan(effective))) {
                    heldBy = everyLine.stream()
                            .filter(x -> x != l && x.enabled() && t.keys().contains(List.of(x.step(), x.code()))
                                    && effective.outcome().equals(x.result().outcome()))
                            .sorted(Comparator.comparing((Line x) -> x.product().equals(l.product())))
                            .map(Line::productLabel)
                            .findFirst()
                            .orElse(null);
                }

                lines.add(l.with(own, effective, heldBy));
            }
            finished.add(new ProductTable(table.chain(), table.rows(), List.copyOf(lines)));
        }

        // The CCPs the plan ships, bare ones included.
        var ccps = ccps(filled, flags, tree);

        // The change report: one line per changed hazard.
        var changes = new ArrayList<Change>();
        // The same product, step and hazard can occur on more than one row; the report lists each
        // key once, from its first line.
        var reported = new HashSet<List<String>>();
        for (var table : finished) {
            for (var l : table.lines()) {
                if (!l.changed()) {
                    continue;
                }
                if (reported.add(List.of(l.product(), l.step(), l.code()))) {
                    changes.add(new Change(l.product(), l.productLabel(), l.row().number(), l.row().label(),
                            l.code(), l.hazard().type(), l.hazard().text(),
                            what(l), l.decision().reasoning(), l.origin()));
                }
            }
        }

        // Decisions nothing uses: those a newer version wrote are kept apart from the rest.
        var unused = new ArrayList<HaccpDtos.HazardRowDto>();
        var newer = new ArrayList<HaccpDtos.HazardRowDto>();
        for (var d : decisions) {
            // A decision stays unused when no line took it; one this binary cannot act on is
            // reported apart so it is not taken for a stray.
            if (!used.contains(d)) {
                (newer(filled, d) ? newer : unused).add(d);
            }
        }
        return new Plan(List.copyOf(finished), tree, ccps, List.copyOf(changes), List.copyOf(unused),
                catalogueCcps, decisions, List.copyOf(newer));
    }

    /** Whether this binary cannot act on {@code decision}: an unknown origin, or a key the catalogue does not know. */
    static boolean newer(HaccpCatalog catalogue, HaccpDtos.HazardRowDto decision) {
        if (newerOrigin(decision)) {
            return true;
        }
        return !catalogue.knows(decision.product(), decision.step(), decision.hazard(),
                USER.equals(decision.origin()));
    }

    /** True when {@code decision} carries an origin this binary does not know. */
    public static boolean newerOrigin(HaccpDtos.HazardRowDto decision) {
        return decision != null && decision.origin() != null && !ORIGINS.contains(decision.origin());
    }

    /** The outcome this binary acts on, or {@code null}. */
    static String knownOutcome(HaccpDtos.HazardRowDto decision) {
        return decision != null && decision.outcome() != null && OUTCOMES.contains(decision.outcome())
                ? decision.outcome()
                : null;
    }

    /** True when {@code decision} carries an outcome this binary does not know. */
    public static boolean newerOutcome(HaccpDtos.HazardRowDto decision) {
        return decision != null && decision.outcome() != null && !OUTCOMES.contains(decision.outcome());
    }

    /** A stored CCP number this binary does not accept, kept as stored, or {@code null}. */
    public static String newerCcp(HaccpDtos.HazardRowDto decision) {
        return decision != null && decision.ccpNo() != null && !decision.ccpNo().isBlank()
                && validCcp(decision.ccpNo()) == null
                ? decision.ccpNo()
                : null;
    }

    private static Line line(HaccpCatalog.Chain chain, HaccpCatalog.Row row, HaccpCatalog.RowHazard catalogue,
                             HaccpCatalog.RowHazard effective, boolean enabled, String origin,
                             HaccpCatalog.TreeRow keyTree, HaccpDtos.HazardRowDto proposed) {
        boolean own = USER.equals(origin);
        // The catalogue result ignores any decision and is undefined for the handler's own hazard,
        // which has no catalogue rating.
        var catalogueResult = own ? null : result(catalogue.likelihood(), catalogue.severity(), keyTree, false, null);
        var result = result(catalogue == null ? null : catalogue.likelihood(),
                catalogue == null ? null : catalogue.severity(), keyTree, own, proposed);
        // A typed reasoning wins; otherwise the catalogue tree's reasoning is shown only where the
        // result is above PRP.
        var reasoning = proposed != null && !blank(proposed.reasoning())
                ? proposed.reasoning()
                : keyTree != null && !"PRP".equals(result.outcome()) ? keyTree.why() : null;
        // Effective starts equal to the line's own result and heldBy as null; both are set when
        // the tree is folded back.
        return new Line(chain.code(), chain.label(), row, catalogue, effective, result, catalogueResult, result, null, reasoning,
                enabled, origin, keyTree, proposed);
    }

    private static HaccpCatalog.TreeRow keyTree(List<HaccpCatalog.TreeRow> candidates, String step, String hazard) {
        var key = List.of(step, hazard);
        return candidates.stream().filter(t -> t.keys().contains(key)).findFirst().orElse(null);
    }

    /** Whether the decided rating puts the hazard on the tree where the catalogue's rating kept it off. */
    static boolean raised(String catalogueLikelihood, String catalogueSeverity, HaccpDtos.HazardRowDto decision) {
        if (decision == null || (decision.likelihood() == null && decision.severity() == null)) {
            return false;
        }
        // Raised means the catalogue rating alone stays off the tree and the decided rating, with
        // missing parts taken from the catalogue, reaches it.
        return !HaccpCatalog.toTree(catalogueLikelihood, catalogueSeverity)
                && HaccpCatalog.toTree(value(decision.likelihood(), catalogueLikelihood),
                value(decision.severity(), catalogueSeverity));
    }

    /**
     * The result a hazard on a product gives: a decided outcome first, then the rating, then the tree.
     *
     * @param own     whether the hazard is the handler's own
     * @param decided the decision over it, or {@code null} where nothing is said
     */
    public static Result result(String catalogueLikelihood, String catalogueSeverity,
                                HaccpCatalog.TreeRow keyTree, boolean own, HaccpDtos.HazardRowDto decided) {
        // An outcome this binary does not know counts as no outcome, so the rating decides
        // instead.
        var decision = knownOutcome(decided);
        if (decision != null) {
            // A CCP the catalogue's tree knows keeps the tree's number; otherwise the decision's.
            if (!"CCP".equals(decision)) {
                return new Result(decision, null);
            }
            boolean catalogueCcp = keyTree != null && "CCP".equals(keyTree.outcome());
            // A decided CCP on a hazard the catalogue tree already makes CCP always keeps the
            // catalogue number; a number typed over it is ignored here.
            return new Result(decision, catalogueCcp ? validCcp(keyTree.ccp()) : validCcp(decided.ccpNo()));
        }
        String likelihood = value(decided == null ? null : decided.likelihood(), catalogueLikelihood);
        String severity = value(decided == null ? null : decided.severity(), catalogueSeverity);
        // A rating that stays off the tree gives PRP regardless of what the tree row says.
        if (!HaccpCatalog.toTree(likelihood, severity)) {
            return new Result("PRP", null);
        }
        if (keyTree != null) {
            return new Result(keyTree.outcome(), "CCP".equals(keyTree.outcome()) ? validCcp(keyTree.ccp()) : null);
        }
        // A hazard the tree does not know is a CP only as the handler's own or where a decision raised it.
        boolean intoTree = own || raised(catalogueLikelihood, catalogueSeverity, decided);
        // A hazard on the tree by rating but without a tree row is a CP only for the handler's own
        // hazard or one a decision raised; a catalogue hazard rated onto the tree but unknown to
        // it stays PRP.
        return new Result(intoTree ? "CP" : "PRP", null);
    }

    /** The result a line gives with the decision applied. */
    public static Result result(Line line, HaccpDtos.HazardRowDto decided) {
        var c = line.catalogue();
        return result(c == null ? null : c.likelihood(), c == null ? null : c.severity(), line.keyTree(), line.own(), decided);
    }

    /**
     * Tree by tree: every hazard the plan rates, folded onto one row carrying the strongest result, its
     * reasoning and its number.
     */
    private static List<HaccpCatalog.TreeRow> tree(HaccpCatalog filled, Collection<String> flags,
                                                   List<ProductTable> tables,
                                                   List<HaccpCatalog.CcpRow> catalogueCcps,
                                                   List<HaccpDtos.HazardRowDto> decisions) {
        // Every enabled line that reaches the tree, by rating or by a decided outcome above PRP.
        var rated = new ArrayList<Line>();
        var keys = new HashSet<List<String>>();
        for (var table : tables) {
            for (var l : table.lines()) {
                // A decided CP or CCP brings a line onto the tree even when its rating would keep
                // it off; a decided PRP does not.
                boolean decided = knownOutcome(l.decision()) != null && !"PRP".equals(l.decision().outcome());
                if (l.enabled() && (l.hazard().toTree() || decided)) {
                    rated.add(l);
                    keys.add(List.of(l.step(), l.code()));
                }
            }
        }
        var out = new ArrayList<HaccpCatalog.TreeRow>();
        var covered = new HashSet<List<String>>();

        for (var row : filled.treeRows(flags, keys)) {
            covered.addAll(row.keys());
            var deciding = rated.stream()
                    .filter(l -> row.keys().contains(List.of(l.step(), l.code())))
                    .toList();
            var strongest = strongest(deciding);
            // No enabled line rates onto this tree row, so the catalogue's own answers, outcome
            // and number stand unchanged.
            if (strongest == null) {
                // no line decides it; the catalogue's row stands
                out.add(row);
                continue;
            }
            String outcome = strongest.result().outcome();
            // When every deciding line is PRP the tree row is dropped entirely, not kept at the
            // catalogue's outcome.
            if ("PRP".equals(outcome)) {
                continue;
            }
            boolean sameResult = outcome.equals(row.outcome());
            // a CCP without a valid number is numbered afterwards
            String ccp = !"CCP".equals(outcome) ? "" : sameResult ? row.ccp() : numberOf(deciding);
            // the first reasoning written for this outcome
            var sentence = deciding.stream()
                    .filter(l -> outcome.equals(l.result().outcome()) && l.decision() != null
                            && !blank(l.decision().reasoning()))
                    .findFirst().orElse(null);
            // An unchanged outcome with no written reasoning keeps the catalogue row itself,
            // origin included.
            if (sameResult && sentence == null) {
                out.add(row);
                continue;
            }
            out.add(new HaccpCatalog.TreeRow(row.step(), row.hazard(), row.keys(), row.type(), row.label(),
                    row.text(), sameResult ? row.answers() : answers(outcome), outcome, ccp,
                    sentence != null ? sentence.decision().reasoning()
                            : sameResult ? row.why() : why(outcome),
                    USER, row.labelOrigin()));
        }

        // Hazards the catalogue's tree does not cover, put on it by the handler.
        var generic = new LinkedHashMap<List<String>, List<Line>>();
        for (var l : rated) {
            var key = List.of(l.step(), l.code());
            // Only lines the handler put on the tree get a generic row; a catalogue hazard the
            // tree does not cover and no decision touched stays off it.
            if (intoTreeByManager(l) && !covered.contains(key)) {
                generic.computeIfAbsent(key, k -> new ArrayList<>()).add(l);
            }
        }
        for (var e : generic.entrySet()) {
            var deciding = e.getValue();
            var strongest = strongest(deciding);
            // Strongest is never null here, since every group holds at least one line.
            String outcome = strongest.result().outcome();
            if ("PRP".equals(outcome)) {
                continue;
            }
            var sentence = deciding.stream()
                    .filter(l -> outcome.equals(l.result().outcome()) && l.decision() != null
                            && !blank(l.decision().reasoning()))
                    .findFirst().orElse(null);
            String ccp = "CCP".equals(outcome) ? numberOf(deciding) : "";
            out.add(new HaccpCatalog.TreeRow(e.getKey().get(0), e.getKey().get(1), List.of(e.getKey()),
                    strongest.hazard().type(), strongest.row().label(), strongest.hazard().text(),
                    answers(outcome), outcome, ccp,
                    sentence != null ? sentence.decision().reasoning() : why(outcome), USER, ""));
        }
        // Numbering runs over the whole tree at the end, so catalogue and generic rows draw from
        // one counter.
        return number(out, catalogueCcps, decisions);
    }

    /** The first valid number a CCP line carries, or an empty string. */
    private static String numberOf(List<Line> deciding) {
        return deciding.stream()
                .filter(l -> "CCP".equals(l.result().outcome()))
                .map(l -> validCcp(l.result().ccp()))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse("");
    }

    /** Whether the line is the handler's own, or a decision put it on the tree. */
    private static boolean intoTreeByManager(Line l) {
        var c = l.catalogue();
        // Catalogue is non-null here because the handler's own lines return true before it is
        // read.
        return l.own() || l.decision() != null
                && (knownOutcome(l.decision()) != null || raised(c.likelihood(), c.severity(), l.decision()));
    }

    /**
     * Number every CCP on the tree without a valid number, continuing from the highest in use. Rows with
     * the same keys share one number.
     */
    private static List<HaccpCatalog.TreeRow> number(List<HaccpCatalog.TreeRow> tree,
                                                     List<HaccpCatalog.CcpRow> catalogueCcps,
                                                     List<HaccpDtos.HazardRowDto> decisions) {
        // The counter starts above every number in the catalogue, in stored decisions and on the
        // tree, so a new number never repeats one in use; with 4Б as the highest, the next CCP of
        // type Х becomes 5Х.
        int next = highest(catalogueCcps, decisions);
        for (var t : tree) {
            if ("CCP".equals(t.outcome())) {
                next = Math.max(next, leadingNumber(t.ccp()));
            }
        }
        var given = new LinkedHashMap<List<List<String>>, String>();
        var out = new ArrayList<HaccpCatalog.TreeRow>();
        for (var t : tree) {
            if ("CCP".equals(t.outcome()) && validCcp(t.ccp()) == null) {
                // Rows with identical key lists get one shared number, given on the first of them.
                String ccp = given.get(t.keys());
                if (ccp == null) {
                    // The type is appended as is, so the result matches CCP_NUMBER only while the
                    // type is one of Б, Х, Ф.
                    ccp = (++next) + t.type();
                    given.put(t.keys(), ccp);
                }
                t = new HaccpCatalog.TreeRow(t.step(), t.hazard(), t.keys(), t.type(), t.label(), t.text(),
                        t.answers(), t.outcome(), ccp, t.why(), t.origin(), t.labelOrigin());
            }
            out.add(t);
        }
        return List.copyOf(out);
    }

    private static int highest(List<HaccpCatalog.CcpRow> catalogueCcps, List<HaccpDtos.HazardRowDto> decisions) {
        int highest = 0;
        // every number the plan already carries, the catalogue's and the handler's own
        for (var c : catalogueCcps) {
            highest = Math.max(highest, leadingNumber(c.ccp()));
        }
        for (var d : decisions) {
            if ("CCP".equals(d.outcome())) {
                // Only decided CCPs count; a number left on a decision that is no longer CCP does
                // not raise the counter.
                highest = Math.max(highest, leadingNumber(d.ccpNo()));
            }
        }
        return highest;
    }

    /** The digits a number is ordered by, {@code 0} when it is not a valid number. */
    static int leadingNumber(String ccp) {
        var valid = validCcp(ccp);
        if (valid == null) {
            return 0;
        }
        var m = CCP_NUMBER.matcher(valid);
        // validCcp has already matched the pattern, so this match is for the group; 12Ф gives 12.
        return m.matches() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** The trimmed number where it has the CCP shape, {@code null} otherwise. */
    public static String validCcp(String ccp) {
        if (ccp == null) {
            return null;
        }
        String t = ccp.trim();
        // Only the trimmed text is tested, so " 3Б " is accepted and returned as "3Б"; "03Б" is
        // also accepted and counts as 3.
        return CCP_NUMBER.matcher(t).matches() ? t : null;
    }

    /**
     * The CCPs the plan ships: the catalogue's for this tree, and a bare row for every CCP none of them
     * describes, ordered by number.
     */
    private static List<HaccpCatalog.CcpRow> ccps(HaccpCatalog filled, Collection<String> flags,
                                                  List<HaccpCatalog.TreeRow> tree) {
        var out = new ArrayList<HaccpCatalog.CcpRow>(filled.ccpRows(flags, tree));

        // One bare row per number, gathering the keys of every tree row under it.
        var blanks = new LinkedHashMap<String, HaccpCatalog.CcpRow>();
        for (var t : tree) {
            if (!"CCP".equals(t.outcome())) {
                continue;
            }
            // A tree CCP is described when any of its keys appears on a catalogue CCP row, even if
            // the numbers differ.
            boolean described = out.stream()
                    .anyMatch(c -> c.keys().stream().anyMatch(t.keys()::contains));
            if (described) {
                continue;
            }
            var blank = blanks.get(t.ccp());
            var keys = new ArrayList<>(blank == null ? List.<List<String>>of() : blank.keys());
            // Keys are gathered in first-seen order without duplicates, so the bare row's step and
            // hazard are those of the first tree row with this number.
            t.keys().stream().filter(k -> !keys.contains(k)).forEach(keys::add);
            String step = keys.get(0).get(0);
            blanks.put(t.ccp(), new HaccpCatalog.CcpRow(t.ccp(), step, keys.get(0).get(1), List.copyOf(keys),
                    USER, blank == null ? t.label() : blank.stepLabel(),
                    blank == null ? t.label() : blank.summaryStepLabel(),
                    t.printedText(), t.printedText(), List.of(), List.of(), "", "", "", "", "",
                    List.of(), List.of(), List.of(), List.of(), "", "", List.of()));
        }
        out.addAll(blanks.values());
        // The sort is stable, so rows with an equal number, or with no valid number (counted as
        // 0), keep their order and the latter come first.
        out.sort(Comparator.comparingInt(c -> leadingNumber(c.ccp())));
        return List.copyOf(out);
    }

    /** The highest outcome here; the first wins on a tie. */
    private static Line strongest(List<Line> lines) {
        Line best = null;
        for (var l : lines) {
            // Strictly greater only, so on equal outcomes the earliest line in plan order stays
            // the strongest.
            if (best == null || OUTCOMES.indexOf(l.result().outcome()) > OUTCOMES.indexOf(best.result().outcome())) {
                best = l;
            }
        }
        return best;
    }

    private static List<String> answers(String outcome) {
        return "CCP".equals(outcome) ? ANSWERS_CCP : ANSWERS_NOT_CCP;
    }

    private static String why(String outcome) {
        return "CCP".equals(outcome) ? WHY_CCP : WHY_CP;
    }

    /**
     * The decision to store for what the editor holds: only what differs from the catalogue, and what was
     * stored before where the editor shows it unchanged.
     *
     * @param plan       the plan {@code line} is derived from
     * @param likelihood the typed likelihood, or {@code null}
     * @param severity   the typed severity, or {@code null}
     * @return the row to store, or {@code null} where nothing is to be said
     */
    public static HaccpDtos.HazardRowDto decision(Plan plan, Line line, String likelihood, String severity,
                                                  String control, String outcome, String ccp,
                                                  String reasoning, boolean enabled) {
        boolean own = line.own();
        var c = line.catalogue();
        var existing = line.decision();

        // A stored decision keeps its origin.
        String origin = existing != null && existing.origin() != null ? existing.origin() : line.origin();

        String l = trimToNull(likelihood);
        String s = trimToNull(severity);

        // A rating left as shown keeps what was stored; one equal to the catalogue's is not stored.
        String dl;
        // A rating still equal to what the box showed keeps the stored value, even null; for the
        // handler's own hazard this applies only where a rating was actually stored.
        if (unchanged(existing, l, line.hazard().likelihood()) && (!own || existing.likelihood() != null)) {
            dl = existing.likelihood();
        } else {
            // For a catalogue hazard a rating equal to the catalogue's, or empty, stores nothing;
            // the handler's own hazard stores whatever was typed.
            dl = !own && (l == null || l.equals(c.likelihood())) ? null : l;
        }
        String ds;
        if (unchanged(existing, s, line.hazard().severity()) && (!own || existing.severity() != null)) {
            ds = existing.severity();
        } else {
            ds = !own && (s == null || s.equals(c.severity())) ? null : s;
        }
        // The same for the control measure.
        String typed = String.join("\n", controlLines(control));
        String dc;
        // The control is compared as joined trimmed lines, so a change only in spacing or blank
        // lines counts as unchanged.
        if (existing != null && typed.equals(String.join("\n", line.hazard().control()))) {
            dc = existing.control();
        } else {
            dc = typed.isEmpty() || !own && typed.equals(String.join("\n", c.control())) ? null : typed;
        }
        // A reasoning that differs only in surrounding spaces keeps the stored text.
        String dr = trimToNull(reasoning);
        if (existing != null && dr != null && dr.equals(trimToNull(existing.reasoning()))) {
            dr = existing.reasoning();
        }

        String o = trimToNull(outcome);
        String number = trimToNull(ccp);

        String dout;
        String dccp;
        // The outcome counts as unchanged when it equals the stored one and, for a CCP, the number
        // equals either what the line shows or what was stored.
        if (existing != null && Objects.equals(o, trimToNull(existing.outcome()))
                && (!"CCP".equals(o)
                || Objects.equals(number, trimToNull(shownCcp(line)))
                || Objects.equals(number, trimToNull(existing.ccpNo())))) {
            // The outcome is as stored: keep it, numbering a CCP of the handler's that has no number.
            dout = o == null ? null : existing.outcome();
            dccp = existing.ccpNo();
            // A stored CCP of the handler's without a number gets the typed one or the next free
            // one; a catalogue CCP keeps its number blank, as its number comes from the tree.
            if ("CCP".equals(o) && blank(dccp) && !line.catalogueCcp()) {
                dccp = number != null ? number : nextCcp(plan, line);
            }
        } else {
            // An outcome is stored only where the rating alone would not give it.
            var rated = new HaccpDtos.HazardRowDto(line.product(), line.step(), line.code(), dl, ds, dc, null, null, null, enabled, origin);
            var byRating = result(line, rated);
            dout = o != null && !o.equals(byRating.outcome()) ? o : null;
            dccp = null;
            if ("CCP".equals(o)) {
                if (line.catalogueCcp()) {
                    // A catalogue CCP stores only a number other than the one it shows.
                    if (number != null && !number.equals(validCcp(line.keyTree().ccp()))
                            && !number.equals(trimToNull(shownCcp(line)))) {
                        dout = o;
                        dccp = number;
                    }
                } else if (dout != null) {
                    // A CCP of the handler's own takes the typed number or the next free one.
                    dccp = number != null ? number : nextCcp(plan, line);
                }
            }
        }

        // Nothing is said: an empty stored record stays as it is, otherwise nothing is stored.
        if (!own && enabled && dl == null && ds == null && dc == null && dout == null && dccp == null
                && dr == null && !newerOrigin(existing)) {
            // A stored record that already says nothing is rewritten as an equally empty one,
            // keeping its blank reasoning, so the key stays stored instead of being removed.
            return nothingHere(existing)
                    ? new HaccpDtos.HazardRowDto(line.product(), line.step(), line.code(), null, null, null, null, null, existing.reasoning(), true, origin)
                    : null;
        }
        return new HaccpDtos.HazardRowDto(line.product(), line.step(), line.code(), dl, ds, dc, dout, dccp, dr, enabled, origin);
    }

    private static boolean nothingHere(HaccpDtos.HazardRowDto d) {
        return d != null && d.switchedOn() && d.likelihood() == null && d.severity() == null
                && d.control() == null && d.outcome() == null && d.ccpNo() == null && blank(d.reasoning());
    }

    /** Whether the box still holds the line's own value, so nothing was typed over it. */
    private static boolean unchanged(HaccpDtos.HazardRowDto existing, String typed, String shown) {
        return existing != null && Objects.equals(typed, trimToNull(shown));
    }

    /** The CCP number the line shows: a stored number this binary does not accept, otherwise its result's. */
    public static String shownCcp(Line line) {
        String kept = newerCcp(line.decision());
        // A number this binary rejects is still shown as stored, so that saving without touching
        // the field does not lose it.
        return kept != null ? kept : line.result().ccp();
    }

    /**
     * The number a new CCP on this line gets: a valid one already stored for the hazard, otherwise one
     * past the highest in use, with the hazard's letter.
     */
    public static String nextCcp(Plan plan, Line line) {
        // A valid number already stored for the same step and hazard, on any product, is reused so
        // one hazard keeps one number across products.
        for (HaccpDtos.HazardRowDto d : plan.decisions()) {
            if ("CCP".equals(d.outcome()) && Objects.equals(d.step(), line.step())
                    && Objects.equals(d.hazard(), line.code()) && validCcp(d.ccpNo()) != null) {
                return validCcp(d.ccpNo());
            }
        }
        // The highest number is taken over catalogue, decisions and tree alike; with 7Б as highest
        // and a line of type Х, the result is 8Х.
        int highest = highest(plan.catalogueCcps(), plan.decisions());
        for (var t : plan.tree()) {
            if ("CCP".equals(t.outcome())) {
                highest = Math.max(highest, leadingNumber(t.ccp()));
            }
        }
        return (highest + 1) + line.hazard().type();
    }

    /** Whether the text has at least {@link #SENTENCE_LETTERS} letters. */
    public static boolean sentence(String text) {
        // Letters are counted by code point, so Cyrillic and Latin letters count alike and digits,
        // spaces and punctuation do not; "Да." has two letters and is not a sentence.
        return text != null
                && text.codePoints().filter(Character::isLetter).count() >= SENTENCE_LETTERS;
    }

    /**
     * Whether a decision is refused.
     *
     * @param plan     the plan the decision is judged on
     * @param line     the line the decision is for
     * @param proposed the decision being taken, or {@code null} where the stored one is removed
     * @return what is wrong with it, or {@code null} where nothing is
     */
    public static String refusal(Plan plan, Line line, HaccpDtos.HazardRowDto proposed) {
        var before = line.result();
        if (proposed == null) {
            // Removing the decision: a CCP only the decision made must be lowered with a reasoning first.
            var after = line.own() ? null : line.catalogueResult();
            // Removing the decision returns to the catalogue result, or drops the handler's own
            // hazard; either way a CCP the catalogue does not give would leave the plan silently.
            if ("CCP".equals(before.outcome()) && (after == null || !"CCP".equals(after.outcome()))) {
                return "„" + shortText(line) + "“ е ККТ " + nz(before.ccp()) + " по решение на управителя. "
                        + "ККТ не излиза от плана без изречение обосновка: първо смени резултата на КТ или ДПП и напиши защо"
                        + ", после "
                        + (line.own() ? "премахни опасността." : "върни каталога.");
            }
            return null;
        }
        // A reasoning that is typed but too short is refused even where no reasoning is required.
        if (!blank(proposed.reasoning()) && !sentence(proposed.reasoning())) {
            return "Обосновката е изречение - напиши защо с поне няколко думи.";
        }
        boolean said = sentence(proposed.reasoning());
        var after = result(line, proposed);
        // A catalogue CCP counts as a CCP even where a decision already lowered the current
        // result.
        boolean wasCcp = "CCP".equals(before.outcome()) || line.catalogueResult() != null && "CCP".equals(line.catalogueResult().outcome());
        boolean off = !proposed.switchedOn();

        // A CCP switched off or lowered needs a reasoning.
        if (wasCcp && (off || !"CCP".equals(after.outcome())) && !said) {
            String number = blank(before.ccp()) ? "" : " " + before.ccp();
            return "„" + shortText(line) + "“ е ККТ" + number + ". ККТ не се изключва и не се понижава "
                    + "без едно изречение обосновка - напиши защо.";
        }

        // Without a reasoning, only a change that keeps the outcome and the hazard switched on passes.
        if (proposed.outcome() == null && !off || said) {
            var stored = line.decision();
            // A typed number equal to the stored one, under the same outcome, skips the checks, so
            // a number stored by a newer version can be kept as is.
            boolean storedNumber = stored != null && proposed.ccpNo() != null
                    && Objects.equals(trimToNull(proposed.outcome()), trimToNull(stored.outcome()))
                    && proposed.ccpNo().trim().equals(nz(stored.ccpNo()).trim());
            // A typed CCP number is checked unless it is the stored one.
            if ("CCP".equals(proposed.outcome()) && proposed.ccpNo() != null && !storedNumber) {
                String number = proposed.ccpNo().trim();
                // A catalogue CCP never takes a typed number here, even where decision would store
                // it.
                if (line.catalogueCcp()) {
                    return "ККТ " + line.keyTree().ccp() + " е от каталога - номерът ѝ не се сменя.";
                }
                if (validCcp(number) == null) {
                    var words = "Номерът на ККТ е една или две цифри и буквата на опасността (Б, Х или Ф) - напр. 3Б.";
                    // A number a newer version stored stays only with the outcome it was stored with.
                    String newer = newerCcp(stored);
                    if (newer != null && number.equals(newer.trim())) {
                        return "Номерът „" + newer + "“ е от по-нова версия на програмата и остава само с "
                                + "резултата, с който е записан. За друг резултат изтрий номера (ще стане "
                                + nextCcp(plan, line) + ") или напиши друг, напр. 3Б.";
                    }
                    return words;
                }
                // A number already used by another hazard's catalogue CCP or by another handler
                // CCP is refused; the same step and hazard on another product may share it.
                if (takenBy(plan, line, number) instanceof String other) {
                    return "Номерът ККТ " + number + " вече е на „" + other + "“ - остави полето празно за следващия номер.";
                }
            }
            // The limit counts UTF-16 chars of the raw control, including line breaks and
            // surrounding spaces.
            if (proposed.control() != null && proposed.control().length() > 1000) {
                return "Мярката е над 1000 знака - съкрати я.";
            }
            return null;
        }
        return off
                ? "Изключването на опасността иска едно изречение обосновка - защо при обекта я няма."
                : "Промяната на резултата иска едно изречение обосновка.";
    }

    /** Who already has this number, or {@code null}. */
    private static String takenBy(Plan plan, Line line, String number) {
        var key = List.of(line.step(), line.code());
        // a catalogue CCP of another hazard
        for (var c : plan.catalogueCcps()) {
            if (number.equals(c.ccp()) && !c.keys().contains(key)) {
                return c.stepLabel().isBlank() ? "ККТ " + c.ccp() + " на каталога" : c.stepLabel();
            }
        }
        // a handler's CCP of another step or hazard
        for (var d : plan.decisions()) {
            if ("CCP".equals(d.outcome()) && number.equals(validCcp(d.ccpNo()))
                    && (!Objects.equals(d.step(), line.step()) || !Objects.equals(d.hazard(), line.code()))) {
                return d.product() + " / " + d.step() + " / " + d.hazard();
            }
        }
        return null;
    }

    private static String shortText(Line line) {
        String t = line.hazard().text();
        // Texts over 60 chars are cut to 57 before trimming, then an ellipsis is added.
        return t.length() > 60 ? t.substring(0, 57).trim() + "…" : t;
    }

    /** What changed on the line, for the change report. */
    static String what(Line l) {
        var d = l.decision();
        var parts = new ArrayList<String>();
        if (l.own()) {
            parts.add("добавена от управителя - " + l.hazard().type() + "-" + l.hazard().likelihood()
                    + " / " + l.hazard().type() + "-" + l.hazard().severity());
        }
        if (!l.enabled()) {
            parts.add("изключена");
        }
        var c = l.catalogue();
        // Decision is non-null here because what() is only called for changed lines.
        if (c != null && d.likelihood() != null && !d.likelihood().equals(c.likelihood())) {
            parts.add("вероятност " + c.likelihood() + " → " + d.likelihood());
        }
        if (c != null && d.severity() != null && !d.severity().equals(c.severity())) {
            parts.add("тежест " + c.severity() + " → " + d.severity());
        }
        if (d.control() != null) {
            parts.add("мярка: " + String.join("; ", controlLines(d.control())));
        }
        String tree = l.effective() == null ? "ДПП" : l.effective().printed();
        // When another product holds the tree higher, that is reported instead of a plain result
        // change.
        if (l.heldBy() != null && (!l.enabled() || l.result().weakerThan(l.effective()))) {
            parts.add((l.enabled() ? "решение " + l.result().printed()
                    + " само за този продукт; " : "само за този продукт; ")
                    + tree + " остава - заради „" + l.heldBy() + "“");
        }
        else if (c != null && l.catalogueResult() != null
                && !l.catalogueResult().printed().equals(tree)) {
            parts.add("резултат " + l.catalogueResult().printed() + " → " + tree);
        }
        else if (c == null && l.enabled()) {
            // the handler's own hazard has no catalogue result to compare with
            parts.add("резултат " + tree);
        }
        if (parts.isEmpty()) {
            parts.add("обосновка");
        }
        return String.join("; ", parts);
    }

    /** The result a row prints: {@code ДПП}, {@code КТ}, {@code ККТ} or {@code ККТ 3Б}. */
    public static String printed(String outcome, String ccp) {
        if ("CCP".equals(outcome)) {
            // The number is trimmed for print; a blank number prints bare.
            return blank(ccp) ? "ККТ" : "ККТ " + ccp.trim();
        }
        return "CP".equals(outcome) ? "КТ" : "ДПП";
    }

    /**
     * The lines whose decision needs a sentence and has none, once per product, step and hazard: a
     * decided outcome, a switched-off hazard or a lowered catalogue CCP.
     */
    public static List<Line> withoutSentence(Plan plan) {
        var out = new ArrayList<Line>();
        var seen = new HashSet<List<String>>();
        for (var l : plan.lines()) {
            var d = l.decision();
            // Lines with no decision or with a sentence are skipped, and each product, step and
            // hazard is judged once, on its first line.
            if (d == null || sentence(d.reasoning())
                    || !seen.add(List.of(l.product(), l.step(), l.code()))) {
                continue;
            }
            // A catalogue CCP switched off, or lowered by decision, needs a sentence even without
            // a decided outcome.
            var ccpDown = l.catalogueResult() != null && "CCP".equals(l.catalogueResult().outcome())
                    && (!l.enabled() || !"CCP".equals(l.result().outcome()));
            if (knownOutcome(d) == null && d.switchedOn() && !ccpDown) {
                continue;
            }
            out.add(l);
        }
        return out;
    }

    private static HaccpDtos.HazardRowDto find(List<HaccpDtos.HazardRowDto> decisions, String product, String step,
                                               String hazard, boolean own) {
        for (var d : decisions) {
            // The own flag keeps catalogue decisions and handler's own hazards under one key
            // apart, so each finds only its own kind.
            if (d.sameKey(product, step, hazard) && USER.equals(d.origin()) == own) {
                return d;
            }
        }
        return null;
    }

    /** The control measure as its trimmed lines, blank lines left out. */
    static List<String> controlLines(String control) {
        if (control == null) {
            return List.of();
        }
        var out = new ArrayList<String>();
        // Any line break sequence splits, so CR LF and LF give the same lines.
        for (String line : control.split("\\R")) {
            if (!line.isBlank()) {
                out.add(line.trim());
            }
        }
        return List.copyOf(out);
    }

    private static String value(String decided, String catalogue) {
        return decided == null ? catalogue : decided;
    }

    private static boolean blank(String text) {
        return text == null || text.isBlank();
    }

    private static String nz(String text) {
        return text == null ? "" : text;
    }

    private static String trimToNull(String text) {
        return text == null || text.isBlank() ? null : text.trim();
    }
}
