/*
 * Callback contract: an implementation receives one PaaSQueryItemEventAPI event per onQueryItem
 * call.
 */
package com.lanritec.belvarex.data.external.access.paas;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IPaaSQueryItemHandler
{
  final static String VERSION = ModuleVersion.register("$Id: IPaaSQueryItemHandler.java 0 2021-04-24 06:44:47Z - $");

  public void onQueryItem(PaaSQueryItemEventAPI aEvent);
}
