/*
 * Logging handler that writes records to standard output instead of the console handler's usual
 * standard error.
 */
package com.lanritec.belvarex.ra.priv;

import java.util.logging.ConsoleHandler;

public class PRAdapterConsoleHandler extends ConsoleHandler
{
  private static final String VERSION = "$Id: PRAdapterConsoleHandler.java 0 2024-03-15 20:42:05Z - $";

  public PRAdapterConsoleHandler()
  {
    super.setOutputStream(System.out);
  }
}
