/*
 * Tests Email masking in four ways: the bundled Email Unique instance, which hashes the name and
 * replaces the domain; the bundled Email SL instance, which draws names from a lookup file; a
 * configured instance that hands name and domain to other algorithm instances; and validation of
 * how each action's settings must fit together.
 */
package algorithm.plugin.email;

import static host.Run.error;
import static host.Run.file;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class EmailTest {

    @Test
    void emailUniqueHashesTheWholeAddress() {
        // The inputs cover a repeat, the same name with another domain, a value with no @, an
        // empty name, an empty domain and a blank string.
        List<String> out = mask(List.of("John.Smith@corp.com", "John.Smith@corp.com", "John.Smith@home.org", "bob", "@x.com", "joe@", " "),
                "Email Unique").out;
        // The name part is 52 characters of uppercase letters and digits 2 to 7, and the domain
        // becomes example.com.
        assertTrue(out.get(0).matches("[A-Z2-7]{52}@example\\.com"), out.get(0));
        assertEquals(out.get(0), out.get(1));
        // Only the first 52 characters are compared: a different domain must still change the
        // hashed name part.
        assertNotEquals(out.get(0).substring(0, 52), out.get(2).substring(0, 52));
        // Without an @, only the hashed part is output. An empty name gives just the domain, an
        // empty domain keeps the trailing @, and a blank value comes back unchanged.
        assertTrue(out.get(3).matches("[A-Z2-7]{52}"), out.get(3));
        assertEquals("@example.com", out.get(4));
        assertTrue(out.get(5).matches("[A-Z2-7]{52}@"), out.get(5));
        assertEquals(" ", out.get(6));
    }

    @Test
    void emailSlTakesTheNameFromTheBundledLookupFile() throws Exception {
        String names;
        // The lookup file is read from the test classpath to learn which names are valid outputs.
        try (InputStream in = getClass().getResourceAsStream("/EmailNameLookupFile.txt")) {
            names = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Both a full address and a value with no @ come back as a looked-up name at example.com.
        for (String email : mask(List.of("jane@corp.com", "bob"), "Email SL").out) {
            String name = email.replace("@example.com", "");
            assertTrue(names.lines().anyMatch(name::equals), email);
        }
    }

    @Test
    void applyAlgorithmMasksNameAndDomainWithOtherInstances() {
        // A Secure Lookup instance named Domains over a two-line file. It is passed with
        // --instance so the Email config can refer to it by name.
        String domains = json("{'algorithm': 'Secure Lookup', 'name': 'Domains', 'lookupFile': '" + file("a.example\nb.example\n") + "'}");
        String config = json("{'algorithm': 'Email', 'name': 'Email apply', 'nameAction': 'APPLY_ALGORITHM',"
                + " 'nameAlgorithm': 'x:CM Alpha-Numeric', 'domainAction': 'APPLY_ALGORITHM', 'domainAlgorithm': 'Domains'}");
        String masked = mask(List.of("jane.doe@corp.com"), config, "--instance", domains).out.get(0);
        // Each dot-separated name part keeps its length (jane becomes four letters, doe three),
        // and the domain becomes a.example or b.example.
        assertTrue(masked.matches("[a-z]{4}\\.[a-z]{3}@[ab]\\.example") && !masked.startsWith("jane"), masked);
    }

    @Test
    void validateRefusesSettingsThatDoNotFitTheActions() {
        // Shared prefix with a valid domain setup, so each check below fails only on the name
        // settings.
        String email = "{'algorithm': 'Email', 'domainAction': 'REPLACEMENT', 'domainReplacementString': 'example.com', ";
        assertTrue(error(email + "'nameAction': 'UNIQUE', 'nameLookupFile': 'x'}").contains("Name action UNIQUE must not supply a value"));
        assertTrue(error(email + "'nameAction': 'LOOKUP'}").contains("Name action LOOKUP must supply a value for nameLookupFile"));
        assertTrue(error(email + "'nameAction': 'LOOKUP', 'nameLookupFile': 'x', 'nameAlgorithm': 'y'}")
                .contains("must not supply a value for nameAlgorithm"));
        assertTrue(error(email + "'nameAction': 'APPLY_ALGORITHM'}").contains("must supply a value for nameAlgorithm"));
        // Without nameAction, the required-field error is expected.
        assertTrue(error("{'algorithm': 'Email', 'domainAction': 'REPLACEMENT'}").contains("Name action is a required field"));
        // A single space counts as empty for a REPLACEMENT domain.
        assertTrue(error("{'algorithm': 'Email', 'nameAction': 'UNIQUE', 'domainAction': 'REPLACEMENT', 'domainReplacementString': ' '}")
                .contains("must supply a non-null, non-empty value for domainReplacementString"));
        // An APPLY_ALGORITHM domain refuses even an empty replacement string.
        assertTrue(error("{'algorithm': 'Email', 'nameAction': 'UNIQUE', 'domainAction': 'APPLY_ALGORITHM', 'domainAlgorithm': 'x',"
                + " 'domainReplacementString': ''}").contains("must not supply a value for domainReplacementString"));
    }
}
