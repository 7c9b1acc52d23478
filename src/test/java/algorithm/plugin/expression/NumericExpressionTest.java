/*
 * Tests Numeric Expression, which evaluates a configured expression with the parsed value bound to
 * input and a key-derived value bound to seed. The masked helper builds an instance from extra
 * JSON fields and masks the given values. Other tests cover input types, constants, results that
 * are not numbers, and validation.
 */
package algorithm.plugin.expression;

import static host.Run.error;
import static host.Run.json;
import static host.Run.mask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class NumericExpressionTest {

    /**
     * The prefix already ends in a comma, so fields must be passed without a leading one.
     */
    private static List<String> masked(String fields, String... values) {
        return mask(List.of(values), json("{'algorithm': 'Numeric Expression', 'name': 'NE', " + fields + "}")).out;
    }

    @Test
    void evaluatesTheExpressionForEachInputType() {
        // 1.5 doubles to 3.0, abc cannot be read so the default -1 is output, and the empty value
        // stays empty.
        assertEquals(List.of("3.0", "-1", ""), masked("'expression': 'input * 2', 'nonConformingDataDefaultValue': '-1'",
                "1.5", "abc", ""));
        // LONG input reads 12.7 as 12, so input + 1 gives 13.
        assertEquals(List.of("13"), masked("'inputType': 'LONG', 'expression': 'input + 1'", "12.7"));
        // A constant may refer to an earlier one: k is built from three, so 1.1 times k gives 3.3.
        assertEquals(List.of("3.3"), masked("'inputType': 'BIG_DECIMAL', 'expression': 'input.multiply(k)',"
                + " 'constants': [{'name': 'three', 'value': '3'}, {'name': 'k', 'value': 'new java.math.BigDecimal(three)'}]", "1.1"));
    }

    @Test
    void theSeedComesFromTheKey() {
        // The expected result depends on the key passed with --key, from which seed is derived.
        assertEquals(List.of("17"), mask(List.of("1"), json("{'algorithm': 'Numeric Expression', 'inputType': 'LONG', 'expression': 'seed + input'}"),
                "--key", "AAAAAAAAAAAAAAAAAAAAAA==").out);
    }

    @Test
    void resultsThatAreNotNumbersAreErrors() {
        // A boolean result is not a number and becomes an error row.
        assertTrue(masked("'expression': 'input > 1'", "2").get(0).startsWith("ERROR: Cannot convert masked value of type java.lang.Boolean"));
        // The quotes are escaped for both Java and JSON, so the expression is the string literal
        // "abc".
        assertEquals(List.of("ERROR: Unable to evaluate expression: \"abc\""), masked("'expression': '\\\"abc\\\"'", "2"));
    }

    @Test
    void validateRefusesEmptyExpressionsAndBadConstantNames() {
        assertTrue(error("{'algorithm': 'Numeric Expression', 'expression': ' '}").contains("Expression cannot be empty"));
        assertTrue(error("{'algorithm': 'Numeric Expression', 'expression': 'input', 'constants': [{'name': 'seed', 'value': '1'}]}")
                .contains("Constant cannot be named \"input\" or \"seed\""));
        assertTrue(error("{'algorithm': 'Numeric Expression', 'expression': 'input', 'constants': [{'name': 'class', 'value': '1'}]}")
                .contains("is not a valid Java variable name"));
        assertTrue(error("{'algorithm': 'Numeric Expression', 'expression': 'input',"
                + " 'constants': [{'name': 'a', 'value': '1'}, {'name': 'a', 'value': '2'}]}").contains("more than once"));
    }
}
