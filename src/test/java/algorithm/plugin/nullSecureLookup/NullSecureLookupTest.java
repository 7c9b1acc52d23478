/*
 * Expects the Null Secure Lookup instance to turn every input line, empty or not, into an empty
 * output line.
 */
package algorithm.plugin.nullSecureLookup;

import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class NullSecureLookupTest {

    @Test
    void everyValueBecomesNull() {
        assertEquals(List.of("", "", ""), mask(List.of("secret", "", "42"), "Null Secure Lookup").out);
    }
}
