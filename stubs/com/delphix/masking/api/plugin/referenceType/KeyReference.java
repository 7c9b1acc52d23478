// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin.referenceType;

/**
 * The key the engine gives an instance; the host hands it out through getCryptoService.
 */
public class KeyReference {
}
