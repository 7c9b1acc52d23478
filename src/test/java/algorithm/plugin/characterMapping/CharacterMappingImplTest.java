package algorithm.plugin.characterMapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostCryptoService;

import java.util.List;

import org.junit.jupiter.api.Test;

class CharacterMappingImplTest {
    private static final String TEXT = "the quick brown fox jumps over the lazy dog 0123456789";

    private final CharacterMappingImpl mapper = CharacterMappingImpl.create(new HostCryptoService(new byte[16]),
            List.of("[a-z]", "0123456789"), true);

    @Test
    void everyPassChangesEachMaskedCharacterAndItsInverseRestoresItAndTheSelector() {
        for (boolean forward : new boolean[] {true, false}) {
            StringBuilder sb = new StringBuilder(TEXT);
            long selector = forward ? mapper.maskForward(sb, 0, sb.length(), 7) : mapper.maskBackward(sb, 0, sb.length(), 7);
            for (int i = 0; i < TEXT.length(); i++) {
                assertTrue(TEXT.charAt(i) == ' ' ? sb.charAt(i) == ' ' : sb.charAt(i) != TEXT.charAt(i), sb.toString());
            }
            assertEquals(selector, forward ? mapper.unMaskForward(sb, 0, sb.length(), 7) : mapper.unMaskBackward(sb, 0, sb.length(), 7));
            assertEquals(TEXT, sb.toString());
        }
    }

    @Test
    void anotherKeyGivesAnotherMapping() {
        StringBuilder masked = new StringBuilder(TEXT);
        mapper.mask(masked, 0, masked.length());
        StringBuilder other = new StringBuilder(TEXT);
        byte[] key = new byte[16];
        key[0] = 1;
        CharacterMappingImpl.create(new HostCryptoService(key), List.of("[a-z]", "0123456789"), true).mask(other, 0, other.length());
        assertNotEquals(masked.toString(), other.toString());
    }
}
