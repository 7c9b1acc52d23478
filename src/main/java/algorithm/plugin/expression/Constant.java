package algorithm.plugin.expression;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * Each object corresponds to a user-defined Java constant (read: Java variable)
 * that can be referenced by the expression declared in the configuration, as
 * well as by any constant defined after this one.
 */
public class Constant {
	/**
	 * Must be a unique Java identifier, not a keyword, and not "input" or "seed".
	 */
	@JsonProperty(required = true)
	@JsonPropertyDescription("Constant name; must be valid Java variable name; cannot be named \"input\" or \"seed\"")
	public String name;

	/**
	 * Compiled and evaluated once at setup, and the class of the result becomes the constant's
	 * type.
	 */
	@JsonProperty(required = true)
	@JsonPropertyDescription("Constant value; must be valid Java expression; can reference \"seed\" and names of constants defined before this one")
	public String value;
}
