/*
 * Unchecked exception, carrying only a message, that signals an extract was invoked from the
 * command line.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
* Exception caused when Extract is called from the command line
*/
public class CommandLineExtractException extends PRRuntimeException
{
  private static final String VERSION = ModuleVersion.register("$Id: CommandLineExtractException.java 207693 2016-08-11 23:17:59Z DevUserD $");
  private static final long serialVersionUID = 9050108955797305638L;

  public CommandLineExtractException(String aMessage)
  {
    super(aMessage);
  }
}
