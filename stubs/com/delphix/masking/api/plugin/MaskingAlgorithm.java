// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin;

import com.delphix.masking.api.plugin.exception.MaskingException;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An algorithm that masks values of type T.
 */
public interface MaskingAlgorithm<T> extends MaskingComponent {

    enum MaskingMode {
        MASK, TOKENIZE, REIDENTIFY, NONE
    }

    /**
     * The type of the values an algorithm masks.
     */
    enum MaskingType {
        STRING, LOCAL_DATE_TIME, BIG_DECIMAL, BYTE_BUFFER, OBJECT, GENERIC_DATA_ROW
    }

    T mask(@Nullable T input) throws MaskingException;

    /**
     * Masks each row with mask; a MaskingException goes on its row.
     */
    default void maskBatch(@Nonnull MaskingBatch<T> batch) {
        for (int i = 0; i < batch.size(); i++) {
            try {
                batch.setValue(i, mask(batch.getValue(i)));
            } catch (MaskingException e) {
                batch.setError(i, e);
            }
        }
    }

    default void setMaskingMode(MaskingMode mode) {
        if (mode != MaskingMode.MASK) {
            throw new RuntimeException("Masking mode not supported: " + mode);
        }
    }

    /**
     * The fields of a multi-column algorithm, or null for a single-column one.
     */
    default List<AlgorithmLogicalField> listMultiColumnFields() {
        return null;
    }

    /**
     * What the engine writes for a value it can't convert or that fails to mask, or null.
     */
    default String getConversionFallbackValue() {
        return null;
    }
}
