package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum AggregateType
{
  MAX, MIN, SUM, AVG, COUNT, COUNTDISTINCT;

  /** The copyright. */
  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";

  /** The version */
  public static final String VERSION = ModuleVersion.register("$Id: AggregateType.java 0 2019-10-10 14:59:42Z - $");
  
  /**
   * Looks up the aggregate type by name, ignoring case.
   * @param aggregateType the aggregate name
   * @return the matching aggregate type
   */
  public static AggregateType enumOf(String aggregateType)
  {
	// Unknown names throw IllegalArgumentException and null throws NullPointerException. "count
	// distinct" with a space does not match COUNTDISTINCT.
	return valueOf(aggregateType.toUpperCase());
  }

}
