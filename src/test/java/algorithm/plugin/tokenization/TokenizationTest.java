/*
 * Tokenizes strings through the runner with a fixed key and checks that a later reidentify run
 * restores them. It also checks that tokens too long for --column-size are character mapped or
 * fail the run, and the messages validate gives for bad settings.
 */
package algorithm.plugin.tokenization;

import static host.Run.error;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Run;

import java.util.List;

import org.junit.jupiter.api.Test;

class TokenizationTest {
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODw==";
    /**
     * The inputs are two words, one character, exactly 16 characters, non-ASCII text and a lone
     * space.
     */
    private static final List<String> INPUT = List.of("hello world", "a", "exactly sixteen!", "Zürich, 8001 — Schweiz", " ");

    @Test
    void reidentifyInALaterRunRestoresEachToken() {
        String config = json("{'algorithm': 'Tokenization', 'name': 'TOK', 'fallback': 'NONE'}");
        List<String> tokens = mask(INPUT, config, "--mode", "TOKENIZE", "--key", KEY).out;
        for (int i = 0; i < 4; i++) {
            // The four non-blank inputs become Base64 text of at least 44 characters; the token
            // for the lone space is not checked.
            assertTrue(tokens.get(i).matches("[A-Za-z0-9+/=]{44,}"), tokens.get(i));
        }
        // The same input tokenized twice gives different tokens, so a token is not fixed by the
        // value and key alone.
        assertNotEquals(tokens, mask(INPUT, config, "--mode", "TOKENIZE", "--key", KEY).out);
        assertEquals(INPUT, mask(tokens, config, "--mode", "REIDENTIFY", "--key", KEY).out);
    }

    @Test
    void tokensTooLongForTheColumnAreCharacterMappedAndStillReidentify() {
        String config = json("{'algorithm': 'Tokenization', 'name': 'TOK CM', 'fallback': 'CHARACTER_MAPPING'}");
        List<String> input = List.of("hello world", "abcdefghijklmnopqrst", "a");
        List<String> tokens = mask(input, config, "--mode", "TOKENIZE", "--key", KEY, "--column-size", "20").out;
        // 'hello world' is 11 characters; its character-mapped form gains a leading '=', making
        // 12, and its space moves from index 5 to 6.
        assertTrue(tokens.get(0).startsWith("=") && tokens.get(0).length() == 12 && tokens.get(0).charAt(6) == ' ', tokens.get(0));
        // The 20-character input keeps its length but not its value.
        assertEquals(20, tokens.get(1).length());
        assertNotEquals(input.get(1), tokens.get(1));
        assertEquals(input, mask(tokens, config, "--mode", "REIDENTIFY", "--key", KEY, "--column-size", "20").out);
    }

    @Test
    void withoutAFallbackATooLongTokenFailsTheRun() {
        String config = json("{'algorithm': 'Tokenization', 'name': 'TOK NONE', 'fallback': 'NONE'}");
        // 'hello' tokenizes to more than 20 characters, and with fallback NONE the whole run ends
        // with status 1 rather than an ERROR line.
        Run run = mask(List.of("hello"), config, "--mode", "TOKENIZE", "--column-size", "20");
        assertEquals(1, run.status);
        assertTrue(run.err.contains("Tokenize failed and fallback method is NONE"));
    }

    @Test
    void validateRefusesBadSettings() {
        // 17 is one past the largest allowed IV length.
        assertTrue(error("{'algorithm': 'Tokenization', 'fallback': 'NONE', 'ivLength': 17}").contains("IV length must be between 0 and 16"));
        assertTrue(error("{'algorithm': 'Tokenization'}").contains("fallback method must be configured"));
        assertTrue(error("{'algorithm': 'Tokenization', 'fallback': 'CHARACTER_MAPPING', 'cmCharacterGroups': ['[x]']}")
                .contains("must hold at least two characters."));
        assertTrue(error("{'algorithm': 'Tokenization', 'fallback': 'CHARACTER_MAPPING', 'cmMinMaskedPositions': -1}")
                .contains("cmMinMaskedPositions must not be negative."));
    }
}
