// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin.exception;

/**
 * A masked result that can't be converted to the column's type.
 */
public class PostMaskTypeConversionException extends MaskingException {
    public PostMaskTypeConversionException(String fromClassName, String toClassName) {
        super("Cannot convert masked value of type " + fromClassName + " to " + toClassName);
    }
}
