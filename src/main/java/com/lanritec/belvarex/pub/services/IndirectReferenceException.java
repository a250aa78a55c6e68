/*
 * Connector exception for data-mapping problems with linked classes. It offers only the
 * no-argument and message constructors, so no cause is passed at construction and a handler can be
 * attached only through setHandler.
 */
package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Signals a problem with data mapping to Linked Classes.
 * 
 * 
 */
public class IndirectReferenceException extends ConnectorException
{
  public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register(
      "$Id: IndirectReferenceException.java 0 2019-10-10 14:59:56Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  public IndirectReferenceException()
  {
  }

  public IndirectReferenceException(String aMessage)
  {
    super(aMessage);
  }
}
