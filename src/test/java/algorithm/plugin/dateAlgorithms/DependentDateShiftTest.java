/*
 * Tests Dependent Date Shift on two-column rows of dates. The first date is shifted by whole days
 * within the configured range, and the second keeps its distance to the first within intervalRange
 * days and with the same sign. A lone date in either column and a same-day pair are checked
 * separately, followed by validation of intervalRange and of the shared Date Shift rules.
 */
package algorithm.plugin.dateAlgorithms;

import static host.Run.error;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Run;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DependentDateShiftTest {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Base date: row r starts at JAN_1 plus r days.
     */
    private static final LocalDateTime JAN_1 = LocalDateTime.of(2020, 1, 1, 0, 0);

    /**
     * Whole days from one formatted date to the other, negative when to is earlier.
     */
    private static long days(String from, String to) {
        return ChronoUnit.DAYS.between(LocalDateTime.parse(from, FORMAT), LocalDateTime.parse(to, FORMAT));
    }

    @Test
    void shiftsBothDatesTogetherKeepingTheSignOfTheInterval() {
        String config = json("{'algorithm': 'Dependent Date Shift', 'name': 'DDS',"
                + " 'minRange': 10, 'maxRange': 20, 'intervalRange': 3}");
        // Signed gap in days from the first to the second date of each row. Both signs are
        // covered, with sizes below, equal to and above intervalRange 3.
        long[] intervals = {2, -2, 1, -1, 10, -10, 30, -30, 7, -7};
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < intervals.length; row++) {
            // Row r holds JAN_1+r and JAN_1+r+interval. For example, row 1 holds 2020-01-02 and
            // 2019-12-31, a gap of -2.
            rows.add(FORMAT.format(JAN_1.plusDays(row)) + "," + FORMAT.format(JAN_1.plusDays(row + intervals[row])));
        }
        // Three extra rows: one with only a second date, one with only a first date, and two dates
        // five hours apart on the same day.
        rows.addAll(List.of(",2020-01-01 00:00:00", "2020-01-01 00:00:00,", "2020-01-01 00:00:00,2020-01-01 05:00:00"));
        Run run = mask(rows, config);
        assertEquals(0, run.status, run.err);
        boolean changed = false;
        for (int row = 0; row < intervals.length; row++) {
            String[] dates = run.out.get(row).split(",");
            long shift = ChronoUnit.DAYS.between(JAN_1.plusDays(row), LocalDateTime.parse(dates[0], FORMAT));
            assertTrue(shift >= 10 && shift <= 20, run.out.get(row));
            long interval = days(dates[0], dates[1]);
            // For example, an interval of 2 may come out as 1 to 5, but never 0 or negative, since
            // the sign must match and the change must be at most 3.
            assertTrue(Long.signum(interval) == Long.signum(intervals[row]) && Math.abs(interval - intervals[row]) <= 3, run.out.get(row));
            changed |= interval != intervals[row];
        }
        // At least one interval must actually change, so merely copying the gap would fail this
        // check.
        assertTrue(changed, run.out.toString());
        int lone = intervals.length;
        assertTrue(run.out.get(lone).startsWith(","));
        long alone = ChronoUnit.DAYS.between(JAN_1, LocalDateTime.parse(run.out.get(lone).substring(1), FORMAT));
        assertTrue(alone >= 10 && alone <= 20);
        assertTrue(run.out.get(lone + 1).endsWith(","));
        // The comma is removed rather than split on, because split drops the trailing empty field.
        long aloneFirst = ChronoUnit.DAYS.between(JAN_1, LocalDateTime.parse(run.out.get(lone + 1).replace(",", ""), FORMAT));
        assertTrue(aloneFirst >= 10 && aloneFirst <= 20, run.out.get(lone + 1));
        String[] sameDay = run.out.get(lone + 2).split(",");
        // The same-day pair, five hours apart, comes back a whole day apart.
        assertEquals(1, days(sameDay[0], sameDay[1]));
    }

    @Test
    void validateRefusesANegativeIntervalRangeAndTheDateShiftErrors() {
        assertTrue(error("{'algorithm': 'Dependent Date Shift', 'minRange': 1, 'maxRange': 2, 'intervalRange': -1}")
                .contains("intervalRange may not be less than 0."));
        assertTrue(error("{'algorithm': 'Dependent Date Shift', 'minRange': 0, 'maxRange': 0, 'intervalRange': 1}")
                .contains("zero mask is not supported."));
    }
}
