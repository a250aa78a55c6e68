package com.lanritec.belvarex.engine.context;

import java.util.Map;

/**
 * Similar to java.lang.Runnable but with a return value and a map of arguments
 * passed to the running method.
 */
public interface EngineRunnable
{
  /** Copyright statement. */
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

  /** Version number. */
  public static final String VERSION = "$Id: EngineRunnable.java,v 1.4 2006/04/28 19:31:40 dev1 Exp $";

  /**
   * Gets the receiver, the PAL, and the arguments both by position and by name; the meaning of the
   * return value is up to each implementation.
   */
  Object run(Object aThis, Object aPal, Object[] aArgsArray, Map aArgs);
}
