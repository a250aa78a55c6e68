package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * Supported index types.
 * </p>
 */
public enum IndexType {
  /** <b>Rule</b> */
  RULE("Rule"),

  /** <b>Work</b> */
  WORK("Work"),

  /** <b>Data</b> */
  DATA("Data"),

  /** <b>Help</b> */
  HELP("Help"),

  /** <b>Custom</b> */
  CUSTOM("Custom");


  
  /** The version. */
  private static final String VERSION = ModuleVersion.register("$Id: IndexType.java 104420 2014-09-11 05:17:54Z SamCarter $");
  
  /** The type. */
  private final String type;

  /**
   * Instantiates a new index type.
   * 
   * @param type
   *          the type
   */
  private IndexType(String type) {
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
   * 
   * @return The type in lowercase
   */
  public String asLowerString() {
    // Lowercases with the default locale, so the result can differ under locales with special
    // casing rules.
    return this.type.toLowerCase();
  }

  /**
   * <p>
   * <strong>
   * <span style="color:red">
   * For internal use only.
   * </span>
   * </strong>
   * </p><p>
   * Parse through the index types and find the one that matches.
   * </p>
   *
   * @param indexType
   *          The index type requested
   * @return IndexType - the enumeration
   */
  public static IndexType enumOf(String indexType) {
    // Matches the display string case-insensitively, e.g. "work" or "WORK" gives WORK.
    for (IndexType t : IndexType.values()) {
      if (t.type.equalsIgnoreCase(indexType)) {
        return t;
      }
    }
    // Unknown and null input throw rather than mapping to CUSTOM.
    throw new IllegalArgumentException("Invalid index type specified: " +indexType);
  }
}
