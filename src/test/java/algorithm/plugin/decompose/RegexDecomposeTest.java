/*
 * Tests Regex Decompose, which tries mask patterns in order and applies one action per capture
 * group, falling back to fallbackAction when nothing changes the value. The masking tests reuse
 * the shared PATTERNS list with a fallback, without one, and with requireMask off. Validation
 * covers bad regexes, action counts and action settings.
 */
package algorithm.plugin.decompose;

import static host.Run.error;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Run;

import java.util.List;

import org.junit.jupiter.api.Test;

class RegexDecomposeTest {
    /**
     * Three patterns: a four-group pattern with one action per group, runs of uppercase letters
     * redacted to XX, and digits preserved. Backslashes are doubled twice, once for Java and once
     * for the JSON text.
     */
    private static final String PATTERNS = "'maskPatterns': ["
            + "{'regex': '(\\\\d{3})-(\\\\d{4})-(\\\\w+)-(\\\\w+)', 'actions': [{'type': 'PRESERVE'},"
            + " {'type': 'APPLY_ALGORITHM', 'algorithm': 'plugin:Repeat First Digit'},"
            + " {'type': 'REDACT', 'redactCharacter': '*'}, {'type': 'TRUNCATE'}]},"
            + " {'regex': '[A-Z]+', 'actions': [{'type': 'REDACT', 'redactString': 'XX'}]},"
            + " {'regex': '(\\\\d+)', 'actions': [{'type': 'PRESERVE'}]}]";

    @Test
    void appliesTheActionsOfTheFirstPatternThatMasksAndTheFallback() {
        String config = json("{'algorithm': 'Regex Decompose', 'name': 'RD', " + PATTERNS + ","
                + " 'fallbackAction': {'type': 'REDACT', 'redactCharacter': '#'}}");
        Run run = mask(List.of("123-4567-abc-def", "  ABC ", "foo", "42"), config);
        assertEquals(0, run.status, run.err);
        // Traced: 123 is preserved, 4567 becomes 4444 through the plugin, abc is redacted to ***
        // and def is truncated. In "  ABC " only the letters are replaced. foo matches nothing,
        // and 42 matches only the preserving pattern, so both get the # fallback, one # per
        // character.
        assertEquals(List.of("123-4444-***-", "  XX ", "###", "##"), run.out);
    }

    @Test
    void withoutAFallbackValuesLeftUnmaskedAreNonConformantUnlessMaskIsNotRequired() {
        String required = json("{'algorithm': 'Regex Decompose', 'name': 'RD2', " + PATTERNS + "}");
        // Without a fallback, 42 matches but stays unchanged and foo matches nothing, so each
        // gives its own error text instead of a value.
        assertEquals(List.of("ERROR: One or more patterns matched but the associated action(s) failed to modify the input."
                + " No fallbackAction is defined", "ERROR: No pattern matched and no fallbackAction is defined"),
                mask(List.of("42", "foo"), required).out);
        String optional = json("{'algorithm': 'Regex Decompose', 'name': 'RD3', 'requireMask': false, " + PATTERNS + "}");
        // With requireMask false, an unchanged match is accepted as output, but a value with no
        // match is still an error.
        assertEquals(List.of("42", "ERROR: No pattern matched and no fallbackAction is defined"),
                mask(List.of("42", "foo"), optional).out);
    }

    @Test
    void validateRefusesBadRegexesAndActions() {
        assertTrue(error("{'algorithm': 'Regex Decompose', 'maskPatterns': [{'regex': '(', 'actions': [{'type': 'PRESERVE'}]}]}")
                .contains("Invalid regex for maskingPatterns[0].regex"));
        // Two groups with only one action are refused.
        assertTrue(error("{'algorithm': 'Regex Decompose', 'maskPatterns': [{'regex': '(a)(b)', 'actions': [{'type': 'PRESERVE'}]}]}")
                .contains("Regex group count 2 is too large for number of actions 1"));
        assertTrue(error("{'algorithm': 'Regex Decompose', 'maskPatterns': [{'regex': 'a', 'actions':"
                + " [{'type': 'REDACT', 'redactString': 'x', 'redactCharacter': 'y'}]}]}")
                .contains("Action maskPattern[0].action[0] of type REDACT must supply a value for exactly one"));
        assertTrue(error("{'algorithm': 'Regex Decompose', 'maskPatterns': [{'regex': 'a', 'actions': [{'type': 'APPLY_ALGORITHM'}]}]}")
                .contains("must supply a non-null AlgorithmReference"));
        // requireMask is not set in this config, yet the PRESERVE fallback is refused as if it
        // were.
        assertTrue(error("{'algorithm': 'Regex Decompose', 'maskPatterns': [{'regex': 'a', 'actions': [{'type': 'TRUNCATE'}]}],"
                + " 'fallbackAction': {'type': 'PRESERVE'}}").contains("Fallback action may not be PRESERVE when requireMask is set"));
    }
}
