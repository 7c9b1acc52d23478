/*
 * Masks digit strings such as card numbers with one character mapper over [0-9], keeping
 * characters the mapper does not mask and an optional count of leading digits, and rewriting the
 * last digit as a Luhn check digit. setup must run before mask: it takes the mapper from a static
 * cache and builds the bitset of preserved digit ordinals from preserve. mask collects the digits
 * to change, masks them in one forward pass and rebuilds the string. It then computes a check
 * digit over the preserved and masked digits, shifted so that an input failing the Luhn check
 * keeps its Luhn remainder; tearDown logs the valid and invalid counts.
 */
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
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>This algorithm is based on the character mapping framework, with domain specific logic.
 * Digits are mapped within the group [0-9] and non-digits are preserved.
 * The last digit of the input is replaced by a calculated check digit, so it may remain the same if the calculated check digit is equivalent to the last digit of the input.
 * Inputs failing the Luhn check mask to values with the same Luhn remainder.
 * The masked result is deterministic for each input under the same algorithm key.</p>
 */

public class PaymentCard implements MaskingAlgorithm<String> {

    /**
     * Checked against [0, 32] in validate; mask throws NonConformantDataException when fewer
     * digits than this are changed.
     */
    @JsonProperty(value = "minMaskedPositions", defaultValue = "1")
    @JsonPropertyDescription("The minimum number of positions that must be replaced for masking to be considered successful." +
            " Non-conforming data handling is triggered whenever fewer positions are masked." +
            " Inputs containing only whitespace and null inputs never trigger non-conforming data handling." +
            " The maximum value is 32 and the default value is 1.")
    public int minMaskedPositions = 1;

    /**
     * Counts maskable characters from the left that are copied unchanged; setup turns it into one
     * preserve range starting at ordinal 0.
     */
    @JsonProperty(value = "preserve", defaultValue = "0")
    @JsonPropertyDescription("A value specifying how many maskable characters should be preserved." +
            " Only maskable characters are included in the count." +
            " The maximum value is 32 and the default value is 0.")
    public int preserve;


    private final List<String> numberSet = Collections.singletonList("[0-9]");

    /**
     * Null unless preserve is positive, in which case setup sets the single range (0, preserve).
     */
    private List<PreserveRangesSetup.PreserveRange> preserveRanges;
    /**
     * Bit i set means the i-th maskable character, counted from the left, is kept; the index is an
     * ordinal among maskable characters, not a string position.
     */
    private BitSet forwardPreserveSet;
    public KeyReference key = new KeyReference();
    private LogService logger;
    /**
     * Static, so shared by every instance and keyed by instance name and key. Weak values let a
     * mapper drop out once no instance holds it.
     */
    private static final Cache<List<Object>, CharacterMappingImpl> stateCache = CacheBuilder.newBuilder().weakValues().build();
    private CharacterMappingImpl characterMapper;
    private String instanceName;
    private long totalMaskedValues;
    private long totalInvalidLuhns;
    private long totalValidLuhns;

    /**
     * Not final so getDefaultInstances can give its preset its own name and description.
     */
    private String name = "Payment Card";
    private String description = "This Payment Card algorithm masks payment card values by mapping all characters in the character group [0-9] to another character within the group." +
            " The last digit of the input may remain the same if the calculated check digit is equivalent to the last digit of the input." +
            " All characters outside of this character group remain unmasked." +
            " The masked result is deterministic for each input under the same algorithm key." +
            " Any inputs with more than one digit will never mask to the original value.";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean getAllowFurtherInstances() {
        return true;
    }

    /**
     * Supplies one preset instance that keeps the first 6 digits and needs at least one masked
     * position.
     */
    @Override
    public Collection<MaskingComponent> getDefaultInstances() {
        PaymentCard paymentCard = new PaymentCard();
        paymentCard.name = "Credit Card";
        paymentCard.description = "An instance of the Payment Card framework that preserves the first 6 digits of the input and requires at least one position to be masked for masking to be considered successful.";
        paymentCard.preserve = 6;
        paymentCard.minMaskedPositions = 1;
        return Collections.singletonList(paymentCard);
    }


    @Override
    public synchronized void setup(@Nonnull final ComponentService serviceProvider) {

        final CryptoService crypto = serviceProvider.getCryptoService(key);
        logger = serviceProvider.getLogService();
        instanceName = serviceProvider.getInstanceName();

        try {
            // Mapping state is shared between instances with the same name and key; a keyed hash
            // of the name stands for the key. The loader runs only when nothing is cached for both.
            final List<Object> stateKey = Arrays.asList(instanceName, crypto.computeHashedLookupIndex(instanceName, Long.MAX_VALUE));
            characterMapper = stateCache.get(stateKey, () -> CharacterMappingImpl.create(crypto.deriveNewKey(Integer.toString(0)), numberSet, false));

        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        // Logs the mapper state whether the mapper was just built or taken from the cache.
        logger.info(characterMapper.getStateLogMessage(instanceName));

        // With preserve 0, preserveRanges stays null and buildPreserveBitset returns an empty set,
        // so no digit is preserved.
        if (preserve > 0) {
            preserveRanges = ImmutableList.of(new PreserveRangesSetup.PreserveRange(0, preserve));
        }

        try {
            forwardPreserveSet = PreserveRangesSetup.buildPreserveBitset(preserveRanges, PreserveRangesSetup.PreserveRange.Direction.FORWARD);

        } catch (ComponentConfigurationException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Rejects values outside [0, 32], then runs buildPreserveBitset over whatever ranges setup has
     * set; with none it returns an empty set.
     */
    @Override
    public void validate() throws ComponentConfigurationException {
        if (minMaskedPositions < 0 || minMaskedPositions > 32) {
            throw new ComponentConfigurationException("minMaskedPositions must be in the range [0-32].");
        }

        if (preserve < 0 || preserve > 32) {
            throw new ComponentConfigurationException("preserve must be in the range [0-32].");
        }


        PreserveRangesSetup.buildPreserveBitset(preserveRanges, PreserveRangesSetup.PreserveRange.Direction.FORWARD);
    }

    @Override
    public String mask(@Nullable final String input) throws MaskingException {
        // Null, empty and whitespace-only inputs return before the minMaskedPositions check, so
        // they never count as non-conformant.
        if (input == null || input.length() == 0 || input.trim().length() == 0) {
            return input;
        }

        final int inputLength = input.length();

        final BitSet maskPositionSet = new BitSet(inputLength);
        final StringBuilder toMask = new StringBuilder(inputLength);
        int maskPosition = 0;



        // Position of the rightmost digit, which receives the check digit; if the input has no
        // digit it stays 0.
        int lastDigitPos = 0;
        for (int pos = inputLength - 1; pos >= 0; pos--) {

            if (Character.isDigit(input.charAt(pos))) {
                lastDigitPos = pos;
                break;
            }
        }


        // Check Digit Calculation
        final StringBuilder preMaskInputDigits = new StringBuilder(inputLength);
        // Build plaintext portion.
        for (int pos = 0; pos < lastDigitPos; pos++) {
            // The last digit is kept out of toMask because it is recomputed. Example with preserve
            // 6 and "4111 1111 1111 1111": digits 0-5 are kept, the next nine are masked and the
            // sixteenth is replaced.
            final char c = input.charAt(pos);
            if (characterMapper.isCharacterMasked(c) ) {
                // maskPosition counts every maskable character, preserved or not, because
                // forwardPreserveSet is indexed by that ordinal.
                if (isForwardPreserved(maskPosition)) {
                    maskPosition++;
                    preMaskInputDigits.append(c);
                } else {
                    maskPosition++;
                    toMask.append(c);
                    preMaskInputDigits.append(c);
                    maskPositionSet.set(pos);
                }

            }
        }

        // preMaskInputDigits now holds every maskable character before lastDigitPos plus the
        // character at lastDigitPos, and gives the original Luhn remainder.
        preMaskInputDigits.append(input.charAt(lastDigitPos));


        final int maskLen = toMask.length();

        // With the default minimum of 1, an input with at most preserve + 1 digits is
        // non-conformant.
        if (maskLen < minMaskedPositions) {
            throw new NonConformantDataException("Only " + toMask.length() + " characters masked in value (at least " + minMaskedPositions + " required)");
        }


        // Reached only when minMaskedPositions is 0.
        if (maskLen == 0) {
            return input;
        }

        // Mask left to right.

        characterMapper.maskForward(toMask, 0, maskLen, 0);

        // maskForward has rewritten toMask in place in a single pass from selector 0, and its
        // returned selector is not used; maskPosition now indexes toMask.
        maskPosition = 0;
        final StringBuilder result = new StringBuilder(inputLength);
        final StringBuilder digitsPartialResult = new StringBuilder(inputLength);

        // Only the preserved digits need to be added to digitsPartialResult
        for (int pos = 0; pos < preserve; pos++) {
            // Getting here means at least preserve + 2 maskable characters exist, so these reads
            // stay in bounds. Preserved digits followed by masked digits give the output's digit
            // order without its last digit.
            digitsPartialResult.append(preMaskInputDigits.charAt(pos));
        }

        for (int pos = 0; pos < inputLength; pos++) {
            // Insert ciphertext back into masked result
            if (maskPositionSet.get(pos)) {
                final char maskedChar = toMask.charAt(maskPosition);
                result.append(maskedChar);
                digitsPartialResult.append(maskedChar);
                maskPosition++;
            } else {
                final char unmaskedChar = input.charAt(pos);
                result.append(unmaskedChar);
            }
        }

        // startDouble is true because the check digit will sit to the right of this string,
        // putting its rightmost character in a doubled position. For "7992739871" the sum is 67,
        // 67 % 10 is 7 and the check digit is 3.
        int checkDigit = calculateCheckDigit(digitsPartialResult.toString());

        int offset = 0;
        final boolean valid = luhnCheck(preMaskInputDigits.toString());
        if (!valid) {
            totalInvalidLuhns++;
            // offset is the original input's Luhn remainder. The check digit sits in an undoubled
            // position, so adding offset to it mod 10 gives the output that same remainder:
            // remainder 7 and check digit 5 give 2.
            offset = calculateSum(preMaskInputDigits.toString(), false) % 10;

        } else {
            totalValidLuhns++;
        }

        if (!valid) {
            checkDigit = checkDigit + offset;
            if (checkDigit > 9) {
                checkDigit = checkDigit - 10;
            }
        }

        // result has the input's length, so lastDigitPos addresses the same character.
        result.setCharAt(lastDigitPos, (char) (checkDigit + '0'));
        totalMaskedValues++;

        return result.toString();
    }

    /**
     * Logs only after setup and at least one masked value; the Luhn counters grow only for values
     * that reach the check-digit step.
     */
    @Override
    public void tearDown() {
        if (logger == null || totalMaskedValues == 0) {
            return;
        }

        logger.info(instanceName + ": Masked values: " + totalMaskedValues + ", Invalid Luhns: " + totalInvalidLuhns + ", Valid Luhns: " + totalValidLuhns );
    }
    /**
     * pos is an ordinal among maskable characters, not a string index.
     */
    private boolean isForwardPreserved(final int pos) {
        return forwardPreserveSet.get(pos);
    }

    /**
     * Walks from the rightmost digit, doubling every other digit and starting with the rightmost
     * when startDouble is true. A doubled value above 9 loses 9, so 8 doubles to 16 and counts as
     * 7; each character counts as its offset from '0'.
     */
    private int calculateSum(final String input, final boolean startDouble) {

        int sum = 0;
        boolean doubleVal = startDouble;

        for (int i = input.length() - 1; i >= 0; i--) {
            int digit = input.charAt(i) - '0';
            if (doubleVal) {
                digit = digit * 2;
                if (digit > 9) {
                    digit = digit - 9;
                }
            }
            sum = sum + digit;
            doubleVal = !doubleVal;
        }

        return sum;
    }


    /**
     * Returns the digit that makes the Luhn sum of input followed by that digit a multiple of 10;
     * a remainder of 0 gives 0 rather than 10.
     */
    private int calculateCheckDigit(final String input) {
        int modSum = calculateSum(input, true) % 10;
        return modSum == 0 ? 0 : 10 - modSum;

    }

    /**
     * True when the Luhn sum, with the rightmost digit left undoubled, is a multiple of 10.
     */
    private boolean luhnCheck(final String input) {


        return calculateSum(input, false) % 10 == 0;

    }
}
