/*
 * Connector exception for failures while mapping inbound data to or from property values. Every
 * constructor hands its arguments unchanged to the matching ConnectorException constructor, so the
 * handler name exists only when aHandler is passed or setHandler is called later.
 */
package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Signals a problem with inbound data mapping to/from property values.
 * 
 */
public class InboundMappingException extends ConnectorException
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register(
      "$Id: InboundMappingException.java 0 2019-10-10 14:59:56Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public InboundMappingException()
  {
  }

  public InboundMappingException(String aMessage)
  {
    super(aMessage);
  }

  public InboundMappingException(Throwable aCause)
  {
    super(aCause);
  }

  public InboundMappingException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }

  /**
   * Second String is the handler name, not a cause or error type.
   */
  public InboundMappingException(String aMessage, String aHandler)
  {
    super(aMessage, aHandler);
  }

  public InboundMappingException(String aMessage, String aHandler, Throwable aCause)
  {
    super(aMessage, aHandler, aCause);
  }
}
