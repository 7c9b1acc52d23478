/*
 * Masks a string by testing it against an ordered list of regular expressions, each of which must
 * match the whole (optionally trimmed) input. The matched capturing groups, or the whole match,
 * are then rewritten by per-group actions that keep, delete, redact, or pass text to another
 * String algorithm. validate checks the regexes and action settings. setup compiles the patterns,
 * resolves referenced algorithms and creates the counters, so it must run before mask. When no
 * pattern applies, a fallback action rewrites the whole value, or the value is rejected as
 * non-conformant; with requireMask, a pattern only counts if it changes the value. tearDown logs
 * the per-pattern, fallback and failure counts.
 */
package algorithm.plugin.decompose;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.exception.NonConformantDataException;
import com.delphix.masking.api.plugin.referenceType.AlgorithmInstanceReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.LogService;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

public class RegexDecompose implements MaskingAlgorithm<String>{

    public enum MaskActionType {
        PRESERVE,
        TRUNCATE,
        REDACT,
        APPLY_ALGORITHM
    }

    /**
     * One rewrite applied to a span of the working buffer. validateAction allows an algorithm
     * reference only for APPLY_ALGORITHM and redaction settings only for REDACT.
     */
    public static class MaskAction {
        @JsonProperty(value = "type", required = true)
        @JsonPropertyDescription("The action to perform on the matched pattern or capturing group")
        public MaskActionType type;

        @JsonProperty(value = "algorithm")
        @JsonPropertyDescription("The masking algorithm to apply when the APPLY_ALGORITHM action is selected. "
                + "This algorithm should have a masking type of String. "
                + "This algorithm will never pass a null or empty string to the referenced algorithm")
        public AlgorithmInstanceReference algorithm;

        @JsonProperty(value = "redactCharacter")
        @JsonPropertyDescription("The redaction character to use when the REDACT action is selected. "
                + "This character will be repeated to preserve the length of the original value.")
        public Character redactCharacter;

        @JsonProperty(value = "redactString")
        @JsonPropertyDescription("The redaction string to use when the REDACT action is selected. "
                + "The redaction String is not repeated. This value is mutually exclusive with redactCharacter")
        public String redactString;

        /**
         * Resolved by setup from algorithm and invoked by applyAction for APPLY_ALGORITHM.
         */
        private MaskingAlgorithm<String> readyAlgorithm;
    }

    public static class MaskPattern {
        @JsonProperty(value = "regex", required = true)
        @JsonPropertyDescription("A Java 8 style regular expression used to match the entire masking input.")
        public String regex;

        @JsonProperty(value = "actions", required = true)
        @JsonPropertyDescription("A list of actions to apply to the input. If the regex defines capturing groups, "
                + "actions are applied in the listed order to each group. "
                + "If the regex doesn't define capturing groups, the first action is applied to the entire match. "
                + "The algorithm will fail with an error if the number of actions is insufficient to mask "
                + "all matched capturing groups. Nested capturing groups are unsupported and may lead to unpredictable behavior.")
        public List<MaskAction> actions;

        /**
         * Compiled by setup from regex and used by mask for each value.
         */
        private Pattern readyPattern;
    }

    @JsonProperty(value = "maskPatterns", required = true)
    @JsonPropertyDescription("A list of MaskPattern objects each describing a regular expression and the action(s) to be applied "
            + "to the match or capturing groups if the regex matches. Patterns are checked in order and the actions defined "
            + "for the first matching pattern are applied.")
    public List<MaskPattern> maskPatterns;

    @JsonProperty(value = "fallbackAction")
    @JsonPropertyDescription("The action to apply if none of the mask pattern regular expressions match the input. If no "
            + "pattern matches and fallbackAction is not defined, non-conforming data handling is triggered.")
    public MaskAction fallbackAction;

    @JsonProperty(value = "trimInput")
    @JsonPropertyDescription("Whether to trim whitespace from the beginning and end of the input prior to processing. "
            + "The same leading and trailing whitespace will be reintroduced into the masked value. Note that when this "
            + "value is false, each regex pattern must account for potential whitespace in order to match successfully.")
    public boolean trimInput = true;

    @JsonProperty(value = "requireMask", defaultValue = "true")
    @JsonPropertyDescription("Whether the input must be masked. When this is true, patterns are matched until one modifies "
            + "the input. If no pattern matches or modifies the input, and the fallbackAction is either not set or fails "
            + "to modify the input, non-conforming data handling will be triggered for the value. If false, the first "
            + "matching pattern will apply regardless of whether it modifies the input.")
    public boolean requireMask = true;

    @JsonProperty(value = "maxInputLength", defaultValue = "65536")
    @JsonPropertyDescription("The maximum input length in characters the algorithm should attempt to decompose. Inputs longer "
            + "than this will trigger non-conforming data handling.")
    public int maxInputLength = 1 << 16;

    /**
     * Set in setup and used only to prefix tearDown's log lines.
     */
    String instanceName;

    LogService logger;

    /**
     * Counts the values masked by each pattern, keyed by regex text, so patterns with identical
     * regex text share one count.
     */
    private Map<String, Long> matchCounts;
    /**
     * Counts the values whose final mask came from fallbackAction.
     */
    private long fallbackCount;
    /**
     * Counts the values rejected as non-conformant because no usable mask was found. Values
     * rejected for length are not included.
     */
    private long noMaskCount;


    @Override
    public String getName() {
        return "Regex Decompose";
    }

    @Override
    public String getDescription() {
        return "This algorithm masks by comparing the input value to one or more regular "
                + "expression patterns, applying the list of actions associated with the first matching "
                + "pattern to the input. A regex and its associated list of actions is represented by the"
                + " MaskPattern object. If the regular expression contains capturing groups, the action list "
                + "should contain an action for each group, otherwise, there should be exactly one action. The"
                + " regular expression syntax supported is defined by the Java 8 class java.util.regex.Pattern."
                + " A fallback action may be defined; this action applies when none of the defined patterns match an input.";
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
    public void setup(@Nonnull ComponentService serviceProvider) {
        // Regexes are compiled again here because validate only checks them. Each action with an
        // algorithm reference gets a String-typed algorithm resolved once, so mask does no
        // lookups.
        for (MaskPattern maskPattern : maskPatterns) {
            maskPattern.readyPattern = Pattern.compile(maskPattern.regex);
            for (MaskAction action : maskPattern.actions) {
                    if (action.algorithm != null) {
                        action.readyAlgorithm = serviceProvider.getAlgorithmByName(action.algorithm, MaskingType.STRING);
                    }
                }
            }

        if (fallbackAction != null && fallbackAction.algorithm != null) {
            fallbackAction.readyAlgorithm = serviceProvider.getAlgorithmByName(fallbackAction.algorithm, MaskingType.STRING);
        }

        logger = serviceProvider.getLogService();
        instanceName = serviceProvider.getInstanceName();
        matchCounts = new ConcurrentHashMap<>();
        // Counters are created here, and tearDown skips logging if they are absent.
        fallbackCount = 0;
    }

    @Override
    public void validate() throws ComponentConfigurationException {
        int i = 0;
        for (MaskPattern patternIn : maskPatterns) {
            Pattern p;
            try {
                p = Pattern.compile(patternIn.regex);
            }
            catch (PatternSyntaxException e) {
                throw new ComponentConfigurationException("Invalid regex for maskingPatterns[" + i + "].regex: \""
                        + patternIn.regex + "\"");
            }
            if (patternIn.actions == null || patternIn.actions.size() < 1) {
                throw new ComponentConfigurationException("Each maskPattern must supply at least one action");
            }
            // Matching against "" is only a way to read groupCount, which depends on the regex
            // alone.
            Matcher matcher = p.matcher("");
            // Extra actions beyond the group count are allowed and go unused. A regex without
            // groups needs one action, which the size check above guarantees.
            if (matcher.groupCount() > patternIn.actions.size()) {
                throw new ComponentConfigurationException("Regex group count " + matcher.groupCount() + " is too large for number of actions "
                        + patternIn.actions.size() + " defined for " + patternIn.regex);
            }
            int j = 0;
            for (MaskAction action : patternIn.actions) {
                String actionName = String.format("maskPattern[%d].action[%d]", i, j);
                validateAction(action, actionName);
                j++;
            }
            i++;
        }

        if (fallbackAction != null) {
            validateAction(fallbackAction, "fallbackAction");
            // PRESERVE never changes the value, so with requireMask every use of such a fallback
            // would end in a non-conformant error.
            if (requireMask && fallbackAction.type == MaskActionType.PRESERVE) {
                throw new ComponentConfigurationException("Fallback action may not be PRESERVE when requireMask is set");

            }
        }

        // A limit below 1 would reject every non-empty input.
        if (maxInputLength < 1) {
            throw new ComponentConfigurationException("Maximum input length must be greater than 0");
        }
    }

    /**
     * Enforces which optional fields may accompany each action type, so that applyAction can rely
     * on them: REDACT gets redaction text and APPLY_ALGORITHM gets an algorithm.
     */
    private void validateAction(MaskAction action, String actionName) throws ComponentConfigurationException {
        switch (action.type) {
        case REDACT:
            requireNoAlgorithm(action, actionName);
            requireRedaction(action, actionName);
            break;
        case APPLY_ALGORITHM:
            requireAlgorithm(action, actionName);
            requireNoRedaction(action, actionName);
            break;
        case PRESERVE:
        case TRUNCATE:
            requireNoAlgorithm(action, actionName);
            requireNoRedaction(action, actionName);
            break;
        default:
            throw new RuntimeException("Unreachable code");
        }
    }

    private void requireAlgorithm(MaskAction action, String actionName) throws ComponentConfigurationException {
        if (action.algorithm == null) {
            throw new ComponentConfigurationException("Action " + actionName + " of type " + action.type
                    + " must supply a non-null AlgorithmReference value for algorithm");
        }
    }

    private void requireNoAlgorithm(MaskAction action, String actionName) throws ComponentConfigurationException {
        if (action.algorithm != null) {
            throw new ComponentConfigurationException("Action " + actionName + " of type " + action.type
                    + " must not supply a value for algorithm");
        }
    }


    /**
     * Rejects both being set and neither being set. applyAction prefers redactString, so the
     * character path only runs when the string is null.
     */
    private void requireRedaction(MaskAction action, String actionName) throws ComponentConfigurationException {
        if ((    action.redactString != null   &&   action.redactCharacter != null)
                ||
                (action.redactString == null && action.redactCharacter == null)  ) {
            throw new ComponentConfigurationException("Action " + actionName + " of type " + action.type
                    + " must supply a value for exactly one of redactString or redactCharacter");
        }
    }

    private void requireNoRedaction(MaskAction action, String actionName) throws ComponentConfigurationException {
        if (action.redactString != null || action.redactCharacter != null) {
            throw new ComponentConfigurationException("Action " + actionName + " of type " + action.type
                    + " must not supply any value for redactString or redactCharacter");
        }
    }

    @Override
    public String mask(String input) throws MaskingException {

        if (input == null) {
            return null;
        }

        // Need to do this in an effort to reinject whitespace if trimming input
        String wsPrefix = "";
        String wsSuffix = "";

        // If trimming, trim the prefix and suffix
        if (trimInput) {
            // Example: "  ab \n" gives wsPrefix "  ", input "ab" and wsSuffix " \n", which are
            // added back around the masked result. An all-whitespace input is consumed entirely by
            // the prefix loop, so the suffix step is skipped for the empty remainder.
            int position;
            // Need not be efficient here. Just drop the prefix characters and suffix characters.
            for (position = 0; position < input.length() && Character.isWhitespace(input.charAt(position)); position++) { }
            wsPrefix = input.substring(0, position);
            input = input.substring(position);

            if (input.length() > 0) {
                for (position = input.length() - 1; position >= 0 && Character.isWhitespace(input.charAt(position)); position--) { }
                wsSuffix = input.substring(position + 1);
                input = input.substring(0, position + 1);
            }

        }

        // Checked after trimming, so surrounding whitespace does not count toward maxInputLength.
        // Over-long inputs are rejected before any regex runs.
        if (input.length() > maxInputLength) {
            throw new NonConformantDataException("Input length of " + input.length()
                    + " characters exceeds maximum of " + maxInputLength);
        }

        /*
         * return variable minus the whitespace prefix and suffix we already know about
         * Need to initialize the returnVal to avoid complications when the input length is 0.
         * This avoids checking for null value.
         */
        StringBuilder returnVal = new StringBuilder(input);

        // Both paths edit returnVal in place, using spans from matchers that were run against the
        // unmodified input.
        if (requireMask) {
            maskRequired(returnVal, input);
        }
        else {
            maskNotRequired(returnVal, input);
        }
        return wsPrefix + returnVal.toString() + wsSuffix;
    }

    /**
     * The first pattern that fully matches is applied even if its actions leave the value
     * unchanged, and later patterns are not tried.
     */
    private void maskNotRequired(StringBuilder maskResult, String input) throws MaskingException {
        for (MaskPattern p : maskPatterns) {
            Matcher matcher = p.readyPattern.matcher(input);

            if ( ! matcher.matches()) {
                continue;
            }
            // Only count the mask when we use it.
            countMatch(p);
            replaceGroups(maskResult, matcher, p.actions);
            return;
        }
        if (fallbackAction == null) {
            // Only count no mask when there are no fallback
            noMaskCount++;

            throw new NonConformantDataException("No pattern matched and no fallbackAction is defined");
        }
        // only count fallback case
        fallbackCount++;
        // The fallback rewrites the whole buffer, with the full trimmed input passed as the value
        // for APPLY_ALGORITHM.
        applyAction(maskResult, 0, maskResult.length(), fallbackAction, input);
    }

    /**
     * Tries matching patterns in order until one changes the value. When a pattern's actions leave
     * the buffer unchanged, the buffer still equals input, so the next pattern's spans, taken from
     * input, still line up with it. Only the pattern that changes the value is counted.
     */
    private void maskRequired(StringBuilder returnVal, String input) throws MaskingException {
        boolean haveMatch = false;
        for (MaskPattern p : maskPatterns) {
            Matcher matcher = p.readyPattern.matcher(input);

            if ( ! matcher.matches()) {
                continue;
            }
            haveMatch = true;
            replaceGroups(returnVal, matcher, p.actions);
            if (isDifferent(returnVal, input)) {
                countMatch(p);
                return;
            }
        }

        if (fallbackAction == null) {
            //    no need to count the fallback statistic here as we never use it
            noMaskCount++;

            // Separates "matched but changed nothing" from "nothing matched" in the error message.
            if (haveMatch) {
                throw new NonConformantDataException("One or more patterns matched but the associated "
                        + "action(s) failed to modify the input. No fallbackAction is defined");
            }
            throw new NonConformantDataException("No pattern matched and no fallbackAction is defined");
        }

        applyAction(returnVal, 0, returnVal.length(), fallbackAction, input);
        // Unlike maskNotRequired, the fallback result is checked here too, because requireMask
        // applies to it as well.
        if ( ! isDifferent(returnVal, input) ) {
            //    The masking did not modify the input and was required to. Count it as no mask
            noMaskCount++;

            throw new NonConformantDataException("requireMask is true and the fallbackAction "
                + "failed to modify the input");
        }
        //    We can only count when we actually used the fallback
        fallbackCount++;
    }

    /**
     * An empty buffer counts as different. An empty or all-whitespace trimmed input therefore
     * satisfies requireMask once any pattern matches it or a fallback exists, even though every
     * action leaves an empty span unchanged. Otherwise, a length difference proves a change before
     * the text is compared.
     */
    private boolean isDifferent(StringBuilder sb, String s) {
        if (sb.length() != s.length() || sb.length() == 0) {
            return true;
        }
        return ! sb.toString().equals(s);
    }

    private void countMatch(MaskPattern p) {
        //    Increment the per-regex match counter atomically
        matchCounts.compute(p.regex, (k, v) -> ((v == null) ? 1L : v + 1));
    }

    /**
     * With no groups, the first action covers the whole match, which equals the whole input since
     * callers use matches(), and the loop below does nothing. With groups, group i takes action
     * i-1.
     */
    private static void replaceGroups(StringBuilder buf, Matcher matcher, List<MaskAction> actions)
            throws MaskingException {

        if (matcher.groupCount() == 0) {
            applyAction(buf, matcher.start(), matcher.end(), actions.get(0), matcher.group());
        }
        //    Total number of added and subtracted chars as actions are applied
        int offset = 0;
        // Group spans come from the original input, so each is shifted by the length changes of
        // earlier groups. Example: "abc-123" with "(\w+)-(\d+)" and actions TRUNCATE, then REDACT
        // with 'X'. Group 1 at 0..3 is deleted (offset -3), group 2 at 4..7 becomes 1..4 in
        // "-123", and the result is "-XXX".
        for (int i = 1; i <= matcher.groupCount(); i++) {
            // Optional groups that took no part in the match report start -1 and are left alone.
            if (matcher.start(i) < 0) {
                continue;
            }
            MaskAction action = actions.get(i - 1);
            offset += (applyAction(buf, matcher.start(i) + offset, matcher.end(i) + offset, action, matcher.group(i)));
        }
    }

    private static int applyAction(StringBuilder buf, int start, int end, MaskAction action, String input)
            throws MaskingException {
        //    Return the change in string length caused by the mask action.
        //    An empty span is left unchanged, so the referenced algorithm never sees an empty string.
        if (start == end) {
            return 0;
        }

        switch (action.type) {
            case PRESERVE:
                return 0;
            case TRUNCATE:
                buf.delete(start, end);
                // Deleting the span shortens the buffer by end - start, which is returned as a
                // negative number.
                return start - end;
            case REDACT:
                if (action.redactString != null) {
                    buf.replace(start, end, action.redactString);
                    // Example: replacing "1234" with redactString "X" returns 0 - 4 + 1 = -3.
                    return start - end + action.redactString.length();
                }
                //    Replace with the redaction character without changing the length
                for (int i = start; i < end; i++) {
                    buf.setCharAt(i, action.redactCharacter);
                }
                return 0;
            case APPLY_ALGORITHM:
                String masked;
                // The algorithm masks the original group text passed in as input, not the buffer
                // contents. Its result may differ in length: three characters replaced by five
                // return 2.
                buf.replace(start, end, masked = action.readyAlgorithm.mask(input));
                return start - end + masked.length();
            default:
                throw new RuntimeException("Unreachable code");
        }
    }

    @Override
    public void tearDown() {
        // Skips logging when setup has not run, since the logger and match counts are only created
        // there.
        if (logger == null || matchCounts == null) {
            return;
        }
        for (MaskPattern p : maskPatterns) {
            long count = matchCounts.getOrDefault(p.regex, 0L);
            logger.info(String.format("%s: maskPattern with regex \"%s\" masked %d values", instanceName, p.regex, count));
        }
        if (fallbackAction != null) {
            logger.info(instanceName + ": fallback masked " + fallbackCount + " values");
        }
        logger.info(instanceName + ": was not able to mask " + noMaskCount + " values");
    }

}
