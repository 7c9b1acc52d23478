// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin;

import com.delphix.masking.api.plugin.exception.MaskingException;

/**
 * The rows the engine hands to maskBatch.
 */
public interface MaskingBatch<T> {
    int size();

    T getValue(int index);

    void setValue(int index, T value);

    void setError(int index, MaskingException error);
}
