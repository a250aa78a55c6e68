package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Exception thrown when a child requestor does not exist
 */
public class PRNoSuchChildException extends PRException {
  /**
   * Registers this class with the version registry when the class loads.
   */
  private static final String VERSION = ModuleVersion.register( "$Id: PRNoSuchChildException.java 2 2009-06-15 21:25:41Z DevUserF $" );
  
  /**
   * Default serial ID for this serializable class.
   */
  static final long serialVersionUID = 1605070119251920000L;
}
