/*
 * Declares how push is started with a ServletContext, stopped, and checked for having started.
 */
package com.lanritec.belvarex.session.external.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.servlet.ServletContext;

public interface PushLifecycle {
  public static final String VERSION = ModuleVersion.register("$Id: PushLifecycle.java 205507 2016-07-27 11:31:42Z HelenPrice $");

  void start(ServletContext servletContext);

  void stop();

  boolean isStarted();
}
