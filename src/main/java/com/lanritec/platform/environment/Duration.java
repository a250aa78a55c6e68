package com.lanritec.platform.environment;

import java.util.concurrent.TimeUnit;

/**
 * A convenience class for defining and converting time amounts. The unit of measurement is set,
 * when creating a new instance and can not be changed. When converting an instance, a new value is
 * created.
 */
public final class Duration implements Comparable<Duration> {

  private final TimeUnit timeUnit;
  /**
   * Stored as an absolute value, so create(-5, SECONDS) holds 5 seconds.
   */
  private final Long time;
  /**
   * Comparison, equality and hashing all work in nanoseconds, so 1 minute equals 60 seconds.
   */
  private final TimeUnit baseTimeUnit = TimeUnit.NANOSECONDS;

  /**
   * Only meant to be called from create(...) method and is therefore private.
   *
   * @param time Timespan
   * @param unit TimeUnit for the timespan
   */
  private Duration(long time, TimeUnit unit) {
    this.time = Math.abs(time); // force positive
    this.timeUnit = unit;
  }

  /**
   * Converts the duration from its current unit of measurement to a different unit.
   *
   * @param unit TimeUnit as target unit
   * @throws UnsupportedOperationException In case the instance has no specific unit.
   * @throws IllegalArgumentException In case a target unit is null.
   * @return A new instance of Duration with the target value and unit.
   */
  public Duration convert(TimeUnit unit) {

    if (isUnitless()) {
      throw new UnsupportedOperationException("Duration is unitless");
    }

    if (null == unit) {
      throw new IllegalArgumentException("Cannot convert to a null TimeUnit");
    }

    // same unit is a no-op
    if (unit == this.timeUnit) {
      // Returns this same instance rather than a copy; that is safe because the class is
      // immutable.
      return this;
    }

    // get the value for the time in target unit
    long time = unit.convert(this.time, this.timeUnit);

    return create(time, unit);
  }

  /**
   * Returns the time after converting it to the specified TimeUnit.
   *
   * @param unit Target TimeUnit
   * @throws UnsupportedOperationException In case the instance has no specific unit.
   * @return Time in target TimeUnit.
   */
  public Long getTime(TimeUnit unit) {
    return convert(unit).getTime();
  }

  /**
   * Returns the value of the time.
   *
   * @return time in set TimeUnit.
   */
  public Long getTime() {
    return this.time;
  }

  /**
   * Returns the set TimeUnit the instance is in.
   *
   * @return TimeUnit.
   */
  public TimeUnit getTimeUnit() {
    return this.timeUnit;
  }

  /**
   * A Duration instance is considered unitless when it is created with a null value for TimeUnit.
   *
   * @return Is the instance unitless?
   */
  public boolean isUnitless() {
    return (null == this.timeUnit);
  }

  /**
   * Convenience implementation for toString().
   *
   * @return Instance String.
   */
  @Override
  public String toString() {
    return this.time + " " + this.timeUnit;
  }

  /**
   * Create a new instance of a Duration object.
   *
   * @param time Value for the time.
   * @param unit TimeUnit for the time.
   * @return new instance of a Duration object.
   */
  public static Duration create(long time, TimeUnit unit) {
    return new Duration(time, unit);
  }

  @Override
  public boolean equals(Object obj) {
    boolean isEqual = super.equals(obj);

    if (isEqual == false && obj instanceof Duration) {
      // Throws UnsupportedOperationException if either side is unitless, because getTime must
      // convert.
      isEqual = this.getTime(baseTimeUnit).equals(((Duration) obj).getTime(baseTimeUnit));
    }

    return isEqual;
  }

  @Override
  public int compareTo(Duration duration) {
    // The subtraction can overflow for nanosecond values of very different size and then give the
    // wrong sign.
    return Long.signum(this.getTime(baseTimeUnit) - duration.getTime(baseTimeUnit));
  }

  @Override
  public int hashCode() {
    // Consistent with equals because both use the nanosecond value; also throws for a unitless
    // instance.
    return this.getTime(baseTimeUnit).hashCode();
  }
}
