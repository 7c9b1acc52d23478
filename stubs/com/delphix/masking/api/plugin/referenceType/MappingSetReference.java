// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin.referenceType;

import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A mapping set: its value is the JDBC URL of the database that holds it.
 */
public class MappingSetReference extends GenericReference {
    @JsonCreator
    public MappingSetReference(String url) {
        super(url);
    }

    /**
     * Validates the mapping set's connection parameters.
     */
    public void checkValid() throws ComponentConfigurationException {
        checkRequiredReference(this, "mappingSet");
    }
}
