package algorithm.plugin.name;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.referenceType.AlgorithmInstanceReference;
import com.delphix.masking.api.plugin.referenceType.GenericReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.helpers.StringUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Name algorithm implementation masking full names.
 * The first name(s) and the last name are masked by chained name algorithms; particle lists are taken
 * from the last name algorithm when it is a Name algorithm.
 */

public class FullName implements MaskingAlgorithm<String> {

    //* Names for particles (e.g. 'von') to be removed
    protected Set<String> particlesToRemove = Collections.emptySet();
    //* Names for particles (e.g. 'von') to be preserved
    protected Set<String> particlesToPreserve = Collections.emptySet();
    //* Output field size limitation
    protected int sizeLimit;

    //* First name algorithm reference
    protected MaskingAlgorithm<String> firstNameAlg;
    //* Last name algorithm reference
    protected MaskingAlgorithm<String> lastNameAlg;

    //* Last name separator reference
    protected Separator sep;

    //* User input: If single word - consider as last name (default) or first name
    @JsonProperty(value = "ifSingleWordConsiderAsLastName", defaultValue = "true")
    @JsonPropertyDescription("If single word - consider as last name (default) or first name.")
    public boolean ifSingleWordConsiderAsLastName = true;

    //* user input: list of characters of potential last name separators
    @JsonProperty("lastNameSeparators")
    @JsonPropertyDescription("A list of characters that serve as last name separator.\n" +
            "Everything prior to the first detected separator - is a last name.")
    public List<Character> lastNameSeparators = new ArrayList<>(Collections.singletonList(','));

    //* User input: If last name separator is not detected - where the last name in the string at the beginning or
    // at the end (default)
    @JsonProperty(value = "lastNameAtTheEnd", defaultValue = "true")
    @JsonPropertyDescription("If last name separator is not detected - this property defines where the last name in the string - \n" +
            "at the beginning or at the end (default).")
    public boolean lastNameAtTheEnd = true;

    //* User input: Max length for the masked result
    @JsonProperty(value = "maxLengthOfMaskedName", defaultValue = "0")
    @JsonPropertyDescription("Maximum length (in characters) for the masked value. '0' means unlimited.")
    public int maxLengthOfMaskedName = 0;

    //* user input: maximum number of the first names in the result
    @JsonProperty(value = "maxNumberFirstNames", defaultValue = "2")
    @JsonPropertyDescription("Maximum number of the first names to be in the masking result. Range 1-4.")
    public int maxNumberFirstNames = 2;

    //* FirstName algorithm reference
    @JsonProperty("firstNameAlgorithmRef")
    @JsonPropertyDescription("Name of the chained first name algorithm instance.")
    public AlgorithmInstanceReference firstNameAlgorithmRef = new AlgorithmInstanceReference("dlpx-core:FirstName");

    //* LastName algorithm reference
    @JsonProperty("lastNameAlgorithmRef")
    @JsonPropertyDescription("Name of the chained last name algorithm instance.")
    public AlgorithmInstanceReference lastNameAlgorithmRef = new AlgorithmInstanceReference("dlpx-core:LastName");

    private String
            description = "This FullName algorithm masks input full name, delegating the masking of the first name(s)\n" +
            "and last name to corresponding chained Name algorithms.";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "FullName";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<MaskingComponent> getDefaultInstances() {
        List<MaskingComponent> componentsList = new ArrayList<>();
        // A single default instance is provided, which chains to the core FirstName and LastName
        // algorithms.
        componentsList.add(new FullName());
        return componentsList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getAllowFurtherInstances() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
        @Override
        public void validate() throws ComponentConfigurationException {
        // A zero limit means unlimited, so only negative values are rejected.
        if (this.maxLengthOfMaskedName < 0) {
                throw new ComponentConfigurationException(
                        "Length of the target field configuration <maxLengthOfMaskedName>" +
                                " can't be negative number");
            }
        // Separators must not collide with word handling. Words are split on whitespace,
        // hyphenated parts are joined, and dots are stripped from particles, so those characters
        // and any letters or digits are rejected.
        if (lastNameSeparators != null && lastNameSeparators.size() > 0)
            for (int i=0; i<lastNameSeparators.size(); i++)
                if (lastNameSeparators.get(i) == null ||
                        lastNameSeparators.get(i) == "-".charAt(0) || // hyphen reserved character
                        lastNameSeparators.get(i) == " ".charAt(0) ||
                        lastNameSeparators.get(i) == ".".charAt(0) || // . reserved
                        Character.isLetterOrDigit(lastNameSeparators.get(i)))
                    throw new ComponentConfigurationException(
                            "FullName lastNameSeparators field can't contain reserved characters dot(.), hyphen(-)" +
                                    ", empty/space characters or any letters/digits");
        //check references
        GenericReference.checkRequiredReference(firstNameAlgorithmRef, "firstNameAlgorithmRef");
        GenericReference.checkRequiredReference(lastNameAlgorithmRef, "lastNameAlgorithmRef");
        // maxNumberFirstNames caps the masked first names kept by maskFirstNames and must lie in
        // 1..4.
        if (maxNumberFirstNames < 1 || maxNumberFirstNames > 4)
            throw new ComponentConfigurationException("maxNumberFirstNames is out of the allowed range [1-4]");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setup(@Nonnull ComponentService serviceProvider) {
        //retrieve name masking algorithms
        firstNameAlg = serviceProvider.getAlgorithmByName(firstNameAlgorithmRef, MaskingType.STRING);
        lastNameAlg = serviceProvider.getAlgorithmByName(lastNameAlgorithmRef, MaskingType.STRING);
        // get particle translation lists from the Name algorithm instances
        if (lastNameAlg.getClass().getName().equals(this.getClass().getPackage().getName() + ".Name")) {
            // The particle sets are copied only when the last name algorithm's class name is
            // exactly Name in this package. A subclass or any other algorithm leaves both sets
            // empty, so no word is ever treated as a particle.
            particlesToRemove = ((Name)lastNameAlg).getParticlesToRemove();
            particlesToPreserve = ((Name)lastNameAlg).getParticlesToPreserve();
        }
        //get limit size
        sizeLimit = StringUtil.getSizeLimit(maxLengthOfMaskedName, serviceProvider); // 0 means unlimited

        //ensure valid state
        if (lastNameSeparators == null || lastNameSeparators.size() == 0 || lastNameSeparators.get(0) == null)
            lastNameSeparators = Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String mask(@Nullable final String input) throws MaskingException {
        // Null or blank input is returned as is, with its original whitespace kept.
        if (input == null || input.trim().equals("")) return (input);
        String fullName = input.trim();
        List<String> firstNameUnmasked = new ArrayList<>();
        List<String> lastNameUnmasked = new ArrayList<>();
        // extract the last name and the first name from the input
        sep = findSeparator(fullName);
        if (sep != null) {
            // For "Smith, John Paul", the separator at index 5 gives the last name "Smith" and the
            // first names "John" and "Paul". Hyphenated parts are joined into single words.
            lastNameUnmasked = StringUtil.concatenateOnHyphen(fullName.substring(0,sep.getPosition()).trim());
            firstNameUnmasked = StringUtil.concatenateOnHyphen(fullName.substring(sep.getPosition() + 1).trim());
        }
        else {
            // the separator is not found - separate the last name from the first name based on the heuristic and particles (prefixes)
            String[] words = fullName.split("\\s+"); //split on whitespace characters
            int numberOfWords = words.length;
            // A single word skips smartTrimAndCombine and is only cut to sizeLimit.
            if (numberOfWords == 1) return trimToSize(maskSingleWord(fullName));
            List<String> fullNameUnmasked = StringUtil.concatenateOnHyphen(fullName);
            // hyphenated parts are combined into single words
            numberOfWords = fullNameUnmasked.size(); // the fullNameUnmasked words after the hyphen concat
            // After hyphen joining, the input may hold no words at all, so an empty result is
            // returned.
            if (fullNameUnmasked.size() == 0) return ""; // was something like " - "
            // count the words that are not particles
            int numberNonParticles = 0;
            for (String word: fullNameUnmasked) if (!isParticle(word)) numberNonParticles++;
            // Without particles, the last word (or the first word when lastNameAtTheEnd is false)
            // is the last name, and the rest are first names. "John Paul Smith" gives the last
            // name "Smith".
            if (numberNonParticles == fullNameUnmasked.size()) // no particles
                if (lastNameAtTheEnd) { // default - the last name is at the end
                    lastNameUnmasked.add(fullNameUnmasked.get(numberNonParticles - 1));
                    for (int i = 0; i < numberNonParticles - 1; i++) firstNameUnmasked.add(fullNameUnmasked.get(i));
                } else {
                    lastNameUnmasked.add(fullNameUnmasked.get(0));
                    for (int i = 1; i < numberNonParticles; i++) firstNameUnmasked.add(fullNameUnmasked.get(i));
                }
            else if (numberNonParticles >= 2) {
                // process normally, take into account particles
                int count = fullNameUnmasked.size();
                if (lastNameAtTheEnd) {
                    int nonParticles = 0;
                    int i;
                    // This walks backwards, taking trailing particles plus exactly one
                    // non-particle, and stops at the second non-particle. With van and der as
                    // particles, "Anna Maria van der Berg" gives the last name "van der Berg", and
                    // the loop stops at i=1.
                    for (i = count - 1; i >= 0; i--) {
                        if (isParticle(fullNameUnmasked.get(i))) lastNameUnmasked.add(0, fullNameUnmasked.get(i));
                        else {
                            if (nonParticles >= 1) break;
                            else {
                                lastNameUnmasked.add(0, fullNameUnmasked.get(i));
                                nonParticles++;
                            }
                        }
                    }
                    // Words 0..i become first names. Because numberNonParticles >= 2, the loop
                    // above always breaks, so i is never -1 here.
                    for (int j = 0; j <= i; j++) firstNameUnmasked.add(fullNameUnmasked.get(j));
                } else { //look for the last name at the beginning
                    int i;
                    // This relies on numberOfWords having been reset to the hyphen-joined word
                    // count. Leading particles plus the first non-particle form the last name, so
                    // "van Berg Anna" gives the last name "van Berg" and the first name "Anna".
                    for (i = 0; i < numberOfWords; i++) {
                        if (!isParticle(fullNameUnmasked.get(i))) {
                            lastNameUnmasked.add(fullNameUnmasked.get(i));
                            // collect remaining words to the first name
                            break;
                        } else lastNameUnmasked.add(fullNameUnmasked.get(i));
                    }
                    // add remaining words to the first name
                    for (int j = i + 1; j < numberOfWords; j++) firstNameUnmasked.add(fullNameUnmasked.get(j));
                }
            } else {
               // This is reached when there is at most one non-particle among particles, including
               // the case where every word is a particle. The whole list is then treated as one
               // name according to ifSingleWordConsiderAsLastName.
               if (ifSingleWordConsiderAsLastName) lastNameUnmasked = fullNameUnmasked;
               else firstNameUnmasked = fullNameUnmasked;
            }
        }
        // mask collected first name words
        String maskedFirstName = maskFirstNames(firstNameUnmasked);
        // mask collected last name words
        String maskedLastName = maskLastName(lastNameUnmasked);
        // combine first name and last name and ensure that the size limit is met
        return smartTrimAndCombine(maskedFirstName, maskedLastName);
    }

    /** Performs smart truncation when the result should have a length limitation. The approach is to remove
     * particles first, then abbreviate and remove first names, and to truncate the last name as a last resort.
     *
     * @param maskedFirstName masked first name, implemented as space separated name words
     * @param maskedLastName masked last name, implemented as space separated name words
     * @return single name string combined from first and last names and truncated as needed
     */
    protected String smartTrimAndCombine(String maskedFirstName, String maskedLastName) {
        // The joiner is counted as 1 for a space, or 2 for the separator plus a space, and only
        // when both parts are there to be joined. For example, first "Jan" and last "Kos" with no
        // separator give 7, so a limit of 5 leaves needToRemove at 2.
        int combinedLength = (maskedFirstName.isEmpty() || maskedLastName.isEmpty()) ? 0
                : (sep == null) ? 1 : 2; // space or ', '
        combinedLength += maskedFirstName.length();
        combinedLength += maskedLastName.length();
        if (sizeLimit != 0 && combinedLength > sizeLimit) {
            int needToRemove = combinedLength - sizeLimit;
            String[] lastNameWords = maskedLastName.split(" ");
            List<String> lastNames = new ArrayList<>();
            Collections.addAll(lastNames, lastNameWords);
            String[] firstNameWords = maskedFirstName.split(" ");
            List<String> firstNames = new ArrayList<>();
            Collections.addAll(firstNames, firstNameWords);
            boolean isLastNameChanged = false;
            boolean isFirstNameChanged = false;
            // remove particles in the order - from last name towards the first name
            if (sep == null && lastNameAtTheEnd) {
                // remove particles in the following order: last name, first name
                // remove particles from the end of the last name
                for (int i=lastNames.size()-1; i>=0 && needToRemove > 0 &&
                        StringUtil.isParticleToPreserve(lastNames.get(i), particlesToPreserve, particlesToRemove);
                     i--) {
                    // Each dropped word also frees the space that joined it, hence the extra 1.
                    needToRemove -= (lastNames.get(i).length() + " ".length());
                    lastNames.remove(i);
                    isLastNameChanged = true;
                }
                // remove particles from the beginning of the first name
                if (needToRemove > 0)
                    for (int i=0; i<firstNames.size() && needToRemove > 0 &&
                            StringUtil.isParticleToPreserve(firstNames.get(i), particlesToPreserve, particlesToRemove); i++) {
                        needToRemove -= (firstNames.get(i).length() + " ".length());
                        firstNames.remove(i--);
                        isFirstNameChanged = true;
                    }
            }
            else {
                // remove particles in the following order: last name, first name
                for (int i=0; i<lastNames.size() && needToRemove > 0 &&
                        StringUtil.isParticleToPreserve(lastNames.get(i), particlesToPreserve, particlesToRemove); i++) { // remove particles from the beginning of the last name
                    needToRemove -= (lastNames.get(i).length() + " ".length());
                    lastNames.remove(i--);
                    isLastNameChanged = true;
                }
                // remove particles from the end of the first name
                if (needToRemove > 0)
                    for (int i=firstNames.size()-1; i>=0 && needToRemove > 0 &&
                            StringUtil.isParticleToPreserve(firstNames.get(i), particlesToPreserve, particlesToRemove); i--) {
                        needToRemove -= (firstNames.get(i).length() + " ".length());
                        firstNames.remove(i);
                        isFirstNameChanged = true;
                    }
                // remove the remaining particles from the first name
                if (needToRemove > 0)
                    for (int i = 0; i < firstNames.size() && needToRemove > 0; i++)
                        if (StringUtil.isParticleToPreserve(firstNames.get(i), particlesToPreserve, particlesToRemove)) {
                            needToRemove -= (firstNames.get(i).length() + " ".length());
                            firstNames.remove(i--);
                            isFirstNameChanged = true;
                        }
            }
            // remove particles and abbreviate first names starting from the last one
            if (needToRemove > 0)
                for (int i=firstNames.size()-1; i>=0 && needToRemove > 0; i--)
                    if (StringUtil.isParticleToPreserve(firstNames.get(i), particlesToPreserve, particlesToRemove)) {
                        needToRemove -= (firstNames.get(i).length() + " ".length());
                        firstNames.remove(i);
                        isFirstNameChanged = true;
                    }
                    else if (firstNames.get(i).length() >= 3) {
                        // Abbreviation is counted as a net change: the old length is subtracted
                        // and the new length added back. For example, a 5-character word shortened
                        // to 2 characters lowers needToRemove by 3.
                        needToRemove -= firstNames.get(i).length();
                        firstNames.set(i, StringUtil.abbreviateName(firstNames.get(i)));
                        isFirstNameChanged = true;
                        needToRemove += firstNames.get(i).length(); // adjust the removal count
                    }
            // remove first name words starting from the last one
            if (needToRemove > 0)
                for (int i=firstNames.size()-1; i>=0 && needToRemove > 0; i--) {
                    needToRemove -= (firstNames.get(i).length() +1); // +1 for space
                    firstNames.remove(i);
                    isFirstNameChanged = true;
                }
            // remove particles from the last name
            if (needToRemove > 0)
                for (int i=0; i<lastNames.size() && needToRemove > 0; i++)
                    if (StringUtil.isParticleToPreserve(lastNames.get(i), particlesToPreserve, particlesToRemove)) {
                        needToRemove -= (lastNames.get(i).length() + " ".length());
                        lastNames.remove(i--);
                        isLastNameChanged = true;
                    }
            // at last resort, truncate last name
            if (needToRemove > 0) {
                // The last name is rebuilt from its word list before truncating, so particles
                // already removed are not cut back in.
                if (isLastNameChanged) maskedLastName = String.join(" ", lastNames);
                // This is a hard character cut to sizeLimit and may end mid-word.
                maskedLastName = trimToSize(maskedLastName);
                // Clearing the flag stops the join below from overwriting the truncated last name
                // with the untruncated word list.
                isLastNameChanged = false;
            }
            if (isLastNameChanged) maskedLastName = String.join(" ", lastNames);
            if (isFirstNameChanged) maskedFirstName = String.join(" ", firstNames);
        }
        return combineMaskedFullName(maskedFirstName, maskedLastName);
    }

    /** Combines separately masked first name and last name into a single string. The combination method
     * takes into account particulars of first name and last name separation
     *
     * @param maskedFirstName  masked first name, in the form of a sequence of space delimited words
     * @param maskedLastName masked last name, in the form of a sequence of space delimited words
     * @return single name string
     */
    protected String combineMaskedFullName(String maskedFirstName, String maskedLastName) {
        StringBuilder strBuilder = new StringBuilder();
        if (!maskedFirstName.isEmpty() && !maskedLastName.isEmpty()) {
            // This uses the detected separator character followed by a space, giving for example
            // "Kos, Jan". These are the 2 characters counted in smartTrimAndCombine.
            if (sep != null) // combine with a detected separator
                strBuilder.append(maskedLastName).append(sep.getSeparator()).append(" ").append(maskedFirstName);
            else if (lastNameAtTheEnd)
                strBuilder.append(maskedFirstName).append(" ").append(maskedLastName);
            else
                strBuilder.append(maskedLastName).append(" ").append(maskedFirstName);
        } else if (maskedFirstName.isEmpty() && !maskedLastName.isEmpty())
            strBuilder.append(maskedLastName); // empty first name, just return the last name
        else if (!maskedFirstName.isEmpty()) // empty last name
            strBuilder.append(maskedFirstName);
        // else both are empty - an empty string is returned
        return strBuilder.toString();
    }

    /**
     * Masks the last name by delegating masking to the last name algorithm
     *
     * @param names  sequence of name words
     * @return the masked result
     * @throws MaskingException if the mask method of the underlying last name algorithm throws MaskingException
     */
    protected String maskLastName(List<String> names) throws MaskingException {
        // The last name words are masked together as one space-joined value, so particles reach
        // the last name algorithm along with the name.
        return lastNameAlg.mask(String.join(" ", names));
    }

    /**
     * Masks the first name more intelligently by considering the particles to be preserved. The list of first
     * names could be longer than a single word reflecting real life first names and nicknames. Allows limiting
     * the number of words in the result (maxNumberFirstNames user setting, default is 2).<br>
     * Preserved particles from the first name are kept in the final result, duplicates only once.
     * If no word was masked before the last word, the last word is masked.
     * Particles to be removed are not included in the final result.
     *
     * @param names    sequence of first name words
     * @return the masked result
     * @throws MaskingException if the mask method of the underlying first name algorithm throws MaskingException
     */
    protected String maskFirstNames(List<String> names) throws MaskingException {
        Set<String> preservedParticles = new HashSet<>();
        List<String> maskedFirstNames = new ArrayList<>();
        int numberOfNames = names.size();
        int maskedWords = 0; // count real first names masked for this algorithm
        for (int i=0; i<numberOfNames; i++) {
            // the following condition prevents empty first name although there are preserved particle(s) in the original name
            if (i == numberOfNames-1 && maskedWords == 0)
                // nothing masked yet and this is the last word - mask it with the FirstName algorithm
                maskedFirstNames.add(firstNameAlg.mask(names.get(i)));
            else if (StringUtil.isParticleToPreserve(names.get(i), particlesToPreserve, particlesToRemove)) {
                // Duplicates are compared in lower case without a trailing dot, so "De" and "de."
                // are preserved only once.
                String lowCaseDotTrailed = StringUtil.removeTrailingDot(names.get(i).toLowerCase());
                if (!preservedParticles.contains(lowCaseDotTrailed)) { // don't preserve duplicate particles
                    maskedFirstNames.add(names.get(i));
                    preservedParticles.add(lowCaseDotTrailed);
                } // otherwise drop the particle
            }
            else if (!StringUtil.isParticleToRemove(names.get(i), particlesToRemove))  { // drop particles to remove
                maskedFirstNames.add(firstNameAlg.mask(names.get(i)));
                maskedWords ++;
                // Counting covers masked words only; once the limit is reached, every remaining
                // word, preserved particles included, is dropped.
                if (maskedWords >= maxNumberFirstNames) break;
            }
        }
        return String.join(" ", maskedFirstNames);
    }

    /** Locates a last name separator in the input string, checking the known separators in list order.
     * No detected separator is reflected by a null return value.
     *
     * @param input  name string
     * @return Separator object describing the separator found, or null if not found
     */
    protected Separator findSeparator(String input) {
        // Separators are tried in list order and only the first occurrence of each is used, so an
        // earlier entry takes priority even if a later one appears sooner in the string.
        for (Character lastNameSep: lastNameSeparators) {
            int index = input.indexOf(lastNameSep);
            // A separator at the first or last position is ignored, so both sides are non-empty.
            // ",John" does not split, while "Kos,Jan" splits at index 3.
            if (index > 0 && index < (input.length()-1)) {
                // everything prior to the separator - is the last name, everything after separator - is the first name
                return new Separator(index, lastNameSep);
            }
        }
        return null;
    }

    private boolean isParticle (String word) {
        // A lookup only matches if the particle sets hold lower-case entries without a trailing
        // dot.
        String normalizedWord =  StringUtil.removeTrailingDot(word).toLowerCase();
        return (particlesToPreserve.contains(normalizedWord)
                || particlesToRemove.contains(normalizedWord));
    }

    /** Masks a single word as a full name depending on whether a single word is treated as a last name
     *  or as a first name.
     *
     * @param input full name, supposedly consisting of a single word.
     * @return masked single word according to the ifSingleWordConsiderAsLastName setting.
     * @throws MaskingException if chained name algorithms throw this type of Exception.
     */
    protected String maskSingleWord(String input) throws MaskingException {
        // mask differently if a single word is the last or the first name
        return (ifSingleWordConsiderAsLastName) ?
                lastNameAlg.mask(input): // assume it is the last name
                firstNameAlg.mask(input); // assume it is the first name
    }

    /** Truncates the input string to the configured allowed limit of characters. If the limit is not specified
     * (is set to zero), then the original input string is returned.
     *
     * @param input input string
     * @return truncated input string if sizeLimit is set (not zero), otherwise - the original input string
     */
    protected String trimToSize(String input) {
        // A sizeLimit of 0 disables truncation; otherwise this is a plain prefix cut.
        if (sizeLimit != 0 && input.length() > sizeLimit) return (input.substring(0, sizeLimit));
        return (input);
    }

    /** Nested class describing a last name separator: its position in the string and a particular
     * separator character.
     *   */
    class Separator {
        /**
         * This is the index of the separator in the trimmed input; everything before it is the
         * last name.
         */
        int position;
        char separator;

        Separator (int pos, char sep) {
            position = pos;
            separator = sep;
        }

        public int getPosition() {
            return position;
        }

        public char getSeparator() {
            return separator;
        }
    }

}
