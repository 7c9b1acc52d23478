/*
 * Runs the Character Mapping algorithm through the Run host helpers, with named presets and with
 * JSON configurations. The tests check that characters keep their group and case, and that
 * preserved ranges, leading zeros and the minimum of masked positions apply. They also check that
 * tokenize matches mask and reidentify inverts it under one key, that another key changes the
 * result, and which settings validation refuses.
 */
package algorithm.plugin.characterMapping;

import static host.Run.error;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Run;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class CharacterMappingTest {
    /**
     * Keys passed with --key; the tests need only that the two differ.
     */
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODw==";
    private static final String OTHER_KEY = "Dw4NDAsKCQgHBgUEAwIBAA==";

    @Test
    void cmAlphaNumericMapsWithinEachGroupKeepingCase() {
        Run run = mask(List.of("John Smith 123", "JOHN SMITH 123", "Élodie Дмитрий", ""), "CM Alpha-Numeric");
        String john = run.out.get(0);
        assertTrue(john.matches("[A-Z][a-z]{3} [A-Z][a-z]{4} \\d{3}"), john);
        assertNotEquals("John Smith 123", john);
        // A case-insensitive mapping moves each character by its lower-case form and restores
        // upper case afterwards, so the all-capitals input masks to the first result in capitals.
        assertEquals(john.toUpperCase(), run.out.get(1));
        String accented = run.out.get(2);
        // É sits at index 0 and Д at index 7; each must map to position 33 or later of its group,
        // while the letters after É stay within a to z and those after Д map below 33.
        assertTrue(CharacterMapping.ACCENTED_GROUP.indexOf(accented.charAt(0)) >= 33, accented);
        assertTrue(accented.substring(1, 6).chars().allMatch(c -> c >= 'a' && c <= 'z'), accented);
        assertTrue(CharacterMapping.CYRILLIC_GROUP.indexOf(accented.charAt(7)) >= 33, accented);
        assertTrue(accented.substring(8).chars().allMatch(c -> CharacterMapping.CYRILLIC_GROUP.indexOf(c) < 33), accented);
        assertEquals("", run.out.get(3));
    }

    @Test
    void cmDigitsGivesEachValueOfALengthItsOwnResult() {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            values.add(String.format("%02d-", i));
        }
        List<String> out = mask(values, "CM Digits").out;
        // The hundred values of one shape must give a hundred different outputs, none equal to its
        // input.
        assertEquals(100, new HashSet<>(out).size());
        for (int i = 0; i < 100; i++) {
            assertTrue(out.get(i).matches("\\d\\d-"));
            assertNotEquals(values.get(i), out.get(i));
        }
    }

    @Test
    void preservesRangesCountedOverMaskableCharactersAndRequiresTheMinimum() {
        String config = json("{'algorithm': 'Character Mapping', 'name': 'CM ranges', 'characterGroups': ['abc', '[0-9]'],"
                + " 'caseSensitive': true, 'minMaskedPositions': 3, 'preserveRanges': [{'start': 0, 'length': 1},"
                + " {'start': 0, 'length': 2, 'direction': 'REVERSE'}]}");
        // Case sensitive, with groups abc and the digits: in a-1234-bc the forward range keeps a
        // and the reverse range keeps b and c, so four digits are masked; in xa12cx the x is not
        // maskable, so a, 2 and c are kept and only 1 is masked, below the minimum of 3; blanks
        // come back unchanged; A is not in abc, so nothing is masked.
        Run run = mask(List.of("a-1234-bc", "xa12cx", "   ", "A"), config);
        assertTrue(run.out.get(0).matches("a-[0-9]{4}-bc") && !run.out.get(0).equals("a-1234-bc"), run.out.get(0));
        assertEquals(List.of("ERROR: Only 1 characters masked in value (at least 3 required)", "   ",
                "ERROR: Only 0 characters masked in value (at least 3 required)"), run.out.subList(1, 4));
        String zeros = json("{'algorithm': 'Character Mapping', 'name': 'CM zeros', 'characterGroups': ['[0-9]'],"
                + " 'preserveLeadingZeros': true}");
        String masked = mask(List.of("0-0412"), zeros).out.get(0);
        // Both zeros before the 4 count as leading zeros across the hyphen and stay; the digit
        // after them must not become 0.
        assertTrue(masked.startsWith("0-0") && masked.charAt(3) != '0', masked);
    }

    @Test
    void reidentifyInALaterRunRestoresWhatMaskAndTokenizeMade() {
        String config = json("{'algorithm': 'Character Mapping', 'name': 'CM reid', 'characterGroups': ['[a-zA-Z]', '[0-9]']}");
        List<String> input = List.of("Jane Doe 42", "x", "ZZZ-999");
        List<String> masked = mask(input, config, "--key", KEY).out;
        assertEquals(masked, mask(input, config, "--mode", "TOKENIZE", "--key", KEY).out);
        assertEquals(input, mask(masked, config, "--mode", "REIDENTIFY", "--key", KEY).out);
        // The class matches every character except digits and whitespace; parse leaves out
        // surrogate code units, and the check below expects none in the output.
        String nonDigits = json("{'algorithm': 'Character Mapping', 'name': 'NonDigits', 'characterGroups': ['[^0-9\\\\s]'],"
                + " 'caseSensitive': true}");
        List<String> ascii = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            // Cycles through the 94 printable ASCII characters from ! to ~, followed by the index.
            ascii.add("value " + (char) ('!' + i % 94) + i);
        }
        List<String> maskedAscii = mask(ascii, nonDigits, "--key", KEY).out;
        assertTrue(maskedAscii.stream().flatMapToInt(String::chars).noneMatch(c -> Character.isSurrogate((char) c)));
        assertEquals(ascii, mask(maskedAscii, nonDigits, "--mode", "REIDENTIFY", "--key", KEY).out);
    }

    @Test
    void anotherKeyUnderTheSameNameGivesAnotherMapping() {
        List<String> digits = List.of("0123456789");
        assertNotEquals(mask(digits, "CM Digits", "--key", KEY).out, mask(digits, "CM Digits", "--key", OTHER_KEY).out);
    }

    @Test
    void validateRefusesBadGroupsAndOptions() {
        String cm = "{'algorithm': 'Character Mapping', ";
        assertTrue(error(cm + "'characterGroups': []}").contains("At least one character group is required."));
        assertTrue(error(cm + "'characterGroups': ['[q]'], 'caseSensitive': true}").contains("must hold at least two characters."));
        assertTrue(error(cm + "'characterGroups': ['[a-']}").contains("Invalid character group regex"));
        assertTrue(error(cm + "'characterGroups': ['123', '345']}").contains("Character '3' appears more than once"));
        // Code units are tried in ascending order, so C comes before a and is the first whose
        // lower case is missing; the default is case insensitive.
        assertTrue(error(cm + "'characterGroups': ['[a-bC-D]']}").contains("must hold both cases of 'C'"));
        assertTrue(error(cm + "'characterGroups': ['[a-bA-B]'], 'caseSensitive': true, 'minMaskedPositions': -1}")
                .contains("minMaskedPositions must not be negative."));
        assertTrue(error(cm + "'characterGroups': ['[0-9]'], 'preserveLeadingZeros': true, 'preserveRanges': [{'start': 0, 'length': 1}]}")
                .contains("may not be used simultaneously"));
        assertTrue(error(cm + "'characterGroups': ['[1-9]'], 'preserveLeadingZeros': true}").contains("only be used when '0' is masked"));
        // The first range covers positions 0 to 2, so a range starting at 2 overlaps it.
        assertTrue(error(cm + "'characterGroups': ['[0-9]'], 'preserveRanges': [{'start': 0, 'length': 3}, {'start': 2, 'length': 1}]}")
                .contains("overlaps a previously defined FORWARD range"));
        assertTrue(error(cm + "'characterGroups': ['[0-9]'], 'preserveLeadingZeros': true}", "--mode", "TOKENIZE")
                .contains("Cannot run tokenization/reidentification while the algorithm is configured to preserve leading zeros."));
        assertTrue(error(cm + "'characterGroups': ['[0-9]']}", "--mode", "NONE").contains("Masking mode not supported: NONE"));
    }
}
