/*
 * Runs the Binary Lookup algorithm through the Run host helpers: first masking with two lookup
 * files, then configurations that validation must refuse. Outputs are compared with the Base64 of
 * the text each file was made from.
 */
package algorithm.plugin.binaryLookup;

import static host.Run.error;
import static host.Run.file;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Run;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BinaryLookupTest {

    /**
     * The expected output for a file made from s is the Base64 of its UTF-8 bytes.
     */
    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void masksEachValueToTheBytesOfOneFileChosenByTheKeyedHash() throws IOException {
        String config = json("{'algorithm': 'Binary Lookup', 'name': 'BL',"
                + " 'lookupFiles': ['" + file("alpha") + "', '" + file("beta") + "']}");
        // Nine distinct values so that both files get picked, a repeated 1 that must get the same
        // file as the first, and an empty value that must stay empty.
        List<String> values = List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "1", "");
        Run run = mask(values, config);
        assertEquals(0, run.status, run.err);
        Set<String> files = Set.of(base64("alpha"), base64("beta"));
        assertTrue(files.containsAll(run.out.subList(0, 10)), run.out.toString());
        assertEquals(files, new HashSet<>(run.out.subList(0, 9)));
        assertEquals(run.out.get(0), run.out.get(9));
        assertEquals("", run.out.get(10));
        // A directory given as a lookup file cannot be read, and masking reports the operating
        // system's error text.
        String unreadable = json("{'algorithm': 'Binary Lookup', 'name': 'BL dir', 'lookupFiles': ['"
                + Files.createTempDirectory("masking") + "']}");
        assertTrue(mask(List.of("1"), unreadable).err.contains("Is a directory"));
    }

    @Test
    void validateRefusesMissingEmptyTooManyAndRemoteFiles() {
        // Fifty-one copies of one file, one over the limit of fifty in the expected message.
        String tooMany = String.join(",", Collections.nCopies(51, "'" + file("x") + "'"));
        assertTrue(error("{'algorithm': 'Binary Lookup'}").contains("Missing required field 'lookupFiles'"));
        assertTrue(error("{'algorithm': 'Binary Lookup', 'lookupFiles': []}").contains("no replacement files"));
        assertTrue(error("{'algorithm': 'Binary Lookup', 'lookupFiles': [" + tooMany + "]}")
                .contains("Cannot upload more than 50 files"));
        assertTrue(error("{'algorithm': 'Binary Lookup', 'lookupFiles': ['https://example.com/a.bin']}")
                .contains("http/https"));
    }
}
