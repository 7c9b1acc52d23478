/*
 * Masks strings with Segment Mapping instances read from JSON files. It checks that each segment
 * is masked by its type around ignored characters, that a tokenize run is undone by a later
 * reidentify run with the same key, and the messages validate gives for bad configurations.
 */
package algorithm.plugin.segmentMapping;

import static host.Run.error;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Run;

import java.util.List;

import org.junit.jupiter.api.Test;

class SegmentMappingTest {
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODw==";

    @Test
    void masksEachSegmentByItsTypeAroundIgnoredCharacters() {
        // ignoreCharacters holds code points, and 45 is '-'; the segments need 3 + 2 + 1 + 2 = 8
        // non-ignored characters.
        String config = json("{'algorithm': 'Segment Mapping', 'name': 'SM', 'ignoreCharacters': [45], 'segments': ["
                + "{'length': 3, 'segmentType': 'MASK_NUMERIC'}, {'length': 2, 'segmentType': 'MASK_ALPHANUMERIC'},"
                + " {'length': 1, 'segmentType': 'PRESERVE'}, {'length': 2, 'segmentType': 'CONSTANT', 'maskValues': 'ZZ'}]}");
        // '1-2' supplies 2 of the 8 characters, and '123-AB-X-QQ1' supplies 9.
        Run run = mask(List.of("123-Ab-X-QQ", "123-Ab-X-QQ", "1-2", "123-AB-X-QQ1", ""), config);
        String masked = run.out.get(0);
        // Digits stay digits, letters keep their case, PRESERVE keeps X, CONSTANT writes ZZ, and
        // the dashes stay in place.
        assertTrue(masked.matches("\\d{3}-[A-Z][a-z]-X-ZZ"), masked);
        assertNotEquals("123", masked.substring(0, 3));
        assertNotEquals('A', masked.charAt(4));
        assertNotEquals('b', masked.charAt(5));
        // The same input masks the same way within one run.
        assertEquals(masked, run.out.get(1));
        assertEquals("ERROR: Data provided is shorter than the defined segment.", run.out.get(2));
        assertEquals("ERROR: Cannot mask a string longer than the total maskable length configured.", run.out.get(3));
        assertEquals("", run.out.get(4));
    }

    @Test
    void tokenizeThenReidentifyInALaterRunRestoresTheInput() {
        // No ignore list is given, yet the dash and the space in the inputs are skipped, as the
        // restored input shows.
        String config = json("{'algorithm': 'Segment Mapping', 'name': 'SMT', 'autoIgnoreCharacters': true, 'segments': ["
                + "{'length': 4, 'segmentType': 'MASK_NUMERIC'}, {'length': 3, 'segmentType': 'MASK_ALPHANUMERIC'}]}");
        List<String> input = List.of("0042-a9Z", "9999 xyz", "1234-ABC");
        List<String> tokens = mask(input, config, "--mode", "TOKENIZE", "--key", KEY).out;
        assertNotEquals(input, tokens);
        // Reidentify is a separate Runner.run call, so only the key and the configuration tie the
        // tokens to their inputs.
        assertEquals(input, mask(tokens, config, "--mode", "REIDENTIFY", "--key", KEY).out);
    }

    @Test
    void aConfigurationThatCannotBeReversedIsRefusedForTokenization() {
        // inputValues 10-20 holds 11 values but maskValues 30-35 holds only 6, so the mapping
        // cannot be undone.
        assertTrue(error("{'algorithm': 'Segment Mapping', 'segments': [{'length': 2, 'segmentType': 'MASK_NUMERIC',"
                + " 'inputValues': '10-20', 'maskValues': '30-35'}]}", "--mode", "TOKENIZE").contains("is not reversible"));
    }

    @Test
    void validateRefusesBadSegments() {
        assertTrue(error("{'algorithm': 'Segment Mapping', 'segments': []}").contains("Must specify at least one segment."));
        // A numeric segment longer than 6 characters is refused.
        assertTrue(error("{'algorithm': 'Segment Mapping', 'segments': [{'length': 7, 'segmentType': 'MASK_NUMERIC'}]}")
                .contains("longer than 6 characters"));
        assertTrue(error("{'algorithm': 'Segment Mapping', 'segments': [{'length': 2, 'segmentType': 'PRESERVE'}]}")
                .contains("Must have at least one non-preserve segment."));
        // The constant 'A' is 1 character for a 2-character segment.
        assertTrue(error("{'algorithm': 'Segment Mapping', 'segments': [{'length': 2, 'segmentType': 'CONSTANT', 'maskValues': 'A'}]}")
                .contains("must be as long as the segment length"));
        assertTrue(error("{'algorithm': 'Segment Mapping', 'autoIgnoreCharacters': true, 'ignoreCharacters': [45],"
                + " 'segments': [{'length': 2, 'segmentType': 'MASK_NUMERIC'}]}").contains("at the same time"));
        // F comes after B, so the range runs backwards.
        assertTrue(error("{'algorithm': 'Segment Mapping', 'segments': [{'length': 2, 'segmentType': 'MASK_ALPHANUMERIC',"
                + " 'inputValues': 'F-B'}]}").contains("from smaller value to larger value"));
    }
}
