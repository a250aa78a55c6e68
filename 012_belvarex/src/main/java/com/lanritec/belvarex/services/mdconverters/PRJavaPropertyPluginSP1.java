package com.lanritec.belvarex.services.mdconverters;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This compatability plug-in will adapt the PRJavaPropertyPlugin class to the
 * 4.0201 metadata converter interface API.
 * 
 */
public class PRJavaPropertyPluginSP1 extends PRJavaPropertyPlugin {
  /**
   * Unlike its parent, the adapter only adds this constructor, which fixes the interface level and
   * logs it.
   */
  public final static String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

  public final static String VERSION = ModuleVersion.register("$Id: PRJavaPropertyPluginSP1.java,v 1.2 2006/04/26 21:10:53 jdoe Exp $");

  private final static LogHelper oLog = new LogHelper(PRJavaPropertyPluginSP1.class);

  /**
   * Default constructor.
   */
  public PRJavaPropertyPluginSP1() {
    // Passes 4.0201 so the parent class takes on the 4.0201 converter interface.
    super(4.0201);
    if (oLog.isInfoEnabled()) {
      oLog.info("Plugin compatability 4.0201");
    }
  }
}
