package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *
 * <p>
 * Container class for passing index health.
 * </p>
 *
 */
public class SearchIndexStatus extends IndexStatus {

  /** The version. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Index health. */
  private final IndexHealth indexHealth;

  /**
   * <p>
   * Parameterized Constructor
   * </p>
   *
   * @param indexStatus - the index status
   * @param indexHealth
   *          Index health.
   */
  public SearchIndexStatus(IndexStatus indexStatus, IndexHealth indexHealth) {
		// Copies every base field from the given status, so the passed status must not be null.
		super(indexStatus.isExists(), indexStatus.getState(), indexStatus.getNumDocs(),
				indexStatus.getPrimarySize(), indexStatus.getTotalSize(), indexStatus.getIndexCreationDate());
    this.indexHealth = indexHealth;
  }

  /**
   * Gets the indexHealth.
   *
   * @return the index health
   */
  public IndexHealth getIndexHealth() {
    return indexHealth;
  }

  /**
   * <p>
   * Index Health
   * </p>
   */
  public static enum IndexHealth {

    /** Available. */
    AVAILABLE("Available"),

    /**Unavailable. */
    UNAVAIALABLE("Unavailable"),

    /** Incomplete. */
    INCOMPLETE("Incomplete"),

    /** Recreate Index. */
    INDEX_RECREATE("Recreate Index"),

    /** Requires Check For Conflicts. */
    INDEX_REQUIRESCHECKFORCONFLICTS("Conflicts found"),

    /** Index uptodate. */
    INDEX_UPTODATE("Index uptodate"),

    /** Create Index. */
    INDEX_CREATE("Create Index"),

    /** UnUsed Index. */
    INDEX_UNUSED("Unused"),
    
    /** Unknown. */
    UNKNOWN("Unknown");

    /** The value. */
    private final String value;

    /**
     * <p>
     * Parameterized constructor
     * </p>
     *
     * @param value
     *          Name of Index health
     */
    private IndexHealth(String value) {
      this.value = value;
    }

    /**
     * Gets the Index health value.
     *
     * @return - the index health value
     */
    public String asString() {
      return this.value;
    }

    /**
     * <p>
     * <strong>
     * <span style="color:red">
     * For internal use only.
     * </span>
     * </strong>
     * </p><p>
     * Parse through the Index Health enum and find the first match.
     * </p>
     *
     * @param indexHealth
     *          String description of Index health
     * @return The Index Health
     */
    public static IndexHealth enumOf(String indexHealth) {
      for (IndexHealth health : IndexHealth.values()) {
        // Matches the display value case-insensitively, e.g. "conflicts found" gives
        // INDEX_REQUIRESCHECKFORCONFLICTS.
        if (health.value.equalsIgnoreCase(indexHealth)) {
          return health;
        }
      }
      // Unlike the other lookups, unknown or null input falls back to UNKNOWN instead of throwing.
      return UNKNOWN;
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(super.toString());
    builder.append(", [IndexHealth=");
    // Throws NullPointerException if health was constructed as null.
    builder.append(indexHealth.toString() + " ]");
    return builder.toString();
  }
}
