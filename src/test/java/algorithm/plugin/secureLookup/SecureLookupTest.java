/*
 * Masks values with Secure Lookup instances configured from JSON files. It checks that each value
 * maps to a word of its lookup file in the requested case, that the 19 legacy instances mask from
 * their bundled files, and that validate refuses a missing file or hash method.
 */
package algorithm.plugin.secureLookup;

import static host.Run.error;
import static host.Run.file;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Run;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SecureLookupTest {

    @Test
    void masksTheValueBetweenItsWhitespaceWithTheCaseOfTheInput() {
        // The lookup words go into a temp file, and PRESERVE_INPUT makes each output take the case
        // of its input.
        String config = json("{'algorithm': 'Secure Lookup', 'name': 'SL', 'lookupFile': '" + file("Alpha\nBeta\nGamma\nDelta\n") + "',"
                + " 'maskedValueCase': 'PRESERVE_INPUT'}");
        List<String> out = mask(List.of("TEXAS", " texas\t", "Texas", "tExas", "   "), config).out;
        // Texas has mixed case, so its output is the word just as the file holds it.
        String value = out.get(2);
        assertTrue(List.of("Alpha", "Beta", "Gamma", "Delta").contains(value), value);
        // Inputs that differ only in case and surrounding whitespace pick the same word, and the
        // whitespace is put back around it: ' texas\t' gives a space, the lowered word and a tab,
        // and a blank value stays blank.
        assertEquals(List.of(value.toUpperCase(), " " + value.toLowerCase() + "\t", value, value, "   "), out);
        String caseSensitive = json("{'algorithm': 'Secure Lookup', 'name': 'SL case', 'lookupFile': '" + file("Alpha\nBeta\nGamma\nDelta\n")
                + "', 'inputCaseSensitive': true, 'maskedValueCase': 'ALL_LOWER', 'hashMethod': 'SHA256'}");
        List<String> lower = mask(List.of("Texas", "texas"), caseSensitive).out;
        assertTrue(lower.stream().allMatch(List.of("alpha", "beta", "gamma", "delta")::contains), lower.toString());
        // With inputCaseSensitive, Texas and texas count as different inputs and here land on
        // different words.
        assertNotEquals(lower.get(0), lower.get(1));
    }

    @Test
    void theLegacyInstancesMaskWithTheirBundledFiles() throws Exception {
        Run list = Run.run("", "list");
        String legacy = list.out.stream().filter(l -> l.startsWith("Secure Lookup")).findFirst().orElseThrow();
        // In the list output, the Secure Lookup line ends with ': ' followed by its instance names
        // joined by ', '.
        List<String> names = List.of(legacy.substring(legacy.indexOf(": ") + 2).split(", "));
        assertEquals(19, names.size());
        for (String name : names) {
            String lines;
            // Each name drops its first seven characters, such as 'Legacy ' in Legacy
            // LastNameLookup, which leaves the name of its bundled file.
            try (InputStream in = getClass().getResourceAsStream("/LegacyLookupFiles/" + name.substring(7) + ".txt")) {
                lines = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Run run = mask(List.of("Smith", "Smith"), name);
            assertTrue(lines.lines().anyMatch(run.out.get(0)::equals), name + ": " + run.out);
            assertEquals(run.out.get(0), run.out.get(1));
        }
        List<String> values = List.of("Smith", "Jones", "Brown", "Taylor", "Wilson", "Clark", "Lewis", "Young", "Hill", "Green");
        String key = "AAECAwQFBgcICQoLDA0ODw==";
        List<String> legacyOut = mask(values, "Legacy LastNameLookup", "--key", key).out;
        String sha = json("{'algorithm': 'Secure Lookup', 'name': 'SL SHA256', 'lookupFile': 'jar://file/LegacyLookupFiles/LastNameLookup.txt',"
                + " 'inputCaseSensitive': true, 'maskedValueCase': 'PRESERVE_LOOKUP_FILE', 'hashMethod': 'SHA256'}");
        // The file, key and case setting match the legacy instance, yet the output differs, so
        // SHA256 is not how the legacy instance hashes.
        assertNotEquals(mask(values, sha, "--key", key).out, legacyOut);
        List<String> upper = values.stream().map(String::toUpperCase).collect(Collectors.toList());
        // Upper-cased input changes the legacy output, so that instance is case sensitive.
        assertNotEquals(mask(upper, "Legacy LastNameLookup", "--key", key).out, legacyOut);
    }

    @Test
    void validateRefusesAMissingFileAndHashMethod() {
        assertTrue(error("{'algorithm': 'Secure Lookup'}").contains("Missing required field 'lookupFile'"));
        assertTrue(error("{'algorithm': 'Secure Lookup', 'lookupFile': 'x', 'hashMethod': null}").contains("hash method can not be null."));
    }
}
