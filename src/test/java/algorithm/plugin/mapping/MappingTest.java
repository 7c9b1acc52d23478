/*
 * Tests the Mapping algorithm against a database mapping set. Each test loads the set of a new,
 * uniquely named instance through the load-mapping command, then masks or reidentifies in later
 * runs with the same key. The checks cover one value per distinct input kept across runs,
 * reidentification, running out of free values, a key mismatch, a too-small column and validation.
 */
package algorithm.plugin.mapping;

import static host.Run.error;
import static host.Run.file;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Run;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Needs a PostgreSQL server: its JDBC URL comes in the system property mapping.url (run-tests.sh).
 */
class MappingTest {
    /**
     * JDBC URL for the mapping set. It is null when the property is absent, and loaded fails on
     * that.
     */
    private static final String URL = System.getProperty("mapping.url");
    /**
     * Key passed to every loading and masking run. A run with any other key is expected to fail.
     */
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODw==";
    /**
     * The set values: every masked output must come from this list.
     */
    private static final List<String> CITIES = List.of("Paris", "Rome", "Oslo", "Lima");

    /** A Mapping instance of its own, its set loaded with the values. */
    private static String loaded(String fields, List<String> values) {
        assertNotNull(URL, "mapping.url is not set: run the tests with run-tests.sh");
        // A random UUID in the name keeps each test's instance, and so its mapping state, apart
        // from the others.
        String config = json("{'algorithm': 'Mapping', 'name': 'Mapping " + UUID.randomUUID() + "', 'mappingSet': '" + URL + "'" + fields + "}");
        Run load = Run.run("", "load-mapping", config, file(String.join("\n", values) + "\n"), "--key", KEY);
        assertEquals(0, load.status, load.err);
        return config;
    }

    @Test
    void masksEachDistinctInputToItsOwnValueOfTheSetAgainInALaterRun() {
        // ignoreCharacters holds 45, the code of '-', so Bos-ton is treated as Boston.
        String config = loaded(", 'ignoreCharacters': [45]", CITIES);
        List<String> out = mask(List.of("Boston", "Denver", "Bos-ton", " Boston "), config, "--key", KEY).out;
        assertTrue(CITIES.containsAll(out), out.toString());
        assertNotEquals(out.get(0), out.get(1));
        // Bos-ton and the space-padded " Boston " both get the same value as Boston.
        assertEquals(List.of(out.get(0), out.get(0)), out.subList(2, 4));
        // A later run in reverse order gives each input its earlier value, so mappings persist
        // between runs rather than following input order.
        assertEquals(List.of(out.get(1), out.get(0)), mask(List.of("Denver", "Boston"), config, "--key", KEY).out);
    }

    @Test
    void reidentifyInALaterRunGivesBackTheInputs() {
        String config = loaded("", CITIES);
        List<String> tokens = mask(List.of("Boston", "Denver"), config, "--key", KEY).out;
        // The third value is a set member that neither token used, so it was never handed out as a
        // token.
        List<String> back = mask(List.of(tokens.get(0), tokens.get(1), CITIES.stream().filter(c -> !tokens.contains(c)).findFirst().get()),
                config, "--mode", "REIDENTIFY", "--key", KEY).out;
        assertEquals(List.of("Boston", "Denver", "ERROR: Attempting to reidentify a value that was not tokenized."), back);
    }

    @Test
    void inputsBeyondTheFreeValuesAreNonConformantAndTearDownCountsThem() {
        // Only two free values: Boston and Denver take them, and both Austin rows fail.
        String config = loaded("", List.of("Paris", "Rome"));
        Run run = mask(List.of("Boston", "Denver", "Austin", "Austin"), config, "--key", KEY);
        assertEquals(List.of("ERROR: Failed to map value. No free mappings are available.",
                "ERROR: Failed to map value. No free mappings are available."), run.out.subList(2, 4));
        // Austin fails twice but counts as one new mapping needed, since it is one distinct value.
        assertTrue(run.err.contains("Failed to mask 2 values because the supply of unmapped values has been exhausted."
                + " Exactly 1 new mapping values are required"), run.err);
    }

    @Test
    void anotherKeyFailsSetupAndLongValuesDoNotFitASmallColumn() {
        String config = loaded("", List.of("Paris"));
        // A different key cannot read the stored mappings, so the run ends with status 1.
        Run run = mask(List.of("Boston"), config, "--key", "AAAAAAAAAAAAAAAAAAAAAA==");
        assertEquals(1, run.status);
        assertTrue(run.err.contains("Unable to decrypt mappings. Encryption key for algorithm does not match mappings."), run.err);
        // With --column-size 4, the five-character Paris is too long.
        assertEquals(List.of("ERROR: Mapping output value exceeds maximum value length of 4 characters"),
                mask(List.of("Boston"), config, "--key", KEY, "--column-size", "4").out);
    }

    @Test
    void validateRefusesBadIgnoreCharactersAndMappingSetsAndTokenizingWithIgnoreCharacters() {
        assertTrue(error("{'algorithm': 'Mapping', 'mappingSet': 'jdbc:x', 'ignoreCharacters': [200]}")
                .contains("Ignore characters must be in the range of 0-127"));
        assertTrue(error("{'algorithm': 'Mapping', 'mappingSet': ''}").contains("Missing required field 'mappingSet'"));
        // Ignore characters are refused in TOKENIZE mode, though masking accepted the same setting
        // in the first test.
        assertTrue(error("{'algorithm': 'Mapping', 'mappingSet': 'jdbc:x', 'ignoreCharacters': [45]}", "--mode", "TOKENIZE")
                .contains("Cannot run tokenization/reidentification while the mapping algorithm is configured with ignore characters."));
    }
}
