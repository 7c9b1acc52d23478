/*
 * Lists the units Date Shift accepts. Each one carries a display name, an estimated Duration in
 * seconds and the ChronoUnit that DateShift passes to LocalDateTime.plus.
 */
package algorithm.plugin.dateAlgorithms;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

/**
 * Supported date units for Date Shift.
 *
 */
public enum DateShiftUnit {
  SECONDS("SECONDS", Duration.ofSeconds(1), ChronoUnit.SECONDS),
  MINUTES("MINUTES", Duration.ofSeconds(60), ChronoUnit.MINUTES),
  HOURS("HOURS", Duration.ofSeconds(3600), ChronoUnit.HOURS),
  DAYS("DAYS", Duration.ofSeconds(86400), ChronoUnit.DAYS),
  /**
   * The estimates are average lengths: MONTHS is one twelfth of YEARS, since 2629746 × 12 =
   * 31556952.
   */
  MONTHS("MONTHS", Duration.ofSeconds(2629746), ChronoUnit.MONTHS),
  YEARS("YEARS", Duration.ofSeconds(31556952), ChronoUnit.YEARS);

  private final String name;
  private final Duration duration;
  private final ChronoUnit unit;

  DateShiftUnit(String name, Duration estimatedDuration, ChronoUnit unit) {
    this.name = name;
    this.duration = estimatedDuration;
    this.unit = unit;
  }

  /**
   * Returns the plain name. DateShift's validation messages print the unit through this, for
   * example "unit 'YEARS'".
   */
  @Override
  public String toString() {
    return name;
  }

  public Duration getDuration() {
    return duration;
  }

  public ChronoUnit getChronoUnit() {
    return unit;
  }
}
