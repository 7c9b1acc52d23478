package algorithm.plugin.characterMapping;

import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.BitSet;
import java.util.List;

public class PreserveRangesSetup {

    /**
     * Throws so this static helper is never instantiated, not even through a subclass.
     */
    protected PreserveRangesSetup() {
        // Not meant to be instantiated.
        throw new UnsupportedOperationException();
    }


    /**
     * Builds a BitSet with a position set for each position that is to be preserved in the given Direction.
     * Position indexing starts from the designated direction.
     *
     * @param preserveRanges the preserve ranges definitions.
     * @param direction      the direction to build the bitset.
     * @return a BitSet with a position set for each position that is to be preserved in the given Direction.
     * @throws ComponentConfigurationException if the preserve ranges are defined incorrectly.
     */
    static BitSet buildPreserveBitset(List<PreserveRange> preserveRanges, PreserveRange.Direction direction) throws ComponentConfigurationException {
        BitSet result = new BitSet();
        // No ranges gives an empty set, so nothing is preserved.
        if (preserveRanges == null) {
            return result;
        }

        for (PreserveRange range : preserveRanges) {
            // Ranges for the other direction are skipped, so they are validated only when their
            // own direction is built.
            if (range.direction != direction) {
                continue;
            }
            if (range.start < 0) {
                throw new ComponentConfigurationException("Preserve range start position must be 0 or greater.");
            }
            if (range.length < 1) {
                throw new ComponentConfigurationException("Preserve range length must be greater than 0.");
            }
            for (int i = 0; i < range.length; i++) {
                // Positions count from the start of the given direction, not by string index.
                int position = range.start + i;
                // Positions are claimed in list order, so ranges (0,6) then (4,3) fail at position
                // 4.
                if (result.size() > position && result.get(position)) {
                    throw new ComponentConfigurationException("preserveRange start=" + range.start + " length=" + range.length + " overlaps a previously defined " + direction + " range");
                }
                result.set(position);
            }
        }
        return result;
    }



    public static class PreserveRange {
        @JsonProperty(value = "start", required = true)
        @JsonPropertyDescription("The starting position of the preserve range, indexed starting with 0.")
        public Integer start;

        @JsonProperty(value = "length", required = true)
        @JsonPropertyDescription("The length of the preserve range, which must be greater than 0.")
        public Integer length;

        @JsonPropertyDescription("Defines the processing direction for this preserve range, with FORWARD starting at the beginning of input, and REVERSE starting at the end.")
        @JsonProperty(value = "direction", defaultValue = "FORWARD")
        public PreserveRange.Direction direction = PreserveRange.Direction.FORWARD;

        /**
         * Jackson needs a no-argument constructor to deserialize ranges.
         */
        public PreserveRange() {
            //intentional empty constructor
        }

        public PreserveRange(final int startIn, final int lengthIn) {
            this.start = startIn;
            this.length = lengthIn;
        }

        @SuppressWarnings("unused")
        public PreserveRange(final int startIn, final int lengthIn, final Direction directionIn) {
            this.start = startIn;
            this.length = lengthIn;
            this.direction = directionIn;
        }

        public enum Direction {
            FORWARD, REVERSE
        }
    }

}
