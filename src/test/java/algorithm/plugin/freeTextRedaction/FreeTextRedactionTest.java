/*
 * Tests Free Text Redaction in two modes. As a deny list, words from a lookup file and regex
 * matches are replaced by their redact values. As an allow list, only words matching a regex are
 * kept. Validation and setup checks cover missing pieces, bad or too many regexes, and an empty
 * lookup file.
 */
package algorithm.plugin.freeTextRedaction;

import static host.Run.error;
import static host.Run.file;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class FreeTextRedactionTest {

    @Test
    void denyListRedactsLookupWordsAndRegexMatchesKeepingPunctuationAndSpaces() {
        String config = json("{'algorithm': 'Free Text Redaction', 'name': 'FTR', 'isDenyList': true,"
                + " 'lookupFile': '" + file("John\nNew York\n") + "', 'lookupFileRedactValue': '[NAME]',"
                + " 'regularExpressions': [{'patternString': '\\\\d{3}-\\\\d{4}'}], 'regExRedactValue': '[PHONE]'}");
        // Traced: John and York are redacted as lookup words, even though the file holds New York,
        // and 555-1234 matches the regex. Parentheses, double spaces, trailing spaces and the
        // exclamation mark all survive, and an all-space line is returned as is.
        assertEquals(List.of("Call ([NAME]) at [PHONE],  in [NAME]!  ", "   "),
                mask(List.of("Call (John) at 555-1234,  in York!  ", "   "), config).out);
    }

    @Test
    void allowListKeepsOnlyMatchedWords() {
        String config = json("{'algorithm': 'Free Text Redaction', 'name': 'FTR allow', 'isDenyList': false,"
                + " 'regularExpressions': [{'patternString': '[a-z]+'}], 'regExRedactValue': 'XXX'}");
        // World and 42 do not match the lowercase pattern, so each becomes XXX. hello, again and
        // the punctuation are kept.
        assertEquals(List.of("hello XXX XXX again!"), mask(List.of("hello World 42 again!"), config).out);
    }

    @Test
    void validateAndSetupRefuseIncompleteConfigurations() {
        String ftr = "{'algorithm': 'Free Text Redaction', ";
        assertTrue(error(ftr + "'isDenyList': true}").contains("Both a lookup file and a list of regExes are missing."));
        assertTrue(error(ftr + "'regularExpressions': [{'patternString': 'a'}]}").contains("Redact value for regular expressions is missing"));
        assertTrue(error(ftr + "'lookupFile': 'x'}").contains("Redact value for lookup words is missing"));
        assertTrue(error(ftr + "'regularExpressions': [{'patternString': '('}], 'regExRedactValue': 'X'}")
                .contains("Exception occurred during compiling a regex pattern: ("));
        // 51 copies, one more than the allowed 50.
        String many = String.join(",", Collections.nCopies(51, "{'patternString': 'a'}"));
        assertTrue(error(ftr + "'regularExpressions': [" + many + "], 'regExRedactValue': 'X'}").contains("should not exceed 50"));
        // A lookup file holding only a line break counts as empty.
        assertTrue(error(ftr + "'name': 'FTR empty', 'lookupFile': '" + file("\n") + "', 'lookupFileRedactValue': 'X'}")
                .contains("The lookup file is empty and the list of regExes is missing"));
    }
}
