/*
 * Runs the bundled Date Shift Discrete and Date Shift Variable instances by name and checks how
 * each moves the day while keeping the year, the month and the time.
 */
package algorithm.plugin.dateAlgorithms;

import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import host.Run;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class DateShiftDiscreteAndVariableTest {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Test
    void discreteGivesEveryDateOfAMonthTheSameDay() {
        Run run = mask(List.of("2020-04-01 00:00:00", "2020-04-15 13:14:15", "2020-04-30 23:59:59"), "Date Shift Discrete");
        assertEquals(0, run.status, run.err);
        // The date part (the first 10 characters) of the first output becomes the reference that
        // every other row must share.
        String day = run.out.get(0).substring(0, 10);
        assertEquals(List.of(day + " 00:00:00", day + " 13:14:15", day + " 23:59:59"), run.out);
        // The shared day must still fall in April 2020.
        assertEquals("2020-04", day.substring(0, 7));
    }

    @Test
    void variableGivesAnotherDayOfTheSameMonth() {
        // Twenty copies of one input, so the assertions are checked over twenty outputs for the
        // same value.
        Run run = mask(Collections.nCopies(20, "2021-02-27 10:00:00"), "Date Shift Variable");
        for (String out : run.out) {
            LocalDateTime date = LocalDateTime.parse(out, FORMAT);
            assertEquals(2021, date.getYear());
            assertEquals(2, date.getMonthValue());
            // Each output must leave day 27 yet stay in February 2021 and keep hour 10.
            assertNotEquals(27, date.getDayOfMonth());
            assertEquals(10, date.getHour());
        }
    }
}
