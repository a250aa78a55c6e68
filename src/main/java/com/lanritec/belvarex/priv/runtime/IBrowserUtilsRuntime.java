/*
 * Reports on the client browser: its name and version, placeholder-text support, and one boolean
 * check per browser family.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IBrowserUtilsRuntime 
{
  static final String VERSION = ModuleVersion.register("$Id: IBrowserUtilsRuntime.java 163789 2015-11-17 14:50:02Z DanaFrost $");

  /**
   * Short codes, one per browser family with a matching is-method below; Safari's code is SF.
   */
  static final String BROWSER_IE = "IE";
  static final String BROWSER_FF = "FF";
  static final String BROWSER_SAFARI = "SF";
  static final String BROWSER_CHROME = "CH";
  static final String BROWSER_WEBKIT = "WK";
  static final String BROWSER_EDGE = "ED";
  
  String getBrowserName(); 
  
  String getBrowserVersion(); 

  boolean isPlaceHolderTextSupported();

  boolean isIE();

  boolean isFF();
  
  boolean isSafari();

  boolean isChrome();
  
  boolean isWebkit();
  
  boolean isEdge();
}
