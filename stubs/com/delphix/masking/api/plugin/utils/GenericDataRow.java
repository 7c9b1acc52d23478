// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin.utils;

/**
 * One row of a multi-column algorithm, its fields by name.
 */
public interface GenericDataRow {
    GenericData get(String fieldName);
}
