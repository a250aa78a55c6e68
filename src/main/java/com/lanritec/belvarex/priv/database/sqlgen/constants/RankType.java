/*
 * Ranking directions with display text. enumOf matches TopRanked or BottomRanked exactly and
 * case-sensitively, and throws IllegalArgumentException for anything else, including the constant
 * name TOP.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum RankType
{
  TOP("TopRanked"), BOTTOM("BottomRanked");

  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: RankType.java 0 2019-10-10 14:59:42Z - $");

  private final String type;

  RankType(String type)
  {
    this.type = type;
  }

  public String asString()
  {
    return type;
  }

  public static RankType enumOf(String rankType)
  {
	for (RankType o : RankType.values()) 
	{
		if (o.type.equals(rankType))
		{
			return o;
		}
	}
    throw new IllegalArgumentException("Invalid rank type: " + rankType);
  }
  
}
