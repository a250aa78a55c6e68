package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * Supported node states.
 * These states will be used to communicate current node state.
 * Mostly used on indexer service API layer.
 * </p>
 */
public enum NodeState {
  /** <b>Service starting up/Initializing</b> */
  STARTING("Starting"),
  /** <b>Initialization complete. Waiting for data or service (Kibana/Yellow cluster) to be ready</b> */
  BOOTSTRAP("Bootstrap"),
  /** <b>Service is fully available for processing</b> */
  ACTIVE("Active"),
  /** <b>Service encountered an error</b> */
  FAILED("Failed"),
  /** <b>Service shutting down</b> */
  STOPPING("Stopping"),
  /** <b>Service stopped</b> */
  STOPPED("Stopped");


  /** The version. */
  private static final String VERSION = ModuleVersion.register("$Id: NodeState.java 106087 2014-09-23 05:57:05Z SamCarter $");

  /** The type. */
  private final String type;

  /**
   * Instantiates a new indexer state.
   *
   * @param type
   *          the type
   */
  private NodeState(String type) {
    // The display string, not the constant name, is what enumOf matches.
    this.type = type;
  }

  /**
   * As string.
   *
   * @return - the string
   */
  public String asString() {
    return this.type;
  }

  /**
   * <p>
   * <strong>
   * <span style="color:red">
   * For internal use only.
   * </span>
   * </strong>
   * </p><p>
   * Parse through the node states and find the one that matches.
   * </p>
   *
   * @param indexerState
   *          The indexer state requested
   * @return NodeState - the enumeration
   */
  public static NodeState enumOf(String indexerState) {
    // Case-insensitive match on the display string, e.g. "active" gives ACTIVE.
    for (NodeState t : NodeState.values()) {
      if (t.type.equalsIgnoreCase(indexerState)) {
        return t;
      }
    }
    // Null or unrecognised input throws instead of defaulting to a state.
    throw new IllegalArgumentException("Invalid node state specified: " +indexerState);
  }
}
