/*
 * Records exchanged by the desktop client for order planning. They cover supplier delivery
 * schedules and holiday questions, a location's orders for one delivery day, proposals with their
 * lines, the requests that act on them, planner settings, sharing status and the location's
 * working week. Status strings are kept as shared constants, and Proposal.closed and
 * Proposal.newerState compare a proposal's status against them. Many records add shorter
 * constructors that delegate to the canonical one and fill the trailing components with null,
 * false or 0, so callers can leave those components out.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Used only as a namespace for constants and nested records; it is final and cannot be
 * instantiated.
 */
public final class OrderPlanningDtos {
    /**
     * The private constructor keeps instances from being created; every member that is used is
     * static or a nested record.
     */
    private OrderPlanningDtos() {
    }

    /**
     * These five values, PREPARED through NOT_PREPARED, are the only statuses Proposal.newerState
     * treats as known; any other non-blank status counts as newer than this client. SENT and
     * DISMISSED also make Proposal.closed return true.
     */
    public static final String PREPARED = "PREPARED";
    public static final String REVIEWED = "REVIEWED";
    public static final String SENT = "SENT";
    public static final String DISMISSED = "DISMISSED";
    public static final String NOT_PREPARED = "NOT_PREPARED";

    /**
     * AD_HOC and REVIEW are not in the list that newerState checks, so a proposal whose status
     * held either value would be reported as newer and therefore closed.
     */
    public static final String AD_HOC = "AD_HOC";
    public static final String REVIEW = "REVIEW";

    /**
     * The value sent over the wire is "DELIVERY", not the constant's name, so compare against the
     * constant rather than the literal name.
     */
    public static final String HOLIDAY_DELIVERY = "DELIVERY";

    /**
     * As with HOLIDAY_DELIVERY, the string value "NEXT" differs from the constant name.
     */
    public static final String HOLIDAY_NEXT = "NEXT";

    public static final String SLEEPING_EMPTY = "SLEEPING_EMPTY";

    public record ScheduleView(
            UUID supplierId,
            String supplierName,
            String cardText,
            int cardWeekdays,
            int cardCadenceDays,
            boolean cardUnderstood,
            boolean cardOnDemand,
            int detectedWeekdays,
            int detectedCadenceDays,
            BigDecimal detectedConfidence,
            int detectedWeeks,
            int detectedDeliveries,
            List<Double> detectedShares,
            LocalDate lastDelivery,
            int typicalGapDays,
            Instant detectedAt,
            Integer manualWeekdays,
            int manualCadenceDays,
            int orderOffsetDays,
            String source,
            int weekdays,
            int cadenceDays,
            String rhythmText,
            LocalDate nextDelivery,
            LocalDate nextOrderDay,
            String mismatch,
            int coverDays,
            LocalDate lastsUntil,
            List<HolidayAnswer> holidayAnswers) {
        /**
         * Omits holidayAnswers only, passing null for it. Callers should read the answers through
         * answers(), which turns that null into an empty list.
         */
        public ScheduleView(UUID supplierId, String supplierName, String cardText, int cardWeekdays, int cardCadenceDays,
                boolean cardUnderstood, boolean cardOnDemand, int detectedWeekdays, int detectedCadenceDays,
                BigDecimal detectedConfidence, int detectedWeeks, int detectedDeliveries, List<Double> detectedShares,
                LocalDate lastDelivery, int typicalGapDays, Instant detectedAt, Integer manualWeekdays,
                int manualCadenceDays, int orderOffsetDays, String source, int weekdays, int cadenceDays,
                String rhythmText, LocalDate nextDelivery, LocalDate nextOrderDay, String mismatch,
                int coverDays, LocalDate lastsUntil) {
            // The only change from the canonical call is the trailing null for holidayAnswers; the
            // holidayAnswers() accessor still returns that null.
            this(supplierId, supplierName, cardText, cardWeekdays, cardCadenceDays, cardUnderstood, cardOnDemand,
                    detectedWeekdays, detectedCadenceDays, detectedConfidence, detectedWeeks, detectedDeliveries,
                    detectedShares, lastDelivery, typicalGapDays, detectedAt, manualWeekdays, manualCadenceDays,
                    orderOffsetDays, source, weekdays, cadenceDays, rhythmText, nextDelivery, nextOrderDay, mismatch,
                    coverDays, lastsUntil, null);
        }

        /**
         * Omits the cover and holiday data. coverDays becomes 0, and lastsUntil and holidayAnswers
         * become null.
         */
        public ScheduleView(UUID supplierId, String supplierName, String cardText, int cardWeekdays, int cardCadenceDays,
                boolean cardUnderstood, boolean cardOnDemand, int detectedWeekdays, int detectedCadenceDays,
                BigDecimal detectedConfidence, int detectedWeeks, int detectedDeliveries, List<Double> detectedShares,
                LocalDate lastDelivery, int typicalGapDays, Instant detectedAt, Integer manualWeekdays,
                int manualCadenceDays, int orderOffsetDays, String source, int weekdays, int cadenceDays,
                String rhythmText, LocalDate nextDelivery, LocalDate nextOrderDay, String mismatch) {
            // The trailing 0, null, null map to coverDays, lastsUntil and holidayAnswers.
            this(supplierId, supplierName, cardText, cardWeekdays, cardCadenceDays, cardUnderstood, cardOnDemand,
                    detectedWeekdays, detectedCadenceDays, detectedConfidence, detectedWeeks, detectedDeliveries,
                    detectedShares, lastDelivery, typicalGapDays, detectedAt, manualWeekdays, manualCadenceDays,
                    orderOffsetDays, source, weekdays, cadenceDays, rhythmText, nextDelivery, nextOrderDay, mismatch,
                    0, null, null);
        }

        /** Отговорите за празници; никога {@code null}. */
        public List<HolidayAnswer> answers() {
            // On null this returns an immutable empty List.of(); otherwise it returns the stored
            // list itself, not a copy.
            return holidayAnswers == null ? List.of() : holidayAnswers;
        }
    }

    /**
     * A holiday that falls on a supplier's ordering path. day and holidayName identify the
     * holiday, and orderDelivery holds the delivery date the question concerns.
     */
    public record HolidayQuestion(
            LocalDate day,
            String holidayName,
            String kind,
            UUID supplierId,
            String supplierName,
            LocalDate orderDelivery) {
    }

    /**
     * A recorded answer for one holiday. delivers says whether the supplier delivers that day, and
     * nextDelivery holds the alternative date, with who answered and when.
     */
    public record HolidayAnswer(
            LocalDate day,
            String holidayName,
            boolean delivers,
            LocalDate nextDelivery,
            String answeredBy,
            Instant answeredAt) {
    }

    /**
     * Both components are boxed, so a request body may leave either one out and it arrives as
     * null.
     */
    public record HolidayAnswerRequest(Boolean delivers, Integer days) {
    }

    /**
     * All components are boxed Integers, so each one may be null, unlike the primitive int fields
     * of ScheduleView.
     */
    public record ScheduleUpdate(Integer manualWeekdays, Integer manualCadenceDays, Integer orderOffsetDays, Integer coverDays) {
        /**
         * The three-argument form leaves coverDays null.
         */
        public ScheduleUpdate(Integer manualWeekdays, Integer manualCadenceDays, Integer orderOffsetDays) {
            this(manualWeekdays, manualCadenceDays, orderOffsetDays, null);
        }
    }

    // ---- ДЕН В ОБЕКТА ---------------------------------------------------------------------

    public record Upcoming(
            UUID supplierId,
            String supplierName,
            LocalDate deliveryDate,
            LocalDate orderDate,
            boolean scheduled,
            UUID proposalId,
            String status,
            String statusLabel,
            String kind,
            int lineCount,
            int negativeCount,
            BigDecimal total,
            boolean late,
            boolean lateDelivery,
            Boolean willCatchUp) {
        /**
         * Omits the lateness fields. It chains through the 14-argument constructor, so late and
         * lateDelivery are false and willCatchUp is null, which catchesUp() treats as true.
         */
        public Upcoming(UUID supplierId, String supplierName, LocalDate deliveryDate, LocalDate orderDate, boolean scheduled,
                UUID proposalId, String status, String statusLabel, String kind, int lineCount, int negativeCount,
                BigDecimal total) {
            this(supplierId, supplierName, deliveryDate, orderDate, scheduled, proposalId, status, statusLabel, kind,
                    lineCount, negativeCount, total, false, false);
        }

        /**
         * Leaves willCatchUp null.
         */
        public Upcoming(UUID supplierId, String supplierName, LocalDate deliveryDate, LocalDate orderDate, boolean scheduled,
                UUID proposalId, String status, String statusLabel, String kind, int lineCount, int negativeCount,
                BigDecimal total, boolean late, boolean lateDelivery) {
            this(supplierId, supplierName, deliveryDate, orderDate, scheduled, proposalId, status, statusLabel, kind,
                    lineCount, negativeCount, total, late, lateDelivery, null);
        }

        /** Само изричното {@code false} значи, че няма да навакса; {@code null} се брои за да. */
        public boolean catchesUp() {
            // Worked cases: null gives !false, which is true; TRUE gives true; only FALSE gives
            // false.
            return !Boolean.FALSE.equals(willCatchUp);
        }
    }

    /**
     * One delivery day at one location. firms holds the per-supplier blocks, withoutSupplier holds
     * lines with no supplier, otherDays lists suppliers whose delivery falls on another day, and
     * lateDeliveries lists overdue Upcoming entries. The day's lineCount, negativeCount and total
     * travel alongside them.
     */
    public record DayOrders(LocalDate deliveryDate, UUID locationId,
                             List<DayFirm> firms, DayGroup withoutSupplier,
                             List<OtherDayFirm> otherDays,
                             List<Upcoming> lateDeliveries,
                             int lineCount, int negativeCount, BigDecimal total) {
    }

    /**
     * A supplier's block within a day. state carries the Upcoming status of its proposal, and
     * holidayQuestion is set when a holiday needs an answer.
     */
    public record DayFirm(UUID supplierId, String supplierName,
                           boolean scheduled, String source,
                           String rhythmText, LocalDate nextDeliveryDate,
                           boolean saved, boolean stockChecked,
                           Upcoming state,
                           int lineCount, int negativeCount, BigDecimal total,
                           List<DayLine> lines,
                           HolidayQuestion holidayQuestion) {
        /**
         * Omits holidayQuestion, leaving it null.
         */
        public DayFirm(UUID supplierId, String supplierName, boolean scheduled, String source, String rhythmText,
                LocalDate nextDeliveryDate, boolean saved, boolean stockChecked, Upcoming state, int lineCount,
                int negativeCount, BigDecimal total, List<DayLine> lines) {
            this(supplierId, supplierName, scheduled, source, rhythmText, nextDeliveryDate, saved, stockChecked, state,
                    lineCount, negativeCount, total, lines, null);
        }
    }

    /**
     * A single article line in the day view. It carries stock figures (onHand, onOrder,
     * overdueQuantity), the recommended and chosen quantity, pack data, price and flags. The last
     * three components, mainGroup, subgroup and grouped, are filled only by the canonical
     * constructor.
     */
    public record DayLine(UUID articleId, String articleName, String unit,
                          String groupName,
                          UUID supplierId, String supplierName,
                          BigDecimal onHand, boolean negativeStock, BigDecimal onOrder,
                          BigDecimal overdueQuantity, BigDecimal recommended, BigDecimal quantity,
                          BigDecimal packSize, String packLabel, BigDecimal unitPrice, BigDecimal lineTotal, String confidence,
                          String flag, boolean edited, String explanation, boolean toOrder, String placedWith,
                          String flagNote,
                          String mainGroup,
                          String subgroup,
                          boolean grouped) {
        /**
         * Omits the grouping data: mainGroup and subgroup become null and grouped becomes false.
         */
        public DayLine(UUID articleId, String articleName, String unit, String groupName, UUID supplierId,
                String supplierName, BigDecimal onHand, boolean negativeStock, BigDecimal onOrder,
                BigDecimal overdueQuantity, BigDecimal recommended, BigDecimal quantity, BigDecimal packSize,
                String packLabel, BigDecimal unitPrice, BigDecimal lineTotal, String confidence, String flag,
                boolean edited, String explanation, boolean toOrder, String placedWith, String flagNote) {
            this(articleId, articleName, unit, groupName, supplierId, supplierName, onHand, negativeStock, onOrder,
                    overdueQuantity, recommended, quantity, packSize, packLabel, unitPrice, lineTotal, confidence, flag,
                    edited, explanation, toOrder, placedWith, flagNote, null, null, false);
        }

        /**
         * Also omits flagNote. It chains through the 23-argument constructor, so flagNote,
         * mainGroup and subgroup are null and grouped is false.
         */
        public DayLine(UUID articleId, String articleName, String unit, String groupName, UUID supplierId,
                String supplierName, BigDecimal onHand, boolean negativeStock, BigDecimal onOrder,
                BigDecimal overdueQuantity, BigDecimal recommended, BigDecimal quantity, BigDecimal packSize,
                String packLabel, BigDecimal unitPrice, BigDecimal lineTotal, String confidence, String flag,
                boolean edited, String explanation, boolean toOrder, String placedWith) {
            this(articleId, articleName, unit, groupName, supplierId, supplierName, onHand, negativeStock, onOrder,
                    overdueQuantity, recommended, quantity, packSize, packLabel, unitPrice, lineTotal, confidence, flag,
                    edited, explanation, toOrder, placedWith, null);
        }
    }

    /**
     * Holds the lines that have no supplier, with their own totals and next delivery date.
     */
    public record DayGroup(LocalDate nextDeliveryDate, int lineCount, int negativeCount, BigDecimal total,
                            List<DayLine> lines) {
    }

    /**
     * A supplier whose delivery is not on the viewed day. articleCount counts its articles, and
     * notOn holds a date that only the canonical constructor sets.
     */
    public record OtherDayFirm(UUID supplierId, String supplierName, String rhythmText,
                                LocalDate nextDelivery, int articleCount, LocalDate notOn) {

        /**
         * Leaves notOn null.
         */
        public OtherDayFirm(UUID supplierId, String supplierName, String rhythmText,
                            LocalDate nextDelivery, int articleCount) {
            this(supplierId, supplierName, rhythmText, nextDelivery, articleCount, null);
        }
    }

    // ---- ЗАЯВКА --------------------------------------------------------------------------

    public record Proposal(UUID id, UUID supplierId, String supplierName, UUID locationId,
                           LocalDate deliveryDate, LocalDate nextDeliveryDate, LocalDate orderDate, String kind,
                           String status, String statusLabel, BigDecimal serviceLevel,
                           int revision, int lineCount, int negativeCount, BigDecimal total,
                           String stockCheckedBy, Instant stockCheckedAt, UUID purchaseOrderId,
                           Instant preparedAt, String preparedBy, String sentBy, Instant sentAt, String note,
                           List<Line> lines,
                           boolean late,
                           String openedBy,
                           Instant openedAt,
                           HolidayQuestion holidayQuestion) {
        /**
         * Closed when the status is SENT or DISMISSED, or is a status this client does not know.
         * For example, "ARCHIVED" gives true through newerState, while PREPARED, REVIEWED,
         * NOT_PREPARED, null and blank give false.
         */
        public boolean closed() {
            return SENT.equals(status) || DISMISSED.equals(status) || newerState();
        }

        /** Непразен статус, който този клиент не познава. */
        public boolean newerState() {
            // The null check must come first, because contains(null) on a List.of list may throw
            // NullPointerException. Worked cases: null and "  " give false, "SENT" gives false,
            // and "ARCHIVED" gives true.
            return status != null && !status.isBlank() && !List.of(
                    PREPARED, REVIEWED, SENT, DISMISSED, NOT_PREPARED).contains(status);
        }

        /**
         * Omits the last four components. It chains through the 27-argument constructor, so late
         * is false and openedBy, openedAt and holidayQuestion are null.
         */
        public Proposal(UUID id, UUID supplierId, String supplierName, UUID locationId,
                        LocalDate deliveryDate, LocalDate nextDeliveryDate, LocalDate orderDate, String kind,
                        String status, String statusLabel, BigDecimal serviceLevel,
                        int revision, int lineCount, int negativeCount, BigDecimal total,
                        String stockCheckedBy, Instant stockCheckedAt, UUID purchaseOrderId,
                        Instant preparedAt, String preparedBy, String sentBy, Instant sentAt, String note,
                        List<Line> lines) {
            this(id, supplierId, supplierName, locationId, deliveryDate, nextDeliveryDate, orderDate, kind, status,
                    statusLabel, serviceLevel, revision, lineCount, negativeCount, total, stockCheckedBy,
                    stockCheckedAt, purchaseOrderId, preparedAt, preparedBy, sentBy, sentAt, note, lines,
                    false, null, null);
        }

        /**
         * Leaves holidayQuestion null.
         */
        public Proposal(UUID id, UUID supplierId, String supplierName, UUID locationId,
                        LocalDate deliveryDate, LocalDate nextDeliveryDate, LocalDate orderDate, String kind,
                        String status, String statusLabel, BigDecimal serviceLevel,
                        int revision, int lineCount, int negativeCount, BigDecimal total,
                        String stockCheckedBy, Instant stockCheckedAt, UUID purchaseOrderId,
                        Instant preparedAt, String preparedBy, String sentBy, Instant sentAt, String note,
                        List<Line> lines, boolean late, String openedBy, Instant openedAt) {
            this(id, supplierId, supplierName, locationId, deliveryDate, nextDeliveryDate, orderDate, kind, status,
                    statusLabel, serviceLevel, revision, lineCount, negativeCount, total, stockCheckedBy,
                    stockCheckedAt, purchaseOrderId, preparedAt, preparedBy, sentBy, sentAt, note, lines, late,
                    openedBy, openedAt, null);
        }
    }

    /**
     * A single proposal line, with stock, min/max bounds (computed and manual), forecasts, the
     * recommended and ordered quantity, pack size, price and flags.
     */
    public record Line(UUID id, UUID articleId, String articleName, String unit, String groupName,
                       BigDecimal onHand, boolean negativeStock, BigDecimal onOrder,
                       BigDecimal minQty, BigDecimal maxQty, BigDecimal manualMin, BigDecimal manualMax,
                       BigDecimal forecastLead, BigDecimal forecastTotal, BigDecimal recommended, BigDecimal quantity,
                       BigDecimal packSize, String packLabel,
                       String confidence, boolean manualFloor, boolean edited, String explanation,
                       BigDecimal unitPrice,
                       BigDecimal lineTotal,
                       BigDecimal overdueQuantity,
                       String flag,
                       String flagNote,
                       String mainGroup,
                       String subgroup,
                       boolean grouped) {
        /**
         * Omits the grouping data: mainGroup and subgroup become null and grouped becomes false.
         */
        public Line(UUID id, UUID articleId, String articleName, String unit, String groupName,
                    BigDecimal onHand, boolean negativeStock, BigDecimal onOrder,
                    BigDecimal minQty, BigDecimal maxQty, BigDecimal manualMin, BigDecimal manualMax,
                    BigDecimal forecastLead, BigDecimal forecastTotal, BigDecimal recommended, BigDecimal quantity,
                    BigDecimal packSize, String packLabel, String confidence,
                    boolean manualFloor, boolean edited, String explanation, BigDecimal unitPrice,
                    BigDecimal lineTotal, BigDecimal overdueQuantity, String flag, String flagNote) {
            this(id, articleId, articleName, unit, groupName, onHand, negativeStock, onOrder, minQty, maxQty,
                    manualMin, manualMax, forecastLead, forecastTotal, recommended, quantity, packSize, packLabel,
                    confidence, manualFloor, edited, explanation, unitPrice, lineTotal, overdueQuantity, flag,
                    flagNote, null, null, false);
        }

        /**
         * Also omits flagNote. It chains through the 27-argument constructor, so flagNote is null
         * along with the grouping defaults.
         */
        public Line(UUID id, UUID articleId, String articleName, String unit, String groupName,
                    BigDecimal onHand, boolean negativeStock, BigDecimal onOrder,
                    BigDecimal minQty, BigDecimal maxQty, BigDecimal manualMin, BigDecimal manualMax,
                    BigDecimal forecastLead, BigDecimal forecastTotal, BigDecimal recommended, BigDecimal quantity,
                    BigDecimal packSize, String packLabel, String confidence,
                    boolean manualFloor, boolean edited, String explanation, BigDecimal unitPrice,
                    BigDecimal lineTotal, BigDecimal overdueQuantity, String flag) {
            this(id, articleId, articleName, unit, groupName, onHand, negativeStock, onOrder, minQty, maxQty,
                    manualMin, manualMax, forecastLead, forecastTotal, recommended, quantity, packSize, packLabel,
                    confidence, manualFloor, edited, explanation, unitPrice, lineTotal, overdueQuantity, flag,
                    null);
        }

        /**
         * Omits overdueQuantity, flag and flagNote. The three trailing nulls go to the 27-argument
         * constructor, which in turn sets the grouping defaults.
         */
        public Line(UUID id, UUID articleId, String articleName, String unit, String groupName,
                    BigDecimal onHand, boolean negativeStock, BigDecimal onOrder,
                    BigDecimal minQty, BigDecimal maxQty, BigDecimal manualMin, BigDecimal manualMax,
                    BigDecimal forecastLead, BigDecimal forecastTotal, BigDecimal recommended, BigDecimal quantity,
                    BigDecimal packSize, String packLabel, String confidence,
                    boolean manualFloor, boolean edited, String explanation, BigDecimal unitPrice,
                    BigDecimal lineTotal) {
            this(id, articleId, articleName, unit, groupName, onHand, negativeStock, onOrder, minQty, maxQty,
                    manualMin, manualMax, forecastLead, forecastTotal, recommended, quantity, packSize, packLabel,
                    confidence, manualFloor, edited, explanation, unitPrice, lineTotal, null, null, null);
        }
    }

    // ---- ДЕЙСТВИЯ ------------------------------------------------------------------------

    public record PrepareRequest(UUID supplierId, LocalDate deliveryDate, UUID locationId) {
    }

    /**
     * Quantity changes keyed by article id, sent together with a revision number.
     */
    public record LinesUpdate(int revision, List<LineQuantity> lines) {
    }

    /**
     * One article's new quantity inside a LinesUpdate.
     */
    public record LineQuantity(UUID articleId, BigDecimal quantity) {
    }

    /**
     * Sets or clears the stock-checked mark, together with a revision number.
     */
    public record StockCheck(int revision, boolean checked) {
    }

    /**
     * The proposal after sending, plus the id and number of the purchase order that resulted.
     */
    public record SendResult(Proposal proposal, UUID purchaseOrderId, String purchaseOrderNumber) {
    }

    // ---- НАСТРОЙКИ -----------------------------------------------------------------------

    public record Settings(String plannerNodeId, boolean thisTillPlans, boolean plannerChosen,
                           BigDecimal serviceLevel, int prepareHour, int refreshHour,
                           int historyDays, Instant updatedAt, String updatedBy) {
    }

    /**
     * Boxed components, so each field may be null, unlike the primitive fields of Settings.
     */
    public record SettingsUpdate(Boolean planHere, BigDecimal serviceLevel, Integer prepareHour, Integer refreshHour) {
    }

    // ---- SHARING -------------------------------------------------------------------------

    public record SharingStatus(boolean enabled, String changedBy, Instant changedAt, boolean licensed,
                                boolean thisTillPlans,
                                Instant uploadedAt, int uploadedProfiles,
                                Instant downloadedAt, long barcodePriors, long categoryPriors,
                                int minInstallations,
                                String lastError, Instant lastErrorAt,
                                boolean tookPart,
                                Instant eraseRequestedAt, String eraseRequestedBy,
                                Instant withdrawnAt) {
    }

    /**
     * Boxed, so enabled may be null.
     */
    public record SharingUpdate(Boolean enabled) {
    }

    // ---- РИТЪМ НА ОБЕКТА ----------------------------------------------------------------

    public record WorkingDay(DayOfWeek dayOfWeek, String state, String opens, String closes, String text) {
    }

    /**
     * A location's week of WorkingDay entries. filled and own are flags carried with it.
     */
    public record WorkingWeek(boolean filled, List<WorkingDay> days, boolean own) {
    }

    /**
     * Spells out java.util.UUID in full; it is the same type as the imported UUID.
     */
    public record LocationWeek(java.util.UUID locationId,
                               WorkingWeek week,
                               Instant updatedAt,
                               String updatedBy) {
    }

    /**
     * Maps each weekday to a string value; days missing from the map are simply absent keys.
     */
    public record WorkingWeekRequest(Map<DayOfWeek, String> days) {
    }
}
