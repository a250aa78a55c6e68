package com.lanritec.belvarex.integration.engine.external.services.listener;

import com.lanritec.belvarex.pub.PRException;

/**
 * Thrown when an operation needs a listener that is not enabled.
 */
public class ListenerNotEnabledException extends PRException
{
  /**
   * Fixed so serialized instances stay compatible across builds.
   */
  private static final long serialVersionUID = -297185020598417801L;

  /**
   * Constructor. See the superclass for details.
   */
  public ListenerNotEnabledException(String errorMessage)
  {
    super(errorMessage);
  }
  
  /**
   * Constructor. See the superclass for details.
   */
  public ListenerNotEnabledException(String errorMessage, Throwable t)
  {
    super(errorMessage, t);
  }

  /**
   * Constructor. See the superclass for details.
   */
  public ListenerNotEnabledException(Throwable t)
  {
    super(t);
  }
  
}
