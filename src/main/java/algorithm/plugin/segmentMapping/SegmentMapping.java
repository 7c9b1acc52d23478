/*
 * Masks strings deterministically by cutting them into fixed-length segments and treating each
 * segment as numeric, alphanumeric, preserved or constant. validate() checks the JSON-bound
 * configuration. setup() gets the crypto service, numbers the segments, sums their lengths and
 * calls prepSegment to build value lists and shuffled lookups per character position. mask() can
 * pull PRESERVE segments out first, then strips ignore characters, maps each segment, restores
 * what it removed and checks the result against the column size. The reversibility check in setup
 * reads the masking mode, so setMaskingMode has to run before setup for that check to apply.
 */
package algorithm.plugin.segmentMapping;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.exception.NonConformantDataException;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.delphix.masking.api.provider.LogService;
import com.delphix.masking.api.provider.MaskValueMetadata;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SegmentMapping implements MaskingAlgorithm<String> {
    /**
     * Obtained from the service provider in setup and read only by tearDown.
     */
    public LogService logger;
    /**
     * Handed to getCryptoService in setup to pick the key behind every derived shuffle.
     */
    public KeyReference keyReference = new KeyReference();
    byte[] key;
    /**
     * Set in setup before any segment is prepared, because getMaskLookup derives its per-position
     * keys from it.
     */
    private CryptoService crypto;
    protected ComponentService componentService;
    /**
     * Stays null until setMaskingMode runs; mask treats every value other than REIDENTIFY,
     * including null, as forward masking.
     */
    private MaskingAlgorithm.MaskingMode mode;
    /**
     * Counts each non-empty input that mask finishes without throwing; tearDown logs it.
     */
    private long totalMaskedValues;
    private String instanceName;
    /**
     * Starts true and is only ever cleared, by setup and prepSegment, never set back.
     */
    private boolean isReversible = true;
    /**
     * Zero means no limit; mask overwrites it from the mask value metadata whenever that metadata
     * is present.
     */
    private int columnSize;
    /**
     * Sum of all segment lengths, built up in setup; the stripped input may not be longer than
     * this.
     */
    private int totalMaskedLength;
    /**
     * Sum of the non-PRESERVE segment lengths; it replaces the full total when PRESERVE segments
     * are extracted before ignore characters.
     */
    private int maskedLengthWithoutPreserve;
    /**
     * Maps each removed character's index to the character. Insertion order is ascending index,
     * and restoreIgnoreCharacters needs that order because each insert shifts every later
     * position. Example: "12-34" records {2:'-'}, "1234" masks to "5678", and inserting at 2 gives
     * "56-78".
     */
    private LinkedHashMap<Integer, Character> ignoreCharsIndexMap = new LinkedHashMap<>();
    /**
     * Holds the PRESERVE segment values in segment order between extractPreserveSegments and
     * restorePreserveSegments within one mask call.
     */
    private List<String> preserveSegmentsList = new ArrayList<>();

    /**
     * Default digit alphabet, used when a segment gives no input or mask values and as the
     * maskable set for auto-ignore.
     */
    private final ArrayList<String> DIGIT_VALUES = new ArrayList<>(Arrays.asList(
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"));
    private final ArrayList<String> LETTER_VALUES = new ArrayList<>(Arrays.asList(
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"));

    private final String NC_ALPHANUMERIC_MSG = "Alpha-numeric segment contains unexpected character(s). Values can only contain 0-9, A-Z, and a-z.";

    /**
     * Holds only uppercase letters and digits; callers uppercase a character before testing it, so
     * lowercase letters count as maskable too.
     */
    private final HashSet<String> maskableCharactersList = new HashSet<String>() {{
        addAll(DIGIT_VALUES);
        addAll(LETTER_VALUES);
    }};

    /**
     * validate() enforces these segment length and segment count limits.
     */
    private final int MIN_SEGMENT_LENGTH = 1;
    private final int MAX_SEGMENT_LENGTH = 6;
    private final int MAX_NUM_SEGMENTS = 10;

    public static enum SegmentType {MASK_NUMERIC, MASK_ALPHANUMERIC, PRESERVE, CONSTANT}

    /**
     * Holds character codes that are compared against (int) of each input char.
     */
    @JsonProperty("ignoreCharacters")
    @JsonPropertyDescription("A list of decimal ASCII values of characters to ignore when doing the masking. Ignored characters are removed from input value before masking and restored to their original positions after masking. This value cannot be set when autoIgnoreCharacters is set to true.")
    public List<Integer> ignoreCharacters;

    @JsonProperty(value = "autoIgnoreCharacters", defaultValue = "false")
    @JsonPropertyDescription("Whether or not to ignore all non alpha-numeric characters. Use this as an alternative to specifying all characters in ignoreCharacters. Defaults to false.")
    public boolean autoIgnoreCharacters;

    @JsonProperty(value = "segments", required = true)
    @JsonPropertyDescription("A list of segments defining the masking behavior.")
    public List<Segment> segments;

    @JsonProperty(value = "allowShortSegments", defaultValue = "false")
    @JsonPropertyDescription("Whether or not to allow masking of short MASK_NUMERIC segments. When set to false, " +
            "a MASK_NUMERIC segment cannot be masked if it is shorter than the defined segment length. If a short " +
            "MASK_NUMERIC segment is encountered, a NonConformantDataException will be triggered. When set to true, a " +
            "short MASK_NUMERIC segment may be masked. The default value for this setting is false.")
    public boolean allowShortSegments;

    @JsonProperty(value = "processPreserveBeforeIgnore", defaultValue = "false")
    @JsonPropertyDescription("Whether or not to process PRESERVE segments before removing ignore characters. When set " +
            "to false, ignore characters are removed from the input string first, and then all segments are processed " +
            "in the order in which they are defined. When set to true, PRESERVE segment are processed first, before " +
            "removing ignore characters, so the preserved segment positions are based on the original input string, " +
            "which may include ignore characters. Afterwards, ignore characters are removed and the remaining string " +
            "is masked according to the other segment definitions.")
    public boolean processPreserveBeforeIgnore;

    /**
     * Sets a fallback limit that mask uses only when the component service returns no metadata.
     */
    protected void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }

    @Override
    public String getName() {
        return "Segment Mapping";
    }

    @Override
    public String getDescription() {
        return "The Segment Mapping Algorithm allows for masking of a string on a per-segment basis. A string can be " +
                "subdivided into many segments, which can then define their masking behavior (MASK_ALPHANUMERIC, " +
                "MASK_NUMERIC, PRESERVE, or CONSTANT). The input and masked value ranges are customizable. All masking " +
                "values for a specific instance of this algorithm are deterministic.";
    }

    @Override
    public boolean getAllowFurtherInstances() {
        return true;
    }

    @Override
    public Collection<MaskingComponent> getDefaultInstances() {
        return Collections.emptyList();
    }


    /*
    String is masked deterministically.
     */
    @Override
    public String mask(@Nullable String input) throws MaskingException {
        // Null and empty inputs come back unchanged and are not counted.
        if ((input == null) || (input.length() == 0)) {
            return input;
        }

        // maskInput is progressively stripped, while input is kept for the final padding length.
        String maskInput = input;
        int maskedLength = totalMaskedLength;

        // Preprocess segments if requested
        if (processPreserveBeforeIgnore) {
            // PRESERVE characters leave the string here, so the allowed length has to shrink to
            // the non-preserve total to match.
            maskInput = extractPreserveSegments(maskInput);
            maskedLength = maskedLengthWithoutPreserve;
        }

        // Measured before ignore characters are removed, so it is an index in the same coordinates
        // as the recorded ignore indices. Example: "12  " gives 2.
        int trailingSpaceIndex = getTrailingSpaceIndex(maskInput);
        maskInput = extractIgnoreCharacters(maskInput);

        // Example: segments of lengths 3 and 2 allow 5 characters, so "123456" with nothing
        // ignored throws here.
        if (maskInput.length() > maskedLength) {
            throw new NonConformantDataException("Cannot mask a string longer than the total maskable length configured.");
        }

        //Mask segment by segment
        StringBuilder sb = new StringBuilder();
        // Set when a short numeric segment was masked forward; it changes how ignore characters
        // are restored and triggers padding at the end.
        boolean shortNumeric = false;

        int segmentStartIndex = 0;

        for (Segment segment: segments) {
            // When the input runs out, the remaining segments add nothing, so the output can be
            // shorter than the configured total.
            if(maskInput.length() <= segmentStartIndex){
                // nothing more to mask
                break;
            }

            int maskableInputLength = segment.length;
            // True only for the last segment the input reaches; it covers fewer characters than
            // the segment length.
            boolean shortInput = maskInput.length() < segmentStartIndex + segment.length;
            if (shortInput) {
                if (segment.segmentType.equals(SegmentType.MASK_NUMERIC) && !allowShortSegments) {
                    throw new NonConformantDataException("Data provided is shorter than the defined segment.");
                }
                // Example: a length-4 segment starting at 6 in an 8-character input gets 2
                // characters.
                maskableInputLength = maskInput.length() - segmentStartIndex;
            }

            if (segment.segmentType.equals(SegmentType.PRESERVE)) {
                // The preserved characters are already out of maskInput, so the start index must
                // not advance for this segment.
                if (processPreserveBeforeIgnore) {
                    continue;
                }

                sb.append(maskInput, segmentStartIndex, segmentStartIndex + maskableInputLength);
            } else if (segment.segmentType.equals(SegmentType.CONSTANT)) {
                // validate() makes maskValues exactly segment.length long, so a short final
                // segment takes a prefix of the constant.
                sb.append(segment.maskValues, 0, maskableInputLength);
            } else {
                // Kept as a builder so that a short numeric value can be left-padded in place.
                StringBuilder toMask = new StringBuilder(maskInput.substring(segmentStartIndex, segmentStartIndex + maskableInputLength));

                if (segment.segmentType.equals(SegmentType.MASK_ALPHANUMERIC)) {
                    if (mode == MaskingAlgorithm.MaskingMode.REIDENTIFY) {
                        sb.append(unmaskAlpha(toMask.toString(), segment));
                    } else {
                        sb.append(maskAlpha(toMask.toString(), segment));
                    }
                } else {
                    try {
                        // Rejects numeric segments that do not parse as an int before lookups run.
                        Integer.parseInt(toMask.toString());
                    } catch (NumberFormatException e) {
                        throw new NonConformantDataException("Numeric segment must be a number.");
                    }

                    if (mode == MaskingAlgorithm.MaskingMode.REIDENTIFY) {
                        sb.append(unmaskNumeric(toMask.toString(), segment));
                    } else {
                        // Only the forward path records shortness; the REIDENTIFY path above never
                        // pads.
                        shortNumeric = shortInput;
                        if(shortNumeric) {
                            // left pad input and check if the value is inside input numeric value list
                            String originalNumber = toMask.toString();
                            // Example: segment length 4 and remaining "12" pad to "0012". If
                            // "0012" is not an input value, "12" is kept as is and the loop ends.
                            while (toMask.length() < segment.length) {
                                toMask.insert(0, "0");
                            }
                            if (!segment.inputNumberValuesList.contains(toMask.toString())) {
                                sb.append(originalNumber);
                                break;
                            }
                        }
                        sb.append(maskNumeric(toMask.toString(), segment));
                    }
                }
            }

            // Advances by the characters actually consumed, which equals segment.length except in
            // the last short segment.
            segmentStartIndex += maskableInputLength;

            // A short segment means the input ended inside it, so no later segment can have data.
            if(shortInput)
                break;
        }

        // restore ignore characters
        if(shortNumeric){
            // we need to restore only up to original length where it was padded with space
            restoreIgnoreCharacters(sb, trailingSpaceIndex - 1);
        }
        else {
            // Reinserts every recorded ignore character at its original index.
            restoreIgnoreCharacters(sb);
        }


        if (processPreserveBeforeIgnore) {
            // Runs after ignore characters are back, inserting preserved values at cumulative
            // segment offsets.
            restorePreserveSegments(sb);
        }

        // the masked result must fit into the column size of the data type, if known

        MaskValueMetadata maskValueMetadata = componentService.getMaskValueMetadata();
        // Metadata, when present, replaces any value set with setColumnSize for this and later
        // calls.
        if (maskValueMetadata != null) {
            columnSize = maskValueMetadata.getStringMaxLength();
        }

        // Example: a column size of 8 and a 9-character result throws.
        if (columnSize != 0 && sb.length() > columnSize) {
            throw new NonConformantDataException("Masked result is too long for the data type.");
        }

        // Counted only after every check has passed.
        totalMaskedValues++;

        // Guava's Strings.padEnd adds spaces until the result is as long as the original input,
        // which puts back the trailing spaces.
        if(shortNumeric) {
            // we need to pad it to the size of original input
            return Strings.padEnd(sb.toString(), input.length(), ' ');
        }
        else {
            return sb.toString();
        }
    }

    /**
     * Clears the map and rebuilds it from this input. Auto mode ignores any char whose uppercase
     * form is not A-Z or 0-9. Otherwise the configured codes are used. With neither set, the input
     * is returned unchanged and the map stays empty. Indices refer to the string passed in, which
     * already lacks PRESERVE characters when those were extracted first.
     */
    private String extractIgnoreCharacters(String input) {
        ignoreCharsIndexMap.clear();
        if (autoIgnoreCharacters) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (maskableCharactersList.contains(String.valueOf(c).toUpperCase())) {
                    sb.append(c);
                } else {
                    ignoreCharsIndexMap.put(i, c);
                }
            }
            input = sb.toString();
        } else if (ignoreCharacters != null && !ignoreCharacters.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (!ignoreCharacters.contains((int) c)) {
                    sb.append(c);
                } else {
                    ignoreCharsIndexMap.put(i, c);
                }
            }
            input = sb.toString();
        }
        return input;
    }

    /**
     * Restores with no upper bound on index.
     */
    private void restoreIgnoreCharacters(StringBuilder sb) {
        restoreIgnoreCharacters(sb, Integer.MAX_VALUE);
    }

    /**
     * Keys arrive in ascending order, so returning at the first index beyond maxIndex drops that
     * character and every later one.
     */
    private void restoreIgnoreCharacters(StringBuilder sb, int maxIndex) {
        if (!ignoreCharsIndexMap.isEmpty()) {
            for (int idx : ignoreCharsIndexMap.keySet()) {
                if(idx > maxIndex)
                    return;
                sb.insert(idx, ignoreCharsIndexMap.get(idx));
            }
        }
    }

    /**
     * Walks the segments over the original input, stores PRESERVE slices in order and joins the
     * rest. Any text past the last segment is appended, so the length check in mask still sees and
     * rejects it. Example: segments [PRESERVE 2, MASK_NUMERIC 3] on "AB123" store "AB" and return
     * "123".
     */
    private String extractPreserveSegments(String input) {
        preserveSegmentsList.clear();
        StringBuilder inputWithoutPreserve = new StringBuilder();

        int segmentStartIndex = 0;

        for (Segment segment : segments) {

            // Stops once the input is used up, so fewer preserved values may be stored than there
            // are PRESERVE segments.
            if (segmentStartIndex >= input.length()) {
                return inputWithoutPreserve.toString();
            }

            // get the length relative to input and the segment length
            int maskableLength = Math.min(segment.length, input.length() - segmentStartIndex);

            String value = input.substring(segmentStartIndex, segmentStartIndex + maskableLength);

            if (segment.segmentType.equals(SegmentType.PRESERVE)) {
                preserveSegmentsList.add(value);
            } else {
                inputWithoutPreserve.append(value);
            }

            // Adds the full segment length even for a clipped last slice; that overshoot only ends
            // the loop or skips the tail append.
            segmentStartIndex += segment.length;
        }

        if (segmentStartIndex < input.length()) {
            inputWithoutPreserve.append(input.substring(segmentStartIndex));
        }

        return inputWithoutPreserve.toString();
    }

    /**
     * Re-inserts at the same cumulative offsets used during extraction. Continuing the example,
     * masked "847" becomes "AB847". It stops when every stored value has been used or an offset
     * passes the builder's end.
     */
    private void restorePreserveSegments(StringBuilder sb) {
        // preserved segments are already in the order matching the segment definitions
        // So just insert according in the usual segment fashion.
        int segmentStartIndex = 0;
        int preserveSegmentsIndex = 0;
        for (Segment segment : segments) {

            if (preserveSegmentsIndex >= preserveSegmentsList.size() || segmentStartIndex > sb.length()) {
                return;
            }

            if (segment.segmentType.equals(SegmentType.PRESERVE)) {
                sb.insert(segmentStartIndex, preserveSegmentsList.get(preserveSegmentsIndex++));
            }

            segmentStartIndex += segment.length;
        }
    }

    /**
     * Returns the index just after the last non-space character. Example: "ab  " gives 2, and an
     * all-space string gives 0.
     */
    private int getTrailingSpaceIndex(String input) {
        int idx = input.length() - 1;
        while(idx >= 0 && input.charAt(idx) == ' '){
            idx--;
        }
        return idx + 1;
    }

    /**
     * Uses lookup list i for position i, so the same character can map differently at different
     * positions. Digits and letters outside the input lists pass through unchanged. Lowercase
     * letters are mapped through their uppercase form and lowered again. Any other character
     * throws, which can happen when ignore settings leave symbols in place. The position i never
     * reaches segment.length because the substring is at most that long.
     */
    private String maskAlpha(String input, Segment segment) throws NonConformantDataException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char inputChar = input.charAt(i);

            if (isDigit(inputChar)) {
                int index = segment.inputNumberValuesList.indexOf(String.valueOf(inputChar));

                if (index == -1) {
                    sb.append(inputChar);
                } else {
                    sb.append(segment.maskNumberValuesLookup.get(i).get(index));
                }
            } else if (isLetter(inputChar)){
                boolean isLowerCase = isLowerCase(inputChar);
                if (isLowerCase) {
                    inputChar = Character.toUpperCase(inputChar);
                }

                int index = segment.inputLetterValuesList.indexOf(String.valueOf(inputChar));

                String masked;
                if (index == -1) {
                    masked = String.valueOf(inputChar);
                } else {
                    masked = segment.maskLetterValuesLookup.get(i).get(index);
                }

                if (isLowerCase) {
                    masked = masked.toLowerCase();
                }

                sb.append(masked);
            } else {
                throw new NonConformantDataException(NC_ALPHANUMERIC_MSG);
            }
        }

        return sb.toString();
    }

    /**
     * Finds the masked character in position i's lookup and takes the value at the same index.
     * Characters not found pass through unchanged.
     */
    private String unmaskAlpha(String input, Segment segment) throws NonConformantDataException {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            char inputChar = input.charAt(i);

            if (isDigit(inputChar)) {
                int index = segment.maskNumberValuesLookup.get(i).indexOf(String.valueOf(inputChar));

                if (index == -1) {
                    sb.append(inputChar);
                } else {
                    sb.append(segment.inputNumberValuesList.get(index));
                }
            } else if (isLetter(inputChar)){
                boolean isLowerCase = isLowerCase(inputChar);
                if (isLowerCase) {
                    inputChar = Character.toUpperCase(inputChar);
                }

                int index = segment.maskLetterValuesLookup.get(i).indexOf(String.valueOf(inputChar));

                String unmasked;
                if (index == -1) {
                    unmasked = String.valueOf(inputChar);
                } else {
                    unmasked = segment.maskLetterValuesList.get(index);
                }

                if (isLowerCase) {
                    unmasked = unmasked.toLowerCase();
                }
                sb.append(unmasked);
            } else {
                throw new NonConformantDataException(NC_ALPHANUMERIC_MSG);
            }
        }

        return sb.toString();
    }

    /**
     * Maps the whole padded segment as one value through the single lookup list. Values that are
     * not input values come back unchanged.
     */
    private String maskNumeric(String input, Segment segment) {
        int index = segment.inputNumberValuesList.indexOf(input);
        if (index == -1) {
            return input;
        }
        return segment.maskNumberValuesLookup.get(0).get(index);
    }

    /**
     * Looks the masked value up in the single numeric lookup and returns the input value at the
     * same index.
     */
    private String unmaskNumeric(String input, Segment segment) {
        int index = segment.maskNumberValuesLookup.get(0).indexOf(input);

        if (index == -1) {
            return input;
        }
        return segment.inputNumberValuesList.get(index);
    }

    /**
     * Builds aligned lists for the two masking types, so that input value k maps to entry k of
     * each position's shuffled mask list. PRESERVE and CONSTANT segments are left untouched.
     */
    private void prepSegment(Segment segment) {
        if (segment.segmentType.equals(SegmentType.MASK_NUMERIC)) {

            if (allowShortSegments) {
                // Short numeric segments are masked after zero-padding but not unmasked that way,
                // so this setting alone rules out reversal.
                isReversible = false;
            }

            // Get values to mask
            ArrayList<String> inputValuesList;
            if (segment.inputValues == null || segment.inputValues.isEmpty()) {
                inputValuesList = getDefaultNumericValuesForSegment(segment.length);
            } else {
                inputValuesList = getNumericValuesFromRangeString(segment.inputValues, segment.length);
            }
            segment.inputNumberValuesList = inputValuesList;

            // Get values to mask to
            ArrayList<String> maskValuesList;
            if (segment.maskValues == null || segment.maskValues.isEmpty()) {
                maskValuesList = getDefaultNumericValuesForSegment(segment.length);
            } else {
                maskValuesList = getNumericValuesFromRangeString(segment.maskValues, segment.length);
            }
            segment.maskNumberValuesList = maskValuesList;

            //determine isReversible
            if (segment.inputNumberValuesList.size() > segment.maskNumberValuesList.size()) {
                // With fewer mask values than inputs, the mask list is cycled until it matches in
                // size, which makes several inputs share outputs.
                isReversible = false;
                // fill out the gap
                fillOutMaskList(segment.maskNumberValuesList, segment.inputNumberValuesList.size());
            }

            if (!segment.inputNumberValuesList.equals(segment.maskNumberValuesList)) {
                isReversible = false;
            }

            //get shuffled mask values list
            segment.maskNumberValuesLookup = getMaskLookup(segment.maskNumberValuesList, 1, segment.segmentNum);
        } else if (segment.segmentType.equals(SegmentType.MASK_ALPHANUMERIC)) {

            //prep input values
            ArrayList<String> inputValuesList;
            ArrayList<String> inputLetterValuesList;
            if (segment.inputValues == null || segment.inputValues.isEmpty()) {
                // Defaults mean 0-9 and A-Z at every position.
                inputValuesList = DIGIT_VALUES;
                inputLetterValuesList = LETTER_VALUES;
            } else {
                inputValuesList = getAlphanumericDigitValuesFromRangeString(segment.inputValues);
                inputLetterValuesList = getAlphanumericLetterValuesFromRangeString(segment.inputValues);
            }
            segment.inputNumberValuesList = inputValuesList;
            segment.inputLetterValuesList = inputLetterValuesList;

            //prep mask values
            ArrayList<String> maskValuesList;
            ArrayList<String> maskLetterValuesList;
            if (segment.maskValues == null || segment.maskValues.isEmpty()) {
                maskValuesList = DIGIT_VALUES;
                maskLetterValuesList = LETTER_VALUES;
            } else {
                maskValuesList = getAlphanumericDigitValuesFromRangeString(segment.maskValues);
                maskLetterValuesList = getAlphanumericLetterValuesFromRangeString(segment.maskValues);
            }
            segment.maskNumberValuesList = maskValuesList;
            segment.maskLetterValuesList = maskLetterValuesList;

            //determine isReversible
            if (segment.inputNumberValuesList.size() > segment.maskNumberValuesList.size() ||
                    segment.inputLetterValuesList.size() > segment.maskLetterValuesList.size()) {
                // Either alphabet being smaller makes the segment many-to-one, and both mask lists
                // are extended by cycling.
                isReversible = false;
                // fill out the gap
                fillOutMaskList(segment.maskNumberValuesList, segment.inputNumberValuesList.size());
                fillOutMaskList(segment.maskLetterValuesList, segment.inputLetterValuesList.size());
            }

            if (!segment.inputNumberValuesList.equals(segment.maskNumberValuesList)
                    || !segment.inputLetterValuesList.equals(segment.maskLetterValuesList)) {
                isReversible = false;
            }

            //get shuffled mask values lists
            segment.maskNumberValuesLookup = getMaskLookup(segment.maskNumberValuesList, segment.length, segment.segmentNum);
            segment.maskLetterValuesLookup = getMaskLookup(segment.maskLetterValuesList, segment.length, segment.segmentNum);
        }
    }

    /**
     * Appends values from the front in a cycle. Example: ["7","8"] grown to 5 becomes
     * ["7","8","7","8","7"]. An empty list or one that is already big enough is left unchanged.
     */
    private void fillOutMaskList(ArrayList<String> maskList, int desiredSize) {
        if (desiredSize <= maskList.size() || maskList.size() == 0)
            return;

        int maskListSize = maskList.size();

        for (int i = maskListSize; i < desiredSize; i++) {
            maskList.add(maskList.get(i % maskListSize));
        }
    }

    // one shuffled copy of the mask list per character position,
    // each shuffled with a key derived from the segment number and the position
    private ArrayList<ArrayList<String>> getMaskLookup(ArrayList<String> maskList, int segmentLength, int segmentNum) {
        ArrayList<ArrayList<String>> maskLookup = new ArrayList<>();
        for (int i = 0; i < segmentLength; i++) {
            ArrayList<String> currLookup = new ArrayList<>(maskList);
            CryptoService segCrypto = crypto.deriveNewKey(String.format("%d:%d", segmentNum, i));
            segCrypto.shuffleListNoCollisions(currLookup);
            maskLookup.add(currLookup);
        }

        return maskLookup;
    }


    /**
     * Zero-pads every value to the segment length and keeps duplicates. Example: "10,30,50-52"
     * with length 3 gives 010, 030, 050, 051, 052.
     */
    private ArrayList<String> getNumericValuesFromRangeString(String range, int length) {
        ArrayList<String> retList = new ArrayList<>();
        String[] rangeVals = range.split(",");
        for (String rangeVal : rangeVals) {
            if (rangeVal.contains("-")) {
                int dashIndex = rangeVal.indexOf('-');
                for (int i = Integer.parseInt(rangeVal.substring(0, dashIndex)); i <= Integer.parseInt(rangeVal.substring(dashIndex + 1)); i++) {
                    StringBuilder val = new StringBuilder(String.valueOf(i));
                    while (val.length() < length) {
                        val.insert(0, "0");
                    }
                    retList.add(val.toString());
                }
            } else {
                StringBuilder val = new StringBuilder(rangeVal);
                while (val.length() < length) {
                    val.insert(0, "0");
                }
                retList.add(val.toString());
            }
        }
        return retList;
    }

    /**
     * Produces every zero-padded number of the given length. Length 3 gives 000 to 999, and length
     * 6, the maximum validate allows, gives a million entries.
     */
    private ArrayList<String> getDefaultNumericValuesForSegment(int length) {
        ArrayList<String> retList = new ArrayList<>();
        for (int i = 0; i < Math.pow(10, length); i++) {
            StringBuilder val = new StringBuilder(String.valueOf(i));
            while (val.length() < length) {
                val.insert(0, "0");
            }

            retList.add(val.toString());
        }
        return retList;
    }

    /**
     * Keeps only entries that begin with a digit, in order of first appearance and without
     * duplicates. Example: "A-C,2-4,3,7" gives 2, 3, 4, 7.
     */
    private ArrayList<String> getAlphanumericDigitValuesFromRangeString(String range) {
        ArrayList<String> retList = new ArrayList<>();
        String[] rangeVals = range.split(",");

        for (String rangeVal : rangeVals) {
            if (rangeVal.contains("-")) {
                int dashIndex = rangeVal.indexOf('-');

                if (isDigit(rangeVal.charAt(0))) {
                    for (int i = Integer.parseInt(rangeVal.substring(0, dashIndex)); i <= Integer.parseInt(rangeVal.substring(dashIndex + 1)); i++) {
                        String val = String.valueOf(i);
                        if (!retList.contains(val)) {
                            retList.add(val);
                        }
                    }
                }
            } else {
                if (isDigit(rangeVal.charAt(0)) && !retList.contains(rangeVal)) {
                    retList.add(rangeVal);
                }
            }
        }
        return retList;
    }

    /**
     * Letter entries are expanded by character code. Example: "A-C,B,P" gives A, B, C, P, and
     * digit entries are skipped.
     */
    private ArrayList<String> getAlphanumericLetterValuesFromRangeString(String range) {
        ArrayList<String> retList = new ArrayList<>();
        String[] rangeVals = range.split(",");

        for (String rangeVal : rangeVals) {
            if (rangeVal.contains("-")) {
                int dashIndex = rangeVal.indexOf('-');

                if (isLetter(rangeVal.charAt(0))) {
                    for (char c = rangeVal.charAt(0); c <= (rangeVal.charAt(dashIndex + 1)); c++) {
                        String val = String.valueOf(c);
                        if (!retList.contains(val)) {
                            retList.add(val);
                        }
                    }
                }
            } else {
                if (isLetter(rangeVal.charAt(0)) && !retList.contains(rangeVal)) {
                    retList.add(rangeVal);
                }
            }
        }
        return retList;
    }

    /**
     * These checks cover ASCII only, unlike Character.isDigit and Character.isLetter, which also
     * accept other scripts.
     */
    private boolean isDigit(char c) {
        return (c >= '0') && (c <= '9');
    }

    private boolean isLowerCase(char c) {
        return (c >= 'a') && (c <= 'z');
    }

    private boolean isUpperCase(char c) {
        return (c >= 'A') && (c <= 'Z');
    }
    private boolean isLetter(char c) {
        return isLowerCase(c) || isUpperCase(c);
    }

    @Override
    public void setMaskingMode(MaskingAlgorithm.MaskingMode maskingMode) {
        // TOKENIZE takes the forward path in mask, because mask checks only for REIDENTIFY.
        if (maskingMode == MaskingAlgorithm.MaskingMode.MASK || maskingMode == MaskingAlgorithm.MaskingMode.REIDENTIFY || maskingMode == MaskingAlgorithm.MaskingMode.TOKENIZE) {
            mode = maskingMode;
        } else {
            throw new RuntimeException("Masking mode not supported: " + maskingMode.toString());
        }
    }

    @Override
    public void setup(@Nonnull ComponentService serviceProvider) {
        componentService = serviceProvider;
        instanceName = serviceProvider.getInstanceName();
        logger = serviceProvider.getLogService();

        crypto = serviceProvider.getCryptoService(keyReference);
        key = crypto.getRawKey();

        // Segment numbers start at 1 and follow list order; getMaskLookup feeds them into key
        // labels.
        int i = 1;

        //setup all segments
        for (Segment segment: segments){
            if(!segment.segmentType.equals(SegmentType.PRESERVE)) {
                maskedLengthWithoutPreserve += segment.length;
            }

            if (segment.segmentType.equals(SegmentType.CONSTANT)) {
                // A constant output cannot be traced back to its input.
                isReversible = false;
            }

            totalMaskedLength += segment.length;
            segment.segmentNum = i++;

            prepSegment(segment);
        }

        // do this here since we may have to adjust isReversible from previous segment prep
        if (!isReversible && (mode == MaskingAlgorithm.MaskingMode.TOKENIZE || mode == MaskingMode.REIDENTIFY)) {
            throw new RuntimeException("This algorithm as configured is not reversible and cannot be used for tokenization/re-identification. To make it reversible, ensure that there are no CONSTANT segments, all MASK_ALPHANUMERIC and MASK_NUMERIC segments have the same input values and mask values, and there are no MASK_NUMERIC segments if allowShortSegments is true.");
        }
    }

    @Override
    public void validate() throws ComponentConfigurationException {
        //check if both autoIgnoreCharacters and custom ignoreCharacters are set
        if (ignoreCharacters != null
                && !ignoreCharacters.isEmpty()
                && autoIgnoreCharacters) {
            throw new ComponentConfigurationException(
                    "Cannot specify ignoreCharacters and set autoIgnoreCharacters to true at the same time.");
        }

        //num segments
        if (segments == null || segments.isEmpty()) {
            throw new ComponentConfigurationException(
                    "Must specify at least one segment.");
        } else if (segments.size() > MAX_NUM_SEGMENTS) {
            throw new ComponentConfigurationException(
                    String.format("Cannot specify more than %d segments for the algorithm.", MAX_NUM_SEGMENTS));
        }

        // individual segments
        boolean hasNonPreserveSegment = false;
        // Each segment must be 1 to 6 long, and value ranges are checked only when they are given.
        for (Segment segment : segments) {
            if (segment.length < MIN_SEGMENT_LENGTH || segment.length > MAX_SEGMENT_LENGTH) {
                throw new ComponentConfigurationException(
                        String.format("Cannot specify a segment shorter than %d character(s) or longer than %d characters.",
                                MIN_SEGMENT_LENGTH, MAX_SEGMENT_LENGTH));
            }

            if (segment.segmentType.equals(SegmentType.MASK_NUMERIC) || segment.segmentType.equals(SegmentType.MASK_ALPHANUMERIC)) {
                hasNonPreserveSegment = true;
                if (segment.inputValues != null && !segment.inputValues.isEmpty()) {
                    validateValueRange(segment.inputValues, segment.segmentType, segment.length);
                }
                if (segment.maskValues != null && !segment.maskValues.isEmpty()) {
                    validateValueRange(segment.maskValues, segment.segmentType, segment.length);
                }
            }

            // CONSTANT takes no input values and needs a mask value exactly as long as the
            // segment.
            if (segment.segmentType.equals(SegmentType.CONSTANT)) {
                hasNonPreserveSegment = true;
                if (segment.inputValues != null && !segment.inputValues.isEmpty()) {
                    throw new ComponentConfigurationException("Cannot provide input values for a constant segment. " +
                            "A constant segment will mask all inputs to the segment to a constant value specified by maskValues.");
                }
                if (segment.maskValues == null || segment.maskValues.isEmpty()) {
                    throw new ComponentConfigurationException("Must provide a mask value for a constant segment. " +
                            "A single value must be provided and it must be as long as the segment length.");
                }

                if (segment.maskValues.length() != segment.length) {
                    throw new ComponentConfigurationException("Mask values provided for a constant segment must be" +
                            " as long as the segment length (ie: if the segment length is 3, the mask value should be 3 characters long).");
                }
            }
        }

        // At least one segment must change the data.
        if (!hasNonPreserveSegment) {
            throw new ComponentConfigurationException("Must have at least one non-preserve segment.");
        }
    }

    private void validateValueRange(String range, SegmentType segmentType, int segmentLength) throws ComponentConfigurationException{
        // Allows only uppercase letters, digits, commas and hyphens, so lowercase ranges fail
        // here.
        if(!range.matches("[A-Z0-9,-]+")){
            throw new ComponentConfigurationException("Value ranges may not contain any characters apart from A-Z, 0-9, comma (,) and hyphen (-).");
        }

        String[] rangeVals = range.split(",");

        for (String rangeVal : rangeVals) {
            if (rangeVal.contains("-")) {
                int dashIndex = rangeVal.indexOf('-');
                if (segmentType == SegmentType.MASK_ALPHANUMERIC) {
                    // An alphanumeric range must be exactly "X-Y", both ends of the same kind and
                    // start below end. "F-B" and "A-9" are rejected.
                    if (rangeVal.length() != 3) {
                        throw new ComponentConfigurationException("Ranges for alphanumeric segments must be specified in the following format: startCharacter-endCharacter");
                    }
                    char startRange = rangeVal.charAt(0);
                    char endRange = rangeVal.charAt(2);
                    if (isDigit(startRange) && isLetter(endRange)
                            || isLetter(startRange) && isDigit(endRange)) {
                        throw new ComponentConfigurationException("Range value mismatch. Start and end characters of a range value must be of the same type; either digit or letter");
                    }

                    if (startRange >= endRange) {
                        throw new ComponentConfigurationException("Range must be specified from smaller value to larger value (e.g., B-F or 2-5), " +
                                "NOT from larger to smaller (e.g., F-B or 5-2).");
                    }
                } else {
                    // Numeric range ends must be digit strings no longer than the segment, with
                    // start below end. "25-178" passes for length 3; "178-25" does not.
                    String startRange = rangeVal.substring(0, dashIndex);
                    String endRange = rangeVal.substring(dashIndex + 1);

                    if (!startRange.matches("[0-9]+") || !endRange.matches("[0-9]+")) {
                        throw new ComponentConfigurationException("Range must be specified with two numbers (e.g., 25-178)");
                    }

                    if (startRange.length() > segmentLength || endRange.length() > segmentLength) {
                        throw new ComponentConfigurationException("Specified range value is larger than segment length.");
                    }

                    if (Integer.parseInt(startRange) >= Integer.parseInt(endRange)) {
                        throw new ComponentConfigurationException("Range must be specified from smaller value to larger value (e.g., 25-178), " +
                                "NOT from larger to smaller (e.g., 178-25).");
                    }
                }
            } else {
                // A single value must be digits no longer than the segment for numeric segments,
                // and exactly one character otherwise.
                if (segmentType == SegmentType.MASK_NUMERIC) {
                    if (!rangeVal.matches("[0-9]+")) {
                        throw new ComponentConfigurationException("Cannot provide character values for a numeric segment");
                    }

                    if (rangeVal.length() > segmentLength) {
                        throw new ComponentConfigurationException("Specified value is larger than segment length.");
                    }
                } else if (rangeVal.length() != 1) {
                    throw new ComponentConfigurationException("Specified values must be 1 character in length.");
                }
            }
        }
    }


    @Override
    public void tearDown() {
        // Logs only when setup provided a logger and at least one value was masked.
        if ((logger != null) && (totalMaskedValues != 0)) {
            logger.info(instanceName + ": Masked values: " + totalMaskedValues);
        }
    }

    /**
     * Configuration bound from JSON plus lookup data that prepSegment fills in during setup.
     */
    public static class Segment {
        @JsonProperty(value = "length", required = true)
        @JsonPropertyDescription("The length of the segment. A segment may be anywhere from 1 to 6 characters long.")
        public int length;

        @JsonProperty(value = "segmentType", required = true)
        @JsonPropertyDescription("The type of segment that this is - MASK_ALPHANUMERIC, MASK_NUMERIC, PRESERVE or CONSTANT. " +
                "The MASK_ALPHANUMERIC segment will mask letters to letters and digits to digits, but the mappings will be configured " +
                "for each character position independently. A MASK_NUMERIC segment will mask the entire segment as a single integer value " +
                "to another integer value. A PRESERVE segment will not mask anything. A CONSTANT segment will mask everything to a single constant value.")
        public SegmentType segmentType;

        @JsonProperty("inputValues")
        @JsonPropertyDescription("The input values for this segment. Provided as either individual values, ranges or a combination thereof. " +
                "This field is optional for MASK_ALPHANUMERIC and MASK_NUMERIC, and if left blank or omitted, the default value ranges are used. " +
                "This field is not used for PRESERVE or CONSTANT. For a MASK_ALPHANUMERIC segment, the default value range is '0-9,A-Z'. You can can " +
                "specify something like 'A-F,P,R,1-5,7,9'. For a MASK_NUMERIC segment, the default value range is 0 to the max integer that can " +
                "fit into the segment length (ex: 000-999 for a segment of length 3). You can specify integer values and ranges, like '10,30,50-875'. " +
                "The masking will only look to mask these values and will preserve any other values.")
        public String inputValues;

        @JsonProperty("maskValues")
        @JsonPropertyDescription("The mask values for this segment. Defined the same way as inputValues, but this defines the values " +
                "to mask to. This field is optional for MASK_ALPHANUMERIC and MASK_NUMERIC, and if left blank or omitted, the default " +
                "value ranges are used. This field is required for CONSTANT and not used for PRESERVE. Note that if the inputValues " +
                "and maskValues are not the same, then the algorithm is not reversible and cannot be used for tokenization/re-identification.")
        public String maskValues;

        /**
         * Index k in this list lines up with index k in each per-position lookup list below.
         */
        public ArrayList<String> inputNumberValuesList;
        public ArrayList<String> maskNumberValuesList;
        /**
         * One shuffled list per position: a single list for numeric segments and segment.length
         * lists for alphanumeric segments.
         */
        public ArrayList<ArrayList<String>> maskNumberValuesLookup;
        public ArrayList<String> inputLetterValuesList;
        public ArrayList<String> maskLetterValuesList;
        public ArrayList<ArrayList<String>> maskLetterValuesLookup;
        /**
         * 1-based position in the segment list, assigned in setup.
         */
        public int segmentNum;
    }
}
