/*
 * Mutable progress record shared between threads: the position, count and updated flag are read
 * and written under the object's lock, while values is fixed at construction. setPosition and
 * increaseRecordsProcessed raise the flag. Only setUpdated lowers it.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience;

import com.google.common.base.MoreObjects;

/**
 * Progress of one partition of a data flow run: its values, the last position read and the number
 * of records processed. Any change marks the state as updated until the marker is reset after the
 * state has been persisted.
 */
public class PartitionState {

  /**
   * Fixed at construction, so it is read without the lock.
   */
  private final String values;
  private String position;
  private int recordsProcessed;
  /**
   * Starts false even when a nonzero position or count is given, since the constructor's values
   * are treated as already persisted.
   */
  private boolean updated;

  public PartitionState(String values, String position, int recordsProcessed) {
    this.values = values;
    this.position = position;
    this.recordsProcessed = recordsProcessed;
    this.updated = false;
  }

  public String getValues() {
    return values;
  }

  public synchronized String getPosition() {
    return position;
  }

  public synchronized void setPosition(String position) {
    this.position = position;
    this.updated = true;
  }

  public synchronized int getRecordsProcessed() {
    return recordsProcessed;
  }

  public synchronized void increaseRecordsProcessed() {
    // A plain int count: past Integer.MAX_VALUE records it wraps to a negative number.
    recordsProcessed++;
    updated = true;
  }

  public synchronized boolean isUpdated() {
    return updated;
  }

  /**
   * The only way to clear the flag; it also allows setting it to true without any change.
   */
  public synchronized void setUpdated(boolean updated) {
    this.updated = updated;
  }

  @Override
  public String toString() {
    // Reads the fields without taking the lock.
    return MoreObjects.toStringHelper(this)
        .add("values", values)
        .add("position", position)
        .add("recordsProcessed", recordsProcessed)
        .add("updated", updated)
        .toString();
  }
}
