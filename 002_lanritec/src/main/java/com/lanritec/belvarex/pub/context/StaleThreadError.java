package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The StaleThreadError is a StaleRequestorError thrown when an attempt
 * is made to use a thread that has been invalidated. 
 *
 */
public class StaleThreadError extends StaleRequestorError
{
  /**
   * Same serialVersionUID as StaleRequestorError; the two classes are still told apart by class
   * name when serialized.
   */
  private static final long serialVersionUID = -4351831800513202149L;

  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: StaleThreadError.java 0 2019-10-10 14:59:54Z - $");

  /**
   * Built with the class, yet no member shown here uses it.
   */
  private static final LogHelper oLog = new LogHelper(StaleThreadError.class);

  /**
   * Constructor for StaleThreadError
   */
  public StaleThreadError()
  {
      super();
  }

  /**
   * Constructor for StaleThreadError
   */
  public StaleThreadError(String aMessage)
  {
      super(aMessage);
  }

}
