/*
 * Masks a four-digit run by repeating its first digit, picking where that run sits from the
 * trimmed input's length and keeping the characters before it. Lengths other than 4, 9, 10 (with a
 * hyphen or period) or 14, and runs holding a non-digit, raise NonConformantDataException. Only
 * the single default instance exists, since further instances are refused.
 */
package algorithm.plugin.repeatFirstDigit;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.NonConformantDataException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class RepeatFirstDigit implements MaskingAlgorithm<String> {

    private static final String NAME = "Repeat First Digit";

    private static final String DESCRIPTION = "This algorithm masks a four-digit numeric (sub)string "
            + "\"DDDD\" by repeating its first digit four times, unless the first digit is zero, in which "
            + "case '1' is repeated four times. \"DDDD\" must be (or appear in) a string formatted in one "
            + "of four ways:\n"
            + "1. 4-character string \"DDDD\"\n" + "2. 9-character string \"cccccDDDD\" where 'c' can be any "
            + "character\n"
            + "3. 10-character string \"ccccccDDDD\" where 'c' can be any character but must contain at "
            + "least one hyphen or period\n"
            + "4. 14-character string \"cccccDDDDccccc\" where 'c' can be any character (NOTE: the returned "
            + "masked string will only contain the first ten characters: \"cccccDDDD\")";

    private static final Pattern ONE_OR_MORE_DIGITS_PATTERN = Pattern.compile("[0-9]+");

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public Collection<MaskingComponent> getDefaultInstances() {
        return Collections.<MaskingComponent>singletonList(new RepeatFirstDigit());
    }

    @Override
    public boolean getAllowFurtherInstances() {
        return false;
    }

    @Override
    public String mask(@Nullable String input) throws NonConformantDataException {
        // Null passes through; a blank value returns the original input with its whitespace, while
        // every other branch builds its result from the trimmed text, so surrounding spaces are
        // dropped.
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();

        if (trimmed.length() == 0) {
            return input;
        } else if (trimmed.length() == 4) {
            return repeatFirstDigit(trimmed);
        } else if (trimmed.length() == 9) {
            // Length 9 keeps the first five characters as they are, so "AB-CD1234" becomes
            // "AB-CD1111".
            return trimmed.substring(0, 5) + repeatFirstDigit(trimmed.substring(5));
        } else if (trimmed.length() == 10 && (trimmed.contains("-") || trimmed.contains("."))) {
            return trimmed.substring(0, 6) + repeatFirstDigit(trimmed.substring(6));
        } else if (trimmed.length() == 14) {
            // Only characters 0 to 8 survive, so a 14-character input yields nine characters and
            // its last five are discarded.
            return trimmed.substring(0, 5) + repeatFirstDigit(trimmed.substring(5, 9));
        } else {
            throw new NonConformantDataException("Input does not conform to an expected format");
        }

    }

    private static String repeatFirstDigit(final String input) throws NonConformantDataException {
        // The whole four-character part must be digits, so "12a4" throws here.
        if (!ONE_OR_MORE_DIGITS_PATTERN.matcher(input).matches()) {
            throw new NonConformantDataException("Input contains non-numeric character(s)");
        }
        // A leading zero maps to '1', so "0987" becomes "1111"; the result keeps the input's
        // length.
        final char firstDigit = input.charAt(0) == '0' ? '1' : input.charAt(0);
        final char[] result = new char[input.length()];
        Arrays.fill(result, firstDigit);
        return new String(result);
    }

}
