/*
 * Checks Repeat First Digit on the four layouts it accepts, of 4, 9, 10 and 14 characters after
 * trimming, and its ERROR lines for other lengths and for non-digits.
 */
package algorithm.plugin.repeatFirstDigit;

import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class RepeatFirstDigitTest {

    @Test
    void repeatsTheFirstDigitInItsFourFormats() {
        // A blank value comes back unchanged rather than as an ERROR line.
        assertEquals(List.of("1111", "ABCDE5555", "12345-6666", "ABCDE7777", "   "),
                mask(List.of(" 0123 ", "ABCDE5678", "12345-6789", "ABCDE7890FGHIJ", "   "), "Repeat First Digit").out);
    }

    @Test
    void otherFormatsAreNonConformant() {
        assertEquals(List.of("ERROR: Input does not conform to an expected format", "ERROR: Input does not conform to an expected format",
                "ERROR: Input contains non-numeric character(s)"),
                mask(List.of("12345", "1234567890", "12a4"), "Repeat First Digit").out);
    }
}
