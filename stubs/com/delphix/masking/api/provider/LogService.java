// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.provider;

/**
 * The engine's log; a message may hold {0}-style placeholders for its arguments.
 */
public interface LogService {
    void info(String message, Object... args);

    void warn(String... message);

    void error(String... message);
}
