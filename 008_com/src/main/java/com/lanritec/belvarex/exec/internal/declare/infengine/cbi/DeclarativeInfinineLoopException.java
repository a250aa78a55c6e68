/*
 * Defines an unchecked exception, a PRRuntimeException subclass that carries only a message
 * string.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class DeclarativeInfinineLoopException extends PRRuntimeException
{
	  /**
	   * A fixed serial id keeps serialized instances of this class compatible.
	   */
	  private static final long serialVersionUID = -1184171503615290802L;
	  private static final String VERSION = ModuleVersion . register ( "$Id: DeclarativeInfinineLoopException.java 596 2009-10-05 15:57:42Z bjones $" );


	  public DeclarativeInfinineLoopException(String aMessage)
	  {
	    super(aMessage);
	  }
}
