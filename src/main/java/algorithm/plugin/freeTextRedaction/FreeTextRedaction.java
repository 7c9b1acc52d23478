/*
 * Masking algorithm that redacts words in free text: validate checks the configuration, setup
 * loads lookup-file words into a trie and compiles the regular expressions, mask splits each input
 * on single spaces and sends the core of each token to maskString, and tearDown logs run counts.
 * Leading and trailing punctuation is split off each token first, so "John!" is checked as "John",
 * and the original spacing is rebuilt around the results. In denyList mode matched cores are
 * replaced by a redact value; in allowList mode matched cores stay and other non-empty cores are
 * replaced. Counters, start time and the per-input token arrays are instance state, so setup must
 * run before mask and tearDown.
 */
package algorithm.plugin.freeTextRedaction;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.exception.NonConformantDataException;
import com.delphix.masking.api.plugin.referenceType.FileReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.LogService;
import com.delphix.masking.helpers.LookupFileVerifier;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.trie.PatriciaTrie;

public class FreeTextRedaction implements MaskingAlgorithm<String> {

    /**
     * The regex limit is enforced by validate, the lookup word limit is only logged by setup, and
     * the input length limit makes mask throw.
     */
    private static final int MAXIMUM_NUMBER_OF_SUPPORTED_REGEXES = 50;
    private static final int MAXIMUM_NUMBER_OF_SUPPORTED_LOOKUP_WORDS = 1000;
    private static final int MAXIMUM_LENGTH_OF_INPUT_ROW = 32768;

    private static final String WHITE_SPACE = " ";

    private static final String EXCEEDED_MAXIMUM_NUMBER_OF_SUPPORTED_REGEXES = "The maximum number of regEx expressions should not exceed 50";
    private static final String PATTERN_COMPILE_EXCEPTION = "Exception occurred during compiling a regex pattern: ";
    private static final String LOOKUP_FILE_AND_REGEXES_MISSING = "Both a lookup file and a list of regExes are missing. At least one must be specified.";
    private static final String REDACT_VALUE_FOR_LOOKUP_FILE_MISSING = "Redact value for lookup words is missing";
    private static final String REDACT_VALUE_FOR_REGEX_MISSING = "Redact value for regular expressions is missing";
    private static final String EXCEEDED_NUMBER_OF_LOOKUP_WORDS = "The maximum number of supported lookup words is %d, provided number of lookup words is %d. Thus, the algorithm performance is unknown";
    private static final String NUMBER_OF_LOOKUP_WORDS_IS_ZERO = "The lookup file is empty. Thus, the masking result is unknown";
    private static final String NUMBER_OF_LOOKUP_WORDS_IS_ZERO_AND_REGEXES_MISSING = "The lookup file is empty and the list of regExes is missing";
    private static final String EXCEEDED_MAXIMUM_INPUT_LENGTH = "Exceeded maximum input length of %d characters";

    private static final String STRING_IS_NULL = "Invalid input: String is null";

    private static final String JOB_RUN_STATS = "%s algorithm: Total inputs: %d, Masked values: %d, Empty inputs: %d";
    private static final String JOB_RUN_DURATION_STATS = "%s : Start time: %s, End time: %s, Duration in min: %d";

    private static final String FRAMEWORK_NAME = "Free Text Redaction";
    private static final String FRAMEWORK_DESCRIPTION = "Free Text Redaction algorithm redacts sensitive data that appears in free-text columns. The algorithm uses a list of regular expressions and/or a lookup file to match and to redact the input data. The algorithm can be used in one of two modes: denyList or allowList. The denyList mode redacts input data matched with the provided regular expressions and/or lookup file entries. The allowList mode keeps the input data matched with the provided regular expressions or lookup file entries. As the result, only matched input entries remain visible. The maximum number of supported regular expressions is 50. The maximum number of entries in the lookup file is 1000.";

    /**
     * Static, so every instance passes the same cache to LookupFileVerifier.setupFile; values are
     * weakly referenced, so the garbage collector may drop a cached list that nothing else
     * references.
     */
    private static final Cache<String, List<String>> lookupLists = CacheBuilder.newBuilder().weakValues().build();

    /**
     * Each lookup word, and each space-separated part of a multi-word entry, is stored as both key
     * and value; maskString only tests key membership, so the entry "John Smith" matches the
     * tokens "John" and "Smith" on their own.
     */
    public PatriciaTrie<String> lookupWordsTrie = new PatriciaTrie<>();

    @JsonProperty(value = "regularExpressions", required = false)
    @JsonPropertyDescription("A list of regular expressions to be applied to match the input. Matched values will be redacted, if the isDenyList property is `true`, or will be kept if the isDenyList property is `false`")
    public List<RegExPattern> regExPatternList;

    @JsonProperty(value = "lookupFile", required = false)
    @JsonPropertyDescription("A reference to a UTF-8 encoded file containing newline separated entries to be redacted, if the isDenyList property is `true`, or to be kept if the isDenyList property is `false`")
    public FileReference lookupFile;

    @JsonProperty(value = "regExRedactValue", required = false)
    @JsonPropertyDescription("A value which is used to redact input entries matching regular expressions. Must be set if an algorithm instance has a list of regular expressions. Cannot be an empty string")
    public String regExRedactValue;

    @JsonProperty(value = "lookupFileRedactValue", required = false)
    @JsonPropertyDescription("A value which is used to redact input entries matching entries specified in the lookup file. Must be set if the lookup file is specified. Cannot be an empty string")
    public String lookupFileRedactValue;

    @JsonProperty(value = "isDenyList", required = true, defaultValue = "true")
    @JsonPropertyDescription("A boolean parameter used to toggle between two algorithm modes: denyList and allowList. If `true`, the input entries matched with entries from the lookup file or with regular expressions will be redacted. If `false`, than the algorithm is set up in the allowList mode. Only input entries matched with the entries from the lookup file or with regular expressions will remain visible, all other input entries will be redacted")
    public boolean isDenyList;

    /**
     * Null until setup runs; tearDown uses that to skip logging when setup was never called.
     */
    public LogService logger;

    //instance name for this masking algorithm. set in the setup method
    private String instanceName;

    /**
     * ASCII punctuation that splitInput trims from both ends of a token before the remaining core
     * is matched.
     */
    private char[] specialCharacters = {'!', '\"', '#', '$', '%', '&',
            '\'', '(', ')', '*', '+', ',', '-', '.', '/', ':', ';', '<', '=', '>', '?', '@', '[', '\\',
            ']', '^', '_', '`', '{', '}', '~'};

    /**
     * Parallel arrays, one slot per space-separated token, rewritten by every splitInput call and
     * read back by mask to rebuild the output.
     */
    private String[] inputPrefix;
    private String[] inputArray;
    private String[] inputPostfix;

    /**
     * Reset in setup and reported in tearDown.
     */
    private long totalInputs;
    private long totalMaskedValues;
    private long totalEmptyInputs;

    private LocalDateTime startTime;
    private LocalDateTime endTime;

    @Override
    public String getName() {
        return FRAMEWORK_NAME;
    }

    @Override
    public String getDescription() {
        return FRAMEWORK_DESCRIPTION;
    }

    @Override
    public boolean getAllowFurtherInstances() {
        return true;
    }

    @Override
    public Collection<MaskingComponent> getDefaultInstances() {
        return Collections.emptyList();
    }

    @Override
    public void validate() throws ComponentConfigurationException {
        // At least one matching source is required; an empty regex list counts as missing.
        if (lookupFile == null && (regExPatternList == null || regExPatternList.size() == 0)) {
            throw new ComponentConfigurationException(LOOKUP_FILE_AND_REGEXES_MISSING);
        }

        // Any non-null regex list, even an empty one, requires a non-empty regExRedactValue.
        if (regExPatternList != null && (regExRedactValue == null || regExRedactValue.length() == 0)) {
            throw new ComponentConfigurationException(REDACT_VALUE_FOR_REGEX_MISSING);
        }

        if (lookupFile != null && (lookupFileRedactValue == null || lookupFileRedactValue.length() == 0)) {
            throw new ComponentConfigurationException(REDACT_VALUE_FOR_LOOKUP_FILE_MISSING);
        }

        if (regExPatternList != null) {
            if (regExPatternList.size() > MAXIMUM_NUMBER_OF_SUPPORTED_REGEXES) {
                throw new ComponentConfigurationException(EXCEEDED_MAXIMUM_NUMBER_OF_SUPPORTED_REGEXES);
            }

            for (RegExPattern regExPattern: regExPatternList) {
                try {
                    // Compiled here only to check syntax; the Pattern is dropped and setup
                    // compiles it again.
                    Pattern.compile(regExPattern.getPatternString());
                } catch (PatternSyntaxException e) {
                    throw new ComponentConfigurationException(PATTERN_COMPILE_EXCEPTION + regExPattern.getPatternString());
                }
            }
        }
    }

    @Override
    public void setup(@Nonnull ComponentService serviceProvider) {
        // Kept for the duration logged by tearDown.
        startTime = LocalDateTime.now();

        logger = serviceProvider.getLogService();
        instanceName = serviceProvider.getInstanceName();

        totalInputs = 0;
        totalMaskedValues = 0;
        totalEmptyInputs = 0;

        if (lookupFile != null) {
            // Copied into a new list so the sizes checked and words iterated below come from this
            // instance's own list.
            List<String> lookupWords = new ArrayList<>(LookupFileVerifier.setupFile(serviceProvider, lookupFile, logger, lookupLists));

            // Exceeding the word limit is only logged; all words are still loaded.
            if (lookupWords.size() > MAXIMUM_NUMBER_OF_SUPPORTED_LOOKUP_WORDS) {
                logger.error(String.format(EXCEEDED_NUMBER_OF_LOOKUP_WORDS, MAXIMUM_NUMBER_OF_SUPPORTED_LOOKUP_WORDS, lookupWords.size()));
            } else if (lookupWords.size() < 1) {
                logger.error(NUMBER_OF_LOOKUP_WORDS_IS_ZERO);
                // An empty lookup file is fatal only when no regexes exist to fall back on.
                if (regExPatternList == null || regExPatternList.size() < 1) {
                    throw new RuntimeException(NUMBER_OF_LOOKUP_WORDS_IS_ZERO_AND_REGEXES_MISSING);
                }
            }

            for (String lookupWord : lookupWords) {
                if (!lookupWord.contains(WHITE_SPACE)) {
                    lookupWordsTrie.put(lookupWord, lookupWord);
                } else {
                    // Parts are stored separately because mask matches single space-separated
                    // tokens, never whole phrases.
                    String[] splitWord = lookupWord.split(WHITE_SPACE);
                    for (String str : splitWord) {
                        lookupWordsTrie.put(str, str);
                    }
                }
            }
        }

        //compile regular expressions
        if (regExPatternList != null) {
            for (RegExPattern regExPattern: regExPatternList) {
                try {
                    // On a syntax error the pattern stays null, and maskString skips it instead of
                    // failing.
                    Pattern pattern = Pattern.compile(regExPattern.getPatternString());
                    regExPattern.setPattern(pattern);
                } catch (PatternSyntaxException e) {
                    logger.error(PATTERN_COMPILE_EXCEPTION + regExPattern.getPatternString());
                }
            }
        }
    }

    @Override
    public String mask(@Nullable String input) throws MaskingException {

        // Counted before the empty check, so empty inputs are included in the total.
        totalInputs++;

        // Null, empty and whitespace-only inputs are returned unchanged and counted as empty,
        // never masked.
        if (input == null || input.length() == 0 || input.trim().length() == 0) {
            totalEmptyInputs++;
            return input;
        }

        if (input.length() > MAXIMUM_LENGTH_OF_INPUT_ROW) {
            throw new NonConformantDataException(String.format(EXCEEDED_MAXIMUM_INPUT_LENGTH, MAXIMUM_LENGTH_OF_INPUT_ROW));
        }

        // Fills inputPrefix, inputArray and inputPostfix for this input.
        splitInput(input);

        StringBuilder stringBuilder = new StringBuilder(input.length());
        for (int i = 0; i < inputArray.length; i++){
            String str = inputArray[i];

            // Empty cores, from consecutive spaces or tokens made only of punctuation, are
            // appended unchanged.
            if (str != null && !str.equals("") && !str.trim().equals("")) {
                str = maskString(str);
            } else if (str == null){
                throw new MaskingException(STRING_IS_NULL);
            }

            // Prefix and postfix punctuation are kept around the masked core, and one space is
            // restored between tokens.
            stringBuilder.append(inputPrefix[i]).append(str).append(inputPostfix[i]);

            if (i < inputArray.length - 1) {
                stringBuilder.append(WHITE_SPACE);
            }
        }

        // String.split drops trailing empty strings, so trailing spaces are restored here: "a b  "
        // splits to ["a","b"], and the two missing spaces are appended.
        int numberOfWhiteSpaces = countTrailingWhiteSpaces(input);
        while (numberOfWhiteSpaces > 0) {
            stringBuilder.append(WHITE_SPACE);
            numberOfWhiteSpaces--;
        }

        // Counts every non-empty input that reaches this point, whether or not any token changed.
        totalMaskedValues++;
        return stringBuilder.toString();
    }

    public String maskString(String input) {

        // The lookup check runs first, so a lookup match decides the result before any regex is
        // tried.
        if (lookupWordsTrie != null) {
            boolean matches = lookupWordsTrie.containsKey(input);
            if (matches && isDenyList) {
                return lookupFileRedactValue;
            } else if (matches) {
                return input;
            }
        }

        if (regExPatternList != null) {
            // Patterns are tried in list order and the first full match decides; matches() needs
            // the whole core to match, not a substring.
            for (RegExPattern regExPattern: regExPatternList) {
                Pattern pattern = regExPattern.getPattern();
                if (pattern != null) {
                    Matcher matcher = pattern.matcher(input);
                    boolean matches = matcher.matches();
                    if (matches && isDenyList) {
                        return regExRedactValue;
                    } else if (matches) {
                        return input;
                    }
                }
            }
        }

        // In allowList mode a core matched by nothing is redacted, preferring the lookup file
        // redact value when it is set.
        if (!isDenyList) {
            return lookupFileRedactValue != null ? lookupFileRedactValue : regExRedactValue;
        }

        // In denyList mode an unmatched core is kept as is.
        return input;
    }

    private void splitInput(String input) {
        // Splits on single spaces only: leading and doubled spaces give empty tokens, which mask
        // keeps so the spacing is rebuilt, while tabs stay inside tokens.
        String[] tokens = input.split(WHITE_SPACE);

        inputPrefix = new String[tokens.length];
        inputArray = new String[tokens.length];
        inputPostfix = new String[tokens.length];

        /* countSpecialCharAtEnd and countSpecialCharAtBeginning
        Go through the input cell. Count the number of special characters at the end of the word and at the beginning of the word.
        A list of special characters is defined as specialCharacters variable*/
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            // Walks left from the last character while it is special; ends at -1 when the whole
            // token is punctuation.
            int countSpecialCharAtEnd = token.length() - 1;
            int countSpecialCharAtBeginning = 0;
            boolean isSpecialChar = true;

            while (isSpecialChar && countSpecialCharAtEnd > -1) {
                isSpecialChar = false;
                for (char c : specialCharacters) {
                    if (token.charAt(countSpecialCharAtEnd) == c) {
                        countSpecialCharAtEnd--;
                        isSpecialChar = true;
                        break;
                    }
                }
            }

            // The leading scan runs only when a non-special character remains past index 0, and
            // stops at countSpecialCharAtEnd so that character stays in the core; for "(x)." the
            // end scan stops at 1, the leading scan stops at 1.
            if (countSpecialCharAtEnd > 0) {
                isSpecialChar = true;
                while (isSpecialChar) {
                    isSpecialChar = false;
                    for (char c : specialCharacters) {
                        if (token.charAt(countSpecialCharAtBeginning) == c) {
                            countSpecialCharAtBeginning++;
                            isSpecialChar = true;
                            break;
                        }
                    }
                    if (countSpecialCharAtBeginning >= countSpecialCharAtEnd)
                        break;
                }
            }

            // For "(x)." this gives prefix "(", core "x" and postfix ").", and for "---" an empty
            // prefix and core with postfix "---".
            inputPrefix[i] = token.substring(0, countSpecialCharAtBeginning);
            inputArray[i] = token.substring(countSpecialCharAtBeginning, countSpecialCharAtEnd + 1);
            inputPostfix[i] = token.substring(countSpecialCharAtEnd + 1);
        }
    }

    private int countTrailingWhiteSpaces(String input) {

        int trailingWhiteSpaces = 0;

        // Index 0 is never checked, because whitespace-only inputs were returned earlier and so
        // some non-space character always stops the loop first.
        for (int i = input.length() - 1; i > 0; i--) {
            if (input.charAt(i) == WHITE_SPACE.charAt(0)) {
                trailingWhiteSpaces++;
            } else {
                break;
            }
        }

        return trailingWhiteSpaces;
    }

    public void tearDown() {
        if (logger == null) {
            return;
        }
        endTime = LocalDateTime.now();
        // toMinutes truncates, so runs shorter than a minute log a duration of 0.
        Duration duration = Duration.between(startTime, endTime);

        logger.info(String.format(JOB_RUN_DURATION_STATS, instanceName, startTime.toString(), endTime.toString(), duration.toMinutes()));
        logger.info(String.format(JOB_RUN_STATS, instanceName, totalInputs, totalMaskedValues, totalEmptyInputs));
    }
}
