package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Signals that a legacy configuration has been detected.
 */
public class LegacyConfigurationException extends PRException
{
  private final static String VERSION = ModuleVersion.register("$Id: LegacyConfigurationException.java 29528 2012-06-15 18:10:59Z devuser6 $");
  private static final long serialVersionUID = 1L;

  /**
   * Constructor, generates a new exception to indicate that a legacy
   * configuration has been detected.
   *
   * @param aMessage the reason why a legacy configuration exists.
   */
  public LegacyConfigurationException(String aMessage)
  {
    super(aMessage);
  }
}
