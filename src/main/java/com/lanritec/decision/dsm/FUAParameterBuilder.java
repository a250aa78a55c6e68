package com.lanritec.decision.dsm;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for representing a value of a DSM FUA parameter.
 */
public interface FUAParameterBuilder
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: FUAParameterBuilder.java 0 2019-10-10 14:59:39Z - $");
  
  /**
   * Build the parameter into the FUA 
   * 
   * @return A String for a simple parameter.  A List<Object> or Map<String, Object> for a complex one.
   */
  public Object build();
}
