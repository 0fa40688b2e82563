// Stands in for the expenses service over the data in ServicesStandIn's store: an expense's month, label and tax;
// employees' state and what they were paid in a month; the month's result worked out from the stored sales, deliveries,
// expenses, the drawer's withdrawals and the active employees' salaries; its PDF; the accountant's month summary and
// its ZIP of the month's documents.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Expenses {

    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final Pattern EXPENSE = Pattern.compile("/api/expenses/" + ID);
    private static final Pattern EMPLOYEE = Pattern.compile("(/api/employees/" + ID + ")/(deactivate|salary-status)");
    private static final Map<String, String> LABELS = Map.ofEntries(Map.entry("SALARY", "Заплати"),
            Map.entry("BONUS", "Бонуси"), Map.entry("ACCOUNTANT", "Счетоводител"), Map.entry("ELECTRICITY", "Ток"),
            Map.entry("WATER", "Вода"), Map.entry("PHONE", "Служебни телефони"), Map.entry("INTERNET", "Интернет"),
            Map.entry("RENT", "Наем"), Map.entry("CONSUMABLES", "Консумативи"),
            Map.entry("MAINTENANCE", "Ремонти и поддръжка"), Map.entry("TRANSPORT", "Транспорт"),
            Map.entry("TAXES_FEES", "Такси и данъци"), Map.entry("OTHER", "Други"));
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final ServicesStandIn store;

    Expenses(ServicesStandIn store) {
        this.store = store;
        store.collection("/api/expenses");
    }

    JsonNode answer(Call call) {
        String path = call.path();
        String method = call.method();
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        Matcher m;
        if (method.equals("POST") && path.equals("/api/expenses")) {
            ObjectNode expense = call.body().deepCopy();
            expense.put("source", "MANUAL").put("createdBy", by);
            return priced(store.post(path, expense));
        }
        if (method.equals("PUT") && EXPENSE.matcher(path).matches()) {
            // A line from the drawer is kept as an expense of its own once its kind, text or tax is changed.
            String id = path.substring(path.lastIndexOf('/') + 1);
            if (store.get(path) == null && store.get("/api/cash-withdrawals/" + id) != null) {
                for (ObjectNode line : drawer()) if (line.path("id").asText().equals(id)) store.put(path, line);
            }
            ObjectNode expense = store.need(path);
            call.body().properties().forEach(field -> {
                if (!field.getValue().isNull()) expense.set(field.getKey(), field.getValue());
            });
            return priced(expense);
        }
        if (method.equals("POST") && path.equals("/api/employees")) {
            ObjectNode employee = call.body().deepCopy();
            return store.post(path, employee.put("active", !employee.path("active").isBoolean() || employee.get("active").asBoolean()));
        }
        if ((m = EMPLOYEE.matcher(path)).matches()) {
            ObjectNode employee = store.need(m.group(1));
            if (m.group(2).equals("deactivate")) return employee.put("active", false);
            return salary(employee, lines(YearMonth.now()));
        }
        if (method.equals("GET") && path.equals("/api/employees") && call.query().containsKey("activeOnly")) {
            ArrayNode active = ServicesStandIn.JSON.createArrayNode();
            store.under(path).forEach(p -> { if (store.get(p).path("active").asBoolean()) active.add(store.get(p)); });
            return active;
        }
        if (!method.equals("GET")) return null;
        YearMonth month = call.query().containsKey("month") ? YearMonth.parse(call.query().get("month")) : YearMonth.now();
        return switch (path) {
            case "/api/expenses/report" -> report(month);
            case "/api/expenses/report/pdf" -> BinaryNode.valueOf(pdf(report(month)));
            case "/api/expenses/accountant-package/summary" -> summary(month);
            case "/api/expenses/accountant-package" -> BinaryNode.valueOf(zip(month));
            default -> null;
        };
    }

    /** The expense with its month, its kind's name, and its amount split into tax and the rest. */
    private ObjectNode priced(ObjectNode expense) {
        LocalDate spent = LocalDate.parse(expense.path("spentOn").asText(LocalDate.now().toString()));
        BigDecimal amount = expense.path("amount").decimalValue();
        BigDecimal vat = expense.path("vatPercent").decimalValue();
        BigDecimal tax = amount.multiply(vat).divide(vat.add(HUNDRED), 2, RoundingMode.HALF_UP);
        JsonNode employee = store.get("/api/employees/" + expense.path("employeeId").asText());
        expense.put("spentOn", spent.toString()).put("month", spent.withDayOfMonth(1).toString())
                .put("categoryLabel", LABELS.getOrDefault(expense.path("category").asText(), expense.path("category").asText()))
                .put("vatAmount", tax).put("amountExclVat", amount.subtract(tax))
                .put("employeeName", employee == null ? null : employee.path("fullName").asText());
        return expense;
    }

    /** The month's expenses: those entered and the drawer's withdrawals for salaries, bonuses and other reasons. */
    private List<ObjectNode> lines(YearMonth month) {
        List<ObjectNode> lines = new ArrayList<>();
        for (String p : store.under("/api/expenses")) {
            if (store.get(p) instanceof ObjectNode e && YearMonth.from(LocalDate.parse(e.path("spentOn").asText())).equals(month)) {
                lines.add(e);
            }
        }
        for (ObjectNode line : drawer()) {
            if (store.get("/api/expenses/" + line.path("id").asText()) == null
                    && YearMonth.from(LocalDate.parse(line.path("spentOn").asText())).equals(month)) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The drawer's withdrawals for salaries, bonuses and other reasons, as expenses. */
    private List<ObjectNode> drawer() {
        List<ObjectNode> lines = new ArrayList<>();
        for (String p : store.under("/api/cash-withdrawals")) {
            JsonNode w = store.get(p);
            String category = w.path("category").asText();
            String at = w.path("performedAt").asText(w.path("createdAt").asText(null));
            if (category.equals("INVOICE_PAYMENT") || w.hasNonNull("cancelledAt") || at == null) continue;
            ObjectNode line = ServicesStandIn.JSON.createObjectNode().put("id", w.path("id").asText())
                    .put("spentOn", ControlAndStaff.day(at).toString()).put("category", category)
                    .put("description", w.path("reason").asText("")).put("vatPercent", 0)
                    .put("cashWithdrawalId", w.path("id").asText()).put("source", "CASH_WITHDRAWAL")
                    .put("createdBy", w.path("performedBy").asText(null)).put("createdAt", at)
                    .put("approvedBy", w.path("approvedBy").asText(null));
            line.set("amount", w.get("amount"));
            line.set("employeeId", w.get("employeeId"));
            lines.add(priced(line));
        }
        return lines;
    }

    /** What the employee was paid in the month's lines, what remains of the salary, and the bonuses. */
    private ObjectNode salary(JsonNode employee, List<ObjectNode> lines) {
        BigDecimal paid = BigDecimal.ZERO, bonuses = BigDecimal.ZERO;
        for (ObjectNode line : lines) {
            if (!line.path("employeeId").asText().equals(employee.path("id").asText())) continue;
            if (line.path("category").asText().equals("SALARY")) paid = paid.add(line.path("amount").decimalValue());
            if (line.path("category").asText().equals("BONUS")) bonuses = bonuses.add(line.path("amount").decimalValue());
        }
        BigDecimal salary = employee.path("monthlySalary").decimalValue();
        return ServicesStandIn.JSON.createObjectNode().put("employeeId", employee.path("id").asText())
                .put("fullName", employee.path("fullName").asText()).put("monthlySalary", salary).put("paid", paid)
                .put("remaining", salary.subtract(paid).max(BigDecimal.ZERO)).put("bonuses", bonuses)
                .put("active", employee.path("active").asBoolean());
    }

    /** The month: turnover and tax from the completed sales, cost from the articles' purchase prices, the deliveries,
     *  the expenses with the active employees' salaries still unpaid, net profit, tax due and the drawer's cash. */
    private ObjectNode report(YearMonth month) {
        ObjectNode r = ServicesStandIn.JSON.createObjectNode().put("month", month.toString())
                .put("from", month.atDay(1).toString()).put("to", month.atEndOfMonth().toString()).put("salesAvailable", true);
        int bills = 0, noCost = 0, noVat = 0;
        BigDecimal revenue = BigDecimal.ZERO, outputVat = BigDecimal.ZERO, cost = BigDecimal.ZERO;
        Map<String, BigDecimal> paid = new TreeMap<>();
        for (String p : store.under("/api/sales")) {
            JsonNode sale = store.get(p);
            String done = sale.path("completedAt").asText(null);
            if (!sale.path("status").asText().equals("COMPLETED") || done == null
                    || !YearMonth.from(ControlAndStaff.day(done)).equals(month)) {
                continue;
            }
            bills++;
            BigDecimal total = BigDecimal.ZERO;
            for (String l : store.under(p + "/lines")) {
                JsonNode line = store.get(l);
                if (line.path("removed").asBoolean()) continue;
                BigDecimal sum = line.path("lineTotal").decimalValue();
                total = total.add(sum);
                if (!line.hasNonNull("vatPercent")) noVat++;
                BigDecimal vat = line.path("vatPercent").decimalValue();
                outputVat = outputVat.add(sum.multiply(vat).divide(vat.add(HUNDRED), 2, RoundingMode.HALF_UP));
                JsonNode article = store.get("/api/products/" + line.path("articleId").asText());
                if (article == null || !article.hasNonNull("purchasePrice")) {
                    noCost++;
                } else {
                    cost = cost.add(article.get("purchasePrice").decimalValue().multiply(line.path("quantity").decimalValue()));
                }
            }
            revenue = revenue.add(total);
            JsonNode parts = sale.path("payments");
            if (parts.isArray() && !parts.isEmpty()) {
                parts.forEach(part -> paid.merge(part.path("method").asText(), part.path("amount").decimalValue(), BigDecimal::add));
            } else {
                paid.merge(sale.path("paymentMethod").asText(), total, BigDecimal::add);
            }
        }
        cost = cost.setScale(2, RoundingMode.HALF_UP);
        BigDecimal revenueExcl = revenue.subtract(outputVat);
        BigDecimal gross = revenueExcl.subtract(cost);
        r.put("bills", bills).put("revenue", revenue).put("outputVat", outputVat).put("revenueExclVat", revenueExcl)
                .put("costOfGoodsSold", cost).put("grossProfit", gross).put("grossMarginPercent", percent(gross, revenueExcl))
                .put("linesWithoutCost", noCost).put("linesWithoutVat", noVat);

        int deliveries = 0, pending = 0;
        BigDecimal inInclVat = BigDecimal.ZERO, inExclVat = BigDecimal.ZERO;
        Map<String, ObjectNode> bySupplier = new LinkedHashMap<>();
        for (String p : store.under("/api/purchase-invoices")) {
            JsonNode invoice = store.get(p);
            String day = invoice.path("invoiceDate").asText(invoice.path("createdAt").asText(null));
            if (day == null || !YearMonth.from(day.length() > 10 ? ControlAndStaff.day(day) : LocalDate.parse(day)).equals(month)) continue;
            boolean open = !invoice.path("status").asText().equals("RESOLVED");
            BigDecimal incl = BigDecimal.ZERO, excl = BigDecimal.ZERO;
            for (JsonNode line : invoice.path("lines")) {
                incl = incl.add(line.path("lineTotalInclVat").decimalValue());
                excl = excl.add(line.path("lineTotalExclVat").decimalValue());
            }
            deliveries++;
            if (open) pending++;
            inInclVat = inInclVat.add(incl);
            inExclVat = inExclVat.add(excl);
            ObjectNode supplier = bySupplier.computeIfAbsent(invoice.path("supplierId").asText(), id -> ServicesStandIn.JSON
                    .createObjectNode().put("supplierId", id).put("supplierName", invoice.path("supplierName").asText())
                    .put("deliveries", 0).put("amount", BigDecimal.ZERO).put("vatAmount", BigDecimal.ZERO).put("pending", 0));
            supplier.put("deliveries", supplier.get("deliveries").asInt() + 1).put("pending", supplier.get("pending").asInt() + (open ? 1 : 0))
                    .put("amount", supplier.get("amount").decimalValue().add(incl))
                    .put("vatAmount", supplier.get("vatAmount").decimalValue().add(incl.subtract(excl)));
        }
        BigDecimal inVat = inInclVat.subtract(inExclVat);
        r.put("deliveries", deliveries).put("deliveriesPending", pending).put("deliveriesInclVat", inInclVat)
                .put("deliveriesVat", inVat).put("deliveriesExclVat", inExclVat).putArray("bySupplier").addAll(bySupplier.values());

        List<ObjectNode> lines = lines(month);
        BigDecimal spent = BigDecimal.ZERO, spentVat = BigDecimal.ZERO, bonuses = BigDecimal.ZERO, salaries = BigDecimal.ZERO,
                unpaid = BigDecimal.ZERO, outSalaries = BigDecimal.ZERO, outOther = BigDecimal.ZERO;
        Map<String, ObjectNode> byCategory = new TreeMap<>();
        for (ObjectNode line : lines) {
            BigDecimal amount = line.path("amount").decimalValue(), tax = line.path("vatAmount").decimalValue();
            String category = line.path("category").asText();
            spent = spent.add(amount);
            spentVat = spentVat.add(tax);
            if (category.equals("BONUS")) bonuses = bonuses.add(amount);
            if (line.path("source").asText().equals("CASH_WITHDRAWAL")) {
                if (category.equals("SALARY") || category.equals("BONUS")) outSalaries = outSalaries.add(amount);
                else outOther = outOther.add(amount);
            }
            ObjectNode total = byCategory.computeIfAbsent(category, c -> ServicesStandIn.JSON.createObjectNode()
                    .put("category", c).put("label", LABELS.getOrDefault(c, c)).put("lines", 0).put("amount", BigDecimal.ZERO)
                    .put("vatAmount", BigDecimal.ZERO).put("amountExclVat", BigDecimal.ZERO));
            total.put("lines", total.get("lines").asInt() + 1).put("amount", total.get("amount").decimalValue().add(amount))
                    .put("vatAmount", total.get("vatAmount").decimalValue().add(tax))
                    .put("amountExclVat", total.get("amountExclVat").decimalValue().add(amount.subtract(tax)));
        }
        ArrayNode status = ServicesStandIn.JSON.createArrayNode();
        for (String p : store.under("/api/employees")) {
            JsonNode employee = store.get(p);
            if (!employee.path("active").asBoolean()) continue;
            ObjectNode salary = salary(employee, lines);
            status.add(salary);
            salaries = salaries.add(salary.get("monthlySalary").decimalValue());
            unpaid = unpaid.add(salary.get("remaining").decimalValue());
        }
        // The salaries of the month are a cost whether or not the drawer has paid them yet.
        BigDecimal expensesIncl = spent.add(unpaid);
        BigDecimal expensesExcl = expensesIncl.subtract(spentVat);
        BigDecimal net = gross.subtract(expensesExcl);
        ArrayNode expenseList = r.putArray("expenses");
        lines.forEach(expenseList::add);
        r.put("expensesInclVat", expensesIncl).put("expensesVat", spentVat).put("expensesExclVat", expensesExcl)
                .putArray("byCategory").addAll(byCategory.values());
        r.put("salaries", salaries).put("bonuses", bonuses).set("salaryStatus", status);
        BigDecimal inputVat = inVat.add(spentVat);
        r.put("netProfit", net).put("netMarginPercent", percent(net, revenueExcl)).put("inputVat", inputVat)
                .put("vatDue", outputVat.subtract(inputVat));

        BigDecimal deposits = BigDecimal.ZERO, outDeliveries = BigDecimal.ZERO;
        for (String p : store.under("/api/cash-deposits")) {
            JsonNode d = store.get(p);
            String at = d.path("performedAt").asText(d.path("createdAt").asText(null));
            if (at != null && YearMonth.from(ControlAndStaff.day(at)).equals(month)) deposits = deposits.add(d.path("amount").decimalValue());
        }
        for (String p : store.under("/api/cash-withdrawals")) {
            JsonNode w = store.get(p);
            String at = w.path("performedAt").asText(w.path("createdAt").asText(null));
            if (w.path("category").asText().equals("INVOICE_PAYMENT") && !w.hasNonNull("cancelledAt") && at != null
                    && YearMonth.from(ControlAndStaff.day(at)).equals(month)) {
                outDeliveries = outDeliveries.add(w.path("amount").decimalValue());
            }
        }
        BigDecimal cash = paid.getOrDefault("CASH", BigDecimal.ZERO);
        r.put("cashSales", cash).put("cardSales", paid.getOrDefault("CARD", BigDecimal.ZERO))
                .put("voucherSales", paid.getOrDefault("VOUCHER", BigDecimal.ZERO)).put("deposits", deposits)
                .put("cashOutDeliveries", outDeliveries).put("cashOutSalaries", outSalaries).put("cashOutOther", outOther)
                .put("cashBalance", cash.add(deposits).subtract(outDeliveries).subtract(outSalaries).subtract(outOther));
        ArrayNode notes = r.putArray("notes");
        if (unpaid.signum() > 0) notes.add("Неизплатените заплати за месеца (" + unpaid.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',')
                + " €) са в разходите.");
        if (noCost > 0) notes.add(noCost + " реда продажби без доставна цена - без себестойност.");
        return r;
    }

    private static BigDecimal percent(BigDecimal part, BigDecimal whole) {
        return whole.signum() == 0 ? BigDecimal.ZERO : part.multiply(HUNDRED).divide(whole, 1, RoundingMode.HALF_UP);
    }

    private static byte[] pdf(ObjectNode r) {
        List<String> lines = new ArrayList<>();
        lines.add("Сметки: " + r.get("bills").asInt() + ", оборот " + r.get("revenue").decimalValue() + " €, без ДДС "
                + r.get("revenueExclVat").decimalValue() + " €");
        lines.add("Себестойност " + r.get("costOfGoodsSold").decimalValue() + " €, брутна печалба "
                + r.get("grossProfit").decimalValue() + " €");
        lines.add("Разходи с ДДС " + r.get("expensesInclVat").decimalValue() + " €, без ДДС "
                + r.get("expensesExclVat").decimalValue() + " €, заплати " + r.get("salaries").decimalValue() + " €");
        lines.add("Нетна печалба " + r.get("netProfit").decimalValue() + " €, дължим ДДС " + r.get("vatDue").decimalValue() + " €");
        lines.add(" ");
        for (JsonNode e : r.get("expenses")) {
            lines.add(e.path("spentOn").asText() + "  " + e.path("categoryLabel").asText() + "  "
                    + e.path("description").asText() + "  " + e.path("amount").decimalValue() + " €");
        }
        return ControlAndStaffPdf.of("Разходи и печалба за " + r.get("month").asText(), lines);
    }

    /** The accountant's month: turnover by tax rate from the sales, purchases from the deliveries, the checks. */
    private ObjectNode summary(YearMonth month) {
        ObjectNode r = report(month);
        ObjectNode s = ServicesStandIn.JSON.createObjectNode().put("month", month.toString()).put("from", r.get("from").asText())
                .put("to", r.get("to").asText()).put("preliminary", !month.isBefore(YearMonth.now()))
                .put("salesAvailable", true).put("currency", "EUR");
        JsonNode company = store.get("/api/company-profile");
        if (company != null) {
            s.set("companyName", company.get("name"));
            s.set("companyEik", company.get("eik"));
            s.set("companyVatNumber", company.get("vatNumber"));
        }
        Map<BigDecimal, BigDecimal[]> rates = new TreeMap<>();
        int receipts = 0, returns = 0;
        for (String p : store.under("/api/sales")) {
            JsonNode sale = store.get(p);
            String done = sale.path("completedAt").asText(null);
            if (done == null || !YearMonth.from(ControlAndStaff.day(done)).equals(month)) continue;
            if (sale.path("status").asText().equals("RETURNED")) returns++;
            if (!sale.path("status").asText().equals("COMPLETED")) continue;
            receipts++;
            for (String l : store.under(p + "/lines")) {
                JsonNode line = store.get(l);
                if (line.path("removed").asBoolean()) continue;
                BigDecimal vat = line.path("vatPercent").decimalValue(), gross = line.path("lineTotal").decimalValue();
                BigDecimal[] sum = rates.computeIfAbsent(vat, v -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(gross);
                sum[1] = sum[1].add(gross.multiply(vat).divide(vat.add(HUNDRED), 2, RoundingMode.HALF_UP));
            }
        }
        ArrayNode turnover = s.putArray("turnover");
        rates.forEach((vat, sum) -> turnover.addObject().put("vatPercent", vat).put("group", group(vat)).put("gross", sum[0])
                .put("base", sum[0].subtract(sum[1])).put("vat", sum[1]));
        s.set("withoutInvoice", turnover.deepCopy());
        s.putArray("invoiced");
        s.putArray("creditNotesDue");
        Map<BigDecimal, BigDecimal[]> bought = new TreeMap<>();
        for (String p : store.under("/api/purchase-invoices")) {
            JsonNode invoice = store.get(p);
            String day = invoice.path("invoiceDate").asText(invoice.path("createdAt").asText(null));
            if (!invoice.path("status").asText().equals("RESOLVED") || day == null
                    || !YearMonth.from(day.length() > 10 ? ControlAndStaff.day(day) : LocalDate.parse(day)).equals(month)) {
                continue;
            }
            for (JsonNode line : invoice.path("lines")) {
                BigDecimal[] sum = bought.computeIfAbsent(line.path("vatPercent").decimalValue(),
                        v -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(line.path("lineTotalInclVat").decimalValue());
                sum[1] = sum[1].add(line.path("lineTotalExclVat").decimalValue());
            }
        }
        ArrayNode purchases = s.putArray("purchases");
        bought.forEach((vat, sum) -> purchases.addObject().put("vatPercent", vat).put("group", group(vat))
                .put("gross", sum[0]).put("base", sum[1]).put("vat", sum[0].subtract(sum[1])));
        int withVat = 0;
        for (JsonNode e : r.get("expenses")) if (e.path("vatAmount").decimalValue().signum() > 0) withVat++;
        ArrayNode checks = s.putArray("checks");
        for (String p : store.under("/api/purchase-invoices")) {
            JsonNode invoice = store.get(p);
            if (!invoice.path("status").asText().equals("RESOLVED") && invoice.hasNonNull("createdAt")
                    && YearMonth.from(ControlAndStaff.day(invoice.get("createdAt").asText())).equals(month)) {
                checks.addObject().put("code", "DELIVERY_PENDING").put("severity", "WARNING")
                        .put("document", invoice.path("invoiceNumber").asText(""))
                        .put("description", "Неприключена доставка от " + invoice.path("supplierName").asText());
            }
        }
        s.put("purchasesWithoutCredit", BigDecimal.ZERO).put("expensesVat", r.get("expensesVat").decimalValue())
                .put("devices", store.under("/api/registers").size()).put("zReports", 0).put("receipts", receipts)
                .put("invoices", 0).put("returns", returns).put("deliveries", r.get("deliveries").asInt())
                .put("deliveriesInLedger", r.get("deliveries").asInt() - r.get("deliveriesPending").asInt())
                .put("expensesWithVat", withVat).put("errors", 0).put("warnings", checks.size())
                .put("fileName", "schetovoditel-" + month + ".zip").put("generatedAt", Instant.now().toString());
        s.putArray("notes");
        return s;
    }

    /** The name of the tax group of the rate, as the fiscal device has it. */
    private String group(BigDecimal vat) {
        for (String p : store.under("/api/tax-groups")) {
            JsonNode tax = store.get(p);
            if (tax.path("vatPercent").decimalValue().compareTo(vat) == 0) return tax.path("name").asText();
        }
        return "";
    }

    /** The month's documents: the result as PDF, the expenses and deliveries as CSV. */
    private byte[] zip(YearMonth month) {
        ObjectNode r = report(month);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            zip.putNextEntry(new ZipEntry("Резултат-" + month + ".pdf"));
            zip.write(pdf(r));
            StringBuilder csv = new StringBuilder("Дата;Вид;Описание;Сума;ДДС\r\n");
            for (JsonNode e : r.get("expenses")) {
                csv.append(e.path("spentOn").asText()).append(';').append(e.path("categoryLabel").asText()).append(';')
                        .append(e.path("description").asText()).append(';').append(e.path("amount").decimalValue())
                        .append(';').append(e.path("vatAmount").decimalValue()).append("\r\n");
            }
            zip.putNextEntry(new ZipEntry("Разходи-" + month + ".csv"));
            zip.write(csv.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder deliveries = new StringBuilder("Доставчик;Доставки;Сума;ДДС\r\n");
            for (JsonNode d : r.get("bySupplier")) {
                deliveries.append(d.path("supplierName").asText()).append(';').append(d.path("deliveries").asInt()).append(';')
                        .append(d.path("amount").decimalValue()).append(';').append(d.path("vatAmount").decimalValue()).append("\r\n");
            }
            zip.putNextEntry(new ZipEntry("Доставки-" + month + ".csv"));
            zip.write(deliveries.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
