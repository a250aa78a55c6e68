/*
 * Servant contract like EngineServant, but it takes a context map and declares no checked
 * exception.
 */
package com.lanritec.belvarex.internal.etier.interfaces;

import java.util.Map;

public interface EngineServantWithRequestor
{
  public static final String VERSION = "$Id: EngineServantWithRequestor.java 91647 2014-06-02 13:07:03Z MartinGray $";
  public Object[] invoke(Object[] pInput, Map pContextMap);
}
