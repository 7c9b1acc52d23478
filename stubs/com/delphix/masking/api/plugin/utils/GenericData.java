// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin.utils;

import java.time.LocalDateTime;

/**
 * One field's value within a GenericDataRow.
 */
public interface GenericData {
    LocalDateTime getLocalDateTimeValue();

    void setValue(Object value);
}
