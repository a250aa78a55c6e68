/*
 * Unchecked runtime exception signalling an invalid state, built from a message alone.
 */
package com.lanritec.platform.search.searchmanager.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class InvalidStateException extends PRRuntimeException
{
  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  static final long serialVersionUID = 1605070119251920000L;

  public InvalidStateException( String msg )
  {
    super(msg);
  }
}
