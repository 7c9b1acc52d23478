/*
 * Replaces each input found in a lookup table with its paired value and returns any other input
 * unchanged. The table comes from a lookup file of value and replacement pairs. validate checks
 * the file reference and the delimiter length. setup then reads the file and gets its map from a
 * static cache, building it only on a miss. mask reads that map, so setup must run first. mask
 * also counts each replacement, and tearDown logs the total.
 */
package algorithm.plugin.dataCleansing;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.referenceType.FileReference;
import com.delphix.masking.api.plugin.referenceType.GenericReference;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.LogService;
import com.delphix.masking.helpers.LookupFileVerifier;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Replaces values based on a one-to-one mapping read from a lookup file. Values not found in the
 * lookup table are returned unchanged.
 *
 */
public class DataCleansing implements MaskingAlgorithm<String> {
  /**
   * Inclusive bounds on the delimiter length, checked in validate and quoted in the delimiter's
   * description.
   */
  private static final int DELIMITER_LENGTH_MIN = 1;
  private static final int DELIMITER_LENGTH_MAX = 50;

  /**
   * Required, and validate checks it first. setup reads this file's bytes and builds the map from
   * them.
   */
  @JsonProperty(value = "lookupFile", required = true)
  @JsonPropertyDescription(
      "Reference to a file containing a newline separated list of {value,replacement} pairs separated by the delimiter. "
          + "No extraneous whitespace should be present.")
  public FileReference lookupFile;

  /**
   * Splits each line of the lookup file when the map is built. It is also part of the cache key,
   * so a change of delimiter never reuses a map parsed with the old one.
   */
  @JsonProperty(value = "delimiter", defaultValue = "=")
  @JsonPropertyDescription(
      "Delimiter that separates {value,replacement} pairs. "
          + "The minimum length is "
          + DELIMITER_LENGTH_MIN
          + " and the maximum length is "
          + DELIMITER_LENGTH_MAX
          + ".")
  public String delimiter = "=";

  @JsonProperty(value = "trimWhitespace", defaultValue = "true")
  @JsonPropertyDescription("Whether to trim leading and trailing whitespace from the input string.")
  public boolean trimWhitespace = true;

  /**
   * Only passed to the map builder and added to the cache key. mask itself does nothing with it.
   */
  @JsonProperty(value = "caseSensitive", defaultValue = "true")
  @JsonPropertyDescription(
      "Whether the case of the input string must match the values in the lookup file")
  public boolean caseSensitive = true;

  /**
   * Shared by all instances and keyed by instance name, file content, delimiter and case setting,
   * so a later setup reuses a map only when it was built alike. Values are weak, so an entry can be
   * dropped once no instance holds its map.
   */
  private static final Cache<List<Object>, Map<String, String>> lookupCache =
      CacheBuilder.newBuilder().weakValues().build();
  /**
   * Assigned only in setup, from the shared cache, and left unset when lookupFile is null.
   */
  protected Map<String, String> replacementMap;
  /**
   * Incremented on each lookup hit in mask and reported by tearDown.
   */
  private long totalReplacedValues;

  public KeyReference keyReference = new KeyReference();

  /**
   * Set in setup. tearDown uses a null value to tell that setup never ran.
   */
  private LogService logger;
  private String instanceName;

  private String name = "Data Cleansing";
  private String description =
      "The Data Cleansing algorithm is used to standardize varied spellings, misspellings, and "
      + "abbreviations for the same name. It uses a lookup file with mappings of value to "
      + "replacement pairs. For example, \"Ariz\", \"Az\", and \"Arizona\" can all be cleansed to "
      + "\"AZ\". Use this algorithm if the target data needs to be in a standard format prior to "
      + "masking.";

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public Collection<MaskingComponent> getDefaultInstances() {
    return Collections.emptyList();
  }

  @Override
  public boolean getAllowFurtherInstances() {
    return true;
  }

  @Override
  public void validate() throws ComponentConfigurationException {
    GenericReference.checkRequiredReference(lookupFile, "lookupFile");

    // The null check must come before the length check, which would otherwise throw
    // NullPointerException.
    if (delimiter == null) {
      throw new ComponentConfigurationException("delimiter cannot be null");
    }
    // For example, "" has length 0 and is rejected, and so is a 51-character delimiter, while "="
    // or "::" pass.
    if (delimiter.length() < DELIMITER_LENGTH_MIN || delimiter.length() > DELIMITER_LENGTH_MAX) {
      throw new ComponentConfigurationException(
          String.format(
              "delimiter string length %d is out of range %d - %d",
              delimiter.length(), DELIMITER_LENGTH_MIN, DELIMITER_LENGTH_MAX));
    }
  }

  @Override
  public synchronized void setup(@Nonnull ComponentService serviceProvider) {

    // Both values are read before the lookup, because the cache key and every log line use the
    // instance name.
    logger = serviceProvider.getLogService();
    instanceName = serviceProvider.getInstanceName();
    if (lookupFile != null) {
      try {
        byte[] lookupFileBytes =
            LookupFileVerifier.getLookupFileBytes(serviceProvider, lookupFile);
        // The key lists instance name, content hash, delimiter and case flag. The loader runs only
        // when no map for that key is cached. So a second setup of the same instance on unchanged
        // file content reuses the cached map, while edited content gives a new hash and a fresh
        // map.
        replacementMap =
            lookupCache.get(
                Arrays.asList(instanceName, LookupFileVerifier.getBytesHash(lookupFileBytes),
                    delimiter, caseSensitive),
                () ->
                    LookupFileVerifier.createReplacementMap(
                        lookupFileBytes, lookupFile.getValue(), delimiter, caseSensitive));
      } catch (ExecutionException e) {
        // A checked failure while building the map reaches here wrapped in ExecutionException and
        // is rethrown unchecked, so setup itself fails.
        throw new RuntimeException(e);
      }

      logger.info(
          instanceName + " uses lookup file name " + lookupFile.getValue());
    } else {
      logger.info(instanceName + " lookup file is null");
    }
  }

  @Override
  public String mask(@Nullable String input) {
    // Null passes through untouched and is not counted.
    if (input == null) {
      return input;
    }

    // For example, "  Ariz " is looked up as "Ariz".
    String lookupValue = (trimWhitespace) ? trimWhitespace(input) : input;
    String replacement = replacementMap.get(lookupValue);
    // On a miss the original input is returned, surrounding whitespace included, not the trimmed
    // lookup key.
    if (replacement == null) {
      return input;
    }

    totalReplacedValues++;
    return replacement;
  }

  @Override
  public void tearDown() {
    // tearDown can run without setup ever having set a logger.
    if (logger == null) {
      return;
    }

    logger.info(instanceName + ": Total replaced values: " + totalReplacedValues);
  }

  private String trimWhitespace(String input) {
    int maskStart = 0;
    int maskEnd = input.length();

    // Advances past leading whitespace. The maskStart < maskEnd guard stops an all-whitespace
    // input from indexing past its end.
    while (maskStart < maskEnd && Character.isWhitespace(input.charAt(maskStart))) {
      maskStart++;
    }
    // If there is only whitespace in the string, return an empty string
    if (maskStart == maskEnd) {
      return "";
    }

    // At least one non-whitespace character exists here, so this scan stops at or after maskStart.
    // For example, "  ab " gives start 2 and end 4, so it returns "ab".
    while (maskEnd > 0 && Character.isWhitespace(input.charAt(maskEnd - 1))) {
      maskEnd--;
    }

    return input.substring(maskStart, maskEnd);
  }
}
