/*
 * Masks with the Data Cleansing algorithm using lookup files written by the Run helpers, then
 * checks setup failures and validation messages.
 */
package algorithm.plugin.dataCleansing;

import static host.Run.error;
import static host.Run.file;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataCleansingTest {

    @Test
    void replacesValuesFoundInTheLookupFileAndLeavesOthers() throws Exception {
        // Exercises cleanString and createReplacementMap: the byte-order mark and the trailing
        // space after az=AZ are dropped, CRLF and blank lines are handled, and Ariz=XX loses to
        // the earlier Ariz=AZ.
        String lookup = file("\uFEFFAriz=AZ\r\naz=AZ \r\n\r\nArizona=AZ\nAriz=XX\nCalif=CA\n");
        String config = json("{'algorithm': 'Data Cleansing', 'name': 'DC', 'lookupFile': '" + lookup + "', 'caseSensitive': false}");
        // Lookups ignore case and surrounding spaces, yet a value that is not found, Texas with
        // its space, is returned exactly.
        assertEquals(List.of("AZ", "AZ", "AZ", "Texas ", "CA", ""), mask(List.of(" ariz ", "AZ", "ARIZONA", "Texas ", "calif", ""), config).out);
        String exact = json("{'algorithm': 'Data Cleansing', 'name': 'DC exact', 'lookupFile': '" + file("Ariz->AZ\n") + "',"
                + " 'delimiter': '->', 'trimWhitespace': false}");
        // With trimming off and case-sensitive matching by default, only the exact Ariz is
        // replaced.
        assertEquals(List.of("AZ", "ariz", " Ariz"), mask(List.of("Ariz", "ariz", " Ariz"), exact).out);
    }

    @Test
    void aLineWithoutTheDelimiterOrABadEncodingFailsSetup() throws Exception {
        String lookup = file("Ariz=AZ\nArizona\n");
        // Line numbers count from 1 and include the first line.
        assertTrue(error("{'algorithm': 'Data Cleansing', 'name': 'DC bad line', 'lookupFile': '" + lookup + "'}")
                .contains("Lookup file " + lookup + " line 2 has no delimiter \"=\""));
        // Holds a byte that is not valid UTF-8, so verifyEncoding fails.
        Path latin1 = Files.write(Files.createTempFile("latin1", ".txt"), new byte[] {'M', (byte) 0xFC, '=', 'M'});
        latin1.toFile().deleteOnExit();
        assertTrue(error("{'algorithm': 'Data Cleansing', 'name': 'DC latin1', 'lookupFile': '" + latin1 + "'}")
                .contains("Failed to read lookup file " + latin1 + ": The file is not UTF-8 encoded"));
    }

    @Test
    void validateRefusesAMissingFileAndBadDelimiters() {
        assertTrue(error("{'algorithm': 'Data Cleansing'}").contains("Missing required field 'lookupFile'"));
        assertTrue(error("{'algorithm': 'Data Cleansing', 'lookupFile': 'x', 'delimiter': ''}")
                .contains("delimiter string length 0 is out of range 1 - 50"));
        assertTrue(error("{'algorithm': 'Data Cleansing', 'lookupFile': 'x', 'delimiter': null}").contains("delimiter cannot be null"));
    }
}
