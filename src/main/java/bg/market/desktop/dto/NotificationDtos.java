/*
 * Records for notifications: single notifications with display labels, counts per type, an overall
 * summary with the last scan time and error, the result of one scan, and notification settings.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class NotificationDtos {
    private NotificationDtos() {
    }

    public record Notification(
            UUID id, String type, String typeLabel, String severity, String severityLabel,
            String status, String statusLabel, String title, String details,
            UUID articleId, String articleName, UUID referenceId, String referenceLabel,
            BigDecimal quantity, String unit, BigDecimal amount, LocalDate dueDate,
            Instant firstSeenAt, Instant lastSeenAt, Instant snoozedUntil,
            String handledBy, Instant handledAt, String handledNote) {
        /**
         * Compares with the exact, case-sensitive string CRITICAL; a null or differently cased
         * severity gives false.
         */
        public boolean urgent() {
            return "CRITICAL".equals(severity);
        }
    }

    public record TypeCount(String type, String label, int count, int urgent) {
    }

    public record Summary(
            int total, int urgent, List<TypeCount> byType, Instant lastScanAt, String lastScanError) {
    }

    public record ScanResult(
            int found, int created, int updated, int gone, Instant scannedAt, String error) {
    }

    /**
     * Plain values only; no relation between expiryDays and expiryCriticalDays and no range for
     * scanMinutes is checked here.
     */
    public record Settings(
            int expiryDays,
            int expiryCriticalDays,
            boolean expiryEnabled,
            boolean lowStockEnabled,
            boolean backorderEnabled,
            int backorderGraceDays,
            int backorderDaysWithoutDate,
            int scanMinutes,
            Instant updatedAt,
            String updatedBy) {
    }
}
