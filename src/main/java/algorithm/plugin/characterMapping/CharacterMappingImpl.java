package algorithm.plugin.characterMapping;

import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.provider.CryptoService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The character mapping framework. Each maskable character is replaced by another character of
 * its own group. The characters of a group stand in a keyed cyclic order, and a character moves
 * along that order by a keyed distance between 1 and the group size minus 1, chosen by the current
 * selector, so it always changes. After each character the selector becomes the masked character,
 * so a change runs on through the rest of the pass, and the inverse passes can follow the same
 * chain.
 */
public class CharacterMappingImpl {
    private static final int CHARACTERS = Character.MAX_VALUE + 1;

    private final boolean caseSensitive;
    /**
     * Each group's characters, lower-cased when case insensitive, in the keyed cyclic order.
     */
    private final List<char[]> cycles;
    /**
     * For each character, its group, or -1 when it is not masked.
     */
    private final int[] groupOf = new int[CHARACTERS];
    /**
     * For each masked character, its index in its group's cycle.
     */
    private final int[] indexOf = new int[CHARACTERS];
    private final CryptoService crypto;
    private int maskableCharacters;

    private CharacterMappingImpl(List<List<Character>> groups, boolean caseSensitive, CryptoService crypto) {
        this.cycles = new ArrayList<>();
        this.caseSensitive = caseSensitive;
        this.crypto = crypto;
        Arrays.fill(groupOf, -1);
        for (int g = 0; g < groups.size(); g++) {
            char[] cycle = new char[groups.get(g).size()];
            for (int i = 0; i < cycle.length; i++) {
                cycle[i] = groups.get(g).get(i);
                mark(cycle[i], g, i);
                if (!caseSensitive) {
                    mark(Character.toUpperCase(cycle[i]), g, i);
                }
            }
            cycles.add(cycle);
        }
    }

    private void mark(char c, int group, int index) {
        if (groupOf[c] < 0) {
            maskableCharacters++;
        }
        groupOf[c] = group;
        indexOf[c] = index;
    }

    /**
     * The keyed mapper. Accepts only what validate accepts.
     */
    public static CharacterMappingImpl create(CryptoService crypto, List<String> characterGroups, boolean caseSensitive) {
        List<List<Character>> groups;
        try {
            groups = parse(characterGroups, caseSensitive);
        } catch (ComponentConfigurationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        for (int g = 0; g < groups.size(); g++) {
            crypto.deriveNewKey("group " + g).shuffleListNoCollisions(groups.get(g));
        }
        return new CharacterMappingImpl(groups, caseSensitive, crypto);
    }

    /**
     * Checks the groups, and returns an unkeyed instance that can tell which characters are masked.
     */
    public static CharacterMappingImpl validate(List<String> characterGroups, boolean caseSensitive)
            throws ComponentConfigurationException {
        return new CharacterMappingImpl(parse(characterGroups, caseSensitive), caseSensitive, null);
    }

    /**
     * Each group's positions: its characters, or when case insensitive their lower-case forms, in
     * order. A group beginning with '[' is a regex character class, less the surrogate code units,
     * any other its own characters.
     */
    private static List<List<Character>> parse(List<String> characterGroups, boolean caseSensitive)
            throws ComponentConfigurationException {
        if (characterGroups == null || characterGroups.isEmpty()) {
            throw new ComponentConfigurationException("At least one character group is required.");
        }
        BitSet seen = new BitSet(CHARACTERS);
        List<List<Character>> groups = new ArrayList<>();
        for (String group : characterGroups) {
            List<Character> characters = characters(group);
            BitSet inGroup = new BitSet(CHARACTERS);
            for (char c : characters) {
                if (seen.get(c)) {
                    throw new ComponentConfigurationException("Character '" + c + "' appears more than once in the character groups.");
                }
                seen.set(c);
                inGroup.set(c);
            }
            List<Character> positions = new ArrayList<>();
            BitSet isPosition = new BitSet(CHARACTERS);
            for (char c : characters) {
                char position = caseSensitive ? c : Character.toLowerCase(c);
                if (!caseSensitive && (!inGroup.get(position) || !inGroup.get(Character.toUpperCase(c)))) {
                    throw new ComponentConfigurationException("Character group \"" + group + "\" must hold both cases of '" + c
                            + "' when the mapping is not case sensitive.");
                }
                if (!isPosition.get(position)) {
                    isPosition.set(position);
                    positions.add(position);
                }
            }
            if (positions.size() < 2) {
                throw new ComponentConfigurationException("Character group \"" + group + "\" must hold at least two characters.");
            }
            groups.add(positions);
        }
        return groups;
    }

    private static List<Character> characters(String group) throws ComponentConfigurationException {
        List<Character> characters = new ArrayList<>();
        if (group == null) {
            return characters;
        }
        if (!group.startsWith("[")) {
            for (char c : group.toCharArray()) {
                characters.add(c);
            }
            return characters;
        }
        Pattern pattern;
        try {
            pattern = Pattern.compile(group);
        } catch (PatternSyntaxException e) {
            throw new ComponentConfigurationException("Invalid character group regex \"" + group + "\": " + e.getDescription());
        }
        for (int c = 0; c < CHARACTERS; c++) {
            if (!Character.isSurrogate((char) c) && pattern.matcher(String.valueOf((char) c)).matches()) {
                characters.add((char) c);
            }
        }
        return characters;
    }

    public boolean isCharacterMasked(char c) {
        return groupOf[c] >= 0;
    }

    public long maskForward(StringBuilder sb, int start, int end, long selector) {
        for (int i = start; i < end; i++) {
            selector = map(sb, i, selector, false);
        }
        return selector;
    }

    public long maskBackward(StringBuilder sb, int start, int end, long selector) {
        for (int i = end - 1; i >= start; i--) {
            selector = map(sb, i, selector, false);
        }
        return selector;
    }

    public long unMaskForward(StringBuilder sb, int start, int end, long selector) {
        for (int i = start; i < end; i++) {
            selector = map(sb, i, selector, true);
        }
        return selector;
    }

    public long unMaskBackward(StringBuilder sb, int start, int end, long selector) {
        for (int i = end - 1; i >= start; i--) {
            selector = map(sb, i, selector, true);
        }
        return selector;
    }

    /**
     * A forward pass from selector 0, then a backward pass over [start, end - 1) seeded with the
     * character now at end - 1, which the backward pass leaves as the forward pass made it.
     */
    public void mask(StringBuilder sb, int start, int end) {
        if (end > start) {
            maskForward(sb, start, end, 0);
            maskBackward(sb, start, end - 1, selector(sb.charAt(end - 1)));
        }
    }

    public void unMask(StringBuilder sb, int start, int end) {
        if (end > start) {
            unMaskBackward(sb, start, end - 1, selector(sb.charAt(end - 1)));
            unMaskForward(sb, start, end, 0);
        }
    }

    public void mask(StringBuilder sb) {
        mask(sb, 0, sb.length());
    }

    public String getStateLogMessage(String instanceName) {
        return instanceName + ": character mapping of " + cycles.size() + " group(s), " + maskableCharacters
                + " maskable characters, case " + (caseSensitive ? "sensitive" : "insensitive");
    }

    private long selector(char masked) {
        return caseSensitive ? masked : Character.toLowerCase(masked);
    }

    /**
     * Moves the character at i along its group's cycle by the distance the selector picks, or back
     * when inverse, and returns the next selector: the masked character.
     */
    private long map(StringBuilder sb, int i, long selector, boolean inverse) {
        char c = sb.charAt(i);
        int group = groupOf[c];
        if (group < 0) {
            return selector;
        }
        char[] cycle = cycles.get(group);
        int n = cycle.length;
        int distance = 1 + (int) crypto.computeHashedLookupIndex(group + ":" + selector, n - 1);
        int index = indexOf[c];
        char mapped = cycle[inverse ? (index - distance + n) % n : (index + distance) % n];
        sb.setCharAt(i, !caseSensitive && Character.isUpperCase(c) ? Character.toUpperCase(mapped) : mapped);
        return inverse ? cycle[index] : mapped;
    }
}
