/*
 * Base exception for connector failures that adds an optional handler name to the message and
 * cause carried by PRRuntimeException; the four connector exceptions in this package extend it and
 * pass their constructor arguments straight through to the matching constructor here.
 */
package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * This exception class is the root class for all connector exceptions.
 * 
 */
public class ConnectorException extends PRRuntimeException
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register(
      "$Id: ConnectorException.java 0 2019-10-10 14:59:56Z - $");

  /**
   * Fixed so that serialized instances stay compatible while this value is unchanged.
   */
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Handler name; it stays null unless one of the two handler constructors or setHandler fills it,
   * and it can be replaced after construction.
   */
  private String mHandler;

  public ConnectorException()
  {
  }

  public ConnectorException(String aMessage)
  {
    super(aMessage);
  }

  public ConnectorException(Throwable aCause)
  {
    super(aCause);
  }

  public ConnectorException(String aMessage, Throwable aCause)
  {
    super(aMessage, aCause);
  }

  /**
   * In this form the second String is the handler, and no cause is set.
   */
  public ConnectorException(String aMessage, String aHandler)
  {
    super(aMessage);
    mHandler = aHandler;
  }

  public ConnectorException(String aMessage, String aHandler, Throwable aCause)
  {
    super(aMessage, aCause);
    mHandler = aHandler;
  }

  public void setHandler(String aHandler)
  {
    mHandler = aHandler;
  }

  public String getHandler()
  {
    return mHandler;
  }
}
