// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin.referenceType;

import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;

/**
 * A reference to something the engine holds, written as a string in the configuration.
 */
public abstract class GenericReference {
    private final String value;

    protected GenericReference(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static void checkRequiredReference(GenericReference ref, String fieldName)
            throws ComponentConfigurationException {
        if (ref == null || ref.getValue() == null || ref.getValue().isEmpty()) {
            throw new ComponentConfigurationException("Missing required field '" + fieldName + "'");
        }
    }
}
