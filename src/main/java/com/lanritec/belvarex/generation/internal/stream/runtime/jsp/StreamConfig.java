/*
 * Supplies one shared ServletConfig for stream generation outside a servlet request: it reports a
 * fixed servlet name, returns StreamContext.NONINTERACTIVE as its context and has no init
 * parameters.
 */
package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 *  A placeholder ServletConfig implementation that is used for
 *    non-interactive STREAM generation.
 */
public class StreamConfig implements ServletConfig {

  private static final String VERSION = ModuleVersion.register("$Id: StreamConfig.java 596 2009-10-05 15:57:42Z rroe $");

  public static final StreamConfig NONINTERACTIVE = new StreamConfig();

  /**
   * Private so that NONINTERACTIVE stays the only instance.
   */
  private StreamConfig() {}

  public String getServletName() {
    return "BelvaRex Non-Interactive Stream Generation Servlet";
  }

  public ServletContext getServletContext() {
    return StreamContext.NONINTERACTIVE;
  }

  public String getInitParameter(String aName) {
    // Returns null for every name, consistent with the empty name enumeration.
    return null;
  }

  public Enumeration getInitParameterNames() {
    return HashMapEnumeration.EMPTY_ENUMERATION;
  }
}
