// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin;

/**
 * One field of a multi-column algorithm: the host reads and writes it by name and type.
 */
public class AlgorithmLogicalField {
    private final String name;
    private final MaskingAlgorithm.MaskingType type;

    public AlgorithmLogicalField(String name, MaskingAlgorithm.MaskingType type, String description,
            boolean required, boolean identifier) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public MaskingAlgorithm.MaskingType getType() {
        return type;
    }
}
