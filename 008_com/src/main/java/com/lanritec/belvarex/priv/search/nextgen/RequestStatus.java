package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * <p>
 * Container class for passing index creation or reindex request status information.
 * </p>
 */
public class RequestStatus {

  /** The version. */
  private static final String VERSION = ModuleVersion.register("$Id: RequestStatus.java 104420 2014-09-11 05:17:54Z SamCarter $");

  /**
   * <p>
   * Indexing Request State
   * </p>
   */
  public static enum State {
    /** Index request submitted and initialized */
    INITIALIZED,
    /** Index request submitted, admin redirected to a page and index thread ready to run */
    READY,
    /** Index request running */
    RUNNING,
    /** Index request completed without any exceptions */
    COMPLETED,
    /** Index request failed with exceptions. Partial indexing of records might have happened */
    FAILED,
    /** Index request cancelled by user */
    CANCELLED;
  }

  /** The state. */
  private final State state;

  /** The success count. */
  private final long successCount;

  /** The failure count. */
  private final long failureCount;

  /** The estimated count. */
  private final long estimatedCount;

  /** The list of messages. */
  private final List<String> messages;

  /**
   * <p>
   * Instantiates a new Request status.
   * </p>
   *
   * @param state
   *          the request state status
   * @param successCount
   *          the documents successfully indexed
   * @param failureCount
   *          the documents that failed to index due to errors
   * @param estimatedCount
   *          The estimated document count in the database
   * @param messages
   *          - List of errors or messages, for UI
   */
  public RequestStatus(State state, long successCount, long failureCount, long estimatedCount, List<String> messages) {
    // Messages are stored as given, not copied; getFormattedMessage throws if the list is null.
    this.state = state;
    this.successCount = successCount;
    this.failureCount = failureCount;
    this.estimatedCount = estimatedCount;
    this.messages = messages;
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
   * Gets the success count.
   *
   * @return the success count
   */
  public long getSuccessCount() {
    return successCount;
  }

  /**
   * Get failure request status.
   *
   * @return the failure count
   */
  public long getFailureCount() {
    return failureCount;
  }

  /**
   * Get estimated count.
   *
   * @return the estimated count
   */
  public long getEstimatedCount() {
    return estimatedCount;
  }

  /**
   * Gets the list of messages.
   *
   * @return the messages
   */
  public List<String> getMessages() {
    return messages;
  }

  /**
   * Helper method that determines if the index operation is running or about to
   * start running.
   *
   * @return true, if in progress
   */
  public boolean isInProgress() {
    // INITIALIZED does not count as in progress; only READY and RUNNING do.
    return state == State.READY || state == State.RUNNING;
  }

  /**
   * <p>
   * Provides string representation of all message separated by a "newline"
   * </p>
   *
   * @return the formatted message
   */
  public String getFormattedMessage() {
    StringBuilder sb = new StringBuilder();
    String sep = "";
    // Separators go only between messages, e.g. ["a","b"] gives "a\nb"; an empty list gives "".
    for (String message : messages) {
      sb.append(sep);
      sb.append(message);
      // Keep new Line separator
      sep = "\n";
    }

    return sb.toString();
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("RequestStatus [state=");
    builder.append(state);
    builder.append(", successCount=");
    builder.append(successCount);
    builder.append(", failureCount=");
    builder.append(failureCount);
    builder.append(", estimatedCount=");
    builder.append(estimatedCount);
    builder.append(", messages=");
    builder.append(messages);
    builder.append("]");
    return builder.toString();
  }
}
