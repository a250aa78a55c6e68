package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * Supported indexer agent types.
 * </p>
 */
public enum IndexerAgentType {
  /** <b>Distributed indexer agent</b> */
  DISTRIBUTED("Distributed"),

  /** <b>System Level indexer agent</b> */
  SYSTEMINDEXER("SystemIndexer"),

  /** <b>System Level Work indexer agent</b> */
  SYSTEMWORKINDEXER("SystemWorkIndexer");
  
  /** The version. */
  private static final String VERSION = ModuleVersion.register("$Id: IndexerAgentType.java 119059 2015-01-06 06:36:22Z ChrisBaker $");
  
  /** The type. */
  private final String type;

  /**
   * Instantiates a new indexer type.
   * 
   * @param type
   *          the type
   */
  private IndexerAgentType(String type) {
    // The display string is what enumOf matches against, not the constant name.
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
   * Parse through the indexer agent types and find the one that matches.
   * </p>
   *
   * @param indexerAgentType
   *          The indexer type requested
   * @return IndexerAgentType - the enumeration
   */
  public static IndexerAgentType enumOf(String indexerAgentType) {
    // Case-insensitive lookup, so "systemindexer" gives SYSTEMINDEXER.
    for (IndexerAgentType t : IndexerAgentType.values()) {
      if (t.type.equalsIgnoreCase(indexerAgentType)) {
        return t;
      }
    }
    // Null or unknown input throws; there is no default agent type.
    throw new IllegalArgumentException("Invalid indexer agent type specified: " +indexerAgentType);
  }
}
