package com.delphix.masking.helpers;

import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.MaskValueMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Text rules shared by the name and lookup algorithms.
 */
public final class StringUtil {

    private StringUtil() {
        throw new RuntimeException("Suppress default constructor for non-instantiability");
    }

    public enum CaseClassification {
        PRESERVE_LOOKUP_FILE, PRESERVE_INPUT, ALL_LOWER, ALL_UPPER
    }

    /**
     * For PRESERVE_INPUT, the case of the input's cased letters: ALL_UPPER, ALL_LOWER, or
     * PRESERVE_LOOKUP_FILE when mixed. Any other setting comes back as it is.
     */
    public static CaseClassification classifyCase(String input, CaseClassification configured) {
        if (configured != CaseClassification.PRESERVE_INPUT) {
            return configured;
        }
        boolean upper = input.chars().anyMatch(Character::isUpperCase);
        boolean lower = input.chars().anyMatch(Character::isLowerCase);
        if (upper != lower) {
            return upper ? CaseClassification.ALL_UPPER : CaseClassification.ALL_LOWER;
        }
        return CaseClassification.PRESERVE_LOOKUP_FILE;
    }

    public static String getConfiguredCase(String value, CaseClassification caseClassification) {
        switch (caseClassification) {
            case ALL_UPPER:
                return value.toUpperCase();
            case ALL_LOWER:
                return value.toLowerCase();
            default:
                return value;
        }
    }

    /**
     * The words of the input, with the parts on either side of a hyphen joined into one word:
     * "Mary - Ann Smith" gives "Mary-Ann" and "Smith". A hyphen with no word on one side is dropped.
     */
    public static List<String> concatenateOnHyphen(String input) {
        List<String> words = new ArrayList<>();
        for (String word : input.replaceAll("\\s*-[\\s-]*", "-").trim().split("\\s+")) {
            word = word.replaceAll("^-+|-+$", "");
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    public static String removeTrailingDot(String s) {
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * The particle sets hold lower-case forms without a trailing dot.
     */
    public static boolean isParticleToRemove(String word, Set<String> particlesToRemove) {
        return particlesToRemove.contains(removeTrailingDot(word.toLowerCase()));
    }

    public static boolean isParticleToPreserve(String word, Set<String> particlesToPreserve, Set<String> particlesToRemove) {
        return particlesToPreserve.contains(removeTrailingDot(word.toLowerCase())) && !isParticleToRemove(word, particlesToRemove);
    }

    /**
     * The name's first character and a dot: "Maria" gives "M.".
     */
    public static String abbreviateName(String name) {
        return name.isEmpty() ? name : name.charAt(0) + ".";
    }

    /**
     * The configured limit (0: unlimited), or the column's maximum length when that is known and
     * smaller, or when nothing is configured.
     */
    public static int getSizeLimit(int configured, ComponentService sp) {
        MaskValueMetadata metadata = sp.getMaskValueMetadata();
        int column = metadata == null ? 0 : metadata.getStringMaxLength();
        if (column > 0 && (configured == 0 || column < configured)) {
            return column;
        }
        return configured;
    }
}
