/*
 * Tests the bundled FullName instance, which splits a full name into first names and a last name
 * and masks them with the FirstName and LastName instances. The helpers mask one name with each of
 * those, so the expected full-name output can be built from its parts. Other tests cover the
 * length limit and validation.
 */
package algorithm.plugin.name;

import static host.Run.error;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class FullNameTest {

    /**
     * The comparisons below only work because the same input gives the same output in separate
     * runs.
     */
    private static String first(String name) {
        return mask(List.of(name), "FirstName").out.get(0);
    }

    private static String last(String name) {
        return mask(List.of(name), "LastName").out.get(0);
    }

    @Test
    void chainsTheFirstNameAndLastNameInstances() {
        List<String> out = mask(List.of("Smith, John Paul", "John Paul Smith", "Anna Maria van der Berg", "Smith", "Mary - Ann O'Neil"),
                "FullName").out;
        // With a comma, the last name comes first: Smith, John Paul keeps that order and
        // separator.
        assertEquals(last("Smith") + ", " + first("John") + " " + first("Paul"), out.get(0));
        assertEquals(first("John") + " " + first("Paul") + " " + last("Smith"), out.get(1));
        // van der Berg is kept as one last name.
        assertEquals(first("Anna") + " " + first("Maria") + " " + last("van der Berg"), out.get(2));
        assertEquals(last("Smith"), out.get(3));
        // The spaced hyphen is closed up to Mary-Ann before masking.
        assertEquals(first("Mary-Ann") + " " + last("O'Neil"), out.get(4));
    }

    @Test
    void trimsToTheMaximumLengthByAbbreviatingFirstNamesFirst() {
        String config = json("{'algorithm': 'FullName', 'name': 'Short name', 'maxLengthOfMaskedName': 14}");
        // With a limit of 14, the first names shrink to initials with a period while the last name
        // is kept whole.
        assertEquals(first("John").charAt(0) + ". " + first("Paul").charAt(0) + ". " + last("Smith"),
                mask(List.of("John Paul Smith"), config).out.get(0));
    }

    @Test
    void validateRefusesReservedSeparatorsAndFirstNameCounts() {
        assertTrue(error("{'algorithm': 'FullName', 'lastNameSeparators': ['-']}").contains("can't contain reserved characters"));
        assertTrue(error("{'algorithm': 'FullName', 'maxNumberFirstNames': 5}").contains("out of the allowed range [1-4]"));
    }
}
