package algorithm.plugin.dateAlgorithms;

import java.time.LocalDateTime;
import java.util.Calendar;

/**
 * Converts between Calendar and LocalDateTime, keeping precision down to the millisecond.
 *
 */
public final class DateConverter {
  private static final int NANO_MILLI_CONVERSION = 1000000;

  private DateConverter() {
    throw new RuntimeException("Suppress default constructor for noninstantiability");
  }

  /**
   * Converts LocalDateTime to Calendar object. Calendar only holds milliseconds, so precision
   * below a millisecond is lost.
   *
   * @param input The LocalDateTime object to be converted
   * @return Calendar
   */
  public static Calendar localDateTimeToCalendar(LocalDateTime input) {
    // set() below leaves the existing MILLISECOND from the current time, so the next set must
    // overwrite it. Fields are read in the default time zone.
    Calendar calendar = Calendar.getInstance();
    calendar.set(
        input.getYear(),
        input.getMonthValue() - 1, // Calendar base month starts at 0
        input.getDayOfMonth(),
        input.getHour(),
        input.getMinute(),
        input.getSecond());
    // Truncates, for example 123,456,789 ns to 123 ms.
    calendar.set(Calendar.MILLISECOND, (input.getNano() / NANO_MILLI_CONVERSION));
    // Forces the set fields to be computed now, so later get or roll calls see normalized fields.
    calendar.getTime();
    return calendar;
  }

  /**
   * Converts Calendar object to LocalDateTime object. Calendar object stores the
   * field in milliseconds thus we only get precision up to the millisecond.
   *
   * @param input The Calendar object to be converted
   * @return LocalDateTime
   */
  public static LocalDateTime calendarToLocalDateTime(Calendar input) {
    // Milliseconds become nanoseconds, for example 123 to 123,000,000.
    return LocalDateTime.of(
        input.get(Calendar.YEAR),
        input.get(Calendar.MONTH) + 1, // LocalDateTime starts at 1, Calendar starts at 0
        input.get(Calendar.DATE),
        input.get(Calendar.HOUR_OF_DAY),
        input.get(Calendar.MINUTE),
        input.get(Calendar.SECOND),
        input.get(Calendar.MILLISECOND) * NANO_MILLI_CONVERSION);
  }
}
