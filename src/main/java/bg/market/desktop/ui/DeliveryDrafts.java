package bg.market.desktop.ui;

import bg.market.desktop.OperatorMemory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unsaved delivery rows per purchase invoice, kept in memory and in {@link OperatorMemory}
 * so that they survive the view being rebuilt.
 */
final class DeliveryDrafts
{
    /** The entered values of one delivered article. */
    record DraftRow(UUID lineId, UUID articleId, String articleText, String quantity, String price,
            String markup, String sale, String batch, String expiry, String pricing,
            String supplierLot, String temperature, Boolean packagingOk, Boolean labelOk,
            String accompanyingDocument, String controlNote)
    {
    }

    /** In-memory copies, by invoice id. */
    private static final Map<UUID, List<DraftRow>> DRAFTS = new ConcurrentHashMap<>();

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final String KEY = "purchases.draft.";

    private DeliveryDrafts()
    {
    }

    /** Remembers the rows of the invoice; no rows forget it. */
    static void put(UUID invoiceId, List<DraftRow> lines)
    {
        if (invoiceId == null) return;
        if (lines == null || lines.isEmpty())
        {
            forget(invoiceId);
            return;
        }

        // An unchangeable copy, so later edits to the caller's list do not reach the stored draft.
        List<DraftRow> copy = List.copyOf(lines);
        DRAFTS.put(invoiceId, copy);

        try
        {
            // The stored copy is keyed by the prefix and the invoice id, so each invoice has its
            // own entry.
            OperatorMemory.remember(KEY + invoiceId, write(copy));
        }
        catch (Exception kept)
        {
            // The in-memory copy is still there.
        }
    }

    /** The remembered rows of the invoice, or an empty list. */
    static List<DraftRow> get(UUID invoiceId)
    {
        if (invoiceId == null) return List.of();

        List<DraftRow> here = DRAFTS.get(invoiceId);
        if (here != null) return here;

        // Not in memory - read the stored copy.
        String kept = OperatorMemory.recall(KEY + invoiceId, null);
        if (kept == null) return List.of();

        try
        {
            List<DraftRow> rows = read(kept);
            // Kept in memory after the first read, so later gets do not parse the JSON again.
            DRAFTS.put(invoiceId, rows);
            return rows;
        }
        catch (Exception lost)
        {
            // An unreadable stored copy is treated as no draft and is left where it is.
            return List.of();
        }
    }

    /** The rows as JSON. */
    static String write(List<DraftRow> lines) throws Exception
    {
        return JSON.writeValueAsString(lines);
    }

    /** The reverse of {@link #write(List)}. */
    static List<DraftRow> read(String kept) throws Exception
    {
        return JSON.readValue(kept, new TypeReference<List<DraftRow>>()
        {
        });
    }

    /** Drops the rows of the invoice from memory and from the stored copy. */
    static void forget(UUID invoiceId)
    {
        if (invoiceId == null) return;
        DRAFTS.remove(invoiceId);
        // Passing null as the value is how the stored copy is dropped.
        OperatorMemory.remember(KEY + invoiceId, null);
    }
}
