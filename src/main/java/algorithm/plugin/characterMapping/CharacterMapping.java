package algorithm.plugin.characterMapping;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.exception.NonConformantDataException;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.delphix.masking.api.provider.LogService;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Each maskable character is mapped within its own group. Positions to mask are chosen first, and
 * all selected characters are then transformed together as one batch.
 */
public class CharacterMapping implements MaskingAlgorithm<String> {

    /**
     * Latin-based accented groups.
     */
    final static String ACCENTED_GROUP = "àáâãäåæèéêëçìíîïñðšòóôõöőùúûüűýÿžÀÁÂÃÄÅÆÈÉÊËÇÌÍÎÏÑÐŠÒÓÔÕÖŐÙÚÛÜŰÝŸŽ";

    /**
     * Cyrillic alphabet (Russian)
     */
    final static String CYRILLIC_GROUP = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяАБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";

    @JsonProperty(value = "characterGroups", required = true)
    @JsonPropertyDescription("A list of String values defining the characters to be masked. Each group must be either: a Java " +
            "regex style character group beginning with '['; a String of the literal characters " +
            " that comprise the group. Duplication of characters within or among groups is not permitted.")
    public List<String> characterGroups;

    @JsonPropertyDescription("Whether the mapping should be case sensitive. When this is false, each group must be composed either: entirely of " +
            "characters having no case; or of pairwise matching sets of LC and UC characters - " +
            "example: [a-zA-Z], not [a-bC-D]." )
    @JsonProperty(value = "caseSensitive", defaultValue = "false")
    public boolean caseSensitive;

    @JsonPropertyDescription("The minimum number of positions that must be replaced for masking to be considered successful. Non-conforming data handling " +
            "is triggered whenever fewer positions are masked. Inputs containing only whitespace never trigger non-conforming data handling." )
    @JsonProperty(value = "minMaskedPositions", defaultValue = "1")
    public int minMaskedPositions = 1;

    @JsonPropertyDescription( "A list of PreserveRange objects specifying regions of maskable characters to be preserved. " +
            "Only maskable characters are considered when determining whether a position is preserved. " +
            "Ranges are specified with position 0 representing the first maskable character." )
    @JsonProperty("preserveRanges")
    public List<PreserveRangesSetup.PreserveRange> preserveRanges;

    @JsonPropertyDescription( "Whether to preserve leading '0' characters. This option may only be used when '0' is a masked character, " +
            "and may not be used in conjunction with preserveRanges.")
    @JsonProperty(value = "preserveLeadingZeros", defaultValue = "false")
    public boolean preserveLeadingZeros;

    /**
     * Indexed by maskPos counted from the first maskable character.
     */
    private BitSet forwardPreserveSet;

    /**
     * Indexed by distance from the last maskable character: 0 is the last, 1 the one before it.
     */
    private BitSet reversePreserveSet;

    // instance state
    public KeyReference key = new KeyReference();
    private LogService logger;

    private static final Cache<List<Object>, CharacterMappingImpl> stateCache = CacheBuilder.newBuilder()
            .weakValues()
            .build();
    private CharacterMappingImpl characterMapper;
    private String instanceName;

    private long totalMaskedValues;
    private long totalMaskedPositions;
    /**
     * Starts at Integer.MAX_VALUE so the first value always replaces it. tearDown logs nothing
     * while totalMaskedValues is 0, so this start value never appears in the log.
     */
    private int minMaskedPositionsStat = Integer.MAX_VALUE;
    private int maxMaskedPositionsStat = 0;
    private MaskingMode mode;

    private String name = "Character Mapping";

    private String description = "This Character Mapping algorithm transforms text values by mapping each character to a " +
        "value selected from the same character group. Characters not assigned to a character group are " +
        "not masked. The masked result is deterministic for each input under the same algorithm key. As " +
        "long as at least one character is maskable, the result will never be equal to the input. When " +
        "applied to text data, a unique result is guaranteed for each unique input. Only characters that " +
        "can be represented by a single UTF-16 code unit may be masked, which includes most characters " +
        "used in modern languages.";

    /**
     * Gets the name of this Masking Algorithm
     *
     * @return The name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Gets the description of this Masking Algorithm
     *
     * @return The description
     */
    @Override
    public String getDescription() {
        return description;
    }

    protected void setName(String newName) {
        this.name = newName;
    }

    /**
     * Tells whether this plugin allows Algorithm Instances to be defined from this Algorithm Type in addition to the
     * default instances specified
     *
     * @return true if additional instances can be defined
     */
    @Override
    public boolean getAllowFurtherInstances() {
        return true;
    }

    /**
     * Should return a collection of default instances that will be available when this
     * Masking Algorithm is installed
     *
     * @return A collection of default instances
     */
    @Override
    public Collection<MaskingComponent> getDefaultInstances() {
        CharacterMapping digits = new CharacterMapping();
        digits.name = "CM Digits";
        digits.description = "An instance of the character mapping (CM) framework covering numeric digits [0-9]. This algorithm is " +
                "appropriate for masking text data types when it is desirable to preserve the original " +
                " non-digit content of each value. It produces a new, stable, and collision-free masked result for each input " +
                "when applied to text data-types, but may produce collisions when applied to numeric data types.";
        digits.characterGroups = Collections.singletonList("[0-9]");
        // Digits have no case, so this setting does not change how [0-9] is mapped.
        digits.caseSensitive = true;

        CharacterMapping alnumExInstance = new CharacterMapping();
        alnumExInstance.name = "CM Alpha-Numeric";
        alnumExInstance.description = "An instance of the character mapping (CM) framework covering character groups: [0-9], " +
                "[a-zA-Z], \"àáâãäåæèéêëçìíîïñðšòóôõöőùúûüűýÿžÀÁÂÃÄÅÆÈÉÊËÇÌÍÎÏÑÐŠÒÓÔÕÖŐÙÚÛÜŰÝŸŽ\", and " +
                "\"абвгдеёжзийклмнопрстуфхцчшщъыьэюяАБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ\". It produces a new, " +
                "stable, and collision-free masked result for each input when applied to text containing " +
                "these characters. Mappings are not sensitive to character case. Characters outside of " +
                "these groups are preserved.";
        // caseSensitive stays false here, so each group must pair lowercase and uppercase. The two
        // constant groups list their lowercase run followed by the uppercase run in the same
        // order.
        alnumExInstance.characterGroups = Arrays.asList("[a-zA-Z]",
                "[0-9]",
                ACCENTED_GROUP,
                CYRILLIC_GROUP
        );

        return Arrays.asList(digits, alnumExInstance);
    }

    /**
     * Setup called before masking starts.
     *
     * @param serviceProvider serviceProvider providing runtime services like Crypto or Logging
     */
    @Override
    public synchronized void setup(@Nonnull ComponentService serviceProvider) {

        // The mapper key is derived from this instance's key with the fixed label "0". Instances
        // with different keys therefore produce different mappings.
        CryptoService crypto = serviceProvider.getCryptoService(key);
        logger = serviceProvider.getLogService();
        instanceName = serviceProvider.getInstanceName();

        try {
            // The cache is static, so an entry is keyed by all that its mapper is built from: the
            // instance name, the groups, the case setting and the key, which a keyed hash of the
            // name stands for. Only algorithm objects set up alike share a mapper, while any of
            // them still holds it. weakValues lets the entry be collected once no holder remains.
            List<Object> stateKey = Arrays.asList(instanceName, characterGroups, caseSensitive,
                    crypto.computeHashedLookupIndex(instanceName, Long.MAX_VALUE));
            characterMapper = stateCache.get(stateKey, () ->
                    CharacterMappingImpl.create(crypto.deriveNewKey(Integer.toString(0)), characterGroups, caseSensitive));
        } catch (ExecutionException e) {
            //should only catch construction exceptions - in normal operation they are checked in validate()
            throw new RuntimeException(e);
        }

        logger.info(characterMapper.getStateLogMessage(instanceName));
        //preserve ranges were already validated in 'validate', so the extra check can be skipped
        try {
            // Both sets are rebuilt here even when preserveRanges is null. mask() calls isEmpty on
            // reversePreserveSet unconditionally.
            forwardPreserveSet = PreserveRangesSetup.buildPreserveBitset(preserveRanges,
                    PreserveRangesSetup.PreserveRange.Direction.FORWARD);
            reversePreserveSet = PreserveRangesSetup.buildPreserveBitset(preserveRanges,
                    PreserveRangesSetup.PreserveRange.Direction.REVERSE);
        } catch (ComponentConfigurationException e) {
            // validate runs the same build, so a failure here means setup ran on a configuration
            // that validate would have rejected.
            throw new RuntimeException(e);
        }
    }

    /**
     * Validate the masking algorithm configuration. This function can validate the state of the Algorithm before any
     * randomization by the client framework occurs.
     *
     * @throws ComponentConfigurationException if the algorithm configuration can not be validated
     */
    @Override
    public void validate() throws ComponentConfigurationException {
        //CharacterMappingImpl.validate inspects and validates the character groups and case sensitivity
        CharacterMappingImpl testInstance = CharacterMappingImpl.validate(characterGroups, caseSensitive);
        //validate any other arguments

        if (minMaskedPositions < 0) {
            throw new ComponentConfigurationException("minMaskedPositions must not be negative.");
        }
        // Both options decide which maskable positions are kept, and preserveLeadingZeros shifts
        // maskPos. Combining them would make range positions ambiguous.
        if (preserveLeadingZeros && preserveRanges != null && preserveRanges.size() > 0) {
            throw new ComponentConfigurationException("The preserveLeadingZeros and preserveRanges options may not be used simultaneously");
        }
        if (preserveLeadingZeros && ! testInstance.isCharacterMasked('0')) {
            throw new ComponentConfigurationException("The preserveLeadingZeros option may only be used when '0' is masked by the algorithm");
        }
        // The bitsets are built only so that invalid ranges raise ComponentConfigurationException.
        // The results are discarded, and setup rebuilds them.
        PreserveRangesSetup.buildPreserveBitset(preserveRanges, PreserveRangesSetup.PreserveRange.Direction.FORWARD);
        PreserveRangesSetup.buildPreserveBitset(preserveRanges, PreserveRangesSetup.PreserveRange.Direction.REVERSE);
    }

    /**
     * Sets the masking mode, so the algorithm can choose different behavior between non-sensitive or sensitive data
     *
     * This algorithm supports MASK, REIDENTIFY, and TOKENIZE modes.
     *
     * @param maskingMode mode that the algorithm operates under (MASK, TOKENIZE, REIDENTIFY, NONE)
     */
    @Override
    public void setMaskingMode(MaskingMode maskingMode) {
        // NONE and any other mode are rejected before mode is stored, so a failed call leaves the
        // previous mode in place.
        if (maskingMode != MaskingMode.MASK &&
                maskingMode != MaskingMode.REIDENTIFY &&
                maskingMode != MaskingMode.TOKENIZE) {
            throw new RuntimeException("Masking mode not supported: " + maskingMode.toString());
        }
        // A masked value can itself begin with zeros produced by the mapping. On the reverse pass
        // those zeros would be kept instead of unmasked, so the round trip would not restore the
        // input.
        if (preserveLeadingZeros && (maskingMode == MaskingMode.REIDENTIFY || maskingMode == MaskingMode.TOKENIZE)) {
            throw new RuntimeException("Cannot run tokenization/reidentification while the algorithm is configured to " +
                    "preserve leading zeros.");
        }
        mode = maskingMode;
    }


    /**
     * Perform masking on a single value.
     *
     * @param input the value to be masked
     * @return the masked value
     * @throws MaskingException an exception that occurred while masking (see documentation for this class)
     */
    @Override
    public String mask(@Nullable String input) throws MaskingException {

        if (input == null) {
            return null;
        }
        final int inputLength = input.length();
        // An empty input returns before statistics and the minimum check, so it never raises
        // NonConformantDataException.
        if (inputLength == 0) {
            return input;
        }
        /*
         * NOTE: Within this method, the following terms are used:
         *
         * {@code inputPos}: the position of a character within the input to be masked with
         * the range [0, inputLength).
         * {@code maskPos}: The positional index of a character among the maskable characters
         * of the input.
         *
         * {@code maskable}: A maskable character is one handled by the masking algorithm.
         * It may or may not actually be masked because of the preservation settings.
         *
         * Example:
         *
         * Input: cab123
         *         inputPos: 0..5
         *         maskPos: 0..2 (using a digit masking algorithm)
         *
         * The BitSet {@code maskPositionSet} stores results indexed by {@code inputPos}. Positions
         * that were not masked should be false, and those that were masked true.
         *
         * If PreserveRanges were configured, these results would be computed by
         * comparison of the maskPos with the set of preserveRanges. If PreserveRanges
         * were not configured, the value of maskPos would not matter.
         *
         * Preserved ranges are built and checked with reference to {@code maskPos} only,
         * to avoid unusual situations in which preservation varies based on the faceting required
         * for compatibility with the masking algorithm.
         *
         * Masking should always operate by first computing positions to mask, and
         * then masking only the values at those positions.
         *
         */

        BitSet maskPositionSet = new BitSet(inputLength);

        //next, grab all the characters that are to be masked as a batch
        StringBuilder toMask = new StringBuilder(inputLength);
        int inputPos = 0, maskPos = 0; //input position, masking position

        //number of maskable characters in the input; reverse preserve positions are
        //counted back from the last maskable character
        int preserveMaskableLen = 0;
        // The extra pass over the input happens only when reverse ranges exist. Reverse positions
        // need the total count of maskable characters before the main loop starts.
        if (! reversePreserveSet.isEmpty()) {
            for (int tmpPos = inputPos; tmpPos < inputLength; ++tmpPos) {
                char c = input.charAt(tmpPos);
                if (characterMapper.isCharacterMasked(c)) {
                    preserveMaskableLen++;
                }
            }
        }
        else {
            //this is not strictly necessary, because the answer will never be used in the
            //non-preserved case anyway
            preserveMaskableLen = Integer.MAX_VALUE;
        }

        for (; inputPos < inputLength; ++inputPos) {
            char c = input.charAt(inputPos);
            // Leading zeros are skipped without advancing maskPos, so a '0' counts as leading
            // until the first other maskable character. For "0042" with [0-9], both zeros are kept
            // and '4' is masked at maskPos 0. Non-maskable characters in between do not end the
            // run: in "0-07" all three of "0-0" are kept.
            if (characterMapper.isCharacterMasked(c) && (!preserveLeadingZeros || maskPos != 0 || c != '0')) {
                //for this position, the masked state is the reverse of the preserved state
                //(true whenever it should be masked, false whenever it should be preserved)
                if (isForwardPreserved(maskPos) || isReversePreserved(maskPos, preserveMaskableLen)) {
                    // Preserved characters still advance maskPos, so every range is measured
                    // against all maskable characters, not just the masked ones.
                    ++maskPos;
                }
                else {
                    ++maskPos;
                    toMask.append(c);
                    maskPositionSet.set(inputPos);
                }
            }
        }

        //new stats always need to go up by one, as well
        int maskLen = toMask.length();
        // Statistics are updated before the minimum check, so values rejected as non-conformant
        // are still counted. Null and empty inputs returned earlier are not counted.
        this.totalMaskedValues += 1;
        this.totalMaskedPositions += maskLen;
        this.minMaskedPositionsStat = Math.min(this.minMaskedPositionsStat, maskLen);
        this.maxMaskedPositionsStat = Math.max(this.maxMaskedPositionsStat, maskLen);

        //ensure minimum mask length requirement has been met
        if (maskLen < minMaskedPositions && input.trim().length() > 0) {
            throw new NonConformantDataException("Only " + toMask.length() + " characters masked in value (at least " +  minMaskedPositions + " required)");
        }

        //pass the already-selected positions to the masking engine
        if (maskLen == 0) {
            //nothing to mask, return immediately
            return input;
        }else if (mode == MaskingMode.REIDENTIFY){
            // toMask is transformed in place over [0, maskLen). The rebuild loop below relies on
            // its length staying maskLen.
            characterMapper.unMask(toMask, 0, maskLen);
        } else {
            // This branch covers both MASK and TOKENIZE. It also runs when setMaskingMode was
            // never called and mode is still null.
            characterMapper.mask(toMask, 0, maskLen);
        }

        //at this point the characters to be masked have been masked as a batch
        //so they simply need to be placed in the results
        maskPos = 0;
        StringBuilder result = new StringBuilder(inputLength);
        for (int pos = 0; pos < inputLength; ++pos) {
            // Bits were set in the same order the characters were appended to toMask. Reading
            // toMask sequentially here therefore puts each mapped character back at its own
            // inputPos.
            if (maskPositionSet.get(pos)) {
                //append masked char
                result.append(toMask.charAt(maskPos++));
            }
            else {
                //append original char
                result.append(input.charAt(pos));
            }
        }
        return result.toString();
    }


    private boolean isForwardPreserved(int pos) {
        //pos is the absolute maskPosition value
        return forwardPreserveSet.get(pos);
    }

    private boolean isReversePreserved(int pos, int length) {
        //pos is the maskPosition value, but needs to be converted to a relative reverse position
        //such that a position value of 0 = the last maskable character, 1 = the one before it, etc.
        int relativePos = length - pos - 1;
        return reversePreserveSet.get(relativePos);
    }

    /**
     * Logs masking statistics for this instance.
     */
    @Override
    public void tearDown() {
        // Output stats
        if (this.logger == null || this.totalMaskedValues == 0) {
            return;
        }

        float avgMaskedPositions = (float) this.totalMaskedPositions / Math.max(this.totalMaskedValues, 1); // guard against /0 error

        this.logger.info(instanceName + ": Masked values: " + this.totalMaskedValues +
                ", Masked positions per value (MIN/AVG/MAX): " +
                String.format("%d/%.2f/%d",
                this.minMaskedPositionsStat,
                avgMaskedPositions,
                this.maxMaskedPositionsStat));
    }
}
