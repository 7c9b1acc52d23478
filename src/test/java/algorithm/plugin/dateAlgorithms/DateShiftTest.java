/*
 * Exercises Date Shift in three ways: a bundled fixed instance with known expected outputs, a
 * configured instance whose shift size and sign are checked row by row, and validation of ranges
 * and roll settings.
 */
package algorithm.plugin.dateAlgorithms;

import static host.Run.error;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Run;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DateShiftTest {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Test
    void dateShiftFixedRollsFiveDaysWithinTheMonth() {
        // The expected outputs show rolling: 2020-01-30 plus five days wraps within January to
        // 2020-01-04 instead of reaching February. 2020-02-10 becomes 2020-02-15, and the empty
        // row stays empty.
        Run run = mask(List.of("2020-01-30 08:00:00", "2020-02-10 00:00:00", ""), "Date Shift Fixed");
        assertEquals(List.of("2020-01-04 08:00:00", "2020-02-15 00:00:00", ""), run.out);
    }

    @Test
    void shiftsWithinTheRangeButNeverByZero() {
        String config = json("{'algorithm': 'Date Shift', 'name': 'DS', 'minRange': -1, 'maxRange': 1, 'unit': 'HOURS'}");
        List<String> dates = new ArrayList<>();
        // 28 noon times in March 2021, one per day, so many rows each draw a shift from the range.
        for (int day = 1; day <= 28; day++) {
            dates.add(String.format("2021-03-%02d 12:00:00", day));
        }
        Run run = mask(dates, config);
        for (int i = 0; i < dates.size(); i++) {
            // The shift is measured in whole hours between input and output. With a range of -1 to
            // 1 and zero excluded, it must be exactly -1 or 1.
            long shift = ChronoUnit.HOURS.between(LocalDateTime.parse(dates.get(i), FORMAT), LocalDateTime.parse(run.out.get(i), FORMAT));
            assertNotEquals(0, shift);
            assertTrue(Math.abs(shift) <= 1, run.out.get(i));
        }
        // A second run with the same config must repeat every output.
        assertEquals(run.out, mask(dates, config).out);
    }

    @Test
    void validateRefusesZeroAndReversedRangesAndRollingYearsOrWholeCycles() {
        assertTrue(error("{'algorithm': 'Date Shift', 'minRange': 0, 'maxRange': 0}").contains("zero mask is not supported."));
        assertTrue(error("{'algorithm': 'Date Shift', 'minRange': 5, 'maxRange': 1}").contains("must be less than or equal"));
        assertTrue(error("{'algorithm': 'Date Shift', 'minRange': 1, 'maxRange': 2, 'unit': 'YEARS', 'roll': true}")
                .contains("roll is not allowed for unit 'years'."));
        // Rolling by 12 months brings every date back to itself, which is why this setting is
        // refused.
        assertTrue(error("{'algorithm': 'Date Shift', 'minRange': 12, 'maxRange': 12, 'unit': 'MONTHS', 'roll': true}")
                .contains("leaves values unchanged"));
    }
}
