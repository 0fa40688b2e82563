/*
 * Checks TremolImport on small JSON exports built in the test. read splits the sales rows off into
 * parallel arrays, and plan matches each exported article against known ones or marks it to be
 * created. ownerRules settles duplicate names and barcodes by latest sale, the barcode helpers
 * propose and check owners, and history sums sales per matched article and day. Each test feeds
 * read's output into the later steps in that order.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.dto.TaxGroupResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class TremolImportTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One 20% tax group, matching the vat of 20 that every built article carries.
     */
    private static final List<TaxGroupResponse> TAX = List.of(
            new TaxGroupResponse(UUID.randomUUID(), "Б", new BigDecimal("20"), "Б", "20 %"));

    private static TremolImport.Extract read(String json) throws IOException {
        // The JSON is read from UTF-8 bytes, so Cyrillic names come through intact.
        return TremolImport.read(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), MAPPER);
    }

    private static String article(int id, String name, String... barcodes) {
        // Every built article has vat 20, price 2.40, cost 1.00 and quantity 3. Only the id, name
        // and barcodes vary.
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"vat\":20,\"price\":2.40,\"cost\":1.00,\"quantity\":3,"
                + "\"barcodes\":[" + String.join(",", java.util.Arrays.stream(barcodes).map(b -> "\"" + b + "\"").toList()) + "]}";
    }

    @Test
    void salesAreReadApartFromTheRestOfTheData() throws IOException {
        // Each sales row is [article id, date, quantity]. The row with -1 is kept too, which makes
        // 2 lines.
        TremolImport.Extract extract = read("{\"instance\":\"X\",\"sales\":[[7,\"2024-05-01\",2.5],[8,\"2024-05-02\",-1]],"
                + "\"articles\":[" + article(7, "Кафе") + "]}");
        assertEquals(2, extract.lines().size());
        assertEquals(7, extract.lines().articles()[0]);
        // Days are held as int epoch days.
        assertEquals((int) LocalDate.of(2024, 5, 2).toEpochDay(), extract.lines().days()[1]);
        assertEquals(1, extract.data().path("articles").size());
        // The sales array is taken out of data, while the articles stay.
        assertFalse(extract.data().has("sales"));
    }

    @Test
    void nameKeysIgnoreCaseLatinTwinsAndPunctuation() {
        // The key trims and uppercases the name. It also turns Latin look-alike letters into
        // Cyrillic, hyphens into spaces, repeated spaces into one and the decimal comma into a
        // dot.
        assertEquals("КОКА КОЛА 0.5", TremolImport.key(" Koka-кола  0,5 "));
        // words sorts the words, which puts the number first.
        assertEquals("0.5 КОКА КОЛА", TremolImport.words("КОЛА КОКА 0.5"));
    }

    @Test
    void planSkipsWhatIsHereAndMovesATakenPlu() throws IOException {
        UUID here = UUID.randomUUID();
        TremolImport.Extract extract = read("{\"articles\":[" + article(5, "Мляко", "111") + ","
                + article(6, "Хляб", "222") + "]}");
        // PLU 6 is taken, and the known article holds barcode "111".
        TremolImport.Plan plan = TremolImport.plan(extract.data(), Set.of(6),
                List.of(new TremolImport.Known(here, "Прясно мляко", null, List.of("111"))), TAX);

        TremolImport.Line milk = plan.lines().get(0);
        TremolImport.Line bread = plan.lines().get(1);
        // Milk matches the known article by its barcode though the names differ, so it is not
        // created.
        assertFalse(milk.creates());
        assertEquals(here, milk.existingId());
        assertTrue(bread.creates());
        // Bread's PLU 6 is taken, so it moves to 7 and gets a non-blank note.
        assertEquals(7, bread.plu());
        assertFalse(bread.pluNote().isBlank());
        // Markup is (2.40 - 1.00) / 1.00 = 1.40, held as 140.
        assertEquals(0, new BigDecimal("140").compareTo(bread.markup()));
        assertEquals(1, plan.toCreate());
    }

    @Test
    void aNearNameIsOfferedAsTheSameArticle() throws IOException {
        UUID here = UUID.randomUUID();
        // The two names differ only by a space before "г", and both hold 100.
        TremolImport.Plan plan = TremolImport.plan(read("{\"articles\":[" + article(5, "Шоколад Милка 100г") + "]}").data(),
                Set.of(), List.of(new TremolImport.Known(here, "Шоколад Милка 100 г", null, List.of())), TAX);
        TremolImport.Line line = plan.lines().get(0);
        assertNotNull(line.similar());
        // sameNumbers holds since both names carry 100. asSame turns the line into a match on the
        // known article.
        assertTrue(line.similar().sameNumbers());
        assertEquals(here, line.asSame().existingId());
    }

    @Test
    void sharedBarcodesAndSameNamesFollowTheLatestSale() throws IOException {
        // Waters 1 and 2 share a name and a barcode, juices 3 and 4 share a barcode under
        // different names, and beers 5 and 6 share a name with their own barcodes. Article 2 sold
        // after 1, article 3 sold last, and 4, 5 and 6 never sold.
        TremolImport.Extract extract = read("{\"articles\":[" + article(1, "Вода", "111") + "," + article(2, "Вода", "111")
                + "," + article(3, "Сок", "222") + "," + article(4, "Сок ябълка", "222") + ","
                + article(5, "Бира", "333") + "," + article(6, "Бира", "444") + "],"
                + "\"sales\":[[2,\"2024-05-02\",1],[1,\"2024-05-01\",1],[3,\"2024-05-03\",1]]}");
        // The name "Бира 2" is passed as already taken.
        TremolImport.Plan plan = TremolImport.ownerRules(
                TremolImport.plan(extract.data(), Set.of(), List.of(), TAX), extract.lines(), Set.of("Бира 2"));
        Map<Integer, TremolImport.Line> byOld = new java.util.HashMap<>();
        plan.lines().forEach(l -> byOld.put(l.oldId(), l));

        // Water 2 sold later (2024-05-02 against 2024-05-01), so 1 merges into 2 and 2 is the one
        // created.
        assertEquals(2, byOld.get(1).mergedInto());
        assertTrue(byOld.get(2).creates());
        // Juice 3 sold on 2024-05-03 while 4 never sold, so 4 is skipped with a reason starting as
        // shown.
        assertTrue(byOld.get(4).skip().startsWith("без баркод не се качва"));
        // The second beer needs a new name. "Бира 2" is taken, so it becomes "Бира 3" and keeps
        // "Бира" as oldName.
        assertEquals("Бира 3", byOld.get(6).name());
        assertEquals("Бира", byOld.get(6).oldName());
        // After the rules no barcode is left on two lines.
        assertTrue(TremolImport.sharedBarcodes(plan).isEmpty());
    }

    @Test
    void aSharedBarcodeIsProposedForTheLastSoldAndConflictsAreNamed() throws IOException {
        // Both articles hold "111". Tea sold on 2024-05-05, after coffee on 2024-05-01.
        TremolImport.Extract extract = read("{\"articles\":[" + article(1, "Чай", "111", "112") + ","
                + article(2, "Кафе", "111", "113") + "],\"sales\":[[1,\"2024-05-05\",1],[2,\"2024-05-01\",1]]}");
        TremolImport.Plan plan = TremolImport.ownerRules(
                TremolImport.plan(extract.data(), Set.of(), List.of(), TAX), extract.lines(), Set.of());
        assertEquals(Set.of("111"), TremolImport.sharedBarcodes(plan).keySet());

        Map<Integer, List<String>> proposal = TremolImport.proposeBarcodes(plan, TremolImport.lastSales(extract.lines()));
        // The last sold, tea, gets "111" along with its own "112", and coffee keeps only "113".
        assertEquals(List.of("111", "112"), proposal.get(1));
        assertEquals(List.of("113"), proposal.get(2));
        assertTrue(TremolImport.barcodeConflicts(plan, proposal, List.of()).isEmpty());
        // Handing "111" to both articles makes one conflict.
        assertEquals(1, TremolImport.barcodeConflicts(plan, Map.of(1, List.of("111"), 2, List.of("111")), List.of()).size());
        // withBarcodes writes the proposal into the plan's lines, where line index 1 is coffee.
        assertEquals(List.of("113"), TremolImport.withBarcodes(plan, proposal).lines().get(1).barcodes());
    }

    @Test
    void historyGoesToTheMatchedArticlesByDay() throws IOException {
        UUID here = UUID.randomUUID();
        TremolImport.Extract extract = read("{\"articles\":[" + article(1, "Чай") + "," + article(2, "Кафе") + "],"
                + "\"sales\":[[1,\"2024-05-01\",1],[1,\"2024-05-01\",2],[1,\"2024-05-03\",1],[2,\"2024-05-02\",4],"
                + "[1,\"2024-05-04\",-1]]}");
        // Only old article 1 is mapped to a known id.
        TremolImport.History history = TremolImport.history(extract.data(), extract.lines(), Map.of(1, here));

        assertEquals(1, history.articles().size());
        // Tea's rows are 1 and 2 on 2024-05-01, 1 on 2024-05-03 and -1 on 2024-05-04. Counting
        // from 05-01, that gives offsets 0 and 2 with 3.0 summed on day 0, and the -1 row does not
        // appear.
        assertEquals(LocalDate.of(2024, 5, 1), history.articles().get(0).from());
        assertEquals(List.of(0, 2), java.util.Arrays.stream(history.articles().get(0).offsets()).boxed().toList());
        assertEquals(3.0, history.articles().get(0).quantities()[0]);
        // Coffee had no mapping and is listed by name.
        assertEquals(List.of("Кафе"), history.unmatched());
        // Four open days, 2024-05-01 to 2024-05-04, counting coffee's row and the -1 row too.
        assertEquals(4, history.openDays().size());
        assertNotNull(history.dropped());
        // Empty sales lines give no history at all, just null.
        assertNull(TremolImport.history(extract.data(), new TremolImport.SaleLines(new int[0], new int[0], new double[0]), Map.of()));
    }
}
