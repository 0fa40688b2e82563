/*
 * Keeps, per row id, the last sticker code stored for it and whether it was confirmed, in one
 * process-wide map capped at 64 entries. put, of and clear all lock that same map, so calls from
 * different threads do not interleave.
 */
package bg.market.desktop.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class MarkdownStickerRows {
    public record Sticker(String code, Boolean confirmed) {
    }

    private static final int KEPT = 64;

    // Insertion-ordered; the oldest entry is dropped once more than KEPT are held.
    private static final Map<UUID, Sticker> ROWS =
            new LinkedHashMap<>(16, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, Sticker> eldest) {
                    return size() > KEPT;
                }
            };

    private MarkdownStickerRows() {
    }

    public static void put(UUID rowId, String code, boolean confirmed) {
        if (rowId == null || code == null) return;
        synchronized (ROWS) {
            // A false flag is stored as null rather than FALSE, so readers see only TRUE or null.
            ROWS.put(rowId, new Sticker(code, confirmed ? Boolean.TRUE : null));
        }
    }

    public static Sticker of(UUID rowId) {
        if (rowId == null) return null;
        synchronized (ROWS) {
            return ROWS.get(rowId);
        }
    }

    public static void clear() {
        synchronized (ROWS) {
            ROWS.clear();
        }
    }
}
