package algorithm.plugin.expression;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.exception.PostMaskTypeConversionException;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.LogService;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.lang.model.SourceVersion;

import org.codehaus.janino.ExpressionEvaluator;

/**
 * Users configure this plugin with a one-line expression, which is
 * dynamically loaded.  During masking, each input (of type double, long or
 * BigDecimal depending on configuration) is tested against the dynamically-loaded
 * expression.  The expression may also involve constants:  fixed
 * values that are evaluated once at setup time.
 */
public class NumericExpression implements MaskingAlgorithm<BigDecimal> {
    /**
     * Java variable that represents the value of the current item being masked.
     */
    public static final String RESERVED_VAR_INPUT = "input";

    /**
     * Java constant that represents a special seed value computed off the user
     * key.
     */
    public static final String RESERVED_VAR_SEED = "seed";

    /**
     * Lookup is by the exact runtime class of the result. Subclasses and other Number types such
     * as AtomicLong have no entry and cause PostMaskTypeConversionException.
     */
    private static final Map<Class<?>, Converter> converterMap = new HashMap<>();

    public enum InputType {
        DOUBLE,
        LONG,
        BIG_DECIMAL
    }

    @JsonProperty(required = true)
    @JsonPropertyDescription("Java expression that must evaluate to a numeric value; can reference \"input\" and \"seed\" variables as well as user-defined constants")
    public String expression;

    @JsonProperty(defaultValue = "DOUBLE")
    @JsonPropertyDescription(
        "Data type \"input\" should be considered by expression; defaults to DOUBLE (double primitive)")
    public InputType inputType = InputType.DOUBLE;

    @JsonProperty
    @JsonPropertyDescription(
        "Constant variable(s) for use in expression")
    public List<Constant> constants;

    @JsonProperty
    @JsonPropertyDescription("Default replacement value for nonconforming data")
    public String nonConformingDataDefaultValue;

    public KeyReference keyReference = new KeyReference();

    private LogService logger;
    private String instanceName;
    private ExpressionEvaluator evaluator;
    private Object[] variableValues;

    private long totalMaskedValues;

    static {
        converterMap.put(BigDecimal.class, object -> (BigDecimal) object);
        converterMap.put(BigInteger.class, object -> new BigDecimal((BigInteger) object));
        // BigDecimal.valueOf uses the shortest decimal string of the double, so 0.1 becomes 0.1
        // rather than its full binary expansion.
        converterMap.put(Double.class, object -> BigDecimal.valueOf((Double) object));
        converterMap.put(Float.class, object -> BigDecimal.valueOf((Float) object));
        converterMap.put(Long.class, object -> new BigDecimal((Long) object));
        converterMap.put(Integer.class, object -> new BigDecimal((Integer) object));
        converterMap.put(Short.class, object -> new BigDecimal((Short) object));
        // A string result must parse as a decimal. "abc" throws NumberFormatException, which mask
        // turns into a MaskingException.
        converterMap.put(String.class, object -> new BigDecimal((String) object));
        converterMap.put(char[].class, object -> new BigDecimal((char[]) object));
    }

    @Override
    public String getName() {
        return "Numeric Expression";
    }

    @Override
    public String getDescription() {
        return "Numeric Expression masks input by evaluating it within a one-line, user-defined expression,"
                + " which must be a valid Java expression that returns a java.math.BigDecimal object or another object"
                +  " that can be converted into a BigDecimal. The expression can reference user-defined constant"
                + " variables that remain fixed for the life of the algorithm, as well as a special long integer"
                + " \"seed\" constant whose value is based on the algorithm key."
                ;
    }


    @Override
    public String getConversionFallbackValue() {
        return nonConformingDataDefaultValue;
    }

    @Override
    public Collection<MaskingComponent> getDefaultInstances() {
        return Collections.emptyList();
    }

    @Override
    public boolean getAllowFurtherInstances() {
        return true;
    }

    @Override
    public void validate() throws ComponentConfigurationException {
        // The trimmed value is written back, so setup later sees the same expression.
        expression = expression == null ? "" : expression.trim();
        if (expression.isEmpty()) {
            throw new ComponentConfigurationException("Expression cannot be empty");
        }

        // Validate constants
        if (constants != null) {
            Set<String> constantNames = new HashSet<>();
            for (Constant constant : constants) {
                constant.name = constant.name == null ? "" : constant.name.trim();
                constant.value = constant.value == null ? "" : constant.value.trim();

                // Ignore constant if both name and value are empty; however, if either of these is empty, error
                if (constant.name.isEmpty() && constant.value.isEmpty()) {
                    continue;
                } else if (constant.name.isEmpty()) {
                    throw new ComponentConfigurationException("Constant name cannot be empty");
                } else if (constant.value.isEmpty()) {
                    throw new ComponentConfigurationException("Constant \"" + constant.name + "\" value cannot be empty");
                }

                // isIdentifier alone accepts keywords such as "class", so both checks are needed.
                if (!SourceVersion.isIdentifier(constant.name) || SourceVersion.isKeyword(constant.name)) {
                    throw new ComponentConfigurationException("Constant name \"" + constant.name + "\" is not a valid Java variable name");
                } else if (RESERVED_VAR_INPUT.equals(constant.name) || RESERVED_VAR_SEED.equals(constant.name)) {
                    throw new ComponentConfigurationException("Constant cannot be named \"" + RESERVED_VAR_INPUT + "\" or \"" + RESERVED_VAR_SEED + "\"");
                } else if (constantNames.contains(constant.name)) {
                    throw new ComponentConfigurationException("\"" + constant.name + "\" specified as a constant name more than once");
                }

                constantNames.add(constant.name);
            }
        }
    }

    /**
     * Declare some input variables.  The variable values all start as nulls,
     * because they are not known until mask() is called.  Non-null values are
     * constants or runtime variables that are known at setup time.
     *
     * @param serviceProvider component service API
     */
    @Override
    public void setup(@Nonnull ComponentService serviceProvider) {
        logger = serviceProvider.getLogService();
        instanceName = serviceProvider.getInstanceName();
        byte[] rawKeyBytes = serviceProvider.getCryptoService(keyReference).getRawKey();
        // Each byte's signed value is multiplied by its 1-based position, complemented and summed.
        // For key bytes {1, 2}: ~1 = -2 and ~4 = -5, so the sum is -7 and the seed is 7.
        long seed = 0;
        for (int i = 0; i < rawKeyBytes.length; i++) {
            seed += ~(((long) Byte.hashCode(rawKeyBytes[i])) * (i + 1));
        }
        seed = Math.abs(seed);

        Variables variables = new Variables();

        // Declare runtime variables that are based on properties known at
        // this time:  construction time, setup time, or pre-masking time.
        variables.add(RESERVED_VAR_SEED, seed);

        // Declare and evaluate values for all the user-defined constants.
        // Constants start as non-null but are otherwise treated like runtime
        // variables.
        expression = expression == null ? "" : expression.trim();
        if (expression.isEmpty()) {
            throw new RuntimeException("Expression is empty");
        }
        if (constants != null) {
            for (Constant constant : constants) {
                constant.name = constant.name == null ? "" : constant.name.trim();
                constant.value = constant.value == null ? "" : constant.value.trim();

                // Constants with an empty name or value are skipped. validate has already rejected
                // entries where only one of the two is empty.
                if (!constant.name.isEmpty() && !constant.value.isEmpty()) {
                    variables.add(constant, serviceProvider);
                }
            }
        }

        // These declarations (names and types), and values of non-input
        // variables are fed into the expression evaluator, along with the
        // expression itself.
        variables.add(RESERVED_VAR_INPUT, null);

        // This array is reused by every mask call. Only its last slot changes, while seed and the
        // constants keep their setup values.
        variableValues = variables.getValues();
        Class<?>[] variableTypes = variables.getTypes();
        // mask also switches on inputType, so null is replaced here instead of failing there.
        if (inputType == null) {
            inputType = InputType.DOUBLE;
        }
        switch (inputType) {
            case LONG:
                variableTypes[variableTypes.length - 1] = long.class;
                break;
            case BIG_DECIMAL:
                variableTypes[variableTypes.length - 1] = BigDecimal.class;
                break;
            default:
                variableTypes[variableTypes.length - 1] = double.class;
                break;
        }

        evaluator = serviceProvider.createJaninoExpressionEvaluator();
        evaluator.setParameters(variables.getNames(), variableTypes);

        try {
            serviceProvider.cookJaninoExpression(evaluator, expression);
        } catch (Exception e) {
            throw new RuntimeException("Unable to compile expression: " + expression, e);
        }
    }

    /**
     * Pass the runtime input value back into the evaluator, and evaluate.
     * @param input number that we are masking (evaluating the expression against)
     * @return masked value
     */
    @Override
    public BigDecimal mask(@Nullable BigDecimal input) throws MaskingException {
        if (input == null) {
            return null;
        }

        switch (inputType) {
            case LONG:
                // longValue drops any fraction, so 12.7 becomes 12. doubleValue in the default
                // case can lose digits beyond double precision.
                variableValues[variableValues.length - 1] = input.longValue();
                break;
            case BIG_DECIMAL:
                variableValues[variableValues.length - 1] = input;
                break;
            default:
                variableValues[variableValues.length - 1] = input.doubleValue();
                break;
        }

        try {
            Object result = evaluator.evaluate(variableValues);
            // A null result is returned as null and still counted as masked.
            if (result == null) {
                totalMaskedValues++;
                return null;
            }
            Converter converter = converterMap.get(result.getClass());
            if (converter == null) {
                throw new PostMaskTypeConversionException(result.getClass().getName(), BigDecimal.class.getName());
            }
            BigDecimal masked = converter.convertToBigDecimal(result);
            totalMaskedValues++;
            return masked;
        } catch (InvocationTargetException | NumberFormatException e) {
            throw new MaskingException("Unable to evaluate expression: " + expression, e);
        }
    }

    @Override
    public void tearDown() {
        if (logger != null) {
            logger.info(instanceName + ": total masked values = " + totalMaskedValues);
        }
    }

    private interface Converter {
        BigDecimal convertToBigDecimal(Object object);
    }
}
