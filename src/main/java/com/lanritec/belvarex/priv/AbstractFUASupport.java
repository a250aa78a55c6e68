/*
 * Adds public tools and pega fields to the AbstractFUASupportTop defaults, for subclasses and
 * callers to fill in.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

public
abstract class AbstractFUASupport extends AbstractFUASupportTop
{
  private static final String VERSION = ModuleVersion.register ("$Id: AbstractFUASupport.java 50199 2013-03-28 21:49:29Z DevUserTwo $");
 
  public PublicAPI    tools;
  public PegaAPI      pega;
}
