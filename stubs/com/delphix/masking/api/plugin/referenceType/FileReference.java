// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.plugin.referenceType;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A file URI: jar://file/PATH (bundled with the plug-in), file:, http:, https:, or a plain path.
 */
public class FileReference extends GenericReference {
    @JsonCreator
    public FileReference(String uri) {
        super(uri);
    }

    public enum FileReferenceType {
        HTTP, HTTPS, FILE;

        public static FileReferenceType fromReference(FileReference ref) {
            String uri = ref.getValue().toLowerCase();
            if (uri.startsWith("http:")) {
                return HTTP;
            }
            return uri.startsWith("https:") ? HTTPS : FILE;
        }
    }
}
