package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An entry describing a first use assembly and the rules it used.
 */
public interface FUAListEntry
{
  /**
   * Used to provide version information in programmatic debug situations.
   */
  public static final String VERSION = ModuleVersion.register ("$Id: FUAListEntry.java 69724 2013-09-24 19:19:02Z AlexTaylor $");

  // Return the identifier of this list entry 
  String getIdentifier();
  
  // Return an array containing the rules associated with this entry
  String[] getRulesUsed();
  
  // Get the number of rules used
  int getRuleCount();
    
  // Return the number of times that this instance has been used
  int getUseCount();
 
  // Return the time of the last use
  long getLastUse();
 
}
