package algorithm.plugin.nullSecureLookup;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

/** Masking Algorithm Plugin that replaces each input with a null value **/

public class NullSecureLookup implements MaskingAlgorithm<Object> {
    /**
     * Declares the plugin to the Masking Engine.
     * @return A name that will be displayed by the Masking Engine as the plugin name in the Engine's UI.
     */
    @Override
    public String getName() {
        return "Null Secure Lookup";
    }

    /**
     * Declares the plugin to the Masking Engine.
     * @return A description that will be displayed by the Masking Engine in the Engine's UI.
     */
    @Override
    public  String getDescription() {
        return "This algorithm replaces the input with a null or empty value, depending on the context. This algorithm's name is chosen for backward compatibility only. It does not perform any kind of lookup and is not related to the Secure Lookup framework.";
    }

    /**
     * Declares the plugin to the Masking Engine.
     * @return  A list of default instances that can already be added to the Engine.
     */
    @Override
    public Collection<MaskingComponent> getDefaultInstances() {
        // The only default instance needs no configuration because the class has no fields.
        NullSecureLookup nullSecureLookup = new NullSecureLookup();
        return Collections.<MaskingComponent>singletonList(nullSecureLookup);
    }

    /**
     * Declare whether the algorithm will allow additional instances to be created in the Masking Engine.
     * @return Returning {@code true} will allow the engine to add more instances of this algorithm. Returning
     * {@code false} will keep the instances displayed by the getDefaultInstances to be the only algorithms of this
     * type the Engine can reference.
     */
    @Override
    public boolean getAllowFurtherInstances() {
        // Returning false keeps the single default instance as the only one of this algorithm the
        // engine can reference.
        return false;
    }

    /**
     * Main functionality of the algorithm. Ignores the input and returns null.
     * @param input Value provided to be masked.
     * @return Always {@code null}.
     */
    @Override
    public Object mask(@Nullable Object input) {
        // The input is never read, so no part of the original value can reach the output, whether
        // it is null, empty or any other value.
        return null;
    }
}
