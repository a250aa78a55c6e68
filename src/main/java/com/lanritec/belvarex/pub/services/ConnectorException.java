package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Thrown when a throwable condition is encountered during the execution of a connector. 
 * There are several subclasses within the package to indicate the category
 * of the error.
 */
public class ConnectorException extends PRRuntimeException
{
  // Version
  private static final String VERSION = ModuleVersion.
  register("$Id: ConnectorException.java 31 2009-06-24 13:38:04Z devuser1 $");

  /**
   * Serial version UID
   */
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Holds the handler name only; it stays null unless one of the handler-taking constructors or
   * setHandler supplies it.
   */
  private String mHandler;

  /**
   * Constructs a default ConnectorException instance.
   */
  public ConnectorException ()
  {
    // No message, cause or handler, so getHandler returns null for this instance.
    super();
  }
  
  /**
   * Constructs a ConnectorException instance with a detail message.
   */
  public ConnectorException (String aMessage)
  {
    super(aMessage);
  }
  
  /**
   * Constructs a ConnectorException instance with a throwable.
   */
  public ConnectorException (Throwable aCause)
  {
    // The handler is left null here; callers that need it must call setHandler afterwards.
    super(aCause);
  }
  
  /**
   * Constructs a ConnectorException instance with a throwable and a detail message.
   */
  public ConnectorException (String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }
  
  /**
   * Constructs a ConnectorException instance with a detail message and the name of
   * the handler that threw the exception.
   */
  public ConnectorException (String aMessage, String aHandler)
  {
    super(aMessage);
    // Stored as given, so a null handler name is kept as null rather than replaced.
    mHandler = aHandler;
  }
  
  /**
   * Constructs a ConnectorException instance with a detail message, the name of the
   * handler that threw the exception, and a throwable.
   */
  public ConnectorException (String aMessage, String aHandler, Throwable aCause)
  {
    super(aMessage, aCause);
    // The cause goes to the superclass with the message, so both are available alongside the
    // handler name.
    mHandler = aHandler;
  }
  
  /**
   * Sets the programmatic name of the handler that caused the exception.
   * @param aHandler - programmatic name of the handler that caused the exception
   */
  public void setHandler (String aHandler)
  {
    // Overwrites any handler set at construction; the last call wins.
    mHandler = aHandler;
  }
  
  /**
   * Gets the programmatic name of the handler that caused the exception.
   * @return String - programmatic name of the handler that caused the exception
   */
  public String getHandler ()
  {
    return mHandler;
  }

}
