package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception raised when an error occurs during Cluster Execution.
 * 
 *
 */
public class ClusterExecutionException extends Exception
{

  private static final String VERSION = ModuleVersion.register("$Id: ClusterExecutionException.java 97920 2014-07-16 07:13:47Z JordanBlake $");
  private static final long serialVersionUID = 1L;
  
  /**
   * Only set by the String constructor; the cause constructor leaves it null.
   */
  private String message = null;
  
  /**
   * Default constructor which creates an empty ClusterExecutionException.
   */
  public ClusterExecutionException()
  {
  }
  
  /**
   * Constructs a ClusterExecutionException which wraps given message.
   * @param message - The Error message.
   */
  public ClusterExecutionException(String message)
  {
    super(message);
    this.message = message;    
  }
  
  /**
   * Constructor which chains the underlying throwable.
   * @param cause - The Throwable instance.
   */
  public ClusterExecutionException(Throwable cause)
  {
    super(cause);
  }
  
  /* (non-Javadoc)
   * @see java.lang.Throwable#toString()
   */
  @Override
  public String toString()
  {
    // Returns only the stored message, so an exception built from a cause alone prints and reports
    // null.
    return message;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Throwable#getMessage()
   */
  @Override
  public String getMessage()
  {
    return message;
  }
}
