// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin.referenceType;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Another algorithm instance, "PLUGIN:INSTANCE" or "INSTANCE".
 */
public class AlgorithmInstanceReference extends GenericReference {
    @JsonCreator
    public AlgorithmInstanceReference(String value) {
        super(value);
    }
}
