// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin.exception;

/**
 * A configuration the component refuses.
 */
public class ComponentConfigurationException extends Exception {
    public ComponentConfigurationException(String message) {
        super(message);
    }
}
