package algorithm.plugin.dateAlgorithms;

import com.delphix.masking.api.plugin.MaskingAlgorithm;

import java.time.LocalDateTime;
import java.util.Calendar;

import javax.annotation.Nullable;

/**
 * Rolls the input date forward by 1 to 10 days, wrapping around
 * within the same month.
 * This algorithm is non-deterministic and may produce duplicates.
 *
 */
public class DateShiftVariable implements MaskingAlgorithm<LocalDateTime> {
  @Override
  public String getName() {
    return "Date Shift Variable";
  }

  @Override
  public String getDescription() {
    return "This algorithm returns a random date within the same month-year as the input date. "
      + "Dates will not mask to the original input date. This algorithm is non-deterministic "
      + "and may produce duplicates.";
  }

  @Override
  public LocalDateTime mask(@Nullable LocalDateTime input) {
    if (input == null) {
      return null;
    }

    Calendar maskedDate = DateConverter.localDateTimeToCalendar(input);
    // Math.random() × 10 is in [0, 10), so the roll is 1 to 10. Months have at least 28 days, so
    // the day always changes.
    int rollAmount = (int) (Math.random() * 10 % 10 + 1);
    maskedDate.roll(Calendar.DATE, rollAmount);

    return DateConverter.calendarToLocalDateTime(maskedDate);
  }
}
