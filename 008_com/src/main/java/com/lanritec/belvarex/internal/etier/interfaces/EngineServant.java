/*
 * Contract for a servant that maps an input object array to an output array, given a credentials
 * map.
 */
package com.lanritec.belvarex.internal.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.util.Map;

public interface EngineServant
{
  public static final String VERSION = "$Id: EngineServant.java 91647 2014-06-02 13:07:03Z MartinGray $";
  public Object[] invoke(Object[] pInput, Map pCredMap) throws PRApplicationException;

}
