/*
 * Declares a response whose results are read only through a raw, untyped iterator.
 */
package com.lanritec.belvarex.priv.declare;

import java.util.Iterator;

public interface IDeclareTriggerResponse
{
  public static final String VERSION = "$Id:$";
  
  public Iterator iterator();
  
  
}
