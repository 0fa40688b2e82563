/*
 * Groups the records exchanged for internal transfers between two locations: a create request with
 * article lines, a receive request that reports a received quantity per line, and the response
 * with the transfer, its lines and the batches each line was drawn from. Create lines name
 * articles by id, while received lines name transfer lines by their own id.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/** DTO-та за вътрешните предавания. */
public final class TransferDtos {

    /**
     * Private so the class only serves as a namespace for the nested records.
     */
    private TransferDtos() {}

    public record TransferLineRequest(UUID articleId, BigDecimal quantity) {}

    public record CreateTransferRequest(UUID fromLocationId, UUID toLocationId,
                                        String note, List<TransferLineRequest> lines) {}

    public record ReceivedLine(UUID lineId, BigDecimal receivedQuantity) {}

    public record ReceiveTransferRequest(List<ReceivedLine> lines, String note) {}

    /** Партида, от която е изтеглено количеството при изпращане. */
    public record DrawnBatch(String batchNumber, LocalDate expiryDate, BigDecimal purchasePrice,
                             UUID supplierId, BigDecimal quantity) {}

    /**
     * Each line carries its own list of drawn batches, so one line can span several batches with
     * different prices and expiry dates.
     */
    public record TransferLineResponse(UUID id, UUID articleId, String articleName, String unitLabel,
                                       BigDecimal quantity, BigDecimal receivedQuantity,
                                       BigDecimal shortage, BigDecimal unitCost, BigDecimal lineCost,
                                       List<DrawnBatch> drawnBatches) {}

    public record TransferResponse(UUID id, String number,
                                   UUID fromLocationId, String fromLocationName,
                                   UUID toLocationId, String toLocationName,
                                   String status, String statusLabel,
                                   UUID internalOrderId, String internalOrderNumber, String note,
                                   String createdBy, Instant createdAt,
                                   String sentBy, Instant sentAt,
                                   String receivedBy, Instant receivedAt,
                                   int lineCount, BigDecimal totalQuantity, BigDecimal totalCost,
                                   List<TransferLineResponse> lines) {}
}
