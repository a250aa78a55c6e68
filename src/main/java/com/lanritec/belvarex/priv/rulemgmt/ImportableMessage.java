/*
 * A message attached to an importable at import time, giving the entity concerned, its formatted
 * and unformatted text, and an int severity.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * message which may be added to an importable at import time.
 *
 */
public interface ImportableMessage{

  public static final String VERSION = ModuleVersion.register ("$Id: ImportableMessage.java 0 2019-10-10 14:59:48Z - $");
  
  public static final String COPYRIGHT = "Copyright (c) 2010  Example Corp.";

  /**
   * getSeverity returns 0 for a warning and 1 for an error.
   */
  public static final int  WARNING = 0;
  public static final int  ERROR = 1;
    
  public String getEntityName();
  public String getMessage();
  public int    getSeverity();
  public String getUnformattedMessage();
  

}
