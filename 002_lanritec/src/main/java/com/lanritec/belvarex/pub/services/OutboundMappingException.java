/*
 * Connector exception for failures while mapping outbound data to or from property values. Each
 * constructor forwards its arguments unchanged to the matching ConnectorException constructor, so
 * a handler is kept only by the two forms that take aHandler or by a later setHandler call.
 */
package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Signals a problem with outbound data mapping to/from property values.
 * 
 */
public class OutboundMappingException extends ConnectorException
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register(
      "$Id: OutboundMappingException.java 0 2019-10-10 14:59:56Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public OutboundMappingException()
  {
  }

  public OutboundMappingException(String aMessage)
  {
    super(aMessage);
  }

  public OutboundMappingException(Throwable aCause)
  {
    super(aCause);
  }

  public OutboundMappingException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }

  /**
   * Two Strings mean message and handler here, not message and error type as in ServiceException.
   */
  public OutboundMappingException(String aMessage, String aHandler)
  {
    super(aMessage, aHandler);
  }

  public OutboundMappingException(String aMessage, String aHandler, Throwable aCause)
  {
    super(aMessage, aHandler, aCause);
  }
}
