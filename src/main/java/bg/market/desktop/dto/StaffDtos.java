package bg.market.desktop.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Transport types of the schedule module.
 */
public final class StaffDtos {

    /**
     * Only a holder for nested record types; it is never instantiated.
     */
    private StaffDtos() {
    }

    // ---- regime ----

    /** Upsert body of an employee's work regime. */
    public record RegimeRequest(
            String kind,
            Integer workDays,
            Integer restDays,
            LocalDate cycleStart,
            String weekdays,
            Boolean holidaysOff,
            LocalTime shiftStart,
            LocalTime shiftEnd,
            boolean summed,
            Integer leaveDaysPerYear) {
    }

    /** An employee's work regime. */
    public record RegimeResponse(
            UUID employeeId,
            String kind,
            Integer workDays,
            Integer restDays,
            LocalDate cycleStart,
            String weekdays,
            boolean holidaysOff,
            LocalTime shiftStart,
            LocalTime shiftEnd,
            boolean summed,
            int leaveDaysPerYear,
            String text,
            String updatedBy,
            Instant updatedAt) {
    }

    // ---- month schedule ----

    /** One (employee, day) cell. */
    public record Cell(
            LocalDate day,
            String kind,
            LocalTime starts,
            LocalTime ends,
            String leave,
            boolean written,
            String note) {
    }

    /** An employee's line of the month schedule. */
    public record Row(
            UUID employeeId,
            String name,
            boolean hasRegime,
            String regimeText,
            List<Cell> cells,
            int workDays,
            long workMinutes,
            int leaveDays) {
    }

    /** The month schedule matrix with its approval state. */
    public record MonthSchedule(
            String month,
            boolean approved,
            String approvedBy,
            Instant approvedAt,
            List<LocalDate> days,
            Map<LocalDate, String> holidays,
            List<Row> rows,
            List<Integer> workingPerDay) {
    }

    /** Sets one schedule cell. note is omitted unless set. */
    public record ShiftRequest(
            String kind,
            LocalTime starts,
            LocalTime ends,
            @JsonInclude(JsonInclude.Include.NON_NULL) String note) {
        /**
         * The explicit accessor repeats the annotation so the serializer drops a null note from
         * the body whether it reads the component or the accessor, and a cell update without a
         * note sends no note key.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public String note() {
            // Returns the stored reference as is; an empty string is still written, only null is
            // left out.
            return note;
        }
    }

    // ---- leave ----

    /** Marks a leave of an employee for a date range. */
    public record LeaveRequest(
            UUID employeeId,
            String kind,
            LocalDate from,
            LocalDate to,
            Integer countedDays,
            String orderNo,
            String note) {
    }

    /** A booked leave; takenByYear = days taken per leave year. */
    public record LeaveResponse(
            UUID id,
            UUID employeeId,
            String employeeName,
            String kind,
            LocalDate from,
            LocalDate to,
            int countedDays,
            int countedAuto,
            String orderNo,
            String note,
            String createdBy,
            Instant createdAt,
            boolean cancelled,
            String cancelledBy,
            Instant cancelledAt,
            Map<Integer, Integer> takenByYear,
            int overBalance) {
    }

    /** A saved leave with its warnings. */
    public record LeaveSaved(
        LeaveResponse leave,
        List<String> warnings) {
    }

    /** Count preview for the leave dialog. */
    public record LeaveCount(
            int days,
            List<LocalDate> countedDays,
            String rule,
            int availableBefore,
            List<LocalDate> unplannedDays) {
    }

    // ---- employee leave requests ----

    /** A leave request by the employee. */
    public record LeaveRequestCreate(
            String kind,
            LocalDate from,
            LocalDate to,
            String note) {
    }

    /** An employee's leave request with its status and decision. */
    public record LeaveRequestResponse(
            UUID id,
            UUID employeeId,
            String employeeName,
            String kind,
            LocalDate from,
            LocalDate to,
            int countedDays,
            String note,
            String status,
            String requestedBy,
            Instant requestedAt,
            String decidedBy,
            Instant decidedAt,
            String decisionNote,
            UUID leaveId,
            int available,
            List<String> warnings) {
    }

    /** The decision on a leave request. */
    public record Decision(
        Integer countedDays,
        String orderNo,
        String note) {
    }

    /** The decided request and the booked leave. */
    public record DecisionResult(
        LeaveRequestResponse request,
        LeaveSaved leave) {
    }

    // ---- self-service ----

    /** The signed-in employee's own data: month schedule, leave pools and requests. */
    public record Me(
            UUID employeeId,
            String name,
            MonthSchedule month,
            int available,
            /** Pool rows of the paid leave. */
            List<PoolResponse> pools,
            List<LeaveRequestResponse> requests) {
    }

    // ---- paid-leave balance ----

    /** An upsert of one leave-year pool row. */
    public record YearRequest(
            int entitledDays,
            int carriedInDays,
            String note) {
    }

    /** One pool row: days, used, remaining and the expiry date. */
    public record PoolResponse(
            int year,
            boolean carried,
            int days,
            int used,
            int remaining,
            LocalDate expires,
            boolean written,
            String note) {
    }

    /** An employee's paid-leave balance across the year pools. */
    public record BalanceResponse(
            UUID employeeId,
            String name,
            int defaultDays,
            List<PoolResponse> pools,
            int available,
            int expiringThisYear,
            int expired,
            int overBalance) {
    }
}
