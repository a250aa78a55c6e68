package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Constants used in SQL generation.
 * 
 */
public class SQLConstants
{

  /** The copyright. */
  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";

  /** The version */
  public static final String VERSION = ModuleVersion.register("$Id: SQLConstants.java 0 2019-10-10 14:59:42Z - $");

  /** The default sort rank. */
  public static final int DEFAULT_SORT_ORDER = 99999;

  /** The property rank. */
  public static final String PROPERTY_RANK = "pzRank";

  /** Defines the wildcard for wildcard Property Reference. */
  public static final String WILDCARD = "*";

  /**
   * Instantiates a new sQL constants.
   */
  private SQLConstants()
  {
  }

}
