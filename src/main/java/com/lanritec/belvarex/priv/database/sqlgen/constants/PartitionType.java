/*
 * Partition modes with display text. enumOf matches that text exactly and case-sensitively, so
 * "All" gives ALL, while "ALL", "all" or null throws IllegalArgumentException.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum PartitionType
{
  ALL("All"), GROUPING("Grouping");

  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: PartitionType.java 0 2019-10-10 14:59:42Z - $");

  private final String type;

  PartitionType(String type)
  {
    this.type = type;
  }

  public String asString()
  {
    return type;
  }

  public static PartitionType enumOf(String partitionType)
  {
	for (PartitionType o : PartitionType.values()) 
	{
		if (o.type.equals(partitionType))
		{
			return o;
		}
	}
    throw new IllegalArgumentException("Invalid partition type: " + partitionType);
  }
  
}
