/*
 * A generic page of items, with a flag for whether more exist and a total count.
 */
package bg.market.desktop.dto;

import java.util.List;

public record PagedResponse<T>(
        List<T> items,
        boolean hasMore,
        long totalCount
) {
}
