package algorithm.plugin.expression;

import com.delphix.masking.api.provider.ComponentService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.janino.ExpressionEvaluator;

/**
 * Lazily build-up a list of variables for
 * {@link org.codehaus.janino.ExpressionEvaluator}. Each variable has a name,
 * type, and value. The value may be <code>null</code>, in which case the type
 * is <code>null</code>. Internally, the type will be inferred from the
 * evaluation and can be retrieved via {@link #getTypes()}.
 */
public class Variables {
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /**
     * Compiles the constant against the names and types declared so far, so it can reference only
     * seed and earlier constants. It is added only after it evaluates successfully, so a failing
     * constant leaves the lists unchanged.
     */
    void add(Constant constant, ComponentService serviceProvider) {
        ExpressionEvaluator evaluator = serviceProvider.createJaninoExpressionEvaluator();
        evaluator.setParameters(getNames(), getTypes());
        try {
            serviceProvider.cookJaninoExpression(evaluator, constant.value);
        } catch (Exception e) {
            throw new RuntimeException("Unable to compile constant \"" + constant.name + "\"", e);
        }

        final Object result;
        try {
            result = evaluator.evaluate(values.toArray());
            names.add(constant.name);
            values.add(result);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Unable to evaluate constant \"" + constant.name + "\"", e);
        }
    }

    void add(String name, Object value) {
        names.add(name);
        values.add(value);
    }

    String[] getNames() {
        String[] array = new String[names.size()];
        return names.toArray(array);
    }

    Class<?>[] getTypes() {
        Class<?>[] array = new Class<?>[values.size()];
        int i = 0;
        for (Object value : values) {
            // A null value yields a null type, which callers must replace themselves, as setup
            // does for input.
            array[i++] = value == null ? null : value.getClass();
        }
        return array;
    }

    Object[] getValues() {
        Object[] array = new Object[values.size()];
        return values.toArray(array);
    }
}
