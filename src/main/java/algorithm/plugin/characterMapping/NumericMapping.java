/*
 * Tokenizes numbers held as text with two character mappers, one for the first significant digit
 * and one for every later digit, and reverses the mapping when the mode is REIDENTIFY. setup must
 * run before mask, since it builds both mappers from keys derived from the configured key. The
 * public mask method chooses which characters change, skipping leading zeros, trailing fractional
 * zeros and the exponent, and copies them into a buffer. The private mask or unMask then runs a
 * forward and a backward pass over the two segments and splices the buffer back among the
 * untouched characters, while running counts feed the log line in tearDown.
 */
package algorithm.plugin.characterMapping;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.exception.NonConformantDataException;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.delphix.masking.api.provider.LogService;

import java.util.BitSet;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * This algorithm is based on the character mapping framework and is meant for numeric values stored as a numeric type.
 * This is a tokenization algorithm, and can therefore be used with the reidentify function to unmask values masked with this algorithm.
 * Trailing zeros after the decimal point and the exponent of a value in scientific notation are left unmasked.
 * Leading zeros are not masked, and the first masked digit is always mapped to a nonzero digit.
 * </p>
 */

public class NumericMapping implements MaskingAlgorithm<String> {

    /**
     * Character group per segment, indexed in step with SEGMENT_LENGTHS and the mapper array:
     * segment 0 takes a digit 1-9 so the first masked digit stays nonzero, and segment 1 takes any
     * digit.
     */
    private static final String[] SEGMENT_GROUPS = new String[]{
            "[1-9]",
            "[0-9]"
    };

    /**
     * Number of buffer characters each segment covers, in order; the second entry takes everything
     * left after the first character.
     */
    private static final int[] SEGMENT_LENGTHS = new int[]{
            1,      // Nonzero leading digit to preserve the order of magnitude
            Integer.MAX_VALUE  // All remaining digits
    };


    public KeyReference key = new KeyReference();

    private LogService logger;
    /**
     * Replaced by setup with one mapper per segment; until then both slots are null, so mask needs
     * setup to have run first.
     */
    private CharacterMappingImpl[] characterMapper = new CharacterMappingImpl[]{null, null};
    private String instanceName;
    private long totalMaskedValues;
    private long totalMaskedPositions;
    /**
     * Starts at Integer.MAX_VALUE so the first value processed sets the minimum; these totals and
     * extremes are read only by tearDown.
     */
    private int minMaskedPositionsStat = Integer.MAX_VALUE;
    private int maxMaskedPositionsStat;
    /**
     * Null until setMaskingMode runs; any mode other than REIDENTIFY, null included, takes the
     * masking path.
     */
    private MaskingMode mode;

    @Override
    public String getName() {
        return "CM Numeric";
    }

    @Override
    public String getDescription() {
        return "A character mapping (CM) framework based algorithm for numeric values stored in numeric types. "
                + "This algorithm preserves the order of magnitude of the input value, and only masks numerically significant digits, not leading zeros or trailing zeros after the decimal point. "
                + "Zero masks to zero. "
                + "Unlike CM Digits, this algorithm will not produce result collisions when applied to integer values stored in numeric fields."
                ;
    }

    /**
     * Derives each segment's key from the configured key using the segment index as the label,
     * builds that segment's mapper over its group, and logs the mapper's state.
     */
    @Override
    public synchronized void setup(@Nonnull final ComponentService serviceProvider) {

        final CryptoService crypto = serviceProvider.getCryptoService(key);
        logger = serviceProvider.getLogService();
        instanceName = serviceProvider.getInstanceName();
        // A fresh array makes the null check below pass for every index, so segmentNumber moves in
        // step with i.
        characterMapper = new CharacterMappingImpl[2];
        int segmentNumber = 0;

        for (int i = 0; i < SEGMENT_GROUPS.length; i++) {
            if (characterMapper[i] == null) {
                characterMapper[i] = CharacterMappingImpl.create(crypto.deriveNewKey(Integer.toString(i)), Collections.singletonList(SEGMENT_GROUPS[i]),
                        true);
                logger.info(characterMapper[segmentNumber++].getStateLogMessage(instanceName));
            }
        }
    }

    /**
     * MASK and TOKENIZE take the same path in mask; REIDENTIFY runs the inverse; any other mode
     * throws.
     */
    @Override
    public void setMaskingMode(MaskingMode maskingMode) {
        if (maskingMode == MaskingMode.MASK || maskingMode == MaskingMode.REIDENTIFY || maskingMode == MaskingMode.TOKENIZE) {
            mode = maskingMode;
        } else {
            throw new RuntimeException("Masking mode not supported: " + maskingMode.toString());
        }
    }



    // Determine which segment to use based on position within input
    private int selectSegment(final int position) {

        // The first accepted character goes to segment 0 and every later one to segment 1,
        // matching SEGMENT_LENGTHS {1, MAX}.
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    // Determine the first position in given segment
    private int beginningOfSegment(final int segmentNumber) {

        // Start index in the buffer of each segment: segment 1 begins right after the single
        // segment-0 character.
        if (segmentNumber == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public String mask(@Nullable final String input) throws MaskingException {

        if (input == null) {
            return null;
        }

        final int inputLength = input.length();

        if (inputLength == 0) {
            return input;
        }


        // Determine the significant digits: the exponent of a scientific representation and trailing zeros after the . are not masked
        int maskableLength = inputLength;
        // trailingZerosStart is where the trailing zeros seen so far begin. It becomes
        // maskableLength only when a '.' shows those zeros are fractional, so trailing zeros of an
        // integer stay maskable.
        int trailingZerosStart = inputLength;
        // trailing stays true while only zeros have been seen since the end or since an exponent
        // marker; any other character clears it.
        boolean trailing = true;

        // Determine what part of the input to mask.
        for (int pos = inputLength - 1; pos >= 0; pos--) {

            // Example "12.300": positions 5 and 4 are zeros, so trailingZerosStart falls to 4; '3'
            // clears trailing; the '.' at 2 sets maskableLength to 4, leaving "00" unmasked. For
            // "1200" no '.' is found, so all four characters stay maskable.
            if (input.charAt(pos) == '0' && trailing) {
                trailingZerosStart--;
            } else if (input.charAt(pos) == '.') {
                maskableLength = trailingZerosStart;
                break;
            } else if (input.charAt(pos) == 'e' || input.charAt(pos) == 'E') {
                // Cuts off the marker and everything after it, and restarts the zero count just
                // before it. For "1.50E+10" maskableLength becomes 5 here, then the '.' lowers it
                // to 3, so only "1.5" is considered.
                trailing = true;
                maskableLength = pos + 1;
                trailingZerosStart = pos;
                continue;
            } else {
                trailing = false;
            }
        }

        // Build plaintext portion.
        final BitSet maskPositionSet = new BitSet(inputLength);
        final StringBuilder toMask = new StringBuilder(inputLength);
        int maskPosition = 0;

        for (int pos = 0; pos < maskableLength; pos++) {
            char c = input.charAt(pos);
            // The segment follows how many characters were already accepted, not the string
            // position, so characters the segment-0 mapper does not accept leave maskPosition at 0
            // until its first accepted character.
            if (characterMapper[selectSegment(maskPosition)].isCharacterMasked(c) ) {
                maskPosition++;
                toMask.append(c);
                maskPositionSet.set(pos);
            }
        }

        // Counts every call that gets this far, in either mode, including calls where nothing is
        // masked.
        totalMaskedValues++;
        totalMaskedPositions += maskPosition;
        minMaskedPositionsStat = Math.min(minMaskedPositionsStat, maskPosition);
        maxMaskedPositionsStat = Math.max(maxMaskedPositionsStat, maskPosition);

        final int maskLen = toMask.length();

        // Nothing maskable: blank input, or input holding a '0' such as "0.000" whose zeros are
        // all leading or trailing, is returned unchanged; anything else is non-conformant.
        if (maskLen == 0) {
            final String trimmedString = input.trim();

            if (!trimmedString.contains("0") && !trimmedString.equals("")  ) {

                throw new NonConformantDataException("No digits present in input value");
            }

            return input;
        }

        if (mode == MaskingMode.REIDENTIFY) {
            return unMask(input, toMask, maskLen, inputLength, maskPositionSet);
        }


        return mask(input, toMask, maskLen, inputLength, maskPositionSet);
    }

    /**
     * Runs a forward pass over the segments left to right, then a backward pass right to left;
     * each mapper call is handed the selector the previous call returned.
     */
    private String mask(final String input, final StringBuilder toMask,
            final int maskLen, final int inputLength, final BitSet maskPositionSet) {

        long permutationSelector = 0;
        int start = 0;
        int end = 0;
        int segmentNumber;
        // Mask left to right preserving length
        for (segmentNumber = 0; segmentNumber < characterMapper.length; segmentNumber++) {
            // The long arithmetic keeps start + Integer.MAX_VALUE from overflowing; with start 1
            // and maskLen 6, segment 1 ends at 6.
            end = (int) Math.min((long) start + SEGMENT_LENGTHS[segmentNumber], maskLen);

            // With one buffer character, segment 1 is empty and the loop stops with segmentNumber
            // 1; otherwise it runs past both segments to 2. Either way the decrement below leaves
            // the index of the last segment used.
            if (start >= toMask.length()) {
                break;
            }

            permutationSelector = characterMapper[segmentNumber].maskForward(toMask, start, end, permutationSelector);
            start = end;
        }
        segmentNumber--;
        if (segmentNumber == SEGMENT_LENGTHS.length) {
            segmentNumber = SEGMENT_LENGTHS.length - 1;
        }

        // The backward pass is seeded with the last buffer character as it stands after the
        // forward pass, and end becomes maskLen - 1 in both cases above.
        permutationSelector = toMask.charAt(maskLen - 1);
        end--;
        for (; segmentNumber >= 0; segmentNumber--) {

            // Segments are visited from the last one used back to 0, each spanning from its
            // beginningOfSegment up to the previous segment's start.
            start = beginningOfSegment(segmentNumber);
            permutationSelector = characterMapper[segmentNumber].maskBackward(toMask, start, end, permutationSelector);
            end = start;

        }

        // Buffer characters go back, in order, to the positions flagged in maskPositionSet; every
        // other character is copied from input, so the length is kept.
        int maskPosition = 0;
        final StringBuilder result = new StringBuilder(inputLength);
        for (int pos = 0; pos < inputLength; pos++) {
            // Insert ciphertext back into masked result
            if (maskPositionSet.get(pos)) {
                result.append(toMask.charAt(maskPosition++));
            } else {
                result.append(input.charAt(pos));
            }
        }

        return result.toString();
    }
    /**
     * Applies the inverse steps in reverse order: first the backward pass, seeded from the last
     * buffer character and walking the segments right to left, then the forward pass starting from
     * selector 0.
     */
    private String unMask(final String input, final StringBuilder toMask,
                        final int maskLen, final int inputLength, final BitSet maskPositionSet) {


        long permutationSelector = toMask.charAt(maskLen - 1);             // Reidentify Right to Left

        // A single buffer character means only segment 0 holds data; otherwise both segments are
        // undone, starting with segment 1.
        int segmentNumber = (maskLen == 1) ? 0 : characterMapper.length - 1;
        int start;
        int end = maskLen - 1;

        // unmask Right to Left
        for (; segmentNumber >= 0; segmentNumber--) {

            start = beginningOfSegment(segmentNumber);
            permutationSelector = characterMapper[segmentNumber].unMaskBackward(toMask, start, end, permutationSelector);
            end = start;

        }

        permutationSelector = 0;
        int segmentNumberUpdate;
        start = 0;
        // Reidentify left to right
        for (segmentNumberUpdate = 0; segmentNumberUpdate < characterMapper.length; segmentNumberUpdate++) {
            end = (int) Math.min((long) start + SEGMENT_LENGTHS[segmentNumberUpdate], maskLen);

            if (start >= toMask.length()) {
                break;
            }

            permutationSelector = characterMapper[segmentNumberUpdate].unMaskForward(toMask, start, end, permutationSelector);
            start = end;
        }

        int maskPosition = 0;
        final StringBuilder result = new StringBuilder(inputLength);
        for (int pos = 0; pos < inputLength; pos++) {
            if (maskPositionSet.get(pos)) {
                result.append(toMask.charAt(maskPosition++));
            } else {
                result.append(input.charAt(pos));
            }
        }

        return result.toString();
    }

    /**
     * Logs nothing if setup never ran or no value was processed; the Math.max guard keeps the
     * divisor of the average at least 1.
     */
    @Override
    public void tearDown() {
        if (logger == null || totalMaskedValues == 0) {
            return;
        }
        final float avgMaskedPositions = ((float) totalMaskedPositions / Math.max(totalMaskedValues, 1));

        logger.info(instanceName + ": Masked values: " + totalMaskedValues + ", Masked positions per value (MIN/AVG/MAX): "
                + String.format("%d/%.2f/%d", minMaskedPositionsStat, avgMaskedPositions, maxMaskedPositionsStat));
    }
}
