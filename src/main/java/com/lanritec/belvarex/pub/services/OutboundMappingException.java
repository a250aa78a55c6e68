package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
* Thrown when an exception occurs while mapping a request being
* sent to the remote system.
*/
public class OutboundMappingException extends ConnectorException
{
  // Version
  private static final String VERSION = ModuleVersion.
  register("$Id: OutboundMappingException.java 3950 2010-03-18 10:55:34Z devuser2 $");

  /**
   * Serial version UID
   */
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Constructs a default OutboundMappingException instance.
   */
  public OutboundMappingException ()
  {
    // All constructors delegate straight to ConnectorException, so this type differs from its
    // siblings only by class, which lets callers catch outbound mapping failures separately.
    super();
  }
  
  /**
   * Constructs an OutboundMappingException instance with a detail message.
   */
  public OutboundMappingException (String aMessage)
  {
    super(aMessage);
  }
  
  /**
   * Constructs an OutboundMappingException instance with a throwable.
   */
  public OutboundMappingException (Throwable aCause)
  {
    // Without a message or handler, getHandler returns null for this instance.
    super(aCause);
  }
  
  /**
   * Constructs an OutboundMappingException instance with a throwable and a detail message.
   */
  public OutboundMappingException (String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }
  
  /**
   * Constructs an OutboundMappingException instance with a detail message and the name of
   * the handler that threw the exception.
   */
  public OutboundMappingException (String aMessage, String aHandler)
  {
    // The handler name is stored in ConnectorException and read back through getHandler.
    super(aMessage, aHandler);
  }
  
  /**
   * Constructs an OutboundMappingException instance with a detail message, the name of the
   * handler that threw the exception, and a throwable.
   */
  public OutboundMappingException (
    String aMessage, String aHandler,
    Throwable aCause)
  {
    // Argument order is message, handler, cause, matching the base constructor; swapping the two
    // strings would record the message as the handler.
    super(aMessage, aHandler, aCause);
  }

}
