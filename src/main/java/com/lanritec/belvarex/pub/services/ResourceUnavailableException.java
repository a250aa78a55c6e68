/*
 * Connector exception for failures to connect to an external service. Every constructor hands its
 * arguments unchanged to the matching ConnectorException constructor, so the handler name is
 * present only when aHandler is passed or setHandler is called afterwards.
 */
package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Signals a problem with connecting to an External Service.
 * 
 */
public class ResourceUnavailableException extends ConnectorException
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register(
      "$Id: ResourceUnavailableException.java 0 2019-10-10 14:59:56Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public ResourceUnavailableException()
  {
  }

  public ResourceUnavailableException(String aMessage)
  {
    super(aMessage);
  }

  public ResourceUnavailableException(Throwable aCause)
  {
    super(aCause);
  }

  public ResourceUnavailableException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }

  /**
   * Second String is the handler name; no cause is attached in this form.
   */
  public ResourceUnavailableException(String aMessage, String aHandler)
  {
    super(aMessage, aHandler);
  }

  public ResourceUnavailableException(String aMessage, String aHandler, Throwable aCause)
  {
    super(aMessage, aHandler, aCause);
  }
}
