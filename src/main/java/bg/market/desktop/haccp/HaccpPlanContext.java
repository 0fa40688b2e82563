/*
 * Turns the HACCP data and the computed plan into the named tables and text values that a template
 * renders for the plan section. planContext drives everything. It fills the shipped catalogue from
 * the context and builds a HaccpPlan from that catalogue, the flags and the user's hazard
 * decisions. It then calls the builders for team, products, ingredients, flow diagrams, hazard
 * tables, changes and decisions, and builds the contents, decision-tree and CCP tables itself.
 * Each table is a list of string maps stored in c.tables under a "plan." name. All of them then go
 * through one typography pass, and the main tables that have rows raise "has." flags.
 */
package bg.market.desktop.haccp;

import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.HaccpDtos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Fills the texts and tables of the HACCP plan (contents, team, products, ingredients, flow diagrams,
 * hazard tables, decision tree, CCP table, changes and decisions) into the template context.
 */
public final class HaccpPlanContext {

  private HaccpPlanContext() {}

  /**
   * Food-group codes that go to the animal-origin section of the ingredients table; every other
   * resolved group except "P" goes to the non-animal section.
   */
  static final Set<String> ANIMAL_GROUPS = Set.of("01", "02", "03", "04", "05");

  /**
   * If any group touched by the selected codes is in this set, the ingredients table gets the
   * spices row even when no preparation flag is set.
   */
  static final Set<String> SPICE_GROUPS = Set.of("14", "23");

  static final String TEAM_LEAD_POSITION = "Ръководител на HACCP екипа:";

  static final String TEAM_MEMBER_POSITION = "Член на HACCP екипа № ";

  /**
   * Template keys for the two journal blanks and the corrective-action procedure; a blank is cited
   * only when the context carries the flag "doc." plus its key.
   */
  static final String JOR_CCP = "jor-ccp";

  static final String JOR_CORE = "jor-core";

  static final String PR_CORRECTIVE = "pr-corrective";

  /**
   * Dotted lines put into any CCP cell that would otherwise be blank.
   */
  static final String HAND_LINES = "……………\n……………\n……………";

  static final String NBSP = String.valueOf('\u00A0');

  static final String MINUS = String.valueOf('\u2212');

  static final String MINUS_BEFORE = "(?<=^|[\\s(" + NBSP + '\uE003' + "]|°C/)-(?=\\d)";

  static final String PLAN_KIND = "ЗА ПРЕДЛАГАНИТЕ ПРОДУКТИ";

  static void planContext(HaccpTemplates.Context c, HaccpData data, HaccpTemplates templates) {
    // Written before the flag check, so binder.plan.kind is set even when the plan section is off.
    HaccpTexts.put(c, "binder.plan.kind", PLAN_KIND);
    if (!c.flags.contains("plan")) return;

    List<Map<String, String>> contents = new ArrayList<>();
    // One contents row per document of binder C, in the order documents returns; a missing binder
    // yields an empty table.
    for (String key : HaccpDocuments.documents(c, templates).getOrDefault(HaccpDocuments.Binder.C, List.of())) {
      contents.add(HaccpTexts.row(
          "key", key,
          "title", templates.title(key, c),
          "code", templates.attrs(key, c).code(),
          "page", HaccpTemplates.pageOf(key)));
    }
    c.tables.put("plan.contents", contents);

    c.tables.put("plan.team", planTeam(data));

    HaccpCatalog filled = HaccpCatalog.shipped().fill(c);

        // Copies each non-null hazard decision, passing control and reasoning through
        // HaccpTemplates.typed and keeping every other field; a null list gives no decisions.
        List<HaccpDtos.HazardRowDto> decisions =
            data.hazardRows == null
                ? List.of()
                : data.hazardRows.stream()
                    .filter(Objects::nonNull)
                    .map(d -> new HaccpDtos.HazardRowDto(
                        d.id(), d.product(), d.step(), d.hazard(),
                        d.likelihood(), d.severity(), HaccpTemplates.typed(d.control()), d.outcome(), d.ccpNo(),
                        HaccpTemplates.typed(d.reasoning()), d.enabled(), d.origin(), d.updatedAt(), d.updatedBy()))
                    .toList();
    // The plan combines the filled catalogue, the active flags and these decisions; every later
    // table reads from it.
    HaccpPlan.Plan plan = HaccpPlan.of(filled, c.flags, decisions);

    c.tables.put("plan.products", planProducts(data, plan));

    c.tables.put("plan.ingredients", planIngredients(c, data));

    // Captured ahead of the plan.records put below, so CCP rows can still recognise an entry equal
    // to the configured placeholder.
    String placeholder = c.values.getOrDefault("plan.records", "………………");
    List<String> common = new ArrayList<>();
    Map<HaccpCatalog.CcpRow, List<String>> records = new LinkedHashMap<>();
    // Each CCP's own record list is kept for the CCP table, while common gathers their union in
    // first-seen order; for records [A, B] then [B, C], common is A, B, C.
    for (HaccpCatalog.CcpRow ccp : plan.ccps()) {
      List<String> own = ccpRecords(c, templates, ccp);
      records.put(ccp, own);
      own.stream().filter(rec -> !common.contains(rec)).forEach(common::add);
    }
    HaccpTexts.put(c, "plan.records", String.join("\n", common));

    // Drops spaces after "(" and before ";" and then trims, so "( a ; b )" becomes "(a; b )".
    String legend =
        filled.legend()
            .replaceAll("\\(\\s+", "(")
            .replaceAll("\\s+;", ";")
            .trim();
    List<Map<String, String>> flows = new ArrayList<>();
    List<Map<String, String>> hazardTables = new ArrayList<>();
    // For each product chain, an index row naming its table is added next to the table itself, and
    // both are keyed by the chain code.
    for (HaccpPlan.ProductTable table : plan.products()) {
      HaccpCatalog.Chain chain = table.chain();
      flows.add(HaccpTexts.row(
          "code", chain.code(),
          "label", chain.label(),
          "table", "plan.flow." + chain.code()));
      c.tables.put("plan.flow." + chain.code(), planFlow(filled, c, table));
      hazardTables.add(HaccpTexts.row(
          "code", chain.code(),
          "label", chain.label(),
          "labelUpper", HaccpTrainingContext.upper(chain.label()),
          "table", "plan.hazards." + chain.code()));
      c.tables.put("plan.hazards." + chain.code(), planHazards(table, legend));
    }
    c.tables.put("plan.flows", flows);
    c.tables.put("plan.hazardTables", hazardTables);

    List<HaccpCatalog.Legend> treeLegend = filled.treeLegend();
    // Legend entries are numbered from 1 in catalogue order.
    for (int i = 0; i < treeLegend.size(); i++) {
      HaccpTexts.put(c, "plan.legend." + (i + 1) + ".question", treeLegend.get(i).question());
      HaccpTexts.put(c, "plan.legend." + (i + 1) + ".text", treeLegend.get(i).text());
      HaccpTexts.put(c, "plan.legend." + (i + 1) + ".lines", String.join("\n", treeLegend.get(i).lines()));
    }

    String strong = String.valueOf('\uE003');
    List<Map<String, String>> tree = new ArrayList<>();
    List<Map<String, String>> notes = new ArrayList<>();
    for (HaccpCatalog.TreeRow t : plan.tree()) {
      String b = "CCP".equals(t.outcome()) ? strong : "";
      Map<String, String> r = HaccpTexts.row(
              "stage", b + (tree.size() + 1) + ". " + t.label() + b,
              "types", b + printedTypes(t.type()) + b,
              "text", b + t.printedText() + b,
              "outcome", b + t.printedOutcome() + b,
              "origin", t.origin());
      // Only non-empty answers get a q1 to q4 cell, so an unanswered question leaves its key
      // absent.
      for (int q = 0; q < 4; q++) {
        String answer = t.printedAnswer(q);
        if (!answer.isEmpty()) r.put("q" + (q + 1), b + answer + b);
      }
      tree.add(r);
      // The note refers to its row by tree.size() after the add, which equals the stage number
      // printed in that row.
      if ("USER".equals(t.origin()) && !HaccpTexts.blank(t.why())) {
        notes.add(HaccpTexts.row(
            "row", String.valueOf(tree.size()),
            "stage", t.label(),
            "why", t.why()));
      }
    }
    c.tables.put("plan.tree", tree);
    c.tables.put("plan.treeNotes", notes);

    List<Map<String, String>> ccps = new ArrayList<>();
    for (HaccpCatalog.CcpRow ccp : plan.ccps()) {
      List<String> lines = new ArrayList<>();
      // A record equal to the placeholder or to the default dotted text is expanded into this
      // CCP's own record lines; blank records are skipped.
      for (String record : ccp.records()) {
        if (record.equals(placeholder) || record.equals("………………")) lines.addAll(records.get(ccp));
        else if (!HaccpTexts.blank(record)) lines.add(record);
      }
      // A CCP with no record entries falls back to its own lines.
      if (ccp.records().isEmpty()) lines.addAll(records.get(ccp));
      // Prefers the role's inSentence text from the context values; with no role, or no such
      // value, the CCP's own who text is used.
      String who = HaccpTexts.blank(ccp.role()) ? null : c.values.get("role." + ccp.role() + ".inSentence");
      Map<String, String> r = HaccpTexts.row(
              "stage", (ccps.size() + 1) + ". " + ccp.stepLabel(),
              "ccp", ccp.printedCcp(),
              "text", ccp.text(),
              "limits", String.join("\n", ccp.limits()),
              "what", ccp.what(),
              "how", ccp.how(),
              "when", ccp.when(),
              "who", who != null ? who : ccp.who(),
              "corrections", String.join(" ", ccp.corrections()),
              "records", String.join("\n", lines.stream().distinct().map(l -> "– " + l).toList()));
      // Every blank cell becomes HAND_LINES; origin is added afterwards, so it is never filled
      // with dotted lines.
      r.replaceAll((k, v) -> HaccpTexts.blank(v) ? HAND_LINES : v);
      r.put("origin", ccp.stepLabelOrigin());
      ccps.add(r);
    }
    c.tables.put("plan.ccps", ccps);

    c.tables.put("plan.changes", planChanges(filled, c, templates, plan));
    c.tables.put("plan.decisions", planDecisions(plan));

    // Typography pass over every table whose name starts with "plan.". The space before °C becomes
    // NBSP, "°C/" gets spaces around the slash, and hyphens before digits become MINUS. Order
    // matters: "-5 °C" first becomes "-5" + NBSP + "°C", and then its leading hyphen turns into
    // MINUS.
    c.tables.forEach(
        (name, rows) -> {
          if (!name.startsWith("plan.")) return;
          rows.forEach(
              row ->
                  row.replaceAll(
                      (k, v) ->
                          v == null
                              ? null
                              : v.replace(" °C", NBSP + "°C")
                                  .replaceAll("°C/(?=\\S)", "°C / ")
                                  .replaceAll(MINUS_BEFORE, MINUS)));
        });

    // Each of these tables is put earlier in this method, so get finds it; the has.* flag is set
    // only when the table has rows.
    for (String table :
        List.of(
            "plan.contents",
            "plan.products",
            "plan.flows",
            "plan.tree",
            "plan.treeNotes",
            "plan.ccps",
            "plan.changes",
            "plan.decisions")) {
      if (!c.tables.get(table).isEmpty()) c.flags.add("has." + table);
    }
  }

  /**
   * Lists where the plan differs from the shipped system because of module additions. Whole module
   * chains come first, then grouped new flow steps, analysis rows and hazards, then decision-tree
   * rows and CCP step labels.
   */
  static List<Map<String, String>> planChanges(
      HaccpCatalog filled,
      HaccpTemplates.Context c,
      HaccpTemplates templates,
      HaccpPlan.Plan plan) {
    // A key that is not among the template's document keys yields an empty code.
    Function<String, String> code =
        key -> templates.documentKeys().contains(key) ? templates.attrs(key, c).code() : "";
    String flowCode = code.apply("plan-flow");
    String hazardsCode = code.apply("plan-hazards");
    String treeCode = code.apply("plan-ccp-tree");
    String ccpCode = code.apply("plan-ccp-table");
    List<Map<String, String>> out = new ArrayList<>();

    Map<String, List<String>> owners = new LinkedHashMap<>();
    Map<String, String> docs = new LinkedHashMap<>();

    for (HaccpPlan.ProductTable table : plan.products()) {
      HaccpCatalog.Chain chain = table.chain();
      // A chain from the module gets one row citing both the flow and hazard documents, and its
      // steps and hazards are not listed one by one.
      if (chain.module()) {
        out.add(
            HaccpTexts.row(
                "doc", flowCode + "\n" + hazardsCode,
                "where", "„" + chain.label() + "“",
                "what",
                    "Нова технологична схема и анализ на опасностите - дейност на обекта, "
                        + "която приетата система не описва."));
        continue;
      }
      // Module steps are grouped by their description text. A step shared by several chains lists
      // each chain label once, and docs keeps the document of the first occurrence.
      for (HaccpCatalog.FlowStep step : filled.steps(chain.code(), c.flags)) {
        if ("MODULE".equals(step.origin())) {
          String what = "Нов етап на схемата: „" + step.label() + "“.";
          docs.putIfAbsent(what, flowCode);
          List<String> places = owners.computeIfAbsent(what, k -> new ArrayList<>());
          String place = "„" + chain.label() + "“";
          if (!places.contains(place)) places.add(place);
        }
      }
      for (HaccpCatalog.Row r : table.rows()) {
        String place = "„" + chain.label() + "“, ред " + r.number();
        // A module analysis row adds its place without a duplicate check, so every row number is
        // listed.
        if (r.module()) {
          String what = "Нов етап на анализа: „" + r.label() + "“.";
          docs.putIfAbsent(what, hazardsCode);
          owners.computeIfAbsent(what, k -> new ArrayList<>()).add(place);
          continue;
        }
        for (HaccpCatalog.RowHazard h : r.hazards()) {
          if ("MODULE".equals(h.origin())) {
            String what = "Нова опасност: " + h.type() + "-" + h.text() + ".";
            docs.putIfAbsent(what, hazardsCode);
            List<String> places = owners.computeIfAbsent(what, k -> new ArrayList<>());
            if (!places.contains(place)) places.add(place);
          }
        }
      }
    }
    // owners keeps insertion order, so the grouped rows appear in the order their descriptions
    // were first met.
    owners.forEach(
        (what, places) ->
            out.add(
                HaccpTexts.row(
                "doc", docs.get(what),
                "where", String.join("\n", places),
                "what", what)));

    // Tree rows are numbered from 1 by position. A module row is described with its printed
    // outcome when that outcome is non-empty; a non-module row is listed only when its label came
    // from the module.
    for (int i = 0; i < plan.tree().size(); i++) {
      HaccpCatalog.TreeRow t = plan.tree().get(i);
      String where = "ред " + (i + 1) + ". " + t.label();
      if (t.module()) {
        String outcome = t.printedOutcome();
        out.add(
            HaccpTexts.row(
                "doc", treeCode,
                "where", where,
                "what", "Нов ред на дървото на решенията" + (outcome.isEmpty() ? "." : " - " + outcome + ".")));
      } else if ("MODULE".equals(t.labelOrigin())) {
        out.add(
            HaccpTexts.row(
                "doc", treeCode,
                "where", where,
                "what", "Наименованието на етапа - допълнено от модула по дейностите на обекта."));
      }
    }

    for (HaccpCatalog.CcpRow ccp : plan.ccps()) {
      if ("MODULE".equals(ccp.stepLabelOrigin())) {
        out.add(
            HaccpTexts.row(
                "doc", ccpCode,
                "where", ccp.printedCcp() + " - " + ccp.stepLabel(),
                "what", "Наименованието на етапа - допълнено от модула по дейностите на обекта."));
      }
    }
    return out;
  }

  /**
   * One row per plan change, in plan order, with the reasoning passed through
   * HaccpTemplates.typed.
   */
  static List<Map<String, String>> planDecisions(HaccpPlan.Plan plan) {
    List<Map<String, String>> out = new ArrayList<>();
    for (HaccpPlan.Change d : plan.changes()) {
      out.add(
          HaccpTexts.row(
          "product", d.productLabel(),
          "stage", d.number() + ". " + d.stage(),
          "hazard", d.type() + "-" + d.text(),
          "what", d.what(),
          "why", HaccpTemplates.typed(d.reasoning())));
    }
    return out;
  }

  /**
   * Leads come first, and with none a placeholder lead row holding only position and qualification
   * is added. Members skip anyone already listed as lead and are numbered from 1; with none, a
   * placeholder member 1 is added, so the table always has at least two rows.
   */
  static List<Map<String, String>> planTeam(HaccpData data) {
    List<Map<String, String>> team = new ArrayList<>();
    List<UUID> listed = new ArrayList<>();
    for (ExpenseDtos.EmployeeResponse e : data.withRole("TEAM_LEAD")) {
      listed.add(e.id());
      team.add(teamRow(data, e.id(), TEAM_LEAD_POSITION));
    }
    if (team.isEmpty()) {
      team.add(HaccpTexts.row("position", TEAM_LEAD_POSITION, "qualification", "Обучение по HACCP"));
    }
    int member = 0;
    for (ExpenseDtos.EmployeeResponse e : data.withRole("TEAM")) {
      if (listed.contains(e.id())) continue;
      UUID uuid = e.id();
      team.add(teamRow(data, uuid, TEAM_MEMBER_POSITION + (++member)));
    }
    if (member == 0) {
      team.add(HaccpTexts.row("position", TEAM_MEMBER_POSITION + 1, "qualification", "Обучение по HACCP"));
    }
    return team;
  }

  /**
   * The skills key carries the employee's position. Qualification carries the person's skills,
   * trimmed, or the default training text when the person is missing or the skills are blank.
   */
  static Map<String, String> teamRow(HaccpData data, UUID id, String position) {
    HaccpDtos.PersonResponse p = data.person(id);
    String skills =
        p == null || HaccpTexts.blank(p.skills()) ? "Обучение по HACCP" : p.skills().trim();
    return HaccpTexts.row(
        "position", position,
        "name", HaccpTemplates.typed(data.employeeName(id)),
        "skills", HaccpTemplates.typed(data.positionOf(id)),
        "qualification", HaccpTemplates.typed(skills));
  }

  static List<Map<String, String>> planProducts(HaccpData data, HaccpPlan.Plan plan) {
    List<Map<String, String>> products = new ArrayList<>();
    List<String> names = new ArrayList<>();
    for (HaccpDtos.ProductDto p : data.products == null ? List.<HaccpDtos.ProductDto>of() : data.products) {
      if (p == null) continue;
      // Names are typed, trimmed and lower-cased with the HaccpDocuments.BG locale so they can be
      // matched against chain labels below; a blank name records an empty string.
      names.add(
          HaccpTexts.blank(p.name())
              ? ""
              : HaccpTemplates.typed(p.name()).trim().toLowerCase(HaccpDocuments.BG));
      // Allergen codes come in HaccpCodes order and are shown by display name, falling back to the
      // code itself. The cell starts with a line break and is null when there are none.
      List<String> allergens =
          HaccpCodes.allergensInOrder(p.allergens()).stream()
              .map(a -> HaccpCodes.ALLERGENS.getOrDefault(a, a))
              .toList();
      Map<String, String> r = HaccpTexts.row(
              "name", p.name(),
              "characteristics", p.characteristics(),
              "use", p.useText(),
              "allergens",
                  allergens.isEmpty()
                      ? null
                      : "\nАлергени: " + String.join("; ", allergens) + ".",
              "packaging", p.packaging(),
              "storage", p.storageConditions(),
              "shelfLife", p.shelfLife(),
              "labelling", p.labelling(),
              "special", p.specialRequirements());
      // Every value, the allergen text included, goes through HaccpTemplates.typed.
      r.replaceAll((k, v) -> HaccpTemplates.typed(v));
      products.add(r);
    }
    // A RAW chain whose label, trimmed and lower-cased, matches no product name gets a row holding
    // just its name; for example chain "Мляко " matches product "мляко" and adds nothing.
    for (HaccpPlan.ProductTable table : plan.products()) {
      HaccpCatalog.Chain chain = table.chain();
      if ("RAW".equals(chain.kind())
          && !names.contains(chain.label().trim().toLowerCase(HaccpDocuments.BG))) {
        products.add(HaccpTexts.row("name", chain.label()));
      }
    }
    return products;
  }

  static List<Map<String, String>> planIngredients(
      HaccpTemplates.Context c, HaccpData data) {
    String strong = String.valueOf('\uE003');
    FoodGroups groups = FoodGroups.bfsa();
    // Codes whose group does not resolve, or resolves to group "P", are skipped; the rest are
    // split by ANIMAL_GROUPS membership.
    List<String> selected = data.answers.foodGroups == null ? List.of() : data.answers.foodGroups;
    List<String> animal = new ArrayList<>();
    List<String> other = new ArrayList<>();
    for (String code : selected) {
      FoodGroups.Group group = groups.groupOf(code);
      if (group == null || "P".equals(group.code())) continue;
      (ANIMAL_GROUPS.contains(group.code()) ? animal : other).add(code);
    }

    List<Map<String, String>> rows = new ArrayList<>();
    rows.add(
        HaccpTexts.row("item",
            strong
                + "Продукт: продукти от животински произход"
                + strong));
    groups.printable(animal).forEach(line -> rows.add(HaccpTexts.row("item", capitalised(line))));
    // An empty section still gets one empty row under its heading.
    if (animal.isEmpty()) rows.add(new LinkedHashMap<>());

    rows.add(
        HaccpTexts.row("item",
            strong
                + "Продукт: продукти от неживотински произход"
                + strong));
    groups.printable(other).forEach(line -> rows.add(HaccpTexts.row("item", capitalised(line))));
    if (other.isEmpty()) rows.add(new LinkedHashMap<>());

    // Any one of the thermal, sandwiches or salads flags counts as preparing food, which adds the
    // spices row.
    boolean prepares =
        c.flags.contains("thermal")
            || c.flags.contains("sandwiches")
            || c.flags.contains("salads");
    if (prepares || groups.groupsTouched(selected).stream().anyMatch(SPICE_GROUPS::contains)) {
      rows.add(
          HaccpTexts.row(
              "item",
              strong
                  + "Продукт: Подправки по "
                  + c.values.get("law.additives")
                  + strong,
              "note",
              "– Миксове, готови сосове и други"));
    }

    // The water row is always present.
    rows.add(HaccpTexts.row("item", strong + "Продукт: Вода" + strong, "note", "Питейна вода"));

    // Auxiliary materials add a heading row, then a row with the materials text and the
    // food-contact law text from the context values.
    if (HaccpTemplates.holds("set.auxiliaryMaterials", c)) {
      rows.add(
          HaccpTexts.row(
              "item",
              strong + "Продукт: спомагателни материали" + strong,
              "note",
              " "));
      rows.add(
          HaccpTexts.row(
              "item",
              c.values.get("auxiliaryMaterials"),
              "note",
              c.values.get("law.foodContact")));
    }
    return rows;
  }

  /** First letter upper-cased, the rest left untouched. */
  static String capitalised(String text) {
    return HaccpTexts.blank(text)
        ? text
        : Character.toUpperCase(text.charAt(0)) + text.substring(1);
  }

  /**
   * Builds the flow-diagram rows for one product chain, then appends the rows of each of its
   * auxiliary chains.
   */
  static List<Map<String, String>> planFlow(
      HaccpCatalog filled, HaccpTemplates.Context c, HaccpPlan.ProductTable table) {
    String strong = String.valueOf('\uE003');
    HaccpCatalog.Chain chain = table.chain();
    List<HaccpCatalog.FlowStep> steps = filled.steps(chain.code(), c.flags);
    List<Map<String, String>> rows = new ArrayList<>();
    // Starts empty, so the first step emits a heading unless its column is itself the empty
    // string.
    String column = "";
    for (int i = 0; i < steps.size(); i++) {
      HaccpCatalog.FlowStep s = steps.get(i);
      // A heading row is inserted each time the column changes; "plant" and "animal" get their own
      // headings, and any other value gets the common one.
      if (!s.column().equals(column)) {
        String heading =
            "plant".equals(s.column())
                ? "Продукти от неживотински произход"
                : "animal".equals(s.column())
                    ? "Продукти от животински произход"
                    : "Общи етапи";
        rows.add(HaccpTexts.row("step", strong + heading + strong, "kind", "column", "col", s.column()));
        column = s.column();
      }
      List<String> conditions = new ArrayList<>(s.conditions());
      String bypass = null;
      // For a bypass pair [from, to], the target is searched after the current step. It counts
      // only if from is this step and the target is at least two positions ahead. With steps A, B,
      // C, pair [A, C] gives to = 2 at A and adds a direct-to-C condition, while pair [A, B] gives
      // to = 1 and adds nothing. bypass keeps the first target.
      for (List<String> pair : chain.bypass()) {
        int to = indexOf(steps, pair.size() > 1 ? pair.get(1) : "", i + 1);
        if (pair.get(0).equals(s.code()) && to > i + 1) {
          conditions.add("→ пряко към „" + shortLabel(steps.get(to)) + "“");
          bypass = bypass == null ? steps.get(to).code() : bypass;
        }
      }
      String beside = null;
      // A branch pair [start, end] marks the end step, unless it is the first step, as a second
      // exit from the step just before start. With steps A, B, C and pair [B, C], C gets a second
      // exit from A; a start found at index 0, or not found, adds nothing.
      for (List<String> pair : chain.branches()) {
        if (pair.size() > 1 && pair.get(1).equals(s.code()) && i > 0) {
          int first = indexOf(steps, pair.get(0), 0);
          if (first > 0) {
            conditions.add("← втори изход от „" + shortLabel(steps.get(first - 1)) + "“");
            beside = beside == null ? pair.get(0) : beside;
          }
        }
      }
      // conditions holds the step's own conditions plus the arrows, while own keeps only the
      // step's conditions; joined is "1" or absent.
      rows.add(HaccpTexts.row(
              "step", s.label(),
              "conditions", String.join("\n", conditions),
              "marker", marker(table, s.code()),
              "kind", "step",
              "code", s.code(),
              "col", s.column(),
              "own", String.join("\n", s.conditions()),
              "bypass", bypass,
              "beside", beside,
              "joined", s.joined() ? "1" : null));
    }
    for (HaccpCatalog.Aux aux : chain.aux()) {
      HaccpCatalog.Chain auxChain = filled.chain(aux.chain());
      List<HaccpCatalog.FlowStep> auxSteps = filled.steps(aux.chain(), c.flags);
      // An auxiliary chain is skipped when it is unknown or has no steps under the current flags.
      if (auxChain == null || auxSteps.isEmpty()) continue;
      rows.add(
          HaccpTexts.row(
          "step", strong + "Спомагателна верига – " + auxChain.label() + strong,
          "kind", "aux",
          "code", aux.chain()));
      for (int i = 0; i < auxSteps.size(); i++) {
        HaccpCatalog.FlowStep s = auxSteps.get(i);
        List<String> conditions = new ArrayList<>(s.conditions());
        String auxTo = null;
        // Only the last auxiliary step points back. Its target codes are resolved against the main
        // steps, unresolved codes are dropped and repeats removed, and auxTo lists the matched
        // codes joined by commas.
        if (i == auxSteps.size() - 1) {
          List<Integer> at =
              aux.to().stream().map(code -> indexOf(steps, code, 0)).filter(x -> x >= 0).distinct().toList();
          List<String> to = at.stream().map(x -> "„" + shortLabel(steps.get(x)) + "“").distinct().toList();
          if (!to.isEmpty()) {
            conditions.add("→ към " + String.join("; ", to));
            auxTo = String.join(",", at.stream().map(x -> steps.get(x).code()).toList());
          }
        }
        rows.add(HaccpTexts.row(
                "step", s.label(),
                "conditions", String.join("\n", conditions),
                "kind", "auxStep",
                "code", s.code(),
                "own", String.join("\n", s.conditions()),
                "auxTo", auxTo));
      }
    }
    return rows;
  }

  /**
   * Label text before the first " – "; for "Съхранение – хладилно" this is "Съхранение". A label
   * without the separator, or one that starts with it, is returned whole.
   */
  static String shortLabel(HaccpCatalog.FlowStep step) {
    int dash = step.label().indexOf(" – ");
    return dash > 0 ? step.label().substring(0, dash) : step.label();
  }

  /**
   * Linear search starting at from, clamped to 0; returns -1 when the code is absent.
   */
  static int indexOf(List<HaccpCatalog.FlowStep> steps, String code, int from) {
    for (int i = Math.max(0, from); i < steps.size(); i++) {
      if (steps.get(i).code().equals(code)) return i;
    }
    return -1;
  }

  /**
   * Finds the strongest result among the enabled, non-PRP lines of this step, and separately the
   * line whose held effective result is strongest. When the held result is stronger than the own
   * one, or there is no own one, the marker shows the own result (or "ДПП") followed by the held
   * result and what holds it. Otherwise it shows only the own result, which may be null.
   */
  static String marker(HaccpPlan.ProductTable table, String step) {
    HaccpPlan.Result best = null;
    HaccpPlan.Line held = null;
    for (HaccpPlan.Line line : table.lines()) {
      if (!line.step().equals(step)) continue;
      if (line.enabled() && !"PRP".equals(line.result().outcome())) {
        if (best == null || best.weakerThan(line.result())) best = line.result();
      }
      if (line.heldBy() != null && line.effective() != null) {
        if (held == null || held.effective().weakerThan(line.effective())) held = line;
      }
    }
    String own = best == null ? null : best.printed();
    if (held != null && (best == null || best.weakerThan(held.effective()))) {
      return (own == null ? "ДПП" : own)
          + " ("
          + held.effective().printed()
          + " остава - по „"
          + held.heldBy()
          + "“)";
    }
    return own;
  }

  static List<Map<String, String>> planHazards(HaccpPlan.ProductTable table, String legend) {
    String strong = String.valueOf('\uE003');
    String span = "\uE004";
    List<Map<String, String>> rows = new ArrayList<>();
    for (HaccpCatalog.Row r : table.rows()) {
      String stage = r.number() + ". " + r.label();
      String types = String.join("\n", r.printedTypes());
      // A row with no hazards gives a single row with its none text and control.
      if (r.hazards().isEmpty()) {
        rows.add(HaccpTexts.row(
                "stage", stage,
                "types", types,
                "hazards", r.none(),
                "control", String.join("\n", r.control())));
        continue;
      }
      boolean first = true;
      for (HaccpCatalog.RowHazard h : r.hazards()) {
        String b = h.bold() ? strong : "";
        // Only the first hazard of a row prints stage and types; later hazards carry the span
        // marker there, and in control too when merged() is true. Hazards whose bold() is true
        // wrap their cells in the strong marker.
        rows.add(HaccpTexts.row(
                "stage", first ? stage : span,
                "types", first ? types : span,
                "hazards", b + h.type() + "-" + h.text() + b,
                "likelihood", b + h.printedLikelihood() + b,
                "severity", b + h.printedSeverity() + b,
                "control",
                    h.merged() && !first
                        ? span
                        : b + String.join("\n", h.control()) + b));
        first = false;
      }
    }
    String join = "\uE005";
    // A closing row puts the legend in stage and the join marker in every other column.
    rows.add(HaccpTexts.row(
            "stage", strong + legend + strong,
            "types", join,
            "hazards", join,
            "likelihood", join,
            "severity", join,
            "control", join));
    return rows;
  }

  /**
   * One line per type Б, Х, Ф, marked "да" only for the one equal to type. For "Х" this gives
   * "Б-не", "Х-да", "Ф-не", and a type matching none of them marks all three "не".
   */
  static String printedTypes(String type) {
    return String.join(
        "\n",
        Stream.of("Б", "Х", "Ф")
            .map(t -> t + "-" + (t.equals(type) ? "да" : "не"))
            .toList());
  }

  static List<String> ccpRecords(
      HaccpTemplates.Context c, HaccpTemplates templates, HaccpCatalog.CcpRow ccp) {
    List<String> lines = new ArrayList<>();
    String journal = ccp.journal();
    Function<String, String> document = key -> {
        String code = templates.attrs(key, c).code();
        return (HaccpTexts.blank(code) ? "" : code + " ") + "„" + templates.title(key, c) + "“";
    };
    // CORE_TEMPERATURE maps to the JOR_CORE blank and HOT_HOLDING to JOR_CCP; when that blank is
    // flagged, its document title is cited instead of the journal.
    String blankOfIt =
        "CORE_TEMPERATURE".equals(journal)
            ? JOR_CORE
            : "HOT_HOLDING".equals(journal) ? JOR_CCP : null;
    if (blankOfIt != null && c.flags.contains("doc." + blankOfIt)) {
      lines.add(document.apply(blankOfIt));
    } else if (!HaccpTexts.blank(journal)) {
      String name = c.values.get("journal." + journal + ".name");
      String code = HaccpSystemContext.JOURNAL_CODES.get(journal);
      if (name != null) {
        lines.add(
            (code == null ? "" : code + " ")
                + "„"
                + name
                + "“"
                + (c.flags.contains("journal." + journal) ? "" : " - не се води"));
      }
    }
    // A core-temperature CCP also cites the JOR_CCP blank when that blank is flagged, so it can
    // list two blanks.
    if ("CORE_TEMPERATURE".equals(journal) && c.flags.contains("doc." + JOR_CCP)) {
      lines.add(document.apply(JOR_CCP));
    }
    // When flagged, the corrective-action procedure closes every CCP's list.
    if (c.flags.contains("doc." + PR_CORRECTIVE)) {
      lines.add(document.apply(PR_CORRECTIVE));
    }
    return lines;
  }
}
