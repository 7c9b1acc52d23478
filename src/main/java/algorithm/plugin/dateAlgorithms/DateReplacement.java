/*
 * Masks each date to a date chosen by a keyed hash from the inclusive range minDate to maxDate, at
 * the granularity of the configured unit. validate checks that both bounds are present and
 * ordered, and that they have no part finer than the unit. setup gets the crypto service and key
 * and resolves the unit to a ChronoUnit. mask counts the units in the range and gets an index from
 * the crypto service, then adds that many units to minDate. The same input and key therefore
 * always give the same masked date.
 */
package algorithm.plugin.dateAlgorithms;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Replaces a LocalDateTime value with a value taken uniformly distributed between the
 * provided min and max dates on the specified unit of time. The masked result is deterministic
 * using the hash of the input string modulo the time between the delta input and output range.
 *
 */
public class DateReplacement implements MaskingAlgorithm<LocalDateTime> {
  /**
   * Passed to getCryptoService in setup to pick the key that drives the hash.
   */
  public KeyReference keyReference = new KeyReference();

  private CryptoService crypto;
  byte[] key;

  /**
   * Parsed with the pattern shown, for example "2020-01-01 00:00:00". validate requires it to be
   * truncated to the unit.
   */
  @JsonProperty(value = "minDate", required = true)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
  @JsonPropertyDescription(
          "A date representing the minimum value that an input can be masked to. The range is inclusive "
          + "of this value.")
  public LocalDateTime minDate;

  @JsonProperty(value = "maxDate", required = true)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
  @JsonPropertyDescription(
          "A date representing the maximum value that an input can be masked to. The range is inclusive"
          + " of this value.")
  public LocalDateTime maxDate;

  /**
   * Any of the four DateReplacementUnit values passes validate's unit switch.
   */
  @JsonProperty(value = "unit", defaultValue = "SECONDS")
  @JsonPropertyDescription(
          "A unit of time that the range is truncated to. Supported units include days, hours, minutes, " +
          "and seconds.")
  public DateReplacementUnit unit = DateReplacementUnit.SECONDS;

  private String name = "Date Replacement";
  private String description =
     "This Date Replacement algorithm masks LocalDateTime values based on the specified minimum and maximum dates given "
     + "for the range as well as the unit of time. The masked result is deterministic for each input with the "
     + "same algorithm key and date range. The granularity of the masked date is determined by the unit "
     + "of time specified.";

  /**
   * Resolved in both validate and setup, so mask has a unit after setup even on an instance that
   * was never validated.
   */
  private ChronoUnit chronoUnit;

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public boolean getAllowFurtherInstances() {
    return true;
  }

  @Override
  public Collection<MaskingComponent> getDefaultInstances() {
    return Collections.emptyList();
  }

  @Override
  public synchronized void setup(@Nonnull ComponentService serviceProvider) {
    crypto = serviceProvider.getCryptoService(keyReference);
    key = crypto.getRawKey();
    try {
      chronoUnit = unit.getChronoUnit();
    } catch (UnsupportedTemporalTypeException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void validate() throws ComponentConfigurationException {
    if (minDate == null) {
      throw new ComponentConfigurationException("minimum date cannot be null.");
    }
    if (maxDate == null) {
      throw new ComponentConfigurationException("maximum date cannot be null.");
    }
    // Equal bounds are allowed, and mask then returns minDate for every non-null input.
    if (minDate.isAfter(maxDate)) {
      throw new ComponentConfigurationException(
              "minimum date must be less than or equal to maximum date.");
    }
    try {
      chronoUnit = unit.getChronoUnit();
    } catch (UnsupportedTemporalTypeException e) {
      throw new RuntimeException(e);
    }

    // All four enum values map to a case here. The default branch rejects any other ChronoUnit.
    switch (chronoUnit) {
      case DAYS:
      case HOURS:
      case MINUTES:
      case SECONDS:
        // For example, with HOURS a minDate of 2020-01-01 10:30:00 truncates to 10:00:00, so the
        // two are not equal and the configuration is rejected.
        if (minDate.truncatedTo(chronoUnit).equals(minDate)
                && maxDate.truncatedTo(chronoUnit).equals(maxDate)) {
          break;
        }
        throw new ComponentConfigurationException(
                "minimum date and maximum date must have all units"
                        + " of time less than '"
                        + chronoUnit
                        + "' set to 0.");
      default:
        throw new ComponentConfigurationException(
                "unsupported unit '"
                        + chronoUnit
                        + "'. Supported values include: DAYS, HOURS, MINUTES, SECONDS.");
    }
  }

  @Override
  public LocalDateTime mask(@Nullable LocalDateTime input) {
    if (input == null) {
      return null;
    }

    // A one-point range skips the hash entirely.
    if (minDate.equals(maxDate)) {
      return minDate;
    }

    long randomDate = getRandomVal(input);
    // The offset is in whole units from minDate, so each date of the range is as likely. For
    // example, with DAYS from 2020-01-01 to 2020-01-02, offsets 0 and 1 give the two days.
    LocalDateTime maskedDate = minDate.plus(randomDate, chronoUnit);
    // The result is truncated to the unit, so no field finer than the unit can appear in the
    // masked date.
    return maskedDate.truncatedTo(chronoUnit);
  }

  private long getRandomVal(LocalDateTime input) {
    // Adding 1 makes maxDate inclusive. For example, 00:00:00 through 00:00:59 gives 60 seconds.
    // Both bounds are whole units because validate requires them truncated.
    long diffInUnits = chronoUnit.between(minDate, maxDate) + 1;
    // The crypto service turns the input and the unit count into an index. For example, a range of
    // 60 seconds is 60 possible offsets from minDate.
    return crypto.computeHashedLookupIndex(input, diffInUnits);
  }
}
