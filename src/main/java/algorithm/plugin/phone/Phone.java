package algorithm.plugin.phone;

import algorithm.plugin.characterMapping.CharacterMappingImpl;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One class serves two algorithms. The isPhoneUnique flag picks between them, and
 * getDefaultInstances registers one instance of each.
 */
public class Phone implements MaskingAlgorithm<String> {
    private static final String PHONE_FRAMEWORK_NAME = "Phone";
    private static final String PHONE_FRAMEWORK_DESCRIPTION = "The Phone algorithm framework masks phone numbers by "
            + "one of two algorithms: Phone US and Phone Unique.";

    private static final String PHONE_US_ALGORITHM_NAME = "Phone US";
    private static final String PHONE_UNIQUE_ALGORITHM_NAME = "Phone Unique";

    private static final String  PHONE_US_ALGORITHM_DESCRIPTION = "The Phone US algorithm masks the "
            + "last 4 digits in the character group [0-9] and the 3 preceding digits are replaced with the value '555'."
            + " All characters outside of this character group remain unmasked and are preserved in the masked value.";

    private static final String PHONE_UNIQUE_ALGORITHM_DESCRIPTION = "The Phone Unique algorithm masks the "
            + "last 7 digits in the character group [0-9]. All characters outside of this character group remain "
            + "unmasked and are preserved in the masked value.";

    private static final char REPLACEMENT_DIGIT = '5';
    private static final String REGEX_DIGITS = ".*[0-9].*";
    /**
     * Inputs longer than this are rejected before any digit scan, so the per-character work stays
     * small.
     */
    private static final int MAX_INPUT_LENGTH = 30;
    /**
     * Both variants change the last 7 digits. Phone US maps 4 of them and writes '5' over the 3
     * before those. Phone Unique maps all 7.
     */
    private static final int TOTAL_DIGITS_TO_MASK = 7;

    private String name = PHONE_FRAMEWORK_NAME;
    private String description = PHONE_FRAMEWORK_DESCRIPTION;
    // Variables for the ongoing statistics
    private long totalInputs;
    private long totalMaskedValues;
    private long totalNonDigitInputs;
    private long totalTooLongInputs;
    private long totalEmptyInputs;

    /* This parameter is used in instances of the phone algorithm framework to
    decide which masking algorithm to use: Phone Unique if this flag is true, Phone US otherwise. */
    @JsonProperty(value = "isPhoneUnique", required = true)
    @JsonPropertyDescription("The flag which indicates the Phone Unique algorithm")
    public Boolean isPhoneUnique;

    /* The name of this algorithm instance, used with the key as the state cache key and in the statistics log. */
    private String instanceName;

    private CharacterMappingImpl characterMappingAlg;

    /**
     * Restricts the character mapping to digits, so the mapping cannot turn a digit into a
     * non-digit.
     */
    private final List<String> numberSet = Collections.singletonList("[0-9]");

    /* This is a state cache so that multiple instances of the phone algorithm don't duplicate
    CharacterMappingAlg instances. */
    private static final Cache<List<Object>, CharacterMappingImpl> stateCache =
            CacheBuilder.newBuilder().weakValues().build();

    /* Key reference used to obtain the crypto service from the engine.*/
    public KeyReference key = new KeyReference();

    /* This is the logger injected from the engine */
    private LogService logger;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean getAllowFurtherInstances() {
        return false;
    }

    public Collection<MaskingComponent> getDefaultInstances() {
        Phone phoneUS = new Phone();
        phoneUS.isPhoneUnique = false;
        phoneUS.name = PHONE_US_ALGORITHM_NAME;
        phoneUS.description = PHONE_US_ALGORITHM_DESCRIPTION;

        Phone phoneUnique = new Phone();
        phoneUnique.isPhoneUnique = true;
        phoneUnique.name = PHONE_UNIQUE_ALGORITHM_NAME;
        phoneUnique.description = PHONE_UNIQUE_ALGORITHM_DESCRIPTION;

        return Arrays.<MaskingComponent>asList(phoneUS, phoneUnique);
    }

    /**
     * The setup function is where all plugin initialize behavior should be.
     * This function is automatically invoked by the engine before the plugin is used in some operation.
     *
     * @param serviceProvider Interface that provides access to built-in delphix services.
     */
    public void setup(@Nonnull ComponentService serviceProvider) {

        // The crypto service is fetched before the cache lookup because the loader lambda captures
        // it and runs only on a cache miss.
        CryptoService crypto = serviceProvider.getCryptoService(key);

        instanceName = serviceProvider.getInstanceName();

        // Share one character mapping instance per instance name and key through the state cache;
        // a keyed hash of the name stands for the key
        try {
            List<Object> stateKey = Arrays.asList(instanceName, crypto.computeHashedLookupIndex(instanceName, Long.MAX_VALUE));
            characterMappingAlg = stateCache.get(stateKey, () ->
                    CharacterMappingImpl.create(crypto.deriveNewKey(Integer.toString(0)), numberSet, false));
        } catch (ExecutionException e) {
            // Guava wraps a checked failure from the loader in ExecutionException. It is rethrown
            // unchecked because setup declares no checked exceptions.
            throw new RuntimeException(e);
        }

        logger = serviceProvider.getLogService();

        // Initialize statistics for each plugin
        this.totalInputs = 0;
        this.totalMaskedValues = 0;
        this.totalNonDigitInputs = 0;
        this.totalTooLongInputs = 0;
        this.totalEmptyInputs = 0;
    }

    /**
     * Main functionality of the algorithm. Takes an input string and returns a modified version of it.
     * Phone US masks the last 4 digits in the character group [0-9] and replaces the three preceding
     * digits with the hardcoded value '555'; Phone Unique masks the last 7 digits.
     * Throws an exception if the input is not in required format.
     * @param origInput String provided to be masked.
     * @return The new string to be displayed in place of the input.
     * @throws NonConformantDataException if the given input is not in a required format.
     */
    @Override
    public String mask(@Nullable String origInput) throws MaskingException {
        this.totalInputs++;

        // Leaves empty as is.
        if (origInput == null || origInput.length() < 1 || origInput.trim().equals("")) {
            this.totalEmptyInputs++;
            return origInput;
        }

        // The length check runs before the digit check, so an overlong value with no digits is
        // counted as too long.
        if (origInput.length() > MAX_INPUT_LENGTH) {
            String errorMessage = "Value of length "
                    + origInput.length() + " exceeds the maximum length " + MAX_INPUT_LENGTH + ".";
            this.logger.error(errorMessage);
            this.totalTooLongInputs++;
            throw new NonConformantDataException(errorMessage);
        }

        // The input must contain at least one digit
        if (!Pattern.matches(REGEX_DIGITS, origInput)) {
            String errorMessage = "Cannot mask phone number, reason - the input does not contain any digits.";
            this.logger.error(errorMessage);
            this.totalNonDigitInputs++;
            throw new NonConformantDataException(errorMessage);
        }

        /* Creates the maskedInput StringBuilder with the capacity of the input length */
        int inputLength = origInput.length();
        StringBuilder maskedInput = new StringBuilder(inputLength);

        /* Phone Unique masks the last seven digits; Phone US masks the last four digits
         * and hardcodes the three preceding digits to '555'. */
        int numDigitsToMaskByCharacterMappingAlg = this.isPhoneUnique
                ? TOTAL_DIGITS_TO_MASK : TOTAL_DIGITS_TO_MASK - 3;

        // If the input has fewer digits than needed, the loop below never breaks. This index then
        // stays 0, the prefix stays empty, and every digit goes through the mapping. For Phone US
        // no '5' is written in that case.
        int indexOfFirstMaskedChar = 0; // Position of first digit to be masked
        HashMap<Integer, Character> nonDigitsInput = new HashMap<>(); // Takes care of hyphens and punctuation
        StringBuilder digitsToMask = new StringBuilder(); // Last digits of the input to be masked

        /* Iterate over characters of string and store non-digit characters along with their positions.
        Store the rightmost digits (count decided by isPhoneUnique) in a separate string. */
        for (int i = inputLength - 1; i >= 0; i--) {
            char inputChar = origInput.charAt(i);

            if  (Character.isDigit(inputChar)) {
                /* If the character is a digit, add it to digits string.
                Count of these local last digits is determined by the value in numDigitsToMaskByCharacterMappingAlg. */
                digitsToMask.insert(0, inputChar); //Inserting at the beginning keeps the original digit order
            } else {
                /* Save all non-digit characters in the local HashMap, while preserving their original
                positions in the input string. */
                nonDigitsInput.put(i, inputChar);
            }

            //Exits loop only when digitsToMask reaches required number of numbers from the end
            if (digitsToMask.length() == numDigitsToMaskByCharacterMappingAlg) {
                indexOfFirstMaskedChar = i;

                // Copy the characters before the masked part from origInput to maskedInput
                maskedInput.append(origInput, 0, i);

                /* If the isPhoneUnique flag is not true, defaulting to the original US phone masking,
                replace the digits before the masked part with '555' */
                if (numDigitsToMaskByCharacterMappingAlg != TOTAL_DIGITS_TO_MASK) {

                    // Steps past the digit at i, which is already collected. Prefix indexes equal
                    // original indexes, so setCharAt below can use i directly.
                    i--;
                    int numOfCharsToReplaceByHardcodedValue = TOTAL_DIGITS_TO_MASK - numDigitsToMaskByCharacterMappingAlg;

                    /* We check for digits before the last numDigitsToMaskByCharacterMappingAlg in case there are
                    special characters in between. If so, they stay in place and only digits are replaced
                     with REPLACEMENT_DIGIT ('5').
                     If the input has characters other than digits and we reach a state where there are no more
                     digits at the start or in between - we stop masking. */
                    while (i >= 0 && numOfCharsToReplaceByHardcodedValue > 0) {
                        char charToReplace = origInput.charAt(i);
                        if (Character.isDigit(charToReplace)) {
                            // Non-digits in the prefix are skipped, so separators stay put. For
                            // example, "(415) 867-5309" gets the prefix "(415) 555-", and "5309"
                            // goes through the mapping.
                            maskedInput.setCharAt(i, REPLACEMENT_DIGIT);
                            numOfCharsToReplaceByHardcodedValue--;
                        }
                        i--;
                    }
                }
                break;
            }
        }

        /* Masks the collected digits in place with the character mapping algorithm */
        this.characterMappingAlg.mask(digitsToMask);

        String maskedSubString = digitsToMask.toString(); //masked digits
        int maskedSubstringIndex = maskedSubString.length() - 1; // Tracks the position in maskedSubString
        // The insert index stays fixed while the loop walks backwards. Each insert therefore lands
        // before the previous one, which restores left-to-right order.
        int insertIndex = maskedInput.length(); // Holds position in maskedInput where the next character should be added

        /* Using the current length of maskedInput as insert index, we loop backwards through the characters of
        origInput. It takes characters from nonDigitsInput (for special characters) or
        maskedSubString (for digits), so each insert lands before the previously inserted ones. */
        for (int i = inputLength - 1; i >= indexOfFirstMaskedChar; i--) {
            if (nonDigitsInput.containsKey(i)) {
                maskedInput.insert(insertIndex, nonDigitsInput.get(i)); // Special Characters have been preserved
            } else if (maskedSubstringIndex >= 0) {
                // A digit is added to maskedInput from maskedSubString
                maskedInput.insert(insertIndex, maskedSubString.charAt(maskedSubstringIndex));
                maskedSubstringIndex--;
            }
        }

        // This counts only values that reached the end; rejected inputs are counted by their own
        // counters.
        this.totalMaskedValues++;

        return  maskedInput.toString();
    }

    @Override
    public void tearDown() {
        // The logger is null if setup never ran, so there are no statistics to report.
        if (logger == null) {
            return;
        }

        this.logger.info(this.instanceName + " algorithm: " + "Total inputs: " + this.totalInputs
                + ", Masked values: " + this.totalMaskedValues
                + ", Too long inputs: " + this.totalTooLongInputs
                + ", Invalid inputs: " + this.totalNonDigitInputs
                + ", Empty inputs: " + this.totalEmptyInputs);
    }
}
