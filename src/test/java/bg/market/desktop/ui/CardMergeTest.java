/*
 * Checks CardMerge.merge on a form compared with the values the form loaded and the server's
 * current values.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CardMergeTest {

    @Test
    void serverChangesComeInAndOwnEditsStay() {
        // HashMap is needed because Map.of rejects the null loaded note. For phone, the form still
        // holds 1 while the server went from 1 to 2, so 2 comes in as updated. For city, both
        // sides changed, so the own edit Пловдив is kept. For email, only the form changed, so x@y
        // stays and is listed in neither. For notes, a null load and an empty form count as
        // unchanged, so the server's note comes in.
        Map<String, String> loaded = new HashMap<>(Map.of("phone", "1", "city", "София", "email", "a@b"));
        loaded.put("notes", null);
        Map<String, String> now = Map.of("phone", "2", "city", "Варна", "email", "a@b", "notes", "нова");
        Map<String, String> form = Map.of("phone", "1", "city", "Пловдив", "email", "x@y", "notes", "");

        CardMerge.Result merged = CardMerge.merge(form, loaded, now);

        assertEquals(List.of("phone", "notes").stream().sorted().toList(), merged.updated().stream().sorted().toList());
        assertEquals(List.of("city"), merged.kept());
        assertEquals("2", merged.values().get("phone"));
        assertEquals("Пловдив", merged.values().get("city"));
        assertEquals("x@y", merged.values().get("email"));
    }
}
