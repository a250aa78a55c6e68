package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Extends Error, not Exception, so it passes through catch blocks that handle only Exception.
 */
public class DumpContextError extends Error
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

  public static final String VERSION = ModuleVersion.register ("$Id: DumpContextError.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  private final static LogHelper oLog = new LogHelper (DumpContextError.class);

  /**
   * Fixed serialization id for this error type.
   */
  private static final long serialVersionUID = -4680098025546339808L;

  /**
   * Constructs an DumpContextError with the specified detail message.
   * @param aMessage - String that is the detailed message
   */
  public DumpContextError (String aMessage)
  {
    super (aMessage);
  }

  public DumpContextError (String message, Throwable cause)
  {
    super (message, cause);
  }

  public DumpContextError (Throwable cause)
  {
    super (cause);
  }

}
