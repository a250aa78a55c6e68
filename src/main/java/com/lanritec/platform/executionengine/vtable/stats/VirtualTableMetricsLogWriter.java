/*
 * A singleton that holds the latest virtual table figures in volatile fields, each set
 * independently by its own setter, and formats them into one line when the metrics log calls
 * writeLogMessage. Each setter replaces its value without accumulating. Values are read field by
 * field, so one line may combine figures from different updates. A figure that was never set reads
 * 0, and showDecayInfo reads false.
 */
package com.lanritec.platform.executionengine.vtable.stats;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.MetricsLogWriter;

/**
 * The virtual table's figures for the node's metrics log: candidates and the memory they use, the
 * executable containers against their floor and ceiling and, when decay is on, how many entries
 * decayed to zero and how many were purged in the last decay run.
 */
public final class VirtualTableMetricsLogWriter implements MetricsLogWriter {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The single instance is created eagerly, and the private constructor leaves it as the only one,
   * so every update and read goes through it.
   */
  private static final VirtualTableMetricsLogWriter INSTANCE = new VirtualTableMetricsLogWriter();

  private volatile boolean showDecayInfo;
  private volatile int executableContainerCountFloor;
  private volatile int executableContainerCountCeiling;
  private volatile int executableContainerCount;
  private volatile int decayedToZero;
  private volatile int numberPurged;
  private volatile int candidateCount;
  private volatile long memoryUsed;

  private VirtualTableMetricsLogWriter() {
  }

  public static VirtualTableMetricsLogWriter getInstance() {
    return INSTANCE;
  }

  @Override
  public String getName() {
    return "Virtual Table Metrics";
  }

  @Override
  public void writeLogMessage(LogHelper aLogHelper) {
    aLogHelper.infoForced("%s", createLogMessage());
  }

  String createLogMessage() {
    StringBuilder sb = new StringBuilder(256);
    // For example: Virtual table candidates: 120 Estimated memory used: 4096 Executable
    // containers: 30 (floor 10, ceiling 50).
    sb.append("Virtual table candidates: ").append(candidateCount)
      .append(" Estimated memory used: ").append(memoryUsed)
      .append(" Executable containers: ").append(executableContainerCount)
      .append(" (floor ").append(executableContainerCountFloor)
      .append(", ceiling ").append(executableContainerCountCeiling).append(')');
    // Decay figures are appended only when showDecayInfo is set. Otherwise their stored values are
    // kept but not shown.
    if (showDecayInfo) {
      sb.append(" Decayed to zero: ").append(decayedToZero)
        .append(" Purged: ").append(numberPurged);
    }
    return sb.toString();
  }

  public void setShowDecayInfo(boolean aShowDecayInfo) {
    showDecayInfo = aShowDecayInfo;
  }

  public void setExecutableContainerCountFloor(int aFloor) {
    executableContainerCountFloor = aFloor;
  }

  public void setExecutableContainerCountCeiling(int aCeiling) {
    executableContainerCountCeiling = aCeiling;
  }

  public void setExecutableContainerCount(int aCount) {
    executableContainerCount = aCount;
  }

  public void setDecayedToZero(int aCount) {
    decayedToZero = aCount;
  }

  public void setNumberPurged(int aCount) {
    numberPurged = aCount;
  }

  public void setCandidateCount(int aCount) {
    candidateCount = aCount;
  }

  public void setMemoryUsed(long aSize) {
    memoryUsed = aSize;
  }
}
