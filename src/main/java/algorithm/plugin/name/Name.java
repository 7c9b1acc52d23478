/*
 * Masks name strings by replacing them with values from a lookup file, picking each value by an
 * index the crypto service computes from the normalized input. The host must call validate and
 * then setup before mask, because setup assigns the replacement list, the particle sets, the
 * crypto service and the size limit that mask and lookup read. mask trims and normalizes the input
 * and splits it into words. It drops or keeps particles at the edges, sends the remaining text
 * through lookup, and then applies the configured case and length limit. Replacement lists pass
 * through a static cache shared by every instance.
 */
package algorithm.plugin.name;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.referenceType.FileReference;
import com.delphix.masking.api.plugin.referenceType.GenericReference;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.delphix.masking.api.provider.LogService;
import com.delphix.masking.helpers.LookupFileVerifier;
import com.delphix.masking.helpers.StringUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Name implements MaskingAlgorithm<String> {

  /**
   * Shared by all instances and handed to LookupFileVerifier.setupFile; Guava weak values let an
   * entry be garbage-collected once nothing else holds the list strongly.
   */
  private static final Cache<String, List<String>> lookupLists = CacheBuilder.newBuilder().weakValues().build();

  protected CryptoService crypto;
  protected List<String> replacements;
  private LogService logger;
  /**
   * Empty until setup runs, and empty again when no file is configured or the file has no usable
   * lines, so mask can take its single-lookup shortcut.
   */
  protected Set<String> particlesToRemove = Collections.emptySet();
  protected Set<String> particlesToPreserve = Collections.emptySet();

  /**
   * Matches runs of combining marks, which NFD decomposition splits off from accented letters.
   */
  final Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
  protected int sizeLimit;

  /**
   * Passed to getCryptoService in setup, so it selects the key behind the hashed lookup index.
   */
  public KeyReference key = new KeyReference();

  @JsonProperty(value = "lookupFile", required = true)
  @JsonPropertyDescription("Reference to a UTF-8 encoded file containing newline separated replacement values")
  public FileReference lookupFile;

  @JsonProperty(value = "particlesToRemoveFile")
  @JsonPropertyDescription("Reference to a UTF-8 encoded file containing newline separated particles to be removed")
  public FileReference particlesToRemoveFile;

  @JsonProperty(value = "particlesToPreserveFile")
  @JsonPropertyDescription("Reference to a UTF-8 encoded file containing newline separated particles to be preserved")
  public FileReference particlesToPreserveFile;

  @JsonProperty(value = "maxLengthOfMaskedName", defaultValue = "0")
  @JsonPropertyDescription("Maximum length (in characters) for the masked value. '0' means unlimited.")
  public int maxLengthOfMaskedName;

  @JsonProperty(value = "filterAccent", defaultValue = "true")
  @JsonPropertyDescription("Whether the accent should be filtered out, prior to masking. \n"
      + "I.e. whether 'Adri\u00e1n' and 'Adrian' are to be masked to the same value.")
  public boolean filterAccent = true;

  @JsonProperty(value = "inputCaseSensitive", defaultValue = "false")
  @JsonPropertyDescription("If 'false' - computes the replacement hash on the lower case value of the input\n"
      + "I.e. 'John' and 'john' to be masked to the same value.")
  public boolean inputCaseSensitive = false;

  @JsonProperty(value = "maskedValueCase", defaultValue = "PRESERVE_INPUT")
  @JsonPropertyDescription("Available options to choose from:\n"
      + "        PRESERVE_LOOKUP_FILE - use the unmodified replacement value\n"
      + "        PRESERVE_INPUT       - preserve case of input value. If mixed - use unmodified replacement value\n"
      + "        ALL_LOWER            - force the output to lowercase\n"
      + "        ALL_UPPER            - force the output to uppercase")
  public StringUtil.CaseClassification maskedValueCase = StringUtil.CaseClassification.PRESERVE_INPUT;

  private String name = "Name";
  private String description = "This Name algorithm masks input name (first or last) using values from the supplied LookupFile";

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Set<String> getParticlesToRemove() {
    return particlesToRemove;
  }

  public Set<String> getParticlesToPreserve() {
    return particlesToPreserve;
  }

  /**
   * Builds two preconfigured instances that differ only in name, description and files: first
   * names use no particle files, while last names get a particles-to-remove file.
   */
  public Collection<MaskingComponent> getDefaultInstances() {

    Name firstName = new Name();

    firstName.name = "FirstName";
    firstName.description = "This is a default instance of the First Name algorithm";
    firstName.lookupFile = new FileReference("jar://file/FirstNameLookupFile.txt");
    firstName.particlesToPreserveFile = null;
    firstName.particlesToRemoveFile = null;

    Name lastName = new Name();

    lastName.name = "LastName";
    lastName.description = "This is a default instance of the Last Name algorithm";
    lastName.lookupFile = new FileReference("jar://file/LastNameLookupFile.txt");
    lastName.particlesToPreserveFile = null;
    lastName.particlesToRemoveFile = new FileReference("jar://file/ParticlesToRemoveFile.txt");

    List<MaskingComponent> componentsList = new ArrayList<>();

    componentsList.add(firstName);
    componentsList.add(lastName);

    return componentsList;
  }

  public boolean getAllowFurtherInstances() {
    return true;
  }

  /**
   * Only lookupFile is mandatory; the particle references are checked only when set, since null
   * means that feature is off.
   */
  public void validate() throws ComponentConfigurationException {

    GenericReference.checkRequiredReference(lookupFile, "lookupFile");

    if (this.particlesToPreserveFile != null) {
      GenericReference.checkRequiredReference(particlesToPreserveFile, "particlesToPreserveFile");
    }

    if (this.particlesToRemoveFile != null) {
      GenericReference.checkRequiredReference(particlesToRemoveFile, "particlesToRemoveFile");
    }
    if (maxLengthOfMaskedName < 0) {
      throw new ComponentConfigurationException("Length of the target field configuration <maxLengthOfMaskedName> " +
          "can't be negative number");
    }

    if (maskedValueCase == null) {
      throw new ComponentConfigurationException("maskedValueCase field shouldn't be configured as null, but to be " +
          "one of the available enumerated values");
    }
  }

  public void setup(@Nonnull ComponentService serviceProvider) {

    // The logger must be assigned before setupParticlesFile runs, because that method logs through
    // it.
    logger = serviceProvider.getLogService();
    // The list is copied into a new ArrayList, giving this instance its own list to index into.
    replacements = LookupFileVerifier.setupFile(serviceProvider, lookupFile, logger, lookupLists).stream()
        .collect(Collectors.toCollection(ArrayList::new));
    particlesToRemove = setupParticlesFile(serviceProvider, particlesToRemoveFile);
    particlesToPreserve = setupParticlesFile(serviceProvider, particlesToPreserveFile);

    crypto = serviceProvider.getCryptoService(key);

    sizeLimit = StringUtil.getSizeLimit(maxLengthOfMaskedName, serviceProvider);

  }

  /**
   * Mask a name with a replacement value from the lookup file.
   * Without configured particles, or for a single word, only the first word is looked up.
   * Otherwise particles to remove are dropped, particles to preserve are kept unmasked
   * at the head or tail of the name, and the remaining words are masked as one value.
   */
  @Override
  public String mask(@Nullable String input) {

    // Null and whitespace-only input is returned as is, keeping the original whitespace.
    if (input == null || input.trim().equals("")) {
      return input;
    }

    // Only the trimmed copy is looked up; the raw input is not used again.
    String lookupInput = input.trim();

    if (filterAccent) {
      lookupInput = filterAccentFromString(lookupInput);
    }

    lookupInput = String.join(" ", StringUtil.concatenateOnHyphen(lookupInput)).trim();

    // Normalization and hyphen joining can leave nothing, and then the result is an empty string
    // rather than a lookup.
    if (lookupInput.isEmpty()) {
      return "";
    }

    // The case is classified on the normalized text, so accent removal happens before the case
    // check.
    StringUtil.CaseClassification outputCase = StringUtil.classifyCase(lookupInput, maskedValueCase);

    String[] words = lookupInput.split(" ");

    int numberOfWords = words.length;
    // && binds tighter than ||, so the shortcut applies to a single word, or to any word count
    // when both particle sets are empty. In the second case, only words[0] is masked and the other
    // words are dropped.
    if (numberOfWords == 1 || particlesToRemove.isEmpty() && particlesToPreserve.isEmpty()) {
      return trimToSize(StringUtil.getConfiguredCase(lookup(words[0]), outputCase));
    }

    StringBuilder str = new StringBuilder();

    // The first word is tested before the second, so when both are particles the first decides the
    // branch.
    if (numberOfWords == 2) {

      if (StringUtil.isParticleToRemove(words[0], particlesToRemove)) {
        str.append(StringUtil.getConfiguredCase(lookup(words[1]), outputCase));

      } else if (StringUtil.isParticleToPreserve(words[0], particlesToPreserve, particlesToRemove)) {
        str.append(words[0]).append(" ").append(StringUtil.getConfiguredCase(lookup(words[1]), outputCase));

      } else if (StringUtil.isParticleToRemove(words[1], particlesToRemove)) {
        str.append(StringUtil.getConfiguredCase(lookup(words[0]), outputCase));

      } else if (StringUtil.isParticleToPreserve(words[1], particlesToPreserve, particlesToRemove)) {
        str.append(StringUtil.getConfiguredCase(lookup(words[0]), outputCase)).append(" ").append(words[1]);

      } else {
        // With no particle found, both words are looked up together as one value and yield a
        // single replacement.
        str.append(StringUtil.getConfiguredCase(lookup(words[0] + " " + words[1]), outputCase));
      }

    } else {

      StringBuilder headParticlesStr = new StringBuilder();
      StringBuilder strToMask = new StringBuilder();
      StringBuilder trailParticlesStr = new StringBuilder();
      Set<String> preservedParticles = new HashSet<>();

      //adding the particles that should be preserved
      int startIndex = 0;
      // The head loop requires startIndex < endIndex, so it never consumes the last word and at
      // least one word is always left to mask.
      int endIndex = numberOfWords - 1;
      for (; startIndex < numberOfWords; startIndex++) {
        if (StringUtil.isParticleToRemove(words[startIndex], particlesToRemove) &&
            startIndex < endIndex) {
          continue;
        } else if (StringUtil.isParticleToPreserve(words[startIndex], particlesToPreserve, particlesToRemove) &&
            startIndex < endIndex) {
          // A particle repeated at the head stops the scan, so its second occurrence is masked
          // with the core. For example, with "van" preserved, "van van berg" keeps "van " and
          // masks "van berg".
          if (!preservedParticles.contains(words[startIndex])) {
            headParticlesStr.append(words[startIndex]).append(" ");
            preservedParticles.add(words[startIndex]);
          } else {
            break;
          }
        } else {
          break;
        }
      }
      // Stops at startIndex, so the word where the head scan ended is never taken as a trailing
      // particle. Removable words are skipped here without a guard because that word is still
      // kept.
      for (; endIndex > startIndex; endIndex--) {
        if (StringUtil.isParticleToRemove(words[endIndex], particlesToRemove)) {
          continue;
        } else if (StringUtil.isParticleToPreserve(words[endIndex], particlesToPreserve, particlesToRemove) && !preservedParticles
            .contains(words[endIndex])) {
          // Inserting the word and then a space at position 0 builds " w1 w2" in the original
          // order, ready to follow the masked core.
          trailParticlesStr.insert(0, words[endIndex]);
          trailParticlesStr.insert(0, " ");
          preservedParticles.add(words[endIndex]);
        } else {
          break;
        }
      }


      //masking the important string part
      for (; startIndex <= endIndex; startIndex++) {
        strToMask.append(words[startIndex]);
        if (startIndex < endIndex) {
          strToMask.append(" ");
        }
      }

      String masked = StringUtil.getConfiguredCase(lookup(strToMask.toString()), outputCase);

      str.append(headParticlesStr)
          .append(masked)
          .append(trailParticlesStr);

    }
    // The length limit also cuts into preserved particles, because it applies to the whole
    // assembled string.
    return trimToSize(str.toString());
  }

  /**
   * For example, "Adrián" decomposes to "Adria", a combining acute accent and "n". Removing the
   * mark gives "Adrian", so both spellings are looked up the same way.
   */
  public String filterAccentFromString(String input) {

    String decomposedName = Normalizer.normalize(input, Normalizer.Form.NFD);
    return pattern.matcher(decomposedName).replaceAll("");
  }

  private String trimToSize(String input) {
    // A sizeLimit of 0 means no limit. With a limit of 5, "Johnson" becomes "Johns".
    if (this.sizeLimit != 0 && input.length() > this.sizeLimit) {
      return input.substring(0, this.sizeLimit);
    }
    return input;
  }

  private String lookup(String input) {

    // When input is not case-sensitive, lowercasing before hashing makes "John" and "john" select
    // the same replacement.
    if (!inputCaseSensitive) {
      input = input.toLowerCase();
    }

    // The trailing dot is removed before hashing, so "J." and "J" hash to the same index into the
    // replacement list.
    String maskedName = replacements.get((int) crypto.computeHashedLookupIndex(
        StringUtil.removeTrailingDot(input), replacements.size()));

    // Initials stay initials: a one-letter input gets the first letter of its replacement, and a
    // letter plus a dot gets that letter followed by ".". Both checks run on the possibly
    // lowercased input.
    if (input.length() == 2 && input.endsWith(".")) {
      maskedName = maskedName.charAt(0) + ".";
    } else if (input.length() == 1) {
      maskedName = maskedName.substring(0, 1);
    }

    return maskedName;
  }

  /**
   * Returns an empty set for a null reference or a file with no usable lines; read and
   * verification errors are rethrown as RuntimeException.
   */
  private Set<String> setupParticlesFile(@Nonnull final ComponentService serviceProvider, FileReference particlesFileReference) {

    if (particlesFileReference != null) {

      byte[] bytes;
      // The file is read into memory once, so the same bytes are verified, hashed for the log
      // line, and parsed.
      try (InputStream is = serviceProvider.openInputFile(particlesFileReference)) {
        bytes = ByteStreams.toByteArray(is);
        LookupFileVerifier.verifyEncoding(bytes);

      } catch (ComponentConfigurationException e) {
        throw new RuntimeException("Failed to verify particles file " + particlesFileReference.getValue() + ": " +
            e.getMessage());
      } catch (IOException e) {
        throw new RuntimeException("Failed to read bytes from particles file " + particlesFileReference.getValue() + ": "
            + e.getMessage());
      }

      logger.info("{0} extensible algorithm uses fileName = {1}, fileHash = {2}",
          serviceProvider.getInstanceName(), particlesFileReference.getValue(), LookupFileVerifier.getBytesHash(bytes));

      boolean isFirstLine = true;
      Set<String> particles = new HashSet<>();

      try (InputStream is = new ByteArrayInputStream(bytes);
           BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
        String line;

        while ((line = reader.readLine()) != null) {

          // cleanString is told whether this is the first line, and lines it returns as null or
          // blank are skipped.
          String verifiedLine = LookupFileVerifier.cleanString(line, isFirstLine);
          if (verifiedLine != null && !verifiedLine.trim().isEmpty()) {

            // Entries are stored lowercased and without a trailing dot, so "Van." in the file is
            // stored as "van".
            verifiedLine = StringUtil.removeTrailingDot(verifiedLine);
            particles.add(verifiedLine.toLowerCase());
          }

          isFirstLine = false;
        }

      } catch (IOException e) {
        throw new RuntimeException(
            "Failed to read bytes from particles file " + lookupFile.getValue() + ": " + e.getMessage());
      }

      if (!particles.isEmpty()) {
        return particles;
      }

    }
    return Collections.emptySet();
  }
}
