/*
 * Checks that Shuffle hands back a batch's values rearranged so that no line keeps its own value,
 * and that it refuses a batch of one.
 */
package algorithm.plugin.shuffle;

import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShuffleTest {

    @Test
    void theBatchComesBackAsTheSameValuesNoneAtItsOldLine() {
        List<String> input = List.of("a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
        List<String> out = mask(input, "Shuffle").out;
        // The outputs are compared as a set: their order may change, but each of the ten distinct
        // values must come back.
        assertEquals(new HashSet<>(input), new HashSet<>(out));
        for (int i = 0; i < input.size(); i++) {
            assertNotEquals(input.get(i), out.get(i));
        }
    }

    @Test
    void aBatchSmallerThanTheMinimumIsNonConformant() {
        assertEquals(List.of("ERROR: Only 1 value(s) available to mask. This is less than minimumShuffleSize of 2"),
                mask(List.of("a"), "Shuffle").out);
    }
}
