/*
 * Decides which stored schedule rule should fire at a given moment, and gives a reason code for a
 * rule that is not due. selectRuleToExecute runs inspectRule on each rule and skips any whose
 * current occurrence is not newer than its lastTriggeredMs. Among the rest it keeps the highest
 * priority, then the later occurrence, then the smaller ruleId. inspectRule gets the start of the
 * occurrence in force at nowMs from computeDueOccurrence; when there is none, explainNotDue
 * repeats the same checks in the same order to name the first one that failed. Overlapping rule
 * fields are reconciled by the resolve helpers, so both check chains must change together.
 */
package uz.smartscreen.tv.schedule;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;

import uz.smartscreen.tv.Model.AppDatabaseHelper;

public final class ScheduleEngine {
    /**
     * Numeric codes as stored on rule records; null or non-positive fields are filled in by the
     * resolve helpers.
     */
    private static final int REPEAT_DAILY = 1;
    private static final int REPEAT_WEEKLY = 2;

    private static final int END_MODE_NEVER = 1;
    private static final int END_MODE_ON_DATE = 2;

    private static final int DAY_RUN_ONCE = 1;
    private static final int DAY_RUN_INTERVAL = 2;

    private static final int INTERVAL_UNIT_MINUTES = 1;
    private static final int INTERVAL_UNIT_HOURS = 2;

    private ScheduleEngine() {}

    /**
     * Returns null for a null or empty list, or when no rule has an occurrence after its last
     * trigger. Comparing the occurrence with lastTriggeredMs makes each slot fire once: a
     * 30-minute rule triggered at or after its 09:00 slot is skipped until the 09:30 slot begins.
     */
    public static Evaluation selectRuleToExecute(
            List<AppDatabaseHelper.ScheduleRuleRecord> rules,
            long nowMs,
            ZoneId zoneId
    ) {
        if (rules == null || rules.isEmpty()) {
            return null;
        }

        AppDatabaseHelper.ScheduleRuleRecord winner = null;
        long winnerOccurrenceMs = 0L;

        for (AppDatabaseHelper.ScheduleRuleRecord rule : rules) {
            long occurrenceMs = inspectRule(rule, nowMs, zoneId).occurrenceMs;
            if (occurrenceMs <= 0L) {
                continue;
            }
            // A negative last-trigger time counts as never triggered.
            long lastTriggerMs = Math.max(0L, rule.lastTriggeredMs);
            if (occurrenceMs <= lastTriggerMs) {
                continue;
            }
            // Higher priority wins; on equal priority the later occurrence wins; on a full tie the
            // smaller ruleId wins, so the result does not depend on list order.
            if (
                    winner == null ||
                            rule.priority > winner.priority ||
                            (rule.priority == winner.priority && occurrenceMs > winnerOccurrenceMs) ||
                            (rule.priority == winner.priority && occurrenceMs == winnerOccurrenceMs
                                    && compareRuleId(rule.ruleId, winner.ruleId) < 0)
            ) {
                winner = rule;
                winnerOccurrenceMs = occurrenceMs;
            }
        }

        if (winner == null) {
            return null;
        }
        return new Evaluation(winner, winnerOccurrenceMs);
    }

    public static RuleInspection inspectRule(
            AppDatabaseHelper.ScheduleRuleRecord rule,
            long nowMs,
            ZoneId zoneId
    ) {
        if (rule == null) {
            return new RuleInspection(0L, "rule_null");
        }

        // A positive occurrence is the only sign of being due; zero always means not due.
        long dueOccurrenceMs = computeDueOccurrence(rule, nowMs, zoneId);
        if (dueOccurrenceMs > 0L) {
            return new RuleInspection(dueOccurrenceMs, "due");
        }

        String reason = explainNotDue(rule, nowMs, zoneId);
        return new RuleInspection(0L, reason);
    }

    /**
     * The winning rule together with the start of the occurrence that made it win, in epoch
     * milliseconds.
     */
    public static final class Evaluation {
        public final AppDatabaseHelper.ScheduleRuleRecord rule;
        public final long occurrenceMs;

        public Evaluation(AppDatabaseHelper.ScheduleRuleRecord rule, long occurrenceMs) {
            this.rule = rule;
            this.occurrenceMs = occurrenceMs;
        }
    }

    /**
     * occurrenceMs is 0 when the rule is not due; reason is "due", "rule_null" or a code from
     * explainNotDue.
     */
    public static final class RuleInspection {
        public final long occurrenceMs;
        public final String reason;

        public RuleInspection(long occurrenceMs, String reason) {
            this.occurrenceMs = occurrenceMs;
            this.reason = reason;
        }
    }

    /**
     * Returns the epoch-millisecond start of the current occurrence, or 0 when the rule is not
     * due; all date and minute checks use the wall clock in zoneId.
     */
    private static long computeDueOccurrence(
            AppDatabaseHelper.ScheduleRuleRecord rule,
            long nowMs,
            ZoneId zoneId
    ) {
        if (rule == null || !rule.isActive) {
            return 0L;
        }
        ZonedDateTime nowZoned = Instant.ofEpochMilli(nowMs).atZone(zoneId);
        LocalDate nowDate = nowZoned.toLocalDate();
        // Compared by calendar date, so the rule can run at any time on its start day.
        LocalDate startDate = Instant.ofEpochMilli(rule.startDateMs).atZone(zoneId).toLocalDate();
        if (nowDate.isBefore(startDate)) {
            return 0L;
        }
        if (isAfterEndDate(rule, nowDate, zoneId)) {
            return 0L;
        }

        int repeatType = resolveRepeatType(rule);
        if (repeatType == REPEAT_WEEKLY && !isDayAllowed(rule.daysOfWeek, nowDate.getDayOfWeek())) {
            return 0L;
        }

        int dayRunMode = resolveDayRunMode(rule);
        // Minutes since local midnight, ignoring seconds; 14:05 gives 845.
        int nowMinute = nowZoned.getHour() * 60 + nowZoned.getMinute();

        // A once-a-day rule stays due for the rest of the day after its run time, with the run
        // time today as its occurrence (480 gives 08:00); lastTriggeredMs is what prevents
        // repeats.
        if (dayRunMode == DAY_RUN_ONCE) {
            int runTime = resolveRunTimeMinutes(rule);
            if (runTime < 0 || nowMinute < runTime) {
                return 0L;
            }
            return nowDate.atStartOfDay(zoneId).plusMinutes(runTime).toInstant().toEpochMilli();
        }

        int windowStart = resolveWindowStartMinutes(rule);
        int windowEnd = resolveWindowEndMinutes(rule);
        // A missing end time resolves to -1, so an interval rule without one is never due.
        if (windowStart < 0 || windowEnd < 0 || windowEnd < windowStart) {
            return 0L;
        }
        boolean includeEnd = rule.includeWindowEndTime;
        if (nowMinute < windowStart) {
            return 0L;
        }
        // With includeWindowEndTime the end minute itself is still inside the window: for a
        // 540–600 window, minute 600 is due only when the flag is set.
        if (includeEnd ? nowMinute > windowEnd : nowMinute >= windowEnd) {
            return 0L;
        }

        int intervalMinutes = resolveIntervalMinutes(rule);
        // Without an interval the whole window is one occurrence starting at windowStart.
        if (intervalMinutes <= 0) {
            return nowDate.atStartOfDay(zoneId).plusMinutes(windowStart).toInstant().toEpochMilli();
        }

        int elapsed = nowMinute - windowStart;
        // Rounds down to the latest slot boundary at or before now: a window from 540 (09:00) with
        // a 45-minute interval at 620 (10:20) gives elapsed 80, 80/45 = 1, and slot 585 (09:45).
        int slotStart = windowStart + ((elapsed / intervalMinutes) * intervalMinutes);
        if (includeEnd ? slotStart > windowEnd : slotStart >= windowEnd) {
            return 0L;
        }
        return nowDate.atStartOfDay(zoneId).plusMinutes(slotStart).toInstant().toEpochMilli();
    }

    /**
     * Runs computeDueOccurrence's checks in the same order and returns a code for the first that
     * fails; "not_due_unknown" is returned where all of those checks pass.
     */
    private static String explainNotDue(
            AppDatabaseHelper.ScheduleRuleRecord rule,
            long nowMs,
            ZoneId zoneId
    ) {
        if (rule == null) {
            return "rule_null";
        }
        if (!rule.isActive) {
            return "inactive";
        }
        ZonedDateTime nowZoned = Instant.ofEpochMilli(nowMs).atZone(zoneId);
        LocalDate nowDate = nowZoned.toLocalDate();
        LocalDate startDate = Instant.ofEpochMilli(rule.startDateMs).atZone(zoneId).toLocalDate();
        if (nowDate.isBefore(startDate)) {
            return "before_start_date";
        }
        if (isAfterEndDate(rule, nowDate, zoneId)) {
            return "after_end_date";
        }

        int repeatType = resolveRepeatType(rule);
        if (repeatType == REPEAT_WEEKLY && !isDayAllowed(rule.daysOfWeek, nowDate.getDayOfWeek())) {
            return "day_not_allowed";
        }

        int dayRunMode = resolveDayRunMode(rule);
        int nowMinute = nowZoned.getHour() * 60 + nowZoned.getMinute();

        if (dayRunMode == DAY_RUN_ONCE) {
            int runTime = resolveRunTimeMinutes(rule);
            // The run time is clamped to zero or more, so this branch separates "already past the
            // run time" from "before_start_time".
            if (runTime >= 0 && nowMinute >= runTime) {
                return "not_due_unknown";
            }
            return "before_start_time";
        }

        int windowStart = resolveWindowStartMinutes(rule);
        int windowEnd = resolveWindowEndMinutes(rule);
        if (windowStart < 0 || windowEnd < 0 || windowEnd < windowStart) {
            return "invalid_time_window";
        }
        if (nowMinute < windowStart) {
            return "before_start_time";
        }
        boolean includeEnd = rule.includeWindowEndTime;
        if (includeEnd ? nowMinute > windowEnd : nowMinute >= windowEnd) {
            return "after_end_time";
        }

        int intervalMinutes = resolveIntervalMinutes(rule);
        if (intervalMinutes <= 0) {
            return "not_due_unknown";
        }
        int elapsed = nowMinute - windowStart;
        int slotStart = windowStart + ((elapsed / intervalMinutes) * intervalMinutes);
        if (includeEnd ? slotStart > windowEnd : slotStart >= windowEnd) {
            return "outside_interval_window";
        }
        return "not_due_unknown";
    }

    /**
     * A missing or blank list allows every day. Tokens come from a comma list, optionally wrapped
     * in brackets; names map to ISO numbers, and numbers match either ISO (1 Monday to 7 Sunday)
     * or Sunday-zero (0 Sunday to 6 Saturday). On a Sunday both "7" and "0" match.
     */
    private static boolean isDayAllowed(String daysOfWeekRaw, DayOfWeek nowDay) {
        if (daysOfWeekRaw == null || daysOfWeekRaw.trim().isEmpty()) {
            return true;
        }
        int value = nowDay.getValue(); // 1=Monday ... 7=Sunday (ISO)
        int sundayZeroValue = (value % 7); // 0=Sunday, 1=Monday ... 6=Saturday
        String[] parts = daysOfWeekRaw.replace("[", "").replace("]", "").split(",");
        for (String part : parts) {
            String token = part == null ? "" : part.trim();
            if (token.isEmpty()) {
                continue;
            }
            int mapped = mapDayName(token);
            if (mapped > 0 && mapped == value) {
                return true;
            }
            // Day names also reach this parse and fail it; the exception is caught, so such a
            // token just fails to match.
            try {
                int day = Integer.parseInt(token);
                if (day == value || day == sundayZeroValue) {
                    return true;
                }
            } catch (Exception ignored) {
                // ignore malformed day token
            }
        }
        return false;
    }

    /**
     * Case-insensitive full and short English day names map to ISO numbers; anything else gives
     * -1.
     */
    private static int mapDayName(String value) {
        switch (value.toLowerCase(Locale.ROOT)) {
            case "monday":
            case "mon":
                return 1;
            case "tuesday":
            case "tue":
            case "tues":
                return 2;
            case "wednesday":
            case "wed":
                return 3;
            case "thursday":
            case "thu":
            case "thur":
            case "thurs":
                return 4;
            case "friday":
            case "fri":
                return 5;
            case "saturday":
            case "sat":
                return 6;
            case "sunday":
            case "sun":
                return 7;
            default:
                return -1;
        }
    }

    /**
     * The end date is inclusive, so the rule still runs on that day. Any mode other than NEVER
     * that has an end date is checked against it; NEVER, or a missing date, never ends the rule.
     */
    private static boolean isAfterEndDate(
            AppDatabaseHelper.ScheduleRuleRecord rule,
            LocalDate nowDate,
            ZoneId zoneId
    ) {
        int endMode = rule.endMode == null ? 0 : rule.endMode;
        if (endMode == END_MODE_ON_DATE && rule.endDateMs != null) {
            LocalDate endDate = Instant.ofEpochMilli(rule.endDateMs).atZone(zoneId).toLocalDate();
            return nowDate.isAfter(endDate);
        }
        if (endMode == END_MODE_NEVER) {
            return false;
        }
        if (rule.endDateMs == null) {
            return false;
        }
        LocalDate endDate = Instant.ofEpochMilli(rule.endDateMs).atZone(zoneId).toLocalDate();
        return nowDate.isAfter(endDate);
    }

    /**
     * A positive stored type wins; otherwise a non-blank day list means weekly, and anything else
     * means daily.
     */
    private static int resolveRepeatType(AppDatabaseHelper.ScheduleRuleRecord rule) {
        if (rule.repeatType != null && rule.repeatType > 0) {
            return rule.repeatType;
        }
        if (rule.daysOfWeek != null && !rule.daysOfWeek.trim().isEmpty()) {
            return REPEAT_WEEKLY;
        }
        return REPEAT_DAILY;
    }

    /**
     * A positive stored mode wins; otherwise a positive intervalMinutes means interval mode, and
     * anything else means once a day.
     */
    private static int resolveDayRunMode(AppDatabaseHelper.ScheduleRuleRecord rule) {
        if (rule.dayRunMode != null && rule.dayRunMode > 0) {
            return rule.dayRunMode;
        }
        if (rule.intervalMinutes != null && rule.intervalMinutes > 0) {
            return DAY_RUN_INTERVAL;
        }
        return DAY_RUN_ONCE;
    }

    /**
     * runTimeMinutes is used when present, otherwise startTimeMinutes; negative values clamp to 0,
     * which is midnight.
     */
    private static int resolveRunTimeMinutes(AppDatabaseHelper.ScheduleRuleRecord rule) {
        if (rule.runTimeMinutes != null) {
            return Math.max(0, rule.runTimeMinutes);
        }
        return Math.max(0, rule.startTimeMinutes);
    }

    private static int resolveWindowStartMinutes(AppDatabaseHelper.ScheduleRuleRecord rule) {
        if (rule.windowStartTimeMinutes != null) {
            return Math.max(0, rule.windowStartTimeMinutes);
        }
        return Math.max(0, rule.startTimeMinutes);
    }

    /**
     * Returns -1 when neither end field is set, which explainNotDue reports as
     * "invalid_time_window".
     */
    private static int resolveWindowEndMinutes(AppDatabaseHelper.ScheduleRuleRecord rule) {
        if (rule.windowEndTimeMinutes != null) {
            return Math.max(0, rule.windowEndTimeMinutes);
        }
        if (rule.endTimeMinutes != null) {
            return Math.max(0, rule.endTimeMinutes);
        }
        return -1;
    }

    /**
     * A positive intervalValue is read in its unit, with hours multiplied by 60 (2 hours gives
     * 120) and a null or other unit read as minutes. Otherwise a positive intervalMinutes is used,
     * and 0 means a single occurrence at the window start.
     */
    private static int resolveIntervalMinutes(AppDatabaseHelper.ScheduleRuleRecord rule) {
        if (rule.intervalValue != null && rule.intervalValue > 0) {
            int intervalValue = rule.intervalValue;
            int unit = rule.intervalUnit == null ? INTERVAL_UNIT_MINUTES : rule.intervalUnit;
            if (unit == INTERVAL_UNIT_HOURS) {
                return intervalValue * 60;
            }
            return intervalValue;
        }
        if (rule.intervalMinutes != null && rule.intervalMinutes > 0) {
            return rule.intervalMinutes;
        }
        return 0;
    }

    /**
     * Null ids count as empty strings; the comparison is lexicographic, so "10" sorts before "9".
     */
    private static int compareRuleId(String left, String right) {
        String l = left == null ? "" : left;
        String r = right == null ? "" : right;
        return l.compareTo(r);
    }
}
