package com.lanritec.gcs.m3;

import com.lanritec.gcs.m3.unit.ByteSizeValue;

import java.util.Locale;

/**
 * Immutable object that represents a snapshot of jvm.memory.usage.region MBean
 */
public final class MemoryUsage {
  private static final char USED_MARKER = '|';
  private static final char COMM_MARKER = '.';
  private static final char UNUSED_MARKER = ' ';
  private final MemoryRegion region;
  private final ByteSizeValue init;
  private final ByteSizeValue used;
  private final ByteSizeValue committed;
  private final ByteSizeValue max;
  private final String usageRatio;
  private final double usagePercentage;

  MemoryUsage(MemoryRegion region, java.lang.management.MemoryUsage usage) {
    this.region = region;
    this.init = new ByteSizeValue(usage.getInit());
    this.committed = new ByteSizeValue(usage.getCommitted());
    this.used = new ByteSizeValue(usage.getUsed());
    this.max = new ByteSizeValue(usage.getMax());
    // Computed once because the object is immutable; uses the ByteSizeValue text forms, so the
    // result is, for example, "used/max".
    this.usageRatio = String.format(Locale.ENGLISH, "%s/%s", this.used, this.max);
    // -1 marks an undefined max (the JVM reports -1) or a zero max, and it avoids dividing by
    // zero. For example, used 50 and max 200 give 25.0.
    this.usagePercentage = (usage.getMax() > 0) ? usage.getUsed() * (100.0d) / (usage.getMax()) : -1.0d;
  }

  /**
   * Returns the initial amount of memory in bytes that the <code>MemoryRegion</code> requests from the operating
   * system for memory management.
   *
   * @return the size of the memory allocated to region
   */
  public ByteSizeValue getInit() {
    return this.init;
  }

  /**
   * Returns the amount of used memory in bytes.
   * The used space contains the occupied space by all the existing objects, reachable or not.
   *
   * @return the size of used memory.
   */
  public ByteSizeValue getUsed() {
    return this.used;
  }

  /**
   * Returns the amount of memory that is committed for the Java virtual machine to use.
   * <p>This amount of memory is guaranteed for the Java virtual machine to use.</p>
   * <p><i>committedMemory >= usedMemory</i></p>
   *
   * @return committed memory size
   */
  public ByteSizeValue getCommitted() {
    return this.committed;
  }

  /**
   * Returns the maximum amount of memory in bytes that can be used for memory management.
   * This method returns -1 if the maximum memory size is undefined.
   * This method returns the same value calling <code>{@link java.lang.Runtime#maxMemory()}</code> when
   * the method is called for <i>heap memory</i>.
   * <p>The amount of used and committed memory will always be less than or
   * equal to max. An attempt to increase the used or committed space
   * above max will cause {@link OutOfMemoryError OutOfMemoryError error}
   * <p>The maximum amount of memory for region can change over time.
   *
   * @return the maximum size memory usage
   */
  public ByteSizeValue getMax() {
    return this.max;
  }

  public MemoryRegion getMemoryRegion() {
    return this.region;
  }

  public String getUsageRatio() {
    return this.usageRatio;
  }

  public double getUsagePercentage() {
    return this.usagePercentage;
  }

  /**
   * The region is left out of equality and the hash, so two regions with identical numbers compare
   * equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MemoryUsage that = (MemoryUsage) o;

    if (!init.equals(that.init)) {
      return false;
    }
    if (!used.equals(that.used)) {
      return false;
    }
    if (!committed.equals(that.committed)) {
      return false;
    }
    return max.equals(that.max);
  }

  @Override
  public int hashCode() {
    int result = init.hashCode();
    result = 31 * result + used.hashCode();
    result = 31 * result + committed.hashCode();
    result = 31 * result + max.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // The bar width and percentage field share a 28-character budget. "25.0%" is 6 characters, so
    // the loop draws 20 cells.
    final int WIDTH = 28;
    StringBuilder sb = new StringBuilder();
    String percentage = (usagePercentage > -1.0d) ? String.format(Locale.ENGLISH, "%5.1f%%", usagePercentage) : "N/A";
    final int maxLength = WIDTH - 1 - percentage.length();
    final int totalLength = maxLength - 1;
    // Scales used bytes to the drawn cells against max. With no percentage, it scales against twice
    // committed, so committed fills half the bar. For example, used 50 and max 200 give 5 of 20 cells.
    final long usedRatio = (getCommitted().getBytes() > 0)
        ? (totalLength * getUsed().getBytes()) / ((usagePercentage > -1.0d) ? getMax().getBytes() : 2 * getCommitted().getBytes())
        : (long) (totalLength * getUsagePercentage()) / 100;
    // -1 leaves no committed cells when committed is zero, so no cell gets the '.' marker.
    final long committedRatio = (getCommitted().getBytes() > 0)
        ? (totalLength * getCommitted().getBytes()) / ((usagePercentage > -1.0d) ? getMax().getBytes() : 2 * getCommitted().getBytes())
        : -1;

    sb.append(region.name());
    sb.append('[');
    for (int i = 1; i < maxLength; i++) {
      char filler;
      // Used cells are drawn first, then committed-but-unused cells, then blanks. This relies on
      // usedRatio being no greater than committedRatio.
      if (i <= usedRatio) {
        filler = USED_MARKER;
      } else if (i <= committedRatio) {
        filler = COMM_MARKER;
      } else {
        filler = UNUSED_MARKER;
      }
      sb.append(filler);
    }
    sb.append(percentage);
    sb.append("] ");
    sb.append(usageRatio);

    return sb.toString();
  }
}
