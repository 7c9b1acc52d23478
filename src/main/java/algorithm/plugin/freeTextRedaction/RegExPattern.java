/*
 * Holds one regular expression from the configuration: patternString is bound from JSON, and
 * FreeTextRedaction.setup stores its compiled Pattern through setPattern for maskString to use.
 */
package algorithm.plugin.freeTextRedaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.regex.Pattern;

public class RegExPattern {

    @JsonProperty(value = "patternString", required = true)
    @JsonPropertyDescription("A valid Java regular expression used to match words in the input")
    public String patternString;

    /**
     * Null until setup compiles it, and stays null when compilation fails, in which case
     * maskString skips this entry.
     */
    protected Pattern pattern;

    public RegExPattern(String patternString) {
        this.patternString = patternString;
    }

    public RegExPattern() {
    }

    public String getPatternString() {
        return patternString;
    }

    public void setPatternString(String patternString) {
        this.patternString = patternString;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }
}
