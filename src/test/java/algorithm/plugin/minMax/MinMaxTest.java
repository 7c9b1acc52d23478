/*
 * Tests MinMax Number and MinMax Date, which clamp values into a configured range and use a
 * default for input they cannot read. Validation of missing and reversed bounds is also checked.
 */
package algorithm.plugin.minMax;

import static host.Run.error;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MinMaxTest {

    @Test
    void minMaxNumberClampsIntoTheRangeAndUsesTheFallbackForUnreadableInput() {
        String config = json("{'algorithm': 'MinMax Number', 'name': 'MMN', 'minValue': 10, 'maxValue': 20,"
                + " 'nonConformingDataDefaultValue': '15'}");
        // 5 rises to 10 and 25.1 falls to 20. 12.50 is in range and keeps its text, twelve gets
        // the default 15, and the empty value stays empty.
        assertEquals(List.of("10", "20", "12.50", "15", ""), mask(List.of("5", "25.1", "12.50", "twelve", ""), config).out);
    }

    @Test
    void minMaxDateClampsIntoTheRangeAndUsesTheFallbackForUnreadableInput() {
        String config = json("{'algorithm': 'MinMax Date', 'name': 'MMD', 'minDate': '2000-01-01 00:00:00',"
                + " 'maxDate': '2010-01-01 00:00:00', 'nonConformingDataDefaultValue': '2005-01-01 00:00:00'}");
        // Dates just outside each bound snap to that bound, and the one inside is kept. A date
        // without a time part is not read and gets the default.
        assertEquals(List.of("2000-01-01 00:00:00", "2010-01-01 00:00:00", "2003-04-05 06:07:08", "2005-01-01 00:00:00"),
                mask(List.of("1999-12-31 23:59:59", "2010-01-01 00:00:01", "2003-04-05 06:07:08", "2003-04-05"), config).out);
    }

    @Test
    void validateRefusesMissingAndReversedBounds() {
        // Only minValue is given.
        assertTrue(error("{'algorithm': 'MinMax Number', 'minValue': 1}").contains("A minimum or a maximum value for a Number range is missing"));
        assertTrue(error("{'algorithm': 'MinMax Number', 'minValue': 2, 'maxValue': 1}").contains("greater than or equal"));
        assertTrue(error("{'algorithm': 'MinMax Date', 'minDate': '2001-01-01 00:00:00', 'maxDate': '2000-01-01 00:00:00'}")
                .contains("A maximum Date must be greater than or equal to a minimum Date"));
    }
}
