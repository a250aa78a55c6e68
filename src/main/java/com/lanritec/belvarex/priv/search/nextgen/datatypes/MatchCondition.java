/*
 * An immutable pair of a match category and a pattern. The category's constant name doubles as its
 * key in the mapping.
 */
package com.lanritec.belvarex.priv.search.nextgen.datatypes;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * One condition of a dynamic template: the kind of match (path_match, unmatch,
 * match_mapping_type, ...) and the pattern it takes.
 */
public class MatchCondition {

  /** The Constant VERSION. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The kinds of match; asString gives the key used in the index mapping.
   */
  public enum MatchCategory {
    /**
     * The constants are lower case because asString returns name() unchanged, so path_match gives
     * "path_match".
     */
    match,
    unmatch,
    path_match,
    path_unmatch,
    match_mapping_type;

    public String asString() {
      return name();
    }
  }

  private final MatchCategory type;

  private final String pattern;

  /**
   * Neither argument is checked, so the type or the pattern may be null.
   */
  public MatchCondition(MatchCategory aType, String aPattern) {
    type = aType;
    pattern = aPattern;
  }

  public MatchCategory getType() {
    return type;
  }

  public String getPattern() {
    return pattern;
  }
}
