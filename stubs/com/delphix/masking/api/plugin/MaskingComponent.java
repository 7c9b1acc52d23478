// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin;

import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.provider.ComponentService;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * A component the engine loads from the plug-in, configures, validates and sets up.
 */
public interface MaskingComponent {
    String getName();

    String getDescription();

    /**
     * A component that declares no instances is offered as one instance of itself with its
     * default settings.
     */
    default Collection<MaskingComponent> getDefaultInstances() {
        return Collections.singletonList(this);
    }

    default boolean getAllowFurtherInstances() {
        return false;
    }

    default void setup(@Nonnull ComponentService serviceProvider) {
    }

    default void validate() throws ComponentConfigurationException {
    }

    default void tearDown() {
    }
}
