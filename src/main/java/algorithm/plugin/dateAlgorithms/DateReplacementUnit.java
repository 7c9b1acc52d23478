/*
 * Lists the units Date Replacement accepts. Each one carries a display name, a fixed Duration and
 * the ChronoUnit that DateReplacement truncates to and adds in.
 */
package algorithm.plugin.dateAlgorithms;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

/**
 * Supported date units for Date Replacement
 *
 */
public enum DateReplacementUnit {
  /**
   * Each Duration is a fixed number of seconds: 60 for MINUTES, 3600 for HOURS and 86400 for DAYS.
   */
  SECONDS("SECONDS", Duration.ofSeconds(1), ChronoUnit.SECONDS),
  MINUTES("MINUTES", Duration.ofSeconds(60), ChronoUnit.MINUTES),
  HOURS("HOURS", Duration.ofSeconds(3600), ChronoUnit.HOURS),
  DAYS("DAYS", Duration.ofSeconds(86400), ChronoUnit.DAYS);

  private final String name;
  private final Duration duration;
  private final ChronoUnit unit;

  DateReplacementUnit(String name, Duration estimatedDuration, ChronoUnit unit) {
    this.name = name;
    this.duration = estimatedDuration;
    this.unit = unit;
  }

  /**
   * Returns the plain name, so text such as "SECONDS" prints without the enum's qualified form.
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
