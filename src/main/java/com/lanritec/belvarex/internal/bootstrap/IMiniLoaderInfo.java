/*
 * Declares read-only queries about the bootstrap loader: database use, OSGi mode, JAR location and
 * engine code version.
 */
package com.lanritec.belvarex.internal.bootstrap;

public interface IMiniLoaderInfo {
  static final String VERSION = "$Id: IMiniLoaderInfo.java 91647 2014-06-02 13:07:03Z ChrisTaylor $";
  
  boolean isUsingDatabase();

  boolean isUsingOSGi();
  
  String getJARLocation();
  
  String getEngineCodeVersion();
}
