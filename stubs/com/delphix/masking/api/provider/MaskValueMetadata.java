// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.provider;

import com.delphix.masking.api.plugin.MaskingAlgorithm;

/**
 * What the engine knows of the column being masked.
 */
public interface MaskValueMetadata {
    int getStringMaxLength();

    MaskingAlgorithm.MaskingType getMaskingType();
}
