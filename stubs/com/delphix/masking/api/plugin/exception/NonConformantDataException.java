// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin.exception;

/**
 * A value that doesn't have the form the algorithm masks.
 */
public class NonConformantDataException extends MaskingException {
    public NonConformantDataException(String message) {
        super(message);
    }
}
