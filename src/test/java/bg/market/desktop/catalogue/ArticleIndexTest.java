/*
 * Writes a catalogue file by hand, builds an ArticleIndex over it and checks that the snapshot
 * read from disk answers barcode, PLU and text lookups. ready() stays null until readDisk() has
 * run, and the lookups after refresh() still give the file's articles.
 */
package bg.market.desktop.catalogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArticleIndexTest {

    static final UUID SECOND = UUID.fromString("40000000-0000-4000-8000-000000000002");

    @Test
    void theCopyOnDiskAnswersWhileTheServicesAreAway(@TempDir Path dir) throws Exception {
        // The gateway points at port 9 on the local host; every lookup below is checked against
        // the articles in the file.
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:9");
        Path file = dir.resolve("catalogue.json");
        Files.writeString(file, """
                {"articles": [
                 {"id": "40000000-0000-4000-8000-000000000001", "name": "Хляб бял", "pluCode": 12,
                  "barcodes": ["3800000000010"], "active": false},
                 {"id": "40000000-0000-4000-8000-000000000002", "name": "Хляб пълнозърнест", "displayName": "Хляб тъмен",
                  "barcodes": ["3800000000010", "3800000000027"], "active": true}]}""");
        ArticleIndex index = new ArticleIndex(new ApiClient(), file);
        assertNull(index.ready());
        index.readDisk();
        index.refresh();
        CatalogueSnapshot copy = index.ready();
        // Both articles carry barcode 3800000000010; the lookup gives SECOND, which is active and
        // listed later, not the inactive first article.
        assertEquals(SECOND, copy.byBarcode("3800000000010").id());
        // byPlu still finds the inactive first article, so being inactive does not hide it from a
        // PLU lookup.
        assertEquals("Хляб бял", copy.byPlu(12).name());
        // The words match in any order and against displayName, because тъмен appears only there.
        assertEquals(List.of(SECOND), copy.search("тъмен хляб", 10).stream().map(ArticleResponse::id).toList());
        // Only one of the two articles comes back, though both carry a barcode starting with these
        // eleven digits.
        assertEquals(1, copy.search("38000000000", 10).size());
    }
}
