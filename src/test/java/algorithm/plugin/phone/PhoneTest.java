/*
 * Masks phone numbers with the Phone US and Phone Unique instances through the runner's mask
 * command, then checks the pattern of each output line and the ERROR lines for values that are too
 * long or have no digits.
 */
package algorithm.plugin.phone;

import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class PhoneTest {

    @Test
    void phoneUsMapsTheLastFourDigitsAndWritesFiveFiveFiveBeforeThem() {
        List<String> out = mask(List.of("(415) 867-5309", "+1.415.867.5309", "12"), "Phone US").out;
        // Example: the exchange 867 becomes 555 and 5309 becomes four other digits, while the area
        // code and the punctuation stay as they were.
        assertTrue(out.get(0).matches("\\(415\\) 555-\\d{4}") && !out.get(0).endsWith("5309"), out.get(0));
        assertTrue(out.get(1).matches("\\+1\\.415\\.555\\.\\d{4}") && !out.get(1).endsWith("5309"), out.get(1));
        // Two digits are still masked, not refused.
        assertTrue(out.get(2).matches("\\d\\d") && !out.get(2).equals("12"), out.get(2));
    }

    @Test
    void phoneUniqueMapsTheLastSevenDigits() {
        List<String> out = mask(List.of("(415) 867-5309", "(415) 555-5309", "(415) 123-5309"), "Phone Unique").out;
        for (String masked : out) {
            assertTrue(masked.matches("\\(415\\) \\d{3}-\\d{4}"), masked);
        }
        assertNotEquals("867-5309", out.get(0).substring(6));
        // The inputs share 5309 but differ in the three digits before it, so three distinct
        // outputs show that those digits feed the mapping.
        assertEquals(3, new HashSet<>(out).size(), out.toString());
    }

    @Test
    void tooLongAndDigitLessValuesAreNonConformant() {
        assertEquals(List.of("ERROR: Value of length 31 exceeds the maximum length 30.",
                "ERROR: Cannot mask phone number, reason - the input does not contain any digits.", " "),
                mask(List.of("1234567890123456789012345678901", "call me", " "), "Phone US").out);
    }
}
