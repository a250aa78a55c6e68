package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * Container class for passing index status information.
 * </p>
 */
public class IndexStatus {

  /** The version. */
  private static final String VERSION = ModuleVersion.register("$Id: IndexStatus.java 104420 2014-09-11 05:17:54Z SamCarter $");

  /** Index exists or not */
  private final boolean exists;

  /** The state. */
  private final State state;

  /** The docs. */
  private final long docs;

  /** The primary size. */
  private final double primarySize;

  /** The total size. */
  private final double totalSize;

  /** The index creation date. */
  private final long indexCreationDate;

  /**
   * <p>
   * Instantiates a new index status. This is the constructor invoked when there
   * is no index.
   * </p>
   *
   * @param exists
   *          The index already existed or not.
   */
  public IndexStatus(boolean exists) {
    // The exists argument is ignored: this always builds a non-existent, RED index with zero docs,
    // sizes and creation date.
    this(false, State.RED, 0, 0.0, 0.0, 0);
  }

  /**
   * <p>
   * Instantiates a new index status.
   * </p>
   *
   * @param exists
   *          The index already existed or not.
   * @param state
   *          the state
   * @param docs
   *          the docs
   * @param primarySize
   *          the primary size
   * @param totalSize
   *          the total size
   * @param indexCreationDate
   *          the index creation date
   */
  public IndexStatus(boolean exists, State state, long docs, double primarySize, double totalSize, long indexCreationDate) {
    // All fields are final, so a status is a fixed snapshot; a newer reading needs a new instance.
    this.exists = exists;
    this.state = state;
    this.docs = docs;
    this.primarySize = primarySize;
    this.totalSize = totalSize;
    this.indexCreationDate = indexCreationDate;
  }

  /**
   *
   * @return exists value
   */
  public boolean isExists() {
    return exists;
  }

  /**
   * Gets the state.
   *
   * @return the state
   */
  public State getState() {
    return state;
  }

  /**
   * Gets the num docs.
   *
   * @return the num docs
   */
  public long getNumDocs() {
    return docs;
  }

  /**
   * Gets the primary size.
   *
   * @return the primary size
   */
  public double getPrimarySize() {
    return primarySize;
  }

  /**
   * Gets the total size.
   *
   * @return the total size
   */
  public double getTotalSize() {
    return totalSize;
  }

  /**
   * Gets the index creation date.
   *
   * @return - the Index Creation Date
   **/
  public long getIndexCreationDate() {
    return indexCreationDate;
  }

  /**
   * <p>
   * Index State
   * </p>
   */
  public static enum State {

    /** Index ready and sync complete. */
    GREEN,

    /** Index not ready or sync in progress. */
    YELLOW,

    /** Index not ready and sync not started. */
    RED;
  }

  /**
   * <p>
   * <strong>
   * <span style="color:red">
   * For internal use only.
   * </span>
   * </strong>
   * </p><p>
   * Parse through the state enum and find the first match.
   * </p>
   *
   * @param stringState
   *          String description of possible state
   * @return The found state
   */
  public static State stateFromString(String stringState) {
    // Matching ignores case, so "green" and "GREEN" both give GREEN.
    State[] states = State.values();
    for (State state : states) {
      if (state.toString().equalsIgnoreCase(stringState)) {
        return state;
      }
    }
    // No fallback state exists; an unknown or null string throws instead of returning a default.
    throw new IllegalArgumentException("Invalid value for Index Status State specified: " +stringState);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("IndexStatus [exists=");
    builder.append(exists);
    builder.append(", state=");
    builder.append(state);
    builder.append(", docs=");
    builder.append(docs);
    builder.append(", primarySize=");
    builder.append(primarySize);
    builder.append(", totalSize=");
    builder.append(totalSize);
    builder.append(", indexCreationDate=");
    builder.append(indexCreationDate);
    builder.append("]");
    return builder.toString();
  }

}
