/*
 * Connector exception raised when the remote application reports an error. Every constructor hands
 * its arguments unchanged to the matching ConnectorException constructor, so the handler name is
 * present only when aHandler is passed or setHandler is called afterwards.
 */
package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Signals an error has occurred in the remote application. 
 *
 */
public class RemoteApplicationException extends ConnectorException
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register(
      "$Id: RemoteApplicationException.java 0 2019-10-10 14:59:56Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public RemoteApplicationException()
  {
  }

  public RemoteApplicationException(String aMessage)
  {
    super(aMessage);
  }

  public RemoteApplicationException(Throwable aCause)
  {
    super(aCause);
  }

  public RemoteApplicationException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }

  /**
   * Second String is the handler name; the cause stays unset in this form.
   */
  public RemoteApplicationException(String aMessage, String aHandler)
  {
    super(aMessage, aHandler);
  }

  public RemoteApplicationException(String aMessage, String aHandler, Throwable aCause)
  {
    super(aMessage, aHandler, aCause);
  }
}
