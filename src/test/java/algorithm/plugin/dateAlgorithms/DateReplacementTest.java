/*
 * Checks Date Replacement through the host runner: a configured instance masks a few date strings,
 * and validation refuses bad bounds. The masking test relies on repeatability, since the same
 * input must give the same output within one run, and on the unit clearing the time below it.
 */
package algorithm.plugin.dateAlgorithms;

import static host.Run.error;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Run;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

class DateReplacementTest {
    /**
     * Every masked value is parsed with this pattern, so output in any other layout makes the
     * parse throw before any assertion runs.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Test
    void replacesWithADateInRangeTruncatedToTheUnitTheSameForTheSameInput() {
        String config = json("{'algorithm': 'Date Replacement', 'name': 'DR', 'unit': 'DAYS',"
                + " 'minDate': '2000-01-01 00:00:00', 'maxDate': '2000-12-31 00:00:00'}");
        // The first and third rows are identical, to test repeatability. The second lies outside
        // the range (1999) yet must still land inside it, and the fourth is empty.
        Run run = mask(List.of("2020-05-05 10:11:12", "1999-01-01 23:00:00", "2020-05-05 10:11:12", ""), config);
        assertEquals(0, run.status, run.err);
        // Only the first three rows are parsed here, because parsing the empty fourth row would
        // throw.
        for (String out : run.out.subList(0, 3)) {
            LocalDateTime date = LocalDateTime.parse(out, FORMAT);
            assertFalse(date.isBefore(LocalDateTime.of(2000, 1, 1, 0, 0)) || date.isAfter(LocalDateTime.of(2000, 12, 31, 0, 0)));
            // With unit DAYS each replacement falls at midnight, so 2020-05-05 10:11:12 must not
            // keep its 10:11:12.
            assertEquals(LocalTime.MIDNIGHT, date.toLocalTime());
        }
        assertEquals(run.out.get(0), run.out.get(2));
        assertEquals("", run.out.get(3));
    }

    @Test
    void validateRefusesMissingReversedAndUnalignedBounds() {
        assertTrue(error("{'algorithm': 'Date Replacement', 'maxDate': '2000-01-01 00:00:00'}")
                .contains("minimum date cannot be null."));
        assertTrue(error("{'algorithm': 'Date Replacement', 'minDate': '2001-01-01 00:00:00', 'maxDate': '2000-01-01 00:00:00'}")
                .contains("minimum date must be less than or equal to maximum date."));
        // HOURS with a minimum of 10:30 is refused because the minutes below the unit are not
        // zero.
        assertTrue(error("{'algorithm': 'Date Replacement', 'unit': 'HOURS',"
                + " 'minDate': '2000-01-01 10:30:00', 'maxDate': '2001-01-01 00:00:00'}").contains("set to 0"));
    }
}
