/*
 * Tokenizes numbers with CM Numeric under a fixed key and reidentifies them. Signs, leading zeros,
 * decimal point, exponent and trailing fractional zeros are expected to stay, and the first
 * significant digit stays non-zero.
 */
package algorithm.plugin.characterMapping;

import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class NumericMappingTest {
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODw==";

    @Test
    void masksSignificantDigitsOnlyAndReidentifyRestoresThem() {
        List<String> input = List.of("-0012.3400E10", "1.25", "0.05", "1200", "7E-3", "0", "0.00", "", "abc");
        List<String> tokens = mask(input, "CM Numeric", "--mode", "TOKENIZE", "--key", KEY).out;
        assertTrue(tokens.get(0).matches("-00[1-9]\\d\\.\\d\\d00E10") && !tokens.get(0).equals(input.get(0)), tokens.get(0));
        assertTrue(tokens.get(2).matches("0\\.0[1-9]"), tokens.get(2));
        assertTrue(tokens.get(3).matches("[1-9]\\d{3}"), tokens.get(3));
        assertTrue(tokens.get(4).matches("[1-9]E-3"), tokens.get(4));
        for (int i = 0; i < 5; i++) {
            assertNotEquals(input.get(i), tokens.get(i));
        }
        // Values with no non-zero digit come back unchanged, as does the empty value, while abc
        // has no digits at all.
        assertEquals(List.of("0", "0.00", "", "ERROR: No digits present in input value"), tokens.subList(5, 9));
        // The errored abc is left out of the round trip.
        assertEquals(input.subList(0, 8), mask(tokens.subList(0, 8), "CM Numeric", "--mode", "REIDENTIFY", "--key", KEY).out);
    }
}
