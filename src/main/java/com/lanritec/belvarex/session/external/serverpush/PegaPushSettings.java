/*
 * Declares read access to server push settings: whether push is enabled, the main and fallback
 * transport names, the async servlet name, and its path, which is resolved per thread.
 */
package com.lanritec.belvarex.session.external.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public interface PegaPushSettings {
  public static final String VERSION = ModuleVersion.register("$Id: PegaPushSettings.java 205507 2016-07-27 11:31:42Z HelenPrice $");

  boolean isPushEnabled();

  String getTransport();

  String getFallbackTransport();

  String getAsyncServletName();
  
  String getAsyncServletPath(IPRThread thread);
 
}
