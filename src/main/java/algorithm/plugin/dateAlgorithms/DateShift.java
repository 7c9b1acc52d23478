package algorithm.plugin.dateAlgorithms;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Replaces a LocalDateTime value with a value taken uniformly distributed between the
 * provided min and max range on the specified unit of time. The result is deterministic
 * using the hash of the input string modulo the time between the delta input and output range.
 * Unlike Date Replacement, this algorithm is not limited by a min and max date and instead is
 * restricted to the maximum and minimum values of a LocalDateTime object.
 *
 */
public class DateShift implements MaskingAlgorithm<LocalDateTime> {
  public KeyReference keyReference = new KeyReference();

  private CryptoService crypto;
  byte[] key;

  @JsonProperty(value = "minRange", required = true)
  @JsonPropertyDescription(
          "A number representing the minimum range value that an input can be masked to. The range is "
          + "inclusive of this value. Negative values represent units of time in the past and positive "
          + "values represent units of time in the future.")
  public long minRange;

  @JsonProperty(value = "maxRange", required = true)
  @JsonPropertyDescription(
          "A number representing the maximum range value that an input can be masked to. The range is"
          + " inclusive of this value. Negative values represent units of time in the past and positive"
          + " values represent units of time in the future.")
  public long maxRange;

  @JsonProperty(value = "unit", defaultValue = "DAYS")
  @JsonPropertyDescription(
          "A unit of time that the range is expressed in. Supported units include years, months, days, hours, "
          + "minutes, and seconds.")
  public DateShiftUnit unit = DateShiftUnit.DAYS;

  @JsonProperty(value = "roll", defaultValue = "false")
  @JsonPropertyDescription(
          "A boolean that represents whether or not the specified time unit should roll which means "
          + "that units of time larger and smaller than the specified unit will remain the same. "
          + "When set to false, there is no guarantee that larger units of time remain the same. "
          + "Option only supported for months, days, hours, minutes, and seconds.")
  public boolean roll;

  private String name = "Date Shift";
  private String description =
          "This Date Shift algorithm masks LocalDateTime values based on the specified range values, "
          + "unit of time, and whether or not the unit of time should roll. The masked result is "
          + "deterministic for each input with the same algorithm key and date range. The algorithm does "
          + "not allow for zero mask so all masked values will never be equal to the input.";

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
    DateShift fixedShift = new DateShift();
    fixedShift.name = "Date Shift Fixed";
    fixedShift.description = "An instance of the Date Shift framework masking the input to 5 days in the future "
            + "with roll enabled so only the day of the month will change, all other units will remain "
            + "the same. Dates at the end of the month will roll back to the beginning of the same "
            + "month in the same year.";
    fixedShift.minRange = 5;
    fixedShift.maxRange = 5;
    fixedShift.unit = DateShiftUnit.DAYS;
    fixedShift.roll = true;
    return Collections.singletonList(fixedShift);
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
    if (minRange > maxRange) {
      throw new ComponentConfigurationException(
              "minimum range value must be less than or equal to the maximum range value.");
    }
    // A zero-only range is rejected. Ranges that merely include zero are handled by the non-zero
    // loop in getRandomVal.
    if (minRange == 0 && maxRange == 0) {
      throw new ComponentConfigurationException("zero mask is not supported.");
    }

    // Rolling is only supported for units below years.
    if (roll && unit == DateShiftUnit.YEARS) {
      throw new ComponentConfigurationException("roll is not allowed for unit 'years'.");
    }
    if (roll && minRange == maxRange) {
      // Equal bounds skip the cycle-multiple check in getRandomVal, so a rolled shift by a whole
      // cycle of the field would give back the input: 12 months, 24 hours, 60 minutes or seconds,
      // or a month's 28 to 31 days, which the months of 2023 and 2024 cover.
      for (LocalDateTime month = LocalDateTime.of(2023, 1, 1, 0, 0); month.getYear() < 2025;
              month = month.plusMonths(1)) {
        if (minRange % getModVal(month) == 0) {
          throw new ComponentConfigurationException(
                  "a rolled shift by a whole cycle of unit '" + unit + "' leaves values unchanged.");
        }
      }
    }

    try {
      // Every current DateShiftUnit constant maps to a field, so this throws only for a constant
      // added later.
      getCalendarField(unit);
    } catch (UnsupportedTemporalTypeException e) {
      throw new ComponentConfigurationException("unit '" + unit + "' is not a supported unit.");
    }
  }

  @Override
  public LocalDateTime mask(@Nullable LocalDateTime input) {
    if (input == null) {
      return null;
    }

    long shiftValue;
    // Equal bounds use the value as is and skip the cycle-multiple check in getRandomVal.
    if (minRange - maxRange != 0) {
      shiftValue = getRandomVal(input);
    } else {
      shiftValue = minRange;
    }

    return addUnits(input, shiftValue);
  }

  private LocalDateTime addUnits(LocalDateTime input, long shiftVal) {
    if (roll) {
      Calendar maskedDate = DateConverter.localDateTimeToCalendar(input);
      // Roll wraps within the field without touching larger units. For example, Jan 30 plus 5 days
      // gives Jan 4, not Feb 4.
      maskedDate.roll(getCalendarField(unit), (int) shiftVal);
      return DateConverter.calendarToLocalDateTime(maskedDate);
    }

    // Without roll, the shift carries into larger units. For example, Jan 30 plus 5 days gives Feb
    // 4.
    return input.plus(shiftVal, chronoUnit);
  }

  private static int getCalendarField(DateShiftUnit unit) {
    switch (unit) {
      case YEARS:
        return Calendar.YEAR;
      case MONTHS:
        return Calendar.MONTH;
      case DAYS:
        return Calendar.DATE;
      case HOURS:
        return Calendar.HOUR_OF_DAY;
      case MINUTES:
        return Calendar.MINUTE;
      case SECONDS:
        return Calendar.SECOND;
      default:
        throw new UnsupportedTemporalTypeException("Unit not supported");
    }
  }

  /**
   * Returns the cycle length of the rolled field, because rolling by a multiple of it returns the
   * same value. For DAYS this is the input's month length, for example 29 for February 2024.
   */
  private int getModVal(LocalDateTime input) {
    switch (unit) {
      case YEARS:
        return Integer.MAX_VALUE;
      case MONTHS:
        return 12;
      case DAYS:
        Calendar date = DateConverter.localDateTimeToCalendar(input);
        return date.getActualMaximum(Calendar.DATE);
      case HOURS:
        return 24;
      case MINUTES:
      case SECONDS:
        return 60;
      default:
        throw new UnsupportedTemporalTypeException("Unit not supported");
    }
  }

  private long getRandomVal(LocalDateTime input) {
    // The hash seeds Random, so the same input and key always produce the same shift.
    long hashValue = crypto.computeHashedLookupIndex(input, Math.abs(maxRange - minRange));
    Random random = new Random(hashValue);
    long randomVal = 0;

    // Shift cannot be zero or a multiple of the unit's cycle length (12, 24, 60 or days in month).
    int modVal = getModVal(input);
    // randomVal starts at 0 so the loop body runs at least once. The draw yields 0 to (max − min),
    // as a long when that is past the int range, so results lie in [minRange, maxRange]. Since
    // min < max here, the range holds two consecutive integers, and modVal is at least 12, so one
    // of them is not a multiple and the loop ends.
    long bound = maxRange - minRange + 1;
    while (randomVal % modVal == 0) {
      randomVal = (bound <= Integer.MAX_VALUE ? random.nextInt((int) bound) : random.nextLong(bound)) + minRange;
    }

    return randomVal;
  }
}
