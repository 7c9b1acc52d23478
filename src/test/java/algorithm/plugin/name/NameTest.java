/*
 * Tests the Name algorithm through the bundled FirstName and LastName instances and through a
 * configured instance with its own particle files, case and length. The checks compare outputs
 * between inputs, because the masked names themselves are drawn from lookup files.
 */
package algorithm.plugin.name;

import static host.Run.error;
import static host.Run.file;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class NameTest {

    @Test
    void firstNameKeepsTheCaseOfTheInputAndInitialsStayInitials() {
        // The inputs are grouped by what must match: case variants of John, two initials, accented
        // and plain Adrian, and spaced and unspaced Mary-Ann.
        List<String> out = mask(List.of("John", "JOHN", "john", "J.", "j", "Adrián", "Adrian", "Mary - Ann", "Mary-Ann"), "FirstName").out;
        assertEquals(out.get(0).toUpperCase(), out.get(1));
        assertEquals(out.get(0).toLowerCase(), out.get(2));
        // An uppercase initial with a period stays in that form, and a one-letter lowercase name
        // stays a single lowercase letter.
        assertTrue(out.get(3).matches("[A-Z]\\."), out.get(3));
        assertTrue(out.get(4).matches("[a-z]"), out.get(4));
        // By default the accent is ignored, so Adrián and Adrian get the same name.
        assertEquals(out.get(5), out.get(6));
        assertEquals(out.get(7), out.get(8));
        assertNotEquals("John", out.get(0));
    }

    @Test
    void lastNameRemovesTheBundledParticles() throws IOException {
        // The particles van, der and VAN are dropped wherever they stand, so all three inputs give
        // the same name as Berg.
        List<String> out = mask(List.of("van der Berg", "Berg", "Berg VAN", "Miller", "Lopez"), "LastName").out;
        assertEquals(out.get(1), out.get(0));
        assertEquals(out.get(1), out.get(2));
        // Every output must be a line of the bundled last-name file, read by a path relative to
        // the working directory.
        assertTrue(Files.readAllLines(Path.of("src/main/resources/LastNameLookupFile.txt")).containsAll(out), out.toString());
    }

    @Test
    void aConfiguredInstancePreservesParticlesAndAppliesItsCaseAndLength() {
        String config = json("{'algorithm': 'Name', 'name': 'Surname', 'lookupFile': 'jar://file/LastNameLookupFile.txt',"
                + " 'particlesToPreserveFile': '" + file("mac\nde\n") + "', 'particlesToRemoveFile': '" + file("von\n") + "',"
                + " 'maskedValueCase': 'ALL_UPPER', 'maxLengthOfMaskedName': 6, 'filterAccent': false, 'inputCaseSensitive': true}");
        List<String> out = mask(List.of("mac Donald", "Donald", "de Mac von Donald", "Muller", "muller", "Müller"), config).out;
        // mac is kept in front of the masked Donald, and the result is cut to 6 characters.
        assertEquals(("mac " + out.get(1)).substring(0, 6), out.get(0));
        assertTrue(out.get(1).matches("[A-Z]{1,6}"), out.get(1));
        // The preserved particle de stays as the prefix.
        assertTrue(out.get(2).startsWith("de "), out.get(2));
        assertTrue(out.stream().allMatch(s -> s.length() <= 6), out.toString());
        assertNotEquals(out.get(3), out.get(4));
        assertNotEquals(out.get(3), out.get(5));
    }

    @Test
    void validateRefusesMissingFilesAndNegativeLengths() {
        assertTrue(error("{'algorithm': 'Name'}").contains("Missing required field 'lookupFile'"));
        assertTrue(error("{'algorithm': 'Name', 'lookupFile': 'x', 'maxLengthOfMaskedName': -1}").contains("can't be negative number"));
        // An explicit null for maskedValueCase is refused.
        assertTrue(error("{'algorithm': 'Name', 'lookupFile': 'x', 'maskedValueCase': null}").contains("shouldn't be configured as null"));
    }
}
