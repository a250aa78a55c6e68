/*
 * Wraps a long byte count with ordering, equality and a human-readable form; ordering and equality
 * both use only the raw count.
 */
package com.lanritec.gcs.m3.unit;

import java.util.Locale;

/**
 * A number of bytes, written in the largest unit (b, kb, mb, gb, tb) in which it is at least one,
 * e.g. "512mb" or "1.5gb". A negative value (a size the JVM does not define) is written as "-1".
 */
public final class ByteSizeValue implements Comparable<ByteSizeValue>
{
  private static final String[] UNITS = {"b", "kb", "mb", "gb", "tb"};

  private final long bytes;

  public ByteSizeValue(long bytes)
  {
    this.bytes = bytes;
  }

  public long getBytes()
  {
    return bytes;
  }

  @Override
  public int compareTo(ByteSizeValue other)
  {
    return Long.compare(bytes, other.bytes);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof ByteSizeValue && ((ByteSizeValue) o).bytes == bytes;
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode(bytes);
  }

  @Override
  public String toString()
  {
    if (bytes < 0)
    {
      return "-1";
    }
    double value = bytes;
    int unit = 0;
    // Divides by 1024 until the value is under 1024 or the unit is tb; e.g. 1536 becomes 1.5 with
    // unit kb after one step. Tb is the cap, so 2^50 bytes gives 1024tb.
    while (value >= 1024 && unit < UNITS.length - 1)
    {
      value /= 1024;
      unit++;
    }
    // Whole values drop the fraction, e.g. 1048576 gives 1mb. Others keep one decimal, e.g. 1500
    // bytes gives 1.5kb, and Locale.ENGLISH ensures a dot as the separator.
    if (value == Math.rint(value))
    {
      return String.format(Locale.ENGLISH, "%d%s", (long) value, UNITS[unit]);
    }
    return String.format(Locale.ENGLISH, "%.1f%s", value, UNITS[unit]);
  }
}
