/*
 * Moves a date to a day in its own month. All dates that share a month and year get the same day.
 * The day comes from a character sum over Encryption.encrypt applied to the month-year string and
 * the key from setup. Calendar.roll then changes only the day, leaving the year, month and time.
 */
package algorithm.plugin.dateAlgorithms;

import algorithm.plugin.Encryption;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This algorithm masks all dates with the same year-month combination
 * to the same day. A new day is returned for each year-month combination.
 * This algorithm is deterministic based on an algorithm key.
 *
 */
public class DateShiftDiscrete implements MaskingAlgorithm<LocalDateTime> {
  /**
   * With a non-negative hash, remainder plus one gives a day from 1 to 31.
   */
  private final static int MODULUS = 31;

  public KeyReference keyReference = new KeyReference();
  byte[] key;

  @Override
  public String getName() {
    return "Date Shift Discrete";
  }

  @Override
  public String getDescription() {
    return "This algorithm masks all dates with the same year-month combination to the same day. "
      + "A new day is returned for each year-month combination. This algorithm is deterministic based "
      + "on an algorithm key.";
  }

  @Override
  public synchronized void setup(@Nonnull ComponentService serviceProvider) {
    key = serviceProvider.getCryptoService(keyReference).getRawKey();
  }

  @Override
  public LocalDateTime mask(@Nullable LocalDateTime input) {
    if (input == null) {
      return null;
    }

    Calendar maskedDate = DateConverter.localDateTimeToCalendar(input);
    int originalDay = maskedDate.get(Calendar.DATE);

    // For example, any date in March 2021 formats as "032021", so only month and year affect the
    // chosen day.
    SimpleDateFormat sdf = new SimpleDateFormat("MMyyyy");
    String refString = sdf.format(maskedDate.getTime());

    // For example, a hash of 100 gives 100 % 31 = 7, so the masked day is 8.
    int maskedDay = ((int) getHashCode(Encryption.encrypt(refString, key))) % MODULUS + 1;
    int rollAmount = maskedDay - originalDay;
    // Rolling the date wraps within the month. For example, day 5 of April with a masked day of 31
    // rolls 26 and lands on day 1, because April has 30 days.
    maskedDate.roll(Calendar.DATE, rollAmount);

    return DateConverter.calendarToLocalDateTime(maskedDate);
  }

  /**
   * Starts at 1, and each character adds 1 + 500·j plus its code, with j counting up from 2. For
   * example, "A" gives 1 + 1 + 1000 + 65 = 1067.
   */
  private static long getHashCode(String value) {
    char[] val = value.toCharArray();
    long hash = 1;
    int len = value.length();

    int j = 1;
    for (int i = 0; i < len; i++) {
      j++;
      hash = hash + 1 + (j * 500) + val[i];
    }

    return hash;
  }
}
