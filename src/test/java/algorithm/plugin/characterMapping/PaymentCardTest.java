/*
 * Masks card numbers with the Credit Card preset and checks layout, issuer prefix and Luhn
 * remainder against a local Luhn computation, plus keying and range validation.
 */
package algorithm.plugin.characterMapping;

import static host.Run.error;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PaymentCardTest {

    /**
     * Luhn sum of the digits: from the right, every second digit is doubled, less 9 when above 9,
     * so 7 counts as 5; the result is the sum mod 10.
     */
    private static int luhnRemainder(String card) {
        String digits = card.replaceAll("\\D", "");
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10;
    }

    @Test
    void creditCardKeepsTheFirstSixDigitsAndTheLuhnRemainder() {
        List<String> input = List.of("4111 1111 1111 1111", "4111111111111112", "5500-0000-0000-0004");
        List<String> out = mask(input, "Credit Card").out;
        for (int i = 0; i < input.size(); i++) {
            String card = out.get(i);
            assertNotEquals(input.get(i), card);
            assertEquals(input.get(i).replaceAll("\\d", "9"), card.replaceAll("\\d", "9"));
            // The first seven characters of each input hold at least its first six digits, with or
            // without a separator.
            assertEquals(input.get(i).substring(0, 7).replaceAll("\\D", "").substring(0, 6), card.replaceAll("\\D", "").substring(0, 6));
            assertEquals(luhnRemainder(input.get(i)), luhnRemainder(card), card);
        }
        // The first input passes the Luhn check, so its masked form must pass it too.
        assertEquals(0, luhnRemainder(out.get(0)));
        // Seven digits give zero masked positions, below the minimum of one; a blank value is
        // returned unchanged.
        assertEquals(List.of("ERROR: Only 0 characters masked in value (at least 1 required)", "  "),
                mask(List.of("4111-11 1", "  "), "Credit Card").out);
    }

    @Test
    void anotherKeyUnderTheSameNameGivesAnotherMapping() {
        List<String> card = List.of("4111 1111 1111 1111");
        assertNotEquals(mask(card, "Credit Card", "--key", "AAECAwQFBgcICQoLDA0ODw==").out,
                mask(card, "Credit Card", "--key", "Dw4NDAsKCQgHBgUEAwIBAA==").out);
    }

    @Test
    void validateRefusesOutOfRangeSettings() {
        assertTrue(error("{'algorithm': 'Payment Card', 'minMaskedPositions': 33}").contains("minMaskedPositions must be in the range [0-32]."));
        assertTrue(error("{'algorithm': 'Payment Card', 'preserve': -1}").contains("preserve must be in the range [0-32]."));
    }
}
